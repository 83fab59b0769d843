/*
 * Builds the dialog form for one event of a person: a read-only id, a category picker, a date, a
 * label and a location with autocomplete, and notes. Each control is bound to an EventsTableModel
 * column index through the edit manager, which moves values between the controls and the dataset.
 * valid() rejects the form only when the date field fails checkDate.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Event;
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

public class EventsEditPanel extends PersonEditPanel<Event> {
  private static final long serialVersionUID = 1L;

  /**
   * Kept as a field because valid() needs the date control after construction, whereas the other
   * controls are reached only through the edit manager.
   */
  private ScaleTextField txtDate;

  public EventsEditPanel(DialogEditManager<Event> editManager) {
    super(ScaleMode.SCALE, false, editManager);

    ScaleTextField txtId = new ScaleTextField();

    final UiKit.CardPanel card = initSubpanelCard(I18n.t("subpanel.events.title"), txtId);

    ScaleComboBox<Category> cboCategory = new ScaleComboBox<Category>(
        new CategoryComboBoxModel(App.eventCategories));
    Dimension catPref = cboCategory.getPreferredSize();
    // The box is at least 160 by 26, or its natural width plus 12 if that is larger; a preferred
    // width of 170 becomes 182, and one of 100 becomes 160.
    cboCategory.setPreferredSize(new Dimension(Math.max(160, catPref.width + 12),
        Math.max(26, catPref.height)));
    card.addRow(I18n.t("subpanel.categoryLabel"), cboCategory, false);

    txtDate = createDateField();
    card.addRow(I18n.t("subpanel.dateLabel"), txtDate, false);

    ScaleTextField txtLabel = createFormField(260);
    // Suggestions for the label come from collectEventLabels, and the location field gets place
    // names the same way.
    AutoCompleteSupport.install(txtLabel, AutoCompleteSuggestions::collectEventLabels);
    card.addRow(I18n.t("subpanel.labelLabel"), txtLabel, true);

    ScaleTextField txtLocation = createFormField(260);
    AutoCompleteSupport.install(txtLocation, AutoCompleteSuggestions::collectPlaces);
    card.addRow(I18n.t("subpanel.locationLabel"), txtLocation, true);

    ScaleTextArea txtNotes = new ScaleTextArea();
    card.addGrowRow(I18n.t("subpanel.notesLabel"), createNotesScrollPane(txtNotes, 320, 80));

    // column 0 is the dataset id
    editManager.addReadonlyField(txtId, EventsTableModel.ID_IDX);
    // Indices must match the EventsTableModel constants, since the manager reads and writes values
    // by column. The category id and position columns stay unbound because the model derives them
    // from the category.
    editManager.addField(cboCategory, EventsTableModel.CATEGORY_IDX);
    editManager.addField(txtDate, EventsTableModel.DATE_IDX);
    editManager.addField(txtLabel, EventsTableModel.LABEL_IDX);
    editManager.addField(txtLocation, EventsTableModel.LOCATION_IDX);
    editManager.addField(txtNotes, EventsTableModel.NOTES_IDX);

    scale(1.0);
  }

  @Override
  public boolean valid() {
    if (!checkDate(txtDate))
      return false;
    return true;
  }
}
