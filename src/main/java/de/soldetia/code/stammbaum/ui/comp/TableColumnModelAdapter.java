/*
 * Implements every TableColumnModelListener callback with an empty body, so an instance reacts
 * only to events its subclass overrides.
 */
package de.soldetia.code.stammbaum.ui.comp;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * Empty {@link TableColumnModelListener}: subclasses override only the events they need.
 */
public abstract class TableColumnModelAdapter implements TableColumnModelListener {

	@Override
	public void columnAdded(TableColumnModelEvent e) {
	}

	@Override
	public void columnRemoved(TableColumnModelEvent e) {
	}

	@Override
	public void columnMoved(TableColumnModelEvent e) {
	}

	/**
	 * Column width changes, including dragging a column edge, arrive here, so an override runs
	 * often during a resize.
	 */
	@Override
	public void columnMarginChanged(ChangeEvent e) {
	}

	@Override
	public void columnSelectionChanged(ListSelectionEvent e) {
	}
}
