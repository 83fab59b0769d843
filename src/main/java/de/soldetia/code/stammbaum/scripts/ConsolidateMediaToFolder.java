/*
 * Plans how every media file outside the default media folder gets gathered into that folder. Each
 * distinct source file becomes one report finding, whose fix copies or moves the file and rewrites
 * the stored path of every medium that points at it. buildReport first indexes the files already
 * in the folder by size and SHA-256, so identical content is reused instead of duplicated. It also
 * reserves their lower-cased names, so new files get unique names. A file already inside the
 * folder only gets a finding when relative paths are wanted and its stored form differs. The two
 * option flags are read while the report is built and captured into each fix.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.persist.MediaFingerprintStore;
import de.soldetia.code.stammbaum.persist.ScriptBackupManager;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleRadioButton;
import de.soldetia.code.stammbaum.util.I18n;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;

/**
 * Sammelt alle Medien außerhalb des Standard-Medienverzeichnisses (erster Eintrag
 * der Medien-Verzeichnisliste) in diesem ab und aktualisiert durchgängig ihre Pfade.
 * Bereits im Zielordner vorhandene identische Dateien werden wiederverwendet statt
 * erneut angelegt.
 */
public class ConsolidateMediaToFolder extends Script {

    /**
     * Set by the options panel or the setter. Each planned fix captures the value current when the
     * report was built, so changing it afterwards does not alter existing findings.
     */
    private boolean moveFiles = false;
    /**
     * When true, computeStoredPath tries to store paths relative to the database file's folder. It
     * also enables path-form findings for media already inside the target folder.
     */
    private boolean useRelativePaths = false;

    @Override
    public String getName() {
        return I18n.t("script.consolidateMedia.name");
    }

    @Override
    public String getDescription() {
        return I18n.t("script.consolidateMedia.desc");
    }

    @Override
    public ScriptCategory getCategory() {
        return ScriptCategory.MEDIA;
    }

    @Override
    public ScriptImpact getImpact() {
        return ScriptImpact.FILES;
    }

    @Override
    public boolean usesProgressDialog() {
        return true;
    }

    @Override
    public boolean isFastForQuickAudit() {
        return true;
    }

    @Override
    public String getResultUnit() {
        return I18n.t("script.renameMedia.unit");
    }

    public boolean isMoveFiles() {
        return moveFiles;
    }

    public void setMoveFiles(boolean moveFiles) {
        this.moveFiles = moveFiles;
    }

    public boolean isUseRelativePaths() {
        return useRelativePaths;
    }

    public void setUseRelativePaths(boolean useRelativePaths) {
        this.useRelativePaths = useRelativePaths;
    }

    @Override
    public JComponent createOptionsPanel(Runnable onOptionsChanged) {
        ScalePanel panel = new ScalePanel(ScaleMode.SCALE);
        panel.setOpaque(false);
        panel.setLayout(new UiKit.WrapFlowLayout(0, 10, 2));
        // Both radio buttons share one ButtonGroup, so selecting one clears the other. Each starts
        // from the current moveFiles value.
        ScaleRadioButton rbCopy = new ScaleRadioButton(I18n.t("script.consolidateMedia.optionCopy"), !moveFiles);
        ScaleRadioButton rbMove = new ScaleRadioButton(I18n.t("script.consolidateMedia.optionMove"), moveFiles);
        ButtonGroup bg = new ButtonGroup();
        bg.add(rbCopy);
        bg.add(rbMove);
        ScaleCheckBox chkRel = new ScaleCheckBox(I18n.t("script.consolidateMedia.optionRelative"), useRelativePaths);
        // Each listener writes the option field directly, then runs onOptionsChanged only when a
        // callback was given.
        rbCopy.addActionListener(e -> {
            moveFiles = false;
            if (onOptionsChanged != null) {
                onOptionsChanged.run();
            }
        });
        rbMove.addActionListener(e -> {
            moveFiles = true;
            if (onOptionsChanged != null) {
                onOptionsChanged.run();
            }
        });
        chkRel.addActionListener(e -> {
            useRelativePaths = chkRel.isSelected();
            if (onOptionsChanged != null) {
                onOptionsChanged.run();
            }
        });
        panel.add(rbCopy);
        panel.add(rbMove);
        panel.add(chkRel);
        return panel;
    }

