/*
 * Checks the relatives tab, the relatives graph, the tree view, the kinship dialog and the in-law
 * labels of the persons table on the KinFamily database. The database is built in a static
 * temporary directory and the app is started once for all tests. Every test switches the shared
 * person view to the person it needs and does all its UI work on the event thread. The tree test
 * changes the tree settings and restores the defaults at its end, so the other tests see default
 * settings whatever the order.
 */
package de.soldetia.code.stammbaum.ui;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.all;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.model.AncestorOrder;
import de.soldetia.code.stammbaum.model.ConfigTree;
import de.soldetia.code.stammbaum.model.PartnerView;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relatives;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleHyperlink;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.Tuple;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tree, relatives table, relatives graph, kinship path and in-law labels (family: {@link KinFamily}). */
class RelativesJobsTest {

	@TempDir
	static Path dir;

	static StammbaumFrame frame;

	@BeforeAll
	static void start() throws Exception {
		File db = KinFamily.create(dir);
		frame = TestApp.start(db);
	}

	private static Person person(int id) {
		return App.persons.getById(id);
	}

	/**
	 * Setting the person on the frame's view refreshes its panel, which the callers then inspect.
	 */
	private static PersonPanel showPerson(int id) {
		PersonView view = frame.getPersonView();
		view.setPerson(person(id));
		return view.getPersonPanel();
	}

	/** "id degree label sexLabel width" of every row of the Relatives tab. */
	private static Map<Integer, String> relativesTab(int id) {
		RelativesTableModel model = (RelativesTableModel) showPerson(id).getRelativesPanel().getTableModel();
		Map<Integer, String> rows = new TreeMap<>();
		// Rows are keyed by person id in a TreeMap, so the comparison does not depend on the
		// table's row order.
		for (int row = 0; row < model.getRowCount(); row++)
			rows.put(model.getDatasetAt(row).getId(), model.getValueAt(row, PersonIndexes.col(33)) + " "
					+ model.getValueAt(row, PersonIndexes.col(34)) + " " + model.getValueAt(row, PersonIndexes.col(35))
					+ " " + model.getValueAt(row, PersonIndexes.col(39)));
		return rows;
	}

	@Test
	void relativesTabListsEveryBloodRelativeWithDegreeAndLabel() throws Exception {
		TestApp.onEdt(() -> {
			Map<Integer, String> sven = relativesTab(10);
			// Wiebke, her parents, Ute, Petra and the duplicates 20–23 are missing because none of
			// them is Sven's blood relative. Degrees count the steps through the family: a sister
			// is 2 (up to a parent, down again) and the cousin Claus is 4.
			assertEquals(Map.ofEntries(Map.entry(10, "0 Selbst Selbst "), Map.entry(5, "1 Eltern Vater "),
					Map.entry(8, "1 Eltern Mutter "), Map.entry(17, "1 Kinder Sohn "),
					Map.entry(1, "2 Großeltern Großvater "), Map.entry(2, "2 Großeltern Großmutter "),
					Map.entry(3, "2 Großeltern Großvater "), Map.entry(4, "2 Großeltern Großmutter "),
					Map.entry(11, "2 Geschwister Schwester voll"), Map.entry(12, "2 Geschwister Bruder halb"),
					Map.entry(6, "3 Tanten/Onkel Onkel voll"), Map.entry(18, "3 Nichten/Neffen Nichte voll"),
					Map.entry(13, "4 Cousinen/Cousins Cousin voll")), sven);
			// missing parents: Petra has only her son; her grandson's line reaches up three generations
			assertEquals(Map.of(9, "0 Selbst Selbst ", 12, "1 Kinder Sohn "), relativesTab(9));
			Map<Integer, String> kurt = relativesTab(17);
			// Georg is three generations above Kurt, so he is a great-grandfather of degree 3.
			assertEquals("3 Urgroßeltern Urgroßvater ", kurt.get(1));
			assertEquals("4 Großtanten/-onkel Großonkel voll", kurt.get(6));
			// Claus, Sven's cousin, is of degree 5 from Kurt: up three steps to Georg, then down
			// two.
			assertEquals("5 Tanten/Onkel 2. Grades Onkel 2. Grades voll", kurt.get(13));
		});
	}

