package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Component;
import java.awt.Window;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

/**
 * Person-specific extension of {@link EditManager} that binds an edit session to
 * a {@link Person} and the {@link PersonView} hosting its dialog, and provides
 * the common delete and duplicate flow.
 */
public abstract class PersonEditManager extends EditManager {

    /** Persistence boundary for all dataset I/O operations */
    private final DatasetPersistence persistence;

    /**
     * Cross-view synchronization hooks used by subclasses on save/reset.
     */
    private final ViewSyncContext viewSyncContext;

    /**
     * Creates a person-aware edit manager bound to the given parent window.
     *
     * @param parent the parent window for dialogs
     * @param persistence the dataset persistence; must not be {@code null}
     * @param dialogs the UI boundary for confirmation and error dialogs
     * @param viewSyncContext synchronization hooks for the other person views;
     *                        must not be {@code null}
     */
    public PersonEditManager(Window parent, DatasetPersistence persistence, EditDialogs dialogs, ViewSyncContext viewSyncContext) {
        // Null checks run after the super call; a null argument still fails construction before
        // the manager can be used.
        super(parent, dialogs);
        this.persistence = Objects.requireNonNull(persistence, "persistence");
        this.viewSyncContext = Objects.requireNonNull(viewSyncContext, "viewSyncContext");
    }

    public DatasetPersistence getPersistence() {
        return persistence;
    }

    public ViewSyncContext getViewSyncContext() {
        return viewSyncContext;
    }

    /**
     * Returns the {@link PersonView} that hosts the dialog this edit manager
     * is attached to.
     *
     * @return the person view
     */
    public abstract PersonView getPersonView();

    /**
     * Returns the {@link Person} instance currently bound to this edit
     * manager.
     *
     * @return the bound person
     */
    public abstract Person getPerson();

    /**
     * Returns the IDs of the currently selected dataset entries.
     *
     * @return the selected dataset IDs
     */
    public abstract int[] getSelectedIds();

    /**
     * Returns the ID of the single selected dataset entry.
     *
     * @return the selected dataset ID, negative if none
     */
    public abstract int getSelectedId();

    /**
     * Deletes the currently selected datasets.
     *
     * @return {@code true} if deletion was performed, {@code false} otherwise
     */
    @Override
    public boolean doDelete() {
        return doDelete(getSelectedIds());
    }

    /**
     * Deletes the given datasets if deletion is possible, write access is
     * granted and {@link #askDelete(int[])} agrees.
     *
     * @param datasetIds the IDs to delete (may be {@code null})
     * @return {@code true} if the delete was performed, {@code false} otherwise
     */
    public boolean doDelete(int[] datasetIds) {
        // A null or empty selection ends here, so askDelete and performDelete always get at least
        // one ID.
        if (datasetIds == null || datasetIds.length == 0) {
            return false;
        }
        if (!canDelete()) {
            return false;
        }
        // The order of checks matters: the user is asked only after deletability and write access
        // have been confirmed.
        if (!getPersistence().hasWriteAccess()) {
            return false;
        }
        if (!askDelete(datasetIds)) {
            return false;
        }
        return performDelete(datasetIds);
    }

    /**
     * Asks the user for delete confirmation. The default implementation
     * allows the deletion without a prompt; subclasses may override it.
     *
     * @param datasetIds the IDs queued for deletion
     * @return {@code true} to proceed, {@code false} to abort
     */
    public boolean askDelete(int[] datasetIds) {
        return true;
    }

    /**
     * Performs the delete for the given IDs. The default implementation
     * forwards to {@link #delete(int...)}.
     *
     * @param datasetIds the validated IDs to delete
     * @return {@code true} if the deletion succeeded
     */
    protected boolean performDelete(int[] datasetIds) {
        // Always reports success because the default delete gives no result.
        delete(datasetIds);
        return true;
    }

    /**
     * Deletes the given datasets; does nothing by default.
     */
    public void delete(int ... datasetIds) {
    }

    /**
     * Duplicates the selected dataset, if any.
     */
    @Override
    public void doDuplicate() {
        int selectedId = getSelectedId();
        // A negative ID means nothing is selected.
        if (selectedId >= 0) {
            doDuplicate(selectedId);
        }
    }

    /**
     * Duplicates the dataset with the given ID.
     *
     * @param datasetId the ID of the dataset to duplicate
     */
    public abstract void doDuplicate(int datasetId);

    /**
     * Asks for delete confirmation. Shows an ID- and label-aware message for a
     * single selected dataset and a generic bulk-delete message otherwise.
     *
     * @param <D> the dataset type
     * @param dialogParent the parent component for the confirmation dialog
     * @param datasetIds the IDs queued for deletion
     * @param datasetById resolves an ID to its dataset
     * @param idExtractor extracts the database ID from a dataset
     * @param labelExtractor extracts an optional label for a dataset
     * @return {@code true} to proceed, {@code false} to abort
     */
    protected <D extends Dataset<?>> boolean confirmDatasetDeletion(
            Component dialogParent,
            int[] datasetIds,
            IntFunction<D> datasetById,
            ToIntFunction<D> idExtractor,
            Function<D, String> labelExtractor) {
        // With exactly one ID, the message names the ID and an optional label, e.g. label "Anna"
        // gives details " (Anna)"; an empty or null label adds nothing.
        if (datasetIds.length == 1) {
            D dataset = datasetById.apply(datasetIds[0]);
            if (dataset == null) {
                // An ID that cannot be resolved aborts the delete without showing a dialog.
                return false;
            }
            int id = idExtractor.applyAsInt(dataset);
            String rawLabel = labelExtractor.apply(dataset);
            String details = (rawLabel != null && !rawLabel.isEmpty()) ? " (" + rawLabel + ")" : "";
            return getDialogs().confirmDelete(dialogParent,
                    I18n.t("pm.deleteOne", id, details),
                    I18n.t("dialog.deleteTitle"));
        }
        // Two or more IDs get one generic message without any IDs.
        return getDialogs().confirmDelete(dialogParent, I18n.t("pm.deleteMany"), I18n.t("dialog.deleteTitle"));
    }

}
