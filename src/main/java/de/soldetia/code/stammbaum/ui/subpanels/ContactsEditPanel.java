/*
 * Builds the edit form for one contact entry of a person: a category from App.contactCategories,
 * the contact value itself and notes. Each input is registered with the DialogEditManager under
 * its ContactsTableModel column index, and the ID is shown read-only. valid() accepts the form
 * only when the contact value is filled in.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Contact;
import de.soldetia.code.stammbaum.ui.CategoryComboBoxModel;
import de.soldetia.code.stammbaum.ui.comp.PersonEditPanel;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.DialogEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextArea;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Dimension;

public class ContactsEditPanel extends PersonEditPanel<Contact> {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept as a field because valid() checks it.
	 */
	private ScaleTextField txtContactId;

	public ContactsEditPanel(final DialogEditManager<Contact> editManager) {
		super(ScaleMode.SCALE, false, editManager);

		final ScaleTextField txtId = new ScaleTextField();
		final UiKit.CardPanel card = initSubpanelCard(I18n.t("subpanel.contacts.title"), txtId);

		final ScaleComboBox<Category> cboCategory = new ScaleComboBox<>(new CategoryComboBoxModel(App.contactCategories));
		final java.awt.Dimension catPref = cboCategory.getPreferredSize();
		// Same sizing as the address form: natural width plus 12 px, at least 160 x 26.
		cboCategory.setPreferredSize(new java.awt.Dimension(Math.max(160, catPref.width + 12), Math.max(26, catPref.height)));
		card.addRow(I18n.t("subpanel.categoryLabel"), cboCategory, false);

		txtContactId = createFormField(260);
		card.addRow(I18n.t("subpanel.contactIdLabel"), txtContactId, true);

		final ScaleTextArea txtNotes = new ScaleTextArea();
		card.addGrowRow(I18n.t("subpanel.notesLabel"), createNotesScrollPane(txtNotes, 320, 80));

		editManager.addReadonlyField(txtId, ContactsTableModel.ID_IDX);
		editManager.addField(cboCategory, ContactsTableModel.CATEGORY_IDX);
		editManager.addField(txtContactId, ContactsTableModel.CONTACT_ID_IDX);
		editManager.addField(txtNotes, ContactsTableModel.NOTES_IDX);
		scale(1.0);
	}

	/**
	 * The contact value is the only required input, and category and notes may stay empty.
	 */
	@Override
	public boolean valid() {
		if (!checkNotEmpty(txtContactId)) {
			return false;
		}
		return true;
	}
}