    @Override
    protected ScriptReport buildReport() {
        ScriptReport report = new ScriptReport();
        List<String> effectiveFolders = DbManager.getEffectiveMediaFolders();
        // The first effective media folder is the target. When there is none, or it is blank, the
        // report only carries an explanatory header.
        if (effectiveFolders.isEmpty() || effectiveFolders.get(0).isBlank()) {
            report.appendHeader(I18n.t("script.findUnlinkedMediaFiles.noDefaultFolder"));
            return report;
        }
        if (App.media == null) {
            return report;
        }
        Path targetDir;
        try {
            // Trimmed and passed through normalizePath, so later startsWith and equals checks
            // compare resolved paths. A string that cannot be parsed as a path yields only an
            // error header.
            targetDir = normalizePath(Paths.get(effectiveFolders.get(0).trim()));
        } catch (InvalidPathException ex) {
            report.appendHeader(I18n.t("script.findUnlinkedMediaFiles.invalidFolder", effectiveFolders.get(0)));
            return report;
        }
        // One fingerprint store serves both the target index and the source hashes. It is saved
        // only when dirty, either at the end or on cancellation during grouping.
        MediaFingerprintStore fpStore = new MediaFingerprintStore();
        Map<String, Path> existingInTargetBySha = indexExistingTargetFiles(targetDir, fpStore);
        // Holds the lower-cased names already in the folder. chooseUniqueFileName adds each new
        // name, so sources named photo.jpg and PHOTO.JPG end up as photo.jpg and PHOTO 2.JPG.
        Set<String> reservedNamesLower = collectExistingNamesLower(targetDir);
        Map<Integer, List<Person>> personsByCat = MediaComparisonScript.buildPersonsByCategoryId();
        // 1) externe Medien gruppieren: ein externer Pfad kann mehrere Medium-Eintraege besitzen
        Map<String, List<Medium>> externalGroups = new LinkedHashMap<>();
        // Keeps the first normalized source file seen per key. Later media with the same key only
        // join the group.
        Map<String, File> sourceFileByKey = new java.util.HashMap<>();
        for (Medium m : App.media) {
            // Cancelling while grouping still persists any fingerprints computed so far before
            // returning the partial report.
            if (isCancelled()) {
                fpStore.saveIfDirty();
                return report;
            }
            String actual = m.getActualPath();
            // Media without an actual path, or whose path is not an existing regular file, are
            // skipped and get no finding.
            if (actual == null || actual.isBlank()) {
                continue;
            }
            File srcFile = new File(actual);
            if (!srcFile.isFile()) {
                continue;
            }
            Path normSrc = normalizePath(srcFile.toPath());
            // Path.startsWith compares whole name elements, so subfolders count as inside, but a
            // sibling folder whose name merely begins with the target's name does not.
            if (normSrc.startsWith(targetDir)) {
                // Im Medienordner: nur Pfadpraesentation angleichen (absolut <-> relativ)
                if (useRelativePaths) {
                    // computeStoredPath may still return the absolute form, for example for
                    // another drive. A finding appears only when the result differs from the
                    // stored path.
                    String relCandidate = computeStoredPath(normSrc);
                    if (!relCandidate.equals(m.getPath())) {
                        Medium targetMed = m;
                        // Holds the stored path at planning time. The fix stays applicable only
                        // while the medium still has this exact value, so a second apply or an
                        // outside edit makes it inapplicable.
                        String expectedOld = m.getPath();
                        String subj = MediaComparisonScript.formatSingleMediumSubject(m, personsByCat);
                        int ownerId = MediaComparisonScript.firstOwnerPersonId(m, personsByCat);
                        report.addFinding(new ScriptFinding(
                                "consolidate:rel:" + m.getId(),
                                subj,
                                I18n.t("script.consolidateMedia.fieldRelative"),
                                expectedOld,
                                relCandidate,
                                expectedOld + " -> " + relCandidate,
                                new ScriptNavigationTarget.MediumEntry(ownerId, m.getId(), normSrc.toString()),
                                new ScriptFinding.FixAction() {
                                    @Override
                                    public boolean isStillApplicable() {
                                        return expectedOld.equals(targetMed.getPath());
                                    }
                                    @Override
                                    public boolean apply() throws Exception {
                                        // The database row is updated before the old icon is
                                        // evicted and the in-memory medium is changed. If the
                                        // update throws, neither later step runs.
                                        DbManager.updateMediumPath(targetMed.getId(), relCandidate);
                                        ImageManager.evictCachedIcon(expectedOld);
                                        targetMed.setPath(relCandidate);
                                        return true;
                                    }
                                },
                                false));
                    }
                }
                // Files inside the target folder are never copied or moved, whether or not a path
                // finding was added.
                continue;
            }
            // Grouping by the store's path key makes several media records pointing at the same
            // file share one finding and one transfer.
            String key = MediaFingerprintStore.normalizePathKey(normSrc);
            externalGroups.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
            sourceFileByKey.putIfAbsent(key, normSrc.toFile());
        }
        // 2) eine Uebernahme pro echter Quelldatei planen (alle zugehoerigen Eintraege werden umgeschrieben)
        int total = Math.max(1, externalGroups.size());
        int idx = 0;
        for (var entry : externalGroups.entrySet()) {
            if (isCancelled()) {
                break;
            }
            File srcFile = sourceFileByKey.get(entry.getKey());
            List<Medium> mediaList = entry.getValue();
            // Progress is the share of groups already started. For example, the third of eight
            // groups reports 100*2/8 = 25.
            reportProgress(100 * idx++ / total, srcFile.getPath());
            // A null key, from failed hashing, disables both reuse and the index update for this
            // file, so a fresh name is planned.
            String shaKey = computeSizeAndSha(srcFile.toPath(), fpStore);
            Path existingIdentical = shaKey != null ? existingInTargetBySha.get(shaKey) : null;
            Path plannedTarget;
            boolean reuseExisting;
            // Reuse requires the indexed path to exist as a regular file right now. A target
            // planned for an earlier group in this run does not exist yet, so identical external
            // files each get their own new name.
            if (existingIdentical != null && Files.isRegularFile(existingIdentical)) {
                plannedTarget = existingIdentical;
                reuseExisting = true;
            } else {
                String cleanName = chooseUniqueFileName(srcFile.getName(), reservedNamesLower);
                plannedTarget = targetDir.resolve(cleanName);
                reuseExisting = false;
                if (shaKey != null) {
                    // Records the planned target under its content key. put replaces any earlier
                    // path stored for the same key.
                    existingInTargetBySha.put(shaKey, plannedTarget);
                }
            }
            // Captured here so the fix uses the mode chosen when the report was built.
            boolean doMove = moveFiles;
            // Computed once while planning. Every medium of the group receives exactly this
            // string.
            String storedPath = computeStoredPath(plannedTarget);
            Medium primaryMedium = mediaList.get(0);
            String subj = MediaComparisonScript.formatMediaListSubject(mediaList, personsByCat);
            int ownerId = MediaComparisonScript.firstOwnerPersonId(primaryMedium, personsByCat);
            // Reuse is named before move or copy, because nothing needs transferring when an
            // identical file already sits in the folder.
            String actionKind = reuseExisting ? I18n.t("script.consolidateMedia.actionReuse")
                    : (doMove ? I18n.t("script.consolidateMedia.actionMove") : I18n.t("script.consolidateMedia.actionCopy"));
            String line = srcFile.getPath() + " -> " + storedPath + " (" + actionKind + ")";
            // The finding id and the navigation target use the first medium of the group and its
            // first owner person.
            report.addFinding(new ScriptFinding(
                    "consolidate:" + primaryMedium.getId(), subj, actionKind,
                    srcFile.getPath(), storedPath, line,
                    new ScriptNavigationTarget.MediumEntry(ownerId, primaryMedium.getId(), srcFile.getPath()),
                    new ScriptFinding.FixAction() {
                        @Override
                        public boolean isStillApplicable() {
                            // The fix stays applicable while either the source or the planned
                            // target exists. When neither exists, there is nothing to transfer or
                            // point to.
                            if (!srcFile.isFile() && !Files.isRegularFile(plannedTarget)) {
                                return false;
                            }
                            return true;
                        }
                        @Override
                        public boolean apply() throws Exception {
                            // The target folder may not exist yet, in which case the index and
                            // name set were empty. It is therefore created on demand.
                            if (!Files.exists(targetDir)) {
                                Files.createDirectories(targetDir);
                            }
                            // A file is transferred only when the target is missing. Files.move
                            // and Files.copy without REPLACE_EXISTING throw if a file appeared
                            // there meanwhile, and that exception skips the database rewrite
                            // below.
                            if (!Files.isRegularFile(plannedTarget)) {
                                // A vanished source with no target returns false before any stored
                                // path is rewritten.
                                if (!srcFile.isFile()) {
                                    return false;
                                }
                                if (doMove) {
                                    Files.move(srcFile.toPath(), plannedTarget);
                                    ScriptBackupManager.recordFileOperation(ScriptBackupManager.FileOpKind.MOVE, srcFile.toPath(), plannedTarget);
                                } else {
                                    // COPY_ATTRIBUTES carries file attributes such as the
                                    // last-modified time over to the copy.
                                    Files.copy(srcFile.toPath(), plannedTarget, StandardCopyOption.COPY_ATTRIBUTES);
                                    ScriptBackupManager.recordFileOperation(ScriptBackupManager.FileOpKind.COPY, srcFile.toPath(), plannedTarget);
                                }
                            } else if (doMove && reuseExisting && srcFile.isFile()
                                    && !normalizePath(srcFile.toPath()).equals(normalizePath(plannedTarget))) {
                                // Zieldatei existiert bereits: Quelle aufraeumen (ohne Backup-Eintrag)
                                Files.deleteIfExists(srcFile.toPath());
                            }
                            // DB-Pfade aller Eintraege dieser Quelldatei umschreiben und Icon-Cache fuer
                            // alten Pfad, Quelldatei und Ziel leeren
                            for (Medium m : mediaList) {
                                // The raw stored path is read before the update so its cached icon
                                // can be evicted. The icons for the source and target strings are
                                // dropped too, so no stale icon stays under any of the three keys.
                                String oldRaw = m.getPath();
                                DbManager.updateMediumPath(m.getId(), storedPath);
                                ImageManager.evictCachedIcon(oldRaw);
                                ImageManager.evictCachedIcon(srcFile.getPath());
                                ImageManager.evictCachedIcon(plannedTarget.toString());
                                m.setPath(storedPath);
                            }
                            return true;
                        }
                    },
                    false));
        }
        // Persists the fingerprints hashed during this run, including after a cancelled planning
        // loop, which only breaks.
        fpStore.saveIfDirty();
        return report;
    }

