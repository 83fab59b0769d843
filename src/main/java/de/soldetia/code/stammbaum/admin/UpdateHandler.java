package de.soldetia.code.stammbaum.admin;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.Config;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.persist.DatabaseSchema;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.scripts.FixMediaPositions;
import de.soldetia.code.stammbaum.ui.media.MediaTableModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class UpdateHandler {

  public static void updateConfig() throws IOException {
    if (App.config.getOldVersion() < 14) {
      // Both standard streams are closed before their log files are deleted, so the files are not
      // held open; initStdStreams then recreates them. A failed deletion is ignored so that the
      // update can continue.
      System.out.close();
      System.err.close();
      try {
        Files.deleteIfExists(Paths.get(App.APP_DATA_DIR, "err.txt"));
        Files.deleteIfExists(Paths.get(App.APP_DATA_DIR, "out.txt"));
        Files.deleteIfExists(Paths.get(App.APP_DATA_DIR, "global.accdb"));
      }
      catch (IOException ex) {
        // ignore
      }
      // reinitialize standard stream files
      App.initStdStreams();
    }

    migrateMediaViewColumns(App.config, App.config.getOldVersion());
  }

  /**
   * The steps add up: a source version below 18 gets both of them. The list from
   * getMediaViewColumns is changed in place, so it must be mutable.
   */
  public static void migrateMediaViewColumns(Config targetConfig, int sourceVersion) {
    if (targetConfig == null)
      return;
    List<Column> mediaCols = targetConfig.getMediaViewColumns();
    if (mediaCols == null || mediaCols.isEmpty())
      return;

    // Inserts the field 10 column just before the first field 9 column, or appends it if there is
    // none; for example fields [1, 9, 3] become [1, 10, 9, 3].
    if (sourceVersion < 18) {
      boolean hasContent = false;
      int notesIndex = -1;
      for (int i = 0; i < mediaCols.size(); i++) {
        int fieldIndex = mediaCols.get(i).getFieldIndex();
        if (fieldIndex == 10) {
          hasContent = true;
          break;
        }
        if (fieldIndex == 9) {
          if (notesIndex < 0)
            notesIndex = i;
        }
      }
      if (!hasContent) {
        Column contentCol = new Column(10, MediaTableModel.getColumnDefaultWidthInternal(10));
        if (notesIndex >= 0)
          mediaCols.add(notesIndex, contentCol);
        else
          mediaCols.add(contentCol);
      }
    }
    // Removes every field 4 column unless no other non-null column exists, so the view keeps a
    // real column; [4, 1, 4] becomes [1], while [4, 4] stays as it is.
    if (sourceVersion < 19 && mediaCols.size() > 1) {
      boolean hasNonPositionCol = false;
      for (var col : mediaCols) {
        if (col != null && col.getFieldIndex() != 4) {
          hasNonPositionCol = true;
          break;
        }
      }
      if (hasNonPositionCol)
        mediaCols.removeIf(col -> col != null && col.getFieldIndex() == 4);
      else
        return;
    }
  }

  /**
   * Only plain file paths that resolve to Access are migrated; blank names and JDBC URLs return
   * false, and an IOException is rethrown as an SQLException that names the file.
   */
  public static boolean migrateDatabaseSchemaIfNeeded(String fileName) throws SQLException {
    if (fileName == null || fileName.isBlank())
      return false;
    if (DatabaseType.isJdbcUrl(fileName))
      return false;
    if (DatabaseType.fromJdbcUrl(fileName) != DatabaseType.Access)
      return false;

    try {
      return DatabaseSchema.migrateInPlaceIfNeeded(new File(fileName));
    }
    catch (IOException ex) {
      throw new SQLException("Failed to migrate database schema: " + fileName, ex);
    }
  }

  public static void updateDatabase1() throws SQLException {
    Connection conn = DbManager.getConnection();
    // ensure the SQL schema of the current database
    de.soldetia.code.stammbaum.persist.DatabaseSchema.ensureSqlSchema(conn, DbManager.getDatabaseType());
  }


  /**
   * Finds the active database, or one built from the current file name, among the configured
   * recent databases using equals, and returns its stored version; a database that is not found
   * gives 0.
   */
  private static int getDbVersion() {
    ConfigDatabase current = DbManager.getActiveDatabase();
    if (current == null) {
      String dbPath = DbManager.getFileName();
      if (dbPath == null)
        return 0;
      current = new ConfigDatabase(dbPath);
    }

    for (ConfigDatabase cd : App.config.getLastDatabases())
      if (current.equals(cd))
        return cd.getVersion();

    return 0;
  }

  public static void updateDatabase2() throws SQLException {
    // A database whose version is unknown reports 0, so it also gets the media position fix.
    if (getDbVersion() > 16)
      return;

    var script = new FixMediaPositions();
    StringBuilder sb = new StringBuilder();
    try {
      script.execute(sb);
    }
    catch (SQLException ex) { // unveränderte SQL Exception weiterwerfen
      throw ex;
    }
    catch (Exception ex) { // andere Exception als SQLException verpacken
      throw new SQLException(ex);
    }
    // The report that the script wrote into the builder goes to standard output.
    System.out.println(sb);
  }
}
