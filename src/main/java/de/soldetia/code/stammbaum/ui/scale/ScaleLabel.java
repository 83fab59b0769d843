/*
 * Provides a label that takes part in scaling through ScaleComponent. Base bounds from setBounds2
 * decide whether scale() places it absolutely. Without them, scale() leaves a label in a laid-out
 * parent to its layout manager. The font is scaled from the look-and-feel label font size.
 */
package de.soldetia.code.stammbaum.ui.scale;

import java.awt.Rectangle;

import javax.swing.JLabel;

public class ScaleLabel extends JLabel implements ScaleComponent
{
	private static final long serialVersionUID = 1L;

	private Rectangle baseBounds = null;

	public ScaleLabel()
	{
		// Creates a label with no text.
		this(null);
	}

	public ScaleLabel(String text)
	{
		super(text);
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
		this.baseBounds = baseBounds;
	}

	@Override
	public void setBounds2(int x, int y, int width, int height)
	{
		ScaleComponent.setComponentBaseBounds(this, x, y, width, height);
	}

	@Override
	public void setComponentBounds(Rectangle bounds)
	{
		// Follows the shared rule: a negative x sets only the preferred size.
		ScaleComponent.setComponentBounds(this, bounds);
	}

	@Override
	public void scale(double scaleFactor)
	{
		ScaleComponent.scale(this, scaleFactor);
	}

	@Override
	public float getDefaultFontSize()
	{
		return ScaleComponent.getDefaultFontSize("Label.font");
	}
}
