package de.soldetia.code.stammbaum.ui.comp;

import javax.swing.JTable;

/** Listener fuer Popup Menu auf einem JTable mit PopupAdapter Default Selektoren */
public class DefaultPopupHandler extends PopupAdapter
{
	private JTable             table;

	public DefaultPopupHandler(JTable table)
	{
		this.table = table;
	}

	/**
	 * Selecting and duplicating are only offered when exactly one row is selected.
	 */
	private boolean hasOneSelection()
	{
		return table.getSelectedRowCount() == 1;
	}

	// Callbacks

	@Override
	public boolean canSelect(int row)
	{
		return hasOneSelection();
	}

	@Override
	public boolean canDuplicate()
	{
		return hasOneSelection();
	}
}