    /**
     * Liefert die zu speichernde Pfadform abhängig von "useRelativePaths":
     * - relativ + Datei-DB: relativ zum DB-Verzeichnis, sofern dasselbe Laufwerk und nicht
     *   mehr als eine Ebene oberhalb
     * - sonst: der übergebene Pfad
     */
    private String computeStoredPath(Path targetFile) {
        // Without relative mode, the target's own string form is returned unchanged.
        if (useRelativePaths) {
            Path dbDir = null;
            boolean sameDrive = false;
            ConfigDatabase activeDb = DbManager.getActiveDatabase();
            // A relative form is attempted only for a file-based database with a non-blank path,
            // using its parent folder as the base.
            if (activeDb != null && activeDb.isFileDatabase() && activeDb.getPath() != null && !activeDb.getPath().isBlank()) {
                try {
                    dbDir = normalizePath(Paths.get(activeDb.getPath())).getParent();
                    Path normTarget = normalizePath(targetFile);
                    // The roots must match, since relativize cannot connect paths on different
                    // drives. A database on drive D and a file on drive E therefore keep the
                    // absolute path.
                    sameDrive = dbDir != null && dbDir.getRoot() != null && normTarget.getRoot() != null && dbDir.getRoot().equals(normTarget.getRoot());
                    if (sameDrive) {
                        Path rel = dbDir.relativize(normTarget);
                        String relStr = rel.toString();
                        // Forms starting two or more levels up are rejected. With the database at
                        // /a/b/tree.db, /a/b/media/x.jpg gives media/x.jpg and /a/media/x.jpg
                        // gives ../media/x.jpg. /media/x.jpg would need ../../ and so stays
                        // absolute.
                        if (!relStr.startsWith(".." + File.separator + "..")) {
                            return relStr;
                        }
                    }
                } catch (Exception ignored) {
                    // Fallback auf absoluten Pfad
                }
            }
        }
        // The fallback for every other case, including exceptions while resolving the paths.
        return targetFile.toString();
    }

