/*
 * A JTextArea that takes part in zoom scaling and keeps a committed value for escape-revert.
 * Bounds, scaling and the default font size go through ScaleComponent's static helpers, with
 * "TextArea.font" as the font key. setValue always commits the new text, while setText commits
 * only when the area lacks focus or FieldGroup flags a programmatic change, so text set during
 * user editing can still be reverted. Setting an apply listener also adds a KeyChangeAdapter.
 */
package de.soldetia.code.stammbaum.ui.scale;

import de.soldetia.code.stammbaum.ui.comp.FieldGroup;
import de.soldetia.code.stammbaum.ui.comp.TextEscapeRevertSupport;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.comp.listener.KeyChangeAdapter;

import java.awt.Rectangle;

import javax.swing.JTextArea;
import javax.swing.event.DocumentListener;

public class ScaleTextArea extends JTextArea implements ScaleComponent {

	private static final long serialVersionUID = 1L;
	private Rectangle baseBounds = null;
	private ApplyListener applyListener = null;

	public ScaleTextArea() {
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
		ScaleComponent.setComponentBaseBounds(ScaleTextArea.this, x, y, width, height);
	}

	public void setComponentBounds(Rectangle bounds) {
		ScaleComponent.setComponentBounds(ScaleTextArea.this, bounds);
	}

	public void scale(double scaleFactor) {
		ScaleComponent.scale(ScaleTextArea.this, scaleFactor);
	}

	public float getDefaultFontSize() {
		return ScaleComponent.getDefaultFontSize("TextArea.font");
	}

	public Object getValue() {
		return super.getText();
	}

	public void setText(String t) {
		super.setText(t);
		if ((isFocusOwner() == false) ||			// not currently being edited by the user
			(FieldGroup.isProgrammaticChange())) {	// value set programmatically via FieldGroup
			TextEscapeRevertSupport.commitCurrentValue(this);
		}
	}

	public void setValue(Object value) {
		// Null shows as an empty area.
		super.setText((value != null) ? value.toString() : "");
		TextEscapeRevertSupport.commitCurrentValue(this);
	}

	public Object getComponentValue() {
		return getValue();
	}

	public void setComponentValue(Object value) {
		setValue(value);
	}

	public void setEditable(boolean b) {
		super.setEditable(b);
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

	public void addDocumentListener(DocumentListener l) {
		super.getDocument().addDocumentListener(l);
	}
}
