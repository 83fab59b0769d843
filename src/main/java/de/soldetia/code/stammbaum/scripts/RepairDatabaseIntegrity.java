/*
 * Scans the in-memory model lists on App and several database tables for references to persons,
 * media or custom media categories that no longer exist, and turns each hit into a ScriptFinding
 * carrying a FixAction. buildReport first builds sets of valid person and medium ids, then checks
 * parent ids, queries the address, contact, event, job and relation tables directly, and then
 * checks media maps, media, unused custom categories, favorites, compare-ignore pairs and links
 * inside notes. Each fix deletes or resets the record through DbManager and then updates the
 * matching App list, so memory and database stay in step. Most fixes also carry an
 * isStillApplicable check that compares against what the scan saw; the database-row fixes override
 * only apply.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.CompareIgnore;
import de.soldetia.code.stammbaum.model.Contact;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Favorite;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.PersonIndexes;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.RichNotesCodec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Prüft/repariert die referenzielle Integrität der Datenbank.
 * <p>
 * Stellt über die Überprüfungs-Phase sicher, dass alle Fremdschlüssel (person_id,
 * category_id, person1_id, person2_id), die auf gelöschte Datensätze verweisen, gefunden und gemeldet
 * werden.
 */
public class RepairDatabaseIntegrity extends Script {

    @Override public String getName() { return I18n.t("script.repairDbIntegrity.name"); }
    @Override public String getDescription() { return I18n.t("script.repairDbIntegrity.desc"); }
    /**
     * Files the script under the database group of scripts.
     */
    @Override public ScriptCategory getCategory() { return ScriptCategory.DATABASE; }

