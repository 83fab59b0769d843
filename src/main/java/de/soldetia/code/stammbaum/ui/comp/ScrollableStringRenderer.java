package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.ui.scale.ScaleTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Renders a long text wrapped into the cell and lets it scroll inside the cell. Each dataset (for
 * the persons table: each person id) keeps its own scroll position; a cell whose text is taller
 * than the cell gets a scroll bar at its right edge: an arrow button at the top and at the bottom,
 * each as high as the bar is wide, and the track with the thumb between them. The mouse handling
 * lives in the table panel and works with the same geometry (see PersonsTablePanel).
 */
public class ScrollableStringRenderer extends DefaultTableCellRenderer.UIResource {

	private static final long serialVersionUID = 1L;

	/** Bar width at scale factor 1. */
	private static final int BASE_SCROLL_BAR_WIDTH = 12;
	/** Shortest thumb, as in the mouse code of the table panel. */
	private static final int MIN_THUMB_HEIGHT = 14;

	/** Scroll offset in pixels per dataset id; ids without an entry are at the top. */
	private final Map<Integer, Integer> scrollPositions = new HashMap<>();
	/**
	 * Largest scroll offset per dataset id, measured when its cell was last painted; ids without
	 * an entry fit into their cell.
	 */
	private final Map<Integer, Integer> maxScrolls = new HashMap<>();

	private int scrollBarWidth = BASE_SCROLL_BAR_WIDTH;

	// The cell being painted, set by getTableCellRendererComponent.
	private String cellText = "";
	private int cellId;
	private boolean hasCellId;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Lets the default renderer set selection colours, focus border and font first; only its
		// text is thrown away after this.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The label paints no text of its own; paintComponent draws the wrapped lines.
		setText("");
		// Trailing spaces and line breaks are dropped, so they add no empty lines and no scroll
		// range.
		cellText = value == null ? "" : value.toString().stripTrailing();

		// One renderer paints every cell, so the previous cell's id must be cleared; a cell
		// without a dataset then neither reads nor writes another id's scroll state.
		hasCellId = false;
		TableModel model = table.getModel();
		// The view row is converted because sorting or filtering makes it differ from the model
		// row that holds the dataset.
		if (model instanceof AdvancedTableModel<?> atm && row >= 0 && row < table.getRowCount()) {
			Dataset<?> dataset = atm.getDatasetAt(table.convertRowIndexToModel(row));
			if (dataset != null) {
				cellId = dataset.getId();
				hasCellId = true;
			}
		}

