/*
 * Shows a facility's vertices, passed in through the intent, either as a scrolling list of
 * longitude/latitude rows or as a drawing on a bitmap, and for non-zero geometry types it also
 * shows an estimated area. The position string holds parts separated by "|", and each part is a
 * ";"-separated run of longitude, latitude values. onCreate reads the extras, fills the list
 * through populatePosition and builds the area text through calculatePolygonArea, calculateArea
 * and processArea. goViewMode swaps between list and canvas, logging the position and calling
 * renderCanvas, which fits every point into the image view using pixel positions from
 * getXYFromCoords.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FacilityAddVertices extends Activity {
	String offline_project_id = "";
	String position = "";
	/**
	 * Geometry kind from the intent: 0 hides the view-mode toggle and the area, 1 draws open
	 * lines, 3 and 4 fill the shape as well, and any other value draws closed outlines.
	 */
	Integer multi_yn = 0;
	
	String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.psystems/logs/";
	/**
	 * The timestamp is taken when the activity instance is built, so every write made by this
	 * instance goes to the same file.
	 */
	String logFile = "vertices_add_" + System.currentTimeMillis() + ".pos";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle("P-Mobile");
		overridePendingTransition(0, 0);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facility_add_vertices);
		
		Intent intent = getIntent();
		this.offline_project_id = intent.getStringExtra("offline_project_id");
		this.position = intent.getStringExtra("position");
		this.multi_yn = intent.getIntExtra("multi_yn", 0);
		
		populatePosition();
		
		LinearLayout llViewMode = (LinearLayout) findViewById(R.id.llViewMode);
		LinearLayout llArea = (LinearLayout) findViewById(R.id.llArea);
		
		// With 0 the controls are hidden but still take up their space, because INVISIBLE keeps
		// the layout slot.
		if (multi_yn == 0) {
			llViewMode.setVisibility(View.INVISIBLE);
			llArea.setVisibility(View.INVISIBLE);
		}
		else {
			double area = calculatePolygonArea(position);
    		TextView tvArea = (TextView) findViewById(R.id.tvTotalArea2);
    		tvArea.setText(processArea(area));
		}
	}
	
	private void writeToFile(String data){
		try
		{
			File folder = new File(logPath);
			
			if(!folder.exists())
			{
				folder.mkdirs();
			}

			File file = new File(logPath + logFile);

			if(!file.exists())
			{
				file.createNewFile();
			}

			// FileWriter is opened without append, so each call replaces the file's earlier
			// content instead of adding to it.
			try (FileWriter out = new FileWriter(new File(logPath + logFile))) {
				out.write(data);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
	}
	
	public void populatePosition() {
		try {
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.linearlayout);
			
			// An empty position gets a single placeholder row instead of part headers.
			if (position.length() == 0) {
				TextView tv = new TextView(this);
				tv.setText("No Vertice Data");
				tv.setLayoutParams(new LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT));
				tv.setTextSize(18);
				tv.setTypeface(null, Typeface.NORMAL);
				tv.setTextColor(Color.parseColor("#6281B8"));
				
				linearlayout.addView(tv);
			}
			else {
				String[] parts = position.split("\\|");
				
				for (int i = 0; i < parts.length; i++) {
					TextView tv = new TextView(this);
					tv.setText("Part " + (i + 1));
					tv.setLayoutParams(new LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT));
					tv.setTextSize(18);
					tv.setTypeface(null, Typeface.NORMAL);
					tv.setTextColor(Color.parseColor("#6281B8"));
					
					linearlayout.addView(tv);
					
					String[] points = parts[i].split(";");
					
					// Steps over longitude/latitude pairs. An odd token count makes points[p+1]
					// throw, and the catch then leaves the rows added so far on screen.
					for (int p = 0; p < points.length; p+=2) {
						tv = new TextView(this);
						tv.setText("Long " + ((p/2) + 1) + ": " + points[p]);
						tv.setLayoutParams(new LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT, 
								ViewGroup.LayoutParams.WRAP_CONTENT));
						tv.setTextSize(18);
						tv.setTypeface(null, Typeface.NORMAL);
						tv.setTextColor(Color.parseColor("#6281B8"));
						
						linearlayout.addView(tv);
						
						tv = new TextView(this);
						tv.setText("Lat " + ((p/2) + 1) + ": " + points[p+1]);
						tv.setLayoutParams(new LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT, 
								ViewGroup.LayoutParams.WRAP_CONTENT));
						tv.setTextSize(18);
						tv.setTypeface(null, Typeface.NORMAL);
						tv.setTextColor(Color.parseColor("#6281B8"));
						
						linearlayout.addView(tv);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	@Override
	public void onBackPressed() {
		goBack(null);
	}
	
	public void goBack(View view) {
		finish();
	}
	
	private void renderCanvas() {
		try {
			ImageView ivCanvas = (ImageView) findViewById(R.id.ivCanvas);
			
			// The view's size is read when this runs. A zero width or height makes createBitmap
			// throw, the catch absorbs it, and the previous image stays.
			int width = ivCanvas.getWidth();
			int height = ivCanvas.getHeight();
			int zoom = 0;
			int bufferX = 0;
			int bufferY = 0;
			
			double minx = 0;
			double miny = 0;
			double maxx = 0;
			double maxy = 0;
			
			String[] parts = position.split("\\|");
			
			for (String part : parts) {
				String[] points = part.split(";");
				
				for (int i = 0; i < points.length; i+=2) {
					double x = Double.parseDouble(points[i]);
					double y = Double.parseDouble(points[i + 1]);
	
					// Zero is the "not yet set" marker for each bound, so the first point sets all
					// four and any later coordinate equal to 0 is replaced by the next point.
					if (minx == 0 || x < minx) {
						minx = x;
					}
					
					if (miny == 0 || y < miny) {
						miny = y;
					}
					
					if (maxx == 0 || x > maxx) {
						maxx = x;
					}
					
					if (maxy == 0 || y > maxy) {
						maxy = y;
					}
				}
			}
			
			// Tries zoom levels 4 to 23. While the bounding box fits, the centring margins are
			// recorded. At the first level that overflows, the previous level is kept and z is
			// pushed past the limit to leave the loop, so the margins belong to the chosen zoom.
			// If 4 already overflows, zoom is 3 and the margins stay 0.
			for (int z = 4; z < 24; z++) {
				Coordinate min = getXYFromCoords(minx, miny, z);
				Coordinate max = getXYFromCoords(maxx, maxy, z);

				int w = max.x - min.x;
				// Projected y is flipped, so the southern bound has the larger y and this height
				// comes out positive.
				int h = min.y - max.y;
				
				if (w <= width && h <= height) {
					bufferX = (width - w) / 2;
					bufferY = (height - h) / 2;
				}
				else {
					zoom = z - 1;
					z = 1000;
				}
			}
			
			// No overflow up to 23 means the box fits at the deepest level tried.
			if (zoom == 0)
				zoom = 23;
			
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
            
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(10);
            paint.setAntiAlias(true);
            
            Coordinate gmin = getXYFromCoords(minx, miny, zoom);
			Coordinate gmax = getXYFromCoords(maxx, maxy, zoom);
            
            for (String part : parts) {
            	Path path = new Path();
            	
            	String[] points = part.split(";");
            	
            	for (int i = 0; i < points.length; i+=2) {
					double x1 = Double.parseDouble(points[i]);
					double y1 = Double.parseDouble(points[i + 1]);
	
					Coordinate coord = getXYFromCoords(x1, y1, zoom);
					
					// Offsets are taken from the west edge and the north edge, so the box's
					// top-left corner lands at the margins.
					int x = coord.x - gmin.x + bufferX;
					int y = coord.y - gmax.y + bufferY;

					if (i == 0) {
						path.moveTo(x, y);
					}
					else {
						path.lineTo(x, y);
					}
				}
            	
            	// Lines (1) stay open. Every other kind is closed back to its first vertex.
            	if (multi_yn != 1) {
            		path.close();
            	}
            	
            	// Translucent red fill first, then the solid outline over it. Even-odd filling
            	// leaves self-overlapping regions unfilled.
            	if (multi_yn == 3 || multi_yn == 4) {
            		paint.setARGB(100, 255, 0, 0);
            		paint.setStyle(Paint.Style.FILL);
            		path.setFillType(Path.FillType.EVEN_ODD);
            		canvas.drawPath(path, paint);
            	}
            	
            	paint.setColor(Color.RED);
            	paint.setStyle(Paint.Style.STROKE);
            	
				canvas.drawPath(path, paint);
            }
            
			ivCanvas.setImageBitmap(bitmap);
		}
		catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public Coordinate getXYFromCoords(double coordX, double coordY, int zoom) {

		//Get x value
		double x = coordX + 180;
		//Mercator projection of the latitude, in degrees
		double y = Math.toDegrees(Math.log(Math.tan(Math.toRadians(coordY)) + 1 / Math.cos(Math.toRadians(coordY))));
		// Negating and adding 180 puts north at small y, matching screen coordinates.
		y = -1 * y + 180;

		// A 360-degree span maps to 256·2^zoom pixels. For example, longitude 0 at zoom 0 gives
		// 180·256/360 = 128. The int cast truncates toward zero.
		x = (int) (((256d * Math.pow(2, zoom)) / 360d) * x);
		y = (int) (((256 * Math.pow(2, zoom)) / 360) * y);

		return new Coordinate(x, y);
	}
	
	public void goViewMode(View view) {
		TextView tvViewMode = (TextView) findViewById(R.id.tvViewMode);
		
		ScrollView svPoints = (ScrollView) findViewById(R.id.svPoints);
		ImageView ivCanvas = (ImageView) findViewById(R.id.ivCanvas);
		
		// The mode is decided by the button's current text, so this literal must match what the
		// view_on_canvas string resource displays.
		if (tvViewMode.getText().toString().equals("View on Canvas")) {
			if (position.length() != 0) {
				// The position is logged before each canvas render, overwriting this instance's
				// log file.
				writeToFile(position);
			}
			
			renderCanvas();
			
			tvViewMode.setText(R.string.view_item_points);
			
			svPoints.setVisibility(View.INVISIBLE);
			ivCanvas.setVisibility(View.VISIBLE);
		}
		else {
			tvViewMode.setText(R.string.view_on_canvas);
			
			svPoints.setVisibility(View.VISIBLE);
			ivCanvas.setVisibility(View.INVISIBLE);
		}
	}
	
	private double calculatePolygonArea(String position) {
		double total = 0;
		
		String[] parts = position.split("\\|");
		
		for (String part : parts) {
			// Each part's area is made positive on its own, so parts are always added together and
			// a part inside another is not subtracted.
			total += calculateArea(part);
		}
		
		return total;
	}
	
	private double calculateArea(String position) {
    	double total = 0;
    	
    	try {
    		String[] points = position.split(";");
    		
    		// Fewer than 6 tokens means fewer than three vertices, which gives area 0.
    		if (points.length < 6) {
    			return total;
    		}
    		
    		List<Double> listY = new ArrayList<Double>();
			List<Double> listX = new ArrayList<Double>();
			List<Double> listArea = new ArrayList<Double>();
			double latitudeRef = 0;
			double longitudeRef = 0;
			double earthCircunference = 40030173.59204114; //meters;
			
    		double latitude;
    		double longitude;
    		
    		// The first vertex becomes the origin of a local flat grid in meters.
    		latitudeRef = Double.parseDouble(points[1]);
    		longitudeRef = Double.parseDouble(points[0]);
    		
    		for (int i = 0; i < points.length; i+=2) {
				latitude = Double.parseDouble(points[i + 1]);
				longitude = Double.parseDouble(points[i]);
				
				// Latitude degrees become meters at circumference/360, about 111194.9 m per
				// degree. Longitude is scaled further by the cosine of each vertex's own latitude.
				listY.add(calculateYSegment(latitudeRef, latitude,
						earthCircunference));
				listX.add(calculateXSegment(longitudeRef, longitude, latitude,
						earthCircunference));
			}
    		
    		// The shoelace sum runs over consecutive vertices. The closing edge back to the first
    		// vertex is not added, and none is needed because that vertex sits at (0, 0) and its
    		// term is zero. For the square (0,0),(10,0),(10,10),(0,10) the terms are 0, −50 and
    		// −50, and the absolute value gives 100 m².
    		for (int i = 1; i < listX.size(); i++) {
				listArea.add(calculateAreaInSquareMeters(
						listX.get(i - 1), listX.get(i), listY.get(i - 1),
						listY.get(i)));
			}
				
			double areasSum = 0;
	
			// summation of all partial areas
			for (Double area : listArea)
				areasSum = areasSum + area;
	
			total = Math.abs(areasSum);// Area in square meters (m^2)
		} 
		catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
    	
		return total;
    }
    
    private Double calculateAreaInSquareMeters(double x1, double x2, double y1,
			double y2) {
		// The sign is the reverse of the usual counter-clockwise convention, and the caller's
		// Math.abs removes it.
		return (y1 * x2 - x1 * y2) / 2;
	}
	
	private double calculateYSegment(double latitudeRef, double latitude,
			double circunference) {
		return (latitude - latitudeRef) * circunference / 360.0;
	}

	private double calculateXSegment(double longitudeRef, double longitude,
			double latitude, double circunference) {
		return (longitude - longitudeRef) * circunference
				* Math.cos(Math.toRadians(latitude)) / 360.0;
	}
	
	public String processArea(double value) {
    	double hectar = value / 10000;
    	double acre = value * 0.00024711;
    	String units = "m2 (est)";
    	
    	// Above 1,000,000 m² the first figure switches to km². Hectares and acres always come from
    	// square meters: 2,500,000 m² gives 2.5 km2, 250 ha and 617.775 ac.
    	if ((value/1000)/1000 > 1) {
    		units = "km2 (est)";
    		value = (value/1000)/1000;
    	}
    	
    	String m2 = round(value, 3) + " " + units;
    	String hect = round(hectar, 3) + " ha";
    	String ac = round(acre, 3) + " ac";
    	
    	return m2 + ", " + hect + ", " + ac;
    }
    
    private double round(double value, int desc) {
		try {
			String add = ".";
			for (int i = 0; i < desc; i++) {
				add += "#";
			}
			// With desc 3 the pattern is "#.###": at most three decimals, trailing zeros dropped,
			// and DecimalFormat's default half-even rounding.
			DecimalFormat decFormat = new DecimalFormat("#" + add);
			// Commas become dots and spaces are removed, so Double.valueOf can parse the text in
			// locales that write the decimal separator as a comma.
			String num = decFormat.format(value).replace(",", ".").replace(" ", "");
			return Double.valueOf(num);
		}
		catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		
		// Any formatting or parsing failure shows up as 0.
		return 0;
	}
	
}
