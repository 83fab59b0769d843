package de.soldetia.code.stammbaum;

import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.persist.DatabaseSchema;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;

import java.io.File;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

/**
 * Starts the program as a user does (App.main with a database argument), once per test JVM
 * (surefire gives each test class its own JVM), and runs test steps on the event thread.
 */
public final class TestApp {

	public interface Step {
		void run() throws Exception;
	}

	private TestApp() {
	}

	/** A new, empty SQLite database, as File › Connect DB… › New… makes it. */
	public static File newSqlite(Path dir, String name) throws Exception {
		File db = dir.resolve(name).toFile();
		DatabaseSchema.createEmptyDatabase(db, DatabaseType.SQLite);
		return db;
	}

	/** App.main on the database; returns the main window once the database is open. */
	public static StammbaumFrame start(File db) throws Exception {
		App.main(new String[] { db.getAbsolutePath() });
		// An empty task waits until the tasks queued on the event thread before it, the deferred
		// database opening among them, have run.
		SwingUtilities.invokeAndWait(() -> { });	// the database opens in a deferred start step
		return StammbaumFrame.getInstance();
	}

	/** Runs the step on the event thread and rethrows what it throws. */
	public static void onEdt(Step step) throws Exception {
		// A lambda cannot assign a local variable, so the array carries the step's exception off
		// the event thread.
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			// Rethrown on the test thread so that a failing step fails the test.
			throw failure[0];
		}
	}
}
