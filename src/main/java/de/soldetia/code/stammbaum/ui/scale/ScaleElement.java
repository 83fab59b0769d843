/*
 * Base contract for scalable parts: rescale by a factor, report bounds, and optionally stay out of
 * the parent's size calculation.
 */
package de.soldetia.code.stammbaum.ui.scale;

import java.awt.Rectangle;
import java.awt.Toolkit;

public interface ScaleElement
{
	public static int menuShortcut()
	{
		// Returns the platform's extended modifier mask for menu shortcuts.
		return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
	}

	public void scale(double scaleFactor);

	public Rectangle getBounds();

	/**
	 * Returning true keeps an element out of ScaleContainer's extent calculation, though it is
	 * still scaled.
	 */
	public default boolean ignoreSize()
	{
		return false;
	}
}
