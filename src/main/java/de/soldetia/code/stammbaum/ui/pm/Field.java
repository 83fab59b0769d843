/*
 * Record binding a form component to a table column, the column's class and a read-only flag.
 * Integer columns are read back as parsed numbers.
 */
package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;
import de.soldetia.code.stammbaum.util.NumberUtil;

public record Field(ScaleComponent c, int col, Class<?> type, boolean readOnly)
{
	public Field(ScaleComponent c, int col, Class<?> type)
	{
		this(c, col, type, false);
	}

	// Integer-Spalten liefern den geparsten Wert, sonst den Rohwert der Komponente
	public Object getValue()
	{
		// Integer columns return the parsed number. When the value is null or parsing yields null,
		// the raw component value is returned instead.
		if (Integer.class.equals(this.type))
		{
			Object value = this.c.getComponentValue();
			Integer intValue = (value != null) ? NumberUtil.parseInteger(value.toString()) : null;
			if (intValue != null)
			{
				return intValue;
			}
		}

		return this.c.getComponentValue();
	}
}
