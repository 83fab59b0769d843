/*
 * Shows a person's events in a resizing table and connects its popup menu to event dialogs. Each
 * popup action creates a new SubDatasetDialogEditManager bound to the main frame, the person view,
 * this panel and the view's current person. Edit, new and duplicate open a DatasetDialog with an
 * EventsEditPanel, while delete calls doDelete on the manager without any dialog. The mode is
 * chosen only by the arguments: null plus a row index to edit, null plus -1 for a new event, and a
 * configured clone plus -1 to duplicate.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.DatasetDialog;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.DefaultPopupHandler;
import de.soldetia.code.stammbaum.ui.pm.SubDatasetDialogEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.I18n;

import javax.swing.JTable;

public class EventsTablePanel extends TablePanel<Event> {
  private static final long serialVersionUID = 1L;

  public EventsTablePanel(final PersonView personView) {
    super(ScaleMode.RESIZE, new EventsTableModel());

    installPopupMenu(new DefaultPopupHandler() {
      @Override
      protected JTable getTable() {
        // The outer class name is required, because inside the anonymous handler a bare getTable()
        // would resolve to this same method.
        return EventsTablePanel.this.getTable();
      }

      @Override
      public void select(int index) {
        // The clicked row index is passed with no dataset, which makes the manager edit an
        // existing row.
        SubDatasetDialogEditManager<Event> em = new SubDatasetDialogEditManager<Event>(StammbaumFrame.getInstance(),
            personView, DatasetType.Event, EventsTablePanel.this, personView.getPerson(), null, index);
        EventsEditPanel editPanel = new EventsEditPanel(em);
        new DatasetDialog<Event>(em, editPanel, I18n.t("subpanel.events.title"));
      }

      @Override
      public void doNew() {
        SubDatasetDialogEditManager<Event> em = new SubDatasetDialogEditManager<Event>(StammbaumFrame.getInstance(),
            personView, DatasetType.Event, EventsTablePanel.this, personView.getPerson(), null, -1);
        EventsEditPanel editPanel = new EventsEditPanel(em);
        new DatasetDialog<Event>(em, editPanel, I18n.t("subpanel.events.title"));
      }

      @Override
      public void duplicate(int datasetId) {
        int row = tableModel.getRowById(datasetId);
        // If no row has this id, the duplicate action stops without showing a dialog.
        if (row < 0)
          return;
        // configNewDataset gives the clone the next free id and the current person's id, so saving
        // it adds a second event instead of changing the original.
        Event dataset = tableModel.getDatasetAt(row).clone();
        tableModel.configNewDataset(dataset);
        SubDatasetDialogEditManager<Event> em = new SubDatasetDialogEditManager<Event>(StammbaumFrame.getInstance(),
            personView, DatasetType.Event, EventsTablePanel.this, personView.getPerson(), dataset, -1);
        EventsEditPanel editPanel = new EventsEditPanel(em);
        new DatasetDialog<Event>(em, editPanel, I18n.t("subpanel.events.title"));
      }

      @Override
      public void delete(int[] datasetIds) {
        // The dataset of the first selected id seeds the manager, and doDelete receives every
        // selected id.
        int row = getTableModel().getRowById(datasetIds[0]);
        Event dataset = getTableModel().getDatasetAt(row);
        SubDatasetDialogEditManager<Event> em = new SubDatasetDialogEditManager<Event>(StammbaumFrame.getInstance(),
            personView, DatasetType.Event, EventsTablePanel.this, personView.getPerson(), dataset, -1);
        em.doDelete(datasetIds);
      }
    });
  }
}
