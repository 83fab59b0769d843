package de.soldetia.code.stammbaum.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.ui.PersonsTestSupport;

import java.awt.Dialog;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Help › Check for updates on a copy that install4j did not install (no i4jparams.conf, no update
 * server): the check ends in the program's own error message.
 */
class Install4jBridgeTest {

	@Test
	void anUpdateCheckWithoutInstalledCopyEndsInTheProgramsErrorMessage() throws Exception {
		I18n.init(AppLanguage.German);
		assertTrue(Install4jBridge.isUpdaterSupported());	// the served install4j runtime is on the class path

		String[] shown = new String[2];	// message and title of the dialog
		// Registered on the event thread before the check starts. The handler reads the first
		// option pane's message and title, then answers OK so the dialog closes.
		SwingUtilities.invokeAndWait(() -> PersonsTestSupport.whenShown(
				w -> !PersonsTestSupport.all(w, JOptionPane.class).isEmpty(), w -> {
					JOptionPane pane = PersonsTestSupport.all(w, JOptionPane.class).get(0);
					shown[0] = String.valueOf(pane.getMessage());
					shown[1] = ((Dialog) w).getTitle();
					pane.setValue(JOptionPane.OK_OPTION);
				}));
		Install4jBridge.checkForUpdate(null, true);
		// Waits at most 200 × 50 ms = 10 s for the dialog.
		for (int i = 0; i < 200 && shown[0] == null; i++)
			Thread.sleep(50);
		// The expected texts come from the German bundle, so changed wording does not break the
		// test.
		assertEquals(I18n.t("frame.update.errorMsg"), shown[0]);
		assertEquals(I18n.t("frame.update.errorTitle"), shown[1]);
	}
}
