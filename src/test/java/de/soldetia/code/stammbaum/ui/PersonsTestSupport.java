package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.TestApp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Timer;

/**
 * Shared set-up of the person tests: a SQLite database with one family, SQL look-ups in it, and
 * answering the modal dialogs that the program opens (from a Swing timer, while the dialog runs).
 */
public final class PersonsTestSupport {

	private PersonsTestSupport() {
	}

	/**
	 * Karl (1) and Maria (2) are the parents of Hans (3); Hans and Eva (4) are married and the
	 * parents of Paul (5) and Lisa (6); Paul and Sarah (8) are married and the parents of Tim (7).
	 * Hans has a contact and an address, Paul a medium; Paul and Hans are favourites (in this order).
	 */
	public static File family(Path dir) throws Exception {
		File db = TestApp.newSqlite(dir, "familie.sqlite");
		// Death dates hold only a year, and birth_name holds a maiden name where one is given.
		sql(db, "INSERT INTO person (id,last_name,first_name,father_id,mother_id,notes,sex,birth_date,death_date,"
				+ "birth_place,death_place,birth_name) VALUES "
				+ "(1,'Alt','Karl',0,0,'','M','1920-01-05','1990','Köln','Köln',''),"
				+ "(2,'Alt','Maria',0,0,'','F','1922-02-06','1995','Bonn','Köln','Schulz'),"
				+ "(3,'Alt','Hans',1,2,'','M','1950-03-07','','Köln','',''),"
				+ "(4,'Alt','Eva',0,0,'','F','1952-04-08','','Bonn','','Berg'),"
				+ "(5,'Alt','Paul',3,4,'','M','1980-05-09','','Köln','',''),"
				+ "(6,'Alt','Lisa',3,4,'','F','1982-06-10','','Köln','',''),"
				+ "(7,'Alt','Tim',5,8,'','M','2010-07-11','','Bonn','',''),"
				+ "(8,'Klein','Sarah',0,0,'','F','1981-08-12','','Aachen','','')");
		sql(db, "INSERT INTO relation (id,category_id,person1_id,person2_id,start_date,start_place,end_date,end_place,notes)"
				+ " VALUES (1,1,3,4,'1975','Köln','','',''),(2,1,5,8,'2008','Bonn','','','')");
		sql(db, "INSERT INTO contact (id,person_id,category_id,contact_id,notes) VALUES (1,3,1,'hans@example.org','')");
		sql(db, "INSERT INTO address (id,person_id,category_id,start_date,end_date,street,city,zip_code,country,notes)"
				+ " VALUES (1,3,1,'1970','','Hauptstraße 1','Köln','50667','Deutschland','')");
		sql(db, "INSERT INTO media (id,category_id,position,path,notes,content) VALUES (1,5,1,'bilder/paul.jpg','',0)");
		// Position sets the favourites' order: Paul first, then Hans.
		sql(db, "INSERT INTO favorite (id,position) VALUES (5,1),(3,2)");
		return db;
	}

	public static void sql(File db, String statement) throws Exception {
		// A new connection per statement; with JDBC's default auto-commit the rows are committed
		// before the program opens the file.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
				Statement st = c.createStatement()) {
			st.executeUpdate(statement);
		}
	}

	/** The rows of a query, each row its columns joined by '|'. */
	public static List<String> rows(File db, String query) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
				ResultSet rs = c.createStatement().executeQuery(query)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= n; i++)
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	/**
	 * Once a showing window matches, runs the action on it (on the event thread, while a modal
	 * dialog opened by the test step waits); after ten seconds it closes the open dialogs instead,
	 * so that a test fails rather than hangs.
	 */
	public static void whenShown(Predicate<Window> match, Consumer<Window> action) {
		long end = System.currentTimeMillis() + 10_000;
		// A Swing timer fires on the event thread, and a modal dialog's event loop keeps
		// dispatching it while the step that opened the dialog is blocked.
		Timer timer = new Timer(50, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && match.test(w)) {
					// Stopped before the action so that it runs only once, even if the action
					// opens another window.
					timer.stop();
					action.accept(w);
					return;
				}
			}
			if (System.currentTimeMillis() > end) {
				timer.stop();
				for (Window w : Window.getWindows())
					if (w instanceof java.awt.Dialog d && d.isShowing())
						d.dispose();
			}
		});
		timer.start();
	}

	/** Clicks the button with this text in the next window that shows one. */
	public static void clickWhenShown(String buttonText) {
		whenShown(w -> button(w, buttonText) != null, w -> button(w, buttonText).doClick());
	}

	public static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()) && b.isShowing())
				return b;
		return null;
	}

	/**
	 * Depth-first over the whole tree, including the children of matching containers.
	 */
	public static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container cc)
				found.addAll(all(cc, type));
		}
		return found;
	}
}
