package de.soldetia.code.stammbaum.persist;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.ConfigDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Verwaltet automatische Dateisystem-Backups benutzerausgeführter Skripte.
 *
 * Ein Snapshot der Datenbankdatei wird als {@code <basisname>_<yyyyMMdd_HHmmss><endung>}
 * im Backup-Ordner abgelegt. Alle Dateioperationen (Verschiebungen und Kopien) des
 * ausgeführten Skripts werden im Manifest der jeweiligen Session gespeichert, damit eine
 * Wiederherstellung die Quelldateien wieder an ihre ursprünglichen Orte zurückverschieben kann.
 */
public final class ScriptBackupManager {

    /** Art einer vom Skript initiierten Dateioperation, die rückgängig gemacht werden kann. */
    public enum FileOpKind {
        /** Datei wurde verschoben. */
        MOVE,
        /** Datei wurde kopiert. */
        COPY
    }

    /** Ein aufgezeichneter Dateieintrag: {@code target} entstand durch {@code kind} aus {@code source}. */
    public static class FileOpRecord {
        private FileOpKind kind;
        private String sourcePath;
        private String targetPath;

        public FileOpRecord() {
            /* fuer Jackson */ }

        public FileOpRecord(FileOpKind kind, String sourcePath, String targetPath) {
            this.kind = kind;
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
        }

        public FileOpKind getKind() {
            return kind;
        }

        public void setKind(FileOpKind kind) {
            this.kind = kind;
        }

        public String getSourcePath() {
            return sourcePath;
        }

        public void setSourcePath(String sourcePath) {
            this.sourcePath = sourcePath;
        }

        public String getTargetPath() {
            return targetPath;
        }

        public void setTargetPath(String targetPath) {
            this.targetPath = targetPath;
        }
    }

    /** Manifest einer Session (Snapshot + Dateioperationen). */
    public static class BackupManifest {
        private String originalDbPath;
        private String createdDisplayTime;
        private String scriptName;
        private long createdEpochMillis;
        private List<FileOpRecord> fileOps = new ArrayList<>();

        public String getOriginalDbPath() {
            return originalDbPath;
        }

        public void setOriginalDbPath(String originalDbPath) {
            this.originalDbPath = originalDbPath;
        }

        public String getCreatedDisplayTime() {
            return createdDisplayTime;
        }

        public void setCreatedDisplayTime(String createdDisplayTime) {
            this.createdDisplayTime = createdDisplayTime;
        }

        public String getScriptName() {
            return scriptName;
        }

        public void setScriptName(String scriptName) {
            this.scriptName = scriptName;
        }

        public long getCreatedEpochMillis() {
            return createdEpochMillis;
        }

        public void setCreatedEpochMillis(long createdEpochMillis) {
            this.createdEpochMillis = createdEpochMillis;
        }

        public List<FileOpRecord> getFileOps() {
            return fileOps;
        }

        public void setFileOps(List<FileOpRecord> fileOps) {
            // A null list from the JSON is replaced by an empty one, so callers may always append
            // to getFileOps() without a null check.
            this.fileOps = (fileOps != null) ? fileOps : new ArrayList<>();
        }
    }

    /** Ein Eintrag im Backup-History (Backup-DB + Manifest). */
    public record BackupEntry(
            File backupDbFile,
            File manifestFile,
            BackupManifest manifest
    ) {

        /** Liefert einen lesbaren Listeneintrag ("Skriptname – Anlegezeit"). */
        public String getDisplayLabel() {
            // Falls back to the backup file name when the manifest or its display time is missing,
            // so every entry still gets a label.
            String timeLabel = (manifest != null && manifest.getCreatedDisplayTime() != null && !manifest.getCreatedDisplayTime().isBlank())
                    ? manifest.getCreatedDisplayTime()
                    : backupDbFile.getName();
            if (manifest == null || manifest.getScriptName() == null || manifest.getScriptName().isBlank()) {
                return timeLabel;
            }
            return manifest.getScriptName() + " – " + timeLabel;
        }
    }

