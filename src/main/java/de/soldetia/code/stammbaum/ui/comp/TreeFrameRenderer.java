/*
 * Paints one of five decorative frame styles over whatever the component has already drawn, using
 * a private copy of the Graphics. paint resolves the drawing size, turns the user scale into a
 * single factor s and picks light or dark colours before dispatching to one style routine. Each
 * routine combines inset rectangles with small ornaments. Ornament helpers such as corners,
 * medallions and leaves draw in local units under a temporarily translated, scaled, mirrored or
 * rotated transform, and restore the saved transform before returning so later drawing stays in
 * panel pixels.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.model.TreeFrame;
import de.soldetia.code.stammbaum.util.ColorUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

/**
 * Static helper that draws a decorative frame around a rendered family-tree panel.
 *
 * <p>{@link #paint} picks the drawing routine that matches the requested {@link TreeFrame}
 * style and paints it on top of the panel's content without clearing it. Nothing is drawn
 * for a {@code null} frame or {@link TreeFrame#None}.</p>
 *
 * <p>The scale factor rescales all stroke widths, insets and ornaments. It is clamped to
 * the range 0.4 to 2.5 and further limited by the panel's shorter side, so the frame
 * stays inside the panel. Light or dark colors are chosen from the panel background.</p>
 */
public final class TreeFrameRenderer {

    private TreeFrameRenderer() {
    }

