/*
 * Round trips through each supported database kind: a new file or server database is written with
 * the sample family, reopened and compared field by field. The server tests add
 * DbManager.testConnection, creation of a missing database on open, repair of a dropped column and
 * wrong credentials. Server cases run only when DbTestSupport.server finds the test server
 * variables; otherwise they are skipped. The error paths check that a file which is no database
 * stays untouched and that no connection remains.
 */
package de.soldetia.code.stammbaum.persist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.model.MediaContent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** New file databases, server databases created on connect, the Test button, and error paths. */
class DatabaseRoundTripTest {

	@TempDir
	Path dir;

	/**
	 * Set by tests that create a database so the cleanup can drop a server database. JUnit gives
	 * each test a new instance, so the field is null in tests that never set it, and dropIfServer
	 * then does nothing.
	 */
	private ConfigDatabase created;

	@BeforeAll
	static void initApp() {
		DbTestSupport.initApp();
	}

	@AfterEach
	void close() throws SQLException {
		// Dropping comes first; dropIfServer closes DbManager itself before it connects to the
		// server.
		DbTestSupport.dropIfServer(created);
		DbManager.closeDatabase();
	}

	@ParameterizedTest
	@EnumSource(value = DatabaseType.class, names = { "SQLite", "Access", "MySQL", "PostgreSQL" })
	void personDataIsSavedAndReadBack(DatabaseType type) throws Exception {
		created = DbTestSupport.newDatabase(type, dir);
		DbTestSupport.openAndLoad(created);
		// A new database must load with no persons before the sample is written.
		assertEquals(0, App.persons.getSize());
		List<Object> sample = DbTestSupport.sample(0);
		DbTestSupport.write(sample);
		DbManager.closeDatabase();

		DbTestSupport.openAndLoad(created);
		assertEquals(DbTestSupport.describe(sample), DbTestSupport.loaded());
		assertEquals(type, DbManager.getDatabaseType());
	}

	@ParameterizedTest
	@EnumSource(value = DatabaseType.class, names = { "MySQL", "PostgreSQL" })
	void serverConnectionIsTestedAndMissingDatabaseCreatedOnOpen(DatabaseType type) throws Exception {
		created = DbTestSupport.newDatabase(type, dir);
		// Test button: a database that does not exist yet is an error, and Test creates nothing
		assertThrows(SQLException.class, () -> DbManager.testConnection(created));
		DbManager.openDatabase(created);
		assertDoesNotThrow(() -> DbManager.testConnection(created));
		// the schema is there: the prepared statements run on every table
		DbManager.loadPersons();
		DbManager.loadRelations();
		// a column missing in an older database is added again on the next open
		try (Statement st = DbManager.getConnection().createStatement()) {
			// Removes the content column as an older database would lack it; writing a person and
			// a medium and reading the medium back as Profile then shows the column was added
			// again on reopen.
			st.executeUpdate("ALTER TABLE media DROP COLUMN content");
		}
		DbManager.closeDatabase();
		DbTestSupport.openAndLoad(created);
		DbTestSupport.write(List.of(DbTestSupport.sample(0).get(0), DbTestSupport.sample(0).get(7)));
		DbManager.loadMedia();
		assertEquals(MediaContent.Profile, App.media.getById(1).getContent());

		ConfigDatabase wrong = DbTestSupport.server(type, created.getDatabase());
		wrong.setPassword("wrong-password");
		assertThrows(SQLException.class, () -> DbManager.testConnection(wrong));
		assertThrows(SQLException.class, () -> DbManager.openDatabase(wrong));
		assertFalse(DbManager.isConnected());
	}

	@Test
	void serverDatabaseWithUnsafeNameIsNotCreated() {
		// The name holds a backtick and a semicolon; the open is expected to fail with
		// SQLException and leave no connection. The test is skipped without the MySQL variables.
		ConfigDatabase bad = DbTestSupport.server(DatabaseType.MySQL, "stammbaum_test`; drop");
		assertThrows(SQLException.class, () -> DbManager.openDatabase(bad));
		assertFalse(DbManager.isConnected());
	}

	@Test
	void fileConnectionTest() throws Exception {
		ConfigDatabase sqlite = DbTestSupport.newDatabase(DatabaseType.SQLite, dir);
		ConfigDatabase access = DbTestSupport.newDatabase(DatabaseType.Access, dir);
		assertDoesNotThrow(() -> DbManager.testConnection(sqlite));
		assertDoesNotThrow(() -> DbManager.testConnection(access));
		assertThrows(SQLException.class, () -> DbManager.testConnection(new ConfigDatabase(dir.resolve("fehlt.sqlite").toString())));
		// A missing file and a null config both fail with SQLException, not with another exception
		// type.
		assertThrows(SQLException.class, () -> DbManager.testConnection(null));
	}

	@ParameterizedTest
	@EnumSource(value = DatabaseType.class, names = { "SQLite", "Access" })
	void fileThatIsNoDatabaseGivesAnErrorAndStaysUnchanged(DatabaseType type) throws Exception {
		Path file = dir.resolve("notiz." + type.getFileExtension());
		// 26 bytes a line times 200 lines gives 5200 bytes of plain text under a database
		// extension.
		byte[] text = "Dies ist keine Datenbank.\n".repeat(200).getBytes();
		Files.write(file, text);
		ConfigDatabase cfg = new ConfigDatabase(file.toString());
		cfg.setType(type);
		assertThrows(SQLException.class, () -> DbTestSupport.openAndLoad(cfg));
		assertFalse(DbManager.isConnected());
		assertArrayEquals(text, Files.readAllBytes(file));
		assertThrows(SQLException.class, () -> DbManager.testConnection(cfg));
		// Only the file itself may remain, so neither the open nor the test may leave another file
		// beside it.
		assertTrue(Files.list(dir).allMatch(file::equals), "no side files left");
	}
}
