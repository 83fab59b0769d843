/*
 * Kinds of media file, each shown through an I18n key in toString.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.util.I18n;

/** Art der Mediendatei. */
public enum MediaType {

  Image,
  Audio,
  Video,
  Document;

  @Override
  public String toString() {
    String s;
    switch (this) {
      case Image:
        s = I18n.t("enum.mediaType.image");
        break;
      case Audio:
        s = I18n.t("enum.mediaType.audio");
        break;
      case Video:
        s = I18n.t("enum.mediaType.video");
        break;
      case Document:
        s = I18n.t("enum.mediaType.document");
        break;
      default:
        // Reached only if a constant exists that the switch does not list; it throws rather than
        // returning no label.
        throw new IncompatibleClassChangeError();
    }
    return s;
  }
}
