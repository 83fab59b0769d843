/*
 * Helpers shared by the database tests: initApp builds the App models, newDatabase and server make
 * a config for a fresh file or a uniquely named server database, write inserts records through
 * DbManager, and openAndLoad fills the App models from the open database. describe turns records
 * into sorted one-line rows, so a test compares describe(sample) with loaded() to check every
 * field after a round trip. Records are plain Objects dispatched by type, and the sample list has
 * a fixed order that tests index into.
 */
package de.soldetia.code.stammbaum.persist;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.UpdateHandler;
import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.CompareIgnore;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.Contact;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Favorite;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.util.I18n;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Assumptions;

/**
 * Shared set-up of the database tests: the App models as App.init builds them, one sample family
 * (a person with contact, address, job, event, relation, medium, favourite), opening a database
 * the way StammbaumFrame.openDatabase does, and the test servers named by the environment
 * (STAMMBAUM_TEST_MYSQL_* / STAMMBAUM_TEST_PG_*: HOST, PORT, USER, PASSWORD; see .ci/run).
 */
public final class DbTestSupport {

	static {
		// App fixes its data folder when the class loads: without XDG_DATA_HOME it lies below
		// user.home, so the tests point user.home at a temporary folder before App is loaded.
		if (System.getenv("XDG_DATA_HOME") == null) {
			try {
				System.setProperty("user.home", Files.createTempDirectory("stammbaum-home-").toString());
			} catch (java.io.IOException e) {
				// A failed folder creation makes class initialisation fail, so no test runs
				// against the real home folder.
				throw new ExceptionInInitializerError(e);
			}
		}
	}

	/**
	 * Only static helpers; no instances.
	 */
	private DbTestSupport() {
	}

	/** Config, language, categories and empty models as App.init sets them. */
	public static void initApp() {
		System.setProperty("stammbaum.disableAutoClassifierNetwork", "true");
		App.config.setDefault();
		I18n.init(AppLanguage.German);
		App.setCategories();
		App.initModels();
	}

	/** Opens and loads like StammbaumFrame.openDatabase (without the window). */
	public static void openAndLoad(ConfigDatabase cfg) throws SQLException {
		// Open first, then load; persons must already be in App.persons when the loop below
		// creates each person's personal media map and category, and those exist before the media
		// are loaded.
		DbManager.openDatabase(cfg);
		DbManager.loadCompareIgnores();
		DbManager.loadFavorites();
		DbManager.loadPersons();
		DbManager.loadMediaMaps();
		DbManager.loadMediaCatagories();
		for (Person p : App.persons)
			App.createPersonalMediaMapAndCategory(p);
		DbManager.loadMedia();
		DbManager.loadContacts();
		DbManager.loadAddresses();
		DbManager.loadJobs();
		DbManager.loadEvents();
		DbManager.loadRelations();
		// Runs last, after all models are filled.
		UpdateHandler.updateDatabase2();
	}

	/** A new empty file database (New… in the connect dialog) or a config for a server database that does not exist yet. */
	static ConfigDatabase newDatabase(DatabaseType type, Path dir) throws Exception {
		if (!type.isFileBased())
			return server(type, "stammbaum_test_" + Long.toString(System.nanoTime(), 36));
		// Every file is named baum plus the type's extension, so an SQLite file and an Access file
		// can share one folder; fileConnectionTest relies on that.
		File f = dir.resolve("baum." + type.getFileExtension()).toFile();
		DatabaseSchema.createEmptyDatabase(f, type);
		ConfigDatabase cfg = new ConfigDatabase(f.getPath());
		cfg.setType(type);
		return cfg;
	}

	/** Server config as the connect dialog builds it; skips the test when the server env is unset. */
	static ConfigDatabase server(DatabaseType type, String database) {
		// Any type but MySQL reads the PG variables.
		String pre = "STAMMBAUM_TEST_" + (type == DatabaseType.MySQL ? "MYSQL" : "PG") + "_";
		String host = System.getenv(pre + "HOST");
		// When HOST is unset, the assumption aborts the calling test as skipped rather than
		// failed; this also happens inside newDatabase.
		Assumptions.assumeTrue(host != null, "no test server: " + pre + "* unset");
		String port = System.getenv(pre + "PORT");
		// An unset port stays null, and buildJdbcUrl then uses the type's default, as
		// DatabaseTypeTest shows with 3306 for MySQL; a non-numeric value throws
		// NumberFormatException.
		return ConfigDatabase.forServer(type, host, port == null ? null : Integer.valueOf(port), database,
				System.getenv(pre + "USER"), System.getenv(pre + "PASSWORD"), null);
	}

