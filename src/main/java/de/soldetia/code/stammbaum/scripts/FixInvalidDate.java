package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.PersonIndexes;
import de.soldetia.code.stammbaum.util.DateUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.Iterator;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This {@linkplain Script} tries to repair invalid dates in {@linkplain Person} and its
 * sub datasets (e.g. birth or dates of {@linkplain Event}s).
 */
public class FixInvalidDate extends Script {
	/**
	 * Day and month may be "??" and the year may contain '?' digits, so partly unknown dates can
	 * still match.
	 */
	private static final Pattern DMY_DOT_OR_SLASH = Pattern.compile("^(\\d{1,2}|\\?\\?)[./](\\d{1,2}|\\?\\?)[./](\\d{4}|[0-9?]{4})$");
	private static final Pattern YMD_FLEX = Pattern.compile("^(\\d{4}|[0-9?]{4})[./\\-\\s]+(\\d{1,2}|\\?\\?)(?:[./\\-\\s]+(\\d{1,2}|\\?\\?))?$");
	private static final Pattern MY_DOT_OR_SLASH = Pattern.compile("^(\\d{1,2})[./](\\d{4})$");

	@Override
	public String getName() {
		return I18n.t("script.fixInvalidDate.name");
	}

	@Override
	public String getDescription() {
		return I18n.t("script.fixInvalidDate.desc");
	}

	@Override
	public ScriptCategory getCategory() {
		return ScriptCategory.PERSONS;
	}

	@Override
	public boolean supportsIgnoreFindings() {
		return true;
	}

