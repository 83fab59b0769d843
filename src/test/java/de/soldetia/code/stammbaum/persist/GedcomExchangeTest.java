/*
 * Checks that a full GEDCOM export, imported into a fresh database, yields the same loaded rows.
 * It also checks that ExportFilter scopes and protection keep persons and families out of the
 * file. Each test builds its own databases under the per-test temporary folder, and the open
 * database is closed after every test.
 */
package de.soldetia.code.stammbaum.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.ConfigDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GEDCOM import and export (GedComManager, ExportFilter). */
class GedcomExchangeTest {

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
	void exportAndReimportKeepTheFamily() throws Exception {
		ExchangeFamily.newDatabaseWithFamily(dir.resolve("a"));
		// Snapshot of the rows loaded from database a, compared after the round trip.
		TreeSet<String> before = DbTestSupport.loaded();
		String ged = dir.resolve("baum.ged").toString();
		GedComManager.exportFile(ged, ExportFilter.all());

		// Database b becomes the open one, so the import writes into it.
		ConfigDatabase b = ExchangeFamily.newDatabase(dir.resolve("b"));
		GedComManager.importFile(ged);
		// The comparison below reads the lists loaded after reopening b.
		ExchangeFamily.reload(b);

		// names, dates, places, parents, marriages, events, jobs, addresses and contacts
		assertEquals(before, DbTestSupport.loaded());
	}

	@Test
	void scopesAndProtectionLeaveOutWhatTheyShould() throws Exception {
		ExchangeFamily.newDatabaseWithFamily(dir.resolve("a"));
		Path ged = dir.resolve("baum.ged");

		// relatives of Hans: his parents and his wife, not Otto; Hans and Paula live: placeholders
		Set<Integer> relatives = ExportFilter.collectRelatives(App.persons.getById(3));
		// Ids 1 and 2 are the parents of 3 and id 4 is the spouse; 5 has no link to 3.
		assertEquals(Set.of(1, 2, 3, 4), relatives);
		// The second argument turns protection on: the living persons 3 and 4 are written with the
		// placeholder name counted below.
		GedComManager.exportFile(ged.toString(), new ExportFilter(relatives, true));
		String text = Files.readString(ged);
		// Person 2 is written under her birth name Schulz, not under her last name.
		assertTrue(text.contains("1 NAME Karl /Meier/") && text.contains("1 NAME Erna /Schulz/"), text);
		assertTrue(text.contains("2 DATE 01 MAY 1948"), text);
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences: two, one per living person.
		assertEquals(2, text.split("1 NAME Lebend //", -1).length - 1, text);
		// None of the protected persons' names, the birth year of id 3, the marriage year of 3 and
		// 4, the contact or the street may appear.
		for (String hidden : new String[] { "Otto", "Hans", "Paula", "1950", "1975", "hans@example.org", "Gartenweg" })
			assertFalse(text.contains(hidden), hidden);

		// visible rows Karl and Otto: no family, since neither spouse nor child is exported
		GedComManager.exportFile(ged.toString(), new ExportFilter(Set.of(1, 5), false));
		text = Files.readString(ged);
		assertTrue(text.contains("1 NAME Otto /Fremd/") && text.contains("1 NAME Karl /Meier/"), text);
		// No FAM record is written: the spouse and child of person 1 are left out, and person 5
		// has neither.
		assertFalse(text.contains("Erna") || text.contains("Hans") || text.contains(" FAM"), text);
	}
}
