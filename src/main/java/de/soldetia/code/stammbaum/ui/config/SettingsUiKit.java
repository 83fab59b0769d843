/*
 * Supplies the look of a settings screen: theme-aware color getters, a titled card container, a
 * color picker button, a slider row, a list cell renderer, small vector icons, layout helpers and
 * a keyword search test. Every color getter is evaluated again on each call, from
 * ColorUtil.isDarkTheme() or from UIManager keys, and is not cached. So widgets that call them
 * while painting, or again in updateUI and "UI" property listeners, follow a Look-and-Feel or
 * theme switch. SettingsCard stacks labelled rows into a two-column grid in call order. SliderRow
 * joins a formatted text field, a slider and two step buttons through a TextSlider.
 * ColorSwatchButton opens a palette popup and reports user picks through a Consumer callback.
 */
package de.soldetia.code.stammbaum.ui.config;

import de.soldetia.code.stammbaum.model.AppTheme;
import de.soldetia.code.stammbaum.ui.comp.TextSlider;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;
import de.soldetia.code.stammbaum.ui.scale.ScaleFormattedTextField;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleSlider;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.FormatUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.NumberFormatter;

public final class SettingsUiKit {
    private SettingsUiKit() {}

    /**
     * Dark theme gets a fixed dark gray, light theme plain white; SettingsCard.paintComponent
     * calls this on every paint, so a theme switch shows on the next repaint.
     */
    public static Color cardBackground() {
        if (ColorUtil.isDarkTheme()) {
            return new Color(52, 55, 60);
        }
        return Color.WHITE;
    }

    public static Color cardBorderColor() {
        if (ColorUtil.isDarkTheme()) {
            return new Color(76, 80, 88);
        }
        return new Color(220, 224, 231);
    }

    public static Color sidebarBackground() {
        if (ColorUtil.isDarkTheme()) {
            return new Color(45, 48, 52);
        }
        return new Color(245, 247, 250);
    }

    public static Color pageBackground() {
        if (ColorUtil.isDarkTheme()) {
            return new Color(60, 63, 65);
        }
        return new Color(242, 244, 247);
    }

    /**
     * The Look-and-Feel key wins whenever UIManager defines it; the hard-coded pair is used only
     * when that key returns null.
     */
    public static Color subtleTextColor() {
        Color c = UIManager.getColor("Label.disabledForeground");
        if (c != null) {
            return c;
        }
        return ColorUtil.isDarkTheme() ? new Color(165, 172, 182) : new Color(105, 112, 124);
    }

    /**
     * Same lookup order as subtleTextColor: the focus color from UIManager, otherwise a blue
     * picked by theme.
     */
    public static Color accentColor() {
        Color c = UIManager.getColor("Component.focusColor");
        if (c != null) {
            return c;
        }
        return ColorUtil.isDarkTheme() ? new Color(82, 148, 236) : new Color(36, 108, 212);
    }

    /**
     * The dark variant carries alpha 130 of 255, so it blends with the sidebar beneath it; the
     * light variant is opaque.
     */
    public static Color pillSelectionBackground() {
        if (ColorUtil.isDarkTheme()) {
            return new Color(72, 98, 132, 130);
        }
        return new Color(222, 234, 252);
    }

    public static Color pillSelectionForeground() {
        if (ColorUtil.isDarkTheme()) {
            return new Color(235, 242, 252);
        }
        return new Color(20, 66, 135);
    }

