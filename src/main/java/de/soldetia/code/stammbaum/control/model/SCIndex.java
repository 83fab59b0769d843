package de.soldetia.code.stammbaum.control.model;

/**
 * Sibling and child offsets used to locate a relative; the misspelled component name silbingIdx is
 * part of the accessor API.
 */
public record SCIndex(int silbingIdx, int childIdx) {}
