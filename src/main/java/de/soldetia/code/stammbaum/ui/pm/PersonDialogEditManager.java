package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Window;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edit manager for the {@link Person} dialog inside a {@link PersonView}. It
 * manages a single {@link Person} dataset and folds registered child table
 * models into its modification / reset state.
 * <p>
 * Child {@link AdvancedTableModel} instances are registered via
 * {@link #addSubTableModel(AdvancedTableModel)} and consulted by
 * {@link #hasModifiedChildModels()} / {@link #resetChildModels()}; on save,
 * their new datasets are inserted as well. After save, reset and delete the
 * peer person view, if any, is synchronized.
 * </p>
 */
public class PersonDialogEditManager extends DialogEditManager<Person> {

    /**
     * Kept in insertion order; duplicates are rejected by addSubTableModel, so each child is reset
     * and saved once.
     */
    private final List<AdvancedTableModel<?>> subTableModels = new ArrayList<>();

    public PersonDialogEditManager(Window parent, PersonView personView, TablePanel<Person> tablePanel, Person initialPerson) {
        this(parent, personView, tablePanel, initialPerson, DefaultDatasetPersistence.INSTANCE, SwingEditDialogs.INSTANCE, DefaultViewSyncContext.INSTANCE);
    }

    public PersonDialogEditManager(Window parent, PersonView personView, TablePanel<Person> tablePanel, Person initialPerson, DatasetPersistence persistence, EditDialogs dialogs, ViewSyncContext viewSyncContext) {
        super(parent, personView, DatasetType.Person, tablePanel, initialPerson, -1, persistence, dialogs, viewSyncContext);
    }

    @Override
    protected void onFieldApplied() {
        // A field edit is reported to the view context rather than just refreshing this manager's
        // states, so the other person views can react as well.
        getViewSyncContext().onPersonFieldEdited(this);
    }

    @Override
    public Person getPerson() {
        return getDataset();
    }

    /**
     * Replaces the currently edited person.
     *
     * @param dataset the new person
     */
    public void setDataset(Person dataset) {
        currentDataset = dataset;
        updateDataset();
    }

    /**
     * Registers a child table model whose modification state should fold into
     * the dialog's overall state.
     *
     * @param subTableModel the sub-table model (ignored if {@code null} or
     *                      already registered)
     */
    public void addSubTableModel(AdvancedTableModel<?> subTableModel) {
        if (subTableModel == null || subTableModels.contains(subTableModel)) {
            return;
        }
        subTableModels.add(subTableModel);
    }

    @Override
    protected void resetChildModels() {
        for (AdvancedTableModel<?> stm : subTableModels) {
            stm.reset();
        }
    }

    @Override
    protected boolean hasModifiedChildModels() {
        for (AdvancedTableModel<?> stm : subTableModels) {
            if (stm.changed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void save() {
        // Recomputing states first lets a stale canSave flag catch up with pending edits before
        // the save is refused.
        if (!canSave() && (changed() || isNew())) {
            updateStates();
        }
        if (!canSave() || !getPersistence().hasWriteAccess()) {
            return;
        }

        // A person not yet in the table needs insert rights for one row; without them nothing is
        // synced or written.
        if (tableModel.getRowById(currentDataset.getId()) < 0 && !getPersistence().hasInsertAccess(DatasetType.Person, 1)) {
            return;
        }

        // The edited fields are copied into the dataset before the row lookup and the insert or
        // update use it.
        syncModel();

        int index = tableModel.getRowById(currentDataset.getId());
        try {
            if (index < 0) {
                getPersistence().insert(DatasetType.Person, currentDataset);
                tableModel.addDataset(currentDataset);
            } else {
                tableModel.fireTableRowsUpdated(index, index);
                getPersistence().update(DatasetType.Person, currentDataset);
            }
            // Child tables are written only after the person row, so new child datasets refer to a
            // person that already exists.
            tableModel.setSynchronized();

            for (AdvancedTableModel<?> stm : subTableModels) {
                for (Object dataset : stm.getNewDatasets()) {
                    getPersistence().insert(stm.getDatasetType(), dataset);
                }
                stm.setSynchronized();
            }

            updateStates();

            notifyPersonViewUpdated();
            if (this.personView != null && this.personView.getPersonPanel() != null && this.personView.getPersonPanel().getDetailsPanel() != null) {
                personView.getPersonPanel().getDetailsPanel().refreshPersonLinks();
            }

        } catch (SQLException ex) {
            // On a database error the state flags are left as they were, and the peer view below
            // is still synchronized.
            ex.printStackTrace();
            getDialogs().showError(getParent(), I18n.t("error.dbUpdate"), I18n.t("dialog.error"));
        }

        // Synchronize the dialog of the peer person view, if it exists:

        PersonView otherPV = getViewSyncContext().getPeerPersonView(personView);
        if (otherPV == null) {
            return;
        }
        otherPV.getTableModel().fireTableDataChanged();
        PersonDialogEditManager otherEm = otherPV.getEditManager();
        // Identity check: the peer is editing this very object, so it takes over the saved values
        // instead of loading another person.
        if (getDataset() == otherEm.getDataset()) {
            otherEm.syncModel();
            otherEm.updateStates();
            otherPV.updatePerson();
        } else if (otherEm.isEmpty()) {
            otherPV.setPerson(getPerson());
        } else if (otherPV.getPersonPanel() != null && otherPV.getPersonPanel().getDetailsPanel() != null) {
            otherPV.getPersonPanel().getDetailsPanel().refreshPersonLinks();
        }
    }

    @Override
    public void reset() {
        // As in save, states are refreshed first so a pending change can enable reset.
        if (!canReset() && changed()) {
            updateStates();
        }
        if (!canReset()) {
            return;
        }

        updateDataset();
        updateStates();
        // The discarded edits no longer block the compare view's buttons.
        onFieldApplied();

        // Synchronize the peer edit manager, if it edits the same person:

        PersonView otherPV = getViewSyncContext().getPeerPersonView(personView);
        if (otherPV == null) {
            return;
        }
        PersonDialogEditManager otherEm = otherPV.getEditManager();
        // The peer reloads only when it holds the same object; otherwise its own edits are left
        // untouched.
        if (getDataset() == otherEm.getDataset()) {
            otherEm.updateDataset();
            otherPV.updatePerson();
        }
    }

    /**
     * Deletes the given persons from the table model and the persistence and
     * synchronizes the sibling person view, if it exists.
     */
    @Override
    protected boolean performDelete(int[] datasetIds) {
        // Works on a sorted copy so the caller's array is not reordered.
        int[] sortedIds = datasetIds.clone();
        Arrays.sort(sortedIds);

        PersonView otherPV = getViewSyncContext().getSiblingPersonView(personView);

        // Both managers choose a new current dataset before any rows disappear, while the deleted
        // rows can still be found.
        setCurrentDatasetBeforeDeletion(sortedIds);
        if (otherPV != null) {
            otherPV.getEditManager().setCurrentDatasetBeforeDeletion(sortedIds);
        }

        try {
            for (int id : sortedIds) {
                int index = tableModel.getRowById(id);
                // IDs no longer in the table are skipped; a failure partway leaves the earlier
                // rows already deleted.
                if (index >= 0) {
                    tableModel.removeDatasetAt(index);
                    getPersistence().delete(DatasetType.Person, id);
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            getDialogs().showError(getParent(), I18n.t("pm.deleteDataError"), I18n.t("dialog.error"));
            return false;
        }

        updateAfterDeletion();

        if (otherPV != null) {
            otherPV.getTableModel().fireTableDataChanged();
            otherPV.getEditManager().updateAfterDeletion();
        }

        updateDataset();
        notifyPersonViewUpdated();
        if (otherPV != null) {
            otherPV.updatePerson();
        }

        return true;
    }

}