    /**
     * Null is treated as white, giving "#FFFFFF", and alpha is dropped; for example Color(36, 108,
     * 212) becomes "#246CD4". Locale.ROOT keeps the output in upper-case ASCII hex whatever the
     * user locale.
     */
    public static String formatHex(Color color) {
        Color c = color != null ? color : Color.WHITE;
        return String.format(Locale.ROOT, "#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    // ── Reusable building blocks ───────────────────────────────────────────────

    public static class HeaderLabel extends ScaleLabel {
        /**
         * Bold label whose size is the Look-and-Feel label font size plus delta points; the
         * one-argument constructor uses 2, so a 13pt base font gives 15pt.
         */
        private static final long serialVersionUID = 1L;
        private final float delta;

        public HeaderLabel(String text) {
            this(text, 2f);
        }

        public HeaderLabel(String text, float sizeDelta) {
            super(text);
            this.delta = sizeDelta;
            applyHeaderFont();
        }

        /**
         * Derives from the UIManager label font rather than from the current font, so calling this
         * again on every updateUI does not add delta a second time; the current font is used only
         * when the key is missing.
         */
        private void applyHeaderFont() {
            Font base = UIManager.getFont("Label.font");
            if (base != null) {
                setFont(base.deriveFont(Font.BOLD, base.getSize2D() + delta));
            } else if (getFont() != null) {
                setFont(getFont().deriveFont(Font.BOLD, getFont().getSize2D() + delta));
            }
        }

        /**
         * Reapplied after super.updateUI, which may install the Look-and-Feel font again, so the
         * header style survives a theme switch.
         */
        @Override
        public void updateUI() {
            super.updateUI();
            applyHeaderFont();
        }

        /**
         * Reports the same "Label.font" base plus delta that applyHeaderFont uses, so the size
         * given to the scaling code matches the font set here.
         */
        @Override
        public float getDefaultFontSize() {
            return ScaleComponent.getDefaultFontSize("Label.font") + delta;
        }
    }

    /**
     * Read-only, transparent, borderless text area that word-wraps description text and takes the
     * subtle label color; it cannot receive focus, so tabbing skips it.
     */
    public static class SubtleDescriptionArea extends JTextArea {
        private static final long serialVersionUID = 1L;

        public SubtleDescriptionArea(String text) {
            super(text);
            setLineWrap(true);
            setWrapStyleWord(true);
            setEditable(false);
            setFocusable(false);
            setOpaque(false);
            setBorder(null);
            setColumns(10); // small column count, so lines really wrap
            applyDescriptionStyle();
        }

        private void applyDescriptionStyle() {
            Font base = UIManager.getFont("Label.font");
            // Size is the label size minus half a point but never below 10.5, for example 13 gives
            // 12.5 and 10 gives 10.5.
            if (base != null) setFont(base.deriveFont(Font.PLAIN, Math.max(10.5f, base.getSize2D() - 0.5f)));
            setForeground(subtleTextColor());
        }

        @Override
        public void updateUI() {
            super.updateUI();
            applyDescriptionStyle();
        }

        /**
         * A minimum width of 10 lets GridBagLayout shrink the area below its preferred width so
         * the text wraps instead of widening the card; the preferred height is kept so it is not
         * squeezed vertically.
         */
        @Override
        public Dimension getMinimumSize() {
            Dimension pref = super.getPreferredSize();
            return new Dimension(10, pref.height);
        }
    }

    /**
     * Rounded card with a header in the north (title, optional action button, optional
     * description) and a body grid in the center, filled by addRow and addFullWidth.
     */
    public static class SettingsCard extends ScalePanel {
        private static final long serialVersionUID = 1L;
        private final ScalePanel bodyPanel;
        private final GridBagConstraints bodyGbc;
        /**
         * Next free grid row of the body; each addRow or addFullWidth call takes one row and
         * increments it, so rows appear in call order. bodyGbc is shared between calls, and each
         * call sets again every field it relies on.
         */
        private int nextRow = 0;

        public SettingsCard(String title, String description, ScaleButton headerAction) {
            super(ScaleMode.SCALE);
            setOpaque(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setLayout(new BorderLayoutWithGap());
            setBorder(new EmptyBorder(14, 16, 14, 16));

            ScalePanel headerPanel = new ScalePanel(ScaleMode.SCALE);
            headerPanel.setOpaque(false);
            headerPanel.setLayout(new GridBagLayout());
            GridBagConstraints hg = new GridBagConstraints();
            hg.gridx = 0; hg.gridy = 0;
            hg.weightx = 1; hg.fill = GridBagConstraints.HORIZONTAL; hg.anchor = GridBagConstraints.WEST;
            HeaderLabel lblTitle = new HeaderLabel(title);
            headerPanel.add(lblTitle, hg);

            // The action goes into column 1 with weight 0, so the title column takes all extra
            // width and the button stays at the right edge.
            if (headerAction != null) {
                hg.gridx = 1; hg.weightx = 0; hg.fill = GridBagConstraints.NONE; hg.anchor = GridBagConstraints.EAST;
                hg.insets = new Insets(0, 12, 0, 0);
                headerPanel.add(headerAction, hg);
            }

            // A null or empty description adds no row; when there is an action button the
            // description spans both columns so its text can use the full width.
            if (description != null && !description.isEmpty()) {
                hg.gridx = 0; hg.gridy = 1; hg.gridwidth = (headerAction != null) ? 2 : 1;
                hg.weightx = 1; hg.fill = GridBagConstraints.HORIZONTAL; hg.anchor = GridBagConstraints.WEST;
                hg.insets = new Insets(4, 0, 0, 0);
                headerPanel.add(new SubtleDescriptionArea(description), hg);
            }

            add(headerPanel, BorderLayout.NORTH);

            bodyPanel = new ScalePanel(ScaleMode.SCALE);
            bodyPanel.setOpaque(false);
            bodyPanel.setLayout(new GridBagLayout());
            bodyPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
            add(bodyPanel, BorderLayout.CENTER);

            bodyGbc = new GridBagConstraints();
            bodyGbc.gridy = 0;
        }

        /**
         * Chooses the fill by control type: SliderRow and text fields stretch across the column,
         * while other controls, such as a ColorSwatchButton, keep their preferred width.
         */
        public void addRow(String labelText, JComponent control) {
            addRow(labelText, control, control instanceof SliderRow || control instanceof JTextField);
        }

        /**
         * The label column has weight 0 and its minimum size pinned to the preferred size, so
         * labels are never truncated; the control column has weight 1 and takes the remaining
         * width, 16 px to the right of the label.
         */
        public void addRow(String labelText, JComponent control, boolean fillHorizontal) {
            bodyGbc.gridy = nextRow++;
            bodyGbc.gridx = 0; bodyGbc.gridwidth = 1;
            bodyGbc.weightx = 0; bodyGbc.fill = GridBagConstraints.NONE; bodyGbc.anchor = GridBagConstraints.WEST;
            bodyGbc.insets = new Insets(5, 0, 5, 16);
            ScaleLabel lbl = new ScaleLabel(labelText);
            lbl.setMinimumSize(lbl.getPreferredSize());
            bodyPanel.add(lbl, bodyGbc);

            bodyGbc.gridx = 1; bodyGbc.weightx = 1; bodyGbc.fill = fillHorizontal ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
            bodyGbc.anchor = GridBagConstraints.WEST; bodyGbc.insets = new Insets(5, 0, 5, 0);
            bodyPanel.add(control, bodyGbc);
        }

        /**
         * Spans both columns and stretches horizontally; null insets fall back to 4 px above and
         * below.
         */
        public void addFullWidth(JComponent control, Insets insets) {
            bodyGbc.gridy = nextRow++;
            bodyGbc.gridx = 0; bodyGbc.gridwidth = 2;
            bodyGbc.weightx = 1; bodyGbc.fill = GridBagConstraints.HORIZONTAL; bodyGbc.anchor = GridBagConstraints.WEST;
            bodyGbc.insets = insets != null ? insets : new Insets(4, 0, 4, 0);
            bodyPanel.add(control, bodyGbc);
        }

        /**
         * Width is unbounded but height stays at the preferred height, so layouts that honor the
         * maximum size stretch the card sideways only.
         */
        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        /**
         * The card is non-opaque, so the rounded fill and border are painted here first;
         * super.paintComponent then runs, and because the panel is not opaque it does not fill
         * over the rounded corners.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth(), h = getHeight();
                // The 0.5 offset centers the 1 px stroke on pixel rows, and the w - 1.5 and h -
                // 1.5 size keeps the right and bottom stroke inside the component; both corner
                // arcs are 12.
                RoundRectangle2D rr = new RoundRectangle2D.Float(0.5f, 0.5f, w - 1.5f, h - 1.5f, 12, 12);
                g2.setColor(cardBackground());
                g2.fill(rr);
                g2.setStroke(new BasicStroke(1f));
                g2.setColor(cardBorderColor());
                g2.draw(rr);
            } finally {
                g2.dispose();
            }
            super.paintComponent(g);
        }

        /**
         * BorderLayout with no horizontal gap and a 2 px vertical gap between the header and the
         * body.
         */
        private static final class BorderLayoutWithGap extends java.awt.BorderLayout {
            private static final long serialVersionUID = 1L;
            BorderLayoutWithGap() { super(0, 2); }
        }
    }

    /**
     * Toolbar-style link button labelled with the section reset text and drawn in the accent
     * color; a null listener gives a button that does nothing when clicked.
     */
    public static ScaleButton createLinkResetButton(ActionListener listener) {
        ScaleButton btn = new ScaleButton(I18n.t("config.action.resetSection"));
        btn.putClientProperty("FlatLaf.style", "buttonType: toolBarButton; arc: 8; minimumWidth: 0");
        btn.setFocusable(false);
        btn.setForeground(accentColor());
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The "UI" property fires when updateUI installs a new UI, so the accent color is read
        // again after a Look-and-Feel switch.
        btn.addPropertyChangeListener("UI", evt -> btn.setForeground(accentColor()));
        if (listener != null) {
            btn.addActionListener(listener);
        }
        return btn;
    }

    // ── Color swatch widget (with palette popup) ─────────────────────────

    public static class ColorSwatchButton extends ScaleButton {
        /**
         * The button shows a swatch icon and the hex code of the current color, and a click opens
         * a popup with preset chips plus a "more colors" item.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Twelve presets, which fill the two by six GridLayout of the popup exactly.
         */
        private static final Color[] PALETTE = new Color[] {
            new Color(244, 244, 244), new Color(252, 252, 252), new Color(250, 245, 232), new Color(238, 244, 234),
            new Color(235, 242, 252), new Color(244, 238, 250), new Color(251, 238, 240), new Color(245, 237, 224),
            new Color(224, 232, 240), new Color(52, 56, 62), new Color(47, 58, 52), new Color(62, 54, 48)
        };

        /**
         * Never null: both the constructor and setColor replace null with white.
         */
        private Color color;
        /**
         * Called only from applySelectedColor, after a user pick; setColor does not call it, so
         * setting the color from code does not echo back to the listener.
         */
        private Consumer<Color> onColorChanged;

        public ColorSwatchButton(Color initialColor, Consumer<Color> onColorChanged) {
            super("");
            this.color = initialColor != null ? initialColor : Color.WHITE;
            this.onColorChanged = onColorChanged;
            putClientProperty("FlatLaf.style", "arc: 8");
            setIconTextGap(8);
            setMargin(new Insets(4, 10, 4, 10));
            setIcon(new SwatchIcon());
            setText(formatHex(color));
            addActionListener(e -> showPalettePopup());
        }

        public Color getColor() { return color; }

        /**
         * Updates the hex text and repaints the swatch icon, which reads this field during
         * painting; it does not notify onColorChanged.
         */
        public void setColor(Color color) {
            this.color = color != null ? color : Color.WHITE;
            setText(formatHex(this.color));
            repaint();
        }

        public void setOnColorChanged(Consumer<Color> onColorChanged) { this.onColorChanged = onColorChanged; }

        /**
         * The minimum size equals the preferred size, so the hex text is never clipped.
         */
        @Override
        public Dimension getMinimumSize() { return getPreferredSize(); }

        /**
         * A disabled button opens nothing. A fresh popup is built on each click, so the
         * highlighted chip always reflects the current color.
         */
        private void showPalettePopup() {
            if (!isEnabled()) return;
            JPopupMenu popup = new JPopupMenu();
            ScalePanel grid = new ScalePanel(ScaleMode.SCALE);
            grid.setOpaque(false);
            grid.setLayout(new GridLayout(2, 6, 6, 6));
            grid.setBorder(new EmptyBorder(8, 10, 6, 10));
            for (Color preset : PALETTE) {
                ScaleButton chip = new ScaleButton("");
                chip.setPreferredSize(new Dimension(24, 24));
                chip.setMinimumSize(new Dimension(24, 24));
                chip.putClientProperty("FlatLaf.style", "minimumWidth: 0; arc: 6");
                chip.setBackground(preset);
                chip.setToolTipText(formatHex(preset));
                // The active ring goes to the preset equal to the current color under
                // Color.equals, which compares RGB and alpha, so a custom color from the chooser
                // highlights no chip.
                chip.setIcon(new PaletteChipIcon(preset, preset.equals(color)));
                // The popup is hidden before the color is applied, so the callback runs with the
                // popup already closed.
                chip.addActionListener(ev -> {
                    popup.setVisible(false);
                    applySelectedColor(preset);
                });
                grid.add(chip);
            }
            popup.add(grid);
            popup.add(new JSeparator());
            JMenuItem more = new JMenuItem(I18n.t("config.color.moreColors"));
            more.addActionListener(ev -> {
                // The dialog title is the localized "choose color" text with "..." removed, and
                // the chooser starts at the current color; Cancel returns null and leaves the
                // color unchanged.
                Color chosen = JColorChooser.showDialog(this, I18n.t("common.chooseColor").replace("...", ""), color);
                if (chosen != null) applySelectedColor(chosen);
            });
            popup.add(more);
            // Opens left-aligned under the button with a 2 px gap.
            popup.show(this, 0, getHeight() + 2);
        }

        /**
         * Common path for chip and chooser picks: store and display the color first, then notify
         * the callback if one is set.
         */
        private void applySelectedColor(Color next) {
            if (next == null) return;
            setColor(next);
            if (onColorChanged != null) onColorChanged.accept(next);
        }

        /**
         * Inner non-static class, so it reads the button's current color at paint time; a disabled
         * button shows a neutral gray fill and a subtle border instead of the color.
         */
        private final class SwatchIcon implements Icon {
            @Override public int getIconWidth() { return 16; }
            @Override public int getIconHeight() { return 16; }

            @Override
            public void paintIcon(java.awt.Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    Color fill = c.isEnabled() ? ColorSwatchButton.this.color
                            : (ColorUtil.isDarkTheme() ? new Color(75, 78, 84) : new Color(215, 218, 222));
                    // A 15 by 15 rounded square offset by half a pixel inside the 16 by 16 icon,
                    // so the 1 px outline stays within the icon bounds.
                    RoundRectangle2D rr = new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, 15f, 15f, 5f, 5f);
                    g2.setColor(fill);
                    g2.fill(rr);
                    g2.setStroke(new BasicStroke(1f));
                    g2.setColor(c.isEnabled()
                            ? (ColorUtil.isDarkTheme() ? new Color(130, 136, 146) : new Color(165, 172, 184))
                            : subtleTextColor());
                    g2.draw(rr);
                } finally {
                    g2.dispose();
                }
            }
        }

        /**
         * The active chip gets a 2 px accent-colored outline, the others a 1 px translucent gray
         * outline.
         */
        private static final class PaletteChipIcon implements Icon {
            private final Color chipColor;
            private final boolean active;

            PaletteChipIcon(Color chipColor, boolean active) {
                this.chipColor = chipColor;
                this.active = active;
            }

            @Override public int getIconWidth() { return 16; }
            @Override public int getIconHeight() { return 16; }

            @Override
            public void paintIcon(java.awt.Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    RoundRectangle2D rr = new RoundRectangle2D.Float(x, y, 16f, 16f, 4f, 4f);
                    g2.setColor(chipColor);
                    g2.fill(rr);
                    g2.setColor(active ? accentColor() : new Color(140, 146, 158, 150));
                    g2.setStroke(new BasicStroke(active ? 2f : 1f));
                    g2.draw(rr);
                } finally {
                    g2.dispose();
                }
            }
        }
    }

