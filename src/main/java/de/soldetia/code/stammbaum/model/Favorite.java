/*
 * Marks a person as favourite: the dataset id holds the person's id, and position orders the
 * favourites. The person is looked up in App.persons on each call.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;

public class Favorite extends Dataset<Favorite> implements Comparable<Favorite> {

  private int position;


  public Favorite(int personId, int position) {
    setId(personId);
    this.position = position;
  }

  public Favorite() {
    this.position = 0;
  }

  @Override
  public Favorite clone() {
    Favorite clone = new Favorite();
    clone.setPosition(position);
    return clone;
  }


  public Person getPerson() {
    return App.persons.getById(getId());
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  @Override
  public int compareTo(Favorite cmp) {
    // Subtracts this position from the other's, so higher positions sort first; positions 1 and 3
    // give 3 - 1 = 2, placing 1 after 3.
    return cmp.position - this.position;
  }

  @Override
  public String toString() {
    // Returns null when no person has this id.
    if (getPerson() != null) return getPerson().toString();
    else return null;
  }
}
