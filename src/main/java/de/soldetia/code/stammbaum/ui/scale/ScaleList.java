/*
 * A JList that keeps an optional base rectangle, reports whether it is set and hands out copies of
 * it, passing bounds through the static ScaleComponent helper or straight to JList's own
 * setBounds.
 */
package de.soldetia.code.stammbaum.ui.scale;

import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.ListModel;

public class ScaleList<T> extends JList<T> implements ScaleComponent {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setBaseBounds runs, so callers should check hasBaseBounds before getBaseBounds.
     */
    private Rectangle baseBounds;

    public ScaleList(final ListModel<T> listModel) {
        super(listModel);
        this.baseBounds = null;
    }
    
    @Override
    public boolean hasBaseBounds() {
        return baseBounds != null;
    }

    @Override
    public Rectangle getBaseBounds() {
        // The clone keeps callers from changing the stored rectangle; on null this throws
        // NullPointerException.
        return (Rectangle)baseBounds.clone();
    }

    @Override
    public void setBaseBounds(final Rectangle baseBounds) {
        System.out.println("ScaleTable.hier1");
        this.baseBounds = baseBounds;
    }

    @Override
    public void setBounds2(int x, int y, int width, int height) {
        System.out.println("ScaleTable.hier2");
        ScaleComponent.setComponentBaseBounds(this, x, y, width, height);
    }

    @Override
    public void setComponentBounds(final Rectangle bounds) {
        System.out.println("ScaleTabe.hier3");        
        // Calls super.setBounds directly, so the rectangle goes to the Swing layout unchanged.
        super.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    @Override
    public void scale(final double scaleFactor) {
    }
}
