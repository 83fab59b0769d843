package de.soldetia.code.stammbaum.persist;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlException;

/**
 * Exports the visible columns and rows of a JTable to an .xlsx file, in view order. Icon columns
 * (e.g. the person image column) can be exported as pictures placed in their cells.
 */
public class ExcelManager {
	
    private File file = null;  
	
	public ExcelManager(File file) {
		this.file = file;
	}

	/**
	 * Saves the data in a table 
	 * @param titel	title of the sheet 
	 * @param jTable	table to export 
	 * @param onlySelected	true: only selected lines will be exported 
	 * @param withImages	true: images of icon columns are placed as pictures into their cells
	 * @throws OpenXML4JException 
	 * @throws IOException 
	 * @throws XmlException 
	 */
	public void saveData(String titel, JTable jTable, boolean onlySelected, boolean withImages) throws XmlException, OpenXML4JException, IOException {      
    	TableColumnModel tcm = jTable.getColumnModel();
    	TableModel tm = jTable.getModel();
      
    	// The workbook is closed by try-with-resources, but the output stream opened below is not
    	// part of it.
    	try (XSSFWorkbook wb = new XSSFWorkbook()) {

			XSSFSheet sheet = wb.createSheet(titel);
			// The drawing is created on the first picture only, so sheets without images stay plain.
			XSSFDrawing drawing = null;

			XSSFRow row = sheet.createRow(0);
			CellStyle style = wb.createCellStyle();
			XSSFFont font = wb.createFont();
			font.setBold(true);
			style.setFont(font);
			// create header row
			for (int viewCol = 0; viewCol < tcm.getColumnCount(); viewCol++) {
				TableColumn tc = tcm.getColumn(viewCol);
				int modelCol = tcm.getColumn(viewCol).getModelIndex();
				// Converts the column's pixel width to Excel units of 1/256 of a character, at
				// about 7 pixels per character; a 75 px column gives round(256 * 75 / 7.0017) =
				// 2742.
				int width = Math.round(256F * tc.getPreferredWidth() / 7.0017F);
				sheet.setColumnWidth(viewCol, width);
				XSSFCell cell = row.createCell(viewCol);
				cell.setCellStyle(style);
				cell.setCellValue(tm.getColumnName(modelCol));
			}

			// Data rows start at 1 below the header and only advance for exported rows, so skipped
			// unselected rows leave no gaps.
			int sheetRow = 1;
			for (int viewRow = 0; viewRow < jTable.getRowCount(); viewRow++) {
				if (!onlySelected || jTable.isRowSelected(viewRow)) {
					// create data row
					row = sheet.createRow(sheetRow++);
					for (int viewCol = 0; viewCol < tcm.getColumnCount(); viewCol++) {

						XSSFCell cell = row.createCell(viewCol);
						int modelCol = tcm.getColumn(viewCol).getModelIndex();
						// Read through the table, which shows a missing integer as empty.
						Object cellValue = jTable.getValueAt(viewRow, viewCol);
						if (withImages && isImageColumn(tm, modelCol)) {
							// Icon cells get the picture instead of the icon's text.
							BufferedImage image = getImage(cellValue);
							if (image != null) {
								if (drawing == null) {
									drawing = sheet.createDrawingPatriarch();
								}
								addPicture(wb, drawing, row, viewCol, image,
										tcm.getColumn(viewCol).getPreferredWidth(), jTable.getRowHeight(viewRow));
							}
							continue;
						}
						// Null values leave the cell created but blank.
						if (cellValue != null) {
							// Numbers are stored as numeric cells by parsing their text form, so
							// Excel can calculate with them; everything else is stored as text.
							if (cellValue instanceof Number) {
								cell.setCellValue(Double.valueOf(cellValue.toString()));
							} else {
								cell.setCellValue(cellValue.toString());
							}
						}
					}
				}
			} // for datarows

			// writing data to file
			FileOutputStream fos = new FileOutputStream(file);
			wb.write(fos);
			fos.flush();
			fos.close();
		} 
	}

