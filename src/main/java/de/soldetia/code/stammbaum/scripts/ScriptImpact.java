package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.util.I18n;

/** Classification for side effects a script can have when execution is requested. */
public enum ScriptImpact {

    /** Reads database or filesystem data only. */
    READ_ONLY("script.impact.readOnly"),

    /** May modify database records. */
    DATABASE("script.impact.database"),

    /** May create, delete, or rename files on disk. */
    FILES("script.impact.files"),

    /** May perform destructive or broad bulk modifications. */
    DESTRUCTIVE("script.impact.destructive");

    private final String labelKey;

    ScriptImpact(String labelKey) {
        this.labelKey = labelKey;
    }

    /**
     * The label is looked up on each call, so it follows the current I18n language.
     */
    public String getLabel() {
        return I18n.t(labelKey);
    }
}
