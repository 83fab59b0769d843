/*
 * Checks each loaded medium's resolved path on disk and reports a deletable finding for each one
 * whose file does not exist. The person-by-category map from MediaComparisonScript supplies the
 * subject label and the owner id used for navigation. Applying a finding deletes the DB row,
 * evicts cached icons for the stored and the resolved path, drops the medium from the in-memory
 * list and renumbers the media left in its category.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.util.I18n;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Finds DB entries whose target file no longer exists on disk and offers
 * to remove those entries: iterate over all media, resolve the actual path,
 * and remove the entry if the file is gone.
 */
public class RemoveInvalidMedia extends Script {

    @Override public String getName()        { return I18n.t("script.removeInvalidMedia.name"); }
    @Override public String getDescription() { return I18n.t("script.removeInvalidMedia.desc"); }
    @Override public ScriptCategory getCategory() { return ScriptCategory.MEDIA; }
    @Override public ScriptImpact   getImpact()   { return ScriptImpact.DESTRUCTIVE; } // single DB delete per medium

    @Override
    protected ScriptReport buildReport() {
        ScriptReport report = new ScriptReport();
        if (App.media == null) return report;

        // Used for the person-first subject label and the owner for MediumEntry navigation.
        Map<Integer, List<Person>> personsByCat = MediaComparisonScript.buildPersonsByCategoryId();
        String lblMissing = I18n.t("script.removeInvalidMedia.field");
        for (Medium m : App.media) {
            // Cancelling stops the scan between media, and the findings collected so far stay in
            // the report.
            if (isCancelled()) break;
            String actualPath = m.getActualPath();
            // A null resolved path is mapped to an empty File, so the File constructor never
            // receives null.
            File af = new File(actualPath != null ? actualPath : "");
            if (!af.exists()) {
                final Medium targetMedium = m;
                String subj = MediaComparisonScript.formatSingleMediumSubject(m, personsByCat);
                int ownerId = MediaComparisonScript.firstOwnerPersonId(m, personsByCat);
                String line = I18n.t("script.removeInvalidMedia.notFound", actualPath).stripTrailing();
                report.addFinding(new ScriptFinding(
                        "rmInvalidMedia:" + m.getId(),
                        subj,
                        lblMissing,
                        actualPath,
                        I18n.t("common.delete"),
                        line,
                        new ScriptNavigationTarget.MediumEntry(ownerId, m.getId(), actualPath),
                        new ScriptFinding.FixAction() {
                            @Override public boolean isStillApplicable() {
                                // This is re-checked right before applying. The fix is skipped if
                                // the medium is no longer found by id, or if a file now exists at
                                // its resolved path.
                                if (App.media == null || App.media.getById(targetMedium.getId()) == null) return false;
                                String cur = targetMedium.getActualPath();
                                return cur == null || !new File(cur).exists();
                            }
                            @Override public boolean apply() throws Exception {
                                // Both the stored and the resolved path are evicted, so a cached
                                // icon under either key is dropped.
                                DbManager.deleteMedium(targetMedium.getId());
                                ImageManager.evictCachedIcon(targetMedium.getPath());
                                ImageManager.evictCachedIcon(targetMedium.getActualPath());
                                // The medium is removed from memory before its category's media
                                // are fetched, so it takes no part in the renumbering below.
                                App.media.remove(targetMedium);
                                // Keep the per-category position numbers contiguous (1..n).
                                java.util.List<de.soldetia.code.stammbaum.model.Medium> remaining =
                                        App.media.getMedia(targetMedium.getCategoryId());
                                // The sort uses position and then id, so equal positions get a
                                // fixed order. Example: positions 1, 3, 3 (ids 5 and 7 at position
                                // 3) sort as 1, id 5, id 7.
                                remaining.sort((a, b) -> {
                                    int c = Integer.compare(a.getPosition(), b.getPosition());
                                    return c != 0 ? c : Integer.compare(a.getId(), b.getId());
                                });
                                int pos = 1;
                                for (de.soldetia.code.stammbaum.model.Medium r : remaining) {
                                    // Only media whose position changes are written to the DB. In
                                    // the example, id 5 moves from 3 to 2, while id 7 already
                                    // holds 3 and is left alone.
                                    if (r.getPosition() != pos) {
                                        r.setPosition(pos);
                                        DbManager.updateMediumPosition(r.getId(), pos);
                                    }
                                    pos++;
                                }
                                return true;
                            }
                        },
                        false));
            }
        }
        return report;
    }
}
