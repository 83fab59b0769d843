/*
 * Converts genealogy dates between three text forms: an eight-character day-month-year field with
 * underscores for unknown parts, an internal ISO-like form (yyyy, yyyy-mm or yyyy-mm-dd, possibly
 * with '?' digits, or the placeholders "", "?" and "+"), and GEDCOM date values. getGedcomDateStr
 * first removes trailing bracketed notes, calendar escapes and qualifiers. It then either converts
 * French Republican dates by counting days from a year-start table, or maps English month
 * abbreviations, and checks the result with dateValid. getGedcomDateEndStr cuts the end part out
 * of a range and feeds it back into getGedcomDateStr. getMinDate and getMaxDate expand a partly
 * unknown internal date into the earliest and latest LocalDate it could mean, and dateValid
 * requires both to succeed.
 */
package de.soldetia.code.stammbaum.util;

import java.time.LocalDate;

public class DateUtil {
	
	/**
	 * Positions 0-1 are the day, 2-3 the month and 4-7 the year; characters after the eighth are
	 * ignored. Example "__031875" gives day "", month "03", year "1875" and so "1875-03".
	 */
	public static String getDateStr(final String dashString) {
		if (dashString == null || dashString.length() < 8) {
			return "";
		}
		String day = dashString.substring(0, 2);
		String month = dashString.substring(2, 4);
		String year = dashString.substring(4, 8);
		// All-underscore fields become empty so the overload below treats them as not numeric,
		// i.e. unknown.
		if (day.equals("__")) {
			day = "";
		}
		if (month.equals("__")) {
			month = "";
		}
		if (year.equals("____")) {
			year = "";
		}
		return getDateStr(year, month, day);
	}
	
	/**
	 * Pads one-digit month and day, writes "????" for a non-numeric year and "??" for an unknown
	 * month under a known day, so each part keeps its fixed position. Example ("1875", "3", null)
	 * gives "1875-03"; (null, null, "5") gives "????-??-05".
	 */
	public static String getDateStr(String year, String month, String day) {
		final boolean year_is_numeric = (year != null && year.matches("\\d+"));
		final boolean month_is_numeric = (month != null && month.matches("\\d+"));
		final boolean day_is_numeric = (day != null && day.matches("\\d+"));
		if (month_is_numeric && month.length() == 1) {
			month = "0" + month;
		}
		if (day_is_numeric && day.length() == 1) {
			day = "0" + day;
		}
		if (!year_is_numeric) {
			year = "????";
		}
		if (day_is_numeric && !month_is_numeric) {
			month = "??";
		}
		String res;
		// With nothing numeric, only the day field picks the placeholder: all '?' gives "?", all
		// '+' gives "+", anything else gives the empty string.
		if (!year_is_numeric && !month_is_numeric && !day_is_numeric) {
			if (day != null && day.matches("\\?+")) {
				res = "?";
			} else if (day != null && day.matches("\\++")) {
				res = "+";
			} else {
				res = "";
			}
		} else {
			if (day_is_numeric) {
				res = year + "-" + month + "-" + day;
			} else if (month_is_numeric) {
				res = year + "-" + month;
			} else {
				res = year;
			}
		}
		// Only the internal shapes pass: lengths 0, 1, 4, 7 and 10. A three-digit year such as
		// "875" yields a three-character result, which is logged and turned into "".
		if (res.length() != 0 && res.length() != 1 && res.length() != 4 && res.length() != 7 && res.length() != 10) {
			System.err.println("invalid date: " + res);
			return "";
		}
		return res;
	}
	/**
	 * Index is the month number minus one, as used by toGedcomDateStr.
	 */
	private static final String[] GEDCOM_MONTHS = new String[] { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG",
			"SEP", "OCT", "NOV", "DEC" };

