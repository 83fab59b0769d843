/*
 * Provides the shared duplicate search for read-only media scripts. Subclasses supply a grouping
 * key per medium, and buildReport collects media by that key in encounter order, reporting each
 * group of two or more as a single finding. Subclasses may also attach a fix and a proposed-action
 * text to each group.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gemeinsame Basis fuer Duplikat-Suchen ueber den Medienbestand: gruppiert die Medien
 * nach einem Schluessel und meldet jede Gruppe mit mindestens zwei Eintraegen
 * (Trenner " +++ "), Statuszeile "OVERLAPS".
 */
abstract class DuplicateMediaScript extends Script {

    @Override
    public ScriptCategory getCategory() {
        return ScriptCategory.MEDIA;
    }

    @Override
    protected boolean isReadOnly() {
        return true;
    }

    @Override
    public String getResultUnit() {
        return I18n.t("script.unit.overlaps");
    }

    /** Liefert den Gruppierungsschlüssel oder {@code null}/leer, wenn das Medium auszuschließen ist. */
    protected abstract String extractKey(Medium medium);

    /**
     * Optionale Aktion fuer eine ganze Duplikatgruppe. Standard: keine.
     */
    protected ScriptFinding.FixAction createGroupAction(String key, List<Medium> group, Map<Integer, List<Person>> personsByCat) {
        return null;
    }

    /**
     * Kurzbeschreibung der vorgeschlagenen Reparatur fuer den Befundtext, Standard: leer.
     */
    protected String describeProposedAction(String key, List<Medium> group) {
        return "";
    }

    @Override
    protected ScriptReport buildReport() {
        ScriptReport report = new ScriptReport();
        if (App.media == null) {
            return report;
        }
        Map<Integer, List<Person>> personsByCat = MediaComparisonScript.buildPersonsByCategoryId();
        Map<String, List<Medium>> groups = new LinkedHashMap<>();
        for (Medium m : App.media) {
            String key = extractKey(m);
            // A null, blank or whitespace-only key excludes the medium from every group.
            if (key == null || key.isBlank()) {
                continue;
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
        }
        int overlapCount = 0;
        for (var entry : groups.entrySet()) {
            List<Medium> list = entry.getValue();
            if (list.size() < 2) {
                continue;
            }
            // Counts extra copies rather than groups. A group of three adds two, so three pairs
            // and one group of four give 3 + 3 = 6.
            overlapCount += list.size() - 1;
            Medium first = list.get(0);
            Medium second = list.get(1);
            String subj = MediaComparisonScript.formatMediaListSubject(list, personsByCat);
            StringBuilder legacyLine = new StringBuilder();
            // Writes one line per extra member, each paired with the first medium using toString.
            // A group A, B, C gives "A +++ B" and "A +++ C".
            for (int i = 1; i < list.size(); i++) {
                if (i > 1) {
                    legacyLine.append('\n');
                }
                legacyLine.append(first).append(" +++ ").append(list.get(i));
            }
            ScriptFinding.FixAction fix = createGroupAction(entry.getKey(), list, personsByCat);
            String proposed = describeProposedAction(entry.getKey(), list);
            // The id joins the script id and the key, so each key yields one finding. Navigation
            // covers only the first two members.
            report.addFinding(new ScriptFinding(
                    getScriptId() + ":" + entry.getKey(),
                    subj,
                    I18n.t("script.unit.overlaps") + " (" + list.size() + ")",
                    entry.getKey(),
                    proposed,
                    legacyLine.toString(),
                    MediaComparisonScript.buildPairTarget(first, first.getActualPath(), second, second.getActualPath(), personsByCat),
                    fix,
                    false));
        }
        // Reports the overlap total computed above as the summary count.
        report.setExplicitSummaryCount(overlapCount);
        return report;
    }
}
