package de.soldetia.code.stammbaum.util;

public class NumberUtil {

	/** The number, or null for null, empty or not a number. */
	public static Integer parseInteger(String text) {
		// Null and empty give null here, before Integer.valueOf is tried.
		if (text == null || text.isEmpty()) {
			return null;
		}
		try {
			// A leading space or a value beyond int range also throws and so gives null.
			return Integer.valueOf(text);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/** The number, or 0 for empty or not a number. */
	public static int parseInt(String text) {
		Integer value = parseInteger(text);
		// Because of this fallback, "0" and an unparseable text both give 0.
		return value != null ? value : 0;
	}
}
