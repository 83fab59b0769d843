/*
 * Scans every person's media maps, and the media of each category those maps point to, and
 * proposes renumbering positions so each sequence runs 1, 2, 3 without gaps. Maps and media are
 * sorted by current position with id as tiebreak, so their relative order is kept and only the
 * numbers change. Each mismatch becomes a finding whose fix action checks that the position is
 * still the one seen during the scan, then writes the new value through DbManager. A set of
 * processed category ids makes sure a category shared by several persons is checked once.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FixMediaPositions extends Script {
	@Override
	public String getName() { return I18n.t("script.fixMediaPositions.name"); }
	@Override
	public String getDescription() { return I18n.t("script.fixMediaPositions.desc"); }
	@Override
	public ScriptCategory getCategory() { return ScriptCategory.DATABASE; }

	/**
	 * Maps with id 0 sort first and the numbering loop skips them, so they take no position. The
	 * rest order by position, then id, so two maps both at position 3 with ids 7 and 4 are
	 * numbered id 4 first.
	 */
	private static int compareMediaMaps(MediaMap mm1, MediaMap mm2) {
		if (mm1.getId() == 0 && mm2.getId() != 0) return -1;
		if (mm1.getId() != 0 && mm2.getId() == 0) return 1;
		int cmp = Integer.compare(mm1.getPosition(), mm2.getPosition());
		if (cmp != 0) return cmp;
		return Integer.compare(mm1.getId(), mm2.getId());
	}

	private static int compareMedia(Medium m1, Medium m2) {
		int cmp = Integer.compare(m1.getPosition(), m2.getPosition());
		if (cmp != 0) return cmp;
		return Integer.compare(m1.getId(), m2.getId());
	}

	@Override
	protected ScriptReport buildReport() {
		ScriptReport report = new ScriptReport();
		if (App.persons == null || App.media == null) return report;

		Set<Integer> processedCategoryIds = new HashSet<>();
		String lblPos = I18n.t("media.col.position");

		for (Person p : App.persons) {
			List<MediaMap> mms = new ArrayList<>(p.getMediaMaps());
			mms.sort(FixMediaPositions::compareMediaMaps);
			int posCat = 1;
			for (MediaMap mm : mms) {
				// posCat advances only for maps with a nonzero id, so stored positions 2 and 5
				// become 1 and 2.
				if (mm.getId() != 0) {
					if (mm.getPosition() != posCat) {
						final MediaMap targetMm = mm;
						final int oldPos = mm.getPosition(), newPos = posCat;
						String line = mm + " =>" + newPos;
						report.addFinding(new ScriptFinding("fixMedMapPos:" + mm.getId(),
								formatPersonLabel(p), lblPos, String.valueOf(oldPos), String.valueOf(newPos), line,
								new ScriptNavigationTarget.MediumEntry(p.getId(), 0, null),
								new ScriptFinding.FixAction() {
									// A position edited after the scan makes the finding stale, so
									// the fix is skipped instead of overwriting the newer value.
									public boolean isStillApplicable() { return targetMm.getPosition() == oldPos; }
									public boolean apply() throws Exception {
										targetMm.setPosition(newPos);
										DbManager.updateMediaMap(targetMm); return true;
									}
								}, false));
					}
					posCat++;
				}

				// add returns false for a category already seen, so its media are checked only
				// once. Those findings carry the first person whose map reached the category, and
				// maps with id 0 also trigger this check.
				if (processedCategoryIds.add(mm.getCategoryId())) {
					List<Medium> media = App.media.getMedia(mm.getCategoryId());
					media.sort(FixMediaPositions::compareMedia);
					// posMedium counts every medium in sorted order, so the first one should hold
					// 1 and any difference is reported.
					int posMedium = 1;
					for (Medium m : media) {
						if (m.getPosition() != posMedium) {
							final Medium targetM = m;
							final int oldPos = m.getPosition(), newPos = posMedium;
							String line = "- " + m.getId() + ", " + m + " (" + oldPos + ") => " + newPos;
							report.addFinding(new ScriptFinding("fixMedPos:" + m.getId(),
									formatPersonLabel(p) + " [#" + m.getId() + "]", lblPos, String.valueOf(oldPos), String.valueOf(newPos), line,
									new ScriptNavigationTarget.MediumEntry(p.getId(), m.getId(), m.getActualPath()),
									new ScriptFinding.FixAction() {
										public boolean isStillApplicable() { return targetM.getPosition() == oldPos; }
										public boolean apply() throws Exception {
											targetM.setPosition(newPos);
											DbManager.updateMedium(targetM); return true;
										}
									}, false));
						}
						posMedium++;
					}
				}
			}
		}
		return report;
	}
}
