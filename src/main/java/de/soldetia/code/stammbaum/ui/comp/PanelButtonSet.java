/*
 * Fixed button layouts for panels, each an ordered list of actions paired with the label key to
 * show. ADD_REMOVE and ADD_REMOVE_MOVE reuse NEW and DELETE but override their labels with the add
 * and remove keys, so the action stays the same while the label differs.
 */
package de.soldetia.code.stammbaum.ui.comp;

import java.util.List;

/**
 * Vordefinierte Button-Sets für Standard-Panels.
 * Jedes Set definiert die Aktionen mit ihren Label-Schlüsseln.
 */
public enum PanelButtonSet {
    
    /** Alle Standard-Buttons: Save, Reset, New, Delete, Duplicate */
    FULL_EDIT(List.of(
        ActionSpec.of(PanelAction.SAVE),
        ActionSpec.of(PanelAction.RESET),
        ActionSpec.of(PanelAction.NEW),
        ActionSpec.of(PanelAction.DELETE),
        ActionSpec.of(PanelAction.DUPLICATE)
    )),
    
    /** Kompakte Variante ohne Save/Reset: New, Delete, Duplicate */
    COMPACT_EDIT(List.of(
        ActionSpec.of(PanelAction.NEW),
        ActionSpec.of(PanelAction.DELETE),
        ActionSpec.of(PanelAction.DUPLICATE)
    )),
    
    /** Hinzufügen/Entfernen: Add, Remove */
    ADD_REMOVE(List.of(
        new ActionSpec(PanelAction.NEW, "common.add"),
        new ActionSpec(PanelAction.DELETE, "common.remove")
    )),
    
    /** Hinzufügen/Entfernen/Hoch/Runter */
    ADD_REMOVE_MOVE(List.of(
        new ActionSpec(PanelAction.NEW, "common.add"),
        new ActionSpec(PanelAction.DELETE, "common.remove"),
        ActionSpec.of(PanelAction.UP),
        ActionSpec.of(PanelAction.DOWN)
    )),
    
    /** OK/Cancel/Apply für Auswahl-Dialoge */
    SELECTION(List.of(
        ActionSpec.of(PanelAction.OK),
        ActionSpec.of(PanelAction.CANCEL),
        ActionSpec.of(PanelAction.APPLY)
    ));
    
    /**
     * Built with List.of, so the list cannot be modified and holds no nulls; getActions returns it
     * as is.
     */
    private final List<ActionSpec> actions;
    
    PanelButtonSet(List<ActionSpec> actions) {
        this.actions = actions;
    }
    
    public List<ActionSpec> getActions() {
        return actions;
    }
    
    /**
     * The constructor accepts any label key as an override, while of fills in the action's default
     * key.
     */
    public record ActionSpec(PanelAction action, String labelKey) {
        public static ActionSpec of(PanelAction action) {
            return new ActionSpec(action, action.getDefaultLabelKey());
        }
    }
}
