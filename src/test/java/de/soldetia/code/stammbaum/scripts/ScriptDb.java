package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.persist.DatabaseSchema;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.DbTestSupport;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The script tests' database: the App models as App.init builds them and a new SQLite database
 * holding the given rows, opened and loaded the way StammbaumFrame.openDatabase does it.
 */
final class ScriptDb {

	private ScriptDb() {
	}

	/** A new SQLite file with the rows of the given SQL inserts. */
	static File create(Path dir, String... inserts) throws Exception {
		// The name is fixed, so each test needs its own @TempDir.
		File f = dir.resolve("baum.sqlite").toFile();
		DatabaseSchema.createEmptyDatabase(f, DatabaseType.SQLite);
		// The rows go in through plain JDBC before the program opens the file, so no model sees
		// them until the load.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
				Statement st = c.createStatement()) {
			for (String sql : inserts)
				st.executeUpdate(sql);
		}
		return f;
	}

	/** Models set up, the database created and loaded (without the window). */
	static void open(Path dir, String... inserts) throws Exception {
		File f = create(dir, inserts);
		// Must follow create: openAndLoad reads the rows that are already there.
		DbTestSupport.initApp();
		ConfigDatabase cfg = new ConfigDatabase(f.getPath());
		cfg.setType(DatabaseType.SQLite);
		DbTestSupport.openAndLoad(cfg);
	}

	/** The rows of a query on the open database: columns joined by "|", rows by ";". */
	static String query(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		// The program's own connection, so it sees what the scripts wrote.
		try (Statement st = DbManager.getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= n; i++)
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		// No rows give "".
		return String.join(";", rows);
	}

	/** The finding ids of a report, in report order. */
	static List<String> ids(ScriptReport report) {
		return report.getFindings().stream().map(ScriptFinding::getId).toList();
	}
}
