/*
 * Lists each medium whose content is set and not Other as a finding whose fix action sets it to
 * Other and saves the medium to the database. Building the report changes nothing; changes happen
 * only when a finding's apply runs, after isStillApplicable confirms the content still equals the
 * value seen at build time.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.util.I18n;

/**
 * Sets the content of every medium whose content is set and not yet {@code Other} to {@code Other}.
 */
public class ResetMediaContent extends Script {
	@Override
	public String getName() {
		return I18n.t("script.resetMediaContent.name");
	}

	@Override
	public String getDescription() {
		return I18n.t("script.resetMediaContent.desc");
	}

	@Override
	public ScriptCategory getCategory() {
		return ScriptCategory.MEDIA;
	}

	@Override
	public ScriptImpact getImpact() {
		return ScriptImpact.DESTRUCTIVE;
	}

	@Override
	public boolean isFastForQuickAudit() {
		return false;
	}

	@Override
	protected ScriptReport buildReport() {
		final ScriptReport report = new ScriptReport();
		// Without a media list the report stays empty.
		if (App.media == null) {
			return report;
		}
		// Built once and reused for every medium's subject text and owner lookup.
		final java.util.Map<Integer, java.util.List<de.soldetia.code.stammbaum.model.Person>> personsByCat =
				MediaComparisonScript.buildPersonsByCategoryId();
		for (final de.soldetia.code.stammbaum.model.Medium m : App.media) {
			final de.soldetia.code.stammbaum.model.MediaContent current = m.getContent();
			if (current == null || current == de.soldetia.code.stammbaum.model.MediaContent.Other) {
				continue;
			}
			// Captured for the fix action, which may run later, after the content has been edited
			// elsewhere.
			final de.soldetia.code.stammbaum.model.Medium targetMed = m;
			final de.soldetia.code.stammbaum.model.MediaContent expected = current;
			final String fileName = formatMediumName(m);
			// For a medium with id 7, file name a.jpg and content X, the line reads '#7 [a.jpg]: X
			// -> Other'.
			final String line = "#" + m.getId() + " [" + fileName + "]: " + current + " -> "
					+ de.soldetia.code.stammbaum.model.MediaContent.Other;
			final String subj = MediaComparisonScript.formatSingleMediumSubject(m, personsByCat) + " [" + fileName + "]";
			final int ownerId = MediaComparisonScript.firstOwnerPersonId(m, personsByCat);
			report.addFinding(new ScriptFinding("resetContent:" + m.getId(), subj,
					de.soldetia.code.stammbaum.util.I18n.t("media.col.content"),
					String.valueOf(current), String.valueOf(de.soldetia.code.stammbaum.model.MediaContent.Other), line,
					new ScriptNavigationTarget.MediumEntry(ownerId, m.getId(), m.getActualPath()),
					new ScriptFinding.FixAction() {
						@Override
						public boolean isStillApplicable() {
							// Only offer the correction while the medium is still flagged as expected;
							// <code>expected</code> is the content value observed during report build time.
							return targetMed.getContent() == expected;
						}

						@Override
						public boolean apply() throws Exception {
							// Returns true once the update call completes; a failure in
							// updateMedium propagates as an exception instead.
							targetMed.setContent(de.soldetia.code.stammbaum.model.MediaContent.Other);
							de.soldetia.code.stammbaum.persist.DbManager.updateMedium(targetMed);
							return true;
						}
					}, false));
		}
		return report;
	}

	/** Short file-name form for the script report line. */
	private static String formatMediumName(final de.soldetia.code.stammbaum.model.Medium m) {
		// The actual path is preferred and the stored path is the fallback; '/photos/a.jpg' yields
		// 'a.jpg', a path with no file-name part yields the path itself, and a string Paths.get
		// rejects is returned unchanged.
		String path = m.getActualPath();
		if (path == null || path.isBlank()) {
			path = m.getPath();
		}
		if (path == null || path.isBlank()) {
			return "-";
		}
		try {
			final java.nio.file.Path fileName = java.nio.file.Paths.get(path).getFileName();
			return fileName != null ? fileName.toString() : path;
		} catch (Exception ex) {
			return path;
		}
	}
}
