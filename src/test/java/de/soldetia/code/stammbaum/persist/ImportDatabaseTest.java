/*
 * Checks importing a whole database into the open SQLite one. For each source type, the imported
 * sample lands beside the existing one under shifted ids. A file that holds no database makes the
 * import fail and leaves the target unchanged. withSample builds a database of a type, writes
 * sample(0) and closes it, so each test opens the target itself before importing.
 */
package de.soldetia.code.stammbaum.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.DatabaseType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** File › Import DB… (DbManager.importDatabase). */
class ImportDatabaseTest {

	@TempDir
	Path dir;

	/**
	 * Kept in a field so that close() can drop a server-side source database even when an
	 * assertion has failed.
	 */
	private ConfigDatabase source;

	@BeforeAll
	static void initApp() {
		DbTestSupport.initApp();
	}

	@AfterEach
	void close() throws SQLException {
		// The source is dropped before the open database is closed.
		DbTestSupport.dropIfServer(source);
		DbManager.closeDatabase();
	}

	private ConfigDatabase withSample(DatabaseType type, Path folder) throws Exception {
		Files.createDirectories(folder);
		ConfigDatabase cfg = DbTestSupport.newDatabase(type, folder);
		DbTestSupport.openAndLoad(cfg);
		DbTestSupport.write(DbTestSupport.sample(0));
		DbManager.closeDatabase();
		return cfg;
	}

	@ParameterizedTest
	@EnumSource(value = DatabaseType.class, names = { "SQLite", "Access", "MySQL", "PostgreSQL" })
	void importedRowsGetShiftedIdsAndNothingIsLost(DatabaseType sourceType) throws Exception {
		source = withSample(sourceType, dir.resolve("quelle"));
		ConfigDatabase target = withSample(DatabaseType.SQLite, dir.resolve("ziel"));

		DbTestSupport.openAndLoad(target);
		// Imports into target, which openAndLoad left open.
		DbManager.importDatabase(source);
		DbManager.closeDatabase();
		DbTestSupport.openAndLoad(target);

		// the import equals writing the sample a second time with the next free ids;
		// favourites belong to the open database and are not imported
		List<Object> expected = new ArrayList<>(DbTestSupport.sample(0));
		expected.addAll(DbTestSupport.sample(1));
		TreeSet<String> want = DbTestSupport.describe(expected);
		// Removes the favourite line that the second copy would add.
		want.remove("[favorite, 3, 2]");
		assertEquals(want, DbTestSupport.loaded());
		// the target file was backed up before the import
		assertTrue(Files.isRegularFile(Path.of(target.getPath() + ".tmp")));
	}

	@ParameterizedTest
	@EnumSource(value = DatabaseType.class, names = { "SQLite", "Access" })
	void importOfAFileThatIsNoDatabaseChangesNothing(DatabaseType type) throws Exception {
		ConfigDatabase target = withSample(DatabaseType.SQLite, dir.resolve("ziel"));
		// The file carries the extension of the type under test, but its content is plain text:
		// 100 lines of 16 characters, 1600 bytes.
		Path junk = dir.resolve("notiz." + type.getFileExtension());
		Files.writeString(junk, "keine Datenbank\n".repeat(100));
		ConfigDatabase bad = new ConfigDatabase(junk.toString());
		bad.setType(type);

		DbTestSupport.openAndLoad(target);
		TreeSet<String> before = DbTestSupport.loaded();
		// Any exception type passes; the test only needs the import to fail.
		assertThrows(Exception.class, () -> DbManager.importDatabase(bad));
		DbManager.closeDatabase();
		// Reopening shows the stored rows, which must equal those before the attempt.
		DbTestSupport.openAndLoad(target);
		assertEquals(before, DbTestSupport.loaded());
	}
}
