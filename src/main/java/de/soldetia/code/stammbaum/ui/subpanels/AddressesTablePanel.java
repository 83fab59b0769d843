/*
 * Shows a person's addresses in a table and connects the popup menu actions to edit dialogs. Each
 * action builds a SubDatasetDialogEditManager for the person of the PersonView and this panel,
 * then either opens a DatasetDialog with a fresh AddressesEditPanel or runs a delete. The
 * manager's dataset argument and row index select the mode: an existing row to edit, -1 with no
 * dataset for a new address, or -1 with a prepared copy for a duplicate.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.model.Address;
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

public class AddressesTablePanel extends TablePanel<Address> {

	private static final long serialVersionUID = 1L;

	public AddressesTablePanel(final PersonView personView) {
		super(ScaleMode.RESIZE, new AddressesTableModel());
		installPopupMenu(new DefaultPopupHandler() {

			@Override
			protected JTable getTable() {
				return AddressesTablePanel.this.getTable();
			}

			// Edits the address at the given table row. The dataset argument is null and the row
			// index tells the manager which address to load.
			@Override
			public void select(final int row) {
				final SubDatasetDialogEditManager<Address> em = new SubDatasetDialogEditManager<Address>(StammbaumFrame.getInstance(), personView, DatasetType.Address, AddressesTablePanel.this, personView.getPerson(),
						null, row);
				final AddressesEditPanel editPanel = new AddressesEditPanel(em);
				new DatasetDialog<Address>(em, editPanel, I18n.t("subpanel.addresses.title"));
			}

			// A row of -1 with no dataset makes the manager start a new address.
			@Override
			public void doNew() {
				final SubDatasetDialogEditManager<Address> em = new SubDatasetDialogEditManager<Address>(StammbaumFrame.getInstance(), personView, DatasetType.Address, AddressesTablePanel.this, personView.getPerson(),
						null, -1);
				final AddressesEditPanel editPanel = new AddressesEditPanel(em);
				new DatasetDialog<Address>(em, editPanel, I18n.t("subpanel.addresses.title"));
			}

			// Does nothing when the id is not in the table. Otherwise the clone gets a fresh id
			// and the current person through configNewDataset and opens as a new entry (row -1),
			// prefilled with the copied values.
			@Override
			public void duplicate(final int datasetId) {
				final int row = AddressesTablePanel.this.tableModel.getRowById(datasetId);
				if (row < 0) {
					return;
				}
				final Address dataset = AddressesTablePanel.this.tableModel.getDatasetAt(row).clone();
				AddressesTablePanel.this.tableModel.configNewDataset(dataset);
				final SubDatasetDialogEditManager<Address> em = new SubDatasetDialogEditManager<Address>(StammbaumFrame.getInstance(), personView, DatasetType.Address, AddressesTablePanel.this, personView.getPerson(),
						dataset, -1);
				final AddressesEditPanel editPanel = new AddressesEditPanel(em);
				new DatasetDialog<Address>(em, editPanel, I18n.t("subpanel.addresses.title"));
			}

			// Only the first id is looked up to give the manager a dataset. doDelete then receives
			// every selected id.
			@Override
			public void delete(final int[] datasetIds) {
				final int row = AddressesTablePanel.this.getTableModel().getRowById(datasetIds[0]);
				final Address dataset = AddressesTablePanel.this.getTableModel().getDatasetAt(row);

				final SubDatasetDialogEditManager<Address> em = new SubDatasetDialogEditManager<Address>(StammbaumFrame.getInstance(), personView, DatasetType.Address, AddressesTablePanel.this, personView.getPerson(),
						dataset, -1);
				em.doDelete(datasetIds);
			}
		});
	}
}
