package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.ui.comp.AbstractPanel;
import de.soldetia.code.stammbaum.ui.comp.PanelAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for classes which divide a complex component into several subcomponents
 * and delegate actions and events among them.
 */
public abstract class PanelManager {
    // Enclosed panels
    private final List<AbstractPanel> panels = new ArrayList<>();

    //--------------------
    // Getter
    //--------------------

    public List<AbstractPanel> getPanels() {
        // The read-only view stops callers from changing the list without going through addPanel.
        return Collections.unmodifiableList(panels);
    }

    //--------------------
    // Setter
    //--------------------

    public void addPanel(final AbstractPanel panel) {
        // Null and duplicate panels are ignored, so a panel receives each action update only once.
        if (panel == null || panels.contains(panel)) {
            return;
        }
        panels.add(panel);
    }

    //--------------------
    // Status
    //--------------------

    protected void setPanelActionEnabled(final PanelAction action, final boolean enabled) {
        // Applies the same enabled state to every panel that was added.
        for (AbstractPanel panel : panels) {
            panel.setActionEnabled(action, enabled);
        }
    }

    //--------------------
    // Updater
    //--------------------

    /**
     * Callback to update state of components
     */
    public abstract void updateStates();
}
