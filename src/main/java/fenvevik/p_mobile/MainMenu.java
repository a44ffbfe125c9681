/*
 * Main menu screen that lists the offline projects from the device database, shows or hides that
 * list, opens the other screens and alerts the user about unread notices. onCreate and onResume
 * both rebuild the list through fetList, which first runs checkNewNotifications. A background
 * RefreshTask syncs every 30 seconds and then triggers checkNewNotifications on the UI thread.
 * noticeIds builds up the notices already announced, so each unread notice raises the dialog only
 * once per activity instance. checkDatabaseVersion sets disableProjects, which decides whether
 * goMyProjects may show the list.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Hashtable;

public class MainMenu extends Activity {
	
	/**
	 * Shared database singleton; every query on this screen goes through it.
	 */
	DeviceDatabase db = DeviceDatabase.getInstance();
	/**
	 * Rows from the last fetList call, in the same order as the adapter, so a list position
	 * indexes straight into this array in listItemClick.
	 */
	Hashtable<String,String>[] listItems;
	Boolean versionClear = false;
	Boolean disableProjects = false;
	long noticeTime = 0;
	/**
	 * Comma-separated ids of notices already announced, placed inside a NOT IN clause; empty means
	 * none announced yet.
	 */
	String noticeIds = "";
	RefreshTask doTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    //Remove animation
		overridePendingTransition( 0, 0);
		//Draw initial part of user interface
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		//fetch the project list
		fetList("OfflineProjects");
		
		// True shows the version dialog once at creation; onResume runs right after and repeats
		// the check without the dialog.
		checkDatabaseVersion(true);
		
		//device notice check, fetch (trigger DeviceSync in a background thread)
		doTask = new RefreshTask();
		doTask.setActivity(this);
		doTask.execute();
		
	}
	
	protected void onResume()
	{
		super.onResume();
		fetList("OfflineProjects");
		checkDatabaseVersion(false);
		
		LinearLayout llNotices = (LinearLayout) findViewById(R.id.llNotices);
		
		// getcell returns the count as text, so the test is against the string "0".
		String count = db.getcell("SELECT count(*) FROM offline_device_notice WHERE offline_device_notice_reply_hide = 0");
		
		if(!count.equals("0"))
		{
			llNotices.setVisibility(View.VISIBLE);
		} else {
			llNotices.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// ends this screen's refresh loop; the next MainMenu starts its own
		doTask.cancel(true);
		super.onDestroy();
	}
	
	//close on back (prevent returning to activity splash)
	@Override
	public void onBackPressed(){
		super.finish();
	}
	
	private void showMessage(String msg)
	{
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage(msg);
		dlgAlert.setTitle("P-systems Mobile");
		dlgAlert.setCancelable(true);
		dlgAlert.setPositiveButton("Ok",
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            
			        }
			    });

		dlgAlert.create().show();
	}
	
	public void goLinkMyDevice(View view)
	{
		Intent i = new Intent(getApplicationContext(), DeviceLink.class);
		startActivity(i);
		noticeTime = 0;
	}
	
	public void goManageDevice(View view)
	{
		Intent i = new Intent(getApplicationContext(), DeviceManage.class);
		startActivity(i);
		noticeTime = 0;
	}
	
	public void goContactInfo(View view)
	{
		Intent i = new Intent(getApplicationContext(), ContactInfo.class);
		startActivity(i);
		noticeTime = 0;	
	}
	
	/**
	 * Resets disableProjects first so an earlier result does not stick. Only when versionClear is
	 * true does it look for a row matching the app's versionName; a missing row (null) or a
	 * different value disables projects. If getting the version throws, projects stay enabled.
	 */
	public void checkDatabaseVersion(boolean showMsg)
	{
		disableProjects = false;
		
		//disable projects when the stored version does not match the app version
		try
		{
			//get the application version
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			
			//should version be cleared
			if(versionClear)
			{
				String current = db.getcell("SELECT version_name FROM offline_version_control WHERE version_name = '"+version+"'");
				if (current == null || !current.equals(version))
				{
					if(showMsg)
					{
						showMessage("Version Change Requires Device Clear. Please Clear Device Before Continuing");
					}
					disableProjects = true;
				}
			}
			
		}catch(Exception ex){
			   ex.printStackTrace(System.out);
		}
	}
	
	public void goMyProjects(View view)
	{
		if(!disableProjects)
		{
			ListView listView = (ListView) findViewById(R.id.lvProjects);
			// Toggles between VISIBLE and INVISIBLE; INVISIBLE keeps the list's layout space.
			if(listView.getVisibility() == View.VISIBLE)
				listView.setVisibility(View.INVISIBLE);
			else
				listView.setVisibility(View.VISIBLE);
		}
	}
	
	public void goNotices(View view)
	{
		Intent i = new Intent(getApplicationContext(), DeviceNotices.class);
		startActivity(i);
		noticeTime = 0;
	}
	
	public void checkNewNotifications()
	{
		try
		{
			String nIds[] = null;
			// With no ids yet, NOT IN would get an empty list, so the query leaves that clause
			// out.
			if(noticeIds.length() == 0)
			{
				nIds = db.getcol("SELECT offline_device_notice_id FROM offline_device_notice WHERE offline_device_notice_read = '0000-00-00 00:00:00'");
			} else {
				nIds = db.getcol("SELECT offline_device_notice_id FROM offline_device_notice WHERE offline_device_notice_read = '0000-00-00 00:00:00' AND offline_device_notice_id not in ("+noticeIds+")");
			}
			// Non-empty only when an unread notice has not been announced yet. The dialog shows
			// the total unread count: with 2 already announced and 1 new, it says "You have 3
			// unread notices".
			if(nIds.length > 0)
			{
				String count = db.getcell("SELECT count(*) FROM offline_device_notice WHERE offline_device_notice_read = '0000-00-00 00:00:00'");
				
				for (String nId : nIds)
				{
					// Comma-joins new ids onto earlier ones: "5" plus 7 becomes "5,7".
					if(noticeIds.length() > 0)
					{
						noticeIds += ",";
					}
					noticeIds += nId;
				}
				showMessage("You have " + count + " unread notices");
				
				LinearLayout llNotices = (LinearLayout) findViewById(R.id.llNotices);
				llNotices.setVisibility(View.VISIBLE);
			}
		}catch(Exception ex){
		   ex.printStackTrace(System.out);
		}
	}
	
	public void fetList(String listType)
	{
		checkNewNotifications();
		// Any other listType leaves this empty, so the list is cleared.
		String items[] ={};
		if(listType.equals("OfflineProjects"))
		{
			listItems = db.get("SELECT offline_project_id as id,offline_project_name as caption FROM offline_project ORDER BY offline_project_name");
			items = new String[listItems.length];
			for (int i = 0; i < listItems.length; i ++) {
			    items[i] = listItems[i].get("caption");
			}
		}
		
	    ListView listView = (ListView) findViewById(R.id.lvProjects);
	    ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, items);
	    listView.setAdapter(adapter);
	    // The listener finds this activity through the clicked view's context.
	    listView.setOnItemClickListener(new ListListner());
	}

	
	private class ListListner extends Activity implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
			((MainMenu)view.getContext()).listItemClick(index);
		}
	}
	
	class RefreshTask extends AsyncTask
	{
		MainMenu act ;
		
		/**
		 * Must be called before execute, because doInBackground and onProgressUpdate use act.
		 */
		public void setActivity(MainMenu act)
		{
			this.act = act;
		}
		protected Object doInBackground(Object... params)
		{
			boolean first = true;
			boolean done = false;
			// done is never set, so syncing repeats every 30 s until MainMenu is destroyed and
			// cancels the task. Other exceptions are printed and the loop continues.
			while(!done && !isCancelled())
			{
				try
				{		
					//refresh new notices
					DeviceAutoSync autoSync = new DeviceAutoSync(act);
					// True only on the first pass of the loop.
					autoSync.doSync(first);
					// Sends control to onProgressUpdate on the UI thread; the value is ignored.
					publishProgress("");
					first = false;
					//wait some seconds (30; then loop)
					Thread.sleep(30*1000);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			return null;
		}
		
		protected void onProgressUpdate(Object... values)
		{
			act.runOnUiThread(new Runnable() {
				public void run() {
					act.checkNewNotifications();
				}
			});
		}
	}
	
	public void listItemClick(int index)
	{
		Intent i = new Intent(getApplicationContext(), FacilityList.class);
		// Relies on listItems still matching the adapter that produced this index.
		i.putExtra("offline_project_id", listItems[index].get("id"));
		i.putExtra("type", "project");
		startActivity(i);
		noticeTime = 0;
	}
}
