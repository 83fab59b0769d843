/*
 * Provides a formatted text field that takes part in scaling and in field-group value handling.
 * Value and text changes update the escape-revert snapshot through TextEscapeRevertSupport. While
 * the user has focus, plain text edits leave the snapshot in place, so Escape can return to the
 * committed value. An apply listener is paired with a key listener that reports changes.
 */
package de.soldetia.code.stammbaum.ui.scale;

import de.soldetia.code.stammbaum.ui.comp.FieldGroup;
import de.soldetia.code.stammbaum.ui.comp.TextEscapeRevertSupport;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.comp.listener.KeyChangeAdapter;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JFormattedTextField;
import javax.swing.event.DocumentListener;

public class ScaleFormattedTextField extends JFormattedTextField implements ScaleComponent
{
	private static final long serialVersionUID = 1L;

	// *****************************************************************
	// Fields
	// *****************************************************************

	private Rectangle baseBounds = null;

	/**
	 * Set by setApplyListener and read back through getApplyListener.
	 */
	private ApplyListener applyListener = null;

	// *****************************************************************
	// Constructor
	// *****************************************************************

	public ScaleFormattedTextField(AbstractFormatter formatter)
	{
		// Adds the shared text popup menu to the field.
		super(formatter);
		setDefaultPopupMenu();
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
		return ScaleComponent.getDefaultFontSize("FormattedTextField.font");
	}

	// *****************************************************************
	// Field group (TODO entry) support
	// *****************************************************************

	@Override
	public Object getComponentValue()
	{
		return getValue();
	}

	@Override
	public void setText(String t)
	{
		super.setText(t);

		// The snapshot is committed only when the user is not typing here or a field group sets
		// the text, so user edits stay revertible.
		if (!isFocusOwner() || FieldGroup.isProgrammaticChange())
		{
			TextEscapeRevertSupport.commitCurrentValue(this);
		}
	}

	@Override
	public void setValue(Object value)
	{
		super.setValue(value);
		// Every value assignment becomes the new revert point.
		TextEscapeRevertSupport.commitCurrentValue(this);
	}

	@Override
	public void setComponentValue(Object value)
	{
		setValue(value);
	}

	@Override
	public void setEditable(boolean b)
	{
		super.setEditable(b);
	}

	@Override
	public void setBackground(Color color)
	{
		super.setBackground(color);
	}

	@Override
	public void setDefaultPopupMenu()
	{
		DefaultPopupManager.addDefaultTextPopupMenu(this);
	}

	// *****************************************************************
	// Field updater (TODO extract)
	// *****************************************************************

	@Override
	public ApplyListener getApplyListener()
	{
		return applyListener;
	}

	@Override
	public void setApplyListener(ApplyListener applyListener)
	{
		this.applyListener = applyListener;
		addKeyListener(new KeyChangeAdapter(this));
	}

	@Override
	public void addDocumentListener(DocumentListener documentListener)
	{
		super.getDocument().addDocumentListener(documentListener);
	}

	// *****************************************************************
	// Object stuff
	// *****************************************************************

	@Override
	public String toString()
	{
		// Appends the current value after the Swing description; String.valueOf prints "null" for
		// a missing value.
		return super.toString() + "\n" + String.valueOf(getValue());
	}
}
