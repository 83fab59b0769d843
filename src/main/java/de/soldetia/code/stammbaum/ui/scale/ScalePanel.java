/*
 * Provides a panel that scales in one of two modes. In SCALE mode it only scales its children,
 * ignores base bounds, and places itself directly with setBounds2. In RESIZE mode it goes through
 * ScaleComponent.scale, taking scaled base bounds or its children's extent, and sets both bounds
 * and preferred size. Both layout managers and absolute placement can then follow it.
 */
package de.soldetia.code.stammbaum.ui.scale;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class ScalePanel extends JPanel implements ScaleComponent
{
	private static final long serialVersionUID = 1L;

	// *****************************************************************
	// Fields
	// *****************************************************************

	private Rectangle baseBounds;
	/**
	 * Fixed at construction; the bounds methods and scale() all depend on it.
	 */
	private ScaleMode scaleMode;

	// *****************************************************************
	// Constructor
	// *****************************************************************

	public ScalePanel()
	{
		this(ScaleMode.RESIZE);
	}

	public ScalePanel(ScaleMode scaleMode)
	{
		super();
		this.scaleMode = scaleMode;
		this.baseBounds = null;
	}

	// *****************************************************************
	// ScaleComponent implementation
	// *****************************************************************

	@Override
	public boolean hasBaseBounds()
	{
		return (baseBounds != null) ? true : false;
	}

	@Override
	public Rectangle getBaseBounds()
	{
		return (Rectangle) baseBounds.clone();
	}

	@Override
	public void setBaseBounds(Rectangle baseBounds)
	{
		if (scaleMode == ScaleMode.RESIZE)
		{
			// In SCALE mode no base is stored, so hasBaseBounds stays false.
			this.baseBounds = baseBounds;
		}
	}

	@Override
	public void setBounds2(int x, int y, int width, int height)
	{
		if (scaleMode == ScaleMode.RESIZE)
		{
			ScaleComponent.setComponentBaseBounds(this, x, y, width, height);
		}
		else
		{
			super.setBounds(x, y, width, height);
		}
	}

	@Override
	public void setComponentBounds(Rectangle bounds)
	{
		if (scaleMode == ScaleMode.RESIZE)
		{
			super.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
			// The preferred size is set too, so a parent's layout manager uses the scaled size.
			super.setPreferredSize(new Dimension(bounds.width, bounds.height));
		}
	}

	@Override
	public void scale(double scaleFactor)
	{
		switch (scaleMode)
		{
			case SCALE:
				ScaleContainer.scale(this, scaleFactor);
				break;

			case RESIZE:
				ScaleComponent.scale(this, scaleFactor);
				break;

			default:
				break;
		}
	}
}
