/*
 * Startup screen. It stores the preferences, registers and checks permissions, opens the database
 * and makes sure its tables exist, then shows a project-supplied splash image if one exists. The
 * first flag tells launch apart from return. On launch, a 5-second timer or a tap opens MainMenu.
 * When the user comes back, a 1-second timer or a tap closes the database, finishes and ends the
 * process. The click listener and both timer tasks share tapped, so a tap stops any pending timer
 * action.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class MainSplash extends Activity {
	
	Timer myTimer;
	boolean first = true;
	boolean tapped = false;
	public static final String PREFS_NAME = "PSystemsMobile";
	private AppPermissions perms = AppPermissions.getInstance();
	private AppInfo appInfo = AppInfo.getInstance(this);
	DeviceDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
	    	//hand the shared preferences to appInfo
			appInfo.setPreference(getSharedPreferences(PREFS_NAME, 0));
		    
	    	//build app permission list
	    	perms.addPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
	    	perms.addPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
	    	perms.addPermission(android.Manifest.permission.CAMERA);
	    	perms.addPermission(android.Manifest.permission.INTERNET);
	    	perms.addPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
	    	perms.addPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    	perms.addPermission(android.Manifest.permission.READ_PHONE_STATE);
	    	perms.addPermission(android.Manifest.permission.ACCESS_NETWORK_STATE);
	    	// Runs once the whole permission list has been added.
	    	perms.checkAppPermission(this);
		    
			//create/open database
			db = DeviceDatabase.getInstance();
			// Must open before checkTables and checkCustomSplash, which query it.
			db.open();
			db.checkTables();
			
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.activity_main_splash);

			//Trigger timer so splash closes
			myTimer = new Timer();
			CustomTask splashTask = new CustomTask();
			splashTask.parent = this;
			// Delay in milliseconds before the launch action runs on the timer thread.
			myTimer.schedule(splashTask,5000);

			ImageView ivSplash = (ImageView) findViewById(R.id.ivSplashImage);
			ImageClickListener imgListen = new ImageClickListener();
			imgListen.setParent(this);
			ivSplash.setOnClickListener(imgListen);
			checkCustomSplash();
		}catch(Exception ex){
			   ex.printStackTrace(System.out);
		}
	}
	
	//check if the project has a background image
	private void checkCustomSplash()
	{
		ImageView ivSplash = (ImageView) findViewById(R.id.ivSplashImage);
		String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/.psystems/data/";
		
		// Newest rows (highest table_id) come first; the loop uses the first row whose path is
		// non-empty and whose file exists.
		Hashtable<String,String>[] info = db.get("SELECT * FROM offline_project_splashscreen ORDER BY table_id desc");
		for (Hashtable<String, String> anInfo : info) {
			String splashPath = anInfo.get("splashscreen_path");
			String background = anInfo.get("splashscreen_background");
			File imgFile = new File(dataPath+splashPath);

			if(!splashPath.equals("") && imgFile.exists())
			{
				// A value such as "rgb(12, 34, 56)" is stripped to "12,34,56" and split into the
				// three channel ints.
				background = background.replace("rgb","");
				background = background.replace("(","");
				background = background.replace(")","");
				background = background.replace(" ","");
				String hold[] = background.split(",");
				int bgcolor =  Color.rgb(Integer.parseInt(hold[0]), Integer.parseInt(hold[1]), Integer.parseInt(hold[2]));
				ivSplash.setBackgroundColor(bgcolor);

				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				ivSplash.setImageBitmap(myBitmap);
                break;
            }
        }
	}
	
	protected void onResume()
	{
		//check if project forces use of specific canvas image
		checkCustomSplash();
		super.onResume(); 
		
		// first is false only after MainMenu has been opened, meaning the user has come back to
		// this screen.
		if(!first)
		{
			// Clears an earlier tap so it does not block the new close timer.
			tapped = false;
			Timer splashCloseTimer = new Timer();
			CustomCloseTask cctask = new CustomCloseTask();
			cctask.setParent(this);
			splashCloseTimer.schedule(cctask,1000);
		}
			    
	}
	
	//close on back (prevent returning to activity splash)
	@Override
	public void onBackPressed(){
	    // Stops the pending 5-second task so MainMenu is not opened after this screen finishes.
	    myTimer.cancel();
	    finish();
	}


    public class ImageClickListener implements View.OnClickListener {
        MainSplash parent = null;
        public void setParent(MainSplash par) {
            parent = par;
        }

        @Override
        public void onClick (View arg0){
            parent.tapped=true;
            // first is the enclosing MainSplash's field, the same one the timer task reads and
            // clears.
            if(first){
                parent.myTimer.cancel();
                Intent i = new Intent(getApplicationContext(), MainMenu.class);
                startActivity(i);
                first = false;
            }else{
                parent.db.close();
                parent.finish();
                // Closes the database first, then ends the whole process, not just this activity.
                System.exit(0);
            }
        }
    }

	//timed actions on timer schedule
    public class CustomTask extends TimerTask{
    	/**
    	 * Assigned directly in onCreate; this class has no setter.
    	 */
    	private MainSplash parent = null;

        @Override
        public void run() {
           
        	try
        	{
                // Runs on the Timer thread; if a tap came first, the listener has already acted.
                if(!parent.tapped) {
                    if (first) {
                        parent.myTimer.cancel();
                        Intent i = new Intent(getApplicationContext(), MainMenu.class);
                        startActivity(i);
                        first = false;
                    } else {
                        parent.db.close();
                        parent.finish();
                        System.exit(0);
                    }
                }

        	}catch(Exception ex){
				   ex.printStackTrace(System.out);
			}
        }    
    };
    
    
    //close activity on timer trigger
    public class CustomCloseTask extends TimerTask{
    	private MainSplash parent = null;
        
        public void setParent(MainSplash par)
        {
        	parent = par;
        }
        
        @Override
        public void run() {
        	try
        	{
        		// A tap during the 1-second wait leaves the exit to the click listener.
        		if(!parent.tapped)
        		{
	        		parent.db.close();
	        		parent.finish();
	                System.exit(0);
        		}
        	}catch(Exception ex){
				   ex.printStackTrace(System.out);
			}
        }    
    };
}