	/** Drops a server database that a test created (no-op for files). */
	static void dropIfServer(ConfigDatabase cfg) throws SQLException {
		if (cfg == null || cfg.isFileDatabase())
			return;
		// Closed first so DbManager holds no connection to the database about to be dropped.
		DbManager.closeDatabase();
		boolean mysql = cfg.getEffectiveType() == DatabaseType.MySQL;
		// MySQL connects to the server with an empty database name; PostgreSQL connects to its
		// postgres database, since the database being dropped cannot be the connected one.
		String url = cfg.getEffectiveType().buildJdbcUrl(cfg.getHost(), cfg.getPort(), mysql ? "" : "postgres");
		try (Connection c = DriverManager.getConnection(url, cfg.getUser(), cfg.getPassword());
		     Statement st = c.createStatement()) {
			// the name is one the tests generated (letters, digits, underscore)
			st.executeUpdate("DROP DATABASE IF EXISTS " + cfg.getDatabase());
		}
	}

	/** The sample family number k: person ids 2k+1 and 2k+2, other ids k+1, media category 1000000001+k. */
	static List<Object> sample(int k) {
		// Worked example: k=0 gives persons 1 and 2, other ids 1 and category 1000000001; k=1
		// gives persons 3 and 4, ids 2 and category 1000000002, so families do not collide.
		int a = 2 * k + 1, b = a + 1, n = k + 1, cat = 1000000001 + k;
		Person anna = person(a, "Müller", "Anna", 0, "w", "12.03.1950", "Köln");
		// Replaces the short note set by person with 600 non-ASCII characters, to test long text
		// and encoding on every database.
		anna.setNotes("Lange Notiz: " + "ä".repeat(600));
		// Ben's mother id is Anna's id; Anna has mother 0.
		Person ben = person(b, "Müller", "Ben", a, "m", "1975", "Bonn");
		Contact contact = new Contact();
		contact.setId(n);
		contact.setPersonId(a);
		contact.setCategoryId(App.CAT_CONTACT_EMAIL);
		contact.setContactId("anna@example.org");
		contact.setNotes("privat");
		Address address = new Address();
		address.setId(n);
		address.setPersonId(a);
		address.setCategoryId(App.CAT_ADDRESS_RESIDENCE);
		address.setDateOfBegin("1970");
		address.setDateOfEnd("1990");
		address.setStreet("Hauptstraße 1");
		address.setCity("Köln");
		address.setZipCode("50667");
		address.setCountry("Deutschland");
		address.setNotes("Elternhaus");
		Job job = new Job();
		job.setId(n);
		job.setPersonId(a);
		job.setCategoryId(App.CAT_JOB_WORK);
		job.setDateOfBegin("1970");
		job.setDateOfEnd("2010");
		job.setLabel("Lehrerin");
		job.setOrganisation("Schule");
		job.setLocation("Köln");
		job.setNotes("Mathematik");
		Event event = new Event();
		event.setId(n);
		event.setPersonId(a);
		event.setCategoryId(App.CAT_EVENT_CHRISTENING);
		event.setDate("20.03.1950");
		event.setLabel("Taufe");
		event.setLocation("Dom");
		event.setNotes("Pate: Onkel");
		Relation relation = new Relation();
		relation.setId(n);
		relation.setCategoryId(App.CAT_RELATION_FRIENDSHIP_ID);
		relation.setPerson1Id(a);
		relation.setPerson2Id(b);
		relation.setDateOfBegin("1980");
		relation.setPlaceOfBegin("Köln");
		relation.setDateOfEnd("1990");
		relation.setPlaceOfEnd("Bonn");
		relation.setNotes("Freunde");
		Medium medium = new Medium();
		medium.setId(n);
		medium.setCategoryId(a);
		medium.setPosition(1);
		medium.setPath("bilder/anna.jpg");
		medium.setNotes("Porträt");
		medium.setContent(MediaContent.Profile);
		// The id is above 1000000000, the bound loaded() uses to keep this category.
		Category category = new Category(cat, 1, "Urlaub");
		MediaMap map = new MediaMap(a, cat);
		// The map gets the nonzero id n, since loaded() drops media maps with id 0.
		map.setId(n);
		map.setPosition(1);
		CompareIgnore ignore = new CompareIgnore();
		ignore.setId(n);
		ignore.setPerson1Id(a);
		ignore.setPerson2Id(b);
		// The order is fixed: index 0 is Anna and index 7 the medium, and tests pick records by
		// these indices.
		return List.of(anna, ben, contact, address, job, event, relation, medium, category, map,
				new Favorite(a, n), ignore);
	}

	/**
	 * Every person also gets death 2020 in Bonn, birth name Schmidt and a note built from the
	 * first name.
	 */
	private static Person person(int id, String last, String first, int motherId, String sex, String birth, String place) {
		Person p = new Person();
		p.setId(id);
		p.setLastName(last);
		p.setFirstName(first);
		p.setMotherId(motherId);
		p.setSex(sex);
		p.setDateOfBirth(birth);
		p.setPlaceOfBirth(place);
		p.setDateOfDeath("2020");
		p.setPlaceOfDeath("Bonn");
		p.setNameOfBirth("Schmidt");
		p.setNotes("Notiz " + first);
		return p;
	}

