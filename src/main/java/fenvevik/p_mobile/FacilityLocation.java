/*
 * Shows how far the device is from the nearest stored point of one facility, and lets the user
 * save the current GPS fix once it lies within the radius configured for that facility. onCreate
 * reads the facility's position string and location limit from the local database. onResume starts
 * a GPS listener, an accelerometer/magnetometer listener and a timer thread. The listeners write
 * into the location and direction fields. Roughly every 33 ms the timer posts updateValues to the
 * UI thread, which reads those fields, refreshes the text and enables or disables the save button.
 * onPause stops all three again.
 */
package fenvevik.p_mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;

public class FacilityLocation extends Activity {

    private DeviceDatabase db;
    private TextView tvHeading;
    private TextView tvCoord;
    private Button btnSetLocation;
    private LocationManager locationManager = null;
    private GPSListener locationListener = null;
    private SensorManager sensorManager = null;
    private SensListener sensorListener = null;
    /**
     * Latest GPS fix, written by GPSListener; it stays null until the first fix arrives.
     */
    private Location location = null;
    /**
     * Latest compass azimuth in whole degrees, written by SensListener; updateValues waits until
     * this and location are both non-null.
     */
    private Integer direction = null;
    private LocationTimer locTimer = null;
    /**
     * Row from project_source_location keyed by column name; location_radius "0" means no distance
     * restriction.
     */
    private Hashtable<String,String> locationLimit = null;
    /**
     * Tick count used only while waiting for a fix, to blink the waiting message.
     */
    private int counter = 0;
    private String offline_project_id = "";
    private String project_source_id = "";
    private String project_id = "";
    private String source_id = "";
    /**
     * Facility geometry: segments separated by "|", each a ";"-separated list of
     * longitude;latitude pairs.
     */
    private String position = "";
    /**
     * Cached nearest vertex as {longitude, latitude, distance in km, bearing in degrees}.
     */
    private double[] closestPoint = null;
    /**
     * Ticks since the nearest vertex was last searched; the search runs only while this is 0.
     */
    private double closestCheckCount = 0;

    AppPermissions perms = AppPermissions.getInstance();

