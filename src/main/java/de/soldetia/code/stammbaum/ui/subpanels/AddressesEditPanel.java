/*
 * Builds the edit form for one address of a person and binds each input to a column of
 * AddressesTableModel through the DialogEditManager passed in. The constructor lays out a card
 * with category, a from/to date pair, street, zip code and city on one shared row, country and
 * notes. It then registers every input with the edit manager under its column index. The manager
 * moves values between the inputs and the dataset by those indices. valid() checks the inputs the
 * form depends on before the dataset may be accepted.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.ui.CategoryComboBoxModel;
import de.soldetia.code.stammbaum.ui.comp.AutoCompleteSuggestions;
import de.soldetia.code.stammbaum.ui.comp.AutoCompleteSupport;
import de.soldetia.code.stammbaum.ui.comp.PersonEditPanel;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.DialogEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextArea;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class AddressesEditPanel extends PersonEditPanel<Address> {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept as fields rather than locals because valid() must reach them after the constructor has
	 * finished.
	 */
	private ScaleTextField txtDateOfBegin;
	private ScaleTextField txtDateOfEnd;
	private ScaleTextField txtCity;

	public AddressesEditPanel(final DialogEditManager<Address> editManager) {
		super(ScaleMode.SCALE, false, editManager);

		final ScaleTextField txtId = new ScaleTextField();
		final UiKit.CardPanel card = initSubpanelCard(I18n.t("subpanel.addresses.title"), txtId);

		// The combo lists the entries of App.addressCategories. Its value is bound to
		// CATEGORY_IDX, so the table model stores only the chosen category's id.
		final ScaleComboBox<Category> cboCategory = new ScaleComboBox<>(new CategoryComboBoxModel(App.addressCategories));
		final java.awt.Dimension catPref = cboCategory.getPreferredSize();
		// Widens the preferred size by 12 px but keeps at least 160 x 26. A natural width of 130
		// gives 160, and 200 gives 212.
		cboCategory.setPreferredSize(new java.awt.Dimension(Math.max(160, catPref.width + 12), Math.max(26, catPref.height)));
		card.addRow(I18n.t("subpanel.categoryLabel"), cboCategory, false);

		// Both dates come from createDateField, so valid() can check each with checkDate and then
		// compare the pair with checkDateOrder.
		txtDateOfBegin = createDateField();
		txtDateOfEnd = createDateField();
		card.addRow(I18n.t("subpanel.fromLabel"), createDateRangeRow(txtDateOfBegin, I18n.t("subpanel.toLabel"), txtDateOfEnd), true);

		final ScaleTextField txtStreet = createFormField(260);
		// Suggestions for each field come from the collector method passed here, for example
		// streets for the street field.
		AutoCompleteSupport.install(txtStreet, AutoCompleteSuggestions::collectStreets);
		card.addRow(I18n.t("subpanel.streetLabel"), txtStreet, true);

		final ScaleTextField txtZipCode = createFormField(76);
		AutoCompleteSupport.install(txtZipCode, AutoCompleteSuggestions::collectZipCodes);
		txtCity = createFormField(195);
		AutoCompleteSupport.install(txtCity, AutoCompleteSuggestions::collectPlaces);
		// Puts zip code, city label and city field side by side on one card row, so the card shows
		// only the zip label in front of the whole row.
		final ScalePanel zipCityRow = new ScalePanel(ScaleMode.SCALE);
		zipCityRow.setOpaque(false);
		zipCityRow.setLayout(new GridBagLayout());
		final GridBagConstraints zc = new GridBagConstraints();
		zc.gridy = 0;
		zc.anchor = GridBagConstraints.WEST;
		zc.gridx = 0;
		zc.insets = new Insets(0, 0, 0, 10);
		zipCityRow.add(txtZipCode, zc);
		final ScaleLabel lblCity = new ScaleLabel(I18n.t("subpanel.cityLabel"));
		// Pinning the label's minimum to its preferred size keeps GridBagLayout from squeezing the
		// label when the row is narrow.
		lblCity.setMinimumSize(lblCity.getPreferredSize());
		zc.gridx = 1;
		zc.insets = new Insets(0, 0, 0, 6);
		zipCityRow.add(lblCity, zc);
		zc.gridx = 2;
		// weightx and fill are set only now, after the zip field and label were added with the
		// same constraints object. So only the city field takes the spare width.
		zc.weightx = 1.0;
		zc.fill = GridBagConstraints.HORIZONTAL;
		zc.insets = new Insets(0, 0, 0, 0);
		zipCityRow.add(txtCity, zc);
		card.addRow(I18n.t("subpanel.zipLabel"), zipCityRow, true);

		final ScaleTextField txtCountry = createFormField(260);
		AutoCompleteSupport.install(txtCountry, AutoCompleteSuggestions::collectCountries);
		card.addRow(I18n.t("subpanel.countryLabel"), txtCountry, true);

		final ScaleTextArea txtNotes = new ScaleTextArea();
		card.addGrowRow(I18n.t("subpanel.notesLabel"), createNotesScrollPane(txtNotes, 320, 80));

		// The ID is registered read-only, so the edit manager shows it but never writes it back.
		// Each index must match the case that AddressesTableModel.setValueAtInternal handles for
		// that column.
		editManager.addReadonlyField(txtId, AddressesTableModel.ID_IDX);
		editManager.addField(cboCategory, AddressesTableModel.CATEGORY_IDX);
		editManager.addField(txtDateOfBegin, AddressesTableModel.DATE_OF_BEGIN_IDX);
		editManager.addField(txtDateOfEnd, AddressesTableModel.DATE_OF_END_IDX);
		editManager.addField(txtStreet, AddressesTableModel.STREET_IDX);
		editManager.addField(txtCity, AddressesTableModel.CITY_IDX);
		editManager.addField(txtZipCode, AddressesTableModel.ZIP_CODE_IDX);
		editManager.addField(txtCountry, AddressesTableModel.COUNTRY_IDX);
		editManager.addField(txtNotes, AddressesTableModel.NOTES_IDX);
		// Called once, after every component exists, so the whole form is laid out at scale 1.0.
		scale(1.0);
	}

	/**
	 * Runs the checks in order and returns false at the first one that fails: begin date, end
	 * date, begin not after end, then a non-empty city. Street, zip, country and notes may stay
	 * empty.
	 */
	@Override
	public boolean valid() {
		if (!checkDate(txtDateOfBegin)) {
			return false;
		}
		if (!checkDate(txtDateOfEnd)) {
			return false;
		}
		if (!checkDateOrder(txtDateOfBegin, txtDateOfEnd)) {
			return false;
		}
		if (!checkNotEmpty(txtCity)) {
			return false;
		}
		return true;
	}
}
