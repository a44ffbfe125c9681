/*
 * Shows one device notice in full, found by the id passed in the starting Intent, and lets the
 * user save a reply to the offline_device_notice row, with an optional proposed attribute value or
 * position. onCreate reads the id and calls renderNotices, which loads the notice row and stamps
 * its read time on the first opening. It then decodes the subject key into a map, looks up the
 * related facility record and attribute, and shows or hides layout sections by subject. The fields
 * info, subjectKey, newValue, currentValue and attribute_type are filled there and read later by
 * the button handlers, so those handlers rely on renderNotices having run first. A proposed value
 * reaches newValue through AttributeDialog calling setValue, or through the position result in
 * onActivityResult, and goSave writes it together with the reply text.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

public class DeviceNoticeView extends Activity {
	/**
	 * Shared database handle set in onCreate; every query and update in this screen goes through
	 * it.
	 */
	private DeviceDatabase db;
	/**
	 * Id of the notice on show, taken from the Intent extra; every read and update of the notice
	 * row is keyed by it, after escapeSql.
	 */
	private String offline_device_notice_id;
	/**
	 * Whole notice row as read by renderNotices; doPositionSelect and doViewPosition take
	 * offline_project_id from it.
	 */
	private Hashtable<String,String> info;
	/**
	 * Proposed value saved with the reply; it starts as the stored reply value and is replaced by
	 * setValue or by a position result, and an empty string means none.
	 */
	private String newValue = "";
	/**
	 * Attribute value from the subject key, set only for Facility Attribute notices, with an empty
	 * value stored as "N/A"; it seeds the attribute dialog when newValue is empty.
	 */
	private String currentValue;
	/**
	 * Key/value pairs decoded from the notice's subject key; the code below reads id, hash,
	 * att_id, offline_project_id, value and source_id from it.
	 */
	private Hashtable<String,String> subjectKey;
	/**
	 * Attribute type text; when it contains "|", AttributeDialog offers its "|"-separated parts as
	 * dropdown options instead of a text field.
	 */
	private String attribute_type;
	private String multi = "0";
	
	protected void onCreate(Bundle savedInstanceState) {
		// Turns off the window transition animation when this screen opens.
		overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_device_notice_view);
        
        db = DeviceDatabase.getInstance(); 
        
        Intent intent = getIntent();
        offline_device_notice_id = intent.getStringExtra("offline_device_notice_id");
        
        renderNotices();
	}
	
	/**
	 * All lookups and view filling run inside one try, so any exception stops the remaining views
	 * from being filled and is only printed to standard output.
	 */
	private void renderNotices(){
		try {
			//read fields
			info = db.getrow("SELECT * FROM offline_device_notice WHERE offline_device_notice_id = '"+escapeSql(offline_device_notice_id)+"'");
			// The stored reply value becomes the starting proposal, so saving the reply again
			// keeps it unless it is changed; null becomes "" so the later equals calls and the
			// save can use it.
			newValue = info.get("offline_device_notice_reply_value");
			if(newValue == null){
				newValue = "";
			}
			
			//mark as read
			if(info.get("offline_device_notice_read").equals("0000-00-00 00:00:00")){
				// Reached only while the read column still holds the all-zero date, so the time of
				// the first opening is kept and later openings leave it unchanged.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String datetime = sdf.format(new Date());
				db.put("UPDATE offline_device_notice SET offline_device_notice_read = '"+datetime+"' WHERE offline_device_notice_id = '"+escapeSql(offline_device_notice_id)+"'");
			}
			
			TextView tvHeader = (TextView)findViewById(R.id.tvHeader);
			TextView tvMessage = (TextView)findViewById(R.id.tvMessage);
			
			//subject key
			String subject = info.get("offline_device_notice_subject");
			// An empty subject is shown as "General Notice", and that also selects the branch
			// below which hides the facility section.
			if(subject.equals("")){
				subject = "General Notice";
			}
			subjectKey = processSubjectKey(info.get("offline_device_notice_subject_key"));
			
			//read related record
			Hashtable<String,String> project_source = null;
			if(subjectKey.containsKey("id")){
				// The facility is looked up by id in project_source first, then by id in
				// offline_project_source, and finally by hash in offline_project_source; each step
				// runs only when the earlier one returned no row with an id. This query returns an
				// empty hash column.
				project_source = db.getrow("SELECT project_source_id as id,project_source_name as name,project_source_uid as uid,position,project_id,source_id,'' as hash FROM project_source WHERE project_source_id = '"+escapeSql(subjectKey.get("id"))+"'");
				if(project_source == null || project_source.isEmpty() || !project_source.containsKey("id")){
					project_source = db.getrow("SELECT project_source_id as id,project_source_name as name,project_source_uid as uid,position,project_id,source_id,project_source_hash as hash FROM offline_project_source WHERE project_source_id = '"+escapeSql(subjectKey.get("id"))+"'");
				}
			}
			// Also runs when the key has no id at all, because project_source is then still null.
			if(subjectKey.containsKey("hash") && (project_source == null || project_source.isEmpty() || !project_source.containsKey("id"))){
				project_source = db.getrow("SELECT project_source_id as id,project_source_name as name,project_source_uid as uid,position,project_id,source_id, project_source_hash as hash FROM offline_project_source WHERE project_source_hash = '"+escapeSql(subjectKey.get("hash"))+"'");
			}
			// project_source stays null when the key has neither id nor hash; otherwise an empty
			// uid is shown as "N/A".
			if(project_source != null){
				//uid
				if(project_source.get("uid").equals("")){
					project_source.put("uid", "N/A");
				}
			}
			
			//set content
			tvHeader.setText(subject);
			tvMessage.setText(info.get("offline_device_notice_content"));
			EditText txtReply = (EditText)findViewById(R.id.txtReply);
			// The reply box is pre-filled with the stored reply, so saving again overwrites the
			// earlier reply.
			txtReply.setText(info.get("offline_device_notice_reply_content"));
			
			LinearLayout llSubjectInfo = (LinearLayout)findViewById(R.id.llSubjectInfo);
			LinearLayout llAttributeHeader = (LinearLayout)findViewById(R.id.llAtributeHeader);
			LinearLayout llValueHeader = (LinearLayout)findViewById(R.id.llValueHeader);
			LinearLayout llNewValueHeader = (LinearLayout)findViewById(R.id.llNewValueHeader);
			LinearLayout llPositionHeader = (LinearLayout)findViewById(R.id.llPositionHeader);
			TextView tvFacilName = (TextView)findViewById(R.id.tvFacilName);
			TextView tvFacilUid = (TextView)findViewById(R.id.tvFacilUid);
			TextView tvAttribute = (TextView)findViewById(R.id.tvAttribute);
			TextView tvValue = (TextView)findViewById(R.id.tvValue);
			TextView tvNewValue = (TextView)findViewById(R.id.tvNewValue);
			
			//if there is a reply and it has not already been hidden, show extra settings
			if(!info.get("offline_device_notice_reply_content").equals("") && info.get("offline_device_notice_reply_hide").equals("0")){
				// The hide and notice option sections appear only when a reply exists and
				// reply_hide is still "0".
				LinearLayout llHideNotice = (LinearLayout)findViewById(R.id.llHideNotice);
				llHideNotice.setVisibility(View.VISIBLE);
				
				LinearLayout llNoticeOptions = (LinearLayout)findViewById(R.id.llNoticeOptions);
				llNoticeOptions.setVisibility(View.VISIBLE);
			}
			
			//subject specific display
			if(subject.equals("General Notice")){
				llSubjectInfo.setVisibility(View.GONE);
			}else if(subject.equals("Facility Attribute")){
				// The attribute row is matched on both att_id and offline_project_id from the
				// subject key.
				Hashtable<String,String> attribute = db.getrow("SELECT source_attribute_name,source_attribute_type FROM source_attribute WHERE source_attribute_id = '"+escapeSql(subjectKey.get("att_id"))+"' AND offline_project_id = '"+escapeSql(subjectKey.get("offline_project_id"))+"'");
				currentValue = subjectKey.get("value");
				
				//set value
				tvNewValue.setText(newValue);
				attribute_type = attribute.get("source_attribute_type");
				
				//blank values
				if(currentValue.equals("")){
					// Because an empty value becomes "N/A", doAttributeSelect will seed the dialog
					// with "N/A" whenever no new value has been proposed.
					currentValue = "N/A";
				}
				
				//display
				tvFacilName.setText(project_source.get("name"));
				tvFacilUid.setText(project_source.get("uid"));
				tvAttribute.setText(attribute.get("source_attribute_name"));
				tvValue.setText(currentValue);
				
				//visibility
				llSubjectInfo.setVisibility(View.VISIBLE);
				// Facility Attribute shows the attribute, current value and new value rows, but
				// hides the position header.
				llPositionHeader.setVisibility(View.GONE);
			}else if(subject.equals("Facility Location")){
				//display
				tvFacilName.setText(project_source.get("name"));
				tvFacilUid.setText(project_source.get("uid"));
				
				//visibility
				llSubjectInfo.setVisibility(View.VISIBLE);
				// Facility Location shows the position header instead of the attribute, value and
				// new value headers.
				llPositionHeader.setVisibility(View.VISIBLE);
				llAttributeHeader.setVisibility(View.GONE);
				llValueHeader.setVisibility(View.GONE);
				llNewValueHeader.setVisibility(View.GONE);
			}else if(subject.equals("Location Check")){
				//display
				tvFacilName.setText(project_source.get("name"));
				tvFacilUid.setText(project_source.get("uid"));
				
				//visibility
				llSubjectInfo.setVisibility(View.VISIBLE);
				// Location Check shows only the facility name and uid; any subject not matched
				// here leaves every visibility unchanged.
				llAttributeHeader.setVisibility(View.GONE);
				llValueHeader.setVisibility(View.GONE);
				llNewValueHeader.setVisibility(View.GONE);
				llPositionHeader.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Decodes a subject key in which entries are separated by "--__--" and each key from its value
	 * by "--:--". For example, "id--:--12--__--hash--:--" gives id=12 and hash="", because
	 * String.split drops the trailing empty part. An entry with more than one "--:--" is skipped,
	 * and a repeated key keeps the last value. A null input is caught and yields an empty map.
	 */
	public Hashtable<String,String> processSubjectKey(String value){
		Hashtable<String,String> rtn = new Hashtable<String,String>();
		
		try {
			if(!value.equals("")){
				//split individual
				for(String dataset:value.split("--__--")){
					//split k and v
					String[] info = dataset.split("--:--");
					if(info.length == 2){
						rtn.put(info[0], info[1]);
					}else if(info.length == 1){
						rtn.put(info[0], "");
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		
		return rtn;
	}

	/**
	 * The dialog is shown before setValue because its input views are created in its onCreate,
	 * which runs during show; setValue called earlier would find no view and do nothing. The seed
	 * value is newValue if it is non-empty, otherwise currentValue.
	 */
	public void doAttributeSelect(View view){
		try {
			AttributeDialog dialog = new AttributeDialog(this,this.attribute_type);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			if(newValue != null && !newValue.equals("")){
				dialog.setValue(newValue);
			}else if(currentValue != null && !currentValue.equals("")){
				dialog.setValue(currentValue);
			}
			dialog.setReturnId(view.getId());
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Reads source_multi_yn for the key's source_id, treating an empty result as "0", then opens
	 * FacilityAddPosition with request code 1, which onActivityResult expects. A non-numeric flag
	 * makes parseInt throw, and the screen is then not opened.
	 */
	public void doPositionSelect(View view){
		try {
			//is multi facility?
			String multi = db.getcell("SELECT source_multi_yn FROM offline_project_source_setting WHERE source_id = '"+escapeSql(subjectKey.get("source_id"))+"'");
			if(multi.equals("")){
				multi = "0";
			}
			
			Intent i = new Intent(this, FacilityAddPosition.class);
			i.putExtra("offline_project_id", info.get("offline_project_id"));
			i.putExtra("position", "");
			i.putExtra("current", "");
			i.putExtra("multi_yn", Integer.parseInt(multi));
			startActivityForResult(i,1);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Setting reply_hide to 1 drops the notice from the DeviceNotices list, which selects only
	 * rows with reply_hide = 0; the screen then closes.
	 */
	public void doNoticeHideFinal(){
		db.put("UPDATE offline_device_notice SET offline_device_notice_reply_hide = 1 WHERE offline_device_notice_id = '"+escapeSql(offline_device_notice_id)+"'");
		goBack(null);
	}
	
	public void doNoticeHide(View view){
		// Asks for confirmation first; only Yes hides the notice, while Cancel or dismissing the
		// dialog changes nothing.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	    dialogBuilder.setTitle("P-systems Mobile");
	    dialogBuilder.setMessage("You are about to hide this notice.\nPress Yes to continue.");
	    dialogBuilder.setCancelable(true);
	    dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            doNoticeHideFinal();
	        }
	    });
	    dialogBuilder.setNegativeButton("Cancel", null);
	    dialogBuilder.show();
	}
	 
	public void doViewPosition(View view){
		try {
			//is multi facility?
			String multi = db.getcell("SELECT source_multi_yn FROM offline_project_source_setting WHERE source_id = '"+escapeSql(subjectKey.get("source_id"))+"'");
			if(multi.equals("")){
				multi = "0";
			}
			
			//view position
			Intent i = new Intent(getApplicationContext(), FacilityAddVertices.class);
			i.putExtra("offline_project_id", info.get("offline_project_id"));
			i.putExtra("position", newValue);
			i.putExtra("multi_yn", Integer.parseInt(multi));
			
			//start
			startActivity(i);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 1 is used. position and current are joined with "|" only
		// when both are non-empty: "A" and "B" give "A|B", "" and "B" give "B", and "A" and ""
		// give "A".
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			String pos = data.getStringExtra("position");
			String current = data.getStringExtra("current");
			String hold = pos;
			if(hold.length() != 0 && current.length() != 0){
				hold += "|";
			}
			hold += current;
			newValue = hold;
		}
	}
	
	public void goSave(View view){//save reply
		try {
			EditText txtReply = (EditText)findViewById(R.id.txtReply);
			
			//date
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String datetime = sdf.format(new Date());
			
			// A reply that is blank after trimming is refused; a non-blank reply is stored
			// untrimmed, with reply_sync set to '0' and the reply date set to now.
			if(txtReply.getText().toString().trim().equals("")){
				//show message
				showMessage("Please enter notification reply first.");
			}else{
				//save, quotes escaped for the SQL literals
				db.put("UPDATE offline_device_notice SET offline_device_notice_reply_value = '"+newValue.replace("'", "''")+"', offline_device_notice_reply_content = '"+txtReply.getText().toString().replace("'", "''")+"', offline_device_notice_reply_sync = '0', offline_device_notice_reply_date = '"+datetime+"' WHERE offline_device_notice_id = '"+escapeSql(offline_device_notice_id)+"'");
				
				//go back
				goBack(view);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Doubles single quotes so that a value stays inside a quoted SQL literal; for example, O'Neil
	 * becomes O''Neil.
	 */
	private static String escapeSql(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	private void showMessage(String msg){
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
	
	/**
	 * Called by AttributeDialog on save; it updates both the stored proposal and its display.
	 */
	public void setValue(String value){
		TextView tvNewValue = (TextView)findViewById(R.id.tvNewValue);
		newValue = value;
		tvNewValue.setText(newValue);
	}
	
	@Override
	public void onBackPressed() {
		// Back leaves the screen through goBack, and nothing unsaved is written.
		goBack(null);
    }
	
	public void goBack(View view){
		finish();
	}
	
	/**
	 * Chooses a dropdown or a text field from the attribute type when it is created, so setValue
	 * has an effect only after show. On Save it reads whichever input exists, closes itself and
	 * passes the text to owner.setValue; Cancel only closes it.
	 */
	public class AttributeDialog extends Dialog implements android.view.View.OnClickListener {
		public DeviceNoticeView owner;
		private Spinner dropdown;
		private Button btnCancel;
		private Button btnSave;
		private Integer id;
		private String[] info;
		private String att_type;
		private EditText tvValue;
		
		public AttributeDialog(DeviceNoticeView owner,String type) {
			super(owner);
			this.owner = owner;
			att_type = type;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			// A "|" in the type, as in "Yes|No", selects the dropdown layout; any other type
			// selects the free-text layout.
			if(att_type.contains("|")){
				setContentView(R.layout.attribute_combo_dialog);
				dropdown = (Spinner)findViewById(R.id.spinner);
			}else{
				setContentView(R.layout.attribute_text_dialog);
				tvValue = (EditText)findViewById(R.id.editText);
			}
	    	btnCancel = (Button)findViewById(R.id.btn_cancel);
	    	btnSave = (Button)findViewById(R.id.btn_save);
	    	btnCancel.setOnClickListener(this);
	    	btnSave.setOnClickListener(this);
		}
		
		public void setValue(String value){
			if(tvValue != null){
				tvValue.setText(value);
			}else if(dropdown != null){
				// The option list is split on a literal "|" and attached here rather than in
				// onCreate, so the dropdown holds options only after this call; "Yes|No" gives the
				// options Yes and No.
				String[] selection = att_type.split("\\|");
				ArrayList<String> options = new ArrayList<String>();
				Collections.addAll(options, selection);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),R.layout.spinner_item,options);
				adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				dropdown.setAdapter(adapter);
				int index = adapter.getPosition(value);
				dropdown.setSelection(index);
			}
		}
		
		public void setInfo(String[] parm){
			info = parm;
		}
		
		public void setReturnId(Integer parm){
			id = parm;
		}

		@Override
		public void onClick(View arg0) {
			try {
				if (arg0.getId() == R.id.btn_save) {
					String value = "";
					if(tvValue != null){
						value = tvValue.getText().toString();
					}else if(dropdown != null){
						value = dropdown.getSelectedItem().toString();
					}
					// The dialog is dismissed before the owner is updated.
					this.dismiss();
					owner.setValue(value);
				}else if(arg0.getId() == R.id.btn_cancel){
					this.dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
}
