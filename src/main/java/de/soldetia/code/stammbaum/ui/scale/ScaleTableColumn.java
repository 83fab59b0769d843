package de.soldetia.code.stammbaum.ui.scale;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.ui.comp.TablePanelGroup;

import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.TableColumn;

public class ScaleTableColumn extends TableColumn implements ScaleElement {

	private static final long serialVersionUID = 1L;
	private int baseWidth;
	private double lastScaleFactor;

	public ScaleTableColumn(int modelIndex, int width) {
		super(modelIndex, width);
		baseWidth = width;
		lastScaleFactor = 1.0;

		// Keeps baseWidth in step when the user drags a column, so the next zoom starts from the
		// user's width.
		addPropertyChangeListener(new PropertyChangeListener() {

            @Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (!evt.getPropertyName().equals("preferredWidth")) {
					return;
				}
				// Skip widths set by scale(), which already come from baseWidth.
				if (TablePanelGroup.isProgrammaticColumnWidthChange()) {
					return;
				}

				// Width changed from outside: derive the unscaled base width from it
				double effectiveScale = App.config.getGeneral().getWidthScale() * lastScaleFactor;
				if (effectiveScale > 0d) {
					// Undo the application width scale and the last zoom; e.g. preferred 150 at
					// scale 1.0 and zoom 1.5 gives base 100.
					baseWidth = (int) Math.round(getPreferredWidth() / effectiveScale);
				}
			}
		});
	}

	public int getBaseWidth() {
		return baseWidth;
	}

	public void setBaseWidth(int baseWidth) {
		this.baseWidth = baseWidth;
	}

    @Override
	public Rectangle getBounds() {
		// Not relevant for columns;
		throw new java.lang.UnsupportedOperationException();
	}

    @Override
	public void scale(double scaleFactor) {
		// The zoom is stored before the width changes so the listener divides by the current
		// factor.
		lastScaleFactor = (scaleFactor > 0d) ? scaleFactor : 1.0;
		// The base scaling factor for the whole application
		double widthScale = App.config.getGeneral().getWidthScale();
		// And the dynamic zoom factor
		widthScale *= scaleFactor;
		// Set the column's new width
		int width = (int) Math.round(baseWidth * widthScale);
		// Mark the change as programmatic so the width listener
		// does not treat it as a resize from outside
		TablePanelGroup.setProgrammaticColumnWidthChange();
		super.setPreferredWidth(width);
		TablePanelGroup.unsetProgrammaticColumnWidthChange();
	}
}
