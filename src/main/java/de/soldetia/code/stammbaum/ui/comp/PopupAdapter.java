/*
 * Supplies a default answer for every PopupListener query, so a subclass overrides only the menu
 * actions it supports. By default select, new, duplicate and delete are reported as supported and
 * allowed, with the labels "Anzeigen", "Neu" and "Löschen". Person linking, file selection,
 * moving, renaming, categories, media category creation, compare and take-over are reported as
 * unsupported. Every action method does nothing, so any entry a subclass leaves enabled needs its
 * own override to have an effect.
 */
package de.soldetia.code.stammbaum.ui.comp;

/**
 * Popup-Menü mit Bearbeitungsmöglichkeiten
 */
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
	 * Selecting is offered and allowed for any row by default, but select below does nothing
	 * unless it is overridden.
	 */
	@Override
	public boolean hasSelect() {
		return true;
	}

	@Override
	public String getSelectLabel() {
		return "Anzeigen";
	}

	@Override
	public boolean hasSelectDialog() {
		return false;
	}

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

	@Override
	public boolean canCompare(int[] datasetIds) {
		return false;
	}

	@Override
	public void compare(int[] datasetIds) {

	}

	/**
	 * New is offered, allowed and marked as dialog-based by default, so a subclass that keeps it
	 * must override doNew.
	 */
	@Override
	public boolean hasNew() {
		return true;
	}

	@Override
	public String getNewLabel() {
		return "Neu";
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
		return "Löschen";
	}

	/**
	 * Any id array, including an empty one, is allowed for deletion unless a subclass narrows
	 * this.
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
	 * Take-over is allowed here but reported as unsupported by hasTakeOver, so enabling it needs
	 * only an override of hasTakeOver and takeOver.
	 */
	@Override
	public boolean canTakeOver() {
		return true;
	}

	@Override
	public void takeOver(int[] datasetIds) {

	}
}
