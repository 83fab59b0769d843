/*
 * Small string helpers for joining, normalizing, emptiness checks and building multi-paragraph
 * note texts.
 */
package de.soldetia.code.stammbaum.util;

public class StringUtil {

	/**
	 * Each value's toString is trimmed and blank values are skipped without a separator, e.g.
	 * separator ", " with a, a blank and "b " gives a, b.
	 */
	public static String getSepString(String separator, Object... values) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object v : values) {
			String s = v.toString().trim();
			if (!s.equals("")) {
				if (first) {
					first = false;
				} else {
					sb.append(separator);
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}

	public static String getCSString(Object... values) {
		return getSepString(", ", values);
	}

	/**
	 * Trims the string and maps an empty result to null, so callers need only a null check.
	 */
	public static String normalizeString(String str) {
		if (str != null) {
			str = str.trim();
			if (str.length() == 0) {
				str = null;
			}
		}
		return str;
	}

	/**
	 * A question mark counts as empty just like null or the empty string; with no arguments the
	 * result is true.
	 */
	public static boolean isEmpty(String... strings) {
		for (String s : strings) {
			if (s != null && !s.equals("") && !s.equals("?")) {
				return false;
			}
		}
		return true;
	}

	public static boolean equals(String str, String... cmps) {
		for (String cmp : cmps) {
			if (cmp.equals(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends ext as a new paragraph, prefixed by "key: " when a key is given; text must be
	 * non-null once ext has content, and &auml;, &ouml; and &uuml; become umlauts.
	 */
	public static String addText(String text, String key, String ext) {
		if (ext == null) {
			return text;
		}
		ext = ext.trim();
		if (ext.length() == 0) {
			return text;
		}
		ext = ext.replaceAll("&auml;", "\u00e4");
		ext = ext.replaceAll("&ouml;", "\u00f6");
		ext = ext.replaceAll("&uuml;", "\u00fc");
		// "&nbsp;" becomes a line break here, not a space.
		ext = ext.replaceAll("&nbsp;", "\n");
		text = text.trim();
		if (text.length() > 0) {
			text += "\n\n";
		}
		if (key != null && key.length() > 0) {
			text += key + ": ";
		}
		text += ext;
		return text;
	}

	public static String addText(String text, String ext) {
		return addText(text, null, ext);
	}
}
