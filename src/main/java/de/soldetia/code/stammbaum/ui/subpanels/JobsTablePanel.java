/*
 * Builds the table panel for a person's jobs and hooks a popup menu whose actions all go through a
 * SubDatasetDialogEditManager. Edit, new and duplicate each build an edit manager, wrap it in a
 * JobsEditPanel and construct a DatasetDialog with the jobs title; delete skips the dialog and
 * calls the manager's doDelete.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.DatasetDialog;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.DefaultPopupHandler;
import de.soldetia.code.stammbaum.ui.pm.SubDatasetDialogEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.I18n;

import javax.swing.JTable;

public class JobsTablePanel extends TablePanel<Job> {

   private static final long serialVersionUID = 1L;

   /**
    * The PersonView supplies both the person the edit managers work on and the view they are bound
    * to.
    */
   public JobsTablePanel(final PersonView personView) {
      super(ScaleMode.RESIZE, new JobsTableModel());
      installPopupMenu(new DefaultPopupHandler() {
         @Override
         protected JTable getTable() {
            return JobsTablePanel.this.getTable();
         }
         @Override
         public void select(int index) {
            // An existing row is edited by passing a null dataset together with the row index.
            SubDatasetDialogEditManager<Job> em = new SubDatasetDialogEditManager<Job>(
                  StammbaumFrame.getInstance(), personView, DatasetType.Job, JobsTablePanel.this, personView.getPerson(),
                  null, index);
            final JobsEditPanel editPanel = new JobsEditPanel(em);
            new DatasetDialog<Job>(em, editPanel, I18n.t("subpanel.jobs.title"));
         }
         @Override
         public void doNew() {
            // A new job is requested with a null dataset and row -1.
            SubDatasetDialogEditManager<Job> em = new SubDatasetDialogEditManager<Job>(
                  StammbaumFrame.getInstance(), personView, DatasetType.Job, JobsTablePanel.this, personView.getPerson(),
                  null, -1);
            final JobsEditPanel editPanel = new JobsEditPanel(em);
            new DatasetDialog<Job>(em, editPanel, I18n.t("subpanel.jobs.title"));
         }
         @Override
         public void duplicate(int datasetId) {
            int row = JobsTablePanel.this.tableModel.getRowById(datasetId);
            // The id may no longer be in the table; in that case nothing is opened.
            if (row < 0) {
               return;
            }
            // The copy is given a fresh id and the current person before the dialog sees it, so
            // saving it adds a new job instead of overwriting the source; with a last id of 41 the
            // copy gets 42 whatever the source id was.
            Job dataset = JobsTablePanel.this.tableModel.getDatasetAt(row).clone();
            JobsTablePanel.this.tableModel.configNewDataset(dataset);
            SubDatasetDialogEditManager<Job> em = new SubDatasetDialogEditManager<Job>(
                  StammbaumFrame.getInstance(), personView, DatasetType.Job, JobsTablePanel.this, personView.getPerson(),
                  dataset, -1);
            final JobsEditPanel editPanel = new JobsEditPanel(em);
            new DatasetDialog<Job>(em, editPanel, I18n.t("subpanel.jobs.title"));
         }
         @Override
         public void delete(int[] datasetIds) {
            // Only the first id is used to pick the dataset handed to the manager, but doDelete
            // receives the full id array.
            int row = JobsTablePanel.this.getTableModel().getRowById(datasetIds[0]);
            Job dataset = JobsTablePanel.this.getTableModel().getDatasetAt(row);
            SubDatasetDialogEditManager<Job> em = new SubDatasetDialogEditManager<Job>(
                  StammbaumFrame.getInstance(), personView, DatasetType.Job, JobsTablePanel.this, personView.getPerson(),
                  dataset, -1);
            em.doDelete(datasetIds);
         }
      });
   }

}
