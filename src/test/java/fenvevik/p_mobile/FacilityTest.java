/*
 * Drives the facility screens end to end on a linked and synced device. It covers the project's
 * facility list, adding a facility with a GPS-captured shape, checking in within a facility's
 * radius, and editing attributes. Location and compass input come from Robolectric shadows: fix
 * advances the clock and injects a GPS fix, headingNorth sends one accelerometer and one magnetic
 * reading, and checkIn registers both sensors before the check-in screen starts. Helpers follow
 * the path a user takes, each time launching the intent the previous screen started, and results
 * between screens are handed over with receiveResult.
 */
package fenvevik.p_mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacilityTest extends AppTestSupport {

	/** A GPS fix, a few seconds after the last one. */
	private static void fix(double lon, double lat) {
		// Advancing looper time moves SystemClock on by three seconds, so each fix carries a later
		// elapsed-realtime stamp than the one before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		// Idling delivers the simulated fix to listeners registered on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Taps the positive button of the newest dialog, then idles so that whatever the button
		// posts runs before the next assert.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a project's facility list from MainMenu's list, by its row. */
	private FacilityList openProject(MainMenu menu, int row) {
		// Pauses and resumes MainMenu, as coming back to it does, before its project list is
		// clicked.
		comeBackTo(menu);
		ListView projects = (ListView) menu.findViewById(R.id.lvProjects);
		// performItemClick needs a row view, so one is built from the adapter for that position.
		projects.performItemClick(projects.getAdapter().getView(row, null, projects), row, row);
		return next(menu, FacilityList.class);
	}

	private FacilityAdd openAdd(FacilityList list) {
		list.doAdd(null);
		return next(list, FacilityAdd.class);
	}

	private FacilityAddPosition openPosition(FacilityAdd add) {
		add.doPositionSet(null);
		return next(add, FacilityAddPosition.class);
	}

	private static String row(LinearLayout layout, int index) {
		// Rows in the points and attribute layouts are plain TextViews, read by their child index.
		return ((TextView) layout.getChildAt(index)).getText().toString();
	}

	@Test
	public void aProjectOpensItsFacilitiesAndATapOpensTheCheckIn() throws Exception {
		FacilityList list = openProject(linkedAndSynced(), 1);
		ListView facilities = (ListView) list.findViewById(R.id.lvFacilities);
		// The project at row 1 has two synced facilities and none added on the device yet.
		assertEquals(2, facilities.getCount());
		assertEquals("Borehole One (BH-001)", facilities.getItemAtPosition(0));

		// Row 1 is the second facility by name, and its ids from listItems travel as intent
		// extras.
		facilities.performItemClick(null, 1, 1);
		Intent checkIn = shadowOf(list).getNextStartedActivity();
		assertEquals(FacilityLocation.class.getName(), checkIn.getComponent().getClassName());
		assertEquals("1", checkIn.getStringExtra("offline_project_id"));
		assertEquals("1001", checkIn.getStringExtra("project_source_id"));
		assertEquals("10", checkIn.getStringExtra("project_id"));
		assertEquals("101", checkIn.getStringExtra("source_id"));
	}

	@Test
	public void aFacilityIsAddedWithACapturedPolygonAndListed() throws Exception {
		FacilityList list = openProject(linkedAndSynced(), 1);
		FacilityAdd add = openAdd(list);
		// the only placeable type and scheme are chosen by themselves
		assertEquals("Reservoir (Polygon)", ((Spinner) add.findViewById(R.id.spinnerSourceType)).getSelectedItem());
		assertEquals("North Scheme", ((Spinner) add.findViewById(R.id.spinnerProject)).getSelectedItem());
		add.doAdd(null);
		// The GPS lock is checked before the form, so the first tap reports only that.
		assertEquals("Please wait for GPS lock first", latestMessage());
		fix(28.2, -25.75);
		add.doAdd(null);
		// Once a fix exists, every missing field is listed, each followed by a newline.
		assertEquals("Please enter facility name\nPlease set position\n", latestMessage());

		FacilityAddPosition position = openPosition(add);
		assertEquals("Polygon", text(position, R.id.tvType2));
		// anticlockwise, seen with east to the right and north up
		fix(28.2, -25.75);
		position.doPointSet(null);
		fix(28.201, -25.75);
		position.doPointSet(null);
		position.doSave(null);
		// Two points fail the polygon's three-point minimum, so saving is refused.
		assertEquals("Please select three points or more before saving", latestMessage());
		fix(28.201, -25.749);
		position.doPointSet(null);
		// The three units agree: 5568.257 m2 divided by 10000 gives 0.557 ha, and divided by about
		// 4046.86 gives 1.376 ac.
		assertEquals("5568.257 m2 (est), 0.557 ha, 1.376 ac", text(position, R.id.tvArea2));
		position.doSave(null);
		assertEquals(Activity.RESULT_OK, shadowOf(position).getResultCode());
		// Captured anticlockwise, the points come back last one first: the third fix leads and the
		// first fix ends the string.
		assertEquals("28.201;-25.749;28.201;-25.75;28.2;-25.75", shadowOf(position).getResultIntent().getStringExtra("current"));
		// Hands the position screen's result to FacilityAdd as the framework would on return.
		shadowOf(add).receiveResult(new Intent(add, FacilityAddPosition.class), Activity.RESULT_OK, shadowOf(position).getResultIntent());

		((EditText) add.findViewById(R.id.editFacilityName)).setText("Reservoir Two");
		((EditText) add.findViewById(R.id.editFacilityUID)).setText("RS-002");
		add.doAdd(null);
		assertTrue(add.isFinishing());
		DeviceDatabase db = DeviceDatabase.getInstance();
		assertEquals("28.201;-25.749;28.201;-25.75;28.2;-25.75", db.getcell("SELECT position FROM offline_project_source WHERE project_source_uid = 'RS-002'"));
		assertEquals("0", db.getcell("SELECT offline_project_source_sync FROM offline_project_source"));
		// A facility added on the device gets its own table_id as its project_source_id.
		assertEquals(db.getcell("SELECT table_id FROM offline_project_source"), db.getcell("SELECT project_source_id FROM offline_project_source"));

		// The list refetches only because this result is OK and names new_facility; the new
		// facility then sorts last of three.
		shadowOf(list).receiveResult(new Intent(list, FacilityAdd.class), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		ListView facilities = (ListView) list.findViewById(R.id.lvFacilities);
		assertEquals(3, facilities.getCount());
		assertEquals("Reservoir Two (RS-002)", facilities.getItemAtPosition(2));

		// the new facility is checked in and its attributes completed like a synced one
		facilities.performItemClick(null, 2, 2);
		FacilityLocation location = checkIn(list);
		headingNorth();
		fix(28.2, -25.75);
		// The fix sits on one of the polygon's captured points, hence 0 Meters.
		waitFor(() -> text(location, R.id.tvHeading).equals("0 Meters to closest point"));
		location.doLocationSet(null);
		location.doCheck(null);
		FacilityAttributes screen = next(location, FacilityAttributes.class);
		// Depth is required, so it is filled in before completion is tried.
		type(edit(screen, "Depth (m) * "), "7");
		Button completed = (Button) screen.findViewById(R.id.btnCompleted);
		screen.doCompleteChange(completed);
		assertEquals("Cancel Completed", completed.getText().toString());
		String id = db.getcell("SELECT project_source_id FROM offline_project_source");
		// Check-in and completion rows use the device-assigned id, just as a synced facility would
		// use its server id.
		assertEquals("1", db.getcell("SELECT count(*) FROM project_source_location_checked WHERE project_source_id = ?", id));
		assertEquals("1", db.getcell("SELECT complete_yn FROM project_source_completed WHERE project_source_id = ?", id));
	}

	@Test
	public void anItemTypeWhoseNameHoldsAnothersIsTheOneTaken() throws Exception {
		MainMenu menu = linkedAndSynced();
		// A second placeable type whose name contains "Reservoir"; choosing it must give Point,
		// not the Polygon of the first type.
		DeviceDatabase.getInstance().put("INSERT INTO offline_project_source_setting (offline_project_id,source_id,source_name,source_multi_yn,source_placeable) VALUES (1,102,'Old Reservoir',0,1)");
		FacilityAdd add = openAdd(openProject(menu, 1));
		Spinner types = (Spinner) add.findViewById(R.id.spinnerSourceType);
		assertEquals("Old Reservoir (Point)", types.getItemAtPosition(1));
		types.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Point", text(openPosition(add), R.id.tvType2));
	}

	@Test
	public void gpsStartsOnceLocationIsGrantedInThePrompt() throws Exception {
		MainMenu menu = linkedAndSynced();
		Application app = RuntimeEnvironment.getApplication();
		String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		// Denied before the screens open, so neither can start GPS on create.
		shadowOf(app).denyPermissions(location);
		FacilityAdd add = openAdd(openProject(menu, 1));
		FacilityAddPosition position = openPosition(add);

		shadowOf(app).grantPermissions(location);
		int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
		// Each screen handles its own grant for request code 1, so both get the callback.
		add.onRequestPermissionsResult(1, location, granted);
		position.onRequestPermissionsResult(1, location, granted);
		fix(28.2, -25.75);
		position.doPointSet(null);
		// current holds the lon;lat pairs of the part being captured.
		assertEquals("28.2;-25.75", position.current);
		add.doAdd(null);
		// The point was captured but never saved back to FacilityAdd, so its form still lacks a
		// position.
		assertEquals("Please enter facility name\nPlease set position\n", latestMessage());
	}

	private static int gpsListeners() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		return shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size();
	}

	@Test
	public void eachScreenHoldsOneGpsListenerWhileOpenAndNoneOnceClosed() throws Exception {
		MainMenu menu = linkedAndSynced();
		FacilityAdd add = openAdd(openProject(menu, 1));
		FacilityAddPosition position = openPosition(add);
		// One GPS request each for FacilityAdd and FacilityAddPosition.
		assertEquals(2, gpsListeners());
		position.goBack(null);
		// Back asks for confirmation, and only the positive answer lets the screen leave.
		confirm();
		close(position);
		add.goBack(null);
		close(add);
		assertEquals(0, gpsListeners());

		FacilityLocation location = openCheckIn(menu, 1, 1);
		location.doCheck(null);
		// The check-in screen is closed before the attributes screen starts, so the single
		// listener left is the attributes screen's.
		close(location);
		FacilityAttributes attributes = next(location, FacilityAttributes.class);
		assertEquals(1, gpsListeners());
		close(attributes);
		assertEquals(0, gpsListeners());
	}

	@Test
	public void multiPolygonPartsAreMovedOnClearedAndCancelled() throws Exception {
		// Project row 0 uses a multi-polygon type, which shows the next-part button and the total
		// area.
		FacilityAddPosition position = openPosition(openAdd(openProject(linkedAndSynced(), 0)));
		assertEquals("Multi Polygon", text(position, R.id.tvType2));
		assertEquals(View.VISIBLE, position.findViewById(R.id.btnNextPart).getVisibility());
		assertEquals(View.VISIBLE, position.findViewById(R.id.tvTotalArea2).getVisibility());

		position.doPointSet(null);
		assertEquals("Please wait for GPS lock first", latestMessage());
		fix(30.0, -26.0);
		position.doPointSet(null);
		position.doNextPart(null);
		confirm();
		// After the confirmation, a part with one point is refused.
		assertEquals("Please select more then two points before selecting next part.", latestMessage());
		fix(30.01, -26.0);
		position.doPointSet(null);
		fix(30.01, -26.01);
		position.doPointSet(null);
		position.doNextPart(null);
		confirm();
		// Next part moves the three points of current into position and leaves current empty.
		assertEquals("30.0;-26.0;30.01;-26.0;30.01;-26.01", position.position);
		assertEquals("", position.current);

		fix(30.02, -26.0);
		position.doPointSet(null);
		// Only the square-metre and hectare figures are checked.
		assertTrue(text(position, R.id.tvTotalArea2).startsWith("555648.488 m2 (est), 55.565 ha"));
		position.doClearPoint(null);
		confirm();
		// Clear point removes the only point of the new part.
		assertEquals("", position.current);
		position.doClearAll(null);
		confirm();
		// Clear all also empties the parts already finished.
		assertEquals("", position.position);

		position.goBack(null);
		// Back does not finish the screen until the confirmation is accepted.
		assertFalse(position.isFinishing());
		confirm();
		assertTrue(position.isFinishing());
	}

	@Test
	public void verticesListEachPartShowTheAreaAndDrawTheCanvasWithALog() throws Exception {
		FacilityAdd add = openAdd(openProject(linkedAndSynced(), 1));
		FacilityAddPosition position = openPosition(add);
		fix(28.2, -25.75);
		position.doPointSet(null);
		fix(28.201, -25.749);
		position.doPointSet(null);
		fix(28.201, -25.75);
		position.doPointSet(null);
		position.doSave(null);
		shadowOf(add).receiveResult(new Intent(add, FacilityAddPosition.class), Activity.RESULT_OK, shadowOf(position).getResultIntent());

		add.doShowVertices(null);
		FacilityAddVertices vertices = next(add, FacilityAddVertices.class);
		LinearLayout points = (LinearLayout) vertices.findViewById(R.id.linearlayout);
		// One part heading plus a Long row and a Lat row per point gives 1 + 3×2 = 7 children.
		assertEquals(7, points.getChildCount());
		assertEquals("Part 1", row(points, 0));
		assertEquals("Long 1: 28.2", row(points, 1));
		assertEquals("Lat 3: -25.75", row(points, 6));
		assertEquals("5568.257 m2 (est), 0.557 ha, 1.376 ac", text(vertices, R.id.tvTotalArea2));

		vertices.goViewMode(null);
		assertEquals("View Item Points", text(vertices, R.id.tvViewMode));
		assertEquals(View.VISIBLE, vertices.findViewById(R.id.ivCanvas).getVisibility());
		// Switching to view mode writes exactly one .pos log file under the external storage
		// folder.
		File[] logs = new File(Environment.getExternalStorageDirectory(), ".psystems/logs").listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().endsWith(".pos"));
		vertices.goViewMode(null);
		// A second tap returns to the scrolling points list.
		assertEquals(View.VISIBLE, vertices.findViewById(R.id.svPoints).getVisibility());
	}

	private FacilityLocation openCheckIn(MainMenu menu, int project, int facility) {
		FacilityList list = openProject(menu, project);
		((ListView) list.findViewById(R.id.lvFacilities)).performItemClick(null, facility, facility);
		return checkIn(list);
	}

	/** Opens the check-in screen that the list started, on a device with a compass. */
	private FacilityLocation checkIn(FacilityList list) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are registered before the screen starts, so the screen can find them when
		// it looks them up.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		return next(list, FacilityLocation.class);
	}

	private static void headingNorth() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// One reading from each sensor; tests send these before a fix and then wait for the
		// heading text to change.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.8f}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {0, 20, -40}).build());
	}

	@Test
	public void checkInInsideTheRadiusIsSavedAndTheOtherButtonsOpenMapsAndAttributes() throws Exception {
		MainMenu menu = linkedAndSynced();
		FacilityLocation location = openCheckIn(menu, 1, 1);
		// The radius and the note both come from the synced facility data.
		assertEquals("Required to be 500 Meters from facility\nCheck in at the reservoir gate", text(location, R.id.tvDescription));
		Button setLocation = (Button) location.findViewById(R.id.btnSetLocation);
		// Set location stays off until a fix falls within the radius.
		assertFalse(setLocation.isEnabled());

		headingNorth();
		fix(28.2010, -25.7520);
		waitFor(() -> text(location, R.id.tvHeading).endsWith("to closest point"));
		// 111 m is inside the 500 m radius, so the button turns on.
		assertEquals("111 Meters to closest point", text(location, R.id.tvHeading));
		assertTrue(setLocation.isEnabled());
		location.doLocationSet(null);
		assertEquals("-25.752", DeviceDatabase.getInstance().getcell("SELECT location_lat FROM project_source_location_checked WHERE project_source_id = 1001 AND device_synced = 0"));

		location.doNavigate(null);
		Intent navigate = shadowOf(location).getNextStartedActivity();
		// The geo query gives latitude first, then longitude, each to four decimals, followed by
		// the facility name in parentheses.
		assertEquals("geo:0,0?q=-25.7500,28.2000( Reservoir One )", navigate.getData().toString());

		assertEquals(View.VISIBLE, location.findViewById(R.id.btnMaps).getVisibility());
		location.doMapsSelect(null);
		Dialog maps = ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) maps.findViewById(R.id.spinner);
		// The maps spinner has two entries, and position 1 opens the facility's png.
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		maps.findViewById(R.id.btn_save).performClick();
		Intent view = shadowOf(location).getNextStartedActivity();
		assertTrue(view.getData().toString().endsWith("/.psystems/data/maps/rs001.png"));
		assertEquals("image/*", view.getType());

		location.doCheck(null);
		Intent attributes = shadowOf(location).getNextStartedActivity();
		assertEquals(FacilityAttributes.class.getName(), attributes.getComponent().getClassName());
		assertEquals("1001", attributes.getStringExtra("project_source_id"));
	}

	@Test
	public void navigateOpensNothingForAFacilityWithoutAPosition() throws Exception {
		MainMenu menu = linkedAndSynced();
		// An empty position leaves navigate with nothing to open.
		DeviceDatabase.getInstance().put("UPDATE project_source SET position = '' WHERE project_source_id = 1001");
		FacilityLocation location = openCheckIn(menu, 1, 1);
		location.doNavigate(null);
		assertNull(shadowOf(location).getNextStartedActivity());
	}

	@Test
	public void checkInOutsideTheRadiusIsRefused() throws Exception {
		FacilityLocation location = openCheckIn(linkedAndSynced(), 1, 1);
		headingNorth();
		fix(28.2010, -25.7600);
		waitFor(() -> text(location, R.id.tvHeading).endsWith("to closest point"));
		// Beyond the 500 m radius the distance is shown in kilometres, and the button stays off.
		assertEquals("1 Kilometers to closest point", text(location, R.id.tvHeading));
		assertFalse(location.findViewById(R.id.btnSetLocation).isEnabled());
	}

	@Test
	public void checkInWithAKilometreRadiusAllowsAFixAKilometreAway() throws Exception {
		FacilityLocation location = openCheckIn(linkedAndSynced(), 0, 0);
		assertEquals(View.VISIBLE, location.findViewById(R.id.btnMaps).getVisibility());
		headingNorth();
		fix(30.0, -25.99);
		waitFor(() -> text(location, R.id.tvHeading).endsWith("to closest point"));
		assertEquals("1 Kilometers to closest point", text(location, R.id.tvHeading));
		// The same kilometre distance is accepted here, because this facility's radius is a
		// kilometre.
		assertTrue(location.findViewById(R.id.btnSetLocation).isEnabled());
	}

	private FacilityAttributes openAttributes(MainMenu menu) throws Exception {
		FacilityLocation location = openCheckIn(menu, 1, 1);
		location.doCheck(null);
		return next(location, FacilityAttributes.class);
	}

	/** Taps the value row that follows the attribute's caption, and returns the edit dialog. */
	private static Dialog edit(FacilityAttributes screen, String caption) {
		valueOf(screen, caption).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static void type(Dialog dialog, String value) {
		((EditText) dialog.findViewById(R.id.editText)).setText(value);
		dialog.findViewById(R.id.btn_save).performClick();
	}

	private static TextView valueOf(FacilityAttributes screen, String caption) {
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.linearlayout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i) instanceof TextView && ((TextView) rows.getChildAt(i)).getText().toString().equals(caption)) {
				// The value row is the child right after its caption.
				return (TextView) rows.getChildAt(i + 1);
			}
		}
		throw new AssertionError("no row " + caption);
	}

	@Test
	public void attributesAreEditedThenTheFacilityIsCompleted() throws Exception {
		FacilityAttributes screen = openAttributes(linkedAndSynced());
		// There are ten attributes or fewer, so there is no Next page.
		assertEquals(View.GONE, screen.findViewById(R.id.btnNext).getVisibility());
		TextView depth = valueOf(screen, "Depth (m) * ");
		assertEquals("N/A", depth.getText().toString());
		// A required attribute without a value shows N/A in red.
		assertEquals(Color.rgb(255, 0, 0), depth.getCurrentTextColor());
		assertEquals("Municipality", valueOf(screen, "Owner").getText().toString());

		Button completed = (Button) screen.findViewById(R.id.btnCompleted);
		screen.doCompleteChange(completed);
		// Completion is refused while a required value is N/A, and the button keeps its label.
		assertEquals("One or more required attribute(s) need to be completed first.", latestMessage());
		assertEquals("Completed", completed.getText().toString());

		Dialog text = edit(screen, "Owner");
		// Text edit dialogs show the attribute's note.
		assertEquals(View.VISIBLE, text.findViewById(R.id.txt_note).getVisibility());
		type(text, "Water Board");
		type(edit(screen, "Depth (m) * "), "12.5");
		assertEquals("12.5", depth.getText().toString());
		Dialog dropdown = edit(screen, "Condition");
		Spinner options = (Spinner) dropdown.findViewById(R.id.spinner);
		assertEquals("Good", options.getSelectedItem());
		options.setSelection(1);
		dropdown.findViewById(R.id.btn_save).performClick();
		assertEquals("Fair", valueOf(screen, "Condition").getText().toString());

		// instance rows carry their labels
		TextView morning = valueOf(screen, "Level (%)");
		// Multi-instance attributes get one row per instance, each prefixed with its label.
		assertEquals("Morning : 80", morning.getText().toString());
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.linearlayout);
		TextView evening = (TextView) rows.getChildAt(rows.indexOfChild(morning) + 1);
		assertEquals("Evening : N/A", evening.getText().toString());
		evening.performClick();
		type(ShadowDialog.getLatestDialog(), "75");
		assertEquals("Evening : 75", evening.getText().toString());

		DeviceDatabase db = DeviceDatabase.getInstance();
		assertEquals("Water Board", db.getcell("SELECT project_source_attribute_value FROM offline_attribute_value WHERE source_attribute_id = 501"));
		assertEquals("75", db.getcell("SELECT project_source_attribute_value FROM offline_attribute_value WHERE source_attribute_id = 505 AND instance = 2"));
		// Four unsynced rows: Owner, Depth, Condition and the Evening level.
		assertEquals("4", db.getcell("SELECT count(*) FROM offline_attribute_value WHERE offline_attribute_sync = 0 AND project_source_id = 1001"));

		screen.doCompleteChange(completed);
		assertEquals("Cancel Completed", completed.getText().toString());
		assertEquals("1", db.getcell("SELECT complete_yn FROM project_source_completed WHERE project_source_id = 1001 AND complete_synced = 0"));
		screen.doCompleteChange(completed);
		assertEquals("Completed", completed.getText().toString());
		// A second tap turns completion back off, storing complete_yn 0.
		assertEquals("0", db.getcell("SELECT complete_yn FROM project_source_completed WHERE project_source_id = 1001"));
		screen.goBack(null);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void fileAttributesTakeACameraPhotoAndOpenIt() throws Exception {
		FacilityAttributes screen = openAttributes(linkedAndSynced());
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.linearlayout);
		LinearLayout photoRow = null;
		for (int i = 0; i < rows.getChildCount(); i++) {
			// The first nested LinearLayout is the file attribute's row: a label, then Set, then
			// Open.
			if (photoRow == null && rows.getChildAt(i) instanceof LinearLayout) {
				photoRow = (LinearLayout) rows.getChildAt(i);
			}
		}
		assertNotNull(photoRow);
		Button set = (Button) photoRow.getChildAt(1);
		Button open = (Button) photoRow.getChildAt(2);
		assertEquals("Instance 1: ", ((TextView) photoRow.getChildAt(0)).getText().toString());
		open.performClick();
		// Open before any file exists shows a message instead of starting a viewer.
		assertEquals("File does not exist. Please ensure all files are synced.", latestMessage());

		set.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_browse).performClick();
		Intent browse = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, browse.getAction());
		dialog.findViewById(R.id.btn_photo).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result is delivered before save, so the dialog has a photo path to store.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
		dialog.findViewById(R.id.btn_save).performClick();

		String photo = DeviceDatabase.getInstance().getcell("SELECT project_source_attribute_value FROM offline_attribute_value WHERE source_attribute_id = 504");
		assertTrue(photo, photo.contains("/.psystems/data/camera/photo_"));
		open.performClick();
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertTrue(viewer.getData().toString().endsWith(new File(photo).getName()));
	}

	@Test
	public void numberValuesAreCheckedAndHeldToTheRangeRule() throws Exception {
		FacilityAttributes screen = openAttributes(linkedAndSynced());
		TextView depth = valueOf(screen, "Depth (m) * ");
		String rule = "Please make sure the value fulfill the following requirements.\n\n"
				+ "Value Greater Than Equals To 0\nValue Less Than Equals To 500\n";

		type(edit(screen, "Depth (m) * "), "500.5");
		assertEquals(rule, latestMessage());
		type(edit(screen, "Depth (m) * "), "-1");
		assertEquals(rule, latestMessage());
		type(edit(screen, "Depth (m) * "), "deep");
		// Non-numeric input gets a different message, and nothing is stored.
		assertEquals("Invalid value range", latestMessage());
		assertEquals("N/A", depth.getText().toString());
		type(edit(screen, "Depth (m) * "), "500");
		// 500 is accepted, so the upper bound is inclusive.
		assertEquals("500", depth.getText().toString());

		// a number without a rule still has to be a number
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.linearlayout);
		TextView evening = (TextView) rows.getChildAt(rows.indexOfChild(valueOf(screen, "Level (%)")) + 1);
		evening.performClick();
		type(ShadowDialog.getLatestDialog(), "half");
		assertEquals("Invalid value format (N)", latestMessage());
		// Only the accepted 500 was stored; every refused value added no row.
		assertEquals("1", DeviceDatabase.getInstance().getcell("SELECT count(*) FROM offline_attribute_value"));
	}

	@Test
	public void attributesComeInPagesOfTen() throws Exception {
		MainMenu menu = linkedAndSynced();
		for (int i = 1; i <= 8; i++) {
			// Eight extra text attributes in category 2, ordered 11 to 18, push the list past ten
			// so that a second page exists.
			DeviceDatabase.getInstance().put("INSERT INTO source_attribute (source_attribute_id,source_attribute_name,source_attribute_type,source_attribute_unit,source_attribute_note,source_attribute_category_id,project_id,source_id,source_attribute_multi,source_attribute_order,attribute_category_id,offline_project_id) VALUES (?,?,'T','','',2,10,101,0,?,0,1)",
					"70" + i, "Extra " + i, String.valueOf(10 + i));
		}
		FacilityAttributes screen = openAttributes(menu);
		assertEquals(View.GONE, screen.findViewById(R.id.btnPrev).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnNext).getVisibility());

		screen.goNext(null);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnPrev).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btnNext).getVisibility());
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.linearlayout);
		assertEquals("General", row(rows, 0));
		assertEquals("Details", row(rows, 1));
		// The second page starts with its category headings, then holds the last extra attribute.
		assertEquals("Extra 8", row(rows, 2));

		screen.goPrev(null);
		// A second goPrev while already on the first page leaves it there.
		screen.goPrev(null);
		assertEquals(View.GONE, screen.findViewById(R.id.btnPrev).getVisibility());
		assertEquals("Owner", row(rows, 2));
	}
}