	/**
	 * Konvertiert ein internes ISO-Datum (yyyy oder yyyy-mm oder yyyy-mm-dd)
	 * in das GEDCOM-Datumsformat (DD MMM YYYY bzw. MMM YYYY bzw. YYYY).
	 * Bei teilweise unbekanntem Jahr ("?") wird ABT verwendet.
	 * Bei unbekanntem Monat/Tag werden nur die bekannten Teile ausgegeben.
	 */
	public static String toGedcomDateStr(final String dateStr) {
		// Placeholders and empty input produce null, meaning no GEDCOM value at all.
		if (dateStr == null || dateStr.isEmpty() || dateStr.equals("?") || dateStr.equals("+")) {
			return null;
		}
		// Fields are cut by fixed position, so the input must follow the yyyy-mm-dd layout;
		// shorter inputs leave the later fields empty.
		final String yearStr = dateStr.length() >= 4 ? dateStr.substring(0, 4) : "";
		final String monthStr = dateStr.length() >= 7 ? dateStr.substring(5, 7) : "";
		final String dayStr = dateStr.length() == 10 ? dateStr.substring(8, 10) : "";

		// A partly unknown year becomes an approximate one with '?' read as 0, e.g. "18??" gives
		// "ABT 1800"; month and day are then dropped. A fully unknown year gives null.
		if (yearStr.contains("?")) {
			if (yearStr.equals("????")) {
				return null;
			}
			return "ABT " + yearStr.replace('?', '0');
		}

		final Integer year = NumberUtil.parseInteger(yearStr);
		if (year == null) {
			return null;
		}
		// An unknown or out-of-range month reduces the result to the year, e.g. "1875-1?" gives
		// "1875".
		if (monthStr.isEmpty() || monthStr.contains("?")) {
			return yearStr;
		}
		final Integer month = NumberUtil.parseInteger(monthStr);
		if (month == null || month < 1 || month > 12) {
			return yearStr;
		}
		final String gedMonth = GEDCOM_MONTHS[month - 1];
		// A known month with an unknown day gives e.g. "MAR 1875" for "1875-03-??".
		if (dayStr.isEmpty() || dayStr.contains("?")) {
			return gedMonth + " " + yearStr;
		}
		final Integer day = NumberUtil.parseInteger(dayStr);
		if (day == null || day < 1 || day > 31) {
			return gedMonth + " " + yearStr;
		}
		// The day keeps its leading zero, e.g. "1875-03-05" gives "05 MAR 1875".
		return dayStr + " " + gedMonth + " " + yearStr;
	}

	/**
	 * Konvertiert einen Datumsbereich
	 * in das GEDCOM-Datumsformat mit FROM...TO-Syntax.
	 * @param beginStr internes Datum Start
	 * @param endStr internes Datum Ende (kann null sein)
	 */
	public static String toGedcomDateRangeStr(String beginStr, String endStr) {
		// Each side is converted on its own. Begin "1875" and end "1880-02" give "FROM 1875 TO FEB
		// 1880"; with only the end known the result is "TO FEB 1880".
		String d1 = toGedcomDateStr(beginStr);
		String d2 = toGedcomDateStr(endStr);
		if (d1 != null && d2 != null) {
			return "FROM " + d1 + " TO " + d2;
		}
		if (d1 != null) {
			return d1;
		}
		if (d2 != null) {
			return "TO " + d2;
		}
		return null;
	}

	/**
	 * Liefert das Enddatum eines GEDCOM-Datumswerts intern zurueck (z.B. "1875-03-15" oder "1875"),
	 * z.B. fuer FROM/TO- oder BET/AND-Bereiche.
	 */
	public static String getGedcomDateEndStr(final String gedcomDate) {
		if (gedcomDate == null || gedcomDate.isEmpty()) {
			return null;
		}
		// The French marker is read before the escape is stripped, because the stripped text no
		// longer shows which calendar applies.
		String upper = stripTrailingDateComment(gedcomDate.trim()).toUpperCase();
		boolean frenchContext = upper.contains("@#DFRENCH R@") || upper.contains("@#DFRENCH_R@");
		upper = stripLeadingCalendarEscape(upper);
		String endPart = null;
		// Keywords are tried in order: leading "TO ", then " TO ", " AND ", French "ENTRE … ET"
		// and "DE … A/À". Example "BET 1870 AND 1875" yields end part "1875". A value without any
		// of these gives null.
		if (upper.startsWith("TO ")) {
			endPart = upper.substring(3).trim();
		} else {
			int toIdx = upper.indexOf(" TO ");
			if (toIdx >= 0) {
				endPart = upper.substring(toIdx + 4).trim();
			} else {
				int andIdx = upper.indexOf(" AND ");
				if (andIdx >= 0) {
					endPart = upper.substring(andIdx + 5).trim();
				} else if (upper.startsWith("ENTRE ")) {
					int etIdx = upper.indexOf(" ET ");
					if (etIdx >= 0) {
						endPart = upper.substring(etIdx + 4).trim();
					}
				} else if (upper.startsWith("DE ")) {
					int aIdx = upper.indexOf(" A ");
					if (aIdx < 0) {
						aIdx = upper.indexOf(" \u00C0 ");
					}
					if (aIdx >= 0) {
						endPart = upper.substring(aIdx + 3).trim();
					}
				}
			}
		}
		if (endPart == null || endPart.isEmpty()) {
			return null;
		}
		// The escape is put back so getGedcomDateStr converts the end part as republican. A
		// year-only end such as "AN III" has no month token, and without the escape it would not
		// be recognised as republican.
		if (frenchContext && !endPart.contains("@#D")) {
			endPart = "@#DFRENCH R@ " + endPart;
		}
		return getGedcomDateStr(endPart);
	}

