/*
 * Runs the favourites menu and the manage dialog against the family database from
 * PersonsTestSupport, whose favourites start as persons 5 and 3 in that order. From the menu it
 * adds a favourite, jumps to one and removes one by right click. In the dialog it adds person 1,
 * moves it up and removes person 5. It then checks the menu, the stored positions, and that
 * reopening the database starts at the new first favourite.
 */
package de.soldetia.code.stammbaum.ui.favorites;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.button;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.clickWhenShown;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.rows;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.ui.MenuMouseHandler;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.PersonsTestSupport;
import de.soldetia.code.stammbaum.ui.SelectPersonsDialog;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.pm.TableEditManager;
import de.soldetia.code.stammbaum.model.Favorite;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Favourites in the menu and in the manage dialog. */
class FavoritesTest {

	/**
	 * Set when the test starts and read by the helpers.
	 */
	static StammbaumFrame frame;

	private static PersonView view() {
		return frame.getActivePersonView();
	}

	/**
	 * Finds the menu by its translated title and fails the test if no menu has it.
	 */
	private static JMenu menu() {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
			if (I18n.t("favorites.title").equals(frame.getJMenuBar().getMenu(i).getText()))
				return frame.getJMenuBar().getMenu(i);
		throw new AssertionError("no favourites menu");
	}

	/**
	 * Matches either the item text or the action command; favourite entries are found by their
	 * person id, such as "3".
	 */
	private static JMenuItem item(String text) {
		for (Component c : menu().getMenuComponents())
			if (c instanceof JMenuItem mi && (text.equals(mi.getText()) || text.equals(mi.getActionCommand())))
				return mi;
		return null;
	}

	/** Person ids of the favourites the menu lists, in menu order. */
	private static List<String> listed() {
		List<String> ids = new ArrayList<>();
		for (Component c : menu().getMenuComponents())
			if (c instanceof JMenuItem mi && mi.getActionCommand().matches("\\d+"))
				ids.add(mi.getActionCommand());
		return ids;
	}

	private static void selectFavorite(JTable table, int personId) {
		// App.favorites is indexed by model row, so each view row is converted before comparing
		// its id with personId.
		for (int r = 0; r < table.getRowCount(); r++)
			if (App.favorites.get(table.convertRowIndexToModel(r)).getId() == personId)
				table.setRowSelectionInterval(r, r);
	}

	@Test
	void addsJumpsRemovesAndManagesFavourites(@TempDir Path dir) throws Exception {
		File db = PersonsTestSupport.family(dir);
		frame = TestApp.start(db);
		TestApp.onEdt(() -> {
			// The app starts at the first favourite, person 5.
			assertEquals(5, view().getPerson().getId());	// the first favourite is the start person
			assertEquals(List.of("5", "3"), listed());
			// Adding is disabled because the current person is already a favourite.
			assertFalse(item(I18n.t("favorites.addToFavorites")).isEnabled());

			view().setPerson(App.persons.getById(6));
			// The new favourite goes to the end of the list.
			item(I18n.t("favorites.addToFavorites")).doClick();
			assertEquals(List.of("5", "3", "6"), listed());

			item("3").doClick();
			assertEquals(3, view().getPerson().getId());

			// right click on an entry, confirmed
			JMenuItem lisa = item("6");
			// The Yes answer is registered before the right press, which asks for confirmation.
			clickWhenShown(UIManager.getString("OptionPane.yesButtonText"));
			for (MouseListener l : lisa.getMouseListeners())
				if (l instanceof MenuMouseHandler h)
					h.mousePressed(new MouseEvent(lisa, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, true,
							MouseEvent.BUTTON3));
			assertEquals(List.of("5", "3"), listed());

			// manage: add Karl, move him up, remove Paul
			whenShown(w -> w instanceof FavoritesDialog, w -> {
				FavoritesDialog d = (FavoritesDialog) w;
				TableEditManager<Favorite> em = d.getEditManager();
				JTable table = d.getTable();
				// The person picker handler must be waiting before em.doNew opens the picker; it
				// selects the row whose first column holds 1.
				whenShown(p -> p instanceof SelectPersonsDialog, p -> {
					JTable persons = PersonsTestSupport.all(p, JTable.class).get(0);
					for (int r = 0; r < persons.getRowCount(); r++)
						if (persons.getValueAt(r, 0).equals(1))
							persons.setRowSelectionInterval(r, r);
					button(p, I18n.t("common.ok")).doClick();
				});
				// Adds person 1 at the end, giving 5, 3, 1.
				em.doNew();
				selectFavorite(table, 1);
				// Moving up gives 5, 1, 3; removing 5 below, after the confirmation, leaves 1, 3.
				button(d, I18n.t("common.up")).doClick();
				selectFavorite(table, 5);
				clickWhenShown(UIManager.getString("OptionPane.yesButtonText"));
				button(d, I18n.t("common.remove")).doClick();
				button(d, I18n.t("common.close")).doClick();
			});
			// Opens the dialog, and the whenShown handler above runs the steps inside it.
			item(I18n.t("favorites.manage")).doClick();
			assertEquals(List.of("1", "3"), listed());
		});
		// Read outside the event thread: favourites 1 and 3 are now stored with positions 1 and 2,
		// without a gap.
		assertEquals(List.of("1|1", "3|2"), rows(db, "SELECT id, position FROM favorite ORDER BY position"));

		TestApp.onEdt(() -> {
			// After reopening, the view starts at the new first favourite, which is already in the
			// list, so adding stays disabled.
			frame.openDatabase(db.getAbsolutePath());
			assertEquals(1, view().getPerson().getId());
			assertFalse(item(I18n.t("favorites.addToFavorites")).isEnabled());
		});
	}
}
