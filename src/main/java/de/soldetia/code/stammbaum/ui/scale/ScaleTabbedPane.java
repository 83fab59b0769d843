/*
 * Tabbed pane that joins in scaling by handing each scale call to the shared ScaleContainer.scale
 * helper.
 */
package de.soldetia.code.stammbaum.ui.scale;

import javax.swing.JTabbedPane;

public class ScaleTabbedPane extends JTabbedPane implements ScaleContainer  {

   private static final long serialVersionUID = 1L;

   /*
    * (non-Javadoc)
    * @see de.soldetia.code.stammbaum.ui.scale.ScaleContainer#scale(double)
    */
   @Override
   public void scale(double scaleFactor) {
      // The factor goes through unchanged, with this pane as the target.
      ScaleContainer.scale(this, scaleFactor);
   }

}
