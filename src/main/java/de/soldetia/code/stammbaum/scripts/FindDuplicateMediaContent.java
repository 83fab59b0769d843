/*
 * Finds media files with identical content and reports each group as one finding. The fix repoints
 * every medium of the other copies to one kept file, and can delete those copies. buildReport
 * groups items by file size first, then computes a content key only for files whose size another
 * file shares. A fingerprint store caches these keys and is saved once hashing ends or is
 * cancelled. The kept file is picked by a score that favours the first media folder, then any
 * other media folder, then files referenced by more media.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.persist.MediaFingerprintStore;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class FindDuplicateMediaContent extends MediaComparisonScript {

  /**
   * Set by the options checkbox and copied into each finding's fix in buildReport, so toggling it
   * later does not change fixes of a report already built.
   */
  private boolean deleteRedundantFiles = false;

  @Override
  public String getName() {
    return I18n.t("script.findDuplicateMediaContent.name");
  }

  @Override
  public String getDescription() {
    return I18n.t("script.findDuplicateMediaContent.desc");
  }

  @Override
  public boolean isFastForQuickAudit() {
    return true;
  }

  @Override
  public boolean supportsIgnoreFindings() {
    return true;
  }

  @Override
  public String getResultUnit() {
    return I18n.t("script.findDuplicateMediaContent.unit");
  }

  /**
   * The options panel holds one checkbox that writes straight into deleteRedundantFiles and then
   * runs the optional callback.
   */
  @Override
  public JComponent createOptionsPanel(Runnable onOptionsChanged) {
    ScalePanel panel = new ScalePanel(ScaleMode.SCALE);
    panel.setOpaque(false);
    panel.setLayout(new UiKit.WrapFlowLayout(0, 8, 2));
    ScaleCheckBox chkDel = new ScaleCheckBox(
        I18n.t("script.findDuplicateMediaContent.optionDeleteCopies"),
        deleteRedundantFiles);
    chkDel.addActionListener(e -> {
      deleteRedundantFiles = chkDel.isSelected();
      if (onOptionsChanged != null) onOptionsChanged.run();
    });
    panel.add(chkDel);
    return panel;
  }

  @Override
  protected ScriptReport buildReport() {
    ScriptReport report = new ScriptReport();
    report.setBlankLineBetweenFindings(true);
    MediaFingerprintStore store = new MediaFingerprintStore();
    Map<Integer, List<Person>> personsByCategoryId = buildPersonsByCategoryId();
    List<Item> items = collectMediaItems();
    // Clamped to 1 so the progress division cannot divide by zero on an empty list; e.g. with 10
    // items the fifth (scanned 4) reports 20*4/10 = 8.
    int totalItems = Math.max(1, items.size());
    int scanned = 0;
    Map<Long, List<Item>> bySize = new LinkedHashMap<>();

    // Size scan takes the first 20% of progress, hashing the remaining 80%
    for (Item it : items) {
      if (isCancelled()) { return report; }
      reportProgress(20 * scanned++ / totalItems, it.path);
      // Items with a negative size are never grouped, so they cannot reach hashing or any finding.
      long size = readRegularFileSize(it);
      if (size >= 0) bySize.computeIfAbsent(size, k -> new ArrayList<>()).add(it);
    }
    // Only files sharing their size with another file need hashing
    List<Item> candidates = new ArrayList<>();
    for (List<Item> sizeGroup : bySize.values()) {
      if (sizeGroup.size() >= 2) candidates.addAll(sizeGroup);
    }
    // With 4 candidates the third one reports 20 + 80*2/4 = 60, so the hash phase runs from 20 up
    // to just under 100.
    int totalCandidates = Math.max(1, candidates.size());
    int hashed = 0;
    Map<String, List<Item>> exact = new LinkedHashMap<>();
    for (Item it : candidates) {
      // Keys computed so far are saved before the early return, so a cancelled run still keeps its
      // cached work.
      if (isCancelled()) { store.saveIfDirty(); return report; }
      reportProgress(20 + 80 * hashed++ / totalCandidates, it.path);
      try {
        String key = computeContentKey(it, store);
        if (key != null)
          exact.computeIfAbsent(key, k -> new ArrayList<>()).add(it);
      } catch (Exception ignored) {}
    }
    store.saveIfDirty();
    if (isCancelled()) return report;
    List<Path> preferredFolders = collectNormalizedMediaFolders();
    for (Map.Entry<String, List<Item>> groupEntry : exact.entrySet()) {
      if (isCancelled()) break;
      List<Item> group = groupEntry.getValue();
      // Equal size does not imply equal content, so a key group can still hold a single item and
      // is not a duplicate.
      if (group.size() < 2) continue;
      StringBuilder groupLines = new StringBuilder();
      List<String> fileNames = new ArrayList<>();
      for (int i = 0; i < group.size(); i++) {
        Item it = group.get(i);
        if (i > 0) groupLines.append('\n');
        groupLines.append(formatItemLine(it, personsByCategoryId));
        fileNames.add(it.file.getName());
      }
      Item preferred = choosePreferredItem(group, preferredFolders);
      // The group has at least two items, so index 1 exists; second is the first member that is
      // not the preferred one and feeds the subject and the pair target.
      Item second = (group.get(0) == preferred) ? group.get(1) : group.get(0);
      Medium m1 = !preferred.media.isEmpty() ? preferred.media.get(0) : null;
      Medium m2 = !second.media.isEmpty() ? second.media.get(0) : null;
      String subj = formatItemPrefix(preferred, personsByCategoryId);
      String secondSubj = formatItemPrefix(second, personsByCategoryId);
      // Different prefixes are joined as "A ↔ B"; equal ones are shown once.
      if (!secondSubj.equals(subj)) subj = subj + " \u2194 " + secondSubj;
      List<Item> groupSnapshot = new ArrayList<>(group);
      Item keepItem = preferred;
      // Captured now, so the fix uses the option as it stood when the report was built.
      boolean removeCopies = this.deleteRedundantFiles;
      report.addFinding(new ScriptFinding("dupContent:" + groupEntry.getKey(), subj,
          I18n.t("script.findDuplicateMediaContent.field", group.size()),
          String.join("  |  ", fileNames),
          I18n.t("script.findDuplicateMediaContent.proposeKeep", keepItem.file.getName()),
          groupLines.toString(),
          buildPairTarget(m1, preferred.path, m2, second.path, personsByCategoryId),
          new ScriptFinding.FixAction() {
            // The fix stays offered only while the kept file still exists as a regular file.
            @Override public boolean isStillApplicable() {
              return keepItem.file.isFile();
            }
            // For each non-kept item, each medium gets the kept path in the database first, then
            // its cached icon under the old path is evicted, then the in-memory path is updated.
            @Override public boolean apply() throws Exception {
              String targetPath = keepItem.file.getPath();
              for (Item other : groupSnapshot) {
                if (other == keepItem) continue;
                for (Medium m : other.media) {
                  String old = m.getPath();
                  DbManager.updateMediumPath(m.getId(), targetPath);
                  ImageManager.evictCachedIcon(old);
                  m.setPath(targetPath);
                }
                // Deletion also needs the two File objects to differ, so an item naming the same
                // file as the kept one is never deleted.
                if (removeCopies && other.file.isFile()
                    && !other.file.equals(keepItem.file))
                  Files.deleteIfExists(other.file.toPath());
              }
              return true;
            }
          }, true));
    }
    return report;
  }

  /**
   * Only a strictly higher score replaces the current best, so ties keep the earliest item of the
   * group.
   */
  private static Item choosePreferredItem(List<Item> group, List<Path> preferredFolders) {
    Item best = group.get(0);
    int bestScore = scoreItem(best, preferredFolders);
    for (int i = 1; i < group.size(); i++) {
      Item cand = group.get(i);
      int sc = scoreItem(cand, preferredFolders);
      if (sc > bestScore) { best = cand; bestScore = sc; }
    }
    return best;
  }

  /**
   * Only the first matching folder counts; e.g. a file under the first folder with 2 media scores
   * 100 + 10 = 110, one under a later folder with 3 media scores 50 + 15 = 65.
   */
  private static int scoreItem(Item it, List<Path> preferredFolders) {
    int score = 0;
    Path p = it.file.toPath().toAbsolutePath().normalize();
    for (int i = 0; i < preferredFolders.size(); i++) {
      if (p.startsWith(preferredFolders.get(i))) { score += (i == 0) ? 100 : 50; break; }
    }
    score += it.media.size() * 5;
    return score;
  }

  /**
   * Keeps the order of the effective folders, so index 0 is what scoreItem rewards most; blank
   * entries and ones Paths.get rejects are dropped.
   */
  private static List<Path> collectNormalizedMediaFolders() {
    List<Path> list = new ArrayList<>();
    for (String f : DbManager.getEffectiveMediaFolders()) {
      if (f == null || f.isBlank()) continue;
      // Normalizing here matches scoreItem's normalized file path, so startsWith compares paths of
      // the same form.
      try { list.add(Paths.get(f.trim()).toAbsolutePath().normalize()); } catch (Exception ignored) {}
    }
    return list;
  }
}
