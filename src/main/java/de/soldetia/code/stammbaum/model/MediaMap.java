/*
 * Links a person to a media category, with a position that orders the person's maps. The person
 * and the category are looked up by id in App on demand. A new map can take the next free position
 * from the size of the person's map list.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;

/** Medienzuordnung */
public class MediaMap extends CatDataset<MediaMap> {

  private int personId;
  private int position;


  public MediaMap() {
    this.personId = 0;
    this.position = 0;
  }

  /**
   * Position starts at 0; call setNewPosition to place the map at the end of the list.
   */
  public MediaMap(int personId, int categoryId) {
    this.personId = personId;
    setCategoryId(categoryId);
    this.position = 0;
  }

  @Override
  public MediaMap clone() {
    MediaMap clone = new MediaMap();
    clone(clone);
    clone.personId = this.personId;
    clone.position = this.position;
    return clone;
  }

  @Override
  public Category getCategory() {
    return App.mediaCategories.getById(getCategoryId());
  }

  public Person getPerson() {
    return App.persons.getById(personId);
  }

  public int getPersonId() {
    return personId;
  }

  public void setPersonId(int personId) {
    this.personId = personId;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  /** Position auf Listenende setzen */
  public void setNewPosition() {
    Person p = getPerson();
    // Uses the current size of the person's list: with 3 maps already present the position becomes
    // 3. The count includes this map if it was already added, and the person must exist.
    this.position = p.getMediaMaps().size();
  }


  @Override
  public boolean equals(Object obj) {
    MediaMap cmp = (MediaMap) obj;
    // Equal when the inherited state and personId match; position is ignored.
    if ( super.equals(obj)
      && (personId == cmp.personId)) {
      return true;
    }
    return false;
  }


  @Override
  public String toString() {
    // Needs both the person and the category to be found, because it calls methods on both
    // lookups.
    return this.personId + "; " + getPerson().toString() + ": " + getCategory().getLabel() + ", " + getPosition();
  }
}
