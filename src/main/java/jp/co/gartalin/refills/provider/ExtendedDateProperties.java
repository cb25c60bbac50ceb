package jp.co.gartalin.refills.provider;

import android.net.Uri;

/**
 * Contract of the ExtendedDateProperties table of RefillsContentProvider: one named value per
 * julian day.
 */
public final class ExtendedDateProperties {

	public static final Uri CONTENT_URI = Uri
			.parse("content://jp.co.gartalin.refills.lite.provider.RefillsContentProvider/ExtendedDateProperties");

	/** Append the first and the last julian day of the range. */
	public static final Uri RANGE_URI = Uri.withAppendedPath(CONTENT_URI, "range");

	public static final String[] PROJECTION = { "_id", "julian_day", "name", "value" };

	/** The names a day's property is stored under. */
	public enum Names {
		COLOR_TYPE, COLOR
	}

	private ExtendedDateProperties() {
	}
}