    /**
     * Resolves the facility from the intent extras, builds the restriction text, disables saving
     * until a fix arrives and hides the maps button when no offline map is linked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle("P-Mobile");
        // Passing 0 for both animations makes the activity appear without a transition.
        overridePendingTransition(0,0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facility_location);

        db = DeviceDatabase.getInstance();
        Intent intent = getIntent();
        offline_project_id = intent.getStringExtra("offline_project_id");
        project_source_id = intent.getStringExtra("project_source_id");
        project_id = intent.getStringExtra("project_id");
        source_id = intent.getStringExtra("source_id");

        tvHeading = (TextView) findViewById(R.id.tvHeading);
        TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvCoord = (TextView) findViewById(R.id.TextViewCoords);
        btnSetLocation = (Button) findViewById(R.id.btnSetLocation);
        Button btnViewMap = (Button) findViewById(R.id.btnMaps);
        tvCoord.setText("");
        //Get Closest Point to feature.
        position = db.getcell(
                "SELECT position FROM project_source WHERE offline_project_id = " + sqlString(offline_project_id) +
                        " AND project_source_id = " + sqlString(project_source_id)
        );
        // When the first query yields an empty string, the facility is looked up in
        // offline_project_source instead.
        if (position.equals("")) {
            position = db.getcell(
                    "SELECT position FROM offline_project_source WHERE offline_project_id = " + sqlString(offline_project_id) +
                            " AND project_source_id = " + sqlString(project_source_id)
            );
        }
        //Check if location is restricted and to what proximity
        locationLimit = db.getrow(
                "SELECT * FROM project_source_location WHERE offline_project_id = " + sqlString(offline_project_id) + " AND project_source_id = " + sqlString(project_source_id)
        );
        // With no restriction row, a zero radius is used, so any fix may be saved.
        if (locationLimit.isEmpty()) {
            locationLimit.put("location_unit", "Km");
            locationLimit.put("location_radius", "0");
            locationLimit.put("location_description", "No Description");
        }
        String description = "";
        // Example: radius "5" with unit "Km" gives "Required to be 5 Kms from facility" above the
        // description.
        if (!locationLimit.get("location_radius").equals("0")) {
            description = description + "Required to be " + locationLimit.get("location_radius") + " " + locationLimit.get("location_unit") + "s from facility\n";
        }
        description = description + locationLimit.get("location_description");
        tvDescription.setText(description);
        tvDescription.setMovementMethod(new ScrollingMovementMethod());
        btnSetLocation.setEnabled(false);
        //check if there are maps attached
        String[] map_check = db.getcol(
                "SELECT offline_map.base_map_id " +
                        " FROM project_source_location " +
                        " INNER JOIN offline_map_item ON offline_map_item.project_source_id = project_source_location.project_source_id " +
                        "AND offline_map_item.offline_project_id = project_source_location.offline_project_id " +
                        " INNER JOIN offline_map ON offline_map.base_map_id = offline_map_item.base_map_id " +
                        "AND offline_map.offline_project_id = offline_map_item.offline_project_id " +
                        " WHERE project_source_location.project_source_id = " + sqlString(project_source_id) + " " +
                        "AND project_source_location.offline_project_id = " + sqlString(offline_project_id)
        );
        // The maps button is hidden only when the join finds no offline map for this facility.
        if(map_check == null || map_check.length == 0)
        {
            btnViewMap.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Registers for GPS fixes at most once per second and per 10 m of movement.
     */
    private void startGps() {
        // Getting LocationManager object from System Service LOCATION_SERVICE
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Creating a LocationListener object
        locationListener = new GPSListener();
        locationListener.setReturnActivity(this);
        // Updates are registered only if the fine location permission, which the GPS provider
        // needs, is granted. Otherwise the permissions are requested and no fix arrives until the
        // activity resumes with it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)    !=
                PackageManager.PERMISSION_GRANTED) {

            perms.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            perms.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            perms.checkAppPermission(this);



        }
        else
        {
            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, locationListener);
        }

    }

    /**
     * Unregisters the GPS listener when either location permission is held; otherwise it requests
     * both permissions and leaves the fields as they are.
     */
    private void killGps() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)    !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)    !=
                        PackageManager.PERMISSION_GRANTED) {

            perms.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            perms.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            perms.checkAppPermission(this);

        }
        else{
            locationManager.removeUpdates(locationListener);
            locationListener = null;
            locationManager = null;
        }

    }

    private void startSensor() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorListener = new SensListener();
        sensorListener.setReturnActivity(this);
        // SensorManager reads 1000 as the requested delay between events in microseconds.
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 1000);
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 1000);
    }

    /**
     * Unregisters the single listener from both sensors and drops the references so startSensor
     * can build fresh ones.
     */
    private void killSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        sensorManager = null;
        sensorListener = null;
    }

    private void startTimer() {
        //Also start timer to fetch gps data
        locTimer = new LocationTimer();
        locTimer.setReturnActivity(this);
        locTimer.start();
    }

    /**
     * Only sets the thread's stop flag; the loop ends after its current sleep.
     */
    private void killTimer() {
        locTimer.killThread();
        locTimer = null;
    }

    /**
     * Enables saving as soon as a fix exists; the next updateValues tick disables it again if the
     * fix is outside the radius.
     */
    public void setLocation(Location loc) {
        this.location = loc;
        btnSetLocation.setEnabled(true);
    }

    public void setOrientation(int orientation) {
        direction = orientation;
    }

    /**
     * Runs on the UI thread for each timer tick. Once a fix and a heading both exist, it finds the
     * nearest vertex when due, shows its coordinates and distance, and enables saving only within
     * the radius. Until then it blinks a waiting message. Any exception is printed and the tick is
     * skipped.
     */
    @SuppressLint("SetTextI18n")
    public void updateValues() {
        try {
            if (location != null && direction != null) {
                //Get the Closest point
                if (!position.equals("") && closestCheckCount == 0) {
                    // Fresh array with distance 0, so the first vertex examined always becomes the
                    // candidate.
                    closestPoint = new double[4];
                    // Every segment's vertices are searched, not only the first segment.
                    String[] initSplit = position.split("\\|");
                    for (String latLon : initSplit) {
                        String[] split = latLon.split(";");
                        //Loop through sets of coords, set last to current if closer
                        for (int i = 0; i < split.length; i += 2) {
                            // Each stored vertex is written longitude first, then latitude
                            // (doNavigate reads it the same way).
                            double lon = Double.parseDouble(split[i]);
                            double lat = Double.parseDouble(split[i + 1]);
                            double lonCurr = location.getLongitude();
                            double latCurr = location.getLatitude();
                            //Now do Math
                            double dist = calculateDistance(lat, lon, latCurr, lonCurr);
                            // calculateBearing gives the direction from the vertex to the device;
                            // subtracting 180 turns it toward the vertex, e.g. 90 becomes 270 and
                            // 30 becomes -150, then 210.
                            double bear = calculateBearing(lat, lon, latCurr, lonCurr);
                            //Reverse the facing
                            bear -= 180;
                            if (bear < 0) {
                                bear += 360;
                            }
                            // A smaller great-circle distance replaces the stored vertex.
                            if (closestPoint[2] == 0 || dist < closestPoint[2]) {
                                closestPoint[0] = lon;
                                closestPoint[1] = lat;
                                closestPoint[2] = dist;
                                closestPoint[3] = bear;
                            }

                        }
                    }
                }
                // Decimal text is cut to 7 characters for longitude and 8 for latitude, e.g.
                // 28.123456789 gives "28.1234" and -25.987654321 gives "-25.9876".
                String coords = closestPoint[0] + "";
                String coords2 = closestPoint[1] + "";
                coords = coords.substring(0,Math.min(7,coords.length()));
                coords2 = coords2.substring(0,Math.min(8,coords2.length()));
                tvCoord.setText(convertCoord(closestPoint[0]) + " E, " + convertCoord(closestPoint[1]) + " S / " + coords + ", " + coords2);
                //Set Header text
                closestCheckCount += 1;
                // The search therefore reruns every 5000 ticks, at least 165 s at a 33 ms sleep;
                // between searches the cached vertex is reused while the fix moves.
                if(closestCheckCount == 5000){closestCheckCount = 0;}
                double dist = closestPoint[2];
                String unit = "Kilometers";
                // Distances under 1 km are shown in metres, e.g. 0.4567 km gives "457 Meters to
                // closest point".
                if (dist < 1) {
                    dist = dist * 1000;
                    unit = "Meters";
                }
                String header = Math.round(dist) + " " + unit + " to closest point";
                tvHeading.setText(header);
                //Check Distances
                double checkDist1 = dist;
                // checkDist1 is always in metres: a kilometre value such as 2.3 becomes 2300.
                if(!unit.equals("Meters")){
                    checkDist1 = checkDist1 * 1000;
                }
                double checkDist2 = Double.parseDouble(locationLimit.get("location_radius"));
                // Any unit other than exactly "Meter" is treated as kilometres, so radius "500"
                // with unit "Km" becomes 500000 m and with "Meter" stays 500.
                if(!locationLimit.get("location_unit").equals("Meter")){
                    checkDist2 = checkDist2 * 1000;
                }
                // A zero radius, or any radius larger than the distance, allows saving. Example:
                // 456.7 m against a 500 m radius enables the button.
                if(checkDist2 == 0 || checkDist2 > checkDist1){
                    btnSetLocation.setEnabled(true);
                }else{
                    btnSetLocation.setEnabled(false);
                }
            } else {
                // At 33 ms ticks the message shows for about one second and is blank for about one
                // second. Counts of exactly 30 and 60 leave the text unchanged.
                if (counter < 30) {
                    tvHeading.setText("Waiting for GPS Location");
                } else if (counter > 30 && counter < 60) {
                    tvHeading.setText("");
                } else if (counter > 60) {
                    counter = 0;
                }
            }
            // Incremented on every tick, including ticks where a fix exists.
            counter++;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Quotes the value for SQL with embedded quotes doubled; a null extra becomes the quoted text
     * null through String.valueOf.
     */
    private static String sqlString(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Formats the absolute value as "degrees minutes seconds", e.g. 28.7625 gives "28 45 45"; the
     * sign is dropped.
     */
    private String convertCoord(double val) {
        return ExtractDegrees(val) + " " + ExtractMinutes(val) + " " + ExtractSeconds(val);
    }

    int ExtractDegrees(double value) {

        double unsignedvalue = Math.abs(value);
        return (int) unsignedvalue;
    }

    /**
     * Fractional degrees times 60, truncated: for 28.7625, 0.7625 * 60 = 45.75 gives 45.
     */
    int ExtractMinutes(double value) {

        double unsignedvalue = Math.abs(value);
        unsignedvalue -= ExtractDegrees(unsignedvalue);
        unsignedvalue *= 60;
        return (int) unsignedvalue;
    }

    /**
     * Leftover minutes times 60, rounded: for 28.7625, (45.75 - 45) * 60 = 45.
     */
    int ExtractSeconds(double value) {

        double unsignedvalue = Math.abs(value);

        double minutes = unsignedvalue - ExtractDegrees(unsignedvalue);
        minutes *= 60;
        minutes -= ExtractMinutes(unsignedvalue);
        minutes *= 60;
        return (int) (Math.round(minutes));
    }

    /**
     * Haversine great-circle distance in kilometres on a sphere of radius 6371 km.
     */
    private double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371; // km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;
        return d;
    }

    /**
     * Initial great-circle bearing from point 1 to point 2, in degrees clockwise from north.
     */
    private double calculateBearing(double lat1, double lon1, double lat2, double lon2) {
        double Rlat1 = Math.toRadians(lat1);
        double Rlat2 = Math.toRadians(lat2);
        double RDLon = Math.toRadians(lon2 - lon1);

        double x = Math.cos(Rlat1) * Math.sin(Rlat2) - Math.sin(Rlat1) * Math.cos(Rlat2) * Math.cos(RDLon);
        double y = Math.sin(RDLon) * Math.cos(Rlat2);
        double brng = Math.atan2(y, x);

        brng = toBrng(brng);

        return brng;
    }

    /**
     * atan2 returns radians in (-π, π]; adding 360 and taking the remainder maps -90° to 270 and
     * leaves 45° as 45.
     */
    private double toBrng(double val) {
        return (Math.toDegrees(val) + 360) % 360;
    }

    // Inner-class listener for GPS
    public class GPSListener implements LocationListener {
        FacilityLocation parent = null;

        void setReturnActivity(FacilityLocation par) {
            parent = par;
        }

        /**
         * Each fix is passed straight to the activity, which also enables the save button.
         */
        @Override
        public void onLocationChanged(Location location) {
            parent.setLocation(location);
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

    /**
     * Combines the latest accelerometer and magnetometer readings into a compass azimuth for the
     * activity.
     */
    public class SensListener implements SensorEventListener {
        private float[] mAcc = new float[3];
        private float[] mMag = new float[3];
        private float[] mRotationMatrix = new float[9];
        private float[] mOrientation = new float[3];
        private float fAzimuth;
        FacilityLocation parent = null;

        void setReturnActivity(FacilityLocation par) {
            parent = par;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Only the array for the sensor that fired is replaced; the other keeps its last
            // reading.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mMag = event.values.clone();
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    mAcc = event.values.clone();
                    break;
            }

            // The rotation matrix needs both gravity and magnetic vectors; until both sensors have
            // reported, one of them is still all zeros.
            SensorManager.getRotationMatrix(mRotationMatrix, null, mAcc, mMag);
            SensorManager.getOrientation(mRotationMatrix, mOrientation);

            // Azimuth in radians becomes whole degrees in 0 to 360, e.g. -1.5708 rad gives -90,
            // then 270.
            fAzimuth = Math.round(Math.toDegrees(mOrientation[0]));
            fAzimuth = (fAzimuth + 360) % 360;

            parent.setOrientation((int) fAzimuth);
        }
    }

    /**
     * Drives the refresh loop. Each pass posts updateValues to the UI thread and then sleeps for
     * 33 ms, about 30 passes per second.
     */
    public class LocationTimer extends Thread {
        private FacilityLocation parent = null;
        /**
         * Cleared by killThread, which is called from onPause.
         */
        private Boolean keepAlive = true;

        void setReturnActivity(FacilityLocation par) {
            parent = par;
        }

        void killThread() {
            keepAlive = false;
        }

        public void run() {
            while (keepAlive) {
                try {
                    // UI views may only be touched on the UI thread, so updateValues is posted
                    // there rather than called from this thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                parent.updateValues();
                            } catch (Exception ex) {
                                ex.printStackTrace(System.out);
                            }
                        }
                    });
                    Thread.sleep(33);    //1000 : 30

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Sensors and the timer start before super.onResume and are stopped again in onPause, so
     * nothing runs while the activity is paused.
     */
    @Override
    protected void onResume() {
        startGps();
        startSensor();
        startTimer();
        super.onResume();
    }

    @Override
    protected void onPause() {
        killGps();
        killSensor();
        killTimer();
        super.onPause();
    }

    /** This is the Back command in the View**/
    @Override
    public void onBackPressed() {
        this.goBack(null);
    }

    /**
     * Finishes without returning a result; it is shared by the back key and a view click handler.
     */
    public void goBack(View view)
    {
        finish();
    }

    /**
     * Returns to the AttributeForm
     * @param view
     */
    public void doCheck(View view) {
        // Passes the same four identifiers on to FacilityAttributes and closes this screen.
        Intent i = new Intent(getApplicationContext(), FacilityAttributes.class);
        i.putExtra("offline_project_id", offline_project_id);
        i.putExtra("project_source_id", project_source_id);
        i.putExtra("project_id", project_id);
        i.putExtra("source_id", source_id);
        startActivity(i);
        finish();
    }

    /**
     * Opens the first point of the facility in an external map application.
     * @param view
     */
    public void doNavigate(View view) {
        // The label uses project_source first and falls back to offline_project_source when that
        // query yields an empty string.
        String name = db.getcell(
                "SELECT project_source_name FROM project_source WHERE offline_project_id = " + sqlString(offline_project_id) +
                        " AND project_source_id = " + sqlString(project_source_id)
        );
        if(name.equals("")){
            name = db.getcell(
                    "SELECT project_source_name FROM offline_project_source WHERE offline_project_id = " + sqlString(offline_project_id) +
                            " AND project_source_id = " + sqlString(project_source_id)
            );
        }
        // Uses the first vertex of the first segment, which is stored longitude then latitude.
        String[] store = position.split("\\|");
        String[] vert = store[0].split(";");
        // A facility stored without a position has no point to navigate to.
        if (vert.length < 2) return;
        String latitude = vert[1];
        String longitude = vert[0];
        // A geo URI with a q query puts a labelled pin on the point, e.g. "geo:0,0?q=-25.9,28.1(
        // Name )".
        String uri = "geo:0,0?q=" + latitude + "," + longitude + "( " + name + " )";
        Uri myLocation = Uri.parse(uri);
        Intent mainIntent = new Intent(android.content.Intent.ACTION_VIEW, myLocation);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
    }

    public void doMapsSelect(View view) {
        try {
            // Same join as the check in onCreate, but with each map's name and file path added.
            Hashtable<String, String>[] values = db.get("SELECT offline_map.base_map_id, offline_map.base_map_name, offline_map_item.offline_project_map_item_path" +
                    " FROM project_source_location " +
                    " INNER JOIN offline_map_item ON offline_map_item.project_source_id = project_source_location.project_source_id " +
                    "AND offline_map_item.offline_project_id = project_source_location.offline_project_id " +
                    "INNER JOIN offline_map ON offline_map.base_map_id = offline_map_item.base_map_id " +
                    "AND offline_map.offline_project_id = offline_map_item.offline_project_id " +
                    "WHERE project_source_location.project_source_id = " + sqlString(project_source_id) + " " +
                    "AND project_source_location.offline_project_id = " + sqlString(offline_project_id));
            // show runs the dialog's onCreate, which binds the spinner, so setValues must come
            // after show.
            MapDialog dialog = new MapDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            dialog.setValues(values);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Lets the user pick one offline map linked to the facility and opens its file in an external
     * image viewer.
     */
    public class MapDialog extends Dialog implements
            android.view.View.OnClickListener {
        public FacilityLocation activity;
        private Button btnCancel, btnSave;
        private TextView tvHeader;
        private Spinner dropdown;
        private Hashtable<String, String>[] values;

        MapDialog(FacilityLocation activity) {
            super(activity);
            this.activity = activity;

        }

        /**
         * Keeps the rows for onClick and fills the spinner with a "Please Select" entry followed
         * by each map name in row order.
         */
        void setValues(Hashtable<String, String>[] parm) {
            this.values = parm;
            ArrayList<String> items = new ArrayList<>();
            items.add("Please Select");
            for (Hashtable<String, String> value : values) {
                items.add(value.get("base_map_name"));
            }
            ArrayAdapter<String> arry = new ArrayAdapter<>(
                    getContext(),
                    R.layout.spinner_item,
                    items);
            arry.setDropDownViewResource(R.layout.spinner_dropdown_item);
            dropdown.setAdapter(arry);
        }

        /**
         * No title bar is requested before the content view is set, then the shared combo dialog
         * layout is reused with a view button and header text.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.attribute_combo_dialog);
            //Bind the views
            dropdown = (Spinner)findViewById(R.id.spinner);
            btnCancel = (Button) findViewById(R.id.btn_cancel);
            btnSave = (Button) findViewById(R.id.btn_save);
            tvHeader = (TextView) findViewById(R.id.txt_dia);
            btnSave.setText(R.string.view);
            tvHeader.setText(R.string.please_select_map_view);

            // Add handlers for buttons
            btnCancel.setOnClickListener(this);
            btnSave.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            try {
                /**This is the Save override**/
                if (view.getId() == R.id.btn_save) {
                    // The selection is matched to rows by name; the "Please Select" entry matches
                    // no map row unless a map has that name, and each row with a matching name
                    // starts a viewer.
                    for (Hashtable<String,String> value : values) {
                        if (dropdown.getSelectedItem().equals(value.get("base_map_name"))) {
                            // Map files are read from .psystems/data under the external storage
                            // directory, joined with the stored relative path.
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.psystems/" +
                                    "data/";
                            Intent i = new Intent();
                            i.setAction(android.content.Intent.ACTION_VIEW);
                            i.setDataAndType(
                                    Uri.parse("file://" + path + value.get("offline_project_map_item_path")),
                                    "image/*"
                            );
                            startActivity(i);
                        }
                    }
                } else {
                    dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * Stores the current fix as a checked location for this facility and confirms it with a short
     * toast.
     */
    public void doLocationSet(View view){
        try {
            // Columns in order: null, project_source_id, latitude, longitude, fix time in
            // milliseconds since the epoch, offline_project_id and the flag '0'.
            db.put("INSERT INTO project_source_location_checked VALUES (null," +
                    sqlString(project_source_id) + "," +
                    "'" + location.getLatitude() + "'," +
                    "'" + location.getLongitude() + "'," +
                    "'" + location.getTime() +  "'," +
                    sqlString(offline_project_id) + "," +
                    "'0')");
            Toast.makeText(getApplicationContext(),"Location Saved",
                    Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) {
            ex.printStackTrace(System.out);
        }

    }
}
