/*
 * Runs the component's apply listener after each key release.
 */
package de.soldetia.code.stammbaum.ui.comp.listener;

import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class KeyChangeAdapter extends KeyAdapter {
  private ScaleComponent component;

  public KeyChangeAdapter(ScaleComponent component) {
    this.component = component;
  }

  @Override
  public void keyReleased(KeyEvent e) {
    // The listener is fetched on every event, so one attached later still takes effect, and a
    // missing one is skipped.
    ApplyListener l = component.getApplyListener();
    if (l != null) {
      l.apply();
    }
  }
}
