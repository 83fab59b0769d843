package de.soldetia.code.stammbaum.scripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Building-Block: sammelt Original-Varianten und bildet pro Vergleichsschluessel deterministisch
 * die kanonische Schreibweise. Nur Gruppen mit &ge;2 unterschiedlichen Varianten werden gemappt.
 */
final class CanonicalVariantResolver {

	private final boolean foldDiacritics;
	/** Vergleichsschluessel → (Originalvariante → Haeufigkeit), in Ersterfassungs-Reihenfolge. */
	private final Map<String, Map<String, Integer>> variants = new LinkedHashMap<>();

	CanonicalVariantResolver(boolean foldDiacritics) {
		this.foldDiacritics = foldDiacritics;
	}

	/** Registriert ein Original-Vorkommen (null/blank ignoriert). */
	void add(String value) {
		if (value == null || value.isBlank()) {
			return;
		}
		String key = NameAndPlaceRules.canonicalVariantKey(value, foldDiacritics);
		if (key.isEmpty()) {
			return;
		}
		// The first value registered under a key fixes its position in insertion order. Repeated
		// identical spellings raise that spelling's count.
		variants.computeIfAbsent(key, k -> new LinkedHashMap<>()).merge(value, 1, Integer::sum);
	}

	/** Baut die Vergleichsschluessel→kanonische-Schreibweise-Map (nur &ge;2-Varianten-Gruppen). */
	Map<String, String> buildCanonicalMap() {
		Map<String, String> canonical = new HashMap<>();
		for (Map.Entry<String, Map<String, Integer>> e : variants.entrySet()) {
			// A group that contains only one distinct spelling gets no entry, so resolve returns
			// null for it.
			if (e.getValue().size() < 2) {
				continue; // nur echte Schreibvarianten, keine einheitlich geschriebenen Gruppen
			}
			// Deterministische Wahl der kanonischen Form: Haeufigkeit, dann Schreibqualitaet,
			// dann Laenge, dann lexikografisch.
			List<Map.Entry<String, Integer>> entries = new ArrayList<>(e.getValue().entrySet());
			entries.sort((a, b) -> {
				// Ties are broken by higher frequency, then higher spelling quality score, then
				// longer trimmed text, then lexicographic order. For example, "Müller" seen 3
				// times wins over "Mueller" seen once.
				int cmp = Integer.compare(b.getValue(), a.getValue());
				if (cmp != 0) {
					return cmp;
				}
				cmp = Integer.compare(NameAndPlaceRules.spellingQualityScore(b.getKey()),
						NameAndPlaceRules.spellingQualityScore(a.getKey()));
				if (cmp != 0) {
					return cmp;
				}
				cmp = Integer.compare(b.getKey().trim().length(), a.getKey().trim().length());
				return cmp != 0 ? cmp : a.getKey().compareTo(b.getKey());
			});
			// The winner is stored trimmed, so a value that differs from it only by surrounding
			// spaces still resolves to the trimmed form.
			canonical.put(e.getKey(), entries.get(0).getKey().trim());
		}
		return canonical;
	}

	/**
	 * Loest den Ist-Wert auf seine kanonische Schreibweise auf.
	 * Liefert null, wenn es keine gibt oder der Wert bereits die kanonische Form ist.
	 */
	String resolve(Map<String, String> canonical, String current) {
		if (canonical == null || canonical.isEmpty() || current == null || current.isBlank()) {
			return null;
		}
		// The value must be keyed with the same diacritic-folding setting used when it was added,
		// or the lookup misses.
		String target = canonical.get(NameAndPlaceRules.canonicalVariantKey(current, foldDiacritics));
		if (target == null || target.equals(current)) {
			return null;
		}
		return target;
	}
}