	private static final String[] FRENCH_REPUBLICAN_MONTHS = new String[] {
		"VEND", "BRUM", "FRIM", "NIVO", "PLUV", "VENT", "GERM",
		"FLOR", "PRAI", "MESS", "THER", "FRUC", "COMP"
	};

	/** Gregorianischer Beginn (22./23. Sep.) der republikanischen Jahre 1–14 (Index 0 = An I). */
	private static final int[][] FRENCH_REPUBLICAN_YEAR_START = new int[][] {
		{ 1792, 9, 22 },
		{ 1793, 9, 22 },
		{ 1794, 9, 22 },
		{ 1795, 9, 23 },
		{ 1796, 9, 22 },
		{ 1797, 9, 22 },
		{ 1798, 9, 22 },
		{ 1799, 9, 23 },
		{ 1800, 9, 23 },
		{ 1801, 9, 23 },
		{ 1802, 9, 23 },
		{ 1803, 9, 24 },
		{ 1804, 9, 23 },
		{ 1805, 9, 23 }
	};

	/**
	 * Entfernt geklammerte Notizanhaenge am Datumsende, z.B. {@code (So)} oder {@code (Claudius)}.
	 * Ist der ganze Wert geklammert, wird der Inhalt der Klammer geliefert.
	 */
	private static String stripTrailingDateComment(final String s) {
		// Null or empty input gives "". Example "(ABT 1875)" gives "ABT 1875", "12 MAR 1875 (So)"
		// gives "12 MAR 1875".
		if (s == null || s.isEmpty()) {
			return "";
		}
		String trimmed = s.trim();
		// The length check keeps "()" from collapsing to an empty string.
		if (trimmed.startsWith("(") && trimmed.endsWith(")") && trimmed.length() > 2) {
			return trimmed.substring(1, trimmed.length() - 1).trim();
		}
		int openIdx = trimmed.indexOf('(');
		// openIdx > 0 needs text before the bracket; everything from the first '(' to the end is
		// dropped.
		if (openIdx > 0 && trimmed.endsWith(")")) {
			return trimmed.substring(0, openIdx).trim();
		}
		return trimmed;
	}

	/**
	 * Entfernt GEDCOM-Kalender-Escape am Anfang (z.B. {@code @#DFRENCH R@ 10 NIVO III}).
	 */
	private static String stripLeadingCalendarEscape(String upper) {
		// The escape runs from "@#D" to the next '@', e.g. "@#DFRENCH R@ 10 NIVO III" gives "10
		// NIVO III". Without a closing '@' the text is returned unchanged.
		String s = upper.trim();
		if (s.startsWith("@#D")) {
			int endAt = s.indexOf('@', 3);
			if (endAt > 3) {
				return s.substring(endAt + 1).trim();
			}
		}
		return s;
	}

