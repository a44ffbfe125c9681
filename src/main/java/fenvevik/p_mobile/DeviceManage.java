/*
 * Menu screen for device maintenance: it opens the two sync screens, resets sync flags so data is
 * sent again, and wipes the local database behind a repeated-tap guard.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

public class DeviceManage extends Activity {
	int clearTapCounter = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTitle("P-Mobile");
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manage);
    }

    public void goBack(View view){
    	finish();
    }
    
    @Override
    public void onBackPressed(){
        this.goBack(null);
    }
    
    public void openSync(View view){
    	Intent i = new Intent(getApplicationContext(), DeviceSync.class);
        startActivity(i);
    }
    
    public void openAttSync(View view){
    	Intent i = new Intent(getApplicationContext(), DeviceSyncValues.class);
        startActivity(i);
    }
    
    /**
     * Sets the sync flag to 0 on every row of the three tables that track sent data; nothing is
     * sent from here.
     */
    public void doSyncReset(View view){
    	DeviceDatabase db = DeviceDatabase.getInstance();
    	db.put("UPDATE offline_project_source SET offline_project_source_sync = 0");
    	db.put("UPDATE offline_attribute_value SET offline_attribute_sync = 0");
    	db.put("UPDATE project_source_location_checked SET device_synced = 0");
    	MessageBox.show("Sync Reset. The next values sync sends everything again.", this);
    }
    
    public void doDeviceClear(View view){
    	try{
    		// The check comes before the increment, so the first clear happens on the eleventh
    		// tap; afterwards the counter is set to 0 and then incremented to 1, so each later
    		// clear needs ten more taps. The counter lives in this screen instance and restarts at
    		// 0 when the screen is recreated.
    		if(clearTapCounter==10){
	        	PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
	        	// versionName becomes the version row of the new, empty database.
	        	String version = pInfo.versionName;
	        	DeviceDatabase db = DeviceDatabase.getInstance();
	        	db.ClearDB(version);
	        	MessageBox.show("Database Cleared", this);
	        	clearTapCounter=0;
    		}
    		clearTapCounter++;
        	
    	}catch(Exception ex){
    		ex.printStackTrace(System.out);
    	}
    }
}
