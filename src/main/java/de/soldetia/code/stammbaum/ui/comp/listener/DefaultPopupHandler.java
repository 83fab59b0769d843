/*
 * Table-backed popup handler that tightens the PopupAdapter defaults: select and duplicate are
 * allowed only while exactly one table row is selected. Subclasses supply the table through
 * getTable.
 */
package de.soldetia.code.stammbaum.ui.comp.listener;

import javax.swing.JTable;

public abstract class DefaultPopupHandler extends PopupAdapter {

  protected abstract JTable getTable();

  protected int getSelectedRowCount() {
    return getTable().getSelectedRowCount();
  }

  private boolean hasOneSelection() {
    if (getSelectedRowCount() == 1) {
      return true;
    }
    return false;
  }

  @Override
  public boolean canSelect(int row) {
    return hasOneSelection();
  }

  @Override
  public boolean canDuplicate() {
    return hasOneSelection();
  }

  @Override
  public boolean canCompare(int[] datasetIds) {
    // A null array or any length other than two gives false, so compare needs exactly two ids.
    if (datasetIds != null && datasetIds.length == 2) {
      return true;
    }
    return false;
  }
}
