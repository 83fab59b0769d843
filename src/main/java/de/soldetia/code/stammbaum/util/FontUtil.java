package de.soldetia.code.stammbaum.util;

import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;

import java.awt.Component;
import java.awt.Font;

public class FontUtil
{

  /**
   * Remove <b>bold</b> and <i>italic</i> from component (if it has a font).
   * @param component component
   */
  public static void setRegularFont(Component component)
  {
    Font font = component.getFont();
    if (font != null)
    {
      component.setFont(font.deriveFont(Font.PLAIN));
    }
  }

  /**
   * Scale the font according to the defined factors.
   *
   * @param fontComponent component whose font is to be scaled
   * @param defaultFontSize default font size of the component
   * @param factor scaling factor
   */
  public static void scaleFont(Component fontComponent, float defaultFontSize, double factor)
  {
    Font currentFont = fontComponent.getFont();
    float newFontSize = (float) (defaultFontSize*factor);
    // Below factor 0.4 text shrinks a further 20%, above 1.2 it grows a further 10%; e.g. size 12
    // at factor 2 gives 26.4.
    if (factor < 0.4)
    {
      newFontSize *= 0.8f;
    }
    if (factor > 1.2)
    {
      newFontSize *= 1.1f;
    }
    currentFont = currentFont.deriveFont(newFontSize);
    fontComponent.setFont(currentFont);
  }

  /**
   * Scale the font of a scale component according to the defined factors.
   *
   * @param fontComponent component whose font is to be scaled
   * @param defaultFontSize default font size of the component
   * @param factor scaling factor
   */
  public static void scaleFont2(ScaleComponent fontComponent, float defaultFontSize, double factor)
  {
    // Callers must pass a ScaleComponent that is also a Component, otherwise the cast fails.
    Component component = (Component) fontComponent;
    scaleFont(component, defaultFontSize, factor);
  }

}
