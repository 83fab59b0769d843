/*
 * Shows the relatives of one person as a grid of table cards inside a scalable dialog panel, with
 * status-bar counters for persons and multi-row selections. setPerson asks the RelativesDetector
 * for a Relatives grid and gives each filled cell's PersonsTablePanel a GraphNodeCardBorder. It
 * places that panel by its column and row offset from the grid minimum and registers it with one
 * shared TableSelectionGroup, whose change listener refreshes the counters. clear and setPerson
 * both empty the main panel and reset relatives, selection group and total before the labels are
 * redrawn. After placement the zoom goes back to 1.0, and on a later event-queue turn the view is
 * scrolled to centre the self node.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.control.RelativesDetector;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relatives;
import de.soldetia.code.stammbaum.ui.comp.DialogPanel;
import de.soldetia.code.stammbaum.ui.comp.TableSelectionGroup;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.FontUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class RelativesGraphPanel extends DialogPanel {

    private static final long serialVersionUID = 1L;

    /** Rahmenlinie + farbiger Header-Streifen mit Titel (Bezug · Personenzahl); Badge nur bei genug Kachel-Breite. */
    private static final class GraphNodeCardBorder extends TitledBorder {

        private static final long serialVersionUID = 1L;

        private final String labelText;
        private final String countText;
        private final boolean selfNode;

        /**
         * The superclass receives "label: count" as its title, but paintBorder below draws label
         * and count itself; a null label is drawn as empty text and countText is the decimal row
         * count used in the badge.
         */
        GraphNodeCardBorder(String labelText, int rowCount, boolean selfNode) {
            super(new EmptyBorder(0, 0, 0, 0), labelText + ": " + rowCount);
            this.labelText = labelText != null ? labelText : "";
            this.countText = String.valueOf(rowCount);
            this.selfNode = selfNode;
        }

        /** Fett, in der Größe der Titelschrift (mit Rückfall auf UIManager, Komponente oder SansSerif 12). */
        private Font effectiveFont(Component c) {
            Font f = getTitleFont();
            if (f == null) {
                f = UIManager.getFont("TitledBorder.font");
            }
            if (f == null && c != null) {
                f = c.getFont();
            }
            if (f == null) {
                f = new Font(Font.SANS_SERIF, Font.BOLD, 12);
            }
            // Always returns a bold copy at the same size, even when the fallback font is already
            // bold.
            return f.deriveFont(Font.BOLD, f.getSize2D());
        }

        /**
         * Band height is the font's line height plus padding of 45% of the font size (at least 3),
         * with a floor of 6. For example, a 12 pt font with line height 15 gives 15 + round(5.4) =
         * 20. Without a component, the line height is estimated as 1.25 × size.
         */
        private int headerBandHeight(Component c) {
            Font f = effectiveFont(c);
            FontMetrics fm = c != null ? c.getFontMetrics(f) : null;
            int fh = fm != null ? fm.getHeight() : Math.max(4, Math.round(f.getSize2D() * 1.25f));
            return Math.max(6, fh + Math.max(3, Math.round(f.getSize2D() * 0.45f)));
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // Side and bottom padding is 35% of the font size, at least 2 (12 pt gives 4). The top
            // inset is the header band plus 2, so content starts below the divider line drawn at
            // the band's lower edge.
            int pad = Math.max(2, Math.round(effectiveFont(c).getSize2D() * 0.35f));
            insets.top = headerBandHeight(c) + 2;
            insets.left = pad;
            insets.right = pad;
            insets.bottom = pad;
            return insets;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            if (width <= 4 || height <= 4) {
                return;
            }
            // Works on a copy so that hints, clip, stroke and font never leak into the caller's
            // Graphics; the copy is disposed in finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                boolean dark = ColorUtil.isDarkTheme();
                Font font = effectiveFont(c);
                // Corner radius follows the font size but stays between 4 and 12.
                float arc = Math.max(4f, Math.min(12f, font.getSize2D()));
                // The band is capped at height - 2 so that very short cards are not filled
                // completely by the header.
                int headerH = Math.min(height - 2, headerBandHeight(c));

                Color borderCol = selfNode ? UiKit.accentColor() : UiKit.cardBorderColor();
                Color headerBg = selfNode
                        ? (dark ? new Color(42, 64, 96) : new Color(225, 238, 254))
                        : (dark ? new Color(56, 60, 67) : new Color(243, 246, 251));

                // The half-pixel inset keeps a 1 px stroke inside the component bounds.
                RoundRectangle2D outer = new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, width - 1f, height - 1f, arc, arc);
                java.awt.Shape oldClip = g2.getClip();
                // Clipping to the rounded shape gives the header fill and divider rounded top
                // corners; the old clip is restored before the outline is drawn, so the stroke is
                // not cut.
                g2.clip(outer);
                g2.setColor(headerBg);
                g2.fillRect(x, y, width, headerH);
                g2.setColor(UiKit.dividerColor());
                g2.drawLine(x, y + headerH, x + width, y + headerH);
                g2.setClip(oldClip);

                // The self node gets a thicker outline in the accent colour to mark the centre of
                // the graph.
                g2.setStroke(new BasicStroke(selfNode ? 1.5f : 1f));
                g2.setColor(borderCol);
                g2.draw(outer);

                g2.setFont(font);
                FontMetrics fm = g2.getFontMetrics();
                int padX = Math.max(4, Math.round(font.getSize2D() * 0.6f));

                Font badgeFont = font.deriveFont(Font.BOLD, Math.max(3.5f, font.getSize2D() * 0.88f));
                FontMetrics bfm = g2.getFontMetrics(badgeFont);
                int bPadX = Math.max(3, Math.round(font.getSize2D() * 0.45f));
                int badgeW = bfm.stringWidth(countText) + bPadX * 2;
                // The badge is 4 px shorter than the band (at least 6), is centred vertically in
                // it, and sits right-aligned inside the horizontal padding.
                int badgeH = Math.max(6, headerH - 4);
                int badgeX = x + width - padX - badgeW;
                int badgeY = y + (headerH - badgeH) / 2;

                // The badge is drawn only if its left edge stays more than 12 px right of the
                // title start. For example, with x = 0, width 60, padX 7 and badgeW 20, badgeX =
                // 33 > 19, so it is shown; otherwise the title may use the full width.
                if (badgeX > x + padX + 12) {
                    RoundRectangle2D pill = new RoundRectangle2D.Float(badgeX, badgeY, badgeW, badgeH, badgeH, badgeH);
                    g2.setColor(dark ? new Color(38, 56, 82) : new Color(214, 231, 252));
                    g2.fill(pill);
                    g2.setFont(badgeFont);
                    g2.setColor(dark ? new Color(190, 218, 255) : new Color(22, 74, 150));
                    // Centres the badge text's line box in the pill and converts it to a baseline
                    // by adding the ascent.
                    int bty = badgeY + (badgeH - bfm.getHeight()) / 2 + bfm.getAscent();
                    g2.drawString(countText, badgeX + (badgeW - bfm.stringWidth(countText)) / 2, bty);
                }

                g2.setFont(font);
                // Only the self node uses fixed title colours; other nodes take the look-and-feel
                // label colour, with a theme-dependent grey when that is unset.
                Color titleFg = selfNode
                        ? (dark ? new Color(215, 232, 255) : new Color(18, 62, 128))
                        : UIManager.getColor("Label.foreground");
                if (titleFg == null) {
                    titleFg = dark ? Color.LIGHT_GRAY : Color.DARK_GRAY;
                }
                g2.setColor(titleFg);

                // The title may run to 4 px before the badge, or to the right padding when there
                // is no badge, with a minimum of 8 px.
                int maxTitleW = Math.max(8, (badgeX > x + padX + 12 ? badgeX - 4 : x + width - padX) - (x + padX));
                java.awt.Shape prev = g2.getClip();
                // Long titles are cut off by the clip rather than shortened with an ellipsis.
                g2.clipRect(x + padX, y, maxTitleW, headerH);
                int ty = y + (headerH - fm.getHeight()) / 2 + fm.getAscent();
                g2.drawString(labelText, x + padX, ty);
                g2.setClip(prev);
            } finally {
                g2.dispose();
            }
        }
    }

    /** Render-Kontexte für 125 % und 150 %, um die Breite der Statuszähler großzügig zu bemessen. */
    private static final java.awt.font.FontRenderContext FRC_125 = new java.awt.font.FontRenderContext(
            AffineTransform.getScaleInstance(1.25, 1.25), true, true);
    private static final java.awt.font.FontRenderContext FRC_150 = new java.awt.font.FontRenderContext(
            AffineTransform.getScaleInstance(1.5, 1.5), true, true);

    /**
     * relatives and selectionGroup stay null until setPerson and are reset by clear;
     * totalPersonCount is the sum of the view row counts of all placed nodes.
     */
    private RelativesDetector relativesDetector;
    private Relatives relatives;
    private TableSelectionGroup selectionGroup;
    private int totalPersonCount;

    private JPanel countPanel;
    private ScaleLabel lblCount;
    private ScaleLabel lblSelectionCount;

    /**
     * The scroll panel's border is removed when present, and the zoom slider covers 10 to 400.
     */
    public RelativesGraphPanel(RelativesDetector relativesDetector) {
        super(ScaleMode.SCALE);
        this.relativesDetector = relativesDetector;
        relatives = null;
        selectionGroup = null;
        totalPersonCount = 0;

        if (getScrollPanel() != null)
            getScrollPanel().setBorder(BorderFactory.createEmptyBorder());

        setStatusBar();
        initCountLabels();
        setZoomSlider(10, 400, true);
    }

    /**
     * The selection label starts hidden and is only shown by updateCountLabels; the final update
     * fills the person count with 0.
     */
    private void initCountLabels() {
        countPanel = new JPanel(new UiKit.StatusBarRowLayout(0, 10));
        countPanel.setOpaque(false);
        countPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 8));

        lblCount = createStatusCountLabel();
        lblSelectionCount = createStatusCountLabel();
        lblSelectionCount.setVisible(false);

        countPanel.add(lblCount);
        countPanel.add(lblSelectionCount);
        getWestPanel().add(countPanel);

        updateCountLabels();
    }

    private static ScaleLabel createStatusCountLabel() {
        ScaleLabel label = new ScaleLabel() {

            private static final long serialVersionUID = 1L;

            // Width is the largest of the text measured with the label's metrics and at 125% and
            // 150% render scale, plus insets and 8 px slack, so counter text does not clip when it
            // renders wider. Without a font or text the default size is kept.
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                String text = getText();
                Font f = getFont();
                if (f == null || text == null || text.isEmpty())
                    return d;
                Insets ins = getInsets();
                int fmWidth = getFontMetrics(f).stringWidth(text);
                int frc125Width = (int) Math.ceil(f.getStringBounds(text, FRC_125).getWidth());
                int frc150Width = (int) Math.ceil(f.getStringBounds(text, FRC_150).getWidth());
                int textWidth = Math.max(fmWidth, Math.max(frc125Width, frc150Width));
                int minW = textWidth + ins.left + ins.right + 8;
                return new Dimension(Math.max(d.width, minW), d.height);
            }

            @Override
            public Dimension getMinimumSize() {
                // Returning the preferred size as the minimum stops the status-bar layout from
                // squeezing the counter below its measured width.
                return getPreferredSize();
            }
        };
        label.setHorizontalAlignment(SwingConstants.LEFT);
        FontUtil.setRegularFont(label);
        return label;
    }

    private void updateCountLabels() {
        // Guards calls made before both labels exist.
        if (lblCount == null || lblSelectionCount == null)
            return;
        lblCount.setText(I18n.t("table.count", totalPersonCount));
        int selCount = selectionGroup != null ? selectionGroup.getSelectedRowCount() : 0;
        // A single selected row shows no selection counter; it appears only from two rows upward.
        boolean showSel = selCount >= 2;
        String selText = showSel ? I18n.t("table.selectedCount", selCount) : "";
        lblSelectionCount.setText(selText);
        lblSelectionCount.setVisible(showSel);
        // Revalidation is needed because the labels' preferred width depends on their changing
        // text.
        if (countPanel != null)
            countPanel.revalidate();
        JPanel sb = getStatusBar();
        if (sb != null) {
            sb.revalidate();
            sb.repaint();
        }
    }

    public JLabel getLblCount() {
        return lblCount;
    }

    public JLabel getLblSelectionCount() {
        return lblSelectionCount;
    }

    public TableSelectionGroup getSelectionGroup() {
        return selectionGroup;
    }

    /**
     * The status bar afterwards shows a count of 0 and no selection counter.
     */
    public void clear() {
        main.removeAll();
        relatives = null;
        selectionGroup = null;
        totalPersonCount = 0;
        updateCountLabels();
    }

    public void setPerson(Person person) {
        main.removeAll();
        relatives = relativesDetector.getRelatives(person);
        selectionGroup = new TableSelectionGroup();
        // Each person gets a fresh group, so listeners and panels from the previous person are not
        // kept.
        selectionGroup.setSelectionChangeListener(this::updateCountLabels);

        PersonsTablePanel selfNode = relatives.getSelfNode();
        int total = 0;
        // Walks the inclusive min/max bounds of the grid row by row; empty cells are skipped and
        // leave gaps in the layout.
        for (int row = relatives.getMinRow(); row <= relatives.getMaxRow(); row++) {
            for (int col = relatives.getMinCol(); col <= relatives.getMaxCol(); col++) {
                PersonsTablePanel node = relatives.get(col, row);
                if (node != null) {
                    selectionGroup.addTablePanel(node);
                    int nodeCount = node.getViewRowCount();
                    total += nodeCount;
                    // The row is taken relative to the self row before it is passed to the
                    // detector. The title is the legal degree followed by the neutral "P" relation
                    // label, the same pair the relatives table shows in its degree and category
                    // columns.
                    String label = RelativesDetector.getLegalDegree(col, row - relatives.getSelfIndex()) + "°: " + RelativesDetector.getLabel(col, row - relatives.getSelfIndex(), "P");
                    node.setBorder(new GraphNodeCardBorder(label, nodeCount, node == selfNode));
                    // The cell stride is the node's layout width or height plus a 20 px gap. For
                    // example, col - minCol = 2 with width 300 gives x = 640.
                    int x = (col - relatives.getMinCol()) * (node.getLayoutWidth() + 20);
                    int y = (row - relatives.getMinRow()) * (node.getLayoutMaxHeight() + 20);
                    int width = node.getLayoutWidth();
                    int height = node.getLayoutMaxHeight();
                    node.setBounds2(x, y, width, height);
                    main.add(node);
                }
            }
        }
        totalPersonCount = total;
        updateCountLabels();
        // Resets the zoom to 1.0 for each new person before centring.
        if (getScrollPanel() != null)
            getScrollPanel().scale(1.0);

        // Centring runs after pending events, so the new nodes are added first; relatives is
        // checked again because clear may run in between.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (relatives != null && getScrollPanel() != null) {
                    PersonsTablePanel centerNode = relatives.getSelfNode();
                    if (centerNode != null)
                        getScrollPanel().centerComponent(centerNode);
                }
            }
        });
    }

    public Relatives getRelatives() {
        return relatives;
    }
}
