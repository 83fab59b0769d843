/*
 * A combo box model whose entries are the column names of a table model. Size and names are read
 * from the table model on each call, so the entries follow its current columns, while selection
 * handling is inherited.
 */
package de.soldetia.code.stammbaum.ui.comp;

import javax.swing.DefaultComboBoxModel;
import javax.swing.table.TableModel;

public class TableModelComboBoxModel extends DefaultComboBoxModel<String> {

    private static final long serialVersionUID = 1L;
    
    private TableModel tableModel;
    
    public TableModelComboBoxModel(TableModel tableModel) {
        this.tableModel = tableModel;
    }
    
    public String getElementAt(int index) {
        return tableModel.getColumnName(index);
    }
    
    public int getSize() {
        return tableModel.getColumnCount();
    }
}
