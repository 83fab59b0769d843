package de.soldetia.code.stammbaum.persist;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.RichNotesCodec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ucanaccess.jdbc.DBReferenceSingleton;

public final class DatabaseSchema {

	public static final Set<String> OBSOLETE_LEGACY_TABLES = Set.of(
			"ADRESSE_KATEGORIE",
			"ARBEIT_KATEGORIE",
			"BEZIEHUNG_KATEGORIE",
			"EREIGNIS_KATEGORIE",
			"KONTAKT_KATEGORIE",
			"MEDIEN_POSTFIX"
	);

	/**
	 * Single source of truth: English logical schema + legacy mapping for older DB files.
	 */
	public static final List<TableSpec> TABLES = List.of(
			new TableSpec("PERSON", "PERSON", List.of(
					ColumnSpec.pk("ID", "NUMMER"),
					ColumnSpec.textCol("LAST_NAME", "NAME"),
					ColumnSpec.textCol("FIRST_NAME", "VORNAME"),
					ColumnSpec.longCol("FATHER_ID", "VATER", 0),
					ColumnSpec.longCol("MOTHER_ID", "MUTTER", 0),
					ColumnSpec.memoCol("NOTES", "TEXT"),
					ColumnSpec.textCol("SEX", "GESCHLECHT"),
					ColumnSpec.textCol("BIRTH_DATE", "GEBURTSDATUM"),
					ColumnSpec.textCol("DEATH_DATE", "STERBEDATUM"),
					ColumnSpec.textCol("BIRTH_PLACE", "GEB_ORT"),
					ColumnSpec.textCol("DEATH_PLACE", "ST_ORT"),
					ColumnSpec.textCol("BIRTH_NAME", "GEB_NAME")
			)),
			new TableSpec("ADDRESS", "ADRESSE", List.of(
					ColumnSpec.pk("ID", "NUMMER"),
					ColumnSpec.longCol("PERSON_ID", "NR_PERSON", 0),
					ColumnSpec.longCol("CATEGORY_ID", "NR_KATEGORIE", 0),
					ColumnSpec.textCol("START_DATE", "VON"),
					ColumnSpec.textCol("END_DATE", "BIS"),
					ColumnSpec.textCol("STREET", "STRASSE"),
					ColumnSpec.textCol("CITY", "ORT"),
					ColumnSpec.textCol("ZIP_CODE", "PLZ"),
					ColumnSpec.textCol("COUNTRY", "LAND"),
					ColumnSpec.memoCol("NOTES", "TEXT")
			)),
			new TableSpec("JOB", "ARBEIT", List.of(
					ColumnSpec.pk("ID", "NUMMER"),
					ColumnSpec.longCol("PERSON_ID", "NR_PERSON", 0),
					ColumnSpec.longCol("CATEGORY_ID", "NR_KATEGORIE", 0),
					ColumnSpec.textCol("START_DATE", "VON"),
					ColumnSpec.textCol("END_DATE", "BIS"),
					ColumnSpec.textCol("LABEL", "BEZEICHNUNG"),
					ColumnSpec.textCol("ORGANIZATION", "ORGANISATION"),
					ColumnSpec.textCol("LOCATION", "ORT"),
					ColumnSpec.memoCol("NOTES", "TEXT")
			)),
			new TableSpec("EVENT", "EREIGNIS", List.of(
					ColumnSpec.pk("ID", "NUMMER"),
					ColumnSpec.longCol("PERSON_ID", "NR_PERSON", 0),
					ColumnSpec.longCol("CATEGORY_ID", "NR_KATEGORIE", 0),
					ColumnSpec.textCol("EVENT_DATE", "DATUM"),
					ColumnSpec.textCol("LABEL", "BEZEICHNUNG"),
					ColumnSpec.textCol("LOCATION", "ORT"),
					ColumnSpec.memoCol("NOTES", "TEXT")
			)),
			new TableSpec("RELATION", "BEZIEHUNG", List.of(
					ColumnSpec.pk("ID", "NUMMER"),
					ColumnSpec.longCol("CATEGORY_ID", "NR_KATEGORIE", 0),
					ColumnSpec.longCol("PERSON1_ID", "NR_PERSON1", 0),
					ColumnSpec.longCol("PERSON2_ID", "NR_PERSON2", 0),
					ColumnSpec.textCol("START_DATE", "VON"),
					ColumnSpec.textCol("START_PLACE", "VON_ORT"),
					ColumnSpec.textCol("END_DATE", "BIS"),
					ColumnSpec.textCol("END_PLACE", "BIS_ORT"),
					ColumnSpec.memoCol("NOTES", "TEXT")
			)),
			new TableSpec("CONTACT", "KONTAKT", List.of(
					ColumnSpec.pk("ID", "NUMMER"),
					ColumnSpec.longCol("PERSON_ID", "NR_PERSON", 0),
					ColumnSpec.longCol("CATEGORY_ID", "NR_KATEGORIE", 0),
					ColumnSpec.textCol("CONTACT_ID", "ID"),
					ColumnSpec.memoCol("NOTES", "TEXT")
			)),
			new TableSpec("MEDIA", "MEDIEN", List.of(
					ColumnSpec.pk("ID", "NUMMER"),
					ColumnSpec.longCol("CATEGORY_ID", "NR_KATEGORIE", 0),
					ColumnSpec.longCol("POSITION", "POSITION", 0),
					ColumnSpec.textCol("PATH", "VERWEIS"),
					ColumnSpec.memoCol("NOTES", "TEXT"),
					ColumnSpec.longCol("CONTENT", "INHALT", MediaContent.Other.getCode())
			)),
			new TableSpec("MEDIA_CATEGORY", "MEDIEN_KATEGORIE", List.of(
					ColumnSpec.pk("ID", "NUMMER"),
					ColumnSpec.longCol("PARENT_ID", "NR_KATEGORIE", 0),
					ColumnSpec.textCol("LABEL", "BEZEICHNUNG")
			)),
			new TableSpec("MEDIA_MAP", "MEDIEN_ZUORDNUNG", List.of(
					ColumnSpec.pk("ID", "NUMMER"),
					ColumnSpec.longCol("CATEGORY_ID", "NR_KATEGORIE", 0),
					ColumnSpec.longCol("PERSON_ID", "NR_PERSON", 0),
					ColumnSpec.longCol("POSITION", "POSITION", 0)
			)),
			new TableSpec("FAVORITE", "FAVORITEN", List.of(
					ColumnSpec.pk("ID", "NUMMER"),
					ColumnSpec.longCol("POSITION", "POSITION", 0)
			)),
			new TableSpec("COMPARE_IGNORE", "IGNORIERTE_PERSONENVERGLEICHE", List.of(
					ColumnSpec.pk("ID", "NUMMER"),
					ColumnSpec.longCol("PERSON1_ID", "NR_PERSON1", 0),
					ColumnSpec.longCol("PERSON2_ID", "NR_PERSON2", 0)
			))
	);

