/*
 * Runs the person scripts that only report against a new SQLite database filled by ScriptDb.open,
 * with rows built so that each kind of finding appears. testReport produces the report without the
 * dialog, and ScriptDb.ids lists the finding ids in report order, which the tests compare whole. A
 * single finding can still write its proposal through applySingle.
 */
package de.soldetia.code.stammbaum.scripts;

import static de.soldetia.code.stammbaum.scripts.ScriptDb.ids;
import static de.soldetia.code.stammbaum.scripts.ScriptDb.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The person scripts that only report (Edit › Scripts…), on databases made to contain what they find. */
class PersonAuditScriptsTest {

	/**
	 * An instance field, so each test gets its own folder and its own new database file.
	 */
	@TempDir
	Path dir;

	@Test
	void checkPlausibilityFindsImplausibleDataAndProposesBirthName() throws Exception {
		// Person 1 dies before birth and its job ends before it starts. Persons 2 and 3 are each
		// other's father. Person 4, named Schmidt, has father Meier (5) and a relation to 6.
		ScriptDb.open(dir, "insert into person (id, last_name, birth_date, death_date) values (1, 'Alt', '1950-01-01', '1940-01-01')",
				"insert into job (id, person_id, start_date, end_date) values (1, 1, '1970-01-01', '1960-01-01')",
				"insert into person (id, last_name, father_id) values (2, 'Kreis', 3)",
				"insert into person (id, last_name, father_id) values (3, 'Kreis', 2)",
				"insert into person (id, last_name, father_id) values (4, 'Schmidt', 5)",
				"insert into person (id, last_name) values (5, 'Meier')",
				"insert into person (id, last_name) values (6, 'Schmidt')",
				"insert into relation (id, category_id, person1_id, person2_id) values (1, 1, 6, 4)");
		ScriptReport r = new CheckPlausibility().testReport();
		assertEquals(List.of("plaus:deathBeforeBirth:1", "plaus:jobRange:1", "plaus:cycle:2", "plaus:cycle:3",
				"plaus:missingBirthname:4"), ids(r));
		// Finding 4 is the missing birth name; applying it writes the father's last name, Meier.
		assertTrue(r.getFindings().get(4).applySingle());	// the one fix, applied per finding
		assertEquals("Meier", query("select birth_name from person where id = 4"));
	}

	@Test
	void findIsolatedPersonsReportsUnlinkedPersonsAndGroups() throws Exception {
		// Persons 1, 2 and 3 are linked through father_id, 5 and 6 only through a relation, and 4
		// not at all.
		ScriptDb.open(dir, "insert into person (id, last_name) values (1, 'Vater')",
				"insert into person (id, last_name, father_id) values (2, 'Kind', 1)",
				"insert into person (id, last_name, father_id) values (3, 'Kind', 1)",
				"insert into person (id, last_name) values (4, 'Allein')",
				"insert into person (id, last_name) values (5, 'Paar')",
				"insert into person (id, last_name) values (6, 'Paar')",
				"insert into relation (id, category_id, person1_id, person2_id) values (1, 2, 5, 6)");
		ScriptReport r = new FindIsolatedPersons().testReport();
		// The linked pair is reported as a single group under id 5, ahead of the lone person 4.
		assertEquals(List.of("isolated:subtree:5", "isolated:person:4"), ids(r));
		// The header text is passed as the message, so a failure shows it.
		assertTrue(r.getHeaderText().contains("3"), r.getHeaderText());
	}
}
