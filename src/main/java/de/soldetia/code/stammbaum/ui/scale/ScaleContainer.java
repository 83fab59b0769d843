/*
 * Scales every direct child of a container that is a ScaleElement, letting each child recurse into
 * its own children. It returns the largest right and bottom edge among the children that count for
 * size, which callers use as the container's content extent.
 */
package de.soldetia.code.stammbaum.ui.scale;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;

public interface ScaleContainer extends ScaleElement
{
	public static Point scale2(ScaleContainer scaleContainer, double scaleFactor)
	{
		Container c = (Container) scaleContainer;
		return ScaleContainer.scale(c, scaleFactor);
	}

	/**
	 * Children that are not ScaleElements are neither scaled nor counted. An empty container
	 * yields (0, 0); children at (0,0,50,20) and (60,10,40,30) yield (100, 40).
	 */
	public static Point scale(Container scaleContainer, double scaleFactor)
	{
		Point p = new Point(0, 0);
		for (Component c : scaleContainer.getComponents())
		{
			if (!(c instanceof ScaleElement))
				continue;

			ScaleElement s = (ScaleElement) c;
			s.scale(scaleFactor);

			// Invisible children and those that ignore their size are still scaled but do not
			// widen the extent.
			if (s.ignoreSize() || !c.isVisible())
				continue;

			Rectangle r = s.getBounds();
			p.x = Math.max(p.x, r.x + r.width);
			p.y = Math.max(p.y, r.y + r.height);
		}
		return p;
	}
}
