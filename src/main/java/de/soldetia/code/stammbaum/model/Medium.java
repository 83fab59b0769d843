/*
 * A media file record: the stored path, notes, list position, content label and category. The
 * category comes from App.mediaCategories. The file type is derived from the path ending through
 * App.mediaPostfixMap. Setters keep the path and notes non-null and the content never null, with
 * Other as the fallback.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.util.StringUtil;

import java.util.Locale;
import java.util.Objects;

/** Mediendatei
   <br><b>path</b>: Pfadangabe
   <br><b>notes</b>: Bemerkungen */
public class Medium extends CatDataset<Medium> {

  /**
   * Sort position among media; set only through the setter.
   */
  private int position;
  private String path;
  private String notes;
  /**
   * What the file shows; defaults to Other and is never set to null.
   */
  private MediaContent content;


  public Medium() {
    this.position = 0;
    this.path = "";
    this.notes = "";
    this.content = MediaContent.Other;
    this.setCategoryId(0);
  }

  @Override
  public Medium clone() {
    Medium clone = new Medium();
    clone(clone);
    clone.position = this.position;
    clone.path = this.path;
    clone.notes = this.notes;
    clone.content = this.content;
    return clone;
  }

  @Override
  public Category getCategory() {
    return App.mediaCategories.getById(getCategoryId());
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  /** Tatsächlichen Pfad zur Mediendatei zurückgeben. */
  public String getActualPath() {
    // Delegates to ImageManager, which resolves the stored path into the path actually used.
    return ImageManager.getActualPath(path);
  }

  /** Gespeicherte Pfadangabe zur Mediendatei zurückgeben. */
  public String getPath() {
    return path;
  }

  /** Pfadangabe zur Mediendatei setzen; null wird zu leerem Text. */
  public void setPath(String path) {
    if (path == null) path = "";
    this.path = path;
  }

  /** Mediendateityp
     ermitteln aus der Endung von path. */
  public MediaType getType() {
    // Trims and lower-cases with Locale.ROOT, so " Scan.PDF " is checked as "scan.pdf". When
    // several postfixes match, the map's key order decides which one wins.
    String p = (this.path == null ? "" : this.path.trim()).toLowerCase(Locale.ROOT);
    if (App.mediaPostfixMap != null) {
      for (String postfix : App.mediaPostfixMap.keySet()) {
        if (p.endsWith(postfix)) return App.mediaPostfixMap.get(postfix);
      }
    }
    // Used when there is no postfix map or no postfix matches.
    return MediaType.Document;
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(String notes) {
    if (notes == null) notes = "";
    this.notes = notes;
  }

  /** Bemerkungen anhängen */
  public void addNotes(String value) {
    // Appends through StringUtil.addText, and replaces notes with the result.
    notes = StringUtil.addText(notes, value);
  }

  public MediaContent getContent() {
    return content;
  }

  public void setContent(MediaContent content) {
    this.content = (content == null ? MediaContent.Other : content);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj instanceof Medium) {
      Medium cmp = (Medium) obj;
      String ownNotes = (this.notes == null ? "" : this.notes.trim());
      String cmpNotes = (cmp.notes == null ? "" : cmp.notes.trim());
      // Compares only the path and the trimmed notes; category, position and content do not affect
      // equality.
      if ( Objects.equals(this.path, cmp.path)
        && ownNotes.equals(cmpNotes)) return true;
    }
    return false;
  }

  @Override
  public String toString() {
    // Shows the path and the category id, for example "a.jpg (3)".
    return path + " (" + getCategoryId() + ")";
  }
}
