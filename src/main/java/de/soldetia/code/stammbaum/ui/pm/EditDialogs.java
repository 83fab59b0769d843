/*
 * Declares the user prompts that edit managers raise for deletion, unsaved changes and errors. The
 * save prompt answers save, discard or cancel.
 */
package de.soldetia.code.stammbaum.ui.pm;

import java.awt.Component;

public interface EditDialogs
{
	boolean confirmDelete(Component parent, String message, String title);

	SaveDecision confirmSaveBeforeChange(Component parent, String description);

	boolean confirmDiscardChanges(Component parent, String description);

	void showError(Component parent, String message, String title);

	enum SaveDecision
	{
		SAVE,
		DISCARD,
		CANCEL
	}
}
