/*
 * Checks the relatives submenus of the persons-table popup and the relationship text in the
 * table's status bar, using the PersonsTestSupport family. The frame is started once and shared by
 * both tests, so each test sets its own selection first. A selection is made by person id, turned
 * into a view row and followed by a preparation of the popup's custom items. The tests read the
 * names a submenu offers, or click one of its items and check the person shown.
 */
package de.soldetia.code.stammbaum.ui;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.all;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Component;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Relatives in the persons-table popup and the relationship label in the status bar. */
class PersonsTablePopupTest {

	static StammbaumFrame frame;

	@BeforeAll
	static void start(@TempDir java.nio.file.Path dir) throws Exception {
		frame = TestApp.start(PersonsTestSupport.family(dir));
	}

	private static PersonsTablePanel table() {
		return frame.getActivePersonView().getTablePanel();
	}

	/** Selects the rows of these persons, one after the other, as ctrl+clicks do. */
	private static void select(int... ids) {
		table().getTable().clearSelection();
		for (int id : ids) {
			// The person's model row is converted to a view row because the table may be sorted
			// differently from the model.
			int row = table().getTable().convertRowIndexToView(App.persons.getRow(App.persons.getById(id)));
			table().getTable().addRowSelectionInterval(row, row);
		}
		// Fills the submenus from the current selection the way opening the popup would; without
		// it they keep the previous selection's items.
		table().getPopupListener().prepareCustomItems();
	}

	private static JMenu submenu(String key) {
		for (Component c : table().getTablePopupMenu().getComponents())
			if (c instanceof JMenu m && m.getText().equals(I18n.t(key)))
				return m;
		throw new AssertionError(key);
	}

	/** Names of the persons a visible submenu offers. */
	private static Set<String> offered(String key) {
		Set<String> names = new TreeSet<>();
		JMenu menu = submenu(key);
		// A hidden submenu yields an empty set, so an empty result also means the menu was hidden.
		if (menu.isVisible())
			for (Component c : menu.getMenuComponents())
				names.add(((JMenuItem) c).getText().split(", ")[1]);
		return names;
	}

	private static String statusLabel() {
		for (JLabel l : all(table(), JLabel.class))
			if (l.getText() != null && l.getText().matches("\\d+ .+ \\d+"))
				return l.getText();
		return "";
	}

	@Test
	void popupJumpsToRelativesAndCommonAncestors() throws Exception {
		TestApp.onEdt(() -> {
			select(5);
			assertEquals(Set.of("Karl", "Maria"), offered("personsTable.popup.grandParents"));
			assertEquals(Set.of("Hans", "Eva"), offered("personsTable.popup.parents"));
			assertEquals(Set.of("Lisa"), offered("personsTable.popup.siblings"));
			assertEquals(Set.of("Sarah"), offered("personsTable.popup.partners"));
			assertEquals(Set.of("Tim"), offered("personsTable.popup.children"));
			// Paul's only child Tim has no children, so the grandchildren submenu is hidden.
			assertFalse(submenu("personsTable.popup.grandChildren").isVisible());
			((JMenuItem) submenu("personsTable.popup.grandParents").getMenuComponent(0)).doClick();
			assertEquals("Karl", frame.getActivePersonView().getPerson().getFirstName());

			select(1);
			// Karl's grandchildren are Hans's children Paul and Lisa.
			assertEquals(Set.of("Paul", "Lisa"), offered("personsTable.popup.grandChildren"));

			select(7, 6);
			// For Tim and Lisa the common ancestors are Hans and Eva: Lisa's parents and Tim's
			// grandparents.
			assertEquals(Set.of("Hans", "Eva"), offered("personsTable.popup.commonRoot"));
			JMenuItem root = (JMenuItem) submenu("personsTable.popup.commonRoot").getMenuComponent(0);
			root.doClick();
			// An item's text is the target's toString, so matching it proves the click jumped to
			// that person.
			assertEquals(root.getText(), frame.getActivePersonView().getPerson().toString());
		});
	}

	@Test
	void statusBarNamesRelationshipOfSelectedRows() throws Exception {
		TestApp.onEdt(() -> {
			Person paul = App.persons.getById(5);
			frame.getActivePersonView().setPerson(paul);
			// Confirms that setting the current person reaches the table model, since the status
			// text is computed from that model.
			assertSame(paul, table().getTableModel().getPerson());
			select(1);
			// Karl (1) seen from Paul (5) is the grandfather.
			assertEquals(I18n.t("personsTable.relationFor", 1, 5, "Großvater"), statusLabel());
			select(7, 6);	// the first selected row is the reference
			// Lisa (6) is an aunt of Tim (7), Paul's son.
			assertEquals(I18n.t("personsTable.relationFor", 6, 7, "Tante"), statusLabel());
			select(6, 7);
			assertEquals(I18n.t("personsTable.relationFor", 7, 6, "Neffe"), statusLabel());
			select(8);	// Sarah is Paul's wife: no blood relation, no label
			assertEquals("", statusLabel());
		});
	}
}
