/*
 * Draws a small live preview of a family tree configuration: a highlighted self node, plus an
 * optional sibling, partner, partner's parents, parents and child, all with fixed sample names.
 * updatePreview replaces previewConfig, refreshes the canvas background from the watermark and
 * repaints. The inner PreviewCanvas reads previewConfig on every paint. A paint clips to a rounded
 * rectangle, fills the background, lets the watermark and frame renderers draw, then draws the
 * diagram and a badge. Last, it restores the clip and strokes the border.
 */
package de.soldetia.code.stammbaum.ui.config;

import de.soldetia.code.stammbaum.model.AncestorOrder;
import de.soldetia.code.stammbaum.model.ConfigTree;
import de.soldetia.code.stammbaum.model.LineType;
import de.soldetia.code.stammbaum.model.PartnerView;
import de.soldetia.code.stammbaum.model.TreeForm;
import de.soldetia.code.stammbaum.model.TreeFrame;
import de.soldetia.code.stammbaum.model.TreeWatermark;
import de.soldetia.code.stammbaum.ui.comp.TreeFrameRenderer;
import de.soldetia.code.stammbaum.ui.comp.TreeWatermarkRenderer;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

public class TreePreviewPanel extends ScalePanel {
    private static final long serialVersionUID = 1L;

    /**
     * Never null once the constructor has run; updatePreview swaps it, and every paint and
     * background sync reads it.
     */
    private ConfigTree previewConfig;
    private final PreviewCanvas canvas;

    public TreePreviewPanel() {
        super(ScaleMode.SCALE);
        setOpaque(false);
        setAlignmentX(LEFT_ALIGNMENT);
        setLayout(new BorderLayout());

        // A default config lets the first paint happen before any updatePreview call.
        previewConfig = new ConfigTree();
        previewConfig.setDefault();

        canvas = new PreviewCanvas();
        canvas.setPreferredSize(new Dimension(480, 178));
        canvas.setMinimumSize(new Dimension(260, 165));
        add(canvas, BorderLayout.CENTER);
        syncCanvasBackground();
    }

    @Override
    public Dimension getMaximumSize() {
        // Lets the panel stretch in width but never grow taller than its preferred height, which
        // follows from the canvas's preferred height of 178.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    public void updatePreview(ConfigTree tree) {
        // A null tree falls back to a fresh ConfigTree filled with defaults, so painting never has
        // to check for null.
        previewConfig = tree != null ? tree.clone() : new ConfigTree();
        if (tree == null) previewConfig.setDefault();
        syncCanvasBackground();
        canvas.repaint();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // The guard covers calls that can come in before the constructor has set canvas and
        // previewConfig; later calls re-apply the theme-dependent background.
        if (canvas != null && previewConfig != null) {
            syncCanvasBackground();
            canvas.repaint();
        }
    }

    private void syncCanvasBackground() {
        // A missing watermark counts as None, and the background depends on the current dark/light
        // theme.
        TreeWatermark wm = previewConfig.getWatermark() != null ? previewConfig.getWatermark() : TreeWatermark.None;
        canvas.setBackground(wm.getCanvasBackground(ColorUtil.isDarkTheme()));
    }

    private final class PreviewCanvas extends JPanel {
        private static final long serialVersionUID = 1L;

        PreviewCanvas() {
            // Not opaque, so the area outside the rounded clip stays transparent instead of being
            // filled as a square.
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            int w = getWidth();
            int h = getHeight();
            // Skips canvases too small to hold the clip shape; the layout code below clamps its
            // sizes separately.
            if (w <= 4 || h <= 4) return;

            boolean dark = ColorUtil.isDarkTheme();
            TreeWatermark wm = previewConfig.getWatermark() != null ? previewConfig.getWatermark() : TreeWatermark.None;
            TreeFrame fr = previewConfig.getFrame() != null ? previewConfig.getFrame() : TreeFrame.None;
            Color canvasBg = wm.getCanvasBackground(dark);

            // Uses a copy so hints, clip and stroke do not leak into the caller's Graphics; the
            // finally block always disposes it.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                // The half-pixel offset puts the 1px border stroke on the pixel grid.
                RoundRectangle2D clipRect = new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 10f, 10f);
                Shape oldClip = g2.getClip();
                g2.clip(clipRect);
                g2.setColor(canvasBg);
                g2.fillRect(0, 0, w, h);

                // Layers go bottom to top: background, watermark, frame, diagram, badge.
                TreeWatermarkRenderer.paint(g2, this, wm, 0.5);
                TreeFrameRenderer.paint(g2, this, fr, 0.34);

