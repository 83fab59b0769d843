/*
 * Base PopupListener that answers every has* and can* query with a fixed boolean, leaves every
 * action method empty, and supplies select, new and delete labels from I18n. Only select, new,
 * duplicate and delete report true from both their has* and can* queries, with new and duplicate
 * also reporting a dialog; move, rename, categories, media category, person, file, compare and
 * take-over report false from has*. Subclasses override only what they need; the other methods
 * keep these defaults.
 */
package de.soldetia.code.stammbaum.ui.comp.listener;

import de.soldetia.code.stammbaum.util.I18n;

public abstract class PopupAdapter implements PopupListener {

  @Override
  public boolean hasSelectPerson() {
    return false;
  }

  @Override
  public void selectPerson(int row) {
  }

  @Override
  public boolean hasSelectFile() {
    return false;
  }

  @Override
  public boolean canSelectFile() {
    return false;
  }

  @Override
  public void selectFile() {
  }

  @Override
  public boolean hasMove() {
    return false;
  }

  @Override
  public boolean canUp(int[] rows) {
    return false;
  }

  @Override
  public void up(int[] rows) {
  }

  @Override
  public boolean canDown(int[] rows) {
    return false;
  }

  @Override
  public void down(int[] rows) {
  }

  @Override
  public boolean hasRename() {
    return false;
  }

  @Override
  public boolean canRename(int row) {
    return false;
  }

  @Override
  public void rename(int row) {
  }

  @Override
  public boolean hasCategories() {
    return false;
  }

  @Override
  public boolean canCategories() {
    return false;
  }

  @Override
  public void showCategories() {
  }

  @Override
  public boolean hasCreateMediaCategory() {
    return false;
  }

  @Override
  public boolean canCreateMediaCategory() {
    return false;
  }

  @Override
  public void createMediaCategory(int row) {
  }

  /**
   * Select is on by default, unlike the other row-level features above.
   */
  @Override
  public boolean hasSelect() {
    return true;
  }

  @Override
  public String getSelectLabel() {
    return I18n.t("popup.show");
  }

  @Override
  public boolean hasSelectDialog() {
    return false;
  }

  /**
   * True for any row; DefaultPopupHandler narrows this to a single selected row.
   */
  @Override
  public boolean canSelect(int row) {
    return true;
  }

  @Override
  public void select(int row) {
  }

  @Override
  public boolean hasCompare() {
    return false;
  }

  /**
   * Compare stays off twice over, because hasCompare is also false.
   */
  @Override
  public boolean canCompare(int[] datasetIds) {
    return false;
  }

  @Override
  public void compare(int[] datasetIds) {
  }

  @Override
  public boolean hasNew() {
    return true;
  }

  @Override
  public String getNewLabel() {
    return I18n.t("common.new");
  }

  @Override
  public boolean canNew() {
    return true;
  }

  @Override
  public boolean hasNewDialog() {
    return true;
  }

  @Override
  public void doNew() {
  }

  @Override
  public boolean hasDuplicate() {
    return true;
  }

  @Override
  public boolean canDuplicate() {
    return true;
  }

  @Override
  public boolean hasDuplicateDialog() {
    return true;
  }

  @Override
  public void duplicate(int datasetId) {
  }

  @Override
  public boolean hasDelete() {
    return true;
  }

  @Override
  public String getDeleteLabel() {
    return I18n.t("common.delete");
  }

  /**
   * True for any input, including null or an empty array, so any checks on the ids are left to
   * subclasses.
   */
  @Override
  public boolean canDelete(int[] datasetIds) {
    return true;
  }

  @Override
  public void delete(int[] datasetIds) {
  }

  @Override
  public boolean hasTakeOver() {
    return false;
  }

  /**
   * True while hasTakeOver is false, so overriding hasTakeOver alone is enough to turn take-over
   * on.
   */
  @Override
  public boolean canTakeOver() {
    return true;
  }

  @Override
  public void takeOver(int[] datasetIds) {
  }

  /**
   * Returning false here is the default for a popup that adds no custom items.
   */
  @Override
  public boolean initCustomItems() {
    return false;
  }

  @Override
  public void prepareCustomItems() {
  }
}
