/*
 * Holds one event in a person's life: date, label, location and notes are strings whose setters
 * turn null into an empty string, and the person is kept only as an id. Category and person are
 * looked up by id in App-wide tables on every call, so a changed id takes effect at once. Notes
 * can be extended through StringUtil instead of being replaced. Two events are equal when the
 * superclass agrees, date, label and location match exactly and the notes match after trimming.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.util.StringUtil;

/** Ereignis im Leben einer Person */
public class Event extends CatDataset<Event> {

  /**
   * Id of the owning person; getPerson looks it up in App.persons on each call instead of holding
   * a reference.
   */
  private int personId = 0;
  /**
   * All text fields start empty and their setters map null to empty, so equals and toString can
   * call methods on them without null checks.
   */
  private String date = "";
  private String label = "";
  private String location = "";
  private String notes = "";


  public Event() {
  }

  @Override
  public Event clone() {
    Event clone = new Event();
    // The inherited overload fills the part held by the superclass first; the lines below copy
    // only the five fields declared here.
    clone(clone);
    clone.personId = this.personId;
    clone.date = this.date;
    clone.label = this.label;
    clone.location = this.location;
    clone.notes = this.notes;
    return clone;
  }

  /** Verweis auf Kategorie */
  @Override
  public Category getCategory() {
    return App.eventCategories.getById(getCategoryId());
  }

  /** Verweis auf Person */
  public Person getPerson() {
    return App.persons.getById(personId);
  }

  public int getPersonId() {
    return personId;
  }

  /**
   * Only stores the id; the event is not moved between persons' lists.
   */
  public void setPersonId(int personId) {
    this.personId = personId;
  }

  public String getDate() {
    return date;
  }

  public void setDate(String date) {
    if (date == null) date = "";
    this.date = date;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    if (label == null) label = "";
    this.label = label;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    if (location == null) location = "";
    this.location = location;
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(String notes) {
    if (notes == null) notes = "";
    this.notes = notes;
  }

  /** Bemerkungen anhängen */
  public void addNotes(String key, String value) {
    notes = StringUtil.addText(notes, key, value);
  }
  public void addNotes(String value) {
    notes = StringUtil.addText(notes, value);
  }


  @Override
  public boolean equals(Object obj) {
    // Notes that differ only in leading or trailing whitespace count as equal, e.g. "moved " and
    // "moved"; date, label and location must match exactly, and the person id is not compared.
    Event cmp = (Event) obj;
    if ( super.equals(obj)
      && date.equals(cmp.date)
      && label.equals(cmp.label)
      && location.equals(cmp.location)
      && notes.trim().equals(cmp.notes.trim())) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return StringUtil.getCSString(date, label, location);
  }
}
