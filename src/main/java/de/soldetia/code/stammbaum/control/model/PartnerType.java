/*
 * The kinds of partnership. Their declaration order is the sort order PartnerEntry uses, with
 * Spouse first.
 */
package de.soldetia.code.stammbaum.control.model;

public enum PartnerType {
    Spouse,
    Partner,
    Parent
}
