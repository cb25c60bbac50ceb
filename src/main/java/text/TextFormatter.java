package text;

import util.StringFormatter;

/**
 * Text joining helpers.
 */
public final class TextFormatter {

	/** Appends the text and the tail to the builder and returns the whole text. */
	public static String build(StringBuilder builder, String text, String tail) {
		return builder.append(text).append(tail).toString();
	}

	public static String concat(String... parts) {
		return StringFormatter.concat(parts);
	}

	public static String append(String text, String tail) {
		return concat(text, tail);
	}

	/** The number between the head and the tail, e.g. "P" 2 "D". */
	public static String join(String head, int value, String tail) {
		return head + value + tail;
	}

	public static String surround(String head, String text, String tail) {
		return concat(head, text, tail);
	}

	private TextFormatter() {
	}
}