    /**
     * Indexes only the folder's direct entries, not its subfolders. Among identical files, the
     * first one listed wins. A missing folder or a listing error yields an empty map, so nothing
     * is reused.
     */
    private static Map<String, Path> indexExistingTargetFiles(Path targetDir, MediaFingerprintStore store) {
        Map<String, Path> map = new java.util.HashMap<>();
        if (!Files.isDirectory(targetDir)) {
            return map;
        }
        try (var stream = Files.list(targetDir)) {
            var files = stream.filter(Files::isRegularFile).toList();
            for (Path f : files) {
                String key = computeSizeAndSha(f, store);
                if (key != null) {
                    map.putIfAbsent(key, f);
                }
            }
        } catch (IOException e) {
            // leere Map
        }
        return map;
    }

    /**
     * Collects every entry name, folders included, lower-cased with Locale.ROOT so name
     * reservation is case-insensitive regardless of the default locale.
     */
    private static Set<String> collectExistingNamesLower(Path targetDir) {
        Set<String> names = new HashSet<>();
        if (!Files.isDirectory(targetDir)) {
            return names;
        }
        try (var stream = Files.list(targetDir)) {
            stream.forEach(p -> {
                if (p.getFileName() != null) {
                    names.add(p.getFileName().toString().toLowerCase(Locale.ROOT));
                }
            });
        } catch (IOException e) {
            // leere Menge
        }
        return names;
    }

