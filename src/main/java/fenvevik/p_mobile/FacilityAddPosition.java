/*
 * Lets the user capture a geometry from GPS fixes and hand it back to the calling screen. The
 * caller passes completed parts in "position" (parts joined by "|"), the part being edited in
 * "current" (longitude;latitude pairs joined by ";") and a type code in multi_yn; on save the same
 * two strings return in the result intent. Fixes flow from GPSListener into setLocation, which
 * keeps the latest fix accurate enough, and doPointSet appends that fix to current. doNextPart
 * moves current into position, and for non-point types doSave reverses the vertex order of parts
 * so they share one winding before returning. Area labels are estimates from projecting points
 * onto a local flat grid.
 */
package fenvevik.p_mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FacilityAddPosition extends Activity {

    /**
     * Completed parts, each a ";"-joined list of longitude;latitude tokens, joined by "|"; empty
     * when no part has been finished.
     */
    String position = "";
    /**
     * The part being edited, as alternating longitude and latitude tokens, so N points give 2N
     * tokens.
     */
    String current = "";
    String offline_project_id;
    /**
     * Geometry type code read from the intent: 0 point, 1 polyline, 2 loop, 3 polygon, 4 multi
     * polygon; setSourceButtons also treats 5 as multi part.
     */
    Integer multi_yn = 0;
    Button btnSetPoint;
    Button btnClear;
    Button btnNextPart;
    Button btnClearAll;
    TextView tvArea1;
    TextView tvArea2;
    TextView tvTotalArea1;
    TextView tvTotalArea2;

    GPSListener locationListener = null;
    LocationManager locationManager = null;
    /**
     * Latest fix accepted by setLocation; stays null until a fix with accuracy under 100 arrives,
     * and doPointSet refuses to set points while it is null.
     */
    Location location = null;
    long locationTime = 0;
    AppPermissions perms = AppPermissions.getInstance();

    /**
     * Reads the caller's extras before building the UI, because setSourceButtons depends on
     * multi_yn and the views must be looked up by populateViewVars first; GPS starts last so fixes
     * only arrive once the views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTitle("P-Mobile");
        this.overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facility_add_position);

        Intent intent = getIntent();
        offline_project_id = intent.getStringExtra("offline_project_id");

        this.position = intent.getStringExtra("position");
        this.current = intent.getStringExtra("current");
        this.multi_yn = intent.getIntExtra("multi_yn", 0);

        TextView tvType2 = (TextView) findViewById(R.id.tvType2);
        if (this.multi_yn == 0)
            tvType2.setText("Point");
        else if (this.multi_yn == 1)
            tvType2.setText("Polyline");
        else if (this.multi_yn == 2)
            tvType2.setText("Loop");
        else if (this.multi_yn == 3)
            tvType2.setText("Polygon");
        else if (this.multi_yn == 4)
            tvType2.setText("Multi Polygon");

        populateViewVars();
        setSourceButtons();
        startGps();
    }

    private void fakeLocation() {

        this.location = new Location("testing");
        this.location.setLatitude(-25.0);
        this.location.setLongitude(25.0);
        this.location.setAccuracy(1.0f);

    }

    // ***********************************************************************************
    // ** Private
    // ***********************************************************************************

    private void populateViewVars() {

        // Caches the buttons and area labels that setSourceButtons and doPointSet toggle or update
        // later.
        this.btnSetPoint = (Button) findViewById(R.id.btnSetPoint);
        this.btnClear = (Button) findViewById(R.id.btnClear);
        this.btnNextPart = (Button) findViewById(R.id.btnNextPart);
        this.btnClearAll = (Button) findViewById(R.id.btnClearAll);

        this.tvArea1 = (TextView) findViewById(R.id.tvArea1);
        this.tvArea2 = (TextView) findViewById(R.id.tvArea2);
        this.tvTotalArea1 = (TextView) findViewById(R.id.tvTotalArea1);
        this.tvTotalArea2 = (TextView) findViewById(R.id.tvTotalArea2);

        // hide labels. will get displayed when appropriate
        this.tvArea1.setVisibility(View.INVISIBLE);
        this.tvArea2.setVisibility(View.INVISIBLE);
        this.tvTotalArea1.setVisibility(View.INVISIBLE);
        this.tvTotalArea2.setVisibility(View.INVISIBLE);
    }

    private void startGps() {

        try {
            // start watching the GPS
            this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            this.locationListener = new GPSListener();
            this.locationListener.setReturnActivity(this);

            // Updates are registered only if the fine location permission, which the GPS provider
            // needs, is already granted. Otherwise permissions are requested here and no listener
            // is registered in this call.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                perms.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                perms.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                perms.checkAppPermission(this);
            } else {
                // Asks for GPS fixes at most every 1000 ms and only after at least 1 m of
                // movement, delivered to GPSListener, which forwards them to setLocation.
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this.locationListener);
            }

        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fixes start once the user has granted location in the prompt that startGps asked for.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Runs the whole setup again, creating a fresh LocationManager and listener, now that
            // the permission check will pass and the updates branch is taken.
            startGps();
        }
    }

    @Override
    protected void onDestroy() {
        this.locationManager.removeUpdates(this.locationListener);
        super.onDestroy();
    }

    // ***********************************************************************************
    // ** Saving
    // ***********************************************************************************


    public void doSave(View view) {
        // Each point is two tokens, so fewer than 6 tokens means fewer than three points; an empty
        // current splits to one empty token and fails the check too. Point mode (0) skips both the
        // check and the winding fix.
        String[] test = this.current.split(";");

        if (this.multi_yn != 0 && test.length < 6)
            MessageBox.show("Please select three points or more before saving", this);
        else {
            // when saving, give all parts the same winding direction
            if (this.multi_yn != 0)
                this.fixPolyDirections();

            // return to caller
            Intent intent = new Intent();
            intent.putExtra("position", this.position);
            intent.putExtra("current", this.current);
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    /**
     * Reverses the vertex order of the current part and of every completed part whose signed sum
     * from checkPolygonDirection is not positive, so all parts end with the same winding. Parts
     * with fewer than three points, or that fail to parse, report 1 and stay unchanged.
     */
    private void fixPolyDirections() {

        // fix current
        if (this.checkPolygonDirection(this.current) == 0)
            this.current = this.rotatePoints(this.current);

        // fix position
        if (this.position.length() != 0) {
            // The pipe is escaped because split takes a regular expression and a bare "|" would
            // split between every character.
            String[] parts = this.position.split("\\|");
            String fin = "";
            if (parts.length > 0) {
                for (String part : parts) {
                    if (fin.length() != 0)
                        fin += "|";

                    // check direction
                    if (this.checkPolygonDirection(part) == 0)
                        fin += this.rotatePoints(part);
                    else
                        fin += part;
                }
                this.position = fin;
            }
        }

    }

    public void showMessage(String msg) {
        MessageBox.show(msg, this);
    }

    /**
     * Reverses the order of points while keeping each longitude;latitude pair together. Example:
     * "1;2;3;4;5;6" builds "1;2", then "3;4;1;2", then "5;6;3;4;1;2". An odd token count runs past
     * the array end; the exception is caught and the input is returned unchanged.
     */
    private String rotatePoints(String position) {
        String s = "";
        try {
            String[] points = position.split(";");
            for (int i = 0; i < points.length; i = i + 2) {
                if (s.length() != 0)
                    s = points[i] + ";" + points[i + 1] + ";" + s;
                else
                    s = points[i] + ";" + points[i + 1];
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            s = position;
        }
        return s;
    }

    // ***********************************************************************************
    // ** Button Handlers
    // ***********************************************************************************

    private void setSourceButtons() {
        //default invisible
        this.tvArea1.setVisibility(View.INVISIBLE);
        this.tvArea2.setVisibility(View.INVISIBLE);
        this.tvTotalArea1.setVisibility(View.INVISIBLE);
        this.tvTotalArea2.setVisibility(View.INVISIBLE);
        this.btnSetPoint.setVisibility(View.INVISIBLE);
        this.btnClear.setVisibility(View.INVISIBLE);
        this.btnNextPart.setVisibility(View.INVISIBLE);
        this.btnClearAll.setVisibility(View.INVISIBLE);

        // Point and single-part types show only set and clear; only the multi-part codes show the
        // next-part and clear-all buttons plus the area labels.
        if (this.multi_yn != null) {
            if (this.multi_yn == 0) {
                // point
                this.btnSetPoint.setVisibility(View.VISIBLE);
                this.btnClear.setVisibility(View.VISIBLE);
            } else if (this.multi_yn == 4 || this.multi_yn == 5) {
                // multi part
                this.btnSetPoint.setVisibility(View.VISIBLE);
                this.btnClear.setVisibility(View.VISIBLE);
                this.btnNextPart.setVisibility(View.VISIBLE);
                this.btnClearAll.setVisibility(View.VISIBLE);
                this.tvArea1.setVisibility(View.VISIBLE);
                this.tvArea2.setVisibility(View.VISIBLE);
                this.tvTotalArea1.setVisibility(View.VISIBLE);
                this.tvTotalArea2.setVisibility(View.VISIBLE);
            } else {
                // polyline, loop, polygon
                this.btnSetPoint.setVisibility(View.VISIBLE);
                this.btnClear.setVisibility(View.VISIBLE);
            }
        }
    }

    // ***********************************************************************************
    // ** Area Calculation from Points
    // ***********************************************************************************

    private double calculatePolygonArea(String position) {
        // Sums the area of every "|"-separated part; an empty string splits to one empty part,
        // which calculateArea scores as 0.
        double total = 0;
        String[] parts = position.split("\\|");
        for (String part : parts)
            total = total + calculateArea(part);
        return total;
    }

    /**
     * Returns 1 when the signed shoelace sum of the part is positive and 0 when it is zero or
     * negative. Points are projected relative to the first point, which sits at the origin, so the
     * closing edge from the last point back to the first adds nothing and the loop over
     * consecutive pairs is the full sum. Example in east/north units: (0,0),(1,0),(0,1)
     * counter-clockwise gives 0 + (0*0 - 1*1)/2 = -0.5, so 0 is returned.
     */
    private int checkPolygonDirection(String position) {

        try {
            String[] points = position.split(";");

            // < 3 points??
            if (points.length < 6)
                return 1; // left as it is

            // variables
            List<Double> listY = new ArrayList<>();
            List<Double> listX = new ArrayList<>();
            List<Double> listArea = new ArrayList<>();

            double latitudeRef = Double.parseDouble(points[1]);
            double longitudeRef = Double.parseDouble(points[0]);

            // find all "latitude/longitude" distances from the reference point
            for (int i = 0; i < points.length; i = i + 2) {
                double latitude = Double.parseDouble(points[i + 1]);
                double longitude = Double.parseDouble(points[i]);
                // Latitude is converted using the value passed as the circumference, divided by
                // 360 degrees inside calculateYSegment.
                listY.add(calculateYSegment(latitudeRef, latitude, 4.003017359204114E07));
                listX.add(calculateXSegment(longitudeRef, longitude, latitude, 4.003017359204114E07));
            }

            // find all the areas to later sum up
            for (int i = 1; i < listX.size(); i++) {
                double x1 = listX.get(i - 1);
                double y1 = listY.get(i - 1);
                double x2 = listX.get(i);
                double y2 = listY.get(i);
                listArea.add(calculateAreaInSquareMeters(x1, x2, y1, y2));
            }

            // sum up the calculated areas to get a final measurement
            double areasSum = 0;
            for (Double area : listArea)
                areasSum = areasSum + area;

            // is it positive / negative?
            return areasSum > 0 ? 1 : 0;

        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }

        // default: left as it is
        return 1;
    }

    /**
     * Uses the same projection and pair sum as checkPolygonDirection but returns the absolute
     * value, so area does not depend on winding. Fewer than three points, or a token that will not
     * parse, give 0.
     */
    private double calculateArea(String position) {

        try {
            // variables
            String[] points = position.split(";");

            // < 3 points??
            if (points.length < 6)
                return 0;

            // variables
            List<Double> listY = new ArrayList<>();
            List<Double> listX = new ArrayList<>();
            List<Double> listArea = new ArrayList<>();

            double latitudeRef = Double.parseDouble(points[1]);
            double longitudeRef = Double.parseDouble(points[0]);

            // find all "latitude/longitude" distances from the reference point
            for (int i = 0; i < points.length; i = i + 2) {
                double latitude = Double.parseDouble(points[i + 1]);
                double longitude = Double.parseDouble(points[i]);
                listY.add(calculateYSegment(latitudeRef, latitude, 4.003017359204114E07));
                listX.add(calculateXSegment(longitudeRef, longitude, latitude, 4.003017359204114E07));
            }

            // find all the areas to later sum up
            for (int i = 1; i < listX.size(); i++) {
                double x1 = listX.get(i - 1);
                double y1 = listY.get(i - 1);
                double x2 = listX.get(i);
                double y2 = listY.get(i);
                listArea.add(calculateAreaInSquareMeters(x1, x2, y1, y2));
            }

            // sum up the calculated areas to get a final measurement
            double areasSum = 0;
            for (Double area : listArea)
                areasSum = areasSum + area;

            // if(negative) then anticlockwise, flip sign to get area
            return Math.abs(areasSum);

        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }

        // default 0
        return 0;
    }

    /**
     * One shoelace term for the edge from (x1,y1) to (x2,y2). It is written as y1*x2 - x1*y2,
     * which is the negative of the usual x1*y2 - x2*y1, so clockwise order in east/north axes
     * comes out positive.
     */
    private Double calculateAreaInSquareMeters(double x1, double x2, double y1, double y2) {
        return (y1 * x2 - x1 * y2) / 2;
    }

    /**
     * North-south distance from the reference latitude: the degree difference as a fraction of 360
     * times the circumference passed in.
     */
    private double calculateYSegment(double latitudeRef, double latitude, double circumference) {
        return (latitude - latitudeRef) * circumference / 360.0;
    }

    /**
     * East-west distance from the reference longitude, shrunk by the cosine of the point's own
     * latitude. Example: 1 degree of longitude at latitude 60 is half of 1 degree at the equator.
     */
    private double calculateXSegment(double longitudeRef, double longitude, double latitude, double circumference) {
        return (longitude - longitudeRef) * circumference * Math.cos(Math.toRadians(latitude)) / 360.0;
    }

    // ***********************************************************************************
    // ** Actions
    // ***********************************************************************************

    public void doPointSet(View view) {

        // Point mode replaces current with the single fix; other modes append it and refresh both
        // area labels, whatever their visibility.
        if (this.location != null) {

            if (this.multi_yn == 0) {
                // point
                this.current = this.location.getLongitude() + ";" + this.location.getLatitude();
            } else {
                // line or polygon
                if (!this.current.equals(""))
                    this.current += ";";
                this.current += this.location.getLongitude() + ";" + this.location.getLatitude();

                //display area (also include completed parts)
                double area = calculatePolygonArea(this.current);
                double tArea = calculatePolygonArea(this.position);
                tvArea2.setText(processArea(area));
                // The total adds the part being edited to the parts already completed in position,
                // because current is not yet part of position.
                tvTotalArea2.setText(processArea(tArea+area));
            }

            Toast.makeText(getApplicationContext(), "Point Set", Toast.LENGTH_SHORT).show();
        } else {
            MessageBox.show("Please wait for GPS lock first", this);
        }
    }

    /**
     * Formats a square-metre value three ways: square metres (or km2 above 1,000,000), hectares
     * (÷10000) and acres (×0.00024711). Example: 20000 gives "20000.0 m2 (est), 2.0 ha, 4.942 ac".
     */
    public String processArea(double value) {

        double hectar = value / 10000;
        double acre = value * 0.00024711;

        String units = "m2 (est)";
        // Hectares and acres were derived from the square-metre value above, so switching the
        // first figure to km2 does not change them.
        if (value / 1000 / 1000 > 1) {
            units = "km2 (est)";
            value = value / 1000 / 1000;
        }

        String m2 = round(value, 3) + " " + units;
        String hect = round(hectar, 3) + " ha";
        String ac = round(acre, 3) + " ac";

        return m2 + ", " + hect + ", " + ac;
    }

    /**
     * Rounds to desc decimal places by formatting with a "#." pattern of that many "#" and parsing
     * the text back. Commas become dots and spaces are dropped so locale-formatted output still
     * parses; if parsing fails the result is 0.
     */
    private double round(double value, int desc) {
        double doubleValue = 0;
        try {
            String add = ".";
            for (int i = 0; i < desc; i++)
                add += "#";

            DecimalFormat decFormat = new DecimalFormat("#" + add);
            String dNum = decFormat.format(value).replace(",", ".").replace(" ", "");
            doubleValue = Double.valueOf(dNum).doubleValue();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return doubleValue;
    }

    /**
     * Only the part being edited is cleared; completed parts in position remain.
     */
    public void doClearPoint(View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("P-systems Mobile");
        dialogBuilder.setMessage("You are about to clear all the current points that was set.\nPress Yes to continue.");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // yes, clear the current points
                current = "";
                Toast.makeText(getApplicationContext(), "Points Cleared", Toast.LENGTH_SHORT).show();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.show();
    }

    public void doNextPart(View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("P-systems Mobile");
        dialogBuilder.setMessage("You are about to move on the the next polygon part.\nPress Yes to continue.");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Requires at least three points (six tokens) before the part is moved into
                // position and current is emptied for the next part.
                String[] test = current.split(";");
                if (test.length > 5) {
                    // yes, move to the next part
                    if (!position.equals(""))
                        position += "|";
                    position += current;
                    current = "";
                    Toast.makeText(getApplicationContext(), "Next Part", Toast.LENGTH_SHORT).show();
                } else {
                    showMessage("Please select more then two points before selecting next part.");
                }
            }
        });
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.show();
    }

    /**
     * Clears both the part being edited and every completed part after confirmation.
     */
    public void doClearAll(View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("P-systems Mobile");
        dialogBuilder.setMessage("You are about to clear all the position data that was set.\nPress Yes to continue.");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // yes, clear all the points
                current = "";
                position = "";
                Toast.makeText(getApplicationContext(), "All Points Cleared", Toast.LENGTH_SHORT).show();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.show();
    }

    // ***********************************************************************************
    // ** GPS
    // ***********************************************************************************

    public void setLocation(Location loc) {

        // update display
        if (loc != null) {
            // The readout shows every non-null fix, including ones too inaccurate to keep.
            TextView tvLong = (TextView) findViewById(R.id.tvLong2);
            TextView tvLat = (TextView) findViewById(R.id.tvLat2);
            TextView tvAcc = (TextView) findViewById(R.id.tvAcc2);
            tvLong.setText("" + loc.getLongitude());
            tvLat.setText("" + loc.getLatitude());
            tvAcc.setText("" + loc.getAccuracy());
        }

        // only keep fixes that are accurate enough
        if (loc != null && loc.getAccuracy() < 100) {
            // Only fixes whose reported accuracy is below 100 are stored, so doPointSet always
            // uses the newest fix that passed this bar; a worse later fix leaves the previous one
            // in place.
            this.location = loc;
            this.locationTime = this.location.getTime();
        }
    }

    /**
     * Forwards each new fix to the activity given by setReturnActivity, which must be called
     * before updates are requested; provider and status changes are ignored.
     */
    public class GPSListener implements LocationListener {

        FacilityAddPosition parent = null;

        public void setReturnActivity(FacilityAddPosition par) {
            this.parent = par;
        }

        @Override
        public void onLocationChanged(Location location) {
            this.parent.setLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    // ***********************************************************************************
    // ** Back methods
    // ***********************************************************************************

    @Override
    public void onBackPressed() {
        // Sends the back key through the same confirmation dialog as the on-screen back button.
        goBack(null);
    }

    /**
     * Confirming finishes without calling setResult, so the caller receives RESULT_CANCELED and
     * none of the captured points.
     */
    public void goBack(View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("P-systems Mobile");
        dialogBuilder.setMessage("You are about to cancel setting the position information.\nPress Yes to cancel.");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // yes, cancelled
                finish();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.show();
    }

}
