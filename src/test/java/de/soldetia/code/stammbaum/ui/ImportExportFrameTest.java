/*
 * Runs the import and export paths of a started window on one SQLite database. The results are
 * checked in the model, in the written files and on the clipboard. @Order fixes the sequence: the
 * first test imports three persons, and the later tests pick them by table row and name. menu()
 * queues its click with invokeLater, so the test thread stays free. answer() then polls for a
 * showing dialog holding a component of the given type and handles that component on the event
 * thread.
 */
package de.soldetia.code.stammbaum.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.ui.scale.ScaleElement;
import de.soldetia.code.stammbaum.ui.scale.ScaleTableColumn;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Import and export in the running program: a GEDCOM file dropped on the window, the persons
 * table to Excel, the tree as PNG (File menu) and the table's copy keys. The later tests use the
 * family that the first one imports.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImportExportFrameTest {

	/**
	 * Three persons in one family. Karl and Erna are the spouses and Hans is their child, with a
	 * primary picture hans.png. Karl also carries birth, death, an occupation with a date range, a
	 * residence, a baptism and a note. The test expects ids 1 to 3 in the order I1 to I3.
	 */
	private static final String FAMILY = """
			0 HEAD
			1 GEDC
			2 VERS 5.5.1
			2 FORM LINEAGE-LINKED
			1 CHAR UTF-8
			0 @I1@ INDI
			1 NAME Karl /Meier/
			1 SEX M
			1 BIRT
			2 DATE 12 MAR 1920
			2 PLAC Köln
			1 DEAT
			2 DATE 1990
			1 OCCU Schreiner
			2 DATE FROM 1940 TO 1980
			1 RESI
			2 ADDR Gartenweg 3
			3 CITY Köln
			1 BAPM
			2 DATE 20 MAR 1920
			2 PLAC Dom
			1 NOTE Ein Schreiner.
			1 FAMS @F1@
			0 @I2@ INDI
			1 NAME Erna /Schulz/
			1 SEX F
			1 FAMS @F1@
			0 @I3@ INDI
			1 NAME Hans /Meier/
			1 SEX M
			1 BIRT
			2 DATE 5 JUN 1950
			1 OBJE
			2 FILE hans.png
			2 _PRIM Y
			1 FAMC @F1@
			0 @F1@ FAM
			1 HUSB @I1@
			1 WIFE @I2@
			1 CHIL @I3@
			1 MARR
			2 DATE 1 MAY 1948
			2 PLAC Köln
			0 TRLR
			""";

	@TempDir
	static Path dir;

	private static StammbaumFrame frame;

	@BeforeAll
	static void start() throws Exception {
		frame = TestApp.start(TestApp.newSqlite(dir, "baum.sqlite"));
	}

	@Test
	@Order(1)
	void droppedGedcomFileIsImported() throws Exception {
		// A .ged file whose content is not GEDCOM. The test expects an import prompt, then an
		// error message, and no persons afterwards.
		Path junk = Files.writeString(dir.resolve("notiz.ged"), "keine GEDCOM-Datei\n".repeat(30));
		drop(junk.toFile());
		// The first pane confirms the import; the second is the error, acknowledged with OK.
		answer(JOptionPane.class, p -> p.setValue(JOptionPane.YES_OPTION));
		JOptionPane error = answer(JOptionPane.class, p -> p.setValue(JOptionPane.OK_OPTION));
		assertEquals(I18n.t("frame.error.importFile", junk.toString()), error.getMessage());
		assertEquals(0, App.persons.getSize());

		// A 30 × 40 picture in the folder of the GEDCOM file; the test expects the import to
		// resolve hans.png to this path.
		ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("hans.png").toFile());
		Path ged = Files.writeString(dir.resolve("familie.ged"), FAMILY);
		drop(ged.toFile());
		answer(JOptionPane.class, p -> p.setValue(JOptionPane.YES_OPTION));
		// The import finishes later. The loop waits up to 200 × 50 ms = 10 s for three persons,
		// then lets the event thread run what is pending.
		for (int i = 0; i < 200 && App.persons.getSize() < 3; i++)
			Thread.sleep(50);
		TestApp.onEdt(() -> { });

		Person karl = App.persons.getById(1);
		Person hans = App.persons.getById(3);
		Relation marriage = App.relations.get(karl).get(0);
		// Full dates come back as ISO dates; the death date, which is only a year, stays "1990".
		assertEquals("Meier Karl 1920-03-12 Köln 1990 Ein Schreiner.", String.join(" ", karl.getLastName(), karl.getFirstName(),
				karl.getDateOfBirthString(), karl.getPlaceOfBirth(), karl.getDateOfDeathString(), karl.getNotes()));
		// Hans points to Karl (1) as father and Erna (2) as mother; the marriage keeps its date
		// and place.
		assertEquals("1 2 1948-05-01 Köln", hans.getFatherId() + " " + hans.getMotherId() + " "
				+ marriage.getDateOfBegin() + " " + marriage.getPlaceOfBegin());
		// The occupation's FROM/TO range becomes begin and end. The address line becomes the
		// address notes next to its city, and the baptism becomes an event with its place.
		assertEquals("Schreiner 1940 1980|Gartenweg 3 Köln|1920-03-20 Dom", karl.getJobs().get(0).getLabel() + " "
				+ karl.getJobs().get(0).getDateOfBegin() + " " + karl.getJobs().get(0).getDateOfEnd() + "|"
				+ karl.getAddresses().get(0).getNotes() + " " + karl.getAddresses().get(0).getCity() + "|"
				+ karl.getEvents().get(0).getDate() + " " + karl.getEvents().get(0).getLocation());
		assertEquals(dir.resolve("hans.png").toString(), App.media.get(0).getPath());
	}

	@Test
	@Order(2)
	void selectedRowsGoToExcelWithTheirImages() throws Exception {
		JTable table = frame.getPersonView().getTable();
		TestApp.onEdt(() -> {
			// An image column makes the export include pictures. Rows 1 and 2 are Erna and Hans.
			table.addColumn(new ScaleTableColumn(PersonIndexes.col(PersonIndexes.IMAGE_IDX), 60));
			table.setRowSelectionInterval(1, 2);
		});
		File xlsx = dir.resolve("personen.xlsx").toFile();
		menu("frame.menu.exportPersons");
		answer(JFileChooser.class, c -> { c.setSelectedFile(xlsx); c.approveSelection(); });
		answer(JOptionPane.class, p -> p.setValue(JOptionPane.OK_OPTION));

		try (XSSFWorkbook wb = new XSSFWorkbook(xlsx)) {
			XSSFSheet sheet = wb.getSheetAt(0);
			XSSFRow header = sheet.getRow(0);
			for (int col = 0; col < table.getColumnCount(); col++)
				assertEquals(table.getColumnName(col), header.getCell(col).getStringCellValue());
			// getLastRowNum is 0-based: the header plus two selected rows gives 2.
			assertEquals(2, sheet.getLastRowNum());
			int nameCol = table.getColumnModel().getColumnIndex(I18n.t("personsTable.col.firstName"));
			assertEquals("Erna Hans", sheet.getRow(1).getCell(nameCol).getStringCellValue() + " "
					+ sheet.getRow(2).getCell(nameCol).getStringCellValue());
			// Only Hans has a picture, so the workbook holds exactly one.
			assertEquals(1, wb.getAllPictures().size());
		}
	}

	@Test
	@Order(3)
	void treeIsSavedAsPngOfItsSizeAndTheOpenChoiceIsRemembered() throws Exception {
		TreePanel tree = frame.getActivePersonView().getPersonPanel().getTreePanel();
		TestApp.onEdt(() -> tree.getScrollPanel().setZoom(200));	// the export's zoom: the canvas keeps its size
		// Preset to true, so the export dialog's checkbox is expected to start checked.
		App.config.setOpenFileAfterExport(true);
		File png = dir.resolve("baum.png").toFile();
		menu("frame.menu.exportTree");
		answer(JFileChooser.class, c -> { c.setSelectedFile(png); c.approveSelection(); });
		JCheckBox[] open = new JCheckBox[1];
		answer(JOptionPane.class, p -> {
			open[0] = find(p, JCheckBox.class);
			assertTrue(open[0].isSelected());	// preset from the last choice
			open[0].setSelected(false);
			p.setValue(JOptionPane.OK_OPTION);
		});
		TestApp.onEdt(() -> { });

		// Unchecking the box is saved as the new choice.
		assertFalse(App.config.getOpenFileAfterExport());
		BufferedImage image = ImageIO.read(png);
		Dimension size = tree.main.getPreferredSize();
		assertTrue(size.width > 100 && size.height > 100, size.toString());
		// The image has the canvas's preferred size; the zoom of 200 does not scale the export.
		assertEquals(size, new Dimension(image.getWidth(), image.getHeight()));
	}

	@Test
	@Order(4)
	void rowsAndCellsAreCopiedFromThePopupAndByKey() throws Exception {
		JTable table = frame.getPersonView().getTable();
		int nameCol = table.getColumnModel().getColumnIndex(I18n.t("personsTable.col.firstName"));
		TestApp.onEdt(() -> {
			// popup on Erna's first name: Copy cell
			Point p = table.getCellRect(1, nameCol, true).getLocation();
			// A right-button press with the popup-trigger flag, 2 px inside the first-name cell of
			// row 1.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, p.x + 2, p.y + 2, 1, true, MouseEvent.BUTTON3));
			// The popup is read from the table's client property under this key.
			JPopupMenu popup = (JPopupMenu) table.getClientProperty("DefaultPopupManager.popupMenu");
			for (MenuElement item : popup.getSubElements())
				if (item instanceof JMenuItem mi && mi.getText().equals(I18n.t("popup.copyCell")))
					mi.doClick();
			// The popup is hidden so it does not stay open into the next steps.
			popup.setVisible(false);
		});
		assertEquals("Erna", clipboard());

		// Ctrl+Q on Hans' first name copies that cell; Ctrl+C copies the selected rows
		TestApp.onEdt(() -> {
			// Moves the selection to Hans' name cell so that the copy key targets it.
			table.changeSelection(2, nameCol, false, false);
			key(table, KeyEvent.VK_Q);
		});
		assertEquals("Hans", clipboard());
		TestApp.onEdt(() -> {
			table.setRowSelectionInterval(0, 1);
			key(table, KeyEvent.VK_C);
		});
		// Rows are separated by newlines; the selection covers rows 0 and 1, Karl and Erna.
		String[] rows = clipboard().split("\n");
		assertEquals(2, rows.length);
		assertTrue(rows[0].contains("Karl") && rows[1].contains("Erna"), String.join("|", rows));
	}

	@Test
	@Order(5)
	void missingAgeIsExportedAsEmptyCell() throws Exception {
		JTable table = frame.getPersonView().getTable();
		TestApp.onEdt(() -> {
			// The age column is appended last, so column count minus one addresses it in the
			// sheet.
			table.addColumn(new ScaleTableColumn(PersonIndexes.col(PersonIndexes.AGE_IDX), 40));
			table.setRowSelectionInterval(0, 1);
		});
		File xlsx = dir.resolve("alter.xlsx").toFile();
		menu("frame.menu.exportPersons");
		answer(JFileChooser.class, c -> { c.setSelectedFile(xlsx); c.approveSelection(); });
		answer(JOptionPane.class, p -> p.setValue(JOptionPane.OK_OPTION));

		// Row 2 of the sheet is the second selected row, Erna.
		try (XSSFWorkbook wb = new XSSFWorkbook(xlsx)) {
			// Erna has no birth date: her age cell stays blank
			assertEquals(CellType.BLANK, wb.getSheetAt(0).getRow(2).getCell(table.getColumnCount() - 1).getCellType());
		}
	}

	private static void key(JTable table, int keyCode) {
		// Sends only the key press with the modifier from ScaleElement.menuShortcut; no typed or
		// released event follows.
		table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
				ScaleElement.menuShortcut(), keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	private static String clipboard() throws Exception {
		// Reads the desktop's system clipboard, which the copy actions above fill.
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	/** Drops the file on the window as the desktop does. */
	private static void drop(File file) throws Exception {
		// Uses the content pane's drop target.
		DropTarget target = frame.getContentPane().getDropTarget();
		// Overridden so that the event delivers the file without a real drag; acceptDrop and
		// dropComplete do nothing.
		DropTargetDropEvent event = new DropTargetDropEvent(target.getDropTargetContext(), new Point(10, 10),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			@Override
			public Transferable getTransferable() {
				return new Transferable() {
					@Override
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}

					@Override
					public Object getTransferData(DataFlavor flavor) {
						return List.of(file);
					}
				};
			}

			@Override
			public void acceptDrop(int dropAction) {
			}

			@Override
			public void dropComplete(boolean success) {
			}
		};
		TestApp.onEdt(() -> target.drop(event));
	}

	/** Chooses the File menu item later on the event thread, so the test can answer its dialogs. */
	private static void menu(String key) {
		// Queued rather than run through onEdt, because the chooser and panes this click opens
		// would keep the test thread waiting on them.
		SwingUtilities.invokeLater(() -> {
			for (Component c : frame.getJMenuBar().getMenu(0).getMenuComponents())
				if (c instanceof JMenuItem mi && mi.getText().equals(I18n.t(key)))
					mi.doClick();
		});
	}

	/** Waits for a showing dialog that holds a component of the type and answers it on the event thread. */
	private static <T extends Component> T answer(Class<T> type, Consumer<T> answer) throws Exception {
		Object[] found = new Object[1];
		// Up to 400 tries 50 ms apart, about 20 s.
		for (int i = 0; i < 400 && found[0] == null; i++) {
			Thread.sleep(50);
			TestApp.onEdt(() -> {
				for (Window w : Window.getWindows()) {
					// Only showing JDialogs are searched. found[0] makes sure just one dialog is
					// answered, even if several match in the same pass.
					T c = w instanceof JDialog && w.isShowing() ? find(w, type) : null;
					if (c != null && found[0] == null) {
						found[0] = c;
						answer.accept(c);
					}
				}
			});
		}
		assertTrue(found[0] != null, "no dialog with " + type.getSimpleName());
		return type.cast(found[0]);
	}

	/**
	 * Searches depth-first, looking at each child and then into it before the next sibling;
	 * returns the first match or null.
	 */
	private static <T extends Component> T find(Container root, Class<T> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			T inner = c instanceof Container sub ? find(sub, type) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}
}
