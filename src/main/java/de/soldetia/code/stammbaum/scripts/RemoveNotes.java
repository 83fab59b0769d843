/*
 * Offers to clear the note of each loaded person who has a non-empty note, with one finding per
 * person that shows the note as plain text. The fix action keeps the note text seen during the
 * scan and clears the note only while it is still equal. It then sets the note to an empty string
 * and persists the person through DbManager.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.RichNotesCodec;

import java.util.Objects;

/**
 * Clears person notes. The whole note is removed.
 *
 * <p>Destructive and admin-only. Not part of the quick audit.
 */
public class RemoveNotes extends Script {

    @Override public String getName()        { return I18n.t("script.removeNotes.name"); }
    @Override public String getDescription() { return I18n.t("script.removeNotes.desc"); }
    @Override public ScriptCategory getCategory() { return ScriptCategory.PERSONS; }
    @Override public ScriptImpact   getImpact()   { return ScriptImpact.DESTRUCTIVE; }
    @Override public boolean        isAdminOnly() { return true; }
    @Override public boolean        isFastForQuickAudit(){ return false; }

    @Override
    protected ScriptReport buildReport() {
        ScriptReport report = new ScriptReport();
        if (App.persons == null) return report;

        // Colons are removed from the label and it is trimmed, so "Notes:" becomes "Notes".
        String lblNotes = I18n.t("subpanel.notesLabel").replace(":", "").trim();
        for (Person p : App.persons) {
            // Persons with an empty note get no finding.
            if (p.getNotes().isEmpty()) continue;
            // This scan-time copy is what isStillApplicable compares against when the fix runs.
            final String expected = p.getNotes();
            String plain = RichNotesCodec.toPlainText(expected);
            // The detail line carries the full plain text, while the value column below shows a
            // shortened preview.
            String line = p.getId() + ", " + p + ": " + plain;

            report.addFinding(new ScriptFinding(
                    "rmNotes:" + p.getId(),
                    formatPersonLabel(p),
                    lblNotes,
                    plain.length() > 70 ? plain.substring(0, 67) + "..." : plain,
                    I18n.t("script.value.empty"),
                    line,
                    new ScriptNavigationTarget.PersonNotes(p.getId()),
                    new ScriptFinding.FixAction() {
                        @Override public boolean isStillApplicable() {
                            // Only clear if the note is unchanged since the scan.
                            return Objects.equals(p.getNotes(), expected);
                        }
                        @Override public boolean apply() throws Exception {
                            // The note is cleared in memory first, so the following updatePerson
                            // call writes the emptied note.
                            p.setNotes("");
                            DbManager.updatePerson(p, false);
                            return true;
                        }
                    },
                    false));
        }
        return report;
    }
}
