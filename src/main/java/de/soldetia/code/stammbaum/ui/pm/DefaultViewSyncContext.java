/*
 * Singleton that answers view-synchronisation questions from the current StammbaumFrame, which
 * holds two person views. The second view counts as inactive in simple view. Peer lookups first
 * require compare view, meaning the frame is not in simple view, and then that the initiating view
 * belongs to the frame. Edits are routed either to the frame or, for views outside it, back to the
 * edit manager. Presentation updates refresh the view's icon and optionally mark its tree dirty.
 */
package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;

public enum DefaultViewSyncContext implements ViewSyncContext
{
	INSTANCE;

	@Override
	public boolean isFrameReady()
	{
		StammbaumFrame frame = StammbaumFrame.getInstance();

		if (frame != null && frame.isInitialized())
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean isSubjectActive(Object subject)
	{
		StammbaumFrame frame = StammbaumFrame.getInstance();

		if (frame != null && frame.isInitialized())
		{
			// In simple view the second person view is treated as inactive. Any other subject, the
			// first view included, is active once the frame is initialized.
			if (frame.isSimpleView() && (subject == frame.getPersonView2()))
			{
				return false;
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean isCompareViewActive(PersonView initiatingView)
	{
		if (initiatingView == null)
		{
			return false;
		}

		StammbaumFrame frame = StammbaumFrame.getInstance();

		// Unlike the other checks, frame initialization is not tested here. Only a non-null
		// initiating view and a frame that is not in simple view are required.
		if (frame != null && !frame.isSimpleView())
		{
			return true;
		}

		return false;
	}

	@Override
	public PersonView getPeerPersonView(PersonView initiatingView)
	{
		if (!isCompareViewActive(initiatingView))
		{
			return null;
		}

		return getSiblingPersonView(initiatingView);
	}

	@Override
	public PersonView getSiblingPersonView(PersonView initiatingView)
	{
		if (initiatingView == null)
		{
			return null;
		}

		StammbaumFrame frame = StammbaumFrame.getInstance();

		// A view not owned by the frame gets null, so a detached view has no sibling.
		if (frame != null && ((frame.getPersonView() == initiatingView) || (frame.getPersonView2() == initiatingView)))
		{
			return initiatingView.getOtherPersonView();
		}

		return null;
	}

	@Override
	public void onPersonFieldEdited(PersonDialogEditManager source)
	{
		StammbaumFrame frame = StammbaumFrame.getInstance();
		PersonView pv = source.getPersonView();

		// Views owned by the frame refresh through the frame's updateStates. Any other view, or a
		// null view, lets the manager refresh only itself.
		if (frame != null && pv != null && ((frame.getPersonView() == pv) || (frame.getPersonView2() == pv)))
		{
			frame.updateStates();
		}
		else
		{
			source.updateStates();
		}
	}

	@Override
	public void notifyPersonPresentationUpdated(PersonView personView, boolean treeDirty)
	{
		if ((personView == null) || (personView.getPersonPanel() == null))
		{
			return;
		}

		if (personView.getPersonPanel().getOverviewPanel() != null)
		{
			personView.getPersonPanel().getOverviewPanel().updateIcon();
		}

		// The tree is marked dirty only on request, while the overview icon is refreshed whenever
		// it exists.
		if (treeDirty)
		{
			personView.getPersonPanel().markTreeDirty();
		}
	}
}
