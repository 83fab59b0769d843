/*
 * Drives the licence dialog through a wrong key and then an empty one, and checks what ends up in
 * the saved config. The dialog is opened on the event thread, and the test thread polls until it
 * shows. Then, on the event thread, the test types a name and a key and answers the message box
 * raised by OK through a timer. With the key cleared, OK closes the dialog. The test then reads
 * the config back from the temporary directory.
 */
package de.soldetia.code.stammbaum.ui;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.all;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.persist.JsonPersistManager;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Help › Licence/Update: a wrong key is shown as invalid and refused on OK; with the key field
 * empty the name is saved and the program stays the evaluation version.
 */
class LicenseAndUpdateDialogTest {

	@Test
	void aWrongKeyIsRefusedAndAnEmptyKeyKeepsTheEvaluation(@TempDir Path dir) throws Exception {
		// Config saving goes to the temp directory, so the file read back at the end is the one
		// this dialog wrote.
		JsonPersistManager.setConfigDirOverride(dir.toFile());
		App.config.setDefault();
		I18n.init(AppLanguage.German);
		// Posted rather than called directly because the modal dialog blocks its caller; this
		// leaves the test thread free to find it.
		SwingUtilities.invokeLater(() -> new LicenseAndUpdateDialog((Window) null));	// modal
		LicenseAndUpdateDialog dlg = waitForDialog();
		// A one-slot array lets the timer callback hand the message text back to the test.
		String[] message = new String[1];
		TestApp.onEdt(() -> {
			List<JTextField> fields = all(dlg, JTextField.class);
			fields.get(0).setText("Max Muster");
			fields.get(1).setText("B#Max Muster#" + "00".repeat(32));
			// The badge updates as soon as the key text changes, so no click is needed before
			// checking it.
			assertEquals("⚠ " + I18n.t("licenseDialog.invalidKey"), all(dlg, UiKit.BadgeLabel.class).get(0).getText());
			// Registered before the click: OK opens a modal message box that blocks doClick until
			// the timer answers it.
			PersonsTestSupport.whenShown(w -> !all(w, JOptionPane.class).isEmpty(), w -> {
				JOptionPane pane = all(w, JOptionPane.class).get(0);
				message[0] = String.valueOf(pane.getMessage());
				pane.setValue(JOptionPane.OK_OPTION);
			});
			PersonsTestSupport.button(dlg, I18n.t("common.ok")).doClick();
			assertEquals(I18n.t("licenseDialog.invalidKey"), message[0]);
			// Still displayable means the invalid key kept the dialog from being disposed.
			assertTrue(dlg.isDisplayable());
			assertNull(App.config.getLicense());

			fields.get(1).setText("");
			assertEquals(I18n.t("licenseDialog.statusDemo"), all(dlg, UiKit.BadgeLabel.class).get(0).getText());
			PersonsTestSupport.button(dlg, I18n.t("common.ok")).doClick();
			assertFalse(dlg.isDisplayable());
		});
		// Read back from disk, so this proves the name was actually written, not just held in
		// memory.
		assertEquals("Max Muster", JsonPersistManager.loadConfig(new File(dir.toFile(), JsonPersistManager.CONFIG_NAME)).getName());
		assertNull(App.config.getLicense());
		assertEquals(I18n.t("license.evaluation"), LicenseHandler.getTitle());
	}

	/**
	 * Polls up to 200 times, 50 ms apart, so about ten seconds before failing.
	 */
	private static LicenseAndUpdateDialog waitForDialog() throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof LicenseAndUpdateDialog d && d.isShowing())
					return d;
			Thread.sleep(50);
		}
		throw new AssertionError("the licence dialog did not open");
	}
}