                paintDiagram(g2, w, h, dark, fr);
                paintPreviewBadge(g2, dark);

                // The old clip comes back before the border is stroked, so the clip does not cut
                // off the outer half of the stroke.
                g2.setClip(oldClip);
                g2.setColor(SettingsUiKit.cardBorderColor());
                g2.setStroke(new BasicStroke(1f));
                g2.draw(clipRect);
            } finally {
                g2.dispose();
            }
        }

        private void paintPreviewBadge(Graphics2D g2, boolean dark) {
            String badge = I18n.t("config.tree.previewTitle");
            // Without a component font, it falls back to bold sans-serif at size 10.
            Font font = getFont() != null ? getFont().deriveFont(Font.BOLD, 10.5f) : new Font(Font.SANS_SERIF, Font.BOLD, 10);
            g2.setFont(font);
            FontMetrics fm = g2.getFontMetrics();
            // 7px of padding on each side matches the text x offset of bx + 7.
            int bw = fm.stringWidth(badge) + 14;
            int bh = fm.getHeight() + 4;
            int bx = 14;
            int by = 10;
            g2.setColor(dark ? new Color(36, 40, 46, 200) : new Color(255, 255, 255, 215));
            g2.fill(new RoundRectangle2D.Float(bx, by, bw, bh, 8, 8));
            g2.setColor(SettingsUiKit.cardBorderColor());
            g2.draw(new RoundRectangle2D.Float(bx, by, bw, bh, 8, 8));
            g2.setColor(SettingsUiKit.subtleTextColor());
            g2.drawString(badge, bx + 7, by + fm.getAscent() + 2);
        }

        private void paintDiagram(Graphics2D g2, int w, int h, boolean dark, TreeFrame frame) {
            // A frame takes more room at the edges, so the diagram keeps a larger inset inside it.
            int inset = frame != TreeFrame.None ? 20 : 12;
            int availW = Math.max(120, w - (inset * 2));
            int availH = Math.max(90, h - (inset * 2));

            // Width and height are each raised to at least 120 before dividing, and the result is
            // clamped to 0.65–1.8. Example: 200×100 gives 200/120 ≈ 1.67.
            double ratio = (Math.max(120, previewConfig.getNodeWidth()) / (double) Math.max(120, previewConfig.getNodeHeight()));
            ratio = Math.max(0.65, Math.min(1.8, ratio));

            boolean showParents = previewConfig.getMaxParentDepth() != null && previewConfig.getMaxParentDepth() > 0;
            boolean showChild = previewConfig.getMaxChildrenDepth() != null && previewConfig.getMaxChildrenDepth() > 0;
            // There are one to three rows: parents, self, child.
            int rows = 1 + (showParents ? 1 : 0) + (showChild ? 1 : 0);

            int rowGap = Math.max(14, availH / 12);
            // Example with h=178, no frame and three rows: availH=154, rowGap=max(14,12)=14,
            // (154−28)/3=42, so boxH=42. At ratio 1.0, boxW=round(42×1.35)=57.
            int boxH = Math.max(26, Math.min(44, (availH - (rowGap * (rows - 1))) / Math.max(2, rows)));
            int boxW = Math.max(46, Math.min(92, (int) Math.round(boxH * ratio * 1.35)));
            boolean narrow = previewConfig.getTreeForm() == TreeForm.Narrow;
            int colGap = narrow ? Math.max(10, boxW / 6) : Math.max(18, boxW / 3);
            // Makes sure three columns (sibling, self, partner) fit across the width, shrinking
            // boxW to a third of what remains, but never below 40.
            if (boxW * 3 + colGap * 2 > availW) boxW = Math.max(40, (availW - colGap * 2) / 3);

            int totalH = rows * boxH + (rows - 1) * rowGap;
            // Centers the rows vertically; the self row drops by one row when parents are shown.
            int startY = inset + (availH - totalH) / 2;
            int selfRowY = startY + (showParents ? boxH + rowGap : 0);

            int centerX = w / 2;
            int selfX = centerX - boxW / 2;

            Color lineColor = dark ? new Color(175, 184, 198, 210) : new Color(95, 106, 122, 210);
            Color nodeColor = new Color(previewConfig.getNodeBgColorCode());
            Color selfColor = new Color(previewConfig.getSelfNodeBgColorCode());
            Color relColor = new Color(previewConfig.getRelNodeBgColorCode());
            Color siblingColor = new Color(previewConfig.getSiblingNodeBgColorCode());

            boolean nameOfBirthOnly = Boolean.TRUE.equals(previewConfig.getShowNameOfBirthOnly());
            boolean edgeLines = previewConfig.getLineType() != LineType.Direct;

            // The sibling sits to the left with a dashed connector and is drawn only if it stays
            // within 4px of the inset.
            if (Boolean.TRUE.equals(previewConfig.getSiblings())) {
                int sibX = selfX - boxW - colGap;
                if (sibX >= inset - 4) {
                    drawConnector(g2, sibX + boxW, selfRowY + boxH / 2, selfX, selfRowY + boxH / 2, lineColor, false, true);
                    drawNode(g2, sibX, selfRowY, boxW, boxH, siblingColor, "Anna", "Weidenbach", false);
                }
            }

            boolean showPartner = previewConfig.getPartnerView() != null && previewConfig.getPartnerView() != PartnerView.NoPartners;
            int partnerX = selfX + boxW + colGap;
            // The partner sits to the right with a solid connector and is drawn only if it fits
            // within 6px of the right inset.
            if (showPartner && partnerX + boxW <= w - inset + 6) {
                drawConnector(g2, selfX + boxW, selfRowY + boxH / 2, partnerX, selfRowY + boxH / 2, lineColor, false, false);
                drawNode(g2, partnerX, selfRowY, boxW, boxH, relColor, "Klara", "Sommer", false);

                if (previewConfig.getRelParents()) {
                    // Half-size boxes placed above the partner, lined up with its left and right
                    // edges. Their top is clamped so it never rises above the inset.
                    int miniW = Math.max(22, boxW / 2 - 4);
                    int miniH = Math.max(16, boxH / 2 + 2);
                    int py = Math.max(inset, selfRowY - rowGap - miniH);
                    int p1x = partnerX;
                    int p2x = partnerX + boxW - miniW;
                    drawConnector(g2, p1x + miniW / 2, py + miniH, partnerX + boxW / 2, selfRowY, lineColor, edgeLines, false);
                    drawConnector(g2, p2x + miniW / 2, py + miniH, partnerX + boxW / 2, selfRowY, lineColor, edgeLines, false);
                    drawMiniNode(g2, p1x, py, miniW, miniH, nodeColor);
                    drawMiniNode(g2, p2x, py, miniW, miniH, nodeColor);
                }
            }

            if (showParents) {
                int parentY = startY;
                int leftX = centerX - boxW - colGap / 2;
                int rightX = centerX + colGap / 2;
                // Every AncestorOrder value except FatherLeft puts the "Berta" label on the left.
                boolean motherLeft = previewConfig.getAncestorOrder() != AncestorOrder.FatherLeft;
                String leftTitle = motherLeft ? "Berta" : "Heinrich";
                String rightTitle = motherLeft ? "Heinrich" : "Berta";

                // Both parent connectors meet at the top center of the self node.
                drawConnector(g2, leftX + boxW / 2, parentY + boxH, centerX, selfRowY, lineColor, edgeLines, false);
                drawConnector(g2, rightX + boxW / 2, parentY + boxH, centerX, selfRowY, lineColor, edgeLines, false);
                drawNode(g2, leftX, parentY, boxW, boxH, nodeColor, leftTitle, "Weidenbach", false);
                drawNode(g2, rightX, parentY, boxW, boxH, nodeColor, rightTitle, "Weidenbach", false);
            }

            if (showChild) {
                int childY = selfRowY + boxH + rowGap;
                int childX = selfX;
                // With a partner, the child line starts mid-height in the gap between self and
                // partner; otherwise it starts at the bottom center of self.
                int sourceX = showPartner ? selfX + boxW + colGap / 2 : centerX;
                int sourceY = showPartner ? selfRowY + boxH / 2 : selfRowY + boxH;
                drawConnector(g2, sourceX, sourceY, childX + boxW / 2, childY, lineColor, edgeLines, false);
                drawNode(g2, childX, childY, boxW, boxH, nodeColor, "Lukas", "Weidenbach", false);
            }

            // Self is drawn last, so its accent border lies on top of every connector that ends at
            // it.
            String selfSecond = nameOfBirthOnly ? "Becker" : "Weidenbach (Becker)";
            drawNode(g2, selfX, selfRowY, boxW, boxH, selfColor, "Wilhelm", selfSecond, true);
        }

        private void drawConnector(Graphics2D g2, int x1, int y1, int x2, int y2, Color color, boolean edge, boolean dashed) {
            g2.setColor(color);
            if (dashed) {
                g2.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[]{4f, 3f}, 0f));
            } else {
                g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            }
            // Edge mode draws an orthogonal elbow through the vertical midpoint. Aligned endpoints
            // make the elbow degenerate, so they get a straight line.
            if (edge && x1 != x2 && y1 != y2) {
                int midY = (y1 + y2) / 2;
                g2.draw(new Line2D.Float(x1, y1, x1, midY));
                g2.draw(new Line2D.Float(x1, midY, x2, midY));
                g2.draw(new Line2D.Float(x2, midY, x2, y2));
            } else {
                g2.draw(new Line2D.Float(x1, y1, x2, y2));
            }
        }

        private void drawMiniNode(Graphics2D g2, int x, int y, int w, int h, Color bg) {
            RoundRectangle2D r = new RoundRectangle2D.Float(x, y, w, h, 5f, 5f);
            g2.setColor(bg);
            g2.fill(r);
            // Mini nodes use a fixed translucent grey border and no shadow or text.
            g2.setColor(new Color(120, 130, 145, 160));
            g2.setStroke(new BasicStroke(1f));
            g2.draw(r);
        }

        private void drawNode(Graphics2D g2, int x, int y, int w, int h, Color bg, String firstLine, String secondLine, boolean emphasizeSelf) {
            // The shadow is the same shape, offset by (1, 1.5) and nearly transparent, and it is
            // filled before the box so the box covers all of it except the offset edge.
            RoundRectangle2D.Float shadow = new RoundRectangle2D.Float(x + 1f, y + 1.5f, w, h, 7f, 7f);
            g2.setColor(new Color(0, 0, 0, 26));
            g2.fill(shadow);

            RoundRectangle2D.Float r = new RoundRectangle2D.Float(x, y, w, h, 7f, 7f);
            g2.setColor(bg);
            g2.fill(r);
            // Only the self node gets the accent color and the thicker 1.6 stroke.
            g2.setColor(emphasizeSelf ? SettingsUiKit.accentColor() : new Color(130, 138, 150, 180));
            g2.setStroke(new BasicStroke(emphasizeSelf ? 1.6f : 1f));
            g2.draw(r);

            // The text color follows the brightness of the node background, so custom colors stay
            // readable.
            Color fg = ColorUtil.getForegroundForBackground(bg);
            Color muted = ColorUtil.isDarkColor(bg) ? new Color(185, 192, 202) : new Color(95, 102, 114);
            Shape oldClip = g2.getClip();
            // Clipping to the box cuts off long names at the rounded edge instead of letting them
            // spill out.
            g2.clip(r);

            // Miniatur-Avatar
            int pad = 5;
            // The diameter is h/3 clamped to 8–12; for h=42 that gives 14, which is then capped to
            // 12.
            int avatarD = Math.min(12, Math.max(8, h / 3));
            int avatarX = x + pad;
            int avatarY = y + (h - avatarD) / 2;
            g2.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 45));
            g2.fill(new Ellipse2D.Float(avatarX, avatarY, avatarD, avatarD));

            int tx = avatarX + avatarD + 4;
            Font base = getFont() != null ? getFont() : new Font(Font.SANS_SERIF, Font.PLAIN, 10);
            // The title is 25% of the box height, clamped to 8.5–10.5pt; the subtitle is 22%,
            // clamped to 7.8–9.5pt. For h=42 that gives 10.5 and 9.24.
            Font titleFont = base.deriveFont(Font.BOLD, Math.max(8.5f, Math.min(10.5f, h * 0.25f)));
            Font subFont = base.deriveFont(Font.PLAIN, Math.max(7.8f, Math.min(9.5f, h * 0.22f)));
            g2.setFont(titleFont);
            g2.getFontMetrics();
            g2.setColor(fg);
            // The first baseline sits just above the vertical middle, so the two lines together
            // roughly center in the box.
            int line1Y = y + h / 2 - 1;
            g2.drawString(firstLine, tx, line1Y);

            g2.setFont(subFont);
            FontMetrics subFm = g2.getFontMetrics();
            g2.setColor(muted);
            // The second line goes below the first by the subtitle ascent + 1, but never lower
            // than 4px above the box bottom.
            g2.drawString(secondLine, tx, Math.min(y + h - 4, line1Y + subFm.getAscent() + 1));
            g2.setClip(oldClip);
        }
    }
}
