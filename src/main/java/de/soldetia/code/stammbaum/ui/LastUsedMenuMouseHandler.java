/*
 * Context action for entries of the recently used databases menu. After a yes/no confirmation, it
 * removes the matching entries from `App.config`'s last-databases list and has the main frame
 * rebuild that menu.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class LastUsedMenuMouseHandler extends MenuMouseHandler {

    public LastUsedMenuMouseHandler(MouseListener basicMouseListener) {
        super(basicMouseListener);
    }

    @Override
    public void doContextAction(MouseEvent e) {
        JMenuItem mi = (JMenuItem)e.getSource();

        int res = JOptionPane.showConfirmDialog(StammbaumFrame.getInstance(),
                I18n.t("menu.removeItemPrompt", mi.getText()),
                I18n.t("menu.removeItemTitle"),
                JOptionPane.YES_NO_OPTION);

        if (res != JOptionPane.YES_OPTION) {
            return;
        }

        Object prop = mi.getClientProperty("configDatabase");
        // A `ConfigDatabase` stored on the menu item is preferred. Otherwise one is built from the
        // item text, and matching relies on `ConfigDatabase.equals`.
        ConfigDatabase cd = prop instanceof ConfigDatabase stored ? stored : new ConfigDatabase(mi.getText());
        // `removeIf` drops every equal entry, so duplicates are removed as well.
        App.config.getLastDatabases().removeIf(cd::equals);
        StammbaumFrame.getInstance().updateLastUsed();
    }
}
