package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.persist.ScriptBackupManager;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Renames media files inside the configured media folders to generated names.
 *
 * <p>Person media (category id up to 1,000,000,000, exactly one owning person, file
 * used by no other owner): {@code last first [birthYear] content [n]}.
 *
 * <p>With {@code includeSharedCategories} enabled, files that belong to exactly one
 * shared category (id above 1,000,000,000) are also renamed:
 * {@code categoryLabel [content] [n]}.
 *
 * <p>{@code [n]} is the position within a group of media sharing owner/category and
 * content, appended only when the group has more than one entry. An existing or
 * already planned target is never overwritten; such cases are reported as skipped.
 * Each move is recorded with {@link ScriptBackupManager}, and all media referencing
 * the moved file get their stored path updated.
 */
public class RenameMediaFiles extends Script {

    /** Include shared (non-default-category) media in the scan. Off by default. */
    private boolean includeSharedCategories = false;

    @Override public String getName()        { return I18n.t("script.renameMedia.name");        }
    @Override public String getDescription() { return I18n.t("script.renameMedia.desc"); }
    @Override public ScriptCategory getCategory() { return ScriptCategory.MEDIA; }
    @Override public ScriptImpact   getImpact()   { return ScriptImpact.FILES; }
    @Override public String getResultUnit() { return I18n.t("script.renameMedia.unit"); }

    /** Whether shared (non-default-category) media are included in the batch. */
    public boolean isIncludeSharedCategories() { return includeSharedCategories; }
    public void setIncludeSharedCategories(boolean v) { this.includeSharedCategories = v; }

    /** Adds the "Shared categories" checkbox. */
    @Override
    public JComponent createOptionsPanel(Runnable onOptionsChanged) {
        ScalePanel panel = new ScalePanel(ScaleMode.SCALE);
        panel.setOpaque(false);
        panel.setLayout(new UiKit.WrapFlowLayout(FlowLayout.LEFT, 8, 2));
        ScaleCheckBox chkShared = new ScaleCheckBox(I18n.t("script.renameMedia.optionSharedCategories"),
                includeSharedCategories);
        // The flag is read when the report is built, so the callback lets the caller rescan after
        // a toggle.
        chkShared.addActionListener(e -> { includeSharedCategories = chkShared.isSelected(); if (onOptionsChanged != null) onOptionsChanged.run(); });
        panel.add(chkShared);
        return panel;
    }

    /** Content word for the name. Null = omit the segment (unset or "Other" content). */
    private static String contentLabel(MediaContent c) {
        // Content that is null or Other adds no word to the name.
        if (c == null || c == MediaContent.Other) return null;
        String label = sanitize(c.toString());
        return label.isEmpty() ? null : label;
    }

    /** Replaces characters invalid in file names and whitespace runs with a blank, trims, caps at 60 chars. */
    private static String sanitize(String s) {
        // Each run of forbidden characters or whitespace becomes a single blank, e.g. "a / b"
        // becomes "a b".
        String r = s == null ? "" : s.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", " ").trim();
        // The cut may end on a blank, hence the second trim; the result is at most 60 characters.
        return r.length() > 60 ? r.substring(0, 60).trim() : r;
    }

    /** The configured media folders as normalized paths; invalid entries are skipped. */
    private static List<Path> collectDefaultMediaFolders() {
        List<Path> folders = new ArrayList<>();
        for (String raw : DbManager.getEffectiveMediaFolders()) {
            if (raw == null || raw.isBlank()) continue;
            // Entries that cannot be parsed as a path are skipped silently rather than aborting
            // the scan.
            try { folders.add(normalizePath(Paths.get(raw.trim()))); } catch (InvalidPathException ignored) {}
        }
        return folders;
    }

    /** Whether the file lies inside one of the configured media folders. */
    private static boolean isInDefaultMediaFolders(File file, List<Path> defaultFolders) {
        if (file == null || defaultFolders.isEmpty()) return false;
        Path f = normalizePath(file.toPath());
        // Both sides are normalized the same way, so symlinks and ".." segments do not defeat the
        // prefix test.
        for (Path d : defaultFolders) if (f.startsWith(d)) return true;
        return false;
    }

