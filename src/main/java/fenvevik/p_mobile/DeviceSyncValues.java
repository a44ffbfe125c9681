/*
 * Pushes records captured on the device to the server in three passes: new facilities, then edited
 * attribute values, then location check-ins. onCreate starts doValuesSync on a background thread,
 * and it calls sendRows once for each table. sendRows reads the unsynced rows, builds one action
 * line per row, and marks that row as synced only after the server accepts it. A stopped run
 * therefore leaves the earlier rows marked and the rest pending. Progress goes through appendItem
 * into the shared contents text, and the second back button appears when the run ends.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Hashtable;

/**
 * Values sync. Sends what the device captured and the server lacks (facilities added, attribute
 * values edited, location check-ins), one action line per row, and marks each row that went.
 */
public class DeviceSyncValues extends Activity {

	/**
	 * Set in onCreate before the worker thread starts, because sendRows reads and marks rows
	 * through it.
	 */
	DeviceDatabase db;
	/**
	 * Starts empty so that the first logged item gets no leading newline.
	 */
	private String contents = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTitle("P-Mobile");
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_sync_values);

		db = DeviceDatabase.getInstance();
		// Network sends run off the UI thread, so only the final visibility change is posted back
		// with runOnUiThread.
		new Thread() {
			public void run() {
				doValuesSync();
			}
		}.start();
	}

	void doValuesSync() {
		appendItem("Sync Started");
		DeviceAutoSync sender = new DeviceAutoSync(this);
		String android_id = db.getDeviceUID();
		// Each step runs only while the server takes what is sent.
		boolean sent = sendRows(sender, android_id, "new_facility", "Facilities",
				"SELECT * FROM offline_project_source WHERE offline_project_source_sync = 0",
				"UPDATE offline_project_source SET offline_project_source_sync = 1 WHERE table_id = ?")
			&& sendRows(sender, android_id, "attribute_value", "Attribute Values",
				"SELECT * FROM offline_attribute_value WHERE offline_attribute_sync = 0",
				"UPDATE offline_attribute_value SET offline_attribute_sync = 1 WHERE table_id = ?")
			&& sendRows(sender, android_id, "location_check", "Location Checks",
				"SELECT * FROM project_source_location_checked WHERE device_synced = 0",
				"UPDATE project_source_location_checked SET device_synced = 1 WHERE table_id = ?");
		// A failed pass stops at the first rejected row, so that row and every later one keep sync
		// flag 0 for the next run.
		appendItem(sent ? "Sync Completed" : "Unable To Connect To The Server");

		runOnUiThread(new Runnable() {
			public void run() {
				((LinearLayout) findViewById(R.id.llBack2)).setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Returns false at the first row the sender rejects and true once every row has gone,
	 * including when there are none. For example, two pending facilities log "Sending 2
	 * Facilities" and then send two lines.
	 */
	private boolean sendRows(DeviceAutoSync sender, String android_id, String action, String caption, String select, String mark) {
		Hashtable<String,String>[] rows = db.get(select);
		appendItem("Sending " + rows.length + " " + caption);
		for (Hashtable<String,String> row : rows) {
			// A row {table_id=4, name=X} becomes Action:new_facility|android_id:<uid>|name:X. The
			// other keys follow Hashtable iteration order, and table_id stays out because it only
			// keys the mark statement.
			String toWrite = "Action:" + action + "|android_id:" + android_id;
			for (String key : row.keySet()) {
				if (!key.equals("table_id")) {
					toWrite += "|" + key + ":" + DeviceAutoSync.escapeValue(row.get(key));
				}
			}
			if (!sender.sendData(toWrite)) {
				return false;
			}
			// The row is marked only after its send succeeds, so a row is never flagged as synced
			// without having been sent.
			db.put(mark, row.get("table_id"));
		}
		return true;
	}

	private void appendItem(String item) {
		// The newline goes only between items, so two calls give "Sync Started\nSending 0
		// Facilities".
		contents += (contents.equals("") ? "" : "\n") + item;
		DeviceSyncThread.updateText(this, contents);
	}

	@Override
	public void onBackPressed() {
		goBack(null);
	}

	public void goBack(View view) {
		finish();
	}
}
