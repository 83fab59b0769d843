/*
 * Holds all media and tracks the highest id seen, for lookup by index, by id or by category.
 * Category filtering comes in two forms: getMedia copies the matches into a new list, and
 * categoryMedia gives a lazy view whose iterator walks the shared list.
 */
package de.soldetia.code.stammbaum.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Mediensammlung */
public class Media implements Iterable<Medium> {

  /** Mediensammlung */
  private List<Medium> media;

  /** Media-Iterator für Kategorie */
  class CategoryIterator implements Iterator<Medium> {

    /**
     * Category to filter on.
     */
    private int categoryId;
    /**
     * Index of the current match; starts at -1 so the first hasNext checks index 0.
     */
    private int cursor;

    public CategoryIterator(int categoryId) {
      this.categoryId = categoryId;
      this.cursor = -1;
    }

    /** Suche nächstes Medium mit categoryId */
    @Override
    public boolean hasNext() {
      // hasNext moves the cursor and next does not, so hasNext must be called exactly once before
      // each next. For categories [2, 5, 2] and id 2, the iterator returns index 0, then index 2,
      // then stops at 3.
      cursor++;
      while (cursor < media.size()) {
        if (media.get(cursor).getCategoryId() == categoryId) return true;
        cursor++;
      }
      return false;
    }

    @Override
    public Medium next() {
      // Returns the element at the cursor without advancing, which is why calling next twice
      // returns the same medium.
      return media.get(cursor);
    }
  }


  /** Nach Kategorie gefilterte Mediensammlung */
  class CategoryMedia implements Iterable<Medium> {

    private int categoryId;

    public CategoryMedia(int categoryId) {
      this.categoryId = categoryId;
    }

    @Override
    public Iterator<Medium> iterator() {
      return new CategoryIterator(categoryId);
    }
  }


  /** Höchste Id */
  private int maxId;


  public Media() {
    this.media = new ArrayList<>();
    this.maxId = 0;
  }

  public Media(List<Medium> media) {
    this.media = media;
    // maxId starts at its default of 0 and is raised to the largest id in the given list.
    for (Medium m : media) if (m.getId() > maxId) maxId = m.getId();
  }

  public int getLastId() {
    // Returns the highest id ever added; remove does not lower it.
    return maxId;
  }

  public Medium get(int index) {
    return media.get(index);
  }

  public Medium getById(int id) {
    for (Medium m : media) {
      if (m.getId() == id) return m;
    }
    return null;
  }

  public void add(Medium medium) {
    // Raises maxId before appending, so getLastId covers every medium added.
    if (medium.getId() > maxId) maxId = medium.getId();
    media.add(medium);
  }

  public void remove(Medium medium) {
    // Null is ignored; otherwise matches by identity, or by id when the id is positive.
    if (medium == null) return;
    media.removeIf(m -> (m == medium) || ((medium.getId() > 0) && (m.getId() == medium.getId())));
  }

  /** Mediensammlung für Kategorie */
  public List<Medium> getMedia(int categoryId) {
    // Builds a new list, so later changes to the collection do not affect it.
    List<Medium> mediaList = new ArrayList<>();
    for (Medium m : media) {
      if (m.getCategoryId() == categoryId) mediaList.add(m);
    }
    return mediaList;
  }

  @Override
  public Iterator<Medium> iterator() {
    return media.iterator();
  }

  /** Iterierbare Mediensammlung für Kategorie */
  public Iterable<Medium> categoryMedia(int categoryId) {
    return new CategoryMedia(categoryId);
  }
}
