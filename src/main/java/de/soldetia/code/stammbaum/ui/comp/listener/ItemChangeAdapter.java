/*
 * Forwards item-state changes to an ApplyListener, but only SELECTED events, so a combo switch
 * that also fires DESELECTED for the old item triggers apply once.
 */
package de.soldetia.code.stammbaum.ui.comp.listener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ItemChangeAdapter implements ItemListener {
  private ApplyListener applyHandler;

  public ItemChangeAdapter(ApplyListener applyHandler) {
    this.applyHandler = applyHandler;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    if (e.getStateChange() == ItemEvent.SELECTED) {
      applyHandler.apply();
    }
  }
}
