/*
 * Runs the person scripts that change data on a fresh SQLite database per test. Each test first
 * compares the finding ids from testReport, then calls execute with a StringBuilder for its log
 * and checks the returned count. It reads the written rows back through ScriptDb.query, whose "|"
 * joins columns and ";" joins rows. The count returned by execute need not equal the number of
 * findings, as the invalid date case shows.
 */
package de.soldetia.code.stammbaum.scripts;

import static de.soldetia.code.stammbaum.scripts.ScriptDb.ids;
import static de.soldetia.code.stammbaum.scripts.ScriptDb.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The person scripts that change data (Edit › Scripts…): each test run finds what the script
 * describes in a database made to contain it, and its execute (the path the dialog takes after its
 * licence check) writes what the findings propose. Without a licence none may be executed.
 */
class PersonFixScriptsTest {

	@TempDir
	Path dir;

	@Test
	void cleanTextFieldsTrimsAndCollapsesSpaces() throws Exception {
		// Only last_name, notes and the job label need work; first_name 'Anna' gives no finding.
		ScriptDb.open(dir, "insert into person (id, last_name, first_name, notes) values (1, '  Müller ', 'Anna', 'Gut ,  so')",
				"insert into job (id, person_id, label) values (1, 1, 'Lehrer   in')");
		CleanTextFields s = new CleanTextFields();
		assertEquals(List.of("p:1:last", "p:1:notes", "j:1:label"), ids(s.testReport()));
		assertFalse(s.hasExecute());
		assertEquals(3, s.execute(new StringBuilder()));
		// The union puts the job label in a row with a null second column; removing "|null" leaves
		// "Lehrer in". In the notes the space before the comma goes while the double space after
		// it stays.
		assertEquals("Müller|Gut,  so;Lehrer in",
				query("select last_name, notes from person union all select label, null from job").replace("|null", ""));
	}

	@Test
	void fixInvalidDateRepairsDatesAndMovesTheRestToNotes() throws Exception {
		// The two dates in day.month.year order can be read; 'irgendwann' cannot.
		ScriptDb.open(dir, "insert into person (id, last_name, birth_date, death_date, notes) values (1, 'Müller', '9.8.1933', 'irgendwann', '')",
				"insert into event (id, person_id, event_date) values (1, 1, '20.3.1933')");
		FixInvalidDate s = new FixInvalidDate();
		ScriptReport r = s.testReport();
		assertEquals(List.of("p:1:bd", "p:1:dd", "e:1:date"), ids(r));
		StringBuilder out = new StringBuilder();
		// Only the two readable dates are written, as ISO yyyy-MM-dd, each logged as "Person id:
		// old -> new".
		assertEquals(2, s.execute(out));
		assertTrue(out.toString().startsWith("Person 1: 9.8.1933 -> 1933-08-09\n"), out.toString());
		assertEquals("1933-08-09|irgendwann;1933-03-20", query("select birth_date, death_date from person") + ";"
				+ query("select event_date from event"));
		// Finding 1 is the unreadable death date. Applying it sets the date to "?" and keeps the
		// old text in the notes.
		assertTrue(r.getFindings().get(1).applySingle());	// "move to notes", offered per finding
		String row = query("select death_date, notes from person");
		assertTrue(row.startsWith("?|") && row.contains("irgendwann"), row);
	}

	@Test
	void inferMissingSexFromParentRoleAndFirstName() throws Exception {
		// Person 2 matches 'Anna' despite lower case and gets F. Person 3 gets M as the father of
		// 4, although the only other Kim is female.
		ScriptDb.open(dir, "insert into person (id, first_name, sex) values (1, 'Anna', 'F')",
				"insert into person (id, first_name, sex) values (2, 'anna', '')",
				"insert into person (id, first_name, sex) values (3, 'Kim', '')",
				"insert into person (id, first_name, sex, father_id) values (4, 'Kim', 'F', 3)");
		InferMissingSex s = new InferMissingSex();
		assertEquals(List.of("inferSex:2", "inferSex:3"), ids(s.testReport()));
		assertEquals(2, s.execute(new StringBuilder()));
		assertEquals("1|F;2|F;3|M;4|F", query("select id, sex from person order by id"));
	}