    // ── Slider row widget (auto-wiring of textfield + slider + ± buttons) ─

    public static class SliderRow extends ScalePanel {
        /**
         * Composite numeric editor laid out in one row: text field, optional unit label, minus
         * button, slider that takes the extra width, plus button.
         */
        private static final long serialVersionUID = 1L;
        private final ScaleFormattedTextField textField;
        private final ScaleSlider slider;
        private final TextSlider textSlider;
        private final ScaleButton cmdMinus;
        private final ScaleButton cmdPlus;

        /**
         * Initial and default values are clamped into [minValue, maxValue]; for example with range
         * 0..200 and initValue 250 the row starts at 200, with minus enabled and plus disabled.
         * step sets both the wheel step and the button step.
         */
        public SliderRow(int minValue, int maxValue, int initValue, int defaultValue, int step,
                         String unitText, ApplyListener applyHandler) {
            super(ScaleMode.SCALE);
            setOpaque(false);
            setLayout(new GridBagLayout());

            int clampedInit = Math.max(minValue, Math.min(maxValue, initValue));
            int clampedDefault = Math.max(minValue, Math.min(maxValue, defaultValue));

            // Integer values; typing is not blocked by invalid text, and the value is committed
            // only when the field commits, such as on Enter, rather than on every valid keystroke.
            NumberFormatter nf = new NumberFormatter(FormatUtil.PLAIN_NUMBER_FORMAT);
            nf.setValueClass(Integer.class);
            nf.setAllowsInvalid(true);
            nf.setCommitsOnValidEdit(false);
            textField = new ScaleFormattedTextField(nf);
            textField.setHorizontalAlignment(SwingConstants.RIGHT);
            textField.setValue(clampedInit);
            // Preferred width 52 px with a height of at least 26; the minimum of 48 by 26 lets the
            // field shrink a little in tight layouts.
            textField.setPreferredSize(new Dimension(52, Math.max(26, textField.getPreferredSize().height)));
            textField.setMinimumSize(new Dimension(48, 26));

            cmdMinus = createStepButton("−");
            cmdPlus = createStepButton("+");

            slider = new ScaleSlider(minValue, maxValue, clampedInit);
            slider.setDefaultValue(clampedDefault);
            slider.setWheelStep(step);

            // Applies only when the clamped default is exactly 100 and 100 lies strictly inside
            // the range; for example range 50..200 with default 100 qualifies, while range
            // 100..200 does not.
            if (clampedDefault == 100 && minValue < 100 && maxValue > 100)
                slider.setMagneticSnap(100, 4);

            slider.setPreferredSize(new Dimension(170, Math.max(24, slider.getPreferredSize().height)));
            slider.setMinimumSize(new Dimension(110, Math.max(22, slider.getPreferredSize().height)));

            // The TextSlider is the only object here that gets both the field and the slider,
            // together with the range and the apply handler.
            textSlider = new TextSlider(textField, slider, minValue, maxValue, applyHandler);

            // The step buttons act on the slider only, moving it by step in either direction.
            cmdMinus.addActionListener(e -> slider.stepBy(-step));
            cmdPlus.addActionListener(e -> slider.stepBy(step));

            // Disables minus at the lower bound and plus at the upper bound each time the slider
            // value changes.
            slider.addChangeListener(e -> {
                int v = slider.getValue();
                cmdMinus.setEnabled(v > minValue);
                cmdPlus.setEnabled(v < maxValue);
            });
            // Sets the starting button state directly, because the change listener fires only on
            // later changes.
            cmdMinus.setEnabled(clampedInit > minValue);
            cmdPlus.setEnabled(clampedInit < maxValue);

            GridBagConstraints g = new GridBagConstraints();
            g.gridy = 0;
            g.anchor = GridBagConstraints.CENTER;
            int col = 0;
            // The gap after the text field is 4 px when a unit label follows it and 10 px
            // otherwise.
            g.gridx = col++; g.weightx = 0; g.fill = GridBagConstraints.NONE; g.insets = new Insets(0, 0, 0, unitText != null && !unitText.isEmpty() ? 4 : 10);
            add(textField, g);

            if (unitText != null && !unitText.isEmpty()) {
                ScaleLabel lblUnit = new ScaleLabel(unitText);
                lblUnit.setForeground(subtleTextColor());
                lblUnit.addPropertyChangeListener("UI", evt -> lblUnit.setForeground(subtleTextColor()));
                lblUnit.setMinimumSize(lblUnit.getPreferredSize());
                g.gridx = col++; g.insets = new Insets(0, 0, 0, 10);
                add(lblUnit, g);
            }

            g.gridx = col++; g.insets = new Insets(0, 0, 0, 4);
            add(cmdMinus, g);
            // The slider is the only column with weight, so it absorbs all extra width while the
            // buttons and the field keep their sizes.
            g.gridx = col++; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL; g.insets = new Insets(0, 0, 0, 4);
            add(slider, g);
            g.gridx = col; g.weightx = 0; g.fill = GridBagConstraints.NONE; g.insets = new Insets(0, 0, 0, 0);
            add(cmdPlus, g);
        }

