/*
 * Checks that a read-only content provider serves the app's default SharedPreferences. Each query
 * path names a type (boolean, int, string or string-set), a key and, for numbers, a default as its
 * last segment. Values are written with PreferenceManager and then read back through the
 * ContentResolver. The query and firstInt helpers build the URIs and read the first column of the
 * first row.
 */
package jp.co.gartalin.refills.setting.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;


import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultSharedPreferencesProviderTest {
	private ContentResolver resolver;
	private Context context;

	@Before
	public void setUp() {
		// Registering under this authority routes the resolver's calls on CONTENT_URI to an
		// instance of the provider.
		Robolectric.setupContentProvider(DefaultSharedPreferencesProvider.class,
				"jp.co.gartalin.refills.lite.provider.DefaultSharedPreferencesProvider");
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
	}

	private Cursor query(String path) {
		return resolver.query(Uri.withAppendedPath(DefaultSharedPreferencesProvider.CONTENT_URI, path),
				null, null, null, null);
	}

	/**
	 * Expects a non-null cursor that has at least one row, and reads column 0 as an int.
	 */
	private int firstInt(String path) {
		Cursor cursor = query(path);
		cursor.moveToFirst();
		int value = cursor.getInt(0);
		cursor.close();
		return value;
	}

	@Test
	public void servesStoredSettingsAndTheDefaultsNamedInTheUri() {
		// apply() updates the in-memory preferences at once, so the provider sees these values
		// without waiting for the disk write.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("animation", false)
				.putInt("first_day", 2).putString("catalog", "classic").apply();

		// Booleans come back as 0 or 1: the stored false gives 0 even though the default is 1, and
		// a missing key gives its default of 1.
		assertEquals(0, firstInt("boolean/animation/1"));
		assertEquals(1, firstInt("boolean/missing/1"));
		assertEquals(2, firstInt("int/first_day/0"));
		assertEquals(7, firstInt("int/missing/7"));
		Cursor cursor = query("string/catalog");
		cursor.moveToFirst();
		// A string result has one column, named after the key.
		assertEquals("catalog", cursor.getColumnName(0));
		assertEquals("classic", cursor.getString(0));
	}

	@Test
	public void emptyOrMissingStringsAndUnmatchedUrisGiveNoCursor() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("empty", "").apply();
		// An empty stored string counts as missing, so the provider gives no cursor.
		assertNull(query("string/empty"));
		assertNull(query("string/missing"));
		// A default that is not a number gives no cursor either.
		assertNull(query("int/first_day/notanumber"));
		assertNull(resolver.getType(Uri.withAppendedPath(DefaultSharedPreferencesProvider.CONTENT_URI, "other/x")));
	}

	@Test
	public void aStringSetGivesOneRowPerElement() {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putStringSet("calendars", new HashSet<>(Arrays.asList("1", "4"))).apply();
		Cursor cursor = query("string-set/calendars");
		// Two elements in the set give two rows.
		assertEquals(2, cursor.getCount());
		cursor.close();
	}

	@Test
	public void writesAreRefused() {
		try {
			// An insert must throw UnsupportedOperationException; if it returns normally, fail()
			// ends the test.
			resolver.insert(DefaultSharedPreferencesProvider.CONTENT_URI, new ContentValues());
			fail();
		} catch (UnsupportedOperationException expected) {
			// read-only
		}
	}
}
