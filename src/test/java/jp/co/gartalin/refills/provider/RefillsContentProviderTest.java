/*
 * Registers RefillsContentProvider under its authority and tests ExtendedDateProperties rows, each
 * a Julian day, a name and a value. The tests cover storing rows and reading them back by a day
 * range filtered to COLOR_TYPE, deleting by row URI, and rolling back a failed batch. putDay
 * inserts one row, and range builds RANGE_URI/start/end and queries it.
 */
package jp.co.gartalin.refills.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefillsContentProviderTest {
	private ContentResolver resolver;

	@Before
	public void setUp() {
		// The authority must match the one that applyBatch uses below.
		Robolectric.setupContentProvider(RefillsContentProvider.class,
				"jp.co.gartalin.refills.lite.provider.RefillsContentProvider");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private Uri putDay(int julianDay, String name, int value) {
		ContentValues values = new ContentValues();
		values.put("julian_day", julianDay);
		values.put("name", name);
		values.put("value", value);
		return resolver.insert(ExtendedDateProperties.CONTENT_URI, values);
	}

	private Cursor range(int start, int end) {
		Uri.Builder builder = ExtendedDateProperties.RANGE_URI.buildUpon();
		ContentUris.appendId(builder, start);
		ContentUris.appendId(builder, end);
		return resolver.query(builder.build(), ExtendedDateProperties.PROJECTION, "name = ? ",
				new String[] { ExtendedDateProperties.Names.COLOR_TYPE.name() }, null);
	}

	@Test
	public void dayColorsAreStoredAndReadBackByJulianDayRange() {
		putDay(2460000, "COLOR_TYPE", 1);
		putDay(2460005, "COLOR_TYPE", 3);
		putDay(2460005, "COLOR", 0xff00ff00);
		putDay(2460040, "COLOR_TYPE", 2);

		// Days 2460000 and 2460005 fall in the range and 2460040 does not; the COLOR row on
		// 2460005 is dropped by the name filter. Column 1 holds the day and column 3 the value.
		Cursor cursor = range(2460000, 2460030);
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(2460000, cursor.getInt(1));
		assertEquals(1, cursor.getInt(3));
		cursor.moveToNext();
		assertEquals(2460005, cursor.getInt(1));
		assertEquals(3, cursor.getInt(3));
		cursor.close();
	}

	@Test
	public void deleteByIdRemovesOnlyThatRow() {
		Uri first = putDay(2460000, "COLOR_TYPE", 1);
		putDay(2460001, "COLOR_TYPE", 2);

		// The selection names a column that no row has, yet one row is deleted, so the row URI
		// deletes by its id without applying the selection.
		assertEquals(1, resolver.delete(first, "ignored = 1", null));
		Cursor cursor = range(2460000, 2460001);
		// The range includes both of its end days, and only the 2460001 row is left.
		assertEquals(1, cursor.getCount());
		cursor.close();
	}

	@Test
	public void aFailingBatchRollsBackEveryOperation() throws Exception {
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		operations.add(ContentProviderOperation.newInsert(ExtendedDateProperties.CONTENT_URI)
				.withValue("julian_day", 2460000).withValue("name", "COLOR_TYPE")
				.withValue("value", 1).build());
		// the range URI takes no inserts
		operations.add(ContentProviderOperation
				.newInsert(Uri.withAppendedPath(ExtendedDateProperties.RANGE_URI, "1/2"))
				.withValue("julian_day", 1).build());
		try {
			resolver.applyBatch("jp.co.gartalin.refills.lite.provider.RefillsContentProvider",
					operations);
		} catch (IllegalArgumentException expected) {
			// the second insert fails
		}
		// The batch's first insert did succeed, so an empty result shows it was rolled back when
		// the second insert failed.
		Cursor cursor = range(2460000, 2460000);
		assertEquals(0, cursor.getCount());
		cursor.close();
		// The table URI reports a directory MIME type.
		assertTrue(resolver.getType(ExtendedDateProperties.CONTENT_URI).startsWith("vnd.android.cursor.dir"));
	}
}
