/*
 * Substitutes today's date parts into configurable placeholder patterns, once as zero-padded text
 * and once as a parsed number.
 */
package de.soldetia.code.stammbaum.util;

import java.time.LocalDate;

public class PatternUtil {

	/**
	 * Resolves placeholders: %CY% ^= current year, %CM% ^= current month, %CD% ^=
	 * current day.
	 */
	public static String resolveDatePattern(String pattern) {
		LocalDate currentDate = LocalDate.now();
		String yearStr = Integer.toString(currentDate.getYear());
		pattern = pattern.replaceAll("%CY%", yearStr);
		// Month and day are zero-padded to two digits, e.g. March 5 gives 03 and 05.
		String monthStr = String.format("%02d", currentDate.getMonthValue());
		pattern = pattern.replaceAll("%CM%", monthStr);
		String dayStr = String.format("%02d", currentDate.getDayOfMonth());
		pattern = pattern.replaceAll("%CD%", dayStr);
		return pattern;
	}

	public static int resolveIntPattern(String pattern) {
		LocalDate currentDate = LocalDate.now();
		String yearStr = Integer.toString(currentDate.getYear());
		pattern = pattern.replaceAll("%CY%", yearStr);
		// Not padded here; the whole result must parse as an int, so %CM% gives e.g. 3, and any
		// non-digit text left over throws NumberFormatException.
		String monthStr = Integer.toString(currentDate.getMonthValue());
		pattern = pattern.replaceAll("%CM%", monthStr);
		String dayStr = Integer.toString(currentDate.getDayOfMonth());
		pattern = pattern.replaceAll("%CD%", dayStr);
		return Integer.parseInt(pattern);
	}

	public static boolean validPattern(String pattern) {
		// Only a pattern that is exactly one placeholder counts as valid; combined or surrounded
		// placeholders do not.
		if (StringUtil.equals(pattern, "%CY%", "%CM%", "%CD%")) {
			return true;
		}
		return false;
	}
}
