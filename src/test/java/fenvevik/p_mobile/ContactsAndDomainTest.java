/*
 * Tests the contact screen and the server-address screen reached through it. The first test counts
 * the cards in the contact layout before and after projects are linked. The second test taps the
 * contact screen eleven times to reach DeviceDomain, saves a new address twice, and checks that
 * only one history row is stored. It then checks that choosing from the history spinner fills the
 * field back in.
 */
package fenvevik.p_mobile;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContactsAndDomainTest extends AppTestSupport {

	/**
	 * Each card is a LinearLayout whose first child is its heading, and a spacer follows each
	 * card, so card indexes step by two.
	 */
	private static String heading(LinearLayout contacts, int card) {
		return ((TextView) ((LinearLayout) contacts.getChildAt(card)).getChildAt(0)).getText().toString();
	}

	@Test
	public void contactsShowTheDefaultContactUntilProjectsBringTheirOwn() throws Exception {
		MainMenu menu = openMainMenu();
		menu.goContactInfo(null);
		LinearLayout contacts = (LinearLayout) next(menu, ContactInfo.class).findViewById(R.id.llContacts);
		// a card and a spacer for each contact
		assertEquals(2, contacts.getChildCount());
		assertEquals("Example Company (Support)", heading(contacts, 0));

		// After two projects are linked, their own contacts replace the default: two cards plus
		// two spacers gives four children.
		MainMenu synced = linkedAndSynced();
		synced.goContactInfo(null);
		contacts = (LinearLayout) next(synced, ContactInfo.class).findViewById(R.id.llContacts);
		assertEquals(4, contacts.getChildCount());
		assertEquals("Farm Fields Office", heading(contacts, 0));
		assertEquals("Water Points Support", heading(contacts, 2));
	}

	@Test
	public void elevenTapsOnContactsOpenTheServerAddressWhichIsSavedOnceInTheHistory() {
		MainMenu menu = openMainMenu();
		menu.goContactInfo(null);
		ContactInfo contact = next(menu, ContactInfo.class);
		for (int i = 0; i < 10; i++) {
			contact.checkDev(null);
		}
		// peek checks the queue without taking from it, confirming that ten taps start nothing.
		assertEquals(null, org.robolectric.Shadows.shadowOf(contact).peekNextStartedActivity());
		contact.checkDev(null);
		DeviceDomain domain = next(contact, DeviceDomain.class);
		// The field opens with the address that startApp put in the preferences.
		assertEquals("127.0.0.1", text(domain, R.id.txtDomain));

		((EditText) domain.findViewById(R.id.txtDomain)).setText("localhost");
		domain.doSave(null);
		// Saving the same address twice must still leave a single row in offline_domains.
		domain.doSave(null);
		assertEquals("localhost", AppInfo.getInstance().getDomain());
		assertEquals("1", DeviceDatabase.getInstance().getcell("SELECT count(*) FROM offline_domains"));

		DeviceDomain reopened = launch(DeviceDomain.class, new android.content.Intent());
		((EditText) reopened.findViewById(R.id.txtDomain)).setText("");
		Spinner history = (Spinner) reopened.findViewById(R.id.spnHistory);
		assertEquals(2, history.getCount());
		history.setSelection(1);
		// Idling runs the spinner's selection callback, which is posted to the main looper.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("localhost", text(reopened, R.id.txtDomain));
	}
}
