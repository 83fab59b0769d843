/*
 * Holds the general display settings as nullable wrappers, where null means "not set". A new
 * instance has every field null. setDefault fills every field, and merge then overlays only the
 * source values that are non-null and, for two numeric fields, in range. So a typical setup
 * applies the defaults first and then merges in stored values. clone gives an independent copy,
 * and two getters that Jackson skips derive a person column width and a zoom scale from the stored
 * values.
 */
package de.soldetia.code.stammbaum.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ConfigGeneral implements Cloneable {

  //
  // === dataset ===
  //

  // view in general tab
  private Boolean refLastName = null;
  /**
   * Each flag stays null until set, and merge treats null as "keep the current value".
   */
  private Boolean refNameOfBirth = null;
  private Boolean refFirstName = null;
  private Boolean refDateOfBirth = null;
  private Boolean refPlaceOfBirth = null;
  private Boolean refDateOfDeath = null;
  private Boolean refPlaceOfDeath = null;

  // name of default view
  private String defaultView = null;

  // max persons in history
  private Integer maxPersonHistory = null;

  // percent of standard size
  private Integer widthZoom = null;

  // persons editor
  private Integer minRowHeightImage = null;
  /**
   * Like minRowHeightImage, null here makes the getter fall back to 60.
   */
  private Integer minRowHeightNotes2 = null;


  //
  // === creation handling ===
  //

  /**
   * Clones this instance.
   */
  @Override
  public ConfigGeneral clone() {

    // A field-by-field copy is enough for independence because Boolean, Integer and String values
    // are immutable, so the two instances share no mutable state.
    ConfigGeneral clone = new ConfigGeneral();
    clone.refLastName = this.refLastName;
    clone.refNameOfBirth = this.refNameOfBirth;
    clone.refFirstName = this.refFirstName;
    clone.refDateOfBirth = this.refDateOfBirth;
    clone.refPlaceOfBirth = this.refPlaceOfBirth;
    clone.refDateOfDeath = this.refDateOfDeath;
    clone.refPlaceOfDeath = this.refPlaceOfDeath;
    clone.defaultView = this.defaultView;
    clone.maxPersonHistory = this.maxPersonHistory;
    clone.widthZoom = this.widthZoom;
    clone.minRowHeightImage = this.minRowHeightImage;
    clone.minRowHeightNotes2 = this.minRowHeightNotes2;
    return clone;
  }

  /**
   * Set default values
   */
  public void setDefault() {
    // Gives every field a value, which getPersonWidth and getWidthScale need because they unbox
    // the wrappers.
    refLastName = true;
    refNameOfBirth = true;
    refFirstName = true;
    refDateOfBirth = true;
    refPlaceOfBirth = false;
    refDateOfDeath = false;
    refPlaceOfDeath = false;
    defaultView = "Standard";
    maxPersonHistory = 10;
    widthZoom = 100;
    minRowHeightImage = 60;
    minRowHeightNotes2 = 60;
  }

  /**
   * Merge with new properties
   */
  public void merge(ConfigGeneral source) {
    // Each source field overwrites this one only when it is non-null, so a partial source leaves
    // the rest untouched.
    if (source.refLastName != null) this.refLastName = source.refLastName;
    if (source.refNameOfBirth != null) this.refNameOfBirth = source.refNameOfBirth;
    if (source.refFirstName != null) this.refFirstName = source.refFirstName;
    if (source.refDateOfBirth != null) this.refDateOfBirth = source.refDateOfBirth;
    if (source.refPlaceOfBirth != null) this.refPlaceOfBirth = source.refPlaceOfBirth;
    if (source.refDateOfDeath != null) this.refDateOfDeath = source.refDateOfDeath;
    if (source.refPlaceOfDeath != null) this.refPlaceOfDeath = source.refPlaceOfDeath;
    if (source.defaultView != null) this.defaultView = source.defaultView;
    // Values outside 0..20 are silently dropped; for example a source value of 25 keeps the
    // current history size, such as the default 10.
    if (source.maxPersonHistory != null && source.maxPersonHistory>=0 && source.maxPersonHistory<=20) this.maxPersonHistory = source.maxPersonHistory;
    // Zoom must be within 80..300 percent; for example 50 is ignored and 150 is taken.
    if (source.widthZoom != null && source.widthZoom>=80 && source.widthZoom<=300) this.widthZoom = source.widthZoom;
    if (source.minRowHeightImage != null) this.minRowHeightImage = source.minRowHeightImage;
    if (source.minRowHeightNotes2 != null) this.minRowHeightNotes2 = source.minRowHeightNotes2;
  }


  //
  // === getters/setters ===
  //

  public Boolean getRefLastName() {
    return refLastName;
  }

  public void setRefLastName(Boolean refLastName) {
    this.refLastName = refLastName;
  }

  public Boolean getRefNameOfBirth() {
    return refNameOfBirth;
  }

  public void setRefNameOfBirth(Boolean refNameOfBirth) {
    this.refNameOfBirth = refNameOfBirth;
  }

  public Boolean getRefFirstName() {
    return refFirstName;
  }

  public void setRefFirstName(Boolean refFirstName) {
    this.refFirstName = refFirstName;
  }

  public Boolean getRefDateOfBirth() {
    return refDateOfBirth;
  }

  public void setRefDateOfBirth(Boolean refDateOfBirth) {
    this.refDateOfBirth = refDateOfBirth;
  }

  public Boolean getRefPlaceOfBirth() {
    return refPlaceOfBirth;
  }

  public void setRefPlaceOfBirth(Boolean refPlaceOfBirth) {
    this.refPlaceOfBirth = refPlaceOfBirth;
  }

  public Boolean getRefDateOfDeath() {
    return refDateOfDeath;
  }

  public void setRefDateOfDeath(Boolean refDateOfDeath) {
    this.refDateOfDeath = refDateOfDeath;
  }

  public Boolean getRefPlaceOfDeath() {
    return refPlaceOfDeath;
  }

  public void setRefPlaceOfDeath(Boolean refPlaceOfDeath) {
    this.refPlaceOfDeath = refPlaceOfDeath;
  }

  /**
   * Get person width in pixels, value for display in persons panel
   */
  @JsonIgnore
  public int getPersonWidth() {
    // Sums fixed pixel widths of the enabled columns and counts the text columns separately. Every
    // flag must be non-null because each one is read as a primitive boolean.
    int width = 0;
    int strings = 0;
    if (this.refLastName) { width += 120; strings++; }
    if (this.refNameOfBirth) { width += 120; strings++; }
    if (this.refFirstName) { width += 100; strings++; }
    // The date columns add width but are not counted as text columns, so they never trigger the
    // reduction below.
    if (this.refDateOfBirth) { width += 80; }
    if (this.refPlaceOfBirth) { width += 100; strings++; }
    if (this.refDateOfDeath) { width += 80; }
    if (this.refPlaceOfDeath) { width += 100; strings++; }
    // With two or more text columns the sum shrinks by 10 percent. For example, the defaults give
    // 120+120+100+80 = 420 across three text columns, and 420 * 0.9 = 378.
    if (strings > 1) {
      double reductionFactor = 0.1;
      width = (int) (width * (1d - reductionFactor));
    }
    // A floor of 100 pixels: all flags false gives 0, which becomes 100, and only the birth date
    // gives 80, which also becomes 100.
    width = Math.max(width, 100);
    return width;
  }

  public String getDefaultView() {
    return defaultView;
  }

  public void setDefaultView(String defaultView) {
    this.defaultView = defaultView;
  }

  public Integer getMaxPersonHistory() {
    return maxPersonHistory;
  }

  public void setMaxPersonHistory(Integer maxPersonHistory) {
    this.maxPersonHistory = maxPersonHistory;
  }
  /**
   * Get scale like "1.2" for width refinements
   */
  @JsonIgnore
  public double getWidthScale() {
    // Converts the percent value to a factor: 100 gives 1.0 and 120 gives 1.2. widthZoom must be
    // non-null here.
    return widthZoom / 100d;
  }

  public Integer getWidthZoom() {
    return widthZoom;
  }

  public void setWidthZoom(Integer widthZoom) {
    this.widthZoom = widthZoom;
  }

  public Integer getMinRowHeightImage() {
    // A null value reads as 60, the same value setDefault assigns.
    return minRowHeightImage!=null ? minRowHeightImage : 60;
  }

  public void setMinRowHeightImage(Integer minRowHeightImage) {
    this.minRowHeightImage = minRowHeightImage;
  }

  public Integer getMinRowHeightNotes2() {
    return minRowHeightNotes2!=null ? minRowHeightNotes2 : 60;
  }

  public void setMinRowHeightNotes2(Integer minRowHeightNotes2) {
    this.minRowHeightNotes2 = minRowHeightNotes2;
  }

}
