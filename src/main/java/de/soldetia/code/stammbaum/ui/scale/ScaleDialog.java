/*
 * Provides a dialog whose content pane is scaled through ScaleContainer; every move of the window
 * triggers scaling at factor 1.0. It also finds, depth first, the first enabled and showing input
 * component, which callers can use as the initial focus target.
 */
package de.soldetia.code.stammbaum.ui.scale;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.text.JTextComponent;

public class ScaleDialog extends JDialog implements ScaleContainer
{
	private static final long serialVersionUID = 1L;

	public ScaleDialog(Window owner)
	{
		super(owner);

		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentMoved(ComponentEvent e)
			{
				// Each move rescales the content at factor 1.0, reapplying the base geometry.
				scale(1.0);
			}
		});
	}

	@Override
	public void scale(double scaleFactor)
	{
		Container c = getContentPane();
		ScaleContainer.scale(c, scaleFactor);
	}

	public JComponent getFirstEditableTextComponent()
	{
		return getFirstEditableTextComponent(this);
	}

	/**
	 * Text components count only if editable, enabled and showing; combo boxes only if enabled and
	 * showing. Neither is searched further inside, and other containers are searched child by
	 * child in order.
	 */
	private JComponent getFirstEditableTextComponent(Component c)
	{
		if (c instanceof JTextComponent)
		{
			JTextComponent tc = (JTextComponent) c;
			return (tc.isEditable() && tc.isEnabled() && tc.isShowing()) ? tc : null;
		}

		if (c instanceof JComboBox)
		{
			JComboBox<?> cb = (JComboBox<?>) c;
			return (cb.isEnabled() && cb.isShowing()) ? cb : null;
		}

		if (c instanceof Container)
		{
			Container container = (Container) c;
			for (Component child : container.getComponents())
			{
				JComponent firstEc = getFirstEditableTextComponent(child);
				if (firstEc != null)
				{
					return firstEc;
				}
			}
			return null;
		}

		return null;
	}
}
