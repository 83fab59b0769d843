/*
 * Update check schedules whose display text comes from I18n, so toString returns the localized
 * label for the stored key.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.util.I18n;

public enum Install4jUpdateSchedule {

  ON_EVERY_START("enum.updateSchedule.onEveryStart"),
  DAILY         ("enum.updateSchedule.daily"),
  WEEKLY        ("enum.updateSchedule.weekly"),
  MONTHLY       ("enum.updateSchedule.monthly"),
  NEVER         ("enum.updateSchedule.never");


  /**
   * Translation key looked up on each toString call.
   */
  private final String key;


  Install4jUpdateSchedule(String key) {
    this.key = key;
  }

  @Override
  public String toString() {
    return I18n.t(key);
  }
}
