/*
 * Shows a dialog with a searchable, sortable table of media and hands back the one the user
 * confirms. The checkbox decides whether the table is filled from the person's linked media or
 * from the global App.media pool. Each change to the search text or the checkbox re-runs
 * applySearchFilter, which installs a row filter, keeps a row selected and updates the OK button.
 * OK, double-click and Enter all end in onConfirm, which stores the chosen Medium and disposes the
 * dialog; Cancel and Escape clear it. Callers read getSelectedMedium after the dialog closes, and
 * in modal mode the constructor itself blocks until then.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.MediaType;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleScrollPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleTable;
import de.soldetia.code.stammbaum.ui.scale.ScaleTableColumn;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Dialog zum Auswählen eines Mediums.
 *
 * <h3>Zwei Modi</h3>
 * <ul>
 *   <li><b>Personen-Medium verknüpfen</b> ({@code currentPerson != null}): Default zeigt nur
 *       die bereits mit der Person verknüpften Medien (bzw. den gesamten Pool, falls die Person
 *       keine Medien hat). Über eine Checkbox lässt sich auf den gesamten Pool ausweiten.</li>
 *   <li><b>Ohne Person ({@code currentPerson == null})</b>: Default zeigt den gesamten Pool.</li>
 * </ul>
 */
public class SelectMediumDialog extends ScaleDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Column indices shared by the table model, the width array in createScaledColumns and the
     * search filter; the filter assumes the preview column is index 0 and skips it, so the order
     * must stay in sync everywhere.
     */
    private static final int COL_PREVIEW = 0;
    private static final int COL_ID = 1;
    private static final int COL_CATEGORY = 2;
    private static final int COL_TYPE = 3;
    private static final int COL_CONTENT = 4;
    private static final int COL_FILE = 5;
    private static final int COL_NOTES = 6;

    /**
     * May be null; it decides the initial checkbox state and is the only row source while "show
     * all" is unchecked.
     */
    private final Person currentPerson;

    private final ScaleTextField  txtSearch;
    private final ScaleCheckBox   chkShowAll;
    private final MediumSelectionTableModel tableModel;
    private final TableRowSorter<MediumSelectionTableModel> rowSorter;
    private final ScaleTable      table;
    private final ScaleButton     btnOk;
    private final ScaleButton     btnCancel;
    private final UiKit.TableCountBadges countBadges;

    /**
     * Stays null unless onConfirm runs; Cancel and Escape set it back to null, and closing the
     * window through its frame leaves it null as well, so null means "nothing chosen".
     */
    private Medium selectedMedium;

    /** Paths with a thumbnail load already in progress, to avoid duplicate requests. */
    private final Set<String> pendingThumbPaths = new HashSet<>();

    /**
     * Delegates with modal = true, so this constructor returns only after the dialog has been
     * closed.
     */
    public SelectMediumDialog(final Window owner, final Person currentPerson) {
        this(owner, currentPerson, true);
    }

    /**
     * Builds the layout, wires the listeners, loads the rows, sizes the window and, if modal,
     * shows it. With modal = false the caller must call setVisible itself and read the result
     * later.
     */
    public SelectMediumDialog(final Window owner, final Person currentPerson, final boolean modal) {
        super(owner);
        this.currentPerson = currentPerson;
        this.selectedMedium = null;

        setTitle(I18n.t("details.link.mediumDialogTitle"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(true);
        setModal(modal);

        final ScalePanel root = new ScalePanel(ScaleMode.SCALE);
        root.setLayout(new BorderLayout(0, 0));
        setContentPane(root);

        // --- Body wrapper with margins ---
        final ScalePanel bodyWrap = new ScalePanel(ScaleMode.SCALE);
        bodyWrap.setLayout(new BorderLayout());
        bodyWrap.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

        final JPanel topPanel = new JPanel(new BorderLayout(10, 4));
        topPanel.setOpaque(false);

        txtSearch = new ScaleTextField();
        // The shared filter label may end in ":" or a full-width colon, which stripTrailingColon
        // removes before it is used as the search field's text.
        UiKit.configureSearchField(txtSearch, stripTrailingColon(I18n.t("filter.searchLabel")));

        // Example: a person with no linked media would get an empty table in person mode, so the
        // checkbox starts checked and the full pool is shown instead.
        final boolean defaultShowAll = (currentPerson == null) || currentPerson.getMedia().isEmpty();
        chkShowAll = new ScaleCheckBox(I18n.t("details.link.showAllMedia"), defaultShowAll);
        chkShowAll.setOpaque(false);

        topPanel.add(BorderLayout.CENTER, txtSearch);
        topPanel.add(BorderLayout.EAST,   chkShowAll);

        tableModel = new MediumSelectionTableModel();
        final TableColumnModel columnModel = createScaledColumns();
        table = new ScaleTable(tableModel, columnModel);
        // A row of 44 px fits the preview square: with the 54 px preview column, paintComponent
        // computes box = max(18, min(54 - 8, 44 - 6)) = 38.
        table.setBaseRowHeight(44);
        table.setRowHeight(44);

        rowSorter = new TableRowSorter<>(tableModel);
        // The preview column holds the Medium object itself and has no meaningful order, so
        // sorting on it is switched off.
        rowSorter.setSortable(COL_PREVIEW, false);
        table.setRowSorter(rowSorter);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        // The filtered hint appears only when a query is set and the model has rows; with an empty
        // model the media hint is shown even if text is typed.
        table.setEmptyHintSupplier(() -> {
            final String q = txtSearch.getText();
            if (q != null && !q.isBlank() && tableModel.getRowCount() > 0) {
                return I18n.t("table.emptyFiltered");
            }
            return I18n.t("details.link.emptyMediaHint");
        });

        countBadges = UiKit.bindTableCounts(table);
        final UiKit.CardPanel card = new UiKit.CardPanel(I18n.t("details.link.mediumDialogTitle"), null, countBadges);
        card.setSubtleSurface(true);
        card.addFullWidth(topPanel, false);

        final ScaleScrollPane scrollPane = new ScaleScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(700, 330));
        card.addFullWidth(scrollPane, true);

        bodyWrap.add(BorderLayout.CENTER, card);
        root.add(BorderLayout.CENTER, bodyWrap);

        // --- Footer ------------------------------------------------------
        final UiKit.DialogFooter footer = new UiKit.DialogFooter();
        // Clearing the field before dispose makes sure a caller sees null after a cancel.
        btnCancel = footer.addCancelButton(I18n.t("common.cancel"), e -> {
            selectedMedium = null;
            dispose();
        });
        btnOk = footer.addPrimaryButton(I18n.t("common.ok"), e -> onConfirm());
        root.add(BorderLayout.SOUTH, footer);

        getRootPane().setDefaultButton(btnOk);

        // All three document events re-run the filter, so it is applied on every keystroke, paste
        // or removal.
        txtSearch.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(final DocumentEvent e)  { applySearchFilter(); }
            @Override public void removeUpdate(final DocumentEvent e)  { applySearchFilter(); }
            @Override public void changedUpdate(final DocumentEvent e) { applySearchFilter(); }
        });

        // Toggling rebuilds the model's item list from the other source, and reloadMediaItems then
        // reapplies the current search text to it.
        chkShowAll.addActionListener(e -> reloadMediaItems());

        // Intermediate events during a drag-selection are ignored; only the settled selection
        // updates the OK button.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateOkButtonState();
            }
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // The first click of a double-click already selects the row, so the row check
                // normally passes; it guards clicks on empty space below the rows.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2
                        && table.getSelectedRow() >= 0) {
                    onConfirm();
                }
            }
        });

        // JTable binds Enter in this same input map to move to the next row; putting our key here
        // makes Enter confirm the selected row while the table has focus.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "confirmMedium");
        table.getActionMap().put("confirmMedium", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override public void actionPerformed(final ActionEvent e) {
                if (table.getSelectedRow() >= 0) onConfirm();
            }
        });

        // Escape anywhere in the window acts like Cancel.
        getRootPane().registerKeyboardAction(e -> {
            selectedMedium = null;
            dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Help anchor for this dialog
        HelpLinkHandler.registerWindow(this, "#details");

        // Must run after btnOk is assigned, because applySearchFilter ends in updateOkButtonState,
        // which uses btnOk.
        reloadMediaItems();

        // Packs at scale 1.0, then sizes the window to the preferred size plus 24 px, but at least
        // 760 x 470. Example: a preferred width of 800 gives 824, while one of 600 gives 760.
        root.scale(1.0);
        this.pack();
        final Dimension pref = root.getPreferredSize();
        this.setMinimumSize(new Dimension(580, 360));
        final int prefW = Math.max(760, pref.width + 24);
        final int prefH = Math.max(470, pref.height + 24);
        this.setSize(prefW, prefH);
        this.validate();

        setLocationRelativeTo(owner);
        App.applyWindowAppearance(this);

        // For a modal dialog, setVisible blocks here until onConfirm, Cancel or Escape disposes
        // it.
        if (modal) setVisible(true);
    }

    // --- Column setup ----------------------------------------------------

    private TableColumnModel createScaledColumns() {
        // Builds one scaled column per model index with its base width and its header from the
        // model. The preview column gets the thumbnail renderer and the ID column is
        // right-aligned; the rest keep the default renderers. It needs tableModel to be assigned
        // first.
        final DefaultTableColumnModel cm = new DefaultTableColumnModel();
        // Col widths: preview, id, category, type, content, file, notes
        final int[] widths = { 54, 48, 110, 80, 96, 185, 155 };
        final DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        final MediumPreviewCellRenderer previewRenderer = new MediumPreviewCellRenderer();
        // widths has 7 entries, matching getColumnCount and the COL_ constants.
        for (int i = 0; i < widths.length; i++) {
            final ScaleTableColumn col = new ScaleTableColumn(i, widths[i]);
            col.setHeaderValue(tableModel.getColumnName(i));
            if (i == COL_PREVIEW) col.setCellRenderer(previewRenderer);
            else if (i == COL_ID)  col.setCellRenderer(rightRenderer);
            cm.addColumn(col);
        }
        return cm;
    }

    // --- Data reload (depends on chkShowAll) -----------------------------

    private void reloadMediaItems() {
        // Checked: every valid medium from App.media. Unchecked: the person's media, or an empty
        // table if there is no person. In both cases null entries and media with id <= 0 are
        // skipped.
        final List<Medium> items = new ArrayList<>();
        if (chkShowAll.isSelected()) {
            if (App.media != null) {
                for (final Medium m : App.media) {
                    if (m != null && m.getId() > 0) items.add(m);
                }
            }
        } else if (currentPerson != null) {
            for (final Medium m : currentPerson.getMedia()) {
                if (m != null && m.getId() > 0) items.add(m);
            }
        }
        // setItems copies the list and fires a full data change; applySearchFilter then re-selects
        // the first visible row if no row is selected.
        tableModel.setItems(items);
        applySearchFilter();
    }

    // --- Search filter (case-insensitive across the text cells) ----------

    private void applySearchFilter() {
        // The query is trimmed and lower-cased with Locale.ROOT, so "  Foto " becomes "foto",
        // matching the row values lower-cased the same way.
        final String query = txtSearch.getText() != null
                ? txtSearch.getText().trim().toLowerCase(Locale.ROOT) : "";
        if (query.isEmpty()) {
            // A null filter shows every model row.
            rowSorter.setRowFilter(null);
        } else {
            rowSorter.setRowFilter(new RowFilter<>() {
                @Override
                public boolean include(final Entry<? extends MediumSelectionTableModel, ? extends Integer> entry) {
                    // Match the text columns (col 0 holds the Medium object itself)
                    final Medium m = entry.getModel().getItemAt(entry.getIdentifier());
                    if (m == null) return false;
                    // Starts at 1 to skip the preview column, whose string value would be the
                    // Medium's toString. The ID is compared as text, so the query "12" also
                    // matches id 112.
                    for (int c = 1; c < entry.getValueCount(); c++) {
                        final String val = entry.getStringValue(c);
                        if (val != null && val.toLowerCase(Locale.ROOT).contains(query)) {
                            return true;
                        }
                    }
                    // Also match against the full path, not just the file name
                    final String fullPath = m.getPath();
                    // The file column holds only the name, so a query for a folder name would miss
                    // without this check against the whole stored path.
                    if (fullPath != null && fullPath.toLowerCase(Locale.ROOT).contains(query)) {
                        return true;
                    }
                    return false;
                }
            });
        }
        // If nothing is selected, for example because the selected row was filtered out, the first
        // visible row is selected so OK and Enter work at once.
        if (table.getRowCount() > 0 && table.getSelectedRow() < 0) {
            table.setRowSelectionInterval(0, 0);
        }
        updateOkButtonState();
        table.repaint();
    }

    /**
     * OK is enabled exactly when a view row is selected.
     */
    private void updateOkButtonState() {
        btnOk.setEnabled(table.getSelectedRow() >= 0);
    }

    // --- Confirm ---------------------------------------------------------

    private void onConfirm() {
        // The selected index is a view index; it is converted through the sorter because sorting
        // and filtering reorder rows relative to the model.
        final int viewRow = table.getSelectedRow();
        if (viewRow < 0) return;
        final int modelRow = table.convertRowIndexToModel(viewRow);
        this.selectedMedium = tableModel.getItemAt(modelRow);
        dispose();
    }

    public Medium getSelectedMedium() { return selectedMedium; }

    // --- Accessors -------------------------------------------------------

    public ScaleTextField getTxtSearch() { return txtSearch; }
    public ScaleCheckBox getChkShowAll() { return chkShowAll; }

    public JTable getTable() { return table; }
    public ScaleButton getBtnOk() { return btnOk; }

    // --- Helpers -------------------------------------------------------

    private static String stripTrailingColon(final String label) {
        // Trims the label and removes any number of trailing ASCII or full-width colons, trimming
        // again each time: "Suche :" becomes "Suche", and null becomes "".
        if (label == null) return "";
        String s = label.trim();
        while (s.endsWith(":") || s.endsWith("\uff1a")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    /**
     * Extracts the file name from a medium's path.
     * Returns the whole path if it has no name part, or an empty string when the path is blank.
     */
    static String extractFileName(final Medium m) {
        // Example: "scans/a.jpg" gives "a.jpg"; for "/" File.getName returns "", so the whole path
        // "/" is returned.
        if (m == null) return "";
        final String path = m.getPath();
        if (path == null || path.isBlank()) return "";
        final String name = new File(path).getName();
        return name == null || name.isEmpty() ? path : name;
    }

    // =========================================================================
    // Preview cell renderer: small thumbnail (or a generic placeholder glyph
    // for non-image media). Reads the in-memory cache synchronously and
    // starts ImageManager.loadIconAsync on a miss; the table is repainted
    // once the icon is ready.
    // =========================================================================

    private final class MediumPreviewCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        /**
         * One renderer instance serves every preview cell, so this field holds the Medium of the
         * cell configured last. It is valid only between a getTableCellRendererComponent call and
         * the paintComponent that follows.
         */
        private Medium currentMedium;

        MediumPreviewCellRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(final JTable tbl, final Object value,
                final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            // Passes "" instead of the value so the label shows no toString text but still takes
            // the selection and focus colours.
            super.getTableCellRendererComponent(tbl, "", isSelected, hasFocus, row, column);
            currentMedium = (value instanceof Medium m) ? m : null;
            setText("");
            setIcon(null);
            if (currentMedium != null && currentMedium.getType() == MediaType.Image) {
                final String actualPath = currentMedium.getActualPath();
                if (actualPath != null && !actualPath.isBlank()) {
                    final ImageIcon cached = ImageManager.getCachedIcon(actualPath);
                    // add returns false while a load for the path is pending, so each path has at
                    // most one request in flight. After the callback clears it, a later render
                    // that still finds no cached icon requests again.
                    if (cached == null && pendingThumbPaths.add(actualPath)) {
                        // Once the icon arrives, the path is released and the whole table is
                        // repainted, which makes paintComponent pick the icon up from the cache.
                        ImageManager.loadIconAsync(actualPath, icon -> {
                            pendingThumbPaths.remove(actualPath);
                            if (isDisplayable()) table.repaint();
                        });
                    }
                }
            }
            return this;
        }

        @Override
        protected void paintComponent(final Graphics g) {
            super.paintComponent(g);
            // Cells without a Medium keep only the default background.
            if (currentMedium == null) return;
            final int w = getWidth();
            final int h = getHeight();
            // The square preview box fits the cell with margins but is never under 18 px. Example:
            // a 54 x 44 cell gives box 38 at bx 8, by 3.
            final int box = Math.max(18, Math.min(w - 8, h - 6));
            final int bx = (w - box) / 2;
            final int by = (h - box) / 2;
            if (box <= 6) return;
            // Works on a copy so the rendering hints, clip and stroke set below don't leak into
            // the table's Graphics; the copy is disposed in finally.
            final Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                final boolean dark = ColorUtil.isDarkTheme();
                final java.awt.geom.RoundRectangle2D frameRect =
                        new java.awt.geom.RoundRectangle2D.Float(bx + 0.5f, by + 0.5f,
                                                                 box - 1f, box - 1f, 7f, 7f);
                // Paint order is background fill, then image or glyph, then border, so the border
                // stays on top of the image edge.
                g2.setColor(dark ? new Color(46, 50, 58) : new Color(236, 240, 246));
                g2.fill(frameRect);

                Image drawnImg = null;
                if (currentMedium.getType() == MediaType.Image) {
                    final String actualPath = currentMedium.getActualPath();
                    final ImageIcon cached = actualPath != null ? ImageManager.getCachedIcon(actualPath) : null;
                    if (cached != null && cached.getImage() != null) drawnImg = cached.getImage();
                }
                if (drawnImg != null) {
                    // getWidth and getHeight return -1 while the image size is not yet known; in
                    // that case nothing is drawn inside the frame.
                    final int iw = drawnImg.getWidth(this);
                    final int ih = drawnImg.getHeight(this);
                    if (iw > 0 && ih > 0) {
                        final java.awt.Shape prev = g2.getClip();
                        g2.clip(new java.awt.geom.RoundRectangle2D.Float(bx + 1f, by + 1f, box - 2f, box - 2f, 6f, 6f));
                        // Scales to fit the inner box while keeping the aspect ratio. Example: box
                        // 38, a 200 x 100 image gives s = min(36/200, 36/100) = 0.18, so it is
                        // drawn 36 x 18 at bx + 1, by + 10.
                        final double s = Math.min((double) (box - 2) / iw, (double) (box - 2) / ih);
                        final int dw = Math.max(1, (int) Math.round(iw * s));
                        final int dh = Math.max(1, (int) Math.round(ih * s));
                        g2.drawImage(drawnImg, bx + (box - dw) / 2, by + (box - dh) / 2, dw, dh, this);
                        // Restores the clip so the following border is not cut by the inner
                        // rounded clip.
                        g2.setClip(prev);
                    }
                } else {
                    // Used for non-image media and also for images whose thumbnail is not cached
                    // yet.
                    paintTypeGlyph(g2, currentMedium.getType(), bx, by, box, dark);
                }
                // Frame around the preview
                g2.setColor(UiKit.cardBorderColor());
                g2.setStroke(new java.awt.BasicStroke(1f));
                g2.draw(frameRect);
            } finally {
                g2.dispose();
            }
        }

        /**
         * Draws a line glyph scaled to the box around its centre: a play triangle for Video, a
         * note for Audio, and a page with a folded corner for every other type. Example: box 38
         * gives a triangle half-height r of 8.36.
         */
        private static void paintTypeGlyph(final Graphics2D g2, final MediaType type,
                final int bx, final int by, final int box, final boolean dark) {
            final Color fg = dark ? new Color(160, 172, 190) : new Color(102, 114, 132);
            g2.setColor(fg);
            g2.setStroke(new java.awt.BasicStroke(1.3f,
                    java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
            final float cx = bx + box * 0.5f;
            final float cy = by + box * 0.5f;
            if (type == MediaType.Video) {
                // Play triangle
                final java.awt.geom.Path2D tri = new java.awt.geom.Path2D.Float();
                final float r = box * 0.22f;
                tri.moveTo(cx - r * 0.7f, cy - r);
                tri.lineTo(cx + r, cy);
                tri.lineTo(cx - r * 0.7f, cy + r);
                tri.closePath();
                g2.draw(tri);
            } else if (type == MediaType.Audio) {
                final float r = box * 0.12f;
                g2.draw(new java.awt.geom.Ellipse2D.Float(cx - r * 1.6f, cy + r * 0.4f, r * 1.8f, r * 1.4f));
                g2.draw(new java.awt.geom.Line2D.Float(cx + r * 0.2f, cy + r, cx + r * 0.2f, cy - r * 1.6f));
                g2.draw(new java.awt.geom.Line2D.Float(cx + r * 0.2f, cy - r * 1.6f, cx + r * 1.6f, cy - r * 1.1f));
            } else {
                // Generic document/page glyph for all other types
                final float pw = box * 0.42f;
                final float ph = box * 0.54f;
                final float px = cx - pw * 0.5f;
                final float py = cy - ph * 0.5f;
                final float fold = pw * 0.3f;
                final java.awt.geom.Path2D page = new java.awt.geom.Path2D.Float();
                page.moveTo(px, py);
                // The outline cuts the top-right corner by fold (30% of the page width); the two
                // lines after the path draw the crease of that corner.
                page.lineTo(px + pw - fold, py);
                page.lineTo(px + pw, py + fold);
                page.lineTo(px + pw, py + ph);
                page.lineTo(px, py + ph);
                page.closePath();
                g2.draw(page);
                g2.draw(new java.awt.geom.Line2D.Float(px + pw - fold, py, px + pw - fold, py + fold));
                g2.draw(new java.awt.geom.Line2D.Float(px + pw - fold, py + fold, px + pw, py + fold));
            }
        }
    }

    // =========================================================================
    // Table model: read-only view of Medium objects
    // =========================================================================

    private static final class MediumSelectionTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        /**
         * Replaced by a copy on each setItems, so later changes to the caller's list don't change
         * the rows.
         */
        private List<Medium> items = new ArrayList<>();

        void setItems(final List<Medium> newItems) {
            this.items = (newItems != null) ? new ArrayList<>(newItems) : new ArrayList<>();
            fireTableDataChanged();
        }

        /**
         * Out-of-range rows yield null, which getValueAt turns into empty cells and the search
         * filter into an excluded row.
         */
        Medium getItemAt(final int row) {
            return (row >= 0 && row < items.size()) ? items.get(row) : null;
        }

        @Override public int getRowCount() { return items.size(); }

        /**
         * Must equal the number of COL_ constants and of entries in the width array.
         */
        @Override public int getColumnCount() { return 7; }

        @Override
        public String getColumnName(final int column) {
            return switch (column) {
                case COL_PREVIEW  -> I18n.t("personsTable.col.image");
                case COL_ID       -> I18n.t("media.col.id");
                case COL_CATEGORY -> I18n.t("media.col.category");
                case COL_TYPE     -> I18n.t("media.col.type");
                case COL_CONTENT  -> I18n.t("media.col.content");
                // The file label is reused from another screen and may carry a trailing colon,
                // which is stripped for the header.
                case COL_FILE     -> stripTrailingColon(I18n.t("dbConn.file"));
                case COL_NOTES    -> I18n.t("media.col.notes");
                default           -> "";
            };
        }

        @Override
        public Class<?> getColumnClass(final int columnIndex) {
            // Reporting Medium for the preview column hands the object to the preview renderer.
            // Integer for the ID makes the sorter compare numbers, so 9 sorts before 10.
            if (columnIndex == COL_PREVIEW) return Medium.class;
            return (columnIndex == COL_ID) ? Integer.class : String.class;
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            // A missing row gives null in every column.
            final Medium m = getItemAt(rowIndex);
            if (m == null) return null;
            return switch (columnIndex) {
                case COL_PREVIEW  -> m;
                case COL_ID       -> m.getId();
                case COL_CATEGORY -> {
                    final Category c = m.getCategory();
                    yield c != null ? c.toString() : "";
                }
                case COL_TYPE     -> m.getType() != null ? m.getType().toString() : "";
                case COL_CONTENT  -> m.getContent() != null ? m.getContent().toString() : "";
                case COL_FILE     -> extractFileName(m);
                case COL_NOTES    -> m.getNotes() != null ? m.getNotes() : "";
                default           -> "";
            };
        }
    }
}
