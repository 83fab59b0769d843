/*
 * Filters table rows so that only the first row of each group with equal values in the chosen
 * columns passes, while still recording every row of each group. The values of the configured
 * columns are wrapped in RowData, which compares by array content, and grouped in dataRowsMap.
 * idDataMap links each dataset id to its group, so getCount and getRows can answer per dataset.
 * The state belongs to one filtering pass: a row index not greater than the previous one starts a
 * new pass and clears both maps.
 */
package de.soldetia.code.stammbaum.util;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.RowFilter;

/**
 * <p>RowFilter, that allows to identify duplicate rows.
 * The filter remembers for each row which other rows have the same values.
 */
public class DistinctFilter<T extends Dataset<T>> extends RowFilter<AdvancedTableModel<T>, Integer>
{
  /**
   * Map key whose equality and hash follow the array contents. Rows with equal values in the
   * filter columns therefore share one dataRowsMap entry.
   */
  private static class RowData
  {
    private Object[] values;

    RowData(Object[] array)
    {
      this.values = array;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (! (obj instanceof RowData cmp))
      {
        return false;
      }
      return Arrays.equals(this.values, cmp.values);
    }

    @Override
    public int hashCode()
    {
      return Arrays.hashCode(values);
    }

    @Override
    public String toString()
    {
      return StringUtil.getSepString(", ", values);
    }

  }

  private int[] columns;

  /** <code>dataRowsMap = map(rowData -> set(int row))</code> */
  private Map<RowData, Set<Integer>> dataRowsMap;

  /** <code>idDataMap = map(dataset.id -> rowData)</code> */
  private Map<Integer, RowData> idDataMap;

  /**
   * Last row index seen by include. It is -1 after construction or reset, so the first row never
   * triggers a reset.
   */
  private int lastRow;

  DistinctFilter(int[] columns)
  {
    this.columns = columns;

    dataRowsMap = new HashMap<RowData, Set<Integer>>();
    idDataMap = new HashMap<Integer, RowData>();
    lastRow = -1;
  }

  public void reset()
  {
    dataRowsMap.clear();
    idDataMap.clear();
    lastRow = -1;

  }

  @Override
  public boolean include(Entry<? extends AdvancedTableModel<T>, ? extends Integer> entry)
  {
    // reset ?
    int row = entry.getIdentifier();
    // Assumes rows arrive in ascending order within a pass. A row at or below the previous one,
    // for example 0 after 57, starts a new pass, so the groups from the old pass are dropped.
    if (row <= lastRow)
    {
      reset();
    }
    lastRow = row;

    // values
    Object[] values = new Object[columns.length];
    for (int i = 0; i < columns.length; i++)
    {
      int col = columns[i];
      values[i] = entry.getValue(col);
    }

    // dataRowsMap
    RowData rowData = new RowData(values);
    Set<Integer> rows = dataRowsMap.get(rowData);
    boolean hasRowData = (rows != null);
    if (! hasRowData)
    {
      rows = new HashSet<Integer>();
      dataRowsMap.put(rowData, rows);
    }
    // The row is recorded even when it is excluded, so group sizes count the duplicates. Three
    // rows with equal values give a set of size 3, and only the first of them passes.
    rows.add(row);

    // idDataMap
    AdvancedTableModel<T> model = entry.getModel();
    int id = model.getDatasetAt(row).getId();
    idDataMap.put(id, rowData);

    // include?
    return ! hasRowData;
  }

  /**
   * Returns the size of the group the dataset fell into during the current pass, or 0 for ids not
   * seen since the last reset.
   */
  public int getCount(int datasetId)
  {
    RowData rowData = idDataMap.get(datasetId);
    if (rowData == null) return 0;

    Set<Integer> rows = dataRowsMap.get(rowData);
    return (rows != null) ? rows.size() : 0;
  }

  public Set<Integer> getRows(int datasetId)
  {
    RowData rowData = idDataMap.get(datasetId);
    if (rowData == null) return Collections.emptySet();

    Set<Integer> rows = dataRowsMap.get(rowData);
    // Returns the set held in the map itself, so it keeps changing as later rows of the pass are
    // added.
    return (rows != null) ? rows : Collections.emptySet();
  }

}
