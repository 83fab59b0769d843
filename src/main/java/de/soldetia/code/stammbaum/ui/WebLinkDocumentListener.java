/*
 * Runs the given `syncOk` callback on every insert, remove or attribute change of the documents it
 * is attached to.
 */
package de.soldetia.code.stammbaum.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class WebLinkDocumentListener implements DocumentListener {
    final DetailsPanel.WebLinkDialog dialog;
    private final Runnable syncOk;

    WebLinkDocumentListener(DetailsPanel.WebLinkDialog dialog, Runnable syncOk) {
        this.dialog = dialog;
        this.syncOk = syncOk;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        syncOk.run();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        syncOk.run();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        syncOk.run();
    }
}