    /**
     * Worked example: a 300x200 panel with userScale 3.0 is clamped to 2.5, while shortSide 200
     * gives safeMax 200/110 ≈ 1.82, so s ≈ 1.82. A zero or negative userScale means 1.0.
     */
    public static void paint(Graphics g, JComponent component, TreeFrame frame, double userScale) {
        if (g == null || component == null || frame == null || frame == TreeFrame.None) {
            return;
        }

        int width = component.getWidth();
        int height = component.getHeight();
        // A component that has no size yet falls back to its preferred size. If that is null or
        // also empty, the check below returns without drawing.
        if (width <= 0 || height <= 0) {
            Dimension d = component.getPreferredSize();
            if (d != null) {
                width = d.width;
                height = d.height;
            }
        }
        if (width <= 0 || height <= 0) {
            return;
        }

        double scale = userScale > 0.0 ? Math.max(0.4, Math.min(2.5, userScale)) : 1.0;
        // Keep frame proportions stable and inside the panel
        double shortSide = Math.min(width, height);
        // The 0.25 floor applies on panels shorter than 27.5 px, so s can end up below the 0.4
        // user minimum. For example, a 20 px high panel gives s = 0.25.
        double safeMax = Math.max(0.25, shortSide / 110.0);
        double s = Math.min(scale, safeMax);
        boolean dark = ColorUtil.isDarkColor(component.getBackground());

        // Drawing on a copy keeps the hints, strokes, paints and transforms set below away from
        // the caller's Graphics. The finally block disposes the copy even if a routine throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // Pure stroke control stops the renderer from nudging fractional coordinates, so
            // strokes thinner than a pixel at small s keep their exact geometry.
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            switch (frame) {
                case Classic:
                    paintClassic(g2, width, height, s, dark);
                    break;
                case Certificate:
                    paintCertificate(g2, width, height, s, dark);
                    break;
                case Vine:
                    paintVine(g2, width, height, s, dark);
                    break;
                case Wood:
                    paintWood(g2, width, height, s, dark);
                    break;
                case Modern:
                    paintModern(g2, width, height, s, dark);
                    break;
                // An enum constant without a case here draws nothing.
                default:
                    break;
            }
        } finally {
            g2.dispose();
        }
    }

    // =========================================================================
    //  Classic: double border, decorative corners
    // =========================================================================

    private static void paintClassic(Graphics2D g2, int w, int h, double s, boolean dark) {
        // The two rules sit 11s and 18s in. The corner squares lie inside the inner rule, flush
        // with it: at s = 1 and w = 300, the right-hand squares span x = 271 to 282.
        double outer = 11.0 * s;
        double inner = 18.0 * s;
        double cornerSize = 11.0 * s;

        Color outerLine = dark ? new Color(172, 180, 192, 205) : new Color(86, 92, 100, 195);
        Color innerLine = dark ? new Color(142, 150, 162, 175) : new Color(108, 114, 122, 165);
        Color cornerFill = dark ? new Color(156, 164, 176, 36) : new Color(108, 114, 122, 26);
        Color cornerStroke = dark ? new Color(172, 180, 192, 185) : new Color(86, 92, 100, 175);
        Color cornerDiamond = dark ? new Color(188, 196, 208, 175) : new Color(86, 92, 100, 160);

        // Two-line frame
        g2.setColor(outerLine);
        g2.setStroke(new BasicStroke((float) (2.0 * s)));
        g2.draw(insetRect(w, h, outer));

        g2.setColor(innerLine);
        g2.setStroke(new BasicStroke((float) (1.0 * s)));
        g2.draw(insetRect(w, h, inner));

        // Corner badges
        double[][] corners = {
                {inner, inner},
                {w - inner - cornerSize, inner},
                {inner, h - inner - cornerSize},
                {w - inner - cornerSize, h - inner - cornerSize}
        };
        for (double[] c : corners) {
            Rectangle2D.Double r = new Rectangle2D.Double(c[0], c[1], cornerSize, cornerSize);
            g2.setColor(cornerFill);
            g2.fill(r);
            g2.setColor(cornerStroke);
            g2.setStroke(new BasicStroke((float) (1.0 * s)));
            g2.draw(r);

            double cx = c[0] + cornerSize / 2.0;
            double cy = c[1] + cornerSize / 2.0;
            // Each diamond is centred in its square, with a radius of 2.2s against a square side
            // of 11s.
            fillDiamond(g2, cx, cy, 2.2 * s, cornerDiamond);
        }
    }

    // =========================================================================
    //  Certificate: triple border with scrolls and jewels
    // =========================================================================

    private static void paintCertificate(Graphics2D g2, int w, int h, double s, boolean dark) {
        // Three nested borders sit at 10s, 14s and 18s. Jewels ride on the middle, dashed border,
        // and scroll medallions start at the innermost corner points.
        double oInset = 10.0 * s;
        double iInset = 14.0 * s;
        double cInset = 18.0 * s;

        Color gold = dark ? new Color(208, 174, 108, 210) : new Color(148, 118, 72, 200);
        Color goldSoft = dark ? new Color(224, 192, 128, 160) : new Color(178, 148, 94, 145);
        Color inkDark = dark ? new Color(196, 162, 98, 175) : new Color(148, 118, 72, 160);
        Color jewel = dark ? new Color(216, 182, 114, 195) : new Color(148, 118, 72, 185);
        Color scroll = dark ? new Color(208, 174, 108, 185) : new Color(148, 118, 72, 175);

        // Outer + inner borders (certificate look)
        g2.setColor(gold);
        g2.setStroke(new BasicStroke((float) (1.8 * s)));
        g2.draw(insetRect(w, h, oInset));

        g2.setColor(goldSoft);
        // The dash pattern is 2s on and 3.8s off. Round caps add half the stroke width at each
        // dash end, so the drawn dashes look longer and the gaps shorter than these numbers.
        Stroke dashed = new BasicStroke((float) (1.2 * s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                0f, new float[]{(float) (2.0 * s), (float) (3.8 * s)}, 0f);
        g2.setStroke(dashed);
        g2.draw(insetRect(w, h, iInset));

        g2.setColor(inkDark);
        g2.setStroke(new BasicStroke((float) (0.9 * s)));
        g2.draw(insetRect(w, h, cInset));

        // Middle jewels
        if (w >= 200 * s) {
            // Edge jewels are drawn only when that side is at least 200s long. At s = 1.5 the
            // panel must be 300 px wide for the top and bottom jewels.
            fillDiamond(g2, w / 2.0, iInset, 3.6 * s, jewel);
            fillDiamond(g2, w / 2.0, h - iInset, 3.6 * s, jewel);
        }
        if (h >= 200 * s) {
            fillDiamond(g2, iInset, h / 2.0, 3.6 * s, jewel);
            fillDiamond(g2, w - iInset, h / 2.0, 3.6 * s, jewel);
        }

        // Corner scroll medallions
        drawCertificateCorner(g2, cInset, cInset, 1, 1, s, scroll, jewel);
        // The sign pair mirrors the same ornament into each corner so its curls always point into
        // the panel.
        drawCertificateCorner(g2, w - cInset, cInset, -1, 1, s, scroll, jewel);
        drawCertificateCorner(g2, cInset, h - cInset, 1, -1, s, scroll, jewel);
        drawCertificateCorner(g2, w - cInset, h - cInset, -1, -1, s, scroll, jewel);
    }

    /**
     * The ornament is defined for the top-left corner in local units spanning roughly 0 to 47.
     * Scaling by dx*s and dy*s both sizes it and flips it about the given point when a sign is -1.
     * The vertical scroll is the horizontal one with x and y swapped, a reflection across the
     * corner's diagonal.
     */
    private static void drawCertificateCorner(Graphics2D g2, double cx, double cy, int dx, int dy, double s,
            Color scroll, Color jewel) {
        AffineTransform old = g2.getTransform();
        g2.translate(cx, cy);
        g2.scale(dx * s, dy * s);

        g2.setColor(scroll);
        // This width is in local units, so the transform scales it by s as well.
        g2.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        Path2D.Double sh = new Path2D.Double();
        sh.moveTo(0, 10);
        sh.curveTo(12, 10, 22, 3, 35, 3);
        sh.curveTo(45, 3, 47, 11, 40, 12);
        sh.curveTo(35, 13, 34, 8, 38, 7);
        g2.draw(sh);

        Path2D.Double sv = new Path2D.Double();
        sv.moveTo(10, 0);
        sv.curveTo(10, 12, 3, 22, 3, 35);
        sv.curveTo(3, 45, 11, 47, 12, 40);
        sv.curveTo(13, 35, 8, 34, 7, 38);
        g2.draw(sv);

        fillDiamond(g2, 5.5, 5.5, 3.2, jewel);
        // Restoring the saved transform is required because the caller keeps drawing in panel
        // coordinates after this call.
        g2.setTransform(old);
    }

    // =========================================================================
    //  Vine: double border with leafy corner sprays and side medallions
    // =========================================================================

    private static void paintVine(Graphics2D g2, int w, int h, double s, boolean dark) {
        // The outer and inner rules are 5s apart. Corner sprays start at the inner rule, and
        // medallions sit at 14.5s, between the two rules.
        double oInset = 12.0 * s;
        double iInset = 17.0 * s;

        Color vine = dark ? new Color(138, 172, 130, 185) : new Color(98, 124, 92, 175);
        Color vineSoft = dark ? new Color(156, 188, 146, 145) : new Color(118, 144, 110, 130);

        g2.setColor(vine);
        g2.setStroke(new BasicStroke((float) (1.4 * s)));
        g2.draw(insetRect(w, h, oInset));

        g2.setColor(vineSoft);
        g2.setStroke(new BasicStroke((float) (0.8 * s)));
        g2.draw(insetRect(w, h, iInset));

        // Corner sprays
        drawVineCorner(g2, iInset, iInset, 1, 1, s, dark);
        // As with the certificate corners, negative signs mirror the spray so it grows inward from
        // each corner.
        drawVineCorner(g2, w - iInset, iInset, -1, 1, s, dark);
        drawVineCorner(g2, iInset, h - iInset, 1, -1, s, dark);
        drawVineCorner(g2, w - iInset, h - iInset, -1, -1, s, dark);

        // Optional side medallions
        if (w >= 220 * s) {
            // Medallions are drawn only on sides of at least 220s. The angles 0, 180, -90 and 90
            // turn the horizontal leaf pair so it lies along each edge.
            drawVineMedallion(g2, w / 2.0, 14.5 * s, 0, s, dark);
            drawVineMedallion(g2, w / 2.0, h - 14.5 * s, 180, s, dark);
        }
        if (h >= 220 * s) {
            drawVineMedallion(g2, 14.5 * s, h / 2.0, -90, s, dark);
            drawVineMedallion(g2, w - 14.5 * s, h / 2.0, 90, s, dark);
        }
    }

    /**
     * Two vine stems run about 54 local units along each edge from near the corner, with three
     * leaves on each. The vertical leaves repeat the horizontal ones reflected across the
     * diagonal: angles 18, -14 and 8 become 90-18 = 72, 90+14 = 104 and 90-8 = 82.
     */
    private static void drawVineCorner(Graphics2D g2, double cx, double cy, int dx, int dy, double s,
            boolean dark) {
        AffineTransform old = g2.getTransform();
        g2.translate(cx, cy);
        g2.scale(dx * s, dy * s);

        Color vine = dark ? new Color(138, 172, 130, 180) : new Color(98, 124, 92, 170);
        Color leaf = dark ? new Color(132, 166, 122, 130) : new Color(118, 146, 108, 125);
        Color vein = dark ? new Color(176, 204, 166, 155) : new Color(86, 112, 80, 145);

        g2.setColor(vine);
        g2.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        Path2D.Double vH = new Path2D.Double();
        vH.moveTo(4, 5);
        vH.curveTo(16, 11, 34, 2, 54, 7);
        g2.draw(vH);

        Path2D.Double vV = new Path2D.Double();
        vV.moveTo(5, 4);
        vV.curveTo(11, 16, 2, 34, 7, 54);
        g2.draw(vV);

        drawLeaf(g2, 14, 7, 18, 14, 4.2, leaf, vein);
        drawLeaf(g2, 30, 5, -14, 13, 3.8, leaf, vein);
        drawLeaf(g2, 46, 6, 8, 12, 3.6, leaf, vein);

        drawLeaf(g2, 7, 14, 72, 14, 4.2, leaf, vein);
        drawLeaf(g2, 5, 30, 104, 13, 3.8, leaf, vein);
        drawLeaf(g2, 6, 46, 82, 12, 3.6, leaf, vein);

        g2.setColor(dark ? new Color(148, 182, 138, 185) : new Color(108, 134, 98, 175));
        // Three small berries cluster at the corner where the two stems begin.
        g2.fill(new Ellipse2D.Double(2.5, 2.5, 4, 4));
        g2.fill(new Ellipse2D.Double(8, 2, 3, 3));
        g2.fill(new Ellipse2D.Double(2, 8, 3, 3));

        g2.setTransform(old);
    }

    /**
     * The rotation comes before the uniform scale, so the leaf pair is turned in panel space and
     * then sized. The leaves at 172° and 8° point almost opposite ways, forming a shallow V around
     * the centre dot.
     */
    private static void drawVineMedallion(Graphics2D g2, double cx, double cy, double angleDeg, double s, boolean dark) {
        AffineTransform old = g2.getTransform();
        g2.translate(cx, cy);
        g2.rotate(Math.toRadians(angleDeg));
        g2.scale(s, s);

        Color leaf = dark ? new Color(132, 166, 122, 135) : new Color(118, 146, 108, 130);
        Color vein = dark ? new Color(176, 204, 166, 160) : new Color(86, 112, 80, 150);

        drawLeaf(g2, -2, 0, 172, 16, 4.4, leaf, vein);
        drawLeaf(g2, 2, 0, 8, 16, 4.4, leaf, vein);

        g2.setColor(dark ? new Color(148, 182, 138, 185) : new Color(98, 124, 92, 175));
        g2.fill(new Ellipse2D.Double(-2.5, -2.5, 5, 5));
        g2.setTransform(old);
    }

    /**
     * The leaf lies along the local x axis from 0 to length. Its upper edge bulges to -widthPx and
     * its lower edge to +widthPx. The control points at 0.28 and 0.72 of the length, with the far
     * pair pulled in to 0.65 of the width, make it broad near the base and taper toward the tip.
     */
    private static void drawLeaf(Graphics2D g2, double x, double y, double angleDeg, double length,
            double widthPx, Color fill, Color vein) {
        AffineTransform old = g2.getTransform();
        g2.translate(x, y);
        g2.rotate(Math.toRadians(angleDeg));

        Path2D.Double leaf = new Path2D.Double();
        leaf.moveTo(0, 0);
        leaf.curveTo(length * 0.28, -widthPx, length * 0.72, -widthPx * 0.65, length, 0);
        leaf.curveTo(length * 0.72, widthPx * 0.65, length * 0.28, widthPx, 0, 0);
        leaf.closePath();

        g2.setColor(fill);
        g2.fill(leaf);

        g2.setColor(vein);
        // The vein width of 0.75 is not multiplied by s here. It scales only through whatever
        // transform the caller has already applied.
        g2.setStroke(new BasicStroke(0.75f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(new Line2D.Double(length * 0.1, 0, length * 0.84, 0));

        g2.setTransform(old);
    }

    // =========================================================================
    //  Wood: beveled rails with mitered corners and a gold fillet
    // =========================================================================

    private static void paintWood(Graphics2D g2, int w, int h, double s, boolean dark) {
        // The rails fill the band from 6s to 26s in from the edge. Each rail is a trapezoid whose
        // slanted ends run along the corner diagonals, so neighbouring rails meet in mitred
        // joints.
        double oOuter = 6.0 * s;
        double oInner = 26.0 * s;
        double fw = w;
        double fh = h;

        Color woodA = dark ? new Color(132, 98, 66) : new Color(174, 138, 98);
        Color woodB = dark ? new Color(62, 42, 26) : new Color(98, 68, 42);
        Color woodC = dark ? new Color(152, 116, 80) : new Color(188, 152, 112);

        // Outer shadow rim around the whole component
        g2.setColor(dark ? new Color(18, 12, 8, 140) : new Color(56, 38, 22, 65));
        g2.setStroke(new BasicStroke((float) (1.6 * s)));
        // The shadow rim sits 0.8s outside the seam drawn later at oOuter.
        g2.draw(insetRect(w, h, oOuter - 0.8 * s));

        // Four rails with gradient shading
        Path2D.Double top = trapezoid(
                oOuter, oOuter, fw - oOuter, oOuter,
                fw - oInner, oInner, oInner, oInner);
        // The top and left rails shade from the lighter woodC at the outer edge to the dark woodB
        // inward. The bottom and right rails shade from woodB at the inner edge to woodA at the
        // outer edge. Beyond its two points, a GradientPaint holds the end colours.
        g2.setPaint(new GradientPaint(0, (float) oOuter, woodC, 0, (float) oInner, woodB));
        g2.fill(top);

        Path2D.Double bottom = trapezoid(
                oInner, fh - oInner, fw - oInner, fh - oInner,
                fw - oOuter, fh - oOuter, oOuter, fh - oOuter);
        g2.setPaint(new GradientPaint(0, (float) (fh - oInner), woodB, 0, (float) (fh - oOuter), woodA));
        g2.fill(bottom);

        Path2D.Double left = trapezoid(
                oOuter, oOuter, oInner, oInner,
                oInner, fh - oInner, oOuter, fh - oOuter);
        g2.setPaint(new GradientPaint((float) oOuter, 0, woodC, (float) oInner, 0, woodB));
        g2.fill(left);

        Path2D.Double right = trapezoid(
                fw - oInner, oInner, fw - oOuter, oOuter,
                fw - oOuter, fh - oOuter, fw - oInner, fh - oInner);
        g2.setPaint(new GradientPaint((float) (fw - oInner), 0, woodB, (float) (fw - oOuter), 0, woodA));
        g2.fill(right);

        // Fine grain line
        g2.setColor(dark ? new Color(44, 28, 16, 140) : new Color(82, 54, 30, 105));
        g2.setStroke(new BasicStroke((float) (0.9 * s)));
        // The grain line at 13s falls inside the rail band, roughly midway between 6s and 26s.
        g2.draw(insetRect(w, h, 13.0 * s));

        // Crisp outer seam
        g2.setColor(dark ? new Color(38, 24, 14, 195) : new Color(74, 48, 26, 175));
        g2.setStroke(new BasicStroke((float) (1.0 * s)));
        g2.draw(insetRect(w, h, oOuter));

        // Corner miter joints
        g2.draw(new Line2D.Double(oOuter, oOuter, oInner, oInner));
        // These lines trace the slanted edges shared by adjacent trapezoids, marking the miter
        // seams.
        g2.draw(new Line2D.Double(fw - oOuter, oOuter, fw - oInner, oInner));
        g2.draw(new Line2D.Double(oOuter, fh - oOuter, oInner, fh - oInner));
        g2.draw(new Line2D.Double(fw - oOuter, fh - oOuter, fw - oInner, fh - oInner));

        // Inner gold fillet with thin edge lines
        double iFil = oInner + 1.75 * s;
        // A stroke of width 3.5s centred 1.75s past oInner fills the band from oInner to oInner +
        // 3.5s. At s = 1 the gold covers 26 to 29.5, and the thin edge lines below sit at 26 and
        // 29.6.
        g2.setColor(dark ? new Color(204, 172, 108, 225) : new Color(192, 162, 102, 225));
        g2.setStroke(new BasicStroke((float) (3.5 * s)));
        g2.draw(insetRect(w, h, iFil));
        g2.setColor(dark ? new Color(148, 118, 68, 195) : new Color(138, 110, 62, 185));
        g2.setStroke(new BasicStroke((float) (0.8 * s)));
        g2.draw(insetRect(w, h, oInner));
        g2.draw(insetRect(w, h, oInner + 3.6 * s));
    }

    /**
     * The four points are joined in the given order and closed, so callers must pass them around
     * the outline rather than crosswise.
     */
    private static Path2D.Double trapezoid(double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        p.lineTo(x3, y3);
        p.lineTo(x4, y4);
        p.closePath();
        return p;
    }

    // =========================================================================
    //  Modern: rounded outlines with a soft glow
    // =========================================================================

    private static void paintModern(Graphics2D g2, int w, int h, double s, boolean dark) {
        // The three glow rings at 10s, 11.5s and 13s lie outside the main outline at 14s. Moving
        // toward the outline, their strokes narrow and their alpha rises from 16 to 38, so the
        // glow fades outward.
        double outerInset = 14.0 * s;
        double innerInset = 20.0 * s;

        // Glow layers around outer edge
        double[] shadowInsets = {10.0 * s, 11.5 * s, 13.0 * s};
        float[] shadowStrokes = {(float) (3.2 * s), (float) (2.2 * s), (float) (1.4 * s)};
        int[] shadowAlpha = {16, 26, 38};

        for (int i = 0; i < shadowInsets.length; i++) {
            g2.setColor(dark
                    ? new Color(148, 164, 186, shadowAlpha[i])
                    : new Color(120, 128, 140, shadowAlpha[i]));
            g2.setStroke(new BasicStroke(shadowStrokes[i]));
            g2.draw(insetRoundRect(w, h, shadowInsets[i], 18.0 * s));
        }

        // Main outline + thin inner divider
        g2.setColor(dark ? new Color(174, 184, 198, 195) : new Color(138, 146, 158, 185));
        g2.setStroke(new BasicStroke((float) (1.5 * s)));
        g2.draw(insetRoundRect(w, h, outerInset, 16.0 * s));

        g2.setColor(dark ? new Color(128, 138, 152, 140) : new Color(176, 184, 194, 130));
        g2.setStroke(new BasicStroke((float) (0.8 * s)));
        g2.draw(insetRoundRect(w, h, innerInset, 10.0 * s));
    }

    // =========================================================================
    //  Shape helper primitives
    // =========================================================================

    private static Rectangle2D.Double insetRect(int w, int h, double inset) {
        // Width and height are kept at least 1 when the inset reaches half a side. For example, w
        // = 30 with inset 18 gives rw = max(1, -6) = 1, and the rectangle stays at x = 18.
        double rw = Math.max(1.0, w - 2.0 * inset);
        double rh = Math.max(1.0, h - 2.0 * inset);
        return new Rectangle2D.Double(inset, inset, rw, rh);
    }

    private static RoundRectangle2D.Double insetRoundRect(int w, int h, double inset, double arc) {
        double rw = Math.max(1.0, w - 2.0 * inset);
        double rh = Math.max(1.0, h - 2.0 * inset);
        // The arc is capped at the shorter side so rounded corners cannot exceed the rectangle.
        // For example, rw = 8 with arc 16 uses 8.
        double clampedArc = Math.min(arc, Math.min(rw, rh));
        return new RoundRectangle2D.Double(inset, inset, rw, rh, clampedArc, clampedArc);
    }

    /**
     * The vertices lie r away from the centre along both axes, so the diamond is 2r wide and tall.
     * The colour stays set on g2 afterwards, and each caller sets its own colour before drawing
     * again.
     */
    private static void fillDiamond(Graphics2D g2, double cx, double cy, double r, Color color) {
        Path2D.Double d = new Path2D.Double();
        d.moveTo(cx, cy - r);
        d.lineTo(cx + r, cy);
        d.lineTo(cx, cy + r);
        d.lineTo(cx - r, cy);
        d.closePath();
        g2.setColor(color);
        g2.fill(d);
    }
}
