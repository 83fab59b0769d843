package de.soldetia.code.stammbaum.persist;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.DatabaseType;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.time.Duration;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Lazy download + register JDBC drivers for the non-embedded SQL backends
 * (MySQL / PostgreSQL / Oracle). The jars are stored in the drivers directory
 * below the application data directory when a driver class is not already on
 * the classpath.
 */
public final class JdbcDriverLoader {

	private JdbcDriverLoader() {}

	/** Per-driver download metadata: filename, URL and SHA-256 hex digest. */
	public record RemoteDriverSpec(String fileName, String downloadUrl, String sha256) {}

	/** Download specs with the expected SHA-256 digest of each jar. */
	private static final Map<DatabaseType, RemoteDriverSpec> SPECS = Map.of(
			DatabaseType.MySQL, new RemoteDriverSpec(
					"mysql-connector-j-8.4.0.jar",
					"https://repo1.maven.org/maven2/com/mysql/mysql-connector-j/8.4.0/mysql-connector-j-8.4.0.jar",
					"d77962877d010777cff997015da90ee689f0f4bb76848340e1488f2b83332af5"),
			DatabaseType.PostgreSQL, new RemoteDriverSpec(
					"postgresql-42.7.4.jar",
					"https://repo1.maven.org/maven2/org/postgresql/postgresql/42.7.4/postgresql-42.7.4.jar",
					"188976721ead8e8627eb6d8389d500dccc0c9bebd885268a3047180274a6031e"),
			DatabaseType.Oracle, new RemoteDriverSpec(
					"ojdbc11-23.5.0.24.07.jar",
					"https://repo1.maven.org/maven2/com/oracle/database/jdbc/ojdbc11/23.5.0.24.07/ojdbc11-23.5.0.24.07.jar",
					"2cc69b821da842c5f5be8877444631cf9fa89561f1f6f5ad7bf1293eb669fc27")
			);

	/** Driver shims registered by this loader, per database type. */
	private static final Map<DatabaseType, Driver> REGISTERED = new EnumMap<>(DatabaseType.class);

	/** Test-only override for the drivers directory. When non-null,
	 *  {@link #resolveDriversDir()} returns this path instead of the
	 *  drivers directory below the application data directory. Default: unset. */
	private static volatile Path driversDirOverride;

	public static void setDriversDirOverrideForTest(Path override) {
		driversDirOverride = override;
	}

	public static Path resolveDriversDir() {
		Path override = driversDirOverride;
		if (override != null) {
			return override;
		}
		return Path.of(App.APP_DATA_DIR, "drivers");
	}

	public static RemoteDriverSpec getSpec(DatabaseType type) {
		return type != null ? SPECS.get(type) : null;
	}

	/**
	 * Make sure the JDBC driver class for {@code type} is available. No-op for
	 * types without a driver class name and for types whose driver is already
	 * on the classpath. Otherwise downloads (if needed), loads the jar in an
	 * isolated URLClassLoader, and registers the driver wrapped in a
	 * {@link DriverShim}.
	 */
	public static synchronized void ensureDriverAvailable(DatabaseType type) throws SQLException {
		if (type == null || type.getDriverClassName() == null) {
			return;
		}
		try {
			Class.forName(type.getDriverClassName());
			return; // already on classpath
		} catch (ClassNotFoundException e) {
			// fall through to download + register
		}
		// The classpath is checked before REGISTERED, so a driver bundled with the application
		// always takes precedence over a downloaded one.
		if (REGISTERED.containsKey(type)) {
			return;
		}
		RemoteDriverSpec spec = SPECS.get(type);
		if (spec == null) {
			throw new SQLException("JDBC driver not found for " + type + ": " + type.getDriverClassName());
		}
		Path jarPath = ensureDriverJarCached(spec);
		registerDriverFromJar(type, jarPath);
	}

