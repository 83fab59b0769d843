/*
 * Loads, upgrades and saves the application configuration as JSON. loadConfig starts from defaults
 * and merges the user's file over them. When the bundled config's version is newer than the
 * user's, or no user file exists, it merges the bundled config, first backing up and updating an
 * existing versioned file. The result is then always written back. User files are read leniently
 * and the bundled one strictly, and saves go through a temporary file that is then moved over the
 * target.
 */
package de.soldetia.code.stammbaum.persist;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.UpdateHandler;
import de.soldetia.code.stammbaum.model.Config;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

public class JsonPersistManager {
	public static final String CONFIG_NAME = "config.txt";
	public static final String CONFIG_NAME_TMP = CONFIG_NAME + ".tmp";

	/**
	 * Each getter reads this once into a local, so one call never mixes two directories; null
	 * selects App.APP_DATA_DIR.
	 */
	private static volatile File configDirOverride = null;

	private JsonPersistManager() {}

	public static void setConfigDirOverride(File dir) {
		configDirOverride = dir;
	}

	public static File getConfigDirOverride() {
		return configDirOverride;
	}

	public static File getConfigFile() {
		File dir = configDirOverride;
		return dir != null ? new File(dir, CONFIG_NAME) : new File(App.APP_DATA_DIR, CONFIG_NAME);
	}

	private static File getConfigFileTmp() {
		File dir = configDirOverride;
		return dir != null ? new File(dir, CONFIG_NAME_TMP) : new File(App.APP_DATA_DIR, CONFIG_NAME_TMP);
	}

	public static void loadConfig() throws Exception {
		App.config = new Config();
		App.config.setDefault();

		// System config, provided with the JAR file
		URL url = ClassLoader.getSystemClassLoader().getResource(CONFIG_NAME);
		// The resource is looked up through the system class loader, so the name is resolved from
		// the classpath root.
		Config systemConfig = loadConfig(url);

		// Load user config
		Config config = null;
		boolean configExists = getConfigFile().exists();
		int loadedVersion = 0;
		if (configExists) {
			config = loadConfig(getConfigFile());
			// readValue returns null when the file holds just a JSON null; aborting here keeps the
			// save at the end from replacing the user's settings with defaults.
			if (config == null) {
				throw new IOException("Failed to deserialize existing config file: " + getConfigFile());
			}
			App.config.merge(config);
			loadedVersion = config.getVersion();
			App.config.setVersion(loadedVersion);
		}

		// Call all update handlers, if necessary
		App.config.setVersion(systemConfig.getVersion());
		// App.config now carries the bundled version. Example: with the user file at 3 and the
		// bundled config at 5, config.v3.bak is written, the update handlers run and the bundled
		// config is merged; with both at 5 only the save follows. A user file at 0 below a bundled
		// 5 is treated as outdated but gets no backup and no update handlers.
		boolean newVersion = !configExists || loadedVersion < App.config.getVersion();
		if (newVersion) {
			// Back up existing config before any update handler runs
			if (configExists && loadedVersion > 0) {
				backupConfigBeforeUpgrade(getConfigFile(), loadedVersion);
				UpdateHandler.updateConfig();
			}
			App.config.merge(systemConfig);
		}

		// This runs on every start, which also creates the user file the first time.
		saveConfig();
	}

	private static void backupConfigBeforeUpgrade(File configFile, int oldVersion) {
		try {
			if (configFile == null || !configFile.exists() || configFile.length() <= 0) {
				return;
			}
			// The backup is named after the old version, e.g. config.v3.bak, and an existing
			// backup is kept, so the first copy made before an upgrade from that version survives.
			final File backup = new File(configFile.getParentFile(), "config.v" + oldVersion + ".bak");
			if (backup.exists()) {
				return;
			}
			FileUtils.copyFile(configFile, backup);
		} catch (IOException e) {
			// Best-effort: warn but do not block startup.
			e.printStackTrace();
		}
	}

	public static void saveConfig() throws Exception {
		saveConfig(getConfigFile(), App.config);
	}

	// Load config from *File*
	public static Config loadConfig(File file) throws IOException {
		ObjectMapper jsonMapper = new ObjectMapper();
		// Lenient reading: ignore unknown properties and handle unknown types
		jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Each handler returns null, which Jackson takes as the value instead of failing, so one
		// outdated field does not discard the whole file; skipChildren consumes the rest of the
		// current object or array so reading resumes at the next property.
		jsonMapper.addHandler(new DeserializationProblemHandler() {
			@Override
			public Object handleMissingInstantiator(DeserializationContext ctxt, Class<?> instClass, ValueInstantiator valueInsta, JsonParser p, String msg) throws IOException {
				// Skip the content of objects that do not exist anymore
				p.skipChildren();
				return null;
			}
			@Override
			public Object handleUnexpectedToken(DeserializationContext ctxt, JavaType targetType, JsonToken t, JsonParser p, String failureMsg) throws IOException {
				// Skip the content of objects that impossible to convert
				p.skipChildren();
				return null;
			}
			@Override
			public Object handleWeirdStringValue(DeserializationContext ctxt, Class<?> targetType, String valueToConvert, String failureMsg) {
				return null;
			}
			@Override
			public Object handleWeirdNumberValue(DeserializationContext ctxt, Class<?> targetType, Number valueToConvert, String failureMsg) {
				return null;
			}
		});
		// Read user config
		return jsonMapper.readValue(file, Config.class);
	}

	// Save config to *File*
	private static void saveConfig(final File file, final Config config) throws Exception {
		final File tmpFile = getConfigFileTmp();
		final File parentDir = tmpFile.getParentFile();
		// Creates the config directory on the first save.
		if (parentDir != null && !parentDir.exists()) {
			parentDir.mkdirs();
		}
		final ObjectMapper jsonMapper = new ObjectMapper();
		final ObjectWriter jsonWriter = jsonMapper.writerWithDefaultPrettyPrinter();
		jsonWriter.writeValue(tmpFile, config);
		try {
			// With ATOMIC_MOVE, readers see either the old file or the complete new one; if the
			// move fails, the copy below replaces the target non-atomically.
			Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			// Fallback in case the atomic move fails
			FileUtils.copyFile(tmpFile, file);
			FileUtils.deleteQuietly(tmpFile);
		}
	}

	// Load config from *URL*
	public static Config loadConfig(URL url) throws IOException {
		// Uses Jackson's defaults, so, unlike the file variant, an unknown property in the bundled
		// config fails the load.
		ObjectMapper jsonMapper = new ObjectMapper();
		return jsonMapper.readValue(url, Config.class);
	}
}