    /** Maximale Anzahl gespeicherter Backups pro Datenbank (älteste werden gelöscht). */
    public static final int MAX_BACKUPS_PER_DB = 10;
    /**
     * Seconds resolution: two snapshots of the same DB within one second collide, which the suffix
     * loop in createSnapshotInternal resolves.
     */
    private static final DateTimeFormatter TS_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final DateTimeFormatter DISPLAY_TS_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    /**
     * Unknown JSON properties are ignored so that manifests carrying extra fields can still be
     * read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Session für die aktuell geöffnete Datenbank (null, bis ein Snapshot angelegt wurde). */
    private static File activeSessionBackupDbFile;
    private static File activeSessionManifestFile;
    private static String activeSessionOriginalPath;

    private ScriptBackupManager() {
        /* Utility */ }

    public static File getBackupDir() {
        return new File(App.APP_DATA_DIR, "backups/scripts");
    }

    /**
     * Schliesst die aktuelle Session ab.
     */
    public static synchronized void resetSession() {
        activeSessionBackupDbFile = null;
        activeSessionManifestFile = null;
        activeSessionOriginalPath = null;
    }

    /**
     * Stellt sicher, dass für die aktuelle Datenbank eine Session-Backup existiert
     * (ohne Skriptnamen).
     *
     * @return die Backup-DB-Datei der Session oder {@code null}, falls keine dateibasierte DB aktiv ist.
     */
    public static synchronized File ensureSessionBackup() throws IOException {
        return createSnapshotInternal(null, true);
    }

    /**
     * Erzeugt vor der Ausführung eines benutzerausgeführten Skripts ein neues Backup.
     * Der Name des Skripts wird im Manifest gespeichert.
     *
     * @return die Backup-DB-Datei der Session oder {@code null}, falls keine dateibasierte DB aktiv ist.
     */
    public static synchronized File createBackupBeforeScript(String scriptName) throws IOException {
        return createSnapshotInternal(scriptName, false);
    }

