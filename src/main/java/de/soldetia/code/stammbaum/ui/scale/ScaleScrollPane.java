package de.soldetia.code.stammbaum.ui.scale;

import de.soldetia.code.stammbaum.persist.MediaContentAutoClassifier;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Scroll pane whose view can be zoomed through a linked slider or the menu-shortcut mouse wheel,
 * keeping the centre, the top left corner or the point under the mouse fixed.
 */
public class ScaleScrollPane extends JScrollPane implements ScaleContainer {

   private static final long serialVersionUID = 1L;

   /** current scale factor */
   private double scale = 1.0;

   /** linked slider */
   private JSlider slider = null;

   /** whether to keep view centered during scaling */
   private boolean centerZoom = true;

   /** mouse position during zooming operation (mouse wheel zoom) */
   private Point mouseWheelPosition = null;

   /**
    * Viewport size seen by the resize handler last time; also refreshed after every zoom so a size
    * change caused by scaling is not taken for a window resize.
    */
   private Dimension oldViewportSize;

   /** saves unscaled view pane center coordinate to use after next zoom */
   private double anchorBaseX = 0.0;
   private double anchorBaseY = 0.0;

   /** viewport position as it was after last zoom operation */
   private Point lastZoomViewPos = null;

   /** mouse coordinate during drag & drop operation */
   private Point dragDelta = null;

   /**
    * Handles resizing
    *
    * @see #centerOnResize
    */
   class ViewportResizeHandler extends ComponentAdapter {
      @Override
      public void componentResized(ComponentEvent e) {
         JViewport viewport = getViewport();

         Dimension newViewportSize = viewport.getSize();
         // Unchanged size means nothing to recentre; this also skips events caused by the scaling
         // itself.
         if (newViewportSize.equals(oldViewportSize)) {
            return;
         }

         Point oldViewPosition = viewport.getViewPosition();
         Point newViewPosition = new Point();
         // Shifts by half the size change so the centre stays put, e.g. width 800 to 1000 moves x
         // from 300 to 200.
         newViewPosition.x = oldViewPosition.x - (newViewportSize.width  - oldViewportSize.width ) / 2;
         newViewPosition.y = oldViewPosition.y - (newViewportSize.height - oldViewportSize.height) / 2;

         oldViewportSize = newViewportSize;

         setViewPosition(newViewPosition);

         // resizing a window re-defines zoom target / center of view again
         lastZoomViewPos = null;
      }
   }

   /** Handles dragging in viewport */
   class MouseMotionHandler extends MouseMotionAdapter {
      @Override
      public void mouseDragged(MouseEvent e) {
         if (dragDelta == null) {
            return;
         }

         // Dragging counts as user activity for the classifier.
         MediaContentAutoClassifier.notifyUserInteraction();

         Point p = e.getPoint();
         // dragDelta is the view position minus the press point, so adding the current point moves
         // the view with the mouse.
         p.translate(dragDelta.x, dragDelta.y);
         setViewPosition(p);
      }
   }

   /** Handles pressing in viewport to start drag & drop operation */
   class MouseHandler extends MouseAdapter {
      @Override
      public void mousePressed(MouseEvent e) {
         // No mouse position (pointer outside the viewport) leaves the delta as the plain view
         // position.
         dragDelta = getViewport().getViewPosition();
         Point p = getViewport().getMousePosition();
         if (p != null) {
            dragDelta.translate(-p.x, -p.y);
         }
      }
   }

   public ScaleScrollPane(Component view) {
      super(view);

      // Wheel events must be enabled so processMouseWheelEvent is called even without a wheel
      // listener.
      enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
      if (getVerticalScrollBar() != null) {
         getVerticalScrollBar().setUnitIncrement(16);
      }
      if (getHorizontalScrollBar() != null) {
         getHorizontalScrollBar().setUnitIncrement(16);
      }

      addComponentListener(new ComponentAdapter() {
         @Override
         public void componentResized(ComponentEvent e) {
            JViewport viewport = getViewport();
            if (viewport.getComponentCount() == 0) {
               return;
            }
            Component c = viewport.getComponent(0);
            if (!(c instanceof ScaleTable)) {
               return;
            }
            ScaleTable sc = (ScaleTable) c;
            // A table view keeps its selected row visible after the pane is resized.
            sc.scrollToSelectedRow();
         }
      });
   }

