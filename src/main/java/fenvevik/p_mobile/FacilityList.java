/*
 * Lists the facilities of one offline project by merging synced rows and device-added rows into
 * one list sorted by name. A tap opens the check-in screen, and Add opens the add screen. onCreate
 * reads offline_project_id from the intent before the first fetList, because the query binds it.
 * fetList rebuilds both the adapter and listItems in the same order, which lets onItemClick pass
 * the tapped row's ids. When FacilityAdd returns OK with activity_type new_facility, the list is
 * fetched again so the new facility appears in its sorted place.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Hashtable;

/**
 * Lists the facilities of one offline project: those synced (project_source) and those added on
 * the device (offline_project_source). A tap opens the check-in screen, Add opens FacilityAdd.
 */
public class FacilityList extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Taken at construction, before onCreate runs.
	 */
	DeviceDatabase db = DeviceDatabase.getInstance();
	String offline_project_id;
	/**
	 * Rows here match the adapter rows one to one, so the click index points into this array.
	 */
	Hashtable<String,String>[] listItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTitle("P-Mobile");
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facility_list);

		offline_project_id = getIntent().getStringExtra("offline_project_id");
		fetList();
	}

	public void fetList() {
		// Both halves select the same five columns so UNION ALL can stack them. ORDER BY sorts the
		// combined result, and the project id is bound twice, once for each half.
		listItems = db.get("SELECT project_source_id,project_source_name,project_source_uid,project_id,source_id FROM project_source WHERE offline_project_id = ?"
				+ " UNION ALL SELECT project_source_id,project_source_name,project_source_uid,project_id,source_id FROM offline_project_source WHERE offline_project_id = ?"
				+ " ORDER BY project_source_name", offline_project_id, offline_project_id);
		String[] items = new String[listItems.length];
		for (int i = 0; i < listItems.length; i++) {
			// The label is name then uid in parentheses, for example "Borehole One (BH-001)".
			items[i] = listItems[i].get("project_source_name") + " (" + listItems[i].get("project_source_uid") + ")";
		}

		ListView listView = (ListView) findViewById(R.id.lvFacilities);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		Intent i = new Intent(getApplicationContext(), FacilityLocation.class);
		i.putExtra("offline_project_id", offline_project_id);
		// The index is valid in listItems because the adapter was built from this same array in
		// the same order.
		i.putExtra("project_source_id", listItems[index].get("project_source_id"));
		i.putExtra("project_id", listItems[index].get("project_id"));
		i.putExtra("source_id", listItems[index].get("source_id"));
		startActivity(i);
	}

	public void doAdd(View view) {
		Intent i = new Intent(this, FacilityAdd.class);
		i.putExtra("offline_project_id", offline_project_id);
		// Request code 1 is what onActivityResult matches to know that the result came from this
		// screen.
		startActivityForResult(i, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request, a cancel, or a different activity_type leaves the list as it is.
		if (requestCode == 1 && resultCode == RESULT_OK && "new_facility".equals(data.getStringExtra("activity_type"))) {
			fetList();
		}
	}

	@Override
	public void onBackPressed() {
		goBack(null);
	}

	/**
	 * Back press goes through here as well, so both ways of leaving simply finish the screen.
	 */
	public void goBack(View view) {
		finish();
	}
}