	/** Writes records into the open database through DbManager's inserts. */
	static void write(List<Object> records) throws SQLException {
		// Records go in list order, so in the sample the persons are inserted before the records
		// that refer to them; any other type is passed over.
		for (Object o : records) {
			if (o instanceof Person p) DbManager.insertPerson(p);
			else if (o instanceof Contact c) DbManager.insertContact(c);
			else if (o instanceof Address ad) DbManager.insertAddress(ad);
			else if (o instanceof Job j) DbManager.insertJob(j);
			else if (o instanceof Event e) DbManager.insertEvent(e);
			else if (o instanceof Relation r) DbManager.insertRelation(r);
			else if (o instanceof Medium m) DbManager.insertMedium(m);
			else if (o instanceof Category c) DbManager.insertMediaCategory(c);
			else if (o instanceof MediaMap mm) DbManager.insertMediaMap(mm);
			else if (o instanceof Favorite f) DbManager.insertFavorite(f);
			else if (o instanceof CompareIgnore ci) DbManager.insertCompareIgnore(ci);
		}
	}

	/** Everything loaded into the App models (without the in-memory personal media maps), described and sorted. */
	static TreeSet<String> loaded() {
		// Everything is collected into one list and described, so the comparison does not depend
		// on load order.
		List<Object> all = new ArrayList<>();
		App.persons.forEach(all::add);
		App.contacts.forEach(all::add);
		App.addresses.forEach(all::add);
		App.jobs.forEach(all::add);
		App.events.forEach(all::add);
		// Relations are gathered through each person, so one between Anna and Ben may be added
		// twice; the TreeSet in describe keeps it once.
		App.persons.forEach(p -> all.addAll(App.relations.get(p)));
		App.media.forEach(all::add);
		App.mediaCategories.forEach(c -> { if (c.getId() > 1000000000) all.add(c); });
		App.mediaMaps.forEach(mm -> { if (mm.getId() != 0) all.add(mm); });
		App.favorites.forEach(all::add);
		App.compareIgnores.forEach(all::add);
		return describe(all);
	}

	static TreeSet<String> describe(List<Object> records) {
		// The TreeSet sorts the rows and removes equal ones, so two identical records count as
		// one.
		TreeSet<String> out = new TreeSet<>();
		for (Object o : records)
			out.add(describe(o));
		return out;
	}

	private static String describe(Object o) {
		// Dates of a person are compared through its string getters.
		if (o instanceof Person p)
			return row("person", p.getId(), p.getLastName(), p.getFirstName(), p.getFatherId(), p.getMotherId(), p.getSex(),
					p.getDateOfBirthString(), p.getPlaceOfBirth(), p.getDateOfDeathString(), p.getPlaceOfDeath(),
					p.getNameOfBirth(), p.getNotes());
		if (o instanceof Contact c)
			return row("contact", c.getId(), c.getPersonId(), c.getCategoryId(), c.getContactId(), c.getNotes());
		if (o instanceof Address a)
			return row("address", a.getId(), a.getPersonId(), a.getCategoryId(), a.getDateOfBegin(), a.getDateOfEnd(),
					a.getStreet(), a.getCity(), a.getZipCode(), a.getCountry(), a.getNotes());
		if (o instanceof Job j)
			return row("job", j.getId(), j.getPersonId(), j.getCategoryId(), j.getDateOfBegin(), j.getDateOfEnd(),
					j.getLabel(), j.getOrganisation(), j.getLocation(), j.getNotes());
		if (o instanceof Event e)
			return row("event", e.getId(), e.getPersonId(), e.getCategoryId(), e.getDate(), e.getLabel(), e.getLocation(), e.getNotes());
		if (o instanceof Relation r)
			return row("relation", r.getId(), r.getCategoryId(), r.getPerson1Id(), r.getPerson2Id(), r.getDateOfBegin(),
					r.getPlaceOfBegin(), r.getDateOfEnd(), r.getPlaceOfEnd(), r.getNotes());
		if (o instanceof Medium m)
			return row("medium", m.getId(), m.getCategoryId(), m.getPosition(), m.getPath(), m.getNotes(), m.getContent());
		if (o instanceof Category c)
			return row("mediaCategory", c.getId(), c.getParentId(), c.getLabel());
		if (o instanceof MediaMap mm)
			return row("mediaMap", mm.getId(), mm.getCategoryId(), mm.getPersonId(), mm.getPosition());
		if (o instanceof Favorite f)
			return row("favorite", f.getId(), f.getPosition());
		// Anything that is not one of the other known types is cast to CompareIgnore, so an
		// unknown record fails with ClassCastException.
		CompareIgnore ci = (CompareIgnore) o;
		return row("compareIgnore", ci.getId(), ci.getPerson1Id(), ci.getPerson2Id());
	}

	private static String row(Object... values) {
		// Arrays.toString yields rows such as "[person, 1, Müller, …]"; a null prints as "null"
		// and an empty string as nothing between two commas.
		return Arrays.toString(values);
	}
}
