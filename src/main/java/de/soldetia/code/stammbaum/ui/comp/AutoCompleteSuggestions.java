package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.util.I18n;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds vocabularies (suggestion pools) from the currently loaded data and provides matching helpers for
 * auto-completion.
 *
 * <p>
 * This class has no Swing dependencies. It does not persist anything.
 * </p>
 *
 * <p>
 * Pools:
 * <ul>
 * <li>Whole-field fields (e.g. last name, city): distinct values collected case-insensitively (one representative
 * "most frequent" spelling per lowercased key, ties collator-smallest), sorted using {@link Collator} based on
 * {@link I18n#getLocale()}.</li>
 * <li>First name: a <b>full-value pool</b> (prefix matching of the whole field) and a <b>token
 * pool</b> (matching of the single name under the caret).</li>
 * </ul>
 * </p>
 */
public class AutoCompleteSuggestions {

	/**
	 * Replacing text[replaceStart, replaceEnd) with replacementText yields the field after
	 * choosing this suggestion.
	 */
	public record Suggestion(String displayText, String replacementText, int replaceStart, int replaceEnd) {

		@Override
		public String toString() {
			return displayText;
		}
	}

	private AutoCompleteSuggestions() {
	}

	// =========================================================================
	// Pool building
	// =========================================================================

	/** Last name / surname (includes name of birth). */
	public static List<String> collectFamilyNames() {
		Map<String, Map<String, Integer>> groups = new HashMap<>();
		// All loops skip null collections and null entries, so missing data gives an empty pool.
		if (App.persons != null) {
			for (Person p : App.persons) {
				if (p == null) {
					continue;
				}
				addRawValue(groups, p.getLastName());
				addRawValue(groups, p.getNameOfBirth());
			}
		}
		return finalizePool(groups);
	}

	/** Full first-name values (no tokenisation). */
	public static List<String> collectFirstNameFullValues() {
		Map<String, Map<String, Integer>> groups = new HashMap<>();
		if (App.persons != null) {
			for (Person p : App.persons) {
				if (p == null) {
					continue;
				}
				addRawValue(groups, p.getFirstName());
			}
		}
		return finalizePool(groups);
	}

	/** First-name tokens (split on whitespace). */
	public static List<String> collectFirstNameTokens() {
		Map<String, Map<String, Integer>> groups = new HashMap<>();
		if (App.persons != null) {
			for (Person p : App.persons) {
				if (p == null) {
					continue;
				}
				String fn = p.getFirstName();
				if (fn == null) {
					continue;
				}
				String trimmed = fn.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				// A name like " Anna  Maria " gives tokens "Anna" and "Maria"; surrounding
				// whitespace is trimmed first so no empty token appears.
				String[] parts = trimmed.split("\\s+");
				for (String token : parts) {
					addRawValue(groups, token);
				}
			}
		}
		return finalizePool(groups);
	}

	/** All "place" fields (birth/death/address/job/event/relation). */
	public static List<String> collectPlaces() {
		Map<String, Map<String, Integer>> groups = new HashMap<>();

		if (App.persons != null) {
			for (Person p : App.persons) {
				if (p == null) {
					continue;
				}
				addRawValue(groups, p.getPlaceOfBirth());
				addRawValue(groups, p.getPlaceOfDeath());
			}
		}

		if (App.addresses != null) {
			for (Address a : App.addresses) {
				if (a != null) {
					addRawValue(groups, a.getCity());
				}
			}
		}

		if (App.jobs != null) {
			for (Job j : App.jobs) {
				if (j != null) {
					addRawValue(groups, j.getLocation());
				}
			}
		}

		if (App.events != null) {
			for (Event e : App.events) {
				if (e != null) {
					addRawValue(groups, e.getLocation());
				}
			}
		}

		// Relations are looked up per person; App.persons must be non-null for this to run.
		if (App.relations != null && App.persons != null) {
			for (Person p : App.persons) {
				if (p == null) {
					continue;
				}
				for (Relation r : App.relations.get(p)) {
					if (r == null) {
						continue;
					}
					addRawValue(groups, r.getPlaceOfBegin());
					addRawValue(groups, r.getPlaceOfEnd());
				}
			}
		}

		return finalizePool(groups);
	}

	public static List<String> collectStreets() {
		Map<String, Map<String, Integer>> groups = new HashMap<>();
		if (App.addresses != null) {
			for (Address a : App.addresses) {
				if (a != null) {
					addRawValue(groups, a.getStreet());
				}
			}
		}
		return finalizePool(groups);
	}

	public static List<String> collectZipCodes() {
		Map<String, Map<String, Integer>> groups = new HashMap<>();
		if (App.addresses != null) {
			for (Address a : App.addresses) {
				if (a != null) {
					addRawValue(groups, a.getZipCode());
				}
			}
		}
		return finalizePool(groups);
	}

	public static List<String> collectCountries() {
		Map<String, Map<String, Integer>> groups = new HashMap<>();
		if (App.addresses != null) {
			for (Address a : App.addresses) {
				if (a != null) {
					addRawValue(groups, a.getCountry());
				}
			}
		}
		return finalizePool(groups);
	}

	public static List<String> collectJobLabels() {
		Map<String, Map<String, Integer>> groups = new HashMap<>();
		if (App.jobs != null) {
			for (Job j : App.jobs) {
				if (j != null) {
					addRawValue(groups, j.getLabel());
				}
			}
		}
		return finalizePool(groups);
	}

	public static List<String> collectOrganisations() {
		Map<String, Map<String, Integer>> groups = new HashMap<>();
		if (App.jobs != null) {
			for (Job j : App.jobs) {
				if (j != null) {
					addRawValue(groups, j.getOrganisation());
				}
			}
		}
		return finalizePool(groups);
	}

	public static List<String> collectEventLabels() {
		Map<String, Map<String, Integer>> groups = new HashMap<>();
		if (App.events != null) {
			for (Event e : App.events) {
				if (e != null) {
					addRawValue(groups, e.getLabel());
				}
			}
		}
		return finalizePool(groups);
	}

	// =========================================================================
	// Matching
	// =========================================================================

	/**
	 * Whole-field matching strategy: prefix first, then contains.
	 */
	public static List<Suggestion> matchWholeField(String text, List<String> pool, int maxResults, boolean showOnEmpty) {
		// No pool, empty pool or a non-positive limit gives an empty list.
		if (pool == null || pool.isEmpty() || maxResults <= 0) {
			return List.of();
		}

		String safeText = (text == null) ? "" : text;
		String query = safeText.trim();

		if (query.isEmpty()) {
			if (!showOnEmpty) {
				return List.of();
			}
			List<Suggestion> result = new ArrayList<>();
			for (String candidate : pool) {
				if (candidate == null) {
					continue;
				}
				// Empty query: don't suggest exact current text
				if (candidate.equals(safeText)) {
					continue;
				}
				// The suggestion replaces the whole field, including any surrounding whitespace.
				result.add(new Suggestion(candidate, candidate, 0, safeText.length()));
				if (result.size() >= maxResults) {
					break;
				}
			}
			return result;
		}

		String queryLower = query.toLowerCase(I18n.getLocale());
		List<String> prefixMatches = new ArrayList<>();
		List<String> containsMatches = new ArrayList<>();

		for (String candidate : pool) {
			if (candidate == null) {
				continue;
			}
			// Never suggest the currently typed text (exact match).
			if (candidate.equals(safeText)) {
				continue;
			}

			String lower = candidate.toLowerCase(I18n.getLocale());
			if (lower.startsWith(queryLower)) {
				prefixMatches.add(candidate);
			} else if (lower.contains(queryLower)) {
				containsMatches.add(candidate);
			}
		}

		// Prefix matches are kept ahead of contains matches; each list keeps the pool's sorted
		// order.
		List<Suggestion> result = new ArrayList<>(Math.min(maxResults, prefixMatches.size() + containsMatches.size()));
		for (String c : prefixMatches) {
			if (result.size() >= maxResults) {
				break;
			}
			result.add(new Suggestion(c, c, 0, safeText.length()));
		}
		for (String c : containsMatches) {
			if (result.size() >= maxResults) {
				break;
			}
			result.add(new Suggestion(c, c, 0, safeText.length()));
		}

		return result;
	}

	/**
	 * @param text full field text
	 * @param caretPos caret offset in field (0..text.length)
	 * @param fullPool first-name full-value pool
	 * @param tokenPool first-name token pool
	 * @param maxResults maximum number of results
	 * @param showOnEmpty whether to show list for an empty token/query
	 */
	public static List<Suggestion> matchFirstName(
			String text,
			int caretPos,
			List<String> fullPool,
			List<String> tokenPool,
			int maxResults,
			boolean showOnEmpty) {

		if (maxResults <= 0) {
			return List.of();
		}

		String safeText = (text == null) ? "" : text;
		// The caret is clamped into 0..text.length, so out-of-range positions are tolerated.
		int caret = Math.max(0, Math.min(caretPos, safeText.length()));

		// No whitespace anywhere: match the whole field
		if (!containsWhitespace(safeText)) {
			// Merge both pools and match prefix first, then contains
			List<String> merged = mergePools(fullPool, tokenPool);
			// With a single word, suggestions come from both pools merged and deduplicated
			// case-insensitively.
			return matchWholeField(safeText, merged, maxResults, showOnEmpty);
		}

		// Token under caret
		int tokenStart = caret;
		// Scans left and right from the caret to the nearest whitespace; with the caret on
		// whitespace the token is empty.
		while (tokenStart > 0 && !Character.isWhitespace(safeText.charAt(tokenStart - 1))) {
			tokenStart--;
		}
		int tokenEnd = caret;
		while (tokenEnd < safeText.length() && !Character.isWhitespace(safeText.charAt(tokenEnd))) {
			tokenEnd++;
		}

		String tokenQuery = safeText.substring(tokenStart, tokenEnd).trim();

		// Results (deduplicated, and never equal to current text once applied)
		List<Suggestion> candidates = new ArrayList<>();
		Set<String> seenResultTexts = new HashSet<>();

		// Caret at end: full values starting with the whole typed text come first
		String fullQuery = safeText.trim();
		// Whole-value completions only apply when the caret is at the end of the text.
		if (caret == safeText.length() && !fullQuery.isEmpty() && fullPool != null) {
			String fullQueryLower = fullQuery.toLowerCase(I18n.getLocale());
			for (String candidate : fullPool) {
				if (candidate == null) {
					continue;
				}
				if (!candidate.toLowerCase(I18n.getLocale()).startsWith(fullQueryLower)) {
					continue;
				}

				Suggestion s = new Suggestion(candidate, candidate, 0, safeText.length());
				addIfDistinctAndNew(s, safeText, seenResultTexts, candidates, maxResults);

				if (candidates.size() >= maxResults) {
					return candidates;
				}
			}
		}

		// Then tokens replacing the name under the caret
		if (tokenPool == null) {
			return candidates;
		}
		if (tokenQuery.isEmpty() && !showOnEmpty) {
			return candidates;
		}

		// Empty token query => show token list
		if (tokenQuery.isEmpty()) {
			// Empty token with showOnEmpty lists tokens in pool order, inserted at the caret.
			for (String token : tokenPool) {
				if (token == null) {
					continue;
				}
				Suggestion s = new Suggestion(token, token, tokenStart, tokenEnd);
				addIfDistinctAndNew(s, safeText, seenResultTexts, candidates, maxResults);
				if (candidates.size() >= maxResults) {
					return candidates;
				}
			}
			return candidates;
		}

		String tokenLower = tokenQuery.toLowerCase(I18n.getLocale());
		List<String> prefixTokens = new ArrayList<>();
		List<String> containsTokens = new ArrayList<>();

		for (String token : tokenPool) {
			if (token == null) {
				continue;
			}
			String lower = token.toLowerCase(I18n.getLocale());
			if (lower.startsWith(tokenLower)) {
				prefixTokens.add(token);
			} else if (lower.contains(tokenLower)) {
				containsTokens.add(token);
			}
		}

		for (String token : prefixTokens) {
			if (candidates.size() >= maxResults) {
				break;
			}
			addIfDistinctAndNew(new Suggestion(token, token, tokenStart, tokenEnd), safeText, seenResultTexts, candidates, maxResults);
		}
		for (String token : containsTokens) {
			if (candidates.size() >= maxResults) {
				break;
			}
			addIfDistinctAndNew(new Suggestion(token, token, tokenStart, tokenEnd), safeText, seenResultTexts, candidates, maxResults);
		}

		return candidates;
	}

	/**
	 * Suggestions are compared by the text the field would have afterwards: for "Anna Ma" with
	 * "Maria" replacing 5..7 the result is "Anna Maria".
	 */
	private static void addIfDistinctAndNew(Suggestion suggestion, String originalText, Set<String> seenResultTexts, List<Suggestion> out, int maxResults) {
		if (out.size() >= maxResults) {
			return;
		}

		String resultingText = originalText.substring(0, suggestion.replaceStart())
				+ suggestion.replacementText()
				+ originalText.substring(suggestion.replaceEnd());

		// Hide already-typed text
		if (resultingText.equals(originalText)) {
			// A suggestion that would leave the field unchanged is dropped.
			return;
		}

		// Deduplicate by resulting field text
		if (seenResultTexts.add(resultingText)) {
			out.add(suggestion);
		}
	}

	private static boolean containsWhitespace(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (Character.isWhitespace(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	private static List<String> mergePools(List<String> poolA, List<String> poolB) {
		Map<String, Map<String, Integer>> groups = new HashMap<>();
		if (poolA != null) {
			for (String s : poolA) {
				addRawValue(groups, s);
			}
		}
		if (poolB != null) {
			for (String s : poolB) {
				addRawValue(groups, s);
			}
		}
		return finalizePool(groups);
	}

	private static void addRawValue(Map<String, Map<String, Integer>> groups, String raw) {
		if (raw == null) {
			return;
		}
		String trimmed = raw.trim();
		if (trimmed.isEmpty()) {
			return;
		}
		String key = trimmed.toLowerCase(I18n.getLocale());
		// Values are grouped by their lowercased form; each spelling in a group counts its
		// occurrences.
		groups.computeIfAbsent(key, k -> new HashMap<>()).merge(trimmed, 1, Integer::sum);
	}

	/**
	 * Converts case-insensitive grouping into a sorted pool, where each group contributes one representative spelling:
	 * prefer the variant with highest count; tie-break deterministically using {@link Collator} on the spellings.
	 */
	private static List<String> finalizePool(Map<String, Map<String, Integer>> groups) {
		if (groups.isEmpty()) {
			return List.of();
		}

		Collator collator = Collator.getInstance(I18n.getLocale());

		List<String> canonical = new ArrayList<>(groups.size());
		for (Map<String, Integer> variants : groups.values()) {
			String best = null;
			int bestCount = -1;

			for (var entry : variants.entrySet()) {
				String variant = entry.getKey();
				int count = entry.getValue();

				// Most frequent spelling wins; on equal counts the collator-smaller one wins,
				// independent of map order.
				if (count > bestCount) {
					best = variant;
					bestCount = count;
				} else if (count == bestCount) {
					if (best == null || collator.compare(variant, best) < 0) {
						best = variant;
						bestCount = count;
					}
				}
			}

			if (best != null) {
				canonical.add(best);
			}
		}

		canonical.sort(collator);
		// Returns an immutable list.
		return List.copyOf(canonical);
	}

}
