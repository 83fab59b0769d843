package de.soldetia.code.stammbaum.ui.kit;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.ui.comp.PanelAction;
import de.soldetia.code.stammbaum.ui.config.SettingsUiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleEmptyBorder;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Shared kit for dialogs and cards: theme-dependent colors, button styles, rounded cards, the
 * dialog footer, badges and two layouts. Colors are computed on every call, so a theme switch is
 * picked up at the next paint; button styles refer to look-and-feel keys, so FlatLaf resolves
 * them again on every UI update.
 */
public final class UiKit {
    private UiKit() {}

    private static final String STYLE_SECONDARY = "arc: 8";
    /**
     * minimumWidth 0 lets icon buttons be narrower than FlatLaf's usual minimum button width.
     */
    private static final String STYLE_TOOLBAR = "buttonType: toolBarButton; arc: 8; minimumWidth: 0";
    /**
     * $Actions.Red is a FlatLaf key, so the red follows the current theme.
     */
    private static final String STYLE_DESTRUCTIVE = "arc: 8; foreground: $Actions.Red; "
            + "hoverBorderColor: $Actions.Red; focusedBorderColor: $Actions.Red";
    /**
     * Accent-filled button. The "default." keys repeat the colors, because FlatLaf paints a
     * default button (Enter) from those keys and not from the plain ones.
     */
    private static final String STYLE_PRIMARY = "arc: 8; font: bold; foreground: #fff; "
            + "background: $Component.accentColor; borderColor: $Component.accentColor; "
            + "hoverBorderColor: $Component.accentColor; focusedBorderColor: $Component.accentColor; "
            + "hoverBackground: darken($Component.accentColor,6%); pressedBackground: darken($Component.accentColor,12%); "
            + "focusedBackground: $Component.accentColor; "
            + "default.background: $Component.accentColor; default.foreground: #fff; "
            + "default.borderColor: $Component.accentColor; default.hoverBorderColor: $Component.accentColor; "
            + "default.focusedBorderColor: $Component.accentColor; default.focusedBackground: $Component.accentColor; "
            + "default.hoverBackground: darken($Component.accentColor,6%); default.pressedBackground: darken($Component.accentColor,12%)";

    // ── Colors ────────────────────────────────────────────────────────────────

    public static Color dividerColor() {
        Color c = UIManager.getColor("Separator.foreground");
        if (c != null) {
            return c;
        }
        // Used only when the look and feel defines no separator colour.
        return ColorUtil.isDarkTheme() ? new Color(80, 82, 84) : new Color(206, 206, 206);
    }

    public static Color subtleTextColor() {
        return SettingsUiKit.subtleTextColor();
    }

    public static Color cardBorderColor() {
        return SettingsUiKit.cardBorderColor();
    }

    public static Color accentColor() {
        return SettingsUiKit.accentColor();
    }

    /**
     * A surface a little lighter than the panel background: 55% towards white in a light theme,
     * 5% in a dark one, so it stays a quiet tone in both.
     */
    public static Color subtleCardBackground() {
        boolean dark = ColorUtil.isDarkTheme();
        Color base = UIManager.getColor("Panel.background");
        if (base == null) {
            // Used only when the look and feel defines no panel background.
            base = dark ? new Color(60, 63, 65) : new Color(242, 242, 242);
        }
        // Light: a base of 242 becomes 242 + 13 * 0.55, rounded to 249. Dark: a base of 60 becomes
        // 60 + 195 * 0.05, rounded to 70.
        float t = dark ? 0.05f : 0.55f;
        return new Color(
                Math.round(base.getRed() + (255 - base.getRed()) * t),
                Math.round(base.getGreen() + (255 - base.getGreen()) * t),
                Math.round(base.getBlue() + (255 - base.getBlue()) * t));
    }

    // ── Button styles ─────────────────────────────────────────────────────────

    public static void styleSecondaryButton(JButton button) {
        // Each style call replaces the whole FlatLaf.style string, so styles do not combine; the
        // last one set wins.
        button.putClientProperty("FlatLaf.style", STYLE_SECONDARY);
    }

    public static void stylePrimaryButton(JButton button) {
        button.putClientProperty("FlatLaf.style", STYLE_PRIMARY);
    }

    public static void styleDestructiveButton(JButton button) {
        button.putClientProperty("FlatLaf.style", STYLE_DESTRUCTIVE);
    }

    /**
     * Borderless until hovered, for icon buttons and small actions in headers and bars.
     */
    public static void styleToolbarButton(JButton button) {
        button.putClientProperty("FlatLaf.style", STYLE_TOOLBAR);
    }

