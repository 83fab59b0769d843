/*
 * Opens the help window when F1 is pressed and jumps to an anchor there. Each register method
 * creates a handler and binds it to F1 on a component. The methods differ in when the key counts:
 * while the component is focused, while a descendant is focused, or anywhere in the focused
 * window. A handler holds either a fixed link, which `setLink` can replace, or a supplier that is
 * asked on every key press. When the supplier is present, it takes precedence.
 */
package de.soldetia.code.stammbaum.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

public class HelpLinkHandler implements ActionListener {
    private String link;
    private final java.util.function.Supplier<String> linkSupplier;

    public HelpLinkHandler(String link) {
        this.link = link;
        this.linkSupplier = null;
    }

    public HelpLinkHandler(Supplier<String> linkSupplier) {
        this.link = null;
        this.linkSupplier = linkSupplier;
    }

    /**
     * A handler without a link only opens the help window.
     */
    public HelpLinkHandler() {
        this((String) null);
    }

    public void setLink(String link) {
        this.link = link;
    }

    public static void register(JComponent c, String link) {
        HelpLinkHandler hlh = new HelpLinkHandler(link);
        c.registerKeyboardAction(hlh, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_FOCUSED);
    }

    public static void registerAncestor(JComponent c, String link) {
        HelpLinkHandler hlh = new HelpLinkHandler(link);
        c.registerKeyboardAction(hlh, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    public static void registerWindow(RootPaneContainer window, String link) {
        // A window without a root pane is skipped silently, so no F1 binding exists for it.
        if (window == null || window.getRootPane() == null) {
            return;
        }

        HelpLinkHandler hlh = new HelpLinkHandler(link);
        window.getRootPane().registerKeyboardAction(hlh, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public static void registerWindow(RootPaneContainer window, Supplier<String> linkSupplier) {
        if (window == null || window.getRootPane() == null) {
            return;
        }

        HelpLinkHandler hlh = new HelpLinkHandler(linkSupplier);
        window.getRootPane().registerKeyboardAction(hlh, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The supplier is evaluated on every key press, so the link can follow state that changes
        // after registration.
        String target = linkSupplier != null ? linkSupplier.get() : link;
        // The help frame is opened even when the target is null or empty, and only the anchor
        // navigation is skipped.
        HelpFrame hf = HelpFrame.openHelpFrame();
        if (target != null && !target.isEmpty()) {
            hf.resolveLink(target);
        }
    }
}
