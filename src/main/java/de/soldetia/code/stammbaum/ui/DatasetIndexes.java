/*
 * Holds the column index 0, which table models such as CompareIgnoresTableModel use for their
 * dataset id column.
 */
package de.soldetia.code.stammbaum.ui;

public interface DatasetIndexes {
	
	public static final int ID_IDX = 0;

}
