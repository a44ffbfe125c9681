/*
 * Lists up to 50 device notices that are not hidden, ordered by notice id from highest down, as
 * tappable rows built in code, and opens DeviceNoticeView for the row tapped. onResume rebuilds
 * the list each time the screen returns, so read, reply and hide changes made in the detail screen
 * show up. While building each row, renderNotices stamps the viewed time of notices not yet viewed
 * and picks an icon from the read and reply columns. Each row's view id is its notice id, which
 * onClick passes on as a string extra.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class DeviceNotices extends Activity implements View.OnClickListener {
	private DeviceDatabase db;
	
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_device_notices);
        
        // The list is not built here; onResume, which follows onCreate, builds it.
        db = DeviceDatabase.getInstance(); 
	}
	
	private void renderNotices(){
		try {
			//display properties
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			//holders
			LinearLayout llNotices = (LinearLayout)findViewById(R.id.llNotices);
			// Old rows are cleared first so that each onResume does not add duplicates.
			llNotices.removeAllViews();
			
			//get notices
			Hashtable<String,String>[] items = db.get("SELECT * FROM offline_device_notice WHERE offline_device_notice_reply_hide = 0 ORDER BY offline_device_notice_id desc LIMIT 50");
			for(Hashtable<String,String> item : items){
				// Each row has its own try, so a row that fails is left out and the rest still
				// show.
				try {
					boolean read = false;
					boolean replied = false;
					
					//get subject
					String subject = item.get("offline_device_notice_subject");
					if(subject.equals("")){
						subject = "General Notice";
					}
					
					LinearLayout llNotice = new LinearLayout(this);
					// The notice id doubles as the row's view id, so onClick can tell which notice
					// was tapped; a non-numeric id throws, and that row is skipped.
					llNotice.setId(Integer.parseInt(item.get("offline_device_notice_id")));
					llNotice.setOnClickListener(this);
					llNotice.setPadding(getPixels(10, metrics), getPixels(10, metrics), getPixels(10, metrics), 0);
					llNotice.setOrientation(LinearLayout.HORIZONTAL);
					
					//set as viewed
					String check = item.get("offline_device_notice_viewed");
					// An unviewed notice has null, the all-zero date, or the text "null"; the new
					// stamp is written to the database only, and the item map keeps the old value.
					if(check == null || check.equals("0000-00-00 00:00:00") || check.equals("null")){
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String datetime = sdf.format(new Date());
						db.put("UPDATE offline_device_notice SET offline_device_notice_viewed = '"+datetime+"' WHERE offline_device_notice_id = '"+item.get("offline_device_notice_id")+"'");
					}
					
					//check
					check = item.get("offline_device_notice_read");
					if(!check.equals("0000-00-00 00:00:00") && !check.equals("null")){
						read = true;
					}
					check = item.get("offline_device_notice_reply_content");
					if(!check.equals("")){
						replied = true;
					}
					
			    	//icon
			    	ImageView ivIcon = new ImageView(this);
			    	// Replied notices get the completed icon whether read or not; read but
			    	// unreplied notices get the read icon, and all others get the unread icon.
			    	if(read && !replied){
			    		ivIcon.setImageResource(R.drawable.message_read_v1_1);
			    	}else if(replied){
			    		ivIcon.setImageResource(R.drawable.message_completed_v1_1);
			    	}else{
			    		ivIcon.setImageResource(R.drawable.message_unread_v1_1);
			    	}
			    	ivIcon.setLayoutParams(new ViewGroup.LayoutParams(
						new LinearLayout.LayoutParams(getPixels(60,metrics),getPixels(60,metrics))
					));
			    	ivIcon.setPadding(0, 0, getPixels(10,metrics), 0);
			    	llNotice.addView(ivIcon);
					
					LinearLayout llText = new LinearLayout(this);
					llText.setOrientation(LinearLayout.VERTICAL);
					llText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
					llText.setBackgroundColor(Color.rgb(242, 242, 242));
					llText.setPadding(getPixels(10, metrics), 0, 0, 0);
					llNotice.addView(llText);
					
					TextView tvHeader = new TextView(this);
					tvHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
					tvHeader.setText(subject);
					tvHeader.setTextSize(25);
					tvHeader.setInputType(InputType.TYPE_CLASS_TEXT);
					tvHeader.setTextColor(Color.rgb(98, 129, 184));
					llText.addView(tvHeader);
					
					TextView tvMessage = new TextView(this);
					tvMessage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
					// Newlines become spaces, and text longer than 40 characters is cut; a
					// 55-character message shows its first 40 characters plus "...".
					String content = item.get("offline_device_notice_content").replaceAll("\n", " ");
					if(content.length() > 40){
						content = content.substring(0, 40) + "...";
					}
					tvMessage.setText(content);
					tvMessage.setTextSize(20);
					llText.addView(tvMessage);
					
					llNotices.addView(llNotice);
				} catch (Exception ex1) {
					ex1.printStackTrace(System.out);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Converts a size in dp to pixels with integer division; for example, 10 at 480 dpi gives
	 * 4800/160 = 30, and 60 at 240 dpi gives 90, with any fraction dropped.
	 */
	public static int getPixels(int size,DisplayMetrics metrics){
		return (metrics.densityDpi * size) / 160;
	}
	
	protected void onResume() {
		// The list is rebuilt on every resume, including the first one after onCreate.
		renderNotices();
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		//open the system notice
		Intent i = new Intent(getApplicationContext(), DeviceNoticeView.class);
		// The id is turned into a string because DeviceNoticeView reads this extra with
		// getStringExtra.
		i.putExtra("offline_device_notice_id", ""+v.getId());
		startActivity(i);
	}
	
	
	@Override
	public void onBackPressed() {
		goBack(null);
    }
	
	public void goBack(View view){
		finish();
	}
}