    /** The real path (symlinks resolved); if that fails, the normalized absolute path. */
    private static Path normalizePath(Path p) {
        // toRealPath fails for missing files; the absolute normalized path is the fallback in that
        // case.
        try { return p.toRealPath(); } catch (IOException ex) { return p.toAbsolutePath().normalize(); }
    }

    @Override
    protected ScriptReport buildReport() {
        ScriptReport report = new ScriptReport();
        List<Path> defaultFolders = collectDefaultMediaFolders();
        // Without configured media folders the script produces no findings.
        if (defaultFolders.isEmpty() || App.media == null || App.persons == null) return report;

        // Persons owning each category id (via their media maps).
        Map<Integer, List<Person>> owners = new HashMap<>();
        for (Person p : App.persons) {
            for (MediaMap mm : p.getMediaMaps()) {
                List<Person> list = owners.computeIfAbsent(mm.getCategoryId(), k -> new ArrayList<>());
                // A person with several maps to the same category is listed only once as owner.
                if (!list.contains(p)) list.add(p);
            }
        }

        // Aggregate per existing file (key: real path) over all media.
        Map<String, Set<Integer>> fileOwnerIdsByKey = new HashMap<>();       // owner person ids, or -categoryId when no owner
        Map<String, Set<Integer>> fileCategoryIdsByKey = new HashMap<>();    // distinct category ids
        Map<String, List<Medium>> allMediaByFileKey = new HashMap<>();       // all media of the file (apply updates all)
        for (Medium m : App.media) {
            String actual = m.getActualPath();
            if (actual == null || actual.isEmpty()) continue;
            File f = new File(actual);
            if (!f.isFile()) continue;
            // Keys are real paths so different spellings of one file count as the same file.
            String fkey = normalizePath(f.toPath()).toString();
            allMediaByFileKey.computeIfAbsent(fkey, k -> new ArrayList<>()).add(m);
            fileCategoryIdsByKey.computeIfAbsent(fkey, k -> new LinkedHashSet<>()).add(m.getCategoryId());
            List<Person> ps = owners.get(m.getCategoryId());
            Set<Integer> ownerAnchors = fileOwnerIdsByKey.computeIfAbsent(fkey, k -> new LinkedHashSet<>());
            // A negative category id marks an ownerless category without clashing with positive
            // person ids.
            if (ps == null || ps.isEmpty()) ownerAnchors.add(-m.getCategoryId()); // no owner: category stands in
            else for (Person p : ps) ownerAnchors.add(p.getId());
        }

        // Group eligible media: "P:<personId>|<contentCode>" or "C:<categoryId>|<contentCode>".
        Map<String, List<Medium>> groups = new LinkedHashMap<>();
        Map<Medium, Person> ownerOf = new HashMap<>();
        Map<Medium, Category> sharedCategoryOf = new HashMap<>();
        // Each file is taken via the first of its media entries that qualifies.
        Set<String> seenFileKeys = new HashSet<>();
        for (Medium m : App.media) {
            String actual = m.getActualPath();
            if (actual == null || actual.isEmpty()) continue;
            File src = new File(actual);
            if (!src.isFile() || !isInDefaultMediaFolders(src, defaultFolders)) continue;
            String fkey = normalizePath(src.toPath()).toString();
            MediaContent c = m.getContent();
            List<Person> ps = owners.get(m.getCategoryId());
            // (a) person category with exactly one owner and a content label
            if (c != null && contentLabel(c) != null && ps != null && ps.size() == 1
                    && m.getCategoryId() <= MediaCategoryTableModel.ID_OFFSET) {
                Set<Integer> fowners = fileOwnerIdsByKey.get(fkey);
                // A file shared between several owners, or ownerless categories, is left alone in
                // branch (a).
                if (fowners == null || fowners.size() != 1) continue; // file also used by another owner
                // The set is filled only once a medium qualifies, so a non-qualifying first medium
                // does not block the file.
                if (!seenFileKeys.add(fkey)) continue;                 // file already taken via another medium
                ownerOf.put(m, ps.get(0));
                groups.computeIfAbsent("P:" + ps.get(0).getId() + "|" + c.getCode(),
                        k -> new ArrayList<>()).add(m);
                continue;
            }
            // (b) shared category (only with includeSharedCategories): file used in exactly one category
            if (!includeSharedCategories
                    || m.getCategoryId() <= MediaCategoryTableModel.ID_OFFSET || App.mediaCategories == null) continue;
            Category cat = App.mediaCategories.getById(m.getCategoryId());
            Set<Integer> fcats = fileCategoryIdsByKey.get(fkey);
            if (cat == null || cat.getLabel() == null || cat.getLabel().isBlank()
                    || fcats == null || fcats.size() != 1) continue; // only a single shared category
            if (!seenFileKeys.add(fkey)) continue;                    // file already taken via another medium
            sharedCategoryOf.put(m, cat);
            // Media without a usable content word are grouped together under "other".
            String cCode = c != null && contentLabel(c) != null ? String.valueOf(c.getCode()) : "other";
            groups.computeIfAbsent("C:" + cat.getId() + "|" + cCode, k -> new ArrayList<>()).add(m);
        }

        // Build target names per group; existing or already planned targets are skipped as conflicts.
        Set<String> planned = new HashSet<>();
        int actionableChanges = 0;
        for (List<Medium> group : groups.values()) {
            // Sorting by position, then id, makes the [n] suffix follow the display order and stay
            // reproducible.
            group.sort(Comparator.comparingInt(Medium::getPosition).thenComparingInt(Dataset::getId));
            int n = 0;
            for (Medium m : group) {
                // The counter advances even for skipped entries, so suffixes keep matching the
                // group position.
                n++;
                File src = new File(m.getActualPath());
                if (!src.isFile()) continue;
                // Keep the extension (lower-cased).
                String ext = "";
                int dot = src.getName().lastIndexOf('.');
                if (dot >= 0) ext = src.getName().substring(dot).toLowerCase(Locale.ROOT);
                Person p = ownerOf.get(m);
                Category sharedCat = sharedCategoryOf.get(m);

                List<String> parts = new ArrayList<>();
                String subjectLabel;
                int navOwnerId;
                if (p != null) {
                    // (a) birth last name, first name, birth year, content word
                    navOwnerId = p.getId();
                    subjectLabel = formatPersonLabel(p);
                    String last = sanitize(p.getNameOfBirth2());
                    String first = sanitize(p.getFirstName());
                    if (!last.isEmpty()) parts.add(last);
                    if (!first.isEmpty()) parts.add(first);
                    // With no usable name at all, "Person <id>" keeps the file name from starting
                    // with the year or content.
                    if (parts.isEmpty()) parts.add("Person " + p.getId());
                    try {
                        LocalDate birth = p.getDateOfBirth();
                        if (birth != null) parts.add(String.valueOf(birth.getYear()));
                    } catch (RuntimeException ignore) { /* invalid date — no year element */ }
                    // Group members in (a) always have a content label, so no null is joined here.
                    parts.add(contentLabel(m.getContent()));
                } else if (sharedCat != null) {
                    // (b) category label and optional content word; navigation goes to the first owner, if any
                    List<Person> catOwners = owners.get(sharedCat.getId());
                    // 0 is used as owner id when the shared category has no owner.
                    navOwnerId = (catOwners != null && !catOwners.isEmpty()) ? catOwners.get(0).getId() : 0;
                    subjectLabel = "[" + sharedCat.getLabel().trim() + "]";
                    parts.add(sanitize(sharedCat.getLabel()));
                    String cLbl = contentLabel(m.getContent());
                    if (cLbl != null) parts.add(cLbl);
                } else continue;
                // A single-member group gets no number, e.g. "Doe John 1950 Photo.jpg"; two
                // members give "... Photo 1.jpg" and "... Photo 2.jpg".
                if (group.size() > 1) parts.add(String.valueOf(n));
                String fileName = String.join(" ", parts) + ext;

                File target = new File(src.getParentFile(), fileName);
                // A file that already has its target name produces no finding.
                if (target.equals(src)) continue;
                String planKey = target.getAbsolutePath().toLowerCase(Locale.ROOT);
                // The plan set is keyed case-insensitively so two sources cannot be given the same
                // target, even differing only in case.
                if (target.exists() || !planned.add(planKey)) {
                    String conflictLine = I18n.t("script.renameMedia.conflict", src.getPath(), target.getName());
                    ScriptFinding skipped = new ScriptFinding(
                            "renameConflict:" + m.getId(),
                            subjectLabel,
                            I18n.t("script.renameMedia.conflictField"),
                            src.getName(), target.getName(),
                            conflictLine,
                            new ScriptNavigationTarget.MediumEntry(navOwnerId, m.getId(), src.getPath()),
                            null, false);
                    // Conflicts are reported with no fix action and marked skipped so they are not
                    // counted as changes.
                    skipped.setStatus(ScriptFinding.Status.SKIPPED);
                    report.addFinding(skipped);
                    continue;
                }
                actionableChanges++;

                final File srcFile = src, dstFile = target;
                // All media referencing this file get their path updated on apply.
                String skey = normalizePath(srcFile.toPath()).toString();
                // Every medium pointing at the file is updated, not just the one that drove
                // naming; the copy fixes the list at scan time.
                final List<Medium> affectedRefs = List.copyOf(allMediaByFileKey.getOrDefault(skey, List.of(m)));
                String line = srcFile.getPath() + " -> " + dstFile.getName();
                report.addFinding(new ScriptFinding(
                        "rename:" + m.getId(),
                        subjectLabel,
                        String.valueOf(m.getContent()),
                        srcFile.getName(), dstFile.getName(), line,
                        new ScriptNavigationTarget.MediumEntry(navOwnerId, m.getId(), srcFile.getPath()),
                        new ScriptFinding.FixAction() {
                            @Override public boolean isStillApplicable() {
                                // Rechecked at apply time because files may have changed since the
                                // scan.
                                return srcFile.isFile() && !dstFile.exists(); // nothing to do if the target exists meanwhile
                            }
                            @Override public boolean apply() throws Exception {
                                // The move comes first so the DB is only changed after the file
                                // really moved.
                                Files.move(srcFile.toPath(), dstFile.toPath()); // fails if the target exists
                                // Recorded straight after the move so the rename can be undone
                                // even if a later DB update fails.
                                ScriptBackupManager.recordFileOperation(
                                        ScriptBackupManager.FileOpKind.MOVE, srcFile.toPath(), dstFile.toPath());
                                ImageManager.evictCachedIcon(dstFile.getPath());
                                for (Medium ref : affectedRefs) {
                                    String oldPath = ref.getPath();
                                    // Each reference keeps its own stored style, so relative and
                                    // absolute entries for one file both stay valid.
                                    String updatedPath = preserveRelativeStyleIfApplicable(oldPath, dstFile);
                                    DbManager.updateMediumPath(ref.getId(), updatedPath);
                                    ImageManager.evictCachedIcon(oldPath);
                                    ImageManager.evictCachedIcon(srcFile.getPath());
                                    ref.setPath(updatedPath);
                                }
                                return true;
                            }
                        },
                        false));
            }
        }
        // Only the renames that will actually be applied count; skipped conflicts are excluded.
        report.setExplicitSummaryCount(actionableChanges);
        return report;
    }

    /**
     * Keeps the style of a stored path: a relative stored path stays relative
     * (same parent, new file name); otherwise the new target path is returned.
     */
    private static String preserveRelativeStyleIfApplicable(String oldStoredPath, File newTargetFile) {
        // A missing stored path falls back to the new target path.
        if (oldStoredPath == null || oldStoredPath.isBlank()) return newTargetFile.getPath();
        try {
            Path oldP = Paths.get(oldStoredPath);
            // Absolute stored paths are replaced by the full new path.
            if (!oldP.isAbsolute()) {
                // Keep the parent folder as before, renew the file name.
                Path parent = oldP.getParent();
                return parent != null ? parent.resolve(newTargetFile.getName()).toString()
                                      : newTargetFile.getName();
            }
        } catch (InvalidPathException ignore) { /* fallback: new path */ }
        return newTargetFile.getPath();
    }
}
