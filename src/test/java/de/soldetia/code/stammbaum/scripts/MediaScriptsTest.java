/*
 * Runs each media script on media rows and real PNG files made for it. The files go into a media
 * folder m, which the open database takes as its default, and into a folder x outside it. open
 * inserts persons named Müller with first names P1, P2 and so on, plus the media rows, then sets
 * the default media folder; png and ramp write 64x64 images. Each test compares the finding ids of
 * testReport and, where the script supports it, the rows and files after execute.
 */
package de.soldetia.code.stammbaum.scripts;

import static de.soldetia.code.stammbaum.scripts.ScriptDb.ids;
import static de.soldetia.code.stammbaum.scripts.ScriptDb.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.persist.DbManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The media scripts (Edit › Scripts…, category media) on a database and media files made to contain
 * what they find: each test run's findings, and where the script can be executed the data and files
 * its execute (the dialog's path after its licence check) changes.
 */
class MediaScriptsTest {

	@TempDir
	Path dir;
	/** The media folder of the tests (the default media folder once the database is open). */
	Path m;
	/** A folder outside the media folder. */
	Path x;

	@BeforeEach
	void folders() throws Exception {
		// Fresh folders for each test, inside that test's temporary folder.
		m = Files.createDirectories(dir.resolve("medien"));
		x = Files.createDirectories(dir.resolve("extern"));
	}

	/** Opens the database with one person per id and the given media rows (id, category, position, path, content). */
	private void open(int persons, Object[]... media) throws Exception {
		List<String> sql = new ArrayList<>();
		for (int i = 1; i <= persons; i++)
			sql.add("insert into person (id, last_name, first_name) values (" + i + ", 'Müller', 'P" + i + "')");
		for (Object[] r : media)
			sql.add("insert into media (id, category_id, position, path, content) values (" + r[0] + ", " + r[1] + ", " + r[2]
					+ ", '" + r[3] + "', " + r[4] + ")");
		ScriptDb.open(dir, sql.toArray(String[]::new));
		// Set after the database is opened, so the scripts take m as the media folder.
		App.config.setDefaultMediaFolders(new ArrayList<>(List.of(m.toString())));
	}

	/** Writes a 64x64 PNG painted by the given painter on the given background. */
	private static Path png(Path file, Color background, Consumer<Graphics2D> painter) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, 64, 64);
		if (painter != null)
			painter.accept(g);
		g.dispose();
		// Creates the parent folder so that a file such as unter/tief.png can be written.
		Files.createDirectories(file.getParent());
		ImageIO.write(img, "png", file.toFile());
		return file;
	}

	private static Path png(Path file, Color background) throws Exception {
		return png(file, background, null);
	}

	/** A left-to-right gray ramp, brightened by {@code plus}. */
	private static Path ramp(Path file, int plus) throws Exception {
		return png(file, Color.BLACK, g -> {
			for (int i = 0; i < 64; i++) {
				// Column i gets gray 3i + plus, capped at 255: with plus 0 the columns run from 0
				// to 189, with plus 20 from 20 to 209, so neither ramp is clipped.
				int v = Math.min(255, i * 3 + plus);
				g.setColor(new Color(v, v, v));
				g.fillRect(i, 0, 1, 64);
			}
		});
	}

	@Test
	void classifyMediaContentByMetadataAndPixels() throws Exception {
		png(m.resolve("Sterbebild Anna.png"), Color.GRAY);
		png(m.resolve("foto.png"), new Color(30, 60, 140), g -> {	// a skin-coloured face in the middle
			g.setColor(new Color(224, 172, 138));
			g.fillOval(20, 10, 24, 28);
		});
		png(m.resolve("wiese.png"), new Color(40, 160, 40));
		// Medium 4 uses the same file as 3 but already has content 3, so only media 1 and 2 are
		// found; afterwards 1 holds 2, 2 holds 1, 3 stays 0 and 4 keeps 3.
		open(1, new Object[] { 1, 1, 1, m.resolve("Sterbebild Anna.png"), 0 }, new Object[] { 2, 1, 2, m.resolve("foto.png"), 0 },
				new Object[] { 3, 1, 3, m.resolve("wiese.png"), 0 }, new Object[] { 4, 1, 4, m.resolve("wiese.png"), 3 });
		ClassifyMediaContent s = new ClassifyMediaContent();
		ScriptReport r = s.testReport();
		assertEquals(List.of("classify:1", "classify:2"), ids(r));
		assertTrue(r.getHeaderText().contains("lokalen Regeln"), r.getHeaderText());
		assertEquals(2, s.execute(new StringBuilder()));
		assertEquals("2;1;0;3", query("select content from media order by id"));
	}

	@Test
	void consolidateMediaToFolderCopiesOutsideFilesAndReusesIdenticalOnes() throws Exception {
		png(x.resolve("a.png"), Color.RED);
		png(m.resolve("b.png"), Color.BLUE);
		Files.copy(m.resolve("b.png"), x.resolve("b-kopie.png"));
		// Media 1 and 2 share a.png outside m, 3 uses b.png inside m, and 4 uses an outside byte
		// copy of b.png; each outside path gives one finding, named after its first row.
		open(1, new Object[] { 1, 1, 1, x.resolve("a.png"), 0 }, new Object[] { 2, 1, 2, x.resolve("a.png"), 0 },
				new Object[] { 3, 1, 3, m.resolve("b.png"), 0 }, new Object[] { 4, 1, 4, x.resolve("b-kopie.png"), 0 });
		ConsolidateMediaToFolder s = new ConsolidateMediaToFolder();
		assertEquals(List.of("consolidate:1", "consolidate:4"), ids(s.testReport()));
		assertEquals(2, s.execute(new StringBuilder()));
		// a.png is copied into m for both of its rows, and row 4 is pointed at the identical
		// m/b.png that already exists.
		assertEquals(m.resolve("a.png") + ";" + m.resolve("a.png") + ";" + m.resolve("b.png") + ";" + m.resolve("b.png"),
				query("select path from media order by id"));
		// The outside original stays in place.
		assertTrue(Files.isRegularFile(m.resolve("a.png")) && Files.isRegularFile(x.resolve("a.png")));
	}

	@Test
	void findDuplicateMediaContentPointsCopiesAtOneFile() throws Exception {
		png(m.resolve("a.png"), Color.RED);
		Files.copy(m.resolve("a.png"), m.resolve("kopie.png"));
		png(m.resolve("b.png"), Color.BLUE);
		// kopie.png is a byte copy of a.png under the other category; b.png differs.
		open(2, new Object[] { 1, 1, 1, m.resolve("a.png"), 0 }, new Object[] { 2, 2, 1, m.resolve("kopie.png"), 0 },
				new Object[] { 3, 2, 2, m.resolve("b.png"), 0 });
		FindDuplicateMediaContent s = new FindDuplicateMediaContent();
		ScriptReport r = s.testReport();
		assertEquals(1, r.getFindings().size());
		assertTrue(r.getFindings().get(0).getId().startsWith("dupContent:"), r.getFindings().get(0).getId());
		assertEquals(1, s.execute(new StringBuilder()));
		// Row 2 now points at a.png, and no row uses kopie.png any longer.
		assertEquals(m.resolve("a.png") + ";" + m.resolve("a.png") + ";" + m.resolve("b.png"), query("select path from media order by id"));
	}

	@Test
	void findDuplicateMediaNamesGroupsEqualFileNamesOnly() throws Exception {
		png(m.resolve("a.png"), Color.RED);
		png(x.resolve("a.png"), Color.BLUE);
		png(x.resolve("b.png"), Color.BLUE);
		// The two a.png files lie in different folders with different content, and x/b.png has a
		// unique name, so only the name a.png is reported.
		open(1, new Object[] { 1, 1, 1, m.resolve("a.png"), 0 }, new Object[] { 2, 1, 2, x.resolve("a.png"), 0 },
				new Object[] { 3, 1, 3, x.resolve("b.png"), 0 });
		FindDuplicateMediaNames s = new FindDuplicateMediaNames();
		assertEquals(List.of("FindDuplicateMediaNames:a.png"), ids(s.testReport()));
		assertFalse(s.supportsExecute());
	}

	@Test
	void findDuplicateMediaPathsMergesEntriesOfOneFile() throws Exception {
		png(m.resolve("a.png"), Color.RED);
		png(m.resolve("b.png"), Color.BLUE);
		// Rows 1 and 2 share a.png in category 1; rows 3 and 4 share b.png in categories 1 and 2.
		open(2, new Object[] { 1, 1, 1, m.resolve("a.png"), 0 }, new Object[] { 2, 1, 2, m.resolve("a.png"), 0 },
				new Object[] { 3, 1, 3, m.resolve("b.png"), 0 }, new Object[] { 4, 2, 1, m.resolve("b.png"), 0 });
		FindDuplicateMediaPaths s = new FindDuplicateMediaPaths();
		assertEquals(List.of("FindDuplicateMediaPaths:" + m.resolve("a.png"), "FindDuplicateMediaPaths:" + m.resolve("b.png")),
				ids(s.testReport()));
		assertEquals(2, s.execute(new StringBuilder()));
		// one owner: the second entry goes; two owners: the file moves into a shared category both are mapped to
		assertEquals("1|1;3|1000000001", query("select id, category_id from media order by id"));
		// The new category 1000000001 is labelled b, the file name without its extension.
		assertEquals("1000000001|b", query("select id, label from media_category"));
		assertEquals("1|1000000001;2|1000000001", query("select person_id, category_id from media_map order by person_id"));
	}

	@Test
	void findDuplicateMediaPathsKeepsAnEntryWhenTheFirstIsDeletedAfterTheScan() throws Exception {
		png(m.resolve("a.png"), Color.RED);
		open(1, new Object[] { 1, 1, 1, m.resolve("a.png"), 0 }, new Object[] { 2, 1, 2, m.resolve("a.png"), 0 },
				new Object[] { 3, 1, 3, m.resolve("a.png"), 0 });
		// The merge action comes from a report made while all three rows existed.
		ScriptFinding.FixAction merge = new FindDuplicateMediaPaths().testReport().getFindings().get(0).getFixAction();
		// Deletes the first row after the scan, both in the database and in the loaded list.
		DbManager.deleteMedium(1);
		App.media.remove(App.media.getById(1));
		assertTrue(merge.isStillApplicable());
		merge.apply();
		// The merge keeps row 2 and removes row 3.
		assertEquals("2", query("select id from media"));
	}

	@Test
	void findSimilarImagesPairsLookalikesButNotCopiesOrOthers() throws Exception {
		ramp(m.resolve("a.png"), 0);
		ramp(m.resolve("b.png"), 20);
		Files.copy(m.resolve("a.png"), m.resolve("a-kopie.png"));
		png(m.resolve("c.png"), Color.WHITE, g -> {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, 64, 32);
		});
		// b is a brightened by 20, a-kopie is a byte copy of a, and c is half black and half
		// white.
		open(1, new Object[] { 1, 1, 1, m.resolve("a.png"), 0 }, new Object[] { 2, 1, 2, m.resolve("b.png"), 0 },
				new Object[] { 3, 1, 3, m.resolve("a-kopie.png"), 0 }, new Object[] { 4, 1, 4, m.resolve("c.png"), 0 });
		FindSimilarImages s = new FindSimilarImages();
		// a pairs with b, and b pairs with the copy; a is not paired with its exact copy, and c is
		// paired with nothing.
		assertEquals(List.of("simImg:a.png:b.png", "simImg:b.png:a-kopie.png"), ids(s.testReport()));
		assertFalse(s.supportsExecute());
	}

	@Test
	void findUnlinkedMediaFilesListsFilesNoMediumUses() throws Exception {
		png(m.resolve("a.png"), Color.RED);
		png(m.resolve("lose.png"), Color.RED);
		png(m.resolve("unter/tief.png"), Color.RED);
		// lose.png is unused; unter/tief.png is unused too but lies in a subfolder, so it appears
		// only once the option is switched on.
		open(1, new Object[] { 1, 1, 1, m.resolve("a.png"), 0 });
		FindUnlinkedMediaFiles s = new FindUnlinkedMediaFiles();
		assertEquals(List.of("unlinked:" + m.resolve("lose.png")), ids(s.testReport()));
		((AbstractButton) s.createOptionsPanel(null).getComponent(0)).doClick();	// "include subfolders"
		assertEquals(List.of("unlinked:" + m.resolve("lose.png"), "unlinked:" + m.resolve("unter/tief.png")), ids(s.testReport()));
	}

	@Test
	void personsWithoutMediaListsPersonsWithoutProfileImage() throws Exception {
		png(m.resolve("a.png"), Color.RED);
		open(3, new Object[] { 1, 1, 1, m.resolve("a.png"), 1 }, new Object[] { 2, 2, 1, m.resolve("a.png"), 0 });
		PersonsWithoutMedia s = new PersonsWithoutMedia();
		// Medium 1 in category 1 has content 1 and medium 2 in category 2 has content 0; findings
		// come for 2, despite its medium, and for 3.
		assertEquals(List.of("noMedia:2", "noMedia:3"), ids(s.testReport()));
		assertFalse(s.supportsExecute());
	}

	@Test
	void removeInvalidMediaDeletesEntriesOfMissingFilesAndRenumbers() throws Exception {
		png(m.resolve("a.png"), Color.RED);
		// fehlt.png is never written, so medium 1 points at a missing file.
		open(1, new Object[] { 1, 1, 1, m.resolve("fehlt.png"), 0 }, new Object[] { 2, 1, 2, m.resolve("a.png"), 0 });
		RemoveInvalidMedia s = new RemoveInvalidMedia();
		assertEquals(List.of("rmInvalidMedia:1"), ids(s.testReport()));
		assertEquals(ScriptImpact.DESTRUCTIVE, s.getImpact());
		assertEquals(1, s.execute(new StringBuilder()));
		// After medium 1 is deleted, medium 2 moves from position 2 to 1.
		assertEquals("2|1", query("select id, position from media"));
	}

	@Test
	void renameMediaFilesNamesFilesAfterPersonAndContent() throws Exception {
		png(m.resolve("x.png"), Color.RED);
		png(m.resolve("y.png"), Color.RED);
		open(1, new Object[] { 1, 1, 1, m.resolve("x.png"), 1 }, new Object[] { 2, 1, 2, m.resolve("y.png"), 0 });
		RenameMediaFiles s = new RenameMediaFiles();
		ScriptReport r = s.testReport();
		assertEquals(List.of("rename:1"), ids(r));
		assertEquals(ScriptImpact.FILES, s.getImpact());
		assertEquals(1, s.execute(new StringBuilder()));
		// The new name is built from the last name, first name and content of medium 1; y.png,
		// with content 0, keeps its name.
		Path renamed = m.resolve("Müller P1 Profilbild.png");
		// The file is renamed, not copied, so x.png is gone.
		assertTrue(Files.isRegularFile(renamed) && !Files.exists(m.resolve("x.png")), renamed.toString());
		assertEquals(renamed + ";" + m.resolve("y.png"), query("select path from media order by id"));
	}

	@Test
	void renameMediaFilesTellsApartFileNamesThatDifferInCaseOnly() throws Exception {
		png(m.resolve("x.png"), Color.RED);
		png(m.resolve("X.png"), Color.BLUE);
		// The two file names differ only in case; only medium 1, with content 1, is renamed, and
		// medium 2 keeps X.png.
		open(1, new Object[] { 1, 1, 1, m.resolve("x.png"), 1 }, new Object[] { 2, 1, 2, m.resolve("X.png"), 0 });
		assertEquals(1, new RenameMediaFiles().execute(new StringBuilder()));
		assertEquals(m.resolve("Müller P1 Profilbild.png") + ";" + m.resolve("X.png"), query("select path from media order by id"));
	}

	@Test
	void resetMediaContentSetsContentBackToOther() throws Exception {
		// No files are written; only the content column changes.
		open(1, new Object[] { 1, 1, 1, m.resolve("a.png"), 2 }, new Object[] { 2, 1, 2, m.resolve("b.png"), 0 });
		ResetMediaContent s = new ResetMediaContent();
		assertEquals(List.of("resetContent:1"), ids(s.testReport()));
		assertEquals(1, s.execute(new StringBuilder()));
		// Medium 1 goes from 2 to 0; medium 2 was 0 already and had no finding.
		assertEquals("0;0", query("select content from media order by id"));
	}
}
