/*
 * Drives the started main window through its database jobs the way a user would. Each test then
 * checks three results: which database is active, what the person list holds, and what the
 * configuration remembers. One window is started for the whole class on an eight-person family
 * file, and every test shares it, so each test first opens the database it needs. Modal option
 * panes stop the calling step until they are answered, so a test calls answer before it triggers
 * the action. That timer answers the panes in turn and collects their messages. A second timer
 * from start closes any pane left showing, and stopAnswering makes the running test fail for it.
 */
package de.soldetia.code.stammbaum.ui;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.all;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.button;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.rows;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.sql;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.persist.DatabaseSchema;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Start and the database jobs as the user runs them: File menu, connect dialog, recent list,
 * drop on the window, conversion offer, close with pending edits. The modal dialogs are answered
 * from a Swing timer. Server cases need STAMMBAUM_TEST_MYSQL_* / STAMMBAUM_TEST_PG_* (.ci/run).
 */
class DatabaseJobsUiTest {

	@TempDir
	static Path dir;

	static File family;
	static StammbaumFrame frame;
	/**
	 * Every timer started by answer is kept here, so stopAnswering can halt it and it cannot
	 * answer a pane of the next test.
	 */
	static final List<Timer> timers = new ArrayList<>();
	/**
	 * Messages of the panes the watchdog closed; the timer adds them on the event thread and
	 * stopAnswering empties the list after each test.
	 */
	static final List<String> unexpected = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		family = PersonsTestSupport.family(dir);	// 8 persons
		frame = TestApp.start(family);
		// an option pane that no test step answers is closed after five seconds and reported
		Map<JOptionPane, Long> seen = new HashMap<>();
		// The watchdog runs on the event thread every 500 ms and remembers when it first saw each
		// pane; a pane still showing more than 5000 ms after that is recorded and closed. Panes of
		// hidden windows are skipped.
		new Timer(500, e -> {
			for (Window w : Window.getWindows())
				for (JOptionPane pane : w.isShowing() ? all(w, JOptionPane.class) : List.<JOptionPane>of())
					if (System.currentTimeMillis() - seen.computeIfAbsent(pane, p -> System.currentTimeMillis()) > 5000) {
						unexpected.add(String.valueOf(pane.getMessage()));
						// A null value closes the pane as if it were dismissed, so the step
						// waiting on the modal dialog can go on.
						pane.setValue(null);
					}
		}).start();
	}

	@AfterEach
	void stopAnswering() {
		timers.forEach(Timer::stop);
		// Copied before clearing, so the list is empty for the next test even when this assertion
		// fails, and the failure still lists the messages.
		List<String> left = new ArrayList<>(unexpected);
		unexpected.clear();
		assertEquals(List.of(), left, "unanswered messages");
	}

	/** A new SQLite database with one person. */
	private static File db(String name) throws Exception {
		// Each name gives its own file in the shared directory, holding one person with id 1 and
		// first name Ida, which the tests read back.
		File f = TestApp.newSqlite(dir, name);
		sql(f, "INSERT INTO person (id,last_name,first_name,sex) VALUES (1,'Einzel','Ida','F')");
		return f;
	}

	private static void open(File f) throws Exception {
		TestApp.onEdt(() -> frame.openDatabase(f.getAbsolutePath()));
	}

	private static String activePath() {
		// Null when no database is active, for example after a failed open.
		return DbManager.getActiveDatabase() == null ? null : DbManager.getActiveDatabase().getPath();
	}

	/**
	 * Menu 0 is the File menu. Items are matched by their translated text, so the lookup follows
	 * the current language. Components that are not menu items, such as separators, are skipped.
	 */
	private static JMenuItem fileMenu(String key) {
		for (Component c : frame.getJMenuBar().getMenu(0).getMenuComponents())
			if (c instanceof JMenuItem mi && I18n.t(key).equals(mi.getText()))
				return mi;
		throw new AssertionError(key);
	}

	/**
	 * Recent entries show the absolute path of their database. Null means there is no entry, which
	 * the removal test relies on.
	 */
	private static JMenuItem recent(File f) {
		for (Component c : ((JMenu) fileMenu("frame.menu.recent")).getMenuComponents())
			if (c instanceof JMenuItem mi && f.getAbsolutePath().equals(mi.getText()))
				return mi;
		return null;
	}

	/** Answers the next option panes in turn with these values; the list gets their messages. */
	private static List<String> answer(Object... values) {
		List<String> messages = new ArrayList<>();
		// Time limit of 20 s. The timer stops itself only on a tick after this time on which no
		// pane is showing.
		long end = System.currentTimeMillis() + 20_000;
		// The listener is added after construction so that the lambda can refer to the timer and
		// stop it.
		Timer timer = new Timer(50, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				List<JOptionPane> panes = w.isShowing() ? all(w, JOptionPane.class) : List.of();
				if (!panes.isEmpty()) {
					messages.add(String.valueOf(panes.get(0).getMessage()));
					// more panes than expected are closed too, so a test fails instead of hanging
					panes.get(0).setValue(messages.size() <= values.length ? values[messages.size() - 1] : null);
					// Only one pane is answered per tick; a pane that follows it is handled on a
					// later tick, 50 ms on.
					return;
				}
			}
			if (System.currentTimeMillis() > end)
				timer.stop();
		});
		timers.add(timer);
		timer.start();
		// The list fills later on the event thread. Callers read it once the action has returned,
		// or wait for it with settle.
		return messages;
	}

	/** Fills the connect dialog the menu item opens, as the user does. */
	private static void inDialog(String menuKey, Consumer<DatabaseConnectionDialog> fill) throws Exception {
		// The watcher is registered before the click so that it is in place when the dialog
		// appears. The fill callback has to end the dialog itself, for example with OK or Import.
		whenShown(w -> w instanceof DatabaseConnectionDialog, w -> fill.accept((DatabaseConnectionDialog) w));
		TestApp.onEdt(fileMenu(menuKey)::doClick);
	}

	private static void click(DatabaseConnectionDialog dlg, String key) {
		button(dlg, I18n.t(key)).doClick();
	}

	private static void fill(DatabaseConnectionDialog dlg, DatabaseType type, String database) {
		dlg.getCboType().setSelectedItem(type);
		dlg.getTxtDatabase().setText(database);
	}

	/** host, port, user, password of the test server; skips the test without one. */
	private static String[] server(DatabaseType type) {
		// Any type other than MySQL reads the PG variables.
		String pre = "STAMMBAUM_TEST_" + (type == DatabaseType.MySQL ? "MYSQL" : "PG") + "_";
		// Without a HOST variable the assumption aborts the test, which JUnit reports as skipped
		// rather than failed.
		Assumptions.assumeTrue(System.getenv(pre + "HOST") != null, "no test server: " + pre + "* unset");
		// Order matters to fillServer: host, port, user, password. An unset PORT becomes the text
		// "null" through String.valueOf.
		return new String[] { System.getenv(pre + "HOST"), String.valueOf(System.getenv(pre + "PORT")),
				System.getenv(pre + "USER"), System.getenv(pre + "PASSWORD") };
	}

	private static void fillServer(DatabaseConnectionDialog dlg, DatabaseType type, String[] s, String database) {
		fill(dlg, type, database);
		dlg.getTxtHost().setText(s[0]);
		dlg.getTxtPort().setText(s[1]);
		dlg.getTxtUser().setText(s[2]);
		dlg.getTxtPassword().setText(s[3]);
		// All text fields are scanned, including the password field, since JPasswordField is a
		// JTextField.
		for (JTextField field : all(dlg, JTextField.class))
			if (field.getText().startsWith("jdbc:"))
				field.setText("");	// the URL of an earlier entry would win over the fields
	}

	@Test
	void startArgumentMayBeAJdbcUrlAndIsKeptAsLastDatabase() throws Exception {
		// the start step hands App.args0 to openDatabase(String), without one the last database
		File f = db("url.sqlite");
		// A JDBC URL is passed where a file path would usually go; openDatabase has to accept
		// either.
		String url = "jdbc:sqlite:" + f.getAbsolutePath();
		TestApp.onEdt(() -> frame.openDatabase(url));
		assertEquals(DatabaseType.SQLite, DbManager.getDatabaseType());
		assertEquals("Ida", App.persons.getById(1).getFirstName());
		// The saved last-database entry keeps the URL exactly as it was given.
		assertEquals(url, App.config.getLastDatabaseConfig().getPath());
	}

	@Test
	void connectDialogCreatesTheFileAndKeepsItsMediaFolder() throws Exception {
		Path media = Files.createDirectories(dir.resolve("bilder"));
		inDialog("frame.menu.connectDb", dlg -> {
			// Given without an extension; the test expects the dialog to create neu.sqlite in the
			// same folder.
			fill(dlg, DatabaseType.SQLite, dir.resolve("neu").toString());
			dlg.getTxtMediaFolder().setText(media.toString());
			click(dlg, "common.ok");
		});
		File created = dir.resolve("neu.sqlite").toFile();
		assertEquals(created.getPath(), activePath());
		assertEquals(media.toString(), DbManager.getEffectiveMediaFolder());
		// The media folder is stored as a one-element list in the entry for the last database.
		assertEquals(List.of(media.toString()), App.config.getLastDatabaseConfig().getMediaFolders());
		String[] shown = new String[1];
		TestApp.onEdt(() -> {
			// A fresh dialog that is never shown, opened only to read how it prefills the media
			// folder from the saved entry.
			DatabaseConnectionDialog again = new DatabaseConnectionDialog(frame, DatabaseConnectionDialog.Mode.CONNECT, false);
			shown[0] = again.getTxtMediaFolder().getText();
			again.dispose();
		});
		assertEquals(media.toString(), shown[0]);
	}

	@ParameterizedTest
	@EnumSource(value = DatabaseType.class, names = { "MySQL", "PostgreSQL" })
	void serverDatabaseIsCreatedOnOkAndFoundAgainByUrl(DatabaseType type) throws Exception {
		String[] s = server(type);
		// Base 36 of nanoTime gives a short name of only lowercase letters, digits and
		// underscores, unique per run. It can therefore go unquoted into DROP DATABASE below.
		String name = "stammbaum_test_ui_" + Long.toString(System.nanoTime(), 36);
		try {
			inDialog("frame.menu.connectDb", dlg -> {
				fillServer(dlg, type, s, name);
				click(dlg, "common.ok");
			});
			assertEquals(type, DbManager.getDatabaseType());
			assertEquals(name, DbManager.getActiveDatabase().getDatabase());
			// as start argument: the URL of the recent entry brings its account along ...
			String url = type.buildJdbcUrl(s[0], Integer.valueOf(s[1]), name);
			TestApp.onEdt(() -> frame.openDatabase(url));
			assertEquals(s[2], DbManager.getActiveDatabase().getUser());
			// ... another URL names it itself
			TestApp.onEdt(() -> frame.openDatabase(url + (url.contains("?") ? "&" : "?") + "user=" + s[2] + "&password=" + s[3]));
			assertTrue(DbManager.isConnected());
			assertEquals(type, DbManager.getDatabaseType());
		} finally {
			// The database is closed first, then dropped over an admin connection: MySQL with an
			// empty database name, PostgreSQL through its postgres database. This runs even when
			// the test failed.
			TestApp.onEdt(frame::closeDatabase);
			String admin = type.buildJdbcUrl(s[0], Integer.valueOf(s[1]), type == DatabaseType.MySQL ? "" : "postgres");
			try (Connection c = DriverManager.getConnection(admin, s[2], s[3]); Statement st = c.createStatement()) {
				st.executeUpdate("DROP DATABASE IF EXISTS " + name);
			}
		}
	}

	@ParameterizedTest
	@EnumSource(value = DatabaseType.class, names = { "SQLite", "MySQL", "PostgreSQL" })
	void testButtonReportsSuccessOrTheError(DatabaseType type) throws Exception {
		// File-based types need no server; s stays null and selects the SQLite branch below.
		String[] s = type.isFileBased() ? null : server(type);
		// Carries the .sqlite extension but holds 1600 bytes of plain text, so the test against it
		// has to fail.
		Path notADatabase = Files.writeString(dir.resolve("notiz.sqlite"), "keine Datenbank\n".repeat(100));
		// Two OK answers, one for the message of each Test click.
		List<String> messages = answer(JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);
		TestApp.onEdt(() -> {
			DatabaseConnectionDialog dlg = new DatabaseConnectionDialog(frame, DatabaseConnectionDialog.Mode.CONNECT, false);
			dlg.setVisible(true);
			if (s == null) {
				fill(dlg, type, family.getPath());
				click(dlg, "common.test");
				// First test against the valid family file, then against the text file.
				dlg.getTxtDatabase().setText(notADatabase.toString());
			} else {
				fillServer(dlg, type, s, type == DatabaseType.MySQL ? "information_schema" : "postgres");
				click(dlg, "common.test");
				// Second test on the server with a wrong password.
				dlg.getTxtPassword().setText("falsch");
			}
			click(dlg, "common.test");
			dlg.dispose();
		});
		assertEquals(2, messages.size(), messages.toString());
		assertEquals(I18n.t("dbConn.testSuccess"), messages.get(0));
		// The failure message begins with the translated text formatted with an empty detail,
		// followed by the error.
		assertTrue(messages.get(1).startsWith(I18n.t("dbConn.testFailed", "")), messages.get(1));
	}

	@Test
	void failedOpenShowsTheErrorAndNoDataOfTheFormerDatabase() throws Exception {
		open(family);
		assertEquals(8, App.persons.getSize());
		// A PostgreSQL entry pointing at local port 1, where the test expects the connection to
		// fail.
		ConfigDatabase down = ConfigDatabase.forServer(DatabaseType.PostgreSQL, "127.0.0.1", 1, "stammbaum_test_none", "u", "p", null);
		List<String> messages = answer(JOptionPane.OK_OPTION);
		TestApp.onEdt(() -> frame.openDatabase(down));
		assertEquals(List.of(I18n.t("frame.error.loadFile", down.getDisplayName())), messages);
		assertFalse(DbManager.isConnected());
		assertNull(DbManager.getActiveDatabase());
		// The former database is not kept after the failed open: no persons are loaded and the
		// form is empty.
		assertEquals(0, App.persons.getSize());
		assertEquals("", frame.getActivePersonView().getPersonPanel().getOverviewPanel().getTxtLastName().getText());
		// Even though the family database is closed, it is still offered in the recent list.
		assertTrue(recent(family) != null, "the former database is offered in the recent list");
	}

	@Test
	void recentEntryIsOpenedByClickAndRemovedByRightClick() throws Exception {
		File other = db("andere.sqlite");
		open(family);
		open(other);
		// Opening family and then other puts both into the recent list; clicking family makes it
		// active again.
		TestApp.onEdt(recent(family)::doClick);
		assertEquals(family.getPath(), activePath());

		JMenuItem item = recent(other);
		List<String> messages = answer(JOptionPane.YES_OPTION);
		// A right-button press whose popup-trigger flag is true; the removal prompt it raises is
		// answered with Yes.
		TestApp.onEdt(() -> item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON3_DOWN_MASK, 1, 1, 1, true, MouseEvent.BUTTON3)));
		assertEquals(List.of(I18n.t("menu.removeItemPrompt", other.getPath())), messages);
		assertNull(recent(other));
		// The entry is gone from the saved list as well as from the menu.
		assertTrue(App.config.getLastDatabases().stream().noneMatch(cd -> other.getPath().equals(cd.getPath())));
		// Removing an entry does not change the active database.
		assertEquals(family.getPath(), activePath());
	}

	private static void drop(File f) throws Exception {
		// Uses the frame's own drop target.
		DropTarget target = frame.getDropTarget();
		Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return List.of(f);
			}
		};
		// The event is subclassed so that it hands out the file list above without any real drag
		// source. Its acceptDrop and dropComplete do nothing.
		TestApp.onEdt(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return files.isDataFlavorSupported(flavor);
			}

			@Override
			public Transferable getTransferable() {
				return files;
			}

			@Override
			public void acceptDrop(int dropAction) {
			}

			@Override
			public void dropComplete(boolean success) {
			}
		}));
	}

	/** Waits until the option panes were answered and the event thread has run what followed. */
	private static void settle(List<String> messages, int count) throws Exception {
		// Waits at most 200 × 50 ms = 10 s for the messages. The empty onEdt then runs after
		// whatever the answers queued.
		for (int i = 0; i < 200 && messages.size() < count; i++)
			Thread.sleep(50);
		TestApp.onEdt(() -> { });
	}

	@Test
	void droppedDatabaseFilesAreOpenedAccessAfterTheConversionOffer() throws Exception {
		File other = db("drop.sqlite");
		open(family);
		drop(other);
		TestApp.onEdt(() -> { });	// the drop handler runs in a later event
		assertEquals(other.getPath(), activePath());

		File access = dir.resolve("alt.accdb").toFile();
		// An empty Access database serves as the file to convert.
		DatabaseSchema.createEmptyDatabase(access, DatabaseType.Access);
		// Cancel on the conversion offer leaves the dropped file unopened and the current database
		// active.
		List<String> cancelled = answer(JOptionPane.CANCEL_OPTION);
		drop(access);
		settle(cancelled, 1);
		// The offer names the dropped file and its SQLite copy, which takes the same base name.
		assertEquals(List.of(I18n.t("frame.convert.confirm", "alt.accdb", "alt.sqlite")), cancelled);
		assertEquals(other.getPath(), activePath());

		// Yes accepts the conversion and OK acknowledges the message that follows; the copy then
		// becomes the active SQLite database.
		List<String> converted = answer(JOptionPane.YES_OPTION, JOptionPane.OK_OPTION);
		drop(access);
		settle(converted, 2);
		assertEquals(2, converted.size(), converted.toString());
		assertEquals(dir.resolve("alt.sqlite").toString(), activePath());
		assertEquals(DatabaseType.SQLite, DbManager.getDatabaseType());
	}

	@Test
	void convertMenuConvertsTheChosenAccessFileAndOpensTheCopy() throws Exception {
		File access = dir.resolve("menu.accdb").toFile();
		DatabaseSchema.createEmptyDatabase(access, DatabaseType.Access);
		// The chooser's window is recognised by the JFileChooser it contains; approving the
		// selection closes it with the Access file chosen.
		whenShown(w -> !all(w, JFileChooser.class).isEmpty(), w -> {
			JFileChooser chooser = all(w, JFileChooser.class).get(0);
			chooser.setSelectedFile(access);
			chooser.approveSelection();
		});
		List<String> messages = answer(JOptionPane.OK_OPTION);
		TestApp.onEdt(fileMenu("frame.menu.convertDb")::doClick);
		File copy = dir.resolve("menu.sqlite").toFile();
		// The only message is the success note naming the copy next to the source file.
		assertEquals(List.of(I18n.t("frame.convert.success", copy.getPath())), messages);
		assertEquals(copy.getPath(), activePath());
	}

	@Test
	void closeAndExitAskAboutPendingEdits() throws Exception {
		File f = db("edit.sqlite");
		open(f);
		// Typing into the last-name field leaves an unsaved edit.
		TestApp.onEdt(() -> frame.getActivePersonView().getPersonPanel().getOverviewPanel().getTxtLastName().setText("Neu"));
		// One Cancel for the Close item and one for the window-closing event; neither may close
		// anything.
		List<String> cancelled = answer(JOptionPane.CANCEL_OPTION, JOptionPane.CANCEL_OPTION);
		TestApp.onEdt(fileMenu("frame.menu.close")::doClick);
		TestApp.onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertEquals(2, cancelled.size(), cancelled.toString());
		// The window still exists, the database stays open and the edit is kept.
		assertTrue(frame.isDisplayable());
		assertEquals(f.getPath(), activePath());
		assertEquals("Neu", frame.getActivePersonView().getPersonPanel().getOverviewPanel().getTxtLastName().getText());

		// Yes saves the edit and then closes.
		List<String> saved = answer(JOptionPane.YES_OPTION);
		TestApp.onEdt(fileMenu("frame.menu.close")::doClick);
		assertEquals(1, saved.size());
		assertFalse(DbManager.isConnected());
		// The file holds one person, whose last name is now the edited one.
		assertEquals(List.of("Neu"), rows(f, "SELECT last_name FROM person"));
	}

	@Test
	void importDialogAddsTheOtherDatabaseButNotTheOpenOne() throws Exception {
		File target = db("ziel.sqlite");
		open(target);
		List<String> messages = answer(JOptionPane.OK_OPTION);
		inDialog("frame.menu.importDbConn", dlg -> {
			fill(dlg, DatabaseType.SQLite, target.getPath());
			click(dlg, "common.import");	// the open database itself is refused
			dlg.getTxtDatabase().setText(family.getPath());
			click(dlg, "common.import");
		});
		// Only the refused attempt shows a message; the import of the family file shows none.
		assertEquals(List.of(I18n.t("frame.error.importFile", target.getPath())), messages);
		assertEquals(target.getPath(), activePath());
		// The one person already there plus the eight imported ones makes 9, both in memory and in
		// the file.
		assertEquals(9, App.persons.getSize());
		assertEquals(9, rows(target, "SELECT id FROM person").size());
	}
}
