package de.soldetia.code.stammbaum.ui.comp.listener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Empty {@link DocumentListener}: subclasses override only the events they need.
 */
public abstract class DocumentAdapter implements DocumentListener {

  /**
   * Covers all three events; changedUpdate reports attribute changes, not text edits.
   */
  @Override
  public void insertUpdate(DocumentEvent e) {
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
  }
}
