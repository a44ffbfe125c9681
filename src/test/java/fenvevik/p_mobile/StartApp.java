package fenvevik.p_mobile;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host, so this launches the launcher screen, MainSplash, with
 * app_domain at 127.0.0.1, taps the splash and prints what MainMenu shows.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(MainSplash.PREFS_NAME, 0);
		prefs.edit().putString("app_domain", "127.0.0.1").commit();
		AppInfo.getInstance().setPreference(prefs);

		MainSplash splash = Robolectric.buildActivity(MainSplash.class).setup().get();
		splash.findViewById(R.id.ivSplashImage).performClick();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, shadowOf(splash).getNextStartedActivity()).setup().get();

		ListView projects = (ListView) menu.findViewById(R.id.lvProjects);
		System.out.println("MainMenu: " + projects.getCount() + " project(s)");
		for (int i = 0; i < projects.getCount(); i++) {
			System.out.println("  " + projects.getItemAtPosition(i));
		}
		System.out.println("Notices banner: " + (menu.findViewById(R.id.llNotices).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}
}
