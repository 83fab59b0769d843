/*
 * Tests a person's media tab and the media category dialog against one SQLite database and a
 * temporary media folder of four generated PNG files and a text file. The tests run in @Order, and
 * each builds on the files, media and categories the previous one left. Two media are seeded in
 * category 3: Karl's death card, not yet classified, and a medium whose stored path does not exist
 * while its file lies in the media folder. Test 3 waits for the background classifier and the path
 * tracker to handle these two. Edits run on the event thread, and the database is read from the
 * SQLite file after the edit managers have saved.
 */
package de.soldetia.code.stammbaum.ui.media;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.all;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.button;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.clickWhenShown;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.rows;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.sql;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.MediaContentAutoClassifier;
import de.soldetia.code.stammbaum.persist.MediaFingerprintStore;
import de.soldetia.code.stammbaum.persist.MediaPathTracker;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.SelectPersonsDialog;
import de.soldetia.code.stammbaum.ui.SelectPersonsTablePanel;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.PopupListener;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The media tab, media categories, background classification and file tracking. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MediaJobsTest {

	/**
	 * One directory for the whole class, holding the media folder and the database.
	 */
	@TempDir
	static Path dir;

	static File db;
	static Path media;
	static StammbaumFrame frame;
	static List<String> oldMediaFolders;

	@BeforeAll
	static void start() throws Exception {
		// Set before TestApp.start, so it is already in place when the app starts.
		System.setProperty("stammbaum.disableAutoClassifierNetwork", "true");
		media = Files.createDirectories(dir.resolve("medien"));
		// Different sizes and colours give every image its own bytes and therefore its own
		// SHA-256.
		png("portrait.png", 60, 80, Color.ORANGE);
		png("landschaft.png", 120, 60, Color.GREEN);
		png("sterbebild_karl.png", 40, 60, Color.GRAY);
		png("umgezogen.png", 50, 50, Color.BLUE);
		Files.writeString(media.resolve("brief.txt"), "Lieber Hans");
		db = TestApp.newSqlite(dir, "medien.sqlite");
		sql(db, "INSERT INTO person (id,last_name,first_name,father_id,mother_id,notes,sex,birth_date,death_date,"
				+ "birth_place,death_place,birth_name) VALUES (1,'Meier','Hans',0,0,'','M','1950','','','',''),"
				+ "(2,'Meier','Anna',0,0,'','F','1952','','','',''),(3,'Schmidt','Karl',0,0,'','M','1920','1990','','','')");
		// Karl's death card is not classified yet; the other medium's file was moved away from
		// the stored path into the media folder
		sql(db, "INSERT INTO media (id,category_id,position,path,notes,content) VALUES "
				+ "(1,3,1,'" + media.resolve("sterbebild_karl.png") + "','',0),(2,3,2,'/nirgends/alt/umgezogen.png','',0)");
		frame = TestApp.start(db);
		// the media folder as Edit › Settings sets it
		TestApp.onEdt(() -> {
			// Keeps the previous folders so that @AfterAll can restore them, because App.config
			// outlives this test class.
			oldMediaFolders = App.config.getDefaultMediaFolders();
			App.config.setDefaultMediaFolders(new ArrayList<>(List.of(media.toString())));
			// Applies the changed settings to the running frame.
			frame.updateConfig();
		});
	}

	@AfterAll
	static void restoreSettings() throws Exception {
		TestApp.onEdt(() -> App.config.setDefaultMediaFolders(oldMediaFolders));
	}

	private static void png(String name, int w, int h, Color color) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ImageIO.write(img, "png", media.resolve(name).toFile());
	}

	/**
	 * Makes personId the current person and shows the media tab, whose panel is returned.
	 */
	private static MediaTablePanel mediaPanel(int personId) {
		PersonView pv = frame.getPersonView();
		pv.setPerson(App.persons.getById(personId));
		pv.getPersonPanel().setSelectedComponent(pv.getPersonPanel().getMediaPanel());
		return pv.getPersonPanel().getMediaPanel();
	}

	/**
	 * Searches model rows by the end of the stored path and returns -1 when no medium matches.
	 */
	private static int rowOf(TablePanel<?> panel, String fileName) {
		for (int r = 0; r < panel.getTableModel().getRowCount(); r++)
			if (((Medium) panel.getTableModel().getDatasetAt(r)).getPath().endsWith(fileName))
				return r;
		return -1;
	}

	/** Answers the next text input dialog with this title. */
	private static void answer(String titleKey, String text) {
		whenShown(w -> w instanceof Dialog d && I18n.t(titleKey).equals(d.getTitle()), w -> {
			all(w, JTextField.class).get(0).setText(text);
			button(w, I18n.t("common.ok")).doClick();
		});
	}

	/** The media of a person: category label, position and file name, in table order. */
	private static List<String> mediaRows(int personId) throws Exception {
		// A category id equal to the person id is that person's own category, which has no
		// media_category row, so its label reads "null". The media folder prefix is stripped,
		// leaving file names.
		return rows(db, "SELECT c.label, m.position, m.path FROM media m LEFT JOIN media_category c ON c.id = m.category_id"
				+ " WHERE m.category_id = " + personId + " OR m.category_id IN (SELECT category_id FROM media_map"
				+ " WHERE person_id = " + personId + ") ORDER BY m.category_id, m.position").stream()
				.map(r -> r.replace(media + File.separator, "")).toList();
	}

	@Test
	@Order(1)
	void addRepointRenameReorderEditDuplicateDelete() throws Exception {
		TestApp.onEdt(() -> {
			MediaTablePanel mp = mediaPanel(1);
			PopupListener popup = mp.getPopupListener();
			// Dropping two files adds two media to Hans's own category, at positions 1 and 2 in
			// drop order.
			mp.addDroppedFiles(List.of(media.resolve("portrait.png").toFile(), media.resolve("brief.txt").toFile()));
			mp.getEditManager().doSave();

			// point the letter at another file (Select file…)
			mp.selectRow(rowOf(mp, "brief.txt"));
			whenShown(w -> !all(w, JFileChooser.class).isEmpty(), w -> {
				JFileChooser chooser = all(w, JFileChooser.class).get(0);
				chooser.setSelectedFile(media.resolve("landschaft.png").toFile());
				chooser.approveSelection();
			});
			// selectFile opens the file chooser, and the handler above points the letter's medium
			// at landschaft.png.
			popup.selectFile();
			mp.getEditManager().doSave();

			// rename it on disk (F2)
			answer("media.cat.renameTitle", "weite.png");
			// Renames the file on disk and stores the new path, which the check below confirms.
			popup.rename(rowOf(mp, "landschaft.png"));

			// reorder, and edit content and notes in the table
			int row = rowOf(mp, "portrait.png");
			mp.selectRow(row);
			// Moves portrait.png from position 1 to 2, so weite.png comes first.
			popup.down(new int[] { row });
			mp.getTableModel().setValueAt("Hans 1970", row, MediaTableModel.NOTES_IDX);
			// Both are edited through the table model, and the content is stored as code 3, as
			// checked below.
			mp.getTableModel().setValueAt(MediaContent.ParishRegister, row, MediaTableModel.CONTENT_IDX);
			mp.getEditManager().doSave();
		});
		assertTrue(Files.exists(media.resolve("weite.png")) && !Files.exists(media.resolve("landschaft.png")));
		assertEquals(List.of("null|1|weite.png", "null|2|portrait.png"), mediaRows(1));
		assertEquals(List.of("Hans 1970|3"), rows(db, "SELECT notes, content FROM media WHERE path LIKE '%portrait.png'"));

		TestApp.onEdt(() -> {
			MediaTablePanel mp = mediaPanel(1);
			PopupListener popup = mp.getPopupListener();
			// The id of the weite.png medium, used both to duplicate it and to delete it.
			int first = mp.getTableModel().getDatasetAt(rowOf(mp, "weite.png")).getId();
			mp.selectRow(rowOf(mp, "weite.png"));
			// The copy also points at weite.png, so after the original is deleted weite.png still
			// shows, at position 2.
			popup.duplicate(first);
			mp.getEditManager().doSave();
			assertEquals(3, mp.getTableModel().getRowCount());
			// deleting the first medium closes the gap in the positions
			mp.selectRow(mp.getTableModel().getRowById(first));
			// Deleting asks for confirmation, so the Yes answer is registered first.
			clickWhenShown(UIManager.getString("OptionPane.yesButtonText"));
			popup.delete(new int[] { first });
		});
		assertEquals(List.of("null|1|portrait.png", "null|2|weite.png"), mediaRows(1));
	}

	@Test
	@Order(2)
	void sharedCategoryNewDuplicateRenameReorderDeleteAndItsPersons() throws Exception {
		TestApp.onEdt(() -> {
			MediaTablePanel mp = mediaPanel(1);
			// Everything is done inside the category dialog, which showCategories opens below. The
			// finally block closes the dialog even if a step fails, so showCategories can return.
			whenShown(w -> w instanceof MediaCategoryDialog, w -> {
				MediaCategoryDialog d = (MediaCategoryDialog) w;
				try {
					MediaCategoryTablePanel cats = d.getCategoryTablePanel();
					// The label prompt answers the doNew right after it, which creates "Hochzeit"
					// for the current person, Hans.
					answer("media.cat.labelTitle", "Hochzeit");
					d.getCategoryEditManager().doNew();
					whenShown(sw -> sw instanceof SelectPersonsDialog, sw -> {
						SelectPersonsTablePanel p = all(sw, SelectPersonsTablePanel.class).get(0);
						// The picker's model row for Anna, id 2, is converted to a view row before
						// it is selected.
						int r = p.getTable().convertRowIndexToView(p.getTableModel().getRowById(2));
						p.getTable().setRowSelectionInterval(r, r);
						button(sw, I18n.t("common.ok")).doClick();
					});
					d.getCategoryPersonsEditManager().doNew();

					answer("media.cat.labelTitle", "Feier");
					cats.selectRow(catRow(d, "Hochzeit"));
					// The copy, labelled "Feier", keeps the persons of "Hochzeit", which is why
					// Anna also gets the category later named Taufe.
					d.getCategoryEditManager().doDuplicate(cats.getTableModel().getDatasetAt(catRow(d, "Hochzeit")).getId());
					answer("media.cat.renameTitle", "Taufe");
					cats.getPopupListener().rename(catRow(d, "Feier"));
					cats.selectRow(catRow(d, "Taufe"));
					// Moving up changes the order only in the current person's list.
					cats.getPopupListener().up(new int[] { catRow(d, "Taufe") });

					// "Weg" is created and deleted again after confirmation, so only Hochzeit and
					// Taufe remain.
					answer("media.cat.labelTitle", "Weg");
					d.getCategoryEditManager().doNew();
					cats.selectRow(catRow(d, "Weg"));
					clickWhenShown(UIManager.getString("OptionPane.yesButtonText"));
					d.getCategoryEditManager().doDelete(new int[] { cats.getTableModel().getDatasetAt(catRow(d, "Weg")).getId() });
				} finally {
					d.dispose();
				}
			});
			mp.getPopupListener().showCategories(); // Ctrl+K; saves both tables when closed

			// a medium moved into the shared category comes first there and leaves no gap behind
			Category hochzeit = find(App.persons.getById(1), "Hochzeit");
			int row = rowOf(mp, "weite.png");
			// Setting the category column moves weite.png into the shared category; portrait.png
			// moves up to position 1 in Hans's own category.
			mp.getTableModel().setValueAt(hochzeit, row, MediaTableModel.CATEGORY_IDX);
			mp.getEditManager().doSave();
		});
		assertEquals(List.of("Hochzeit", "Taufe"), rows(db, "SELECT label FROM media_category ORDER BY label"));
		// Hans ranks Taufe before Hochzeit, Anna keeps the order she got them in
		assertEquals(List.of("Hans|Taufe|1", "Hans|Hochzeit|2", "Anna|Hochzeit|1", "Anna|Taufe|2"),
				rows(db, "SELECT p.first_name, c.label, mm.position FROM media_map mm JOIN person p ON p.id = mm.person_id"
						+ " JOIN media_category c ON c.id = mm.category_id ORDER BY p.id, mm.position"));
		assertEquals(List.of("null|1|portrait.png", "Hochzeit|1|weite.png"), mediaRows(1));
		TestApp.onEdt(() -> {
			MediaTablePanel anna = mediaPanel(2);
			// Anna sees the shared category's medium as her only row.
			assertEquals(0, rowOf(anna, "weite.png"));
			assertEquals(1, anna.getTableModel().getRowCount());
		});
	}

	private static int catRow(MediaCategoryDialog d, String label) {
		MediaCategoryTableModel m = d.getCategoryTableModel();
		for (int r = 0; r < m.getRowCount(); r++)
			if (label.equals(m.getValueAt(r, MediaCategoryTableModel.LABEL_IDX)))
				return r;
		return -1;
	}

	private static Category find(Person p, String label) {
		for (Category c : p.getMediaCategories())
			if (label.equals(c.getLabel()))
				return c;
		return null;
	}

	@Test
	@Order(3)
	void classifiesUnclassifiedMediaAndTracksMovedFiles() throws Exception {
		// Waits up to 30 seconds for the background classifier to become idle; awaitIdle returns
		// false if it does not.
		assertTrue(MediaContentAutoClassifier.getInstance().awaitIdle(30_000));
		// An empty task on the event thread, so anything already queued there has run before the
		// database is read.
		TestApp.onEdt(() -> { });
		// The classifier stored the DeathCard code for medium 1.
		assertEquals(List.of("" + MediaContent.DeathCard.getCode()), rows(db, "SELECT content FROM media WHERE id = 1"));

		// the moved file is found in the media folder and fingerprinted under its stored path
		Path moved = media.resolve("umgezogen.png");
		MediaFingerprintStore store = MediaPathTracker.getInstance().getFingerprintStore();
		// The tracker works in the background, so this polls every 50 ms for up to 10 seconds.
		long end = System.currentTimeMillis() + 10_000;
		while (store.getByPath("/nirgends/alt/umgezogen.png") == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertNotNull(store.getByPath("/nirgends/alt/umgezogen.png"));
		// The fingerprint stays under the old stored path but holds the hash of the file at its
		// new location.
		assertEquals(MediaFingerprintStore.computeSha256(moved), store.getByPath("/nirgends/alt/umgezogen.png").getSha256());
		// The medium's actual path resolves to the file in the media folder.
		assertEquals(moved.toString(), App.media.getById(2).getActualPath());
		// The old path really is absent, so the medium could only have been found by searching the
		// media folder.
		assertFalse(Files.exists(Path.of("/nirgends/alt/umgezogen.png")));
	}

	@Test
	@Order(4)
	void removesTwoPersonsFromASharedCategory() throws Exception {
		// A one-element array, so the row count seen inside the dialog can be checked after it is
		// closed.
		int[] shown = { -1 };
		TestApp.onEdt(() -> {
			whenShown(w -> w instanceof MediaCategoryDialog, w -> {
				MediaCategoryDialog d = (MediaCategoryDialog) w;
				try {
					// Hochzeit holds Hans and Anna at this point, and Karl, id 3, is added to it
					// next.
					d.getCategoryTablePanel().select(catRow(d, "Hochzeit"));
					whenShown(sw -> sw instanceof SelectPersonsDialog, sw -> {
						SelectPersonsTablePanel p = all(sw, SelectPersonsTablePanel.class).get(0);
						int r = p.getTable().convertRowIndexToView(p.getTableModel().getRowById(3));
						p.getTable().setRowSelectionInterval(r, r);
						button(sw, I18n.t("common.ok")).doClick();
					});
					d.getCategoryPersonsEditManager().doNew();
					// Hans, Anna, Karl: the last two are selected and removed
					MediaCategoryPersonsTablePanel persons = all(d, MediaCategoryPersonsTablePanel.class).get(0);
					// The interval 1 to 2 is inclusive, so it selects both Anna and Karl.
					persons.getTable().setRowSelectionInterval(1, 2);
					clickWhenShown(UIManager.getString("OptionPane.yesButtonText"));
					button(persons, I18n.t("common.remove")).doClick();
					// Read before dispose in the finally block closes the dialog.
					shown[0] = persons.getTable().getRowCount();
				} finally {
					d.dispose();
				}
			});
			mediaPanel(1).getPopupListener().showCategories();
		});
		assertEquals(1, shown[0]);
		// Only person 1 is still mapped to Hochzeit after the two removals were saved.
		assertEquals(List.of("1"), rows(db, "SELECT mm.person_id FROM media_map mm JOIN media_category c ON c.id = mm.category_id"
				+ " WHERE c.label = 'Hochzeit'"));
	}
}
