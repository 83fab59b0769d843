/*
 * Serves as the Swing table model base for dataset tables, keeping a CellBuffer of edits,
 * additions and removals next to the subclass's own storage. The final methods setValueAt,
 * addDataset and removeDatasetAt run in a fixed order: subclass storage change, buffer update,
 * table event, then an optional after-hook. Switching the person or calling reset calls setBuffer
 * on the buffer, changed reports whether the buffer holds anything, and setSynchronized clears it.
 * Column and field indexes map one to one unless a subclass overrides the mapping.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Persons;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.DatasetIndexes;
import de.soldetia.code.stammbaum.util.DistinctFilter;

import java.time.LocalDate;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public abstract class AdvancedTableModel<T extends Dataset<T>> extends AbstractTableModel implements DatasetIndexes {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts as Persons.DUMMY instead of null, so getPerson has a value before any person is set.
	 */
	private Person person = Persons.DUMMY;
	private CellBuffer<T> buffer = new CellBuffer<>(this);

	protected AdvancedTableModel() {
	}

	public abstract DatasetType getDatasetType();

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		// The check is by identity, so setting the same instance again skips the buffer reset and
		// the data-changed event, while an equal but different instance does not.
		if (this.person == person) {
			return;
		}

		buffer.setBuffer();
		setPersonInternal(person);
		fireTableDataChanged();
	}

	protected void setPersonInternal(Person person) {
		this.person = person;
	}

	public void setCurrentDate(LocalDate currentDate) {
	}

	public DistinctFilter<T> getDistinctFilter() {
		return null;
	}

	public void setDistinctFilter(DistinctFilter<T> distinctFilter) {
	}

	public boolean isAggregateColumn(int col) {
		return false;
	}

	public CellBuffer<T> getBuffer() {
		return buffer;
	}

	public void reset() {
		buffer.setBuffer();
		afterReset();
	}

	protected void afterReset() {
	}

	public boolean changed() {
		return !buffer.isEmpty();
	}

	public List<T> getModifiedDatasets() {
		return buffer.getModifiedDatasets();
	}

	public List<T> getNewDatasets() {
		return buffer.getNewDatasets();
	}

	public void setSynchronized() {
		buffer.clear();
	}

	public int getPositionIndex() {
		return -1;
	}

	public int columnToFieldIndex(int col) {
		return col;
	}

	public int fieldToColumnIndex(int fieldIndex) {
		return fieldIndex;
	}

	/**
	 * Scans model rows, not sorted view rows, returning the first row with a matching id or -1;
	 * cost grows with the row count.
	 */
	public final int getRowById(int id) {
		for (int row = 0; row < getRowCount(); row++) {
			if (getDatasetAt(row).getId() == id) {
				return row;
			}
		}
		return -1;
	}

	public boolean isParentDependent(int col) {
		return false;
	}

	public abstract T getDatasetAt(int row);

	public abstract Object getValueAt(T dataset, int col);

	public final void setValueAt(Object value, int row, int col) {
		T entity = getDatasetAt(row);

		// The buffer records the value under the dataset's id and the raw column index before the
		// subclass applies it to the dataset.
		buffer.setValue(entity.getId(), col, value);
		setValueAtInternal(value, entity, col);
		fireTableRowsUpdated(row, row);
		afterSetValueAt(value, entity, row, col);
	}

	protected void afterSetValueAt(Object value, T dataset, int row, int col) {
	}

	public abstract void setValueAtInternal(Object value, T dataset, int col);

	public final int addDataset(T dataset) {
		addDatasetInternal(dataset);
		buffer.addDataset(dataset);
		// The new row is taken as the last one, which holds only while addDatasetInternal appends;
		// with 3 rows before the add, the insert event covers row 3.
		int row = getRowCount() - 1;
		fireTableRowsInserted(row, row);
		afterAddDataset(dataset, row);
		return row;
	}

	protected void afterAddDataset(T dataset, int row) {
	}

	protected abstract void addDatasetInternal(T dataset);

	public abstract T createDefaultDataset();

	public abstract void configNewDataset(T dataset);

	public final T createNewDataset() {
		T dataset = createDefaultDataset();
		configNewDataset(dataset);
		return dataset;
	}

	public final T removeDatasetAt(int row) {
		// The dataset is taken from storage before the event, and the delete event uses the row
		// index it had at removal.
		T dataset = removeDatasetAtInternal(row);
		buffer.removeDataset(dataset);
		fireTableRowsDeleted(row, row);
		afterRemoveDataset(dataset);
		return dataset;
	}

	protected abstract T removeDatasetAtInternal(int row);

	protected void afterRemoveDataset(T dataset) {
	}

	public abstract List<View> getDefaultViews();

	public abstract int getColumnDefaultWidth(int col);

	public void fireColumnUpdate(int col) {
		// Update event over all rows for one column; with zero rows there is nothing to update
		// (an event from row 0 to -1 makes a sorted JTable convert a row that does not exist).
		if (getRowCount() == 0)
			return;
		// With 5 rows this fires one UPDATE event covering rows 0 to 4 of column col.
		fireTableChanged(new TableModelEvent(AdvancedTableModel.this, 0, getRowCount() - 1, col, TableModelEvent.UPDATE));
	}

}
