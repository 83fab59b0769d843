/*
 * Shows a person's contacts in a resizing table and ties its popup menu to dialogs that open,
 * create, duplicate or delete contact entries. Each popup action builds a new
 * SubDatasetDialogEditManager bound to the main frame, the person view, this panel and the view's
 * current person. It then either hands that manager to a DatasetDialog with a ContactsEditPanel
 * or, for delete, calls doDelete on it directly. The actions differ only in the dataset and index
 * they pass: null plus the row index to edit, null plus -1 for a new entry, and a prepared copy
 * plus -1 to duplicate.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.model.Contact;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.DatasetDialog;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.DefaultPopupHandler;
import de.soldetia.code.stammbaum.ui.pm.SubDatasetDialogEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.I18n;

import javax.swing.JTable;

public class ContactsTablePanel extends TablePanel<Contact> {
  private static final long serialVersionUID = 1L;

  public ContactsTablePanel(final PersonView personView) {
    super(ScaleMode.RESIZE, new ContactsTableModel());

    installPopupMenu(new DefaultPopupHandler() {
      @Override
      protected JTable getTable() {
        // Qualified with the outer class, because an unqualified getTable() inside this anonymous
        // handler would call the handler's own method again.
        return ContactsTablePanel.this.getTable();
      }

      @Override
      public void select(int index) {
        // Editing passes no dataset, only the clicked index, whereas doNew passes -1 for the
        // index.
        SubDatasetDialogEditManager<Contact> em = new SubDatasetDialogEditManager<Contact>(StammbaumFrame.getInstance(),
            personView, DatasetType.Contact, ContactsTablePanel.this, personView.getPerson(), null, index);
        ContactsEditPanel editPanel = new ContactsEditPanel(em);
        new DatasetDialog<Contact>(em, editPanel, I18n.t("subpanel.contacts.title"));
      }

      @Override
      public void doNew() {
        SubDatasetDialogEditManager<Contact> em = new SubDatasetDialogEditManager<Contact>(StammbaumFrame.getInstance(),
            personView, DatasetType.Contact, ContactsTablePanel.this, personView.getPerson(), null, -1);
        ContactsEditPanel editPanel = new ContactsEditPanel(em);
        new DatasetDialog<Contact>(em, editPanel, I18n.t("subpanel.contacts.title"));
      }

      @Override
      public void duplicate(int datasetId) {
        // An unknown id gives a negative row, and the action then does nothing instead of opening
        // a dialog.
        int row = tableModel.getRowById(datasetId);
        if (row < 0)
          return;
        // The clone is passed through configNewDataset, and then handed over with index -1, so the
        // dialog works on a new entry rather than on the row it was copied from.
        Contact dataset = tableModel.getDatasetAt(row).clone();
        tableModel.configNewDataset(dataset);
        SubDatasetDialogEditManager<Contact> em = new SubDatasetDialogEditManager<Contact>(StammbaumFrame.getInstance(),
            personView, DatasetType.Contact, ContactsTablePanel.this, personView.getPerson(), dataset, -1);
        ContactsEditPanel editPanel = new ContactsEditPanel(em);
        new DatasetDialog<Contact>(em, editPanel, I18n.t("subpanel.contacts.title"));
      }

      @Override
      public void delete(int[] datasetIds) {
        // Only the first selected id is used to pick the dataset handed to the manager, while the
        // whole id array goes to doDelete.
        int row = getTableModel().getRowById(datasetIds[0]);
        Contact dataset = getTableModel().getDatasetAt(row);
        SubDatasetDialogEditManager<Contact> em = new SubDatasetDialogEditManager<Contact>(StammbaumFrame.getInstance(),
            personView, DatasetType.Contact, ContactsTablePanel.this, personView.getPerson(), dataset, -1);
        em.doDelete(datasetIds);
      }
    });
  }
}