	private static final Set<String> KNOWN_TABLES_UPPER = buildKnownTablesUpper();

	private DatabaseSchema() {
		// utility class
	}

	private static Set<String> buildKnownTablesUpper() {
		Set<String> names = new HashSet<String>();
		for (TableSpec spec : TABLES) {
			names.add(spec.englishName().toUpperCase(Locale.ROOT));
			names.add(spec.legacyName().toUpperCase(Locale.ROOT));
			}
		names.addAll(OBSOLETE_LEGACY_TABLES);
		return Set.copyOf(names);
		}

	public static void createEmptyDatabase(File targetFile) throws IOException {
		if (targetFile == null) {
			throw new IllegalArgumentException("targetFile must not be null");
			}
		// Parent directories are created first so that both the deletion and the creation below
		// can assume the folder exists.
		File parent = targetFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
			}
		// An existing file is deleted, never merged, so the result always starts from an empty
		// schema.
		if (targetFile.exists() && !targetFile.delete()) {
			throw new IOException("Could not delete existing target file: " + targetFile);
		}
		// Auto-sync is off to speed up writing; the flush before closing writes the data to disk.
		try (Database db = new DatabaseBuilder(targetFile).setFileFormat(Database.FileFormat.V2007).setAutoSync(false).create()) {
			createSchemaTables(db);
			db.flush();
			}
		}

	/** Creates a blank SQLite database for this exact schema. */
	public static void createEmptySqliteDatabase(File targetFile) throws IOException {
		if (targetFile == null) {
			throw new IllegalArgumentException("targetFile must not be null");
			}
		File parent = targetFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
			}
		if (targetFile.exists() && !targetFile.delete()) {
			throw new IOException("Could not delete existing target file: " + targetFile);
			}
		ConfigDatabase cfg = new ConfigDatabase(targetFile.getAbsolutePath());
		cfg.setType(DatabaseType.SQLite);
		try (java.sql.Connection c = de.soldetia.code.stammbaum.persist.DbManager.openJdbcConnection(cfg, true)) {
			ensureSqlSchema(c, DatabaseType.SQLite);
		} catch (java.sql.SQLException ex) {
			throw new IOException("Could not create SQLite database: " + targetFile, ex);
		}
	}

	/** Creates a blank database file for the requested backend metadata type. */
	public static void createEmptyDatabase(File targetFile, DatabaseType type) throws IOException {
		if (type == DatabaseType.SQLite) {
			createEmptySqliteDatabase(targetFile);
		} else {
			createEmptyDatabase(targetFile);
		}
	}

	private static void createSchemaTables(Database db) throws IOException {
		for (TableSpec spec : TABLES) {
			TableBuilder tb = new TableBuilder(spec.englishName());
			List<String> pkCols = new ArrayList<String>();
			for (ColumnSpec col : spec.columns()) {
				ColumnBuilder cb = new ColumnBuilder(col.englishName(), col.type());
				if (col.type() == DataType.TEXT) {
					// Text columns are limited to 255 units, the Access maximum. Longer text
					// belongs in MEMO columns.
					cb.setLengthInUnits(255)
					  .setCompressedUnicode(true)
					  .putProperty("AllowZeroLength", Boolean.TRUE);
				} else if (col.type() == DataType.MEMO) {
					cb.setCompressedUnicode(true).putProperty("AllowZeroLength", Boolean.TRUE);
				} else if (col.type() == DataType.LONG) {
					if (col.primaryKey()) {
						cb.putProperty("Required", Boolean.TRUE);
					} else if (col.defaultIntValue() != null) {
						// Non-key LONG columns are optional and get their default value through
						// the Access DefaultValue property.
						cb.putProperty("Required", Boolean.FALSE);
						cb.putProperty("DefaultValue", String.valueOf(col.defaultIntValue()));
					}
				}
				if (col.primaryKey()) {
					pkCols.add(col.englishName());
				}
				tb.addColumn(cb);
			}
			if (!pkCols.isEmpty()) {
				tb.setPrimaryKey(pkCols.toArray(new String[0]));
			}
			tb.toTable(db);
		}
	}

	public static boolean needsMigration(File dbFile) throws IOException {
		if (dbFile == null || !dbFile.exists() || !dbFile.isFile()) {
			return false;
		}
		try (Database db = new DatabaseBuilder(dbFile).setReadOnly(true).open()) {
			Map<String, String> tableMap = buildTableMap(db);
			for (String obsolete : OBSOLETE_LEGACY_TABLES) {
				if (tableMap.containsKey(obsolete)) {
					return true;
				}
			}
			for (TableSpec spec : TABLES) {
				String engUpper = spec.englishName().toUpperCase(Locale.ROOT);
				String legUpper = spec.legacyName().toUpperCase(Locale.ROOT);
				// A legacy table name that differs from the English name means the file still
				// holds old-named data. For PERSON both names are equal, so that table is judged
				// only by its columns.
				if (!engUpper.equals(legUpper) && tableMap.containsKey(legUpper)) {
					return true;
				}
				String actualTable = tableMap.get(engUpper);
				if (actualTable == null) {
					return true;
				}
				Table table = db.getTable(actualTable);
				Map<String, String> cols = buildColumnMap(table);
				Set<String> engCols = new HashSet<String>();
				for (ColumnSpec col : spec.columns()) {
					engCols.add(col.englishName().toUpperCase(Locale.ROOT));
				}
				for (ColumnSpec col : spec.columns()) {
					String colEng = col.englishName().toUpperCase(Locale.ROOT);
					String colLeg = col.legacyName().toUpperCase(Locale.ROOT);
					if (!cols.containsKey(colEng)) {
						return true;
					}
					// A legacy column name that is also an English name in the same table, such as
					// ID in CONTACT, is not treated as a leftover legacy column.
					if (!engCols.contains(colLeg) && cols.containsKey(colLeg)) {
						return true;
					}
				}
				// A leftover title column forces migration because copySpecTable merges it into
				// NOTES and does not carry it into the new schema.
				if ("PERSON".equals(engUpper) && (cols.containsKey("TITLE") || cols.containsKey("TITEL"))) {
					return true;
				}
				// MEDIA is rebuilt when it still has a NR_PERSON column; that column has no place
				// in MEDIA in TABLES, so migration drops it.
				if ("MEDIA".equals(engUpper) && cols.containsKey("NR_PERSON")) {
					return true;
				}
			}
			return false;
		}
	}

	public static void migrateToFile(File sourceFile, File targetFile) throws IOException {
		if (sourceFile == null || !sourceFile.exists() || !sourceFile.isFile()) {
			throw new IOException("Source database file does not exist: " + sourceFile);
		}
		if (targetFile == null) {
			throw new IllegalArgumentException("targetFile must not be null");
		}
		File parent = targetFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		if (targetFile.exists() && !targetFile.delete()) {
			throw new IOException("Could not delete existing target file: " + targetFile);
		}

		try (Database sourceDb = new DatabaseBuilder(sourceFile).setReadOnly(true).open();
		     Database targetDb = new DatabaseBuilder(targetFile).setFileFormat(Database.FileFormat.V2007).setAutoSync(false).create()) {

			createSchemaTables(targetDb);
			Map<String, String> sourceTableMap = buildTableMap(sourceDb);

			for (TableSpec spec : TABLES) {
				copySpecTable(sourceDb, targetDb, sourceTableMap, spec);
			}

			copyUnknownUserTables(sourceDb, targetDb, sourceTableMap);
			targetDb.flush();
		}
	}

	public static boolean migrateInPlaceIfNeeded(File dbFile) throws IOException {
		if (dbFile == null || !dbFile.exists() || !dbFile.isFile()) {
			return false;
		}
		if (!needsMigration(dbFile)) {
			return false;
		}

		File absFile = dbFile.getAbsoluteFile();
		Path dir = absFile.getParentFile().toPath();
		// The temporary file is created next to the database so that the later move stays on one
		// file system and can replace the original directly.
		Path tmp = Files.createTempFile(dir, absFile.getName() + ".migrate-", ".accdb");
		try {
			migrateToFile(absFile, tmp.toFile());
			// An existing .bak file is never overwritten, so it keeps the oldest pre-migration
			// copy even after several migrations.
			File backup = new File(absFile.getParentFile(), absFile.getName() + ".bak");
			if (!backup.exists()) {
				Files.copy(absFile.toPath(), backup.toPath());
			}
			try {
				Files.move(tmp, absFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException moveEx) {
				// Fall back to copying when the move fails.
				Files.copy(tmp, absFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				Files.deleteIfExists(tmp);
			}
			// The UCanAccess cache is cleared only after the file has been replaced. Otherwise an
			// open registry entry could still serve the pre-migration contents.
			evictUcanaccessCache(dbFile, absFile);
			return true;
		} catch (IOException ex) {
			Files.deleteIfExists(tmp);
			throw ex;
		}
	}

	/**
	 * Removes the absolute and canonical paths of the given files from the UCanAccess
	 * database registry so the next connection re-reads the file from disk.
	 */
	private static void evictUcanaccessCache(File... files) {
		DBReferenceSingleton registry = DBReferenceSingleton.getInstance();
		for (File f : files) {
			if (f == null) {
				continue;
			}
			try {
				registry.remove(f.getAbsolutePath());
			} catch (Exception ignored) {
				// Non-fatal: cache eviction is best-effort.
			}
			try {
				registry.remove(f.getCanonicalPath());
			} catch (Exception ignored) {
				// Non-fatal: cache eviction is best-effort.
			}
		}
	}

	private static void copySpecTable(Database sourceDb, Database targetDb, Map<String, String> sourceTableMap, TableSpec spec) throws IOException {
		TableSelection selection = selectSourceTable(sourceDb, sourceTableMap, spec);
		if (selection == null) {
			return;
		}
		Table srcTable = selection.table();
		boolean useLegacyMapping = selection.useLegacyMapping();
		Map<String, String> srcColMap = buildColumnMap(srcTable);
		Table targetTable = targetDb.getTable(spec.englishName());

		// PERSON: merge a legacy TITLE/TITEL column into NOTES
		boolean isPersonTable = "PERSON".equalsIgnoreCase(spec.englishName());
		String srcTitleCol = null;
		if (isPersonTable) {
			// Prefer the old-schema title column matching the selected mapping; fall back if needed.
			srcTitleCol = useLegacyMapping ? srcColMap.get("TITEL") : srcColMap.get("TITLE");
			if (srcTitleCol == null) {
				srcTitleCol = useLegacyMapping ? srcColMap.get("TITLE") : srcColMap.get("TITEL");
			}
		}

		int copied = 0;
		for (Row row : srcTable) {
			Map<String, Object> outRow = new LinkedHashMap<String, Object>();
			boolean missingPk = false;
			for (ColumnSpec col : spec.columns()) {
				String primaryLookup = useLegacyMapping ? col.legacyName() : col.englishName();
				String actualSrcCol = srcColMap.get(primaryLookup.toUpperCase(Locale.ROOT));
				// Reading the English layout can still fall back to a legacy column name, which
				// covers tables that were only partly renamed.
				if (actualSrcCol == null && !useLegacyMapping) {
					actualSrcCol = srcColMap.get(col.legacyName().toUpperCase(Locale.ROOT));
				}
				Object raw = actualSrcCol != null ? row.get(actualSrcCol) : null;
				// Rows without a primary key are dropped instead of being given a default ID,
				// because the ID identifies the row.
				if (col.primaryKey() && raw == null) {
					missingPk = true;
					break;
				}
				outRow.put(col.englishName(), coerceValue(raw, col));
			}
			if (missingPk) {
				continue;
			}
			if (srcTitleCol != null) {
				Object rawTitle = row.get(srcTitleCol);
				Object existingNotes = outRow.get("NOTES");
				outRow.put("NOTES", mergeMigratedTitleIntoNotes(existingNotes != null ? existingNotes.toString() : null, rawTitle));
			}
			targetTable.addRowFromMap(outRow);
			copied++;
		}

		// Only rows with a primary key are counted in copied, so a skipped row never causes a
		// mismatch; any other difference means the target table was not empty or a write was lost.
		if (targetTable.getRowCount() != copied) {
			throw new IOException("Row count verification failed for table " + spec.englishName() + ": expected " + copied + ", actual " + targetTable.getRowCount());
			}
		}

	private static TableSelection selectSourceTable(Database sourceDb, Map<String, String> sourceTableMap, TableSpec spec) throws IOException {
		String engActual = sourceTableMap.get(spec.englishName().toUpperCase(Locale.ROOT));
		String legActual = sourceTableMap.get(spec.legacyName().toUpperCase(Locale.ROOT));
		if (spec.englishName().equalsIgnoreCase(spec.legacyName())) {
			if (engActual == null) {
				return null;
			}
			Table t = sourceDb.getTable(engActual);
			Map<String, String> cols = buildColumnMap(t);
			// A same-named table counts as legacy when it has no ID column or still has NUMMER; a
			// table carrying both ID and NUMMER is read through the legacy names.
			boolean useLegacy = !cols.containsKey("ID") || cols.containsKey("NUMMER");
			return new TableSelection(t, useLegacy);
		}
		Table engTable = engActual != null ? sourceDb.getTable(engActual) : null;
		Table legTable = legActual != null ? sourceDb.getTable(legActual) : null;
		if (engTable != null && legTable != null) {
			// When both the English and legacy tables exist, a non-empty English table wins and
			// the legacy one is ignored; an empty English table falls back to the legacy data.
			if (engTable.getRowCount() > 0) {
				return new TableSelection(engTable, isLegacyColumnLayout(engTable));
			}
			return new TableSelection(legTable, true);
		}
		if (engTable != null) {
			return new TableSelection(engTable, isLegacyColumnLayout(engTable));
		}
		if (legTable != null) {
			return new TableSelection(legTable, true);
		}
		return null;
	}

	private static boolean isLegacyColumnLayout(Table table) {
		Map<String, String> cols = buildColumnMap(table);
		return cols.containsKey("NUMMER");
	}

	private static Object coerceValue(Object raw, ColumnSpec col) {
		if (col.type() == DataType.LONG) {
			// intValue() truncates longs and drops fractions; for example 3.9 becomes 3.
			if (raw instanceof Number n) {
				return n.intValue();
			}
			if (raw instanceof String s) {
				String trimmed = s.trim();
				if (!trimmed.isEmpty()) {
					try {
						return Integer.parseInt(trimmed);
					} catch (NumberFormatException ignored) {
						// fall through to default
					}
				}
			}
			// A null, blank or non-numeric value gets the column default. For example, "abc" in
			// FATHER_ID becomes 0.
			return col.defaultIntValue() != null ? col.defaultIntValue().intValue() : 0;
		}
		if (raw instanceof Clob clob) {
			try {
				long len = clob.length();
				// Clob offsets start at 1. Contents longer than Integer.MAX_VALUE would not fit
				// the int cast.
				return len <= 0 ? "" : clob.getSubString(1, (int) len);
			} catch (SQLException ex) {
				return "";
			}
		}
		return raw == null ? null : raw.toString();
	}

	/**
	 * Merges a legacy {@code TITEL}/{@code TITLE} value into the migrated person notes.
	 * <p>
	 * The migrated title is stored in the notes instead of the obsolete title column;
	 * it is not added again if the notes already contain the same title line.
	 * </p>
	 *
	 * @param existingNotes notes already migrated from the source row
	 * @param rawTitleValue raw legacy title value
	 * @return notes with the migrated title appended once, or the original notes when
	 *         no title needs to be merged
	 */
	private static String mergeMigratedTitleIntoNotes(String existingNotes, Object rawTitleValue) {
		if (rawTitleValue == null) {
			return existingNotes;
		}
		String trimmedTitle = rawTitleValue.toString().trim();
		if (trimmedTitle.isEmpty()) {
			return existingNotes;
		}
		String prefix = I18n.t("gedcom.note.title");
		String expectedLine = prefix + ": " + trimmedTitle;
		String plainExisting = RichNotesCodec.toPlainText(existingNotes);
		// Matching is done per line on the plain text and ignores case and surrounding spaces, so
		// a repeated migration does not add the title twice.
		for (String line : plainExisting.split("\\r?\\n")) {
			if (line.trim().equalsIgnoreCase(expectedLine)) {
				return existingNotes;
			}
		}
		return RichNotesCodec.appendPlainNote(existingNotes, prefix, trimmedTitle);
	}

	private static void copyUnknownUserTables(Database sourceDb, Database targetDb, Map<String, String> sourceTableMap) throws IOException {
		for (Map.Entry<String, String> entry : sourceTableMap.entrySet()) {
			String upper = entry.getKey();
			// Names starting with MSYS are Access system tables and are never copied.
			if (KNOWN_TABLES_UPPER.contains(upper) || upper.startsWith("MSYS")) {
				continue;
			}
			Table srcTable = sourceDb.getTable(entry.getValue());
			if (srcTable == null || srcTable.isSystem() || srcTable.isHidden()) {
				continue;
			}
			TableBuilder tb = new TableBuilder(srcTable.getName());
			for (Column c : srcTable.getColumns()) {
				// Unknown tables are recreated with their column definitions only; no primary key
				// or index is copied.
				tb.addColumn(new ColumnBuilder(c.getName()).setFromColumn(c));
			}
			Table dstTable = tb.toTable(targetDb);
			for (Row row : srcTable) {
				// The row is copied into a new map before insertion, so the source row object is
				// not handed to the target table.
				dstTable.addRowFromMap(new LinkedHashMap<String, Object>(row));
			}
		}
	}

	private static Map<String, String> buildTableMap(Database db) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String name : db.getTableNames()) {
			// Keys are upper-cased with Locale.ROOT, so lookups ignore case and do not depend on
			// the default locale. If two names differ only by case, the last one read wins.
			map.put(name.toUpperCase(Locale.ROOT), name);
		}
		return map;
	}

	private static Map<String, String> buildColumnMap(Table table) {
		Map<String, String> map = new HashMap<String, String>();
		for (Column c : table.getColumns()) {
			// As with tables, if two columns differ only by case, the last one read wins.
			map.put(c.getName().toUpperCase(Locale.ROOT), c.getName());
		}
		return map;
	}

	private record TableSelection(Table table, boolean useLegacyMapping) {
	}

	// ── SQL-DDL helpers ──────────────────────────────────────────────────────

	/**
	 * Returns the database-specific SQL type for an integer column.
	 *
	 * @param type the target database type
	 * @return SQL type string, e.g. {@code "INTEGER"} or {@code "NUMBER(10)"}
	 */
	public static String sqlIntType(DatabaseType type) {
		if (type == DatabaseType.Oracle) {
			return "NUMBER(10)";
		} else if (type == DatabaseType.MySQL) {
			return "INT";
		} else {
			return "INTEGER";
		}
	}

	/**
	 * Returns the database-specific SQL type for a short-text ({@code TEXT}) column.
	 *
	 * @param type the target database type
	 * @return SQL type string, e.g. {@code "VARCHAR(255)"} or {@code "TEXT"}
	 */
	public static String sqlTextType(DatabaseType type) {
		if (type == DatabaseType.SQLite) {
			return "TEXT";
		} else if (type == DatabaseType.Oracle) {
			return "VARCHAR2(1024)";
		} else if (type == DatabaseType.MySQL || type == DatabaseType.PostgreSQL) {
			return "VARCHAR(512)";
		} else {
			return "VARCHAR(255)";
		}
	}

	/**
	 * Returns the database-specific SQL type for a long-text ({@code MEMO}) column.
	 *
	 * @param type the target database type
	 * @return SQL type string, e.g. {@code "CLOB"} or {@code "LONGTEXT"}
	 */
	public static String sqlMemoType(DatabaseType type) {
		if (type == DatabaseType.SQLite) {
			return "TEXT";
		} else if (type == DatabaseType.Oracle) {
			return "CLOB";
		} else if (type == DatabaseType.MySQL) {
			return "LONGTEXT";
		} else if (type == DatabaseType.PostgreSQL) {
			return "TEXT";
		} else {
			return "MEMO";
		}
	}

	/**
	 * Returns the SQL column type string for a {@link ColumnSpec} and a {@link DatabaseType}.
	 *
	 * @param col   the column specification
	 * @param type  the target database type
	 * @return SQL type, e.g. {@code "MEMO"} for Access or {@code "TEXT"} for SQLite
	 */
	public static String sqlColumnType(ColumnSpec col, DatabaseType type) {
		switch (col.type()) {
			case LONG:
				return sqlIntType(type);
			case TEXT:
				return sqlTextType(type);
			case MEMO:
				return sqlMemoType(type);
			default:
				return sqlTextType(type);
		}
	}

	/**
	 * Builds the {@code CREATE TABLE} SQL DDL for a {@link TableSpec} targeting a specific
	 * JDBC database backend. Table and column names are written as <em>lowercase</em> English names.
	 *
	 * @param spec the table specification (uses {@link TableSpec#englishName()} as the table name)
	 * @param type the target JDBC backend
	 * @return a {@code CREATE TABLE ...} SQL statement string
	 */
	public static String buildCreateTableSql(TableSpec spec, DatabaseType type) {
		return buildCreateTableSql(spec.englishName().toLowerCase(Locale.ROOT), spec, type);
	}

	/**
	 * Builds the {@code CREATE TABLE} SQL DDL using an explicit (possibly temp) table name.
	 *
	 * @param targetTableName the actual table name to create
	 * @param spec            the table specification (column metadata)
	 * @param type            the target JDBC backend
	 * @return a {@code CREATE TABLE ...} SQL statement string
	 */
	public static String buildCreateTableSql(String targetTableName, TableSpec spec, DatabaseType type) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(targetTableName).append(" (");
		List<String> pkCols = new ArrayList<String>();
		List<ColumnSpec> cols = spec.columns();
		for (int i = 0; i < cols.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			ColumnSpec col = cols.get(i);
			String colName = col.englishName().toLowerCase(Locale.ROOT);
			sb.append(colName).append(' ').append(sqlColumnType(col, type));
			if (col.primaryKey()) {
				sb.append(" NOT NULL");
				pkCols.add(colName);
			} else if (col.type() == DataType.LONG && col.defaultIntValue() != null) {
				sb.append(" DEFAULT ").append(col.defaultIntValue().intValue());
				}
			}
		if (!pkCols.isEmpty()) {
			sb.append(", PRIMARY KEY (").append(String.join(", ", pkCols)).append(')');
			}
		sb.append(')');
		return sb.toString();
		}

	/**
	 * Builds the {@code ALTER TABLE ... ADD COLUMN} SQL DDL for adding a single column to
	 * an existing table on SQL backends.
	 *
	 * @param tableName the target table name (actual, not temp)
	 * @param col       the column to add
	 * @param type      the target JDBC backend
	 * @return an {@code ALTER TABLE ...} SQL statement string
	 */
	public static String buildAddColumnSql(String tableName, ColumnSpec col, DatabaseType type) {
		String colDef = col.englishName().toLowerCase(Locale.ROOT) + " " + sqlColumnType(col, type);
		// Oracle uses ADD (...) rather than ADD COLUMN.
		if (type == DatabaseType.Oracle) {
			return "ALTER TABLE " + tableName + " ADD (" + colDef + ")";
		} else {
			return "ALTER TABLE " + tableName + " ADD COLUMN " + colDef;
		}
	}

	/**
	 * Ensures the schema of an SQL-backed database matches {@link #TABLES}.
	 * Creates missing tables, adds missing columns to existing tables, and copies
	 * data from a legacy table name into the canonical table when necessary. Column
	 * renames are done by rebuilding the table through a temporary table.
	 *
	 * @param conn     the open JDBC connection to the SQL database
	 * @param dbType   the database backend type
	 */
	public static void ensureSqlSchema(Connection conn, DatabaseType dbType) throws SQLException {
		if (conn == null) return;
		// When no type is given it is taken from the JDBC URL; this can give null if reading the
		// URL fails.
		DatabaseType effectiveType = dbType != null ? dbType : DatabaseType.fromJdbcUrl(safeGetUrl(conn));

		Map<String, String> tableMap = readSqlTableMap(conn, effectiveType);

		for (TableSpec spec : TABLES) {
			String engUpper = spec.englishName().toUpperCase(Locale.ROOT);
			String legUpper = spec.legacyName().toUpperCase(Locale.ROOT);
			String engLower = spec.englishName().toLowerCase(Locale.ROOT);
			String engActual = tableMap.get(engUpper);
			String legActual = tableMap.get(legUpper);

			if (engActual == null && legActual == null) {
				// table does not exist → create it
				try (Statement st = conn.createStatement()) {
					st.executeUpdate(buildCreateTableSql(spec, effectiveType));
				}
				continue;
			}

			// Copy data from a differently-named legacy table into the canonical name.
			if (!engUpper.equals(legUpper) && legActual != null) {
				boolean copyFromLegacy = true;
				if (engActual != null) {
					// Legacy data is copied only into an empty canonical table, so rows already
					// written under the English name are never duplicated.
					int engRows = countSqlRows(conn, engActual);
					if (engRows > 0) {
						copyFromLegacy = false;
					}
				} else {
					// create canonical table first, then copy
					try (Statement st = conn.createStatement()) {
						st.executeUpdate(buildCreateTableSql(spec, effectiveType));
					}
					engActual = engLower;
				}
				if (copyFromLegacy) {
					copySqlTableData(conn, legActual, engActual, spec, true);
					// drop the legacy table now that data has been preserved
					dropSqlTableQuietly(conn, legActual);
				}
			}

			if (engActual != null) {
				Map<String, String> colMap = readSqlColumnMap(conn, effectiveType, engActual);
				boolean rebuild = needsSqlTableRebuild(spec, colMap.keySet());
				if (rebuild) {
				// Use a temp table to rename/drop columns.
				String tmpTable = engLower + "_mig_tmp";
				// A temporary table left over from an earlier interrupted run is removed first so
				// that the CREATE does not fail.
				dropSqlTableQuietly(conn, tmpTable);
				try (Statement st = conn.createStatement()) {
					st.executeUpdate(buildCreateTableSql(tmpTable, spec, effectiveType));
				}
				// Here legacy naming is chosen whenever NUMMER is present, so a text ID column
				// next to NUMMER is read as the legacy contact id.
				boolean useLegacy = colMap.containsKey("NUMMER");
				copySqlTableData(conn, engActual, tmpTable, spec, useLegacy);
				try (Statement st = conn.createStatement()) {
					st.executeUpdate("DROP TABLE " + engActual);
					st.executeUpdate(buildCreateTableSql(spec, effectiveType));
				}
				// The copy back reads English names only, because the temporary table was built
				// from the spec.
				copySqlTableData(conn, tmpTable, engLower, spec, false);
				dropSqlTableQuietly(conn, tmpTable);
				engActual = engLower;
				colMap = readSqlColumnMap(conn, effectiveType, engActual);
			}
				// Add any columns that are still missing.
				for (ColumnSpec col : spec.columns()) {
					String colUpper = col.englishName().toUpperCase(Locale.ROOT);
					if (!colMap.containsKey(colUpper)) {
						try (Statement st = conn.createStatement()) {
							st.executeUpdate(buildAddColumnSql(engActual, col, effectiveType));
							// Back-fill a default value on existing rows if applicable.
							if (col.type() == DataType.LONG && col.defaultIntValue() != null) {
								String colLower = col.englishName().toLowerCase(Locale.ROOT);
								st.executeUpdate("UPDATE " + engActual + " SET " + colLower + " = "
										+ col.defaultIntValue().intValue() + " WHERE " + colLower + " IS NULL");
							}
						}
					}
				}
			}
		}

		// Drop any obsolete legacy tables (e.g. lookup-category tables).
		tableMap = readSqlTableMap(conn, effectiveType);
		for (String obsolete : OBSOLETE_LEGACY_TABLES) {
			String obsActual = tableMap.get(obsolete);
			if (obsActual != null) {
				dropSqlTableQuietly(conn, obsActual);
			}
		}
	}

	private static boolean needsSqlTableRebuild(TableSpec spec, Set<String> upperCols) {
		// Table still uses the legacy NUMMER column instead of ID
		if (!upperCols.contains("ID") && upperCols.contains("NUMMER")) {
			return true;
		}
		// PERSON table still carries a TITLE/TITEL column that must be removed
		if ("PERSON".equalsIgnoreCase(spec.englishName())
				&& (upperCols.contains("TITLE") || upperCols.contains("TITEL"))) {
			return true;
		}
		// A column is still present only under its legacy name
		Set<String> engCols = new HashSet<String>();
		for (ColumnSpec col : spec.columns()) {
			engCols.add(col.englishName().toUpperCase(Locale.ROOT));
		}
		for (ColumnSpec col : spec.columns()) {
			String colEng = col.englishName().toUpperCase(Locale.ROOT);
			String colLeg = col.legacyName().toUpperCase(Locale.ROOT);
			// A rebuild is needed only when the English column is missing and the legacy name
			// exists and is not itself an English name in the spec.
			if (!upperCols.contains(colEng) && !engCols.contains(colLeg) && upperCols.contains(colLeg)) {
				return true;
			}
		}
		return false;
	}

	private static void copySqlTableData(Connection conn, String sourceTable, String targetTable,
			TableSpec spec, boolean preferLegacyNames) throws SQLException {
		List<ColumnSpec> cols = spec.columns();
		StringBuilder colList = new StringBuilder();
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < cols.size(); i++) {
			if (i > 0) { colList.append(", "); placeholders.append(", "); }
			colList.append(cols.get(i).englishName().toLowerCase(Locale.ROOT));
			placeholders.append('?');
		}
		String insertSql = "INSERT INTO " + targetTable + " (" + colList + ") VALUES (" + placeholders + ")";

		boolean isPersonTable = "PERSON".equalsIgnoreCase(spec.englishName());
		// Index in the target column list where NOTES sits (needed for title merging).
		int personNotesIdx = -1;
		if (isPersonTable) {
			for (int i = 0; i < cols.size(); i++) {
				if ("NOTES".equalsIgnoreCase(cols.get(i).englishName())) { personNotesIdx = i; break; }
			}
		}

		int copied = 0;
		try (Statement selStmt = conn.createStatement();
				 ResultSet rs = selStmt.executeQuery("SELECT * FROM " + sourceTable);
				 PreparedStatement insStmt = conn.prepareStatement(insertSql)) {
			// Build a column-name → result-set index map once for the whole result set.
			Map<String, Integer> rsColIndices = buildResultSetColumnIndexMap(rs);
			// Legacy title column (only used when merging into NOTES for PERSON rows).
			Integer legacyTitleRsIdx = null;
			if (isPersonTable) {
				// When both title columns exist, the one matching preferLegacyNames is used.
				legacyTitleRsIdx = preferLegacyNames
						? rsColIndices.get("TITEL") : rsColIndices.get("TITLE");
				if (legacyTitleRsIdx == null) {
					legacyTitleRsIdx = preferLegacyNames
							? rsColIndices.get("TITLE") : rsColIndices.get("TITEL");
				}
			}
			while (rs.next()) {
				// First pass: check PKs are non-null AND read all values into plain Objects.
				boolean missingPk = false;
				Object[] values = new Object[cols.size()];
				for (int i = 0; i < cols.size(); i++) {
					ColumnSpec col = cols.get(i);
					String primary = preferLegacyNames ? col.legacyName() : col.englishName();
					Integer colIdx = rsColIndices.get(primary.toUpperCase(Locale.ROOT));
					if (colIdx == null) {
						String fallback = preferLegacyNames ? col.englishName() : col.legacyName();
						colIdx = rsColIndices.get(fallback.toUpperCase(Locale.ROOT));
					}
					Object raw = null;
					if (colIdx != null) {
						// LONG columns are read as objects so that numbers and numeric strings
						// both go through coerceValue; all other columns are read as strings.
						raw = col.type() == DataType.LONG
								? rs.getObject(colIdx.intValue())
								: rs.getString(colIdx.intValue());
					}
					if (col.primaryKey() && raw == null) { missingPk = true; break; }
					values[i] = coerceValue(raw, col);
				}
				if (missingPk) continue;
				// Merge legacy TITEL/TITLE into the NOTES field for PERSON.
				if (personNotesIdx >= 0 && legacyTitleRsIdx != null) {
					String rawTitle = rs.getString(legacyTitleRsIdx.intValue());
					values[personNotesIdx] = mergeMigratedTitleIntoNotes(
							values[personNotesIdx] != null ? values[personNotesIdx].toString() : null,
							rawTitle);
				}
				// Second pass: set parameters in the prepared statement.
				for (int i = 0; i < cols.size(); i++) {
					ColumnSpec col = cols.get(i);
					Object v = values[i];
					if (col.type() == DataType.LONG) {
						// coerceValue never returns null for LONG columns, so this cast cannot
						// fail with a null pointer.
						insStmt.setInt(i + 1, ((Number) v).intValue());
					} else if (v == null) {
						insStmt.setNull(i + 1, Types.VARCHAR);
					} else {
						insStmt.setString(i + 1, v.toString());
						}
					}
				insStmt.executeUpdate();
				copied++;
				}
			}

	// Verify row count in the target table.
	int targetCount = countSqlRows(conn, targetTable);
	// The check uses "at least" rather than equality because the target may already hold rows, for
	// example when an empty canonical table receives legacy data.
	if (targetCount < copied) {
		throw new SQLException("Row count verification failed for SQL table " + targetTable
				+ ": expected >= " + copied + ", actual " + targetCount);
	}
}

	private static Map<String, Integer> buildResultSetColumnIndexMap(ResultSet rs) throws SQLException {
		Map<String, Integer> map = new HashMap<String, Integer>();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String name = meta.getColumnName(i);
			// putIfAbsent keeps the first column index when a name and a label collide.
			if (name != null) map.putIfAbsent(name.toUpperCase(Locale.ROOT), i);
			String label = meta.getColumnLabel(i);
			if (label != null) map.putIfAbsent(label.toUpperCase(Locale.ROOT), i);
		}
		return map;
	}

	private static int countSqlRows(Connection conn, String tableName) throws SQLException {
		try (Statement st = conn.createStatement();
				 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + tableName)) {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	private static void dropSqlTableQuietly(Connection conn, String tableName) {
		try (Statement st = conn.createStatement()) {
			st.executeUpdate("DROP TABLE " + tableName);
		} catch (SQLException ignored) {
			// table did not exist or drop failed silently
		}
	}

	private static Map<String, String> readSqlTableMap(Connection conn, DatabaseType type) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		String catalog = safeGetCatalog(conn);
		String schema = safeGetSchema(conn, type);
		Map<String, String> map = new HashMap<String, String>();
		try (ResultSet rs = meta.getTables(catalog, schema, null, new String[]{"TABLE"})) {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				if (name != null) map.putIfAbsent(name.toUpperCase(Locale.ROOT), name);
			}
		}
		return map;
	}

	private static Map<String, String> readSqlColumnMap(Connection conn, DatabaseType type,
			String actualTableName) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		String catalog = safeGetCatalog(conn);
		String schema = safeGetSchema(conn, type);
		Map<String, String> map = new HashMap<String, String>();
		try (ResultSet rs = meta.getColumns(catalog, schema, actualTableName, null)) {
			while (rs.next()) {
				String col = rs.getString("COLUMN_NAME");
				if (col != null) map.putIfAbsent(col.toUpperCase(Locale.ROOT), col);
		}
	}
		// Fallback for drivers that do not return column metadata for this catalog/schema mode.
		if (map.isEmpty()) {
			try (Statement st = conn.createStatement();
					 ResultSet rs = st.executeQuery("SELECT * FROM " + actualTableName + " WHERE 1 = 0")) {
				ResultSetMetaData rsMeta = rs.getMetaData();
				for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
					String col = rsMeta.getColumnName(i);
					if (col != null) map.putIfAbsent(col.toUpperCase(Locale.ROOT), col);
				}
			}
		}
		return map;
	}

	private static String safeGetCatalog(Connection conn) {
			try {
				String c = conn.getCatalog();
				// A blank catalog becomes null, which means "no filter" in DatabaseMetaData
				// lookups.
				return (c == null || c.isBlank()) ? null : c;
			} catch (SQLException | AbstractMethodError ex) {
				return null;
			}
	}

	private static String safeGetSchema(Connection conn, DatabaseType type) {
			// No explicit schema for Access, MySQL and SQLite.
			if (type == DatabaseType.Access || type == DatabaseType.MySQL || type == DatabaseType.SQLite) return null;
			try {
				String s = conn.getSchema();
				return (s == null || s.isBlank()) ? null : s;
			} catch (SQLException | AbstractMethodError ex) {
				return null;
			}
	}

	private static String safeGetUrl(Connection conn) {
			try { return conn.getMetaData().getURL(); } catch (SQLException ex) { return null; }
	}

	// ── Main ─────────────────────────────────────────────────────────────────

	public static void main(String[] args) throws Exception {
		if (args.length != 1 || args[0] == null || args[0].isBlank()) {
			throw new IllegalArgumentException("Usage: DatabaseSchema <target-accdb-path>");
		}
		createEmptyDatabase(new File(args[0]));
	}

	public record TableSpec(String englishName, String legacyName, List<ColumnSpec> columns) {
	}

	public record ColumnSpec(String englishName, String legacyName, DataType type, boolean primaryKey, Integer defaultIntValue) {
		/**
		 * Primary keys are LONG columns with a default of 0, but both DDL builders leave out the
		 * default for primary-key columns.
		 */
		private static ColumnSpec pk(String englishName, String legacyName) {
			return new ColumnSpec(englishName, legacyName, DataType.LONG, true, 0);
		}

		private static ColumnSpec longCol(String englishName, String legacyName, int defaultValue) {
			return new ColumnSpec(englishName, legacyName, DataType.LONG, false, defaultValue);
		}

		private static ColumnSpec textCol(String englishName, String legacyName) {
			return new ColumnSpec(englishName, legacyName, DataType.TEXT, false, null);
		}

		private static ColumnSpec memoCol(String englishName, String legacyName) {
			return new ColumnSpec(englishName, legacyName, DataType.MEMO, false, null);
		}
	}
}