        /**
         * Round toolbar-style button that cannot take focus, so clicking it leaves focus where it
         * was.
         */
        private static ScaleButton createStepButton(String text) {
            ScaleButton btn = new ScaleButton(text);
            btn.putClientProperty("FlatLaf.style", "buttonType: toolBarButton; arc: 999; minimumWidth: 0");
            btn.setMargin(new Insets(2, 6, 2, 6));
            btn.setPreferredSize(new Dimension(28, 26));
            btn.setMinimumSize(new Dimension(26, 24));
            btn.setFocusable(false);
            return btn;
        }

        /**
         * Exposes the TextSlider built in the constructor to callers of this row.
         */
        public TextSlider getTextSlider() { return textSlider; }
    }

    /**
     * Right-aligned list cell renderer that shows a value as a locale-formatted number followed by
     * " MB  "; the trailing spaces keep the text off the right edge.
     */
    public static class ImageCacheSizeRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;
        /**
         * Uses the I18n locale at construction, so with a German locale 1024 becomes "1.024 MB  ".
         */
        private final NumberFormat numberFormat = NumberFormat.getInstance(I18n.getLocale());

        public ImageCacheSizeRenderer() {
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        @Override
        public Component getListCellRendererComponent(
            JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The super call applies selection colors and focus border; only the text is replaced
            // afterwards, and NumberFormat.format requires a Number, so a null value shows an
            // empty cell.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            String formattedValue = (value != null) ? numberFormat.format(value) + " MB  " : "";
            setText(formattedValue);
            return this;
        }
    }

