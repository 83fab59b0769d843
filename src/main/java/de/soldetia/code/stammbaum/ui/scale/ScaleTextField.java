/*
 * A JTextField that takes part in zoom scaling and keeps a committed value for escape-revert.
 * Bounds, scaling and the default font size go through ScaleComponent's static helpers, with
 * "TextField.font" as the font key. setValue always commits and puts the caret at the start;
 * setText commits only when the field lacks focus or FieldGroup flags a programmatic change,
 * leaving the last committed value in place while the user edits. Setting an apply listener also
 * adds a KeyChangeAdapter.
 */
package de.soldetia.code.stammbaum.ui.scale;

import de.soldetia.code.stammbaum.ui.comp.FieldGroup;
import de.soldetia.code.stammbaum.ui.comp.TextEscapeRevertSupport;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.comp.listener.KeyChangeAdapter;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class ScaleTextField extends JTextField implements ScaleComponent {

	private static final long serialVersionUID = 1L;
	private Rectangle baseBounds = null;
	private ApplyListener applyListener = null;

	public ScaleTextField() {
		super();
		setDefaultPopupMenu();
	}

	public boolean hasBaseBounds() {
		if (baseBounds != null) {
			return true;
		} else {
			return false;
		}
	}

	public Rectangle getBaseBounds() {
		// Throws NullPointerException before setBaseBounds has been given a rectangle.
		return (Rectangle) baseBounds.clone();
	}

	public void setBaseBounds(Rectangle baseBounds) {
		this.baseBounds = baseBounds;
	}

	public void setBounds2(int x, int y, int width, int height) {
		ScaleComponent.setComponentBaseBounds(ScaleTextField.this, x, y, width, height);
	}

	public void setComponentBounds(Rectangle bounds) {
		ScaleComponent.setComponentBounds(ScaleTextField.this, bounds);
	}

	public void scale(double scaleFactor) {
		ScaleComponent.scale(ScaleTextField.this, scaleFactor);
	}

	public float getDefaultFontSize() {
		return ScaleComponent.getDefaultFontSize("TextField.font");
	}

	public Object getValue() {
		return getText();
	}

	public void setText(String t) {
		super.setText(t);
		if ((isFocusOwner() == false) ||			// not currently being edited by the user
			(FieldGroup.isProgrammaticChange())) {	// value set programmatically via FieldGroup
			TextEscapeRevertSupport.commitCurrentValue(this);
		}
	}

	public void setValue(Object value) {
		// Null shows as an empty field.
		super.setText((value != null) ? value.toString() : "");
		// Puts the caret at the start, so a long value shows its beginning rather than its end.
		setCaretPosition(0);
		TextEscapeRevertSupport.commitCurrentValue(this);
	}

	public Object getComponentValue() {
		return getValue();
	}

	public void setComponentValue(Object value) {
		setValue(value);
	}

	public void setEditable(boolean b)  {
		super.setEditable(b);
	}

	public void setBackground(Color color) {
		super.setBackground(color);
	}

	/* Popup menu */

	public void setDefaultPopupMenu() {
		DefaultPopupManager.addDefaultTextPopupMenu(this);
	}

	/* ApplyListener */

	public ApplyListener getApplyListener() {
		return applyListener;
	}

	public void setApplyListener(ApplyListener applyListener) {
		this.applyListener = applyListener;
		// Each call adds another KeyChangeAdapter, so calling twice leaves two key listeners.
		addKeyListener(new KeyChangeAdapter(this));
	}

	public void addDocumentListener(DocumentListener documentListener) {
		super.getDocument().addDocumentListener(documentListener);
	}

	public String toString() {
		// Adds the current text on a new line after the standard component description.
		return super.toString()  + "\n" + getValue().toString();
	}
}
