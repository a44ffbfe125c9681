package fenvevik.p_mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubs.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test as the app starts: app_domain set to 127.0.0.1 in the "PSystemsMobile"
 * preferences and handed to AppInfo, a fresh database, and the server stand-in on port 100.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected ServerStandIn server;
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	@Before
	public void startApp() throws Exception {
		// MainMenu's refresh loop never ends; it runs only in the test that starts it on purpose.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		restartProcess();

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
		SharedPreferences prefs = app.getSharedPreferences(MainSplash.PREFS_NAME, 0);
		prefs.edit().putString("app_domain", "127.0.0.1").commit();
		AppInfo.getInstance().setPreference(prefs);

		server = new ServerStandIn(Paths.get("stubs/seed.txt"), Paths.get("stubs/files"));
		server.start(100);
	}

	/** Lets MainMenu's refresh loop run from here on, on a background thread, as on a device. */
	protected static void runBackgroundSync() {
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		}));
	}

	/** Forgets the open database, as a new start of the app's process does. */
	protected static void restartProcess() throws Exception {
		Field database = DeviceDatabase.class.getDeclaredField("database");
		database.setAccessible(true);
		database.set(null, null);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Launches MainSplash as the launcher does and taps the splash into MainMenu. */
	protected MainMenu openMainMenu() {
		MainSplash splash = launch(MainSplash.class, new Intent());
		splash.findViewById(R.id.ivSplashImage).performClick();
		return next(splash, MainMenu.class);
	}

	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Starts the screen that the given one asked for, as Android would. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent);
	}

	/** Pauses and resumes a screen, as coming back to it does. */
	protected void comeBackTo(Activity activity) {
		controllers.get(activity).pause().resume();
	}

	/** Ends a screen as Android does once it has finished or is left for good. */
	protected void close(Activity activity) {
		controllers.get(activity).pause().stop().destroy();
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog shown", dialog);
		return shadowOf(dialog).getMessage().toString();
	}

	/** Links the device with a project key through DeviceLink, and returns what it answers. */
	protected String link(MainMenu menu, String key) throws InterruptedException {
		menu.goLinkMyDevice(null);
		DeviceLink link = next(menu, DeviceLink.class);
		((EditText) link.findViewById(R.id.editTextKey)).setText(key);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		link.checkLink(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return latestMessage();
	}

	/** Opens Manage Device, then Data Sync. */
	protected DeviceSync openSync(MainMenu menu) {
		menu.goManageDevice(null);
		DeviceManage manage = next(menu, DeviceManage.class);
		manage.openSync(null);
		return next(manage, DeviceSync.class);
	}

	/** Waits for a sync to end (the second back button shows) and returns its log. */
	protected String awaitSync(DeviceSync sync) throws InterruptedException {
		waitFor(() -> sync.findViewById(R.id.llBack2).getVisibility() == android.view.View.VISIBLE);
		return text(sync, R.id.tvLinkMyDevice);
	}

	/** Links the device to both projects and runs a data sync, as a user does before field work. */
	protected MainMenu linkedAndSynced() throws InterruptedException {
		MainMenu menu = openMainMenu();
		link(menu, "WATER-1");
		link(menu, "FIELDS-2");
		DeviceSync sync = openSync(menu);
		sync.startSync(null);
		String log = awaitSync(sync);
		assertTrue(log, log.endsWith("Sync Completed"));
		return menu;
	}
}
