/*
 * A modal dialog for editing the licence key, the user name and, where the updater is supported,
 * the update schedule. The constructor builds the cards, fills them from App.config and shows the
 * dialog, so it returns only after the dialog has closed. A status badge re-checks the key on
 * every edit. OK runs save(), which validates the key, writes it and the name into App.config,
 * persists the config and rolls both back if persisting fails. After a successful save, save()
 * asks the main frame to refresh its licence state.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.model.Install4jUpdateSchedule;
import de.soldetia.code.stammbaum.persist.JsonPersistManager;
import de.soldetia.code.stammbaum.ui.comp.PersonEditPanel;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.Install4jBridge;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LicenseAndUpdateDialog extends ScaleDialog {

	private static final long serialVersionUID = 1L;

	private ScaleTextField txtName;
	private ScaleTextField txtLicense;
	/**
	 * Stays null when the updater is not supported, because the schedule card is then never built;
	 * save() checks for this.
	 */
	private JComboBox<Install4jUpdateSchedule> cboUpdateSchedule;

	/**
	 * Closes the dialog only when save() succeeds, so an invalid key or a failed config write
	 * leaves the user's input in place.
	 */
	class OkHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (save()) {
				LicenseAndUpdateDialog.this.dispose();
			}
		}
	}

	class CancelHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			LicenseAndUpdateDialog.this.dispose();
		}
	}

	public LicenseAndUpdateDialog(JFrame frame) {
		// Casts to Window so both constructors share one body.
		this((Window) frame);
	}

	public LicenseAndUpdateDialog(Window frame) {
		super(frame);
		setTitle(I18n.t("licenseDialog.title"));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(true);
		// Modal, so the setVisible(true) at the end of the constructor blocks until the dialog is
		// disposed.
		setModal(true);

		ScalePanel root = new ScalePanel(ScaleMode.SCALE);
		root.setLayout(new BorderLayout(0, 0));
		setContentPane(root);

		ScalePanel cardsWrap = new ScalePanel(ScaleMode.SCALE);
		cardsWrap.setLayout(new GridBagLayout());
		cardsWrap.setBorder(BorderFactory.createEmptyBorder(12, 12, 10, 12));

		UiKit.BadgeLabel statusBadge = new UiKit.BadgeLabel();
		UiKit.CardPanel licenseCard = new UiKit.CardPanel(
				I18n.t("licenseDialog.cardTitle"), null, statusBadge);
		licenseCard.setSubtleSurface(true);

		txtName = PersonEditPanel.createFormField(240);
		// A null name or licence in the config is shown as an empty field.
		txtName.setText(App.config.getName() != null ? App.config.getName() : "");
		licenseCard.addRow(I18n.t("licenseDialog.name"), txtName, true);

		txtLicense = PersonEditPanel.createFormField(380);
		txtLicense.setText(App.config.getLicense() != null ? App.config.getLicense() : "");
		licenseCard.addRow(I18n.t("licenseDialog.key"), txtLicense, true);

		// Chooses one of three badge states. If the key normalizes to null, the badge shows demo.
		// A key that hasLicense accepts shows premium when its type is at most 'B' ('A' or 'B')
		// and standard otherwise (for example 'C'). Any other text gets the invalid-key warning.
		Runnable syncBadge = () -> {
			String raw = txtLicense.getText();
			if (LicenseHandler.normalizeLicense(raw) == null) {
				statusBadge.setBadge(I18n.t("licenseDialog.statusDemo"), UiKit.BadgeTone.NEUTRAL, null);
			} else if (LicenseHandler.hasLicense(raw)) {
				String key = LicenseHandler.getType(raw) <= 'B' ? "licenseDialog.statusPremium" : "licenseDialog.statusStandard";
				statusBadge.setBadge("✓ " + I18n.t(key), UiKit.BadgeTone.SUCCESS, null);
			} else {
				statusBadge.setBadge("⚠ " + I18n.t("licenseDialog.invalidKey"), UiKit.BadgeTone.WARNING, null);
			}
		};
		// All three document callbacks re-run the check, so typing, deleting and pasting each
		// update the badge.
		txtLicense.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { syncBadge.run(); }
			public void removeUpdate(DocumentEvent e) { syncBadge.run(); }
			public void changedUpdate(DocumentEvent e) { syncBadge.run(); }
		});
		// Initial run so the badge matches the prefilled key before the first edit.
		syncBadge.run();

		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.NORTH;
		// Without the update card, the licence card takes the extra vertical weight so it stays
		// pinned to the top. Otherwise the update card in row 1 takes that weight.
		boolean showUpdater = Install4jBridge.isUpdaterSupported();
		if (!showUpdater) {
			gc.weighty = 1.0;
		}
		cardsWrap.add(licenseCard, gc);

		if (showUpdater) {
			// The label text is reused as the card heading, so its trailing colon is stripped.
			UiKit.CardPanel updateCard = new UiKit.CardPanel(stripColon(I18n.t("licenseDialog.updateSchedule")));
			updateCard.setSubtleSurface(true);

			cboUpdateSchedule = new ScaleComboBox<>(Install4jUpdateSchedule.values());
			Install4jUpdateSchedule s = Install4jBridge.getUpdateSchedule();
			cboUpdateSchedule.setSelectedItem(s);
			Dimension cboPref = cboUpdateSchedule.getPreferredSize();
			// Widens the combo box by 12 px with a floor of 180 and enforces a minimum height of
			// 26. A preferred size of 150x22 becomes 180x26, and 200x30 becomes 212x30.
			cboUpdateSchedule.setPreferredSize(new Dimension(Math.max(180, cboPref.width + 12), Math.max(26, cboPref.height)));
			updateCard.addRow(I18n.t("licenseDialog.updateSchedule"), cboUpdateSchedule, false);

			ScaleButton cmdUpdate = new ScaleButton(I18n.t("licenseDialog.checkUpdates"));
			UiKit.styleSecondaryButton(cmdUpdate);
			// Does nothing if no main frame instance exists.
			cmdUpdate.addActionListener(e -> {
				StammbaumFrame mf = StammbaumFrame.getInstance();
				if (mf != null) mf.checkForUpdate(true);
			});
			updateCard.addRow("", cmdUpdate, false);

			gc.gridy = 1;
			gc.weighty = 1.0;
			gc.insets = new Insets(10, 0, 0, 0);
			cardsWrap.add(updateCard, gc);
		}

		root.add(BorderLayout.CENTER, cardsWrap);

		CancelHandler cancelHandler = new CancelHandler();
		OkHandler okHandler = new OkHandler();

		UiKit.DialogFooter footer = new UiKit.DialogFooter();
		footer.addCancelButton(I18n.t("common.cancel"), cancelHandler);
		ScaleButton cmdOk = footer.addPrimaryButton(I18n.t("common.ok"), okHandler);
		// Enter triggers OK.
		getRootPane().setDefaultButton(cmdOk);
		root.add(BorderLayout.SOUTH, footer);

		// Escape runs the same handler as Cancel anywhere in the window.
		getRootPane().registerKeyboardAction(cancelHandler, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		HelpLinkHandler.registerWindow(this, "#lizenz");

		// Scaling happens before pack() so the packed size reflects the scaled components. The
		// width is then raised to at least 540 or the packed width plus 16: a packed 500 gives 540
		// and a packed 600 gives 616. The minimum size keeps at least 480 px.
		root.scale(1.0);
		pack();
		setMinimumSize(new Dimension(Math.max(480, getWidth()), getHeight()));
		setSize(Math.max(540, getWidth() + 16), getHeight());
		validate();
		setLocationRelativeTo(frame);
		App.applyWindowAppearance(this);
		setVisible(true);
	}

	/** Entfernt abschließende Doppelpunkte (auch vollbreite) für die Card-Überschrift. */
	private static String stripColon(String s) {
		if (s == null) {
			return "";
		}
		String t = s.trim();
		while (t.endsWith(":") || t.endsWith("\uFF1A")) {
			t = t.substring(0, t.length() - 1).trim();
		}
		return t;
	}

	private boolean save() {
		String rawLicense = txtLicense.getText();
		// An invalid key aborts before anything in App.config changes.
		if (!LicenseHandler.isValid(rawLicense)) {
			JOptionPane.showMessageDialog(this, I18n.t("licenseDialog.invalidKey"),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The previous values are kept so a failed write can restore the in-memory config.
		String prevLicense = App.config.getLicense();
		String prevName = App.config.getName();
		// The canonical form of the key is stored, not the raw field text.
		App.config.setLicense(LicenseHandler.canonicalizeLicense(rawLicense));
		App.config.setName(txtName.getText());

		// A failure to set the schedule is only printed and does not stop the config from being
		// saved.
		if (Install4jBridge.isUpdaterSupported() && cboUpdateSchedule != null) {
			Install4jUpdateSchedule selected = (Install4jUpdateSchedule) cboUpdateSchedule.getSelectedItem();
			if (selected != null) {
				try {
					Install4jBridge.setUpdateSchedule(selected);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		try {
			JsonPersistManager.saveConfig();
		} catch (Exception ex) {
			// Restores the old licence and name so memory matches the file that is still on disk.
			// Returning false keeps the dialog open.
			App.config.setLicense(prevLicense);
			App.config.setName(prevName);
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, I18n.t("error.configSave"),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The main frame is refreshed only after the config has been persisted.
		StammbaumFrame mainframe = StammbaumFrame.getInstance();
		if (mainframe != null) {
			mainframe.updateLicenseState();
		}
		return true;
	}

}
