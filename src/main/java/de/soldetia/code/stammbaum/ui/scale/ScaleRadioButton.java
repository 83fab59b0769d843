/*
 * Provides a radio button that takes part in scaling and exposes its selection state as a Boolean
 * field-group value. Base bounds from setBounds2 drive absolute placement on scale(). The font is
 * scaled from the look-and-feel text-field font size, not a radio-button key.
 */
package de.soldetia.code.stammbaum.ui.scale;

import java.awt.Rectangle;

import javax.swing.JRadioButton;

public class ScaleRadioButton extends JRadioButton implements ScaleComponent
{
	private static final long serialVersionUID = 1L;

	private Rectangle baseBounds = null;

	public ScaleRadioButton(String text, boolean selected)
	{
		super(text, selected);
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
		return ScaleComponent.getDefaultFontSize("TextField.font");
	}

	// *****************************************************************
	// Field group (TODO entry) support
	// *****************************************************************

	public Boolean getValue()
	{
		return isSelected();
	}

	public void setValue(Object value)
	{
		// The value is cast to Boolean, so another type throws ClassCastException and null throws
		// NullPointerException on unboxing.
		setSelected((Boolean) value);
	}

	@Override
	public Object getComponentValue()
	{
		return getValue();
	}

	@Override
	public void setComponentValue(Object value)
	{
		setValue(value);
	}
}
