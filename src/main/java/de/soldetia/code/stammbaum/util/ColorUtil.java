package de.soldetia.code.stammbaum.util;

import com.formdev.flatlaf.FlatLaf;

import java.awt.Color;

/**
 * Color-support, especially for dark themes.
 * <p>Handling of colors in dark themes (eg. error highlighting etc.)
 */
public class ColorUtil
{

  // light red error background
  public static final Color ERROR_COLOR = new Color(255,200,200);

  public static boolean isDarkTheme()
  {
    return FlatLaf.isLafDark();
  }

  public static boolean isDarkColor(java.awt.Color color)
  {
    // Perceived brightness with weights 0.299/0.587/0.114; e.g. (100,100,100) gives 100, below
    // 128, so dark. Null counts as not dark.
    return color != null && (0.299*color.getRed() + 0.587*color.getGreen() + 0.114*color.getBlue() < 128);
  }

  /**
   * Error highlight background color. Red, adapted for the current theme (dark or light).
   * @return color
   */
  public static Color getErrorBackgroundColor()
  {
    // The light error color would be too bright on a dark theme, so a darker red is used there.
    return isDarkTheme() ? new Color(115, 48, 48) : ERROR_COLOR;
  }

  /**
   * Error highlight text color. Red, adapted for the current theme (dark or light).
   * @return color
   */
  public static Color getErrorTextColor()
  {
    return isDarkTheme() ? new Color(255, 115, 115) : Color.RED;
  }

  /**
   * Color as CSS hex code.
   * @param color color
   * @return css code
   */
  public static String toCssHex(Color color)
  {
    if (color == null) return "#000000"; // fallback
    // Two lowercase hex digits per channel, e.g. (255,200,200) gives "#ffc8c8"; alpha is dropped.
    return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
  }

  /**
   * Text color for given background color.
   * @param background background color
   * @return dark or light
   */
  public static Color getForegroundForBackground(Color background)
  {
    // Light text on dark backgrounds, near-black text on light ones.
    return isDarkColor(background) ?  new Color(224, 228, 234) : new Color ( 25, 25, 25);
  }

  /**
   * Link text color for given background color.
   * @param background background color
   * @return color
   */
  public static Color getLinkColorForBackground(Color background)
  {
    return isDarkColor(background) ? new Color(110, 175, 255) : new Color(24, 90, 180);
  }

}