    // ── Category / mode glyphs ─────────────────────────────────────────────────

    public static final class CategoryIcon implements Icon {
        /**
         * Draws a 16 px line glyph per category; selected icons use the pill selection foreground
         * so they match pill-style selection, unselected ones use a theme gray.
         */
        private final ConfigCategory category;
        private final boolean selected;

        public CategoryIcon(ConfigCategory category, boolean selected) {
            this.category = category;
            this.selected = selected;
        }

        @Override public int getIconWidth() { return 16; }
        @Override public int getIconHeight() { return 16; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

                Color fg = selected
                        ? pillSelectionForeground()
                        : (ColorUtil.isDarkTheme() ? new Color(195, 202, 212) : new Color(86, 94, 108));
                g2.setColor(fg);
                g2.setStroke(new BasicStroke(1.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

                switch (category) {
                    case APPEARANCE -> {
                        g2.draw(new Ellipse2D.Float(x + 4.5f, y + 4.5f, 7f, 7f));
                        // Eight rays at 45° steps around the center (8, 8), from radius 5 to 6.8;
                        // for i = 0 the ray runs from (13, 8) to (14.8, 8).
                        for (int i = 0; i < 8; i++) {
                            double a = (Math.PI * i) / 4.0;
                            g2.draw(new Line2D.Double(x + 8 + Math.cos(a) * 5, y + 8 + Math.sin(a) * 5,
                                x + 8 + Math.cos(a) * 6.8, y + 8 + Math.sin(a) * 6.8));
                        }
                    }
                    case MEDIA -> {
                        g2.draw(new RoundRectangle2D.Float(x + 1.5f, y + 2.5f, 13f, 11f, 2.5f, 2.5f));
                        g2.draw(new Ellipse2D.Float(x + 4.2f, y + 5.0f, 2.4f, 2.4f));
                        // The outline runs left to right through two peaks, at y 8.3 and 7.6,
                        // inside the picture frame.
                        Path2D hill = new Path2D.Float();
                        hill.moveTo(x + 3.0f, y + 11.8f);
                        hill.lineTo(x + 6.5f, y + 8.3f);
                        hill.lineTo(x + 9.0f, y + 10.6f);
                        hill.lineTo(x + 11.2f, y + 7.6f);
                        hill.lineTo(x + 13.0f, y + 11.8f);
                        g2.draw(hill);
                    }
                    case TABLES -> {
                        g2.draw(new RoundRectangle2D.Float(x + 1.5f, y + 2.5f, 13f, 11f, 2.2f, 2.2f));
                        g2.draw(new Line2D.Float(x + 1.5f, y + 6.0f, x + 14.5f, y + 6.0f));
                        g2.draw(new Line2D.Float(x + 6.2f, y + 6.0f, x + 6.2f, y + 13.5f));
                        g2.draw(new Line2D.Float(x + 1.5f, y + 9.8f, x + 14.5f, y + 9.8f));
                    }
                    case TREE_LAYOUT -> {
                        g2.draw(new RoundRectangle2D.Float(x + 5.5f, y + 1.5f, 5f, 3.6f, 1.4f, 1.4f));
                        g2.draw(new RoundRectangle2D.Float(x + 1.5f, y + 10.8f, 5f, 3.6f, 1.4f, 1.4f));
                        g2.draw(new RoundRectangle2D.Float(x + 9.5f, y + 10.8f, 5f, 3.6f, 1.4f, 1.4f));
                        g2.draw(new Line2D.Float(x + 8f, y + 5.1f, x + 8f, y + 8f));
                        g2.draw(new Line2D.Float(x + 4f, y + 8f, x + 12f, y + 8f));
                        g2.draw(new Line2D.Float(x + 4f, y + 8f, x + 4f, y + 10.8f));
                        g2.draw(new Line2D.Float(x + 12f, y + 8f, x + 12f, y + 10.8f));
                    }
                    case TREE_CONTENT -> {
                        g2.draw(new Ellipse2D.Float(x + 5.3f, y + 2.0f, 5.4f, 5.4f));
                        // Open arc starting at 15° and sweeping 150°, drawn below the head circle.
                        g2.draw(new Arc2D.Float(x + 2.5f, y + 9.0f, 11f, 7f, 15f, 150f, Arc2D.OPEN));
                    }
                    case MAINTENANCE -> {
                        // An open 270° arc starting at 40°; the arrow path at its upper right end
                        // completes the circular arrow.
                        g2.draw(new Arc2D.Float(x + 2.5f, y + 2.5f, 11f, 11f, 40f, 270f, Arc2D.OPEN));
                        Path2D arrow = new Path2D.Float();
                        arrow.moveTo(x + 10.5f, y + 2.2f);
                        arrow.lineTo(x + 13.0f, y + 4.4f);
                        arrow.lineTo(x + 9.8f, y + 5.6f);
                        g2.draw(arrow);
                    }
                }
            } finally {
                g2.dispose();
            }
        }
    }

