/*
 * Starts the program with three persons of one last name. FindDuplicatePersons must pair 1 and 2,
 * whose first names overlap and whose birth dates lie a year apart. It must not pair 3, who shares
 * name and date with 1 but is male. Applying the single finding stores the pair in compare_ignore,
 * and a new report then finds nothing.
 */
package de.soldetia.code.stammbaum.scripts;

import static de.soldetia.code.stammbaum.scripts.ScriptDb.ids;
import static de.soldetia.code.stammbaum.scripts.ScriptDb.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.TestApp;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Find duplicate persons in the running program: its per-finding fix marks the pair as ignored. */
class FindDuplicatePersonsTest {

	@Test
	void findsLikelyDuplicatesAndIgnoresAPair(@TempDir Path dir) throws Exception {
		TestApp.start(ScriptDb.create(dir, "insert into person (id, last_name, first_name, sex, birth_date) values (1, 'Müller', 'Anna', 'F', '1905-03-01')",
				"insert into person (id, last_name, first_name, sex, birth_date) values (2, 'Müller', 'Anna Maria', 'F', '1906-05-02')",
				"insert into person (id, last_name, first_name, sex, birth_date) values (3, 'Müller', 'Anna', 'M', '1905-03-01')"));
		TestApp.onEdt(() -> {
			FindDuplicatePersons s = new FindDuplicatePersons();
			ScriptReport r = s.testReport();
			assertEquals(List.of("dupPerson:1:2"), ids(r));
			// applySingle returns true once the pair has been stored.
			assertTrue(r.getFindings().get(0).applySingle());
			assertEquals("1|2", query("select person1_id, person2_id from compare_ignore"));
			assertEquals(List.of(), ids(s.testReport()));
		});
	}
}
