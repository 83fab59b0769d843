/*
 * Renumbers every person so that their IDs become 1..N in the order the person table currently
 * shows them. buildReport previews each change as a finding without touching data.
 * executeWholeDataset takes the same display order and passes it to renumberPersons. That method
 * rewrites the IDs and every referencing column in one database transaction. Only after the commit
 * does it carry the same old→new mapping into the in-memory collections held in App.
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
import de.soldetia.code.stammbaum.model.Persons;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.PersonIndexes;
import de.soldetia.code.stammbaum.ui.PersonsTablePanel;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.RichNotesCodec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JTable;

public class AdjustPersonIds extends Script {

	/**
	 * Each statement has the form "set col = ? where col = ?", so parameter 1 is the new value and
	 * parameter 2 the old one; updateStatements runs all of them for one pair, which moves a
	 * person ID in every listed column at once, including media category_id values equal to that
	 * ID.
	 */
	private static final String[] UPDATE_ID_SQLS = {
		"update person set id = ? where id = ?",
		"update person set mother_id = ? where mother_id = ?",
		"update person set father_id = ? where father_id = ?",
		"update compare_ignore set person1_id = ? where person1_id = ?",
		"update compare_ignore set person2_id = ? where person2_id = ?",
		"update address set person_id = ? where person_id = ?",
		"update event set person_id = ? where person_id = ?",
		"update job set person_id = ? where person_id = ?",
		"update contact set person_id = ? where person_id = ?",
		"update relation set person1_id = ? where person1_id = ?",
		"update relation set person2_id = ? where person2_id = ?",
		"update favorite set id = ? where id = ?",
		"update media set category_id = ? where category_id = ?",
		"update media_map set person_id = ? where person_id = ?" };

	@Override
	public String getName() {
		return I18n.t("script.adjustPersonIds.name");
	}

	@Override
	public String getDescription() {
		return I18n.t("script.adjustPersonIds.desc");
	}

	@Override
	public ScriptCategory getCategory() {
		return ScriptCategory.PERSONS;
	}

	@Override
	public ExecutionMode getExecutionMode() {
		return ExecutionMode.ALL_OR_NOTHING;
	}

	@Override
	public boolean isFastForQuickAudit() {
		return false;
	}

	@Override
	public boolean modifiesPersonIds() {
		return true;
	}

	@Override
	protected ScriptReport buildReport() {
		ScriptReport report = new ScriptReport();
		StammbaumFrame frame = StammbaumFrame.getInstance();
		// Without a frame, a person view or loaded persons there is no display order to compare
		// against, so an empty report is returned.
		if (frame == null || frame.getPersonView() == null
				|| App.persons == null) {
			return report;
		}

		PersonsTablePanel tablePanel = frame.getPersonView().getTablePanel();
		JTable table = tablePanel.getTable();
		int viewRowCount = table.getRowCount();
		int modelCount = App.persons.getSize();
		// When the table shows fewer rows than the model holds, the display order covers only part
		// of the persons, so no complete 1..N order can be derived; the run reports this and
		// counts zero changes.
		if (viewRowCount != modelCount) {
			report.appendHeader(I18n.t("script.adjustPersonIds.incompleteView"));
			report.setExplicitSummaryCount(0);
			return report;
		}
		if (modelCount == 0) {
			report.setExplicitSummaryCount(0);
			return report;
		}

		int changedCount = 0;

		for (int viewRow = 0; viewRow < viewRowCount; viewRow++) {
			int modelRow = table.convertRowIndexToModel(viewRow);
			Person p = tablePanel.getTableModel().getDatasetAt(modelRow);
			// The target ID is the display position plus one; for example, person #7 shown in the
			// second row gets #2, and only persons whose ID differs become findings.
			int newId = viewRow + 1;
			if (p.getId() != newId) {
				changedCount++;
				// The finding key and navigation target use the current, pre-renumbering ID,
				// because that is the ID the person still has while the report is shown.
				String line = "#" + p.getId() + " (" + p + ") -> #" + newId;
				report.addFinding(new ScriptFinding(
						"renum:" + p.getId(),
						formatPersonLabel(p),
						"ID",
						"#" + p.getId(),
						"#" + newId,
						line,
						new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.ID_IDX),
						null,
						false));
			}
		}

		report.setExplicitSummaryCount(changedCount);
		return report;
	}

	/**
	 * Renumbert Personen in echter DB-Whole-Dataset-Operation (ALL_OR_NOTHING)
	 * gemaess der Anzeige-Reihenfolge der Personentabelle.
	 *
	 * Strategie (zweiphasig, kollisionsfrei):
	 * Phase 1: alte ID o wandert zur konfliktfreien temporaeren ID o + offset.
	 * Phase 2: Zieltabelle auf [1..N] kompaktieren.
	 *
	 * @return Anzahl tatsaechlich geaenderter Personen.
	 */
	@Override
	protected int executeWholeDataset(StringBuilder results) throws Exception {

		PersonsTablePanel tablePanel = StammbaumFrame.getInstance().getPersonView().getTablePanel();
		JTable table = tablePanel.getTable();
		int viewRowCount = table.getRowCount();
		int modelCount = App.persons.getSize();

		// Same guard as in buildReport, because the table can change between preview and
		// execution.
		if (viewRowCount != modelCount) {
			results.append(I18n.t("script.adjustPersonIds.incompleteView"));
			return 0;
		}
		if (modelCount == 0) {
			return 0;
		}

		// Anzeige-Reihenfolge in eine eigene Liste kopieren.
		List<Person> orderedPersons = new ArrayList<Person>(modelCount);
		int changedCount = 0;
		for (int viewRow = 0; viewRow < viewRowCount; viewRow++) {
			int modelRow = table.convertRowIndexToModel(viewRow);
			Person p = tablePanel.getTableModel().getDatasetAt(modelRow);
			orderedPersons.add(p);
			if (p.getId() != viewRow + 1) {
				changedCount++;
			}
		}
		// If every person already sits at its display position, the database is left untouched.
		if (changedCount == 0) {
			return 0;
		}

		// The changed count is returned instead of renumberPersons' result, which counts every
		// person in the list.
		renumberPersons(orderedPersons);
		return changedCount;
	}

	/**
	 * Schreibt genau die uebergebene Liste als IDs [1..N] in die DB zurueck
	 * und gleicht danach die In-Memory-Modelle an.
	 */
	public static int renumberPersons(List<Person> orderedPersons) throws SQLException {
		if (orderedPersons == null || orderedPersons.isEmpty()) {
			return 0;
		}

		int maxId = 0;
		for (Person p : App.persons) {
			maxId = Math.max(maxId, p.getId());
		}
		// The offset is at least the largest existing ID and at least N. For example, with IDs
		// {3,5,9} and N = 3 the offset is 9, phase 1 moves them to 12, 14 and 18, and phase 2
		// moves them to 1..3. No intermediate value meets an existing ID or a target in 1..N.
		int offset = Math.max(maxId, orderedPersons.size());
		// Maps each old ID to its new position; it drives the notes rewrite and the in-memory
		// update.
		Map<Integer, Integer> idMap = new HashMap<>(orderedPersons.size() * 2);
		for (int i = 0; i < orderedPersons.size(); i++) {
			idMap.put(orderedPersons.get(i).getId(), i + 1);
		}

		Connection conn = DbManager.getConnection();
		boolean prevAutoCommit = conn.getAutoCommit();
		// Auto-commit is turned off so that both phases and the notes update commit or roll back
		// together; the previous mode is restored in finally.
		conn.setAutoCommit(false);
		PreparedStatement[] stmts = new PreparedStatement[UPDATE_ID_SQLS.length];
		try {
			for (int i = 0; i < UPDATE_ID_SQLS.length; i++) {
				stmts[i] = conn.prepareStatement(UPDATE_ID_SQLS[i]);
			}

			// Phase 1: alte ID o nach o + offset verschieben, damit keine Zieltabelle kollidiert.
			for (Person p : orderedPersons) {
				int oldId = p.getId();
				updateStatements(stmts, oldId + offset, oldId);
			}
			// Phase 2: temporaere ID o + offset -> finale Reihenfolge [1..N].
			for (int i = 0; i < orderedPersons.size(); i++) {
				int oldId = orderedPersons.get(i).getId();
				// The Person objects still carry their old IDs here, because the in-memory models
				// are only changed after the commit.
				updateStatements(stmts, i + 1, oldId + offset);
			}

			// Personenverweise in den Notizen auf die neuen IDs umschreiben.
			try (PreparedStatement notesStmt = conn.prepareStatement(
					"update person set notes = ? where id = ?")) {
				for (int i = 0; i < orderedPersons.size(); i++) {
					Person p = orderedPersons.get(i);
					String oldNotes = p.getNotes();
					// Notes come from the in-memory person. The row is addressed by i + 1 because
					// phase 2 has already moved it to its new ID.
					String remappedNotes = RichNotesCodec.remapPersonIds(oldNotes, idMap);
					if (!Objects.equals(oldNotes, remappedNotes)) {
						notesStmt.setString(1, remappedNotes);
						notesStmt.setInt(2, i + 1);
						notesStmt.executeUpdate();
					}
				}
			}
			conn.commit();
		} catch (SQLException ex) {
			// A failure during rollback is swallowed so that the original SQLException is the one
			// rethrown.
			try {
				conn.rollback();
			} catch (SQLException ignored) {
			}
			throw ex;
		} finally {
			// Closes the fourteen prepared statements; notesStmt is already closed by its
			// try-with-resources block.
			for (PreparedStatement st : stmts) {
				if (st != null) {
					try {
						st.close();
					} catch (SQLException ignored) {
					}
				}
			}
			try {
				conn.setAutoCommit(prevAutoCommit);
			} catch (SQLException ignored) {
			}
		}

		// Nur nach erfolgreicher DB-Transaktion RAM-Modelle synchronisieren.
		updateInMemoryModels(orderedPersons, idMap);
		// Returns the list size, i.e. every person written, not only those whose ID changed.
		return orderedPersons.size();
	}

	/**
	 * newId is bound first to match the "set" placeholder, and oldId second for the "where"
	 * placeholder.
	 */
	private static void updateStatements(PreparedStatement[] stmts, int newId, int oldId) throws SQLException {
		for (PreparedStatement st : stmts) {
			st.setInt(1, newId);
			st.setInt(2, oldId);
			st.executeUpdate();
		}
	}

	/**
	 * Trägt dieselben ID-Updates in alle In-Memory-Mengen ein
	 * (App.persons, App.addresses, App.events, App.favorites usw.).
	 */
	public static void updateInMemoryModels(List<Person> orderedPersons, Map<Integer, Integer> idMap) {
		// 1. Persons updaten – Liste in der neuen Reihenfolge neu setzen
		for (Person p : orderedPersons) {
			// getOrDefault leaves IDs that are not in the map unchanged; a parent ID of 0 is
			// skipped and kept as 0.
			p.setId(idMap.getOrDefault(p.getId(), p.getId()));
			if (p.getMotherId() != 0) {
				p.setMotherId(idMap.getOrDefault(p.getMotherId(), p.getMotherId()));
			}
			if (p.getFatherId() != 0) {
				p.setFatherId(idMap.getOrDefault(p.getFatherId(), p.getFatherId()));
			}
			p.setNotes(RichNotesCodec.remapPersonIds(p.getNotes(), idMap));
		}
		// App.persons is replaced with a new Persons built from the list, so its order is the new
		// ID order.
		App.persons = new Persons(orderedPersons);

		// 2. Andere Domänen-Objekte updaten (nutzen nun idMap)
		for (CompareIgnore ci : App.compareIgnores) {
			ci.setPerson1Id(idMap.getOrDefault(ci.getPerson1Id(), ci.getPerson1Id()));
			ci.setPerson2Id(idMap.getOrDefault(ci.getPerson2Id(), ci.getPerson2Id()));
		}
		for (Address a : App.addresses) {
			a.setPersonId(idMap.getOrDefault(a.getPersonId(), a.getPersonId()));
		}
		for (Event e : App.events) {
			e.setPersonId(idMap.getOrDefault(e.getPersonId(), e.getPersonId()));
		}
		for (Job j : App.jobs) {
			j.setPersonId(idMap.getOrDefault(j.getPersonId(), j.getPersonId()));
		}
		for (Contact c : App.contacts) {
			c.setPersonId(idMap.getOrDefault(c.getPersonId(), c.getPersonId()));
		}
		// Relationen nach Identitaet sammeln, damit jede genau einmal umgeschrieben wird.
		Set<Relation> relSet = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Person p : orderedPersons) {
			relSet.addAll(App.relations.get(p));
		}
		for (Relation r : relSet) {
			r.setPerson1Id(idMap.getOrDefault(r.getPerson1Id(), r.getPerson1Id()));
			r.setPerson2Id(idMap.getOrDefault(r.getPerson2Id(), r.getPerson2Id()));
		}
		for (Favorite fav : App.favorites) {
			fav.setId(idMap.getOrDefault(fav.getId(), fav.getId()));
		}
		for (Medium m : App.media) {
			// Only category IDs at or below MediaCategoryTableModel.ID_OFFSET are remapped; higher
			// ones are left unchanged.
			if (m.getCategoryId() <= MediaCategoryTableModel.ID_OFFSET) {
				m.setCategoryId(idMap.getOrDefault(m.getCategoryId(), m.getCategoryId()));
			}
		}
		for (MediaMap mm : App.mediaMaps) {
			mm.setPersonId(idMap.getOrDefault(mm.getPersonId(), mm.getPersonId()));
			if (mm.getCategoryId() <= MediaCategoryTableModel.ID_OFFSET) {
				mm.setCategoryId(idMap.getOrDefault(mm.getCategoryId(), mm.getCategoryId()));
			}
		}
		for (Category c : App.mediaCategories) {
			if (c.getId() <= MediaCategoryTableModel.ID_OFFSET) {
				c.setId(idMap.getOrDefault(c.getId(), c.getId()));
			}
		}
	}
}