	/**
	 * Tells whether the export would contain images: a visible icon column holds an icon in at
	 * least one of the exported rows.
	 * @param jTable	table to export
	 * @param onlySelected	true: only selected lines are considered
	 */
	public boolean hasImages(JTable jTable, boolean onlySelected) {
		TableColumnModel tcm = jTable.getColumnModel();
		TableModel tm = jTable.getModel();
		for (int viewCol = 0; viewCol < tcm.getColumnCount(); viewCol++) {
			int modelCol = tcm.getColumn(viewCol).getModelIndex();
			if (!isImageColumn(tm, modelCol)) {
				continue;
			}
			for (int viewRow = 0; viewRow < jTable.getRowCount(); viewRow++) {
				if (!onlySelected || jTable.isRowSelected(viewRow)) {
					Object value = tm.getValueAt(jTable.convertRowIndexToModel(viewRow), modelCol);
					if (isImageValue(value)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean isImageColumn(TableModel tm, int modelCol) {
		return Icon.class.isAssignableFrom(tm.getColumnClass(modelCol));
	}

	// The empty icon stands for "no image" and the dummy icon is only a loading placeholder.
	private static boolean isImageValue(Object value) {
		return value instanceof Icon && value != ImageManager.emptyIcon && value != ImageManager.dummyIcon;
	}

	/**
	 * Returns the image behind a cell value: the image of a loaded icon, else the file named by
	 * the icon (an icon still loading only knows its path), else the painted icon; null if none.
	 */
	private static BufferedImage getImage(Object value) {
		if (!isImageValue(value)) {
			return null;
		}
		Icon icon = (Icon) value;
		if (icon instanceof ImageIcon imageIcon) {
			Image image = imageIcon.getImage();
			if (image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0) {
				if (image instanceof BufferedImage bi) {
					return bi;
				}
				BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = bi.createGraphics();
				g.drawImage(image, 0, 0, null);
				g.dispose();
				return bi;
			}
		}
		String path = icon.toString();
		if (path != null && !path.isBlank()) {
			File imageFile = new File(ImageManager.getActualPath(path));
			if (imageFile.isFile()) {
				try {
					BufferedImage bi = ImageIO.read(imageFile);
					if (bi != null) {
						return bi;
					}
				} catch (IOException | RuntimeException ex) {
					// Unreadable files fall through to painting the icon.
				}
			}
		}
		if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
			BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			icon.paintIcon(null, g, 0, 0);
			g.dispose();
			return bi;
		}
		return null;
	}

	/**
	 * Places the image, scaled to fit the cell of the table's column width and row height and
	 * keeping its aspect ratio, as a PNG picture into the cell; the sheet row grows to the table
	 * row's height.
	 */
	private static void addPicture(XSSFWorkbook wb, XSSFDrawing drawing, XSSFRow row, int col,
			BufferedImage image, int cellWidthPx, int cellHeightPx) throws IOException {
		final int padding = 1;
		int boxW = Math.max(1, cellWidthPx - 2 * padding);
		int boxH = Math.max(1, cellHeightPx - 2 * padding);
		double scale = Math.min((double) boxW / image.getWidth(), (double) boxH / image.getHeight());
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));

		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", bytes);
		int pictureIdx = wb.addPicture(bytes.toByteArray(), Workbook.PICTURE_TYPE_PNG);

		// Row heights are in points (72 per inch), pixels are taken at 96 per inch.
		float heightPt = cellHeightPx * 72F / 96F;
		if (row.getHeightInPoints() < heightPt) {
			row.setHeightInPoints(heightPt);
		}
		// The picture is anchored inside its cell, centred; the offsets are in EMU.
		int x = padding + (boxW - w) / 2;
		int y = padding + (boxH - h) / 2;
		XSSFClientAnchor anchor = drawing.createAnchor(
				Units.pixelToEMU(x), Units.pixelToEMU(y), Units.pixelToEMU(x + w), Units.pixelToEMU(y + h),
				col, row.getRowNum(), col, row.getRowNum());
		drawing.createPicture(anchor, pictureIdx);
	}
}
