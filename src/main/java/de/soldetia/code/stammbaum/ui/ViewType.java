/*
 * Two view kinds, Simple and Compare, with no fields or methods.
 */
package de.soldetia.code.stammbaum.ui;

public enum ViewType {
	Simple,
	Compare;
}
