/*
 * Drives editing of one person's datasets of a single type shown in a table panel, enabling or
 * disabling save, reset, new, duplicate, delete, up and down, and carrying those actions out
 * against the table model and the persistence layer. Edits stay in the AdvancedTableModel until
 * save writes them. Listeners on selection, model and cell editor all lead to updateStates, so
 * button states follow every change. Save and delete notify the view sync context with treeDirty
 * true; reset, new and duplicate pass false.
 */
package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.comp.AbstractPanel;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.PanelAction;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

public class TableEditManager<T extends Dataset<T>> extends PersonEditManager implements TableManager {

	private final PersonView personView;
	private final DatasetType datasetType;
	private final JTable table;
	final TablePanel<T> tablePanel;
	private final AdvancedTableModel<T> tableModel;
	private final ActionListener upHandler;
	private final ActionListener downHandler;
	/**
	 * True only while doDelete runs performDelete; delete skips its own write-access check while
	 * it is set, since doDelete has already made that check.
	 */
	private boolean deleteAuthorized = false;

	public TableEditManager(Window parent, PersonView personView, DatasetType datasetType, TablePanel<T> tablePanel) {
		// Uses the shared default persistence, Swing dialogs and view sync context.
		this(parent, personView, datasetType, tablePanel, DefaultDatasetPersistence.INSTANCE, SwingEditDialogs.INSTANCE, DefaultViewSyncContext.INSTANCE);
	}

	public TableEditManager(Window parent, PersonView personView, DatasetType datasetType, TablePanel<T> tablePanel, DatasetPersistence persistence, EditDialogs dialogs,
			ViewSyncContext viewSyncContext) {
		super(parent, persistence, dialogs, viewSyncContext);
		this.personView = personView;
		this.datasetType = Objects.requireNonNull(datasetType, "datasetType");
		this.tablePanel = Objects.requireNonNull(tablePanel, "tablePanel");
		this.table = tablePanel.getTable();
		this.tableModel = tablePanel.getTableModel();
		this.upHandler = e -> up(this.tablePanel.getSelectedModelRows());
		// Down takes the selection in reverse order. Taking two adjacent selected rows top first
		// would make the second swap undo the first (see down).
		this.downHandler = e -> down(this.tablePanel.getSelectedModelRowsReverse());
		table.getSelectionModel().addListSelectionListener(e -> updateStates());
		tableModel.addTableModelListener(e -> {
			// A first row of -1 marks a header or structure event, which is ignored here.
			if (e == null || e.getFirstRow() == -1) {
				return;
			}
			// This listener runs before the table and its sorter have processed the event, so
			// updating states is deferred until they have.
			SwingUtilities.invokeLater(this::updateStates);
		});
		// Starting or stopping a cell editor changes isEditing, which blocks almost every action.
		table.addPropertyChangeListener("tableCellEditor", evt -> updateStates());
		// Registers the up and down handlers on the panel; the following updateStates sets the
		// initial button states.
		addPanel(tablePanel);
		updateStates();
	}

	@Override
	public Person getPerson() {
		// With no view there is no owner, and isOwnerPersisted then counts the owner as persisted.
		return personView != null ? personView.getPerson() : null;
	}
	@Override
	public PersonView getPersonView() {
		return personView;
	}

	@Override
	public int[] getSelectedIds() {
		return TableManager.getSelectedIds(tablePanel);
	}

	@Override
	public int getSelectedId() {
		return TableManager.getSelectedId(tablePanel);
	}

	public boolean isEmpty() {
		if (tableModel.getRowCount() == 0) {
			return true;
		}
		return false;
	}

	public boolean hasSelection() {
		if (table.getSelectedRowCount() > 0) {
			return true;
		}
		return false;
	}

