/*
 * Robolectric tests of app start. Opening MainMenu through the splash creates pula_info.db under
 * .psystems on external storage, with no projects and no notices banner. The device UID survives
 * restartProcess, and pressing back during the splash delay keeps MainMenu from being started.
 */
package fenvevik.p_mobile;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestSupport {

	@Test
	public void splashCreatesTheDatabaseAndATapOpensMainMenu() {
		MainMenu menu = openMainMenu();

		assertTrue(new File(Environment.getExternalStorageDirectory(), ".psystems/pula_info.db").exists());
		assertEquals("0", DeviceDatabase.getInstance().getcell("SELECT count(*) FROM offline_project"));
		assertEquals(0, ((ListView) menu.findViewById(R.id.lvProjects)).getCount());
		assertEquals(View.GONE, menu.findViewById(R.id.llNotices).getVisibility());
	}

	@Test
	public void theDeviceKeepsItsIdAcrossStarts() throws Exception {
		openMainMenu();
		String first = DeviceDatabase.getInstance().getDeviceUID();
		// a sync that downloads files makes the data folder
		new File(Environment.getExternalStorageDirectory(), ".psystems/data").mkdirs();
		// restartProcess runs with the data folder present, as after a file sync, and the UID read
		// afterwards must equal the first one.
		restartProcess();
		openMainMenu();
		assertEquals(first, DeviceDatabase.getInstance().getDeviceUID());
	}

	@Test
	public void backOnTheSplashBeforeItsFiveSecondsOpensNoMainMenu() throws Exception {
		MainSplash splash = launch(MainSplash.class, new Intent());
		splash.onBackPressed();
		// Sleeping 5.5 s waits past the splash's five-second delay, so any MainMenu start would
		// have been recorded by then.
		Thread.sleep(5500);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