    public static final class ThemeModeIcon implements Icon {
        /**
         * AppTheme.Light draws a sun, and every other AppTheme value draws a moon; selected icons
         * use the accent color.
         */
        private final AppTheme mode;
        private final boolean selected;

        public ThemeModeIcon(AppTheme mode, boolean selected) {
            this.mode = mode;
            this.selected = selected;
        }

        @Override public int getIconWidth() { return 15; }
        @Override public int getIconHeight() { return 15; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                Color fg = selected
                        ? accentColor()
                        : (ColorUtil.isDarkTheme() ? new Color(198, 204, 214) : new Color(85, 92, 104));
                g2.setColor(fg);
                g2.setStroke(new BasicStroke(1.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

                if (mode == AppTheme.Light) {
                    g2.draw(new Ellipse2D.Float(x + 4.3f, y + 4.3f, 6.4f, 6.4f));
                    // Eight rays around the center (7.5, 7.5) of the 15 px icon, from radius 4.7
                    // to 6.4.
                    for (int i = 0; i < 8; i++) {
                        double a = (Math.PI * i) / 4.0;
                        g2.draw(new Line2D.Double(x + 7.5 + Math.cos(a) * 4.7, y + 7.5 + Math.sin(a) * 4.7,
                            x + 7.5 + Math.cos(a) * 6.4, y + 7.5 + Math.sin(a) * 6.4));
                    }
                } else {
                    // Three cubic curves that end back at the start point, giving a closed
                    // crescent outline.
                    Path2D moon = new Path2D.Float();
                    moon.moveTo(x + 9.8f, y + 2.4f);
                    moon.curveTo(x + 5.2f, y + 3.0f, x + 3.6f, y + 8.8f, x + 7.6f, y + 12.2f);
                    moon.curveTo(x + 9.5f, y + 13.6f, x + 12.2f, y + 12.6f, x + 13.0f, y + 10.6f);
                    moon.curveTo(x + 9.2f, y + 11.1f, x + 7.4f, y + 6.8f, x + 9.8f, y + 2.4f);
                    g2.draw(moon);
                }
            } finally {
                g2.dispose();
            }
        }
    }