    /**
     * Splits at the last dot but keeps a leading dot in the base, so ".hidden" has no extension.
     * It then tries the name, "name 2.ext", "name 3.ext" and so on, and Set.add both tests and
     * reserves each lower-cased candidate. With "img.jpg" and "img 2.jpg" reserved, "IMG.JPG"
     * becomes "IMG 3.JPG".
     */
    private static String chooseUniqueFileName(String originalName, Set<String> reservedLower) {
        String base = originalName;
        String ext = "";
        int dot = originalName.lastIndexOf('.');
        if (dot > 0) {
            base = originalName.substring(0, dot);
            ext = originalName.substring(dot);
        }
        String candidate = base + ext;
        int n = 2;
        while (!reservedLower.add(candidate.toLowerCase(Locale.ROOT))) {
            candidate = base + " " + (n++) + ext;
        }
        return candidate;
    }

    /** sha256-basierter Schlüssel: "size:sha256" (robust ggü. identischen Inhalten mit abweichendem Pfad/Namen). */
    private static String computeSizeAndSha(Path file, MediaFingerprintStore store) {
        // Called on every use, so the first caller triggers loading. Any exception, or a missing
        // or empty hash, yields null, which callers treat as unknown content.
        try {
            store.loadIfNeeded();
            MediaFingerprintStore.Entry e = store.getOrCompute(file);
            if (e == null || e.getSha256() == null || e.getSha256().isEmpty()) {
                return null;
            }
            // The size prefixes the hash, so a 2048-byte file becomes "2048:" followed by its
            // SHA-256 value.
            return e.getSize() + ":" + e.getSha256();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * toRealPath resolves symbolic links but needs the path to exist. For a missing path, such as
     * a target folder not yet created, the absolute normalized form is used instead.
     */
    private static Path normalizePath(Path p) {
        try {
            return p.toRealPath();
        } catch (IOException ex) {
            return p.toAbsolutePath().normalize();
        }
    }

}