    private static File createSnapshotInternal(String scriptName, boolean reuseSession) throws IOException {
        // Runs before the active DB is checked, so it happens even when this method returns null.
        DbManager.backupLocalFileIfApplicable();

        ConfigDatabase activeDb = DbManager.getActiveDatabase();
        if (activeDb == null || !activeDb.isFileDatabase() || activeDb.getPath() == null || activeDb.getPath().isBlank()) {
            return null;
        }
        // The absolute path is the session and manifest key; a relative path would fail to match
        // listBackupsForPath lookups.
        File srcFile = new File(activeDb.getPath()).getAbsoluteFile();
        if (!srcFile.isFile()) {
            return null;
        }
        String normOrig = srcFile.getAbsolutePath();

        // The session is reused only while its backup file still exists and the same DB is open;
        // otherwise a fresh snapshot is taken.
        if (reuseSession && activeSessionBackupDbFile != null && activeSessionBackupDbFile.isFile()
                && normOrig.equals(activeSessionOriginalPath)) {
            return activeSessionBackupDbFile;
        }

        File dir = getBackupDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        LocalDateTime now = LocalDateTime.now();
        String baseName = sanitizeBaseName(srcFile.getName());
        String ext = extractExtension(srcFile.getName());
        String stamp = TS_FORMAT.format(now);
        // Example: "Familie.sqlite" at 2024-03-05 14:07:09 gives "Familie_20240305_140709.sqlite".
        File backupFile = new File(dir, baseName + "_" + stamp + ext);
        int suffix = 2;
        // A name already taken becomes "_2", "_3" and so on, e.g.
        // "Familie_20240305_140709_2.sqlite".
        while (backupFile.exists()) {
            backupFile = new File(dir, baseName + "_" + stamp + "_" + (suffix++) + ext);
        }
        Files.copy(srcFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // The manifest name is the backup name plus ".ops.json"; listBackupsForPath strips this
        // suffix to find the backup again, so both must stay in step.
        File manifestFile = new File(dir, backupFile.getName() + ".ops.json");
        BackupManifest manifest = new BackupManifest();
        manifest.setOriginalDbPath(normOrig);
        manifest.setCreatedDisplayTime(DISPLAY_TS_FORMAT.format(now));
        manifest.setScriptName(scriptName != null ? scriptName.trim() : null);
        // Sorting uses this epoch value; the display time is only for labels.
        manifest.setCreatedEpochMillis(System.currentTimeMillis());
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(manifestFile, manifest);

        // The session fields are set only after copy and manifest write succeeded, so a failed
        // snapshot leaves the previous session in place.
        activeSessionBackupDbFile = backupFile;
        activeSessionManifestFile = manifestFile;
        activeSessionOriginalPath = normOrig;

        // Runs after the new manifest is written, so the newest snapshot counts toward the limit
        // and is never the one pruned.
        pruneOldBackups(dir, normOrig);
        return backupFile;
    }

    /**
     * Zeichnet eine Dateioperation des gerade ausgeführten Skripts auf.
     * Greift nur, wenn eine Session-Backup aktiv ist.
     */
    public static synchronized void recordFileOperation(FileOpKind kind, Path source, Path target) {
        // Without an active session there is no manifest to write to, so the operation is not
        // recorded and cannot be undone later.
        if (activeSessionManifestFile == null || !activeSessionManifestFile.isFile() || source == null || target == null) {
            return;
        }
        try {
            // The manifest is reread and rewritten on every call, so each operation is persisted
            // at once in the order it happened.
            BackupManifest manifest = MAPPER.readValue(activeSessionManifestFile, BackupManifest.class);
            if (manifest == null) {
                return;
            }
            // Paths are stored absolute and normalized so that restoring does not depend on the
            // working directory.
            manifest.getFileOps().add(new FileOpRecord(kind, source.toAbsolutePath().normalize().toString(), target.toAbsolutePath().normalize().toString()));
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(activeSessionManifestFile, manifest);
        } catch (Exception ignored) {
            /* Aufzeichnung ist best-effort. */
        }
    }

    /** Liefert die zuletzt für die aktuelle Datenbank erzeugte Backup-Entry oder {@code null}. */
    public static synchronized BackupEntry getLatestBackupForActiveDatabase() {
        List<BackupEntry> matching = listBackupsForActiveDatabase();
        return matching.isEmpty() ? null : matching.get(0);
    }

    /** Liefert alle Backups der aktuellen Datenbank, neueste zuerst. */
    public static synchronized List<BackupEntry> listBackupsForActiveDatabase() {
        ConfigDatabase activeDb = DbManager.getActiveDatabase();
        if (activeDb == null || !activeDb.isFileDatabase() || activeDb.getPath() == null || activeDb.getPath().isBlank()) {
            return List.of();
        }
        return listBackupsForPath(new File(activeDb.getPath()).getAbsolutePath());
    }

    /** Liefert alle Backups einer beliebigen Datenbank (absoluter Pfad), neueste zuerst. */
    public static synchronized List<BackupEntry> listBackupsForPath(String origDbPath) {
        List<BackupEntry> entries = new ArrayList<>();
        File dir = getBackupDir();
        if (origDbPath == null || origDbPath.isBlank() || !dir.isDirectory()) {
            return entries;
        }
        // On Windows, paths are compared case-insensitively because its file systems usually
        // ignore case.
        boolean win = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("win");
        String key = win ? origDbPath.toLowerCase(Locale.ROOT) : origDbPath;
        File[] manifests = dir.listFiles((d, name) -> name.endsWith(".ops.json"));
        if (manifests == null) {
            return entries;
        }
        for (File mf : manifests) {
            try {
                BackupManifest bm = MAPPER.readValue(mf, BackupManifest.class);
                if (bm == null || bm.getOriginalDbPath() == null) {
                    continue;
                }
                String mKey = win ? bm.getOriginalDbPath().toLowerCase(Locale.ROOT) : bm.getOriginalDbPath();
                if (!key.equals(mKey)) {
                    continue;
                }
                String dbBackupName = mf.getName().substring(0, mf.getName().length() - ".ops.json".length());
                File dbBackupFile = new File(dir, dbBackupName);
                // Manifests whose backup DB file is gone are skipped, so every returned entry has
                // a restorable file.
                if (dbBackupFile.isFile()) {
                    entries.add(new BackupEntry(dbBackupFile, mf, bm));
                }
            } catch (Exception ignored) {
                /* Einzelne defekte Manifeste ignorieren. */
            }
        }
        // Newest first: epoch millis, or the manifest's modification time when it is missing or 0,
        // with the file name breaking ties; reversed() flips the whole chain.
        entries.sort(Comparator
                .comparingLong((BackupEntry e) -> (e.manifest() != null && e.manifest().getCreatedEpochMillis() > 0)
                        ? e.manifest().getCreatedEpochMillis()
                        : e.manifestFile().lastModified())
                .thenComparing(e -> e.backupDbFile().getName())
                .reversed());
        return entries;
    }

    /**
     * Stellt den übergebenen Backup-Stand auf der übergebenen Ziel-DB wieder her.
     * Übergebene Entry wird nicht verändert. Die im Manifest aufgezeichneten Dateioperationen werden
     * vor dem Kopieren in umgekehrter Reihenfolge rückgängig gemacht. Wirft eine IOException, wenn die
     * Backup-Datei fehlt oder das Kopieren scheitert.
     *
     * @param entry    zu wiederherstellendes Backup
     * @param targetDb die Datenbank, für welche das Backup wiederhergestellt werden soll
     */
    public static synchronized void restoreBackup(BackupEntry entry, ConfigDatabase targetDb) throws Exception {
        if (entry == null || !entry.backupDbFile().isFile() || targetDb == null || targetDb.getPath() == null) {
            throw new IOException("Backup file is missing.");
        }

        File targetFile = new File(targetDb.getPath()).getAbsoluteFile();
        if (entry.manifest() != null && entry.manifest().getFileOps() != null) {
            List<FileOpRecord> ops = entry.manifest().getFileOps();
            // Undone newest first, so a chain such as A moved to B, then B moved to C is rewound
            // as C to B, then B to A.
            for (int i = ops.size() - 1; i >= 0; i--) {
                FileOpRecord op = ops.get(i);
                if (op == null || op.getSourcePath() == null || op.getTargetPath() == null) {
                    continue;
                }
                try {
                    Path src = Paths.get(op.getSourcePath());
                    Path dst = Paths.get(op.getTargetPath());
                    if (op.getKind() == FileOpKind.MOVE) {
                        /* Zurückverschieben: Datei liegt heute unter 'dst', das Original gehört nach 'src'. */
                        if (Files.isRegularFile(dst) && !Files.exists(src)) {
                            if (src.getParent() != null && !Files.exists(src.getParent())) {
                                Files.createDirectories(src.getParent());
                            }
                            Files.move(dst, src);
                        }
                    } else if (op.getKind() == FileOpKind.COPY) {
                        /* Kopie wieder entfernen, solange das Original unter 'src' noch existiert. */
                        if (Files.isRegularFile(dst) && Files.isRegularFile(src)) {
                            Files.deleteIfExists(dst);
                        }
                    }
                } catch (Exception ignored) {
                    /* Einzelne fehlgeschlagene Rücknahme blockiert den Restore nicht. */
                }
            }
        }
        // The DB is overwritten only after the file operations are undone; a copy failure throws,
        // and the session is then not reset.
        Files.copy(entry.backupDbFile().toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Reset so the next ensureSessionBackup snapshots the restored state instead of reusing
        // the now-outdated session.
        resetSession();
    }

    private static void pruneOldBackups(File dir, String origDbPath) {
        List<BackupEntry> list = listBackupsForPath(origDbPath);
        // Entries are newest first, so everything from index MAX_BACKUPS_PER_DB on is older than
        // the ten kept; delete results are ignored.
        for (int i = MAX_BACKUPS_PER_DB; i < list.size(); i++) {
            BackupEntry old = list.get(i);
            old.backupDbFile().delete();
            old.manifestFile().delete();
        }
    }

    private static String sanitizeBaseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a leading dot as part of the name, e.g. ".db" stays ".db" instead of
        // becoming empty.
        String raw = (dot > 0) ? fileName.substring(0, dot) : fileName;
        // Anything except letters, digits, '_', '.' and '-' becomes '_', e.g. "Stamm baum" gives
        // "Stamm_baum".
        String clean = raw.replaceAll("[^A-Za-z0-9_.\\-]", "_");
        return clean.isEmpty() ? "db" : clean;
    }

    private static String extractExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // For ".db" this returns ".db" as well, so the backup name repeats it, e.g.
        // ".db_20240305_140709.db".
        return (dot >= 0) ? fileName.substring(dot) : ".bak";
    }
}
