/*
 * Drives the running application's main window on the event thread through the person workflows,
 * then checks both the Swing state and the rows in the database file. All tests share one database
 * and one frame, both built once in start(). The @Order numbers matter because later tests rely on
 * what earlier ones changed: tests 1 and 6 use person 3 before test 7 deletes him, and test 8
 * fills up to the person limit last. The helpers look up the active view and overview panel on
 * every call instead of caching them, so they still work after test 3 reopens the database.
 */
package de.soldetia.code.stammbaum.ui;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.all;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.button;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.clickWhenShown;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.rows;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.sql;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.pm.PersonDialogEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleRichTextPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Persons in the main window: show, edit, notes with links, new/duplicate/delete, parents. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PersonEditingTest {

	/**
	 * Static, so the single database file made in start() stays in place for all of the ordered
	 * test methods of this class.
	 */
	@TempDir
	static Path dir;

	static File db;
	static StammbaumFrame frame;

	@BeforeAll
	static void start() throws Exception {
		db = PersonsTestSupport.family(dir);
		// Adds one job, one event and one compare-ignore pair for person 3 so that test 7 can
		// check that deleting him removes these rows too.
		sql(db, "INSERT INTO job (id,person_id,category_id,label) VALUES (1,3,1,'Lehrer')");
		sql(db, "INSERT INTO event (id,person_id,category_id,label) VALUES (1,3,1,'Taufe')");
		sql(db, "INSERT INTO compare_ignore (id,person1_id,person2_id) VALUES (1,3,4)");
		frame = TestApp.start(db);
	}

	private static PersonView view() {
		return frame.getActivePersonView();
	}

	private static OverviewPanel overview() {
		return view().getPersonPanel().getOverviewPanel();
	}

	private static Person person(int id) {
		return App.persons.getById(id);
	}

	/**
	 * Each id is mapped first to its model row and then to its view row, because the table may be
	 * sorted. The matching rows are added to a selection that was cleared first.
	 */
	private static void select(de.soldetia.code.stammbaum.ui.comp.TablePanel<Person> panel, int... ids) {
		panel.getTable().clearSelection();
		for (int id : ids) {
			int viewRow = panel.getTable().convertRowIndexToView(panel.getTableModel().getRowById(id));
			panel.getTable().addRowSelectionInterval(viewRow, viewRow);
		}
	}

	/**
	 * Only sets the overview text fields; nothing is stored until the edit manager saves.
	 */
	private static void fill(String last, String first, String sex, String birth) {
		overview().getTxtLastName().setText(last);
		overview().getTxtFirstName().setText(first);
		overview().getTxtSex().setText(sex);
		overview().getTxtDateOfBirth().setText(birth);
	}

	@Test
	@Order(1)
	void showsPersonByEnterDoubleClickPopupHistoryAndSync() throws Exception {
		TestApp.onEdt(() -> {
			PersonsTablePanel panel = view().getTablePanel();
			JTable table = panel.getTable();
			select(panel, 3);
			// Calls the table's Enter action directly with a null event to show the selected
			// person.
			table.getActionMap().get("Enter").actionPerformed(null);
			assertSame(person(3), view().getPerson());

			select(panel, 1);
			java.awt.Rectangle cell = table.getCellRect(table.getSelectedRow(), 0, true);
			// A synthetic double click (click count 2) placed two pixels inside the first cell of
			// the selected row.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1));
			assertSame(person(1), view().getPerson());

			select(panel, 6);
			// Finds the popup entry by the listener's own select label rather than by its
			// position.
			for (Component c : panel.getTablePopupMenu().getComponents())
				if (c instanceof JMenuItem mi && mi.getText().equals(panel.getPopupListener().getSelectLabel()))
					mi.doClick();
			assertSame(person(6), view().getPerson());

			// View menu: the persons shown before, newest first; an entry shows its person again
			List<String> history = new ArrayList<>();
			// Only entries whose action command is all digits are history entries, and that
			// command is the person id. After showing 3, 1 and 6, the list 1, 3, 5 is newest first
			// and leaves out the current person 6, so 5 is the person shown at start.
			for (Component c : frame.getMenuView().getMenuComponents())
				if (c instanceof JMenuItem mi && mi.getActionCommand().matches("\\d+"))
					history.add(mi.getActionCommand());
			assertEquals(List.of("1", "3", "5"), history);
			((JMenuItem) frame.getMenuView().getMenuComponent(4)).doClick();
			assertSame(person(3), view().getPerson());

			// Sync off: the table keeps its reference person; on again: it takes the shown one
			JCheckBox sync = (JCheckBox) button(panel, I18n.t("personsTable.sync"));
			sync.setSelected(false);
			view().setPerson(person(4));
			// Still person 3, shown last through the history entry, because sync was off when
			// person 4 was set.
			assertSame(person(3), panel.getTableModel().getPerson());
			sync.setSelected(true);
			assertSame(person(4), panel.getTableModel().getPerson());
		});
	}

	@Test
	@Order(2)
	void savesAndResetsMasterData() throws Exception {
		TestApp.onEdt(() -> {
			view().setPerson(person(6));
			PersonDialogEditManager em = view().getEditManager();
			overview().getTxtFirstName().setText("Lisa Marie");
			overview().getTxtPlaceOfBirth().setText("Bonn");
			em.doSave();
			// Changed after the save, so reset must return to the saved state: the last name goes
			// back to Alt, while Lisa Marie and Bonn stay.
			overview().getTxtLastName().setText("Neu");
			assertTrue(em.canReset());
			em.doReset();
			assertEquals("Alt", overview().getTxtLastName().getText());
			assertFalse(em.changed());
		});
		// Neu never reaches the database; only the saved first name and birth place do.
		assertEquals(List.of("Alt|Lisa Marie|Bonn"), rows(db, "SELECT last_name, first_name, birth_place FROM person WHERE id = 6"));
	}

	@Test
	@Order(3)
	void notesKeepWebPersonAndMediumLinksOverReopen() throws Exception {
		TestApp.onEdt(() -> {
			view().setPerson(person(8));
			DetailsPanel details = view().getPersonPanel().getDetailsPanel();
			ScaleRichTextPane notes = details.getTxtNotes();
			notes.setText("Siehe Seite und ");
			// Offsets 6 to 11 select the word Seite, which becomes the text of the web link.
			notes.select(6, 11);
			// The handler is registered before editWebLink opens the dialog, so it can fill in the
			// address and press OK when the window appears.
			whenShown(w -> w instanceof DetailsPanel.WebLinkDialog, w -> {
				all(w, ScaleTextField.class).get(0).setText("example.org/stammbaum");
				button(w, I18n.t("common.ok")).doClick();
			});
			details.editWebLink();
			// Moves the caret to the end, so the person link is inserted after the text instead of
			// replacing Seite.
			notes.setCaretPosition(notes.getDocument().getLength());
			whenShown(w -> w instanceof SelectPersonsDialog, w -> {
				select(all(w, SelectPersonsTablePanel.class).get(0), 3);
				button(w, I18n.t("common.ok")).doClick();
			});
			details.editPersonLink();
			// The selection is empty here, so this inserts the text at the caret, right after the
			// person's name.
			notes.replaceSelection(", Bild ");
			// OK is pressed without choosing anything; the checks below expect medium 1, shown as
			// paul.jpg.
			whenShown(w -> w instanceof SelectMediumDialog, w -> ((SelectMediumDialog) w).getBtnOk().doClick());
			details.editMediumLink();
			view().getEditManager().doSave();
		});
		String stored = rows(db, "SELECT notes FROM person WHERE id = 8").get(0);
		assertTrue(stored.contains("https://example.org/stammbaum") && stored.contains("person:3")
				&& stored.contains("medium:1"), stored);

		TestApp.onEdt(() -> {
			// Reopening reloads everything, so the links checked below must come from the stored
			// notes and not from the editor in memory.
			frame.openDatabase(db.getAbsolutePath());
			view().setPerson(person(8));
			ScaleRichTextPane notes = view().getPersonPanel().getDetailsPanel().getTxtNotes();
			String text = notes.getDocument().getText(0, notes.getDocument().getLength());
			assertEquals("Siehe Seite und " + person(3) + ", Bild paul.jpg", text);
			// The prefix is 16 characters long, so offset 7 lies inside Seite and offset 17 is the
			// second character of the person's name. Length minus 2 falls inside paul.jpg.
			assertEquals("https://example.org/stammbaum", notes.getLinkTargetAtOffset(7));
			assertEquals("person:3", notes.getLinkTargetAtOffset(17));
			assertEquals("medium:1", notes.getLinkTargetAtOffset(text.length() - 2));
		});
	}

	@Test
	@Order(4)
	void newDuplicateAndDeletePerson() throws Exception {
		TestApp.onEdt(() -> {
			PersonDialogEditManager em = view().getEditManager();
			em.doNew();
			fill("Neu", "Nora", "M", "2001");
			em.doSave();
			int id = em.getDataset().getId();
			em.doDuplicate(id);
			em.doSave();
			int copy = em.getDataset().getId();
			// The copy is saved right after the original and gets the next id.
			assertEquals(id + 1, copy);
			assertEquals(List.of(id + "|Nora", copy + "|Nora"),
					rows(db, "SELECT id, first_name FROM person WHERE last_name = 'Neu' ORDER BY id"));

			// The Yes answer is queued before doDelete shows its confirmation question.
			clickWhenShown(UIManager.getString("OptionPane.yesButtonText"));
			assertTrue(em.doDelete(new int[] { copy }));
			assertNull(App.persons.getById(copy));
		});
		assertEquals(List.of("Nora"), rows(db, "SELECT first_name FROM person WHERE last_name = 'Neu'"));

		// A new person that the database refuses stays out of the table, so saving again stores it
		sql(db, "CREATE TRIGGER refuse BEFORE INSERT ON person BEGIN SELECT RAISE(ABORT, 'refused'); END");
		TestApp.onEdt(() -> {
			PersonDialogEditManager em = view().getEditManager();
			em.doNew();
			fill("Neu", "Rolf", "M", "2002");
			// The first save fails on the trigger, and its error message is acknowledged with OK.
			clickWhenShown(UIManager.getString("OptionPane.okButtonText"));
			em.doSave();
			sql(db, "DROP TRIGGER refuse");
			// The assertion below expects exactly one Rolf, so the refused attempt left no row
			// behind.
			em.doSave();
		});
		assertEquals(List.of("Nora", "Rolf"), rows(db, "SELECT first_name FROM person WHERE last_name = 'Neu' ORDER BY id"));
	}

	@Test
	@Order(5)
	void picksMotherGoesToHerAndAddsChildAndSibling() throws Exception {
		// Filled inside the dialog handler and read after onEdt returns; the TreeSet keeps the ids
		// sorted for the comparison.
		TreeSet<Integer> candidates = new TreeSet<>();
		TestApp.onEdt(() -> {
			view().setPerson(person(5));
			overview().getChildren().getPopupListener().doNew();
			// A new child opened from person 5's children list gets him preset as father.
			assertEquals("5", overview().getTxtFatherId().getText());
			fill("Alt", "Mia", "F", "2012");
			// mothers on offer: women, born before the child, not dead before its birth (not Maria)
			whenShown(w -> w instanceof SelectPersonsDialog, w -> {
				SelectPersonsTablePanel panel = all(w, SelectPersonsTablePanel.class).get(0);
				// Each view row is mapped back to the model to read its dataset, so the set
				// collects every person the picker lists.
				for (int r = 0; r < panel.getTable().getRowCount(); r++)
					candidates.add(panel.getTableModel().getDatasetAt(panel.getTable().convertRowIndexToModel(r)).getId());
				select(panel, 8);
				button(w, I18n.t("common.ok")).doClick();
			});
			// Firing the action of the mother id field opens the person picker handled above.
			overview().getTxtMotherId().postActionEvent();
			view().getEditManager().doSave();
			Person mia = view().getPerson();

			// New sibling of Mia; the database check below shows that it inherits both parents, 5
			// and 8.
			overview().getSiblings().getPopupListener().doNew();
			fill("Alt", "Max", "M", "2014");
			view().getEditManager().doSave();

			view().setPerson(mia);
			// The overview shows the mother as a button labelled with her name, and clicking it
			// navigates to her.
			button(overview(), person(8).toString()).doClick();
			assertSame(person(8), view().getPerson());
		});
		assertEquals(List.of(4, 6, 8), new ArrayList<>(candidates));
		assertEquals(List.of("Mia|5|8", "Max|5|8"),
				rows(db, "SELECT first_name, father_id, mother_id FROM person WHERE first_name IN ('Mia', 'Max') ORDER BY id"));
	}

	@Test
	@Order(6)
	void parentRulesRefuseOwnDescendantAndWrongSex() throws Exception {
		TestApp.onEdt(() -> {
			view().setPerson(person(3));
			PersonDialogEditManager em = view().getEditManager();
			for (String father : new String[] { "5", "2", "3", "99" }) {	// son, woman, himself, nobody
				overview().getTxtFatherId().setText(father);
				// Re-evaluates the rules so that canSave reflects the id just typed.
				em.updateStates();
				assertFalse(em.canSave(), father);
			}
			// 1 is person 3's stored father, so the form counts as unchanged again.
			overview().getTxtFatherId().setText("1");
			em.updateStates();
			assertFalse(em.changed());
		});
	}

	@Test
	@Order(7)
	void deletingPersonRemovesSubDataAndClearsParentIds() throws Exception {
		TestApp.onEdt(() -> {
			clickWhenShown(UIManager.getString("OptionPane.yesButtonText"));
			assertTrue(view().getEditManager().doDelete(new int[] { 3 }));
			// Person 5's father was 3. The id is cleared to 0 in memory, and the query below
			// checks that no row keeps father_id 3.
			assertEquals(0, person(5).getFatherId());
			assertTrue(App.relations.get(person(4)).isEmpty());
			assertTrue(App.favorites.getList().stream().noneMatch(f -> f.getId() == 3));
		});
		// The job and event rows were inserted in start().
		for (String table : new String[] { "contact", "address", "job", "event" })
			assertEquals(List.of("0"), rows(db, "SELECT count(*) FROM " + table + " WHERE person_id = 3"), table);
		assertEquals(List.of("0|0|0|0"), rows(db, "SELECT (SELECT count(*) FROM person WHERE id = 3 OR father_id = 3),"
				+ " (SELECT count(*) FROM relation WHERE 3 IN (person1_id, person2_id)), (SELECT count(*) FROM favorite WHERE id = 3),"
				+ " (SELECT count(*) FROM compare_ignore WHERE 3 IN (person1_id, person2_id))"));
	}

	@Test
	@Order(8)
	void savesUpTo50PersonsAndRefusesThe51stWithoutLicence() throws Exception {
		TestApp.onEdt(() -> {
			PersonDialogEditManager em = view().getEditManager();
			// Adds persons until the evaluation limit, which the final checks fix at 50. Each
			// first name carries the running count.
			while (App.persons.getSize() < LicenseHandler.EVALUATION_MAX_PERSONS) {
				em.doNew();
				fill("Voll", "P" + App.persons.getSize(), "M", "1990");
				em.doSave();
			}
			em.doNew();
			fill("Zuviel", "Z", "M", "1990");
			// Cancel is queued for the dialog shown when the 51st person is refused.
			clickWhenShown(I18n.t("common.cancel"));
			em.doSave();
			// The refused person stays an unsaved new form.
			assertTrue(em.isNew());
		});
		assertEquals(List.of("50|0"), rows(db, "SELECT count(*), (SELECT count(*) FROM person WHERE last_name = 'Zuviel') FROM person"));
		assertEquals(50, App.persons.getSize());
		// The refusal must not close the database connection.
		assertTrue(DbManager.isConnected());
	}
}
