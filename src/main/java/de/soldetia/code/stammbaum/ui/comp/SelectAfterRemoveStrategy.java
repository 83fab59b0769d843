package de.soldetia.code.stammbaum.ui.comp;

/** Which item a combo box selects after its selected item was removed. */
public enum SelectAfterRemoveStrategy {
	First, Next
}
