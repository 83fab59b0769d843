/*
 * Proposes a sex for persons whose trimmed sex is neither "M" nor "F". A first pass collects every
 * id referenced as a father or mother. It also tallies, per lower-cased leading first name, how
 * many persons stored as M or F carry it. The second pass decides by parent role first and falls
 * back to the first-name tally only when the role is ambiguous. Each suggestion becomes an
 * ignorable finding whose fix writes the person through DbManager, and the pass stops early when
 * the script is cancelled.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.PersonIndexes;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class InferMissingSex extends Script {
	@Override
	public String getName() { return I18n.t("script.inferMissingSex.name"); }
	@Override
	public String getDescription() { return I18n.t("script.inferMissingSex.desc"); }
	@Override
	public ScriptCategory getCategory() { return ScriptCategory.PERSONS; }
	@Override
	public boolean supportsIgnoreFindings() { return true; }

	@Override
	protected ScriptReport buildReport() {
		ScriptReport report = new ScriptReport();
		if (App.persons == null) return report;

		Set<Integer> fatherIds = new HashSet<>();
		Set<Integer> motherIds = new HashSet<>();
		// Index 0 counts M, index 1 counts F.
		Map<String, int[]> firstNameSexCounts = new HashMap<>();

		for (Person p : App.persons) {
			if (p.getFatherId() > 0) fatherIds.add(p.getFatherId());
			if (p.getMotherId() > 0) motherIds.add(p.getMotherId());
			String sex = p.getSex();
			String firstToken = extractLeadFirstName(p.getFirstName());
			// Only persons whose stored value is exactly M or F feed the tally.
			if (!firstToken.isEmpty() && ("M".equals(sex) || "F".equals(sex))) {
				int[] counts = firstNameSexCounts.computeIfAbsent(firstToken, k -> new int[2]);
				if ("M".equals(sex)) counts[0]++;
				else counts[1]++;
			}
		}

		String lblSex = I18n.t("overview.sex").replace(":", "").trim();
		for (Person p : App.persons) {
			if (isCancelled()) break;
			// A null or blank sex counts as missing, and so does any other value that is not M or
			// F after trimming, which may then be replaced.
			String curSex = p.getSex() != null ? p.getSex().trim() : "";
			if ("M".equals(curSex) || "F".equals(curSex)) continue;

			String inferred = null, reason = null;
			boolean isFather = fatherIds.contains(p.getId());
			boolean isMother = motherIds.contains(p.getId());

			// A person listed as both father and mother, or as neither, falls through to the
			// first-name rule.
			if (isFather && !isMother) {
				inferred = "M";
				reason = I18n.t("script.inferMissingSex.reasonFather");
			} else if (isMother && !isFather) {
				inferred = "F";
				reason = I18n.t("script.inferMissingSex.reasonMother");
			} else {
				String token = extractLeadFirstName(p.getFirstName());
				int[] counts = !token.isEmpty() ? firstNameSexCounts.get(token) : null;
				if (counts != null) {
					// Only a one-sided tally decides: counts {3, 0} give M, while {3, 1} give no
					// suggestion.
					if (counts[0] > 0 && counts[1] == 0) {
						inferred = "M";
						reason = I18n.t("script.inferMissingSex.reasonFirstName", counts[0], "M");
					} else if (counts[1] > 0 && counts[0] == 0) {
						inferred = "F";
						reason = I18n.t("script.inferMissingSex.reasonFirstName", counts[1], "F");
					}
				}
			}

			if (inferred != null) {
				final Person p1 = p;
				final String targetSex = inferred;
				// The raw, untrimmed value is captured, so any edit after the scan, even one that
				// only trims the value, makes isStillApplicable return false.
				final String expected = p.getSex();
				String displayTarget = targetSex + " (" + reason + ")";
				String line = p.getId() + ", " + p + ": -> " + displayTarget;
				report.addFinding(new ScriptFinding("inferSex:" + p.getId(),
						formatPersonLabel(p), lblSex, curSex.isEmpty() ? I18n.t("script.value.empty") : curSex, displayTarget, line,
						new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.SEX_IDX), new ScriptFinding.FixAction() {
							public boolean isStillApplicable() { return Objects.equals(p1.getSex(), expected); }
							public boolean apply() throws Exception {
								p1.setSex(targetSex);
								DbManager.updatePerson(p1, false); return true;
							}
						}, true));
			}
		}
		return report;
	}

	/**
	 * Splits on runs of whitespace and commas, so "Anna Maria" and "anna, m." both give "anna".
	 * Null or blank input gives the empty string, which callers treat as having no name.
	 */
	private static String extractLeadFirstName(String rawFirst) {
		if (rawFirst == null || rawFirst.isBlank()) return "";
		String[] parts = rawFirst.trim().split("[\\s,]+");
		return parts.length > 0 ? parts[0].toLowerCase(Locale.ROOT) : "";
	}
}
