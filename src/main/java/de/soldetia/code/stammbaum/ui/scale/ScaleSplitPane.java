/*
 * Split pane that joins in scaling by handing each scale call to the shared ScaleContainer.scale
 * helper.
 */
package de.soldetia.code.stammbaum.ui.scale;

import javax.swing.JSplitPane;

public class ScaleSplitPane extends JSplitPane implements ScaleContainer {

   private static final long serialVersionUID = 1L;

   public ScaleSplitPane() {
      super();
   }

   /*
    * (non-Javadoc)
    * @see de.soldetia.code.stammbaum.ui.scale.ScaleContainer#scale(double)
    */
   @Override
   public void scale(double scaleFactor) {
      // No scale value is stored here; the factor is passed on unchanged with this pane as the
      // target.
      ScaleContainer.scale(this, scaleFactor);
   }

}
