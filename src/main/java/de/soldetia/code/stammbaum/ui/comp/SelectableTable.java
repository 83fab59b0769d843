package de.soldetia.code.stammbaum.ui.comp;

import javax.swing.JTable;

/**
 * A table that can join a {@link TableSelectionGroup}, where several tables act as one list for
 * row selection.
 */
public interface SelectableTable {

	/**
	 * The table whose row selection the group joins with that of its other tables.
	 */
	JTable getTable();

	/**
	 * Called by {@link TableSelectionGroup#addTablePanel} when the table joins the group.
	 */
	void setTableSelectionGroup(TableSelectionGroup tableSelectionGroup);

	/**
	 * The dataset ids of the rows selected in this table only, not in the rest of the group.
	 */
	int[] getOwnSelectedIds();
}