	public boolean hasOneSelection() {
		if (table.getSelectedRowCount() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * True when there is no owner or the owner's id is persisted. canNew uses this so that an
	 * empty table for an unsaved person cannot get rows.
	 */
	private boolean isOwnerPersisted() {
		Person owner = getPerson();
		if (owner != null && !getPersistence().isPersonPersisted(owner.getId())) {
			return false;
		}
		return true;
	}

	@Override
	public void addPanel(AbstractPanel panel) {
		// The superclass is called even for null; only non-null panels get the up and down
		// handlers.
		super.addPanel(panel);
		if (panel == null) {
			return;
		}
		panel.addActionHandler(PanelAction.UP, upHandler);
		panel.addActionHandler(PanelAction.DOWN, downHandler);
	}

	public void updateDataset() {
		tableModel.reset();
		updateStates();
	}

	@Override
	public boolean canSave() {
		// Save and reset need a connection, no open cell editor and a model that reports changes.
		if (getPersistence().isConnected() && !table.isEditing() && changed()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canReset() {
		if (getPersistence().isConnected() && !table.isEditing() && changed()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canNew() {
		// Example: an empty table for a person not yet persisted gives false. As soon as the table
		// has rows, the owner check no longer matters.
		if (getPersistence().isConnected() && !table.isEditing() && (!isEmpty() || isOwnerPersisted())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canDuplicate() {
		// Duplicate needs exactly one selected row; delete accepts any selection.
		if (getPersistence().isConnected() && !isEmpty() && !table.isEditing() && hasOneSelection()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canDelete() {
		if (getPersistence().isConnected() && !isEmpty() && !table.isEditing() && hasSelection()) {
			return true;
		}
		return false;
	}

	public boolean canUp() {
		if (getPersistence().isConnected() && !isEmpty() && !table.isEditing() && canUp(tablePanel.getSelectedModelRows())) {
			return true;
		}
		return false;
	}

	public boolean canDown() {
		if (getPersistence().isConnected() && !isEmpty() && !table.isEditing() && canDown(tablePanel.getSelectedModelRows())) {
			return true;
		}
		return false;
	}

	@Override
	public void updateStates() {
		// Edit buttons are set through the superclass; up and down are set here, because only this
		// class knows positions.
		applyEditButtonStates();
		setPanelActionEnabled(PanelAction.UP, canUp());
		setPanelActionEnabled(PanelAction.DOWN, canDown());
	}

	@Override
	public boolean changed() {
		return tableModel.changed();
	}

	@Override
	public void save() {
		// canSave is checked again, because save can be called directly and not only from an
		// enabled button.
		if (!canSave() || !getPersistence().hasWriteAccess()) {
			return;
		}
		int newCount = tableModel.getNewDatasets().size();
		// Insert access is checked for the whole count of new rows before any write, so a refusal
		// writes nothing.
		if (newCount > 0 && !getPersistence().hasInsertAccess(datasetType, newCount)) {
			return;
		}
		try {
			for (T dataset : tableModel.getModifiedDatasets()) {
				getPersistence().update(datasetType, dataset);
			}
			for (T dataset : tableModel.getNewDatasets()) {
				getPersistence().insert(datasetType, dataset);
			}
			// Not reached when a write throws, so the model still reports changes. Rows written
			// before the failure are not rolled back here.
			tableModel.setSynchronized();
			updateStates();
			getViewSyncContext().notifyPersonPresentationUpdated(personView, true);
		} catch (SQLException ex) {
			ex.printStackTrace();
			getDialogs().showError(getParent(), I18n.t("error.dbUpdate"), I18n.t("dialog.error"));
		}
	}

	@Override
	public void reset() {
		if (!canReset()) {
			return;
		}
		updateDataset();
		getViewSyncContext().notifyPersonPresentationUpdated(personView, false);
	}

	@Override
	public boolean doNew() {
		if (!canNew()) {
			return false;
		}
		T dataset = tableModel.createNewDataset();
		tableModel.addDataset(dataset);
		updateStates();
		getViewSyncContext().notifyPersonPresentationUpdated(personView, false);
		return true;
	}

	/**
	 * The label is ignored; every new row comes from createNewDataset.
	 */
	public boolean doNew(String label) {
		return doNew();
	}

	public int getDatasetId(Dataset<T> dataset) {
		return dataset.getId();
	}

	public String getDatasetString(Dataset<T> dataset) {
		return dataset.toString();
	}

	@Override
	public boolean askDelete(int[] datasetIds) {
		// The lookup yields null for ids that are not in the model.
		return confirmDatasetDeletion(getParent(), datasetIds, id -> {
			int row = tableModel.getRowById(id);
			return row >= 0 ? tableModel.getDatasetAt(row) : null;
		}, this::getDatasetId, this::getDatasetString);
	}

	@Override
	public boolean doDelete(int[] datasetIds) {
		if (datasetIds == null || datasetIds.length == 0 || !canDelete()) {
			return false;
		}
		if (!getPersistence().hasWriteAccess()) {
			return false;
		}
		if (!askDelete(datasetIds)) {
			return false;
		}
		// The previous value is restored in finally, so an exception or a nested call cannot leave
		// the flag set.
		boolean prev = deleteAuthorized;
		deleteAuthorized = true;
		try {
			return performDelete(datasetIds);
		} finally {
			deleteAuthorized = prev;
		}
	}

	@Override
	public void delete(int... datasetIds) {
		if (!deleteAuthorized && !getPersistence().hasWriteAccess()) {
			return;
		}
		// Taken before any removal, while the table still shows the selection that the next row is
		// measured against.
		int nextDatasetId = getNextDatasetId();
		try {
			for (int id : datasetIds) {
				// The row is looked up before the persistent delete. Ids not in the model are
				// still deleted in persistence. If one delete throws, the earlier ones stay
				// deleted and removed.
				int row = tableModel.getRowById(id);
				getPersistence().delete(datasetType, id);
				if (row >= 0) {
					tableModel.removeDatasetAt(row);
				}
			}
			updateStates();
			// Looked up after the removals, because model indices shift. Selection is deferred
			// until the table has processed the removal events.
			int nextModelIndex = tableModel.getRowById(nextDatasetId);
			if (nextModelIndex >= 0) {
				SwingUtilities.invokeLater(() -> tablePanel.selectRow(nextModelIndex));
			}
			getViewSyncContext().notifyPersonPresentationUpdated(personView, true);
		} catch (SQLException ex) {
			ex.printStackTrace();
			getDialogs().showError(getParent(), I18n.t("pm.deleteDataError"), I18n.t("dialog.error"));
		}
	}

	// Id of an unselected row next to the selection, to be selected after deleting; -1 if none
	private int getNextDatasetId() {
		int nextViewIndex = -1;
		boolean selectionFound = false;
		// With a sorter, the count of visible view rows is used, so the scan works on rows as
		// shown.
		int viewRowCount = table.getRowSorter() != null ? table.getRowSorter().getViewRowCount() : table.getRowCount();
		// Scans bottom to top. Example: five rows with 2 and 3 selected; row 4 is unselected and
		// recorded, row 3 is selected and a row is already recorded, so row 4 is chosen. With 3
		// and 4 selected, the scan passes both and then stops at row 2. With every row selected,
		// the result is -1.
		for (int viewIndex = viewRowCount - 1; viewIndex >= 0; viewIndex--) {
			if (!table.isRowSelected(viewIndex)) {
				nextViewIndex = viewIndex;
				if (selectionFound) {
					break;
				}
			} else {
				selectionFound = true;
				if (nextViewIndex > -1) {
					break;
				}
			}
		}
		if (nextViewIndex > -1) {
			int nextModelIndex = table.convertRowIndexToModel(nextViewIndex);
			T dataset = tableModel.getDatasetAt(nextModelIndex);
			return dataset.getId();
		}
		return -1;
	}

	@Override
	public void doDuplicate(int datasetId) {
		if (!canDuplicate()) {
			return;
		}
		int row = tableModel.getRowById(datasetId);
		if (row < 0) {
			return;
		}
		// The clone gets new-dataset settings, so it is added as an unsaved row and not as a
		// second copy of the original.
		T dataset = tableModel.getDatasetAt(row).clone();
		tableModel.configNewDataset(dataset);
		tableModel.addDataset(dataset);
		getViewSyncContext().notifyPersonPresentationUpdated(personView, false);
		updateStates();
	}

	/**
	 * Positions start at 1, so a row at position 1 is already at the top; a model without a
	 * position column never moves.
	 */
	public boolean canUp(int[] modelRows) {
		int posIdx = tableModel.getPositionIndex();
		if (posIdx < 0 || table.isEditing() || !hasSelection() || modelRows == null || modelRows.length == 0) {
			return false;
		}
		for (int row : modelRows) {
			if (row < 0 || row >= tableModel.getRowCount()) {
				return false;
			}
			// The cast assumes the position column holds Integer values.
			int position = (int) tableModel.getValueAt(row, posIdx);
			if (position <= 1) {
				return false;
			}
		}
		return true;
	}

	public void up(int[] modelRows) {
		int posIdx = tableModel.getPositionIndex();
		if (posIdx < 0 || !canUp(modelRows)) {
			return;
		}
		// Each selected row swaps positions with the row one place above. Example: selected rows
		// at 3 and 4, taken top first: 3 swaps with 2, then 4 swaps with the row now at 3, ending
		// at 2 and 3.
		for (int row : modelRows) {
			int pos = (int) tableModel.getValueAt(row, posIdx);
			for (int refRow = 0; refRow < tableModel.getRowCount(); refRow++) {
				int refPos = (int) tableModel.getValueAt(refRow, posIdx);
				if (refPos == pos - 1) {
					tableModel.setValueAt(pos, refRow, posIdx);
					tableModel.setValueAt(pos - 1, row, posIdx);
					break;
				}
			}
		}
		// One UPDATE event covers all rows in the position column. Its first row is 0, so the
		// model listener runs the deferred updateStates.
		tableModel.fireTableChanged(new TableModelEvent(tableModel, 0, tableModel.getRowCount() - 1, posIdx, TableModelEvent.UPDATE));
	}

	public boolean canDown(int[] modelRows) {
		int posIdx = tableModel.getPositionIndex();
		if (posIdx < 0 || table.isEditing() || !hasSelection() || modelRows == null || modelRows.length == 0) {
			return false;
		}
		for (int row : modelRows) {
			if (row < 0 || row >= tableModel.getRowCount()) {
				return false;
			}
			int position = (int) tableModel.getValueAt(row, posIdx);
			// Positions are taken to run from 1 to the row count. Example: with four rows, the row
			// at 4 cannot move down.
			if (position < 1 || position >= tableModel.getRowCount()) {
				return false;
			}
		}
		return true;
	}

	public void down(int[] modelRows) {
		int posIdx = tableModel.getPositionIndex();
		if (posIdx < 0 || !canDown(modelRows)) {
			return;
		}
		// Each selected row swaps with the row one place below. Taken top first, selected rows at
		// 2 and 3 would swap with each other twice and stay put; bottom first, 3 goes to 4 and
		// then 2 goes to 3.
		for (int row : modelRows) {
			int pos = (int) tableModel.getValueAt(row, posIdx);
			for (int refRow = 0; refRow < tableModel.getRowCount(); refRow++) {
				int refPos = (int) tableModel.getValueAt(refRow, posIdx);
				if (refPos == pos + 1) {
					tableModel.setValueAt(pos, refRow, posIdx);
					tableModel.setValueAt(pos + 1, row, posIdx);
					break;
				}
			}
		}
		tableModel.fireTableChanged(new TableModelEvent(tableModel, 0, tableModel.getRowCount() - 1, posIdx, TableModelEvent.UPDATE));
	}
}
