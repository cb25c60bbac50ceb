/*
 * Drives the contacts search screen in a Robolectric test. It seeds three contacts through the
 * contacts provider: one with a single address, one with none and one with two. It then checks the
 * listed rows, narrows them with the header text and the search button, and checks the result that
 * the tapped row hands back.
 */
package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Contacts search: lists every e-mail address of the contacts (one row each, contacts without
 * one left out), narrows the list to the typed name, and returns the tapped address.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSearchActivityTest {

	@Test
	public void listsAddressesAndReturnsTheTappedOne() throws Exception {
		// Runs before any insert, because addContact writes through the application's content
		// resolver.
		StartApp.registerProviders();
		StartApp.grantPermissions();
		addContact("Ann Lee", "ann@example.com");
		addContact("Bob Stone");
		// Bob Stone has no address and must give no row, while Carl Fox has two, so three rows are
		// expected in all.
		addContact("Carl Fox", "carl@work.example", "carl@home.example");

		ContactsSearchActivity search = Robolectric.buildActivity(ContactsSearchActivity.class).setup().get();
		ListView list = search.resultList;
		// The rows are read only once the list holds three children.
		StartApp.waitFor(() -> list.getChildCount() == 3);
		assertEquals("Ann Lee ann@example.com", row(list, 0));
		// Carl's rows come out home before work, so the expected order follows the address text
		// and not the insertion order.
		assertEquals("Carl Fox carl@home.example", row(list, 1));
		assertEquals("Carl Fox carl@work.example", row(list, 2));

		((TextView) search.findViewById(R.id.header_text_view)).setText("fox");
		// After narrowing to "fox" only Carl's two rows remain, and index 1 is again the work
		// address.
		search.searchButton.performClick();
		StartApp.waitFor(() -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertEquals("carl@work.example", shadowOf(search).getResultIntent().getStringExtra("email_address"));
		assertEquals("Carl Fox", shadowOf(search).getResultIntent().getStringExtra("displayName"));
	}

	private static String row(ListView list, int index) {
		return ((TextView) list.getChildAt(index).findViewById(R.id.contact_name)).getText() + " "
				+ ((TextView) list.getChildAt(index).findViewById(R.id.contact_email)).getText();
	}

	/**
	 * Inserts one raw contact, then a structured-name data row and one e-mail data row per
	 * address, all tied to the raw contact id from the first insert; with no emails the contact
	 * has only a name.
	 */
	private static void addContact(String name, String... emails) {
		Context context = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		// Only the account name is set on the raw contact, and the id is parsed from the URI that
		// the insert returns.
		values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "phone");
		long rawId = ContentUris.parseId(context.getContentResolver()
				.insert(ContactsContract.RawContacts.CONTENT_URI, values));
		values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		for (String email : emails) {
			values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}
}
