/*
 * Button group that selects by value: setValue walks every member button, casts its model to
 * ButtonGroupButtonModel and selects each button whose value matches.
 */
package de.soldetia.code.stammbaum.ui.comp;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class ButtonGroupModel<T>
	extends ButtonGroup
{
	private static final long serialVersionUID = 1L;
	
	public void setValue(T value)
	{
		for (AbstractButton b : buttons)
		{
			ButtonGroupButtonModel<T> model = (ButtonGroupButtonModel<T>) b.getModel();
			// The match uses ==, so only the identical object counts, not an equal copy.
			if (model.getValue() == value)
			{
				b.setSelected(true);
			}
		}
	}
}