	/**
	 * Ensure {@code spec}'s jar is present at the cache location and passes
	 * SHA-256 verification. Returns the local path on success; throws
	 * {@link SQLException} otherwise.
	 */
	static Path ensureDriverJarCached(RemoteDriverSpec spec) throws SQLException {
		try {
			Path dir = resolveDriversDir();
			Files.createDirectories(dir);
			Path target = dir.resolve(spec.fileName());

			// Cache hit: jar already downloaded and verifies — done.
			if (Files.isRegularFile(target) && verifySha256(target, spec.sha256())) {
				return target;
			}

			// Cache miss: download to a sibling tmp file (same dir → atomic move).
			Path tmp = dir.resolve(spec.fileName() + ".tmp");
			Files.deleteIfExists(tmp);
			HttpClient client = HttpClient.newBuilder()
					.followRedirects(HttpClient.Redirect.NORMAL)
					.connectTimeout(Duration.ofSeconds(20))
					.build();
			HttpRequest req = HttpRequest.newBuilder(URI.create(spec.downloadUrl()))
					.timeout(Duration.ofMinutes(2))
					.header("User-Agent", "Stammbaum-JDBC-Loader")
					.GET()
					.build();
			// BodyHandlers.ofFile writes the body even for error responses, so the temp file is
			// deleted before throwing.
			HttpResponse<Path> resp = client.send(req, HttpResponse.BodyHandlers.ofFile(tmp));
			if (resp.statusCode() != 200) {
				Files.deleteIfExists(tmp);
				throw new SQLException("HTTP " + resp.statusCode() + " while downloading JDBC driver " + spec.fileName());
			}
			// Verification runs before the move, so only a jar matching the pinned digest ever
			// reaches the final name.
			if (!verifySha256(tmp, spec.sha256())) {
				Files.deleteIfExists(tmp);
				throw new SQLException("SHA-256 checksum mismatch for downloaded JDBC driver " + spec.fileName());
			}
			try {
				Files.move(tmp, target,
						StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException | AccessDeniedException amnse) {
				// Fall back to copy + delete when the atomic move is not possible.
				Files.copy(tmp, target, StandardCopyOption.REPLACE_EXISTING);
				Files.deleteIfExists(tmp);
			}
			return target;
		} catch (SQLException se) {
			throw se;
		} catch (InterruptedException ie) {
			// The interrupt flag is restored so callers further up can still see the interruption.
			Thread.currentThread().interrupt();
			throw new SQLException("Interrupted while downloading JDBC driver " + spec.fileName(), ie);
		} catch (Exception e) {
			throw new SQLException("Failed to download JDBC driver " + spec.fileName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Load the driver class from its jar into an isolated URLClassLoader and
	 * register a {@link DriverShim} wrapping the foreign driver with
	 * {@link DriverManager}. A second call for the same {@code type} is a no-op.
	 */
	static synchronized void registerDriverFromJar(DatabaseType type, Path jarPath) throws SQLException {
		if (REGISTERED.containsKey(type)) {
			return;
		}
		try {
			URL url = jarPath.toUri().toURL();
			// The loader is never closed, because the registered driver keeps loading classes from
			// the jar while it is in use.
			URLClassLoader loader = new URLClassLoader(
					new URL[] { url },
					JdbcDriverLoader.class.getClassLoader());
			Class<?> cls = Class.forName(type.getDriverClassName(), true, loader);
			Driver rawDriver = (Driver) cls.getDeclaredConstructor().newInstance();
			Driver shim = new DriverShim(rawDriver);
			// DriverManager only hands out drivers whose class the caller's class loader can see,
			// so the foreign driver is wrapped in a shim from this loader.
			DriverManager.registerDriver(shim);
			// The type is recorded only after registration succeeds, so a failed attempt can be
			// retried.
			REGISTERED.put(type, shim);
		} catch (Exception e) {
			throw new SQLException("Failed to load JDBC driver " + type.getDriverClassName() + " from " + jarPath, e);
		}
	}

	/** Streams {@code file} and compares its SHA-256 against
	 *  {@code expectedHex} (case-insensitive). Returns false on any I/O
	 *  error rather than throwing — callers branch on the boolean. */
	static boolean verifySha256(Path file, String expectedHex) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			try (InputStream is = Files.newInputStream(file)) {
				byte[] buf = new byte[65536];
				int r;
				// This reads until read returns -1; a 0 result cannot occur because the buffer is
				// never empty.
				while ((r = is.read(buf)) > 0) {
					md.update(buf, 0, r);
				}
			}
			String actual = HexFormat.of().formatHex(md.digest());
			return actual.equalsIgnoreCase(expectedHex);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Forwards every {@link Driver} call to the wrapped driver loaded from the
	 * separate URLClassLoader.
	 */
	private static final class DriverShim implements Driver {
		private final Driver delegate;
		DriverShim(Driver delegate) { this.delegate = delegate; }

		@Override public Connection connect(String url, Properties info) throws SQLException {
			return delegate.connect(url, info);
		}
		@Override public boolean acceptsURL(String url) throws SQLException {
			return delegate.acceptsURL(url);
		}
		@Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
			return delegate.getPropertyInfo(url, info);
		}
		@Override public int getMajorVersion() { return delegate.getMajorVersion(); }
		@Override public int getMinorVersion() { return delegate.getMinorVersion(); }
		@Override public boolean jdbcCompliant() { return delegate.jdbcCompliant(); }
		@Override public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			return delegate.getParentLogger();
		}
	}
}
