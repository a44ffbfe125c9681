/*
 * Sync menu that starts a DeviceSyncThread in one of four modes and switches which controls are
 * visible while it runs. Each start method first calls disableButtons, which hides the sync
 * choices and both back controls and shows tvLinkMyDevice, then starts a new thread with this
 * activity. enableBack reveals the second back control, and goBack2 brings the menu back through
 * enableButtons. onBackPressed uses the visibility of the two back layouts to decide whether to
 * close the screen, return to the menu or ignore the key.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DeviceSync extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature and full-screen flag are set before super.onCreate and setContentView,
		// because Android accepts window feature requests only before content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	this.setTitle("P-Mobile");
		overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_device_sync);
	}
	
	public void goBack(View view){
		finish();
	}
	
	public void goBack2(View view){
		enableButtons();
	}
	
	/**
	 * INVISIBLE rather than GONE keeps each hidden control's space, so the layout does not shift
	 * while a sync runs.
	 */
	public void disableButtons(){
		//button layouts
		LinearLayout llSyncAll,llSyncAttributes,llSyncFiles,llSyncMaps,llBack1,llBack2;
		llSyncAll = (LinearLayout)findViewById(R.id.llSyncAll);
		llSyncAttributes = (LinearLayout)findViewById(R.id.llSyncAttributes);
		llSyncFiles = (LinearLayout)findViewById(R.id.llSyncFiles);
		llSyncMaps = (LinearLayout)findViewById(R.id.llSyncMaps);
		llBack1 = (LinearLayout)findViewById(R.id.llBack1);
		llBack2 = (LinearLayout)findViewById(R.id.llBack2);
		//additional text layout
		TextView tvLinkMyDevice = (TextView)findViewById(R.id.tvLinkMyDevice);
		
		//show others
		tvLinkMyDevice.setVisibility(View.VISIBLE);
		
		//hide layouts
		llSyncAll.setVisibility(View.INVISIBLE);
		llSyncAttributes.setVisibility(View.INVISIBLE);
		llSyncFiles.setVisibility(View.INVISIBLE);
		llSyncMaps.setVisibility(View.INVISIBLE);
		llBack1.setVisibility(View.INVISIBLE);
		llBack2.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows only the second back control, so pressing back after this leads to goBack2 and the
	 * menu.
	 */
	public void enableBack(){
		LinearLayout llBack2;
		llBack2 = (LinearLayout)findViewById(R.id.llBack2);
		llBack2.setVisibility(View.VISIBLE);
	}
	
	public void enableButtons(){
		//button layouts
		LinearLayout llSyncAll,llSyncAttributes,llSyncFiles,llSyncMaps,llBack1,llBack2;
		llSyncAll = (LinearLayout)findViewById(R.id.llSyncAll);
		llSyncAttributes = (LinearLayout)findViewById(R.id.llSyncAttributes);
		llSyncFiles = (LinearLayout)findViewById(R.id.llSyncFiles);
		llSyncMaps = (LinearLayout)findViewById(R.id.llSyncMaps);
		llBack1 = (LinearLayout)findViewById(R.id.llBack1);
		llBack2 = (LinearLayout)findViewById(R.id.llBack2);
		//additional text layout
		TextView tvLinkMyDevice = (TextView)findViewById(R.id.tvLinkMyDevice);
		
		//display layouts
		llSyncAll.setVisibility(View.VISIBLE);
		llSyncAttributes.setVisibility(View.VISIBLE);
		llSyncFiles.setVisibility(View.VISIBLE);
		llSyncMaps.setVisibility(View.VISIBLE);
		llBack1.setVisibility(View.VISIBLE);
		
		//hide layouts
		llBack2.setVisibility(View.INVISIBLE);
		//hide others
		tvLinkMyDevice.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		//button layouts
		LinearLayout llBack1,llBack2;
		llBack1 = (LinearLayout)findViewById(R.id.llBack1);
		llBack2 = (LinearLayout)findViewById(R.id.llBack2);
		
		// When neither back control is visible, as while a sync runs, the back key does nothing.
		if(llBack1.getVisibility() == View.VISIBLE){
			goBack(null);
		}else if(llBack2.getVisibility() == View.VISIBLE){
			goBack2(null);
		}
    }
	
	public void startSyncAll(View view){
		disableButtons();
		
		// Each start makes a new thread; startSync sets no mode flag, so that thread runs with its
		// default settings.
		DeviceSyncThread thread = new DeviceSyncThread(this);
		thread.setAllSync(true);
		thread.start();
	}
	
	public void startFileSync(View view){
		disableButtons();
		
		DeviceSyncThread thread = new DeviceSyncThread(this);
		thread.setFileSync(true);
		thread.start();
	}
	
	public void startMapSync(View view){
		disableButtons();
		
		DeviceSyncThread thread = new DeviceSyncThread(this);
		thread.setMapSync(true);
		thread.start();
	}
	
	public void startSync(View view){
		disableButtons();
		
		DeviceSyncThread thread = new DeviceSyncThread(this);
		thread.start();
	}

}