    public static final class FolderIcon implements Icon {
        /**
         * 15 px folder outline with a tab on the top left, drawn as one closed path in a theme
         * gray that ignores selection and enabled state.
         */
        @Override public int getIconWidth() { return 15; }
        @Override public int getIconHeight() { return 15; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                Color fg = ColorUtil.isDarkTheme() ? new Color(200, 206, 216) : new Color(75, 84, 98);
                g2.setColor(fg);
                g2.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D folder = new Path2D.Float();
                folder.moveTo(x + 1.5f, y + 3.2f);
                folder.lineTo(x + 5.6f, y + 3.2f);
                folder.lineTo(x + 7.0f, y + 4.8f);
                folder.lineTo(x + 13.5f, y + 4.8f);
                folder.lineTo(x + 13.5f, y + 12.2f);
                folder.lineTo(x + 1.5f, y + 12.2f);
                folder.closePath();
                g2.draw(folder);
            } finally {
                g2.dispose();
            }
        }
    }

    public static final class SearchIcon implements Icon {
        @Override public int getIconWidth() { return 15; }
        @Override public int getIconHeight() { return 15; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                // Uses the text field placeholder color when UIManager defines it, otherwise the
                // subtle text color.
                Color col = UIManager.getColor("TextField.placeholderForeground");
                if (col == null) col = subtleTextColor();
                g2.setColor(col);
                g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(new Ellipse2D.Float(x + 2.0f, y + 2.0f, 8.2f, 8.2f));
                g2.draw(new Line2D.Float(x + 9.0f, y + 9.0f, x + 13.0f, y + 13.0f));
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * 22 px round toolbar-style button that draws its own X and holds no text or icon.
     */
    public static final class ClearSearchButton extends ScaleButton {
        private static final long serialVersionUID = 1L;

        public ClearSearchButton() {
            super("");
            setFocusable(false);
            setMargin(new Insets(2, 4, 2, 4));
            putClientProperty("FlatLaf.style", "buttonType: toolBarButton; arc: 999; minimumWidth: 0");
            setPreferredSize(new Dimension(22, 22));
        }

        /**
         * Width is unbounded and height fixed at the preferred height, like
         * SettingsCard.getMaximumSize.
         */
        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The button background is painted first, then the X on top of it.
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                // Uses the text field foreground while hovered and the subtle color otherwise;
                // gray is the fallback when the UIManager key is missing.
                Color fg = getModel().isRollover()
                        ? UIManager.getColor("TextField.foreground")
                        : subtleTextColor();
                if (fg == null) fg = Color.GRAY;
                g2.setColor(fg);
                g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Two diagonals of half-length 3.5 around the center form a 7 by 7 px X that stays
                // centered at any button size.
                float cx = getWidth() / 2f, cy = getHeight() / 2f, r = 3.5f;
                g2.draw(new Line2D.Float(cx - r, cy - r, cx + r, cy + r));
                g2.draw(new Line2D.Float(cx - r, cy + r, cx + r, cy - r));
            } finally {
                g2.dispose();
            }
        }
    }

