/*
 * Robolectric tests of the values sync opened from DeviceManage, along with its sync reset and the
 * device clear. capture() writes one unsent row each into offline_project_source,
 * offline_attribute_value and project_source_location_checked. valuesSync() runs the sync and
 * waits for llBack2 before returning the log text, and unsent() counts the three tables' unsent
 * rows as 'a,b,c'. The tests check that each row is posted once with its fields and marked sent,
 * and posted again after a reset. They also check that rows stay unsent when the server is down,
 * and that the eleventh clear tap backs up and recreates the database.
 */
package fenvevik.p_mobile;

import android.os.Environment;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ValuesSyncTest extends AppTestSupport {

	/** What FacilityAdd, FacilityAttributes and FacilityLocation store, not yet sent. */
	private static void capture(DeviceDatabase db) {
		// Sync flag 0 marks each row unsent; position holds two long;lat pairs joined by '|'.
		db.put("INSERT INTO offline_project_source (table_id,project_source_id,project_source_uid,project_source_name,project_source_hash,position,source_id,project_id,offline_project_id,offline_project_source_sync,location_lat,location_lon,location_timestamp) VALUES (NULL,1,'RS-002','Reservoir Two','HASH1','28.2;-25.75|28.3;-25.8','101','10','1',0,'-25.75','28.2','1700000000000')");
		db.put("INSERT INTO offline_attribute_value VALUES (null,'1001','501','0','Water: Board','0','-25.75','28.2','1700000000000','1')");
		db.put("INSERT INTO project_source_location_checked VALUES (null,'1001','-25.752','28.201','1700000000000','1','0')");
	}

	private DeviceManage openManage(MainMenu menu) {
		menu.goManageDevice(null);
		return next(menu, DeviceManage.class);
	}

	private String valuesSync(DeviceManage manage) throws InterruptedException {
		manage.openAttSync(null);
		DeviceSyncValues sync = next(manage, DeviceSyncValues.class);
		// llBack2 becomes visible when the sync ends, so waiting on it makes the log text final.
		waitFor(() -> sync.findViewById(R.id.llBack2).getVisibility() == View.VISIBLE);
		return text(sync, R.id.tvLinkMyDevice);
	}

	/** What the stand-in received for an action; the rows travel on connections of their own. */
	private Map<String, String> sent(String action) {
		synchronized (server) {
			// Holding the server lock keeps this read of captured from overlapping writes to it.
			// The first row whose Action matches is returned, and orElseThrow fails the test when
			// none came.
			return server.captured.stream().filter(row -> action.equals(row.get("Action"))).findFirst().orElseThrow();
		}
	}

	private static String unsent(DeviceDatabase db) {
		return db.getcell("SELECT count(*) FROM offline_project_source WHERE offline_project_source_sync = 0") + ","
				+ db.getcell("SELECT count(*) FROM offline_attribute_value WHERE offline_attribute_sync = 0") + ","
				+ db.getcell("SELECT count(*) FROM project_source_location_checked WHERE device_synced = 0");
	}

	@Test
	public void valuesSyncSendsWhatWasCapturedOnceAndAgainAfterSyncReset() throws Exception {
		DeviceManage manage = openManage(linkedAndSynced());
		DeviceDatabase db = DeviceDatabase.getInstance();
		capture(db);

		String log = valuesSync(manage);
		assertTrue(log, log.endsWith("Sync Completed"));
		// Three rows are expected, one per table, each found by its Action.
		waitFor(() -> server.captured.size() == 3);
		Map<String, String> facility = sent("new_facility");
		assertEquals(db.getDeviceUID(), facility.get("android_id"));
		assertEquals("28.2;-25.75|28.3;-25.8", facility.get("position"));
		assertEquals("Water: Board", sent("attribute_value").get("project_source_attribute_value"));
		assertEquals("-25.752", sent("location_check").get("location_lat"));
		// All three tables show 0 unsent once the server has the rows.
		assertEquals("0,0,0", unsent(db));

		// A second run finds nothing unsent, so the server's count stays at 3.
		valuesSync(manage);
		assertEquals(3, server.captured.size());

		// The reset flags every sent row as unsent again ('1,1,1'), and the next run posts all
		// three anew, 6 rows in total.
		manage.doSyncReset(null);
		assertEquals("Sync Reset. The next values sync sends everything again.", latestMessage());
		assertEquals("1,1,1", unsent(db));
		valuesSync(manage);
		waitFor(() -> server.captured.size() == 6);
	}

	@Test
	public void withoutTheServerNothingIsMarkedSent() throws Exception {
		DeviceManage manage = openManage(openMainMenu());
		DeviceDatabase db = DeviceDatabase.getInstance();
		capture(db);
		// The server is stopped after capture, so the sync cannot connect.
		server.stop();

		String log = valuesSync(manage);
		assertTrue(log, log.endsWith("Unable To Connect To The Server"));
		// The failed run leaves all three rows unsent.
		assertEquals("1,1,1", unsent(db));
	}

	@Test
	public void deviceClearOnTheEleventhTapBacksUpTheDatabaseAndStartsAnEmptyOne() throws Exception {
		DeviceManage manage = openManage(linkedAndSynced());
		// Ten taps leave the data in place; the clear happens on the eleventh.
		for (int i = 0; i < 10; i++) {
			manage.doDeviceClear(null);
		}
		DeviceDatabase db = DeviceDatabase.getInstance();
		assertEquals("2", db.getcell("SELECT count(*) FROM offline_project"));

		manage.doDeviceClear(null);
		assertEquals("Database Cleared", latestMessage());
		// After the clear, the new database has no projects and version_name '1.0', and one
		// non-empty .bck backup sits in .psystems.
		assertEquals("0", db.getcell("SELECT count(*) FROM offline_project"));
		assertEquals("1.0", db.getcell("SELECT version_name FROM offline_version_control"));
		File[] backups = new File(Environment.getExternalStorageDirectory(), ".psystems").listFiles((dir, name) -> name.endsWith(".bck"));
		assertEquals(1, backups.length);
		assertTrue(backups[0].length() > 0);
	}
}
