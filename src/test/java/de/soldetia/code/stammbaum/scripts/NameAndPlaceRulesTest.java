/*
 * Checks the static text rules in NameAndPlaceRules: when a birth name is redundant, how person
 * names are capitalised, how labels and places are normalised, when a double surname is proposed,
 * and how variant keys and spelling scores compare. Each test wraps its cases in assertAll, so
 * every failing case is reported and not only the first. The inputs are plain strings, and no
 * database or shared state is involved.
 */
package de.soldetia.code.stammbaum.scripts;

import static de.soldetia.code.stammbaum.scripts.NameAndPlaceRules.canonicalVariantKey;
import static de.soldetia.code.stammbaum.scripts.NameAndPlaceRules.capitalizePersonName;
import static de.soldetia.code.stammbaum.scripts.NameAndPlaceRules.normalizeLabelText;
import static de.soldetia.code.stammbaum.scripts.NameAndPlaceRules.normalizePlaceName;
import static de.soldetia.code.stammbaum.scripts.NameAndPlaceRules.proposeHyphenatedSurname;
import static de.soldetia.code.stammbaum.scripts.NameAndPlaceRules.spellingQualityScore;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.Normalizer;

import org.junit.jupiter.api.Test;

class NameAndPlaceRulesTest {

	@Test
	void birthNameIsRedundantOnlyWhenGivenAndEqualToTheLastName() {
		// Case and surrounding blanks are ignored in the comparison. A blank birth name is not
		// redundant, even against a blank last name.
		assertAll(
			() -> assertTrue(NameAndPlaceRules.isRedundantBirthName("Meier", " meier ")),
			() -> assertFalse(NameAndPlaceRules.isRedundantBirthName("", " ")),
			() -> assertFalse(NameAndPlaceRules.isRedundantBirthName("Meier", "Schulz")));
	}

	@Test
	void capitalizesPersonNames() {
		// With true, a name written all in capitals is recased ("LUDWIG VON BAYERN" becomes
		// "Ludwig von Bayern") while the roman numeral XIV stays upper case. With false the
		// capitals are kept. Mixed case such as McDonald survives either way. A particle inside a
		// name stays lower case, but "von" on its own is capitalised.
		assertAll(
			() -> assertEquals("O'Brien", capitalizePersonName(" o'brien ", false)),
			() -> assertEquals("Anna-Maria", capitalizePersonName("anna-maria", false)),
			() -> assertEquals("McDonald", capitalizePersonName("McDonald", true)),
			() -> assertEquals("Von", capitalizePersonName("von", false)),
			() -> assertEquals("Ludwig van Beethoven", capitalizePersonName("ludwig van beethoven", false)),
			() -> assertEquals("Ludwig von Bayern", capitalizePersonName("LUDWIG VON BAYERN", true)),
			() -> assertEquals("LUDWIG VON BAYERN", capitalizePersonName("LUDWIG VON BAYERN", false)),
			() -> assertEquals("Ludwig XIV", capitalizePersonName("LUDWIG XIV", true)),
			() -> assertEquals("Müller-Lüdenscheidt", capitalizePersonName("MÜLLER-LÜDENSCHEIDT", true)));
	}

	@Test
	void normalizesLabelsAndPlaces() {
		// Labels lose doubled spaces and trailing ",;" and have capitals recased, yet McDonald and
		// USA stay as written. In places, a spaced en dash becomes a bare hyphen. A final period
		// is dropped after "aisch." but kept in "a.d." and in "St." once the ";" is gone.
		assertAll(
			() -> assertEquals("Taufe in Berlin", normalizeLabelText("taufe  IN BERLIN,;", true)),
			() -> assertEquals("Taufe McDonald USA", normalizeLabelText("taufe McDonald USA", true)),
			() -> assertEquals("Frankfurt am Main", normalizePlaceName("FRANKFURT AM MAIN", true)),
			() -> assertEquals("Frankfurt-am-Main", normalizePlaceName("frankfurt-am-main", false)),
			() -> assertEquals("Wien-Innere Stadt", normalizePlaceName("wien – innere stadt", false)),
			() -> assertEquals("Neustadt a.d. Aisch", normalizePlaceName("neustadt a.d. aisch.", false)),
			() -> assertEquals("Ort St.", normalizePlaceName("ort st.;", false)));
	}

	@Test
	void proposesDoubleSurnamesOnlyForTwoPlausibleParts() {
		// A proposal joins exactly two surname parts with a hyphen, including parts separated by a
		// spaced en dash, and keeps a leading "von". Null is expected for input already
		// hyphenated, three parts, the same name twice in any case, a part in capitals, "Witwe", a
		// roman numeral or a digit.
		assertAll(
			() -> assertEquals("Müller-Schmidt", proposeHyphenatedSurname("Müller  Schmidt")),
			() -> assertEquals("Müller-Schmidt", proposeHyphenatedSurname("Müller \u2013 Schmidt")),
			() -> assertEquals("von Müller-Schmidt", proposeHyphenatedSurname("von Müller Schmidt")),
			() -> assertNull(proposeHyphenatedSurname("Müller-Schmidt")),
			() -> assertNull(proposeHyphenatedSurname("Müller Schmidt Meier")),
			() -> assertNull(proposeHyphenatedSurname("Meier meier")),
			() -> assertNull(proposeHyphenatedSurname("Meier Meier")),
			() -> assertNull(proposeHyphenatedSurname("MEIER Schmidt")),
			() -> assertNull(proposeHyphenatedSurname("Meier Witwe")),
			() -> assertNull(proposeHyphenatedSurname("Ludwig XIV")),
			() -> assertNull(proposeHyphenatedSurname("Meier 2")));
	}

	@Test
	void variantKeysAndSpellingScores() {
		// NFD splits ü into u plus a combining diaeresis, so the key must not depend on the
		// Unicode normal form of its input.
		String decomposed = Normalizer.normalize("Müller", Normalizer.Form.NFD);
		// With true, diacritics are stripped (ü becomes u). Either way the key is lower case
		// without blanks, hyphen, parentheses or period. The scores rank the umlaut above the "ue"
		// spelling, and a capital initial above lower case, a leading blank, a trailing comma or
		// all capitals.
		assertAll(
			() -> assertEquals("mullerludenscheidt", canonicalVariantKey("Müller-Lüdenscheidt", true)),
			() -> assertEquals("müllerlüdenscheidt", canonicalVariantKey(" Müller (Lüdenscheidt). ", false)),
			() -> assertEquals(canonicalVariantKey("Müller", false), canonicalVariantKey(decomposed, false)),
			() -> assertTrue(spellingQualityScore("Müller") > spellingQualityScore("Mueller")),
			() -> assertTrue(spellingQualityScore("Mueller") > spellingQualityScore("mueller")),
			() -> assertTrue(spellingQualityScore("Mueller") > spellingQualityScore(" Mueller")),
			() -> assertTrue(spellingQualityScore("Mueller") > spellingQualityScore("Mueller,")),
			() -> assertTrue(spellingQualityScore("Mueller") > spellingQualityScore("MUELLER")));
	}
}
