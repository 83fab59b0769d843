/*
 * Implements the edit dialogs with modal JOptionPane prompts and turns each return code into the
 * boolean or SaveDecision that callers act on; any unexpected answer, including closing the
 * window, maps to the cautious choice.
 */
package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Default {@link EditDialogs} implementation backed by Swing's
 * {@link JOptionPane}.
 */
public enum SwingEditDialogs implements EditDialogs {

    INSTANCE;

    /**
     * {@inheritDoc}
     *
     * @return {@code true} only on {@code YES_OPTION}
     */
    @Override
    public boolean confirmDelete(Component parent, String message, String title) {
        // Closing the dialog returns CLOSED_OPTION, not YES_OPTION, so it counts as refusing the
        // deletion.
        int res = JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION);
        if (res == JOptionPane.YES_OPTION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SaveDecision confirmSaveBeforeChange(Component parent, String description) {
        // The description is inserted into the localized prompt so the user sees which editor
        // holds the unsaved changes.
        int res = JOptionPane.showConfirmDialog(parent, I18n.t("pm.saveBeforePrompt", description), I18n.t("dialog.saveTitle"), JOptionPane.YES_NO_CANCEL_OPTION);
        SaveDecision decision;
        switch (res) {
        case JOptionPane.YES_OPTION:
            decision = SaveDecision.SAVE;
            break;
        case JOptionPane.NO_OPTION:
            decision = SaveDecision.DISCARD;
            break;
        // CANCEL_OPTION and CLOSED_OPTION both land here, so closing the window aborts the change
        // rather than saving or discarding.
        default:
            decision = SaveDecision.CANCEL;
            break;
        }
        return decision;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean confirmDiscardChanges(Component parent, String description) {
        // Only an explicit Yes discards; No or a closed dialog keeps the edits.
        int res = JOptionPane.showConfirmDialog(parent, I18n.t("pm.discardPrompt", description), I18n.t("dialog.discardTitle"), JOptionPane.YES_NO_OPTION);
        if (res == JOptionPane.YES_OPTION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showError(Component parent, String message, String title) {
        // Informational only; nothing is returned to the caller.
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

}
