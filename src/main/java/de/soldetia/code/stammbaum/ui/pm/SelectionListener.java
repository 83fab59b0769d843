package de.soldetia.code.stammbaum.ui.pm;

/**
 * Listener invoked by a {@link SelectManager} when the user accepts a
 * selection (OK), cancels (Cancel) or applies a selection (Take over).
 */
public interface SelectionListener {

    /**
     * Called on the OK action.
     *
     * @param datasetIds the selected dataset ids
     */
    void doOk(int[] datasetIds);

    /**
     * Called on the Cancel action.
     */
    void doCancel();

    /**
     * Called on the Take-over action.
     *
     * @param datasetIds the selected dataset ids
     */
    void doTakeOver(int[] datasetIds);

}
