/*
 * Provides a password field that takes part in scaling and in field-group value handling. Its
 * revert snapshot is kept by TextEscapeRevertSupport, which it installs on construction. The
 * snapshot is committed when a value is assigned or text is set outside user typing. Values are
 * exchanged as Strings built from the password characters.
 */
package de.soldetia.code.stammbaum.ui.scale;

import de.soldetia.code.stammbaum.ui.comp.FieldGroup;
import de.soldetia.code.stammbaum.ui.comp.TextEscapeRevertSupport;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.comp.listener.KeyChangeAdapter;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentListener;

public class ScalePasswordField extends JPasswordField implements ScaleComponent
{
	private static final long serialVersionUID = 1L;

	private Rectangle baseBounds = null;

	private ApplyListener applyListener = null;

	// *****************************************************************
	// Constructor
	// *****************************************************************

	public ScalePasswordField()
	{
		// Installs the Escape-revert handling for this field.
		TextEscapeRevertSupport.install(this);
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
		return ScaleComponent.getDefaultFontSize("PasswordField.font");
	}

	// *****************************************************************
	// Field group (TODO entry) support
	// *****************************************************************

	public String getPasswordText()
	{
		char[] chars = getPassword();
		// A null character array yields an empty String.
		return (chars != null) ? new String(chars) : "";
	}

	@Override
	public Object getComponentValue()
	{
		return getPasswordText();
	}

	@Override
	public void setText(String t)
	{
		super.setText(t);

		// The snapshot is committed only when the user is not typing here or a field group sets
		// the text.
		if (!isFocusOwner() || FieldGroup.isProgrammaticChange())
		{
			TextEscapeRevertSupport.commitCurrentValue(this);
		}

	}

	@Override
	public void setComponentValue(Object value)
	{
		// super.setText skips this class's setText rule; null becomes an empty field, and the
		// caret goes to the start.
		super.setText(value != null ? value.toString() : "");
		setCaretPosition(0);

		// Reset Revert-Snapshot
		TextEscapeRevertSupport.commitCurrentValue(this);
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
		// Each call stores the listener and adds another KeyChangeAdapter bound to this field.
		this.applyListener = applyListener;
		addKeyListener(new KeyChangeAdapter(this));
	}

	@Override
	public void addDocumentListener(DocumentListener l)
	{
		getDocument().addDocumentListener(l);
	}
}
