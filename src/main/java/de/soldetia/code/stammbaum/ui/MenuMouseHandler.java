/*
 * A wrapper that takes the place of a menu item's first mouse listener. A popup trigger runs the
 * subclass's doContextAction instead of activating the item. Other non-left-button events are
 * swallowed, and left-button events go to the wrapped listener. Enter and exit events are
 * forwarded unfiltered.
 */
package de.soldetia.code.stammbaum.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.function.Function;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public abstract class MenuMouseHandler implements MouseListener {

	private MouseListener basicMouseListener;

	public MenuMouseHandler(MouseListener basicMouseListener) {
		this.basicMouseListener = basicMouseListener;
	}

	/**
	 * Only the first registered listener is wrapped and removed; any others stay attached. If
	 * there is none, the factory receives null and the wrapper forwards nothing.
	 */
	public static void install(JMenuItem mi, Function<MouseListener, MenuMouseHandler> factory) {
		MouseListener[] listeners = mi.getMouseListeners();
		MouseListener ml = listeners.length > 0 ? listeners[0] : null;
		if (ml != null) {
			mi.removeMouseListener(ml);
		}
		mi.addMouseListener(factory.apply(ml));
	}

	public abstract void doContextAction(MouseEvent event);

	/**
	 * Returns true when the event was consumed: either it is a popup trigger, after running the
	 * context action, or it comes from any non-left button. Press, release and click all pass
	 * through this check, since platforms raise the popup trigger on different ones.
	 */
	private boolean handlePopup(MouseEvent event) {
		if (event.isPopupTrigger()) {
			event.consume();
			doContextAction(event);
			return true;
		} else if (!SwingUtilities.isLeftMouseButton(event)) {
			event.consume();
			return true;
		}
		return false;
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		if (handlePopup(event)) return;
		if (basicMouseListener != null) basicMouseListener.mouseClicked(event);
	}

	@Override
	public void mousePressed(MouseEvent event) {
		if (handlePopup(event)) return;
		if (basicMouseListener != null) basicMouseListener.mousePressed(event);
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		if (handlePopup(event)) return;
		if (basicMouseListener != null) basicMouseListener.mouseReleased(event);
	}

	@Override
	public void mouseEntered(MouseEvent event) {
		if (basicMouseListener != null) basicMouseListener.mouseEntered(event);
	}

	@Override
	public void mouseExited(MouseEvent event) {
		if (basicMouseListener != null) basicMouseListener.mouseExited(event);
	}

}
