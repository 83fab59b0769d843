/*
 * Static helpers that turn a table panel's selection into dataset ids. Selected view indices are
 * converted to model indices through the table, and the dataset at that model row supplies the id.
 * A missing panel, table or model gives an empty array or -1.
 */
package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public interface TableManager {

	static int[] getSelectedIds(TablePanel<?> tablePanel) {
		if (tablePanel == null) {
			return new int[0];
		}
		JTable table = tablePanel.getTable();
		AdvancedTableModel<?> tableModel = tablePanel.getTableModel();
		if (table == null || tableModel == null) {
			return new int[0];
		}
		ListSelectionModel selectionModel = table.getSelectionModel();
		int[] selectedRows = selectionModel.getSelectedIndices();
		int[] datasetIds = new int[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++) {
			// Conversion is needed because selection indices refer to the sorted view, not to
			// model rows.
			int modelIndex = table.convertRowIndexToModel(selectedRows[i]);
			Dataset<?> dataset = tableModel.getDatasetAt(modelIndex);
			datasetIds[i] = dataset.getId();
		}
		return datasetIds;
	}

	static int getSelectedId(TablePanel<?> tablePanel) {
		if (tablePanel == null) {
			return -1;
		}
		JTable table = tablePanel.getTable();
		AdvancedTableModel<?> tableModel = tablePanel.getTableModel();
		if (table == null || tableModel == null) {
			return -1;
		}
		// JTable returns the lowest selected view index, so with several rows selected this gives
		// the topmost visible one.
		int row = table.getSelectedRow();
		if (row < 0) {
			return -1;
		}
		int modelRow = table.convertRowIndexToModel(row);
		// Out-of-range model rows give -1 and are not passed to getDatasetAt.
		if (modelRow < 0 || modelRow >= tableModel.getRowCount()) {
			return -1;
		}
		return tableModel.getDatasetAt(modelRow).getId();
	}
}
