package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.util.I18n;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public enum DatabaseType {

  SQLite("enum.dbType.sqlite", "org.sqlite.JDBC", 0, true),
  Access("enum.dbType.access", "net.ucanaccess.jdbc.UcanaccessDriver", 0, true),
  MySQL("enum.dbType.mysql", "com.mysql.cj.jdbc.Driver", 3306, false),
  PostgreSQL("enum.dbType.postgresql", "org.postgresql.Driver", 5432, false),
  Oracle("enum.dbType.oracle", "oracle.jdbc.OracleDriver", 1521, false);

  public static final String SQLITE_EXTENSION = "sqlite";
  public static final String ACCESS_EXTENSION = "accdb";

  private static final byte[] SQLITE_MAGIC = "SQLite format 3\u0000".getBytes(StandardCharsets.ISO_8859_1);

  private final String i18nKey;
  private final String driverClassName;
  private final int defaultPort;
  private final boolean fileBased;

  DatabaseType(String i18nKey, String driverClassName, int defaultPort, boolean fileBased) {
    this.i18nKey = i18nKey;
    this.driverClassName = driverClassName;
    this.defaultPort = defaultPort;
    this.fileBased = fileBased;
  }

  public String getDriverClassName() {
    return driverClassName;
  }

  public int getDefaultPort() {
    return defaultPort;
  }

  public boolean isFileBased() {
    return fileBased;
  }

  public String getFileExtension() {
    return switch (this) {
      case SQLite -> SQLITE_EXTENSION;
      case Access -> ACCESS_EXTENSION;
      default -> null;
    };
  }

  @Override
  public String toString() {
    return I18n.t(i18nKey);
  }

  /**
   * Build connection URL for this database type
   */
  public String buildJdbcUrl(String host, Integer port, String database) {
    String h = host == null || host.isBlank() ? "localhost" : host.trim();
    int p = port == null || port <= 0 ? defaultPort : port;
    String db = database == null ? "" : database.trim();

    return switch (this) {
      case SQLite -> "jdbc:sqlite:" + db;
      case Access -> "jdbc:ucanaccess://" + db;
      case MySQL -> "jdbc:mysql://" + h + ":" + p + "/" + db + "?useUnicode=true&characterEncoding=UTF-8&allowPublicKeyRetrieval=true";
      case PostgreSQL -> "jdbc:postgresql://" + h + ":" + p + "/" + db;
      case Oracle -> {
        if (db.startsWith(":")) {
          // SID
          yield "jdbc:oracle:thin:@" + h + ":" + p + db;
        }
        // Service Name without leading slash
        String service = db.startsWith("/") ? db.substring(1) : db;
        yield "jdbc:oracle:thin:@//" + h + ":" + p + "/" + service;
      }
    };
  }

  /**
   * Test if a String is a JDBC URL and not a file path
   *
   * @param value to test
   * @return true if it's a JDBC URL, false otherwise
   */
  public static boolean isJdbcUrl(String value) {
    if (value == null) {
      return false;
    }
    var trimmed = value.trim();
    if (trimmed.length() >= 5 && trimmed.regionMatches(true, 0, "jdbc:", 0, 5)) {
      return true;
    }
    return false;
  }

  /**
   * Detect database type from settings (file name extension or JDBC URL)
   *
   * @param urlOrPath may be a local file path or a JDBC URL, e.g. "jdbc:mysql://localhost/..."
   */
  public static DatabaseType fromJdbcUrl(String urlOrPath) {

    if (urlOrPath == null || urlOrPath.isBlank()) {
      // outer default
      return Access;
    }

    // JDBC URL
    String lower = urlOrPath.trim().toLowerCase(Locale.ROOT);
    if (lower.startsWith("jdbc:sqlite:")) {
      return SQLite;
    }
    if (lower.startsWith("jdbc:mysql:") || lower.startsWith("jdbc:mariadb:")) {
      return MySQL;
    }
    if (lower.startsWith("jdbc:postgresql:") || lower.startsWith("jdbc:pgsql:")) {
      return PostgreSQL;
    }
    if (lower.startsWith("jdbc:oracle:")) {
      return Oracle;
    }
    // HSQLDB: dialect taken from its syntax compatibility flag
    if (lower.startsWith("jdbc:hsqldb:")) {
      if (lower.contains("sql.syntax_mys=true")) { return MySQL; }
      if (lower.contains("sql.syntax_pgs=true")) { return PostgreSQL; }
      if (lower.contains("sql.syntax_ora=true")) { return Oracle; }
    }
    if (lower.startsWith("jdbc:")) {
      // any other JDBC URL: treated as Access
      return Access;
    }

    // file path
    return DatabaseType.fromFile(urlOrPath.trim());
  }

  private static DatabaseType fromFile(String path) {
    // header detection
    try {
      var f = new File(path);
      if (f.isFile() && hasSqliteHeader(f)) {
        return SQLite;
      }
    } catch (RuntimeException e) {
      // header detection is best-effort
    }
    // fallback: file is not (yet) existent
    String lower = path.toLowerCase(Locale.ROOT);
    if (lower.endsWith("." + DatabaseType.SQLITE_EXTENSION)
        || lower.endsWith(".sqlite3")
        || lower.endsWith(".db")) {
      return SQLite;
    }
    // default: access
    return Access;
  }

  /**
   * Test if a file is a SQLite file
   *
   * @param file to test
   * @return true if the file is a SQLite file
   */
  private static boolean hasSqliteHeader(File file) {
    try (InputStream in = Files.newInputStream(file.toPath())) {
      byte[] head = in.readNBytes(SQLITE_MAGIC.length);
      if (head.length < SQLITE_MAGIC.length) {
        return false;
      }
      for (int i = 0; i < SQLITE_MAGIC.length; i++) {
        if (head[i]!=SQLITE_MAGIC[i]) {
          return false;
        }
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
