/*
 * Builds one row of a filter editor: a column chooser, an operator chooser, an operand field and a
 * remove button, laid out left to right in scaled sizes. The row shares the owning FilterPanel's
 * table model and filter handler and the edit panel's event handlers, so Enter in the operand
 * field or a click on remove reruns the panel's filtering. Callers use valid() to check the row,
 * then getRowFilter() to turn the current selections into a RowFilter over the table model's rows,
 * which is numeric for Integer columns and built from the panel's string filter params for other
 * columns.
 */
package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.Operator;
import de.soldetia.code.stammbaum.model.OperatorEntry;
import de.soldetia.code.stammbaum.ui.HelpLinkHandler;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.FilterEditPanel;
import de.soldetia.code.stammbaum.ui.comp.FilterPanel;
import de.soldetia.code.stammbaum.ui.comp.TableModelComboBoxModel;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.Filters;
import de.soldetia.code.stammbaum.util.PatternUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.RowFilter;

public class ConditionPanel<T extends Dataset<T>> extends ScalePanel {

    private static final long serialVersionUID = 1L;

    private FilterPanel<T> filterPanel;
    private FilterEditPanel<T> editPanel;
    private ScaleComboBox<String> cboField;
    private ScaleComboBox<OperatorEntry> cboOperator;
    private ScaleTextField txtOperand;
    private JButton cmdRemove;


    public ConditionPanel(FilterPanel<T> filterPanel, int yPos) {
        super(ScaleMode.RESIZE);
        this.filterPanel = filterPanel;
        editPanel = filterPanel.getEditPanel();

        setLayout(new FlowLayout(FlowLayout.LEFT, 10, 3));
        // The caller supplies yPos so that several condition rows can be stacked vertically in the
        // edit panel.
        setBounds2(0, yPos, 350, 25);

        // The selected index of this combo box is used directly as the model column index in
        // valid() and getRowFilter().
        cboField = new ScaleComboBox<>(new TableModelComboBoxModel(filterPanel.getTableModel()));
        cboField.addItemListener(editPanel.getEM().getFieldHandler());
        cboField.setBounds2(-1, -1, 110, 20);
        add(cboField);

        cboOperator = new ScaleComboBox<>(new DefaultComboBoxModel<>(FilterEditPanel.STRING_OPERATORS));
        cboOperator.setBounds2(-1, -1, 45, 20);
        add(cboOperator);

        txtOperand = new ScaleTextField();
        txtOperand.addKeyListener(editPanel.getEM().getKeyHandler());
        txtOperand.addActionListener(filterPanel.getFilterHandler());
        txtOperand.setBounds2(-1, -1, 120, 20);
        add(txtOperand);

        cmdRemove = new JButton("-");
        // Shrinking the left and right margins lets the "-" label fit inside the 20-pixel-wide
        // button.
        Insets insets = cmdRemove.getMargin();
        insets.left = insets.right = 2;
        cmdRemove.setMargin(insets);
        // The action command carries the number of conditions the edit panel held when this row
        // was built, so it is 2 for the third row added. That position travels with every click
        // event.
        cmdRemove.setActionCommand(editPanel.getConditionsSize() + "");
        // Removing a condition also reruns the filter, so the table reflects the remaining
        // conditions at once; Swing notifies the last-added listener first, so the filter is
        // added before the remove handler.
        cmdRemove.addActionListener(filterPanel.getFilterHandler());
        cmdRemove.addActionListener(editPanel.getEM().getRemoveConditionHandler());
        cmdRemove.setPreferredSize(new Dimension(20, 20));
        add(cmdRemove);

        HelpLinkHandler.register(cboField, "#abfrageneditor");
        HelpLinkHandler.register(cboOperator, "#abfrageneditor");
        HelpLinkHandler.register(txtOperand, "#abfrageneditor");
        HelpLinkHandler.register(cmdRemove, "#abfrageneditor");
    }

    public JComboBox<String> getField() {
        return cboField;
    }

    public ScaleComboBox<OperatorEntry> getOperator() {
        return cboOperator;
    }

    public ScaleTextField getOperand() {
        return txtOperand;
    }

    public JButton getRemove() {
        return cmdRemove;
    }

    /**
     * Returns false when no column is selected. For an Integer column the operand must also pass
     * checkInteger. Any other column accepts any operand text, including empty text.
     */
    public boolean valid() {
        int modelIdx = cboField.getSelectedIndex();
        if (modelIdx < 0) {
            return false;
        }
        if (filterPanel.getTableModel().getColumnClass(modelIdx).equals(Integer.class)) {
            if (!editPanel.checkInteger(txtOperand, true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires a selected column and operator, as getSelectedIndex() is passed straight to
     * getColumnClass. Call valid() first.
     */
    public RowFilter<AdvancedTableModel<T>, Integer> getRowFilter() {
        RowFilter<AdvancedTableModel<T>, Integer> rf;
        int modelIdx = cboField.getSelectedIndex();
        OperatorEntry operatorEntry = (OperatorEntry) cboOperator.getSelectedItem();
        Operator operator = operatorEntry.getOperator();
        if (filterPanel.getTableModel().getColumnClass(modelIdx).equals(Integer.class)) {
            // The operand text goes through PatternUtil.resolveIntPattern before the numeric
            // filter is built.
            int operand = PatternUtil.resolveIntPattern(txtOperand.getText());
            rf = Filters.numberFilter(operator, operand, modelIdx);
        } else {
            String str = txtOperand.getText();
            List<RowFilter<AdvancedTableModel<T>, Integer>> params = filterPanel.getFilterParams(str, operator, modelIdx);
            // For NE the string params are combined with AND, so a row passes only when it fails
            // to match every param. All other operators use OR, so a row passes when any one param
            // matches.
            if (operator == Operator.NE) {
                rf = RowFilter.andFilter(params);
            } else {
                rf = RowFilter.orFilter(params);
            }
        }
        return rf;
    }
}
