/*
 * Drives the compare view of the running program, started once for the class on the KinFamily
 * database. The tests share the frame, the views and the database file and run in @Order, each
 * starting where the previous one stopped. The ignores test removes every ignore it adds, so the
 * merge test again finds all three candidates. Each test does its Swing work inside TestApp.onEdt.
 * It reads the visible pair through shown() and the stored rows through PersonsTestSupport.rows on
 * the database file.
 */
package de.soldetia.code.stammbaum.ui;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.all;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.clickWhenShown;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The compare view, on {@link KinFamily}: its duplicates give the candidates
 * Georg 1/21, Gerda 2/22 and Sven 10/20; Peter 5/23 becomes one once both parents are merged.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompareViewTest {

	@TempDir
	static Path dir;

	static File db;
	static StammbaumFrame frame;
	static PersonViews views;

	@BeforeAll
	static void start() throws Exception {
		// changeView(false) leaves the simple view, so the two person views and the candidate
		// buttons are in place before any test.
		db = KinFamily.create(dir);
		frame = TestApp.start(db);
		TestApp.onEdt(() -> frame.changeView(false));
		views = frame.getPersonViews();
	}

	/** The pair shown left/right and the candidate position. */
	private static String shown() {
		// For example "1/21 1 / 3": person 1 on the left, 21 on the right, the first of three
		// candidates.
		return frame.getPersonView().getPerson().getId() + "/" + frame.getPersonView2().getPerson().getId() + " "
				+ views.lblPosition.getText();
	}

	private static void selectRows(PersonsTablePanel panel, int... ids) {
		JTable table = panel.getTable();
		table.clearSelection();
		for (int id : ids) {
			// The model row is converted to the view row, since the table may be sorted;
			// clearSelection above makes the selection exactly these ids.
			int row = table.convertRowIndexToView(panel.getTableModel().getRowById(id));
			table.addRowSelectionInterval(row, row);
		}
	}

	private static CompareIgnoresTablePanel ignoresPanel() {
		// The ignores dialog is expected to be open already; its first table panel is the one
		// used.
		for (Window w : Window.getWindows())
			if (w instanceof CompareIgnoresDialog d)
				return all(d, CompareIgnoresTablePanel.class).get(0);
		throw new AssertionError("no compare ignores dialog");
	}

	private static void click(CompareIgnoresTablePanel panel, String text) {
		// Clicks the first button whose text matches exactly; get() throws if there is none.
		all(panel, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get().doClick();
	}

	@Test
	@Order(1)
	void stepsThroughDuplicateCandidatesAndComparesTwoSelectedPersons() throws Exception {
		TestApp.onEdt(() -> {
			assertEquals("1/21 1 / 3", shown());
			views.cmdNext.doClick();
			assertEquals("2/22 2 / 3", shown());
			views.cmdLast.doClick();
			assertEquals("10/20 3 / 3", shown());
			// Next is disabled on the last candidate.
			assertFalse(views.cmdNext.isEnabled());
			views.cmdPrev.doClick();
			views.cmdFirst.doClick();
			assertEquals("1/21 1 / 3", shown());
			// another person on the right: sync brings the candidate back
			frame.getPersonView2().setPerson(App.persons.getById(5));
			assertTrue(views.cmdSync.isEnabled());
			views.cmdSync.doClick();
			assertEquals("1/21 1 / 3", shown());

			// F6 on two persons selected in the simple view opens them side by side
			frame.changeView(true);
			PersonsTablePanel table = frame.getPersonView().getTablePanel();
			// Selected as 13 then 3, the pair is expected as 3/13.
			selectRows(table, 13, 3);
			table.getTable().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0))
					.actionPerformed(new ActionEvent(table.getTable(), ActionEvent.ACTION_PERFORMED, ""));
			assertFalse(frame.isSimpleView());
			assertEquals("3/13 1 / 3", shown());
		});
	}

	@Test
	@Order(2)
	void ignoresPairsAndListsOpensAndRemovesThemInCompareIgnores() throws Exception {
		TestApp.onEdt(() -> {
			// Sync returns from 3/13 to the candidate 1/21. Ignore stores the pair and leaves two
			// candidates.
			views.cmdSync.doClick();
			views.cmdIgnore.doClick();
			assertEquals(List.of("1|21"), rows(db, "SELECT person1_id, person2_id FROM compare_ignore"));
			assertEquals("2/22 1 / 2", shown());

			CompareIgnoresTablePanel ignores = ignoresPanel();
			assertEquals(1, ignores.getTable().getRowCount());
			ignores.getTable().setRowSelectionInterval(0, 0);
			click(ignores, I18n.t("table.compare"));
			// Compare from the ignores list shows the ignored pair again, and Ignore is disabled
			// for it.
			assertEquals("1/21 1 / 2", shown());
			assertFalse(views.cmdIgnore.isEnabled());
			click(ignores, I18n.t("common.remove"));
			assertEquals(List.of(), rows(db, "SELECT id FROM compare_ignore"));
			assertEquals(0, ignores.getTable().getRowCount());
			// the candidates are found again; the cursor stays on the pair it was on
			assertEquals("2/22 2 / 3", shown());
			views.cmdFirst.doClick();
			// The Yes answer is prepared before the click, because Ignore all shows a confirmation
			// dialog that blocks doClick.
			clickWhenShown(UIManager.getString("OptionPane.yesButtonText"));
			views.cmdIgnoreAll.doClick();
			assertEquals(List.of("1|21", "2|22", "10|20"),
					rows(db, "SELECT person1_id, person2_id FROM compare_ignore ORDER BY person1_id"));
			assertEquals(3, ignores.getTable().getRowCount());
			assertTrue(views.lblPosition.getText().equals("0 / 0") && !views.cmdMergeAll.isEnabled());

			// Removing every ignore leaves the candidates as the merge test expects them.
			ignores.getTable().selectAll();
			click(ignores, I18n.t("common.remove"));
			assertEquals(0, ignores.getTable().getRowCount());
		});
	}

	@Test
	@Order(3)
	void mergeKeepsTheLeftPersonRepointsChildrenAndLinksAndDeletesTheRight() throws Exception {
		TestApp.onEdt(() -> {
			assertEquals("1/21 1 / 3", shown());
			views.cmdMerge.doClick();
			// Merging keeps the left person 1: 21 is deleted, child 23 now has father 1, and the
			// relation with 22 is moved to 1.
			assertEquals(List.of(), rows(db, "SELECT id FROM person WHERE id = 21"));
			assertEquals(List.of("1|22"), rows(db, "SELECT father_id, mother_id FROM person WHERE id = 23"));
			assertEquals(List.of("1|2", "1|22"), rows(db, "SELECT person1_id, person2_id FROM relation WHERE person1_id = 1"));
			assertEquals("2/22 1 / 2", shown());
			// After 2/22 is merged, 5 and 23 have the same parents.
			views.cmdMerge.doClick();
			// Peter's duplicate now has the same parents and becomes a candidate
			assertEquals("5/23 1 / 2", shown());

			// transfer fills the left person's empty fields; reset discards them again
			OverviewPanel left = frame.getPersonView().getPersonPanel().getOverviewPanel();
			// Transfer copies Köln into the empty field and disables Merge until the edit is
			// reset.
			views.cmdTransfer.doClick();
			assertEquals("Köln", left.getTxtPlaceOfBirth().getText());
			assertFalse(views.cmdMerge.isEnabled());
			frame.getPersonView().getEditManager().doReset();
			assertEquals("", left.getTxtPlaceOfBirth().getText());
			assertTrue(views.cmdMerge.isEnabled());

			clickWhenShown(UIManager.getString("OptionPane.yesButtonText"));
			views.cmdMergeAll.doClick();
			assertEquals("0 / 0", views.lblPosition.getText());
			// Person 5 keeps the transferred place and notes. The pair 10/20 is merged too, so
			// 17's father is now 10.
			assertEquals(List.of("19"), rows(db, "SELECT count(*) FROM person"));
			assertEquals(List.of("5|Köln|Kirchenbuch|1|2"),
					rows(db, "SELECT id, birth_place, notes, father_id, mother_id FROM person WHERE id = 5"));
			assertEquals(List.of("10|14"), rows(db, "SELECT father_id, mother_id FROM person WHERE id = 17"));
			assertEquals(19, App.persons.getSize());
		});
	}
}
