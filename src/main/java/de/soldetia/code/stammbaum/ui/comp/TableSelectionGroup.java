/*
 * Keeps the row selections of several registered tables acting as one selection. Each table gets
 * mouse, key and selection listeners: plain clicks and unmodified navigation clear the other
 * tables, menu-shortcut clicks keep them, and shift-clicks into another table call selectRange,
 * which spans the tables in registration order. A shared anchor (table plus view row) marks where
 * shift ranges start. The updating flag mutes the group's own listeners and the change callback
 * while the group changes several tables, so one notification follows each batch. Query methods
 * add up counts, find a single selected table, or collect distinct ids.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.ui.scale.ScaleElement;
import de.soldetia.code.stammbaum.ui.scale.ScaleTable;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TableSelectionGroup {

    /**
     * Registration order is the table order that selectRange spans and that getSelectedIds
     * follows.
     */
    private final List<SelectableTable> tablePanels = new ArrayList<>();

    /**
     * True while the group itself changes selections, so the selection listeners return early and
     * fireSelectionChanged stays silent until the batch is done.
     */
    private boolean updating = false;
    /**
     * Start point of shift ranges, possibly in another table than the click. An anchorViewRow of
     * -1 means no anchor.
     */
    private SelectableTable anchorPanel = null;
    private int anchorViewRow = -1;
    private Runnable selectionChangeListener;

	public void setSelectionChangeListener(Runnable selectionChangeListener) {
        this.selectionChangeListener = selectionChangeListener;
    }

    /**
     * Calls from inside a batch are dropped, so each batch method fires once itself after clearing
     * the flag.
     */
    private void fireSelectionChanged() {
        if (!updating && selectionChangeListener != null) {
            selectionChangeListener.run();
        }
    }

    /**
     * Tests the extended modifiers against the mask from ScaleElement.menuShortcut().
     */
    private static boolean isMenuShortcutDown(InputEvent e) {
        return (e.getModifiersEx() & ScaleElement.menuShortcut()) != 0;
    }

    private static boolean isNavigationKey(int keyCode) {
        return keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN
                || keyCode == KeyEvent.VK_HOME || keyCode == KeyEvent.VK_END
                || keyCode == KeyEvent.VK_PAGE_UP || keyCode == KeyEvent.VK_PAGE_DOWN;
    }

    /**
     * Pulls a row into 0..rowCount-1. With 5 rows, 7 becomes 4 and -2 becomes 0. Callers skip
     * empty tables, where the result would still be 0.
     */
    private static int clampRow(int row, int rowCount) {
        return Math.max(0, Math.min(row, rowCount - 1));
    }

    public void addTablePanel(SelectableTable tablePanel) {
        tablePanels.add(tablePanel);
        tablePanel.setTableSelectionGroup(this);
        JTable table = tablePanel.getTable();

        // For a ScaleTable, the row handed to the popup row selector becomes the only selected row
        // in the whole group and the new anchor.
        if (table instanceof ScaleTable st) {
            st.setPopupRowSelector(viewRow -> {
                clearOtherSelections(tablePanel);
                st.clearSelection();
                st.addRowSelectionInterval(viewRow, viewRow);
                setAnchor(tablePanel, viewRow);
                fireSelectionChanged();
            });
        }

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only unconsumed left-button presses on a real row change group state. Other
                // presses leave the selection to the table alone.
                if (!SwingUtilities.isLeftMouseButton(e) || e.isConsumed()) {
                    return;
                }
                int viewRow = table.rowAtPoint(e.getPoint());
                if (viewRow < 0) {
                    return;
                }
                boolean menuShortcutDown = isMenuShortcutDown(e);
                boolean shiftDown = e.isShiftDown();

                // An anchor that is missing, or stale because its row is now past that table's row
                // count, is replaced by this click. Within the anchor's table, the table's own
                // shift handling extends the range, and the group only clears the other tables
                // unless the menu shortcut is also held. A different table gets a cross-table
                // range.
                if (shiftDown) {
                    if (anchorPanel == null || anchorViewRow < 0 || anchorViewRow >= anchorPanel.getTable().getRowCount()) {
                        if (!menuShortcutDown) {
                            clearOtherSelections(tablePanel);
                        }
                        setAnchor(tablePanel, viewRow);
                    } else if (anchorPanel == tablePanel) {
                        if (!menuShortcutDown) {
                            clearOtherSelections(tablePanel);
                        }
                    } else {
                        selectRange(anchorPanel, anchorViewRow, tablePanel, viewRow, menuShortcutDown);
                    }
                } else if (menuShortcutDown) {
                    setAnchor(tablePanel, viewRow);
                } else {
                    clearOtherSelections(tablePanel);
                    setAnchor(tablePanel, viewRow);
                }
            }
        });

        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Plain navigation, and shift navigation inside the anchor's table, clear the
                // other tables. Navigation with the menu shortcut leaves them selected.
                if (!isNavigationKey(e.getKeyCode())) return;
                if (!isMenuShortcutDown(e) && !e.isShiftDown()) {
                    clearOtherSelections(tablePanel);
                } else if (!isMenuShortcutDown(e) && e.isShiftDown() && anchorPanel == tablePanel) {
                    clearOtherSelections(tablePanel);
                }
            }
        });

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (updating) {
                    return;
                }
                // On final events caused by a key press, EventQueue.getCurrentEvent is used to
                // re-run the keyboard rules. A plain key also moves the anchor to the table's
                // newly selected row, so a later shift-click starts there.
                if (!e.getValueIsAdjusting()) {
                    AWTEvent currentEvent = EventQueue.getCurrentEvent();
                    if (currentEvent instanceof KeyEvent ke) {
                        if (!isMenuShortcutDown(ke) && !ke.isShiftDown()) {
                            clearOtherSelections(tablePanel);
                            int selRow = table.getSelectedRow();
                            if (selRow >= 0) {
                                setAnchor(tablePanel, selRow);
                            }
                        } else if (!isMenuShortcutDown(ke) && ke.isShiftDown() && anchorPanel == tablePanel) {
                            clearOtherSelections(tablePanel);
                        }
                    }
                }
                // Reached for every change outside a batch, adjusting events during drags
                // included.
                fireSelectionChanged();
            }
        });

        // The menu-shortcut+A binding works while this table has focus and selects all rows in
        // every registered table.
        table.registerKeyboardAction(e -> selectAll(),
                KeyStroke.getKeyStroke(KeyEvent.VK_A, ScaleElement.menuShortcut()),
                JComponent.WHEN_FOCUSED);
    }

    public void setAnchor(SelectableTable tablePanel, int viewRow) {
        this.anchorPanel = tablePanel;
        this.anchorViewRow = viewRow;
    }

    /**
     * A null keepPanel clears every table. The single notification comes after the flag is reset.
     */
    public void clearOtherSelections(SelectableTable keepPanel) {
        updating = true;
        try {
            for (SelectableTable tp : tablePanels) {
                if (tp != keepPanel) {
                    tp.getTable().clearSelection();
                }
            }
        } finally {
            updating = false;
        }
        fireSelectionChanged();
    }

    /**
     * Empty tables are skipped because there is no row range to set.
     */
    public void selectAll() {
        updating = true;
        try {
            for (SelectableTable tp : tablePanels) {
                JTable t = tp.getTable();
                int rowCount = t.getRowCount();
                if (rowCount > 0) {
                    t.setRowSelectionInterval(0, rowCount - 1);
                }
            }
        } finally {
            updating = false;
        }
        fireSelectionChanged();
    }

    /**
     * Selects from fromRow in fromPanel to toRow in toPanel across all tables between them.
     * Without additive, tables outside that span are cleared and those inside are replaced.
     * Example with A(5 rows), B(3), C(4): from A row 2 to C row 1 gives A 2..4, B 0..2, C 0..1.
     * Going from C row 1 back to A row 2 selects the same rows, with the intervals given in
     * descending order. A panel that is not registered makes the call do nothing.
     */
    public void selectRange(SelectableTable fromPanel, int fromRow, SelectableTable toPanel, int toRow, boolean additive) {
        int fromIdx = tablePanels.indexOf(fromPanel);
        int toIdx = tablePanels.indexOf(toPanel);
        if (fromIdx < 0 || toIdx < 0) {
            return;
        }

        int minIdx = Math.min(fromIdx, toIdx);
        int maxIdx = Math.max(fromIdx, toIdx);

        updating = true;
        try {
            if (!additive) {
                for (int i = 0; i < tablePanels.size(); i++) {
                    if (i < minIdx || i > maxIdx) {
                        tablePanels.get(i).getTable().clearSelection();
                    }
                }
            }

            for (int i = minIdx; i <= maxIdx; i++) {
                JTable t = tablePanels.get(i).getTable();
                int rowCount = t.getRowCount();
                if (rowCount <= 0) {
                    continue;
                }

                int startRow;
                int endRow;

                // Within one table, both ends are only clamped. An end past the row count is
                // pulled to the last row.
                if (fromIdx == toIdx) {
                    startRow = clampRow(fromRow, rowCount);
                    endRow = clampRow(toRow, rowCount);
                } else if (fromIdx < toIdx) {
                    if (i == fromIdx) {
                        startRow = clampRow(fromRow, rowCount);
                        endRow = rowCount - 1;
                    } else if (i == toIdx) {
                        startRow = 0;
                        endRow = clampRow(toRow, rowCount);
                    } else {
                        startRow = 0;
                        endRow = rowCount - 1;
                    }
                } else {
                    if (i == fromIdx) {
                        startRow = clampRow(fromRow, rowCount);
                        endRow = 0;
                    } else if (i == toIdx) {
                        startRow = rowCount - 1;
                        endRow = clampRow(toRow, rowCount);
                    } else {
                        startRow = rowCount - 1;
                        endRow = 0;
                    }
                }

                if (additive) {
                    t.addRowSelectionInterval(startRow, endRow);
                } else {
                    t.setRowSelectionInterval(startRow, endRow);
                }
            }
        } finally {
            updating = false;
        }
        fireSelectionChanged();
    }

    /**
     * Adds up the selected rows over all tables, so a row count is never checked against ids.
     */
    public int getSelectedRowCount() {
        int count = 0;
        for (SelectableTable tp : tablePanels) {
            count += tp.getTable().getSelectedRowCount();
        }
        return count;
    }

    /**
     * Returns a table only if exactly one row is selected in the whole group. Two tables with one
     * row each, a table with two rows, or no selection at all give null.
     */
    public SelectableTable getSingleSelectedTable() {
        SelectableTable single = null;
        for (SelectableTable tp : tablePanels) {
            int count = tp.getTable().getSelectedRowCount();
            if (count == 1) {
                if (single != null) {
                    return null;
                }
                single = tp;
            } else if (count > 1) {
                return null;
            }
        }
        return single;
    }

    public int[] getSelectedIds() {
        // LinkedHashSet drops ids selected in more than one table and keeps first-seen order in
        // table registration order.
        Set<Integer> ids = new LinkedHashSet<>();
        for (SelectableTable tp : tablePanels) {
            for (int id : tp.getOwnSelectedIds()) {
                ids.add(id);
            }
        }
        int[] result = new int[ids.size()];
        int i = 0;
        for (int id : ids) {
            result[i++] = id;
        }
        return result;
    }
}