		// The bar grows and shrinks with the table's zoom.
		if (table instanceof ScaleTable scaleTable) {
			// Never narrower than 8 px: at factor 0.5 the 6 px result is raised to 8, and at 1.5
			// the bar is 18 px. Tables that are not scale tables keep the width set last.
			scrollBarWidth = Math.max(8, (int) Math.round(BASE_SCROLL_BAR_WIDTH * scaleTable.getCurrentScaleFactor()));
		}
		return this;
	}

	// ---------------------------------------------------------------------------------------
	// Scroll state

	public int getScrollBarWidth() {
		return scrollBarWidth;
	}

	/**
	 * 0 when the text fits into the cell or the cell has not been painted yet.
	 */
	public int getMaxScroll(int personId) {
		return maxScrolls.getOrDefault(personId, 0);
	}

	/**
	 * The stored offset, cut to the current maximum, which shrinks when the text or the cell
	 * changes.
	 */
	public int getScrollPosition(int personId) {
		int pos = scrollPositions.getOrDefault(personId, 0);
		return Math.max(0, Math.min(pos, getMaxScroll(personId)));
	}

	/**
	 * True while the text can still move in the wheel's direction: up (negative rotation) when it
	 * is not at the top, down (positive rotation) when it is not at the bottom.
	 */
	public boolean canScroll(int personId, int wheelRotation) {
		int maxScroll = getMaxScroll(personId);
		if (maxScroll <= 0 || wheelRotation == 0) {
			return false;
		}
		int pos = getScrollPosition(personId);
		return wheelRotation < 0 ? pos > 0 : pos < maxScroll;
	}

	/** Moves the text by deltaPx pixels (negative: up), clamped to the scroll range. */
	public void scroll(int personId, int deltaPx) {
		setScroll(personId, getScrollPosition(personId) + deltaPx);
	}

	/** Sets the offset, clamped to 0 and the maximum scroll. */
	public void setScroll(int personId, int scrollPx) {
		// The maximum comes from the last paint, so before the cell is painted any offset is
		// clamped to 0.
		int pos = Math.max(0, Math.min(scrollPx, getMaxScroll(personId)));
		// Offset 0 is kept as no entry, the same as the getOrDefault default, so the map holds
		// only scrolled ids.
		if (pos == 0) {
			scrollPositions.remove(personId);
		} else {
			scrollPositions.put(personId, pos);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Painting

	@Override
	protected void paintComponent(Graphics g) {
		// Background and border as for any cell; the label's own text is empty.
		super.paintComponent(g);

		int width = getWidth();
		int height = getHeight();
		Insets insets = getInsets();
		FontMetrics fm = g.getFontMetrics(getFont());
		int textWidth = width - insets.left - insets.right;
		List<String> lines = wrapLines(cellText, fm, textWidth);
		// Insets count as content: 5 lines of 16 px with 1 px insets above and below need 82 px,
		// so a 60 px cell can scroll by 22.
		int contentHeight = lines.size() * fm.getHeight() + insets.top + insets.bottom;
		// Text taller than the cell is wrapped again beside the scroll bar, which makes it only
		// taller, so the bar is still needed.
		if (contentHeight > height) {
			textWidth -= scrollBarWidth;
			lines = wrapLines(cellText, fm, textWidth);
			contentHeight = lines.size() * fm.getHeight() + insets.top + insets.bottom;
		}
		int maxScroll = Math.max(0, contentHeight - height);
		// Recorded on every paint because the panel's mouse code reads the maximum between paints.
		// When the text fits, the offset is dropped too, so text that grows later starts at the
		// top.
		if (hasCellId) {
			if (maxScroll > 0) {
				maxScrolls.put(cellId, maxScroll);
			} else {
				maxScrolls.remove(cellId);
				scrollPositions.remove(cellId);
			}
		}
		// Read after the maximum is updated, so an offset left from a taller text is cut to this
		// paint's range.
		int scroll = hasCellId ? getScrollPosition(cellId) : 0;

		Graphics2D g2 = (Graphics2D) g.create();
		try {
			// Uses the platform's text antialiasing so the text matches other labels. The hints go
			// on a copy, leaving the caller's graphics unchanged.
			Object desktopHints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			if (desktopHints instanceof Map<?, ?> hints) {
				g2.addRenderingHints(hints);
			}
			// The clip keeps scrolled lines off the border and the bar; Math.max covers a cell
			// narrower than its insets plus the bar.
			g2.clipRect(insets.left, insets.top, Math.max(0, textWidth), Math.max(0, height - insets.top - insets.bottom));
			g2.setFont(getFont());
			g2.setColor(getForeground());
			int lineHeight = fm.getHeight();
			// With top inset 1, scroll 22 and ascent 12 the first baseline is at -9, so that line
			// lies above the cell and is skipped.
			int baseline = insets.top - scroll + fm.getAscent();
			for (String line : lines) {
				// Lines outside the cell are skipped.
				if (baseline + fm.getDescent() >= 0 && baseline - fm.getAscent() <= height) {
					g2.drawString(line, insets.left, baseline);
				}
				baseline += lineHeight;
			}
		} finally {
			g2.dispose();
		}

		if (maxScroll > 0) {
			// Drawn on the original graphics after the text, so the bar lies on top and outside
			// the text clip.
			paintScrollBar(g, width, height, maxScroll, scroll);
		}
	}

	/**
	 * Same geometry as the mouse code of the table panel: buttons of bar-width height at both
	 * ends, the thumb as long as the visible part of the text is of the whole (at least 14 px, at
	 * most the track), placed by the scroll fraction in the free track.
	 */
	private void paintScrollBar(Graphics g, int width, int height, int maxScroll, int scroll) {
		int sbWidth = scrollBarWidth;
		int sbX = width - sbWidth;
		int btnHeight = sbWidth;
		int trackY = btnHeight;
		// At least 1 px, even in a cell lower than the two buttons.
		int trackHeight = Math.max(1, height - 2 * btnHeight);
		// Example: height 60, maximum 22 and a 12 px bar give a 36 px track and a thumb of 60 / 82
		// * 36, cut to 26 px.
		int thumbHeight = Math.max(MIN_THUMB_HEIGHT, (int) ((float) height / (height + maxScroll) * trackHeight));
		if (thumbHeight > trackHeight) {
			thumbHeight = trackHeight;
		}
		int availableTrack = trackHeight - thumbHeight;
		// Only called with a maximum above 0, so the division is defined. In the example, scroll
		// 11 moves the thumb 5 px into the free 10 px, to y 17.
		int thumbY = trackY + (availableTrack > 0 ? (int) ((float) scroll / maxScroll * availableTrack) : 0);

		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.clipRect(sbX, 0, sbWidth, height);

			g2.setColor(uiColor("ScrollBar.track", new Color(0xE8E8E8)));
			g2.fillRect(sbX, 0, sbWidth, height);

			Color thumbColor = uiColor("ScrollBar.thumb", new Color(0xB0B0B0));
			g2.setColor(thumbColor);
			int arc = Math.max(2, sbWidth - 4);
			g2.fillRoundRect(sbX + 2, thumbY + 1, Math.max(1, sbWidth - 4), Math.max(1, thumbHeight - 2), arc, arc);

			// FlatLaf names the arrow colour; other looks get the muted text colour.
			g2.setColor(uiColor("ScrollBar.buttonArrowColor", uiColor("Label.disabledForeground", Color.GRAY)));
			paintArrow(g2, sbX, 0, sbWidth, btnHeight, true);
			paintArrow(g2, sbX, trackY + trackHeight, sbWidth, btnHeight, false);
		} finally {
			g2.dispose();
		}
	}

	/** A small filled triangle centred in the button square, pointing up or down. */
	private static void paintArrow(Graphics2D g2, int x, int y, int w, int h, boolean up) {
		// A 12 px button gives size 4, which draws an arrow 8 px wide and 4 px high.
		int size = Math.max(3, Math.min(w, h) / 3);
		int cx = x + w / 2;
		int cy = y + h / 2;
		int half = size / 2;
		int[] xs = { cx - size, cx + size, cx };
		int[] ys = up ? new int[] { cy + half, cy + half, cy - half }
				: new int[] { cy - half, cy - half, cy + half };
		g2.fillPolygon(xs, ys, 3);
	}

	private static Color uiColor(String key, Color fallback) {
		Color c = UIManager.getColor(key);
		return c != null ? c : fallback;
	}

	/**
	 * Breaks the text at its line breaks and then word by word to the given width; a word wider
	 * than the width is broken between characters. Empty lines are kept.
	 */
	private static List<String> wrapLines(String text, FontMetrics fm, int width) {
		List<String> lines = new ArrayList<>();
		if (text.isEmpty()) {
			return lines;
		}
		// The limit -1 keeps empty paragraphs at the end as well, so every line break makes a
		// line.
		for (String paragraph : text.split("\r\n|\r|\n", -1)) {
			// A width of 0 or less leaves every paragraph unwrapped.
			if (width <= 0 || fm.stringWidth(paragraph) <= width) {
				lines.add(paragraph);
				continue;
			}
			StringBuilder line = new StringBuilder();
			// Each token is a word with the spaces that follow it.
			for (String token : paragraph.split("(?<= )(?=[^ ])")) {
				// The token's trailing spaces are not measured, so a word ending exactly at the
				// edge still fits.
				if (fm.stringWidth(line + token.stripTrailing()) <= width) {
					line.append(token);
					continue;
				}
				if (line.length() > 0) {
					lines.add(line.toString().stripTrailing());
					line.setLength(0);
				}
				String rest = token;
				while (fm.stringWidth(rest.stripTrailing()) > width) {
					// cut starts at 1, so each pass takes at least one character, even one wider
					// than the width, and the loop always ends.
					int cut = 1;
					while (cut < rest.length() && fm.stringWidth(rest.substring(0, cut + 1)) <= width) {
						cut++;
					}
					lines.add(rest.substring(0, cut));
					rest = rest.substring(cut);
				}
				// The rest opens the next line, keeping its trailing spaces to separate it from
				// the following word.
				line.append(rest);
			}
			lines.add(line.toString().stripTrailing());
		}
		return lines;
	}
}