	@Test
	void relativesGraphPlacesGroupsOnTheGridAndSelectsAcrossThem() throws Exception {
		TestApp.onEdt(() -> {
			PersonPanel panel = showPerson(10);
			RelativesGraphPanel graph = panel.getRelativesGraphPanel();
			Relatives r = graph.getRelatives();
			int self = r.getSelfIndex();
			// Positions are the pairs that find returns and get takes, with the second one counted
			// from Sven's column: grandparents are two columns to the left, Nina one to the right.
			assertEquals(new Tuple<>(0, self), r.find(person(10)));
			assertEquals(new Tuple<>(0, self - 2), r.find(person(4)));
			assertEquals(new Tuple<>(1, self), r.find(person(12)));
			assertEquals(new Tuple<>(2, self - 1), r.find(person(6)));
			assertEquals(new Tuple<>(2, self), r.find(person(13)));
			assertEquals(new Tuple<>(1, self + 1), r.find(person(18)));
			// Sven's wife is not a blood relative, so she has no place on the grid.
			assertEquals(null, r.find(person(14)));
			assertEquals("3°: Tanten/Onkel: 1", ((TitledBorder) r.get(2, self - 1).getBorder()).getTitle());
			// The count of 13 matches the 13 rows of Sven's relatives tab.
			assertEquals(I18n.t("table.count", 13), graph.getLblCount().getText());
			// shift-click from the sibling Sabine to the uncle: the groups between them in list order
			graph.getSelectionGroup().selectRange(r.get(1, self), 0, r.get(2, self - 1), 0, false);
			// The range from Sabine's group to the uncle's group also takes the groups in between,
			// so Sven (10) is selected along with 11 and 6.
			assertEquals("[6, 10, 11]", Arrays.toString(Arrays.stream(graph.getSelectionGroup().getSelectedIds()).sorted().toArray()));
			assertEquals(I18n.t("table.selectedCount", 3), graph.getLblSelectionCount().getText());
			// common parents of half-siblings: the father only (mother left by default)
			Tuple<Person> common = frame.getPersonView().getRelativesDetector().getCommonParents(person(10), person(12));
			// Sven and Hans share only their father Peter (5), who comes back as the second
			// element; the first element is null.
			assertEquals("null 5", (common.elem1() == null ? "null" : common.elem1().getId()) + " "
					+ (common.elem2() == null ? "null" : common.elem2().getId()));
		});
	}

	/** "name/relation" of each node of the tree, left to right, top to bottom. */
	private static String nodes(TreePanel tree) {
		Map<Integer, String> byPlace = new TreeMap<>();
		for (TreePanel.PersonBoxPanel box : all(tree.main, TreePanel.PersonBoxPanel.class))
			byPlace.put(box.getBaseBounds().x * 100 + box.getBaseBounds().y / 100,
					all(box, ScaleHyperlink.class).get(0).getText() + "/" + all(box, JLabel.class).get(2).getText());
		return String.join(" ", byPlace.values());
	}

	private static TreePanel.PersonBoxPanel box(TreePanel tree, String name) {
		for (TreePanel.PersonBoxPanel box : all(tree.main, TreePanel.PersonBoxPanel.class))
			if (all(box, ScaleHyperlink.class).get(0).getText().equals(name))
				return box;
		// Null means no box shows that name, which the tests use to check that a node is hidden.
		return null;
	}

	private static void clickMenuItem(TreePanel.PersonBoxPanel box, String text) {
		for (JMenuItem mi : all(box.getComponentPopupMenu(), JMenuItem.class))
			if (mi.getText().equals(text)) {
				mi.doClick();
				return;
			}
		throw new AssertionError("no menu item " + text);
	}

	@Test
	void treeDrawsTheCurrentPersonsFamilyWithTheTreeSettings() throws Exception {
		TestApp.onEdt(() -> {
			ConfigTree cfg = App.config.getTree();
			cfg.setMaxParentDepth(1);
			cfg.setMaxChildrenDepth(1);
			cfg.setAncestorOrder(AncestorOrder.FatherLeft);
			cfg.setPartnerView(PartnerView.AllPartners);
			cfg.setSiblings(true);
			cfg.setSelfNodeBgColorCode(new Color(200, 220, 240).getRGB());
			PersonPanel panel = showPerson(10);
			// The changed settings take effect only after updateConfig, which redraws the tree.
			frame.updateConfig();
			TreePanel tree = panel.getTreePanel();
			panel.setSelectedComponent(tree);
			// one generation up and down; siblings to the left, the wife to the right, father left of mother
			assertEquals("Lang, Hans/Bruder Schmidt, Sabine/Schwester Müller, Peter/Vater Müller, Sven/Selbst Müller, Kurt/Sohn "
					+ "Müller, Maria/Mutter Müller, Wiebke/Ehefrau", nodes(tree));
			assertEquals(new Color(200, 220, 240), box(tree, "Müller, Sven").getBackground());

			// the wife's ancestors from her node's menu, then the father hidden from the self node's menu
			clickMenuItem(box(tree, "Müller, Wiebke"), I18n.t("tree.popup.ancestors"));
			assertTrue(nodes(tree).contains("Krause, Walter/Vater"), nodes(tree));
			// The self node's menu item for the father hides him; clicking it a second time brings
			// him back.
			clickMenuItem(box(tree, "Müller, Sven"), "Vater " + person(5));
			assertEquals(null, box(tree, "Müller, Peter"));
			clickMenuItem(box(tree, "Müller, Sven"), "Vater " + person(5));
			assertTrue(box(tree, "Müller, Peter") != null);

			// the name link goes to that person
			all(box(tree, "Müller, Kurt"), ScaleHyperlink.class).get(0).doClick();
			assertSame(person(17), frame.getPersonView().getPerson());
			// After the jump, the tree is redrawn around Kurt, with Sven now in the father's
			// place.
			assertTrue(nodes(tree).startsWith("Müller, Sven/Vater Müller, Kurt/Selbst"), nodes(tree));
			panel.setSelectedIndex(0);
			// Restores the default tree settings and the first tab so that later tests see an
			// unchanged frame.
			cfg.setDefault();
			frame.updateConfig();
		});
	}

