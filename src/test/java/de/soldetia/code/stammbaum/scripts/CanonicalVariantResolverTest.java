/*
 * Checks how CanonicalVariantResolver picks one spelling per group of added values. It also checks
 * how resolve maps a variant to that spelling, returning null for the chosen spelling itself and
 * for unknown values.
 */
package de.soldetia.code.stammbaum.scripts;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CanonicalVariantResolverTest {

	@Test
	void mostFrequentSpellingWinsThenTheBetterOne() {
		CanonicalVariantResolver resolver = new CanonicalVariantResolver(false);
		// Meier occurs twice and meier once, so Meier wins; Berlin, and Berlin tie at one each,
		// and Berlin wins; Schulz has no variant, and null and blank add nothing, which leaves two
		// map entries.
		for (String v : new String[] { "Meier", "meier", "Meier", "Schulz", "Schulz", "Berlin,", "Berlin", null, " " }) {
			resolver.add(v);
		}
		Map<String, String> canonical = resolver.buildCanonicalMap();
		assertAll(
			() -> assertEquals(2, canonical.size()),
			() -> assertEquals("Meier", resolver.resolve(canonical, "meier")),
			() -> assertNull(resolver.resolve(canonical, "Meier")),
			() -> assertEquals("Berlin", resolver.resolve(canonical, "Berlin,")),
			() -> assertNull(resolver.resolve(canonical, "Schulz")),
			() -> assertNull(resolver.resolve(canonical, "Unbekannt")));
	}

	@Test
	void foldingDiacriticsJoinsUmlautSpellings() {
		CanonicalVariantResolver folding = new CanonicalVariantResolver(true);
		CanonicalVariantResolver exact = new CanonicalVariantResolver(false);
		// Folding joins Muller with the two Müller entries under Müller; without folding the
		// spellings form no group and the map stays empty.
		for (String v : new String[] { "Muller", "Müller ", "Müller " }) {
			folding.add(v);
			exact.add(v);
		}
		assertAll(
			() -> assertEquals("Müller", folding.resolve(folding.buildCanonicalMap(), "Muller")),
			() -> assertEquals("Müller", folding.resolve(folding.buildCanonicalMap(), "Müller ")),
			() -> assertEquals(Map.of(), exact.buildCanonicalMap()));
	}
}
