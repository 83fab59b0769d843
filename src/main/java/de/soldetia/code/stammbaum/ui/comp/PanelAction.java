/*
 * Standard panel and dialog actions, each tied to the resource key of its default button label,
 * which getDefaultLabelKey returns.
 */
package de.soldetia.code.stammbaum.ui.comp;

/**
 * Standard-Aktionen für Panels und Dialoge.
 */
public enum PanelAction {
    
    SAVE("common.save"),
    RESET("common.reset"),
    NEW("common.new"),
    DELETE("common.delete"),
    DUPLICATE("common.duplicate"),
    UP("common.up"),
    DOWN("common.down"),
    OK("common.ok"),
    CANCEL("common.cancel"),
    APPLY("common.apply");
    
    private final String defaultLabelKey;
    
    PanelAction(String defaultLabelKey) {
        this.defaultLabelKey = defaultLabelKey;
    }
    
    public String getDefaultLabelKey() {
        return defaultLabelKey;
    }
}
