package de.soldetia.code.stammbaum.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import de.soldetia.code.stammbaum.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Represents one entry in the list of last opened databases.
 * For file-based databases, {@code path} holds a filesystem path.
 * For server databases, {@code path} holds the JDBC URL, while
 * {@code host}, {@code port}, {@code database}, {@code user}, and
 * {@code password} store the individual connection components.
 * <p>
 * Credentials are opt-out: {@code password} is persisted by default. Set
 * {@code savePassword} to {@code false} to omit the password from the
 * stored configuration.
 * The password value is stored Base64-encoded (prefix {@code b64:}) so it is
 * not trivially readable, but this is <em>not</em> strong encryption.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigDatabase
{
	/**
	 * Marks an encoded stored password. A stored value without it is read as plain text.
	 */
	private static final String PASSWORD_B64_PREFIX = "b64:";

	/** File path for file-based databases; JDBC URL for server databases. */
	private String path;
	private int version;

	/** Database type, or null when it is auto-detected from the path. */
	private DatabaseType type;

	// ---- Server connection parameters ----
	/** Hostname; null for file-based entries. */
	private String host;
	/** Port; null for file-based entries. */
	private Integer port;
	/** Database name; null for file-based entries. */
	private String database;

	// ---- Credentials ----
	private String user;
	private String password;
	/** Whether the password should be persisted (default: true). */
	private boolean savePassword = true;

	/**
	 * List of folders to search for media files.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private List<String> mediaFolders;

	public ConfigDatabase() {
		this(null, 0);
	}

	public ConfigDatabase(String path) {
		this(path, 0);
	}

	/**
	 * The type is derived only from a JDBC URL. A file path leaves it null for getEffectiveType to
	 * resolve.
	 */
	public ConfigDatabase(String path, int version) {
		this.path = normalizePath(path);
		this.version = version;
		if (DatabaseType.isJdbcUrl(this.path)) {
			this.type = DatabaseType.fromJdbcUrl(this.path);
		}
	}

	/**
	 * Factory for server connections. Uses the custom JDBC URL if it is valid,
	 * otherwise builds the URL from host, port and database.
	 */
	public static ConfigDatabase forServer(
		DatabaseType type,
		String host,
		Integer port,
		String database,
		String user,
		String password,
		String customJdbcUrl
	) {
		if (type == null || type.isFileBased()) {
			throw new IllegalArgumentException("Server database type required");
		}
		ConfigDatabase cd = new ConfigDatabase();
		cd.setType(type);
		cd.setHost(host);
		// A missing, zero or negative port falls back to the type's default port.
		cd.setPort(port != null && port.intValue() > 0 ? port.intValue() : type.getDefaultPort());
		cd.setDatabase(database);
		cd.setUser(user);
		cd.setPassword(password);
		String normalizedCustom = StringUtil.normalizeString(customJdbcUrl);
		// A custom URL is used only if it is recognized as a JDBC URL; otherwise the URL is built
		// from the parts. setPath keeps the type set above.
		if (normalizedCustom != null && DatabaseType.isJdbcUrl(normalizedCustom)) {
			cd.setPath(normalizedCustom);
		}
		else {
			cd.setPath(type.buildJdbcUrl(cd.getHost(), cd.getPort(), cd.getDatabase()));
		}
		return cd;
	}

	/**
	 * mediaFolders gets a new list, so edits to the copy's folders don't reach this entry. All
	 * other fields are assigned as they are.
	 */
	public ConfigDatabase copy() {
		ConfigDatabase copy = new ConfigDatabase();
		copy.path = this.path;
		copy.version = this.version;
		copy.type = this.type;
		copy.host = this.host;
		copy.port = this.port;
		copy.database = this.database;
		copy.user = this.user;
		copy.password = this.password;
		copy.savePassword = this.savePassword;
		copy.mediaFolders = this.mediaFolders != null
			? new ArrayList<>(this.mediaFolders)
			: null;
		return copy;
	}

	/**
	 * Normalizes a path string to an absolute, normalized filesystem path.
	 * JDBC URLs are returned trimmed.
	 *
	 * @param path the path to normalize, or null
	 * @return the normalized path, or null if the input is blank
	 */
	public static String normalizePath(String path) {
		path = StringUtil.normalizeString(path);
		if (path == null) {
			return null;
		}
		if (DatabaseType.isJdbcUrl(path)) {
			return path.trim();
		}
		try {
			// Relative paths resolve against the working directory and ".." segments are removed.
			// So "a/../b.db" becomes the absolute path of "b.db" there.
			return Paths.get(path).toAbsolutePath().normalize().toString();
		}
		catch (InvalidPathException ex) {
			// An invalid path is kept as given, and equality then compares plain strings.
			return path;
		}
	}

	private static Path toNormalizedPath(String path) {
		path = StringUtil.normalizeString(path);
		// Returns null for JDBC URLs and invalid paths, so equals and hashCode fall back to the
		// raw string.
		if (path == null || DatabaseType.isJdbcUrl(path)) {
			return null;
		}
		try {
			return Paths.get(path).toAbsolutePath().normalize();
		}
		catch (InvalidPathException ex) {
			return null;
		}
	}

	public String getPath() {
		// A server entry without a stored URL rebuilds it from host, port and database on every
		// call.
		if ((path == null) && (type != null) && !type.isFileBased()) {
			// Reconstruct from the stored connection components
			return type.buildJdbcUrl(host, port, database);
		}
		return path;
	}

	public void setPath(String path) {
		this.path = normalizePath(path);
		// Fills the type only when none is set, so an explicit type is never overwritten by the
		// URL.
		if ((type == null) && DatabaseType.isJdbcUrl(this.path)) {
			this.type = DatabaseType.fromJdbcUrl(this.path);
		}
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public DatabaseType getType() {
		return type;
	}

	public void setType(DatabaseType type) {
		this.type = type;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = StringUtil.normalizeString(host);
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		// Zero or negative is stored as null.
		this.port = (port != null && port.intValue() > 0) ? port : null;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = StringUtil.normalizeString(database);
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = StringUtil.normalizeString(user);
	}

	/**
	 * Returns the list of media folders for this database.
	 */
	public List<String> getMediaFolders() {
		return mediaFolders;
	}

	public void setMediaFolders(List<String> mediaFolders) {
		if (mediaFolders == null) {
			this.mediaFolders = null;
			return;
		}
		// Stores a new list without blank entries. The caller's list is not kept.
		List<String> cleaned = new ArrayList<>();
		for (String folder : mediaFolders) {
			String norm = StringUtil.normalizeString(folder);
			if (norm != null) {
				cleaned.add(norm);
			}
		}
		this.mediaFolders = cleaned;
	}

	/**
	 * @return The first media folder path. If no folders are defined,
	 *         returns an empty string.
	 */
	@JsonIgnore
	public String getMediaFolder() {
		if ((mediaFolders != null) && (! mediaFolders.isEmpty())) {
			return mediaFolders.get(0);
		}
		return "";
	}

	@JsonIgnore
	public void setMediaFolder(String mediaFolder) {
		String norm = StringUtil.normalizeString(mediaFolder);
		// A blank folder clears all folders to an empty list, not null.
		if (norm == null) {
			this.mediaFolders = new ArrayList<>();
			return;
		}
		if (this.mediaFolders == null) {
			this.mediaFolders = new ArrayList<>();
		}
		if (this.mediaFolders.isEmpty()) {
			this.mediaFolders.add(norm);
		}
		else {
			// Only the first folder is replaced; the others stay.
			this.mediaFolders.set(0, norm);
		}
	}

	/**
	 * Returns the runtime password (loaded from config or set by the UI).
	 * Null when no password is set.
	 */
	@JsonIgnore
	public String getPassword() {
		return password;
	}

	@JsonIgnore
	public void setPassword(String password) {
		// An empty string is stored as null, so "no password" has a single form.
		this.password = (password != null && !password.isEmpty())
				? password
				: null;
	}

	/**
	 * Whether the current password may be persisted.
	 * Defaults to {@code true}.
	 */
	@JsonIgnore
	public boolean isSavePassword() {
		return savePassword;
	}

	@JsonIgnore
	public void setSavePassword(boolean savePassword) {
		this.savePassword = savePassword;
	}

	/**
	 * Jackson serialization hook: persists the password Base64-encoded under the
	 * JSON key {@code password}, or omits it when saving is disabled or no
	 * password is set.
	 */
	@JsonGetter("password")
	String getEncodedPasswordForJson() {
		// Returning null leaves the key out, because of the class-level NON_NULL rule.
		if (!savePassword || password == null || password.isEmpty()) {
			return null;
		}
		return PASSWORD_B64_PREFIX +
			Base64.getEncoder().encodeToString(
				password.getBytes(StandardCharsets.UTF_8)
			);
	}

	/**
	 * Jackson deserialization hook: reads the password from the JSON key
	 * {@code password}, accepting both Base64-prefixed values and plain text.
	 */
	@JsonSetter("password")
	void setEncodedPasswordFromJson(String stored) {
		if (stored == null || stored.isEmpty()) {
			this.password = null;
			return;
		}
		// A plain-text password that starts with the prefix and is valid Base64 is read as
		// encoded.
		if (stored.startsWith(PASSWORD_B64_PREFIX)) {
			try {
				byte[] decoded = Base64.getDecoder().decode(
					stored.substring(PASSWORD_B64_PREFIX.length())
				);
				this.password = new String(decoded, StandardCharsets.UTF_8);
				return;
			}
			catch (IllegalArgumentException ignored) {
				// fall through: treat as plain-text password
			}
		}
		// Plain-text password
		this.password = stored;
	}

	/**
	 * Returns the effective {@link DatabaseType}: the explicitly stored {@code type}
	 * if present, otherwise auto-detected from the JDBC URL in {@code path}.
	 */
	@JsonIgnore
	public DatabaseType getEffectiveType() {
		if (type != null) {
			return type;
		}
		return DatabaseType.fromJdbcUrl(path);
	}

	/**
	 * Whether this entry refers to a plain file-based database.
	 * Returns {@code false} both for server databases and for JDBC-URL paths.
	 */
	@JsonIgnore
	public boolean isFileDatabase() {
		// A file-based type whose path is a JDBC URL counts as non-file, so it is compared by URL.
		return getEffectiveType().isFileBased() && !DatabaseType.isJdbcUrl(getPath());
	}

	/**
	 * Builds the effective JDBC URL regardless of whether the entry is
	 * file-based or server-based.
	 */
	@JsonIgnore
	public String getEffectiveJdbcUrl() {
		String currentPath = getPath();
		// A path that already is a JDBC URL is used as it is, before anything is built.
		if (DatabaseType.isJdbcUrl(currentPath)) {
			return currentPath;
		}
		DatabaseType effType = getEffectiveType();
		if (effType.isFileBased()) {
			// For file types the path is passed in the database argument.
			return effType.buildJdbcUrl(null, null, currentPath != null ? currentPath : "");
		}
		return effType.buildJdbcUrl(host, port, database);
	}

	/**
	 * Returns a human-readable display name for this entry.
	 * For file-based databases returns the path; for server databases returns
	 * {@code TYPE: [user@]host:port/database}.
	 */
	@JsonIgnore
	public String getDisplayName() {
		if (isFileDatabase()) {
			return getPath();
		}
		DatabaseType effType = getEffectiveType();
		// The password never appears in the display name.
		if (host != null && database != null) {
			int effPort = port != null && port.intValue() > 0
					? port.intValue()
					: effType.getDefaultPort();
			String prefix = effType.name() + ": ";
			String userPart = (user != null && !user.isBlank())
					? user + "@"
					: "";
			return prefix + userPart + host + ":" + effPort + "/" + database;
		}
		// Fallback: strip query parameters from the JDBC URL
		String url = getEffectiveJdbcUrl();
		// Query parameters are left out of the shown text.
		int qIdx = url.indexOf('?');
		String sanitized = qIdx >= 0 ? url.substring(0, qIdx) : url;
		if (user != null && !user.isBlank()) {
			return effType.name() + ": " + user + " (" + sanitized + ")";
		}
		return sanitized;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ConfigDatabase)) {
			return false;
		}
		ConfigDatabase other = (ConfigDatabase) obj;
		if (this.isFileDatabase() && other.isFileDatabase()) {
			Path p1 = toNormalizedPath(this.path);
			Path p2 = toNormalizedPath(other.path);
			if (p1 != null && p2 != null) {
				return p1.equals(p2);
			}
			return Objects.equals(this.path, other.path);
		}
		if (this.isFileDatabase() != other.isFileDatabase()) {
			return false;
		}
		if (this.getEffectiveType() != other.getEffectiveType()) {
			return false;
		}
		if (!Objects.equals(
			canonicalUrlKey(this.getEffectiveJdbcUrl()),
			canonicalUrlKey(other.getEffectiveJdbcUrl())
		)) {
			return false;
		}
		return Objects.equals(normalizeUserKey(this.user), normalizeUserKey(other.user));
	}

	@Override
	public int hashCode() {
		// Must use the same keys as equals. File entries hash only the normalized path.
		if (isFileDatabase()) {
			Path normalized = toNormalizedPath(path);
			return normalized != null ? normalized.hashCode() : Objects.hashCode(path);
		}
		return Objects.hash(
			getEffectiveType(),
			canonicalUrlKey(getEffectiveJdbcUrl()),
			normalizeUserKey(user)
		);
	}

	private static String canonicalUrlKey(String url) {
		if (url == null) {
			return null;
		}
		int q = url.indexOf('?');
		String base = q >= 0 ? url.substring(0, q) : url;
		// The whole base is lowercased, including the database name.
		return base.trim().toLowerCase(Locale.ROOT);
	}

	private static String normalizeUserKey(String u) {
		String norm = StringUtil.normalizeString(u);
		// Null and blank users both map to "", so they count as the same user.
		return norm != null ? norm.toLowerCase(Locale.ROOT) : "";
	}
}
