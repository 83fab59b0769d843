/*
 * Exercises the file jobs of the persistence layer: converting an Access file to SQLite with
 * AccessToSqliteConverter, migrating legacy Access and SQLite schemas when a file is opened
 * through DbTestSupport.openAndLoad, renumbering media positions, and creating an empty Access
 * file with DatabaseSchema.main. The App models are set up once for the class. DbManager is used
 * through static calls and is closed after every test, so no connection carries into the next one.
 */
package de.soldetia.code.stammbaum.persist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Access to SQLite, migration on open, and DatabaseSchema.main. */
class DatabaseFileJobsTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void initApp() {
		DbTestSupport.initApp();
	}

	@AfterEach
	void close() throws SQLException {
		DbManager.closeDatabase();
	}

	@Test
	void accessIsConvertedToSqliteWithAllRows() throws Exception {
		ConfigDatabase access = DbTestSupport.newDatabase(DatabaseType.Access, dir);
		DbTestSupport.openAndLoad(access);
		List<Object> sample = DbTestSupport.sample(0);
		DbTestSupport.write(sample);
		DbManager.closeDatabase();
		File source = new File(access.getPath());
		// The source bytes are kept to prove at the end that converting only reads the Access
		// file.
		byte[] before = Files.readAllBytes(source.toPath());

		File target = AccessToSqliteConverter.suggestTarget(source);
		// The result maps table names to copied rows; sample 0 holds two persons and one
		// favourite, and there is one entry for each table in DatabaseSchema.TABLES.
		Map<String, Integer> counts = AccessToSqliteConverter.convert(source, target);
		assertEquals(2, counts.get("PERSON"));
		assertEquals(1, counts.get("FAVORITE"));
		assertEquals(DatabaseSchema.TABLES.size(), counts.size());
		ConfigDatabase sqlite = new ConfigDatabase(target.getPath());
		DbTestSupport.openAndLoad(sqlite);
		assertEquals(DatabaseType.SQLite, DbManager.getDatabaseType());
		// Equal descriptions mean every field of every sample record survived the copy into
		// SQLite.
		assertEquals(DbTestSupport.describe(sample), DbTestSupport.loaded());
		DbManager.closeDatabase();

		// the target exists now: a second conversion refuses, the next suggestion is a new name
		assertThrows(IOException.class, () -> AccessToSqliteConverter.convert(source, target));
		// With the first target now on disk, the next suggestion adds a counter to the base name.
		assertEquals("baum (2).sqlite", AccessToSqliteConverter.suggestTarget(source).getName());
		assertArrayEquals(before, Files.readAllBytes(source.toPath()), "source unchanged");
	}

	@Test
	void failedConversionLeavesNoFile() throws Exception {
		File notAccess = dir.resolve("kaputt.accdb").toFile();
		Files.writeString(notAccess.toPath(), "keine Datenbank");
		File target = dir.resolve("kaputt.sqlite").toFile();
		// A text file with an Access extension and a missing file both fail with IOException; the
		// listing below then shows that neither attempt left a target or a partial file behind.
		assertThrows(IOException.class, () -> AccessToSqliteConverter.convert(notAccess, target));
		assertThrows(IOException.class, () -> AccessToSqliteConverter.convert(dir.resolve("fehlt.accdb").toFile(), target));
		assertEquals(List.of("kaputt.accdb"), Files.list(dir).map(p -> p.getFileName().toString()).toList());
	}

	@Test
	void legacyAccessFileIsMigratedOnOpenWithBackup() throws Exception {
		File file = dir.resolve("alt.accdb").toFile();
		// The file is built straight with Jackcess in the V2007 format and with old German column
		// names, so it does not come from DatabaseSchema and needs migration.
		try (Database db = new DatabaseBuilder(file).setFileFormat(Database.FileFormat.V2007).create()) {
			Table person = new TableBuilder("PERSON")
					.addColumn(new ColumnBuilder("NUMMER", DataType.LONG))
					.addColumn(new ColumnBuilder("NAME", DataType.TEXT))
					.addColumn(new ColumnBuilder("VORNAME", DataType.TEXT))
					.addColumn(new ColumnBuilder("VATER", DataType.LONG))
					.addColumn(new ColumnBuilder("TITEL", DataType.TEXT))
					.toTable(db);
			// Values follow the column order NUMMER, NAME, VORNAME, VATER, TITEL; Karl's VATER of
			// 1 points at Otto.
			person.addRow(1, "Alt", "Otto", 0, "Dr.");
			person.addRow(2, "Alt", "Karl", 1, null);
		}
		assertTrue(DatabaseSchema.needsMigration(file));
		// File › Convert DB on a legacy file migrates a temporary copy; the file itself stays old
		assertEquals(2, AccessToSqliteConverter.convert(file, dir.resolve("alt.sqlite").toFile()).get("PERSON"));
		assertTrue(DatabaseSchema.needsMigration(file));
		// Opening migrates the file in place and keeps the old version next to it as
		// alt.accdb.bak.
		DbTestSupport.openAndLoad(new ConfigDatabase(file.getPath()));
		assertTrue(new File(file.getPath() + ".bak").isFile());
		assertFalse(DatabaseSchema.needsMigration(file));
		Person otto = App.persons.getById(1);
		assertEquals("Otto Alt", otto.getFirstName() + " " + otto.getLastName());
		// The old TITEL column has no field of its own after migration; its value is expected in
		// the notes.
		assertTrue(otto.getNotes().contains("Dr."), otto.getNotes());
		assertEquals(1, App.persons.getById(2).getFatherId());
	}

	@Test
	void legacySqliteTablesAreMigratedOnOpen() throws Exception {
		Path file = dir.resolve("alt.sqlite");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
		     Statement st = c.createStatement()) {
			st.executeUpdate("create table person (nummer integer primary key, name text, vorname text, titel text)");
			st.executeUpdate("insert into person values (1, 'Alt', 'Otto', 'Dr.')");
			st.executeUpdate("create table ereignis (nummer integer, nr_person integer, nr_kategorie integer, datum text, bezeichnung text)");
			st.executeUpdate("insert into ereignis values (7, 1, 1, '1900', 'Taufe')");
			st.executeUpdate("create table medien_postfix (nummer integer)");
			// renamed table that kept its legacy columns, where ID is the text of the contact
			st.executeUpdate("create table contact (nummer integer, nr_person integer, nr_kategorie integer, id text, text text)");
			st.executeUpdate("insert into contact values (3, 1, 1, 'otto@example.org', ''), (4, 1, 2, '0221 123', '')");
		}
		DbTestSupport.openAndLoad(new ConfigDatabase(file.toString()));
		assertTrue(App.persons.getById(1).getNotes().contains("Dr."));
		TreeSet<String> loaded = DbTestSupport.loaded();
		// describe writes each value with Arrays.toString, so the two blank places are an empty
		// location and empty notes; a null would print "null".
		assertTrue(loaded.contains("[event, 7, 1, 1, 1900, Taufe, , ]"), loaded.toString());
		assertTrue(loaded.contains("[contact, 3, 1, 1, otto@example.org, ]") && loaded.contains("[contact, 4, 1, 2, 0221 123, ]"), loaded.toString());
		DbManager.closeDatabase();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
		     Statement st = c.createStatement()) {
			// After migration the legacy tables ereignis and medien_postfix are gone from the
			// file, so querying them fails.
			assertThrows(SQLException.class, () -> st.executeQuery("select * from ereignis"));
			assertThrows(SQLException.class, () -> st.executeQuery("select * from medien_postfix"));
		}
	}

	@Test
	void mediaPositionsOfOldDatabasesAreRenumberedOnOpen() throws Exception {
		ConfigDatabase cfg = DbTestSupport.newDatabase(DatabaseType.SQLite, dir);
		DbTestSupport.openAndLoad(cfg);
		List<Object> sample = DbTestSupport.sample(0);
		((Medium) sample.get(7)).setPosition(5);
		// The medium at index 7 of the sample was given position 5; after the file is opened again
		// twice, position 1 is expected.
		DbTestSupport.write(sample);
		DbManager.closeDatabase();
		DbTestSupport.openAndLoad(cfg);
		DbManager.closeDatabase();
		DbTestSupport.openAndLoad(cfg);
		assertEquals(1, App.media.getById(1).getPosition());
	}

	@Test
	void schemaMainCreatesAnEmptyAccessDatabase() throws Exception {
		// The sub folder does not exist yet, so main has to create it before the file.
		File file = dir.resolve("sub/neu.accdb").toFile();
		DatabaseSchema.main(new String[] { file.getPath() });
		assertFalse(DatabaseSchema.needsMigration(file));
		DbTestSupport.openAndLoad(new ConfigDatabase(file.getPath()));
		assertEquals(DatabaseType.Access, DbManager.getDatabaseType());
		assertEquals(0, App.persons.getSize());
		// Called without a path, main rejects the arguments.
		assertThrows(IllegalArgumentException.class, () -> DatabaseSchema.main(new String[0]));
	}
}
