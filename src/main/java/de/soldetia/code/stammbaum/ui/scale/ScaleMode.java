/*
 * Selects how ScalePanel scales: SCALE affects only children, while RESIZE also scales its own
 * bounds.
 */
package de.soldetia.code.stammbaum.ui.scale;

public enum ScaleMode
{
	SCALE,
	RESIZE;
}
