/*
 * Reports each loaded person for whom the image manager returns no icon path, as read-only
 * findings without a fix action. Each finding gets a "noMedia:" key built from the person id and
 * navigates to that person's media entry.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.util.I18n;

/**
 * Lists persons that have no icon media at all. Read-only overview — there is
 * nothing to fix automatically here.
 */
public class PersonsWithoutMedia extends Script {

    @Override public String getName()        { return I18n.t("script.personsWithoutMedia.name"); }
    @Override public String getDescription() { return I18n.t("script.personsWithoutMedia.desc"); }
    @Override public ScriptCategory getCategory() { return ScriptCategory.MEDIA; }
    @Override protected boolean isReadOnly()                { return true; }  // nothing to fix
    @Override public boolean supportsIgnoreFindings()        { return true; }  // suppress per-person findings
    @Override public boolean isFastForQuickAudit() { return false; }
    @Override public String  getResultUnit()       { return I18n.t("script.personsWithoutMedia.unit"); }

    @Override
    protected ScriptReport buildReport() {
        ScriptReport report = new ScriptReport();
        // With no persons loaded, the empty report is returned.
        if (App.persons == null) return report;

        String lblMedia = I18n.t("personPanel.tab.media");
        for (Person p : App.persons) {
            String path = ImageManager.getPersonIconPath(p.getId());
            // Only a null icon path counts as missing media.
            if (path == null) {
                String line = p.getId() + ", " + p;
                // Example: a birth date string "1920" is shown as "*1920", and an empty birth date
                // string is shown as "-".
                String dates = !p.getDateOfBirthString().isEmpty() ? ("*" + p.getDateOfBirthString()) : "-";
                // The null fix action leaves nothing to apply, which fits the read-only flag of
                // this script.
                report.addFinding(new ScriptFinding(
                        "noMedia:" + p.getId(),
                        formatPersonLabel(p),
                        lblMedia,
                        dates,
                        "",        // no suggested fix — read-only overview
                        line,
                        new ScriptNavigationTarget.MediumEntry(p.getId(), 0, null),
                        null,
                        true));
            }
        }
        return report;
    }
}
