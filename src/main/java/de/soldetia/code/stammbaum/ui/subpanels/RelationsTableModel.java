/*
 * Swing table model listing the relations that involve the current person, as seen from that
 * person. Rows come from the global App.relations store, filtered and indexed by person, and adds
 * and removals go through the same store. Since the current person can be either side of a
 * relation, the other-person columns and their setter pick whichever side is not the current
 * person. A static "Standard" view is built once at class load, reading the person column width
 * from App.config.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class RelationsTableModel extends AdvancedTableModel<Relation> {

   private static final long serialVersionUID = 1L;

   /**
    * Column indices start at 1 after the base class's ID_IDX; RelationsEditPanel binds its fields
    * with these same numbers, so renumbering must change both.
    */
   public static final int CATEGORY_ID_IDX = 1;

   public static final int CATEGORY_POSITION_IDX = 2;

   public static final int CATEGORY_IDX = 3;

   public static final int OTHER_PERSON_ID_IDX = 4;

   public static final int OTHER_PERSON_IDX = 5;

   public static final int DATE_OF_BEGIN_IDX = 6;

   public static final int PLACE_OF_BEGIN_IDX = 7;

   public static final int DATE_OF_END_IDX = 8;

   public static final int PLACE_OF_END_IDX = 9;

   public static final int NOTES_IDX = 10;

   public static final int COL_COUNT = 11;

   /**
    * Declared above the static block so it exists when the block fills it.
    */
   private static final List<View> DEFAULT_VIEWS = new ArrayList<View>();

   static {
      // Runs at class load and reads App.config through the width table, so the configuration must
      // be loaded before this class is first used.
      View view = new View("Standard");
      view.addColumn(createColumn(CATEGORY_IDX));
      view.addColumn(createColumn(DATE_OF_BEGIN_IDX));
      view.addColumn(createColumn(OTHER_PERSON_ID_IDX));
      view.addColumn(createColumn(OTHER_PERSON_IDX));
      view.addColumnSort(new ColumnSort(CATEGORY_POSITION_IDX, 0));
      view.addColumnSort(new ColumnSort(DATE_OF_BEGIN_IDX, 0));
      DEFAULT_VIEWS.add(view);
   }

   @Override
   public DatasetType getDatasetType() {
      return DatasetType.Relation;
   }

   @Override
   public String getColumnName(int col) {
      switch (col) {
         case ID_IDX:
            return I18n.t("col.short.id");
         case CATEGORY_ID_IDX:
            return I18n.t("col.short.catId");
         case CATEGORY_POSITION_IDX:
            return I18n.t("col.short.catPos");
         case CATEGORY_IDX:
            return I18n.t("col.category");
         case OTHER_PERSON_ID_IDX:
            return I18n.t("col.short.personId");
         case OTHER_PERSON_IDX:
            return I18n.t("col.person");
         case DATE_OF_BEGIN_IDX:
            return I18n.t("col.from");
         case PLACE_OF_BEGIN_IDX:
            return I18n.t("col.fromPlace");
         case DATE_OF_END_IDX:
            return I18n.t("col.to");
         case PLACE_OF_END_IDX:
            return I18n.t("col.toPlace");
         case NOTES_IDX:
            return I18n.t("col.notes");
      }
      return null;
   }

   @Override
   public Class<?> getColumnClass(int col) {
      switch (col) {
         case ID_IDX:
         case CATEGORY_ID_IDX:
         case CATEGORY_POSITION_IDX:
         case OTHER_PERSON_ID_IDX:
            return Integer.class;
         case CATEGORY_IDX:
            return Category.class;
         case OTHER_PERSON_IDX:
            return Person.class;
         default:
            return String.class;
      }
   }

   @Override
   public int getRowCount() {
      // Row numbers are positions within the store's per-person subset, so getRowCount,
      // getDatasetAt and removeDatasetAtInternal must pass the same person.
      return App.relations.getSize(getPerson());
   }

   @Override
   public int getColumnCount() {
      return COL_COUNT;
   }

   @Override
   public Relation getDatasetAt(int row) {
      return App.relations.get(getPerson(), row);
   }

   @Override
   public Object getValueAt(int row, int col) {
      Relation relation = getDatasetAt(row);
      return getValueAt(relation, col);
   }

   @Override
   public Object getValueAt(Relation relation, int col) {
      switch (col) {
         case ID_IDX:
            return relation.getId();
         case CATEGORY_ID_IDX:
            return relation.getCategoryId();
         case CATEGORY_POSITION_IDX:
            return relation.getCategory().getPosition();
         case CATEGORY_IDX:
            return relation.getCategory();
         case OTHER_PERSON_ID_IDX:
            // The side is chosen by reference equality with getPerson(); for a relation between
            // persons 7 and 12 viewed from 12, person1 is not the current object, so 7 is shown.
            return relation.getPerson1() == getPerson() ? relation.getPerson2Id() : relation.getPerson1Id();
         case OTHER_PERSON_IDX:
            return relation.getPerson1() == getPerson() ? relation.getPerson2() : relation.getPerson1();
         case DATE_OF_BEGIN_IDX:
            return relation.getDateOfBegin();
         case PLACE_OF_BEGIN_IDX:
            return relation.getPlaceOfBegin();
         case DATE_OF_END_IDX:
            return relation.getDateOfEnd();
         case PLACE_OF_END_IDX:
            return relation.getPlaceOfEnd();
         case NOTES_IDX:
            return relation.getNotes();
      }
      // Unknown indices return null here, while setValueAtInternal throws for them.
      return null;
   }

   @Override
   public void setValueAtInternal(Object value, Relation relation, int col) {
      switch (col) {
         case CATEGORY_IDX:
            relation.setCategoryId(((Category) value).getId());
            break;
         case OTHER_PERSON_ID_IDX:
            // Throws NumberFormatException for text that is not an integer.
            int otherPersonId = Integer.parseInt(value.toString());
            if (relation.getPerson1() == getPerson()) {
               // Only the side that is not the current person is replaced, so the current person
               // stays in the relation; resetting person1 happens when the current person is
               // person2.
               relation.resetPerson2Id(otherPersonId);
            } else {
               relation.resetPerson1Id(otherPersonId);
            }
            break;
         case DATE_OF_BEGIN_IDX:
            relation.setDateOfBegin(value.toString());
            break;
         case PLACE_OF_BEGIN_IDX:
            relation.setPlaceOfBegin(value.toString());
            break;
         case DATE_OF_END_IDX:
            relation.setDateOfEnd(value.toString());
            break;
         case PLACE_OF_END_IDX:
            relation.setPlaceOfEnd(value.toString());
            break;
         case NOTES_IDX:
            relation.setNotes(value.toString());
            break;
         default:
            // ID, category id, category position and the person object column cannot be written.
            throw new InvalidParameterException("" + col);
      }
   }

   @Override
   protected void addDatasetInternal(Relation relation) {
      App.relations.add(relation);
   }

   @Override
   public Relation createDefaultDataset() {
      return new Relation();
   }

   @Override
   public void configNewDataset(Relation relation) {
      // auto-id
      relation.setId(App.relations.getLastId() + 1);
      // default the first person to the current one if none is set yet
      if (relation.getPerson1Id() == 0) {
         // Only an unset first person (id 0) is filled in, so a relation that already names a
         // first person keeps it.
         relation.setPerson1Id(getPerson().getId());
      }
   }

   @Override
   protected Relation removeDatasetAtInternal(int row) {
      return App.relations.remove(getPerson(), row);
   }

   @Override
   public List<View> getDefaultViews() {
      // The same static list is handed to every instance.
      return DEFAULT_VIEWS;
   }

   private static Column createColumn(int col) {
      return new Column(col, getColumnDefaultWidthInternal(col));
   }

   @Override
   public int getColumnDefaultWidth(int col) {
      return getColumnDefaultWidthInternal(col);
   }

   /**
    * The person column width is read from the configuration on each call, but the default view
    * fixed its width once at class load, so a later config change only reaches
    * getColumnDefaultWidth; unlisted indices fall back to 100.
    */
   public static int getColumnDefaultWidthInternal(int col) {
      switch (col) {
         case ID_IDX:
            return 40;
         case CATEGORY_ID_IDX:
            return 40;
         case CATEGORY_POSITION_IDX:
            return 40;
         case CATEGORY_IDX:
            return 80;
         case OTHER_PERSON_ID_IDX:
            return 40;
         case OTHER_PERSON_IDX:
            return App.config.getGeneral().getPersonWidth();
         case DATE_OF_BEGIN_IDX:
            return 80;
         case PLACE_OF_BEGIN_IDX:
            return 100;
         case DATE_OF_END_IDX:
            return 80;
         case PLACE_OF_END_IDX:
            return 100;
         case NOTES_IDX:
            return 100;
      }
      return 100;
   }

}
