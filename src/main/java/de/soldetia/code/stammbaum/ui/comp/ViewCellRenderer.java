package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a {@link View} by its translated name; views keep their canonical (German) names, which
 * are what the config stores and what the views model looks up.
 */
public class ViewCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Anything that is not a view (e.g. null for an empty combo) is shown the default way.
		Object shown = (value instanceof View view) ? I18n.translateViewName(view.getName()) : value;
		// Only the displayed value is swapped. The list model keeps the View itself, so the
		// selection still returns the view with its canonical name.
		return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
	}
}