   public void setSlider(JSlider slider) {
      this.slider = slider;
      // Drag handlers and the initial size are only installed here, so panning needs a slider to
      // be set.
      getViewport().addMouseMotionListener(new MouseMotionHandler());
      getViewport().addMouseListener(new MouseHandler());
      oldViewportSize = getViewport().getSize();
   }

   @Override
   protected void processMouseWheelEvent(MouseWheelEvent e) {
      if (e.isConsumed()) {
         return;
      }

      // Only the exact menu-shortcut modifier combination zooms; any other combination scrolls.
      if (e.getModifiersEx() == ScaleElement.menuShortcut()) {
         if (slider != null) {
            Component view = getViewport() != null? getViewport().getView(): null;
            // Mouse position in view coordinates, read by setZoom (through the slider's change
            // handling) to keep that point under the cursor.
            mouseWheelPosition = ((view instanceof Container)? ((Container) view).getMousePosition(true): (view != null? view.getMousePosition(): null));
            try {
               int steps = e.getWheelRotation();
               // High-resolution wheels may report 0 whole notches; any nonzero precise rotation
               // still counts as one step.
               if (steps == 0 && e.getPreciseWheelRotation() != 0) {
                  steps = e.getPreciseWheelRotation() < 0? -1: 1;
               }
               if (steps != 0) {
                  if (slider instanceof ScaleSlider) {
                     ScaleSlider ss = (ScaleSlider) slider;
                     // Wheel up (negative rotation) zooms in.
                     ss.stepBy(-steps * ss.getWheelStep());
                  } else {
                     // Without a ScaleSlider each notch changes the zoom by 10 percent, e.g. scale
                     // 1.0 and one notch down gives 90.
                     int zoom = (int) Math.round(100.0 * scale - 10 * steps);
                     slider.setValue(Math.max(slider.getMinimum(), Math.min(slider.getMaximum(), zoom)));
                  }
               }
            } finally {
               // Cleared even on failure so a stale position cannot steer a later slider-driven
               // zoom.
               mouseWheelPosition = null;
            }
            e.consume();
            return;
         } else if (forwardMouseWheelToAncestor(e)) {
            return;
         }
      }

      // Forward only when this pane cannot scroll further in the wheel direction, so nested panes
      // scroll outward once at an edge.
      if (shouldForwardMouseWheelToAncestor(e) && forwardMouseWheelToAncestor(e)) {
         return;
      }

      super.processMouseWheelEvent(e);
   }

   /**
    * Converts a mouse wheel event for <code>source</code> into a corresponding event for <code>destination</code>
    * taking into account the respective translation for the event point.
    * @param source source component
    * @param e original mouse wheel event
    * @param destination destination component
    * @return Converted event
    */
   public static MouseWheelEvent convertMouseWheelEvent(Component source, MouseWheelEvent e, Component destination) {
      Point pt = SwingUtilities.convertPoint(source, e.getPoint(), destination);
      return new MouseWheelEvent(
            destination, e.getID(), e.getWhen(), e.getModifiersEx(),
            pt.x, pt.y, e.getXOnScreen(), e.getYOnScreen(),
            e.getClickCount(), e.isPopupTrigger(), e.getScrollType(), e.getScrollAmount(),
            e.getWheelRotation(), e.getPreciseWheelRotation()
         );
   }

   /**
    * @param e mouse wheel event
    * @return <code>true</code> if the event was dispatched to an enclosing scroll pane, <code>false</code> if there is none
    */
   private boolean forwardMouseWheelToAncestor(MouseWheelEvent e) {
      JScrollPane ancestor = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
      if (ancestor == null) {
         return false;
      }

      MouseWheelEvent converted = convertMouseWheelEvent(this, e, ancestor);
      // The copy is dispatched and its consumed flag copied back so callers see the outer pane's
      // handling.
      ancestor.dispatchEvent(converted);
      if (converted.isConsumed()) {
         e.consume();
      }

      // True whenever an ancestor exists, even if it did not consume the event.
      return true;
   }

