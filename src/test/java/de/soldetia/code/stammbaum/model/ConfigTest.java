/*
 * Checks Config.merge against a target built with setDefault and a bare source: the target should
 * keep what the source leaves unset, take what the source sets, and merge the view and database
 * lists. The second test expects recently used databases in the source's order, with a matching
 * target entry still giving its password and version.
 */
package de.soldetia.code.stammbaum.model;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigTest {

	@Test
	void mergeTakesOnlyTheValuesTheSourceGives() {
		Config target = new Config();
		target.setDefault();
		target.setName("Alt");
		target.getContactsViewColumns().add(new Column(1, 100));
		target.getPersonsViews().add(new View("Standard"));
		target.getPersonsViews().add(new View("Eigene"));
		// Held so assertSame can show that merge keeps this very list when the source gives none.
		List<String> folders = target.getDefaultMediaFolders();

		Config source = new Config();
		source.setLanguage(AppLanguage.English);
		source.getGeneral().setDefaultView("Eigene");
		Column mediaColumn = new Column(2, 50);
		source.getMediaViewColumns().add(mediaColumn);
		View newStandard = new View("Standard");
		source.getPersonsViews().add(newStandard);
		source.getPersonsViews().add(new View("Neu"));

		// Expected: "Alt", Light and 1024 stay from the target; English, the media column and
		// default view "Eigene" come from the source; "Standard" becomes the source's object at
		// index 1 and "Neu" is added after it.
		target.merge(source);
		assertAll(
			() -> assertEquals("Alt", target.getName()),
			() -> assertEquals(AppTheme.Light, target.getTheme()),
			() -> assertEquals(AppLanguage.English, target.getLanguage()),
			() -> assertEquals(1024, target.getImageCacheSize()),
			() -> assertSame(folders, target.getDefaultMediaFolders()),
			() -> assertEquals(1, target.getContactsViewColumns().size()),
			() -> assertEquals(List.of(mediaColumn), target.getMediaViewColumns()),
			() -> assertEquals("Eigene", target.getGeneral().getDefaultView()),
			() -> assertEquals(List.of("Eigene", "Standard", "Neu"),
				target.getPersonsViews().stream().map(View::getName).toList()),
			() -> assertSame(newStandard, target.getPersonsViews().get(1)));
	}

	@Test
	void mergePutsTheSourceDatabasesFirstAndKeepsKnownCredentials() {
		Config target = new Config();
		ConfigDatabase server = ConfigDatabase.forServer(DatabaseType.MySQL, "host", null, "baum", "anna", "geheim", null);
		server.setVersion(7);
		target.setLastDatabase(server);
		target.setLastDatabase("alt.sqlite");

		Config source = new Config();
		source.getLastDatabases().add(new ConfigDatabase("neu.sqlite"));
		// Host and user differ only in case, and the port is 3306 where the target had none, yet
		// this is expected to match the target's server entry so that it keeps "geheim" and
		// version 7.
		source.getLastDatabases().add(ConfigDatabase.forServer(DatabaseType.MySQL, "HOST", 3306, "baum", "Anna", null, null));

		target.merge(source);
		List<ConfigDatabase> dbs = target.getLastDatabases();
		assertAll(
			() -> assertEquals(3, dbs.size()),
			() -> assertEquals(ConfigDatabase.normalizePath("neu.sqlite"), dbs.get(0).getPath()),
			() -> assertEquals(DatabaseType.MySQL, dbs.get(1).getType()),
			() -> assertEquals("geheim", dbs.get(1).getPassword()),
			() -> assertEquals(7, dbs.get(1).getVersion()),
			() -> assertEquals(ConfigDatabase.normalizePath("alt.sqlite"), dbs.get(2).getPath()));
	}
}
