/*
 * Provides an empty border whose insets are recomputed from fixed base insets on each scale.
 * ScaleComponent.scale scales it and adds the resulting insets to a component's size.
 */
package de.soldetia.code.stammbaum.ui.scale;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.EmptyBorder;

public class ScaleEmptyBorder extends EmptyBorder implements ScaleContainer
{
	private static final long serialVersionUID = 1L;

	/**
	 * Kept unchanged so that repeated scaling never compounds.
	 */
	private final Insets baseInsets;

	public ScaleEmptyBorder(int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);

		this.baseInsets = new Insets(top, left, bottom, right);
	}

	@Override
	public void scale(double scaleFactor)
	{
		// Casting truncates, e.g. a base inset of 5 at factor 1.5 becomes 7.
		this.top = (int) (baseInsets.top * scaleFactor);
		this.left = (int) (baseInsets.left * scaleFactor);
		this.bottom = (int) (baseInsets.bottom * scaleFactor);
		this.right = (int) (baseInsets.right * scaleFactor);
	}

	@Override
	public Rectangle getBounds()
	{
		System.out.println("SEB.hier");

		return null;
	}
}
