/*
 * Paints one of several selectable background watermarks behind a diagram panel. paint checks its
 * input, resolves the panel size, clamps the zoom factor, picks a dark or light palette from the
 * panel background, and hands off to one painter per watermark. The family-tree and compass
 * painters draw vector art centred on the panel and sized from its smaller side. The parchment,
 * leaves and heraldic painters fill the clip with a TexturePaint whose repeat size follows the
 * zoom. Their tiles are built lazily, once per palette, and cached in static volatile fields
 * guarded by double-checked locking on the class object, so every panel reuses them.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.model.TreeWatermark;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.JComponent;

/**
 * Zeichnet wahlfrei ein Wasserzeichen hinter Stammbaum-Diagrammen (mit dem
 * Zoomfaktor skaliert). Stil richtet sich nach Helligkeit des
 * Diagramm-Hintergrunds (hell vs. dunkel).
 */
public final class TreeWatermarkRenderer {

    /**
     * Pixel edge of the square parchment grain tile. The texture stretches these 256 pixels over
     * GRAIN_LOGICAL_SIZE times the zoom, so at zoom 1.0 the grain appears at 192/256 = 0.75 of its
     * pixel size.
     */
    private static final int GRAIN_TILE_SIZE = 256;
    /** Logische Größe der Pergament-Kachel. */
    private static final int GRAIN_LOGICAL_SIZE = 192;

    /** Hochauflösende Kachel des Rank-and-Vine-Musters (2×). */
    private static final int LEAVES_TILE_LOGICAL = 280;
    /**
     * The tile is rendered on a canvas twice the logical size through a 2x scale on its graphics.
     * TexturePaint then maps the 560 pixels back onto 280 × zoom, which keeps the pattern sharp
     * when zoomed in.
     */
    private static final int LEAVES_TILE_PIXEL = LEAVES_TILE_LOGICAL * 2;

    /**
     * Logical edge of the heraldic repeat unit; HERALDIC_TILE_PIXEL doubles it in the same way as
     * the leaves tile.
     */
    private static final int HERALDIC_TILE_LOGICAL = 220;
    private static final int HERALDIC_TILE_PIXEL = HERALDIC_TILE_LOGICAL * 2;

    /**
     * Lazily built tile caches, one per pattern and palette. They are volatile so the
     * unsynchronized first read in each getter sees a fully drawn image published by another
     * thread. Each is assigned only while it is still null.
     */
    private static volatile BufferedImage parchmentGrainTile;
    private static volatile BufferedImage parchmentGrainTileDark;
    private static volatile BufferedImage leavesTile;
    private static volatile BufferedImage leavesTileDark;
    private static volatile BufferedImage heraldicTile;
    private static volatile BufferedImage heraldicTileDark;

    /**
     * Static utility; not instantiable.
     */
    private TreeWatermarkRenderer() {
    }

