/*
 * Supplies the import/export tests with a fixed family of records and with SQLite databases under
 * a given folder. newDatabase creates the folder and opens an empty database.
 * newDatabaseWithFamily also writes the rows of records() into it and opens it again. reload
 * repeats that close-and-open step after an import. The records refer to each other only by ids:
 * persons through fatherId and motherId, marriages through person1Id and person2Id, and events,
 * the job, the address and the contacts through personId.
 */
package de.soldetia.code.stammbaum.persist;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.Contact;
import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The family of the import/export tests: Karl and Erna (dead, married), their son Hans and his
 * wife Paula (both alive), and Otto, who is nobody's relative.
 */
final class ExchangeFamily {

	private ExchangeFamily() {
	}

	/** A new SQLite database in the folder, opened and loaded, with the family written into it. */
	static ConfigDatabase newDatabaseWithFamily(Path folder) throws Exception {
		ConfigDatabase cfg = newDatabase(folder);
		// Writes into the database that newDatabase left open; the close and openAndLoad that
		// follow leave the same database open for the caller.
		DbTestSupport.write(records());
		DbManager.closeDatabase();
		DbTestSupport.openAndLoad(cfg);
		return cfg;
	}

	/** A new, empty SQLite database in the folder, opened and loaded. */
	static ConfigDatabase newDatabase(Path folder) throws Exception {
		// createDirectories also creates missing parent folders, accepts a folder that already
		// exists and returns it, so the database is made in that folder.
		ConfigDatabase cfg = DbTestSupport.newDatabase(DatabaseType.SQLite, Files.createDirectories(folder));
		DbTestSupport.openAndLoad(cfg);
		return cfg;
	}

	/** Closes the database and loads it again, as StammbaumFrame does after an import. */
	static void reload(ConfigDatabase cfg) throws Exception {
		DbManager.closeDatabase();
		DbTestSupport.openAndLoad(cfg);
	}

	/**
	 * Persons come first in the list, ahead of the marriages and of every row whose personId
	 * points at them; only id 3 has parents, and id 5 has no parent, marriage or other row.
	 */
	static List<Object> records() {
		// Dates come in three precisions: a full date, a year only (as for the death of id 1), and
		// an empty string for someone alive.
		Person karl = person(1, "Meier", "Karl", "M", "1920-03-12", "Köln", "1990", "Bonn", 0, 0);
		karl.setNotes("Schreiner aus Köln");
		Person erna = person(2, "Meier", "Erna", "F", "1922-07-01", "Bonn", "2001-02-03", "Köln", 0, 0);
		erna.setNameOfBirth("Schulz");
		// Parents 1 and 2; every other person passes 0 for both parent ids.
		Person hans = person(3, "Meier", "Hans", "M", "1950-06-05", "Köln", "", "", 1, 2);
		Person paula = person(4, "Meier", "Paula", "F", "1955", "Trier", "", "", 0, 0);
		Person otto = person(5, "Fremd", "Otto", "M", "1930", "Wien", "1999", "Wien", 0, 0);

		// Both events and the job belong to person 1, the address and both contacts to person 3.
		Event christening = new Event();
		christening.setId(1);
		christening.setPersonId(1);
		christening.setCategoryId(App.CAT_EVENT_CHRISTENING);
		christening.setDate("1920-03-20");
		christening.setLabel("Taufe");
		christening.setLocation("Dom");
		Event funeral = new Event();
		funeral.setId(2);
		funeral.setPersonId(1);
		funeral.setCategoryId(App.CAT_EVENT_FUNERAL);
		funeral.setDate("1990-05-05");
		funeral.setLocation("Melaten");
		Job job = new Job();
		job.setId(1);
		job.setPersonId(1);
		job.setCategoryId(App.CAT_JOB_WORK);
		job.setDateOfBegin("1940");
		job.setDateOfEnd("1980");
		job.setLabel("Schreiner");
		job.setOrganisation("Werkstatt");
		job.setLocation("Köln");
		Address address = new Address();
		address.setId(1);
		address.setPersonId(3);
		address.setCategoryId(App.CAT_ADDRESS_RESIDENCE);
		address.setStreet("Gartenweg 3");
		address.setCity("Köln");
		address.setZipCode("50667");
		address.setCountry("Deutschland");
		Contact mail = new Contact();
		mail.setId(1);
		mail.setPersonId(3);
		mail.setCategoryId(App.CAT_CONTACT_EMAIL);
		mail.setContactId("hans@example.org");
		Contact phone = new Contact();
		phone.setId(2);
		phone.setPersonId(3);
		phone.setCategoryId(App.CAT_CONTACT_PHONE);
		phone.setContactId("0221 123");
		// Marriage 1 joins persons 1 and 2, marriage 2 joins persons 3 and 4.
		return List.of(karl, erna, hans, paula, otto,
				marriage(1, 1, 2, "1948-05-01", "Köln"), marriage(2, 3, 4, "1975-08-09", "Bonn"),
				christening, funeral, job, address, mail, phone);
	}

	/**
	 * Sets only the fields passed; notes and birth name are set afterwards on the returned object,
	 * as for ids 1 and 2.
	 */
	private static Person person(int id, String last, String first, String sex, String birth, String birthPlace,
			String death, String deathPlace, int fatherId, int motherId) {
		Person p = new Person();
		p.setId(id);
		p.setLastName(last);
		p.setFirstName(first);
		p.setSex(sex);
		p.setDateOfBirth(birth);
		p.setPlaceOfBirth(birthPlace);
		p.setDateOfDeath(death);
		p.setPlaceOfDeath(deathPlace);
		p.setFatherId(fatherId);
		p.setMotherId(motherId);
		return p;
	}

	/**
	 * The husband goes into person1Id and the wife into person2Id, always under the marriage
	 * category.
	 */
	private static Relation marriage(int id, int husband, int wife, String date, String place) {
		Relation r = new Relation();
		r.setId(id);
		r.setCategoryId(App.CAT_RELATION_MARRIAGE_ID);
		r.setPerson1Id(husband);
		r.setPerson2Id(wife);
		r.setDateOfBegin(date);
		r.setPlaceOfBegin(place);
		return r;
	}
}
