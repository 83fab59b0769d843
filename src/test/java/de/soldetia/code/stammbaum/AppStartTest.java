package de.soldetia.code.stammbaum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.OverviewPanel;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start path: App.main with a new SQLite database (as File › Connect DB… › New… makes it),
 * the main window, and a person entered on the Overview tab and saved. XDG_DATA_HOME points at a
 * folder below target/ (surefire configuration), so the user's settings are not touched.
 */
class AppStartTest {

	@Test
	void startsOnNewDatabaseAndSavesPersonFromOverview(@TempDir Path dir) throws Exception {
		File db = TestApp.newSqlite(dir, "neu.sqlite");
		StammbaumFrame frame = TestApp.start(db);
		assertTrue(frame.isVisible());
		// The database that is open is the file handed to main, compared by its absolute path.
		assertEquals(db.getAbsolutePath(), DbManager.getActiveDatabase().getPath());

		// All Swing steps, the save included, run on the event thread in one go, before the
		// database is read.
		TestApp.onEdt(() -> {
			PersonView view = frame.getActivePersonView();
			OverviewPanel overview = view.getPersonPanel().getOverviewPanel();
			view.getEditManager().doNew();
			overview.getTxtLastName().setText("Muster");
			overview.getTxtFirstName().setText("Erika");
			overview.getTxtSex().setText("F");
			overview.getTxtDateOfBirth().setText("1950-03-04");
			view.getEditManager().doSave();
		});

		// The file is read over its own JDBC connection, so the check sees what reached the
		// database, not the program's model.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
				ResultSet rs = c.createStatement().executeQuery(
						"SELECT last_name, first_name, sex, birth_date FROM person")) {
			assertTrue(rs.next());
			assertEquals("Muster|Erika|F|1950-03-04", rs.getString(1) + "|" + rs.getString(2) + "|"
					+ rs.getString(3) + "|" + rs.getString(4));
		}
		// The database was new, so the model holds exactly the one person saved.
		assertEquals(1, App.persons.getSize());
	}
}
