package de.soldetia.code.stammbaum.ui.pm;

import java.awt.Component;

public interface EditDialogs
{
	boolean confirmDelete(Component parent, String title, String message);

	SaveDecision confirmSaveBeforeChange(Component parent, String title);

	boolean confirmDiscardChanges(Component parent, String message);

	void showError(Component parent, String title, String message);

	/**
	 * CANCEL aborts the pending change; DISCARD continues without saving.
	 */
	enum SaveDecision
	{
		SAVE,
		DISCARD,
		CANCEL
	}
}
