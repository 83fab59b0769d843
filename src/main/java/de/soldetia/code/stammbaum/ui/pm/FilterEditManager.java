/*
 * Edits a saved table view for a filter panel: its name, reference date, distinct flag, filter
 * conditions, column layout and sort keys. reset() loads the current view into the editor panel,
 * table columns and row sorter, and save() writes them back and persists the whole configuration.
 * changed() compares the live editor and table state with the stored view, and the can* checks
 * build on it and on the cached validation result. Two listeners set dirty flags when the table's
 * columns or sorting change; these flags decide whether changed() compares layout and sort and
 * whether reset() rebuilds them. Most mutations end in updateStates(), which greys out views
 * matching a default view by name, revalidates the input and refreshes buttons, the reference date
 * and the enclosing panel.
 */
package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.Condition;
import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.persist.JsonPersistManager;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.ConditionPanel;
import de.soldetia.code.stammbaum.ui.comp.FilterEditPanel;
import de.soldetia.code.stammbaum.ui.comp.FilterPanel;
import de.soldetia.code.stammbaum.ui.comp.SortedComboBoxModel;
import de.soldetia.code.stammbaum.ui.comp.TableColumnModelAdapter;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;
import de.soldetia.code.stammbaum.ui.scale.ScaleTableColumn;
import de.soldetia.code.stammbaum.util.DateUtil;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.NameUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Generic over the dataset type shown in the table. Stored views keep field indexes, while the
 * table works in model column indexes, so every transfer goes through the table model's conversion
 * methods.
 */
public class FilterEditManager<T extends Dataset<T>> extends EditManager {
    //--------------------
    // Private data
    //--------------------

    private final FilterPanel<T> filterPanel;        // Enclosing filter panel
    /**
     * Owns the text fields, checkbox, Add button and condition rows that the handlers below lay
     * out and toggle.
     */
    private final FilterEditPanel<T> editPanel;      // Embedded filter editor panel
    /**
     * Taken from the edit panel in the constructor, so the editor and its table always belong
     * together.
     */
    private final TablePanel<T> tablePanel;          // Embedded table panel
    /**
     * Converts between the field indexes stored in views and the model column indexes used by the
     * table, the sorter and the field combo boxes. It also receives the reference date.
     */
    private final AdvancedTableModel<T> tableModel;          // Table model
    //
    // Event handlers
    private final ColumnModelHandler columnModelHandler;     // Listener for table column modifications
    /**
     * Its dirty flag and that of columnModelHandler are cleared together after every reset() and
     * save().
     */
    private final RowSorterHandler rowSorterHandler; // Listener for table sorting modifications
    //
    // Event handlers
    private final ApplyListener applyHandler =
            this::updateStates;
    /**
     * Shared instances, so reset() can invoke the same logic directly to rebuild condition rows.
     */
    private final ActionListener addConditionHandler = new AddConditionHandler();
    private final ActionListener removeConditionHandler = new RemoveConditionHandler();
    //
    private View currentView;                // View selected for editing, or null
    /**
     * Result of the last validation in updateStates(). canSave, canNew and canDuplicate read this
     * cached value instead of revalidating.
     */
    private boolean lastValid = true;                // Validation state of editing panel

    //--------------------
    // Constructor
    //--------------------

    /**
     * Constructor
     *
     * @param parent      Parent window
     * @param filterPanel Enclosing filter panel
     * @param editPanel   Embedded filter editor panel
     */
    public FilterEditManager(final Window parent,
                             final FilterPanel<T> filterPanel,
                             final FilterEditPanel<T> editPanel) {
        // Delegates with the Swing dialog implementation, which is used for the delete
        // confirmation and the save error.
        this(parent, filterPanel, editPanel, SwingEditDialogs.INSTANCE);
    }

    public FilterEditManager(final Window parent,
                             final FilterPanel<T> filterPanel,
                             final FilterEditPanel<T> editPanel,
                             final EditDialogs dialogs) {
        // The dialogs are later fetched through getDialogs() for confirmation and error messages.
        super(parent, dialogs);

        this.filterPanel = filterPanel;
        this.editPanel = editPanel;
        // Registers the editor with the inherited panel list. A null or already registered panel
        // is ignored there.
        addPanel(editPanel);
        tablePanel = editPanel.getTablePanel();
        tableModel = tablePanel.getTableModel();

        // Check for column modifications
        this.columnModelHandler = new ColumnModelHandler();
        // Registered once for the manager's lifetime. Adding, removing, moving or resizing a
        // column marks the layout as changed.
        tablePanel.getTableColumnModel().addColumnModelListener(columnModelHandler);

        // Check for table sorting modifications
        this.rowSorterHandler = new RowSorterHandler();
        // Sorting events mark the sort order as changed and trigger a state refresh.
        tablePanel.getRowSorter().addRowSorterListener(rowSorterHandler);

        // Choose no view as the default
        this.currentView = null;
    }

