/*
 * Keeps one static JDBC connection to the active database, file-based or server-based, and maps
 * its tables onto model collections stored in static fields of App. openDatabase stops the media
 * background services, closes any old connection, connects, runs UpdateHandler.updateDatabase1 and
 * prepares every statement once. The public load, update, insert and delete methods reuse those
 * shared statements, so they need a successful open first. Person changes notify
 * DbPersonListeners, and media writes notify MediaPathTracker and MediaContentAutoClassifier.
 * importDatabase copies another database into the open one in a single transaction, shifting every
 * id past the target's current maximum.
 */
package de.soldetia.code.stammbaum.persist;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.UpdateHandler;
import de.soldetia.code.stammbaum.control.RelativesDetector;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.Addresses;
import de.soldetia.code.stammbaum.model.Categories;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.CompareIgnore;
import de.soldetia.code.stammbaum.model.CompareIgnores;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.Contact;
import de.soldetia.code.stammbaum.model.Contacts;
import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Events;
import de.soldetia.code.stammbaum.model.Favorite;
import de.soldetia.code.stammbaum.model.Favorites;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.Jobs;
import de.soldetia.code.stammbaum.model.Media;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.MediaMaps;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Persons;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.model.Relations;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;
import de.soldetia.code.stammbaum.util.RichNotesCodec;
import de.soldetia.code.stammbaum.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Holds only static members, so the whole application shares one connection, one active
 * configuration and one set of prepared statements through the class itself.
 */
