package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.ui.comp.AbstractPanel;
import de.soldetia.code.stammbaum.ui.comp.PanelAction;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;

import java.awt.event.ActionListener;

import javax.swing.JTable;

/**
 * Manager for a table panel used as a selection window. It neither adds nor
 * removes datasets; instead it reports the user's OK / Cancel / Take-over
 * decisions to a bound {@link SelectionListener}.
 */
public class SelectManager extends PanelManager implements TableManager {

    /** The bound table panel. */
    final TablePanel<?> tablePanel;

    /** Cached table of {@link #tablePanel}. */
    private final JTable table;

    /** Currently bound listener; {@code null} means no callbacks are forwarded. */
    private SelectionListener selectionListener;

    /** {@link PanelAction#OK PanelAction.OK} callback registered on {@link #addPanel(AbstractPanel)}. */
    private final ActionListener okHandler;

    /** {@link PanelAction#CANCEL PanelAction.CANCEL} callback registered on {@link #addPanel(AbstractPanel)}. */
    private final ActionListener cancelHandler;

    /** {@link PanelAction#APPLY PanelAction.APPLY} callback registered on {@link #addPanel(AbstractPanel)}. */
    private final ActionListener takeOverHandler;

    /**
     * @param tablePanel the table panel hosted inside the selection window; the
     *                   manager wires the OK, Cancel and Take-over actions and
     *                   refreshes the OK / APPLY states on every selection change
     */
    public SelectManager(TablePanel<?> tablePanel) {
        this.tablePanel = tablePanel;
        this.table = tablePanel.getTable();
        // The selected IDs are read when the action fires, not when the manager is built.
        this.okHandler = e -> doOk(TableManager.getSelectedIds(this.tablePanel));
        this.cancelHandler = e -> doCancel();
        this.takeOverHandler = e -> doTakeOver(TableManager.getSelectedIds(this.tablePanel));
        // Every selection change re-enables or disables OK and APPLY.
        this.table.getSelectionModel().addListSelectionListener(e -> updateStates());
        // Registering happens last because addPanel needs the handlers and the table set above.
        addPanel(tablePanel);
    }

    /**
     * {@inheritDoc}
     * <p>Registers the {@code okHandler} / {@code cancelHandler} /
     * {@code takeOverHandler} on the appropriate {@link PanelAction}.</p>
     */
    @Override
    public void addPanel(AbstractPanel panel) {
        // The base class gets the panel even when it is null; only the handler wiring is skipped.
        super.addPanel(panel);
        if (panel == null) {
            return;
        }
        panel.addActionHandler(PanelAction.OK, okHandler);
        panel.addActionHandler(PanelAction.CANCEL, cancelHandler);
        panel.addActionHandler(PanelAction.APPLY, takeOverHandler);
        // The new panel's buttons start from the current selection state.
        updateStates();
    }

    /** Binds the listener that receives the selection callbacks. */
    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /** @return {@code true} when at least one row of the table is currently selected. */
    private boolean hasSelection() {
        // Null table or no selected row both count as no selection.
        if (table == null || table.getSelectedRowCount() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Recomputes the enabled state of the OK and APPLY actions from
     * {@link #canTakeOver()}.
     */
    @Override
    public void updateStates() {
        boolean enabled = canTakeOver();
        setPanelActionEnabled(PanelAction.OK, enabled);
        setPanelActionEnabled(PanelAction.APPLY, enabled);
    }

    /**
     * @return {@code true} when the OK and APPLY actions can be triggered,
     *         i.e. when rows are selected.
     */
    public boolean canTakeOver() {
        return hasSelection();
    }

    /**
     * Forwards the OK action to the bound listener, if any.
     *
     * @param datasetIds the selected dataset ids
     */
    public void doOk(int[] datasetIds) {
        // With no listener bound, the actions do nothing and give no feedback.
        if (selectionListener == null) {
            return;
        }
        selectionListener.doOk(datasetIds);
    }

    /**
     * Forwards the Cancel action to the bound listener, if any.
     */
    public void doCancel() {
        if (selectionListener == null) {
            return;
        }
        selectionListener.doCancel();
    }

    /**
     * Forwards the Take-over action to the bound listener, if any.
     *
     * @param datasetIds the selected dataset ids
     */
    public void doTakeOver(int[] datasetIds) {
        if (selectionListener == null) {
            return;
        }
        selectionListener.doTakeOver(datasetIds);
    }

}
