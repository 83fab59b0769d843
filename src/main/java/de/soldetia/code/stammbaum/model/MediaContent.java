/*
 * Labels what a media file shows, each with a numeric code and a translation key. fromCode maps a
 * stored code back to its constant, and toString gives the translated label.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.util.I18n;

/** Inhaltsbezeichnungen für Mediendateien. */
public enum MediaContent {

  Profile     (1, "enum.mediaContent.profile"),
  DeathCard   (2, "enum.mediaContent.deathCard"),
  ParishRegister(3, "enum.mediaContent.parishRegister"),
  Other       (0, "enum.mediaContent.other");


  /**
   * Number matched by fromCode; the codes are 1, 2, 3, and 0 for Other.
   */
  private final int code;
  private final String i18nKey;


  MediaContent(int code, String i18nKey) {
    this.code = code;
    this.i18nKey = i18nKey;
  }

  public int getCode() {
    return code;
  }

  /** Inhaltsbezeichnung passend zum Code liefern; unbekannter Code ergibt Other */
  public static MediaContent fromCode(int code) {
    // Linear scan over all constants; code 0 also gives Other through its own entry.
    for (MediaContent content : MediaContent.values()) {
      if (content.code == code) return content; 
    }
    return Other;
  }

  @Override
  public String toString() {
    return I18n.t(i18nKey);
  }
}
