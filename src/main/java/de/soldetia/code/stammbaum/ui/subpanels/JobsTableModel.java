/*
 * Swing table model that lists the jobs of the current person, one row per job, and maps column
 * indices to the job's fields. Rows are read from the person's own job list, while new jobs are
 * added to the global App.jobs store and removals go through App.jobs with the person and row. The
 * int constants are the column indices shared by the name, class, value, setter and width
 * switches. A single static "Standard" view is built once at class load from the static width
 * table and handed to every instance.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends AdvancedTableModel and fills in its dataset hooks (create, configure, add, remove) plus
 * the usual table metadata for Job rows.
 */
public class JobsTableModel extends AdvancedTableModel<Job> {

   private static final long serialVersionUID = 1L;

   /**
    * Column indices start at 1 because ID_IDX comes from the base class; COL_COUNT must stay one
    * above the highest index, since getColumnCount reports it and no switch knows a larger value.
    */
   public static final int CATEGORY_ID_IDX = 1;

   public static final int CATEGORY_POSITION_IDX = 2;

   public static final int CATEGORY_IDX = 3;

   public static final int DATE_OF_BEGIN_IDX = 4;

   public static final int DATE_OF_END_IDX = 5;

   public static final int LABEL_IDX = 6;

   public static final int ORGANISATION_IDX = 7;

   public static final int LOCATION_IDX = 8;

   public static final int NOTES_IDX = 9;

   public static final int COL_COUNT = 10;

   /**
    * Declared before the static block so the list already exists when the block runs; static
    * initialisers execute in textual order.
    */
   private static final List<View> DEFAULT_VIEWS = new ArrayList<View>();

   static {
      // Built in a static block, so createColumn has to use the static width table and cannot call
      // instance methods.
      View view = new View("Standard");
      view.addColumn(createColumn(CATEGORY_IDX));
      view.addColumn(createColumn(DATE_OF_BEGIN_IDX));
      view.addColumn(createColumn(ORGANISATION_IDX));
      view.addColumn(createColumn(LABEL_IDX));
      // Rows sort first by the category's position and then by begin date; the position column is
      // used for sorting even though the view does not show it.
      view.addColumnSort(new ColumnSort(CATEGORY_POSITION_IDX, 0));
      view.addColumnSort(new ColumnSort(DATE_OF_BEGIN_IDX, 0));
      DEFAULT_VIEWS.add(view);
   }

   @Override
   public DatasetType getDatasetType() {
      return DatasetType.Job;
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
         case DATE_OF_BEGIN_IDX:
            return I18n.t("col.from");
         case DATE_OF_END_IDX:
            return I18n.t("col.to");
         case LABEL_IDX:
            return I18n.t("col.label");
         case ORGANISATION_IDX:
            return I18n.t("col.organisation");
         case LOCATION_IDX:
            return I18n.t("col.location");
         case NOTES_IDX:
            return I18n.t("col.notes");
      }
      // Unknown indices get a null header instead of an exception, unlike getValueAt.
      return null;
   }

   @Override
   public Class<?> getColumnClass(int col) {
      switch (col) {
         case ID_IDX:
         case CATEGORY_ID_IDX:
         case CATEGORY_POSITION_IDX:
            return Integer.class;
         case CATEGORY_IDX:
            return Category.class;
         default:
            return String.class;
      }
   }

   @Override
   public int getRowCount() {
      // The row count and getDatasetAt both read the person's job list, so row numbers are
      // positions in that list; getPerson() must be set before the table asks for rows.
      return getPerson().getJobs().size();
   }

   @Override
   public int getColumnCount() {
      return COL_COUNT;
   }

   @Override
   public Job getDatasetAt(int row) {
      return getPerson().getJobs().get(row);
   }

   @Override
   public Object getValueAt(int row, int col) {
      Job job = getDatasetAt(row);
      return getValueAt(job, col);
   }

   @Override
   public Object getValueAt(Job job, int col) {
      switch (col) {
         case ID_IDX:
            return job.getId();
         case CATEGORY_ID_IDX:
            return job.getCategoryId();
         case CATEGORY_POSITION_IDX:
            return job.getCategory().getPosition();
         case CATEGORY_IDX:
            return job.getCategory();
         case DATE_OF_BEGIN_IDX:
            return job.getDateOfBegin();
         case DATE_OF_END_IDX:
            return job.getDateOfEnd();
         case LABEL_IDX:
            return job.getLabel();
         case ORGANISATION_IDX:
            return job.getOrganisation();
         case LOCATION_IDX:
            return job.getLocation();
         case NOTES_IDX:
            return job.getNotes();
      }
      // Any index outside the switch is reported with the index as the message.
      throw new InvalidParameterException("" + col);
   }

   @Override
   public void setValueAtInternal(Object value, Job job, int col) {
      // Only the user-editable columns are handled; value.toString() is called directly, so a null
      // value throws NullPointerException.
      switch (col) {
         case CATEGORY_IDX:
            // Only the category id is stored; getValueAt later returns job.getCategory() for this
            // column and its position for CATEGORY_POSITION_IDX.
            job.setCategoryId(((Category) value).getId());
            break;
         case DATE_OF_BEGIN_IDX:
            job.setDateOfBegin(value.toString());
            break;
         case DATE_OF_END_IDX:
            job.setDateOfEnd(value.toString());
            break;
         case LABEL_IDX:
            job.setLabel(value.toString());
            break;
         case ORGANISATION_IDX:
            job.setOrganisation(value.toString());
            break;
         case LOCATION_IDX:
            job.setLocation(value.toString());
            break;
         case NOTES_IDX:
            job.setNotes(value.toString());
            break;
         default:
            // ID, category id and category position are derived or fixed, so writing to them
            // throws.
            throw new InvalidParameterException("" + col);
      }
   }

   @Override
   protected void addDatasetInternal(Job job) {
      // New jobs go into the global store rather than the person's list that getRowCount reads.
      App.jobs.add(job);
   }

   @Override
   public Job createDefaultDataset() {
      return new Job();
   }

   @Override
   public void configNewDataset(Job job) {
      // New ids continue from the store's highest id, e.g. a last id of 41 gives 42, and the job
      // is tied to the person this model is showing.
      job.setId(App.jobs.getLastId() + 1);
      job.setPersonId(getPerson().getId());
   }

   @Override
   protected Job removeDatasetAtInternal(int row) {
      return App.jobs.remove(getPerson(), row);
   }

   @Override
   public List<View> getDefaultViews() {
      // Every instance returns the same static list, so a change made to it through one model
      // shows up in all of them.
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
    * Static so the class-load view setup can use it; an index not listed falls back to 100, the
    * same as location and notes.
    */
   static int getColumnDefaultWidthInternal(int col) {
      switch (col) {
         case ID_IDX:
            return 40;
         case CATEGORY_ID_IDX:
            return 40;
         case CATEGORY_POSITION_IDX:
            return 40;
         case CATEGORY_IDX:
            return 80;
         case DATE_OF_BEGIN_IDX:
            return 80;
         case DATE_OF_END_IDX:
            return 80;
         case LABEL_IDX:
            return 120;
         case ORGANISATION_IDX:
            return 120;
         case LOCATION_IDX:
            return 100;
         case NOTES_IDX:
            return 100;
      }
      return 100;
   }

}
