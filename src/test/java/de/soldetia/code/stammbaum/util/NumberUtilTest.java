/*
 * Checks that parseInteger keeps the sign of -12 and returns null for null, empty or partly
 * numeric text, while parseInt falls back to 0 for text that is not a number.
 */
package de.soldetia.code.stammbaum.util;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NumberUtilTest {

	@Test
	void parsesNumbersAndFallsBackForNonNumbers() {
		assertAll(
			() -> assertEquals(-12, NumberUtil.parseInteger("-12")),
			() -> assertNull(NumberUtil.parseInteger(null)),
			() -> assertNull(NumberUtil.parseInteger("")),
			() -> assertNull(NumberUtil.parseInteger("12a")),
			() -> assertEquals(7, NumberUtil.parseInt("7")),
			() -> assertEquals(0, NumberUtil.parseInt("sieben")));
	}
}
