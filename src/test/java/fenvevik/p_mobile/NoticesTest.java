/*
 * Robolectric tests of the notice screens. Each test starts from linkedAndSynced(), which the
 * assertions show leaves five notice rows with ids 1, 2, 3, 4 and 11. The helpers open the list
 * through MainMenu.goNotices, tap a row whose view id is the notice id to reach DeviceNoticeView,
 * and save a reply by filling txtReply before calling goSave. The tests check list order and state
 * icons, reply checks and storage, the attribute dropdown and position capture flows, which blocks
 * each notice type shows, and hiding a notice after a reply. The tests read and change rows
 * directly in the shared DeviceDatabase instance between screen steps.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NoticesTest extends AppTestSupport {

	private DeviceNotices openNotices(MainMenu menu) {
		menu.goNotices(null);
		return next(menu, DeviceNotices.class);
	}

	/** Taps the notice in the list, as the user does. */
	private DeviceNoticeView openNotice(MainMenu menu, int noticeId) {
		DeviceNotices notices = openNotices(menu);
		// Row views take the notice id as their view id, as the order check in the first test
		// asserts, so findViewById(noticeId) finds the row to click.
		notices.findViewById(noticeId).performClick();
		return next(notices, DeviceNoticeView.class);
	}

	private static void reply(DeviceNoticeView view, String text) {
		((EditText) view.findViewById(R.id.txtReply)).setText(text);
		// The text is set before goSave so the save reads it; a blank text makes goSave show a
		// message instead of finishing the screen.
		view.goSave(null);
	}

	@Test
	public void noticeListShowsEachStateIconAndStampsViewed() throws Exception {
		MainMenu menu = linkedAndSynced();
		DeviceDatabase db = DeviceDatabase.getInstance();
		// Notices 2 and 3 get a read stamp and notice 3 also gets a reply, so the five rows cover
		// three states: unread (1, 4, 11), read (2), and read with a reply (3).
		db.put("UPDATE offline_device_notice SET offline_device_notice_read = '2026-02-01 09:00:00' WHERE offline_device_notice_id IN (2, 3)");
		db.put("UPDATE offline_device_notice SET offline_device_notice_reply_content = 'Done' WHERE offline_device_notice_id = 3");

		LinearLayout list = (LinearLayout) openNotices(menu).findViewById(R.id.llNotices);

		assertEquals(5, list.getChildCount());
		// Rows come newest id first, 11 down to 1. The icon is unread until a read stamp is set
		// and completed once a reply exists; for example, id 3, read with reply 'Done', maps to
		// message_completed.
		int[] order = {11, 4, 3, 2, 1};
		int[] icons = {R.drawable.message_unread_v1_1, R.drawable.message_unread_v1_1, R.drawable.message_completed_v1_1,
				R.drawable.message_read_v1_1, R.drawable.message_unread_v1_1};
		for (int i = 0; i < order.length; i++) {
			LinearLayout row = (LinearLayout) list.getChildAt(i);
			assertEquals(order[i], row.getId());
			// Robolectric's drawable shadow records the resource id the icon was created from, so
			// the check compares resources rather than bitmaps.
			assertEquals(icons[i], shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId());
		}
		// Opening the list stamps each notice as viewed, so afterwards no row still holds that
		// timestamp.
		assertEquals("0", db.getcell("SELECT count(*) FROM offline_device_notice WHERE offline_device_notice_viewed = '0000-00-00 00:00:00'"));
	}

	@Test
	public void replyNeedsTextThenIsStoredAndSentByTheAutoSync() throws Exception {
		MainMenu menu = linkedAndSynced();
		DeviceNoticeView view = openNotice(menu, 1);
		assertEquals("General Notice", text(view, R.id.tvHeader));
		// Notice 1 is a general notice with no facility, so the subject block stays gone.
		assertEquals(View.GONE, view.findViewById(R.id.llSubjectInfo).getVisibility());

		// A reply of only spaces counts as empty: the message appears and the screen stays open.
		reply(view, "  ");
		assertEquals("Please enter notification reply first.", latestMessage());
		// Colons and the pipe character are kept unchanged, as the database and server checks
		// below show.
		reply(view, "Will do: tomorrow | km 12 to km 16");
		assertEquals(true, view.isFinishing());

		DeviceDatabase db = DeviceDatabase.getInstance();
		assertEquals("Will do: tomorrow | km 12 to km 16", db.getcell("SELECT offline_device_notice_reply_content FROM offline_device_notice WHERE offline_device_notice_id = 1"));
		// The reply is already in the local row before any sync runs; the background sync and a
		// fresh MainMenu send it, and waitFor polls until the server shows it.
		runBackgroundSync();
		openMainMenu();
		// The server keys notice state by the device UID and the notice id joined with '|', e.g.
		// '<uid>|1'.
		String key = db.getDeviceUID() + "|1";
		waitFor(() -> server.noticeStates.get(key).containsKey("reply"));
		assertEquals("Will do: tomorrow | km 12 to km 16", server.noticeStates.get(key).get("content"));
		// After the upload, the row's reply_sync flag reads '1'.
		assertEquals("1", db.getcell("SELECT offline_device_notice_reply_sync FROM offline_device_notice WHERE offline_device_notice_id = 1"));
	}

	@Test
	public void facilityAttributeNoticeTakesTheNewValueFromTheDropdownDialog() throws Exception {
		MainMenu menu = linkedAndSynced();
		DeviceNoticeView view = openNotice(menu, 2);

		assertEquals("Reservoir One", text(view, R.id.tvFacilName));
		assertEquals("RS-001", text(view, R.id.tvFacilUid));
		assertEquals("Condition", text(view, R.id.tvAttribute));
		assertEquals("Good", text(view, R.id.tvValue));
		assertEquals(View.GONE, view.findViewById(R.id.llPositionHeader).getVisibility());

		// The dropdown dialog opens with the spinner on the current value, Good. Picking position
		// 2 gives Poor, which Save copies into tvNewValue.
		view.doAttributeSelect(view.findViewById(R.id.tvNewValue));
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
		assertEquals("Good", spinner.getSelectedItem());
		spinner.setSelection(2);
		dialog.findViewById(R.id.btn_save).performClick();
		assertEquals("Poor", text(view, R.id.tvNewValue));

		reply(view, "Checked");
		// Saving the reply also stores the chosen attribute value in reply_value.
		assertEquals("Poor", DeviceDatabase.getInstance().getcell("SELECT offline_device_notice_reply_value FROM offline_device_notice WHERE offline_device_notice_id = 2"));
	}

	@Test
	public void facilityLocationNoticeTakesANewPositionAndShowsIt() throws Exception {
		MainMenu menu = linkedAndSynced();
		DeviceNoticeView view = openNotice(menu, 3);
		assertEquals("Reservoir One", text(view, R.id.tvFacilName));
		assertEquals(View.VISIBLE, view.findViewById(R.id.llPositionHeader).getVisibility());
		// A location notice shows the position block and hides the attribute block, the reverse of
		// notice 2.
		assertEquals(View.GONE, view.findViewById(R.id.llAtributeHeader).getVisibility());

		view.doPositionSelect(null);
		// doPositionSelect starts FacilityAddPosition for a result with multi_yn set to 3; the
		// test answers that request itself instead of running the capture screen.
		Intent capture = shadowOf(view).getNextStartedActivityForResult().intent;
		assertEquals(FacilityAddPosition.class.getName(), capture.getComponent().getClassName());
		assertEquals(3, capture.getIntExtra("multi_yn", 0));
		// The result carries an empty position and a current string of three long;lat pairs, all
		// joined by ';'.
		Intent result = new Intent().putExtra("position", "").putExtra("current", "28.2;-25.75;28.21;-25.75;28.21;-25.76");
		shadowOf(view).receiveResult(capture, Activity.RESULT_OK, result);

		view.doViewPosition(null);
		// doViewPosition lists the captured points: a 'Part 1' header at index 0, then a long line
		// and a lat line per point, so the third long, 28.21, is child 5.
		FacilityAddVertices vertices = next(view, FacilityAddVertices.class);
		LinearLayout points = (LinearLayout) vertices.findViewById(R.id.linearlayout);
		assertEquals("Part 1", ((TextView) points.getChildAt(0)).getText().toString());
		assertEquals("Long 3: 28.21", ((TextView) points.getChildAt(5)).getText().toString());
		reply(view, "Outline captured");
		// reply_value takes the current string from the capture result, not the empty position
		// extra.
		assertEquals("28.2;-25.75;28.21;-25.75;28.21;-25.76", DeviceDatabase.getInstance().getcell("SELECT offline_device_notice_reply_value FROM offline_device_notice WHERE offline_device_notice_id = 3"));
	}

	@Test
	public void locationCheckNoticeShowsTheFacilityOnly() throws Exception {
		// Notice 4 names a facility but has no attribute or position, so of the three blocks
		// checked, just the subject block shows.
		DeviceNoticeView view = openNotice(linkedAndSynced(), 4);
		assertEquals("Borehole One", text(view, R.id.tvFacilName));
		assertEquals(View.VISIBLE, view.findViewById(R.id.llSubjectInfo).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.llAtributeHeader).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.llPositionHeader).getVisibility());
	}

	@Test
	public void hideIsOfferedAfterAReplyAndTakesTheNoticeOffTheListAndBanner() throws Exception {
		MainMenu menu = linkedAndSynced();
		DeviceNoticeView first = openNotice(menu, 11);
		// The hide option stays gone until the notice has a reply.
		assertEquals(View.GONE, first.findViewById(R.id.llHideNotice).getVisibility());
		reply(first, "Sent");

		// Opening notice 11 a second time picks up the saved reply, so the hide row now shows.
		DeviceNoticeView again = openNotice(menu, 11);
		assertEquals(View.VISIBLE, again.findViewById(R.id.llHideNotice).getVisibility());
		again.doNoticeHide(null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the confirm button before the finishing
		// check.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(true, again.isFinishing());
		// Four rows remain in the list and four rows in the table have reply_hide 0, so the hidden
		// notice drops out of both.
		assertEquals(4, ((LinearLayout) openNotices(menu).findViewById(R.id.llNotices)).getChildCount());
		assertEquals("4", DeviceDatabase.getInstance().getcell("SELECT count(*) FROM offline_device_notice WHERE offline_device_notice_reply_hide = 0"));
	}
}
