package fenvevik.p_mobile;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;
import java.util.concurrent.Executors;
import stubs.ServerStandIn;

import static org.junit.Assert.assertEquals;

public class AutoSyncTest extends AppTestSupport {

	@Test
	public void mainMenusRefreshFetchesNewNoticesAndCompletionsAndSendsNoticeStates() throws Exception {
		linkedAndSynced();
		DeviceDatabase db = DeviceDatabase.getInstance();
		String device = db.getDeviceUID();
		// what the server's users do meanwhile: a new notice, and a facility completed on another device
		server.addNotice("1", "5", "General Notice", "", "Road to Reservoir One is closed.");
		// The server now holds a completion of facility 1000, with complete_yn 1, from a different
		// android_id; the refresh must bring it into the local table.
		server.handle(ServerStandIn.parse("Action:facility_completed|android_id:other|offline_project_id:1|project_source_id:1000|complete_yn:1|complete_time:2026-02-01 10-----00-----00"));
		// an older completion on this device, already sent; and a notice read on this device
		db.put("INSERT INTO project_source_completed (project_source_id,complete_yn,complete_synced,complete_time,offline_project_id) VALUES (1000,0,1,'2026-01-01 00:00:00',1)");
		db.put("UPDATE offline_device_notice SET offline_device_notice_read = '2026-02-01 09:00:00' WHERE offline_device_notice_id = 1");

		runBackgroundSync();
		MainMenu menu = openMainMenu();

		// The unread count arrives only as dialog text, and waitFor keeps idling the main looper
		// while the refresh thread works.
		waitFor(() -> latestMessage().equals("You have 5 unread notices"));
		assertEquals("2026-02-01 10:00:00", db.getcell("SELECT complete_time FROM project_source_completed WHERE project_source_id = 1000 AND complete_yn = 1"));
		assertEquals("Road to Reservoir One is closed.", db.getcell("SELECT offline_device_notice_content FROM offline_device_notice WHERE offline_device_notice_id = 5"));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.llNotices).getVisibility());
		// noticeStates is keyed by the device uid and the notice id joined with '|'.
		Map<String, String> read = server.noticeStates.get(device + "|1");
		assertEquals("2026-02-01 09:00:00", read.get("read"));
		// Notice 5 arrives in this refresh and its state is reported afterwards, so it is awaited
		// rather than read at once.
		waitFor(() -> server.noticeStates.get(device + "|5") != null);
	}

	@Test
	public void aMainMenuOpenedAgainTakesOverTheRefreshFromTheClosedOne() throws Exception {
		linkedAndSynced();
		DeviceDatabase db = DeviceDatabase.getInstance();
		String device = db.getDeviceUID();
		db.put("UPDATE offline_device_notice SET offline_device_notice_read = '2026-02-01 09:00:00' WHERE offline_device_notice_id = 1");
		// AsyncTask.execute runs one task at a time
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		}));
		// With one worker thread, a refresh left running by the closed menu would block the new
		// menu's task, and the final wait would time out.
		MainMenu first = openMainMenu();
		waitFor(() -> server.noticeStates.get(device + "|1").containsKey("read"));
		close(first);
		// The notice is added only after the first menu has closed, so only the second menu's
		// refresh can fetch it.
		server.addNotice("1", "5", "General Notice", "", "Road to Reservoir One is closed.");

		openMainMenu();
		waitFor(() -> db.getcell("SELECT count(*) FROM offline_device_notice WHERE offline_device_notice_id = 5").equals("1"));
	}
}
