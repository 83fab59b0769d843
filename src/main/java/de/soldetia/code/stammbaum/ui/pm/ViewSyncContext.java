package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.ui.PersonView;

/**
 * Lets edit managers tell the main frame about edits so that related person views stay in step.
 */
public interface ViewSyncContext {
	boolean isFrameReady();
	boolean isSubjectActive(Object subject);
	boolean isCompareViewActive(PersonView personView);
	PersonView getPeerPersonView(PersonView personView);
	PersonView getSiblingPersonView(PersonView personView);
	void onPersonFieldEdited(PersonDialogEditManager editManager);
	/**
	 * When treeDirty is true, the view's tree is marked for a redraw as well; the edit manager
	 * passes true after saving or deleting.
	 */
	void notifyPersonPresentationUpdated(PersonView personView, boolean treeDirty);
}
