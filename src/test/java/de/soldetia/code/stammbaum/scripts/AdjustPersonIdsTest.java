/*
 * Starts the program on a database whose persons have ids 5 and 9, the second being the child of
 * the first, with a job and a favourite on person 9. It then runs AdjustPersonIds on the event
 * thread and checks the renumbered rows.
 */
package de.soldetia.code.stammbaum.scripts;

import static de.soldetia.code.stammbaum.scripts.ScriptDb.ids;
import static de.soldetia.code.stammbaum.scripts.ScriptDb.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.soldetia.code.stammbaum.TestApp;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Adjust person IDs in the running program: renumbers in the person table's order, references included. */
class AdjustPersonIdsTest {

	@Test
	void renumbersPersonsAndTheirReferences(@TempDir Path dir) throws Exception {
		TestApp.start(ScriptDb.create(dir, "insert into person (id, last_name) values (5, 'Mutter')",
				"insert into person (id, last_name, mother_id) values (9, 'Kind', 5)",
				"insert into job (id, person_id, label) values (1, 9, 'Lehrer')",
				"insert into favorite (id, position) values (9, 1)"));
		TestApp.onEdt(() -> {
			AdjustPersonIds s = new AdjustPersonIds();
			// One finding per person, in the order of the person table.
			assertEquals(List.of("renum:5", "renum:9"), ids(s.testReport()));
			assertEquals(2, s.execute(new StringBuilder()));
		});
		// Person 5 becomes 1 and person 9 becomes 2, and its mother id follows from 5 to 1.
		assertEquals("1|0;2|1", query("select id, mother_id from person order by id"));
		// The job's person id and the favourite's id both move from 9 to 2.
		assertEquals("2;2", query("select person_id from job") + ";" + query("select id from favorite"));
	}
}
