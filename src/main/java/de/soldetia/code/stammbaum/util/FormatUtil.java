/*
 * Holds one shared DecimalFormat with pattern "#", which prints numbers as whole numbers without
 * grouping separators.
 */
package de.soldetia.code.stammbaum.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FormatUtil
{

  // --- NumberFormat ---

  public static final NumberFormat PLAIN_NUMBER_FORMAT = new DecimalFormat("#");

}
