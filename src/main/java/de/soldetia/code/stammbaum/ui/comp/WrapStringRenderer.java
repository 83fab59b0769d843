/*
 * Renders table cells as HTML by letting the default renderer style the cell, then prefixing the
 * value's text with fixed-height table markup.
 */
package de.soldetia.code.stammbaum.ui.comp;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class WrapStringRenderer extends DefaultTableCellRenderer.UIResource {
	
	private static final long serialVersionUID = 1L;
	private static final String HTML = "<html><body><table style='border-spacing:0;'><tr><td style='padding:0;height:100'>";

	@Override
	public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// Must run first so selection, focus colours and border are applied; setText then replaces
		// only the text, and a null value appears as "null".
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setText(HTML + value);
		return this;

	}
}
