/*
 * These tests share one frame and one SQLite database of six persons, both opened once in start,
 * and they run in the fixed order set by @Order. Later tests depend on earlier ones: the view
 * "Alte" saved in test 2 is chosen again and changed in test 4, so running a test alone or in
 * another order changes what it sees. Views live in App.config rather than in the database, so the
 * names in OWN_VIEWS are removed before the first test and again after the last one, when the
 * default view is chosen and the config saved. Every step runs on the event thread through
 * TestApp.onEdt.
 */
package de.soldetia.code.stammbaum.ui;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.clickWhenShown;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.Condition;
import de.soldetia.code.stammbaum.model.Operator;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.persist.JsonPersistManager;
import de.soldetia.code.stammbaum.ui.comp.ConditionPanel;
import de.soldetia.code.stammbaum.ui.comp.FilterEditPanel;
import de.soldetia.code.stammbaum.ui.comp.FilterPanel;
import de.soldetia.code.stammbaum.ui.pm.FilterEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleElement;
import de.soldetia.code.stammbaum.ui.scale.ScaleTable;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Views and tables in the main window, and the rules of view conditions and distinct views. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewsAndTablesTest {

	/** The views these tests store in the shared settings; dropped before and after. */
	private static final List<String> OWN_VIEWS = List.of("Alte", "Alte (2)", "Einmalige");

	/**
	 * Static, so JUnit makes one directory for the whole class and it holds the database for all
	 * tests.
	 */
	@TempDir
	static Path dir;

	/**
	 * Set once in start and read by every helper below.
	 */
	static StammbaumFrame frame;

	@BeforeAll
	static void start() throws Exception {
		File db = TestApp.newSqlite(dir, "ansichten.sqlite");
		// Persons 1 and 2 are the parents of 3, persons 3 and 4 are the parents of 5, and 6 is the
		// only one with a death date. Places of birth: Berlin for 1, 3 and 5, then Hamburg, Köln
		// and München, which the place filters rely on.
		sql(db, "INSERT INTO person (id,last_name,first_name,father_id,mother_id,notes,sex,birth_date,death_date,"
				+ "birth_place,death_place,birth_name) VALUES "
				+ "(1,'Meier','Hans',0,0,'','M','1950-03-01','','Berlin','',''),"
				+ "(2,'Meier','Anna',0,0,'','F','1952-05-02','','Hamburg','','Schulz'),"
				+ "(3,'Meier','Paul',1,2,'','M','1980-07-03','','Berlin','',''),"
				+ "(4,'Müller','Eva',0,0,'','F','1981-09-04','','Köln','',''),"
				+ "(5,'Meier','Lisa',3,4,'','F','2010-11-05','','Berlin','',''),"
				+ "(6,'Schmidt','Karl',0,0,'','M','1920-01-06','1990-02-07','München','Berlin','')");
		frame = TestApp.start(db);
		// Removes views with these names that an earlier run may have left in the shared settings.
		TestApp.onEdt(ViewsAndTablesTest::dropOwnViews);
	}

	@AfterAll
	static void cleanUp() throws Exception {
		TestApp.onEdt(() -> {
			// Moves the selection to the default view first, so the combo box does not keep
			// showing a view that is about to be removed.
			choose(View.DEFAULT_VIEW_NAME);
			dropOwnViews();
			// Writes the settings so that the removal lasts beyond this run.
			JsonPersistManager.saveConfig();
		});
	}

	private static void dropOwnViews() {
		// Removes the views by name from the settings, then refreshes the views model so the combo
		// box drops them too.
		App.config.getPersonsViews().removeIf(v -> OWN_VIEWS.contains(v.getName()));
		fp().getViewsModel().updateItems();
	}

	private static PersonsTablePanel panel() {
		return frame.getPersonView().getTablePanel();
	}

	private static FilterPanel<Person> fp() {
		return panel().getFilterPanel();
	}

	private static void choose(String viewName) {
		// Selects the view through its display string in the views model.
		fp().getCboViews().setSelectedItem(fp().getViewsModel().getItemByString(viewName));
	}

	/** Ids of the persons table's rows, in view order. */
	private static List<Integer> shownIds() {
		List<Integer> ids = new ArrayList<>();
		JTable t = panel().getTable();
		for (int r = 0; r < t.getRowCount(); r++)
			ids.add(panel().getTableModel().getDatasetAt(t.convertRowIndexToModel(r)).getId());
		return ids;
	}

	/**
	 * Sorts a copy into natural order, for checks where only the set of shown ids matters and not
	 * the table's sort.
	 */
	private static List<Integer> sorted(List<Integer> ids) {
		List<Integer> copy = new ArrayList<>(ids);
		copy.sort(null);
		return copy;
	}

	/**
	 * Finds the View menu by its translated title, then the item with the translated text of key,
	 * and returns null if no item matches.
	 */
	private static JMenuItem viewMenuItem(String key) {
		JMenu menu = null;
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
			if (I18n.t("frame.menu.view").equals(frame.getJMenuBar().getMenu(i).getText()))
				menu = frame.getJMenuBar().getMenu(i);
		for (int i = 0; i < menu.getItemCount(); i++)
			if (I18n.t(key).equals(menu.getItem(i).getText()))
				return menu.getItem(i);
		return null;
	}

	/**
	 * Each check box in the header popup carries its model column index as its action command, for
	 * example "7" for column 7.
	 */
	private static JCheckBoxMenuItem headerItem(JPopupMenu popup, int modelColumn) {
		for (var c : popup.getComponents())
			if (c instanceof JCheckBoxMenuItem mi && mi.getActionCommand().equals("" + modelColumn))
				return mi;
		return null;
	}

	/** Chooses a tab of the person panel and lays the window out, as between two user actions. */
	private static void tab(java.awt.Component tab) {
		frame.getPersonView().getPersonPanel().setSelectedComponent(tab);
		frame.validate();
	}

	private static boolean tableShown(PersonView pv) {
		JSplitPane split = pv.getSplitPanel();
		// A divider beyond its maximum location means the table side is collapsed, so a location
		// at or below the maximum means the table is visible.
		return split.getDividerLocation() <= split.getMaximumDividerLocation();
	}

	@Test
	@Order(1)
	void switchesToCompareViewAndBack() throws Exception {
		// The compare view shows the second person view and hides the views combo box. Going back
		// to the simple view must restore the view that was selected before.
		TestApp.onEdt(() -> {
			View before = (View) fp().getCboViews().getSelectedItem();
			viewMenuItem("frame.menu.compareView").doClick();
			assertFalse(frame.isSimpleView());
			assertTrue(frame.getPersonView2().getTablePanel().isShowing());
			assertFalse(fp().getCboViews().isShowing());

			viewMenuItem("frame.menu.simpleView").doClick();
			assertTrue(frame.isSimpleView());
			assertFalse(frame.getPersonView2().isShowing());
			assertTrue(fp().getCboViews().isShowing());
			assertEquals(before, fp().getCboViews().getSelectedItem());
		});
	}

	@Test
	@Order(2)
	void newViewWithConditionAndDateIsSavedResetDuplicatedDeleted() throws Exception {
		TestApp.onEdt(() -> {
			choose(View.DEFAULT_VIEW_NAME);
			FilterEditPanel<Person> ep = fp().getEditPanel();
			FilterEditManager<Person> em = ep.getEM();
			// doNew returns true once a new, empty view is being edited.
			assertTrue(em.doNew());
			ep.txtName.setText("Alte");
			ep.cmdAdd.doClick();
			ConditionPanel<Person> cond = ep.getConditions().get(0);
			// Positions in the field combo box come from PersonIndexes.col.
			cond.getField().setSelectedIndex(PersonIndexes.col(PersonIndexes.AGE_IDX));
			cond.getOperator().setSelectedIndex(4); // >
			cond.getOperand().setText("50");
			// Ages are measured against this reference time rather than today; it is stored with
			// the view, as the config check below shows.
			ep.txtCurrentTime.setText("2000-01-01");
			em.doSave();
			// on 2000-01-01 only Karl (dead at 70) was older than 50
			assertEquals(List.of(6), shownIds());
			Condition c = fp().getViewsModel().getItemByString("Alte").getCondition(0);
			// The saved condition keeps the field index, the operator and the operand text, joined
			// here with "|".
			assertEquals("20|4|50", c.getFieldIndex() + "|" + c.getOperator() + "|" + c.getOperand());
			// doSave writes config.txt in the application data folder straight away.
			String config = Files.readString(Path.of(App.APP_DATA_DIR, "config.txt"));
			assertTrue(config.contains("\"Alte\"") && config.contains("2000-01-01"), config);

			cond.getOperand().setText("40");
			// Editing the operand marks the view as changed, and doReset then restores the saved
			// operand "50".
			assertTrue(em.changed());
			em.doReset();
			assertEquals("50", ep.getConditions().get(0).getOperand().getText());

			// The copy gets the suffix " (2)", becomes the selected view and keeps the single
			// condition.
			em.doDuplicate();
			assertEquals("Alte (2)", ((View) fp().getCboViews().getSelectedItem()).getName());
			assertEquals(1, ep.getConditionsSize());
			// Deleting a named view asks for confirmation, so the Yes answer is registered first.
			clickWhenShown(UIManager.getString("OptionPane.yesButtonText"));
			assertTrue(em.doDelete());
			assertNull(fp().getViewsModel().getItemByString("Alte (2)"));
			assertFalse(Files.readString(Path.of(App.APP_DATA_DIR, "config.txt")).contains("Alte (2)"));
		});
	}

	@Test
	@Order(3)
	void quickSearchFindsTextInShownColumns() throws Exception {
		TestApp.onEdt(() -> {
			choose(View.DEFAULT_VIEW_NAME);
			// The quick search ignores case: "MÜLL" finds only Müller, id 4.
			fp().setDefaultFilter("MÜLL");
			// The handler is called with a null event, as the search field would trigger it.
			fp().getFilterHandler().actionPerformed(null);
			assertEquals(List.of(4), shownIds());
			// No cell contains the text "meier (", so the table shows nothing, and the bracket
			// causes no error.
			fp().setDefaultFilter("meier (");
			fp().getFilterHandler().actionPerformed(null);
			assertEquals(List.of(), shownIds());
			fp().setDefaultFilter("");
			// With an empty search, filter() shows all six persons again.
			fp().filter();
			assertEquals(6, shownIds().size());
		});
	}

	@Test
	@Order(4)
	void columnsFromHeaderPopupAndSortAreKeptWithViewSelectAllAndZoom() throws Exception {
		TestApp.onEdt(() -> {
			JTable t = panel().getTable();
			JPopupMenu popup = t.getTableHeader().getComponentPopupMenu();
			int place = PersonIndexes.col(PersonIndexes.PLACE_OF_BIRTH_IDX);
			int lastName = PersonIndexes.col(PersonIndexes.LAST_NAME_IDX);
			// the check marks follow the columns of the view chosen since the last showing
			choose(View.RELATIVES_VIEW_NAME);
			// Each showing of the popup sets its check marks from the view chosen at that moment:
			// the relatives view shows the place of birth and "Alte" does not.
			popup.show(t.getTableHeader(), 5, 5);
			assertTrue(headerItem(popup, place).isSelected());
			popup.setVisible(false);
			choose("Alte");
			popup.show(t.getTableHeader(), 5, 5);
			assertFalse(headerItem(popup, place).isSelected());
			// Clicking the entry adds the column to the table straight away, before the popup is
			// closed.
			headerItem(popup, place).doClick();
			popup.setVisible(false);
			assertTrue(t.convertColumnIndexToView(place) >= 0);
			// The new column and the sort by last name both count as changes to "Alte", and doSave
			// stores them.
			panel().toggleSortOrder(lastName);
			FilterEditManager<Person> em = fp().getEditPanel().getEM();
			assertTrue(em.changed());
			em.doSave();
			View alte = fp().getViewsModel().getItemByString("Alte");
			// The view stores field indexes, not table column positions.
			assertTrue(alte.getColumns().stream().anyMatch(c -> c.getFieldIndex() == PersonIndexes.PLACE_OF_BIRTH_IDX));
			assertEquals(PersonIndexes.LAST_NAME_IDX, alte.getColumnSort(0).getFieldIndex());
			choose(View.DEFAULT_VIEW_NAME);
			// Switching to the default view and back to "Alte" restores both the column and the
			// sort key from the saved view.
			assertTrue(t.convertColumnIndexToView(place) < 0);
			choose("Alte");
			assertTrue(t.convertColumnIndexToView(place) >= 0);
			assertEquals(lastName, panel().getRowSorter().getSortKeys().get(0).getColumn());

			// select all across the tiles of the relatives graph (Ctrl+A in one of them)
			PersonView pv = frame.getPersonView();
			PersonPanel pp = pv.getPersonPanel();
			// Hans, id 1, whose relatives graph is made of several table tiles.
			pv.setPerson(App.persons.getById(1));
			tab(pp.getRelativesGraphPanel());
			JTable tile = pp.getRelativesGraphPanel().getRelatives().getSelfNode().getTable();
			// Ctrl+A (the platform's menu shortcut modifier) in the tile for Hans himself selects
			// rows in every tile of the graph, and the shared selection group collects the ids 1,
			// 3 and 5.
			tile.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_A, ScaleElement.menuShortcut()))
					.actionPerformed(new ActionEvent(tile, ActionEvent.ACTION_PERFORMED, ""));
			int[] selected = pp.getRelativesGraphPanel().getSelectionGroup().getSelectedIds();
			Arrays.sort(selected);
			assertEquals("[1, 3, 5]", Arrays.toString(selected));

			// zoom by the slider's + and by Ctrl+wheel over the Overview tab
			OverviewPanel ov = pp.getOverviewPanel();
			tab(ov);
			// One press of the zoom-in button raises the slider from 100 to 105, and the table
			// scale follows as 105 / 100 = 1.05.
			ov.getZoomInButton().doClick();
			assertEquals(105, ov.getZoomSlider().getValue());
			assertEquals(1.05, ((ScaleTable) ov.getChildren().getTable()).getCurrentScaleFactor(), 0.001);
			// A wheel rotation of -1 with the menu shortcut modifier held zooms in one more step,
			// from 105 to 110.
			ov.getScrollPanel().dispatchEvent(new MouseWheelEvent(ov.getScrollPanel(), MouseEvent.MOUSE_WHEEL,
					System.currentTimeMillis(), ScaleElement.menuShortcut(), 10, 10, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
			assertEquals(110, ov.getZoomSlider().getValue());
			// Puts the zoom back to 100, so later tests start at the normal scale.
			ov.getZoomSlider().setValue(100);
		});
	}

	@Test
	@Order(5)
	void personsTableShownOrHiddenPerTab() throws Exception {
		TestApp.onEdt(() -> {
			PersonView pv = frame.getPersonView();
			PersonPanel pp = pv.getPersonPanel();
			tab(pp.getOverviewPanel());
			assertTrue(tableShown(pv));
			tab(pp.getTreePanel());
			assertFalse(tableShown(pv));
			// Switched on while the Tree tab is active, the table stays visible there after
			// leaving the tab and coming back.
			pv.showPersonsTable(true);
			// validate lays the window out again, so the divider location is current before it is
			// checked.
			frame.validate();
			tab(pp.getOverviewPanel());
			tab(pp.getTreePanel());
			assertTrue(tableShown(pv));
			// Switching the table off on the Tree tab does not hide it on the Overview tab.
			pv.showPersonsTable(false);
			frame.validate();
			tab(pp.getOverviewPanel());
			assertTrue(tableShown(pv));
		});
	}

	@Test
	@Order(6)
	void conditionOperatorsAlternativesAndInvalidOperands() throws Exception {
		TestApp.onEdt(() -> {
			choose(View.DEFAULT_VIEW_NAME);
			int place = PersonIndexes.col(PersonIndexes.PLACE_OF_BIRTH_IDX);
			int lastName = PersonIndexes.col(PersonIndexes.LAST_NAME_IDX);
			// text operands: ";" separates alternatives (= any of them, ≠ none), case ignored
			panel().setFilter(RowFilter.orFilter(fp().getFilterParams("berlin; KÖLN", Operator.EQ, place)));
			assertEquals(List.of(1, 3, 4, 5), sorted(shownIds()));
			// With NE the alternatives are joined by andFilter, so only Hamburg (2) and München
			// (6) remain.
			panel().setFilter(RowFilter.andFilter(fp().getFilterParams("berlin;köln", Operator.NE, place)));
			assertEquals(List.of(2, 6), sorted(shownIds()));
			// The pattern ignores case: "^m" matches Meier and Müller, but not Schmidt.
			panel().setFilter(RowFilter.orFilter(fp().getFilterParams("^m", Operator.REGEX, lastName)));
			assertEquals(List.of(1, 2, 3, 4, 5), sorted(shownIds()));
			// an invalid pattern is searched for literally
			panel().setFilter(RowFilter.orFilter(fp().getFilterParams("(", Operator.REGEX, lastName)));
			assertEquals(List.of(), shownIds());

			// number operands of a condition; an invalid one leaves the condition out
			FilterEditPanel<Person> ep = fp().getEditPanel();
			FilterEditManager<Person> em = ep.getEM();
			em.doNew();
			ep.cmdAdd.doClick();
			ConditionPanel<Person> cond = ep.getConditions().get(0);
			// For field 0 the results match the person ids: Mod 2 keeps 2, 4 and 6, and ≥ 5 keeps
			// 5 and 6.
			cond.getField().setSelectedIndex(PersonIndexes.col(0));
			cond.getOperator().setSelectedIndex(6); // Mod
			cond.getOperand().setText("2");
			fp().filter();
			assertEquals(List.of(2, 4, 6), sorted(shownIds()));
			// The operand 0 for Mod is rejected, so the condition is dropped and all six persons
			// show.
			cond.getOperand().setText("0");
			fp().filter();
			assertEquals(6, shownIds().size());
			cond.getOperator().setSelectedIndex(5); // ≥
			cond.getOperand().setText("5");
			fp().filter();
			assertEquals(List.of(5, 6), sorted(shownIds()));
			// A text that is not a number drops the condition in the same way.
			cond.getOperand().setText("fünf");
			fp().filter();
			assertEquals(6, shownIds().size());
			assertTrue(em.doDelete()); // the unnamed new view goes without asking
		});
	}

	@Test
	@Order(7)
	void distinctViewShowsEachValueOnceWithItsCount() throws Exception {
		TestApp.onEdt(() -> {
			// A distinct view of last names with a count column, sorted on the last name.
			View v = new View("Einmalige", List.of(new Column(PersonIndexes.LAST_NAME_IDX, 100),
					new Column(PersonIndexes.COUNT_IDX, 50)), List.of(new ColumnSort(PersonIndexes.LAST_NAME_IDX, 0)));
			v.getParameters().setDistinct(true);
			fp().getViewsModel().addElement(v);
			choose("Einmalige");
			assertTrue(panel().isDistinctView());
			JTable t = panel().getTable();
			List<String> rows = new ArrayList<>();
			for (int r = 0; r < t.getRowCount(); r++)
				rows.add(t.getValueAt(r, 0) + "|" + t.getValueAt(r, 1));
			// Meier occurs for persons 1, 2, 3 and 5, so its count is 4; Müller and Schmidt occur
			// once each.
			assertEquals(List.of("Meier|4", "Müller|1", "Schmidt|1"), rows);
			choose(View.DEFAULT_VIEW_NAME);
			assertFalse(panel().isDistinctView());
			// The same JTable shows all six single rows again once the default view is chosen.
			assertEquals(6, t.getRowCount());
		});
	}
}