    /**
     * OK and Save are the primary actions, Delete is destructive, everything else is secondary.
     */
    public static void styleButtonForAction(JButton button, PanelAction action) {
        if (action == PanelAction.OK || action == PanelAction.SAVE) {
            stylePrimaryButton(button);
        } else if (action == PanelAction.DELETE) {
            styleDestructiveButton(button);
        } else {
            styleSecondaryButton(button);
        }
    }

    // ── Search field and text input ───────────────────────────────────────────

    /**
     * Placeholder, magnifier icon and FlatLaf's own clear button, like the settings search.
     */
    public static void configureSearchField(JTextField field, String placeholder) {
        // These client properties are read by FlatLaf; other looks and feels ignore them.
        field.putClientProperty("JTextField.placeholderText", placeholder);
        field.putClientProperty("JTextField.leadingIcon", new SettingsUiKit.SearchIcon());
        field.putClientProperty("JTextField.showClearButton", Boolean.TRUE);
        field.putClientProperty("FlatLaf.style", "arc: 10");
    }

    public static String showTextInputDialog(Component parent, String title, String message, String initial) {
        // Selects the whole initial text; a null initial text selects nothing.
        return showTextInputDialog(parent, title, message, initial, initial != null ? initial.length() : 0);
    }

    /**
     * Modal single-line input. Characters 0 to selectEnd of the initial text start selected, so
     * typing replaces just that part. Returns the trimmed text on OK and null on Cancel, Escape or
     * closing the window.
     */
    public static String showTextInputDialog(Component parent, String title, String message, String initial,
            int selectEnd) {
        // The parent itself when it is a window, otherwise its window ancestor; a null parent
        // gives a dialog without an owner.
        Window owner = parent instanceof Window w ? w : (parent != null ? SwingUtilities.getWindowAncestor(parent) : null);
        ScaleDialog dlg = new ScaleDialog(owner);
        dlg.setTitle(title);
        // Modal, so setVisible below blocks until the dialog is disposed and result[0] is final
        // when it is read.
        dlg.setModal(true);
        dlg.setResizable(true);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        ScalePanel root = new ScalePanel(ScaleMode.SCALE);
        root.setLayout(new BorderLayout(0, 0));
        dlg.setContentPane(root);

        ScalePanel body = new ScalePanel(ScaleMode.SCALE);
        body.setLayout(new GridBagLayout());
        body.setBorder(BorderFactory.createEmptyBorder(14, 16, 12, 16));
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = 0;
        g.weightx = 1;
        g.anchor = GridBagConstraints.WEST;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(0, 0, 6, 0);
        if (message != null && !message.isEmpty()) {
            body.add(new ScaleLabel(message), g);
            g.gridy++;
        }
        String text = initial != null ? initial : "";
        ScaleTextField txt = new ScaleTextField();
        txt.setText(text);
        // FlatLaf would select everything on the first focus and undo the partial selection.
        txt.putClientProperty("JTextField.selectAllOnFocusPolicy", "never");
        // Fixed preferred size of at least 320x26, or the field's own size where that is larger.
        txt.setPreferredSize(new Dimension(Math.max(320, txt.getPreferredSize().width), Math.max(26, txt.getPreferredSize().height)));
        g.insets = new Insets(0, 0, 0, 0);
        body.add(txt, g);
        root.add(BorderLayout.CENTER, body);

        // An array, so the OK lambda can write the result; it stays null unless OK runs.
        final String[] result = new String[] { null };
        DialogFooter footer = new DialogFooter();
        footer.addCancelButton(I18n.t("common.cancel"), e -> dlg.dispose());
        ScaleButton cmdOk = footer.addPrimaryButton(I18n.t("common.ok"), e -> {
            // "  Anna " is returned as "Anna"; an empty field returns "" rather than null.
            result[0] = txt.getText().trim();
            dlg.dispose();
        });
        root.add(BorderLayout.SOUTH, footer);
        // Enter anywhere in the dialog triggers OK.
        dlg.getRootPane().setDefaultButton(cmdOk);
        // Escape closes the dialog like Cancel, so the result stays null.
        dlg.getRootPane().registerKeyboardAction(e -> dlg.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Clamped to the text: with "abc", a selectEnd of 10 becomes 3 and -1 becomes 0.
        int end = Math.max(0, Math.min(selectEnd, text.length()));
        dlg.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Done once the window is open, because focus is only granted to a showing window;
                // selecting after the focus request keeps the partial selection.
                txt.requestFocusInWindow();
                txt.select(0, end);
            }
        });

        root.scale(1.0);
        dlg.pack();
        // The packed size is the minimum, so resizing can only make the dialog larger.
        dlg.setMinimumSize(dlg.getSize());
        dlg.setLocationRelativeTo(owner != null ? owner : parent);
        App.applyWindowAppearance(dlg);
        dlg.setVisible(true);
        return result[0];
    }

    // ── Card ──────────────────────────────────────────────────────────────────

    /**
     * Rounded card with a bold title, an optional description, an optional component at the right
     * of the title (badge, button, counters) and a two-column body filled row by row. Rows stay at
     * the top unless a grow row takes the extra height.
     */
    public static class CardPanel extends ScalePanel {
        private static final long serialVersionUID = 1L;
        private final ScalePanel bodyPanel;
        /**
         * Kept as a field so scale() can rescale the padding.
         */
        private final ScaleEmptyBorder padding = new ScaleEmptyBorder(12, 14, 12, 14);
        /** Takes the vertical slack while no row grows, so the rows stay at the top. */
        private final Component filler = Box.createGlue();
        private boolean subtleSurface = false;
        private boolean hasGrowRow = false;
        /**
         * The next free grid row of the body; a label and its component share one row.
         */
        private int nextRow = 0;

        public CardPanel(String title) {
            this(title, null, null);
        }

        public CardPanel(String title, String description, JComponent headerTrailing) {
            super(ScaleMode.SCALE);
            // Not opaque: paintComponent draws the rounded card itself, and the corners outside it
            // show the parent.
            setOpaque(false);
            setLayout(new BorderLayout(0, 8));
            setBorder(padding);

            ScalePanel header = new ScalePanel(ScaleMode.SCALE);
            header.setOpaque(false);
            header.setLayout(new GridBagLayout());
            GridBagConstraints hg = new GridBagConstraints();
            hg.gridx = 0;
            hg.gridy = 0;
            hg.weightx = 1;
            hg.fill = GridBagConstraints.HORIZONTAL;
            hg.anchor = GridBagConstraints.WEST;
            header.add(new SettingsUiKit.HeaderLabel(title != null ? title : "", 1f), hg);
            if (headerTrailing != null) {
                hg.gridx = 1;
                hg.weightx = 0;
                hg.fill = GridBagConstraints.NONE;
                hg.anchor = GridBagConstraints.EAST;
                hg.insets = new Insets(0, 12, 0, 0);
                header.add(headerTrailing, hg);
            }
            if (description != null && !description.isEmpty()) {
                hg.gridx = 0;
                hg.gridy = 1;
                // With a trailing component the description spans both columns, under the title
                // and the trailing component alike.
                hg.gridwidth = headerTrailing != null ? 2 : 1;
                hg.weightx = 1;
                hg.fill = GridBagConstraints.HORIZONTAL;
                hg.anchor = GridBagConstraints.WEST;
                hg.insets = new Insets(4, 0, 0, 0);
                header.add(new SettingsUiKit.SubtleDescriptionArea(description), hg);
            }
            add(header, BorderLayout.NORTH);

            bodyPanel = new ScalePanel(ScaleMode.SCALE);
            bodyPanel.setOpaque(false);
            bodyPanel.setLayout(new GridBagLayout());
            add(bodyPanel, BorderLayout.CENTER);
        }

        /**
         * True paints the quieter subtleCardBackground() instead of the plain card background.
         */
        public void setSubtleSurface(boolean subtle) {
            this.subtleSurface = subtle;
            repaint();
        }

        /**
         * Label in column 0 at its natural width, the component in column 1. With fill the
         * component takes the whole width, otherwise it keeps its preferred width. Returns the
         * label so callers can change its text later.
         */
        public ScaleLabel addRow(String label, JComponent c, boolean fill) {
            // The label must be added before addCell, because addCell increments nextRow and the
            // label takes the current row. Both have a 5 px top inset, so they line up.
            ScaleLabel lbl = addLabel(label, GridBagConstraints.WEST, 5);
            addCell(c, 1, 1, fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, 0,
                    new Insets(5, 0, 5, 0));
            return lbl;
        }

        /**
         * Like addRow, but the component takes the spare height as well (notes, lists).
         */
        public ScaleLabel addGrowRow(String label, JComponent c) {
            // The label's top inset is 9 instead of 5, so it sits 4 px below the component's top
            // edge.
            ScaleLabel lbl = addLabel(label, GridBagConstraints.NORTHWEST, 9);
            addCell(c, 1, 1, GridBagConstraints.BOTH, 1, new Insets(5, 0, 5, 0));
            return lbl;
        }

        public void addFullWidth(JComponent c, boolean grow) {
            addFullWidth(c, grow, null);
        }

        /**
         * Spans both columns. Grow lets the component take the spare height. Plain buttons keep
         * their width, everything else is stretched across. A null insets value means 4px above
         * and below.
         */
        public void addFullWidth(JComponent c, boolean grow, Insets insets) {
            int fill = grow ? GridBagConstraints.BOTH
                    : (c instanceof JButton ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL);
            addCell(c, 0, 2, fill, grow ? 1 : 0, insets != null ? insets : new Insets(4, 0, 4, 0));
        }

        private ScaleLabel addLabel(String text, int anchor, int top) {
            ScaleLabel lbl = new ScaleLabel(text);
            // Keeps GridBag from truncating the label in a narrow card.
            lbl.setMinimumSize(lbl.getPreferredSize());
            GridBagConstraints g = new GridBagConstraints();
            g.gridx = 0;
            g.gridy = nextRow;
            g.anchor = anchor;
            // Leaves 12 px between the label and column 1.
            g.insets = new Insets(top, 0, 5, 12);
            bodyPanel.add(lbl, g);
            return lbl;
        }

        /**
         * Places c in the current row and moves to the next one; the filler follows below the
         * last row until the first growing row arrives.
         */
        private void addCell(JComponent c, int gridx, int gridwidth, int fill, double weighty, Insets insets) {
            GridBagConstraints g = new GridBagConstraints();
            g.gridx = gridx;
            g.gridy = nextRow++;
            g.gridwidth = gridwidth;
            g.weightx = 1;
            g.weighty = weighty;
            g.fill = fill;
            g.anchor = GridBagConstraints.WEST;
            g.insets = insets;
            bodyPanel.add(c, g);

            // The filler is taken out first so it never stays between rows; removing it when it is
            // not a child does nothing.
            bodyPanel.remove(filler);
            // Once a row grows this stays true, and no filler is added again.
            hasGrowRow |= weighty > 0;
            if (!hasGrowRow) {
                GridBagConstraints f = new GridBagConstraints();
                f.gridx = 0;
                // On the row after the last one, where its weighty of 1 takes all the slack.
                f.gridy = nextRow;
                f.gridwidth = 2;
                f.weighty = 1;
                bodyPanel.add(filler, f);
            }
        }

        @Override
        public void scale(double scaleFactor) {
            super.scale(scaleFactor);
            // A SCALE panel only scales its children, so the card padding is scaled here.
            padding.scale(scaleFactor);
            revalidate();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The 0.5 offset keeps the 1px outline sharp and inside the bounds.
                RoundRectangle2D rr = new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1.5f, getHeight() - 1.5f, 12, 12);
                g2.setColor(subtleSurface ? subtleCardBackground() : SettingsUiKit.cardBackground());
                g2.fill(rr);
                g2.setStroke(new BasicStroke(1f));
                g2.setColor(cardBorderColor());
                g2.draw(rr);
            } finally {
                g2.dispose();
            }
            // Called after the card is drawn, so the children paint on top; since the panel is not
            // opaque, super does not paint over the card.
            super.paintComponent(g);
        }
    }

    // ── Dialog footer ─────────────────────────────────────────────────────────

    /**
     * Button row under a divider line: secondary actions and status on the left, Cancel/Close and
     * the primary action on the right, in the order they are added.
     */
    public static class DialogFooter extends ScalePanel {
        private static final long serialVersionUID = 1L;
        private final ScalePanel leftPanel;
        private final ScalePanel rightPanel;

        public DialogFooter() {
            super(ScaleMode.SCALE);
            setLayout(new BorderLayout(8, 0));
            leftPanel = new ScalePanel(ScaleMode.SCALE);
            leftPanel.setOpaque(false);
            leftPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));
            rightPanel = new ScalePanel(ScaleMode.SCALE);
            rightPanel.setOpaque(false);
            rightPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            // The left panel in CENTER takes the spare width, while the right panel keeps its
            // preferred width at the east edge.
            add(leftPanel, BorderLayout.CENTER);
            add(rightPanel, BorderLayout.EAST);
            applyDividerBorder();
        }

        /**
         * The border is set again after a look-and-feel change so the divider follows the theme.
         */
        @Override
        public void updateUI() {
            super.updateUI();
            // dividerColor() is read at each call, so the new theme's colour is used.
            applyDividerBorder();
        }

        private void applyDividerBorder() {
            // With the 8px FlowLayout gaps the buttons sit 16px from the dialog edges.
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, dividerColor()),
                    BorderFactory.createEmptyBorder(10, 8, 10, 8)));
        }

        public ScaleButton addPrimaryButton(String text, ActionListener listener) {
            ScaleButton btn = createButton(text, listener);
            stylePrimaryButton(btn);
            rightPanel.add(btn);
            return btn;
        }

        public ScaleButton addCancelButton(String text, ActionListener listener) {
            ScaleButton btn = createButton(text, listener);
            styleSecondaryButton(btn);
            rightPanel.add(btn);
            return btn;
        }

        public ScaleButton addCloseButton(ActionListener listener) {
            // Close is styled and placed like Cancel.
            return addCancelButton(I18n.t("common.close"), listener);
        }

        public ScaleButton addLeftSecondary(String text, ActionListener listener) {
            ScaleButton btn = createButton(text, listener);
            styleSecondaryButton(btn);
            leftPanel.add(btn);
            return btn;
        }

        public void addLeftComponent(JComponent c) {
            leftPanel.add(c);
        }

        public ScalePanel getLeftPanel() {
            return leftPanel;
        }

        public ScalePanel getRightPanel() {
            return rightPanel;
        }

        private static ScaleButton createButton(String text, ActionListener listener) {
            ScaleButton btn = new ScaleButton(text);
            // A null listener gives a button with no action.
            if (listener != null) {
                btn.addActionListener(listener);
            }
            return btn;
        }
    }

    // ── Badges ────────────────────────────────────────────────────────────────

    public enum BadgeTone { NEUTRAL, SUCCESS, WARNING, ACCENT }

    /**
     * Small rounded pill with bold text in one of four tones. An empty text hides the badge.
     */
    public static class BadgeLabel extends ScaleLabel {
        private static final long serialVersionUID = 1L;
        private BadgeTone tone = BadgeTone.NEUTRAL;

        public BadgeLabel() {
            this("", BadgeTone.NEUTRAL);
        }

        public BadgeLabel(String text, BadgeTone tone) {
            super("");
            setOpaque(false);
            setHorizontalAlignment(SwingConstants.CENTER);
            setBorder(new ScaleEmptyBorder(2, 8, 2, 8));
            applyBadgeFont();
            // Goes through setBadge so the rule that an empty text hides the badge applies from
            // construction.
            setBadge(text, tone, null);
        }

        /**
         * Sets text, tone and tooltip together; a null or empty text hides the badge.
         */
        public void setBadge(String text, BadgeTone tone, String tooltip) {
            this.tone = tone != null ? tone : BadgeTone.NEUTRAL;
            setText(text != null ? text : "");
            setToolTipText(tooltip);
            // A hidden badge takes no room in a FlowLayout, so the other badge leaves no gap.
            setVisible(text != null && !text.isEmpty());
            revalidate();
            repaint();
        }

        private void applyBadgeFont() {
            Font base = UIManager.getFont("Label.font");
            if (base != null) {
                // Without a look-and-feel label font the current font is kept.
                setFont(base.deriveFont(Font.BOLD, getDefaultFontSize()));
            }
        }

        @Override
        public void updateUI() {
            super.updateUI();
            applyBadgeFont();
        }

        /** One point below the label font, so scaling starts from the badge size. */
        @Override
        public float getDefaultFontSize() {
            // A 13 pt label font gives a 12 pt badge.
            return ScaleComponent.getDefaultFontSize("Label.font") - 1f;
        }

        /**
         * The text color follows the tone and the current theme; the label UI paints with it.
         */
        @Override
        public Color getForeground() {
            // tone is still null while the superclass constructor runs, before the field
            // initialiser sets NEUTRAL; any call made then gets the normal foreground.
            if (tone == null) {
                return super.getForeground();
            }
            return toneColors(tone)[1];
        }

        @Override
        public Dimension getMaximumSize() {
            // Maximum equals preferred, so a layout that stretches to maximum size still keeps the
            // pill at its natural size.
            return getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Color[] colors = toneColors(tone);
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // An arc equal to the height makes both ends fully round.
                float h = getHeight() - 1f;
                RoundRectangle2D pill = new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, h, h, h);
                g2.setColor(colors[0]);
                g2.fill(pill);
                g2.setColor(colors[2]);
                g2.draw(pill);
            } finally {
                g2.dispose();
            }
            // The text is painted after the pill, on top of it; the label is not opaque, so it
            // does not fill over the pill.
            super.paintComponent(g);
        }

        /**
         * Background, text and outline of a tone; the neutral and accent ones match the ID pill
         * of the person header.
         */
        private static Color[] toneColors(BadgeTone tone) {
            boolean dark = ColorUtil.isDarkTheme();
            // Each array is background, text and outline, the indices read by paintComponent and
            // getForeground.
            switch (tone) {
                case SUCCESS:
                    return dark
                            ? new Color[] { new Color(34, 64, 46), new Color(160, 222, 180), new Color(56, 102, 72) }
                            : new Color[] { new Color(228, 245, 233), new Color(25, 110, 55), new Color(170, 218, 185) };
                case WARNING:
                    return dark
                            ? new Color[] { new Color(78, 60, 30), new Color(250, 210, 140), new Color(120, 92, 46) }
                            : new Color[] { new Color(253, 243, 224), new Color(138, 80, 0), new Color(240, 205, 140) };
                case ACCENT:
                    return dark
                            ? new Color[] { new Color(38, 56, 82), new Color(187, 216, 255), new Color(62, 93, 135) }
                            : new Color[] { new Color(232, 241, 253), new Color(24, 78, 158), new Color(183, 210, 246) };
                default:
                    return dark
                            ? new Color[] { new Color(64, 68, 75), new Color(205, 210, 218), new Color(86, 91, 99) }
                            : new Color[] { new Color(234, 238, 244), new Color(72, 80, 92), new Color(205, 212, 222) };
            }
        }
    }

    /**
     * Two badges for a table: the number of visible rows, and the number of selected rows from
     * two selected rows up. They follow the table live while the component is displayed.
     */
    public static class TableCountBadges extends ScalePanel {
        private static final long serialVersionUID = 1L;
        private final JTable table;
        private final BadgeLabel lblCount = new BadgeLabel();
        private final BadgeLabel lblSelected = new BadgeLabel();
        private TableModel boundModel;
        private RowSorter<?> boundSorter;
        private ListSelectionModel boundSelection;
        /**
         * Only read and written on the event dispatch thread.
         */
        private boolean updatePending = false;

        /** Coalesces bursts of events into one update after the table has processed them. */
        private final Runnable scheduleUpdate = () -> {
            if (!updatePending) {
                updatePending = true;
                // Runs after the current event is done, for example after the sorter has applied a
                // filter, so the counts read the final state.
                SwingUtilities.invokeLater(() -> {
                    updatePending = false;
                    updateCounts();
                });
            }
        };
        private final TableModelListener modelListener = e -> scheduleUpdate.run();
        private final RowSorterListener sorterListener = e -> scheduleUpdate.run();
        private final ListSelectionListener selectionListener = e -> scheduleUpdate.run();
        /** A replaced model, sorter or selection model is bound anew. */
        private final PropertyChangeListener tableListener = e -> {
            // The old objects are released before the new ones are bound, so no model keeps a
            // listener and none gets it twice.
            unbind();
            bind();
            scheduleUpdate.run();
        };

        public TableCountBadges(JTable table) {
            super(ScaleMode.SCALE);
            this.table = table;
            setOpaque(false);
            setLayout(new FlowLayout(FlowLayout.RIGHT, 6, 0));
            // Added before the count, so with right alignment the row count sits at the right
            // edge.
            add(lblSelected);
            add(lblCount);
            updateCounts();
        }

        public void updateCounts() {
            // getRowCount counts view rows, so filtered-out rows are not counted.
            lblCount.setBadge(I18n.t("table.rowCount", table.getRowCount()), BadgeTone.NEUTRAL, null);
            int selected = table.getSelectedRowCount();
            // Below two selected rows the text is empty, which hides the badge.
            lblSelected.setBadge(selected >= 2 ? I18n.t("table.selectedCount", selected) : "", BadgeTone.ACCENT, null);
        }

        @Override
        public void addNotify() {
            super.addNotify();
            table.addPropertyChangeListener("model", tableListener);
            table.addPropertyChangeListener("rowSorter", tableListener);
            table.addPropertyChangeListener("selectionModel", tableListener);
            bind();
            // The table may have changed while the badges were not displayed.
            updateCounts();
        }

        /**
         * Listeners are dropped while the badges are not displayed, so a long-lived table model
         * does not keep a disposed dialog's badges.
         */
        @Override
        public void removeNotify() {
            table.removePropertyChangeListener("model", tableListener);
            table.removePropertyChangeListener("rowSorter", tableListener);
            table.removePropertyChangeListener("selectionModel", tableListener);
            unbind();
            super.removeNotify();
        }

        private void bind() {
            // The bound objects are stored so unbind removes the listeners from exactly these,
            // even after the table has replaced them.
            boundModel = table.getModel();
            boundSorter = table.getRowSorter();
            boundSelection = table.getSelectionModel();
            if (boundModel != null) boundModel.addTableModelListener(modelListener);
            if (boundSorter != null) boundSorter.addRowSorterListener(sorterListener);
            if (boundSelection != null) boundSelection.addListSelectionListener(selectionListener);
        }

        private void unbind() {
            if (boundModel != null) boundModel.removeTableModelListener(modelListener);
            if (boundSorter != null) boundSorter.removeRowSorterListener(sorterListener);
            if (boundSelection != null) boundSelection.removeListSelectionListener(selectionListener);
            boundModel = null;
            boundSorter = null;
            boundSelection = null;
        }
    }

    public static TableCountBadges bindTableCounts(JTable table) {
        return new TableCountBadges(table);
    }

    // ── Layouts ───────────────────────────────────────────────────────────────

    /**
     * FlowLayout whose preferred height covers all wrapped rows at the container's current width,
     * so a parent gives it the rows it needs. The minimum width is 0, so a parent may narrow it
     * freely; the components then wrap onto more rows.
     */
    public static class WrapFlowLayout extends FlowLayout {
        private static final long serialVersionUID = 1L;

        public WrapFlowLayout(int align, int hgap, int vgap) {
            super(align, hgap, vgap);
        }

        @Override
        public Dimension preferredLayoutSize(Container target) {
            int width = target.getWidth();
            // Before the first layout the width is 0, so the parent's width stands in for it.
            if (width <= 0 && target.getParent() != null) {
                width = target.getParent().getWidth();
            }
            return computeWrappedSize(target, width);
        }

        @Override
        public Dimension minimumLayoutSize(Container target) {
            Dimension d = preferredLayoutSize(target);
            d.width = 0;
            return d;
        }

        /**
         * Size needed at the given width; a width of 0 or less puts everything on one row.
         */
        public Dimension computeWrappedSize(Container target, int width) {
            synchronized (target.getTreeLock()) {
                Insets insets = target.getInsets();
                int hgap = getHgap();
                int vgap = getVgap();
                // FlowLayout leaves one hgap at each side and one vgap above and below.
                int horizontalPadding = insets.left + insets.right + hgap * 2;
                // When the width leaves no room, or is 0, the row width is unlimited and
                // everything lands on one row. Example: width 200 with no insets and hgap 5 gives
                // 190; three 80 px components fit two to a row (165), and the third would make
                // 250, so it wraps.
                int maxRowWidth = width > horizontalPadding ? width - horizontalPadding : Integer.MAX_VALUE;
                int maxUsedWidth = 0;
                int totalHeight = insets.top + insets.bottom + vgap * 2;
                int rowWidth = 0;
                int rowHeight = 0;
                int rowCount = 0;
                for (Component m : target.getComponents()) {
                    if (!m.isVisible()) {
                        continue;
                    }
                    Dimension d = m.getPreferredSize();
                    // A row breaks only when it already holds a component, so a component wider
                    // than the row still gets a row of its own.
                    if (rowWidth > 0 && rowWidth + hgap + d.width > maxRowWidth) {
                        maxUsedWidth = Math.max(maxUsedWidth, rowWidth);
                        // A vgap goes between rows only, never above the first.
                        totalHeight += (rowCount > 0 ? vgap : 0) + rowHeight;
                        rowCount++;
                        rowWidth = d.width;
                        rowHeight = d.height;
                        continue;
                    }
                    rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
                // Without visible components only the padding is left.
                if (rowWidth > 0 || rowHeight > 0) {
                    maxUsedWidth = Math.max(maxUsedWidth, rowWidth);
                    totalHeight += (rowCount > 0 ? vgap : 0) + rowHeight;
                }
                return new Dimension(maxUsedWidth + horizontalPadding, totalHeight);
            }
        }
    }

    /**
     * One row for status bars: the visible components at their preferred widths, hgap apart,
     * vertically centered in the container's height, never wrapped. Align is a FlowLayout
     * constant (LEFT, CENTER, RIGHT, LEADING, TRAILING).
     */
    public static class StatusBarRowLayout implements LayoutManager {
        private final int align;
        private final int hgap;

        public StatusBarRowLayout(int align, int hgap) {
            this.align = align;
            this.hgap = hgap;
        }

        /**
         * Keeps no per-component state, so constraints are ignored.
         */
        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            synchronized (parent.getTreeLock()) {
                Insets insets = parent.getInsets();
                int width = 0;
                int height = 0;
                for (Component c : parent.getComponents()) {
                    if (c.isVisible()) {
                        Dimension d = c.getPreferredSize();
                        width += (width > 0 ? hgap : 0) + d.width;
                        height = Math.max(height, d.height);
                    }
                }
                return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
            }
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            // Minimum equals preferred; a parent that gives less still gets a row that is clipped
            // at the right.
            return preferredLayoutSize(parent);
        }

        @Override
        public void layoutContainer(Container parent) {
            synchronized (parent.getTreeLock()) {
                Insets insets = parent.getInsets();
                int available = parent.getWidth() - insets.left - insets.right;
                int innerHeight = parent.getHeight() - insets.top - insets.bottom;
                int used = preferredLayoutSize(parent).width - insets.left - insets.right;
                boolean ltr = parent.getComponentOrientation().isLeftToRight();
                // LEADING and TRAILING turn into LEFT or RIGHT from the container's orientation.
                int a = align == FlowLayout.LEADING ? (ltr ? FlowLayout.LEFT : FlowLayout.RIGHT)
                        : align == FlowLayout.TRAILING ? (ltr ? FlowLayout.RIGHT : FlowLayout.LEFT) : align;
                // A row wider than the container starts at the left edge and is clipped at the right.
                int x = insets.left;
                if (used < available) {
                    if (a == FlowLayout.RIGHT) {
                        x += available - used;
                    } else if (a == FlowLayout.CENTER) {
                        x += (available - used) / 2;
                    }
                }
                for (Component c : parent.getComponents()) {
                    if (!c.isVisible()) {
                        continue;
                    }
                    Dimension d = c.getPreferredSize();
                    // A component taller than the inner height is cut to it. An inner height of 20
                    // and a 14 px component give a 3 px offset from the top.
                    int h = Math.min(d.height, Math.max(0, innerHeight));
                    c.setBounds(x, insets.top + (innerHeight - h) / 2, d.width, h);
                    x += d.width + hgap;
                }
            }
        }
    }

    // ── Icon buttons ──────────────────────────────────────────────────────────

    /**
     * Square button that draws its glyph in the foreground color, accent on hover, and grows with
     * the scale factor.
     */
    private abstract static class GlyphButton extends ScaleButton {
        private static final long serialVersionUID = 1L;
        protected double scaleFactor = 1.0;

        GlyphButton(String tooltip, String style) {
            super("");
            setToolTipText(tooltip);
            putClientProperty("FlatLaf.style", style);
        }

        @Override
        public void scale(double scaleFactor) {
            // A factor of 0 or less counts as 1.
            this.scaleFactor = scaleFactor > 0 ? scaleFactor : 1.0;
            super.scale(this.scaleFactor);
            revalidate();
        }

        @Override
        public Dimension getPreferredSize() {
            // 28x26 at factor 1, never below 26x24: factor 0.8 gives 26x24, factor 1.5 gives
            // 42x39.
            return new Dimension(Math.max(26, (int) Math.round(28 * scaleFactor)),
                    Math.max(24, (int) Math.round(26 * scaleFactor)));
        }

        @Override
        public Dimension getMinimumSize() {
            // Minimum equals preferred, so layouts do not squeeze the glyph.
            return getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The button's background and hover state are painted first, with the glyph drawn on
            // top.
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                Color fg = !isEnabled() ? UIManager.getColor("Button.disabledText")
                        : getModel().isRollover() ? accentColor() : UIManager.getColor("Button.foreground");
                // Used when the look and feel defines no button colours.
                if (fg == null) {
                    fg = isEnabled() ? getForeground() : Color.GRAY;
                }
                g2.setColor(fg);
                float s = (float) scaleFactor;
                // Stroke 1.45 times the factor, never thinner than 1.3: factor 0.8 gives 1.16,
                // raised to 1.3.
                g2.setStroke(new BasicStroke(Math.max(1.3f, 1.45f * s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                paintGlyph(g2, getWidth() / 2f, getHeight() / 2f, s);
            } finally {
                g2.dispose();
            }
        }

        /** Draws the glyph around the center (cx, cy) at scale s. */
        protected abstract void paintGlyph(Graphics2D g2, float cx, float cy, float s);
    }

    /**
     * Opens a person chooser: a head-and-shoulders glyph.
     */
    public static class PersonPickerButton extends GlyphButton {
        private static final long serialVersionUID = 1L;

        public PersonPickerButton(String tooltip) {
            super(tooltip, "arc: 8; minimumWidth: 0");
        }

        @Override
        protected void paintGlyph(Graphics2D g2, float cx, float cy, float s) {
            float r = 2.8f * s;
            // The head circle spans cy - 6s to cy - 0.4s, just above the shoulders.
            g2.draw(new Ellipse2D.Float(cx - r, cy - 6f * s, 2 * r, 2 * r));
            float w = 11f * s;
            // The upper half of an ellipse whose centre line is at cy + 5.8s; the line below
            // closes the arc there.
            g2.draw(new Arc2D.Float(cx - w / 2, cy + 0.8f * s, w, 10f * s, 0f, 180f, Arc2D.OPEN));
            g2.draw(new Line2D.Float(cx - w / 2, cy + 5.8f * s, cx + w / 2, cy + 5.8f * s));
        }
    }

    /**
     * Swaps two values: an up arrow and a down arrow side by side.
     */
    public static class SwapIconButton extends GlyphButton {
        private static final long serialVersionUID = 1L;

        public SwapIconButton(String tooltip) {
            super(tooltip, STYLE_TOOLBAR);
        }

        @Override
        protected void paintGlyph(Graphics2D g2, float cx, float cy, float s) {
            float dx = 3f * s;
            float len = 5.5f * s;
            // The length of each side of an arrowhead, along both axes.
            float head = 2.6f * s;
            // Left arrow points up, right arrow points down.
            g2.draw(new Line2D.Float(cx - dx, cy + len, cx - dx, cy - len));
            Path2D up = new Path2D.Float();
            up.moveTo(cx - dx - head, cy - len + head);
            up.lineTo(cx - dx, cy - len);
            up.lineTo(cx - dx + head, cy - len + head);
            g2.draw(up);
            g2.draw(new Line2D.Float(cx + dx, cy - len, cx + dx, cy + len));
            Path2D down = new Path2D.Float();
            down.moveTo(cx + dx - head, cy + len - head);
            down.lineTo(cx + dx, cy + len);
            down.lineTo(cx + dx + head, cy + len - head);
            g2.draw(down);
        }
    }
}