public class DbManager
	{

	/**
	 * URL prefix of UCanAccess connections; getFileName strips it from the connection URL to
	 * recover the Access file path when no configuration is active.
	 */
	public static final String DB_DRIVER_PATH = "jdbc:ucanaccess://";

	/**
	 * Allowed characters for a database name that tryCreateMissingServerDatabase splices directly
	 * into CREATE DATABASE text: a name such as family-tree_2 passes, while one containing a
	 * space, quote or dot is rejected and nothing is created.
	 */
	private static final Pattern SAFE_DB_IDENTIFIER = Pattern.compile("[A-Za-z0-9_\\-]+");

	/**
	 * The one shared connection, null while no database is open; isConnected, getFileName and
	 * runInTransaction test it, and every prepared statement below was prepared on it.
	 */
	private static Connection conn = null;
	/**
	 * Configuration of the opened database, assigned just before connecting and reset to null by
	 * closeConnectionQuietly and closeDatabase, so it is non-null only while a connection is open
	 * or being opened.
	 */
	private static ConfigDatabase activeDatabase = null;

	/**
	 * Prepared once per open by openDatabase and then reused: each call binds every parameter
	 * before executing, so one call's values fully replace the previous call's. They belong to
	 * conn and cannot be used after it is closed.
	 */
	private static PreparedStatement prepStmtSelectCompareIgnores;
	private static PreparedStatement prepStmtUpdateCompareIgnore;
	private static PreparedStatement prepStmtInsertCompareIgnore;
	private static PreparedStatement prepStmtDeleteCompareIgnore;
	private static PreparedStatement prepStmtSelectPersons;
	private static PreparedStatement prepStmtUpdatePerson;
	private static PreparedStatement prepStmtInsertPerson;
	private static PreparedStatement prepStmtDeletePerson;
	private static PreparedStatement prepStmtDeletePersonCompareIgnore;
	private static PreparedStatement prepStmtDeletePersonMediaMaps;
	private static PreparedStatement prepStmtDeleteUnusedMediaCategories;
	private static PreparedStatement prepStmtDeletePersonMedia;
	private static PreparedStatement prepStmtDeletePersonContacts;
	private static PreparedStatement prepStmtDeletePersonAddresses;
	private static PreparedStatement prepStmtDeletePersonJobs;
	private static PreparedStatement prepStmtDeletePersonEvents;
	private static PreparedStatement prepStmtDeletePersonRelations;
	private static PreparedStatement prepStmtRemoveFather;
	private static PreparedStatement prepStmtRemoveMother;
	private static PreparedStatement prepStmtSelectMedia;
	private static PreparedStatement prepStmtUpdateMedium;
	private static PreparedStatement prepStmtUpdateMediumPosition;
	private static PreparedStatement prepStmtUpdateMediumPath;
	private static PreparedStatement prepStmtUpdateMediumContent;
	private static PreparedStatement prepStmtInsertMedium;
	private static PreparedStatement prepStmtDeleteMedium;
	private static PreparedStatement prepStmtSelectContacts;
	private static PreparedStatement prepStmtUpdateContact;
	private static PreparedStatement prepStmtInsertContact;
	private static PreparedStatement prepStmtDeleteContact;
	private static PreparedStatement prepStmtSelectAddresses;
	private static PreparedStatement prepStmtUpdateAddress;
	private static PreparedStatement prepStmtInsertAddress;
	private static PreparedStatement prepStmtDeleteAddress;
	private static PreparedStatement prepStmtSelectJobs;
	private static PreparedStatement prepStmtUpdateJob;
	private static PreparedStatement prepStmtInsertJob;
	private static PreparedStatement prepStmtDeleteJob;
	private static PreparedStatement prepStmtSelectEvents;
	private static PreparedStatement prepStmtUpdateEvent;
	private static PreparedStatement prepStmtInsertEvent;
	private static PreparedStatement prepStmtDeleteEvent;
	private static PreparedStatement prepStmtSelectRelations;
	private static PreparedStatement prepStmtUpdateRelation;
	private static PreparedStatement prepStmtInsertRelation;
	private static PreparedStatement prepStmtDeleteRelation;
	private static PreparedStatement prepStmtSelectMediaCategories;
	private static PreparedStatement prepStmtUpdateMediaCategory;
	private static PreparedStatement prepStmtInsertMediaCategory;
	private static PreparedStatement prepStmtDeleteMediaCategory;
	private static PreparedStatement prepStmtDeleteMediaCategoryMediaMaps;
	private static PreparedStatement prepStmtDeleteMediaCategoryMedia;
	private static PreparedStatement prepStmtSelectMediaMap;
	private static PreparedStatement prepStmtUpdateMediaMap;
	private static PreparedStatement prepStmtInsertMediaMap;
	private static PreparedStatement prepStmtDeleteMediaMap;
	private static PreparedStatement prepStmtSelectFavorites;
	private static PreparedStatement prepStmtUpdateFavorite;
	private static PreparedStatement prepStmtInsertFavorite;
	private static PreparedStatement prepStmtDeleteFavorite;

	/**
	 * Insert SQL kept as constants, each listing the id column first, so new and imported rows
	 * keep the id the caller chose instead of one generated by the database.
	 */
	private static final String INSERT_COMPAREIGNORE = "insert into compare_ignore (id, person1_id, person2_id) values (?, ?, ?)";
	private static final String INSERT_PERSON = "insert into person (id, last_name, first_name, father_id, mother_id, notes, sex, birth_date, death_date, birth_place, death_place, birth_name) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_MEDIA_CATEGORY = "insert into media_category (id, parent_id, label) values (?, ?, ?)";
	private static final String INSERT_MEDIA_MAP = "insert into media_map (id, category_id, person_id, position) values (?, ?, ?, ?)";
	private static final String INSERT_MEDIUM = "insert into media (id, category_id, position, path, notes, content) values (?, ?, ?, ?, ?, ?)";
	private static final String INSERT_CONTACT = "insert into contact (id, person_id, category_id, contact_id, notes) values (?, ?, ?, ?, ?)";
	private static final String INSERT_ADDRESS = "insert into address (id, person_id, category_id, start_date, end_date, street, city, zip_code, country, notes) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_JOB = "insert into job (id, person_id, category_id, start_date, end_date, label, organization, location, notes) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_EVENT = "insert into event (id, person_id, category_id, event_date, label, location, notes) values (?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_RELATION = "insert into relation (id, category_id, person1_id, person2_id, start_date, start_place, end_date, end_place, notes) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_FAVORITE = "insert into favorite (id, position) values (?, ?)";


	/**
	 * Listeners told when person data is reloaded (init) or changed (manipulate); the list is
	 * static and survives switching from one database to another.
	 */
	private static List<DbPersonListener> dbPersonListeners = new ArrayList<>();

	/**
	 * Adds without a duplicate check; a listener added twice is called twice for each event.
	 */
	public static void addPersonListener(DbPersonListener dbPersonManipulateListener)
		{
		dbPersonListeners.add(dbPersonManipulateListener);
		}

	/**
	 * Removes one occurrence matched by equals; nothing happens if the listener was never
	 * registered.
	 */
	public static void removePersonListener(DbPersonListener dbPersonManipulateListener)
		{
		dbPersonListeners.remove(dbPersonManipulateListener);
		}

	/**
	 * Calls init on each listener in registration order; used after persons are loaded and after
	 * the database is closed.
	 */
	private static void firePersonInit()
		{
		for (DbPersonListener listener : dbPersonListeners)
			listener.init();
		}

	/**
	 * Calls manipulate on each listener; fired by person inserts and deletes and by updates that
	 * ask for notification.
	 */
	private static void firePersonManipulate()
		{
		for (DbPersonListener listener : dbPersonListeners)
			listener.manipulate();
		}

	/** Benachrichtigt die Personen-Listener über geänderte Personendaten */
	public static void notifyPersonsManipulated()
		{
		// Pairs with updatePerson(person, false): a caller can suppress the per-row events and
		// fire a single one afterwards.
		firePersonManipulate();
		}


	/**
	 * Returns the shared connection, or null when none is open; closing it from outside would
	 * invalidate every prepared statement this class keeps using.
	 */
	public static Connection getConnection()
		{
		return conn;
		}

	/** Liefert die Konfiguration der aktuell geöffneten Datenbank, null wenn keine offen ist */
	public static ConfigDatabase getActiveDatabase()
		{
		return activeDatabase;
		}

	/** Übernimmt Version und Medienordner einer gleichen Konfiguration in die aktive Datenbank */
	public static void syncActiveDatabaseConfig(ConfigDatabase updated)
		{
		// Nothing to merge when no database is open or no update is given.
		if (activeDatabase == null || updated == null)
			return;
		// Only a configuration equal to the active one by ConfigDatabase.equals is merged;
		// settings of other databases are ignored.
		if (activeDatabase.equals(updated))
			{
			// The larger version wins so the value never goes backwards, e.g. active 3 and updated
			// 2 stays 3.
			activeDatabase.setVersion(Math.max(activeDatabase.getVersion(), updated.getVersion()));
			// A null folder list in the update leaves the current folders as they are instead of
			// clearing them.
			if (updated.getMediaFolders() != null)
				activeDatabase.setMediaFolders(updated.getMediaFolders());
			}
		}

	/** Liefert die zur Datenbank gespeicherten Medienordner (ohne globale Vorgabeordner) */
	public static List<String> getDatabaseMediaFolders()
		{
		// Reads the field once so the whole method works on the same configuration.
		ConfigDatabase current = activeDatabase;
		if (current == null)
			return List.of();

		List<String> rawFolders = current.getMediaFolders();
		// When the active configuration has no folder list, the first equal entry in the
		// recent-databases list that has folders supplies them.
		if (rawFolders == null && App.config != null && App.config.getLastDatabases() != null)
			{
			for (ConfigDatabase cd : App.config.getLastDatabases())
				{
				if (cd != null && current.equals(cd) && cd.getMediaFolders() != null)
					{
					rawFolders = cd.getMediaFolders();
					break;
					}
				}
			}
		if (rawFolders == null || rawFolders.isEmpty())
			return List.of();

		// Each raw entry is normalized and, for file databases, made absolute; entries that come
		// back null or blank are dropped, and a later entry with the same dedup key as an earlier
		// one is skipped, so the first spelling and the original order are kept.
		List<String> resolved = new ArrayList<>();
		Set<String> seenKeys = new LinkedHashSet<>();
		for (String raw : rawFolders)
			{
			String folder = resolveDatabaseMediaFolder(raw, current);
			if (folder != null && !folder.isBlank() && seenKeys.add(folderDedupKey(folder)))
				resolved.add(folder);
			}
		return resolved;
		}

	/**
	 * Liefert alle verfügbaren Medienordner: zuerst Datenbankordner, dann globale Vorgaben
	 * aus der Konfiguration.
	 */
	public static List<String> getEffectiveMediaFolders()
		{
		// The dedup keys are shared by both loops, so a global default that points at a database
		// folder already listed is not added a second time.
		List<String> result = new ArrayList<>();
		Set<String> seenKeys = new LinkedHashSet<>();

		for (String dbFolder : getDatabaseMediaFolders())
			{
			// Database folders are already unique; passing them through folderDedupKey again seeds
			// seenKeys for the global loop below.
			if (dbFolder != null && !dbFolder.isBlank() && seenKeys.add(folderDedupKey(dbFolder)))
				result.add(dbFolder);
			}

		if (App.config != null && App.config.getDefaultMediaFolders() != null)
			{
			for (String globalFolder : App.config.getDefaultMediaFolders())
				{
				// Blank or null global entries are skipped rather than resolved.
				if (globalFolder == null || globalFolder.isBlank())
					continue;
				if (seenKeys.add(folderDedupKey(globalFolder)))
					result.add(globalFolder);
				}
			}
		return result;
		}

	/**
	 * Liefert den bevorzugten Medienordner: erster verfügbarer Ordner, sonst der globale
	 * Vorgabeordner, sonst das Benutzerverzeichnis.
	 */
	public static String getEffectiveMediaFolder()
		{
		// Database folders come first in the list, so a folder stored with the database takes
		// precedence over the global default.
		List<String> effective = getEffectiveMediaFolders();
		if (!effective.isEmpty())
			return effective.get(0);
		// Reached when no usable folder was found, e.g. the global list holds only blank entries;
		// the configuration's single default folder is then asked for.
		if (App.config != null && App.config.getDefaultMediaFolders() != null
				&& !App.config.getDefaultMediaFolders().isEmpty())
			return App.config.getDefaultMediaFolder();
		// Last resort is the user's home directory, or the working directory "." if that property
		// is unset.
		return System.getProperty("user.home", ".");
		}

	/** Relative Pfade werden bei Dateidatenbanken an den Ordner der Datenbankdatei gebunden. */
	private static String resolveDatabaseMediaFolder(String rawFolder, ConfigDatabase db)
		{
		// A null result from normalization drops the entry.
		String norm = StringUtil.normalizeString(rawFolder);
		if (norm == null)
			return null;
		// Server databases, and file databases without a path, have no directory to anchor a
		// relative folder, so the normalized text is returned as it is.
		if (db == null || !db.isFileDatabase() || db.getPath() == null || db.getPath().isBlank())
			return norm;
		try
			{
			Path p = Paths.get(norm);
			if (p.isAbsolute())
				return norm;
			// The database path is first made absolute against the working directory; e.g.
			// database /data/tree.db and folder media/../pics resolve to /data/pics.
			Path dbParent = Paths.get(db.getPath()).toAbsolutePath().normalize().getParent();
			// getParent is null for a root path, so a relative folder cannot be anchored and is
			// kept as given.
			if (dbParent == null)
				return norm;
			return dbParent.resolve(p).normalize().toString();
			}
		catch (InvalidPathException e)
			{
			return norm;
			}
		}

	/**
	 * Builds the key that spots duplicate folders: trimmed, made absolute against the working
	 * directory and normalized, so "pics", "./pics" and "pics/" share one key; on Windows the key
	 * is lower-cased because its file system ignores letter case.
	 */
	private static String folderDedupKey(String folder)
		{
		try
			{
			String abs = Paths.get(folder.trim()).toAbsolutePath().normalize().toString();
			return System.getProperty("os.name", "").startsWith("Windows")
					? abs.toLowerCase(Locale.ROOT)
					: abs;
			}
		catch (InvalidPathException ex)
			{
			// Invalid path text falls back to the trimmed string, so such entries only deduplicate
			// on an exact match.
			return folder.trim();
			}
		}

	/**
	 * The active configuration decides the type; without one the connection URL is parsed, and if
	 * neither is available or the metadata call fails the answer is Access.
	 */
	public static DatabaseType getDatabaseType()
		{
		if (activeDatabase != null)
			return activeDatabase.getEffectiveType();
		if (conn != null)
			{
			try
				{
				return DatabaseType.fromJdbcUrl(conn.getMetaData().getURL());
				}
			catch (SQLException ignored)
				{
				// fallthrough
				}
			}
		return DatabaseType.Access;
		}

	public static boolean isFileDatabase()
		{
		// True only when a configuration is active and describes a file database; with nothing
		// open the answer is false.
		if (activeDatabase != null && activeDatabase.isFileDatabase())
			return true;
		return false;
		}

	/** Kopiert die lokale Datenbankdatei nach <Datei>.tmp. Für serverbasierte DBs ohne Aktion. */
	public static void backupLocalFileIfApplicable() throws IOException
		{
		// getFileName returns null for server databases and when nothing is open, so no backup is
		// made in those cases.
		String localFile = getFileName();
		if (localFile == null)
			return;
		File src = new File(localFile);
		// The copy overwrites any earlier .tmp file; a path that is not a regular file is skipped
		// without error.
		if (src.isFile())
			FileUtils.copyFile(src, new File(localFile + ".tmp"));
		}

	/** Anzeigetitel für Views (Dateiname bzw. serverbasierte DB-Beschreibung) */
	public static String getDisplayTitle()
		{
		// The configuration's display name comes first; the file name is only a fallback and is
		// null when no connection is open.
		if (activeDatabase != null)
			return activeDatabase.getDisplayName();
		return getFileName();
		}

	/** Basisname für Exporte: Dateiname ohne Endung bzw. bereinigter Datenbankname */
	public static String getDefaultExportBaseName()
		{
		String localFile = getFileName();
		// Strips only the last extension, e.g. /data/family.tree.accdb gives family.tree.
		if (localFile != null)
			return new File(localFile).getName().replaceFirst("\\.[^.]+$", "");
		// Server databases use the database name with every character other than letters, digits,
		// underscore, dot and hyphen replaced, e.g. my tree/2 becomes my_tree_2.
		if (activeDatabase != null && activeDatabase.getDatabase() != null && !activeDatabase.getDatabase().isBlank())
			return activeDatabase.getDatabase().replaceAll("[^A-Za-z0-9_.\\-]", "_");
		// Null when there is neither a file nor a database name.
		return null;
		}

	public static void testConnection(ConfigDatabase dbConfig)
	    throws SQLException
		{
		// Checks a configuration without touching the active connection: a throwaway connection is
		// opened and closed, and a missing server database is never created here.
		if (dbConfig == null)
			throw new SQLException("Database configuration is missing");

		if (dbConfig.isFileDatabase())
			{
			String filePath = dbConfig.getPath();
			if (filePath == null || filePath.isBlank())
				throw new SQLException("Database file path is empty");
			File f = new File(filePath);
			// A missing path or a directory fails here, before any driver is loaded.
			if (!f.isFile())
				throw new SQLException("Database file does not exist: " + filePath);
			}

		try (Connection testConn = openJdbcConnection(dbConfig, false);
		     Statement st = testConn.createStatement())
			{
			// Oracle needs a FROM clause, so it gets SELECT 1 FROM DUAL; the other servers accept
			// a bare SELECT 1.
			String probeSql = dbConfig.getEffectiveType() == DatabaseType.Oracle ? "SELECT 1 FROM DUAL" : "SELECT 1";
			// A file database counts as reachable once the connection opens; only server databases
			// run the probe and read its single row.
			if (!dbConfig.isFileDatabase())
				{
				try (ResultSet rs = st.executeQuery(probeSql))
					{
					rs.next();
					}
				}
			}
		}

	private static void ensureDriverLoaded(DatabaseType type)
		throws SQLException
		{
		// Makes a driver for the type available before DriverManager is asked for a connection.
		JdbcDriverLoader.ensureDriverAvailable(type);
		}

	private static java.util.Properties buildConnectionProperties(ConfigDatabase dbConfig)
		{
		java.util.Properties props = new java.util.Properties();
		// User and password are added only when non-empty, so an empty Properties object tells
		// openJdbcConnection to connect with the URL alone.
		if (dbConfig.getUser() != null && !dbConfig.getUser().isEmpty())
			props.setProperty("user", dbConfig.getUser());
		if (dbConfig.getPassword() != null && !dbConfig.getPassword().isEmpty())
			props.setProperty("password", dbConfig.getPassword());
		// SQLite: DELETE-Journalmodus, volle Synchronisation, Busy-Timeout, Foreign-Keys aus.
		// Serverdatenbanken: Verbindungs-Timeouts.
		DatabaseType type = dbConfig.getEffectiveType();
		// SQLite waits up to 5000 ms on a locked file before failing; the four settings are passed
		// to its driver as connection properties.
		if (type == DatabaseType.SQLite)
			{
			props.setProperty("journal_mode", "DELETE");
			props.setProperty("synchronous", "FULL");
			props.setProperty("busy_timeout", "5000");
			props.setProperty("foreign_keys", "false");
			}
		else if (type == DatabaseType.MySQL)
			props.putIfAbsent("connectTimeout", "10000");
		else if (type == DatabaseType.PostgreSQL)
			props.putIfAbsent("loginTimeout", "10");
		else if (type == DatabaseType.Oracle)
			props.putIfAbsent("oracle.net.CONNECT_TIMEOUT", "10000");
		return props;
		}

	/**
	 * Öffnet eine JDBC-Verbindung. Mit createIfMissing wird eine fehlende serverbasierte Datenbank
	 * nach Möglichkeit angelegt.
	 */
	static Connection openJdbcConnection(ConfigDatabase dbConfig, boolean createIfMissing)
	    throws SQLException
		{
		DatabaseType type = dbConfig.getEffectiveType();
		// The driver has to be available before DriverManager looks up the URL.
		ensureDriverLoaded(type);
		String jdbcUrl = dbConfig.getEffectiveJdbcUrl();
		java.util.Properties props = buildConnectionProperties(dbConfig);
		try
			{
			// Without user, password or type settings the URL-only overload is used.
			return props.isEmpty()
					? DriverManager.getConnection(jdbcUrl)
					: DriverManager.getConnection(jdbcUrl, props);
			}
		catch (SQLException ex)
			{
			// Only server databases opened with createIfMissing get one retry, and only after
			// tryCreateMissingServerDatabase reports that CREATE DATABASE ran; otherwise the
			// original error is rethrown unchanged.
			if (createIfMissing && !dbConfig.isFileDatabase() && tryCreateMissingServerDatabase(dbConfig, ex))
				{
				// The retry uses the same URL and properties; if it fails, that new exception
				// propagates instead of the original one.
				return props.isEmpty()
						? DriverManager.getConnection(jdbcUrl)
						: DriverManager.getConnection(jdbcUrl, props);
				}
			throw ex;
			}
		}

	private static boolean tryCreateMissingServerDatabase(ConfigDatabase dbConfig, SQLException originalEx)
		{
		// Returns true only after a CREATE DATABASE statement ran without error; a missing name or
		// host, a name outside SAFE_DB_IDENTIFIER, an unrecognized error, another database type or
		// a failing admin connection all give false.
		DatabaseType type = dbConfig.getEffectiveType();
		String dbName = dbConfig.getDatabase();
		String host = dbConfig.getHost();
		if (dbName == null || host == null || !SAFE_DB_IDENTIFIER.matcher(dbName.trim()).matches())
			return false;
		String trimmedDb = dbName.trim();

		String state = originalEx.getSQLState();
		// Lower-cased with the root locale so the text checks below match whatever the default
		// locale is; a null message becomes an empty string.
		String msg = originalEx.getMessage() != null ? originalEx.getMessage().toLowerCase(java.util.Locale.ROOT) : "";
		java.util.Properties props = buildConnectionProperties(dbConfig);

		// MySQL: Unknown database (1049)
		if (type == DatabaseType.MySQL && (originalEx.getErrorCode() == 1049
				|| "42000".equals(state) || msg.contains("unknown database")))
			{
			// The admin URL is built with an empty database name, so this connection does not
			// depend on the database that is missing.
			String adminUrl = type.buildJdbcUrl(host, dbConfig.getPort(), "");
			try (Connection adminConn = DriverManager.getConnection(adminUrl, props);
			     Statement st = adminConn.createStatement())
				{
				// IF NOT EXISTS keeps the statement from failing when the database already exists
				// by now; backticks quote the checked name.
				st.executeUpdate("CREATE DATABASE IF NOT EXISTS `" + trimmedDb + "` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
				return true;
				}
			catch (SQLException ignored)
				{
				// Any failure while creating is swallowed; the caller then rethrows its original
				// connection error.
				return false;
				}
			}

		// PostgreSQL: database does not exist (3D000)
		if (type == DatabaseType.PostgreSQL && ("3D000".equals(state) || msg.contains("does not exist")))
			{
			// A PostgreSQL connection must name an existing database, so the postgres maintenance
			// database is used to issue the CREATE.
			String adminUrl = type.buildJdbcUrl(host, dbConfig.getPort(), "postgres");
			try (Connection adminConn = DriverManager.getConnection(adminUrl, props);
			     Statement st = adminConn.createStatement())
				{
				// Double quotes keep the checked name's letter case exactly as configured.
				st.executeUpdate("CREATE DATABASE \"" + trimmedDb + "\" ENCODING 'UTF8'");
				return true;
				}
			catch (SQLException ignored)
				{
				return false;
				}
			}

		// Andere Datenbanktypen werden nicht angelegt.
		return false;
		}

	/** Öffnet eine Datei- oder JDBC-Datenbank per URL bzw. einfachem Dateipfad */
	public static void openDatabase(String fileNameOrUrl)
	    throws SQLException
		{
		if (fileNameOrUrl == null || fileNameOrUrl.isBlank())
			throw new SQLException("Database path or URL is empty");
		// A matching recent entry is opened in place of the bare string, so its stored settings
		// apply.
		ConfigDatabase resolved = resolveFromLastDatabases(fileNameOrUrl);
		openDatabase(resolved);
		}

	private static ConfigDatabase resolveFromLastDatabases(String fileNameOrUrl)
		{
		// The probe built from the string is matched by equals; an entry whose stored path equals
		// the string verbatim matches too.
		ConfigDatabase probe = new ConfigDatabase(fileNameOrUrl);
		if (App.config != null && App.config.getLastDatabases() != null)
			{
			for (ConfigDatabase cd : App.config.getLastDatabases())
				{
				// The first match wins, and its copy() result is returned rather than the list
				// element itself.
				if (cd != null && (probe.equals(cd) || fileNameOrUrl.equals(cd.getPath())))
					return cd.copy();
				}
			}
		// Without a match the probe itself is returned, so unknown paths and URLs can still be
		// opened.
		return probe;
		}

	public static void openDatabase(ConfigDatabase dbConfig)
	    throws SQLException
		{
		// A configuration without a path is rejected before anything is stopped or closed, so the
		// current database stays open in that case.
		if (dbConfig == null || dbConfig.getPath() == null || dbConfig.getPath().isBlank())
			throw new SQLException("Database configuration is empty");

		// Hintergrunddienste anhalten und alte JDBC-Verbindung schließen.
		MediaPathTracker.getInstance().stop();
		// Both media services are stopped first so neither keeps working against the connection
		// that is about to close.
		MediaContentAutoClassifier.getInstance().stop();
		// Closing also clears activeDatabase; from here on, any failure leaves no database open.
		closeConnectionQuietly();

		// File databases are handed to UpdateHandler.migrateDatabaseSchemaIfNeeded by path before
		// any connection to them is opened.
		if (dbConfig.isFileDatabase())
			UpdateHandler.migrateDatabaseSchemaIfNeeded(dbConfig.getPath());
		ConfigDatabase effectiveConfig = dbConfig.copy();
		// Media folders missing from the given configuration are taken from the first equal recent
		// entry that has them, as getDatabaseMediaFolders also does.
		if (effectiveConfig.getMediaFolders() == null && App.config != null && App.config.getLastDatabases() != null)
			{
			for (ConfigDatabase cd : App.config.getLastDatabases())
				{
				if (cd != null && effectiveConfig.equals(cd) && cd.getMediaFolders() != null)
					{
					effectiveConfig.setMediaFolders(cd.getMediaFolders());
					break;
					}
				}
			}
		// Assigned before connecting; on any failure below closeConnectionQuietly resets it to
		// null.
		activeDatabase = effectiveConfig;
		try {
			// createIfMissing is true here, so a missing MySQL or PostgreSQL database is created
			// on first open.
			conn = openJdbcConnection(activeDatabase, true);
			// Runs once conn is set and before any statement is prepared against it.
			UpdateHandler.updateDatabase1();

			// Statements vorbereiten (bei Fehler Verbindung wieder schließen)
			prepStmtSelectCompareIgnores = conn.prepareStatement("select * from compare_ignore order by id");
			prepStmtUpdateCompareIgnore = conn.prepareStatement("update compare_ignore set person1_id = ?, person2_id = ? where id = ?");
			prepStmtInsertCompareIgnore = conn.prepareStatement(INSERT_COMPAREIGNORE);
			prepStmtDeleteCompareIgnore = conn.prepareStatement("delete from compare_ignore where id = ?");
			// Every select except the favorites one orders by id, so the lists given to the model
			// classes arrive in ascending id order.
			prepStmtSelectPersons = conn.prepareStatement("select * from person order by id");
			prepStmtUpdatePerson = conn.prepareStatement("update person set last_name = ?, first_name = ?, father_id = ?, mother_id = ?, notes = ?, sex = ?, birth_date = ?, death_date = ?, birth_place = ?, death_place = ?, birth_name = ? where id = ?");
			prepStmtInsertPerson = conn.prepareStatement(INSERT_PERSON);
			prepStmtDeletePerson = conn.prepareStatement("delete from person where id = ?");
			prepStmtDeletePersonCompareIgnore = conn.prepareStatement("delete from compare_ignore where person1_id = ? or person2_id = ?");
			prepStmtDeletePersonMediaMaps = conn.prepareStatement("delete from media_map where person_id = ?");
			// Removes every category no media_map row references any more; deletePerson runs it
			// after removing that person's maps.
			prepStmtDeleteUnusedMediaCategories = conn.prepareStatement("delete from media_category where id not in (select category_id from media_map where category_id is not null)");
			// Deletes media filed under the person id itself, plus media whose category id lies
			// above the bound given as the second parameter and is no longer referenced by any
			// map. The media category_id column thus holds person ids up to that bound and media
			// category ids above it.
			prepStmtDeletePersonMedia = conn.prepareStatement("delete from media where category_id = ? or (category_id > ? and category_id not in (select category_id from media_map where category_id is not null))");
			prepStmtDeletePersonContacts = conn.prepareStatement("delete from contact where person_id = ?");
			prepStmtDeletePersonAddresses = conn.prepareStatement("delete from address where person_id = ?");
			prepStmtDeletePersonJobs = conn.prepareStatement("delete from job where person_id = ?");
			prepStmtDeletePersonEvents = conn.prepareStatement("delete from event where person_id = ?");
			prepStmtDeletePersonRelations = conn.prepareStatement("delete from relation where person1_id = ? or person2_id = ?");
			// Children of a deleted person keep their rows but lose this parent link; 0 stands for
			// no parent, as the parent checks in importDatabase also assume.
			prepStmtRemoveFather = conn.prepareStatement("update person set father_id = 0 where father_id = ?");
			prepStmtRemoveMother = conn.prepareStatement("update person set mother_id = 0 where mother_id = ?");
			prepStmtSelectMediaCategories = conn.prepareStatement("select * from media_category order by id");
			prepStmtUpdateMediaCategory = conn.prepareStatement("update media_category set parent_id = ?, label = ? where id = ?");
			prepStmtInsertMediaCategory = conn.prepareStatement(INSERT_MEDIA_CATEGORY);
			prepStmtDeleteMediaCategory = conn.prepareStatement("delete from media_category where id = ?");
			prepStmtDeleteMediaCategoryMediaMaps = conn.prepareStatement("delete from media_map where category_id = ?");
			prepStmtDeleteMediaCategoryMedia = conn.prepareStatement("delete from media where category_id = ?");
			prepStmtSelectMediaMap = conn.prepareStatement("select * from media_map order by id");
			prepStmtUpdateMediaMap = conn.prepareStatement("update media_map set category_id = ?, person_id = ?, position = ? where id = ?");
			prepStmtInsertMediaMap = conn.prepareStatement(INSERT_MEDIA_MAP);
			prepStmtDeleteMediaMap = conn.prepareStatement("delete from media_map where id = ?");
			prepStmtSelectMedia = conn.prepareStatement("select * from media order by id");
			prepStmtUpdateMedium = conn.prepareStatement("update media set category_id = ?, position = ?, path = ?, notes = ?, content = ? where id = ?");
			prepStmtUpdateMediumPosition = conn.prepareStatement("update media set position = ? where id = ?");
			prepStmtUpdateMediumPath = conn.prepareStatement("update media set path = ? where id = ?");
			prepStmtUpdateMediumContent = conn.prepareStatement("update media set content = ? where id = ?");
			prepStmtInsertMedium = conn.prepareStatement(INSERT_MEDIUM);
			prepStmtDeleteMedium = conn.prepareStatement("delete from media where id = ?");
			prepStmtSelectContacts = conn.prepareStatement("select * from contact order by id");
			prepStmtUpdateContact = conn.prepareStatement("update contact set category_id = ?, contact_id = ?, notes = ? where id = ?");
			prepStmtInsertContact = conn.prepareStatement(INSERT_CONTACT);
			prepStmtDeleteContact = conn.prepareStatement("delete from contact where id = ?");
			prepStmtSelectAddresses = conn.prepareStatement("select * from address order by id");
			prepStmtUpdateAddress = conn.prepareStatement("update address set category_id = ?, start_date = ?, end_date = ?, street = ?, city = ?, zip_code = ?, country = ?, notes = ? where id = ?");
			prepStmtInsertAddress = conn.prepareStatement(INSERT_ADDRESS);
			prepStmtDeleteAddress = conn.prepareStatement("delete from address where id = ?");
			prepStmtSelectJobs = conn.prepareStatement("select * from job order by id");
			prepStmtUpdateJob = conn.prepareStatement("update job set category_id = ?, start_date = ?, end_date = ?, label = ?, organization = ?, location = ?, notes = ? where id = ?");
			prepStmtInsertJob = conn.prepareStatement(INSERT_JOB);
			prepStmtDeleteJob = conn.prepareStatement("delete from job where id = ?");
			prepStmtSelectEvents = conn.prepareStatement("select * from event order by id");
			prepStmtUpdateEvent = conn.prepareStatement("update event set category_id = ?, event_date = ?, label = ?, location = ?, notes = ? where id = ?");
			prepStmtInsertEvent = conn.prepareStatement(INSERT_EVENT);
			prepStmtDeleteEvent = conn.prepareStatement("delete from event where id = ?");
			prepStmtSelectRelations = conn.prepareStatement("select * from relation order by id");
			prepStmtUpdateRelation = conn.prepareStatement("update relation set category_id = ?, person1_id = ?, person2_id = ?, start_date = ?, start_place = ?, end_date = ?, end_place = ?, notes = ? where id = ?");
			prepStmtInsertRelation = conn.prepareStatement(INSERT_RELATION);
			prepStmtDeleteRelation = conn.prepareStatement("delete from relation where id = ?");
			// Favorites are read without ordering; their position column holds the order.
			prepStmtSelectFavorites = conn.prepareStatement("select * from favorite");
			prepStmtUpdateFavorite = conn.prepareStatement("update favorite set position = ? where id = ?");
			prepStmtInsertFavorite = conn.prepareStatement(INSERT_FAVORITE);
			prepStmtDeleteFavorite = conn.prepareStatement("delete from favorite where id = ?");
			}
		catch (SQLException ex)
			{
			// If connecting or preparing fails, the connection is closed and the active database is
			// cleared, so a failed or half-prepared state never remains open.
			closeConnectionQuietly();
			throw ex;
			}
		}

	/** Schließt die Verbindung ohne Fehlermeldung und setzt die aktive Datenbank zurück. */
	private static void closeConnectionQuietly()
		{
		if (prepStmtUpdateMediumPosition != null)
			{
			try { prepStmtUpdateMediumPosition.close(); } catch (SQLException ignored) {}
			prepStmtUpdateMediumPosition = null;
			}
		// Close errors are ignored and the field is cleared either way, so the caller can always
		// go on to open another connection.
		if (conn != null)
			{
			try { conn.close(); } catch (SQLException ignored) {}
			conn = null;
			}
		activeDatabase = null;
		}

	public static void closeDatabase()
		throws SQLException
		{
		// Hintergrunddienste anhalten und die JDBC-Verbindung schließen.
		MediaPathTracker.getInstance().stop();
		MediaContentAutoClassifier.getInstance().stop();
		// Unlike closeConnectionQuietly, a close error propagates; the finally still clears conn
		// and activeDatabase, but App.initModels and firePersonInit are then skipped.
		try
			{
			if (conn != null)
				conn.close();
			}
		finally
			{
			conn = null;
			activeDatabase = null;
			}
		// Resets the in-memory models and then fires init so listeners rebuild from the empty
		// state.
		App.initModels();
		firePersonInit();
		}

	/**
	 * Führt VACUUM und ANALYZE auf der aktiven SQLite-Datenbank über eine eigene Verbindung aus
	 * und öffnet die Datenbank danach neu. Andere Datenbanktypen bleiben unberührt.
	 */
	public static void compactActiveSqliteDatabase()
		throws SQLException
		{
		// Only SQLite is compacted; with any other type or with nothing open the call does
		// nothing.
		if (activeDatabase == null || getDatabaseType() != DatabaseType.SQLite)
			return;

		// The configuration is kept first because closeConnectionQuietly clears activeDatabase.
		ConfigDatabase copy = activeDatabase.copy();
		MediaPathTracker.getInstance().stop();
		MediaContentAutoClassifier.getInstance().stop();
		// The shared connection is closed so the maintenance connection is the only one this class
		// holds on the file while VACUUM rewrites it.
		closeConnectionQuietly();
		try (Connection maint = openJdbcConnection(copy, true);
		     Statement st = maint.createStatement())
			{
			st.execute("VACUUM");
			st.execute("ANALYZE");
			}
		finally
			{
			// Runs in finally, so the database is reopened and all statements prepared again even
			// when VACUUM or ANALYZE fails; if the reopen itself fails, its exception replaces the
			// maintenance error.
			openDatabase(copy);
			}
		}

	public static boolean isConnected()
		{
		// Reports only whether a connection object is held, not whether that connection is still
		// usable.
		if (conn != null)
			return true;
		else
			return false;
		}

	/** Dateipfad für dateibasierte Datenbanken (UCanAccess/SQLite); bei serverbasierten null */
	public static String getFileName()
		{
		// Null when nothing is open.
		if (conn == null)
			return null;
		// With an active configuration its path is authoritative, and server databases give null.
		if (activeDatabase != null)
			return activeDatabase.isFileDatabase() ? activeDatabase.getPath() : null;
		try
			{
			// Fallback without a configuration: the path is cut out of a UCanAccess or SQLite URL,
			// e.g. jdbc:sqlite:/data/tree.db gives /data/tree.db; any other URL gives null.
			String url = conn.getMetaData().getURL();
			if (url != null && url.startsWith(DB_DRIVER_PATH))
				return url.substring(DB_DRIVER_PATH.length());
			if (url != null && url.startsWith("jdbc:sqlite:"))
				return url.substring("jdbc:sqlite:".length());
			return null;
			}
		catch (SQLException e)
			{
			// A metadata failure is printed and treated as having no file.
			e.printStackTrace();
			return null;
			}
		}

	public static void update(DatasetType type, Object record)
		throws SQLException
		{
		// The record must be of the class that matches the type, otherwise the cast throws
		// ClassCastException; MediaCategory records are MediaMap objects whose category row is
		// taken from App.mediaCategories.
		switch (type)
			{
			case CompareIgnore:
				updateCompareIgnore((CompareIgnore) record);
				break;
			case MediaCategory:
				updateMediaMapAndCategory((MediaMap) record);
				break;
			case MediaMap:
				updateMediaMap((MediaMap) record);
				break;
			case Person:
				updatePerson((Person) record);
				break;
			case Medium:
				updateMedium((Medium) record);
				break;
			case Contact:
				updateContact((Contact) record);
				break;
			case Address:
				updateAddress((Address) record);
				break;
			case Job:
				updateJob((Job) record);
				break;
			case Event:
				updateEvent((Event) record);
				break;
			case Relation:
				updateRelation((Relation) record);
				break;
			case Favorite:
				updateFavorite((Favorite) record);
				break;
			default:
				// Any type not listed above is rejected.
				throw new IllegalArgumentException("Unknown record type '" + type + "'");
			}
		}

	public static void insert(DatasetType type, Object record)
		throws SQLException
		{
		// Same mapping as update; Person inserts fire a manipulate event and Medium inserts notify
		// both media services.
		switch (type)
			{
			case CompareIgnore:
				insertCompareIgnore((CompareIgnore) record);
				break;
			case MediaCategory:
				insertMediaMapAndCategory((MediaMap) record);
				break;
			case MediaMap:
				insertMediaMap((MediaMap) record);
				break;
			case Person:
				insertPerson((Person) record);
				break;
			case Medium:
				insertMedium((Medium) record);
				break;
			case Contact:
				insertContact((Contact) record);
				break;
			case Address:
				insertAddress((Address) record);
				break;
			case Job:
				insertJob((Job) record);
				break;
			case Event:
				insertEvent((Event) record);
				break;
			case Relation:
				insertRelation((Relation) record);
				break;
			case Favorite:
				insertFavorite((Favorite) record);
				break;
			default:
				throw new IllegalArgumentException("Unknown record type '" + type + "'");
			}
		}

	public static void delete(DatasetType type, int id)
		throws SQLException
		{
		// Deletes by id only; for MediaCategory the id is a media map id, from which the category
		// with all its maps and media is removed.
		switch (type)
			{
			case CompareIgnore:
				deleteCompareIgnore(id);
				break;
			case MediaCategory:
				deleteMediaMapAndCategory(id);
				break;
			case MediaMap:
				deleteMediaMap(id);
				break;
			case Person:
				deletePerson(id);
				break;
			case Medium:
				deleteMedium(id);
				break;
			case Contact:
				deleteContact(id);
				break;
			case Address:
				deleteAddress(id);
				break;
			case Job:
				deleteJob(id);
				break;
			case Event:
				deleteEvent(id);
				break;
			case Relation:
				deleteRelation(id);
				break;
			case Favorite:
				deleteFavorite(id);
				break;
			default:
				throw new IllegalArgumentException("Unknown record type '" + type + "'");
			}
		}

	public static void loadCompareIgnores()
		throws SQLException
		{
		// Replaces App.compareIgnores with a collection built from all rows; like every load
		// method it needs an open database, since the statement fields are null before the first
		// successful openDatabase.
		ResultSet res = prepStmtSelectCompareIgnores.executeQuery();
		List<CompareIgnore> cis = loadCompareIgnores(res);
		App.compareIgnores = new CompareIgnores(cis);
		}

	/**
	 * Shared with importDatabase, so it reads whatever result set it is given, from the target or
	 * from a source connection.
	 */
	private static List<CompareIgnore> loadCompareIgnores(ResultSet res)
		throws SQLException
		{
		List<CompareIgnore> cis = new ArrayList<>();
		while (res.next())
			{
			CompareIgnore ci = new CompareIgnore();
			ci.setId(res.getInt("id"));
			ci.setPerson1Id(res.getInt("person1_id"));
			ci.setPerson2Id(res.getInt("person2_id"));
			cis.add(ci);
			}
		return cis;
		}

	public static void updateCompareIgnore(CompareIgnore ci)
		throws SQLException
		{
		// Rewrites both person ids of the row with the given id; an unknown id updates nothing and
		// raises no error.
		prepStmtUpdateCompareIgnore.setInt(1, ci.getPerson1Id());
		prepStmtUpdateCompareIgnore.setInt(2, ci.getPerson2Id());
		prepStmtUpdateCompareIgnore.setInt(3, ci.getId());
		prepStmtUpdateCompareIgnore.executeUpdate();
		}

	private static void insertCompareIgnore(PreparedStatement stmt, CompareIgnore ci)
		throws SQLException
		{
		// The statement is a parameter so one binding routine serves the prepared insert; the id
		// always comes from the caller.
		stmt.setInt(1, ci.getId());
		stmt.setInt(2, ci.getPerson1Id());
		stmt.setInt(3, ci.getPerson2Id());
		stmt.executeUpdate();
		}

	public static void insertCompareIgnore(CompareIgnore ci)
		throws SQLException
		{
		insertCompareIgnore(prepStmtInsertCompareIgnore, ci);
		}

	public static void deleteCompareIgnore(int id)
		throws SQLException
		{
		// Deletes by primary key; an unknown id is ignored without error.
		prepStmtDeleteCompareIgnore.setInt(1, id);
		prepStmtDeleteCompareIgnore.executeUpdate();
		}

	public static void loadPersons()
		throws SQLException
		{
		// Needs the open database's statement; the new collection replaces App.persons before
		// anything else runs.
		ResultSet res = prepStmtSelectPersons.executeQuery();
		List<Person> persons = loadPersons(res);
		App.persons = new Persons(persons);
		// RelativesDetector.resolveChildren runs after App.persons is replaced and before
		// listeners are told to init.
		RelativesDetector.resolveChildren();
		firePersonInit();
		}

	private static List<Person> loadPersons(ResultSet res)
		throws SQLException
		{
		// Parent ids are read with getInt, which gives 0 for SQL NULL, the same value used for no
		// parent; dates are kept as the stored strings.
		List<Person> persons = new ArrayList<>();
		while (res.next())
			{
			Person person = new Person();
			person.setId(res.getInt("id"));
			person.setFatherId(res.getInt("father_id"));
			person.setMotherId(res.getInt("mother_id"));
			person.setLastName(res.getString("last_name"));
			person.setFirstName(res.getString("first_name"));
			person.setNameOfBirth(res.getString("birth_name"));
			person.setDateOfBirth(res.getString("birth_date"));
			person.setPlaceOfBirth(res.getString("birth_place"));
			person.setDateOfDeath(res.getString("death_date"));
			person.setPlaceOfDeath(res.getString("death_place"));
			person.setSex(res.getString("sex"));
			person.setNotes(res.getString("notes"));
			persons.add(person);
			}
		return persons;
		}

	public static void updatePerson(Person person)
		throws SQLException
		{
		// Notifies listeners by default.
		updatePerson(person, true);
		}

	public static void updatePerson(Person person, boolean notify)
		throws SQLException
		{
		// With notify false no manipulate event fires, and listeners stay unaware until
		// notifyPersonsManipulated is called.
		prepStmtUpdatePerson.setString(1, person.getLastName());
		prepStmtUpdatePerson.setString(2, person.getFirstName());
		prepStmtUpdatePerson.setInt(3, person.getFatherId());
		prepStmtUpdatePerson.setInt(4, person.getMotherId());
		prepStmtUpdatePerson.setString(5, person.getNotes());
		prepStmtUpdatePerson.setString(6, person.getSex());
		// Dates are written through the string getters, matching the string columns loadPersons
		// reads back.
		prepStmtUpdatePerson.setString(7, person.getDateOfBirthString());
		prepStmtUpdatePerson.setString(8, person.getDateOfDeathString());
		prepStmtUpdatePerson.setString(9, person.getPlaceOfBirth());
		prepStmtUpdatePerson.setString(10, person.getPlaceOfDeath());
		prepStmtUpdatePerson.setString(11, person.getNameOfBirth());
		prepStmtUpdatePerson.setInt(12, person.getId());
		prepStmtUpdatePerson.executeUpdate();
		if (notify)
			firePersonManipulate();
		}

	private static void insertPerson(PreparedStatement stmt, Person person)
		throws SQLException
		{
		// Parameter order follows INSERT_PERSON, which differs from the update: id is bound first
		// here and last there.
		stmt.setInt(1, person.getId());
		stmt.setString(2, person.getLastName());
		stmt.setString(3, person.getFirstName());
		stmt.setInt(4, person.getFatherId());
		stmt.setInt(5, person.getMotherId());
		stmt.setString(6, person.getNotes());
		stmt.setString(7, person.getSex());
		stmt.setString(8, person.getDateOfBirthString());
		stmt.setString(9, person.getDateOfDeathString());
		stmt.setString(10, person.getPlaceOfBirth());
		stmt.setString(11, person.getPlaceOfDeath());
		stmt.setString(12, person.getNameOfBirth());
		stmt.executeUpdate();
		}

	public static void insertPerson(Person person)
		throws SQLException
		{
		insertPerson(prepStmtInsertPerson, person);
		// Fires manipulate after each single insert, so importDatabase triggers one event per
		// imported person.
		firePersonManipulate();
		}

	public static void deletePerson(int personId)
		throws SQLException
		{
		// Removes a person and everything tied to it in a fixed order, then fires one manipulate
		// event; the steps are separate statements, so they are all-or-nothing only when the
		// caller runs them inside a transaction.
		prepStmtDeletePersonCompareIgnore.setInt(1, personId);
		prepStmtDeletePersonCompareIgnore.setInt(2, personId);
		prepStmtDeletePersonCompareIgnore.executeUpdate();
		// Favorites are keyed by person id, so the person's favorite entry is removed with the
		// same id.
		prepStmtDeleteFavorite.setInt(1, personId);
		prepStmtDeleteFavorite.executeUpdate();
		prepStmtDeletePerson.setInt(1, personId);
		prepStmtDeletePerson.executeUpdate();
		// Media maps are deleted before the category cleanup, so the person's categories no longer
		// count as referenced.
		prepStmtDeletePersonMediaMaps.setInt(1, personId);
		prepStmtDeletePersonMediaMaps.executeUpdate();
		// Takes no parameter and scans the whole table, so categories left unreferenced earlier
		// are removed as well.
		prepStmtDeleteUnusedMediaCategories.executeUpdate();
		// Has to follow the map delete, since its second condition looks for categories that no
		// map references any more.
		prepStmtDeletePersonMedia.setInt(1, personId);
		prepStmtDeletePersonMedia.setInt(2, MediaCategoryTableModel.ID_OFFSET);
		prepStmtDeletePersonMedia.executeUpdate();
		prepStmtDeletePersonContacts.setInt(1, personId);
		prepStmtDeletePersonContacts.executeUpdate();
		prepStmtDeletePersonAddresses.setInt(1, personId);
		prepStmtDeletePersonAddresses.executeUpdate();
		prepStmtDeletePersonJobs.setInt(1, personId);
		prepStmtDeletePersonJobs.executeUpdate();
		prepStmtDeletePersonEvents.setInt(1, personId);
		prepStmtDeletePersonEvents.executeUpdate();
		prepStmtDeletePersonRelations.setInt(1, personId);
		prepStmtDeletePersonRelations.setInt(2, personId);
		prepStmtDeletePersonRelations.executeUpdate();
		// Children keep their rows; their father or mother link to this id is reset to 0.
		prepStmtRemoveFather.setInt(1, personId);
		prepStmtRemoveFather.executeUpdate();
		prepStmtRemoveMother.setInt(1, personId);
		prepStmtRemoveMother.executeUpdate();
		firePersonManipulate();
		}

	public static void loadMedia()
		throws SQLException
		{
		ResultSet res = prepStmtSelectMedia.executeQuery();
		List<Medium> media = loadMedia(res);
		// Replaces App.media with every row of the media table.
		App.media = new Media(media);
		}

	/** Prüft, ob eine Spalte im ResultSet vorhanden ist (Abgleich mit Spaltennamen und -bezeichnung). */
	private static boolean hasColumn(ResultSet res, String columnName)
		throws SQLException
		{
		// Compares case-insensitively against both the column name and label, since drivers differ
		// in which of the two carries the stored name; a result without the column gives false.
		ResultSetMetaData meta = res.getMetaData();
		int count = meta.getColumnCount();
		for (int i = 1; i <= count; i++)
			{
			if (columnName.equalsIgnoreCase(meta.getColumnName(i))
					|| columnName.equalsIgnoreCase(meta.getColumnLabel(i)))
				return true;
			}
		return false;
		}

	private static List<Medium> loadMedia(ResultSet res)
		throws SQLException
		{
		List<Medium> media = new ArrayList<>();
		// Checked once per result set rather than per row; a media table without a content column
		// loads with every medium set to Other.
		boolean hasContentColumn = hasColumn(res, "content");
		while (res.next())
			{
			Medium medium = new Medium();
			medium.setId(res.getInt("id"));
			medium.setCategoryId(res.getInt("category_id"));
			medium.setPosition(res.getInt("position"));
			medium.setPath(res.getString("path"));
			medium.setNotes(res.getString("notes"));
			if (hasContentColumn)
				{
				int contentCode = res.getInt("content");
				// getInt gives 0 for SQL NULL, so wasNull separates a missing value, which becomes
				// Other, from a stored code 0 passed to MediaContent.fromCode.
				medium.setContent(res.wasNull() ? MediaContent.Other : MediaContent.fromCode(contentCode));
				}
			else
				// Tabelle ohne content-Spalte
				medium.setContent(MediaContent.Other);
			media.add(medium);
			}
		return media;
		}

	public static void updateMedium(Medium medium)
		throws SQLException
		{
		// Writes every column, then tells MediaPathTracker about the path and the auto-classifier
		// about the medium; an exception from the update skips both calls.
		prepStmtUpdateMedium.setInt(1, medium.getCategoryId());
		prepStmtUpdateMedium.setInt(2, medium.getPosition());
		prepStmtUpdateMedium.setString(3, medium.getPath());
		prepStmtUpdateMedium.setString(4, medium.getNotes());
		// Content must not be null, since its code is read directly.
		prepStmtUpdateMedium.setInt(5, medium.getContent().getCode());
		prepStmtUpdateMedium.setInt(6, medium.getId());
		prepStmtUpdateMedium.executeUpdate();
		MediaPathTracker.getInstance().onMediumSaved(medium.getPath());
		MediaContentAutoClassifier.getInstance().onMediumUpdated(medium);
		}

	/** Setzt den Pfad, ohne ihn dem MediaPathTracker zu melden. */
	static void updateMediumPathInternal(int id, String path)
		throws SQLException
		{
		// Used by updateMediumPath, which adds the tracker call on top of this write.
		prepStmtUpdateMediumPath.setString(1, path);
		prepStmtUpdateMediumPath.setInt(2, id);
		prepStmtUpdateMediumPath.executeUpdate();
		}

	/**
	 * Führt die Aktion in einer Transaktion aus. Ist Auto-Commit bereits abgeschaltet, wird die
	 * Aktion direkt ausgeführt.
	 */
	static void runInTransaction(SqlRunnable action)
		throws SQLException
		{
		// A null action does nothing.
		if (action == null)
			return;
		// Needs an open connection; without one the action is never run.
		if (conn == null)
			throw new SQLException("No active database connection.");
		boolean prevAutoCommit = conn.getAutoCommit();
		// Auto-commit already off means an outer caller owns the transaction, such as
		// importDatabase, so the action joins it and commit or rollback is left to that caller.
		if (!prevAutoCommit)
			{
			action.run();
			return;
			}
		// From here this call owns the transaction: commit on success, rollback on any
		// SQLException or RuntimeException, and the original error is rethrown.
		conn.setAutoCommit(false);
		try
			{
			action.run();
			conn.commit();
			}
		catch (SQLException | RuntimeException ex)
			{
			try
				{
				conn.rollback();
				}
			catch (SQLException ignore)
				{
				// Rollback best-effort
				}
			throw ex;
			}
		finally
			{
			try
				{
				// Auto-commit is set back to true, the value it had on entry; a failure to do so
				// is ignored.
				conn.setAutoCommit(true);
				}
			catch (SQLException ignore)
				{
				// ignore
				}
			}
		}

	/** Setzt den Inhaltstyp ohne Auto-Klassifizierer. */
	static void updateMediumContentInternal(int id, int contentCode)
		throws SQLException
		{
		prepStmtUpdateMediumContent.setInt(1, contentCode);
		prepStmtUpdateMediumContent.setInt(2, id);
		prepStmtUpdateMediumContent.executeUpdate();
		}

	/** Schreibt mehrere Inhaltstypen; ab zwei Einträgen in einer Transaktion. */
	static void updateMediaContentsInternal(Map<Integer, Integer> contentCodeById)
		throws SQLException
		{
		// A null or empty map does nothing.
		if (contentCodeById == null || contentCodeById.isEmpty())
			return;
		// A single entry runs directly without a transaction; e.g. {7=2} updates row 7 alone,
		// while {7=2, 9=3} goes through runInTransaction, where both rows change or neither when
		// that call owns the transaction.
		if (contentCodeById.size() == 1)
			{
			Map.Entry<Integer, Integer> single = contentCodeById.entrySet().iterator().next();
			updateMediumContentInternal(single.getKey(), single.getValue());
			return;
			}
		runInTransaction(() -> {
			for (Map.Entry<Integer, Integer> entry : contentCodeById.entrySet())
				updateMediumContentInternal(entry.getKey(), entry.getValue());
			});
		}

	/** Setzt ausschließlich den Pfad und meldet ihn dem MediaPathTracker. */
	public static void updateMediumPath(int id, String path)
		throws SQLException
		{
		// The tracker hears of the new path only after the row was written.
		updateMediumPathInternal(id, path);
		MediaPathTracker.getInstance().onMediumSaved(path);
		}

	public static void updateMediumPosition(int id, int position)
		throws SQLException
		{
		// Changes only the ordering value and notifies neither media service.
		prepStmtUpdateMediumPosition.setInt(1, position);
		prepStmtUpdateMediumPosition.setInt(2, id);
		prepStmtUpdateMediumPosition.executeUpdate();
		}

	private static void insertMedium(PreparedStatement stmt, Medium medium)
		throws SQLException
		{
		// Binds the six columns in INSERT_MEDIUM order; the content must not be null.
		stmt.setInt(1, medium.getId());
		stmt.setInt(2, medium.getCategoryId());
		stmt.setInt(3, medium.getPosition());
		stmt.setString(4, medium.getPath());
		stmt.setString(5, medium.getNotes());
		stmt.setInt(6, medium.getContent().getCode());
		stmt.executeUpdate();
		}

	public static void insertMedium(Medium medium)
		throws SQLException
		{
		// Both media services are notified after the insert; during importDatabase this happens
		// once per medium while the import transaction is still uncommitted.
		insertMedium(prepStmtInsertMedium, medium);
		MediaPathTracker.getInstance().onMediumSaved(medium.getPath());
		MediaContentAutoClassifier.getInstance().onMediumInserted(medium);
		}

	public static void deleteMedium(int id)
		throws SQLException
		{
		// Removes only the row; neither media service is told.
		prepStmtDeleteMedium.setInt(1, id);
		prepStmtDeleteMedium.executeUpdate();
		}

	public static void loadContacts()
		throws SQLException
		{
		ResultSet res = prepStmtSelectContacts.executeQuery();
		List<Contact> contacts = loadContacts(res);
		App.contacts = new Contacts(contacts);
		}

	private static List<Contact> loadContacts(ResultSet res)
		throws SQLException
		{
		List<Contact> contacts = new ArrayList<>();
		while (res.next())
			{
			Contact contact = new Contact();
			contact.setPersonId(res.getInt("person_id"));
			// Contacts whose person_id is 0, including SQL NULL read as 0, are dropped while
			// loading, so they neither reach App.contacts nor get imported by importDatabase.
			if (contact.getPersonId() == 0)
				continue; // skip contacts without a person
			contact.setId(res.getInt("id"));
			contact.setCategoryId(res.getInt("category_id"));
			contact.setContactId(res.getString("contact_id"));
			contact.setNotes(res.getString("notes"));
			contacts.add(contact);
			}
		return contacts;
		}

	public static void updateContact(Contact contact)
		throws SQLException
		{
		// person_id is not part of the update, so a contact stays with the person it was inserted
		// for.
		prepStmtUpdateContact.setInt(1, contact.getCategoryId());
		prepStmtUpdateContact.setString(2, contact.getContactId());
		prepStmtUpdateContact.setString(3, contact.getNotes());
		prepStmtUpdateContact.setInt(4, contact.getId());
		prepStmtUpdateContact.executeUpdate();
		}

	private static void insertContact(PreparedStatement stmt, Contact contact)
		throws SQLException
		{
		stmt.setInt(1, contact.getId());
		stmt.setInt(2, contact.getPersonId());
		stmt.setInt(3, contact.getCategoryId());
		stmt.setString(4, contact.getContactId());
		stmt.setString(5, contact.getNotes());
		stmt.executeUpdate();
		}

	public static void insertContact(Contact contact)
		throws SQLException
		{
		insertContact(prepStmtInsertContact, contact);
		}

	public static void deleteContact(int id)
		throws SQLException
		{
		prepStmtDeleteContact.setInt(1, id);
		prepStmtDeleteContact.executeUpdate();
		}

	public static void loadAddresses()
		throws SQLException
		{
		ResultSet res = prepStmtSelectAddresses.executeQuery();
		List<Address> addresses = loadAddresses(res);
		// Replaces App.addresses with every row of the address table.
		App.addresses = new Addresses(addresses);
		}

	private static List<Address> loadAddresses(ResultSet res)
		throws SQLException
		{
		List<Address> addresses = new ArrayList<>();
		while (res.next())
			{
			Address address = new Address();
			address.setId(res.getInt("id"));
			address.setPersonId(res.getInt("person_id"));
			address.setCategoryId(res.getInt("category_id"));
			// Start and end dates stay strings as stored.
			address.setDateOfBegin(res.getString("start_date"));
			address.setDateOfEnd(res.getString("end_date"));
			address.setStreet(res.getString("street"));
			address.setCity(res.getString("city"));
			address.setZipCode(res.getString("zip_code"));
			address.setCountry(res.getString("country"));
			address.setNotes(res.getString("notes"));
			addresses.add(address);
			}
		return addresses;
		}

	public static void updateAddress(Address address)
		throws SQLException
		{
		// As with contacts, the owning person cannot be changed through this update.
		prepStmtUpdateAddress.setInt(1, address.getCategoryId());
		prepStmtUpdateAddress.setString(2, address.getDateOfBegin());
		prepStmtUpdateAddress.setString(3, address.getDateOfEnd());
		prepStmtUpdateAddress.setString(4, address.getStreet());
		prepStmtUpdateAddress.setString(5, address.getCity());
		prepStmtUpdateAddress.setString(6, address.getZipCode());
		prepStmtUpdateAddress.setString(7, address.getCountry());
		prepStmtUpdateAddress.setString(8, address.getNotes());
		prepStmtUpdateAddress.setInt(9, address.getId());
		prepStmtUpdateAddress.executeUpdate();
		}

	private static void insertAddress(PreparedStatement stmt, Address address)
		throws SQLException
		{
		// Binds the ten columns in INSERT_ADDRESS order, person id included.
		stmt.setInt(1, address.getId());
		stmt.setInt(2, address.getPersonId());
		stmt.setInt(3, address.getCategoryId());
		stmt.setString(4, address.getDateOfBegin());
		stmt.setString(5, address.getDateOfEnd());
		stmt.setString(6, address.getStreet());
		stmt.setString(7, address.getCity());
		stmt.setString(8, address.getZipCode());
		stmt.setString(9, address.getCountry());
		stmt.setString(10, address.getNotes());
		stmt.executeUpdate();
		}

	public static void insertAddress(Address address)
		throws SQLException
		{
		insertAddress(prepStmtInsertAddress, address);
		}

	public static void deleteAddress(int id)
		throws SQLException
		{
		prepStmtDeleteAddress.setInt(1, id);
		prepStmtDeleteAddress.executeUpdate();
		}

	public static void loadJobs()
		throws SQLException
		{
		ResultSet res = prepStmtSelectJobs.executeQuery();
		List<Job> jobs = loadJobs(res);
		// Replaces App.jobs with every row of the job table.
		App.jobs = new Jobs(jobs);
		}

	private static List<Job> loadJobs(ResultSet res)
		throws SQLException
		{
		List<Job> jobs = new ArrayList<>();
		while (res.next())
			{
			Job job = new Job();
			job.setId(res.getInt("id"));
			job.setPersonId(res.getInt("person_id"));
			job.setCategoryId(res.getInt("category_id"));
			job.setDateOfBegin(res.getString("start_date"));
			job.setDateOfEnd(res.getString("end_date"));
			job.setLabel(res.getString("label"));
			// Column organization feeds the model's setOrganisation.
			job.setOrganisation(res.getString("organization"));
			job.setLocation(res.getString("location"));
			job.setNotes(res.getString("notes"));
			jobs.add(job);
			}
		return jobs;
		}

	public static void updateJob(Job job)
		throws SQLException
		{
		// The owning person cannot be changed through this update.
		prepStmtUpdateJob.setInt(1, job.getCategoryId());
		prepStmtUpdateJob.setString(2, job.getDateOfBegin());
		prepStmtUpdateJob.setString(3, job.getDateOfEnd());
		prepStmtUpdateJob.setString(4, job.getLabel());
		prepStmtUpdateJob.setString(5, job.getOrganisation());
		prepStmtUpdateJob.setString(6, job.getLocation());
		prepStmtUpdateJob.setString(7, job.getNotes());
		prepStmtUpdateJob.setInt(8, job.getId());
		prepStmtUpdateJob.executeUpdate();
		}

	private static void insertJob(PreparedStatement stmt, Job job)
		throws SQLException
		{
		stmt.setInt(1, job.getId());
		stmt.setInt(2, job.getPersonId());
		stmt.setInt(3, job.getCategoryId());
		stmt.setString(4, job.getDateOfBegin());
		stmt.setString(5, job.getDateOfEnd());
		stmt.setString(6, job.getLabel());
		stmt.setString(7, job.getOrganisation());
		stmt.setString(8, job.getLocation());
		stmt.setString(9, job.getNotes());
		stmt.executeUpdate();
		}

	public static void insertJob(Job job)
		throws SQLException
		{
		insertJob(prepStmtInsertJob, job);
		}

	public static void deleteJob(int id)
		throws SQLException
		{
		prepStmtDeleteJob.setInt(1, id);
		prepStmtDeleteJob.executeUpdate();
		}

	public static void loadEvents()
		throws SQLException
		{
		ResultSet res = prepStmtSelectEvents.executeQuery();
		List<Event> events = loadEvents(res);
		// Replaces App.events with every row of the event table.
		App.events = new Events(events);
		}

	private static List<Event> loadEvents(ResultSet res)
		throws SQLException
		{
		List<Event> events = new ArrayList<>();
		while (res.next())
			{
			Event event = new Event();
			event.setId(res.getInt("id"));
			event.setPersonId(res.getInt("person_id"));
			event.setCategoryId(res.getInt("category_id"));
			// Column event_date feeds setDate.
			event.setDate(res.getString("event_date"));
			event.setLabel(res.getString("label"));
			event.setLocation(res.getString("location"));
			event.setNotes(res.getString("notes"));
			events.add(event);
			}
		return events;
		}

	public static void updateEvent(Event event)
		throws SQLException
		{
		// The owning person cannot be changed through this update.
		prepStmtUpdateEvent.setInt(1, event.getCategoryId());
		prepStmtUpdateEvent.setString(2, event.getDate());
		prepStmtUpdateEvent.setString(3, event.getLabel());
		prepStmtUpdateEvent.setString(4, event.getLocation());
		prepStmtUpdateEvent.setString(5, event.getNotes());
		prepStmtUpdateEvent.setInt(6, event.getId());
		prepStmtUpdateEvent.executeUpdate();
		}

	private static void insertEvent(PreparedStatement stmt, Event event)
		throws SQLException
		{
		stmt.setInt(1, event.getId());
		stmt.setInt(2, event.getPersonId());
		stmt.setInt(3, event.getCategoryId());
		stmt.setString(4, event.getDate());
		stmt.setString(5, event.getLabel());
		stmt.setString(6, event.getLocation());
		stmt.setString(7, event.getNotes());
		stmt.executeUpdate();
		}

	public static void insertEvent(Event event)
		throws SQLException
		{
		insertEvent(prepStmtInsertEvent, event);
		}

	public static void deleteEvent(int id)
		throws SQLException
		{
		prepStmtDeleteEvent.setInt(1, id);
		prepStmtDeleteEvent.executeUpdate();
		}

	public static void loadRelations()
		throws SQLException
		{
		ResultSet res = prepStmtSelectRelations.executeQuery();
		List<Relation> relations = loadRelations(res);
		// Replaces App.relations with every row of the relation table.
		App.relations = new Relations(relations);
		}

	private static List<Relation> loadRelations(ResultSet res)
		throws SQLException
		{
		List<Relation> relations = new ArrayList<>();
		while (res.next())
			{
			Relation relation = new Relation();
			relation.setId(res.getInt("id"));
			relation.setCategoryId(res.getInt("category_id"));
			// A relation links two persons; both ids come from getInt, so SQL NULL reads as 0.
			relation.setPerson1Id(res.getInt("person1_id"));
			relation.setPerson2Id(res.getInt("person2_id"));
			relation.setDateOfBegin(res.getString("start_date"));
			relation.setPlaceOfBegin(res.getString("start_place"));
			relation.setDateOfEnd(res.getString("end_date"));
			relation.setPlaceOfEnd(res.getString("end_place"));
			relation.setNotes(res.getString("notes"));
			relations.add(relation);
			}
		return relations;
		}

	public static void updateRelation(Relation relation)
		throws SQLException
		{
		// Unlike the other updates, both person ids of a relation can be changed here.
		prepStmtUpdateRelation.setInt(1, relation.getCategoryId());
		prepStmtUpdateRelation.setInt(2, relation.getPerson1Id());
		prepStmtUpdateRelation.setInt(3, relation.getPerson2Id());
		prepStmtUpdateRelation.setString(4, relation.getDateOfBegin());
		prepStmtUpdateRelation.setString(5, relation.getPlaceOfBegin());
		prepStmtUpdateRelation.setString(6, relation.getDateOfEnd());
		prepStmtUpdateRelation.setString(7, relation.getPlaceOfEnd());
		prepStmtUpdateRelation.setString(8, relation.getNotes());
		prepStmtUpdateRelation.setInt(9, relation.getId());
		prepStmtUpdateRelation.executeUpdate();
		}

	private static void insertRelation(PreparedStatement stmt, Relation relation)
		throws SQLException
		{
		stmt.setInt(1, relation.getId());
		stmt.setInt(2, relation.getCategoryId());
		stmt.setInt(3, relation.getPerson1Id());
		stmt.setInt(4, relation.getPerson2Id());
		stmt.setString(5, relation.getDateOfBegin());
		stmt.setString(6, relation.getPlaceOfBegin());
		stmt.setString(7, relation.getDateOfEnd());
		stmt.setString(8, relation.getPlaceOfEnd());
		stmt.setString(9, relation.getNotes());
		stmt.executeUpdate();
		}

	public static void insertRelation(Relation relation)
		throws SQLException
		{
		insertRelation(prepStmtInsertRelation, relation);
		}

	public static void deleteRelation(int id)
		throws SQLException
		{
		prepStmtDeleteRelation.setInt(1, id);
		prepStmtDeleteRelation.executeUpdate();
		}

	public static void loadMediaCatagories()
		throws SQLException
		{
		// The name is used as it stands; the public overload that takes a ResultSet also serves
		// importDatabase.
		ResultSet res = prepStmtSelectMediaCategories.executeQuery();
		List<Category> categories = loadMediaCatagories(res);
		App.mediaCategories = new Categories(categories);
		}

	public static List<Category> loadMediaCatagories(ResultSet res)
		throws SQLException
		{
		List<Category> categories = new ArrayList<>();
		while (res.next())
			{
			Category category = new Category();
			category.setId(res.getInt("id"));
			category.setParentId(res.getInt("parent_id"));
			category.setLabel(res.getString("label"));
			categories.add(category);
			}
		return categories;
		}

	public static void updateMediaMapAndCategory(MediaMap mediaMap)
		throws SQLException
		{
		// Writes the map row first, then rewrites the category that App.mediaCategories holds for
		// the map's category id, so that in-memory category must already carry the new parent and
		// label.
		updateMediaMap(mediaMap);
		Category category = App.mediaCategories.getById(mediaMap.getCategoryId());
		prepStmtUpdateMediaCategory.setInt(1, category.getParentId());
		prepStmtUpdateMediaCategory.setString(2, category.getLabel());
		prepStmtUpdateMediaCategory.setInt(3, category.getId());
		prepStmtUpdateMediaCategory.executeUpdate();
		}

	private static void insertMediaCategory(PreparedStatement stmt, Category category)
		throws SQLException
		{
		// Binds id, parent and label in INSERT_MEDIA_CATEGORY order.
		stmt.setInt(1, category.getId());
		stmt.setInt(2, category.getParentId());
		stmt.setString(3, category.getLabel());
		stmt.executeUpdate();
		}

	public static void insertMediaCategory(Category category)
		throws SQLException
		{
		insertMediaCategory(prepStmtInsertMediaCategory, category);
		}

	public static void insertMediaMapAndCategory(MediaMap mediaMap)
		throws SQLException
		{
		// Inserts the map before the category and takes the category from App.mediaCategories, so
		// the caller has to add it there first.
		insertMediaMap(mediaMap);
		Category category = App.mediaCategories.getById(mediaMap.getCategoryId());
		insertMediaCategory(category);
		}

	public static void deleteMediaMapAndCategory(int id)
		throws SQLException
		{
		// The parameter is a media map id; both the map and its category must be present in
		// App.mediaMaps and App.mediaCategories.
		MediaMap mediaMap = App.mediaMaps.getById(id);
		Category category = App.mediaCategories.getById(mediaMap.getCategoryId());
		// Reassigning id makes all three deletes below use the category id, removing the category,
		// every map pointing at it and every medium filed under it.
		id = category.getId();
		prepStmtDeleteMediaCategory.setInt(1, id);
		prepStmtDeleteMediaCategory.executeUpdate();
		prepStmtDeleteMediaCategoryMediaMaps.setInt(1, id);
		prepStmtDeleteMediaCategoryMediaMaps.executeUpdate();
		prepStmtDeleteMediaCategoryMedia.setInt(1, id);
		prepStmtDeleteMediaCategoryMedia.executeUpdate();
		}

	public static void loadMediaMaps()
		throws SQLException
		{
		ResultSet res = prepStmtSelectMediaMap.executeQuery();
		List<MediaMap> mediaMaps = loadMediaMaps(res);
		// Replaces App.mediaMaps with every row of the media_map table.
		App.mediaMaps = new MediaMaps(mediaMaps);
		}

	private static List<MediaMap> loadMediaMaps(ResultSet res)
		throws SQLException
		{
		List<MediaMap> mediaMaps = new ArrayList<>();
		while (res.next())
			{
			MediaMap mediaMap = new MediaMap();
			mediaMap.setId(res.getInt("id"));
			mediaMap.setCategoryId(res.getInt("category_id"));
			mediaMap.setPersonId(res.getInt("person_id"));
			mediaMap.setPosition(res.getInt("position"));
			mediaMaps.add(mediaMap);
			}
		return mediaMaps;
		}

	public static void updateMediaMap(MediaMap mediaMap)
		throws SQLException
		{
		// Every column except id can change, including the person and category.
		prepStmtUpdateMediaMap.setInt(1, mediaMap.getCategoryId());
		prepStmtUpdateMediaMap.setInt(2, mediaMap.getPersonId());
		prepStmtUpdateMediaMap.setInt(3, mediaMap.getPosition());
		prepStmtUpdateMediaMap.setInt(4, mediaMap.getId());
		prepStmtUpdateMediaMap.executeUpdate();
		}

	private static void insertMediaMap(PreparedStatement stmt, MediaMap mediaMap)
		throws SQLException
		{
		stmt.setInt(1, mediaMap.getId());
		stmt.setInt(2, mediaMap.getCategoryId());
		stmt.setInt(3, mediaMap.getPersonId());
		stmt.setInt(4, mediaMap.getPosition());
		stmt.executeUpdate();
		}

	public static void insertMediaMap(MediaMap mediaMap)
		throws SQLException
		{
		insertMediaMap(prepStmtInsertMediaMap, mediaMap);
		}

	public static void deleteMediaMap(int id)
		throws SQLException
		{
		prepStmtDeleteMediaMap.setInt(1, id);
		prepStmtDeleteMediaMap.executeUpdate();
		}

	public static void loadFavorites()
		throws SQLException
		{
		ResultSet res = prepStmtSelectFavorites.executeQuery();
		List<Favorite> favs = loadFavorites(res);
		// Replaces App.favorites with every row of the favorite table.
		App.favorites = new Favorites(favs);
		}

	private static List<Favorite> loadFavorites(ResultSet res)
		throws SQLException
		{
		List<Favorite> favs = new ArrayList<>();
		while (res.next())
			{
			Favorite fav = new Favorite();
			fav.setId(res.getInt("id"));
			fav.setPosition(res.getInt("position"));
			favs.add(fav);
			}
		return favs;
		}

	public static void updateFavorite(Favorite fav)
		throws SQLException
		{
		// Only the position changes; the id is the favorite's key.
		prepStmtUpdateFavorite.setInt(1, fav.getPosition());
		prepStmtUpdateFavorite.setInt(2, fav.getId());
		prepStmtUpdateFavorite.executeUpdate();
		}

	private static void insertFavorite(PreparedStatement stmt, Favorite fav)
		throws SQLException
		{
		stmt.setInt(1, fav.getId());
		stmt.setInt(2, fav.getPosition());
		stmt.executeUpdate();
		}

	public static void insertFavorite(Favorite fav)
		throws SQLException
		{
		insertFavorite(prepStmtInsertFavorite, fav);
		}

	public static void deleteFavorite(int id)
		throws SQLException
		{
		// Also called by deletePerson with a person id.
		prepStmtDeleteFavorite.setInt(1, id);
		prepStmtDeleteFavorite.executeUpdate();
		}

	/** Importiert aus einer Dateidatenbank bzw. einem URL/Pfad eines Quelldatenbanken-Eintrags */
	public static void importDatabase(String fileName)
	    throws SQLException, IOException
		{
		// The string is matched against recent databases first, so stored settings for that source
		// apply.
		importDatabase(resolveFromLastDatabases(fileName));
		}

	/** Importiert aus einer Quelldatenbankkonfiguration (Datei oder serverbasiert) in die aktuell geöffnete Datenbank */
	public static void importDatabase(ConfigDatabase sourceDb)
		throws SQLException, IOException
		{
		// Needs a source path; the target is the open database, whose connection and App models
		// must be loaded because every offset is read from them.
		if (sourceDb == null || sourceDb.getPath() == null || sourceDb.getPath().isBlank())
			throw new SQLException("Import source database is empty");

		Path tempMigrated = null;
		ConfigDatabase effectiveSource = sourceDb.copy();
		// Only Access files are checked for an old schema; if migration is needed, the file is
		// converted into a temporary .accdb and the import reads that copy instead of the given
		// path.
		if (effectiveSource.isFileDatabase() && effectiveSource.getEffectiveType() == DatabaseType.Access)
			{
			File importFile = new File(effectiveSource.getPath());
			if (DatabaseSchema.needsMigration(importFile))
				{
				tempMigrated = Files.createTempFile("stammbaum-import-", ".accdb");
				DatabaseSchema.migrateToFile(importFile, tempMigrated.toFile());
				effectiveSource.setPath(tempMigrated.toString());
				}
			}
		// The source is opened without creating missing server databases; its connection closes
		// when this block ends.
		try (Connection importConn = openJdbcConnection(effectiveSource, false))
			{
			// SQLite and server sources get DatabaseSchema.ensureSqlSchema on their connection
			// before reading; Access sources went through the migration check above.
			if (!effectiveSource.isFileDatabase()
					|| effectiveSource.getEffectiveType() == DatabaseType.SQLite)
				DatabaseSchema.ensureSqlSchema(importConn, effectiveSource.getEffectiveType());

		// The target file is copied to .tmp before any row is written, so a file database keeps a
		// snapshot of its state before the import.
		backupLocalFileIfApplicable();

		// All target writes share one transaction, with the previous auto-commit setting restored
		// in finally; runInTransaction calls made during the import see auto-commit off and join
		// it.
		boolean prevAutoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try (Statement stmt = importConn.createStatement())
			{
			// Every imported id gets the target's current last id added, e.g. target last person
			// 120 and source person 5 with father 3 becomes person 125 with father 123; a parent
			// id of 0 stays 0.
			int personOffset = App.persons.getLastId();
			List<Person> persons;
			try (ResultSet res = stmt.executeQuery("select * from person where id > 0 order by id"))
				{
				persons = loadPersons(res);
				}
			// Read before any medium is inserted, so RichNotesCodec can shift links to media
			// inside person notes together with links to persons.
			int mediaOffset = App.media.getLastId();
			for (Person p : persons)
				{
				p.setId(p.getId() + personOffset);
				if (p.getFatherId() > 0)
					p.setFatherId(p.getFatherId() + personOffset);
				if (p.getMotherId() > 0)
					p.setMotherId(p.getMotherId() + personOffset);
				p.setNotes(RichNotesCodec.shiftLinkIds(p.getNotes(), personOffset, mediaOffset));
				// insertPerson fires a manipulate event per person while the transaction is still
				// uncommitted.
				insertPerson(p);
				}

			// Only rows with both person ids set are read; each person id moves by personOffset
			// and the row id by the target's last compare-ignore id.
			int offset = App.compareIgnores.getLastId();
			List<CompareIgnore> compareIgnores;
			try (ResultSet res = stmt.executeQuery(
					"select * from compare_ignore where id > 0 and person1_id > 0 and person2_id > 0 order by id"))
				{
				compareIgnores = loadCompareIgnores(res);
				}
			for (CompareIgnore ci : compareIgnores)
				{
				ci.setId(ci.getId() + offset);
				ci.setPerson1Id(ci.getPerson1Id() + personOffset);
				ci.setPerson2Id(ci.getPerson2Id() + personOffset);
				insertCompareIgnore(ci);
				}

			// Media categories live in an id range above MediaCategoryTableModel.ID_OFFSET; the
			// delta is how far the target's highest category id lies above that bound, never
			// negative, e.g. target last id ID_OFFSET + 40 turns source category ID_OFFSET + 3
			// into ID_OFFSET + 43.
			int mediaCategoryDelta = Math.max(0, App.mediaCategories.getLastId() - MediaCategoryTableModel.ID_OFFSET);
			List<Category> mediaCategories;
			// The literal threshold in this query selects only categories in that range.
			try (ResultSet res = stmt.executeQuery("select * from media_category where id > 1000000000 order by id"))
				{
				mediaCategories = loadMediaCatagories(res);
				}
			for (Category c : mediaCategories)
				{
				c.setId(c.getId() + mediaCategoryDelta);
				// Parent ids at or below the offset are not categories and are kept; only category
				// parents move by the delta.
				if (c.getParentId() > MediaCategoryTableModel.ID_OFFSET)
					c.setParentId(c.getParentId() + mediaCategoryDelta);
				insertMediaCategory(c);
				}

			offset = App.mediaMaps.getLastId();
			List<MediaMap> mediaMaps;
			// Only maps with a person and a category in the category range are read; each then
			// moves by the map offset, the category delta and personOffset.
			try (ResultSet res = stmt.executeQuery(
					"select * from media_map where id > 0 and person_id > 0 and category_id > 1000000000 order by id"))
				{
				mediaMaps = loadMediaMaps(res);
				}
			for (MediaMap mm : mediaMaps)
				{
				mm.setId(mm.getId() + offset);
				mm.setCategoryId(mm.getCategoryId() + mediaCategoryDelta);
				mm.setPersonId(mm.getPersonId() + personOffset);
				insertMediaMap(mm);
				}

			offset = App.media.getLastId();
			List<Medium> media;
			try (ResultSet res = stmt.executeQuery("select * from media where id > 0 and category_id > 0 order by id"))
				{
				media = loadMedia(res);
				}
			for (Medium m : media)
				{
				m.setId(m.getId() + offset);
				// A medium's category_id is either a media category above the offset, moved by the
				// category delta, or a person id, moved by personOffset; e.g. a medium under
				// source person 5 with personOffset 120 lands under person 125.
				if (m.getCategoryId() > MediaCategoryTableModel.ID_OFFSET)
					m.setCategoryId(m.getCategoryId() + mediaCategoryDelta);
				else
					m.setCategoryId(m.getCategoryId() + personOffset);
				// insertMedium also notifies MediaPathTracker and the auto-classifier for every
				// imported medium.
				insertMedium(m);
				}

			offset = App.contacts.getLastId();
			List<Contact> contacts;
			// loadContacts already drops rows without a person, so every imported contact can be
			// moved by personOffset.
			try (ResultSet res = stmt.executeQuery("select * from contact where id > 0 order by id"))
				{
				contacts = loadContacts(res);
				}
			for (Contact c : contacts)
				{
				c.setId(c.getId() + offset);
				c.setPersonId(c.getPersonId() + personOffset);
				insertContact(c);
				}

			// Addresses, like jobs and events below, move their row id by the target's last id of
			// that table and their person id by personOffset.
			offset = App.addresses.getLastId();
			List<Address> addresses;
			try (ResultSet res = stmt.executeQuery("select * from address where id > 0 order by id"))
				{
				addresses = loadAddresses(res);
				}
			for (Address a : addresses)
				{
				a.setId(a.getId() + offset);
				a.setPersonId(a.getPersonId() + personOffset);
				insertAddress(a);
				}

			offset = App.jobs.getLastId();
			List<Job> jobs;
			try (ResultSet res = stmt.executeQuery("select * from job where id > 0 order by id"))
				{
				jobs = loadJobs(res);
				}
			for (Job j : jobs)
				{
				j.setId(j.getId() + offset);
				j.setPersonId(j.getPersonId() + personOffset);
				insertJob(j);
				}

			offset = App.events.getLastId();
			List<Event> events;
			try (ResultSet res = stmt.executeQuery("select * from event where id > 0 order by id"))
				{
				events = loadEvents(res);
				}
			for (Event e : events)
				{
				e.setId(e.getId() + offset);
				e.setPersonId(e.getPersonId() + personOffset);
				insertEvent(e);
				}

			// Both persons of a relation move by personOffset, the row id by the target's last
			// relation id.
			offset = App.relations.getLastId();
			List<Relation> relations;
			try (ResultSet res = stmt.executeQuery("select * from relation where id > 0 order by id"))
				{
				relations = loadRelations(res);
				}
			for (Relation r : relations)
				{
				r.setId(r.getId() + offset);
				r.setPerson1Id(r.getPerson1Id() + personOffset);
				r.setPerson2Id(r.getPerson2Id() + personOffset);
				insertRelation(r);
				}

			// Committed only after every table was copied; no imported row is committed before
			// this point.
			conn.commit();
			}
		catch (SQLException | RuntimeException ex)
			{
			try
				{
				conn.rollback();
				}
			catch (SQLException ignore)
				{
				// Rollback best-effort
				}
			throw ex;
			}
		finally
			{
			try
				{
				// Restores whatever auto-commit setting the connection had before the import.
				conn.setAutoCommit(prevAutoCommit);
				}
			catch (SQLException ignore)
				{
				// ignore
				}
			}
		}
		finally
			{
			// The temporary migrated copy is deleted whether the import succeeded or failed,
			// including when the source connection could not be opened.
			if (tempMigrated != null)
				Files.deleteIfExists(tempMigrated);
			}
		}

	/** Funktionale SQL-Operation für {@link #runInTransaction}. */
	@FunctionalInterface
	interface SqlRunnable
		{
		void run() throws SQLException;
		}

	}
