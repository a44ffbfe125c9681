package fenvevik.p_mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Sync menu. Each start method hides the buttons, then runs a DeviceSyncThread with the flag for
 * its scope. startSync sets no flag.
 */
public class DeviceSync extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set.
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
	
	/**
	 * Returns to the button menu instead of closing the screen.
	 */
	public void goBack2(View view){
		enableButtons();
	}
	
	/**
	 * While a sync runs, every button, including both back layouts, is invisible and
	 * tvLinkMyDevice is shown. enableBack later reveals only llBack2.
	 */
	public void disableButtons(){
		//button layouts
		LinearLayout layout1,layout2,layout3,layout4,layout5,layout6;
		layout1 = (LinearLayout)findViewById(R.id.llSyncAll);
		layout2 = (LinearLayout)findViewById(R.id.llSyncAttributes);
		layout3 = (LinearLayout)findViewById(R.id.llSyncFiles);
		layout4 = (LinearLayout)findViewById(R.id.llSyncMaps);
		layout5 = (LinearLayout)findViewById(R.id.llBack1);
		layout6 = (LinearLayout)findViewById(R.id.llBack2);
		//additional text layout
		TextView tvLinkMyDevice = (TextView)findViewById(R.id.tvLinkMyDevice);
		
		//show others
		tvLinkMyDevice.setVisibility(View.VISIBLE);
		
		//hide layouts
		layout1.setVisibility(View.INVISIBLE);
		layout2.setVisibility(View.INVISIBLE);
		layout3.setVisibility(View.INVISIBLE);
		layout4.setVisibility(View.INVISIBLE);
		layout5.setVisibility(View.INVISIBLE);
		layout6.setVisibility(View.INVISIBLE);
	}
	
	public void enableBack(){
		LinearLayout layout6;
		layout6 = (LinearLayout)findViewById(R.id.llBack2);
		layout6.setVisibility(View.VISIBLE);
	}
	
	public void enableButtons(){
		//button layouts
		LinearLayout layout1,layout2,layout3,layout4,layout5,layout6;
		layout1 = (LinearLayout)findViewById(R.id.llSyncAll);
		layout2 = (LinearLayout)findViewById(R.id.llSyncAttributes);
		layout3 = (LinearLayout)findViewById(R.id.llSyncFiles);
		layout4 = (LinearLayout)findViewById(R.id.llSyncMaps);
		layout5 = (LinearLayout)findViewById(R.id.llBack1);
		layout6 = (LinearLayout)findViewById(R.id.llBack2);
		//additional text layout
		TextView tvLinkMyDevice = (TextView)findViewById(R.id.tvLinkMyDevice);
		
		//display layouts
		layout1.setVisibility(View.VISIBLE);
		layout2.setVisibility(View.VISIBLE);
		layout3.setVisibility(View.VISIBLE);
		layout4.setVisibility(View.VISIBLE);
		layout5.setVisibility(View.VISIBLE);
		
		//hide layouts
		layout6.setVisibility(View.INVISIBLE);
		//hide others
		tvLinkMyDevice.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * If llBack1 is visible, back leaves the screen. If llBack2 is visible, it restores the
	 * buttons. When neither is visible, back does nothing.
	 */
	@Override
	public void onBackPressed() {
		//button layouts
		LinearLayout layout5,layout6;
		layout5 = (LinearLayout)findViewById(R.id.llBack1);
		layout6 = (LinearLayout)findViewById(R.id.llBack2);
		
		if(layout5.getVisibility() == View.VISIBLE){
			goBack(null);
		}else if(layout6.getVisibility() == View.VISIBLE){
			goBack2(null);
		}
    }
	
	public void startSyncAll(View view){
		disableButtons();
		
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
