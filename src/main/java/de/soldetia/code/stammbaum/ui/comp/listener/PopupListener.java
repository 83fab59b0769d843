/*
 * Contract between a popup menu and the component that owns it, grouped per feature: a has* query,
 * usually a can* query, and the action itself. Some features add a label getter or a *Dialog flag.
 * The row-based methods take table rows, while compare, delete and takeOver take arrays of dataset
 * ids, and initCustomItems and prepareCustomItems form a separate hook pair.
 */
package de.soldetia.code.stammbaum.ui.comp.listener;

public interface PopupListener {
  boolean hasSelectPerson();

  void selectPerson(int row);

  boolean hasSelectFile();

  boolean canSelectFile();

  void selectFile();

  boolean hasMove();

  boolean canUp(int[] rows);

  void up(int[] rows);

  boolean canDown(int[] rows);

  void down(int[] rows);

  boolean hasRename();

  boolean canRename(int row);

  void rename(int row);

  boolean hasCategories();

  boolean canCategories();

  void showCategories();

  boolean hasCreateMediaCategory();

  boolean canCreateMediaCategory();

  void createMediaCategory(int row);

  boolean hasSelect();

  String getSelectLabel();

  boolean hasSelectDialog();

  boolean canSelect(int row);

  void select(int row);

  boolean hasCompare();

  boolean canCompare(int[] datasetIds);

  void compare(int[] datasetIds);

  boolean hasNew();

  String getNewLabel();

  boolean canNew();

  boolean hasNewDialog();

  void doNew();

  boolean hasDuplicate();

  boolean canDuplicate();

  boolean hasDuplicateDialog();

  /**
   * Takes one id, unlike the id arrays passed to compare, delete and takeOver.
   */
  void duplicate(int datasetId);

  boolean hasDelete();

  String getDeleteLabel();

  boolean canDelete(int[] datasetIds);

  void delete(int[] datasetIds);

  boolean hasTakeOver();

  boolean canTakeOver();

  void takeOver(int[] datasetIds);

  boolean initCustomItems();

  void prepareCustomItems();
}
