/*
 * Names three ways a script can be executed.
 */
package de.soldetia.code.stammbaum.scripts;

/**
 * Ausführungsart eines Scripts.
 */
public enum ExecutionMode {
    ITEM_SELECTABLE,
    ALL_OR_NOTHING,
    READ_ONLY
}
