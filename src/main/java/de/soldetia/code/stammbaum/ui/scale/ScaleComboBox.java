/*
 * A JComboBox that keeps unscaled base bounds and exposes its selected item as the component
 * value. It installs the default popup menu, with a copy entry and child forwarding, in every
 * constructor, and bounds and scaling go through ScaleComponent's static helpers.
 */
package de.soldetia.code.stammbaum.ui.scale;

import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.comp.listener.ItemChangeAdapter;

import java.awt.Rectangle;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ScaleComboBox<T> extends JComboBox<T> implements ScaleComponent {

	private static final long serialVersionUID = 1L;
	
	private Rectangle baseBounds = null;
	
	public ScaleComboBox(final T[] items) {
		// The array is wrapped in a DefaultComboBoxModel and passed to the model constructor, so
		// this path also installs the popup.
		this(new DefaultComboBoxModel<>(items));
	}
	
	public ScaleComboBox(ComboBoxModel<T> model) {
		super(model);
		// Runs during construction, so each instance has the copy menu and right-clicks on its
		// child are forwarded without further calls.
		setDefaultPopupMenu();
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

	public Object getValue() {
		return super.getSelectedItem();
	}
	
	/**
	 * For a non-editable combo, JComboBox selects the value only if it is in the model; otherwise
	 * the selection stays as it was.
	 */
	public void setValue(final Object value) {
		super.setSelectedItem(value);
	}

	@Override
	public Object getComponentValue() {
		return getValue();
	}

	@Override
	public void setComponentValue(Object value) {
		setValue(value);
	}
	
	@Override
	public void setDefaultPopupMenu() {
		DefaultPopupManager.addDefaultPopupMenu(this);
	}
	
	@Override
	public void setApplyListener(final ApplyListener l) {
		// Each call adds another ItemChangeAdapter; listeners added earlier stay registered.
		addItemListener(new ItemChangeAdapter(l));
	}
	
}
