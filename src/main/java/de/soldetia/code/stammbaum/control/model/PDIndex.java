/*
 * An immutable pair made of a parent index and a descendant index.
 */
package de.soldetia.code.stammbaum.control.model;

public record PDIndex(int parentIdx, int descendantIdx) {}
