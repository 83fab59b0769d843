/*
 * Holds the application settings: theme, language, recently opened databases, default media
 * folders, image cache size, export and sync flags, nested general and tree settings, saved person
 * views and column layouts for the detail tables. A new instance leaves scalar settings null and
 * lists empty. setDefault fills in the basic defaults, and merge overlays another Config onto this
 * one, taking only the source's non-null scalars and non-empty lists. The recent-database list is
 * kept most-recent-first with equal entries collapsed, through prependLastDatabase for single
 * entries and setLastDatabases for whole lists. Getters return the live field lists, and merge
 * assigns the source's lists by reference, so both objects share them afterwards.
 */
package de.soldetia.code.stammbaum.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.soldetia.code.stammbaum.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Config
{
	private int version;
	private int oldVersion;
	private String name;
	private String license;
	private AppTheme theme;
	private AppLanguage language;
	private List<ConfigDatabase> lastDatabases;
	private List<String> defaultMediaFolders;
	/**
	 * Counted in megabytes, as getImageCacheSizeInBytes shows; the default of 1024 means 1 GiB.
	 */
	private Integer imageCacheSize;
	/**
	 * Boxed Booleans so that null can mean "not set", which merge uses to keep the receiver's
	 * value.
	 */
	private Boolean openFileAfterExport;
	private Boolean syncPersonTable;
	private ConfigGeneral configGeneral;
	private ConfigTree configTree;
	private List<View> personsViews;

	private List<Column> contactsViewColumns;
	private List<Column> addressesViewColumns;
	private List<Column> jobsViewColumns;
	private List<Column> eventsViewColumns;
	private List<Column> relationsViewColumns;
	private List<Column> relativesViewColumns;
	private List<Column> mediaViewColumns;

	/**
	 * Scalars start as null so a freshly loaded Config overrides only what it actually contains
	 * when passed to merge; lists start empty so merge can call size() on them.
	 */
	public Config() {
		version = 0;
		oldVersion = 0;
		name = null;
		license = null;
		theme = null;
		language = null;
		lastDatabases = new ArrayList<>();
		defaultMediaFolders = new ArrayList<>();
		imageCacheSize = null;
		openFileAfterExport = null;
		syncPersonTable = null;
		configGeneral = new ConfigGeneral();
		configTree = new ConfigTree();
		personsViews = new ArrayList<>();
		contactsViewColumns = new ArrayList<>();
		addressesViewColumns = new ArrayList<>();
		jobsViewColumns = new ArrayList<>();
		eventsViewColumns = new ArrayList<>();
		relationsViewColumns = new ArrayList<>();
		relativesViewColumns = new ArrayList<>();
		mediaViewColumns = new ArrayList<>();
	}

	/**
	 * Leaves lastDatabases, personsViews and the column lists untouched, and replaces any media
	 * folders with a single entry for the user's home directory.
	 */
	public void setDefault() {
		this.theme = AppTheme.Light;
		this.language = AppLanguage.German;
		this.defaultMediaFolders.clear();
		this.defaultMediaFolders.add(System.getProperty("user.home"));
		this.imageCacheSize = 1024;
		this.openFileAfterExport = false;
		this.syncPersonTable = true;
		configGeneral.setDefault();
		configTree.setDefault();
	}

	public void merge(Config source) {
		if (source.name != null) {
			name = source.name;
		}
		if (source.license != null) {
			license = source.license;
		}
		if (source.theme != null) {
			theme = source.theme;
		}
		if (source.language != null) {
			language = source.language;
		}
		if (source.lastDatabases != null) {
			ConfigDatabase db;
			// Walks the source from last to first, because each prepend inserts at index 0; source
			// [A, B] becomes B prepended, then A, so the result starts [A, B] followed by the
			// existing entries minus duplicates.
			for (int i = source.lastDatabases.size() - 1; i >= 0; i--) {
				db = source.lastDatabases.get(i);
				if (db != null) {
					prependLastDatabase(db);
				}
			}
		}
		// An empty source list keeps the current folders; a non-empty one is adopted by reference,
		// not copied.
		if (source.defaultMediaFolders != null && source.defaultMediaFolders.size() > 0) {
			defaultMediaFolders = source.defaultMediaFolders;
		}
		if (source.imageCacheSize != null) {
			imageCacheSize = source.imageCacheSize;
		}
		if (source.openFileAfterExport != null) {
			openFileAfterExport = source.openFileAfterExport;
		}
		if (source.syncPersonTable != null) {
			syncPersonTable = source.syncPersonTable;
		}
		if (source.configGeneral != null) {
			configGeneral.merge(source.configGeneral);
		}
		if (source.configTree != null) {
			configTree.merge(source.configTree);
		}
		// Replaces views by name: a receiver view with the same name is removed and the source
		// view appended, so merged views end up after the retained ones.
		for (View sourceView : source.personsViews) {
			removePersonsView(sourceView.getName());
			personsViews.add(sourceView);
		}
		// For each column layout, an empty source list keeps the current columns, while a
		// non-empty one replaces them by reference.
		if (source.contactsViewColumns.size() > 0) {
			contactsViewColumns = source.contactsViewColumns;
		}
		if (source.addressesViewColumns.size() > 0) {
			addressesViewColumns = source.addressesViewColumns;
		}
		if (source.jobsViewColumns.size() > 0) {
			jobsViewColumns = source.jobsViewColumns;
		}
		if (source.eventsViewColumns.size() > 0) {
			eventsViewColumns = source.eventsViewColumns;
		}
		if (source.getRelationsViewColumns().size() > 0) {
			relationsViewColumns = source.getRelationsViewColumns();
		}
		if (source.relativesViewColumns.size() > 0) {
			relativesViewColumns = source.relativesViewColumns;
		}
		if (source.mediaViewColumns.size() > 0) {
			mediaViewColumns = source.mediaViewColumns;
		}
	}

	public int getVersion() {
		return version;
	}

	/**
	 * First call while version is 0: setVersion(5) gives oldVersion 5 and version 5. A later
	 * setVersion(6) gives oldVersion 5 and version 6, so the two differ only after the version
	 * changes.
	 */
	public void setVersion(int version) {
		if (this.version != 0) {
			this.oldVersion = this.version;
		}
		else {
			this.oldVersion = version;
		}
		this.version = version;
	}

	@JsonIgnore
	public int getOldVersion() {
		return oldVersion;
	}

	public String getName() {
		return name;
	}

	/**
	 * Stores the result of StringUtil.normalizeString, not the raw argument.
	 */
	public void setName(String name) {
		name = StringUtil.normalizeString(name);
		this.name = name;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		license = StringUtil.normalizeString(license);
		this.license = license;
	}

	public AppTheme getTheme() {
		return theme;
	}

	public void setTheme(AppTheme theme) {
		this.theme = theme;
	}

	public AppLanguage getLanguage() {
		return language;
	}

	public void setLanguage(AppLanguage language) {
		this.language = language;
	}

	@JsonIgnore
	public String getLastDatabase() {
		// Path of the most recent entry, or null when the list is empty.
		return lastDatabases.size() > 0 ? lastDatabases.get(0).getPath() : null;
	}

	/**
	 * Returns the first (most recent) database config entry with full metadata, or null.
	 */
	@JsonIgnore
	public ConfigDatabase getLastDatabaseConfig() {
		return lastDatabases.isEmpty() ? null : lastDatabases.get(0);
	}

	/**
	 * Merges data from existing equal entries (preserving credentials),
	 * removes those duplicates, and inserts the entry at the front.
	 */
	private void prependLastDatabase(ConfigDatabase source) {
		if (source == null) {
			return;
		}
		// An entry whose path normalizes to null is dropped without changing the list.
		String normalizedPath = ConfigDatabase.normalizePath(source.getPath());
		if (normalizedPath == null) {
			return;
		}
		// Works on a copy so the caller's object is not mutated and the list never holds it.
		ConfigDatabase entry = source.copy();
		entry.setPath(normalizedPath);
		int dbVersion = entry.getVersion();
		// Removes every existing entry equal to the new one, not just the first, and keeps the
		// highest version seen; existing version 7 against incoming 3 stores 7.
		Iterator<ConfigDatabase> it = lastDatabases.iterator();
		while (it.hasNext()) {
			ConfigDatabase existing = it.next();
			if (entry.equals(existing)) {
				dbVersion = Math.max(dbVersion, existing.getVersion());
				// Connection fields are taken from a removed duplicate only when the incoming
				// entry lacks them, so stored credentials and server details survive a re-open
				// that carries only the path.
				if (entry.getPassword() == null && existing.getPassword() != null) {
					entry.setPassword(existing.getPassword());
				}
				if (entry.getUser() == null && existing.getUser() != null) {
					entry.setUser(existing.getUser());
				}
				if (entry.getHost() == null && existing.getHost() != null) {
					entry.setHost(existing.getHost());
				}
				if (entry.getPort() == null && existing.getPort() != null) {
					entry.setPort(existing.getPort());
				}
				if (entry.getDatabase() == null && existing.getDatabase() != null) {
					entry.setDatabase(existing.getDatabase());
				}
				if (entry.getType() == null && existing.getType() != null) {
					entry.setType(existing.getType());
				}
				if (entry.getMediaFolders() == null && existing.getMediaFolders() != null) {
					entry.setMediaFolders(new ArrayList<>(existing.getMediaFolders()));
				}
				it.remove();
			}
		}
		entry.setVersion(dbVersion);
		// The merged entry always goes to index 0, making it the most recent.
		lastDatabases.add(0, entry);
	}

	private void prependLastDatabase(String path, int dbVersion) {
		// When normalization yields null, nothing is added.
		String normalizedPath = ConfigDatabase.normalizePath(path);
		if (normalizedPath == null) {
			return;
		}
		prependLastDatabase(new ConfigDatabase(normalizedPath, dbVersion));
	}

	@JsonIgnore
	public void setLastDatabase(String lastDatabase) {
		// A bare path is tagged with the config's current version.
		prependLastDatabase(lastDatabase, this.version);
	}

	@JsonIgnore
	public void setLastDatabase(ConfigDatabase database) {
		if (database == null) {
			return;
		}
		// Copied so the caller's object keeps its version; a database at version 2 in a config at
		// version 4 is stored as version 4.
		ConfigDatabase copy = database.copy();
		copy.setVersion(Math.max(copy.getVersion(), this.version));
		prependLastDatabase(copy);
	}

	public List<ConfigDatabase> getLastDatabases() {
		return lastDatabases;
	}

	/**
	 * Filters out file databases missing from an existing folder, deduplicates
	 * (keeping the first entry, raised to the highest version and filled with
	 * media folders from a duplicate if it has none), and preserves insertion order.
	 */
	public void setLastDatabases(List<ConfigDatabase> lastDatabases) {
		// Builds a fresh list, so null input results in an empty list rather than a null field.
		List<ConfigDatabase> cleaned = new ArrayList<>();
		if (lastDatabases != null) {
			for (ConfigDatabase cd : lastDatabases) {
				if (cd == null) {
					continue;
				}
				String normalizedPath = ConfigDatabase.normalizePath(cd.getPath());
				if (normalizedPath == null) {
					continue;
				}
				// Writes the normalized path back into the caller's element, which may then be
				// kept in the list.
				cd.setPath(normalizedPath);
				if (cd.isFileDatabase()) {
					File file = new File(cd.getPath());
					File dir = file.getParentFile();
					// A file entry is dropped only when its folder exists but the file does not;
					// if the folder itself is missing, the entry is kept.
					if (dir != null && dir.exists() && !file.exists()) {
						continue;
					}
				}
				// indexOf uses ConfigDatabase.equals, so a later duplicate is folded into the
				// first occurrence rather than added.
				int existingIndex = cleaned.indexOf(cd);
				if (existingIndex >= 0) {
					ConfigDatabase existing = cleaned.get(existingIndex);
					// The kept entry rises to the higher version: first at 3, duplicate at 5,
					// gives 5.
					if (cd.getVersion() > existing.getVersion()) {
						existing.setVersion(cd.getVersion());
					}
					if ((existing.getMediaFolders() == null || existing.getMediaFolders().isEmpty()) &&
					    cd.getMediaFolders() != null && !cd.getMediaFolders().isEmpty()) {
						existing.setMediaFolders(new ArrayList<>(cd.getMediaFolders()));
					}
					continue;
				}
				cleaned.add(cd);
			}
		}
		this.lastDatabases = cleaned;
	}

	@JsonIgnore
	public String getDefaultMediaFolder() {
		// Requires at least one folder; on an empty list get(0) throws IndexOutOfBoundsException.
		return defaultMediaFolders.get(0);
	}

	@JsonIgnore
	public void setDefaultMediaFolder(String defaultMediaFolder) {
		defaultMediaFolder = StringUtil.normalizeString(defaultMediaFolder);
		// Replaces only the first folder and, like the getter, needs a non-empty list.
		defaultMediaFolders.set(0, defaultMediaFolder);
	}

	public List<String> getDefaultMediaFolders() {
		return defaultMediaFolders;
	}

	public void setDefaultMediaFolders(List<String> defaultMediaFolders) {
		if (defaultMediaFolders != null) {
			// Null is ignored; a non-null list is stored by reference.
			this.defaultMediaFolders = defaultMediaFolders;
		}
	}

	@JsonIgnore
	public long getImageCacheSizeInBytes() {
		// Long arithmetic keeps large values from overflowing: 1024 becomes 1,073,741,824 bytes.
		// Unboxing throws NullPointerException while imageCacheSize is still null, before
		// setDefault or merge has set it.
		return imageCacheSize.longValue() * 1024L * 1024L;
	}

	public Integer getImageCacheSize() {
		return imageCacheSize;
	}

	public void setImageCacheSize(Integer imageCacheSize) {
		this.imageCacheSize = imageCacheSize;
	}

	public Boolean getOpenFileAfterExport() {
		return openFileAfterExport;
	}

	public void setOpenFileAfterExport(Boolean openFileAfterExport) {
		this.openFileAfterExport = openFileAfterExport;
	}

	public Boolean getSyncPersonTable() {
		return syncPersonTable;
	}

	public void setSyncPersonTable(Boolean syncPersonTable) {
		this.syncPersonTable = syncPersonTable;
	}

	public ConfigGeneral getGeneral() {
		return configGeneral;
	}

	public void setGeneral(ConfigGeneral configGeneral) {
		// Null is ignored so the nested settings are never null; merge relies on this when it
		// calls configGeneral.merge.
		if (configGeneral != null) {
			this.configGeneral = configGeneral;
		}
	}

	public ConfigTree getTree() {
		return configTree;
	}

	public void setTree(ConfigTree configTree) {
		// Same rule as setGeneral: a null tree config keeps the current one.
		if (configTree != null) {
			this.configTree = configTree;
		}
	}

	public List<View> getPersonsViews() {
		return personsViews;
	}

	public void setPersonsViews(List<View> personsViews) {
		// Null becomes an empty list, since merge iterates source.personsViews without a null
		// check.
		if (personsViews == null) {
			this.personsViews = new ArrayList<>();
		}
		else {
			this.personsViews = personsViews;
		}
	}

	public void removePersonsView(String name) {
		// Removes only the first view whose name equals the argument; a null name matches nothing.
		Iterator<View> it = personsViews.iterator();
		while (it.hasNext()) {
			View view = it.next();
			if (view.getName().equals(name)) {
				it.remove();
				break;
			}
		}
	}

	public List<Column> getContactsViewColumns() {
		return contactsViewColumns;
	}

	/**
	 * Null becomes an empty list; merge calls size() on each source column list and would fail on
	 * null.
	 */
	public void setContactsViewColumns(List<Column> contactsViewColumns) {
		if (contactsViewColumns == null) {
			this.contactsViewColumns = new ArrayList<>();
		}
		else {
			this.contactsViewColumns = contactsViewColumns;
		}
	}

	public List<Column> getAddressesViewColumns() {
		return addressesViewColumns;
	}

	public void setAddressesViewColumns(List<Column> addressesViewColumns) {
		if (addressesViewColumns == null) {
			this.addressesViewColumns = new ArrayList<>();
		}
		else {
			this.addressesViewColumns = addressesViewColumns;
		}
	}

	public List<Column> getJobsViewColumns() {
		return jobsViewColumns;
	}

	public void setJobsViewColumns(List<Column> jobsViewColumns) {
		if (jobsViewColumns == null) {
			this.jobsViewColumns = new ArrayList<>();
		}
		else {
			this.jobsViewColumns = jobsViewColumns;
		}
	}

	public List<Column> getEventsViewColumns() {
		return eventsViewColumns;
	}

	public void setEventsViewColumns(List<Column> eventsViewColumns) {
		if (eventsViewColumns == null) {
			this.eventsViewColumns = new ArrayList<>();
		}
		else {
			this.eventsViewColumns = eventsViewColumns;
		}
	}

	public List<Column> getRelationsViewColumns() {
		return relationsViewColumns;
	}

	public void setRelationsViewColumns(List<Column> relationsViewColumns) {
		if (relationsViewColumns == null) {
			this.relationsViewColumns = new ArrayList<>();
		}
		else {
			this.relationsViewColumns = relationsViewColumns;
		}
	}

	public List<Column> getRelativesViewColumns() {
		return relativesViewColumns;
	}

	public void setRelativesViewColumns(List<Column> relativesViewColumns) {
		if (relativesViewColumns == null) {
			this.relativesViewColumns = new ArrayList<>();
		}
		else {
			this.relativesViewColumns = relativesViewColumns;
		}
	}

	public List<Column> getMediaViewColumns() {
		return mediaViewColumns;
	}

	/**
	 * Follows the same null-to-empty rule as the other column setters.
	 */
	public void setMediaViewColumns(List<Column> mediaViewColumns) {
		if (mediaViewColumns == null) {
			this.mediaViewColumns = new ArrayList<>();
		}
		else {
			this.mediaViewColumns = mediaViewColumns;
		}
	}
}
