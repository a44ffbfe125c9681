/*
 * Runs a form for adding a new item to an offline project. On creation it fills two spinners from
 * the local database: placeable source types and placeable project areas. It also starts GPS
 * updates and keeps the last fix that is accurate enough. The position editor screen returns the
 * position and current strings, and the source spinner clears them whenever the type changes.
 * doAdd checks the fields, inserts a row, copies the new table_id into project_source_id, and
 * finishes with RESULT_OK.
 */
package fenvevik.p_mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class FacilityAdd extends Activity 
{
	DeviceDatabase db = null;
	/**
	 * Rows from offline_project_source_setting, keyed by column name; sortItemClick uses them to
	 * map a spinner label back to its source_id and shape code.
	 */
	Hashtable<String,String>[] sources;
	Hashtable<String,String>[] projects;
	
	/**
	 * Both strings come back from FacilityAddPosition; doAdd and doShowVertices join them with "|"
	 * when both are non-empty, e.g. "a" and "b" give "a|b".
	 */
	String position = "";
	String current = "";
	
	/**
	 * Shape code from source_multi_yn: 1 Polyline, 2 Polyloop, 3 Polygon, 4 Multi Polygon, any
	 * other value Point; null while no source is matched.
	 */
	Integer multi_yn = 0;
	String source_id = "";
	String project_id = "";
	
	Button btnSetPosition;
	String offline_project_id;
	
	LocationManager locationManager = null;
	GPSListener locationListener = null;
	Location location = null;
	/**
	 * Time of the fix last accepted by setLocation.
	 */
	long locationTime = 0;
	
	AppPermissions perms = AppPermissions.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTitle("P-Mobile");
    	overridePendingTransition(0,0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facility_add);
		
		// Must be looked up before populateSources, because a project with a single source calls
		// setSourceButtons from inside it.
		btnSetPosition = (Button)findViewById(R.id.btnSetPosition);
		// Read before the queries below, which filter on it.
		offline_project_id = getIntent().getStringExtra("offline_project_id");
		
		db = DeviceDatabase.getInstance();
		
		populateSources();
		populateScheme();
		
		TextView editFacilityName = (TextView)findViewById(R.id.editFacilityName);
        editFacilityName.requestFocus();
        View.OnFocusChangeListener ofcListener = new MyFocusChangeListener();
        editFacilityName.setOnFocusChangeListener(ofcListener);
        
        TextView editFacilityUID = (TextView)findViewById(R.id.editFacilityUID);
        editFacilityUID.setOnFocusChangeListener(ofcListener);
        
        startGps();
	}
	
	private void startGps()
	{
		try
		{
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			locationListener = new GPSListener();
			locationListener.setReturnActivity(this);
        	// the GPS provider needs the fine (precise) location permission
        	if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
        	{
        		// Asks for both location permissions through AppPermissions; updates then start
        		// from onRequestPermissionsResult instead of here.
        		perms.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
				perms.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				perms.checkAppPermission(this);
        	}
        	else
        	{
        		// Updates arrive at most once a second and only after moving at least 10 metres.
        		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,10,locationListener);
        	}
		}
		catch(Exception ex){ex.printStackTrace(System.out);}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// the fixes start once the user has granted location in the prompt that startGps asked for
		if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			startGps();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops GPS callbacks so the listener no longer calls into this activity after it is gone.
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}
	
	/**
	 * Forwards each GPS fix to the owning activity; setReturnActivity must run before updates are
	 * requested, as startGps does.
	 */
	public class GPSListener implements LocationListener
    {
    	FacilityAdd parent = null;
    	
    	public void setReturnActivity(FacilityAdd par)
    	{
    		parent = par;
    	}
    	
	    @Override
	    public void onLocationChanged(Location location) 
	    {
	        parent.setLocation(location);
	    }
	
	    @Override
	    public void onProviderDisabled(String provider) {}
	
	    @Override
	    public void onProviderEnabled(String provider) {}
	
	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
	
	public void setLocation(Location loc)
	{
		// Only fixes accurate to under 100 metres are kept; a coarser fix leaves the previous one
		// in place, and doAdd refuses to save until one arrives.
		if(loc.getAccuracy() < 100)
		{
			location = loc;
			locationTime = location.getTime();
		}
	}
	
	/**
	 * Sends the current shape state to the position editor; request code 1 is the one
	 * onActivityResult checks.
	 */
	public void doPositionSet(View view)
	{
		Intent i = new Intent(this,FacilityAddPosition.class);
		
		i.putExtra("offline_project_id",offline_project_id);
		i.putExtra("position",position);
		i.putExtra("current",current);
		i.putExtra("multi_yn",multi_yn);
		
		startActivityForResult(i,1);
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode,resultCode,data);
    	
    	if(requestCode == 1)
    	{
    		if(resultCode == RESULT_OK)
    		{
    			// Only an OK result replaces the vertices; a cancelled editor leaves the earlier
    			// values untouched.
    			position = data.getStringExtra("position");
    			current = data.getStringExtra("current");
        	}
    	}
    }
	
	public void populateSources()
	{
		try
		{
			sources = db.get("SELECT source_id,source_name,source_multi_yn FROM offline_project_source_setting WHERE offline_project_id = '" + sqlText(offline_project_id) + "' AND source_placeable = 1 ORDER BY source_name");
			List<String> list = new ArrayList<String>();
			
			// With exactly one source the placeholder is left out, so that source is shown and
			// chosen at once; with none, only the placeholder appears.
			if(sources.length != 1)
			{
				list.add("Select Item Type to be Added");
			}
			
			for(Hashtable<String,String> source:sources)
			{
				int multi = Integer.parseInt(source.get("source_multi_yn"));
				String type = "Point";
				
				if(multi == 1)
				{
					type = "Polyline";
				}
				else if(multi == 2)
				{
					type = "Polyloop";
				}
				else if(multi == 3)
				{
					type = "Polygon";
				}
				else if(multi == 4)
				{
					type = "Multi Polygon";
				}
				
				// A single source is chosen here directly, without waiting for a spinner
				// selection.
				if(sources.length == 1)
				{
					source_id = source.get("source_id");
					multi_yn = Integer.parseInt(source.get("source_multi_yn"));
					setSourceButtons();
				}
				
				list.add(source.get("source_name") + " (" + type + ")");
			}
			
			Spinner spinner1 = (Spinner) findViewById(R.id.spinnerSourceType);
			spinner1.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
			spinner1.setOnItemSelectedListener(new SortListner());
		}
		catch(Exception ex){ex.printStackTrace(System.out);}
	}
	
	public void populateScheme()
	{
		try
		{
			// GROUP BY project_id lists each project once even if it has several setting rows.
			projects = db.get("SELECT project_id,project_name FROM offline_project_project_setting WHERE offline_project_id = '" + sqlText(offline_project_id) + "' AND project_placeable = 1 GROUP BY project_id ORDER BY project_name");
			List<String> list = new ArrayList<String>();
			
			if(projects.length != 1)
			{
				list.add("Select Area for new Item");
			}
			
			for(Hashtable<String,String> project:projects)
			{
				// As with sources, a single project is chosen without a selection and gets no
				// placeholder.
				if(projects.length == 1)
				{
					project_id = project.get("project_id");
				}
				
				list.add(project.get("project_name"));
			}
			
			Spinner spinner1 = (Spinner) findViewById(R.id.spinnerProject);
	        spinner1.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
	        spinner1.setOnItemSelectedListener(new SortListner());
		}
		catch(Exception ex){ex.printStackTrace(System.out);}
	}
	
	/**
	 * The position button shows only once a source shape is known; sortItemClick nulls multi_yn
	 * first, so picking the placeholder hides it.
	 */
	private void setSourceButtons()
	{
		if(multi_yn != null)
		{
			btnSetPosition.setVisibility(View.VISIBLE);
		}
		else
		{
			btnSetPosition.setVisibility(View.INVISIBLE);
		}
	}
	
	private class MyFocusChangeListener implements View.OnFocusChangeListener 
    {
        public void onFocusChange(View v, boolean hasFocus)
        {
        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
	
	/**
	 * One listener class serves both spinners; it reaches the activity through the spinner's
	 * context, and sortItemClick tells the spinners apart by view id.
	 */
	private class SortListner extends Activity implements AdapterView.OnItemSelectedListener 
	{
	    public void onItemSelected(AdapterView<?> parent, View view, int positon, long id)
	    {
	        ((FacilityAdd)parent.getContext()).sortItemClick(positon, parent);
	    }
	 
	    public void onNothingSelected(AdapterView<?> parent) {}
	}

	private void sortItemClick(int position, View view)
	{
	    // Changing the source type drops any vertices already set, since they were drawn for the
	    // previous shape.
	    if(view.getId() == R.id.spinnerSourceType)
	    {
	    	current = "";
	    	this.position = "";
	    	this.source_id = "";
	    	this.multi_yn = null;
	    	
	    	Spinner spinner1 = (Spinner) findViewById(R.id.spinnerSourceType);
	    	String item = spinner1.getItemAtPosition(position).toString();
	    	
	    	for(Hashtable<String,String> source:sources)
	    	{
	    		// the item reads "name (type)", so the name must end where the type begins
	    		if(item.startsWith(source.get("source_name")) && item.lastIndexOf(" (") == source.get("source_name").length())
	    		{
	    			source_id = source.get("source_id");
	    			multi_yn = Integer.parseInt(source.get("source_multi_yn"));
	    		}
	    	}
	    	
	    	setSourceButtons();
	    }
	    else if(view.getId() == R.id.spinnerProject)
	    {
	    	Spinner spinner1 = (Spinner) findViewById(R.id.spinnerProject);
	    	String item = spinner1.getItemAtPosition(position).toString();
	    	
	    	for(Hashtable<String,String> project:projects)
	    	{
	    		// Projects are matched by exact name; if two share a name, the last one in the
	    		// list wins.
	    		if(project.get("project_name").equals(item))
	    		{
	    			project_id = project.get("project_id");
	    		}
	    	}
	    }
	}
	
	public void doAdd(View view)
	{
		// Nothing is checked or saved until GPS has produced a fix accurate to under 100 metres.
		if(location != null)
		{
			EditText name = (EditText)findViewById(R.id.editFacilityName);
	        EditText uid = (EditText)findViewById(R.id.editFacilityUID);
	        
	        String project_source_name = name.getText().toString();
	        String project_source_uid = uid.getText().toString();
			
			Double location_lat = location.getLatitude();
			Double location_lon = location.getLongitude();
			Long location_time = location.getTime();
			
			String pos = position;
			
			// Builds the stored position the same way as doShowVertices: "a" with "" gives "a", ""
			// with "b" gives "b".
			if(pos.length() != 0 && current.length() != 0)
			{
				pos = pos + "|";
			}
			
			if(current.length() != 0)
			{
				pos = pos + current;
			}
			
			// All failing checks are collected so one message box lists every missing field.
			String err = "";
			
			if(project_source_name.length() == 0)
			{
				err = err + "Please enter facility name\n";
			}
			if(source_id == null || source_id.length() == 0)
			{
				err = err + "Please select source type\n";
			}
			if(project_id == null || project_id.length() == 0)
			{
				err = err + "Please select project scheme\n";
			}
			if(pos.length() == 0)
			{
				err = err + "Please set position\n";
			}
			
			if(err.length() != 0)
	    	{
				MessageBox.show(err, this);
	    	}
			else
	        {
				// The table_id is passed as NULL and assigned by the database, so this random hash
				// is how the new row is found again below.
				String hash = getHash();
				// Escape single quotes in user-entered text before building the SQL literal
				String safe_uid = project_source_uid.replace("'", "''");
				String safe_name = project_source_name.replace("'", "''");
				db.put("INSERT INTO offline_project_source (table_id,project_source_uid,project_source_name,project_source_hash,position,source_id,project_id,offline_project_id,offline_project_source_sync,location_lat,location_lon,location_timestamp) VALUES (NULL,'" + safe_uid + "','" + safe_name + "','" + hash + "','" + pos + "','" + source_id + "','" + project_id + "','" + sqlText(offline_project_id) + "',0,'" + location_lat + "','" + location_lon + "','" + location_time + "')");
				
				Hashtable<String,String> info = db.getrow("SELECT * FROM offline_project_source WHERE project_source_hash = '" + hash + "'");
				// Copies the row's own table_id into project_source_id, so a new row carries
				// matching ids.
				db.put("UPDATE offline_project_source SET project_source_id = '" + info.get("table_id") + "' WHERE table_id = '" + info.get("table_id") + "'");
	        	
	        	Intent intent = new Intent();
	    		// Tells the calling screen that a new item was added.
	    		intent.putExtra("activity_type","new_facility");
	    		setResult(RESULT_OK,intent);
	        	finish();
	        }
		}
		else
		{
			MessageBox.show("Please wait for GPS lock first",this);
		}
	}
	
	/**
	 * Doubles each single quote so the value fits inside a quoted SQL literal, e.g. O'Neil becomes
	 * O''Neil; null passes through as null.
	 */
	private static String sqlText(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Draws 20 characters, each from the 10 digits and 26 upper-case letters, so a value is
	 * unlikely but not guaranteed to repeat.
	 */
	public String getHash()
	{
	    String rtn = "";
	    String keys = "1234567890QWERTYUIOPASDFGHJKLZXCVBNM";
	    
	    Random rand = new Random();
	    while(rtn.length() < 20)
	    {
	    	int index = rand.nextInt(keys.length());
	    	rtn = rtn + keys.substring(index,index + 1);
	    }

	    return rtn;
	}
	
	/**
	 * Shows the vertices as they stand, joined as in doAdd; it starts FacilityAddVertices without
	 * waiting for a result.
	 */
	public void doShowVertices(View view)
	{
		String hold = this.position;
		if(this.current.length() != 0)
		{
			if(hold.length() != 0)
			{
				hold = hold + "|";
			}
			hold = hold + this.current;
		}
		
		Intent i = new Intent(getApplicationContext(),FacilityAddVertices.class);
		i.putExtra("offline_project_id",offline_project_id);
		i.putExtra("position",hold);
		i.putExtra("multi_yn",multi_yn);
		startActivity(i);
	}
	
	@Override
    public void onBackPressed() 
    {
    	// Back goes through goBack, which closes the form without setting a result.
    	goBack(null);
    }
	
	public void goBack(View view)
    {
    	finish();
    }
}
