/*
 * Copies every table listed in DatabaseSchema.TABLES from an Access file into a newly created
 * SQLite file over two JDBC connections. convert checks the paths and, if needed, migrates the
 * source into a temporary copy. It then creates the SQLite schema and calls copyTable for each
 * table inside one transaction. After the commit, verify checks the row counts before the ".part"
 * file is moved onto the target. The finally block deletes the ".part" file and any temporary
 * source copy, whether the conversion succeeds or fails.
 */
package de.soldetia.code.stammbaum.persist;

import com.healthmarketscience.jackcess.DataType;

import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.DatabaseType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Converts an Access (.accdb) database to a SQLite (.sqlite) database.
 * Copies data table by table via JDBC.
 * <p>
 * Can be used programmatically or as a CLI:
 * <pre>java -cp ... AccessToSqliteConverter source.accdb target.sqlite</pre>
 */
public final class AccessToSqliteConverter {

	/**
	 * Number of queued inserts sent per executeBatch call; 1201 copied rows go out as 500, 500 and
	 * 201.
	 */
	private static final int BATCH_SIZE = 500;

	/**
	 * Not instantiable; all entry points are static.
	 */
	private AccessToSqliteConverter() {
	}

	/**
	 * CLI entry point.
	 *
	 * @param args {@code <source.accdb> <target.sqlite>}
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2)
			throw new IllegalArgumentException("Usage: AccessToSqliteConverter <source.accdb> <target.sqlite>");
		Map<String, Integer> counts = convert(new File(args[0]), new File(args[1]));
		System.out.println("Converted: " + counts);
	}

	/**
	 * Converts an Access database to a new SQLite database.
	 *
	 * @param accessFile existing Access source (.accdb)
	 * @param sqliteTarget non-existing SQLite target (.sqlite)
	 * @return row count copied per table name
	 * @throws IOException on a missing source, an existing target or a failed conversion
	 */
	public static Map<String, Integer> convert(File accessFile, File sqliteTarget) throws IOException {
		// A null or non-regular source fails with an IOException, while a null target fails with
		// an IllegalArgumentException.
		if (accessFile == null || !accessFile.isFile())
			throw new IOException("Source database file does not exist: " + accessFile);
		if (sqliteTarget == null)
			throw new IllegalArgumentException("sqliteTarget must not be null");
		if (sqliteTarget.exists())
			throw new IOException("Target file already exists: " + sqliteTarget);
		File parent = sqliteTarget.getAbsoluteFile().getParentFile();
		// Missing parent directories are created so the ".part" file can be written next to the
		// target.
		if (parent != null && !parent.exists())
			parent.mkdirs();

		// the database is written to a ".part" file which is moved to the target only on success
		Path part = Path.of(sqliteTarget.getAbsolutePath() + ".part");
		Path tempSource = null;
		try {
			// Removes a leftover ".part" file so the new database starts empty.
			Files.deleteIfExists(part);
			File effective = accessFile;
			if (DatabaseSchema.needsMigration(accessFile)) {
				// migrate into a temporary copy, the source file stays untouched
				tempSource = Files.createTempFile("stammbaum-convert-", ".accdb");
				DatabaseSchema.migrateToFile(accessFile, tempSource.toFile());
				effective = tempSource.toFile();
			}
			ConfigDatabase srcCfg = new ConfigDatabase(effective.getAbsolutePath());
			srcCfg.setType(DatabaseType.Access);
			ConfigDatabase dstCfg = new ConfigDatabase(part.toString());
			dstCfg.setType(DatabaseType.SQLite);

			Map<String, Integer> counts = new LinkedHashMap<>();
			try (Connection in = DbManager.openJdbcConnection(srcCfg, false);
						Connection out = DbManager.openJdbcConnection(dstCfg, true)) {
				// The schema is created while autocommit is still on, so a rollback below does not
				// undo table creation.
				DatabaseSchema.ensureSqlSchema(out, DatabaseType.SQLite);
				out.setAutoCommit(false);
				try {
					for (DatabaseSchema.TableSpec table : DatabaseSchema.TABLES)
						counts.put(table.englishName(), copyTable(in, out, table));
					out.commit();
				} catch (SQLException | RuntimeException e) {
					// A failing rollback is ignored so that the original exception is the one
					// propagated.
					try { out.rollback(); } catch (SQLException ignored) { }
					throw e;
				}
				// Runs after the commit; a mismatch throws SQLException, which becomes an
				// IOException, and the ".part" file is then deleted instead of moved.
				verify(out, counts);
			}
			try {
				// An atomic move is tried first; any IOException from it falls back to a plain
				// move.
				Files.move(part, sqliteTarget.toPath(), StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException atomicNotSupported) {
				Files.move(part, sqliteTarget.toPath());
			}
			return counts;
		} catch (SQLException e) {
			// Only SQLException is wrapped; IOExceptions from migration or moving and
			// RuntimeExceptions pass through unchanged.
			throw new IOException("Conversion failed: " + e.getMessage(), e);
		} finally {
			Files.deleteIfExists(part);
			if (tempSource != null)
				Files.deleteIfExists(tempSource);
		}
	}

	/**
	 * Suggests a unique target name next to the Access file: {@code name.sqlite},
	 * then {@code name (2).sqlite}, {@code name (3).sqlite}, ...
	 */
	public static File suggestTarget(File accessFile) {
		// Strips only the last extension: "family.v2.accdb" becomes "family.v2", and a name
		// without a dot stays whole.
		String name = accessFile.getName().replaceFirst("\\.[^.]+$", "");
		File dir = accessFile.getAbsoluteFile().getParentFile();
		File candidate = new File(dir, name + ".sqlite");
		int i = 2;
		// If name.sqlite and name (2).sqlite exist, i has reached 3 and name (3).sqlite is
		// returned.
		while (candidate.exists())
			candidate = new File(dir, name + " (" + i++ + ").sqlite");
		return candidate;
	}

	private static int copyTable(Connection in, Connection out, DatabaseSchema.TableSpec table) throws SQLException {
		List<DatabaseSchema.ColumnSpec> cols = table.columns();
		// SQL uses lower-cased names, while lookups use upper-cased keys from columnIndexMap, so
		// column matching ignores case.
		String name = table.englishName().toLowerCase(Locale.ROOT);
		StringBuilder colList = new StringBuilder();
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < cols.size(); i++) {
			if (i > 0) {
				colList.append(", ");
				placeholders.append(", ");
			}
			colList.append(cols.get(i).englishName().toLowerCase(Locale.ROOT));
			placeholders.append('?');
		}
		// Columns A and B on table X give "INSERT INTO x (a, b) VALUES (?, ?)".
		String insertSql = "INSERT INTO " + name + " (" + colList + ") VALUES (" + placeholders + ")";
		int copied = 0;
		try (Statement sel = in.createStatement();
					ResultSet rs = sel.executeQuery("SELECT * FROM " + name);
					PreparedStatement ins = out.prepareStatement(insertSql)) {
			Map<String, Integer> idx = columnIndexMap(rs);
			int pending = 0;
			while (rs.next()) {
				boolean skip = false;
				for (int i = 0; i < cols.size(); i++) {
					DatabaseSchema.ColumnSpec col = cols.get(i);
					// A column missing from the Access result gives a null index and is written as
					// its default or NULL rather than failing.
					Integer ci = idx.get(col.englishName().toUpperCase(Locale.ROOT));
					// A Number is truncated via intValue; null or any other type falls back to
					// defaultIntValue, or 0 if that is null.
					if (col.type() == DataType.LONG) {
						Object raw = ci != null ? rs.getObject((int) ci) : null;
						if (raw == null && col.primaryKey()) {
							// rows without a primary key value are skipped
							skip = true;
							break;
						}
						int v = raw instanceof Number n ? n.intValue()
										: col.defaultIntValue() != null ? col.defaultIntValue() : 0;
						ins.setInt(i + 1, v);
					} else {
						String s = ci != null ? rs.getString((int) ci) : null;
						if (s == null)
							ins.setNull(i + 1, Types.VARCHAR);
						else
							ins.setString(i + 1, s);
					}
				}
				// A skipped row is neither batched nor counted, so the expected count matches the
				// inserted rows; its partly bound parameters are overwritten by the next row.
				if (skip)
					continue;
				ins.addBatch();
				copied++;
				if (++pending >= BATCH_SIZE) {
					ins.executeBatch();
					pending = 0;
				}
			}
			// Sends the last, partial batch.
			if (pending > 0)
				ins.executeBatch();
		}
		return copied;
	}

	private static void verify(Connection out, Map<String, Integer> expected) throws SQLException {
		for (Map.Entry<String, Integer> entry : expected.entrySet()) {
			try (Statement st = out.createStatement();
						ResultSet rs = st.executeQuery(
								"SELECT COUNT(*) FROM " + entry.getKey().toLowerCase(Locale.ROOT))) {
				// An empty result gives -1, which can never equal a copied count.
				int actual = rs.next() ? rs.getInt(1) : -1;
				if (actual != entry.getValue())
					throw new SQLException("Row count mismatch in table " + entry.getKey()
									+ ": expected " + entry.getValue() + ", actual " + actual);
			}
		}
	}

	/**
	 * Both name and label are registered upper-cased; putIfAbsent keeps the first index, so with
	 * duplicate names the leftmost column wins.
	 */
	private static Map<String, Integer> columnIndexMap(ResultSet rs) throws SQLException {
		Map<String, Integer> map = new HashMap<>();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String n = meta.getColumnName(i);
			if (n != null)
				map.putIfAbsent(n.toUpperCase(Locale.ROOT), i);
			String l = meta.getColumnLabel(i);
			if (l != null)
				map.putIfAbsent(l.toUpperCase(Locale.ROOT), i);
		}
		return map;
	}
}
