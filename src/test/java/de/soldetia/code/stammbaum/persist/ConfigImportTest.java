package de.soldetia.code.stammbaum.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.UpdateHandler;
import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.model.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File › Import config and File › Import default config (JsonPersistManager), as StammbaumFrame runs them. */
class ConfigImportTest {

	@AfterEach
	void noOverride() {
		// Later tests use the usual config folder again.
		JsonPersistManager.setConfigDirOverride(null);
	}

	@Test
	void importedFileAndBundledDefaultsAreMergedAndSaved(@TempDir Path dir) throws Exception {
		DbTestSupport.initApp();
		// saveConfig and getConfigFile now use the temporary folder, so the user's own settings
		// are not touched.
		JsonPersistManager.setConfigDirOverride(dir.toFile());
		App.config.setName("Eigener Name");
		// a settings file of another version: an unknown entry and an unreadable value are skipped
		File other = dir.resolve("andere-config.txt").toFile();
		Files.writeString(other.toPath(), "{ \"version\": 3, \"language\": \"English\", \"imageCacheSize\": 256,"
				+ " \"openFileAfterExport\": \"vielleicht\", \"alteEinstellung\": { \"a\": [1, 2] } }");

		Config config = JsonPersistManager.loadConfig(other);
		// The file's own version, 3, drives the migration before the merge, as on import.
		UpdateHandler.migrateMediaViewColumns(config, config.getVersion());
		App.config.merge(config);
		JsonPersistManager.saveConfig();

		Config saved = JsonPersistManager.loadConfig(JsonPersistManager.getConfigFile());
		// The name survives because the file has none; the unreadable flag stays false.
		assertEquals("English|256|false|Eigener Name", saved.getLanguage() + "|" + saved.getImageCacheSize() + "|"
				+ saved.getOpenFileAfterExport() + "|" + saved.getName());

		// the bundled default settings: what they hold replaces, the rest stays
		App.config.merge(JsonPersistManager.loadConfig(ClassLoader.getSystemClassLoader().getResource("config.txt")));
		JsonPersistManager.saveConfig();
		saved = JsonPersistManager.loadConfig(JsonPersistManager.getConfigFile());
		// Both values stay as imported, so the bundled file leaves them out.
		assertEquals(AppLanguage.English, saved.getLanguage());
		assertEquals(256, saved.getImageCacheSize());
	}
}
