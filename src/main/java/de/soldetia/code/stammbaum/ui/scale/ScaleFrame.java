/*
 * Provides a frame whose content pane is scaled through ScaleContainer.
 */
package de.soldetia.code.stammbaum.ui.scale;

import java.awt.Container;

import javax.swing.JFrame;

public class ScaleFrame extends JFrame implements ScaleContainer
{
	private static final long serialVersionUID = 1L;

	@Override
	public void scale(double scaleFactor)
	{
		Container c = getContentPane();
		ScaleContainer.scale(c, scaleFactor);
	}
}
