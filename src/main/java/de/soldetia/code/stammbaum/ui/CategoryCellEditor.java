/*
 * Table cell editor that edits a Category through a combo box wrapped in a panel. The panel's
 * background is taken from the theme's text-field color. The editor remembers the look and feel it
 * last styled for. When the editor is requested after a look-and-feel switch, it refreshes its
 * component tree before use. The edited value is whatever the combo box currently has selected.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;

public class CategoryCellEditor extends AbstractCellEditor implements TableCellEditor {
	
	private static final long serialVersionUID = 1L;

	private ScaleComboBox<Category> cboCategory;
	private ScalePanel categoryPanel;
	private CategoryComboBoxModel categoryModel = new CategoryComboBoxModel();
	private LookAndFeel appliedLaf;

	public CategoryCellEditor() {
		cboCategory = new ScaleComboBox<Category>(categoryModel);
		// updateUI resets the panel to the look-and-feel default, so the panel reapplies the
		// editor background every time its UI is refreshed.
		categoryPanel = new ScalePanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void updateUI() {
				super.updateUI();
				applyEditorBackground(this, null);
			}
		};
		categoryPanel.setLayout(new GridBagLayout());
		categoryPanel.add(cboCategory);
		// The look and feel is recorded here so that getTableCellEditorComponent can detect a
		// later switch.
		appliedLaf = UIManager.getLookAndFeel();
		applyEditorBackground(categoryPanel, null);
	}

	public CategoryComboBoxModel getCategoryModel() {
		return categoryModel;
	}

	public Object getCellEditorValue() {
		return cboCategory.getSelectedItem();
	}

	/**
	 * Refreshes combo + wrapper after a theme/LAF change; keep cell-editor background in sync.
	 */
	public void updateUI() {
		if (categoryPanel != null) {
			SwingUtilities.updateComponentTreeUI(categoryPanel);
			applyEditorBackground(categoryPanel, null);
		}
		appliedLaf = UIManager.getLookAndFeel();
	}

	private static void applyEditorBackground(JPanel panel, JTable table) {
		if (panel == null) {
			return;
		}
		// The background is chosen in order: the theme's text-field color, then the table's
		// background, otherwise it is left unchanged. The constructor and updateUI pass no table,
		// so they only use the theme color.
		Color bg = UIManager.getColor("TextField.background");
		if (bg == null && table != null) {
			bg = table.getBackground();
		}
		if (bg != null) {
			panel.setOpaque(true);
			panel.setBackground(bg);
		}
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The look-and-feel instances are compared by identity, so any newly installed look and
		// feel triggers a refresh.
		if (appliedLaf != UIManager.getLookAndFeel()) {
			updateUI();
		}
		applyEditorBackground(categoryPanel, table);
		cboCategory.setSelectedItem(value);
		return categoryPanel;
	}
	
}
