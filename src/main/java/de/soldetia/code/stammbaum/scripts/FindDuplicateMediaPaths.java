/*
 * Groups media records by their stored path and offers a fix that collapses each group to one
 * record. The fix keeps the first snapshot medium still present in App.media and deletes the rest
 * from the database and from memory. When the group's categories belong to two or more persons,
 * the kept medium first moves into a new shared category, which gets a media map for each of those
 * persons.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FindDuplicateMediaPaths extends DuplicateMediaScript {

  @Override
  public String getName() {
    return I18n.t("script.findDuplicateMediaPaths.name");
  }

  @Override
  public String getDescription() {
    return I18n.t("script.findDuplicateMediaPaths.desc");
  }

  @Override
  protected boolean isReadOnly() { return false; }

  @Override
  protected String extractKey(Medium m) {
    return m.getPath();
  }

  @Override
  protected String describeProposedAction(String key, List<Medium> group) {
    return I18n.t("script.findDuplicateMediaPaths.proposeCategory");
  }

  @Override
  protected ScriptFinding.FixAction createGroupAction(String key, List<Medium> group, Map<Integer, List<Person>> personsByCat) {
    // The fix acts on the group as it was at report time, checked against App.media when it runs.
    final List<Medium> snapshot = List.copyOf(group);
    return new ScriptFinding.FixAction() {
      @Override
      public boolean isStillApplicable() {
        if (App.media == null) return false;
        int present = 0;
        for (Medium m : snapshot)
          if (App.media.getById(m.getId()) != null) present++;
        // Merging needs at least two snapshot media still present; if only one is left, there is
        // nothing to collapse.
        return present >= 2;
      }
      @Override
      public boolean apply() throws Exception {
        // Persons are found through each medium's category; the set drops repeats when media share
        // a category or a person owns several.
        Set<Person> involvedPersons = new LinkedHashSet<>();
        for (Medium m : snapshot) {
          List<Person> owners = personsByCat.get(m.getCategoryId());
          if (owners != null) involvedPersons.addAll(owners);
        }
        // The first medium of the snapshot that still exists is kept and every other one is
        // removed from both the database and memory.
        Medium keep = null;
        for (Medium m : snapshot)
          if (keep == null && App.media.getById(m.getId()) != null) keep = m;
        // With no owners the fix reports success only if some medium was still present to keep.
        if (involvedPersons.isEmpty()) {
          for (int i = 0; i < snapshot.size(); i++) {
            Medium dup = snapshot.get(i);
            if (dup == keep) continue;
            DbManager.deleteMedium(dup.getId());
            App.media.remove(dup);
          }
          return keep != null;
        }
        // A single owner needs no shared category, so duplicates are just removed.
        if (involvedPersons.size() == 1) {
          for (int i = 0; i < snapshot.size(); i++) {
            Medium dup = snapshot.get(i);
            if (dup == keep) continue;
            DbManager.deleteMedium(dup.getId());
            App.media.remove(dup);
          }
          return true;
        }
        // Several persons share the file: move the kept medium into a new shared category
        int newCatId = Math.max(MediaCategoryTableModel.ID_OFFSET + 1, App.mediaCategories.getLastId() + 1);
        String fileBase = extractBaseName(key);
        Category sharedCat = new Category(newCatId, 0, fileBase);
        DbManager.insertMediaCategory(sharedCat);
        App.mediaCategories.add(sharedCat);
        for (Person p : involvedPersons) {
          // Read per person, after the previous person's map has been added to App.mediaMaps.
          int nextMapId = App.mediaMaps.getLastId() + 1;
          int nextPos = 1;
          // The new map goes after the person's highest position among maps with a positive id;
          // e.g. positions 1 and 3 give 4, and none gives 1.
          for (MediaMap existing : p.getMediaMaps())
            if (existing.getId() > 0) nextPos = Math.max(nextPos, existing.getPosition() + 1);
          MediaMap mm = new MediaMap();
          mm.setId(nextMapId);
          mm.setCategoryId(newCatId);
          mm.setPersonId(p.getId());
          mm.setPosition(nextPos);
          DbManager.insertMediaMap(mm);
          App.mediaMaps.add(mm);
          p.addMediaMap(mm);
        }
        // The kept medium becomes the first entry of the new shared category, and the database row
        // is updated to match.
        keep.setCategoryId(newCatId);
        keep.setPosition(1);
        DbManager.updateMedium(keep);
        for (int i = 0; i < snapshot.size(); i++) {
          Medium dup = snapshot.get(i);
          if (dup == keep) continue;
          DbManager.deleteMedium(dup.getId());
          App.media.remove(dup);
        }
        return true;
      }
    };
  }

  /**
   * Builds the shared category name from the file name without extension: "photo.jpg" gives
   * "photo", while ".jpg" keeps the whole name because its dot is at index 0.
   */
  private static String extractBaseName(String rawPath) {
    if (rawPath == null || rawPath.isBlank()) return I18n.t("category.media.sharedDefault");
    String name;
    name = new File(rawPath).getName();
    int dot = name.lastIndexOf('.');
    String base = (dot > 0) ? name.substring(0, dot).trim() : name.trim();
    return base.isEmpty() ? I18n.t("category.media.sharedDefault") : base;
  }
}
