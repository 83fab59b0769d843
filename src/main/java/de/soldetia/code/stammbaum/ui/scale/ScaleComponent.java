/*
 * Scales Swing components from stored base geometry. An implementor's scale() calls the static
 * scale(), which first scales its children through ScaleContainer and keeps their outer extent. It
 * then rescales the font when a default size is known. Next it either leaves placement to the
 * parent's layout manager, touching only a ScaleEmptyBorder, or computes new bounds itself. Those
 * bounds come from the scaled base bounds, or from the current position plus the children's
 * extent, and are handed back through setComponentBounds. The default methods that throw
 * UnsupportedOperationException must be overridden by implementors that support value access or
 * listeners.
 */
package de.soldetia.code.stammbaum.ui.scale;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.util.FontUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentListener;

public interface ScaleComponent extends ScaleContainer
{
	/**
	 * True once base bounds were stored; it decides whether scale() derives bounds from them or
	 * from the children's extent.
	 */
	public boolean hasBaseBounds();

	/**
	 * Implementations in this package return a clone, so getScaledBounds may change the result
	 * without altering the stored base.
	 */
	public Rectangle getBaseBounds();

	public void setBaseBounds(Rectangle baseBounds);

	/**
	 * Records unscaled bounds as the base instead of placing the component; real bounds are set
	 * only by a later scale call.
	 */
	public void setBounds2(int x, int y, int width, int height);

	public void setComponentBounds(Rectangle bounds);

	/** Retourniert die Standard Schriftgroesse
	 * des Components oder 0.f wenn keine
	 * ordentliche Schriftgroesse gefunden wird.
	 * 
	 * @return Standardschriftgroesse
	 */
	public default float getDefaultFontSize()
	{
		return 0.0f;
	}

	/**
	 * Retourniert Standard Schriftgroesse
	 * für einen bestimmten UI Key.
	 * 
	 * @param uiKey Key der Schriftart
	 * 
	 * @return Standardsschriftgroesse
	 */
	public static float getDefaultFontSize(String uiKey)
	{
		// The look-and-feel font for the component type is preferred; if none is registered, the
		// label font is used, then a fixed 12.
		Font font = UIManager.getFont(uiKey);
		if (font != null)
		{
			return font.getSize2D();
		}

		font = UIManager.getFont("Label.font");
		return (font != null) ? font.getSize2D() : 12.0f;
	}

	public void setFont(Font font);

	public void setVisible(boolean visible);

	// *****************************************************************
	// Static Methods
	// *****************************************************************

	public static void setComponentBaseBounds(ScaleComponent c, int x, int y, int width, int height)
	{
		Rectangle baseBounds = new Rectangle(x, y, width, height);
		c.setBaseBounds(baseBounds);
	}

	/**
	 * A negative x marks a component placed by a layout manager, so only its preferred size is
	 * set; otherwise absolute bounds are applied.
	 */
	public static void setComponentBounds(Component c, Rectangle bounds)
	{
		if (bounds.x < 0)
		{
			c.setPreferredSize(new Dimension(bounds.width, bounds.height));
		}
		else
		{
			c.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}

	public static void scale(ScaleComponent scaleComponent, double scaleFactor)
	{
		// Children are scaled before this component, so maxDim holds their right and bottom extent
		// at the new scale.
		Point maxDim = ScaleContainer.scale2(scaleComponent, scaleFactor);


		// A default size of 0 means no usable font size is known, so the font is left untouched.
		if (scaleComponent.getDefaultFontSize() != 0.0f)
		{
			FontUtil.scaleFont2(scaleComponent, scaleComponent.getDefaultFontSize(), scaleFactor);
		}

		JComponent c = (JComponent) scaleComponent;
		// Without base bounds, and with a parent that has a layout manager, the layout decides the
		// size; only border insets change. ScalePanel is excluded so a resizing panel still takes
		// its children's extent.
		if (scaleComponent.hasBaseBounds() == false && !(scaleComponent instanceof ScalePanel) && c.getParent() != null && c.getParent().getLayout() != null)
		{
			Border b = c.getBorder();
			if (b instanceof ScaleEmptyBorder)
			{
				ScaleEmptyBorder sb = (ScaleEmptyBorder) b;
				sb.scale(scaleFactor);
			}
			return;
		}

		Rectangle r;
		if (scaleComponent.hasBaseBounds())
		{
			r = getScaledBounds(scaleComponent, scaleFactor);
		}
		else
		{
			// Keeps the current position but uses the children's extent as the size, e.g. children
			// reaching (100, 40) give width 100 and height 40.
			r = scaleComponent.getBounds();
			r = new Rectangle(r.x, r.y, maxDim.x, maxDim.y);
		}

		Border b = c.getBorder();
		if (b != null && b instanceof ScaleEmptyBorder)
		{
			ScaleEmptyBorder sb = (ScaleEmptyBorder) b;
			sb.scale(scaleFactor);

			// Border insets plus 2 pixels per axis are added so the content keeps its scaled size
			// inside the border.
			Insets insets = sb.getBorderInsets();
			r.width += insets.left + insets.right + 2;
			r.height += insets.top + insets.bottom + 2;
		}

		scaleComponent.setComponentBounds(r);
	}

	public static Rectangle getScaledBounds(ScaleComponent c, double scaleFactor)
	{
		// Horizontal values get the configured width scale on top of the factor; vertical values
		// get only the factor. E.g. base (10, 20, 100, 24), width scale 1.2 and factor 1.5 give
		// 1.8 horizontally and (18, 30, 180, 36).
		double widthScale = App.config.getGeneral().getWidthScale();
		widthScale *= scaleFactor;
		double heightScale = scaleFactor;

		Rectangle bounds = c.getBaseBounds();
		bounds.x = (int) Math.round(bounds.x * widthScale);
		bounds.y = (int) Math.round(bounds.y * heightScale);
		bounds.width = (int) Math.round(bounds.width * widthScale);
		bounds.height = (int) Math.round(bounds.height * scaleFactor);

		return bounds;
	}

	// *****************************************************************
	// Field group (TODO entry) support
	// *****************************************************************

	public default void setComponentValue(Object value)
	{
		throw new UnsupportedOperationException();
	}

	public default Object getComponentValue()
	{
		throw new UnsupportedOperationException();
	}

	public default void setEditable(boolean b)
	{
		throw new UnsupportedOperationException();
	}

	public default void setBackground(Color color)
	{
		throw new UnsupportedOperationException();
	}

	public default void setDefaultPopupMenu()
	{
		throw new UnsupportedOperationException();
	}

	// *****************************************************************
	// Field updater (TODO extract)
	// *****************************************************************

	public default ApplyListener getApplyListener()
	{
		throw new UnsupportedOperationException();
	}

	public default void setApplyListener(ApplyListener l)
	{
		throw new UnsupportedOperationException();
	}

	public default void addDocumentListener(DocumentListener l)
	{
		throw new UnsupportedOperationException();
	}
}
