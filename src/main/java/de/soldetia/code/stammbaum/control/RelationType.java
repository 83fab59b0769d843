/*
 * Enumerates exactly three relation kinds as fixed constants: Spouse, Partner, Parent.
 */
package de.soldetia.code.stammbaum.control;

public enum RelationType {
    Spouse,
    Partner,
    Parent
}
