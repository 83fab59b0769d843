/*
 * A JButton that keeps unscaled base bounds and widens its preferred size so the label still fits
 * when text is measured at 125% or 150% scale. Setting bounds and scaling are handed to
 * ScaleComponent's static helpers, which are passed this button.
 */
package de.soldetia.code.stammbaum.ui.scale;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import javax.swing.JButton;

public class ScaleButton extends JButton implements ScaleComponent {

	private static final long serialVersionUID = 1L;

	/**
	 * Two reference {@link FontRenderContext}s, rendering text at 125% &amp; 150%
	 * scaling respectively. Used to estimate the width the button text will have at
	 * these scaling factors.
	 */
	private static final FontRenderContext FRC_125 =
			new FontRenderContext(AffineTransform.getScaleInstance(1.25, 1.25), true, true);
	private static final FontRenderContext FRC_150 =
			new FontRenderContext(AffineTransform.getScaleInstance(1.50, 1.50), true, true);

	/**
	 * Unscaled bounds, null until setBaseBounds is called.
	 */
	private Rectangle baseBounds = null;

	public ScaleButton(String text) {
		super(text);
	}

	/**
	 * The extra width is the most the 125% or 150% measurement exceeds the on-screen width, plus 6
	 * px. For example, widths 40, 42 and 41 give max(0, 42-40)+6 = 8, so 80 becomes 88; when both
	 * scaled widths are smaller, only the 6 px is added.
	 */
	@Override
	public Dimension getPreferredSize() {
		// Reserve width for the largest text width at 125% or 150% scaling.
		Dimension d = super.getPreferredSize();
		String text = getText();
		Font f = getFont();
		if (d != null && f != null && text != null && !text.isEmpty()) {
			int fmWidth = getFontMetrics(f).stringWidth(text);
			int frc125Width = (int) Math.ceil(f.getStringBounds(text, FRC_125).getWidth());
			int frc150Width = (int) Math.ceil(f.getStringBounds(text, FRC_150).getWidth());
			// 6 px extra padding
			int extra = Math.max(0, Math.max(frc125Width, frc150Width) - fmWidth) + 6;
			return new Dimension(d.width + extra, d.height);
		}
		return d;
	}

	@Override
	public boolean hasBaseBounds() {
		if (baseBounds != null)
			return true;

		return false;
	}

	@Override
	public Rectangle getBaseBounds() {
		// Call only when hasBaseBounds is true. Returning a clone keeps callers from changing the
		// stored rectangle.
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

}
