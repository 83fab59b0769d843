/*
 * Runs the database scripts directly on a SQLite database that ScriptDb.open builds from the given
 * statements. Each test first compares the finding ids of testReport, then calls execute, whose
 * result counts the changes. It reads the outcome back with query, which joins columns with | and
 * rows with ;.
 */
package de.soldetia.code.stammbaum.scripts;

import static de.soldetia.code.stammbaum.scripts.ScriptDb.ids;
import static de.soldetia.code.stammbaum.scripts.ScriptDb.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.persist.DbManager;

import java.nio.file.Path;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database scripts (Edit › Scripts…, category database) on a SQLite database made to contain
 * what they find: each test run's findings and the data its execute changes.
 */
class DatabaseScriptsTest {

	@TempDir
	Path dir;

	@Test
	void compactDatabaseChecksIntegrityAndVacuums() throws Exception {
		// Fills 200 rows of 4000 hex characters each (2000 random bytes) and drops the table,
		// leaving free pages in the file.
		ScriptDb.open(dir, "create table ballast (t text)",
				"insert into ballast select hex(randomblob(2000)) from (with recursive n(i) as (select 1 union all select i + 1 from n where i < 200) select i from n)",
				"drop table ballast");
		CompactDatabase s = new CompactDatabase();
		ScriptReport r = s.testReport();
		assertEquals(List.of("compactDb:sqlite"), ids(r));
		assertTrue(r.getFindings().get(0).getCurrentValue().contains("Integrität in Ordnung"), r.getFindings().get(0).getCurrentValue());
		// Free pages exist before execute; afterwards the freelist count is 0.
		assertTrue(!query("pragma freelist_count").equals("0"));
		assertEquals(1, s.execute(new StringBuilder()));
		assertEquals("0", query("pragma freelist_count"));
	}

	@Test
	void fixFavoritesPositionsCloseGaps() throws Exception {
		// Positions 1, 4 and 7 become 1, 2 and 3; favourite 1 is already in place, so only 2 and 3
		// are found.
		ScriptDb.open(dir, "insert into person (id, last_name) values (1, 'A')", "insert into person (id, last_name) values (2, 'B')",
				"insert into person (id, last_name) values (3, 'C')", "insert into favorite (id, position) values (1, 1)",
				"insert into favorite (id, position) values (2, 4)", "insert into favorite (id, position) values (3, 7)");
		FixFavoritesPositions s = new FixFavoritesPositions();
		assertEquals(List.of("fixFavPos:2", "fixFavPos:3"), ids(s.testReport()));
		assertEquals(2, s.execute(new StringBuilder()));
		assertEquals("1|1;2|2;3|3", query("select id, position from favorite order by id"));
	}

	@Test
	void fixMediaPositionsRenumbersMapsAndMedia() throws Exception {
		ScriptDb.open(dir, "insert into person (id, last_name) values (1, 'A')",
				"insert into media_category (id, parent_id, label) values (1000000001, 0, 'Briefe')",
				"insert into media_map (id, category_id, person_id, position) values (1, 1000000001, 1, 1)",
				"insert into media (id, category_id, position, path) values (1, 1, 1, 'a.png')",
				"insert into media (id, category_id, position, path) values (2, 1, 2, 'b.png')",
				"insert into media (id, category_id, position, path) values (3, 1000000001, 1, 'c.png')");
		// opening an old database already renumbers (UpdateHandler.updateDatabase2): put gaps in afterwards
		try (Statement st = DbManager.getConnection().createStatement()) {
			// Positions 1, 2 and 1 become 3, 6 and 3.
			st.executeUpdate("update media set position = position * 3");
		}
		// Reloads the media lists so the script sees the gaps written by SQL.
		DbManager.loadMedia();
		// The map's position changes only in the loaded list; the script still reports it, and
		// execute sets it back to 1.
		App.mediaMaps.getById(1).setPosition(3);
		FixMediaPositions s = new FixMediaPositions();
		// Findings come for media 1 and 2, then the map, then medium 3 of the other category;
		// execute sets positions 1, 2 and 1.
		assertEquals(List.of("fixMedPos:1", "fixMedPos:2", "fixMedMapPos:1", "fixMedPos:3"), ids(s.testReport()));
		assertEquals(4, s.execute(new StringBuilder()));
		assertEquals("1|1;2|2;3|1", query("select id, position from media order by id"));
		assertEquals("1", query("select position from media_map"));
	}

	@Test
	void repairDatabaseIntegrityRemovesDanglingReferences() throws Exception {
		// Person 9 does not exist, yet rows use it as the father of 1, as a link in 1's notes and
		// as a relation partner. It is also a map owner, a favourite and a compare-ignore partner.
		// Category 1000000002 is used by nothing, and medium 1 points at category 5, which no row
		// here has.
		ScriptDb.open(dir, "insert into person (id, last_name, father_id, notes) values (1, 'A', 9, "
				+ "'<!--stammbaum-rich-v1-->{\"t\":\"siehe Karl\",\"s\":[{\"o\":6,\"l\":4,\"lk\":\"person:9\"}]}')",
				"insert into person (id, last_name) values (2, 'B')",
				"insert into relation (id, category_id, person1_id, person2_id) values (1, 1, 1, 9)",
				"insert into media_category (id, parent_id, label) values (1000000002, 0, 'Leer')",
				"insert into media_map (id, category_id, person_id, position) values (1, 2, 9, 1)",
				"insert into media (id, category_id, position, path) values (1, 5, 1, 'a.png')",
				"insert into favorite (id, position) values (9, 1)",
				"insert into compare_ignore (id, person1_id, person2_id) values (1, 1, 9)");
		try (Statement st = DbManager.getConnection().createStatement()) {	// a row no list loads (loading it would fail)
			st.executeUpdate("insert into address (id, person_id, city) values (1, 9, 'Bonn')");
		}
		RepairDatabaseIntegrity s = new RepairDatabaseIntegrity();
		assertEquals(List.of("dbInt:father:1", "dbInt:address:1", "dbInt:relation:1", "dbInt:mediaMap:1", "dbInt:medium:1",
				"dbInt:mediaCat:1000000002", "dbInt:fav:9", "dbInt:ci:1", "dbInt:noteLink:1:person:9"), ids(s.testReport()));
		// Nine findings give nine changes.
		assertEquals(9, s.execute(new StringBuilder()));
		assertEquals("0", query("select father_id from person where id = 1"));
		// The note keeps its text but loses the link to person 9.
		assertTrue(query("select notes from person where id = 1").contains("siehe Karl")
				&& !query("select notes from person where id = 1").contains("person:9"));
		// Every dangling row was deleted, so the seven counts add up to 0.
		assertEquals("0", query("select (select count(*) from address) + (select count(*) from relation) + (select count(*) from media_map)"
				+ " + (select count(*) from media) + (select count(*) from media_category) + (select count(*) from favorite)"
				+ " + (select count(*) from compare_ignore)"));
	}
}
