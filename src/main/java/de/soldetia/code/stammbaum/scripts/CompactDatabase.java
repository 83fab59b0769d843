/*
 * Reports on the active database and, when run over the whole dataset, compacts it. For SQLite,
 * buildReport yields one finding with the integrity_check result, the file size and the
 * reclaimable space; other database types get a hint finding only. Neither finding carries a fix
 * action. Instead, executeWholeDataset calls DbManager.compactActiveSqliteDatabase and compares
 * the file size before and after.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.util.I18n;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Prüft die physische Datenbankgröße und komprimiert SQLite-Datenbankdateien mit
 * {@code VACUUM} (inkl. {@code ANALYZE}).
 *
 * <p>Im Bericht wird das Ergebnis von {@code PRAGMA integrity_check} sowie der
 * freigebbare Speicher ausgegeben; andere Datenbanktypen erhalten nur einen Hinweis.</p>
 */
public class CompactDatabase extends Script {

	@Override
	public String getName() { return I18n.t("script.compactDb.name"); }

	@Override
	public String getDescription() { return I18n.t("script.compactDb.desc"); }

	@Override
	public ScriptCategory getCategory() { return ScriptCategory.DATABASE; }

	@Override
	public ExecutionMode getExecutionMode() {
		return ExecutionMode.ALL_OR_NOTHING;
	}

	@Override
	public boolean isFastForQuickAudit() {
		return false;
	}

	@Override
	public String getResultUnit() { return I18n.t("script.compactDb.unit"); }

	@Override
	protected ScriptReport buildReport() throws Exception {
		ScriptReport report = new ScriptReport();
		// Without a connection or an active database, the report is empty.
		Connection conn = DbManager.getConnection();
		ConfigDatabase activeDb = DbManager.getActiveDatabase();
		if (conn == null || activeDb == null) {
			return report;
		}
		DatabaseType type = DbManager.getDatabaseType();
		// A file is resolved only for file databases that have a path. Otherwise the size shows as
		// "-" for SQLite, or as the type name for other databases.
		File localFile = activeDb.isFileDatabase() && activeDb.getPath() != null
				? new File(activeDb.getPath())
				: null;

		if (type == DatabaseType.SQLite) {
			List<String> checkLines = new ArrayList<>();
			try (Statement st = conn.createStatement();
					ResultSet rs = st.executeQuery("PRAGMA integrity_check")) {
				while (rs.next()) {
					String line = rs.getString(1);
					if (line != null && !line.isBlank()) {
						checkLines.add(line.trim());
					}
				}
			}
			// Integrity counts as OK only when there is exactly one non-blank line equal to "ok",
			// ignoring case. Any other output is shown with its lines joined by "; ".
			boolean integrityOk = checkLines.size() == 1 && "ok".equalsIgnoreCase(checkLines.get(0));
			String integrityStatus = integrityOk
					? I18n.t("script.compactDb.integrityOk")
					: String.join("; ", checkLines);

			long freeBytes = 0L;
			try (Statement st = conn.createStatement()) {
				long freePages = querySingleLong(st, "PRAGMA freelist_count");
				long pageSize = querySingleLong(st, "PRAGMA page_size");
				if (freePages > 0 && pageSize > 0) {
					freeBytes = freePages * pageSize;
				}
			}

			String sizeStr = localFile != null && localFile.isFile()
					? formatSize(localFile.length())
					: "-";
			String freeStr = formatSize(freeBytes);
			String line = activeDb.getDisplayName()
					+ ": " + integrityStatus
					+ " (" + sizeStr + ", " + I18n.t("script.compactDb.reclaimable", freeStr) + ")";
			report.addFinding(new ScriptFinding(
					"compactDb:sqlite",
					activeDb.getDisplayName(),
					"SQLite",
					sizeStr + " · " + integrityStatus,
					I18n.t("script.compactDb.proposeVacuum", freeStr),
					line,
					null,
					null,
					false));
			// The summary counts the SQLite finding as 1, while the non-SQLite hint counts as 0.
			report.setExplicitSummaryCount(1);
		} else {
			String sizeStr = localFile != null && localFile.isFile()
					? formatSize(localFile.length())
					: type.toString();
			String msg = I18n.t("script.compactDb.nonSqliteHint", type.toString());
			report.addFinding(new ScriptFinding(
					"compactDb:other",
					activeDb.getDisplayName(),
					type.toString(),
					sizeStr,
					msg,
					activeDb.getDisplayName() + ": " + msg,
					null,
					null,
					false));
			report.setExplicitSummaryCount(0);
		}
		return report;
	}

	@Override
	protected int executeWholeDataset(StringBuilder results) throws Exception {
		Connection conn = DbManager.getConnection();
		ConfigDatabase activeDb = DbManager.getActiveDatabase();
		if (conn == null || activeDb == null) {
			return 0;
		}
		// Non-SQLite databases only get the hint and report 0 changes.
		if (DbManager.getDatabaseType() != DatabaseType.SQLite) {
			results.append(I18n.t("script.compactDb.nonSqliteHint", DbManager.getDatabaseType().toString())).append('\n');
			return 0;
		}
		File localFile = activeDb.isFileDatabase() && activeDb.getPath() != null
				? new File(activeDb.getPath())
				: null;
		// -1 marks an unknown size. A before/after line needs both sizes; otherwise a fixed
		// success text is written.
		long beforeBytes = localFile != null && localFile.isFile() ? localFile.length() : -1L;
		DbManager.compactActiveSqliteDatabase();
		long afterBytes = localFile != null && localFile.isFile() ? localFile.length() : -1L;
		if (beforeBytes >= 0 && afterBytes >= 0) {
			// Clamped to 0 in case the file grew.
			long saved = Math.max(0L, beforeBytes - afterBytes);
			results.append(I18n.t(
					"script.compactDb.vacuumDone",
					formatSize(beforeBytes),
					formatSize(afterBytes),
					formatSize(saved)
			)).append('\n');
		} else {
			results.append("VACUUM + ANALYZE OK\n");
		}
		return 1;
	}

	private static long querySingleLong(Statement st, String sql) {
		try (ResultSet rs = st.executeQuery(sql)) {
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception ignored) { }
		return 0L;
	}

	/**
	 * Uses binary 1024 steps and Locale.ROOT, so the decimal separator is always a dot. For
	 * example, 1536 gives "1.5 KB" and 1023 gives "1023 B".
	 */
	static String formatSize(long bytes) {
		if (bytes < 1024L) {
			return bytes + " B";
		}
		if (bytes < 1024L * 1024L) {
			return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
		}
		return String.format(Locale.ROOT, "%.2f MB", bytes / (1024.0 * 1024.0));
	}
}
