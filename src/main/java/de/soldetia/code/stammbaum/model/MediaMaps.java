/*
 * Holds all person-to-category media maps and keeps each Person's map list in step when maps are
 * loaded, added or removed. Removal works by map, by category or by person. Lookups search by
 * index, id or category.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaMaps implements Iterable<MediaMap> {

  private List<MediaMap> mediaMaps;


  public MediaMaps() {
    mediaMaps = new ArrayList<>();
  }

  public MediaMaps(List<MediaMap> mediaMaps) {
    this.mediaMaps = mediaMaps;
    for (MediaMap mm : mediaMaps) {
      Person p = mm.getPerson();
      // Maps whose person is not found are kept in the list but not linked to any person.
      if (p != null) p.addMediaMap(mm);
    }
  }

  public int getSize() {
    return mediaMaps.size();
  }

  public int getLastId() {
    // Returns the highest id in the list rather than the last one; an empty list gives 0.
    int lastId = 0;
    for (MediaMap mm : mediaMaps) {
      if (mm.getId() > lastId) lastId = mm.getId();
    }
    return lastId;
  }

  public MediaMap get(int index) {
    return mediaMaps.get(index);
  }

  public MediaMap getById(int id) {
    for (MediaMap mm : mediaMaps) {
      if (mm.getId() == id) return mm;
    }
    return null;
  }

  public List<MediaMap> getByCategoryId(int categoryId) {
    List<MediaMap> mms = new ArrayList<>();
    // Scans App.mediaMaps, matching by category id, into a new list.
    for (MediaMap mm : App.mediaMaps) {
      if (mm.getCategoryId() == categoryId) mms.add(mm);
    }
    return mms;
  }

  public void add(MediaMap mediaMap) {
    // The person must exist, since addMediaMap is called on the lookup result before the map is
    // appended.
    mediaMap.getPerson().addMediaMap(mediaMap);
    mediaMaps.add(mediaMap);
  }

  public void remove(MediaMap mm) {
    mediaMaps.remove(mm);
    Person p = mm.getPerson();
    // The map is removed from this list even when its person is not found.
    if (p != null) p.removeMediaMap(mm);
  }

  public void remove(Category category) {
    // Uses an explicit iterator so matches can be removed with it.remove while looping, which
    // avoids ConcurrentModificationException.
    Iterator<MediaMap> it = mediaMaps.iterator();
    while (it.hasNext()) {
      MediaMap mm = it.next();
      if (mm.getCategoryId() == category.getId()) {
        Person p = mm.getPerson();
        if (p != null) p.removeMediaMap(mm);
        it.remove();
      }
    }
  }

  public void remove(Person person) {
    // Iterates the list returned by person.getMediaMaps, so it.remove also empties that list as
    // each map is taken out of this one.
    Iterator<MediaMap> it = person.getMediaMaps().iterator();
    while (it.hasNext()) {
      MediaMap mm = it.next();
      mediaMaps.remove(mm);
      it.remove();
    }
  }

  @Override
  public Iterator<MediaMap> iterator() {
    return mediaMaps.iterator();
  }
}
