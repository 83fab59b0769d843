package de.soldetia.code.stammbaum.control.model;

/**
 * Sibling and child offsets used to locate a relative.
 */
public record SCIndex(int siblingIdx, int childIdx) {}
