/*
 * Holds evaluation options: a reference date as text, where empty means today, and a distinct
 * flag. getCurrentTimeDate turns the text into a LocalDate and is kept out of JSON. The copy
 * constructor duplicates both values.
 */
package de.soldetia.code.stammbaum.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.soldetia.code.stammbaum.util.DateUtil;

import java.time.LocalDate;

public class Parameters {

  /** Bezugsdatum; leer: aktuelles Datum wird verwendet */
  private String currentTime;
  /**
   * Distinct option flag; false by default.
   */
  private boolean isDistinct;


  public Parameters() {
    currentTime = "";
    isDistinct = false;
  }

  public Parameters(Parameters parameters) {
    currentTime = parameters.currentTime;
    isDistinct = parameters.isDistinct;
  }

  public String getCurrentTime() {
    return currentTime;
  }

  /**
   * JsonIgnore keeps this derived value out of Jackson serialization, so only the text form is
   * stored.
   */
  @JsonIgnore
  public LocalDate getCurrentTimeDate() {
    // An empty string means today at call time; any other value is parsed by DateUtil.getDate.
    if (currentTime.equals("")) return LocalDate.now();
    else return DateUtil.getDate(currentTime);
  }

  public void setCurrentTime(String currentTime) {
    // The argument must not be null. Trimming makes whitespace-only input count as empty, which
    // means today.
    this.currentTime = currentTime.trim();
  }

  public boolean isDistinct() {
    return isDistinct;
  }

  public void setDistinct(boolean isDistinct) {
    this.isDistinct = isDistinct;
  }
}
