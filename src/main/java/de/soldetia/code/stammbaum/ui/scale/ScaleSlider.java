package de.soldetia.code.stammbaum.ui.scale;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
 * Slider with wheel stepping onto multiples of the wheel step, double-click reset to a default and
 * optional magnetic snap while dragging.
 */
public class ScaleSlider extends JSlider implements ScaleComponent {

   private static final long serialVersionUID = 1L;

   private Rectangle baseBounds = null;
   private Integer defaultValue;
   /** If not null, while adjusting (dragging) snap to this value within {@link #magneticSnapRadius}. */
   private Integer magneticSnapTarget;
   private int magneticSnapRadius;
   /** Magnitude of a single mouse-wheel "step". */
   private int wheelStep = 5;

   public ScaleSlider() {
      super();
      installInteractions();
   }

   public ScaleSlider(int orientation) {
      super(orientation);
      installInteractions();
   }

   public ScaleSlider(int min, int max) {
      super(min, max);
      installInteractions();
   }

   public ScaleSlider(int min, int max, int value) {
      super(min, max, value);
      installInteractions();
   }

   public ScaleSlider(int orientation, int min, int max, int value) {
      super(orientation, min, max, value);
      installInteractions();
   }

   private void installInteractions() {
      // Wheel: snap to the next/previous tick in ticks-of-wheelStep. If we're not yet on a wheelStep multiple
      // (e.g. value=8, step=5), wheel-up lands on the next multiple above (10); wheel-down on the multiple below.
      // Once on a multiple, subsequent ticks advance by wheelStep.
      addMouseWheelListener((MouseWheelEvent e) -> {
         if (!isEnabled()) {
            return;
         }
         int rot = e.getWheelRotation();
         if (rot == 0) {
            double precise = e.getPreciseWheelRotation();
            if (precise != 0) {
               rot = precise < 0 ? -1 : 1;
            }
         }
         if (rot == 0) {
            return;
         }
         // Wheel up raises the value, opposite to the scroll pane, which passes the negated
         // rotation.
         int step = Math.max(1, wheelStep);
         stepBy(rot < 0 ? step : -step);
         e.consume();
      });

      // Double-left-click → reset to the component default. Jump is non-adjusting so a model listener
      // (change events) fires just like a programmatic reset would. Other buttons / no default → no-op.
      addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            if (!isEnabled()) {
               return;
            }
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && defaultValue != null) {
               // Non-adjusting so the reset fires like a programmatic change and the drag-only
               // magnetic snap stays off.
               setValueIsAdjusting(false);
               setValueDirect(defaultValue);
               e.consume();
            }
         }
      });
   }

   public Integer getDefaultValue() {
      return defaultValue;
   }

   public void setDefaultValue(Integer defaultValue) {
      this.defaultValue = defaultValue;
   }

   /** Enable a magnetic-snap target (applied only while dragging the thumb). {@code null} or radius≤0 disables it. */
   public void setMagneticSnap(Integer target, int radius) {
      this.magneticSnapTarget = target;
      // Negative radius is stored as 0, which disables the snap.
      this.magneticSnapRadius = Math.max(0, radius);
   }

   public int getWheelStep() {
      return wheelStep;
   }

   public void setWheelStep(int wheelStep) {
      // Step is at least 1, so a zero or negative value cannot stop the wheel.
      this.wheelStep = Math.max(1, wheelStep);
   }

   /**
    * Moves the value by one wheel tick of {@code stepDelta}. For steps larger than 1 the value snaps to the
    * next multiple of the step in that direction; the result is clamped to the slider range.
    */
   public void stepBy(int stepDelta) {
      if (stepDelta == 0) {
         return;
      }
      int cur = getValue();
      int absStep = Math.abs(stepDelta);
      // Non-multiple → snap to the next/previous multiple in the wheel direction; multiple (or step=1) → ± step.
      int next;
      if (absStep > 1) {
         if (stepDelta > 0) {                           // up: next multiple above, from any value
            // floorDiv rounds toward negative infinity, so negative values snap correctly too,
            // e.g. -3 step 5 gives 0.
            next = (Math.floorDiv(cur, absStep) + 1) * absStep;
         } else {                                        // down: next multiple below, from any value
            // Subtracting 1 first moves a value already on a multiple one full step down, e.g. 10
            // step 5 gives 5, 8 gives 5.
            next = Math.floorDiv(cur - 1, absStep) * absStep;
         }
      } else {
         next = cur + stepDelta;
      }
      setValueDirect(next);
   }

   /** {@link JSlider#setValue(int)} with bounds-clamping applied here (no magnetic snap). */
   private void setValueDirect(int n) {
      // Clamped here so snapping past the range ends exactly at minimum or maximum.
      super.setValue(Math.max(getMinimum(), Math.min(getMaximum(), n)));
   }

   @Override
   public void setValue(int n) {
      // Magnetic snap: only applied while the value is adjusting, and only strictly inside the slider range.
      if (getValueIsAdjusting() && magneticSnapTarget != null && magneticSnapRadius > 0
            && n > getMinimum() && n < getMaximum()
            && Math.abs(n - magneticSnapTarget) <= magneticSnapRadius) {
         n = magneticSnapTarget;
      }
      super.setValue(n);
   }

   /* (non-Javadoc)
    * @see de.soldetia.code.stammbaum.ui.scale.ScaleComponent#hasBaseBounds()
    */
   @Override
   public boolean hasBaseBounds() {
      return (baseBounds != null ? true : false);
   }

   /* (non-Javadoc)
    * @see de.soldetia.code.stammbaum.ui.scale.ScaleComponent#getBaseBounds()
    */
   @Override
   public Rectangle getBaseBounds() {
      // Returns a copy so callers cannot change the stored base bounds.
      return (baseBounds != null? (Rectangle) baseBounds.clone(): null);
   }

   /* (non-Javadoc)
    * @see de.soldetia.code.stammbaum.ui.scale.ScaleComponent#setBaseBounds(java.awt.Rectangle)
    */
   @Override
   public void setBaseBounds(Rectangle baseBounds) {
      // Stores the caller's rectangle itself, not a copy.
      this.baseBounds = baseBounds;
   }

   /* (non-Javadoc)
    * @see de.soldetia.code.stammbaum.ui.scale.ScaleComponent#setBounds2(int, int, int, int)
    */
   @Override
   public void setBounds2(int x, int y, int width, int height) {
      ScaleComponent.setComponentBaseBounds(this, x, y, width, height);
   }

   /* (non-Javadoc)
    * @see de.soldetia.code.stammbaum.ui.scale.ScaleComponent#setComponentBounds(java.awt.Rectangle)
    */
   @Override
   public void setComponentBounds(Rectangle bounds) {
      ScaleComponent.setComponentBounds(this, bounds);
   }

   /* (non-Javadoc)
    * @see de.soldetia.code.stammbaum.ui.scale.ScaleComponent#scale(double)
    */
   @Override
   public void scale(double scaleFactor) {
      ScaleComponent.scale(this, scaleFactor);
   }

   /* (non-Javadoc)
    * @see de.soldetia.code.stammbaum.ui.scale.ScaleComponent#getComponentValue()
    */
   @Override
   public Object getComponentValue() {
      return getValue();
   }

   /* (non-Javadoc)
    * @see de.soldetia.code.stammbaum.ui.scale.ScaleComponent#setComponentValue(java.lang.Object)
    */
   @Override
   public void setComponentValue(Object value) {
      if (value instanceof Number) {
         setValue(((Number)value).intValue());
      }
   }

}
