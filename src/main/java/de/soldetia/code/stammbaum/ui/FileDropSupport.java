/*
 * Lets a Swing component accept files dragged in from outside. `install` attaches a copy-only
 * `DropTarget` to the component and makes it active at once. Its listener accepts a drag only when
 * the transfer offers a Java file list. On drop it reads that list and passes it to the caller's
 * handler through `SwingUtilities.invokeLater`.
 */
package de.soldetia.code.stammbaum.ui;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Installs a drop target that accepts file lists and hands the dropped files to a handler on the EDT.
 */
public final class FileDropSupport {

    private FileDropSupport() {}

    /**
     * The suppression covers the unchecked cast of `getTransferData`'s `Object` result to
     * `List<File>`.
     */
    @SuppressWarnings("unchecked")
    public static void install(Component component, Consumer<List<File>> handler) {
        new DropTarget(component, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetDragEvent e) {
                check(e);
            }

            @Override
            public void dragOver(DropTargetDragEvent e) {
                check(e);
            }

            // Shared by `dragEnter` and `dragOver`, so the accept/reject feedback is re-evaluated
            // while the pointer moves over the component.
            private void check(DropTargetDragEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    e.rejectDrag();
                }
            }

            @Override
            public void drop(DropTargetDropEvent e) {
                try {
                    if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        e.rejectDrop();
                        return;
                    }

                    // The drop has to be accepted before the transfer data is read.
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    // Success is reported before the handler runs, so a failure inside the handler
                    // does not change the drop result.
                    e.dropComplete(true);
                    SwingUtilities.invokeLater(() -> handler.accept(files));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    e.dropComplete(false);
                }
            }
        }, true);
    }
}