	@Test
	void kinshipDialogDescribesThePathAndTheInLawLabels() throws Exception {
		TestApp.onEdt(() -> {
			PersonView view = frame.getPersonView();
			view.setPerson(person(10));
			KinshipDialog dialog = new KinshipDialog(frame, view, false);
			try {
				// Setting person B recomputes the result at once, so it can be read on the next
				// line.
				dialog.getTxtB().setText("13");
				String result = dialog.getTxtResult().getText();
				// The path runs up from Sven to Peter and Georg, then down to Uwe and Claus: four
				// steps, which makes them first cousins of degree 4.
				assertTrue(result.startsWith(I18n.t("kinship.shortestPath", 4) + "\n  Müller, Sven, 1980-08-08 (ID 10)\n"
						+ "  --[Vater]--> Müller, Peter, 1950-03-03 (ID 5)\n  --[Vater]--> Müller, Georg, 1920-03-12 (ID 1)\n"
						+ "  --[Kind]--> Müller, Uwe, 1953-04-04 (ID 6)\n  --[Kind]--> Müller, Claus, 1985-11-11 (ID 13)\n"), result);
				assertTrue(result.endsWith(I18n.t("kinship.rel.cousin", 1, 0) + "\n" + I18n.t("kinship.degree", 4) + "\n"), result);

				all(dialog, AbstractButton.class).stream().filter(b -> I18n.t("common.copy").equals(b.getText())).findFirst().get().doClick();
				assertEquals(result, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

				// The swap button exchanges the two ids.
				all(dialog, UiKit.SwapIconButton.class).get(0).doClick();
				assertEquals("13 10", dialog.getTxtA().getText() + " " + dialog.getTxtB().getText());
				dialog.getTxtA().setText("12");
				assertTrue(dialog.getTxtResult().getText().contains(I18n.t("kinship.rel.halfSiblings")));
				dialog.getTxtA().setText("15");
				// Walter is reached only through Sven's marriage to Wiebke, so a path exists but
				// there is no blood relationship.
				assertTrue(dialog.getTxtResult().getText().contains("--[Ehe]--> Müller, Sven"));
				assertTrue(dialog.getTxtResult().getText().endsWith(I18n.t("kinship.noBlood") + "\n"));
				dialog.getTxtA().setText("99");
				// An unknown id gives the prompt to choose both persons instead of a result.
				assertEquals(I18n.t("kinship.selectBoth"), dialog.getTxtResult().getText());

				((AbstractButton) dialog.getCmdB()).doClick();
				// With A set to 99, B still holds 10 after the swap, so B's button shows Sven.
				assertSame(person(10), view.getPerson());
			} finally {
				// Disposed in finally so the dialog does not stay open when an assertion fails.
				dialog.dispose();
			}
			// in-law labels of the persons table, seen from Sven
			PersonsTableModel persons = (PersonsTableModel) view.getTableModel();
			StringBuilder labels = new StringBuilder();
			for (int id : new int[] { 15, 7, 9, 19, 14 })
				labels.append(persons.getValueAt(person(id), PersonIndexes.col(43))).append(';');
			// Seen from Sven: Walter is the father-in-law, Ute the uncle's wife, Petra the
			// father's other partner, Stefan the sister's husband and Wiebke the wife.
			assertEquals("Schwiegervater;Ehefrau von Onkel;Stiefmutter;Schwager;Ehefrau;", labels.toString());
		});
	}
}
