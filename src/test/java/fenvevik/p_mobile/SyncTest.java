/*
 * Robolectric tests of linking and of the data, file and map syncs, run against the test server
 * held in server. Most tests start from linkedAndSynced(), open DeviceSync, start one sync and
 * read its log from awaitSync. Results are checked in DeviceDatabase, in files under
 * .psystems/data on external storage, and in what the server recorded. Two tests replace the
 * server with raw sockets, one for a silent host and one for a download cut off midway. Tests that
 * stop the server restart it on port 100 afterwards.
 */
package fenvevik.p_mobile;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SyncTest extends AppTestSupport {

	private static File data(String path) {
		// Paths are resolved under .psystems/data, the folder the file and map syncs are checked
		// in.
		return new File(Environment.getExternalStorageDirectory(), ".psystems/data/" + path);
	}

	@Test
	public void linkShowsTheServersReasonForAWrongKeyAndLinksWithAGoodOne() throws Exception {
		MainMenu menu = openMainMenu();

		// A wrong key shows the server's own reason and links no device.
		assertEquals("The project key NOPE is not valid", link(menu, "NOPE"));
		assertTrue(server.devices.isEmpty());

		assertEquals("Device Linked", link(menu, "WATER-1"));
		// The good key links the device UID, which the server records with projects '1'.
		assertEquals("1", server.devices.get(DeviceDatabase.getInstance().getDeviceUID()).get("projects"));
	}

	@Test
	public void linkWaitsForASlowServerWithoutHoldingTheScreen() throws Exception {
		MainMenu menu = openMainMenu();
		menu.goLinkMyDevice(null);
		DeviceLink link = next(menu, DeviceLink.class);
		// a server that says nothing for 3 s, then hangs up
		server.stop();
		try (ServerSocket slow = new ServerSocket()) {
			slow.setReuseAddress(true);
			slow.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 100));
			// The accepting thread holds the connection for 3 s without writing a byte, then
			// closes it.
			Thread held = new Thread(() -> {
				try (Socket client = slow.accept()) {
					Thread.sleep(3000);
				} catch (Exception ignored) {
				}
			});
			held.start();
			long start = System.currentTimeMillis();
			link.checkLink(null);
			// checkLink must return within 1 s while the server is still silent, so the request
			// has to run off the calling thread.
			assertTrue(System.currentTimeMillis() - start < 1000);
			// Joining waits out the held connection before the socket closes and the server
			// restarts.
			held.join();
		}
		server.start(100);
	}

	@Test
	public void dataSyncStoresTheLinkedProjectsAndMainMenuListsThem() throws Exception {
		MainMenu menu = linkedAndSynced();

		// After comeBackTo, the menu lists two projects, in the order Farm Fields, Water Points.
		comeBackTo(menu);
		ListView projects = (ListView) menu.findViewById(R.id.lvProjects);
		assertEquals(2, projects.getCount());
		assertEquals("Farm Fields", projects.getItemAtPosition(0));
		assertEquals("Water Points", projects.getItemAtPosition(1));
		// goMyProjects toggles the list: the first call makes it INVISIBLE and the second shows it
		// again.
		menu.goMyProjects(null);
		assertEquals(View.INVISIBLE, projects.getVisibility());
		menu.goMyProjects(null);
		assertEquals(View.VISIBLE, projects.getVisibility());
		DeviceDatabase db = DeviceDatabase.getInstance();
		// The synced rows number 4 sources and 10 attributes, and source 1001 has the unit Meter.
		assertEquals("4", db.getcell("SELECT count(*) FROM project_source"));
		assertEquals("10", db.getcell("SELECT count(*) FROM source_attribute"));
		assertEquals("Meter", db.getcell("SELECT location_unit FROM project_source_location WHERE project_source_id = 1001"));
		// notices from the data sync show in the banner and are confirmed received
		assertEquals(View.VISIBLE, menu.findViewById(R.id.llNotices).getVisibility());
		// waitFor polls until the server holds state for all five notices the data sync confirmed.
		waitFor(() -> server.noticeStates.size() == 5);
		// confirmed by the data sync itself, so the auto sync has none left to confirm again
		assertEquals("0", db.getcell("SELECT count(*) FROM offline_device_notice WHERE offline_device_notice_received_sync = '0'"));
	}

	@Test
	public void aSecondDataSyncReplacesTheProjectDataInsteadOfAddingToIt() throws Exception {
		MainMenu menu = linkedAndSynced();
		// A second data sync over the same server data must leave the counts the same as the
		// first: 2 projects, 4 sources and 5 notices.
		DeviceSync sync = openSync(menu);
		sync.startSync(null);
		awaitSync(sync);

		DeviceDatabase db = DeviceDatabase.getInstance();
		assertEquals("2", db.getcell("SELECT count(*) FROM offline_project"));
		assertEquals("4", db.getcell("SELECT count(*) FROM project_source"));
		assertEquals("5", db.getcell("SELECT count(*) FROM offline_device_notice"));
	}

	@Test
	public void fileSyncDownloadsFileValuesAndSkipsPathsOutsideTheDataFolder() throws Exception {
		MainMenu menu = linkedAndSynced();
		// This extra file value uses the path '../outside.png', which would point one folder above
		// data; the test expects it to be skipped.
		DeviceDatabase.getInstance().put("INSERT INTO project_source_attribute_value (project_source_id,source_attribute_id,instance,project_source_attribute_value,offline_project_id) VALUES (1001,504,1,'../outside.png',1)");
		DeviceSync sync = openSync(menu);
		sync.startFileSync(null);
		String log = awaitSync(sync);

		// The log is passed as the assertion message, so a failure prints what the sync wrote.
		assertTrue(log, log.contains("Files Download Completed"));
		assertTrue(data("photos/rs001.png").length() > 0);
		assertTrue(data("photos/fd001.png").length() > 0);
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".psystems/outside.png").exists());
		// File sync leaves map items alone, so maps/rs001.png is not created.
		assertFalse(data("maps/rs001.png").exists());
	}

	@Test
	public void aDownloadCutOffMidwayLeavesNoPartOfTheFile() throws Exception {
		MainMenu menu = linkedAndSynced();
		// Farm Fields' files now come from a host that hangs up ten bytes into each one
		try (ServerSocket host = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				while (true) {
					try (Socket client = host.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
						// Header lines are read up to the blank line that ends them; a null at end
						// of stream throws, which ends the thread just as a closed socket does.
						while (!request.readLine().isEmpty()) {
						}
						// The reply announces a chunk of 0x400 = 1024 bytes, sends only ten, then
						// closes, so each download breaks midway.
						client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n0123456789".getBytes());
					} catch (Exception closed) {
						// Once the ServerSocket closes after the sync, accept throws and the loop
						// stops here.
						return;
					}
				}
			}).start();
			// Project 2, Farm Fields, now downloads from this host, while project 1 keeps the
			// normal server.
			DeviceDatabase.getInstance().put("UPDATE offline_project SET offline_project_domain = ? WHERE offline_project_id = 2", "http://127.0.0.1:" + host.getLocalPort() + "/");
			DeviceSync sync = openSync(menu);
			sync.startFileSync(null);
			awaitSync(sync);
		}
		// rs001 from the normal server arrives whole, while fd001 leaves no file at all rather
		// than ten bytes of one.
		assertTrue(data("photos/rs001.png").length() > 0);
		assertFalse(data("photos/fd001.png").exists());
	}

	@Test
	public void mapSyncDownloadsTheMapItems() throws Exception {
		MainMenu menu = linkedAndSynced();
		DeviceSync sync = openSync(menu);
		sync.startMapSync(null);
		String log = awaitSync(sync);

		assertTrue(log, log.contains("Map Download Completed"));
		assertTrue(data("maps/rs001.png").length() > 0);
		assertTrue(data("maps/fd001.png").length() > 0);
	}

	@Test
	public void syncAllRunsDataFileAndMapSyncAndTheSplashShowsTheProjectImage() throws Exception {
		MainMenu menu = openMainMenu();
		// FIELDS-2 links one project, so sync all stores a single project row.
		link(menu, "FIELDS-2");
		DeviceSync sync = openSync(menu);
		sync.startSyncAll(null);
		String log = awaitSync(sync);

		// Sync all brings down data, file and map items plus the splash image, and its log ends
		// with 'Sync Completed'.
		assertTrue(log, log.endsWith("Sync Completed"));
		assertEquals("1", DeviceDatabase.getInstance().getcell("SELECT count(*) FROM offline_project"));
		assertTrue(data("photos/fd001.png").exists());
		assertTrue(data("maps/fd001.png").exists());
		assertTrue(data("splash/fields.png").exists());

		MainSplash splash = launch(MainSplash.class, new android.content.Intent());
		View image = splash.findViewById(R.id.ivSplashImage);
		// A fresh splash must show the synced project's image background, checked here as this
		// exact RGB colour.
		assertEquals(Color.rgb(46, 139, 87), ((ColorDrawable) image.getBackground()).getColor());
	}

	@Test
	public void syncAllEndsWithoutCompletingWhenTheServerCannotBeReached() throws Exception {
		DeviceSync sync = openSync(openMainMenu());
		// The server is down before sync all starts, so the data step fails first.
		server.stop();
		sync.startSyncAll(null);
		String log = awaitSync(sync);
		server.start(100);

		// Neither the file step's 'Fetching files from database' line nor the final completion
		// line may appear, so a failed data step stops the later steps.
		assertFalse(log, log.contains("Fetching files from database"));
		assertFalse(log, log.endsWith("Sync Completed"));
	}
}
