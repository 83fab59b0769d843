package de.soldetia.code.stammbaum.persist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlException;

/**
 * Exports the visible columns and rows of a JTable to an .xlsx file, in view order.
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
	 * @throws OpenXML4JException 
	 * @throws IOException 
	 * @throws XmlException 
	 */
	public void saveData(String titel, JTable jTable, boolean onlySelected) throws XmlException, OpenXML4JException, IOException {      
    	TableColumnModel tcm = jTable.getColumnModel();
    	TableModel tm = jTable.getModel();
      
    	// The workbook is closed by try-with-resources, but the output stream opened below is not
    	// part of it.
    	try (XSSFWorkbook wb = new XSSFWorkbook()) {

			XSSFSheet sheet = wb.createSheet(titel);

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
				String cellValue = tm.getColumnName(modelCol);
				cell.setCellValue(cellValue);
			}

			// Data rows start at 1 below the header and only advance for exported rows, so skipped
			// unselected rows leave no gaps.
			int xlxRow = 1;
			for (int viewRow = 0; viewRow < jTable.getRowCount(); viewRow++) {
				if (!onlySelected || jTable.isRowSelected(viewRow)) {
					// create data row
					row = sheet.createRow(xlxRow++);
					// Sorting or filtering can reorder the view, so the model row must be looked
					// up before reading values.
					int modelRow = jTable.convertRowIndexToModel(viewRow);
					for (int viewCol = 0; viewCol < tcm.getColumnCount(); viewCol++) {

						XSSFCell cell = row.createCell(viewCol);
						int modelCol = tcm.getColumn(viewCol).getModelIndex();
						Object cellValue = tm.getValueAt(modelRow, modelCol);
						// Null values leave the cell created but blank.
						if (cellValue != null) {
							// Numbers are stored as numeric cells by parsing their text form, so
							// Excel can calculate with them; everything else is stored as text.
							if (cellValue instanceof Number) {
								cell.setCellValue(Double.valueOf(cellValue.toString()));
							} else {
								String s = cellValue.toString();
								cell.setCellValue(s);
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
}
