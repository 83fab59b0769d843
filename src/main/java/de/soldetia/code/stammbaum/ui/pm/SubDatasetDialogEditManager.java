package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Window;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Edit manager for a dialog editing datasets that belong to a {@link Person}
 * (any {@link DatasetType} except {@code Person}) inside a {@link PersonView}.
 * After save, reset and delete the peer person view, if it shows the same
 * person or dataset, is refreshed.
 */
public class SubDatasetDialogEditManager<T extends Dataset<T>> extends DialogEditManager<T> {

    /** The person the edited datasets belong to. */
    private final Person person;

    public SubDatasetDialogEditManager(Window parent, PersonView personView, DatasetType datasetType, TablePanel<T> tablePanel, Person person, T dataset, int row) {
        this(parent, personView, datasetType, tablePanel, person, dataset, row, DefaultDatasetPersistence.INSTANCE, SwingEditDialogs.INSTANCE, DefaultViewSyncContext.INSTANCE);
    }

    public SubDatasetDialogEditManager(Window parent, PersonView personView, DatasetType datasetType, TablePanel<T> tablePanel, Person person, T dataset, int row, DatasetPersistence persistence, EditDialogs dialogs, ViewSyncContext viewSyncContext) {
        super(parent, personView, datasetType, tablePanel, dataset, row, persistence, dialogs, viewSyncContext);
        // Checked after the super call, so a Person type is rejected only once the base class has
        // been built.
        if (datasetType == DatasetType.Person) {
            throw new IllegalArgumentException("Use PersonDialogEditManager for DatasetType.Person");
        }
        this.person = person;
    }

    @Override
    protected void onFieldApplied() {
        // Only this dialog's states are refreshed; other views are not told about single field
        // edits.
        updateStates();
    }

    @Override
    public Person getPerson() {
        return person;
    }

    /** Stores the dataset and notifies the person views. */
    @Override
    public void save() {
        if (!canSave() && (changed() || isNew())) {
            updateStates();
        }
        if (!canSave() || !getPersistence().hasWriteAccess()) {
            return;
        }

        // Unlike the person dialog, there is no insert-access check for new rows beyond write
        // access.
        syncModel();

        int index = tableModel.getRowById(currentDataset.getId());
        try {
            if (index < 0) {
                getPersistence().insert(this.datasetType, currentDataset);
                tableModel.addDataset(currentDataset);
            } else {
                tableModel.fireTableRowsUpdated(index, index);
                getPersistence().update(this.datasetType, currentDataset);
            }
            tableModel.setSynchronized();

            updateStates();

            notifyPersonViewUpdated();
        } catch (SQLException ex) {
            ex.printStackTrace();
            getDialogs().showError(getParent(), I18n.t("error.dbUpdate"), I18n.t("dialog.error"));
        }
        // The peer is refreshed even when the save failed.
        PersonView otherPV = getViewSyncContext().getPeerPersonView(personView);
        if (otherPV != null) {
            otherPV.getTableModel().fireTableDataChanged();
            // The peer reloads only when it shows the same person object; otherwise its table is
            // just repainted.
            if (getPerson() == otherPV.getEditManager().getPerson()) {
                otherPV.updatePerson();
            }
        }
    }

    /**
     * Reloads the bound dataset and notifies the person views; the peer view is
     * refreshed if it edits the same dataset.
     */
    @Override
    public void reset() {
        if (!canReset() && changed()) {
            updateStates();
        }
        if (!canReset()) {
            return;
        }
        // Unlike PersonDialogEditManager.reset, states are not recomputed after reloading.
        updateDataset();
        notifyPersonViewUpdated();
        PersonView otherPV = getViewSyncContext().getPeerPersonView(personView);
        if (otherPV != null && getDataset() == otherPV.getEditManager().getDataset()) {
            otherPV.getEditManager().updateDataset();
            otherPV.updatePerson();
        }
    }

    /**
     * Deletes the given datasets from the table model and the persistence.
     *
     * @return {@code true} if deletion was performed, {@code false} otherwise
     */
    @Override
    protected boolean performDelete(int[] datasetIds) {
        // A sorted copy leaves the caller's array untouched.
        int[] sortedIds = datasetIds.clone();
        Arrays.sort(sortedIds);

        // The successor dataset is chosen while the deleted rows still exist.
        setCurrentDatasetBeforeDeletion(sortedIds);

        try {
            for (int id : sortedIds) {
                int index = tableModel.getRowById(id);
                if (index >= 0) {
                    tableModel.removeDatasetAt(index);
                    getPersistence().delete(this.datasetType, id);
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            getDialogs().showError(getParent(), I18n.t("pm.deleteDataError"), I18n.t("dialog.error"));
            return false;
        }

        // Synchronize current model with table model
        updateAfterDeletion();
        // The dataset is reloaded after the successor is settled, so the dialog shows a row that
        // still exists.
        updateDataset();

        notifyPersonViewUpdated();
        PersonView otherPV = getViewSyncContext().getPeerPersonView(personView);
        // Other views are updated only when they belong to the same person.
        if (otherPV != null && getPerson() == otherPV.getEditManager().getPerson()) {
            otherPV.getTableModel().fireTableDataChanged();
            otherPV.updatePerson();
        }
        return true;
    }

}
