/*
 * The in-law kinds an InLawsNode can carry, read back through inLawsType().
 */
package de.soldetia.code.stammbaum.control.model;

public enum InLawsType {
    Schwippschwager1,
    Schwippschwager2,
    Schwager1,
    Schwager2,
    Kindseltern,
    Stiefeltern,
    Stiefgeschwister,
    Stiefkinder,
    Schwiegereltern,
    Schwiegerkinder
}