	/**
	 * Liefert den Datumsteil nach GEDCOM-Praefixen (INT, ABT, BET...AND, FROM/FROM...TO, ...),
	 * um auf das Startdatum im internen Format zu schliessen. Klammerkommentare werden entfernt.
	 * Bei {@code TO …}, {@code A …} oder {@code À …} ohne Start liefert {@code null}.
	 */
	private static String stripDateQualifier(final String s) {
		// Expects upper-case input. Only one qualifier is removed, and the escape is stripped both
		// before and after it, so "ABT @#DFRENCH R@ 1 VEND II" also reduces to "1 VEND II".
		String trimmed = s.trim();
		if (trimmed.startsWith("INT ")) {
			trimmed = stripTrailingDateComment(trimmed.substring(4));
		}
		trimmed = stripLeadingCalendarEscape(trimmed);
		if (trimmed.startsWith("FROM ")) {
			int toIdx = trimmed.indexOf(" TO ");
			// The keyword must lie after the prefix, e.g. "FROM 1870 TO 1875" gives "1870";
			// without " TO " the rest after "FROM " is kept.
			trimmed = toIdx > 5 ? trimmed.substring(5, toIdx) : trimmed.substring(5);
			trimmed = trimmed.trim();
		} else if (trimmed.startsWith("DE ")) {
			int aIdx = trimmed.indexOf(" A ");
			if (aIdx < 0) {
				aIdx = trimmed.indexOf(" \u00C0 ");
			}
			trimmed = aIdx > 3 ? trimmed.substring(3, aIdx) : trimmed.substring(3);
			trimmed = trimmed.trim();
		} else if (trimmed.startsWith("TO ") || trimmed.startsWith("A ") || trimmed.startsWith("\u00C0 ")) {
			return null;
		} else if (trimmed.startsWith("BET ")) {
			int andIdx = trimmed.indexOf(" AND ");
			trimmed = andIdx > 4 ? trimmed.substring(4, andIdx) : trimmed.substring(4);
			trimmed = trimmed.trim();
		} else if (trimmed.startsWith("ENTRE ")) {
			int etIdx = trimmed.indexOf(" ET ");
			trimmed = etIdx > 6 ? trimmed.substring(6, etIdx) : trimmed.substring(6);
			trimmed = trimmed.trim();
		} else {
			final String[] prefixes = new String[] {
				"ABT ", "BEF ", "AFT ", "EST ", "CAL ", "CIRCA ", "CIR ",
				"CA. ", "CA ", "VERS ", "AVANT ", "APRES ", "APR\u00C8S ",
				"ENV. ", "ENV ", "UM ", "VOR ", "NACH "
			};
			// The first matching prefix is removed and the loop stops, so stacked qualifiers keep
			// all but the first.
			for (String p : prefixes) {
				if (trimmed.startsWith(p)) {
					trimmed = trimmed.substring(p.length()).trim();
					break;
				}
			}
		}
		return stripLeadingCalendarEscape(trimmed);
	}

