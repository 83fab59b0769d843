/*
 * Factory methods build Swing RowFilters over chosen columns: numeric comparisons, a true-Boolean
 * test and the DistinctFilter. GeneralFilter holds the column indices and rejects negative ones.
 * It includes a row when the per-cell test holds for any checked column; an empty index array
 * means every column of the entry is checked. NumberFilter compares each numeric cell with a fixed
 * operand under an Operator, and BooleanFilter passes cells equal to Boolean.TRUE.
 */
package de.soldetia.code.stammbaum.util;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.Operator;

import javax.swing.RowFilter;

/**
 * Factory-methods for RowFilters.
 */
public class Filters
{

  private static abstract class GeneralFilter<M, I> extends RowFilter<M, I>
  {
    private int[] columns;

    GeneralFilter (int[] columns)
    {
      checkIndices(columns);
      this.columns = columns;
    }

    /**
     * Only negative indices are rejected here. Indices that are too large are tolerated and
     * skipped per entry in include.
     */
    private static void checkIndices(int[] columns)
    {
      for (int i = columns.length-1; i >= 0; i--)
      {
        if (columns[i] < 0)
        {
          throw new IllegalArgumentException("Index must be >= 0");
        }
      }
    }

    @Override
    public boolean include (Entry<? extends M, ? extends I> entry)
    {
      int count = entry.getValueCount();

      // Columns are scanned from last to first, and the scan returns on the first match. Indices
      // at or beyond the entry's value count are skipped, so a filter on column 5 never matches a
      // 3-column entry.
      if (columns.length > 0)
      {
        for (int i = columns.length-1; i >= 0; i--)
        {
          int index = columns[i];
          if (index >= count)
          {
            continue;
          }
          if (include(entry, index))
          {
            return true;
          }
        }
        return false;
      }

      // When no columns were given, every column from count-1 down to 0 is tested.
      while (--count >= 0)
      {
        if (include(entry, count))
        {
          return true;
        }
      }
      return false;

    }

    protected abstract boolean include (Entry<?extends M, ?extends I> entry, int index);

  }

  // --------------------------------------------------------------------------

  private static class NumberFilter extends GeneralFilter<Object, Number>
  {
    private boolean isComparable;
    private Number operand;
    private Operator operator;

    NumberFilter(Operator type, Number operand, int[] columns)
    {
      super(columns);

      if (type == null || operand == null)
      {
        throw new IllegalArgumentException("type and number must be non-null");
      }

      this.operator = type;
      this.operand = operand;
      // Cached once, so include uses compareTo only when the operand implements Comparable.
      this.isComparable = (operand instanceof Comparable);
    }

    @Override
    protected boolean include(Entry<?extends Object, ?extends Number> entry, int index)
    {
      Object v = entry.getValue(index);
      if (!(v instanceof Number)) return false;

      // exclude MAX_VALUE
      if (v instanceof Integer)
      {
        // An Integer cell holding Integer.MAX_VALUE never matches any operator, including NE and
        // MODULO.
        if (((Integer) v).intValue() == Integer.MAX_VALUE)
        {
          return false;
        }
      }

      // result
      int compareResult = -1;
      boolean moduloResult = false;

      // all operators except MODULO
      if (operator != Operator.MODULO)
      {
        // operand and cell value of the same type -> direct comparison
        if (operand.getClass() == v.getClass() && isComparable)
        {
          @SuppressWarnings("unchecked")
          Comparable<Object> op = (Comparable<Object>) operand;
          // The comparison is operand versus cell, so its sign is the reverse of cell versus
          // operand. That is why LT tests compareResult > 0: with operand 10 and cell 3 the result
          // is positive, and 3 < 10 holds.
          compareResult = op.compareTo(v);
        }
        // operand and cell value of different types -> comparison using longValue
        else
        {
          Number n = (Number) v;
          // Cells of a different class are compared after longValue on both sides, so fractions
          // are dropped. For example, a Double cell 2.7 against an Integer operand 2 counts as
          // equal.
          compareResult = longCompare(n);
        }
      }

      // MODULO operator
      else
      {
        if (v instanceof Integer && operand instanceof Integer)
        {
          Integer intValue = (Integer) v;
          Integer intOperand = (Integer) operand;
          // A zero operand gives false instead of dividing by zero, and non-Integer cells or
          // operands also give false. With operand 4, cell 12 matches and cell 13 does not.
          moduloResult = (intOperand != 0) && (intValue % intOperand == 0);
        }
      }

      switch (operator)
      {
        case EQ:     return (compareResult == 0);
        case NE:     return (compareResult != 0);
        case LT:     return (compareResult > 0);
        case LE:     return (compareResult >= 0);
        case GT:     return (compareResult < 0);
        case GE:     return (compareResult <= 0);
        case MODULO: return moduloResult;

        default: return false;
      }

    }

    /**
     * Returns the sign of operand minus cell after both are converted with longValue. For example,
     * operand 5 and cell 7 give -1.
     */
    private int longCompare(Number o)
    {
      long v1, v2;
      v1 = this.operand.longValue();
      v2 = o.longValue();
      long diff = v1 - v2;
      if (diff < 0)
      {
        return -1;
      }
      else if (diff > 0)
      {
        return 1;
      }
      return 0;
    }

  }

  // --------------------------------------------------------------------------

  private static class BooleanFilter<M, I> extends GeneralFilter<M, I>
  {
    BooleanFilter(int...indices)
    {
      super(indices);
    }

    @Override
    protected boolean include (Entry<? extends M, ? extends I> entry, int index)
    {
      Object v = entry.getValue(index);
      // Only Boolean.TRUE matches; false, null and non-Boolean values are excluded.
      if (Boolean.TRUE.equals(v))
      {
        return true;
      }
      else
      {
        return false;
      }
    }

  }

  // --------------------------------------------------------------------------

  /**
   * row-filter for numbers
   * @param type comparison operator
   * @param number reference number
   * @param indices columns
   * @return new RowFilter
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <M, I extends Number>RowFilter<M, I> numberFilter (Operator type, Number number, int... indices)
  {
    return (RowFilter<M, I>) (RowFilter) new NumberFilter(type, number, indices);
  }

  /**
   * row-filter for boolean values
   * @param indices columns
   * @return new RowFilter
   */
  public static <M,I>RowFilter<M,I> booleanFilter(int...indices)
  {
    return new BooleanFilter<M,I>(indices);
  }

  /**
   * row-filter for distinct values
   * @param indices columns
   * @return new RowFilter
   */
  public static <T extends Dataset<T>> DistinctFilter<T> distinctFilter(int...indices)
  {
    return new DistinctFilter<T>(indices);
  }

}
