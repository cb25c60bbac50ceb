/*
 * Provides a readable-color conversion and two time helpers. getReadableColor looks the color up
 * in a static cache keyed by the input color. On a miss it computes the value with
 * limitChannelSum, which lowers red, green and blue until their sum is at most 384 (0x80 per
 * channel). A static initializer fixes endOfDayMillis, and getTimeZoneId chooses between UTC and
 * the zone stored in AppSettings.
 */
package app.support;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Time;

import jp.co.gartalin.refills.AppSettings;

import androidx.collection.SparseArrayCompat;

/**
 * Color / Time Utilities
 */
public final class ColorTimeUtils {
	/**
	 * Transform a color to an alternate color for better readability
	 *
	 * @param aColor the color to transform
	 * @return the color which is adjusted for better readability to a color
	 */
	public static int getReadableColor(final int aColor) {
		int newColor = aColor;

		Color.alpha(newColor);
		Color.red(newColor);
		Color.green(newColor);
		Color.blue(newColor);

		newColor = getCachedReadableColorConversion(newColor);

		Color.alpha(newColor);
		Color.red(newColor);
		Color.green(newColor);
		Color.blue(newColor);

		return newColor;
	}

	//
	// Readable Color : Conversion maps
	//

	public static final SparseArrayCompat<Integer> cache = new SparseArrayCompat<>();

	private static int getCachedReadableColorConversion(final int aColor) {
		int newColor = aColor;

		// A cache hit skips the loop. Nothing here removes entries, so the cache grows with each
		// distinct input color.
		if (cache.indexOfKey(aColor) >= 0) {
			newColor = cache.get(aColor, null);
		} else {
			newColor = limitChannelSum(newColor, 0x00_80 * 3);

			cache.put(aColor, newColor);
		}

		return newColor;
	}

	//
	// Readable Color : Limit channel sum overflow
	//

	public static int limitChannelSum(final int color, final int limit) {
		Color.alpha(color);
		Color.red(color);
		Color.green(color);
		Color.blue(color);

		// A non-positive limit returns the color unchanged.
		if (limit <= 0) {
			return color;
		}

		int full = color;

		// A fully transparent color is made opaque before limiting, so in that case the returned
		// color has alpha 0xFF.
		if (Color.alpha(full) == 0) {
			full |= 0xFF_00_00_00;

			Color.alpha(full);
			Color.red(full);
			Color.green(full);
			Color.blue(full);
		}

		int sum = Integer.MAX_VALUE;

		int a = Color.alpha(full);
		int r = Color.red(full);
		int g = Color.green(full);
		int b = Color.blue(full);

		while (sum > limit) {
			r = Color.red(full);
			g = Color.green(full);
			b = Color.blue(full);

			sum = r + g + b;

			if (sum > limit) {
				int over = sum - limit;
				int channels = 0;

				if (r > 0) {
					channels++;
				}
				if (g > 0) {
					channels++;
				}
				if (b > 0) {
					channels++;
				}

				// Each pass spreads the excess over the nonzero channels, rounding up, and clamps
				// each channel at zero. For white (255,255,255) with limit 384, the excess is 381
				// over 3 channels, so 127 is subtracted. That gives 128 per channel and a sum of
				// 384, which ends the loop. channels is at least one here because the sum exceeds
				// a positive limit.
				int subtract = over / channels;
				if (over % channels > 0) {
					subtract++;
				}

				r = (subtract < r) ? (r - subtract) : 0;
				g = (subtract < g) ? (g - subtract) : 0;
				b = (subtract < b) ? (b - subtract) : 0;

				full = Color.argb(a, r, g, b);
			}
		}

		Color.alpha(full);
		Color.red(full);
		Color.green(full);
		Color.blue(full);

		return full;
	}

	//
	// Time Utilities
	//

	public static final long endOfDayMillis;

	static {
		final Time t1 = new Time(Time.TIMEZONE_UTC);
		t1.set(31, 11, 2035);
		long t1Millis = t1.normalize(true);
		Time.getJulianDay(t1Millis, t1.gmtoff);
		// Adds one day's milliseconds minus one to the normalized UTC midnight, giving the last
		// millisecond of that day.
		endOfDayMillis = t1Millis + (24 * 60 * 60 * 1000) - 1;
	}

	public static String getTimeZoneId(Context context, boolean enableFillUtc) {
		if (enableFillUtc) {
			return Time.TIMEZONE_UTC;
		} else {
			// AppSettings receives the application context rather than the caller's context.
			context = context.getApplicationContext();
			final AppSettings sSettings = AppSettings.getInstance(context);
			return sSettings.getTimeZoneName(context);
		}
	}
}
