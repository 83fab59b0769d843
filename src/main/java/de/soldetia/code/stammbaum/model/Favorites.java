/*
 * Holds the favourites list and offers lookup by index, the highest position, and removal by
 * favourite or by person. The list is used directly, so changes made through getList show here as
 * well.
 */
package de.soldetia.code.stammbaum.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Favorites implements Iterable<Favorite> {

  private List<Favorite> favs;


  public Favorites() {
    favs = new ArrayList<>();
  }

  public Favorites(List<Favorite> favs) {
    // Keeps the given list object rather than copying it.
    this.favs = favs;
  }

  public Favorite get(int index) {
    return favs.get(index);
  }

  public List<Favorite> getList() {
    return favs;
  }

  public int size() {
    return favs.size();
  }

  /**
   * Starts at 0, so an empty list or one with only non-positive positions gives 0; positions 2 and
   * 5 give 5.
   */
  public int getLastPosition() {
    int position = 0;
    for (Favorite fav : favs) {
      if (fav.getPosition() > position) position = fav.getPosition();
    }
    return position;
  }

  public void add(Favorite fav) {
    favs.add(fav);
  }

  public void remove(Favorite fav) {
    favs.remove(fav);
  }

  /**
   * Relies on each favourite's id being its person's id; returns whether any entry was removed,
   * and returns false for null.
   */
  public boolean remove(Person person) {
    if (person == null) return false;
    return favs.removeIf(fav -> (fav.getId() == person.getId()));
  }

  @Override
  public Iterator<Favorite> iterator() {
    return favs.iterator();
  }
}
