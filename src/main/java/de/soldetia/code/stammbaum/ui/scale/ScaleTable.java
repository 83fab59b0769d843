/*
 * A JTable that zooms its row height, fonts, header height and column widths by one factor, always
 * working from base sizes taken at construction so that repeated zooms don't compound. scale()
 * stores the factor in currentScaleFactor, which the custom header reads each time its preferred
 * size is asked for, and passes the same factor on to every column that implements ScaleElement.
 * Integer.MAX_VALUE model values come out as empty cells, an empty table can paint a hint text,
 * and popup triggers go to DefaultPopupManager.
 */
package de.soldetia.code.stammbaum.ui.scale;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

public class ScaleTable extends JTable implements ScaleComponent {

	private static final long serialVersionUID = 1L;
	/**
	 * Null until setBaseBounds is called; getBaseBounds clones it and so throws
	 * NullPointerException unless hasBaseBounds is true.
	 */
	private Rectangle baseBounds;
	/**
	 * Unscaled row height; scale() multiplies this value, never the current row height.
	 */
	private int baseRowHeight;
	private int baseHeaderHeight;
	/**
	 * 1.0 after construction; scale() replaces a non-positive argument with 1.0.
	 */
	private double currentScaleFactor;
	/**
	 * When set, selectRowForPopup hands the row to this callback instead of selecting it itself.
	 */
	private IntConsumer popupRowSelector;
	private Supplier<String> emptyHintSupplier;

	public ScaleTable(TableModel tableModel) {
		this(tableModel, null);
	}