   private boolean shouldForwardMouseWheelToAncestor(MouseWheelEvent e) {
      JScrollPane ancestor = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
      if (ancestor == null) {
         return false;
      }

      double rotation = e.getPreciseWheelRotation();
      if (rotation == 0.0) {
         rotation = e.getWheelRotation();
      }
      if (rotation == 0.0) {
         return false;
      }

      // Shift-wheel scrolls horizontally, so only horizontal bars are checked.
      if (e.isShiftDown()) {
         if (canScrollBarMove(getHorizontalScrollBar(), rotation)) {
            return false;
         }
         if (ancestor.getHorizontalScrollBar() != null && ancestor.getHorizontalScrollBar().isVisible()) {
            return true;
         }
         return false;
      }

      if (canScrollBarMove(getVerticalScrollBar(), rotation)) {
         return false;
      }
      if (ancestor.getVerticalScrollBar() != null && ancestor.getVerticalScrollBar().isVisible()) {
         return true;
      }
      // Vertical wheel falls back to the ancestor's horizontal bar when no vertical scrolling is
      // possible anywhere.
      if (!canScrollBarMove(getHorizontalScrollBar(), rotation)
            && ancestor.getHorizontalScrollBar() != null
            && ancestor.getHorizontalScrollBar().isVisible()) {
         return true;
      }
      return false;
   }

   private static boolean canScrollBarMove(JScrollBar bar, double rotation) {
      if (bar == null || !bar.isVisible()) {
         return false;
      }
      // Positive rotation scrolls down/right and needs room before the maximum; negative needs
      // room above the minimum.
      return rotation > 0? (bar.getValue() + bar.getVisibleAmount() < bar.getMaximum()): bar.getValue() > bar.getMinimum();
   }

   /**
    * Centers view when resized
    */
   public void centerOnResize() {
      getViewport().addComponentListener(new ViewportResizeHandler());
   }

   /**
    * Defines, whether to keep view pane center unchanged during a scale operation e.g. triggerd by slider
    * @param centerZoom <code>true</code> to keep center view, <code>false</code> to keep top left corner
    */
   public void setCenterZoom(boolean centerZoom) {
      this.centerZoom = centerZoom;
      // A new mode makes the next zoom recompute its anchor.
      lastZoomViewPos = null;
   }

   /**
    * @return whether zooming keeps view center
    */
   public boolean isCenterZoom() {
      return centerZoom;
   }

   /**
    * Sets the upper-left corner of this viewport
    * @param viewPosition the new upper-left corner of this viewport
    */
   private void setViewPosition(Point viewPosition) {
      JViewport viewport = getViewport();
      Component view = (viewport != null? viewport.getView(): null);

      // Clamps to the scrollable range; the view size is the larger of actual and preferred size
      // because layout may not yet have applied the new scale.
      int x = Math.max(0, viewPosition.x);
      int y = Math.max(0, viewPosition.y);
      if (viewport != null && view != null) {
         Dimension vpSize = viewport.getExtentSize();
         // Before the viewport has a size, only negative values are clamped.
         if (vpSize.width > 0 && vpSize.height > 0) {
            int viewW = Math.max(view.getWidth(),  view.getPreferredSize().width);
            int viewH = Math.max(view.getHeight(), view.getPreferredSize().height);
            x = Math.min(x, Math.max(0, viewW - vpSize.width));
            y = Math.min(y, Math.max(0, viewH - vpSize.height));
         }
      }

      viewport.setViewPosition(new Point(x, y));
   }

   public int getZoom() {
      return (int) Math.round(100.0 * scale);
   }

