/*
 * Keeps, per database key and script id, the set of finding ids the user has marked as ignored,
 * and stores it as one JSON file. The map is loaded lazily by ensureLoaded on the first query or
 * change, and each change that alters it rewrites the whole file through save. Every public method
 * synchronizes on the instance, so load, lookup and write never interleave. getInstance uses a
 * file in the application data folder, while the public constructor accepts any other file.
 */
package de.soldetia.code.stammbaum.persist;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.soldetia.code.stammbaum.App;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Persistente Ablage der "ignorierten" Skript-Funde.
 * Die Zuordnung erfolgt datenbankspezifisch (DB-Schlüssel + Skript-ID + Fund-ID).
 */
public final class ScriptIgnoreStore {

    public static final String FILE_NAME = "script-ignores.json";

    /**
     * JSON shape of the store file; version is written with each save but not checked on load.
     */
    public static class StoreData {
        private int version = 1;
        /** compositeKey = dbKey + "::" + scriptId -> ignorierte Fund-IDs */
        private Map<String, Set<String>> ignoredByDbAndScript = new HashMap<>();

        public StoreData() {
            /* fuer Jackson */ }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public Map<String, Set<String>> getIgnoredByDbAndScript() {
            return ignoredByDbAndScript;
        }

        public void setIgnoredByDbAndScript(Map<String, Set<String>> ignoredByDbAndScript) {
            this.ignoredByDbAndScript = (ignoredByDbAndScript != null) ? ignoredByDbAndScript : new HashMap<>();
        }
    }

    private static final ScriptIgnoreStore INSTANCE = new ScriptIgnoreStore();

    private final File storeFile;
    private final ObjectMapper mapper;
    private Map<String, Set<String>> data = new HashMap<>();
    /**
     * Set before the file is read, so a missing or unreadable file is tried only once; after a
     * failed read the map stays empty and the next save overwrites the file with that state.
     */
    private boolean loaded = false;

    private ScriptIgnoreStore() {
        this(new File(App.APP_DATA_DIR, FILE_NAME));
    }

    public ScriptIgnoreStore(File storeFile) {
        this.storeFile = storeFile;
        this.mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static ScriptIgnoreStore getInstance() {
        return INSTANCE;
    }

    private static String compositeKey(String dbKey, String scriptId) {
        // Null or blank parts fall back to fixed placeholders and are trimmed, so (null, " s1 ")
        // and ("", "s1") both give "default::s1" and share one entry.
        String db = (dbKey == null || dbKey.isBlank()) ? "default" : dbKey.trim();
        String sc = (scriptId == null || scriptId.isBlank()) ? "script" : scriptId.trim();
        return db + "::" + sc;
    }

    private synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (storeFile == null || !storeFile.isFile()) {
            return;
        }
        try {
            StoreData sd = mapper.readValue(storeFile, StoreData.class);
            if (sd == null || sd.getIgnoredByDbAndScript() == null) {
                return;
            }
            data = new HashMap<>();
            for (Map.Entry<String, Set<String>> e : sd.getIgnoredByDbAndScript().entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                // Each set is copied into a LinkedHashSet, which keeps the file's order and
                // ensures the set can be changed later by setIgnored.
                data.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
            }
        } catch (Exception ignored) {
            data = new HashMap<>();
        }
    }

    private synchronized void save() {
        if (storeFile == null) {
            return;
        }
        try {
            File parent = storeFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            StoreData sd = new StoreData();
            sd.setIgnoredByDbAndScript(data);
            // Writing to a sibling ".tmp" file and then moving it over the store leaves the
            // previous file in place if serialization fails; failures are dropped, so the
            // in-memory state may then be newer than the file.
            Path tmp = storeFile.toPath().resolveSibling(storeFile.getName() + ".tmp");
            mapper.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), sd);
            Files.move(tmp, storeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
            /* silent */ }
    }

    public synchronized boolean isIgnored(String dbKey, String scriptId, String findingId) {
        // A null or empty finding id is never reported as ignored.
        if (findingId == null || findingId.isEmpty()) {
            return false;
        }
        ensureLoaded();
        Set<String> set = data.get(compositeKey(dbKey, scriptId));
        return set != null && set.contains(findingId);
    }

    public synchronized void setIgnored(String dbKey, String scriptId, String findingId, boolean ignored) {
        if (findingId == null || findingId.isEmpty()) {
            return;
        }
        ensureLoaded();
        String key = compositeKey(dbKey, scriptId);
        if (ignored) {
            // The set for a new key is created on demand; adding an id already present leaves it
            // unchanged but still triggers a save.
            data.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(findingId);
        } else {
            Set<String> set = data.get(key);
            if (set != null) {
                set.remove(findingId);
                // Emptied sets are removed, so the file holds no keys without ids and
                // getIgnoredCount returns 0 through the null branch.
                if (set.isEmpty()) {
                    data.remove(key);
                }
            }
        }
        save();
    }

    public synchronized int getIgnoredCount(String dbKey, String scriptId) {
        ensureLoaded();
        Set<String> set = data.get(compositeKey(dbKey, scriptId));
        return (set == null) ? 0 : set.size();
    }

    public synchronized void clearIgnored(String dbKey, String scriptId) {
        ensureLoaded();
        // Saves only when an entry was actually removed, avoiding a rewrite for unknown keys.
        if (data.remove(compositeKey(dbKey, scriptId)) != null) {
            save();
        }
    }
}