	@Override
	protected ScriptReport buildReport() {
		ScriptReport report = new ScriptReport();
		if (App.persons == null)
			return report;

		String lblBirthDate = I18n.t("overview.bornOn").replace(":", "").trim();
		String lblDeathDate = I18n.t("overview.diedOn").replace(":", "").trim();
		for (Person p : App.persons) {
			if (isCancelled())
				break;

			String subj = formatPersonLabel(p);
			String personPrefix = I18n.t("script.fixInvalidDate.prefix.person", p.getId());

			// The last PersonField argument selects the dialog field to focus when navigating to
			// this finding.
			checkDateField(report, "p:"+p.getId()+":bd", subj, lblBirthDate, personPrefix, p::getDateOfBirthString, p::setDateOfBirth,
					note -> p.addNotes(lblBirthDate, note), () -> DbManager.updatePerson(p, false), new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.DATE_OF_BIRTH_IDX));
			checkDateField(report, "p:"+p.getId()+":dd", subj, lblDeathDate, personPrefix, p::getDateOfDeathString, p::setDateOfDeath,
					note -> p.addNotes(lblDeathDate, note), () -> DbManager.updatePerson(p, false), new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.DATE_OF_DEATH_IDX));
			for (Address a : p.getAddresses()) {
				String prefix = I18n.t("script.fixInvalidDate.prefix.address", a.getId());
				String label = I18n.t("subpanel.addresses.title").replace(":", "").trim() + " #" + a.getId();
				ScriptNavigationTarget nav = new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Address, a.getId());
				checkDateField(report, "a:"+a.getId()+":start", subj, label, prefix, a::getDateOfBegin, a::setDateOfBegin, null, () -> DbManager.updateAddress(a), nav);
				checkDateField(report, "a:"+a.getId()+":end", subj, label, prefix, a::getDateOfEnd, a::setDateOfEnd, null, () -> DbManager.updateAddress(a), nav);
			}
			for (Event e : p.getEvents()) {
				String prefix = I18n.t("script.fixInvalidDate.prefix.event", e.getId());
				String label = I18n.t("subpanel.events.title").replace(":", "").trim() + " #" + e.getId();
				ScriptNavigationTarget nav = new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Event, e.getId());
				checkDateField(report, "e:"+e.getId()+":date", subj, label, prefix, e::getDate, e::setDate, null, () -> DbManager.updateEvent(e), nav);
			}
			for (Job j : p.getJobs()) {
				String prefix = I18n.t("script.fixInvalidDate.prefix.job", j.getId());
				String label = I18n.t("subpanel.jobs.title").replace(":", "").trim() + " #" + j.getId();
				ScriptNavigationTarget nav = new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Job, j.getId());
				checkDateField(report, "j:"+j.getId()+":start", subj, label, prefix, j::getDateOfBegin, j::setDateOfBegin, null, () -> DbManager.updateJob(j), nav);
				checkDateField(report, "j:"+j.getId()+":end", subj, label, prefix, j::getDateOfEnd, j::setDateOfEnd, null, () -> DbManager.updateJob(j), nav);
			}
			if (App.relations != null) {
				for (Relation r : App.relations.get(p)) {
					// Relations are listed for both partners, so each one is checked only from its
					// first person to avoid duplicate findings.
					if (r.getPerson1Id() != p.getId())
						continue;

					String prefix = I18n.t("script.fixInvalidDate.prefix.relation", r.getId());
					String label = I18n.t("subpanel.relations.title").replace(":", "").trim() + " #" + r.getId();
					ScriptNavigationTarget nav = new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Relation, r.getId());
					checkDateField(report, "r:"+r.getId()+":start", subj, label, prefix, r::getDateOfBegin, r::setDateOfBegin, null, () -> DbManager.updateRelation(r), nav);
					checkDateField(report, "r:"+r.getId()+":end", subj, label, prefix, r::getDateOfEnd, r::setDateOfEnd, null, () -> DbManager.updateRelation(r), nav);
				}
			}
		}

		return report;
	}

	/**
	 * @param report          Receives the findings via {@link ScriptReport#addFinding(ScriptFinding)}
	 * @param id              Unique id of the result
	 * @param subject         Matching subject
	 * @param fieldLabel      Label of the checked field
	 * @param legacyPrefix    Prefix prepended to the report line, describing the processed field
	 * @param getter          To get the {@code String} to check
	 * @param setter          To set the modified {@code String}
	 * @param noteFallbackSink Used to append information to a notes field (e.g. removed date information) or {@code null}
	 * @param persister       Stores the modified dataset
	 * @param nav             A navigation target that leads to the field in the dialog
	 */
	private static void checkDateField(ScriptReport report, String id, String subject, String fieldLabel, String legacyPrefix, Supplier<String> getter, Consumer<String> setter,
			Consumer<String> noteFallbackSink, Persister persister, ScriptNavigationTarget nav) {
		String raw = getter.get();
		if (DateUtil.dateValid(raw))
			return;

		String repaired = tryRepairDate(raw);
		// The original value is captured so both fix actions can refuse to run once the field was
		// edited after the report was built.
		final String expected = raw;
		if (repaired != null) {
			String line = legacyPrefix + raw + " -> " + repaired;
			report.addFinding(new ScriptFinding(id, subject, fieldLabel, raw, repaired, line, nav,
					new ScriptFinding.FixAction() {
				@Override
				public boolean isStillApplicable() {
					return Objects.equals(getter.get(), expected);
				}

				@Override
				public boolean apply() throws Exception {
					setter.accept(repaired);
					persister.persist();
					return true;
				}
			}, true));
		} else {
			String line = legacyPrefix + raw;
			ScriptFinding.FixAction manualMoveToNotes = null;
			// Moving to notes is offered only for fields with a notes sink, which here are the
			// person birth and death dates, and only when there is text to move.
			if (noteFallbackSink != null && raw != null && !raw.isBlank()) {
				manualMoveToNotes = new ScriptFinding.FixAction() {
					@Override
					public boolean isStillApplicable() {
						return Objects.equals(getter.get(), expected);
					}

					@Override
					public boolean apply() throws Exception {
						noteFallbackSink.accept(expected.trim());
						// After the original text is kept in the notes, the field is set to "?".
						setter.accept("?");
						persister.persist();
						return true;
					}

					@Override
					public String getCustomActionLabel() {
						return I18n.t("script.fixInvalidDate.moveToNotes");
					}

					@Override
					public boolean includeInBatchExecute() {
						// Moving text into notes alters data beyond a format change, so it must be
						// chosen per finding and is left out of batch runs.
						return false;
					}
				};
			}
			// Every unrepairable value is still reported; without a notes sink the finding carries
			// no fix action.
			report.addFinding(new ScriptFinding(id, subject, fieldLabel, raw, I18n.t("script.fixInvalidDate.manualCheck"), line, nav, manualMoveToNotes, true));
		}
	}

	/**
	 * Very light GEDCOM-inspired repair:
	 *   - DMY with '.' or '/' -> YYYY-MM-DD (zero-pads day/month)
	 *   - YMD (flexible seps, spaces…) -> YYYY-MM-DD or YYYY-MM
	 *   - MY (MM.YYYY or MM/YYYY) -> YYYY-MM
	 * Returns {@code null} if no safe repair is found.
	 */
	public static String tryRepairDate(String raw) {
		if (raw == null)
			return null;

		// Spaces around separators are dropped first, so "9 . 8 . 1933" becomes "9.8.1933" before
		// any pattern is tried.
		String t = raw.trim().replaceAll("\\s*([./\\-])\\s*", "$1");// normalize spaces around separators
		// A blank value counts as repaired to the empty string rather than as unrepairable.
		if (t.isEmpty())
			return "";// blank input becomes empty

		if (DateUtil.dateValid(t))
			return t;// already valid by the model's rules

		// DMY with dots or slashes: 9.8.1933 / 09/08/1933 / 9/8/1933
		Matcher dmy = DMY_DOT_OR_SLASH.matcher(t);
		// Day comes first here, so "9.8.1933" gives "1933-08-09"; each candidate must still pass
		// DateUtil.dateValid, so an impossible result such as month 13 falls through to later
		// patterns.
		if (dmy.matches()) {
			String d = padTwo(dmy.group(1));
			String m = padTwo(dmy.group(2));
			String y = dmy.group(3);
			String cand = y + "-" + m + "-" + d;
			if (DateUtil.dateValid(cand))
				return cand;
		}

		// M.Y or M/Y  → YYYY-MM
		Matcher my = MY_DOT_OR_SLASH.matcher(t);
		// A two-part value is read as month and year only, e.g. "8/1933" gives "1933-08".
		if (my.matches()) {
			String m = padTwo(my.group(1));
			String y = my.group(2);
			String cand = y + "-" + m;
			if (DateUtil.dateValid(cand))
				return cand;
		}

		// YMD flexible: 1933 9 8 / 1933/9/8 / 1933-09-08 / 1933.09.08  → normalize
		Matcher ymd = YMD_FLEX.matcher(t);
		// The day part is optional, so "1933 9" gives "1933-09" and "1933.9.8" gives "1933-09-08".
		if (ymd.matches()) {
			String y = ymd.group(1);
			String m = padTwo(ymd.group(2));
			String d = ymd.group(3) != null ? padTwo(ymd.group(3)) : null;
			String cand = d != null ? y + "-" + m + "-" + d : y + "-" + m;
			if (DateUtil.dateValid(cand))
				return cand;
		}

		// Let our GEDCOM normalizer have a crack (e.g. "9 Aug 1933")
		String ged = DateUtil.getGedcomDateStr(raw.trim());
		if (ged != null && DateUtil.dateValid(ged))
			return ged;

		return null;
	}

	// Pads a single digit to two, keeps "??" et al.
	private static String padTwo(String token) {
		// Only one-character tokens get a leading zero; "??" and two-digit tokens pass through
		// unchanged.
		return (token != null && token.length() == 1) ? "0" + token : token;
	}

	@FunctionalInterface
	private interface Persister {
		void persist() throws Exception;
	}
}
