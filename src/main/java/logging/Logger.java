package logging;

import android.util.Log;

/**
 * Writes to the Android log. The message is a format string when arguments follow it.
 */
public final class Logger {

	public static void error(String tag, String format, Object... args) {
		Log.e(tag, message(format, args));
	}

	public static void warn(String tag, String format, Object... args) {
		Log.w(tag, message(format, args));
	}

	public static void info(String tag, String format, Object... args) {
		Log.i(tag, message(format, args));
	}

	public static void debug(String tag, String format, Object... args) {
		Log.d(tag, message(format, args));
	}

	private static String message(String format, Object... args) {
		return args.length == 0 ? format : String.format(format, args);
	}

	private Logger() {
	}
}
