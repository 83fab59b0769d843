/*
 * Toggle-button model that carries a value of type T, which ButtonGroupModel.setValue compares to
 * choose the selected button.
 */
package de.soldetia.code.stammbaum.ui.comp;

import javax.swing.JToggleButton;

public class ButtonGroupButtonModel<T>
	extends JToggleButton.ToggleButtonModel
{
	private static final long serialVersionUID = 1L;
	
	private T	value;

	public ButtonGroupButtonModel(T value)
	{
		super();
		this.value = value;
	}
	
	public T getValue()
	{
		return this.value;
	}
}
