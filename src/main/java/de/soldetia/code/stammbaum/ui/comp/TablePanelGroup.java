/*
 * Keeps several TablePanels that show the same columns in step. A column dragged in one table is
 * moved in every other table, and a column-choice event is passed to every panel. With dynamic
 * width on, a width change on one ScaleTableColumn is copied to the matching column in every
 * panel. An instance flag for moves and a static flag for widths, shared by all groups, stop the
 * copies from echoing back. Panels must be added before setDynamicWidth or
 * setTableHeaderPopupMenu, which only affect panels already present.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.scale.ScaleTableColumn;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

@SuppressWarnings({"unchecked","rawtypes"})
public class TablePanelGroup<T extends Dataset<T>> {

    private boolean dynamicWidth;
    private boolean hasTableHeaderPopup;
    private boolean programmaticColumnMove;
    
    
    class ColumnPropertyChangeHandler implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            if(!evt.getPropertyName().equals("preferredWidth"))
                return;
            
            // While widths are being copied below, every setPreferredWidth call fires this handler
            // again. This check ends that recursion.
            if(globalProgrammaticColumnWidthChange)
                return;
            
            ScaleTableColumn stc = (ScaleTableColumn)evt.getSource();
            TablePanelGroup.setProgrammaticColumnWidthChange();
            try {
                for(TablePanel tablePanel: tablePanels) {
                    JTable table = tablePanel.getTable();
                    // Columns are matched by model index, so the right column is found even if a
                    // table's view order differs.
                    int viewIndex = table.convertColumnIndexToView(stc.getModelIndex());
                    TableColumn tc = table.getColumnModel().getColumn(viewIndex);
                    
                    if(tc instanceof ScaleTableColumn) {
                        ScaleTableColumn targetStc = (ScaleTableColumn)tc;
                        targetStc.setBaseWidth(stc.getBaseWidth());
                    }
                    
                    // The source column already has this width and only receives its own base
                    // width.
                    if(tc != stc) {
                        tc.setPreferredWidth(stc.getPreferredWidth());
                    }
                }
            }
            finally {
                // Cleared in finally so an exception cannot leave width syncing switched off for
                // all groups.
                TablePanelGroup.unsetProgrammaticColumnWidthChange();
            }
            
            columnWidthChanged();
        }
    }
    
    class ChangeColumnHandler implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // While set, columnMoved returns at once, so moves made during the panels' updates are
            // not mirrored.
            programmaticColumnMove = true;
            for(TablePanel tablePanel: tablePanels) {
                tablePanel.columnModelChanged(e);
            }
            programmaticColumnMove = false;
            
            columnWidthChanged();
        }
    }

    class ColumnModelHandler extends TableColumnModelAdapter {

        public void columnAdded(TableColumnModelEvent e) {
            // Only needed with dynamic width. Columns added later get the width listener here, and
            // columns present at setDynamicWidth were hooked there.
            if(!dynamicWidth)
                return;
            
            TableColumnModel tcm = (TableColumnModel)e.getSource();
            TableColumn tc = tcm.getColumn(e.getToIndex());
            tc.addPropertyChangeListener(columnPropertyChangeHandler);
        }

        public void columnMoved(TableColumnModelEvent e) {
            // Events with equal from and to indexes change nothing and are skipped.
            if(e.getFromIndex() == e.getToIndex() || programmaticColumnMove)
                return;

            programmaticColumnMove = true;
            for(TablePanel tablePanel: tablePanels) {
                TableColumnModel tcm = tablePanel.getTableColumnModel();
                if(tcm == e.getSource())
                    continue;
                
                // The same view indexes are used in every panel, which keeps them aligned only
                // while all panels share one column order.
                tcm.moveColumn(e.getFromIndex(), e.getToIndex());
            }
            programmaticColumnMove = false;
        }
    }
    
    
    // Static, so a width copy in progress in any group blocks width handling in all groups.
    private static boolean globalProgrammaticColumnWidthChange = false;
    
    
    private ChangeColumnHandler changeColumnHandler;
    private ColumnPropertyChangeHandler columnPropertyChangeHandler;
    private ColumnModelHandler columnModelHandler;
    private List<TablePanel<T>> tablePanels = new ArrayList<TablePanel<T>>();
    
    private int selectedColumn;
    
    
    public TablePanelGroup() {
        super();
        
        // Stays null until setDynamicWidth creates it.
        columnPropertyChangeHandler = null;
        changeColumnHandler = new ChangeColumnHandler();
        columnModelHandler = new ColumnModelHandler();
        dynamicWidth = false;
        hasTableHeaderPopup = false;
        programmaticColumnMove = false;
        
        selectedColumn = 0;
    }
    
    public static boolean isProgrammaticColumnWidthChange() {
        return globalProgrammaticColumnWidthChange;
    }
    
    public static void setProgrammaticColumnWidthChange() {
        globalProgrammaticColumnWidthChange = true;
    }
    
    public static void unsetProgrammaticColumnWidthChange() {
        globalProgrammaticColumnWidthChange = false;
    }
    
    public void addTablePanel(TablePanel<T> tablePanel) {
        // Adding a panel after dynamic width or the header popup is set would leave that panel
        // without either feature, so it throws.
        if(dynamicWidth || hasTableHeaderPopup)
            throw new IllegalStateException();
        
        tablePanels.add(tablePanel);
        tablePanel.setTablePanelGroup(this);
        tablePanel.getTableColumnModel().addColumnModelListener(columnModelHandler);
    }
    
    public ChangeColumnHandler getChangeColumnHandler() {
        return changeColumnHandler;
    }
    
    int getSelectedColumn() {
        return selectedColumn;
    }
    
    public void setSelectedColumn(int selectedColumn) {
        this.selectedColumn = selectedColumn;
    }
    
    public void setDynamicWidth() {
        dynamicWidth = true;
        columnPropertyChangeHandler = new ColumnPropertyChangeHandler();
        
        for(TablePanel tablePanel: tablePanels) {
            for(int viewCol=0; viewCol<tablePanel.getTable().getColumnModel().getColumnCount(); viewCol++) {
                TableColumn tc = tablePanel.getTable().getColumnModel().getColumn(viewCol);
                // Every column must be a ScaleTableColumn, otherwise this cast throws
                // ClassCastException.
                ScaleTableColumn stc = (ScaleTableColumn)tc;
                
                stc.addPropertyChangeListener(columnPropertyChangeHandler);
            }
        }
    }
    
    public void setTableHeaderPopupMenu() {
        hasTableHeaderPopup = true;
        
        for(TablePanel tablePanel: tablePanels) {
            tablePanel.setTableHeaderPopupMenu();
        }
    }
    
    private void columnWidthChanged() {
        for(TablePanel tablePanel: tablePanels) {
            if(tablePanel.hasBaseBounds()) {
                tablePanel.updateBaseBounds();
            }
        }
        
        // Base bounds are updated first, then the frame is rescaled with factor 1.0 so the new
        // widths take effect.
        StammbaumFrame.getInstance().scale(1.0);
    }
}
