/*
 * Records pending cell edits per dataset so they can be queried and later written back into the
 * table model. For each dataset it keeps the value a column had before its first edit, and a -1
 * key marks a dataset that was added as new. The outer map is null whenever nothing is recorded,
 * and every removal path restores that, so isEmpty only tests for null. setBuffer consumes the
 * record by writing the kept values back through the model's internal setters and dropping the
 * rows of new datasets.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.model.Dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CellBuffer<T extends Dataset<T>> {
	private AdvancedTableModel<T> tableModel;
	/**
	 * Maps each dataset to a column-to-original-value map, or is null when empty; key -1 with a
	 * null value flags a new dataset.
	 */
	private Map<T, Map<Integer, Object>> buffer;
	/**
	 * Translates incoming column numbers to buffer columns; a column without an entry is used
	 * unchanged.
	 */
	private Map<Integer, Integer> colMap;

	public CellBuffer(final AdvancedTableModel<T> tableModel) {
		this.tableModel = tableModel;
		this.buffer = null;
		this.colMap = new HashMap<>();
	}

	public void clear() {
		buffer = null;
	}

	public boolean isEmpty() {
		if(buffer == null) {
			return true;
		}
		return false;
	}

	public boolean isNewDataset(final T dataset) {
		if(buffer == null) {
			return false;
		}
		final Map<Integer, Object> idBuffer = buffer.get(dataset);
		if(idBuffer != null && idBuffer.containsKey(-1)) {
			return true;
		}
		return false;
	}

	public boolean isColumnModified(final T dataset, int col) {
		col = colMap.getOrDefault(col, col);
		if(buffer == null) {
			return false;
		}
		final Map<Integer, Object> idBuffer = buffer.get(dataset);
		if(idBuffer != null && idBuffer.containsKey(col)) {
			return true;
		}
		return false;
	}

	public List<T> getModifiedDatasets() {
		final List<T> datasets = new ArrayList<>();
		if(buffer == null) {
			return datasets;
		}
		for(final T dataset : buffer.keySet()) {
			final Map<Integer, Object> idBuffer = buffer.get(dataset);
			// Datasets carrying the -1 marker go to getNewDatasets instead; the order follows the
			// HashMap and is unspecified.
			if(!idBuffer.containsKey(-1)) {
				datasets.add(dataset);
			}
		}
		return datasets;
	}

	public List<T> getNewDatasets() {
		final List<T> datasets = new ArrayList<>();
		if(buffer == null) {
			return datasets;
		}
		for(final T dataset : buffer.keySet()) {
			final Map<Integer, Object> idBuffer = buffer.get(dataset);
			if(idBuffer.containsKey(-1)) {
				datasets.add(dataset);
			}
		}
		return datasets;
	}

	public void addDataset(final T dataset) {
		if(buffer == null) {
			buffer = new HashMap<>();
		}
		// Replaces any existing entry, so column values already buffered for this dataset are
		// discarded and only the new-dataset marker remains.
		final Map<Integer, Object> idBuffer = new HashMap<>();
		buffer.put(dataset, idBuffer);
		idBuffer.put(-1, null);
	}

	public void removeDataset(final T dataset) {
		if(buffer == null) {
			return;
		}
		final Map<Integer, Object> idBuffer = buffer.get(dataset);
		if(idBuffer == null) {
			return;
		}
		buffer.remove(dataset);
		if(buffer.isEmpty()) {
			buffer = null;
		}
	}

	public void setValue(final int id, int col, final Object value) {
		if(colMap.containsKey(col)) {
			col = colMap.get(col);
		}
		// Looks up the dataset and its current cell value by id so the other overload can store
		// the value before the edit.
		final int row = tableModel.getRowById(id);
		final T dataset = tableModel.getDatasetAt(row);
		final Object oldValue = tableModel.getValueAt(row, col);
		setValue(dataset, col, oldValue, value);
	}

	public void setValue(final T dataset, final int col, final Object oldValue, final Object newValue) {
		if(Objects.equals(newValue, oldValue)) {
			return;
		}
		if(buffer == null) {
			buffer = new HashMap<>();
		}
		Map<Integer, Object> idBuffer = buffer.get(dataset);
		if(idBuffer == null) {
			idBuffer = new HashMap<>();
			buffer.put(dataset, idBuffer);
		}
		// The first edit of a column stores the old value, later edits keep that first value, and
		// an edit back to it drops the entry. Example: A to B stores {col: A}, B to C keeps A, and
		// C to A removes the column and, if nothing else is buffered, the dataset and then the
		// buffer.
		final boolean hasBuffered = idBuffer.containsKey(col);
		final Object bufferedValue = idBuffer.get(col);
		if(!hasBuffered) {
			idBuffer.put(col, oldValue);
		}
		else {
			if(Objects.equals(newValue, bufferedValue)) {
				idBuffer.remove(col);
			}
		}
		if(idBuffer.size() == 0) {
			buffer.remove(dataset);
		}
		if(buffer.size() == 0) {
			buffer = null;
		}
	}

	public void setBuffer() {
		if(buffer == null) {
			return;
		}
		final Map<T, Map<Integer, Object>> snapshot = buffer;
		// Reset the buffer before writing the snapshot back into the model.
		buffer = null;
		for(final Map.Entry<T, Map<Integer, Object>> entry : new ArrayList<>(snapshot.entrySet())) {
			final T dataset = entry.getKey();
			final Map<Integer, Object> idBuffer = entry.getValue();
			// The row is looked up for each dataset at this point, after any removals earlier in
			// the loop; datasets no longer in the model are skipped.
			final int row = tableModel.getRowById(dataset.getId());
			if(row < 0) {
				continue;
			}
			// New datasets are taken out of the model instead of having their columns written
			// back.
			if(idBuffer.containsKey(-1)) {
				tableModel.removeDatasetAtInternal(row);
				tableModel.fireTableRowsDeleted(row, row);
				continue;
			}
			for(final Map.Entry<Integer, Object> colEntry : new ArrayList<>(idBuffer.entrySet())) {
				final int col = colEntry.getKey();
				final Object value = colEntry.getValue();
				tableModel.setValueAtInternal(value, dataset, col);
				tableModel.fireTableCellUpdated(row, col);
			}
		}
	}

	public void clearColumn(final T dataset, int col) {
		if(buffer == null) {
			return;
		}
		col = colMap.getOrDefault(col, col);
		final Map<Integer, Object> idBuffer = buffer.get(dataset);
		if(idBuffer == null) {
			return;
		}
		idBuffer.remove(col);
		if(idBuffer.isEmpty()) {
			buffer.remove(dataset);
		}
		if(buffer.isEmpty()) {
			buffer = null;
		}
	}
}
