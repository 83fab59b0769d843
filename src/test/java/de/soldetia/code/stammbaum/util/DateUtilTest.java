/*
 * Checks DateUtil's internal date strings against fixed examples: building them from parts,
 * validating them, bounding them by LocalDate, and converting them from and to GEDCOM phrases.
 * These strings are written as year, year-month or year-month-day, with ? for an unknown digit.
 * Each test wraps its cases in assertAll, so every failing case is reported and not only the
 * first.
 */
package de.soldetia.code.stammbaum.util;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class DateUtilTest {

	@Test
	void buildsInternalDatesFromParts() {
		// Parts are year, month and day, and one-digit fields are padded to two. A single
		// eight-character argument reads as DDMMYYYY with _ for unknown fields, so 15__1875 keeps
		// day 15 and shows the month as ??. A three-digit year, four characters or all underscores
		// give an empty string.
		assertAll(
			() -> assertEquals("1875-03-05", DateUtil.getDateStr("1875", "3", "5")),
			() -> assertEquals("1875-03", DateUtil.getDateStr("1875", "03", null)),
			() -> assertEquals("1875", DateUtil.getDateStr("____1875")),
			() -> assertEquals("1875-??-15", DateUtil.getDateStr("15__1875")),
			() -> assertEquals("????-03-15", DateUtil.getDateStr("1503____")),
			() -> assertEquals("?", DateUtil.getDateStr(null, null, "??")),
			() -> assertEquals("+", DateUtil.getDateStr("", "", "+")),
			() -> assertEquals("", DateUtil.getDateStr("________")),
			() -> assertEquals("", DateUtil.getDateStr("1503")),
			() -> assertEquals("", DateUtil.getDateStr("875", null, null)));
	}

	@Test
	void validatesExactAndPartlyUnknownDates() {
		// A digit written as ? passes when some real date fits: 18??-1?-3? fits 1800-10-30, but no
		// February day lies in the thirties. By the rule below, 1500 is a leap year, while 1700 is
		// not because it is divisible by 100 but not by 400, and February 1900 has 28 days.
		assertAll(
			() -> assertTrue(DateUtil.dateValid("")),
			() -> assertTrue(DateUtil.dateValid("?")),
			() -> assertFalse(DateUtil.dateValid("x")),
			() -> assertTrue(DateUtil.dateValid("1876-02-29")),
			() -> assertFalse(DateUtil.dateValid("1875-02-29")),
			() -> assertFalse(DateUtil.dateValid("1875-13")),
			() -> assertFalse(DateUtil.dateValid("1875/03")),
			() -> assertFalse(DateUtil.dateValid("18x5")),
			() -> assertTrue(DateUtil.dateValid("18??-1?-3?")),
			() -> assertFalse(DateUtil.dateValid("1875-02-3?")),
			// Julian rule before 1582, Gregorian after
			() -> assertTrue(DateUtil.isLeapYear(1500)),
			() -> assertFalse(DateUtil.isLeapYear(1700)),
			() -> assertTrue(DateUtil.isLeapYear(1600)),
			() -> assertEquals(28, DateUtil.getDaysInMonth(1900, 2)),
			() -> assertEquals(30, DateUtil.getDaysInMonth(1900, 4)));
	}

	@Test
	void boundsOfPartlyUnknownDates() {
		// Min takes the lowest fitting value for each ? and max the highest. 04-?0 starts at day
		// 10 because day 00 does not exist, 04-?1 ends at 21 because April has no 31st, and a
		// missing day spans the whole month. getDate needs a full date, and %CY% stands for the
		// current year.
		assertAll(
			() -> assertEquals(LocalDate.of(1800, 1, 1), DateUtil.getMinDate("18??")),
			() -> assertEquals(LocalDate.of(1899, 12, 31), DateUtil.getMaxDate("18??")),
			() -> assertEquals(LocalDate.of(1875, 2, 1), DateUtil.getMinDate("1875-?2")),
			() -> assertEquals(LocalDate.of(1875, 12, 31), DateUtil.getMaxDate("1875-?2")),
			() -> assertEquals(LocalDate.of(1875, 9, 30), DateUtil.getMaxDate("1875-0?")),
			() -> assertEquals(LocalDate.of(1875, 4, 10), DateUtil.getMinDate("1875-04-?0")),
			() -> assertEquals(LocalDate.of(1875, 4, 21), DateUtil.getMaxDate("1875-04-?1")),
			() -> assertEquals(LocalDate.of(1875, 4, 30), DateUtil.getMaxDate("1875-04-3?")),
			() -> assertEquals(LocalDate.of(1900, 2, 28), DateUtil.getMaxDate("1900-02")),
			() -> assertEquals(LocalDate.of(1875, 3, 15), DateUtil.getMaxDate("1875-03-15")),
			() -> assertNull(DateUtil.getMinDate("?")),
			() -> assertEquals(LocalDate.of(1875, 3, 15), DateUtil.getDate("1875-03-15")),
			() -> assertEquals(LocalDate.now().getYear(), DateUtil.getDate("%CY%-01-01").getYear()),
			() -> assertNull(DateUtil.getDate("18??")));
	}

	@Test
	void readsGedcomDates() {
		// Reading keeps the start of a range and ignores the second half of a dual year and
		// qualifiers such as ABT. It cuts 31 APR back to the last day of April. A range with only
		// an end gives null, and so does 30 FEB 1900. French republican dates are converted, so 10
		// NIVO III becomes 1794-12-30.
		assertAll(
			() -> assertEquals("1875-03-05", DateUtil.getGedcomDateStr("5 mar 1875")),
			() -> assertEquals("1700-07", DateUtil.getGedcomDateStr("JUL 1700/01")),
			() -> assertEquals("1875", DateUtil.getGedcomDateStr("ABT 1875")),
			() -> assertEquals("1850", DateUtil.getGedcomDateStr("BET 1850 AND 1860")),
			() -> assertEquals("1850-01-01", DateUtil.getGedcomDateStr("FROM 1 JAN 1850 TO 1860")),
			() -> assertEquals("1875-03-15", DateUtil.getGedcomDateStr("INT 15 MAR 1875 (laut Kirchenbuch)")),
			() -> assertEquals("1900-04-30", DateUtil.getGedcomDateStr("31 APR 1900")),
			() -> assertEquals("1794-12-30", DateUtil.getGedcomDateStr("@#DFRENCH R@ 10 NIVO III")),
			() -> assertEquals("1793-09", DateUtil.getGedcomDateStr("VEND AN II")),
			() -> assertNull(DateUtil.getGedcomDateStr("TO 1860")),
			() -> assertNull(DateUtil.getGedcomDateStr("875")),
			() -> assertNull(DateUtil.getGedcomDateStr("30 FEB 1900")),
			() -> assertNull(DateUtil.getGedcomDateStr("1 2 3 1875")),
			() -> assertEquals("1860", DateUtil.getGedcomDateEndStr("BET 1850 AND 1860")),
			() -> assertEquals("1860-05", DateUtil.getGedcomDateEndStr("FROM 1850 TO MAY 1860")),
			() -> assertEquals("1860", DateUtil.getGedcomDateEndStr("TO 1860")),
			() -> assertEquals("1794-12-30", DateUtil.getGedcomDateEndStr("@#DFRENCH R@ FROM 1 VEND III TO 10 NIVO III")),
			() -> assertNull(DateUtil.getGedcomDateEndStr("1860")));
	}

	@Test
	void writesGedcomDates() {
		// Writing keeps only the fully known part. An unknown day digit drops the day, and an
		// unknown or invalid month drops both month and day. Unknown year digits become ABT with
		// zeros, and no known year gives null.
		assertAll(
			() -> assertEquals("15 MAR 1875", DateUtil.toGedcomDateStr("1875-03-15")),
			() -> assertEquals("MAR 1875", DateUtil.toGedcomDateStr("1875-03-1?")),
			() -> assertEquals("1875", DateUtil.toGedcomDateStr("1875-??-15")),
			() -> assertEquals("1875", DateUtil.toGedcomDateStr("1875-13")),
			() -> assertEquals("ABT 1800", DateUtil.toGedcomDateStr("18??")),
			() -> assertNull(DateUtil.toGedcomDateStr("????-03-15")),
			() -> assertNull(DateUtil.toGedcomDateStr("?")),
			() -> assertEquals("FROM 1850 TO MAR 1860", DateUtil.toGedcomDateRangeStr("1850", "1860-03")),
			() -> assertEquals("1850", DateUtil.toGedcomDateRangeStr("1850", null)),
			() -> assertEquals("TO 1860", DateUtil.toGedcomDateRangeStr("", "1860")),
			() -> assertNull(DateUtil.toGedcomDateRangeStr("+", null)));
	}
}
