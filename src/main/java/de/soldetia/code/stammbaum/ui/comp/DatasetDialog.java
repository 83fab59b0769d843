/*
 * Builds and shows a modal window for one person's sub-records around a given edit panel. The
 * constructor adds a close button to the panel, has the edit manager load the data, binds the menu
 * shortcut key plus S to the manager's save handler and Escape to closing, then sizes and shows
 * the window.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.ui.HelpLinkHandler;
import de.soldetia.code.stammbaum.ui.pm.DialogEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleElement;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Dialog zum Anzeigen und Bearbeiten von Subdatensätzen
 */
public class DatasetDialog<T extends Dataset<T>> extends ScaleDialog {
	private static final long serialVersionUID = 1L;
	
	public DatasetDialog(DialogEditManager<T> em, PersonEditPanel<T> editPanel, String title) {
		super(em.getParent());
		this.setTitle(title + " - " + em.getPerson());
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// The window is modal, so the setVisible call at the end blocks until it is closed; all
		// wiring has to happen before that call.
		this.setModal(true);
		this.setResizable(true);
		// Dialog schließen
		ActionListener cancelHandler = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DatasetDialog.this.dispose();
			}
		};
		// Schließen-Button und Bearbeitungspanel hinzufügen
		editPanel.addTrailingActionButton(I18n.t("common.close"), cancelHandler);
		this.add(editPanel);
		// Daten abfragen
		em.updateDataset();
		// Skalierung
		editPanel.scale(1.0);
		// Enter triggers the panel's save button anywhere in the window.
		this.getRootPane().setDefaultButton(editPanel.getSaveButton());
		// Speichern
		this.getRootPane().registerKeyboardAction(em.getSaveHandler(), KeyStroke.getKeyStroke(KeyEvent.VK_S, ScaleElement.menuShortcut()), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Fenster schließen
		this.getRootPane().registerKeyboardAction(cancelHandler, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Hilfeseite
		HelpLinkHandler.registerWindow(this, "#subtabellen");
		// Fenstergröße
		this.pack();
		Dimension packed = this.getSize();
		// The minimum width is at least 420, and the starting width is the packed width plus 16
		// but at least 460; for example, a packed width of 400 gives 420 and 460, while 500 gives
		// 500 and 516.
		this.setMinimumSize(new Dimension(Math.max(420, packed.width), packed.height));
		this.setSize(Math.max(460, packed.width + 16), packed.height);
		this.validate();
		this.setLocationRelativeTo(em.getParent());
		// Aussehen setzen
		App.applyWindowAppearance(this);
		// Vorauswahl auf die erste Eingabekomponente
		this.addWindowFocusListener(new WindowAdapter() {
			// This runs on every focus gain, not just the first, so coming back to the dialog
			// always refocuses the first editable text component, if there is one.
			public void windowGainedFocus(WindowEvent e) {
				JComponent firstEc = DatasetDialog.this.getFirstEditableTextComponent();
				if (firstEc != null)
					firstEc.requestFocus();
			}
		});
		// sichtbar machen
		this.setVisible(true);
	}
}