    /**
     * Runs every check in a fixed order and only collects findings; nothing is changed until a
     * finding's FixAction is applied later.
     */
    @Override
    protected ScriptReport buildReport() throws Exception {
        ScriptReport report = new ScriptReport();
        // Without loaded persons or a live connection there is nothing to compare against, so an
        // empty report is returned instead of flagging every reference.
        if (App.persons == null || !DbManager.isConnected()) {
            return report;
        }

        // ===== Validity sets from App.persons / App.media =====
        Set<Integer> validPersonIds = new HashSet<>();
        // Only positive ids are treated as valid, so a reference of 0 (used below as "no parent")
        // can never match a person by accident.
        for (Person p : App.persons) {
            if (p != null && p.getId() > 0) {
                validPersonIds.add(p.getId());
            }
        }

        // These ids are used only by the note-link check in step 4; if App.media is null the set
        // stays empty and every medium link counts as broken.
        Set<Integer> validMediumIds = new HashSet<>();
        if (App.media != null) {
            for (Medium m : App.media) {
                if (m != null && m.getId() > 0) {
                    validMediumIds.add(m.getId());
                }
            }
        }

        // ===== 1) App-list Person.fatherId/motherId pointing to deleted persons =====
        for (Person p : App.persons) {
            // A father id of 0 means none is set. A self-reference is flagged even though that id
            // is valid: person 12 with fatherId 12 is reported, as is fatherId 99 when no person
            // 99 is loaded.
            int fId = p.getFatherId();
            if (fId != 0 && (fId == p.getId() || !validPersonIds.contains(fId))) {
                // The id seen at scan time is captured so the fix can tell whether the father was
                // changed in the meantime.
                final int expectedF = fId;
                String desc = I18n.t("script.repairDbIntegrity.deadFather", fId);
                // The finding key "dbInt:father:<personId>" allows one father finding per person;
                // "0" is the new value the fix will write.
                report.addFinding(new ScriptFinding(
                    "dbInt:father:" + p.getId(),
                    formatPersonLabel(p),
                    I18n.t("overview.father").replace(":", "").trim(), desc, "0",
                    formatPersonLabel(p) + ": " + desc,
                    new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.FATHER_ID_IDX),
                    new ScriptFinding.FixAction() {
                        @Override
                        public boolean isStillApplicable() {
                            // If the father has been edited since the scan, the fix no longer
                            // applies and leaves the new value alone.
                            return p.getFatherId() == expectedF;
                        }
                        @Override
                        public boolean apply() throws Exception {
                            // The field is cleared in memory first and then written back, so the
                            // database receives the reset value.
                            p.resetFatherId(0);
                            DbManager.updatePerson(p, false);
                            return true;
                        }
                    }, false));
            }
            // Same rules as the father check: 0 means unset, a self-reference or an unknown id is
            // flagged.
            int mId = p.getMotherId();
            if (mId != 0 && (mId == p.getId() || !validPersonIds.contains(mId))) {
                final int expectedM = mId;
                String desc = I18n.t("script.repairDbIntegrity.deadMother", mId);
                report.addFinding(new ScriptFinding(
                    "dbInt:mother:" + p.getId(),
                    formatPersonLabel(p),
                    I18n.t("overview.mother").replace(":", "").trim(), desc, "0",
                    formatPersonLabel(p) + ": " + desc,
                    new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.MOTHER_ID_IDX),
                    new ScriptFinding.FixAction() {
                        @Override
                        public boolean isStillApplicable() {
                            // Skips the fix once the mother id differs from the value captured at
                            // scan time.
                            return p.getMotherId() == expectedM;
                        }
                        @Override
                        public boolean apply() throws Exception {
                            p.resetMotherId(0);
                            DbManager.updatePerson(p, false);
                            return true;
                        }
                    }, false));
            }
        }

        // When no connection is available, the database-only checks and the unused-category check
        // are skipped; the other checks still run.
        Connection conn = DbManager.getConnection();

        // ===== 2) DB-only orphan child rows (deleted person_id) =====
        if (conn != null) {
            // Each deleter removes the row from the database by id and then drops every App entry
            // with that id; the iterator's remove avoids a ConcurrentModificationException while
            // walking the live list.
            collectOrphanChildRows(report, conn, "address", "ADDRESS", validPersonIds, id -> {
                DbManager.deleteAddress(id);
                if (App.addresses != null) {
                    Iterator<Address> it = App.addresses.iterator();
                    while (it.hasNext()) {
                        if (it.next().getId() == id) it.remove();
                    }
                }
            });
            // Same pattern for contact rows and App.contacts.
            collectOrphanChildRows(report, conn, "contact", "CONTACT", validPersonIds, id -> {
                DbManager.deleteContact(id);
                if (App.contacts != null) {
                    Iterator<Contact> it = App.contacts.iterator();
                    while (it.hasNext()) {
                        if (it.next().getId() == id) it.remove();
                    }
                }
            });
            // Same pattern for event rows and App.events.
            collectOrphanChildRows(report, conn, "event", "EVENT", validPersonIds, id -> {
                DbManager.deleteEvent(id);
                if (App.events != null) {
                    Iterator<Event> it = App.events.iterator();
                    while (it.hasNext()) {
                        if (it.next().getId() == id) it.remove();
                    }
                }
            });
            // Same pattern for job rows and App.jobs.
            collectOrphanChildRows(report, conn, "job", "JOB", validPersonIds, id -> {
                DbManager.deleteJob(id);
                if (App.jobs != null) {
                    Iterator<Job> it = App.jobs.iterator();
                    while (it.hasNext()) {
                        if (it.next().getId() == id) it.remove();
                    }
                }
            });

            // Relations: person1_id or person2_id deleted
            collectInvalidRelations(report, conn, validPersonIds);
        }

        // ===== 3) App-list reference checks =====

        // MediaMap entries: person_id or category_id deleted
        Set<Integer> validCustomCatIds = new HashSet<>();
        // Ids above ID_OFFSET mark custom categories; lower ids are not collected here because
        // they are matched against person ids instead.
        if (App.mediaCategories != null) {
            for (Category c : App.mediaCategories) {
                if (c != null && c.getId() > MediaCategoryTableModel.ID_OFFSET) {
                    validCustomCatIds.add(c.getId());
                }
            }
        }
        if (App.mediaMaps != null) {
            // Iterates a copy of the map list rather than the live App list. Entries without a
            // positive id are skipped.
            for (MediaMap mm : snapshotOf(App.mediaMaps)) {
                if (mm == null || mm.getId() <= 0) continue;
                boolean validPerson = validPersonIds.contains(mm.getPersonId());
                int catId = mm.getCategoryId();
                // A category id at or below ID_OFFSET is valid only if a person with that id
                // exists. Example: catId 42 needs person 42 loaded, while ID_OFFSET + 5 needs that
                // custom category in App.mediaCategories.
                boolean validCat = catId > MediaCategoryTableModel.ID_OFFSET
                        ? validCustomCatIds.contains(catId) : validPersonIds.contains(catId);
                if (!validPerson || !validCat) {
                    final MediaMap targetMm = mm;
                    String desc = I18n.t("script.repairDbIntegrity.orphanMediaMap",
                            mm.getPersonId(), catId);
                    report.addFinding(new ScriptFinding(
                        "dbInt:mediaMap:" + mm.getId(),
                        "MEDIA_MAP #" + mm.getId(),
                        "MEDIA_MAP", desc,
                        I18n.t("common.delete"),
                        "MEDIA_MAP #" + mm.getId() + ": " + desc,
                        null,
                        new ScriptFinding.FixAction() {
                            @Override
                            public boolean isStillApplicable() {
                                // The fix applies as long as a map with the same id is still in
                                // App.mediaMaps.
                                return App.mediaMaps != null &&
                                        App.mediaMaps.getById(targetMm.getId()) != null;
                            }
                            @Override
                            public boolean apply() throws Exception {
                                // Deletes the row, removes the map from the global list and, if
                                // the owning person is still loaded, detaches it from that person
                                // as well.
                                DbManager.deleteMediaMap(targetMm.getId());
                                App.mediaMaps.remove(targetMm);
                                Person owner = App.persons.getById(targetMm.getPersonId());
                                if (owner != null) {
                                    owner.removeMediaMap(targetMm);
                                }
                                return true;
                            }
                        }, false));
                }
            }
        }

        // App.media entries: category_id references non-existent category or person
        if (App.media != null) {
            // Media use the same category rule as media maps: custom ids are looked up among
            // categories, lower ids among persons.
            for (Medium m : snapshotOf(App.media)) {
                int catId = m.getCategoryId();
                boolean catExists = catId > MediaCategoryTableModel.ID_OFFSET
                        ? validCustomCatIds.contains(catId) : validPersonIds.contains(catId);
                if (!catExists) {
                    final Medium targetM = m;
                    String desc = I18n.t("script.repairDbIntegrity.orphanMedium", catId, m.getPath());
                    report.addFinding(new ScriptFinding(
                        "dbInt:medium:" + m.getId(),
                        "MEDIA #" + m.getId(),
                        "MEDIA", desc,
                        I18n.t("common.delete"),
                        "MEDIA #" + m.getId() + ": " + desc,
                        null,
                        new ScriptFinding.FixAction() {
                            @Override
                            public boolean isStillApplicable() {
                                // Applies only while a medium with this id is still present in
                                // App.media.
                                return App.media != null &&
                                        App.media.getById(targetM.getId()) != null;
                            }
                            @Override
                            public boolean apply() throws Exception {
                                // The database row is deleted before the medium is taken out of
                                // App.media.
                                DbManager.deleteMedium(targetM.getId());
                                App.media.remove(targetM);
                                return true;
                            }
                        }, false));
                }
            }
        }

        // MediaCategory entries: custom category (id > 1000000000) not used by any MediaMap/Medium
        if (App.mediaCategories != null && conn != null) {
            // Only custom categories are considered. One counts as used if getMedia returns any
            // medium for it or a media map links it to an existing person; maps that point to
            // deleted persons do not count, so a category used only by orphan maps is reported
            // too.
            for (Category c : snapshotOf(App.mediaCategories)) {
                if (c == null || c.getId() <= MediaCategoryTableModel.ID_OFFSET) continue;
                // Check whether any Medium or MediaMap references this category
                boolean hasMedia = App.media != null && !App.media.getMedia(c.getId()).isEmpty();
                boolean hasPersonLink = false;
                if (App.mediaMaps != null) {
                    for (MediaMap mm : App.mediaMaps) {
                        if (mm == null) continue;
                        if (mm.getCategoryId() == c.getId() && validPersonIds.contains(mm.getPersonId())) {
                            hasPersonLink = true;
                            break;
                        }
                    }
                }
                if (!hasMedia && !hasPersonLink) {
                    final Category targetCat = c;
                    String desc = I18n.t("script.repairDbIntegrity.unusedMediaCategory", c.getLabel());
                    report.addFinding(new ScriptFinding(
                        "dbInt:mediaCat:" + c.getId(),
                        "MEDIA_CATEGORY #" + c.getId(),
                        "MEDIA_CATEGORY", desc,
                        I18n.t("common.delete"),
                        "MEDIA_CATEGORY #" + c.getId() + ": " + desc,
                        null,
                        new ScriptFinding.FixAction() {
                            @Override
                            public boolean isStillApplicable() {
                                // Applies while a category with this id is still loaded.
                                return App.mediaCategories != null &&
                                        App.mediaCategories.getById(targetCat.getId()) != null;
                            }
                            @Override
                            public boolean apply() throws Exception {
                                // No DbManager helper is called here; the row is deleted with a
                                // parameterised statement on the connection fetched at apply time,
                                // not the one used during the scan.
                                try (PreparedStatement ps = DbManager.getConnection().prepareStatement(
                                        "delete from media_category where id = ?")) {
                                    ps.setInt(1, targetCat.getId());
                                    ps.executeUpdate();
                                }
                                App.mediaCategories.remove(targetCat);
                                return true;
                            }
                        }, false));
                }
            }
        }

        // Favorites: id not in App.persons
        if (App.favorites != null) {
            // A favorite's id is compared directly with person ids, so a favorite is orphaned when
            // no loaded person has that id.
            for (Favorite fav : new ArrayList<>(App.favorites.getList())) {
                if (!validPersonIds.contains(fav.getId())) {
                    final Favorite targetFav = fav;
                    String desc = I18n.t("script.repairDbIntegrity.orphanFavorite", fav.getId());
                    report.addFinding(new ScriptFinding(
                        "dbInt:fav:" + fav.getId(),
                        "FAVORITE #" + fav.getId(),
                        "FAVORITE", desc,
                        I18n.t("common.delete"),
                        "FAVORITE #" + fav.getId() + ": " + desc,
                        null,
                        new ScriptFinding.FixAction() {
                            @Override
                            public boolean isStillApplicable() {
                                // The favorites list is searched by id, so the fix still applies
                                // if an equal entry was re-created.
                                if (App.favorites == null) return false;
                                for (Favorite f : App.favorites) {
                                    if (f.getId() == targetFav.getId()) return true;
                                }
                                return false;
                            }
                            @Override
                            public boolean apply() throws Exception {
                                // The database row is deleted before the favorite is removed from
                                // the in-memory list.
                                DbManager.deleteFavorite(targetFav.getId());
                                App.favorites.remove(targetFav);
                                return true;
                            }
                        }, false));
                }
            }
        }

        // CompareIgnore: person1_id or person2_id deleted
        if (App.compareIgnores != null) {
            for (CompareIgnore ci : snapshotOf(App.compareIgnores)) {
                // A pair is invalid if either person is missing or both ids are the same, for
                // example (7, 7).
                boolean invalid = !validPersonIds.contains(ci.getPerson1Id())
                        || !validPersonIds.contains(ci.getPerson2Id())
                        || ci.getPerson1Id() == ci.getPerson2Id();
                if (invalid) {
                    final CompareIgnore targetCi = ci;
                    String desc = I18n.t("script.repairDbIntegrity.orphanCompareIgnore",
                            ci.getPerson1Id(), ci.getPerson2Id());
                    report.addFinding(new ScriptFinding(
                        "dbInt:ci:" + ci.getId(),
                        "COMPARE_IGNORE #" + ci.getId(),
                        "COMPARE_IGNORE", desc,
                        I18n.t("common.delete"),
                        "COMPARE_IGNORE #" + ci.getId() + ": " + desc,
                        null,
                        new ScriptFinding.FixAction() {
                            @Override
                            public boolean isStillApplicable() {
                                if (App.compareIgnores == null) return false;
                                for (CompareIgnore c : App.compareIgnores) {
                                    if (c.getId() == targetCi.getId()) return true;
                                }
                                return false;
                            }
                            @Override
                            public boolean apply() throws Exception {
                                DbManager.deleteCompareIgnore(targetCi.getId());
                                // Removes every in-memory entry with this id, not just the first
                                // one.
                                Iterator<CompareIgnore> it = App.compareIgnores.iterator();
                                while (it.hasNext()) {
                                    if (it.next().getId() == targetCi.getId()) it.remove();
                                }
                                return true;
                            }
                        }, false));
                }
            }
        }

        // ===== 4) Broken person/medium links inside Person.notes =====
        String lblNotes = I18n.t("subpanel.notesLabel").replace(":", "").trim();
        for (Person p : App.persons) {
            // Every internal link in a person's notes is parsed as a person link and as a medium
            // link. A link is broken if either parse gives an id that is unknown; a link for which
            // both parses return null is never flagged.
            List<String> internalLinks = RichNotesCodec.collectInternalLinks(p.getNotes());
            for (String uri : internalLinks) {
                Integer targetPersonId = RichNotesCodec.parsePersonLinkId(uri);
                Integer targetMediumId = RichNotesCodec.parseMediumLinkId(uri);
                boolean broken = (targetPersonId != null && !validPersonIds.contains(targetPersonId))
                        || (targetMediumId != null && !validMediumIds.contains(targetMediumId));
                if (broken) {
                    final String brokenUri = uri;
                    // The whole notes text is captured, so any later edit to these notes,
                    // including applying another link fix for the same person, makes this fix
                    // inapplicable.
                    final String expectedNotes = p.getNotes();
                    String desc = I18n.t("script.repairDbIntegrity.brokenNoteLink", brokenUri);
                    // The key includes the URI, so several broken links in the same notes produce
                    // separate findings.
                    report.addFinding(new ScriptFinding(
                        "dbInt:noteLink:" + p.getId() + ":" + brokenUri,
                        formatPersonLabel(p), lblNotes, desc,
                        I18n.t("script.repairDbIntegrity.unlinkKeepText"),
                        formatPersonLabel(p) + ": " + desc,
                        new ScriptNavigationTarget.PersonNotes(p.getId()),
                        new ScriptFinding.FixAction() {
                            @Override
                            public boolean isStillApplicable() {
                                return Objects.equals(p.getNotes(), expectedNotes);
                            }
                            @Override
                            public boolean apply() throws Exception {
                                // Only the link target given by brokenUri is removed from the
                                // notes, and the updated person is then saved.
                                p.setNotes(RichNotesCodec.removeLinkTarget(p.getNotes(), brokenUri));
                                DbManager.updatePerson(p, false);
                                return true;
                            }
                        }, false));
                }
            }
        }

        // Findings are returned in check order: parents, database rows, relations, media,
        // categories, favorites, compare-ignores, note links.
        return report;
    }

    /**
     * Finds rows in an orphan child table (person_id points to a person that no longer exists in
     * App.persons).
     */
    private static void collectOrphanChildRows(ScriptReport report, Connection conn,
                                               String sqlTable, String tableLabel,
                                               Set<Integer> validPersonIds,
                                               IdDeleter deleter) {
        // Reads every id/person_id pair of the given table. The table name is concatenated into
        // the SQL, so callers pass fixed table names only. A NULL person_id reads as 0, which is
        // never in the valid set, so such rows are flagged. Any exception silently ends the scan
        // of this table, keeping the findings already added.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select id, person_id from " + sqlTable)) {
            while (rs.next()) {
                int id = rs.getInt("id");
                int personId = rs.getInt("person_id");
                if (!validPersonIds.contains(personId)) {
                    final int orphanId = id;
                    String desc = I18n.t("script.repairDbIntegrity.orphanRow", personId);
                    // The key combines table name and row id, so rows from different tables never
                    // collide.
                    report.addFinding(new ScriptFinding(
                        "dbInt:" + sqlTable + ":" + orphanId,
                        tableLabel + " #" + orphanId,
                        tableLabel, desc, I18n.t("common.delete"),
                        tableLabel + " #" + orphanId + ": " + desc,
                        null,
                        new ScriptFinding.FixAction() {
                            // Only apply is overridden here; no stale-state check is defined for
                            // these rows.
                            @Override
                            public boolean apply() throws Exception {
                                // Delegates to the table-specific deleter passed in by
                                // buildReport.
                                deleter.deleteById(orphanId);
                                return true;
                            }
                        }, false));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A custom interface is used instead of IntConsumer because the deleters may throw checked
     * exceptions.
     */
    @FunctionalInterface
    private interface IdDeleter {
        void deleteById(int id) throws Exception;
    }

    /** Snapshot an iterable into a list (empty list for null). */
    private static <T> List<T> snapshotOf(Iterable<T> iterable) {
        // Copies the iterable into a new list so the loops that follow walk a copy; a null
        // iterable gives an empty list.
        List<T> copy = new ArrayList<>();
        if (iterable != null) {
            for (T item : iterable) {
                copy.add(item);
            }
        }
        return copy;
    }

    /**
     * Finds relations whose person1_id or person2_id points to a deleted person.
     */
    private static void collectInvalidRelations(ScriptReport report, Connection conn,
                                                Set<Integer> validPersonIds) {
        // Every relation row is read; NULL ids read as 0 and are caught by the checks that follow.
        // Exceptions end the scan silently, as in collectOrphanChildRows.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select id, person1_id, person2_id from relation")) {
            while (rs.next()) {
                int id = rs.getInt("id");
                int p1 = rs.getInt("person1_id");
                int p2 = rs.getInt("person2_id");
                // Non-positive ids, a self-relation such as (3, 3), or any id that is not a loaded
                // person all mark the row as bad.
                boolean bad = p1 <= 0 || p2 <= 0 || p1 == p2
                        || !validPersonIds.contains(p1) || !validPersonIds.contains(p2);
                if (bad) {
                    final int relId = id;
                    final int person1Id = p1;
                    final int person2Id = p2;
                    String desc = I18n.t("script.repairDbIntegrity.invalidRelation", p1, p2);
                    report.addFinding(new ScriptFinding(
                        "dbInt:relation:" + relId,
                        "RELATION #" + relId,
                        "RELATION", desc, I18n.t("common.delete"),
                        "RELATION #" + relId + ": " + desc,
                        null,
                        new ScriptFinding.FixAction() {
                            @Override
                            public boolean apply() throws Exception {
                                DbManager.deleteRelation(relId);
                                if (App.relations != null && App.persons != null) {
                                    // After the database delete, the relation is removed from the
                                    // relation lists of both people who are still loaded; a
                                    // missing person is skipped.
                                    for (int pid : new int[]{person1Id, person2Id}) {
                                        Person owner = App.persons.getById(pid);
                                        if (owner != null) {
                                            App.relations.get(owner).removeIf(rel -> rel.getId() == relId);
                                        }
                                    }
                                }
                                return true;
                            }
                        }, false));
                }
            }
        } catch (Exception ignored) {
        }
    }
}
