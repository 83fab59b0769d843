/*
 * Checks a GenMaster XML folder round trip. The family is exported to a folder, and the parent
 * attributes are rewritten the way GenMaster writes them. The folder is then imported into a fresh
 * database. family() compares persons, relations and events. The address, the e-mail contact and
 * the job, which comes back inside the notes, are checked one by one.
 */
package de.soldetia.code.stammbaum.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GenMaster XML export and import of the folder (GenMasterManager). */
class GenMasterExchangeTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void initApp() {
		DbTestSupport.initApp();
	}

	@AfterEach
	void close() throws Exception {
		DbManager.closeDatabase();
	}

	@Test
	void exportAndReimportKeepTheFamily() throws Exception {
		ExchangeFamily.newDatabaseWithFamily(dir.resolve("a"));
		TreeSet<String> before = family();
		String folder = dir.resolve("genmaster").toString();
		GenMasterManager.exportDirectory(folder);
		// GenMaster leaves the parents of a root ancestor empty
		Path fam = dir.resolve("genmaster/fam.xml");
		// Turns VATER="0" and MUTTER="0" into empty attributes; the import must read an empty
		// value as no parent, since the snapshot expects parent id 0 for those persons.
		Files.writeString(fam, Files.readString(fam).replace("VATER=\"0\"", "VATER=\"\"").replace("MUTTER=\"0\"", "MUTTER=\"\""));

		ConfigDatabase b = ExchangeFamily.newDatabase(dir.resolve("b"));
		GenMasterManager.importDirectory(folder);
		ExchangeFamily.reload(b);

		assertEquals(before, family());
		// the address and contacts come back from famadr.xml; the job lives on in the notes
		assertEquals("Gartenweg 3|Köln|hans@example.org", App.addresses.get(0).getStreet() + "|"
				+ App.addresses.get(0).getCity() + "|" + App.persons.getById(3).getContacts(App.CAT_CONTACT_EMAIL).get(0).getContactId());
		// The job's begin, end, label, organisation and location are joined with commas on a Beruf
		// line after the existing notes.
		assertEquals("Schreiner aus Köln\nBeruf: 1940, 1980, Schreiner, Werkstatt, Köln", App.persons.getById(1).getNotes());
	}

	/** Names, dates, places, parents, partners and events: what a GenMaster folder holds. */
	private static TreeSet<String> family() {
		// A TreeSet makes the comparison independent of load order and keeps equal lines once.
		TreeSet<String> out = new TreeSet<>();
		for (Person p : App.persons)
			out.add(String.join("|", "" + p.getId(), p.getLastName(), p.getFirstName(), p.getNameOfBirth(), p.getSex(),
					p.getDateOfBirthString(), p.getPlaceOfBirth(), p.getDateOfDeathString(), p.getPlaceOfDeath(),
					"" + p.getFatherId(), "" + p.getMotherId()));
		for (Person p : App.persons)
			for (Relation r : App.relations.get(p))
				out.add(String.join("|", "relation", "" + r.getCategoryId(), "" + r.getPerson1Id(), "" + r.getPerson2Id(),
						r.getDateOfBegin(), r.getPlaceOfBegin()));
		for (Event e : App.events)
			out.add(String.join("|", "event", "" + e.getPersonId(), "" + e.getCategoryId(), e.getDate(), e.getLocation()));
		return out;
	}
}
