/*
 * Drives the scripts window on the event thread against a fresh SQLite database that holds two
 * persons alike in name and sex, a third person and two favourites. The test reads the category
 * tree, runs the quick audit, runs the test and execute steps of the favourites positions script,
 * and then acts on a duplicate-persons finding, checking the database after each step that could
 * write. Each dialog handler is registered with whenShown before the click that opens the dialog,
 * so it is already waiting when the dialog appears.
 */
package de.soldetia.code.stammbaum.ui;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.all;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.button;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.rows;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.scripts.FindDuplicatePersons;
import de.soldetia.code.stammbaum.scripts.FixFavoritesPositions;
import de.soldetia.code.stammbaum.scripts.Script;
import de.soldetia.code.stammbaum.scripts.ScriptCategory;
import de.soldetia.code.stammbaum.util.I18n;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Edit › Scripts… without a licence: the window lists the 27 scripts by category, a quick audit
 * counts the findings, Execute answers with the upgrade prompt and changes nothing, while the action
 * of a test-only script (ignoring a pair of persons) needs no premium licence.
 */
class ScriptsDialogTest {

	@Test
	void listsScriptsAndExecutesOnlyWithPremium(@TempDir Path dir) throws Exception {
		File db = TestApp.newSqlite(dir, "baum.sqlite");
		// Persons 1 and 2 share last name, first name and sex, with birth dates a year apart; this
		// pair is what the duplicate finding later stores in compare_ignore as 1|2.
		sql(db, "insert into person (id, last_name, first_name, sex, birth_date) values (1, 'Schulz', 'Hans', 'M', '1900-01-01'),"
				+ " (2, 'Schulz', 'Hans', 'M', '1901-05-01'), (3, 'Berg', 'Eva', 'F', '')");
		// The favourite positions 1 and 5 leave a gap, which gives the favourites positions script
		// exactly one finding: the "(1)" in the tree label and the single table row.
		sql(db, "insert into favorite (id, position) values (1, 1), (3, 5)");
		StammbaumFrame frame = TestApp.start(db);
		TestApp.onEdt(() -> {
			ScriptsDialog dlg = new ScriptsDialog(frame);
			JTree tree = all(dlg, JTree.class).get(0);
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			List<String> listed = new ArrayList<>();
			for (int c = 0; c < root.getChildCount(); c++) {
				DefaultMutableTreeNode cat = (DefaultMutableTreeNode) root.getChildAt(c);
				// Each entry is the category enum's name plus its number of script nodes.
				listed.add(((ScriptCategory) cat.getUserObject()).name() + " " + cat.getChildCount());
			}
			// 12 + 11 + 4 = 27 scripts in three categories.
			assertEquals(List.of("PERSONS 12", "MEDIA 11", "DATABASE 4"), listed);

			// A one-element array, so the dialog handlers inside the lambdas can hand the last
			// message back.
			String[] message = new String[1];
			PersonsTestSupport.whenShown(w -> !all(w, JOptionPane.class).isEmpty(), w -> {
				message[0] = String.valueOf(all(w, JOptionPane.class).get(0).getMessage());
				button(w, "OK").doClick();
			});
			button(dlg, I18n.t("scriptsDialog.quickAudit")).doClick();
			// Only 19 of the 27 listed scripts are counted by the quick audit.
			assertTrue(message[0].startsWith("Schnellprüfung: 19 Skripte geprüft"), message[0]);
			// select both finds and selects the node, and the Test and Execute buttons act on that
			// selection.
			DefaultMutableTreeNode favNode = select(tree, FixFavoritesPositions.class);
			// After an audit the renderer shows the script name, two spaces and the finding count
			// in brackets.
			assertEquals(new FixFavoritesPositions().getName() + "  (1)", ((JLabel) tree.getCellRenderer()
					.getTreeCellRendererComponent(tree, favNode, false, false, true, 0, false)).getText());
			button(dlg, I18n.t("scriptsDialog.test")).doClick();
			JTable table = all(dlg, JTable.class).get(0);
			assertEquals(1, table.getRowCount());
			// Execute opens a prompt, and this handler cancels it.
			PersonsTestSupport.whenShown(w -> !all(w, JOptionPane.class).isEmpty(), w -> {
				message[0] = String.valueOf(all(w, JOptionPane.class).get(0).getMessage());
				button(w, I18n.t("common.cancel")).doClick();
			});
			button(dlg, I18n.t("scriptsDialog.execute")).doClick();
			assertEquals(I18n.t("scriptsDialog.premiumRequiredMsg"), message[0]);
			// Both favourite positions are unchanged, so the cancelled Execute wrote nothing.
			assertEquals(List.of("1|1", "3|5"), rows(db, "select id, position from favorite order by id"));

			select(tree, FindDuplicatePersons.class);
			button(dlg, I18n.t("scriptsDialog.test")).doClick();
			// Selects the only finding, the pair of persons 1 and 2.
			table.setRowSelectionInterval(0, 0);
			// an upgrade prompt here would be wrong: cancelled, it leaves the pair not ignored
			PersonsTestSupport.whenShown(w -> !all(w, JOptionPane.class).isEmpty(), w -> button(w, I18n.t("common.cancel")).doClick());
			button(dlg, I18n.t("personViews.ignore")).doClick();	// the finding's action, before "ignore finding"
			// Pressing the action button stored the pair even though no licence is present.
			assertEquals(List.of("1|2"), rows(db, "select person1_id, person2_id from compare_ignore"));
			dlg.dispose();
		});
	}

	/**
	 * Walks the whole tree depth-first and selects the first node whose user object is an instance
	 * of type, then returns that node; if nothing matches, the selection is left alone and null is
	 * returned.
	 */
	private static DefaultMutableTreeNode select(JTree tree, Class<? extends Script> type) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		for (var e = root.depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (type.isInstance(n.getUserObject())) {
				tree.setSelectionPath(new TreePath(n.getPath()));
				return n;
			}
		}
		return null;
	}
}
