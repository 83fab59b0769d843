/*
 * Defines four states: show, hide, expanded and collapsed.
 */
package de.soldetia.code.stammbaum.ui.comp;

public enum VisibilityMode {
    SHOW, HIDE, EXPANDED, COLLAPSED
}
