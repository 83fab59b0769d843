/*
 * Provides a borderless, underlined, hand-cursor button drawn as a hyperlink that takes part in
 * scaling. Its style is applied on construction and reapplied on every look-and-feel update, so
 * theme changes do not drop it. Its link color comes from a custom color, the look-and-feel link
 * color, or a theme-dependent fallback.
 */
package de.soldetia.code.stammbaum.ui.scale;

import de.soldetia.code.stammbaum.util.ColorUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class ScaleHyperlink extends JButton implements ScaleComponent
{
	private static final long serialVersionUID = 1L;

	private Rectangle baseBounds;
	/**
	 * When null, the look-and-feel link color is used instead.
	 */
	private Color customForeground = null;

	public ScaleHyperlink(String label)
	{
		super(label);
		applyHyperlinkStyle();
		baseBounds = null;
	}

	public ScaleHyperlink()
	{
		this("");
	}

	public void setCustomForeground(Color color)
	{
		this.customForeground = color;
		// Passing null returns to the theme's link color.
		setForeground(color != null ? color : resolveLinkColor());
	}

	// *****************************************************************
	// Private Methods
	// *****************************************************************

	private static Color resolveLinkColor()
	{
		Color linkColor = UIManager.getColor("Component.linkColor");
		if (linkColor != null)
		{
			return linkColor;
		}
		// Used only when the look and feel defines no link color; dark themes get a fixed color
		// instead of plain blue.
		return ColorUtil.isDarkTheme() ? new Color(0x589DF6) : Color.BLUE;
	}

	private void applyHyperlinkStyle()
	{
		// Removing margin, border, opacity and content fill leaves only the underlined text
		// visible.
		setMargin(new Insets(0, 0, 0, 0));
		setHorizontalAlignment(SwingConstants.LEFT);
		setBorderPainted(false);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setOpaque(false);
		setForeground(customForeground != null ? customForeground : resolveLinkColor());
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		Font font = getFont();
		if (font != null)
		{
			@SuppressWarnings("unchecked")
			Map<TextAttribute, Object> typedAttributes = (Map<TextAttribute, Object>) font.getAttributes();
			typedAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			typedAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
			setFont(font.deriveFont(typedAttributes));
		}
		setFocusPainted(false);
		setContentAreaFilled(false);
	}

	// *****************************************************************
	// Public Methods
	// *****************************************************************

	@Override
	public void updateUI()
	{
		// The look and feel resets borders, colors and fonts, so the hyperlink style must be
		// applied again afterwards.
		super.updateUI();
		applyHyperlinkStyle();
	}

	// *****************************************************************
	// ScaleComponent implementation
	// *****************************************************************

	@Override
	public boolean ignoreSize()
	{
		// The link never widens its parent's computed content extent.
		return true;
	}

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
		// Unlike most implementors, bounds are always set absolutely, even when x is negative.
		super.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	@Override
	public void scale(double scaleFactor)
	{
		ScaleComponent.scale(this, scaleFactor);
	}

	@Override
	public float getDefaultFontSize()
	{
		return ScaleComponent.getDefaultFontSize("Button.font");
	}
}