    //--------------------
    // Getter
    //--------------------

    /**
     * Get state-changing event handler
     */
    public ApplyListener getApplyHandler() {
        return applyHandler;
    }

    /**
     * Also invoked directly by reset() to rebuild the condition rows.
     */
    public ActionListener getAddConditionHandler() {
        return addConditionHandler;
    }

    /**
     * Reads the row index from the event's action command.
     */
    public ActionListener getRemoveConditionHandler() {
        return removeConditionHandler;
    }

    /**
     * Indicate a view, whose values cannot be altered
     */
    private boolean isDefaultView() {
        // With no view selected nothing counts as default, so the callers' own null checks decide.
        if (currentView == null) {
            return false;
        }

        // Compare by name
        for (View view : tableModel.getDefaultViews()) {
            // Matching is by name only, so any view carrying a default view's name is treated as
            // read-only.
            if (currentView.getName().equals(view.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Getter for {@link #currentView}
     */
    public View getCurrentView() {
        return currentView;
    }

    //--------------------
    // Setter
    //--------------------

    /**
     * Setter for {@link #currentView}
     */
    public void setCurrentView(final View currentView) {
        // Both dirty flags are forced on so reset() rebuilds the columns and sort keys from the
        // new view instead of keeping the previous view's layout.
        this.currentView = currentView;
        columnModelHandler.setChanged(true);
        rowSorterHandler.setChanged(true);
        reset();
    }

    //--------------------
    // Status
    //--------------------

    /**
     * Decide whether stored query can be updated
     */
    @Override
    public boolean canSave() {
        // Saving needs a user view with pending differences and valid input.
        if (currentView == null || isDefaultView()) {
            return false;
        }

        if (!changed() || !lastValid) {
            return false;
        }

        return true;
    }

    /**
     * Decide whether stored query can be discarded
     */
    @Override
    public boolean canReset() {
        // Unlike canSave, validity is not required, so invalid input can still be discarded.
        if (currentView == null || isDefaultView()) {
            return false;
        }

        if (!changed()) {
            return false;
        }

        return true;
    }

    /**
     * Decide whether a new query can be created
     */
    @Override
    public boolean canNew() {
        // A new view is derived from the current one, so one must be selected.
        if (currentView == null) {
            return false;
        }

        // For a default view changed() is always false, so New stays allowed. For a user view it
        // is blocked while edits are pending or the input is invalid, e.g. after typing a new name
        // and not saving yet.
        if (!isDefaultView() && (changed() || !lastValid)) {
            return false;
        }

        return true;
    }

    /**
     * Decide whether current query can be duplicated
     */
    @Override
    public boolean canDuplicate() {
        // Duplication copies the current view, so one must exist.
        if (currentView == null) {
            return false;
        }

        // Same rule as canNew: a user view must be saved and valid first, a default view can
        // always be copied.
        if (!isDefaultView() && (changed() || !lastValid)) {
            return false;
        }

        return true;
    }

    /**
     * Decide whether current query can be deleted
     */
    @Override
    public boolean canDelete() {
        // Default views can never be deleted; any other selected view can, even with unsaved
        // edits.
        if (currentView == null || isDefaultView()) {
            return false;
        }

        return true;
    }

    //--------------------
    // Updater
    //--------------------

    /**
     * Decide whether input fields should be editable
     */
    @Override
    public void updateStates() {
        // Without a view there is nothing to enable, validate or sync, so the components keep
        // their state.
        if (currentView == null) {
            return;
        }

        boolean defaultView = isDefaultView();
        // Read-only default views get the inactive text field background, user views the normal
        // one.
        Color bgColor = defaultView ?
                UIManager.getColor("TextField.inactiveBackground") :
                UIManager.getColor("TextField.background");

        editPanel.txtName.setBackground(bgColor);
        editPanel.txtCurrentTime.setBackground(bgColor);
        // Old messages are cleared before validation so only current problems remain visible.
        editPanel.clearErrorMessageDisplay();

        // Enable editing / Change background
        for (ConditionPanel<T> condPanel : editPanel.getConditions()) {
            // Every condition row is locked or unlocked as a whole, including its remove button.
            condPanel.getField().setEnabled(!defaultView);
            condPanel.getOperator().setEnabled(!defaultView);
            condPanel.getOperand().setEnabled(!defaultView);
            condPanel.getOperand().setEditable(!defaultView);
            condPanel.getOperand().setBackground(bgColor);
            condPanel.getRemove().setEnabled(!defaultView);
        }

        editPanel.txtName.setEditable(!defaultView);

        editPanel.txtCurrentTime.setEditable(!defaultView);
        editPanel.chkDistinct.setEnabled(!defaultView);

        editPanel.cmdAdd.setEnabled(!defaultView);

        // Check validity
        lastValid = defaultView || editPanel.valid();

        // Show or block edit buttons
        applyEditButtonStates();

        // Update current time
        // (When field is invalid, keep last table model value as is.)
        if (editPanel.checkDate(editPanel.txtCurrentTime, false, false, true, false)) {
            // Only a date that passes the check is pushed to the table model, so a half-typed date
            // leaves the previous reference date in effect.
            String ct = editPanel.txtCurrentTime.getText().trim();
            // An empty field means today, e.g. "" gives LocalDate.now(); otherwise the text is
            // parsed by DateUtil.
            LocalDate currentTime = ct.isEmpty() ? LocalDate.now() : DateUtil.getDate(ct);
            tableModel.setCurrentDate(currentTime);
        }

        // Update query list
        filterPanel.getViewsModel().updateItems();

        // Update toolbar (with enclosing filter panel)
        filterPanel.refreshFilterChrome();
    }

    //--------------------
    // Event handlers
    //--------------------

    /**
     * Callback to create a new view
     *
     * @return Whether new view has been created
     */
    @Override
    public boolean doNew() {
        // Returns false without touching the list when no view is selected or unsaved edits exist.
        if (!canNew()) {
            return false;
        }

        // The new view takes only the column layout and sort order from the current view.
        View newView = new View(currentView.getColumns(), currentView.getColumnSorts());
        filterPanel.getViewsModel().addElement(newView);
        // The new view becomes the selection in the views list.
        filterPanel.getViewsModel().setSelectedItem(newView);
        updateStates();
        // Focus moves to the name field so the new view can be named right away.
        editPanel.txtName.requestFocus();
        return true;
    }

    /**
     * Callback to duplicate current view
     */
    @Override
    public void doDuplicate() {
        // Same preconditions as canDuplicate; nothing happens otherwise.
        if (!canDuplicate()) {
            return;
        }

        String viewName = currentView.getName();
        // Copy constructor; the clone is renamed below before being listed.
        View clonedView = new View(currentView);

        // Collects the names of every view in the list so the clone's name can be derived against
        // them.
        List<String> existingViewNames = new ArrayList<>();
        SortedComboBoxModel<View> vm = filterPanel.getViewsModel();
        for (View view : vm) {
            existingViewNames.add(view.getName());
        }

        // Derives the clone's name from the original name and the collected names.
        viewName = NameUtil.getUniqueName(viewName, existingViewNames);

        clonedView.setName(viewName);
        filterPanel.getViewsModel().addElement(clonedView);
        filterPanel.getViewsModel().setSelectedItem(clonedView);
        updateStates();
        editPanel.txtName.requestFocus();
    }

    /**
     * Callback to delete current view
     */
    @Override
    public boolean doDelete() {
        // Refuses default views and an empty selection and reports false.
        if (!canDelete()) {
            return false;
        }

        // A view with an empty name is removed without asking.
        if (!currentView.getName().isEmpty()) {
            boolean confirmed = getDialogs().confirmDelete(editPanel,
                    I18n.t("pm.deleteQueryConfirm", I18n.translateViewName(currentView.getName())),
                    I18n.t("dialog.deleteTitle"));
            if (!confirmed) {
                return false;
            }
        }

        // Clean up fields
        reset();

        // Remove view
        filterPanel.getViewsModel().removeElement(currentView);
        // After removal the list's selected item becomes the current view, and reset() reloads the
        // editor from it.
        currentView = filterPanel.getViewsModel().getSelectedItem();
        reset();

        // Test whether default view has been deleted as well
        boolean defaultStillExists = false;
        // If the configured default view name no longer matches any listed view, the setting falls
        // back to "Standard".
        String defaultView = App.config.getGeneral().getDefaultView();
        for (View view : filterPanel.getViewsModel()) {
            if (view.getName().equals(defaultView)) {
                defaultStillExists = true;
                break;
            }
        }
        if (!defaultStillExists) {
            App.config.getGeneral().setDefaultView("Standard");
        }

        // Save settings
        persist();
        // Returns true even if persisting failed, because persist() reports the error itself.
        return true;
    }

    /**
     * Decide whether user has changed options
     */
    @Override
    public boolean changed() {
        // Default views and an empty selection never count as changed, which keeps Save and Reset
        // disabled for them.
        if (currentView == null || isDefaultView()) {
            return false;
        }

        // Test changes in sort order
        List<? extends RowSorter.SortKey> sortKeys = tablePanel.getRowSorter().getSortKeys();
        // Sort keys are compared only after the sorter reported a change; otherwise the sort order
        // counts as unchanged.
        if (rowSorterHandler.hasChanged()) {
            // Compare number of sort keys
            if (sortKeys.size() != currentView.getColumnSorts().size()) {
                // A different number of sort keys is already a difference.
                return true;
            }

            // Compare details of sort keys
            for (int i = 0; i < sortKeys.size(); i++) {
                RowSorter.SortKey sortKey = sortKeys.get(i);
                ColumnSort columnSort = currentView.getColumnSort(i);
                // Stored sorts hold field indexes and the sorter holds model column indexes, so
                // the stored value is converted before comparing.
                int columnSortCol = tableModel.fieldToColumnIndex(columnSort.getFieldIndex());
                if (sortKey.getColumn() != columnSortCol) {
                    return true;
                }
                // The stored order is the SortOrder ordinal: ASCENDING is 0, DESCENDING is 1,
                // UNSORTED is 2. A key switched from ascending to descending therefore compares 1
                // against 0.
                if (sortKey.getSortOrder().ordinal() != columnSort.getSortOrder()) {
                    return true;
                }
            }
        }

        // Test table columns
        if (columnModelHandler.hasChanged()) {
            // Compare number of columns
            if (tablePanel.getTableColumnModel().getColumnCount() != currentView.getColumns().size()) {
                // A column added or removed is detected by the count alone.
                return true;
            }

            // Compare details of columns
            for (int i = 0; i < tablePanel.getTableColumnModel().getColumnCount(); i++) {
                // Position i in the column model is compared with the i-th stored column, so
                // moving columns counts as a change.
                ScaleTableColumn tc = (ScaleTableColumn) tablePanel.getTableColumnModel().getColumn(i);
                Column column = currentView.getColumn(i);
                // The view position is mapped to a model index and then to a field index, the same
                // chain save() uses.
                int modelIndex = tablePanel.getTable().convertColumnIndexToModel(i);
                int fieldIndex = tableModel.columnToFieldIndex(modelIndex);
                if (fieldIndex != column.getFieldIndex()) {
                    return true;
                }
                // Compares the base width, the same value save() stores for each column.
                if (tc.getBaseWidth() != column.getWidth()) {
                    return true;
                }
            }
        }

        // Test name
        if (!editPanel.txtName.getText().equals(currentView.getName())) {
            // Exact text comparison, so added leading or trailing spaces also count as a change.
            return true;
        }

        // Test conditions
        if (editPanel.getConditionsSize() != currentView.getConditions().size()) {
            // A condition row added or removed is detected by the count alone.
            return true;
        }
        // Rows are compared in order with the stored conditions, row i against condition i.
        for (int i = 0; i < editPanel.getConditionsSize(); i++) {
            // Get current condition
            ConditionPanel<T> condPanel = editPanel.getConditions().get(i);
            Condition cond = currentView.getCondition(i);

            // Check field
            int fieldIndex = cond.getFieldIndex();
            // The field combo box index equals the model column index, so the stored field index
            // is converted first.
            int modelIndex = tableModel.fieldToColumnIndex(fieldIndex);
            if (condPanel.getField().getSelectedIndex() != modelIndex) {
                return true;
            }

            // Check operator
            if (condPanel.getOperator().getSelectedIndex() != cond.getOperator()) {
                return true;
            }

            // Check operand
            if (!condPanel.getOperand().getText().equals(cond.getOperand())) {
                // Operand text is compared exactly, without trimming.
                return true;
            }
        }

        // Check current time
        if (!editPanel.txtCurrentTime.getText().equals(currentView.getParameters().getCurrentTime())) {
            // Compared as raw text, so an empty stored time and an empty field match.
            return true;
        }

        // Check DISTINCT
        return editPanel.chkDistinct.isSelected() ^ currentView.getParameters().isDistinct();
    }

    /**
     * Callback to update current view
     */
    @Override
    public void doSave() {
        // Refilters afterwards so the table shows the result of the stored conditions.
        super.doSave();
        filterPanel.filter();
    }

    /**
     * Writes the editor and table state into the current view. It returns early unless canSave()
     * allows saving.
     */
    @Override
    public void save() {
        // The cached validity may be stale; refreshing states revalidates it before the check
        // below.
        if (!canSave() && changed()) {
            updateStates();
        }

        if (!canSave()) {
            return;
        }

        // Rename current view
        if (currentView.getName().equals(App.config.getGeneral().getDefaultView())) {
            // Keeps the configured default view pointing at this view when it is renamed.
            App.config.getGeneral().setDefaultView(editPanel.txtName.getText());
        }
        currentView.setName(editPanel.txtName.getText());

        // Store current time and DISTINCT flag
        currentView.getParameters().setCurrentTime(editPanel.txtCurrentTime.getText());
        // Conditions, columns and sorts are cleared and rebuilt completely from the UI rather than
        // patched.
        currentView.getParameters().setDistinct(editPanel.chkDistinct.isSelected());

        // Store view conditions
        currentView.clearConditions();
        for (ConditionPanel<T> condPanel : editPanel.getConditions()) {
            int modelIndex = condPanel.getField().getSelectedIndex();
            // The combo box index is a model column index; views store field indexes.
            int fieldIndex = tableModel.columnToFieldIndex(modelIndex);
            Condition cond = new Condition(
                    fieldIndex,
                    condPanel.getOperator().getSelectedIndex(),
                    condPanel.getOperand().getText());
            currentView.addCondition(cond);
        }

        // Store table columns
        currentView.clearColumns();
        // Columns are stored in their current on-screen order with their base widths.
        for (int i = 0; i < tablePanel.getTableColumnModel().getColumnCount(); i++) {
            ScaleTableColumn tc = (ScaleTableColumn) tablePanel.getTableColumnModel().getColumn(i);
            int modelIndex = tablePanel.getTable().convertColumnIndexToModel(i);
            int fieldIndex = tableModel.columnToFieldIndex(modelIndex);
            // Each column keeps the field shown at that position and its base width.
            Column column = new Column(fieldIndex, tc.getBaseWidth());
            currentView.addColumn(column);
        }

        // Store table sorting
        currentView.clearColumnSorts();
        // Sort keys are stored in priority order; the key's column is a model index.
        for (RowSorter.SortKey sortKey : tablePanel.getRowSorter().getSortKeys()) {
            int columnSortField = tableModel.columnToFieldIndex(sortKey.getColumn());
            ColumnSort columnSort = new ColumnSort(
                    columnSortField,
                    sortKey.getSortOrder().ordinal());
            // The order is stored as the SortOrder ordinal, which reset() turns back through
            // SortOrder.values().
            currentView.addColumnSort(columnSort);
        }

        // Reset handlers
        columnModelHandler.setChanged(false);
        // The view now matches the table, so both dirty flags are cleared.
        rowSorterHandler.setChanged(false);

        // Update state and save
        updateStates();
        // Persists the whole configuration, not just this view.
        persist();
    }

    /**
     * Errors are printed and shown in a dialog but not rethrown, so callers carry on as if the
     * save had worked.
     */
    private void persist() {
        try {
            JsonPersistManager.saveConfig();
        } catch (Exception ex) {
            ex.printStackTrace();
            // The error dialog is anchored to the editor panel.
            getDialogs().showError(editPanel, I18n.t("error.configSave"), I18n.t("dialog.error"));
        }
    }

    /**
     * Callback to restore current view
     */
    @Override
    public void doReset() {
        // Refilters so the table again reflects the stored conditions.
        super.doReset();
        filterPanel.filter();
    }

    /**
     * Restore current view from current configuration
     */
    @Override
    public void reset() {
        // Title and current time
        editPanel.txtName.setText(currentView.getName());
        // The stored time text goes into the field as is; the table gets the view's parsed date
        // directly.
        editPanel.txtCurrentTime.setText(currentView.getParameters().getCurrentTime());
        editPanel.chkDistinct.setSelected(currentView.getParameters().isDistinct());
        // Sets the reference date directly, without the validity check updateStates() applies to
        // typed input.
        tableModel.setCurrentDate(currentView.getParameters().getCurrentTimeDate());

        // Delete condition panels
        while (editPanel.getConditionsSize() > 0) {
            // Command "0" always removes the first row, so the loop empties the list whatever its
            // size. Each removal also refreshes the states.
            ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "0");
            removeConditionHandler.actionPerformed(actionEvent);
        }

        // Recreate condition panels
        for (int i = 0; i < currentView.getConditions().size(); i++) {
            Condition cond = currentView.getCondition(i);
            // The add handler ignores the command and appends a row below the existing ones.
            ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, editPanel.cmdAdd.getActionCommand());
            addConditionHandler.actionPerformed(actionEvent);
            // The new row was just appended, so its index is i.
            ConditionPanel<T> condPanel = editPanel.getConditions().get(i);
            int fieldIndex = cond.getFieldIndex();
            int modelIndex = tableModel.fieldToColumnIndex(fieldIndex);
            // The stored field index is converted to the model column index that the combo box
            // uses.
            condPanel.getField().setSelectedIndex(modelIndex);
            condPanel.getOperator().setSelectedIndex(cond.getOperator());
            condPanel.getOperand().setText(cond.getOperand());
        }

        // Delete columns
        if (columnModelHandler.hasChanged()) {
            // Removing columns fires columnRemoved, which re-marks the layout as changed; the
            // flags are cleared again at the end.
            TableColumnModel cm = tablePanel.getTableColumnModel();
            while (cm.getColumnCount() != 0) {
                TableColumn tc = cm.getColumn(0);
                tablePanel.getTable().removeColumn(tc);
            }

            // Create columns
            for (Column column : currentView.getColumns()) {
                int modelIndex = tableModel.fieldToColumnIndex(column.getFieldIndex());
                // Columns are recreated in stored order with their stored base widths.
                TableColumn tc = new ScaleTableColumn(modelIndex, column.getWidth());
                tablePanel.getTable().addColumn(tc);
            }

            // Rescaling at factor 1.0 re-applies layout to the freshly added columns.
            tablePanel.scale(1.0d);
        }

        // Reset sort keys
        if (rowSorterHandler.hasChanged()) {
            List<RowSorter.SortKey> sortKeys = new ArrayList<>();
            for (ColumnSort columnSort : currentView.getColumnSorts()) {
                int columnSortCol = tableModel.fieldToColumnIndex(columnSort.getFieldIndex());
                // The stored ordinal is turned back into a SortOrder, e.g. 1 gives DESCENDING.
                RowSorter.SortKey sortKey = new RowSorter.SortKey(
                        columnSortCol,
                        SortOrder.values()[columnSort.getSortOrder()]);
                sortKeys.add(sortKey);
            }
            // This fires a sorter event that sets the flag again; it is cleared right below.
            tablePanel.getRowSorter().setSortKeys(sortKeys);
        }

        // Reset handlers
        columnModelHandler.setChanged(false);
        // Clearing both flags here means the next check compares only what changes after this
        // point.
        rowSorterHandler.setChanged(false);

        // Update state
        updateStates();
    }

    /**
     * Internal handler for change of table column layout
     */
    private final class ColumnModelHandler extends TableColumnModelAdapter {
        /**
         * Set by any column event and cleared by reset() and save(). While it is false, changed()
         * skips the column comparison.
         */
        private boolean changed;

        boolean hasChanged() {
            return changed;
        }

        void setChanged(final boolean changed) {
            this.changed = changed;
        }

        @Override
        public void columnAdded(final TableColumnModelEvent e) {
            // Any column event also refreshes the button states at once.
            changed = true;
            updateStates();
        }

        @Override
        public void columnRemoved(final TableColumnModelEvent e) {
            changed = true;
            updateStates();
        }

        @Override
        public void columnMoved(final TableColumnModelEvent e) {
            changed = true;
            updateStates();
        }

        /**
         * Width changes arrive as margin changes and count as layout edits too.
         */
        @Override
        public void columnMarginChanged(final ChangeEvent e) {
            changed = true;
            updateStates();
        }
    }

    /**
     * Internal handler for change of table sorting
     */
    private final class RowSorterHandler implements RowSorterListener {

        /**
         * Set on completed sorts; cleared by reset() and save().
         */
        private boolean changed;

        boolean hasChanged() {
            return changed;
        }

        void setChanged(final boolean changed) {
            this.changed = changed;
        }

        @Override
        public void sorterChanged(final RowSorterEvent e) {
            // Only SORTED events count; SORT_ORDER_CHANGED events are ignored.
            if (e.getType() == RowSorterEvent.Type.SORTED) {
                changed = true;
                updateStates();
            }
        }
    }

    /**
     * Internal handler for changes of the conditions collection for the moving of newly created ui elements
     */
    private final class AddConditionHandler implements ActionListener {
        /**
         * Opens a row at the Add button's position by pushing that button and everything below it
         * down by 37 base units. The new condition panel then takes the freed slot.
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Search position of Add button
            Rectangle cmdAddBounds = editPanel.cmdAdd.getBaseBounds();

            // Shift other panels
            for (Component c : editPanel.main.getComponents()) {
                // Every child of the main panel must be a ScaleComponent, otherwise this cast
                // fails.
                ScaleComponent sc = (ScaleComponent) c;
                Rectangle b = sc.getBaseBounds();
                // Components at or below the Add button move down, e.g. with Add at y=100 it moves
                // to 137 and the new row sits at 100.
                if (b.y >= cmdAddBounds.y) {
                    b.y += 37;
                    sc.setBaseBounds(b);
                    // yPosCursor ends up as the largest shifted y, which is the lowest moved
                    // component.
                    editPanel.yPosCursor = Math.max(editPanel.yPosCursor, b.y);
                }
            }

            // Create panel for new condition
            ConditionPanel<T> condPanel = new ConditionPanel<>(filterPanel, cmdAddBounds.y);
            editPanel.getConditions().add(condPanel);
            // The panel goes into both the condition list and the container; the two are kept in
            // the same order.
            editPanel.main.add(condPanel);

            // Update components' state
            updateStates();
            editPanel.scale(1.0d);
            // Lets the enclosing filter panel react to the changed editor layout.
            filterPanel.onEditorStructureOrStateChanged();
        }
    }

    /**
     * Internal handler for removing a condition and shifting the remaining ui elements
     */
    private final class RemoveConditionHandler implements ActionListener {

        /**
         * The action command carries the zero-based row index; a non-numeric command throws
         * NumberFormatException.
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Delete panel from collection
            int conditionRow = Integer.parseInt(e.getActionCommand());
            // Removes the row from the list; its bounds tell which components sit below it.
            ConditionPanel<T> cond = editPanel.getConditions().remove(conditionRow);
            Rectangle condBounds = cond.getBaseBounds();

            // Shift other panels
            editPanel.main.remove(cond);
            // The cursor is recomputed from scratch, using only the components that move.
            editPanel.yPosCursor = 0;
            for (Component c : editPanel.main.getComponents()) {
                ScaleComponent sc = (ScaleComponent) c;
                Rectangle b = sc.getBaseBounds();
                // Only components strictly below the removed row move up by 37 base units, closing
                // the gap.
                if (b.y > condBounds.y) {
                    b.y -= 37;
                    sc.setBaseBounds(b);
                    editPanel.yPosCursor = Math.max(editPanel.yPosCursor, b.y);
                }
            }

            // Shift actions of remove buttons
            for (int i = conditionRow; i < editPanel.getConditionsSize(); i++) {
                ConditionPanel<T> condPanel = editPanel.getConditions().get(i);
                // Renumbers the remaining remove commands, e.g. removing row 1 of 3 turns the
                // former row 2's command into "1".
                condPanel.getRemove().setActionCommand("" + i);
            }

            // Update components' state
            updateStates();
            editPanel.scale(1.0d);
            // Notifies the enclosing filter panel, as adding a row does.
            filterPanel.onEditorStructureOrStateChanged();
        }
    }
}
