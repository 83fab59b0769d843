/*
 * Builds the dialog form for one job of a person: a read-only id, a category picker, a begin and
 * end date on one row, a label, an organisation and a location with autocomplete, and notes.
 * Controls are bound to JobsTableModel column indices through the edit manager. valid() runs its
 * checks in a fixed order and returns false at the first one that fails: each date must pass
 * checkDate, the pair must pass checkDateOrder, and the label and location must not be empty.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.ui.CategoryComboBoxModel;
import de.soldetia.code.stammbaum.ui.comp.AutoCompleteSuggestions;
import de.soldetia.code.stammbaum.ui.comp.AutoCompleteSupport;
import de.soldetia.code.stammbaum.ui.comp.PersonEditPanel;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.DialogEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextArea;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Dimension;

public class JobsEditPanel extends PersonEditPanel<Job> {
  private static final long serialVersionUID = 1L;

  /**
   * These four controls are fields because valid() checks them, whereas the organisation and notes
   * controls are reached only through the edit manager.
   */
  private ScaleTextField txtDateOfBegin;
  private ScaleTextField txtDateOfEnd;
  private ScaleTextField txtLabel;
  private ScaleTextField txtLocation;

  public JobsEditPanel(DialogEditManager<Job> editManager) {
    super(ScaleMode.SCALE, false, editManager);

    ScaleTextField txtId = new ScaleTextField();

    final UiKit.CardPanel card = initSubpanelCard(I18n.t("subpanel.jobs.title"), txtId);

    ScaleComboBox<Category> cboCategory = new ScaleComboBox<Category>(
        new CategoryComboBoxModel(App.jobCategories));
    Dimension catPref = cboCategory.getPreferredSize();
    // The box is at least 160 by 26, or its natural width plus 12 if that is larger; a natural
    // width of 150 stays at 160, and 200 becomes 212.
    cboCategory.setPreferredSize(new Dimension(Math.max(160, catPref.width + 12),
        Math.max(26, catPref.height)));
    card.addRow(I18n.t("subpanel.categoryLabel"), cboCategory, false);

    txtDateOfBegin = createDateField();
    txtDateOfEnd = createDateField();
    // Both dates share one row, with the end field placed after the "to" label inside the row
    // built by createDateRangeRow.
    card.addRow(I18n.t("subpanel.fromLabel"),
        createDateRangeRow(txtDateOfBegin, I18n.t("subpanel.toLabel"), txtDateOfEnd), true);

    txtLabel = createFormField(260);
    AutoCompleteSupport.install(txtLabel, AutoCompleteSuggestions::collectJobLabels);
    card.addRow(I18n.t("subpanel.labelLabel"), txtLabel, true);

    ScaleTextField txtOrganisation = createFormField(260);
    AutoCompleteSupport.install(txtOrganisation, AutoCompleteSuggestions::collectOrganisations);
    card.addRow(I18n.t("subpanel.organisationLabel"), txtOrganisation, true);

    txtLocation = createFormField(260);
    AutoCompleteSupport.install(txtLocation, AutoCompleteSuggestions::collectPlaces);
    card.addRow(I18n.t("subpanel.locationLabel"), txtLocation, true);

    ScaleTextArea txtNotes = new ScaleTextArea();
    card.addGrowRow(I18n.t("subpanel.notesLabel"), createNotesScrollPane(txtNotes, 320, 80));

    // field bindings by table model column index
    editManager.addReadonlyField(txtId, JobsTableModel.ID_IDX);
    editManager.addField(cboCategory, JobsTableModel.CATEGORY_IDX);
    // Begin and end are bound to separate model columns even though they share one row on screen.
    editManager.addField(txtDateOfBegin, JobsTableModel.DATE_OF_BEGIN_IDX);
    editManager.addField(txtDateOfEnd, JobsTableModel.DATE_OF_END_IDX);
    editManager.addField(txtLabel, JobsTableModel.LABEL_IDX);
    editManager.addField(txtOrganisation, JobsTableModel.ORGANISATION_IDX);
    editManager.addField(txtLocation, JobsTableModel.LOCATION_IDX);
    editManager.addField(txtNotes, JobsTableModel.NOTES_IDX);

    scale(1d);
  }

  @Override
  public boolean valid() {
    // Each date is checked on its own first, so checkDateOrder only ever sees two dates that
    // passed checkDate.
    if (!checkDate(txtDateOfBegin))
      return false;
    if (!checkDate(txtDateOfEnd))
      return false;
    if (!checkDateOrder(txtDateOfBegin, txtDateOfEnd))
      return false;
    // The label and location are required, while the organisation may stay empty.
    if (!checkNotEmpty(txtLabel))
      return false;
    if (!checkNotEmpty(txtLocation))
      return false;
    return true;
  }
}
