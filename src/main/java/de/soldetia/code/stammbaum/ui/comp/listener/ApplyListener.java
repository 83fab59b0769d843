/*
 * Single-method callback that controls call to put a changed setting into effect.
 */
package de.soldetia.code.stammbaum.ui.comp.listener;

public interface ApplyListener {
  public void apply();
}
