package util;

/**
 * String building helpers.
 */
public final class StringFormatter {

	/** Appends the number and the tail to the builder and returns the whole text. */
	public static String build(StringBuilder builder, int value, String tail) {
		return builder.append(value).append(tail).toString();
	}

	public static String concat(String... parts) {
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			builder.append(part);
		}
		return builder.toString();
	}

	public static String concatThree(String first, String second, String third) {
		return concat(first, second, third);
	}

	public static String concatFour(String first, String second, String third, String fourth) {
		return concat(first, second, third, fourth);
	}

	public static StringBuilder builderOf(String text) {
		return new StringBuilder(text);
	}

	private StringFormatter() {
	}
}