    /**
     * Malt das gewählte Wasserzeichen in das Diagramm-Grafikkontext.
     *
     * @param g           Grafikkontext des Panels
     * @param panel       Diagramm-Panel (für Hintergrund und Größe)
     * @param watermark   gewähltes Wasserzeichen
     * @param scaleFactor aktueller Zoomfaktor (1,0 = 100 %)
     */
    public static void paint(Graphics g, JComponent panel, TreeWatermark watermark, double scaleFactor) {
        // Null arguments and None paint nothing, and no Graphics copy is created on these paths.
        if (g == null || panel == null || watermark == null || watermark == TreeWatermark.None) {
            return;
        }
        int w = panel.getWidth();
        int h = panel.getHeight();
        // A panel that has not been laid out yet reports 0×0, so its preferred size is used
        // instead. If that is null or also empty, painting is skipped.
        if (w <= 0 || h <= 0) {
            Dimension pref = panel.getPreferredSize();
            if (pref != null) {
                w = pref.width;
                h = pref.height;
            }
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        // Tiled patterns and compass grid lines cover only the clip, so partial repaints stay
        // cheap. A Graphics without a clip falls back to the whole panel.
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(0, 0, w, h);
        }

        // Zoom is clamped to 0.4..2.5, and zero or negative factors count as 1.0. For example, 3.0
        // becomes 2.5 and 0.2 becomes 0.4. FamilyTree ignores this value and sizes itself from the
        // panel alone.
        double scale = scaleFactor > 0 ? Math.max(0.4, Math.min(2.5, scaleFactor)) : 1.0;
        // Every painter receives this flag and picks its whole colour set from it.
        boolean dark = ColorUtil.isDarkColor(panel.getBackground());

        // The painters translate, scale and change paint, stroke and hints, so they work on a copy
        // and leave the caller's context untouched. The finally block disposes the copy even if a
        // painter throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            // Any watermark constant without a case here paints nothing.
            switch (watermark) {
                case FamilyTree:
                    paintFamilyTree(g2, w, h, dark);
                    break;
                case Parchment:
                    paintParchment(g2, clip, w, h, scale, dark);
                    break;
                case Leaves:
                    paintLeaves(g2, clip, scale, dark);
                    break;
                case Compass:
                    paintCompass(g2, clip, w, h, scale, dark);
                    break;
                case Heraldic:
                    paintHeraldic(g2, clip, scale, dark);
                    break;
                default:
                    break;
            }
        } finally {
            g2.dispose();
        }
    }

    // ------------------------------------------------------------------
    // Baum in Kreisform (vektoriell, mittig, moderner Linienstil)
    // ------------------------------------------------------------------

    private static void paintFamilyTree(Graphics2D g2, int w, int h, boolean dark) {
        // The tree fills 82% of the smaller panel side, and scaling by size/400 maps the 400-unit
        // logical square onto it. For example, a 1000×600 panel gives size 492 and a factor of
        // 1.23. The tree is centred and does not depend on zoom or clip.
        double size = Math.min(w, h) * 0.82;
        double cx = w / 2.0;
        double cy = h / 2.0;
        g2.translate(cx, cy);
        // Logischer Zeichenbereich: Radius 200, Krone bis y = -200, Wurzel bis y = 160
        g2.scale(size / 400.0, size / 400.0);

        // Sanftes Leuchten hinter der Krone
        RadialGradientPaint halo = new RadialGradientPaint(
                0f, -15f, 185f,
                new float[]{0f, 0.7f, 1f},
                dark ? new Color[]{
                        new Color(78, 98, 76, 42),
                        new Color(64, 80, 64, 22),
                        new Color(64, 80, 64, 0)
                } : new Color[]{
                        new Color(214, 226, 206, 62),
                        new Color(224, 234, 218, 34),
                        new Color(214, 226, 206, 0)
                });
        // The halo ellipse is centred on the gradient centre (0, -15) with the same radius 185, so
        // the glow favours the crown. Alpha 0 at the last stop makes its rim fade out.
        g2.setPaint(halo);
        g2.fill(new Ellipse2D.Double(-185, -200, 370, 370));

        // Zarter Kreisrahmen
        g2.setColor(dark ? new Color(142, 162, 138, 42) : new Color(150, 165, 144, 52));
        // Two concentric rings of radius 182 and 174 are drawn, the inner one thinner and fainter.
        g2.setStroke(new BasicStroke(1.8f));
        g2.draw(new Ellipse2D.Double(-182, -182, 364, 364));
        g2.setColor(dark ? new Color(142, 162, 138, 30) : new Color(150, 165, 144, 40));
        g2.setStroke(new BasicStroke(0.9f));
        g2.draw(new Ellipse2D.Double(-174, -174, 348, 348));

        // Stamm
        Path2D.Double trunk = new Path2D.Double();
        // Closed trunk outline, symmetric about x = 0. It narrows to 14 units at y = -28, where
        // the crown branches start, and flares into root tips at x = ±92, y = 144, with a
        // scalloped lower edge between them.
        trunk.moveTo(-92, 144);
        trunk.curveTo(-44, 134, -18, 96, -12, 22);
        trunk.curveTo(-10, -2, -10, -14, -7, -28);
        trunk.lineTo(7, -28);
        trunk.curveTo(10, -14, 10, -2, 12, 22);
        trunk.curveTo(18, 96, 44, 134, 92, 144);
        trunk.curveTo(58, 138, 38, 128, 22, 122);
        trunk.curveTo(10, 134, -10, 134, -22, 122);
        trunk.curveTo(-38, 128, -58, 138, -92, 144);
        trunk.closePath();
        g2.setColor(dark ? new Color(156, 134, 108, 44) : new Color(136, 118, 96, 56));
        g2.fill(trunk);

        // Root strands are stroked over the trunk fill in a slightly lower alpha, each pair
        // mirrored in x.
        Color barkColor = dark ? new Color(156, 134, 108, 40) : new Color(136, 118, 96, 50);
        g2.setColor(barkColor);
        drawBranch(g2, -40, 134, -56, 148, -76, 152, -98, 158, 2.2f);
        drawBranch(g2, 40, 134, 56, 148, 76, 152, 98, 158, 2.2f);
        drawBranch(g2, -14, 122, -24, 140, -34, 152, -48, 160, 1.8f);
        drawBranch(g2, 14, 122, 24, 140, 34, 152, 48, 160, 1.8f);

        // Kronengerüst
        drawBranch(g2, 0, -22, -3, -64, -4, -106, 0, -148, 5.2f);
        drawBranch(g2, -5, -16, -42, -22, -88, -32, -124, -46, 5.8f);
        drawBranch(g2, 5, -16, 42, -22, 88, -32, 124, -46, 5.8f);
        drawBranch(g2, -4, -26, -34, -56, -68, -80, -102, -110, 4.8f);
        drawBranch(g2, 4, -26, 34, -56, 68, -80, 102, -110, 4.8f);
        drawBranch(g2, -62, -28, -86, -48, -102, -60, -116, -78, 2.8f);
        drawBranch(g2, 62, -28, 86, -48, 102, -60, 116, -78, 2.8f);
        drawBranch(g2, -48, -62, -60, -90, -68, -112, -72, -132, 2.6f);
        drawBranch(g2, 48, -62, 60, -90, 68, -112, 72, -132, 2.6f);
        drawBranch(g2, -2, -74, -22, -98, -36, -120, -44, -142, 2.8f);
        drawBranch(g2, 2, -74, 22, -98, 36, -120, 44, -142, 2.8f);
        drawBranch(g2, -52, -26, -72, -16, -92, -10, -114, -14, 2.2f);
        drawBranch(g2, 52, -26, 72, -16, 92, -10, 114, -14, 2.2f);

        // Laubspitzen
        Color leafDark = dark ? new Color(118, 150, 110, 44) : new Color(124, 152, 114, 52);
        Color leafLight = dark ? new Color(146, 174, 136, 38) : new Color(154, 178, 140, 44);
        Color veinColor = dark ? new Color(168, 192, 156, 38) : new Color(110, 136, 100, 44);

        // Each row holds x, y, angle in degrees, length, width and a palette flag; a flag below
        // 0.5 selects leafDark, otherwise leafLight. Mirrored pairs use angles that sum to 180
        // modulo 360. For example, -115 and -65 sum to -180, which equals 180 modulo 360, and 165
        // and 15 sum to 180, so each twin points its tip the opposite way in x.
        double[][] leaves = {
                {0, -152, -90, 26, 11, 0},
                {-18, -142, -115, 22, 9, 1}, {18, -142, -65, 22, 9, 1},
                {-46, -144, -120, 25, 10, 0}, {46, -144, -60, 25, 10, 0},
                {-30, -122, -145, 21, 9, 1}, {30, -122, -35, 21, 9, 1},
                {-72, -134, -128, 24, 10, 0}, {72, -134, -52, 24, 10, 0},
                {-58, -106, -155, 20, 8.5, 1}, {58, -106, -25, 20, 8.5, 1},
                {-104, -112, -142, 26, 11, 0}, {104, -112, -38, 26, 11, 0},
                {-88, -94, -118, 21, 9, 1}, {88, -94, -62, 21, 9, 1},
                {-118, -80, -152, 24, 10, 0}, {118, -80, -28, 24, 10, 0},
                {-98, -68, -122, 20, 8.5, 1}, {98, -68, -58, 20, 8.5, 1},
                {-128, -48, -168, 26, 11, 0}, {128, -48, -12, 26, 11, 0},
                {-110, -40, 165, 21, 9, 1}, {110, -40, 15, 21, 9, 1},
                {-118, -14, 175, 23, 9.5, 0}, {118, -14, 5, 23, 9.5, 0},
                {-92, -16, 148, 19, 8, 1}, {92, -16, 32, 19, 8, 1},
                {-36, -68, -140, 20, 8.5, 1}, {36, -68, -40, 20, 8.5, 1},
                {-18, -96, -118, 19, 8, 0}, {18, -96, -62, 19, 8, 0},
                {-52, -40, -162, 19, 8, 1}, {52, -40, -18, 19, 8, 1},
                {-12, -124, -102, 20, 8.5, 1}, {12, -124, -78, 20, 8.5, 1},
        };
        for (double[] leaf : leaves) {
            Color fill = leaf[5] < 0.5 ? leafDark : leafLight;
            drawLeaf(g2, leaf[0], leaf[1], leaf[2], leaf[3], leaf[4], fill, veinColor);
        }
    }

    /**
     * Strokes a single cubic Bézier with round caps and joins in the current colour. The stroke it
     * sets stays on the context for later draws.
     */
    private static void drawBranch(Graphics2D g2, double x1, double y1, double cx1, double cy1,
                                   double cx2, double cy2, double x2, double y2, float thickness) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(x1, y1);
        path.curveTo(cx1, cy1, cx2, cy2, x2, y2);
        g2.setStroke(new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(path);
    }

    /**
     * Draws a leaf whose base sits at (x, y) and whose tip points along angleDeg. The transform is
     * restored afterwards so callers keep their own coordinates, but colour and stroke stay
     * changed. The midrib runs from 10% to 84% of the length, stopping short of both base and tip.
     */
    private static void drawLeaf(Graphics2D g2, double x, double y, double angleDeg,
                                 double length, double leafWidth, Color fill, Color vein) {
        AffineTransform saved = g2.getTransform();
        g2.translate(x, y);
        g2.rotate(Math.toRadians(angleDeg));
        Path2D.Double leafPath = createLeafPath(length, leafWidth);
        g2.setColor(fill);
        g2.fill(leafPath);
        g2.setColor(vein);
        g2.setStroke(new BasicStroke(0.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(new Line2D.Double(length * 0.1, 0, length * 0.84, 0));
        g2.setTransform(saved);
    }

    /**
     * Builds a leaf outline along the positive x axis from its base at (0,0) to its tip at
     * (length,0). The upper curve's control points reach -width near the base and -0.65·width near
     * the tip, and the lower curve mirrors them, so the leaf is widest near its base. For length
     * 26 and width 10, the upper control points are (7.28,-10) and (18.72,-6.5).
     */
    private static Path2D.Double createLeafPath(double length, double width) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(0, 0);
        path.curveTo(length * 0.28, -width, length * 0.72, -width * 0.65, length, 0);
        path.curveTo(length * 0.72, width * 0.65, length * 0.28, width, 0, 0);
        path.closePath();
        return path;
    }

    // ------------------------------------------------------------------
    // Pergament / Vergilbung
    // ------------------------------------------------------------------

    private static void paintParchment(Graphics2D g2, Rectangle clip, int w, int h, double scale, boolean dark) {
        // The vignette radius is 55% of the panel diagonal, and at least 1 so the gradient never
        // gets a zero radius. For example, 800×600 gives 1000 × 0.55 = 550. The gradient is
        // anchored to the panel centre rather than the clip, so partial repaints line up.
        float radius = (float) Math.max(1, Math.hypot(w, h) * 0.55);
        RadialGradientPaint vignette = new RadialGradientPaint(
                w / 2f, h / 2f, radius,
                new float[]{0f, 0.62f, 1f},
                dark ? new Color[]{
                        new Color(68, 60, 48, 45),
                        new Color(50, 44, 36, 25),
                        new Color(20, 17, 13, 82)
                } : new Color[]{
                        new Color(255, 253, 246, 65),
                        new Color(232, 216, 184, 34),
                        new Color(202, 178, 138, 68)
                });
        g2.setPaint(vignette);
        g2.fill(clip);

        // The grain texture is laid over the vignette. Its anchor rectangle starts at (0,0), so
        // tiles align to panel coordinates across partial repaints, and its size follows the
        // clamped zoom.
        BufferedImage grain = getParchmentGrainTile(dark);
        double tileExtent = GRAIN_LOGICAL_SIZE * scale;
        g2.setPaint(new TexturePaint(grain, new Rectangle2D.Double(0, 0, tileExtent, tileExtent)));
        g2.fill(clip);
    }

    /**
     * Double-checked lazy initialisation. The first read skips locking once the tile exists; the
     * second read inside the lock stops two threads from both building it. All three tile getters
     * share the class lock.
     */
    private static BufferedImage getParchmentGrainTile(boolean dark) {
        BufferedImage tile = dark ? parchmentGrainTileDark : parchmentGrainTile;
        if (tile != null) {
            return tile;
        }
        synchronized (TreeWatermarkRenderer.class) {
            tile = dark ? parchmentGrainTileDark : parchmentGrainTile;
            if (tile != null) {
                return tile;
            }
            BufferedImage img = new BufferedImage(GRAIN_TILE_SIZE, GRAIN_TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D tg = img.createGraphics();
            tg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The fixed seed makes each palette's grain come out the same every time it is built.
            Random rng = new Random(42);
            for (int i = 0; i < 420; i++) {
                double x = rng.nextDouble() * GRAIN_TILE_SIZE;
                double y = rng.nextDouble() * GRAIN_TILE_SIZE;
                double len = 8 + rng.nextDouble() * 24;
                // Fibre angles lie within about ±0.225 rad of horizontal. Every fifth fibre (i % 5
                // == 0) is turned a quarter turn to near-vertical.
                double angle = (rng.nextDouble() - 0.5) * 0.45 + (i % 5 == 0 ? Math.PI / 2 : 0);
                double dx = Math.cos(angle) * len;
                double dy = Math.sin(angle) * len;
                // Alpha ranges are 7..15 for dark and 8..18 for light. Odd dark fibres get 4 more
                // (11..19) and a near-black tone, so they darken the surface instead of lightening
                // it.
                int alpha = dark ? 7 + rng.nextInt(9) : 8 + rng.nextInt(11);
                if (dark) {
                    tg.setColor(i % 2 == 0
                            ? new Color(138, 120, 94, alpha)
                            : new Color(22, 18, 14, alpha + 4));
                } else {
                    tg.setColor(i % 2 == 0
                            ? new Color(176, 150, 108, alpha)
                            : new Color(156, 132, 92, alpha));
                }
                tg.setStroke(new BasicStroke(0.6f + rng.nextFloat() * 0.5f));
                // Each fibre is drawn nine times, shifted by -256, 0 and +256 in x and y. A stroke
                // that crosses an edge therefore reappears on the opposite edge, and the tile
                // repeats without seams.
                for (int ox = -GRAIN_TILE_SIZE; ox <= GRAIN_TILE_SIZE; ox += GRAIN_TILE_SIZE) {
                    for (int oy = -GRAIN_TILE_SIZE; oy <= GRAIN_TILE_SIZE; oy += GRAIN_TILE_SIZE) {
                        tg.draw(new Line2D.Double(x + ox, y + oy, x + dx + ox, y + dy + oy));
                    }
                }
            }
            // Speckles are 240 dots of radius 0.7..2.3, wrapped with the same nine offsets as the
            // fibres.
            for (int i = 0; i < 240; i++) {
                double x = rng.nextDouble() * GRAIN_TILE_SIZE;
                double y = rng.nextDouble() * GRAIN_TILE_SIZE;
                double r = 0.7 + rng.nextDouble() * 1.6;
                int alpha = dark ? 8 + rng.nextInt(10) : 10 + rng.nextInt(13);
                tg.setColor(dark ? new Color(132, 114, 88, alpha) : new Color(168, 144, 104, alpha));
                for (int ox = -GRAIN_TILE_SIZE; ox <= GRAIN_TILE_SIZE; ox += GRAIN_TILE_SIZE) {
                    for (int oy = -GRAIN_TILE_SIZE; oy <= GRAIN_TILE_SIZE; oy += GRAIN_TILE_SIZE) {
                        tg.fill(new Ellipse2D.Double(x + ox - r, y + oy - r, r * 2, r * 2));
                    }
                }
            }
            tg.dispose();
            // The cache field is written only after drawing and dispose have finished, so readers
            // of the volatile field never get a half-drawn tile.
            if (dark) {
                parchmentGrainTileDark = img;
            } else {
                parchmentGrainTile = img;
            }
            return img;
        }
    }

    // ------------------------------------------------------------------
    // Blätter (Rank-and-Vine-Muster)
    // ------------------------------------------------------------------

    private static void paintLeaves(Graphics2D g2, Rectangle clip, double scale, boolean dark) {
        // Uses the same tiling approach as the parchment grain: one 280-unit tile scaled by zoom.
        // At zoom 2.5, for example, each repeat spans 700 pixels.
        BufferedImage tile = getLeavesTile(dark);
        double tileExtent = LEAVES_TILE_LOGICAL * scale;
        g2.setPaint(new TexturePaint(tile, new Rectangle2D.Double(0, 0, tileExtent, tileExtent)));
        g2.fill(clip);
    }

    /**
     * Builds the tile with the same lock and double check as the parchment getter.
     */
    private static BufferedImage getLeavesTile(boolean dark) {
        BufferedImage tile = dark ? leavesTileDark : leavesTile;
        if (tile != null) {
            return tile;
        }
        synchronized (TreeWatermarkRenderer.class) {
            tile = dark ? leavesTileDark : leavesTile;
            if (tile != null) {
                return tile;
            }
            BufferedImage img = new BufferedImage(LEAVES_TILE_PIXEL, LEAVES_TILE_PIXEL, BufferedImage.TYPE_INT_ARGB);
            Graphics2D tg = img.createGraphics();
            tg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            tg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            tg.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // Everything below is drawn in the 280-unit logical space on the doubled canvas.
            tg.scale(2.0, 2.0);

            int t = LEAVES_TILE_LOGICAL;
            Color stemColor = dark ? new Color(134, 164, 126, 40) : new Color(130, 158, 120, 48);
            Color leafMain = dark ? new Color(122, 152, 114, 42) : new Color(116, 142, 108, 52);
            Color leafSoft = dark ? new Color(156, 184, 146, 32) : new Color(156, 182, 144, 38);
            Color veinColor = dark ? new Color(172, 196, 162, 36) : new Color(108, 134, 98, 44);
            Color berryColor = dark ? new Color(148, 172, 132, 42) : new Color(136, 158, 118, 50);

            // Both vine columns are drawn at nine offsets of ±280. Leaves and berries that stick
            // past an edge thus reappear on the opposite side, and neighbouring tiles join up.
            for (int ox = -t; ox <= t; ox += t) {
                for (int oy = -t; oy <= t; oy += t) {
                    AffineTransform saved = tg.getTransform();
                    tg.translate(ox, oy);
                    // The columns at x = 70 and x = 210 are half a tile apart. The second has
                    // phase π, which mirrors its sine curve, so the two stems swing in opposite
                    // directions.
                    drawVineColumn(tg, 70, 0, t, stemColor, leafMain, leafSoft, veinColor, berryColor);
                    drawVineColumn(tg, 210, Math.PI, t, stemColor, leafMain, leafSoft, veinColor, berryColor);
                    tg.setTransform(saved);
                }
            }
            tg.dispose();
            if (dark) {
                leavesTileDark = img;
            } else {
                leavesTile = img;
            }
            return img;
        }
    }

    /**
     * Draws one vertical vine. The sine stem covers exactly one period over the tile height, so it
     * starts and ends at the same x and joins the next tile; four leaf nodes sit along it.
     */
    private static void drawVineColumn(Graphics2D tg, double baseX, double phase, int period,
                                       Color stemColor, Color leafMain, Color leafSoft,
                                       Color veinColor, Color berryColor) {
        Path2D.Double stem = new Path2D.Double();
        double amplitude = 18;
        int steps = 28;
        // 29 points (steps 0..28) approximate the sine; with period 280 they lie 10 units apart in
        // y.
        for (int i = 0; i <= steps; i++) {
            double y = (double) i * period / steps;
            double angle = 2 * Math.PI * y / period + phase;
            double x = baseX + amplitude * Math.sin(angle);
            if (i == 0) {
                stem.moveTo(x, y);
            } else {
                stem.lineTo(x, y);
            }
        }
        tg.setColor(stemColor);
        tg.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        tg.draw(stem);

        int nodes = 4;
        for (int i = 0; i < nodes; i++) {
            // Nodes sit at the centres of four equal segments: y = 35, 105, 175 and 245 for period
            // 280.
            double y = (i + 0.5) * period / nodes;
            double angle = 2 * Math.PI * y / period + phase;
            double x = baseX + amplitude * Math.sin(angle);
            // Kurvensteigung bestimmt die Richtung des Blatts am Knoten.
            double slopeRad = Math.atan(amplitude * 2 * Math.PI / period * Math.cos(angle));
            // The stem's dx/dy is at most 18·2π/280 ≈ 0.404, so the slope angle stays within about
            // ±22°. Negated below, this value gives the stem's upward direction in screen angles,
            // -90° minus the slope angle.
            double tangentDeg = Math.toDegrees(slopeRad) + 90;
            // Nodes alternate sides, starting on the left (-1) at i = 0.
            int side = i % 2 == 0 ? -1 : 1;

            // Each side shoot ends 24 units sideways and 14 units up from its node.
            double sx = x + side * 24;
            double sy = y - 14;
            Path2D.Double shoot = new Path2D.Double();
            shoot.moveTo(x, y);
            shoot.quadTo(x + side * 12, y - 4, sx, sy);
            tg.setColor(stemColor);
            tg.setStroke(new BasicStroke(0.95f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            tg.draw(shoot);

            // Haupttrieb: hängt vom Knoten zur Seite (nach oben).
            double shootAngle = side > 0 ? -32 : -148;
            // -32 points up-right and -148 is its mirror pointing up-left. The smaller second leaf
            // is set 8 units back toward the stem and turned 36° further in the side direction, so
            // -32 becomes 4 on the right side.
            drawLeaf(tg, sx, sy, shootAngle, 26, 10, leafMain, veinColor);
            drawLeaf(tg, sx - side * 8, sy + 5, shootAngle + side * 36, 20, 8, leafSoft, veinColor);

            // Gegenblatt am Knoten, folgt der Kurvenrichtung.
            double nodeAngle = -tangentDeg + side * 42;
            // The node leaf leans 42° off the upward stem direction toward the node's side;
            // upright -90 becomes about -48 on the right.
            drawLeaf(tg, x, y, nodeAngle, 22, 9, leafSoft, veinColor);

            // Berry clusters appear only at the second and fourth nodes (i = 1 and 3), 12 units to
            // the side opposite the shoot and 8 units up. The dot offsets are multiplied by side,
            // so the cluster mirrors with its node.
            if (i % 2 == 1) {
                tg.setColor(berryColor);
                double bx = x - side * 12;
                double by = y - 8;
                tg.fill(new Ellipse2D.Double(bx - 2, by - 2, 4, 4));
                tg.fill(new Ellipse2D.Double(bx - side * 4.5 - 1.7, by - 5.5, 3.4, 3.4));
                tg.fill(new Ellipse2D.Double(bx - side * 2 - 1.5, by + 2.5, 3, 3));
            }
        }
    }

    // ------------------------------------------------------------------
    // Kompass
    // ------------------------------------------------------------------

    private static void paintCompass(Graphics2D g2, Rectangle clip, int w, int h, double scale, boolean dark) {
        double cx = w / 2.0;
        double cy = h / 2.0;
        // Grid spacing is 120 pixels × zoom, but never below 48; zoom 0.4 gives 48 and zoom 2.0
        // gives 240. The lines are anchored on the panel centre, so one horizontal and one
        // vertical line pass through the compass centre.
        double gridStep = Math.max(48, 120 * scale);
        // Column and row ranges cover the clip plus one extra line on each side. For example,
        // centre x 400, step 120 and clip x 0..300 give startCol = floor(-3.33) - 1 = -5 and
        // endCol = ceil(-0.83) + 1 = 1.
        int startCol = (int) Math.floor((clip.x - cx) / gridStep) - 1;
        int endCol = (int) Math.ceil((clip.x + clip.width - cx) / gridStep) + 1;
        int startRow = (int) Math.floor((clip.y - cy) / gridStep) - 1;
        int endRow = (int) Math.ceil((clip.y + clip.height - cy) / gridStep) + 1;

        // Grid lines span only the clip, not the whole panel.
        g2.setColor(dark ? new Color(145, 165, 188, 26) : new Color(145, 162, 180, 34));
        g2.setStroke(new BasicStroke(0.8f));
        for (int col = startCol; col <= endCol; col++) {
            double gx = cx + col * gridStep;
            g2.draw(new Line2D.Double(gx, clip.y, gx, clip.y + clip.height));
        }
        for (int row = startRow; row <= endRow; row++) {
            double gy = cy + row * gridStep;
            g2.draw(new Line2D.Double(clip.x, gy, clip.x + clip.width, gy));
        }
        // Small 8-unit crosses mark each grid intersection in a slightly stronger colour.
        g2.setColor(dark ? new Color(155, 175, 198, 38) : new Color(132, 150, 170, 46));
        for (int col = startCol; col <= endCol; col++) {
            double gx = cx + col * gridStep;
            for (int row = startRow; row <= endRow; row++) {
                double gy = cy + row * gridStep;
                g2.draw(new Line2D.Double(gx - 4, gy, gx + 4, gy));
                g2.draw(new Line2D.Double(gx, gy - 4, gx, gy + 4));
            }
        }

        // The rose is drawn in a 400-unit logical square scaled to 78% of the smaller side; unlike
        // the grid, it ignores the zoom. The translate comes before the scale, so logical (0,0) is
        // the panel centre.
        double base = 400;
        double size = Math.min(w, h) * 0.78;
        g2.translate(cx, cy);
        g2.scale(size / base, size / base);

        RadialGradientPaint dialGlow = new RadialGradientPaint(
                0f, 0f, 166f,
                new float[]{0f, 0.8f, 1f},
                dark ? new Color[]{
                        new Color(92, 112, 138, 36),
                        new Color(74, 90, 112, 18),
                        new Color(74, 90, 112, 0)
                } : new Color[]{
                        new Color(220, 230, 240, 44),
                        new Color(220, 230, 240, 22),
                        new Color(220, 230, 240, 0)
                });
        g2.setPaint(dialGlow);
        g2.fill(new Ellipse2D.Double(-166, -166, 332, 332));

        // The outer ring at radius 166 carries the ticks and the solid inner ring sits at 156. The
        // dashed ring at 112 lies inside the reach of the arrows.
        Color ringColor = dark ? new Color(148, 168, 194, 48) : new Color(116, 136, 162, 54);
        g2.setColor(ringColor);
        g2.setStroke(new BasicStroke(1.6f));
        g2.draw(new Ellipse2D.Double(-166, -166, 332, 332));
        g2.setStroke(new BasicStroke(0.9f));
        g2.draw(new Ellipse2D.Double(-156, -156, 312, 312));
        Stroke dashedRing = new BasicStroke(0.9f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
                0f, new float[]{4, 4}, 0f);
        g2.setStroke(dashedRing);
        g2.draw(new Ellipse2D.Double(-112, -112, 224, 224));

        // Draws 72 ticks every 5°, each running from rInner out to 166, with angle 0 along +x.
        // Multiples of 45° are the longest and thickest (from 142), other multiples of 15° are
        // mid-length (from 148), and the rest are short (from 156). For example, 30° is medium,
        // 45° is major and 50° is minor.
        for (int i = 0; i < 72; i++) {
            int deg = i * 5;
            double rad = Math.toRadians(deg);
            boolean major = deg % 45 == 0;
            boolean medium = deg % 15 == 0;
            double rInner = major ? 142 : medium ? 148 : 156;
            double rOuter = 166;
            g2.setStroke(new BasicStroke(major ? 1.5f : medium ? 1.1f : 0.7f));
            g2.draw(new Line2D.Double(Math.cos(rad) * rInner, Math.sin(rad) * rInner,
                    Math.cos(rad) * rOuter, Math.sin(rad) * rOuter));
        }

        // Vier Diagonalpfeile (NE/SE/SW/NW) – kürzer, schmaler.
        Color facetFill = dark ? new Color(138, 160, 188, 42) : new Color(116, 136, 162, 50);
        Color facetLine = dark ? new Color(156, 178, 204, 54) : new Color(116, 136, 162, 62);
        // The diagonal points are drawn first, so the longer cardinal points drawn afterwards
        // overlap them.
        for (int i = 0; i < 4; i++) {
            drawCompassPoint(g2, 45 + i * 90, 118, 22, 18, facetFill, facetLine);
        }
        // Vier Hauptpfeile (N/E/S/W) – länger.
        for (int i = 0; i < 4; i++) {
            drawCompassPoint(g2, i * 90, 150, 26, 22, facetFill, facetLine);
        }

        // A near-opaque hub (alpha 220) covers the crossing of all eight points. The facetLine
        // colour then outlines it and fills the 10-unit centre dot.
        g2.setColor(dark ? new Color(36, 39, 43, 220) : new Color(248, 250, 252, 220));
        g2.fill(new Ellipse2D.Double(-14, -14, 28, 28));
        g2.setColor(facetLine);
        g2.setStroke(new BasicStroke(1.3f));
        g2.draw(new Ellipse2D.Double(-14, -14, 28, 28));
        g2.fill(new Ellipse2D.Double(-5, -5, 10, 10));

        Font compassFont = new Font(Font.SERIF, Font.BOLD, 22);
        g2.setFont(compassFont);
        g2.setColor(dark ? new Color(160, 180, 206, 62) : new Color(108, 128, 154, 68));
        FontMetrics fm = g2.getFontMetrics();
        // Labels sit at radius 184, outside the tick ring, and their text is looked up by key.
        // North uses negative y because screen y grows downward.
        drawCenteredLabel(g2, fm, I18n.t("tree.compass.north"), 0, -184);
        drawCenteredLabel(g2, fm, I18n.t("tree.compass.east"), 184, 0);
        drawCenteredLabel(g2, fm, I18n.t("tree.compass.south"), 0, 184);
        drawCenteredLabel(g2, fm, I18n.t("tree.compass.west"), -184, 0);
    }

    /**
     * Draws one point at angleDeg measured clockwise from straight up, since rotation 0 puts the
     * tip at -y. The kite runs from the centre to shoulders at ±halfWidth, shoulderDist up, and to
     * the tip at tipDist. Only the left half is filled, but both halves are outlined. The
     * transform is restored, so successive calls rotate from the same base.
     */
    private static void drawCompassPoint(Graphics2D g2, double angleDeg, double tipDist,
                                         double shoulderDist, double halfWidth, Color fill, Color outline) {
        AffineTransform saved = g2.getTransform();
        g2.rotate(Math.toRadians(angleDeg));
        Path2D.Double leftFacet = new Path2D.Double();
        leftFacet.moveTo(0, 0);
        leftFacet.lineTo(-halfWidth, -shoulderDist);
        leftFacet.lineTo(0, -tipDist);
        leftFacet.closePath();
        Path2D.Double rightFacet = new Path2D.Double();
        rightFacet.moveTo(0, 0);
        rightFacet.lineTo(0, -tipDist);
        rightFacet.lineTo(halfWidth, -shoulderDist);
        rightFacet.closePath();
        g2.setColor(fill);
        g2.fill(leftFacet);
        g2.setColor(outline);
        g2.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(leftFacet);
        g2.draw(rightFacet);
        g2.setTransform(saved);
    }

    private static void drawCenteredLabel(Graphics2D g2, FontMetrics fm, String text, double x, double y) {
        // Centres the text horizontally by half its width and vertically by half of ascent minus
        // descent. For example, ascent 20 and descent 5 put the baseline 7.5 below y.
        double textX = x - fm.stringWidth(text) / 2.0;
        double textY = y + (fm.getAscent() - fm.getDescent()) / 2.0;
        g2.drawString(text, (float) textX, (float) textY);
    }

    // ------------------------------------------------------------------
    // Heraldisch
    // ------------------------------------------------------------------

    private static void paintHeraldic(Graphics2D g2, Rectangle clip, double scale, boolean dark) {
        // Same tiling as the leaves pattern, with a 220-unit repeat.
        BufferedImage tile = getHeraldicTile(dark);
        double tileExtent = HERALDIC_TILE_LOGICAL * scale;
        g2.setPaint(new TexturePaint(tile, new Rectangle2D.Double(0, 0, tileExtent, tileExtent)));
        g2.fill(clip);
    }

    /**
     * Builds the tile with the same lock and double check as the other tile getters.
     */
    private static BufferedImage getHeraldicTile(boolean dark) {
        BufferedImage tile = dark ? heraldicTileDark : heraldicTile;
        if (tile != null) {
            return tile;
        }
        synchronized (TreeWatermarkRenderer.class) {
            tile = dark ? heraldicTileDark : heraldicTile;
            if (tile != null) {
                return tile;
            }
            BufferedImage img = new BufferedImage(HERALDIC_TILE_PIXEL, HERALDIC_TILE_PIXEL,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D tg = img.createGraphics();
            tg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            tg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            tg.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            tg.scale(2.0, 2.0);

            int t = HERALDIC_TILE_LOGICAL;
            double half = t / 2.0;

            tg.setColor(dark ? new Color(168, 158, 142, 32) : new Color(146, 138, 126, 36));
            tg.setStroke(new BasicStroke(1f));
            // These lines join the midpoints of the four tile edges, so neighbouring tiles form a
            // continuous diamond lattice. The fainter set drawn next lies 4 units further in,
            // doubling each line.
            tg.draw(new Line2D.Double(0, half, half, 0));
            tg.draw(new Line2D.Double(half, 0, t, half));
            tg.draw(new Line2D.Double(t, half, half, t));
            tg.draw(new Line2D.Double(half, t, 0, half));

            tg.setColor(dark ? new Color(168, 158, 142, 18) : new Color(146, 138, 126, 20));
            tg.setStroke(new BasicStroke(0.6f));
            tg.draw(new Line2D.Double(4, half, half, 4));
            tg.draw(new Line2D.Double(half, 4, t - 4, half));
            tg.draw(new Line2D.Double(t - 4, half, half, t - 4));
            tg.draw(new Line2D.Double(half, t - 4, 4, half));

            // Rosettes at (half,0) and (0,half) and a fleur-de-lis at (0,0) are drawn at nine
            // offsets. After wrapping, rosettes land on every lattice vertex and the fleur-de-lis
            // on every tile corner, and parts that cross an edge show up on the opposite side.
            for (int ox = -t; ox <= t; ox += t) {
                for (int oy = -t; oy <= t; oy += t) {
                    AffineTransform saved = tg.getTransform();
                    tg.translate(ox, oy);
                    drawDiamondRosette(tg, half, 0, dark);
                    drawDiamondRosette(tg, 0, half, dark);
                    drawFleurDeLis(tg, 0, 0, dark);
                    tg.setTransform(saved);
                }
            }
            // The shield sits at the tile centre and fits inside the tile, so it gets no wrap
            // copies.
            drawHeaterShield(tg, half, half, dark);
            tg.dispose();
            if (dark) {
                heraldicTileDark = img;
            } else {
                heraldicTile = img;
            }
            return img;
        }
    }

    /**
     * Fills a square rotated 45°, 10 units across, centred on (cx, cy).
     */
    private static void drawDiamondRosette(Graphics2D tg, double cx, double cy, boolean dark) {
        Path2D.Double d = new Path2D.Double();
        d.moveTo(cx, cy - 5);
        d.lineTo(cx + 5, cy);
        d.lineTo(cx, cy + 5);
        d.lineTo(cx - 5, cy);
        d.closePath();
        tg.setColor(dark ? new Color(168, 158, 142, 38) : new Color(146, 138, 126, 44));
        tg.fill(d);
    }

    /**
     * The heater shield has a straight top 34 units wide and straight sides down to y = -2, then
     * two curves meeting in a point at y = 24. A translucent fill is outlined in a stronger tone,
     * then a chevron peaking at y = -10 and a small roundel below it are drawn on top. Colour and
     * stroke stay changed after return.
     */
    private static void drawHeaterShield(Graphics2D tg, double cx, double cy, boolean dark) {
        AffineTransform saved = tg.getTransform();
        tg.translate(cx, cy);

        Path2D.Double shield = new Path2D.Double();
        shield.moveTo(-17, -20);
        shield.lineTo(17, -20);
        shield.lineTo(17, -2);
        shield.curveTo(17, 10, 9, 19, 0, 24);
        shield.curveTo(-9, 19, -17, 10, -17, -2);
        shield.closePath();
        tg.setColor(dark ? new Color(164, 154, 138, 22) : new Color(142, 134, 122, 24));
        tg.fill(shield);
        tg.setColor(dark ? new Color(176, 166, 150, 48) : new Color(136, 128, 116, 54));
        tg.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        tg.draw(shield);

        Path2D.Double chevron = new Path2D.Double();
        chevron.moveTo(-16, 4);
        chevron.lineTo(0, -10);
        chevron.lineTo(16, 4);
        tg.setColor(dark ? new Color(176, 166, 150, 38) : new Color(136, 128, 116, 42));
        tg.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        tg.draw(chevron);
        tg.fill(new Ellipse2D.Double(-2.5, 5.5, 5, 5));
        tg.setTransform(saved);
    }

    /**
     * Builds a fleur-de-lis centred on (cx, cy) from a central petal spanning y = -24..6, mirrored
     * side petals with root tails, and a 22-unit bar at y = 6. All parts share one fill colour.
     */
    private static void drawFleurDeLis(Graphics2D tg, double cx, double cy, boolean dark) {
        AffineTransform saved = tg.getTransform();
        tg.translate(cx, cy);
        tg.setColor(dark ? new Color(172, 162, 146, 42) : new Color(136, 128, 116, 48));

        Path2D.Double centerPetal = new Path2D.Double();
        centerPetal.moveTo(0, -24);
        centerPetal.curveTo(6, -15, 7, -4, 3.5, 6);
        centerPetal.lineTo(-3.5, 6);
        centerPetal.curveTo(-7, -4, -6, -15, 0, -24);
        centerPetal.closePath();
        tg.fill(centerPetal);

        for (int dir : new int[]{-1, 1}) {
            AffineTransform sideSaved = tg.getTransform();
            // scale(-1, 1) mirrors the right-hand petal and root into the left ones. Restoring
            // sideSaved after each pass keeps the mirror from carrying into the next.
            tg.scale(dir, 1);
            Path2D.Double sidePetal = new Path2D.Double();
            sidePetal.moveTo(2.5, 6);
            sidePetal.curveTo(6, -8, 18, -11, 20, -2);
            sidePetal.curveTo(21, 5, 13, 8, 11, 2);
            sidePetal.curveTo(13, 3, 15, 1, 14, -2);
            sidePetal.curveTo(13, -5, 8, -2, 6.5, 6);
            sidePetal.closePath();
            tg.fill(sidePetal);

            Path2D.Double root = new Path2D.Double();
            root.moveTo(1.5, 10);
            root.curveTo(5, 10, 9, 14, 11, 18);
            root.curveTo(6, 17, 3, 15, 1, 20);
            root.lineTo(0, 22);
            root.lineTo(0, 10);
            root.closePath();
            tg.fill(root);
            tg.setTransform(sideSaved);
        }

        // The bar covers y 6..9.6, where the central and side petals meet.
        tg.fill(new Rectangle2D.Double(-11, 6, 22, 3.6));
        tg.setTransform(saved);
    }
}
