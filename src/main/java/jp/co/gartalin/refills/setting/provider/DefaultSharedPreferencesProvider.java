/*
 * Serves the app's default shared preferences to other components as read-only cursors. The static
 * URI_MATCHER turns each typed path under CONTENT_URI's authority into a code from 1 to 6, and
 * getType and query both switch on that code. onCreate first writes the defaults from the
 * preference XML, so a query for a key that was never saved still finds that default. Insert,
 * update and delete all throw UnsupportedOperationException, so callers can only read.
 */
package jp.co.gartalin.refills.setting.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import jp.co.gartalin.refills.R;

public class DefaultSharedPreferencesProvider extends ContentProvider {

	/**
	 * Query paths take the form type/key/default, for example int/font_size/12, so the path
	 * segments are [int, font_size, 12].
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://jp.co.gartalin.refills.lite.provider.DefaultSharedPreferencesProvider");

	public static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// The * matches exactly one segment (the key), and # matches digits only. Because of this,
		// the numeric defaults must be non-negative whole numbers, and that holds for float too. A
		// path such as int/k/-1 matches nothing, so getType returns null and query returns a null
		// cursor.
		URI_MATCHER
				.addURI(CONTENT_URI.getAuthority(), "boolean/*/#", 1);
		URI_MATCHER
				.addURI(CONTENT_URI.getAuthority(), "float/*/#", 2);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "int/*/#",
				3);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "long/*/#",
				4);
		// String and string-set paths carry no default segment, so a missing key gives no cursor
		// at all.
		URI_MATCHER
				.addURI(CONTENT_URI.getAuthority(), "string/*", 5);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(),
				"string-set/*", 6);
	}

	@Override
	public int delete(final Uri uri, final String selection,
			final String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Every type is a single-row item except the string set, which is a dir type because query
	 * returns one row per element.
	 */
	@Override
	public String getType(final Uri uri) {
		final String type;
		final int code = URI_MATCHER.match(uri);
		switch (code) {			
			case 1:
				type = "vnd.android.cursor.item/boolean";
				break;
			case 2:
				type = "vnd.android.cursor.item/float";
				break;
			case 3:
				type = "vnd.android.cursor.item/int";
				break;
			case 4:
				type = "vnd.android.cursor.item/long";
				break;
			case 5:
				type = "vnd.android.cursor.item/String";
				break;
			case 6:
				type = "vnd.android.cursor.dir/StringSet";
				break;
			default:
				type = null;
				break;
		}
		return type;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returning false when there is no context marks the provider as failed to start.
	 */
	@Override
	public boolean onCreate() {
		final Context context = getContext();
		if (context == null) {
			return false;
		}
		// With readAgain false, the XML defaults are written only the first time and values
		// already stored are never overwritten.
		PreferenceManager.setDefaultValues(context, R.xml.refills_all_preferences, false);
		PreferenceManager.getDefaultSharedPreferences(context);

		return true;
	}

	/**
	 * Each matched branch builds a MatrixCursor with one column named after the key. The method
	 * returns null when there is no context, no preferences or no URI match. If a key is stored
	 * under a different type, the typed getter throws ClassCastException.
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection,
			final String selection, final String[] selectionArgs,
			final String sortOrder) {
		Arrays.toString(projection);
		Arrays.toString(selectionArgs);

		final Context context = getContext();
		if (context == null) {
			return null;
		}

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (preferences == null) {
			return null;
		}
		MatrixCursor cursor = null;
		switch (URI_MATCHER.match(uri)) {		
			case 1: {
				final List<String> segments = uri.getPathSegments();
				// Segment 0 is the type name the matcher checked, so the variable namespace holds
				// that name, for example "boolean". Segment 1 is the key and segment 2 the
				// default.
				final String namespace = segments.get(0);
				final String key = segments.get(1);
				// A default segment of "1" means true and any other number means false. For
				// example, boolean/show_clock/1 with nothing stored returns the row {1}.
				final int defaultValue = Integer.parseInt(segments.get(2));

				final boolean value = preferences.getBoolean(key,
						(defaultValue == 1));

				cursor = new MatrixCursor(new String[] { key }, 1);
				// The boolean goes into the cursor as 1 or 0 rather than as a Boolean object.
				cursor.addRow(new Object[] { (value) ? 1 : 0 });
				break;
			}
			case 2: {
				final List<String> segments = uri.getPathSegments();
				final String namespace = segments.get(0);
				final String key = segments.get(1);
				// The digits-only default is widened to a float, so "3" becomes 3.0f.
				final float defaultValue = Float.parseFloat(segments.get(2));

				final float value = preferences.getFloat(key, defaultValue);

				cursor = new MatrixCursor(new String[] { key }, 1);
				cursor.addRow(new Object[] { value });
				break;
			}
			case 3: {
				final List<String> segments = uri.getPathSegments();
				final String namespace = segments.get(0);
				final String key = segments.get(1);
				// A digit string beyond the int range, such as "9999999999", makes parseInt throw
				// NumberFormatException, and the exception reaches the caller.
				final int defaultValue = Integer.parseInt(segments.get(2));

				final int value = preferences.getInt(key, defaultValue);

				cursor = new MatrixCursor(new String[] { key }, 1);
				cursor.addRow(new Object[] { value });
				break;
			}
			case 4: {
				final List<String> segments = uri.getPathSegments();
				final String namespace = segments.get(0);
				final String key = segments.get(1);
				// parseLong accepts up to 19 digits within the long range; anything longer throws
				// NumberFormatException.
				final long defaultValue = Long.parseLong(segments.get(2));

				final long value = preferences.getLong(key, defaultValue);

				cursor = new MatrixCursor(new String[] { key }, 1);
				cursor.addRow(new Object[] { value });
				break;
			}
			case 5: {
				final List<String> segments = uri.getPathSegments();
				final String namespace = segments.get(0);
				final String key = segments.get(1);
				final String defaultValue = null;

				final String value = preferences.getString(key, defaultValue);

				// A missing value and an empty string are treated alike, and both leave cursor
				// null instead of returning an empty cursor.
				if (!TextUtils.isEmpty(value)) {
					cursor = new MatrixCursor(new String[] { key }, 1);
					cursor.addRow(new Object[] { value });
				}
				break;
			}
			case 6: {
				final List<String> segments = uri.getPathSegments();
				final String namespace = segments.get(0);
				final String key = segments.get(1);
				final Set<String> defaultValue = null;

				final Set<String> value = preferences.getStringSet(key,
						defaultValue);

				// A missing set gives null, while an empty set gives a cursor with zero rows. Rows
				// follow the set's iteration order.
				if (value != null) {
					cursor = new MatrixCursor(new String[] { key }, value.size());
					for (final String string : value) {
						cursor.addRow(new Object[] { string });
					}
				}
				break;
			}
			default:
				break;
		}
		return cursor;
	}

	@Override
	public int update(final Uri uri, final ContentValues values,
			final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	public DefaultSharedPreferencesProvider() {
		super();
	}
}
