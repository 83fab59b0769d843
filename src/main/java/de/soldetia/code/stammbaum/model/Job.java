/*
 * A person's job record with begin and end dates, label, organisation, location and notes. The
 * category and the person are looked up by id in the App registries on each call. Setters turn
 * null into an empty string, so the text fields are never null, and equals and toString depend on
 * that.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.util.StringUtil;

/** Berufliche Tätigkeit */
public class Job extends CatDataset<Job> {

  /**
   * Id of the owning person, resolved through App.persons by getPerson.
   */
  private int personId = 0;
  private String dateOfBegin = "";
  private String dateOfEnd = "";
  private String label = "";
  private String organisation = "";
  private String location = "";
  private String notes = "";


  public Job() {
  }

  @Override
  public Job clone() {
    Job clone = new Job();
    // Hands the new object to the inherited clone helper before copying this class's own fields.
    clone(clone);
    clone.personId = this.personId;
    clone.dateOfBegin = this.dateOfBegin;
    clone.dateOfEnd = this.dateOfEnd;
    clone.label = this.label;
    clone.organisation = this.organisation;
    clone.location = this.location;
    clone.notes = this.notes;
    return clone;
  }

  /** Verweis auf Kategorie */
  @Override
  public Category getCategory() {
    // Resolves the category id through App.jobCategories, not through the media categories.
    return App.jobCategories.getById(getCategoryId());
  }

  /** Verweis auf Person */
  public Person getPerson() {
    return App.persons.getById(personId);
  }

  public int getPersonId() {
    return personId;
  }

  public void setPersonId(int personId) {
    this.personId = personId;
  }

  public String getDateOfBegin() {
    return dateOfBegin;
  }

  public void setDateOfBegin(String dateOfBegin) {
    // Null becomes an empty string so that equals can call equals on the field without a null
    // check; the other setters follow the same rule.
    if (dateOfBegin == null) dateOfBegin = "";
    this.dateOfBegin = dateOfBegin;
  }

  public String getDateOfEnd() {
    return dateOfEnd;
  }

  public void setDateOfEnd(String dateOfEnd) {
    if (dateOfEnd == null) dateOfEnd = "";
    this.dateOfEnd = dateOfEnd;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    if (label == null) label = "";
    this.label = label;
  }

  public String getOrganisation() {
    return organisation;
  }

  public void setOrganisation(String organisation) {
    if (organisation == null) organisation = "";
    this.organisation = organisation;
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
    // Delegates to StringUtil.addText with a key, and replaces notes with the result.
    notes = StringUtil.addText(notes, key, value);
  }
  public void addNotes(String value) {
    // Same as above, without a key.
    notes = StringUtil.addText(notes, value);
  }


  @Override
  public boolean equals(Object obj) {
    Job cmp = (Job) obj;
    // Compares the inherited state and each text field exactly, except notes, which are trimmed,
    // so "a " equals "a"; personId is not compared.
    if ( super.equals(obj)
      && dateOfBegin.equals(cmp.dateOfBegin)
      && dateOfEnd.equals(cmp.dateOfEnd)
      && label.equals(cmp.label)
      && organisation.equals(cmp.organisation)
      && location.equals(cmp.location)
      && notes.trim().equals(cmp.notes.trim())) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    // Joins begin date, label, organisation and location through StringUtil.getCSString; the end
    // date and notes are left out.
    return StringUtil.getCSString(dateOfBegin, label, organisation, location);
  }
}