	@Test
	void removeNotesClearsAllPersonNotesAndNeedsAdmin() throws Exception {
		// Empty notes give no finding.
		ScriptDb.open(dir, "insert into person (id, last_name, notes) values (1, 'A', 'Notiz')",
				"insert into person (id, last_name, notes) values (2, 'B', '')");
		RemoveNotes s = new RemoveNotes();
		assertEquals(List.of("rmNotes:1"), ids(s.testReport()));
		assertTrue(s.isAdminOnly());
		assertFalse(s.hasExecute());
		assertEquals(1, s.execute(new StringBuilder()));
		// SQLite's group_concat skips nulls, so ";" shows that both notes are empty strings and
		// not null.
		assertEquals(";", query("select group_concat(notes, ';') from person"));
	}

	@Test
	void replaceNameReplacesWholeWordsInNamesAndPlaces() throws Exception {
		// 'Bonner' contains Bonn only as part of a word and must stay; 'Bad Bonn' holds it as a
		// whole word.
		ScriptDb.open(dir, "insert into person (id, last_name, birth_place) values (1, 'Bonner', 'Bonn')",
				"insert into person (id, last_name) values (2, 'Bonn')",
				"insert into relation (id, category_id, person1_id, person2_id, start_place) values (1, 1, 1, 2, 'Bad Bonn')");
		ReplaceName s = new ReplaceName();
		s.setOldName("Bonn");
		s.setNewName("Berlin");
		// Last names come first, then birth places, then relation places.
		assertEquals(List.of("p:2:last", "p:1:bp", "r:1:p1"), ids(s.testReport()));
		assertEquals(3, s.execute(new StringBuilder()));
		assertEquals("Bonner|Berlin;Berlin|;Bad Berlin",
				query("select last_name, birth_place from person order by id") + ";" + query("select start_place from relation"));
	}

	@Test
	void standardizePersonNamesCapitalizesAndMovesLoneBirthName() throws Exception {
		// Person 2 has only a birth name, which is expected to move into the empty last name.
		ScriptDb.open(dir, "insert into person (id, last_name, first_name, birth_name) values (1, 'meyer', 'anna', '')",
				"insert into person (id, last_name, first_name, birth_name) values (2, '', 'Karl', 'Schulz')");
		StandardizePersonNames s = new StandardizePersonNames();
		assertEquals(List.of("stdName:last:1", "stdName:first:1", "stdName:shift:2"), ids(s.testReport()));
		assertEquals(3, s.execute(new StringBuilder()));
		assertEquals("Meyer|Anna|;Schulz|Karl|", query("select last_name, first_name, birth_name from person order by id"));
	}

	@Test
	void unifyJobsAndEventsUnifiesSpellingVariants() throws Exception {
		// The two jobs differ only in case; the event label 'taufe' has no variant yet still needs
		// a capital.
		ScriptDb.open(dir, "insert into person (id, last_name) values (1, 'A')",
				"insert into job (id, person_id, label, organization) values (1, 1, 'lehrer', 'Schule')",
				"insert into job (id, person_id, label, organization) values (2, 1, 'Lehrer', 'Schule')",
				"insert into event (id, person_id, label) values (1, 1, 'taufe')");
		UnifyJobsAndEvents s = new UnifyJobsAndEvents();
		assertEquals(List.of("unifyJE:j:1:label", "unifyJE:e:1:label"), ids(s.testReport()));
		assertEquals(2, s.execute(new StringBuilder()));
		assertEquals("Lehrer;Lehrer;Taufe", query("select label from job order by id") + ";" + query("select label from event"));
	}

	@Test
	void unifyPlaceNamesUnifiesPlaceVariants() throws Exception {
		// 'köln' and 'Koln' are both expected to become Köln, so the grouping ignores case and
		// diacritics. The address city gives no finding of its own.
		ScriptDb.open(dir, "insert into person (id, last_name, birth_place, death_place) values (1, 'A', 'Köln', 'köln')",
				"insert into person (id, last_name, birth_place) values (2, 'B', 'Koln')",
				"insert into address (id, person_id, city) values (1, 2, 'Köln')");
		UnifyPlaceNames s = new UnifyPlaceNames();
		assertEquals(List.of("p:1:dp", "p:2:bp"), ids(s.testReport()));
		assertEquals(2, s.execute(new StringBuilder()));
		assertEquals("Köln|Köln;Köln|", query("select birth_place, death_place from person order by id"));
	}
}
