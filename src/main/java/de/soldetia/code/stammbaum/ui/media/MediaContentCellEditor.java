/*
 * Table cell editor that picks a MediaContent value from a combo box placed in a panel. The
 * panel's background comes from TextField.background, or from the table when that key is missing.
 * The editor remembers which look and feel it last applied and refreshes its component tree before
 * editing if the look and feel has changed since. Any value that is not a MediaContent is shown
 * and returned as MediaContent.Other.
 */
package de.soldetia.code.stammbaum.ui.media;

import de.soldetia.code.stammbaum.model.MediaContent;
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

public class MediaContentCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * Neue Editorinstanz anlegen.
	 */
	public MediaContentCellEditor() {
		super();
		// cboContent and contentPanel are declared below, but their initializers run before this
		// constructor body, so both already exist here.
		contentPanel.setLayout(new GridBagLayout());
		contentPanel.add(cboContent);
		// Stored so getTableCellEditorComponent can detect a later look-and-feel switch.
		appliedLaf = UIManager.getLookAndFeel();
		applyEditorBackground(contentPanel, null);
	}

	@Override
	public Object getCellEditorValue() {
		Object selected = cboContent.getSelectedItem();
		// A null or foreign selection yields Other, so callers always get a MediaContent.
		return (selected instanceof MediaContent) ? selected : MediaContent.Other;
	}

	public void updateUI() {
		if (contentPanel != null) {
			SwingUtilities.updateComponentTreeUI(contentPanel);
			applyEditorBackground(contentPanel, null);
		}
		appliedLaf = UIManager.getLookAndFeel();
	}
	
	/**
	 * Hintergrundfarbe auf TextField-Standard setzen, Fallback: Tabellenhintergrund. 
	 * @param panel betroffene Panel.
	 * @param table Tabelle, aus der ein möglicher Hintergrund genommen wird.
	 */
	private static void applyEditorBackground(JPanel panel,JTable table) {
		if (panel == null) {
			return;
		}
		Color bg = UIManager.getColor("TextField.background");
		// The table background is used only when the look and feel lacks TextField.background.
		// Callers passing null get no fallback.
		if ((bg == null) && (table != null)) {
			bg = table.getBackground();
		}
		if (bg!=null) {
			panel.setOpaque(true);
			panel.setBackground(bg);
		}
	}	
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// A reference comparison: any look-and-feel change since the last update triggers a
			// full UI refresh of the panel.
			if (appliedLaf != UIManager.getLookAndFeel()) {
					updateUI();
			}
			applyEditorBackground(contentPanel, table);		
			cboContent.setSelectedItem(value instanceof MediaContent ? value : MediaContent.Other);
			return contentPanel;
	}

	private ScaleComboBox<MediaContent> cboContent = new ScaleComboBox<>(MediaContent.values());
	private ScalePanel contentPanel = new ScalePanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void updateUI() {
					super.updateUI();
					// Reapplies the background after the panel's own UI refresh.
					applyEditorBackground(this, null);
			}
	};
	private LookAndFeel appliedLaf;
}
