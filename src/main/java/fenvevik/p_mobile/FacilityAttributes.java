/*
 * Displays one project source's attributes as a paged, indented list, lets the user edit each
 * value or attach a file, and saves the edits to the local offline_attribute_value table along
 * with the latest GPS fix. onCreate reads the ids from the Intent, picks a page size from the
 * screen height, starts location updates and calls renderAttributes. renderAttributes loads the
 * attribute rows once into attributes, then builds views for the current page only. Each view gets
 * a sequential id, and ViewIds maps that id to "attributeId|instance|value|label". Clicks look
 * that entry up to open AttributeDialog or FileAttributeDailog, and their Save buttons call
 * setValue. doCompleteChange and goBack both check that required attributes have a local value
 * before the source counts as completed or is left without a warning.
 */
package fenvevik.p_mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

/**
 * The activity is its own click listener for the value TextViews: onClick opens an AttributeDialog
 * for whichever one was tapped.
 */
public class FacilityAttributes extends Activity implements OnClickListener{
    /**
     * Shared permission helper, used by startGps and killGps to ask for location permissions when
     * they are not yet granted.
     */
    AppPermissions perms = AppPermissions.getInstance();
	/**
	 * These four ids come from the launching Intent and filter nearly every query below. They are
	 * always passed through sqlText before being placed in SQL.
	 */
	private String offline_project_id = "";
	private String project_source_id = "";
	private String project_id = "";
	private String source_id = "";
	/**
	 * Maps a generated view id to "attributeId|instance|value|label". Single-instance rows store
	 * only three parts, "attributeId|0|value". Readers split on "|": index 0 is the attribute, 1
	 * the instance, 2 the value shown, 3 the label prefix.
	 */
	private Hashtable<Integer, String> ViewIds = new Hashtable<Integer, String>();
	/**
	 * Pairs each Set File button with its Open File button in both directions, so saving a file
	 * from the dialog can update the ViewIds entry and visibility of both.
	 */
	private Hashtable<Integer, Integer> btnLinks = new Hashtable<Integer, Integer>();
	private DeviceDatabase db;
	/**
	 * Rows per page, reset in onCreate from the screen height. pageCurrent is zero-based, so page
	 * 0 covers attributes[0..pageSize-1].
	 */
	private Integer pageSize = 10;
	private Integer pageCurrent = 0;
	/**
	 * Filled just before the camera is launched and read back in onActivityResult for request code
	 * 0, because the camera writes to that file rather than returning a path.
	 */
	public String photoPath = "";
	/**
	 * Null until the first renderAttributes call and cached after that, so paging does not re-run
	 * the attribute query. goBack and doCompleteChange iterate it, so both assume a render has
	 * already happened.
	 */
	Hashtable<String,String>[] attributes = null;
    /** GPS Listener **/
    private LocationManager locationManager = null;
    private GPSListener locationListener = null;
    /**
     * Last fix accepted by setLocation. It stays null until the first accurate fix arrives, and
     * until then setValue stores empty latitude, longitude and time strings.
     */
    private Location location = null;
    /**
     * A single file dialog is created here and reused, so onActivityResult can hand the picked or
     * captured path to the same instance the user is editing.
     */
    public FileAttributeDailog currentDialog = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTitle("P-Mobile");
		// Passing 0 for both animation resources turns off the transition animation for this
		// activity.
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facility_attributes);
		currentDialog = new FileAttributeDailog(this);
		db = DeviceDatabase.getInstance();
		Intent intent = getIntent();
		this.offline_project_id = intent.getStringExtra("offline_project_id");
		this.project_source_id = intent.getStringExtra("project_source_id");
		this.project_id = intent.getStringExtra("project_id");
		this.source_id = intent.getStringExtra("source_id");
		
		// A completion row with complete_yn "1" means the source was already marked complete, so
		// the button starts in its cancel state. doCompleteChange later decides which way to
		// toggle by comparing the button text with "Completed".
		String complete_yn = db.getcell("SELECT complete_yn FROM project_source_completed WHERE project_source_id = '"+sqlText(this.project_source_id)+"' AND offline_project_id = '"+sqlText(this.offline_project_id)+"'");
		if(complete_yn != null && complete_yn.equals("1")) {
			Button btnCompleted = (Button)findViewById(R.id.btnCompleted);
			btnCompleted.setText(R.string.cancel_completed);
		}
		
		//Get the current screen size
		int screen_height = this.getScreenHeight();
		
		// Taller screens get more rows per page. For example, a 1080-pixel height gives 15 and
		// 1920 gives 20. getScreenHeight returns 0 before API 13, which falls into the 10-row
		// case.
		if(screen_height <= 960) {
			//Normal
			pageSize = 10;
		}else if(screen_height > 960 && screen_height <= 1080) {
			//Big
			pageSize = 15;
		}else {
			//Bigger
			pageSize = 20;
		}
		// Location updates start before rendering, so a fix may already be available by the time
		// the user saves a value.
		startGps();
		renderAttributes();
		
	}
	
    /**
     * Location updates stop while the activity is not visible and restart in onResume.
     */
    protected void onPause(){
        killGps();
        super.onPause();
    }
	
    protected void onResume(){
        startGps();
        super.onResume();
    } 
	
	/**
	 * Rebuilds the current page from the cached attribute rows, querying the stored value of every
	 * visible attribute and instance on each call.
	 */
	private void renderAttributes() {
		try {
			// Joins top-level categories (parent '0') to their subcategories and those
			// subcategories' attributes. The ORDER BY keeps rows of the same category and
			// subcategory next to each other, which the header logic below relies on so each
			// heading is printed once per run.
			String sql =
				" SELECT cat_m.source_attribute_category_id as cat_m_id, "+
				" cat_m.source_attribute_category_name as cat_m_name, "+
				" cat_s.source_attribute_category_id as cat_s_id, "+
				" cat_s.source_attribute_category_name as cat_s_name, "+
				" source_attribute.source_attribute_id, "+
				" source_attribute.source_attribute_name, "+
				" source_attribute.source_attribute_type, "+
				" source_attribute.source_attribute_unit, "+
				" source_attribute.attribute_category_id, "+
				" source_attribute.source_attribute_multi "+
				" FROM source_attribute_category as cat_m "+
				" INNER JOIN source_attribute_category as cat_s  ON cat_m.source_attribute_category_id = cat_s.source_attribute_category_parent  AND cat_m.offline_project_id = cat_s.offline_project_id  AND cat_m.source_id = cat_s.source_id  "+
				" AND cat_m.project_id = cat_s.project_id "+
				" INNER JOIN source_attribute ON cat_s.source_attribute_category_id = source_attribute.source_attribute_category_id  AND source_attribute.offline_project_id = cat_s.offline_project_id  AND source_attribute.source_id = cat_s.source_id  AND source_attribute.project_id = cat_s.project_id "+
				" WHERE cat_m.offline_project_id = '"+sqlText(this.offline_project_id)+"' "+
				" AND cat_m.project_id = '"+sqlText(this.project_id)+"' "+
				" AND cat_m.source_id = '"+sqlText(this.source_id)+"' "+
				" AND cat_m.source_attribute_category_parent = '0' "+
				" GROUP BY cat_m.source_attribute_category_id, cat_s.source_attribute_category_id, source_attribute.source_attribute_id "+
				" ORDER BY  cat_m.source_attribute_category_order, cat_m.source_attribute_category_name, cat_s.source_attribute_category_order, cat_s.source_attribute_category_name, source_attribute.source_attribute_order, source_attribute.source_attribute_name  ";
			
			// The first call loads the rows and adds attribute_required and attribute_ad_info from
			// the per-project settings. These default to "0" and "" when no setting row exists, so
			// later .equals("1") checks never see a missing key.
			if(this.attributes == null) {
				this.attributes =  db.get(sql);
				for (Hashtable<String, String> attribute : attributes) {
					Hashtable<String,String> info = db.getrow("SELECT * FROM offline_project_attribute_setting WHERE source_attribute_id = '"+sqlText(attribute.get("source_attribute_id"))+"' AND offline_project_id = '"+sqlText(this.offline_project_id)+"'");
					if(info == null || info.isEmpty()) {
						attribute.put("attribute_required", "0");
						attribute.put("attribute_ad_info", "");
					}else {
						attribute.put("attribute_required", info.get("attribute_required"));
						attribute.put("attribute_ad_info", info.get("attribute_ad_info"));
					}						
				}
			}//Get Attributes first time only
			// View ids restart at 0 on every render, so each page reuses the same ids and
			// overwrites the earlier page's ViewIds entries.
			int id = 0;
			SetListner listner = new SetListner(); 
			listner.setParent(this);
			OpenListner olistner = new OpenListner();
			olistner.setParent(this);
			
			// These hold the last headings printed. Because they reset on every render, the first
			// row of each page repeats its category and subcategory headings.
			String cat_m = "", cat_s = "";
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.linearlayout);
			linearlayout.removeAllViews();
			
			Button btnPrev = (Button)findViewById(R.id.btnPrev);
			Button btnNext = (Button)findViewById(R.id.btnNext);
			// Previous is hidden on the first page.
			if(pageCurrent == 0) {
				btnPrev.setVisibility(View.GONE);
			}else {
				btnPrev.setVisibility(View.VISIBLE);
			}
			
			// Next is hidden once this page reaches the end. With 23 attributes and 10 per page,
			// page 1 checks 20 >= 23, which is false, so Next shows; page 2 checks 30 >= 23, so it
			// hides.
			if((pageCurrent+1)*pageSize >= attributes.length) {
				btnNext.setVisibility(View.GONE);
			}else {
				btnNext.setVisibility(View.VISIBLE);
			}
			
			// Walks this page's index window. The bounds check below skips the part of the last
			// page that runs past the array.
			for (int i = (pageCurrent*pageSize); i < (pageCurrent+1)*pageSize; i++) {
				
				if(i < attributes.length) {
					String cur_cat_m = attributes[i].get("cat_m_name");
					String cur_cat_s = attributes[i].get("cat_s_name");
					String cur_att_name = attributes[i].get("source_attribute_name");
					String cur_att_id = attributes[i].get("source_attribute_id");
					String cur_att_type = attributes[i].get("source_attribute_type");
					String cur_att_unit = attributes[i].get("source_attribute_unit");
					String cur_att_required = attributes[i].get("attribute_required");
					// Any locally entered value for this attribute, whatever its instance. It is
					// used only to decide the red "missing required" colour.
					String valueCheck = db.getcell("SELECT project_source_attribute_value FROM offline_attribute_value WHERE project_source_id = '"+sqlText(project_source_id)+"' AND source_attribute_id = '"+sqlText(attributes[i].get("source_attribute_id"))+"' AND offline_project_id = '"+sqlText(this.offline_project_id)+"'");
					
					// A source_attribute_multi value of 1 selects the multi-instance layout; any
					// other number renders a single value with instance "0".
					Integer cur_multi = Integer.parseInt(attributes[i].get("source_attribute_multi"));
					if(!cur_cat_m.equals(cat_m)) {
						cat_m = cur_cat_m;
						TextView tv = new TextView(this);
						tv.setText(cur_cat_m);
						tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						tv.setTextColor(Color.rgb(98, 129, 190));
						tv.setTextSize(30);
						tv.setTypeface(null, Typeface.BOLD);
						linearlayout.addView(tv);
					}
					
					if(!cur_cat_s.equals(cat_s)) {
						cat_s = cur_cat_s;
						TextView tv = new TextView(this);
						tv.setText(cur_cat_s);
						tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						tv.setTextColor(Color.rgb(98, 129, 190));
						tv.setTextSize(20);
						tv.setTypeface(null, Typeface.BOLD);
						// On KITKAT and above, margins indent the levels: subcategory 40,
						// attribute name 80, values 120. On older versions the views keep the
						// full-width parameters with no indent.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
							LayoutParams fillParent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							fillParent.setMargins(40, 0, 0, 0);
							tv.setLayoutParams(fillParent);
						}
						linearlayout.addView(tv);
					}
					
					// Required attributes get " * " after their name, and after the unit when
					// there is one.
					String required = "";
					if(cur_att_required.equals("1")) {
						required = " * ";
					}
					TextView tv = new TextView(this);
					
					if(cur_att_unit.equals("")) tv.setText(cur_att_name+""+required);
					else tv.setText(cur_att_name+" ("+cur_att_unit+")"+required);
					tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					tv.setTextColor(Color.rgb(98, 129, 190));
					tv.setTextSize(15);
					tv.setTypeface(null, Typeface.BOLD);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
						LayoutParams fillParent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						fillParent.setMargins(80, 0, 0, 0);
						tv.setLayoutParams(fillParent);
					}
					linearlayout.addView(tv);
					
					if(cur_multi == 1) {//Multi-Instances
						// This is the highest instance stored locally or already synced, with a
						// minimum of 1.
						int max = getMaxInstance(this.offline_project_id,this.project_source_id, cur_att_id);
						
						String query = " SELECT  source_attribute_label.source_attribute_label_name "+
										" FROM  source_attribute  INNER JOIN source_attribute_label ON source_attribute.attribute_category_id = source_attribute_label.attribute_category_id "+
										" WHERE  source_attribute.source_attribute_category_id = '"+sqlText(attributes[i].get("cat_s_id"))+"' "+
										" AND source_attribute.offline_project_id = '"+sqlText(this.offline_project_id)+"' "+ 
										" GROUP BY source_attribute_label.source_attribute_label_id ";
						
						// If the subcategory's attribute group defines labels, exactly one row per
						// label is shown. Otherwise one extra blank instance is added for new
						// input. For example, stored instances up to 2 give rows 1 to 3, and no
						// stored values give rows 1 and 2.
						String[] labels = db.getcol(query);
						
						if(labels.length == 0) max = max+1;
						else max = labels.length;
						
						for (int j = 1; j <= max; j++) {
							String label = "Instance "+j+": ";
							if(labels.length > 0) {
								// With labels present, j runs from 1 to labels.length, so
								// labels[j-1] stays within the array.
								label = labels[j-1] +" : ";
							}
							String val = getAttributeValue(this.offline_project_id, this.project_source_id, cur_att_id, j+"");
							
							// Type "U" is a file attachment. Its row shows the label, a Set File
							// button that opens the file dialog, and an Open File button that
							// views the stored path.
							if(cur_att_type.equals("U")) {
								/* FILE ATTACHMENT INSTANCES */
								LinearLayout layout = new LinearLayout(this);
								layout.setOrientation(LinearLayout.HORIZONTAL);
								tv = new TextView(this);
								tv.setText(label);
								tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								tv.setTextColor(Color.rgb(0, 0, 0));
								tv.setTextSize(15);
								layout.addView(tv);
													
				                Button btn2 = new Button(this);
								btn2.setBackgroundResource(R.drawable.button);
				                btn2.setTextColor(Color.rgb(0, 0, 0));
				                btn2.setHeight(24);
				                btn2.setText("Set File");
				                btn2.setOnClickListener(listner);
				                // Both buttons take ids from the same counter, so the pair gets
				                // consecutive ids and shares one ViewIds value.
				                btn2.setId(id++);
								ViewIds.put(btn2.getId(), cur_att_id+"|"+j+"|"+val+"|"+label);	
								
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			                		LayoutParams fillParent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			                		fillParent.setMargins(5, 5, 5, 5);
				                	btn2.setLayoutParams(fillParent);
				                }
								
								layout.addView(btn2);
								
								Button btn = new Button(this);
								btn.setBackgroundResource(R.drawable.button);
								btn.setTextColor(Color.rgb(0, 0, 0));
								btn.setHeight(24);
								btn.setText("Open File");
								btn.setOnClickListener(olistner);
								if(val.equals("")) {
									btn.setVisibility(20);
								}													
								btn.setId(id++);
								ViewIds.put(btn.getId(), cur_att_id+"|"+j+"|"+val+"|"+label);	
								
								// The links let FileAttributeDailog, which only knows the Set File
								// id, find and update the matching Open File button.
								btnLinks.put(btn.getId(), btn2.getId()); //Link Open Button Id to Set Button Id
								btnLinks.put(btn2.getId(), btn.getId()); //Link Set Button Id to Open Button Id
								
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			                		LayoutParams fillParent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			                		fillParent.setMargins(5, 5, 5, 5);
				                	btn.setLayoutParams(fillParent);
				                }
								
								layout.addView(btn);
								
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			                		LayoutParams fillParent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			                		fillParent.setMargins(120, 0, 0, 0);
				                	layout.setLayoutParams(fillParent);
				                }
								
								linearlayout.addView(layout);
							}else {
								// An empty value is shown as "N/A". It turns red only when the
								// attribute is required and has no local value for any instance.
								int col = Color.rgb(0, 0, 0);
								if(val.equals("")) {
									val = "N/A";
									if(cur_att_required.equals("1") && valueCheck.equals("")) {
										col = Color.rgb(255,0,0);
									}
								}
									
								tv = new TextView(this);
								tv.setText(label+val);
								tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								tv.setTextColor(col);
								tv.setTextSize(15);
								// Taps go to this activity's onClick, which finds the row through
								// ViewIds.
								tv.setOnClickListener(this);
								tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			                		LayoutParams fillParent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			                		fillParent.setMargins(120, 0, 0, 0);
				                	tv.setLayoutParams(fillParent);
				                }
								linearlayout.addView(tv);
								
								tv.setId(id++);
								// The value stored here can be the displayed "N/A". onClick
								// reloads the real value from the database instead of using this
								// part.
								ViewIds.put(tv.getId(), cur_att_id+"|"+j+"|"+val+"|"+label);	
							}					
						}
					}else {//Single Instance
						// Single-instance attributes always use instance "0".
						String val = getAttributeValue(this.offline_project_id,this.project_source_id, cur_att_id, "0");
						int col = Color.rgb(0, 0, 0);
						if(val.equals("")) {
							val = "N/A";
							if(cur_att_required.equals("1") && valueCheck.equals("")) {
								col = Color.rgb(255,0,0);
							}
						}
							
						tv = new TextView(this);
						tv.setText(val);
						tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						tv.setTextColor(col);
						tv.setTextSize(15);
						tv.setOnClickListener(this);
						tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	                		LayoutParams fillParent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                		fillParent.setMargins(120, 0, 0, 0);
		                	tv.setLayoutParams(fillParent);
		                }
						linearlayout.addView(tv);	
						tv.setId(id++);
						// This is a three-part entry with no label, so AttributeDialog's save
						// writes the bare value back into the TextView.
						ViewIds.put(tv.getId(), cur_att_id+"|0|"+val);	
					}				
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
	}
	
	/**
	 * Returns the larger of the highest local instance and the highest synced instance, and never
	 * less than 1. For example, local 3 and synced 2 give 3.
	 */
	public Integer getMaxInstance(String offline_project_id, String project_source_id, String source_attribute_id) {
		String sql1 =
				" SELECT  MAX(offline_attribute_value.instance) as val "+
				" FROM  offline_attribute_value  WHERE  offline_attribute_value.project_source_id = '"+sqlText(project_source_id)+"'  "+
				" AND offline_attribute_value.source_attribute_id = '"+sqlText(source_attribute_id)+"'  "+
				" AND offline_attribute_value.offline_project_id = '"+sqlText(offline_project_id)+"' ";

			String sql2  =  
					" SELECT  MAX(project_source_attribute_value.instance) as val "+
					" FROM  project_source_attribute_value  WHERE  project_source_attribute_value.offline_project_id = '"+sqlText(offline_project_id)+"'  "+
					" AND project_source_attribute_value.project_source_id = '"+sqlText(project_source_id)+"'  "+
					" AND project_source_attribute_value.source_attribute_id = '"+sqlText(source_attribute_id)+"' ";
			
			String val1 = db.getcell(sql1);
			String val2 = db.getcell(sql2);
			
			// MAX over no matching rows gives NULL, so a null or empty result counts as 0. If both
			// sides are 0 or less, the method returns 1.
			if(val1 == null || val1.equals("")) val1 = "0";
			if(val2 == null || val2.equals("")) val2 = "0";
			
			Integer valI1 = Integer.parseInt(val1);
			Integer valI2 = Integer.parseInt(val2);
			
			if(valI1 <= 0 && valI2 <= 0) return 1;
			else if(valI1 > valI2) return valI1;
			else return valI2;
		
	}
	
	/**
	 * A local edit takes priority: the newest offline row by table_id wins. Only when that is
	 * missing or empty is the synced table used, ranked by confidence, then source date, change
	 * date and id. If neither has a value, the result is "".
	 */
	public String getAttributeValue(String offline_project_id, String project_source_id, String source_attribute_id, String instance) {
		String sql1 = 
				" SELECT  offline_attribute_value.project_source_attribute_value "+
				" FROM  offline_attribute_value  WHERE  offline_attribute_value.project_source_id = '"+sqlText(project_source_id)+"'  "+
				" AND offline_attribute_value.source_attribute_id = '"+sqlText(source_attribute_id)+"'  "+
				" AND offline_attribute_value.instance = '"+sqlText(instance)+"'  "+
				" AND offline_attribute_value.offline_project_id = '"+sqlText(offline_project_id)+"'  "+
				" ORDER BY offline_attribute_value.table_id desc ";

			String sql2  =  
					" SELECT  project_source_attribute_value.project_source_attribute_value "+
					" FROM  project_source_attribute_value  WHERE  project_source_attribute_value.offline_project_id = '"+sqlText(offline_project_id)+"'  "+
					" AND project_source_attribute_value.project_source_id = '"+sqlText(project_source_id)+"'  "+
					" AND project_source_attribute_value.source_attribute_id = '"+sqlText(source_attribute_id)+"'  "+
					" AND project_source_attribute_value.instance = '"+sqlText(instance)+"'  "+
					" ORDER BY   "+
					" project_source_attribute_value.source_confidence desc,  "+
					" project_source_attribute_value.source_date desc,  "+
					" project_source_attribute_value.date_changed desc,  "+
					" project_source_attribute_value.project_source_attribute_id desc ";
			
			// An empty local value falls through to the synced table, so clearing a value locally
			// shows the synced value again on the next read.
			String val1 = db.getcell(sql1);
			if(val1 == null || val1.equals("")) {
				String val2 = db.getcell(sql2);
				if(val2 == null || val2.equals("")) {
					val1 = "";
				}else {
					val1 = val2;
				}
			}
			
	return val1;
	}
	
	/**
	 * Validates a trimmed value for attribute info[0] and instance info[1], then inserts or
	 * updates the local row. It returns false after showing a message when validation fails.
	 */
	public boolean setValue(String[] info, String value) {
		value = value.trim();
		String val_lon = "", val_lat = "", val_time = "";
		String source_attribute_id = info[0];
		String instance = info[1];
		boolean checkIgnore = false;
		boolean checkNumber = false;
		
		String type = db.getcell("SELECT source_attribute_type FROM source_attribute WHERE source_attribute.source_attribute_id = '"+sqlText(source_attribute_id)+"' AND source_attribute.offline_project_id = '"+sqlText(this.offline_project_id)+"'");
		String ad_info = db.getcell("SELECT attribute_ad_info FROM offline_project_attribute_setting WHERE source_attribute_id = '"+sqlText(source_attribute_id)+"' AND offline_project_id = '"+sqlText(this.offline_project_id)+"'");
		
		// Numeric attributes with ad_info are range-checked against pipe-separated key=value rules
		// using the keys gte, gt, e, lt and lte. For example, "gte=5|lt=30" rejects 40, because 40
		// >= 30, and the message lists both rules. Pieces without a single "=" and a non-empty
		// value are ignored.
		if(type.equals("N") && ad_info.length() > 0) {
			try {
				//Custom Format e.g. 'gte=30|gte=5'
				Hashtable<String, String> options = new Hashtable<String, String>();
				String[] hold = ad_info.split("\\|");
				for (String temp : hold) {
					String[] hold1 = temp.split("=");
					if(hold1.length == 2 && hold1[1].length() > 0) {
						options.put(hold1[0], hold1[1]);
					}					
				}
				// A value that does not parse as a float, or an unparsable rule value, lands in
				// the catch and is reported as an invalid range.
				Float testVal = Float.parseFloat(value);
				boolean allow = true;
				if(options.containsKey("gte")) {
					if(testVal < Float.parseFloat(options.get("gte"))) allow = false;
				}
				if(options.containsKey("gt")) {
					if(testVal <= Float.parseFloat(options.get("gt"))) allow = false;
				}
				if(options.containsKey("e")) {
					if(testVal != Float.parseFloat(options.get("e"))) allow = false;
				}
				if(options.containsKey("lt")) {
					if(testVal >= Float.parseFloat(options.get("lt"))) allow = false;
				}
				if(options.containsKey("lte")) {
					if(testVal > Float.parseFloat(options.get("lte"))) allow = false;
				}
				
				if(!allow) {
					String message = "Please make sure the value fulfill the following requirements.\n\n";
					if(options.containsKey("gte")) {
						message += "Value Greater Than Equals To " + options.get("gte")+"\n";
					}
					if(options.containsKey("gt")) {
						message += "Value Greater Than " + options.get("gt")+"\n";
					}
					if(options.containsKey("e")) {
						message += "Value Equals To " + options.get("e")+"\n";
					}
					if(options.containsKey("lt")) {
						message += "Value Less Than " + options.get("lt")+"\n";
					}
					if(options.containsKey("lte")) {
						message += "Value Less Than Equals To " + options.get("lte")+"\n";
					}

					MessageBox.show(message, this);
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
				MessageBox.show("Invalid value range", this);
				return false;
			}
		}
		
		// The current fix stamps the saved row. Longitude, latitude and fix time are stored as
		// decimal strings.
		if(this.location != null) {
			val_lon = this.location.getLongitude()+"";
			val_lat = this.location.getLatitude()+"";
			val_time = this.location.getTime()+"";
		}
		// Type "N" values must parse as an integer or a double. Every other type is accepted
		// without a format check.
		if(type.equals("N")) {
			checkNumber = this.checkNumber(value);
		}else {
			checkIgnore = true;
		}
		
		if(checkIgnore || checkNumber) {
			//Quotes are doubled so the value stays a single SQL string literal
			String sqlValue = value.replace("'", "''");
			// Looks up an existing local row for this source, attribute, instance and project to
			// choose between insert and update.
			String check = db.getcell(
					"SELECT table_id FROM offline_attribute_value WHERE project_source_id = '"+sqlText(this.project_source_id)+"' AND source_attribute_id = '"+sqlText(source_attribute_id)+"' AND instance = '"+sqlText(instance)+"' AND offline_project_id = '"+sqlText(this.offline_project_id)+"'");
			// An empty value with no existing row writes nothing but still returns true. An empty
			// value with an existing row updates it to empty and resets offline_attribute_sync to
			// 0.
			if(check.equals("") && !value.equals("")) {
				//Insert
				db.put("INSERT INTO offline_attribute_value VALUES (null,'"+sqlText(this.project_source_id)+"','"+sqlText(source_attribute_id)+"','"+sqlText(instance)+"','"+sqlValue+"','0','"+val_lat+"','"+val_lon+"','"+val_time+"','"+sqlText(this.offline_project_id)+"')");
			}else if(!check.equals("")){
				//Update
				db.put("UPDATE offline_attribute_value "+
						" SET project_source_attribute_value = '"+sqlValue+"', offline_attribute_sync = 0, device_lat = '"+val_lat+"', device_long = '"+val_lon+"', device_time = '"+val_time+"' "+
						" WHERE table_id = '"+sqlText(check)+"'");
			}
			return true;
		}else{
			MessageBox.show("Invalid value format ("+type+")" , this);
			return false;
		}		
	}
	
	/**
	 * Tries Integer first, then Double, so "12", "1.5" and "1e3" pass and "abc" fails.
	 */
	private boolean checkNumber(String value) {
		boolean success = false;
		try {
			Integer.parseInt(value);
			success = true;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			try {
				Double.parseDouble(value);
				success = true;
			} catch (Exception e2) {
				e2.printStackTrace(System.out);
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Doubles single quotes so the text stays one SQL string literal; for example, it's becomes
	 * it''s. String.valueOf turns a null argument into the text "null".
	 */
	private static String sqlText(String value) {
		return String.valueOf(value).replace("'", "''");
	}
	

	@Override
	public void onClick(View view) {
		try {
			// The tapped view's ViewIds entry supplies the attribute and instance. The value is
			// re-read from the database, and the attribute's type and note configure the dialog.
			String info = ViewIds.get(view.getId());
			String[] infoArr = info.split("\\|");
			String value = getAttributeValue(this.offline_project_id,this.project_source_id, infoArr[0], infoArr[1]);
			Hashtable<String,String> att = db.getrow("SELECT source_attribute_type,source_attribute_note FROM source_attribute WHERE source_attribute_id = '"+sqlText(infoArr[0])+"'");
			// A type containing "|" is read by AttributeDialog as a list of dropdown choices.
			AttributeDialog editDialog = new AttributeDialog(this,att.get("source_attribute_type").toString());
	        editDialog.setCanceledOnTouchOutside(false);
	        // show() comes before the setters because the dialog's views are only created in its
	        // onCreate, which runs during show(). Calling setValue or setNote earlier would find
	        // null fields.
	        editDialog.show();
	        editDialog.setValue(value);
	        editDialog.setNote(att.get("source_attribute_note").toString());
	        editDialog.setInfo(infoArr);
	        editDialog.setReturnId(view.getId());			
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}	
	}
	
	/**
	 * This is the file counterpart of onClick. It loads the stored path into the reused
	 * currentDialog and records which Set File button opened it.
	 */
	public void setFile(int id) {
		try {
			String info = ViewIds.get(id);
			String[] infoArr = info.split("\\|");
			String value = getAttributeValue(this.offline_project_id,this.project_source_id, infoArr[0], infoArr[1]);
	        currentDialog.setCanceledOnTouchOutside(false);
	        currentDialog.show();
	        currentDialog.setValue(value);
	        currentDialog.setInfo(infoArr);
	        currentDialog.setReturnId(id);			
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}	
	}
	
	/**
	 * No upper bound is needed here because Next is hidden on the last page.
	 */
	public void goNext(View view) {
		pageCurrent++;
		renderAttributes();
	}
	
	/**
	 * Clamped at 0 so Previous can never select a negative page.
	 */
	public void goPrev(View view) {
		pageCurrent--;
		if(pageCurrent < 0) pageCurrent = 0;
		renderAttributes();
	}
	
	/**
	 * Toggles the completion flag by button text. Marking complete requires every required
	 * attribute to have a local value. A refused request still writes state "0", and every path
	 * writes a row with complete_synced reset to '0' and the current time.
	 */
	public void doCompleteChange(View view) {
		Button btn = (Button)view;
		String state = "0";
		if(btn.getText().equals("Completed")) {
			Boolean allow = true;
			for (Hashtable<String, String> attribute : attributes) {
				if(attribute.get("attribute_required").equals("1")) {
					String valueCheck = db.getcell("SELECT project_source_attribute_value FROM offline_attribute_value WHERE project_source_id = '"+sqlText(project_source_id)+"' AND source_attribute_id = '"+ sqlText(attribute.get("source_attribute_id")) +"' AND offline_project_id = '"+sqlText(this.offline_project_id)+"'");
					if(valueCheck.equals("")) allow = false;
				}
			}
			if(allow) {
				state = "1";
				btn.setText("Cancel Completed");
			}else {
				state = "0";
				btn.setText("Completed");
				MessageBox.show("One or more required attribute(s) need to be completed first.", this);
			}			
		}else {
			state = "0";
			btn.setText("Completed");
		}
		
		//Get the current datetime format
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String datetime = sdf.format(new Date());
		String id = db.getcell("SELECT table_id FROM project_source_completed WHERE project_source_id = '"+sqlText(this.project_source_id)+"' AND offline_project_id = '"+sqlText(this.offline_project_id)+"'");
		if(id == null || id.equals("")) {
			db.put("INSERT INTO project_source_completed (project_source_id,complete_yn,offline_project_id,complete_synced,complete_time) VALUES ('"+sqlText(this.project_source_id)+"','"+state+"','"+sqlText(this.offline_project_id)+"','0','"+datetime+"')");
		}else {
			db.put("UPDATE project_source_completed SET complete_yn = '"+state+"',complete_synced = '0',complete_time='"+datetime+"' WHERE table_id = '"+sqlText(id)+"'");
		}
		
	}
	
	/**
	 * Opens a stored attachment. The path is tried first under the app's data folder, then as
	 * given, and the MIME type is taken from its lower-cased extension.
	 */
	public void openFile(int id) {
		String info = ViewIds.get(id);
		String[] infoArr = info.split("\\|");
		try {
			String dataPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/.psystems/data/";
			// Collapsing "//" handles stored values that begin with "/" once they are appended to
			// a data path that ends in "/".
			File aFile = new File( (dataPath+infoArr[2]).replace("//", "/") );
			File aFile2 = new File(infoArr[2]);
			if(aFile.exists() || aFile2.exists()) {
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
				File file;
				if(aFile.exists()) {
					file = new File(aFile.getAbsolutePath());
				}else{
					file = new File(aFile2.getAbsolutePath());
				}				
				String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString().toLowerCase());
				String mimetype = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				myIntent.setDataAndType(Uri.fromFile(file), mimetype);
				startActivity(myIntent);
			}else {
				MessageBox.show("File does not exist. Please ensure all files are synced.", this);
			}			
		}catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * An edit dialog for one attribute value, showing a dropdown when the type lists choices and a
	 * text box otherwise. Save hands the value to the owner's setValue and updates the tapped
	 * TextView found by the stored return id.
	 */
	public class AttributeDialog extends Dialog implements android.view.View.OnClickListener {
		 
		public FacilityAttributes owner;
 		private EditText tvValue;
        private TextView tvNote;
        private Spinner  dropdown;
        private Button btnSave;
        private Button btnCancel;
        private String[] info;
        private Integer id;
        private String att_type;
        
		AttributeDialog(FacilityAttributes activity, String type) {
			super(activity);
			owner = activity;
            att_type = type;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Only one of tvValue and dropdown is set, and setValue and onClick check which one is
            // non-null to know the mode.
            if(att_type.contains("|")) {
                setContentView(R.layout.attribute_combo_dialog);
                dropdown =  (Spinner)findViewById(R.id.spinner);
            }else {
                setContentView(R.layout.attribute_text_dialog);
                tvValue =  (EditText) findViewById(R.id.editText);
            }
			tvNote =  (TextView) findViewById(R.id.txt_note);
            
            btnCancel = (Button) findViewById(R.id.btn_cancel);
            btnSave = (Button) findViewById(R.id.btn_save);

            btnCancel.setOnClickListener(this);
            btnSave.setOnClickListener(this);
		}
		
		/**
		 * An empty or whitespace-only note hides the note view so it takes no space.
		 */
		void setNote(String value) {
			tvNote.setText(value);
			if(value.trim().length() == 0) {
				tvNote.setVisibility(View.GONE);
			}else {
				tvNote.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * In dropdown mode, the options are the type string split on "|", and the current value is
		 * selected by its position in that list.
		 */
		void setValue(String value) {
            if(tvValue != null) {
                tvValue.setText(value);
            }else if(dropdown != null) {
                String[] selection = att_type.split("\\|");
                ArrayList<String> options = new ArrayList<String>();
                Collections.addAll(options, selection);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, options);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                dropdown.setAdapter(adapter);
                int index = adapter.getPosition(value);
                dropdown.setSelection(index);
            }
		}
		
		void setInfo(String[] parm) {
			info = parm;
		}
		
		void setReturnId(Integer parm) {
			id = parm;
		}
		
		@Override
		public void onClick(View view) {
			try {
				
				// The value comes from whichever input this dialog shows. The TextView is looked
				// up in the owner activity because the id refers to a row there, not to a view in
				// the dialog.
				if (view.getId() == R.id.btn_save) {
                    String value = "";
					TextView textedit = (TextView)owner.findViewById(id);
                    if(tvValue != null) {
                        value = tvValue.getText().toString();
                    }else if(dropdown != null) {
                        value = dropdown.getSelectedItem().toString();
                    }
					boolean check = owner.setValue(info,value);
					if(check) {
						// Multi-instance rows carry a label as info[3], so the row text is rebuilt
						// as label plus value. Single-instance rows show only the value.
						if(info.length == 4) {
							textedit.setText(info[3]+value);
						}else {
							textedit.setText(value);
						}						
					}
					// The dialog closes whether or not the save passed; on failure, setValue has
					// already shown its message.
					this.dismiss();
				} else if (view.getId() == R.id.btn_cancel) {
					this.dismiss();
				}

			} catch (Exception e) {
			e.printStackTrace(System.out);
			}

		}		
	}
	
	/**
	 * A file-attachment dialog, created once by the activity and reused. value holds the current
	 * path, which onActivityResult replaces after a pick or a photo. Save stores the path and
	 * refreshes both linked buttons.
	 */
	public class FileAttributeDailog extends Dialog implements android.view.View.OnClickListener {
		public FacilityAttributes owner;
 		private Button btnCamera;
 		private Button btnBrowse;
        private Button btnView;
        private Button btnSave;
        private Button btnCancel;
        private String value = "";
        private String[] info;
        int id;
			
		FileAttributeDailog(FacilityAttributes activity) {
			super(activity);
			owner = activity;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.attribute_file_dialog);
            
            btnCancel = (Button) findViewById(R.id.btn_cancel);
            btnSave = (Button) findViewById(R.id.btn_save);
            btnCamera = (Button) findViewById(R.id.btn_photo);
            btnBrowse = (Button) findViewById(R.id.btn_browse);
            btnView = (Button) findViewById(R.id.btn_view);

            btnCancel.setOnClickListener(this);
            btnSave.setOnClickListener(this);
            btnCamera.setOnClickListener(this);
            btnBrowse.setOnClickListener(this);
            btnView.setOnClickListener(this);
		}
		
		void setValue(String parm) {
			value = parm;
		}
		
		void setInfo(String[] parm) {
			info = parm;
		}
		
		void setReturnId(Integer parm) {
			id = parm;
		}
		
		@Override
		public void onClick(View view) {
			try {
				 
	            // Opens an image picker. Its result arrives in the activity's onActivityResult,
	            // not in this dialog.
	            if (view.getId() == R.id.btn_browse) {
	  
	                // Select Picture
	                Intent intent = new Intent();
	                intent.setType("image/*");
	                intent.setAction(Intent.ACTION_GET_CONTENT);
	                // Request codes must match onActivityResult: 1 means a picked image and 0 a
	                // camera photo.
	                int SELECT_PICTURE = 1;
	                owner.startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_PICTURE);
	  
	            }else if (view.getId() == R.id.btn_view) {
	                try {
						String dataPath = Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/.psystems/data/";
						// Resolves the path the same way as openFile: under the data folder first,
						// then as given.
						File aFile = new File( (dataPath+value).replace("//", "/") );
						File aFile2 = new File(value);
						if(aFile.exists() || aFile2.exists()) {
							Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
							File file;
							if(aFile.exists()) {
								file = new File(aFile.getAbsolutePath());
							}else{
								file = new File(aFile2.getAbsolutePath());
							}							
							String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString().toLowerCase());
							String mimetype = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							myIntent.setDataAndType(Uri.fromFile(file), mimetype);
							startActivity(myIntent);
						}else {
							owner.showMessage("File does not exist. Please ensure all files are synced.");
						}			
					}catch(Exception e) {
						e.printStackTrace(System.out);
					}
	            }else if (view.getId() == R.id.btn_photo) {
	            	
	                // Take a photo with the camera
	                int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0;
	                String path = Environment.getExternalStorageDirectory().getAbsolutePath()
	                			+ "/.psystems/data/camera/";
	                
	                // A millisecond timestamp gives each photo its own file name in the camera
	                // folder.
	                String filename = "photo_" + System.currentTimeMillis() + ".jpg";
	                
	                File folder = new File(path);
	                if (!folder.exists()) {
	                    folder.mkdirs();
	                }
	                
	                File file = new File(path, filename);
	                
	                try {
	                	if (file.exists()) {
	                	      file.delete();
	                	}
	                    file.createNewFile();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	  
					// The activity keeps the target path because the camera writes to
					// EXTRA_OUTPUT, and onActivityResult reads photoPath for request code 0.
					owner.photoPath = file.getAbsolutePath();
					Uri outputFileUri = Uri.fromFile(file);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					owner.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	            }else if (view.getId() == R.id.btn_save) {
	            	// Saves the path, then rewrites info[2] and rejoins the parts into the ViewIds
	            	// format, so Open File uses the new path without a re-render.
	            	owner.setValue(info,value);
	            	info[2] = value;
	            	String val = "";
	            	for (String temp : info) {
	            		if(!val.equals("")) val = val+"|";
	            		val = val+temp;
					}
	                
	            	int id1 = id;
	            	// The Set File id recorded by setFile is looked up in btnLinks to find its
	            	// Open File partner, and both entries and both buttons are updated.
	            	int id2 = owner.btnLinks.get(id1);
	                owner.ViewIds.put(id1, val);
	                owner.ViewIds.put(id2, val);

	                Button btn1 = (Button)owner.findViewById(id1);
	                Button btn2 = (Button)owner.findViewById(id2);
	                btn1.setVisibility(View.VISIBLE);
	                btn2.setVisibility(View.VISIBLE);
	                
					this.dismiss();
				} else if (view.getId() == R.id.btn_cancel) {
					this.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}

		}
		
	}
	
	/**
	 * Routes a Set File tap to setFile, using the button's generated id as the ViewIds key.
	 */
	public class SetListner implements OnClickListener {
		FacilityAttributes par;
		
		void setParent(Activity parent){
			par = (FacilityAttributes)parent;
        }
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			par.setFile(id);
		}
	}
	
	/**
	 * Routes an Open File tap to openFile, using the button's generated id as the ViewIds key.
	 */
	public class OpenListner implements OnClickListener {
		FacilityAttributes par;
		
		void setParent(Activity parent){
			par = (FacilityAttributes)parent;
        }
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			par.openFile(id);
		}
	}
	
	@Override
	public void onBackPressed() {
		this.goBack(null);
	}
	
	/**
	 * If any required attribute has no local value, a non-cancellable warning is shown and the
	 * activity finishes when OK is pressed. Otherwise it finishes straight away.
	 */
	public void goBack(View view) {
		Boolean showMsg = false;
		for (Hashtable<String, String> attribute : attributes) {
			if(attribute.get("attribute_required").equals("1")) {
				String valueCheck = db.getcell("SELECT project_source_attribute_value FROM offline_attribute_value WHERE project_source_id = '"+sqlText(project_source_id)+"' AND source_attribute_id = '"+ sqlText(attribute.get("source_attribute_id")) +"' AND offline_project_id = '"+sqlText(this.offline_project_id)+"'");
				if(valueCheck.equals("")) showMsg = true;
			}
		}
		if(showMsg) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("P-systems Mobile");
			dialogBuilder.setMessage("One or more required attributes still needs to be completed.");
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			dialogBuilder.show();		
		}else {
			finish();
		}
		
	}
	
	public void onDestroy ()
	{
		super.onDestroy();
		// Asks the runtime for a garbage collection after the activity's views are released.
		Runtime.getRuntime().gc();
	}
	
	public void showMessage(String msg){
		MessageBox.show(msg, this);
	}
	
    /**
     * Only replaces the file dialog's pending value. Nothing is stored until the user presses Save
     * in that dialog.
     */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        try {
            // When an Image is picked 
            super.onActivityResult(requestCode, resultCode, data); 
            if (resultCode == RESULT_OK) {
              	if (requestCode == 1) {          		
                    // Get the Image from data 
                    Uri selectedImageUri = data.getData();
          			// A content Uri from the picker is converted to a file path through the
          			// MediaStore DATA column. If no path is found, the value becomes "".
          			String selectedImagePath = getRealPathFromURI(selectedImageUri);
          			if(selectedImagePath == null) selectedImagePath = "";
                    
                    currentDialog.setValue(selectedImagePath);          	          	
              	}else if (requestCode == 0) {
            		currentDialog.setValue(photoPath);
              	}
          	}
        } catch (Exception e) {
        	e.printStackTrace(System.out);
        }
    } 
	
	/**
	 * Returns the DATA column of the first row, or null if the query returns no rows. The cursor
	 * is closed in either case.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
	    assert cursor != null;
	    if(cursor.moveToFirst()){
	       int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
	       res = cursor.getString(column_index);
	    }
	    cursor.close();
	    return res;
	}
	
	/**
	 * Returns the display height in pixels on API 13 and above, and 0 on older versions.
	 */
	public int getScreenHeight(){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int y = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			y = size.y;
		}
		
		return y;
	}
	
    /**
     * Fixes with an accuracy radius of 100 metres or more are ignored, and the last accepted fix
     * is kept.
     */
    public void setLocation(Location loc) {
    	if(loc.getAccuracy() < 100) {
    		this.location = loc;
    	}    	
    }
	
	//Start Get GPS Position
    private void startGps() {
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Define a listener that responds to location updates
        // A listener from an earlier call (onCreate, then onResume) is replaced, not left running.
        if (this.locationListener != null) this.locationManager.removeUpdates(this.locationListener);
        this.locationListener = new GPSListener();
        this.locationListener.setReturnActivity(this);
        // The GPS provider needs the fine (precise) location permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Requests GPS updates at most once per second and only after the device moves at
            // least 10 metres.
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, locationListener);
        }else{
            // Without the fine location permission, the permissions are requested and no updates
            // are registered.
            this.perms.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            this.perms.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            this.perms.checkAppPermission(this);
        }
    }
    
    
    private void killGps() {
        // The listener is removed if either location permission is granted, and both fields are
        // cleared so startGps creates fresh ones.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Remove the listener you previously added
            locationManager.removeUpdates(locationListener);
            locationListener = null;
            locationManager = null;
        }else{
            this.perms.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            this.perms.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            this.perms.checkAppPermission(this);
        }
    }
    
	/**
	 * Forwards each new fix to the activity's setLocation, which applies the accuracy filter.
	 */
	public class GPSListener implements LocationListener {
		FacilityAttributes parent = null;
		void setReturnActivity(FacilityAttributes par) {
			this.parent = par;
	    }
		 
	    /** Called when the location has changed. */
	    public void onLocationChanged(Location loc) {
	    	parent.setLocation(loc);
	    }
	 
	    /** Provider and status changes are not used. */
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	    public void onProviderEnabled(String provider) {}
	    public void onProviderDisabled(String provider) {}
	}

    
}