   public void setZoom(int zoom) {
      if (zoom <= 0) {
         // Zero or negative percentages are ignored.
         return; // must be > 0% zoom
      }
      if (slider != null) {
         zoom = Math.max(slider.getMinimum(), Math.min(slider.getMaximum(), zoom));
      }
      double newScale = (zoom / 100.0);
      // Equal scale changes nothing, but the wheel position is still dropped so it cannot affect a
      // later zoom.
      if (Double.compare(newScale, scale) == 0) {
         mouseWheelPosition = null;
         return;
      }
      MediaContentAutoClassifier.notifyUserInteraction();

      JViewport viewport = getViewport();
      Point oldViewPosition = viewport.getViewPosition();
      Dimension oldVpSize = viewport.getExtentSize();

      double oldScale = scale;

      Point wheelPos = mouseWheelPosition;
      mouseWheelPosition = null;

      double wheelBaseX = 0.0;
      double wheelBaseY = 0.0;
      int wheelOffsetX = 0;
      int wheelOffsetY = 0;
      if (wheelPos != null) {
         // Wheel point in unscaled coordinates plus its offset inside the viewport, so after
         // scaling the same content lies under the mouse.
         wheelBaseX = wheelPos.x / oldScale;
         wheelBaseY = wheelPos.y / oldScale;
         wheelOffsetX = wheelPos.x - oldViewPosition.x;
         wheelOffsetY = wheelPos.y - oldViewPosition.y;
      } else if (lastZoomViewPos == null || !oldViewPosition.equals(lastZoomViewPos)) {
         // save coordinate of viewport center / viewport top left corner at current (unscaled) zoom level
         if (centerZoom && oldVpSize.width > 0 && oldVpSize.height > 0) {
            // E.g. position 100, width 400, scale 2.0 gives anchor 150; at scale 1.0 the new x is
            // 150 - 200 clamped to 0.
            anchorBaseX = (oldViewPosition.x + oldVpSize.width  / 2.0) / oldScale;
            anchorBaseY = (oldViewPosition.y + oldVpSize.height / 2.0) / oldScale;
         } else {
            anchorBaseX = oldViewPosition.x / oldScale;
            anchorBaseY = oldViewPosition.y / oldScale;
         }
      }
      scale = newScale;

      Component view = viewport.getView();

      // actual zooming
      ScaleContainer.scale(viewport, scale);

      if (view != null) {
         view.revalidate();
      }
      // Layout must run before the new extent and view size are read below.
      revalidate();

      if (getWidth() > 0 && getHeight() > 0) { // only validate once the pane has a size
         validate();
      }

      // adjust viewport position to above saved coordinate of viewport center / top left corner @ new zoom level
      Dimension newVpSize = viewport.getExtentSize();
      Point newViewPosition = new Point();
      if (wheelPos != null) {
         newViewPosition.x = (int) Math.round(wheelBaseX * scale) - wheelOffsetX;
         newViewPosition.y = (int) Math.round(wheelBaseY * scale) - wheelOffsetY;
      } else if (centerZoom && newVpSize.width > 0 && newVpSize.height > 0) {
         newViewPosition.x = (int) Math.round(anchorBaseX * scale - newVpSize.width  / 2.0);
         newViewPosition.y = (int) Math.round(anchorBaseY * scale - newVpSize.height / 2.0);
      } else {
         newViewPosition.x = (int) Math.round(anchorBaseX * scale);
         newViewPosition.y = (int) Math.round(anchorBaseY * scale);
      }
      setViewPosition(newViewPosition);

      if (getWidth() > 0 && getHeight() > 0) { // only validate once the pane has a size
         validate();
      }

      oldViewportSize = viewport.getSize();
      // A wheel zoom has no fixed anchor, so the next slider zoom recomputes it from wherever the
      // view then is.
      lastZoomViewPos = (wheelPos != null? null: viewport.getViewPosition());

      repaint();
   }

   @Override
   public void scale(double scaleFactor) {
      JViewport viewport = getViewport();
      Point p = viewport.getViewPosition();
      // Scales the view to this pane's zoom times the given factor, keeping the position unchanged
      // apart from clamping.
      ScaleContainer.scale(viewport, (scale * scaleFactor));
      if (viewport.getView() != null) {
         viewport.getView().revalidate();
      }
      revalidate();

      if (getWidth() > 0 && getHeight() > 0) { // only validate once the pane has a size
         validate();
      }

      setViewPosition(p);
      oldViewportSize = viewport.getSize(); // keeps the resize handler from treating the scaled size as a resize
   }

   /**
    * centers center of centerComponent in middle of viewport
    * @param centerComponent component to be centered
    */
   public void centerComponent(Component centerComponent) {
      if (centerComponent == null) {
         return;
      }

      JViewport viewport = getViewport();
      if (viewport == null) {
         return;
      }

      Point center = new Point();
      center.x = centerComponent.getX() + centerComponent.getWidth()  / 2;
      center.y = centerComponent.getY() + centerComponent.getHeight() / 2;

      Point viewPosition = new Point();
      // Uses the full viewport size, not the extent, to place the component's centre mid-view.
      viewPosition.x = center.x - viewport.getSize().width  / 2;
      viewPosition.y = center.y - viewport.getSize().height / 2;
      setViewPosition(viewPosition);
      lastZoomViewPos = null; // next zoom recomputes its anchor from the new position
   }
}