    // ── Layout helpers ────────────────────────────────────────────────────────

    public static ScalePanel createHorizontalRow(int hgap, JComponent... children) {
        // Non-opaque row with a left-aligned FlowLayout, the given horizontal gap, no vertical
        // gap, and the children added in argument order.
        ScalePanel row = new ScalePanel(ScaleMode.SCALE);
        row.setOpaque(false);
        row.setLayout(new FlowLayout(FlowLayout.LEFT, hgap, 0));
        for (JComponent child : children) row.add(child);
        return row;
    }

    public static void layoutVerticalCards(ScalePanel container, JComponent... blocks) {
        // Replaces the container's layout with a single stretching column; blocks are stacked in
        // argument order with 12 px below each block except the last, so three blocks get bottom
        // insets of 12, 12 and 0.
        container.setLayout(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.weightx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.NORTH;
        for (int i = 0; i < blocks.length; i++) {
            g.gridy = i;
            g.insets = new Insets(0, 0, (i < blocks.length - 1) ? 12 : 0, 0);
            container.add(blocks[i], g);
        }
    }

    /**
     * A null or blank query matches everything; otherwise the trimmed query is compared
     * case-insensitively as a substring, so "  Theme " matches "Dark theme", and null keywords are
     * skipped.
     */
    public static boolean matchesSearch(String query, List<String> keywords) {
        if (query == null || query.isBlank()) return true;
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String kw : keywords) {
            if (kw != null && kw.toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }
}
