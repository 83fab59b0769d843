/*
 * Dialog form for creating or editing one relation between the current person and another person.
 * The constructor lays out a card with category, other person, begin and end date with place, and
 * notes, then registers each input with the DialogEditManager under a RelationsTableModel column
 * index, which is how values flow between the form and the relation. valid() checks the
 * other-person id and both dates, and derive() refreshes the person link from the id field.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.ui.CategoryComboBoxModel;
import de.soldetia.code.stammbaum.ui.comp.AutoCompleteSuggestions;
import de.soldetia.code.stammbaum.ui.comp.AutoCompleteSupport;
import de.soldetia.code.stammbaum.ui.comp.PersonEditPanel;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.DialogEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleHyperlink;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextArea;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

public class RelationsEditPanel extends PersonEditPanel<Relation> {

   private static final long serialVersionUID = 1L;

   /**
    * Kept so otherPersonValid can compare the entered id with the person being edited.
    */
   private DialogEditManager<Relation> em;

   private ScaleTextField txtOtherPerson;

   private ScaleHyperlink cmdOtherPerson;

   private ScaleTextField txtDateOfBegin;

   private ScaleTextField txtDateOfEnd;

   public RelationsEditPanel(DialogEditManager<Relation> editManager) {
      super(ScaleMode.SCALE, /* withScrolling */ false, editManager);
      em = editManager;

      ScaleTextField txtId = new ScaleTextField();
      UiKit.CardPanel card = initSubpanelCard(I18n.t("subpanel.relations.title"), txtId);

      ScaleComboBox<Category> cboCategory = new ScaleComboBox<Category>(new CategoryComboBoxModel(App.relationCategories));
      Dimension catPref = cboCategory.getPreferredSize();
      // The category box is at least 160 px wide and 26 px high; a preferred width of 130 becomes
      // 160, one of 170 becomes 182 with the 12 px added.
      cboCategory.setPreferredSize(new Dimension(Math.max(160, catPref.width + 12), Math.max(26, catPref.height)));
      card.addRow(I18n.t("subpanel.categoryLabel"), cboCategory, /* expand */ false);

      txtOtherPerson = new ScaleTextField();
      cmdOtherPerson = new ScaleHyperlink() {
         private static final long serialVersionUID = 1L;

         @Override
         public boolean ignoreSize() {
            return false;
         }
      };
      // Selecting a person writes the result into txtOtherPerson, the field that validation
      // parses.
      ActionListener otherPersonHandler = e ->
         choosePerson(txtOtherPerson, I18n.t("subpanel.personTitle"), null, null, false);
      card.addRow(
            I18n.t("subpanel.personLabel"),
            createPersonSelectorRow(
                  txtOtherPerson,
                  I18n.t("subpanel.choosePerson"),
                  otherPersonHandler,
                  cmdOtherPerson),
            /* expand */ true);

      txtDateOfBegin = createDateField();
      ScaleTextField txtPlaceOfBegin = createFormField(185);
      // Both place fields offer the places collected by AutoCompleteSuggestions as suggestions
      // while typing.
      AutoCompleteSupport.install(txtPlaceOfBegin, AutoCompleteSuggestions::collectPlaces);
      card.addRow(I18n.t("subpanel.fromLabel"),
            createDatePlaceRow(txtDateOfBegin, I18n.t("subpanel.inLabel"), txtPlaceOfBegin), /* expand */ true);

      txtDateOfEnd = createDateField();
      ScaleTextField txtPlaceOfEnd = createFormField(185);
      AutoCompleteSupport.install(txtPlaceOfEnd, AutoCompleteSuggestions::collectPlaces);
      card.addRow(I18n.t("subpanel.toLabel"),
            createDatePlaceRow(txtDateOfEnd, I18n.t("subpanel.inLabel"), txtPlaceOfEnd), /* expand */ true);

      ScaleTextArea txtNotes = new ScaleTextArea();
      card.addGrowRow(I18n.t("subpanel.notesLabel"), createNotesScrollPane(txtNotes, 340, 84));

      // Bindings use RelationsTableModel column indices; the id is read-only because
      // setValueAtInternal rejects ID_IDX, and only OTHER_PERSON_ID_IDX is bound, not the person
      // object column.
      editManager.addReadonlyField(txtId, RelationsTableModel.ID_IDX);
      editManager.addField(cboCategory, RelationsTableModel.CATEGORY_IDX);
      editManager.addField(txtOtherPerson, RelationsTableModel.OTHER_PERSON_ID_IDX);
      editManager.addField(txtDateOfBegin, RelationsTableModel.DATE_OF_BEGIN_IDX);
      editManager.addField(txtPlaceOfBegin, RelationsTableModel.PLACE_OF_BEGIN_IDX);
      editManager.addField(txtDateOfEnd, RelationsTableModel.DATE_OF_END_IDX);
      editManager.addField(txtPlaceOfEnd, RelationsTableModel.PLACE_OF_END_IDX);
      editManager.addField(txtNotes, RelationsTableModel.NOTES_IDX);

      // Scaling is applied once, after every component has been added.
      scale(1d);
   }

   @Override
   public boolean valid() {
   // Validations
   if (!checkNotEmpty(txtOtherPerson)) {
      return false;
   }
   if (!otherPersonValid(txtOtherPerson)) {
      return false;
   }
   if (!checkDate(txtDateOfBegin)) {
      return false;
   }
   if (!checkDate(txtDateOfEnd)) {
      return false;
   }
   if (!checkDateOrder(txtDateOfBegin, txtDateOfEnd)) {
      return false;
   }
   return true;
   }

   private boolean otherPersonValid(JTextField txtOtherPerson) {
      String errorMessage = null;
      try {
         // The text is trimmed first, so " 17 " is read as 17; text that is not an integer lands
         // in the NumberFormatException branch.
         int otherPersonId = Integer.parseInt(txtOtherPerson.getText().trim());
         // Id 0 gets the invalid-id message without a lookup.
         if (otherPersonId == 0) {
            errorMessage = I18n.t("validation.invalidId");
         } else {
            Person otherPerson;
            if ((otherPerson = App.persons.getById(otherPersonId)) == null) {
               errorMessage = I18n.t("validation.invalidId");
            } else if (em.getPerson() != null && otherPerson.getId() == em.getPerson().getId()) {
               errorMessage = I18n.t("validation.samePersonId");
            }
         }
      } catch (NumberFormatException ex) {
         errorMessage = I18n.t("validation.invalidNumber");
      }
      // Runs on every path, passing null when all checks passed.
      setErrorMessage(txtOtherPerson, errorMessage);
      if (errorMessage == null) {
         return true;
      }
      return false;
   }

   @Override
   public void derive() {
      // Refreshes the person link from whatever id is currently in the text field.
      derivePersonLink(txtOtherPerson, cmdOtherPerson);
   }

}
