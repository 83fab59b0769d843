package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.comp.PersonEditPanel;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.PersonDialogEditManager;
import de.soldetia.code.stammbaum.ui.pm.SelectionListener;
import de.soldetia.code.stammbaum.ui.scale.DefaultPopupManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleElement;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleRichTextPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleScrollPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.RichNotesCodec;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URI;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Panel holding only the free-text notes of a person.
 * The notes are rich text (stored through {@link RichNotesCodec}) with web, person and medium
 * links, which are inserted, edited, removed and opened from the buttons above the notes or the
 * notes' popup menu.
 */
public class DetailsPanel extends PersonEditPanel<Person> {

	private static final long serialVersionUID = 1L;

	private ScaleRichTextPane txtNotes;

	private PersonDialogEditManager em;

	private PersonView personView;

	private ScaleButton cmdWebLink;
	private ScaleButton cmdPersonLink;
	private ScaleButton cmdMediumLink;
	private ScaleButton cmdRemoveLink;

	public DetailsPanel(PersonView personView) {
		super(ScaleMode.SCALE, true, personView.getEditManager());

		this.personView = personView;
		em = personView.getEditManager();

		// Link commands in one row above the notes.
		ScalePanel linkBar = new ScalePanel(ScaleMode.SCALE);
		linkBar.setOpaque(false);
		linkBar.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 0));
		cmdWebLink = createLinkButton(linkBar, I18n.t("details.link.webButton"), I18n.t("details.link.web"),
				e -> editWebLink());
		cmdPersonLink = createLinkButton(linkBar, I18n.t("details.link.personButton"), I18n.t("details.link.person"),
				e -> editPersonLink());
		cmdMediumLink = createLinkButton(linkBar, I18n.t("details.link.mediumButton"), I18n.t("details.link.medium"),
				e -> editMediumLink());
		cmdRemoveLink = createLinkButton(linkBar, I18n.t("details.link.removeButton"), I18n.t("details.link.remove"),
				e -> removeLink());
		addComponent(linkBar, I18n.t("subpanel.notesLabel"), 420);

		txtNotes = new ScaleRichTextPane();
		ScalePanel panel = new ScalePanel();
		panel.setLayout(new BorderLayout());
		panel.add(new ScaleScrollPane(txtNotes));
		yPosCursor += Y_DELTA;
		setB(panel, FIELD_X_POS + xPosCursor, yPosCursor, 420, 400);
		main.add(panel);
		// As in addTextArea: the next row starts below the notes.
		yPosCursor += 400 - FIELD_HEIGHT;

		// Ctrl/Cmd+click or a double click on a link opens it.
		txtNotes.setLinkActivationHandler(this::openLink);
		installLinkPopupItems();
		txtNotes.getInputMap(JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_K, ScaleElement.menuShortcut()), "stammbaum.details.webLink");
		txtNotes.getActionMap().put("stammbaum.details.webLink", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				editWebLink();
			}
		});
		txtNotes.addCaretListener(e -> updateLinkButtons());
		// The edit manager switches the field's editable state with the dataset.
		txtNotes.addPropertyChangeListener("editable", e -> updateLinkButtons());
		updateLinkButtons();

		// Registers the notes field with the shared edit manager so its changes are tracked with
		// the other person fields.
		// The column of field 28 (notes) holds the stored rich payload, which the pane reads and
		// writes through RichNotesCodec.
		em.addField(txtNotes, PersonIndexes.col(NOTES_IDX));

		// set slider scale values to sensefull starting value
		setZoomSlider(90, 200, false);
	}

	private static ScaleButton createLinkButton(ScalePanel bar, String label, String tooltip, ActionListener handler) {
		ScaleButton button = new ScaleButton(label);
		button.setToolTipText(tooltip);
		UiKit.styleToolbarButton(button);
		button.setFocusable(false);
		button.addActionListener(handler);
		bar.add(button);
		return button;
	}

	/** Adds the link commands to the notes' popup menu, below its copy and paste entries. */
	private void installLinkPopupItems() {
		JPopupMenu popupMenu = DefaultPopupManager.preparePopupMenu(txtNotes);
		popupMenu.add(new JSeparator());
		JMenuItem miOpen = new JMenuItem(I18n.t("details.link.open"));
		miOpen.addActionListener(e -> txtNotes.activateLinkAtSelectionOrCaret());
		popupMenu.add(miOpen);
		JMenuItem miWeb = new JMenuItem(I18n.t("details.link.web"));
		miWeb.addActionListener(e -> editWebLink());
		popupMenu.add(miWeb);
		JMenuItem miPerson = new JMenuItem(I18n.t("details.link.person"));
		miPerson.addActionListener(e -> editPersonLink());
		popupMenu.add(miPerson);
		JMenuItem miMedium = new JMenuItem(I18n.t("details.link.medium"));
		miMedium.addActionListener(e -> editMediumLink());
		popupMenu.add(miMedium);
		JMenuItem miRemove = new JMenuItem(I18n.t("details.link.remove"));
		miRemove.addActionListener(e -> removeLink());
		popupMenu.add(miRemove);
		DefaultPopupManager.addPopupUpdater(txtNotes, e -> {
			// A right click outside the selection moves the caret there first, so the entries
			// act on the link under the pointer.
			int pos = txtNotes.viewToModel2D(e.getPoint());
			if (pos >= 0 && (pos < txtNotes.getSelectionStart() || pos > txtNotes.getSelectionEnd())) {
				txtNotes.setCaretPosition(pos);
			}
			boolean editable = txtNotes.isEditable() && txtNotes.isEnabled();
			boolean onLink = txtNotes.getLinkTargetAtSelectionOrCaret() != null;
			miOpen.setEnabled(onLink);
			miWeb.setEnabled(editable);
			miPerson.setEnabled(editable);
			miMedium.setEnabled(editable);
			miRemove.setEnabled(editable && onLink);
		});
	}

	private void updateLinkButtons() {
		boolean editable = txtNotes.isEditable() && txtNotes.isEnabled();
		cmdWebLink.setEnabled(editable);
		cmdPersonLink.setEnabled(editable);
		cmdMediumLink.setEnabled(editable);
		cmdRemoveLink.setEnabled(editable && txtNotes.getLinkTargetAtSelectionOrCaret() != null);
	}

	public ScaleRichTextPane getTxtNotes() {
		return txtNotes;
	}

	/**
	 * Shows the current labels of the person links in the notes (after persons were renamed,
	 * saved or deleted), without marking the notes as changed.
	 */
	public void refreshPersonLinks() {
		txtNotes.refreshDynamicLinks();
	}

	/**
	 * Applies changed settings: person links show the person's label as the current name settings
	 * (last name, birth name, first name, dates) build it.
	 */
	public void updateConfig() {
		refreshPersonLinks();
	}

	@Override
	public boolean valid() {
		// currently no check
		return true;
	}

	@Override
	public void derive() {
		// Only the link commands follow the state of the notes.
		updateLinkButtons();
	}

	// -------------------------------------------------------------------------
	// Link commands
	// -------------------------------------------------------------------------

	/** Inserts a web link, or edits the web link at the caret. */
	void editWebLink() {
		if (!txtNotes.isEditable()) {
			return;
		}
		String target = txtNotes.getLinkTargetAtSelectionOrCaret();
		boolean editing = RichNotesCodec.isWebLink(target);
		String url = editing ? target : "";
		String text = txtNotes.getLinkTextAtSelectionOrCaret();
		WebLinkDialog dialog = new WebLinkDialog(SwingUtilities.getWindowAncestor(this), url, text, editing);
		dialog.setVisible(true);
		if (dialog.isConfirmed()) {
			txtNotes.insertOrUpdateLink(dialog.getUrl(), dialog.getLinkText());
		}
		txtNotes.requestFocusInWindow();
	}

	/** Inserts a link to a person chosen in the person dialog, or changes the person link at the caret. */
	void editPersonLink() {
		if (!txtNotes.isEditable()) {
			return;
		}
		SelectPersonsDialog d = new SelectPersonsDialog(StammbaumFrame.getInstance(), personView,
				I18n.t("details.link.personTitle"), em.getPerson(), ListSelectionModel.SINGLE_SELECTION);
		d.setSelectionListener(new SelectionListener() {
			@Override
			public void doTakeOver(int[] datasetIds) {
				// The person link always shows the person's current name, so no text is passed.
				if (datasetIds.length > 0 && datasetIds[0] > 0) {
					txtNotes.insertOrUpdateLink(RichNotesCodec.buildPersonLink(datasetIds[0]), "");
				}
			}

			@Override
			public void doOk(int[] datasetIds) {
				doTakeOver(datasetIds);
				d.dispose();
			}

			@Override
			public void doCancel() {
				d.dispose();
			}
		});
		d.setVisible(true);
		txtNotes.requestFocusInWindow();
	}

	/** Inserts a link to a medium chosen in the medium dialog, or changes the medium link at the caret. */
	void editMediumLink() {
		if (!txtNotes.isEditable()) {
			return;
		}
		Person person = em.getPerson();
		SelectMediumDialog d = new SelectMediumDialog(SwingUtilities.getWindowAncestor(this),
				person != null && person.getId() > 0 ? person : null);
		Medium medium = d.getSelectedMedium();
		if (medium != null) {
			String target = RichNotesCodec.buildMediumLink(medium.getId());
			// Selected text or an existing link keeps its text; a new link shows the file name.
			boolean hasText = txtNotes.getSelectionStart() < txtNotes.getSelectionEnd()
					|| txtNotes.getLinkTargetAtSelectionOrCaret() != null;
			txtNotes.insertOrUpdateLink(target, hasText ? "" : ScaleRichTextPane.describeLinkTarget(target));
		}
		txtNotes.requestFocusInWindow();
	}

	/** Removes the link at the caret or in the selection; the text stays. */
	void removeLink() {
		if (!txtNotes.isEditable()) {
			return;
		}
		txtNotes.removeLinkAtSelectionOrCaret();
		updateLinkButtons();
		txtNotes.requestFocusInWindow();
	}

	/** Opens a link: shows a linked person, opens a linked medium or a web address. */
	private void openLink(String target) {
		Integer personId = RichNotesCodec.parsePersonLinkId(target);
		if (personId != null) {
			Person p = App.persons != null ? App.persons.getById(personId) : null;
			if (p == null) {
				showLinkError(I18n.t("details.link.personMissing", personId));
				return;
			}
			personView.setPerson(p);
			return;
		}
		Integer mediumId = RichNotesCodec.parseMediumLinkId(target);
		if (mediumId != null) {
			Medium m = App.media != null ? App.media.getById(mediumId) : null;
			String path = m != null ? m.getActualPath() : null;
			File file = (path != null && !path.isBlank()) ? new File(path) : null;
			if (file == null || !file.isFile()) {
				showLinkError(I18n.t("details.link.mediumMissing", m != null && m.getPath() != null ? m.getPath() : target));
				return;
			}
			try {
				Desktop.getDesktop().open(file);
			} catch (Exception ex) {
				ex.printStackTrace();
				showLinkError(I18n.t("details.link.openFailed", target));
			}
			return;
		}
		if (RichNotesCodec.isWebLink(target)) {
			try {
				URI uri = new URI(target.trim());
				if (target.trim().toLowerCase(Locale.ROOT).startsWith("mailto:")) {
					Desktop.getDesktop().mail(uri);
				} else {
					Desktop.getDesktop().browse(uri);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				showLinkError(I18n.t("details.link.openFailed", target));
			}
		}
	}

	private void showLinkError(String message) {
		JOptionPane.showMessageDialog(this, message, I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Modal dialog for a web link: the address (required; without a scheme https:// is assumed)
	 * and the shown text (empty: the address, or the text already selected or linked).
	 */
	static class WebLinkDialog extends ScaleDialog {

		private static final long serialVersionUID = 1L;

		private final ScaleTextField txtUrl;
		private final ScaleTextField txtText;
		private final ScaleButton btnOk;
		private boolean confirmed = false;

		WebLinkDialog(Window owner, String url, String text, boolean editing) {
			super(owner);
			setModal(true);
			setResizable(true);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			String title = I18n.t(editing ? "details.link.webEditTitle" : "details.link.webInsertTitle");
			setTitle(title);

			ScalePanel root = new ScalePanel(ScaleMode.SCALE);
			root.setLayout(new BorderLayout(0, 0));
			setContentPane(root);

			txtUrl = new ScaleTextField();
			txtUrl.setText(url != null ? url : "");
			txtText = new ScaleTextField();
			txtText.setText(text != null ? text : "");

			ScalePanel cardWrap = new ScalePanel(ScaleMode.SCALE);
			cardWrap.setLayout(new BorderLayout());
			cardWrap.setBorder(BorderFactory.createEmptyBorder(12, 12, 10, 12));
			UiKit.CardPanel card = new UiKit.CardPanel(title);
			card.setSubtleSurface(true);
			card.addRow(I18n.t("details.link.url"), txtUrl, true);
			card.addRow(I18n.t("details.link.text"), txtText, true);
			cardWrap.add(BorderLayout.CENTER, card);
			root.add(BorderLayout.CENTER, cardWrap);

			UiKit.DialogFooter footer = new UiKit.DialogFooter();
			footer.addCancelButton(I18n.t("common.cancel"), e -> dispose());
			btnOk = footer.addPrimaryButton(I18n.t("common.ok"), e -> {
				if (isValidUrl(txtUrl.getText())) {
					confirmed = true;
					dispose();
				}
			});
			root.add(BorderLayout.SOUTH, footer);

			// OK is enabled only while the address is usable.
			txtUrl.getDocument().addDocumentListener(new WebLinkDocumentListener(this, this::syncOk));
			syncOk();

			getRootPane().setDefaultButton(btnOk);
			getRootPane().registerKeyboardAction(e -> dispose(),
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			HelpLinkHandler.registerWindow(this, "#details");

			root.scale(1.0);
			pack();
			setSize(Math.max(460, getWidth() + 16), getHeight());
			validate();
			setLocationRelativeTo(owner);
			App.applyWindowAppearance(this);
		}

		private void syncOk() {
			btnOk.setEnabled(isValidUrl(txtUrl.getText()));
		}

		/** True for an address that, completed by {@link RichNotesCodec#normalizeWebUrl}, is a URI. */
		static boolean isValidUrl(String raw) {
			String url = RichNotesCodec.normalizeWebUrl(raw);
			if (url == null || url.chars().anyMatch(Character::isWhitespace)) {
				return false;
			}
			try {
				URI uri = new URI(url);
				if (url.toLowerCase(Locale.ROOT).startsWith("mailto:")) {
					return uri.getSchemeSpecificPart() != null && !uri.getSchemeSpecificPart().isBlank();
				}
				return uri.getHost() != null && !uri.getHost().isBlank();
			} catch (Exception ex) {
				return false;
			}
		}

		boolean isConfirmed() {
			return confirmed;
		}

		/** The address with its scheme (https:// added when missing). */
		String getUrl() {
			return RichNotesCodec.normalizeWebUrl(txtUrl.getText());
		}

		/** The text to show; empty keeps the selected or linked text, or shows the address. */
		String getLinkText() {
			return txtText.getText().trim();
		}
	}

}