	public ScaleTable(TableModel tableModel, TableColumnModel columnModel) {
		super(tableModel, columnModel);

		baseBounds = null;
		baseRowHeight = getRowHeight();
		currentScaleFactor = 1.0;
		JTableHeader header = getTableHeader();
		// Here currentScaleFactor is already 1.0 and baseHeaderHeight still 0, so the overridden
		// getPreferredSize returns max(20, natural height); a natural height of 18 is stored as
		// base 20.
		Dimension headerPref = (header != null) ? header.getPreferredSize() : null;
		baseHeaderHeight = (headerPref != null && headerPref.height > 0) ? headerPref.height : 24;
		popupRowSelector = null;
		setDefaultPopupMenu();
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		return new JTableHeader(columnModel) {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				// Covers the time before the constructor assigns 1.0, when the field still holds
				// 0.0, by returning the plain size.
				if (currentScaleFactor <= 0d) {
					return d;
				}
				int baseH = baseHeaderHeight > 0 ? baseHeaderHeight : Math.max(20, d.height);
				// Example: base 24 at factor 1.5 gives 36; the result never drops below 6 pixels.
				int scaledH = Math.max(6, (int) Math.round(baseH * currentScaleFactor));
				return new Dimension(d.width, scaledH);
			}
		};
	}

	/**
	 * A missing integer is Integer.MAX_VALUE in the model, so that it sorts last; the table shows,
	 * copies and exports it as an empty cell.
	 */
	@Override
	public Object getValueAt(int row, int column) {
		Object value = super.getValueAt(row, column);
		return Integer.valueOf(Integer.MAX_VALUE).equals(value) ? null : value;
	}

	public double getCurrentScaleFactor() {
		return currentScaleFactor;
	}

	@Override
	public boolean hasBaseBounds() {
		if (baseBounds != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Rectangle getBaseBounds() {
		// Returns a copy, so callers can't alter the stored base bounds.
		return (Rectangle) baseBounds.clone();
	}

	@Override
	public void setBaseBounds(Rectangle baseBounds) {
		System.out.println("ScaleTable.hier1");
		this.baseBounds = baseBounds;
	}

	@Override
	public void setBounds2(int x, int y, int width, int height) {
		System.out.println("ScaleTable.hier2");
		ScaleComponent.setComponentBaseBounds(this, x, y, width, height);
	}

	@Override
	public void setComponentBounds(Rectangle bounds) {
		System.out.println("ScaleTabe.hier3");
		super.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public int getBaseRowHeight() {
		return baseRowHeight;
	}

	public void setBaseRowHeight(int baseRowHeight) {
		this.baseRowHeight = baseRowHeight;
	}

	public float getDefaultFontSize() {
		return ScaleComponent.getDefaultFontSize("Table.font");
	}

	@Override
	public void scale(double scaleFactor) {
		currentScaleFactor = (scaleFactor > 0d) ? scaleFactor : 1.0;
		// Example: base 16 at factor 1.25 gives 20; the result is at least 2.
		int rowHeight = (int) Math.round(baseRowHeight * currentScaleFactor);
		setRowHeight(Math.max(2, rowHeight));

		// The size comes from the UI default for "Table.font", not the current font, so each call
		// scales from the same start, e.g. 12 at 1.5 gives 18; the header gets the same size.
		float defaultFontSize = getDefaultFontSize();
		float scaledFontSize = Math.max(1f, (float) (defaultFontSize * currentScaleFactor));
		Font tableFont = getFont();
		if (tableFont != null) {
			setFont(tableFont.deriveFont(scaledFontSize));
		}
		JTableHeader header = getTableHeader();
		if (header != null && header.getFont() != null) {
			header.setFont(header.getFont().deriveFont(scaledFontSize));
		}

		TableColumnModel tcm = getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn tc = tcm.getColumn(i);
			// Only ScaleElement columns such as ScaleTableColumn change width; plain TableColumns
			// keep theirs.
			if (tc instanceof ScaleElement s) {
				s.scale(currentScaleFactor);
			}
		}
		if (header != null) {
			// Makes the header lay out again, which asks getPreferredSize for the new scaled
			// height.
			header.revalidate();
		}
		revalidate();
	}

	/**
	 * scroll table vertically so that the selected row is visible, keeping the horizontal position
	 */
	public void scrollToSelectedRow() {
		// Runs after the events already queued, so a selection made in the same event is in effect
		// when the row rectangle is computed.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final int selectedRow = getSelectedRow();
				if (selectedRow != -1) {
					Rectangle cellRect = getCellRect(selectedRow, 0, true);
					Rectangle visibleRect = getVisibleRect();
					// Taking x and width from the visible area means scrollRectToVisible only
					// moves vertically.
					cellRect.x = visibleRect.x;
					cellRect.width = visibleRect.width;
					scrollRectToVisible(cellRect);
				}
			}
		});
	}

	/* Popup menu */

	public void setDefaultPopupMenu() {
		DefaultPopupManager.addDefaultPopupMenu(this);
	}

	public void setEmptyHintSupplier(Supplier<String> emptyHintSupplier) {
		this.emptyHintSupplier = emptyHintSupplier;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// The hint is drawn only for an empty table with a supplier, at least 121 by 33 pixels in
		// size.
		if (getRowCount() != 0 || emptyHintSupplier == null || getWidth() <= 120 || getHeight() <= 32) {
			return;
		}

		String hint = emptyHintSupplier.get();
		if (hint == null || hint.isBlank()) {
			return;
		}

		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			Font base = getFont();
			if (base != null) {
				// Plain style, at least 10 points.
				g2.setFont(base.deriveFont(Font.PLAIN, Math.max(10f, base.getSize2D())));
			}

			Color fg = UIManager.getColor("Label.disabledForeground");
			if (fg == null) fg = Color.GRAY;
			g2.setColor(fg);

			FontMetrics fm = g2.getFontMetrics();
			int textW = fm.stringWidth(hint);
			// Centered, but at least 10 pixels from the left: width 300 and text 200 give x 50,
			// while text 400 gives 10.
			int x = Math.max(10, (getWidth() - textW) / 2);
			// Centers the text box vertically, with the baseline never above ascent plus 6.
			int y = Math.max(fm.getAscent() + 6, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
			g2.drawString(hint, x, y);
		} finally {
			// Disposes only the copy, so the caller's Graphics keeps its font, color and hints.
			g2.dispose();
		}
	}

	public void setPopupRowSelector(IntConsumer popupRowSelector) {
		this.popupRowSelector = popupRowSelector;
	}

	public void selectRowForPopup(int viewRow) {
		// Out-of-range rows and rows already selected are ignored, so a popup over a multi-row
		// selection keeps that selection.
		if (viewRow < 0 || viewRow >= getRowCount() || isRowSelected(viewRow)) {
			return;
		}

		if (popupRowSelector != null) {
			popupRowSelector.accept(viewRow);
		} else {
			clearSelection();
			addRowSelectionInterval(viewRow, viewRow);
		}
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// Popup triggers never reach super, so JTable's own mouse handling doesn't see them,
		// whether or not they are consumed.
		if (e.isPopupTrigger() == true) {
			if (e.isConsumed() == false) {
				if (isFocusable() && isRequestFocusEnabled()) {
					requestFocusInWindow();
				}
				DefaultPopupManager.triggerPopup(this, e);
			}
			return;
		} else {
			super.processMouseEvent(e);
			return;
		}
	}

	@Override
	public Component prepareEditor(TableCellEditor editor, int row, int column) {
		Component c = super.prepareEditor(editor, row, column);

		if (c instanceof JTextComponent tc) {
			// Editor components may be reused for each edit; the check keeps a second menu from
			// being added.
			if (DefaultPopupManager.hasPopupMenu(tc) == false) {
				DefaultPopupManager.addDefaultTextPopupMenu(tc);
			}
		}
		return c;
	}
}
