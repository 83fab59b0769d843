/*
 * A JCheckBox that keeps unscaled base bounds and exposes its selected state as a Boolean
 * component value; setting bounds and scaling go through ScaleComponent's static helpers.
 */
package de.soldetia.code.stammbaum.ui.scale;

import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;

import java.awt.Rectangle;

import javax.swing.JCheckBox;

public class ScaleCheckBox extends JCheckBox implements ScaleComponent {

	private static final long serialVersionUID = 1L;
	
	private Rectangle baseBounds = null;
	
	public ScaleCheckBox(String text, boolean selected) {
		super(text, selected);
	}
	
	@Override
	public boolean hasBaseBounds() {
		if (baseBounds != null)
			return true;
		
		return false;
	}

	@Override
	public Rectangle getBaseBounds() {
		// Call only when hasBaseBounds is true. The clone keeps the stored rectangle unchanged by
		// callers.
		return (Rectangle) baseBounds.clone();
	}

	@Override
	public void setBaseBounds(Rectangle baseBounds) {
		this.baseBounds = baseBounds;
	}

	@Override
	public void setBounds2(int x, int y, int width, int height) {
		ScaleComponent.setComponentBaseBounds(this, x, y, width, height);
	}
	
	@Override
	public void setComponentBounds(Rectangle bounds) {
		ScaleComponent.setComponentBounds(this, bounds);
	}
	
	@Override
	public void scale(double scaleFactor) {
		ScaleComponent.scale(this, scaleFactor);
	}
	
	@Override
	public float getDefaultFontSize() {
		return ScaleComponent.getDefaultFontSize("TextField.font");  //$NON-NLS-1$
	}

	public Boolean getValue() {
		return isSelected();
	}
	
	/**
	 * The value must be a non-null Boolean; any other type fails the cast, and null fails
	 * unboxing.
	 */
	public void setValue(final Object value) {
		super.setSelected((Boolean)value);
	}

	@Override
	public Object getComponentValue() {
		return getValue();
	}

	@Override
	public void setComponentValue(Object value) {
		setValue(value);
	}

	/**
	 * Each call adds another item listener that runs on every select and deselect, including
	 * changes made through setValue.
	 */
	@Override
	public void setApplyListener(final ApplyListener l) {
		addItemListener(e -> {
			if (l != null)
				l.apply();
		});
	}
	
}
