package de.soldetia.code.stammbaum.ui;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.all;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.model.AppTheme;
import de.soldetia.code.stammbaum.model.Config;
import de.soldetia.code.stammbaum.model.TreeFrame;
import de.soldetia.code.stammbaum.persist.JsonPersistManager;
import de.soldetia.code.stammbaum.util.I18n;

import com.formdev.flatlaf.FlatLaf;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Edit › Settings on the running program: OK saves to config.txt and the values are in force when
 * the settings are loaded again as at a start; the theme and the language switch the whole window;
 * Reset and Cancel go back to the opening state. config.txt lies in a folder of its own.
 */
class ConfigDialogTest {

	@TempDir
	static Path dir;
	static StammbaumFrame frame;

	@BeforeAll
	static void start() throws Exception {
		// Set before the start, so config.txt is written to the temp folder.
		JsonPersistManager.setConfigDirOverride(dir.toFile());
		frame = TestApp.start(TestApp.newSqlite(dir, "baum.sqlite"));
	}

	@Test
	void okSavesTheSettingsAndTheyAreInForceAfterReload() throws Exception {
		TestApp.onEdt(() -> {
			ConfigDialog dlg = new ConfigDialog(frame);
			combo(dlg, TreeFrame.class).setSelectedItem(TreeFrame.Wood);
			combo(dlg, Integer.class).setSelectedItem(2048);
			buttons(dlg, I18n.t("config.clearCache")).get(0).doClick();	// keeps the chosen size
			assertEquals(TreeFrame.Wood, App.config.getTree().getFrame());	// applied at once (preview, tree)
			buttons(dlg, I18n.t("common.ok")).get(0).doClick();
			assertFalse(dlg.isDisplayable());
		});
		// Read straight from the file to see what OK wrote, independent of App.config.
		Config saved = JsonPersistManager.loadConfig(new File(dir.toFile(), JsonPersistManager.CONFIG_NAME));
		assertEquals(TreeFrame.Wood, saved.getTree().getFrame());
		assertEquals(2048, saved.getImageCacheSize());

		JsonPersistManager.loadConfig();	// as at the next start: defaults, then the saved file
		assertEquals(TreeFrame.Wood, App.config.getTree().getFrame());
		assertEquals(2048, App.config.getImageCacheSize());
		// The language was not touched and keeps its default.
		assertEquals(AppLanguage.German, App.config.getLanguage());
	}

	@Test
	void themeSwitchesTheWindowAndResetReturnsToTheOpeningState() throws Exception {
		TestApp.onEdt(() -> {
			HelpFrame.openHelpFrame();	// an open help window follows the theme
			ConfigDialog dlg = new ConfigDialog(frame);
			dlg.selectTheme(AppTheme.Dark);
			assertTrue(FlatLaf.isLafDark());
			assertEquals(AppTheme.Dark, App.config.getTheme());
			List<AbstractButton> resets = buttons(dlg, I18n.t("common.reset"));
			resets.get(resets.size() - 1).doClick();	// the footer's Reset (the cards have their own)
			assertFalse(FlatLaf.isLafDark());
			assertEquals(AppTheme.Light, App.config.getTheme());
			buttons(dlg, I18n.t("common.cancel")).get(0).doClick();	// nothing changed: closes at once
			assertFalse(dlg.isDisplayable());
		});
	}

	@Test
	void languageRebuildsTheWindowAndCancelRollsItBack() throws Exception {
		// Read before the switch, while the language is still German.
		String germanFile = I18n.t("frame.menu.file");
		// An array, so the lambda can set the dialog for the checks after it.
		ConfigDialog[] dlg = new ConfigDialog[1];
		TestApp.onEdt(() -> {
			dlg[0] = new ConfigDialog(frame);
			combo(dlg[0], AppLanguage.class).setSelectedItem(AppLanguage.English);
		});
		TestApp.onEdt(() -> { });	// the dialog rebuilds itself in a later event
		TestApp.onEdt(() -> {
			assertEquals(AppLanguage.English, I18n.getLanguage());
			assertEquals(I18n.t("frame.menu.file"), frame.getJMenuBar().getMenu(0).getText());
			assertNotEquals(germanFile, frame.getJMenuBar().getMenu(0).getText());
			assertEquals(I18n.t("config.title"), dlg[0].getTitle());
			// Yes is armed before Cancel opens the modal question.
			PersonsTestSupport.whenShown(w -> !all(w, JOptionPane.class).isEmpty(),
					w -> all(w, JOptionPane.class).get(0).setValue(JOptionPane.YES_OPTION));
			buttons(dlg[0], I18n.t("common.cancel")).get(0).doClick();	// "discard changes?" Yes
		});
		// Waits until the rollback's queued events have run before checking off the EDT.
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(dlg[0].isDisplayable());
		assertEquals(AppLanguage.German, I18n.getLanguage());
		assertEquals(AppLanguage.German, App.config.getLanguage());
		assertEquals(germanFile, frame.getJMenuBar().getMenu(0).getText());
	}

	@Test
	void resetColumnsSavesTheStandardRelativesColumns() throws Exception {
		TestApp.onEdt(() -> {
			ConfigDialog dlg = new ConfigDialog(frame);
			buttons(dlg, I18n.t("config.action.resetTableColumns")).get(0).doClick();
			buttons(dlg, I18n.t("common.ok")).get(0).doClick();
		});
		Config saved = JsonPersistManager.loadConfig(new File(dir.toFile(), JsonPersistManager.CONFIG_NAME));
		// ID, last name, first name, date of birth: the fields of the persons' standard view
		assertEquals(List.of(0, 3, 4, PersonIndexes.DATE_OF_BIRTH_IDX), saved.getRelativesViewColumns().stream()
				.map(c -> PersonIndexes.fieldIndex(c.getFieldIndex())).toList());
	}

	@SuppressWarnings("unchecked")
	private static <T> JComboBox<T> combo(ConfigDialog dlg, Class<T> itemType) {
		// The first combo whose first item has the type wins. Empty combos are skipped.
		for (JComboBox<?> c : all(dlg.getContentPane(), JComboBox.class))
			if (c.getItemCount() > 0 && itemType.isInstance(c.getItemAt(0)))
				return (JComboBox<T>) c;
		throw new AssertionError("no combo box of " + itemType.getSimpleName());
	}

	private static List<AbstractButton> buttons(ConfigDialog dlg, String text) {
		// Buttons with that exact text, in component order.
		return all(dlg.getContentPane(), AbstractButton.class).stream()
				.filter(b -> text.equals(b.getText())).toList();
	}
}