	/**
	 * Exact match against the upper-case codes; returns the zero-based month index or -1.
	 */
	private static int findFrenchRepublicanMonth(String token) {
		if (token == null || token.isEmpty()) {
			return -1;
		}
		for (int i = 0; i < FRENCH_REPUBLICAN_MONTHS.length; i++) {
			if (FRENCH_REPUBLICAN_MONTHS[i].equals(token)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Any single whitespace-separated token equal to a month code marks the whole expression as
	 * republican, even without an escape.
	 */
	private static boolean containsFrenchRepublicanMonth(String expr) {
		for (String token : expr.split("\\s+")) {
			if (findFrenchRepublicanMonth(token) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An "AN" glued to the numeral is dropped, e.g. "ANIII" becomes "III". Arabic digits are tried
	 * first.
	 */
	private static Integer parseRomanOrArabicYear(String token) {
		if (token == null || token.isEmpty()) {
			return null;
		}
		String t = token.startsWith("AN") && token.length() > 2 ? token.substring(2).trim() : token.trim();
		Integer arabic = NumberUtil.parseInteger(t);
		if (arabic != null) {
			return arabic;
		}
		int total = 0;
		int prev = 0;
		for (int i = t.length() - 1; i >= 0; i--) {
			int value;
			switch (t.charAt(i)) {
			case 'I':
				value = 1;
				break;
			case 'V':
				value = 5;
				break;
			case 'X':
				value = 10;
				break;
			case 'L':
				value = 50;
				break;
			case 'C':
				value = 100;
				break;
			default:
				return null;
			}
			if (value < prev) {
				total -= value;
			} else {
				total += value;
				prev = value;
			}
		}
		// A total of zero is reported as null.
		return total > 0 ? total : null;
	}

	/**
	 * Wandelt anerkannte republikanische GEDCOM-Daten (z.B. {@code 10 NIVO III} oder {@code AN III})
	 * in ein internes gregorianisches Datum um; Jahre ueber 200 werden nicht unterstuetzt.
	 */
	private static String parseFrenchRepublicanDate(String expr) {
		// Accepts three token layouts: year, month year, and day month year.
		if (expr == null || expr.isEmpty()) {
			return null;
		}
		// Removes a standalone "AN" word before the year, so "AN III" becomes "III".
		String normalized = expr.replaceAll("\\bAN\\s+", "").trim();
		if (normalized.isEmpty()) {
			return null;
		}
		String[] tokens = normalized.split("\\s+");
		Integer day = null;
		int monthIdx = -1;
		Integer repYear = null;
		if (tokens.length == 1) {
			repYear = parseRomanOrArabicYear(tokens[0]);
		} else if (tokens.length == 2) {
			monthIdx = findFrenchRepublicanMonth(tokens[0]);
			repYear = parseRomanOrArabicYear(tokens[1]);
			if (monthIdx < 0) {
				return null;
			}
		} else if (tokens.length == 3) {
			day = NumberUtil.parseInteger(tokens[0]);
			monthIdx = findFrenchRepublicanMonth(tokens[1]);
			repYear = parseRomanOrArabicYear(tokens[2]);
			// Regular months have days 1-30; the thirteenth entry (index 12) allows only days 1-6.
			if (day == null || day < 1 || day > 30 || monthIdx < 0 || (monthIdx == 12 && day > 6)) {
				return null;
			}
		} else {
			return null;
		}
		if (repYear == null || repYear < 1 || repYear > 200) {
			return null;
		}
		LocalDate yearStart;
		// Years 1-14 use the table; later years assume 22 September of 1791 plus the year, e.g.
		// year 15 gives 1806-09-22.
		if (repYear <= FRENCH_REPUBLICAN_YEAR_START.length) {
			yearStart = LocalDate.of(FRENCH_REPUBLICAN_YEAR_START[repYear - 1][0],
				FRENCH_REPUBLICAN_YEAR_START[repYear - 1][1],
				FRENCH_REPUBLICAN_YEAR_START[repYear - 1][2]);
		} else {
			yearStart = LocalDate.of(1791 + repYear, 9, 22);
		}
		if (monthIdx < 0) {
			return String.format("%04d", yearStart.getYear());
		}
		if (day == null) {
			// With no day, the result is the Gregorian month in which the 30-day month begins.
			// Example "NIVO III": 1794-09-22 plus 90 days is 1794-12-21, so the result is
			// "1794-12".
			LocalDate approxMonthStart = yearStart.plusDays((long) monthIdx * 30);
			return String.format("%04d-%02d", approxMonthStart.getYear(), approxMonthStart.getMonthValue());
		}
		// Example "10 NIVO III": 1794-09-22 plus 90 + 9 days gives 1794-12-30.
		LocalDate gregorian = yearStart.plusDays((long) monthIdx * 30 + (day - 1));
		return gregorian.toString();
	}

	/**
	 * Wandelt einen GEDCOM-Datumsstring (z.B. "15 MAR 1875") in das interne
	 * ISO-Format (1875-03-15) um. Kommentare in Klammern am Ende der Datumsangaben werden entfernt.
	 * Gregorianische und franzoesisch-republikanische Kalenderangaben werden bearbeitet.
	 * Bei ungenauen Daten und Datumsbereichen (ABT, BEF, FROM..TO, BET..AND, ...)
	 * wird das Startdatum geliefert.
	 */
	public static String getGedcomDateStr(final String gedcomDate) {
		if (gedcomDate == null || gedcomDate.length() == 0) {
			return null;
		}
		final String rawUpper = stripTrailingDateComment(gedcomDate).toUpperCase();
		if (rawUpper.isEmpty()) {
			return null;
		}
		// Read before stripDateQualifier removes the escape from the text.
		final boolean isFrenchRepublican = rawUpper.contains("@#DFRENCH R@") || rawUpper.contains("@#DFRENCH_R@");
		final String trimmed = stripDateQualifier(rawUpper);
		// Bei GEDCOM-Bereichen ohne Startdatum (TO ..., A ...) gibt es kein Startdatum.
		if (trimmed == null || trimmed.isEmpty()) {
			return null;
		}
		// A converted date must also pass dateValid; on failure the value is logged and null is
		// returned, with no Gregorian parse attempted.
		if (isFrenchRepublican || containsFrenchRepublicanMonth(trimmed)) {
			final String converted = parseFrenchRepublicanDate(trimmed);
			if (converted != null && dateValid(converted)) {
				return converted;
			}
			System.err.println("Ungültiges Datum: " + gedcomDate);
			return null;
		}
		final String[] givenParts = trimmed.split("\\s+");
		if (givenParts.length > 3) {
			System.err.println("Ungültiges Datum: " + gedcomDate);
			return null;
		}
		final String[] parts = new String[3];
		// A component that is not provided is stored as an empty string ("").
		if (givenParts.length < 2) {
			parts[0] = ""; // day
			parts[1] = ""; // month
			parts[2] = givenParts[0]; // year
		} else if (givenParts.length < 3) {
			// Monat Jahr oder Tag Monat
			final String candidateYear = normalizeSlashYear(givenParts[1]);
			// Two tokens: a numeric second token means month and year; otherwise it is day and
			// month, and the empty year then fails the four-digit check below.
			if (NumberUtil.parseInteger(candidateYear) != null) {
				// Monat Jahr. Beispiel JUL 1700/01
				parts[0] = ""; // day
				parts[1] = givenParts[0]; // month
				parts[2] = candidateYear; // year
				
			}
			else {
				// Tag Monat ohne Jahr
				parts[0] = givenParts[0]; // day
				parts[1] = givenParts[1]; // month
				parts[2] = ""; // year/empty
			}
		} else {
			parts[0] = givenParts[0]; // day
			parts[1] = givenParts[1]; // month
			parts[2] = givenParts[2]; // year
		}
		// The year must be exactly four digits after the dual-year step, e.g. "1700/01" becomes
		// "1700"; "875" is rejected.
		String yearStr = normalizeSlashYear(parts[2]);
		if (yearStr.length() != 4 || NumberUtil.parseInteger(yearStr) == null) {
			System.err.println("Ungültiges Datum: " + gedcomDate);
			return null;
		}
		String dayStr = parts[0];
		if (dayStr.length() == 1) {
			dayStr = "0" + dayStr;
		}
		// A bad day is logged and dropped while year and month are kept.
		if (dayStr.length() > 0 && (dayStr.length() != 2 || NumberUtil.parseInteger(dayStr) == null)) {
			System.err.println("Ungültiger Tag: " + gedcomDate);
			dayStr = "";
		}
		String monthStr = "";
		if (parts[1].length() > 0) {
			// Only English abbreviations match. An unknown month is logged and left empty, which
			// also drops the day, because the day is only appended after a month.
			switch (parts[1]) {
			case "JAN":
				monthStr = "01";
				break;
			case "FEB":
				monthStr = "02";
				break;
			case "MAR":
				monthStr = "03";
				break;
			case "APR":
				monthStr = "04";
				break;
			case "MAY":
				monthStr = "05";
				break;
			case "JUN":
				monthStr = "06";
				break;
			case "JUL":
				monthStr = "07";
				break;
			case "AUG":
				monthStr = "08";
				break;
			case "SEP":
				monthStr = "09";
				break;
			case "OCT":
				monthStr = "10";
				break;
			case "NOV":
				monthStr = "11";
				break;
			case "DEC":
				monthStr = "12";
				break;
			default:
				System.err.println("Ungültiger Monat: " + gedcomDate);
				break;
			}
		}
		String ret = yearStr;
		if (monthStr.length() > 0) {
			 ret += "-" + monthStr;
			 if (dayStr.length() > 0) {
				 ret += "-" + dayStr;
			 }
		}
		// Tag 31 in einem Monat mit 30 Tagen wird auf den 30. korrigiert.
		if (!dateValid (ret)) {
			if ((dayStr.length() > 0) && (monthStr.length() > 0) && (yearStr.length() > 0)) {
				final Integer day = NumberUtil.parseInteger(dayStr);
				final Integer month = NumberUtil.parseInteger(monthStr);
				final Integer year = NumberUtil.parseInteger(yearStr);
				if ((day != null) && (month != null) && (year != null)) {
					// Example "31 APR 1875" becomes "1875-04-30". Other impossible days, such as
					// "30 FEB 1875", are not adjusted and fail the final check.
					if (getDaysInMonth (year, month) == 30) {
						if (day == 31) {
							ret = yearStr + "-" + monthStr + "-30";
							System.err.println ("Ungültiger Tag: " + gedcomDate + " => " + ret);
						}
					}
				}
			}
		}
		if (!dateValid (ret)) {
			System.err.println ("Ungültiges Datum : " + gedcomDate);
			return null; 
		}
		return ret;
	}

	/**
	 * Glaettet Angaben wie 1700/01 zu 1700, damit das Datum gueltig wird.
	 * Das Ergebnis ist jedoch ungenau.
	 */
	private static String normalizeSlashYear(final String rawYear) {
		// Null gives "". The slash must sit at index 4 with text after it and both sides numeric:
		// "1700/01" gives "1700", while "1700/" is returned unchanged.
		if (rawYear == null) {
			return "";
		}
		int slashIdx = rawYear.indexOf('/');
		if (slashIdx == 4 && rawYear.length() > 5) {
			String first = rawYear.substring(0,  4);
			String second = rawYear.substring(5);
			if (NumberUtil.parseInteger(first) != null && NumberUtil.parseInteger(second) != null) {
				return first;
			}
		}
		return rawYear;
	}

	/**
	 * Uses the Julian rule before 1582 and the Gregorian rule from then on: 1500 is a leap year,
	 * 1700 is not, 2000 is.
	 */
	public static boolean isLeapYear(final int year) {
	    // are there 366 days?
	    if (year % 4 != 0) {
            return false;  // no
        }
	    if (year < 1582) {
	    	// every fourth year before 1582
	    	return true; // yes
	    }
	    // have to look closer...
	    if (year % 400 == 0) {
            return true;  // yes
        }
	    if (year % 100 == 0) {
            return false; // no, 365
        }
	    return true;  // yes
	}

	/**
	 * Any month outside 2, 4, 6, 9 and 11 falls to the default, so month 13 also yields 31.
	 */
	public static int getDaysInMonth(final int year, final int month) {
		switch (month) { 
		case 2: // February
			return isLeapYear(year) ? 29 : 28;
		case 4:  // months having 30 days
		case 6:
		case 9:
		case 11:
			return 30;
		default:
			return 31;
		}
	}
	
	// ISO date YYYY-MM-DD
	public static LocalDate getDate(String str) {
		// The text is resolved through PatternUtil before ISO parsing; any exception on the way
		// yields null.
		try {
			str = PatternUtil.resolveDatePattern(str);
			return LocalDate.parse(str);
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	// ISO date YYYY-MM-DD
	public static boolean dateValid(final String str) {
		if (isDummy(str)) {
			return true;
		}
		// Only checks the length and the dash positions. The real check is that getMinDate and
		// getMaxDate both build a LocalDate without throwing, so "1875-13" fails there.
		if (str.length() != 4 && 
		   (str.length() !=7 || str.charAt(4) != '-') &&
		   (str.length() != 10 || str.charAt(4) != '-' || str.charAt(7) != '-')) {
			return false;
		}
		try {
			getMinDate (str);
			getMaxDate (str);
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	// empty string, "?" or "+"
	public static boolean isDummy(final String str) { 
		if ((str == null) || (str.length() == 0)) {
			return true;
		}
		if (str.length() == 1) {
			return StringUtil.equals(str, "?", "+");
		}
		return false;
	}

	// ISO date YYYY-MM-DD
	public static LocalDate getMinDate(final String str) {
		// Fully known dates parse directly. Otherwise each unknown digit takes its lowest possible
		// value, and year '?' becomes 0, e.g. "18??" gives 1800.
		if (str == null || str.length() <= 1) {
			return null;
		}
		try {
			return LocalDate.parse(str);
		} catch (final Exception e) {
			// ignore
		}
		String yearStr = str.substring(0, 4);
		yearStr = yearStr.replaceAll("\\?", "0");
		final int year = Integer.parseInt(yearStr);
		int month;
		if (str.length() >= 7) {
			final String monthStr = str.substring(5, 7);
			// "??" gives 1; "?d" gives d, or 10 when d is 0; "d?" gives d*10, or 1 when d is 0,
			// e.g. "1?" gives 10.
			if (monthStr.equals("??")) {
				month = 1;
			} else if (monthStr.charAt(0) == '?') {
				final int d = monthStr.charAt(1) - '0';
				month = d == 0 ? 10 : d;
			} else if (monthStr.charAt(1) == '?') {
				final int d = monthStr.charAt(0) - '0';
				month = d == 0 ? 1 : d * 10;
			} else {
				month = (monthStr.charAt(0) - '0') * 10 + (monthStr.charAt(1) - '0');
			}
		} else {
			month = 1;
		}		
		int day;
		if (str.length() == 10) { 
			final String dayStr = str.substring(8, 10);
			// Same rules as the month: "?5" gives 5, "?0" gives 10, "2?" gives 20, "0?" gives 1.
			if (dayStr.equals("??")) {
				day = 1;
			} else if (dayStr.charAt(0) == '?') {
				final int d = dayStr.charAt(1) - '0';
				day = d == 0 ? 10 : d;
			} else if (dayStr.charAt(1) == '?') {
				final int d = dayStr.charAt(0) - '0';
				day = d == 0 ? 1 : d * 10;				
			} else {
				day = (dayStr.charAt(0) - '0') * 10 + (dayStr.charAt(1) - '0');
			}
		} else {
			day = 1;
		}
		// Impossible combinations throw here, e.g. "1875-02-3?" gives 30 February; dateValid
		// relies on this exception.
		return LocalDate.of(year, month, day);
	}
	
	// ISO date YYYY-MM-DD
	public static LocalDate getMaxDate(final String str) {
		if (str == null || str.length() <= 1) {
			return null;
		}
		try {
			return LocalDate.parse(str);
		} catch (final Exception e) {
			// ignore
		}
		String yearStr = str.substring(0, 4);
		// Unknown year digits become 9, e.g. "18??" gives 1899; a missing month means December.
		yearStr = yearStr.replaceAll("\\?", "9");
		final int year = Integer.parseInt(yearStr);
		int month;
		if (str.length() >= 7) {
			final String monthStr = str.substring(5, 7);
			if (monthStr.equals("??")) {
				month = 12;
			} else {
				int monthFirstDigit;
				// For "?d" the tens digit is 1 only when d is below 3, e.g. "?2" gives 12 and "?5"
				// gives 05. For "d?" a leading 0 gives 09 and any other leading digit gives d2.
				if (monthStr.charAt(0) == '?') {
					final int monthSecondDigit = monthStr.charAt(1) - '0';
					if (monthSecondDigit < 3) {
						monthFirstDigit = 1;
					} else {
						monthFirstDigit = 0;
					}
				} else {
					monthFirstDigit = (monthStr.charAt(0) - '0');
				}
				int monthSecondDigit;
				if (monthStr.charAt(1) == '?') {
					monthFirstDigit = (monthStr.charAt(0) - '0');
					if (monthFirstDigit == 0) {
						monthSecondDigit = 9;
					} else {
						monthSecondDigit = 2;
					}
				} else {
					monthSecondDigit = (monthStr.charAt(1) - '0');
				}
				month = monthFirstDigit * 10 + monthSecondDigit;
			}
		} else {
			month = 12;
		}
		int day;
		if (str.length() == 10) { 
			final String dayStr = str.substring(8, 10);
			// maxDay depends on the resolved year and month, so the day is fitted to that month.
			final int maxDay = getDaysInMonth(year, month); 			
			if (dayStr.equals("??")) {
				day = maxDay;
			} else if (dayStr.charAt(0) == '?') {
				final int d = dayStr.charAt(1) - '0';
				if (30 + d <= maxDay) {
					day = 30 + d; 
				} else if (20 + d <= maxDay) {
					day = 20 + d; 
				} else {
					day = 10 + d;  
				}
			} else if (dayStr.charAt(1) == '?') {
				final int d = dayStr.charAt(0) - '0';
				if (d * 10 <= maxDay) {
					day = Math.min(d * 10 + 9, maxDay);
				} else {
					day = d * 10;
				} 
			} else {
				day = (dayStr.charAt(0) - '0') * 10 + (dayStr.charAt(1) - '0');
			}
		} else {
			// Without a day the last day of the month is used, e.g. "1900-02" gives 1900-02-28.
			day = getDaysInMonth(year, month);
		}
		return LocalDate.of(year, month, day);
	}		
}
