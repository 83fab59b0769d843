/*
 * Builds a settings panel with two cards: an ordered list of media folders whose first entry is
 * mirrored into a read-only primary-folder field, and an image cache size choice with a
 * clear-cache button. Each list edit (browse, add, remove, move) changes the list model, re-syncs
 * the primary field from entry 0, restores a selection, refreshes button enablement and then calls
 * the ApplyListener. setMediaFolders and getMediaFolders are the load and save paths; both fall
 * back to the user home directory, so the list is never reported empty. The list buttons draw
 * their glyphs with a small theme-aware Icon.
 */
package de.soldetia.code.stammbaum.ui.config;

import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.border.EmptyBorder;

/**
 * Media folders and image cache options.
 */
public class MediaConfigPanel extends ScalePanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Selects which glyph ListActionIcon draws for each of the four list buttons.
	 */
	private enum ListAction {
		ADD, REMOVE, UP, DOWN
	}

	/**
	 * Owner window for the directory chooser dialogs.
	 */
	private final Component dialogParent;
	/**
	 * Called after every change to the folder list and on every action from the cache size combo.
	 */
	private final ApplyListener applyListener;

	/**
	 * Read-only view of entry 0 of foldersModel; only the browse button, by replacing that entry,
	 * changes it.
	 */
	private final ScaleTextField txtDefaultMediaFolder;

	/**
	 * Ordered folder list in which index 0 is the primary folder; setMediaFolders never leaves it
	 * empty, and removal refuses to drop the last entry.
	 */
	private final javax.swing.DefaultListModel<String> foldersModel;
	private final javax.swing.JList<String> foldersList;
	private final ScaleButton btnAddFolder;
	private final ScaleButton btnRemoveFolder;
	private final ScaleButton btnMoveUp;
	private final ScaleButton btnMoveDown;

	private final ScaleComboBox<Integer> cboImageCacheSize;
	private final ScaleButton cmdClearCache;

	public MediaConfigPanel(Component dialogParent, List<String> initialFolders, Integer initialCacheSize,
			ApplyListener applyListener, Runnable onClearCache) {
		super(de.soldetia.code.stammbaum.ui.scale.ScaleMode.SCALE);
		this.dialogParent = dialogParent;
		this.applyListener = applyListener;

		setOpaque(false);

		SettingsUiKit.SettingsCard cardFolders = new SettingsUiKit.SettingsCard(I18n.t("config.card.mediaFolders"),
				I18n.t("config.desc.mediaFolders"), null);
		txtDefaultMediaFolder = new ScaleTextField();
		txtDefaultMediaFolder.setEditable(false);
		txtDefaultMediaFolder.setMinimumSize(new Dimension(200, 26));
		ScaleButton btnBrowsePrimary = new ScaleButton("");
		btnBrowsePrimary.setIcon(new SettingsUiKit.FolderIcon());
		// The icon-only button reuses the shared "choose" label as its tooltip with the "..."
		// removed.
		btnBrowsePrimary.setToolTipText(I18n.t("common.choose").replace("...", ""));
		btnBrowsePrimary.setFocusable(false);
		btnBrowsePrimary.setMargin(new Insets(2, 6, 2, 6));
		btnBrowsePrimary.putClientProperty("FlatLaf.style", "buttonType: toolBarButton; arc: 6; minimumWidth: 0");
		btnBrowsePrimary.setPreferredSize(new Dimension(26, 22));
		btnBrowsePrimary.addActionListener(e -> choosePrimaryFolder());
		// FlatLaf client property that embeds the browse button at the trailing edge of the text
		// field.
		txtDefaultMediaFolder.putClientProperty("JTextField.trailingComponent", btnBrowsePrimary);
		cardFolders.addRow(I18n.t("config.defaultMediaPath"), txtDefaultMediaFolder, true);

		foldersModel = new javax.swing.DefaultListModel<>();
		foldersList = new javax.swing.JList<>(foldersModel);
		foldersList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		foldersList.setVisibleRowCount(3);
		// Adjusting events are skipped so button states refresh once per finished selection
		// change.
		foldersList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
				updateFolderButtons();
		});
		javax.swing.JScrollPane listScroll = new javax.swing.JScrollPane(foldersList);
		listScroll.setPreferredSize(new Dimension(320, 76));
		listScroll.setMinimumSize(new Dimension(180, 68));

		btnAddFolder = createListActionButton(ListAction.ADD, I18n.t("config.action.addFolder"));
		btnRemoveFolder = createListActionButton(ListAction.REMOVE, I18n.t("config.action.removeFolder"));
		btnMoveUp = createListActionButton(ListAction.UP, I18n.t("config.action.moveUp"));
		btnMoveDown = createListActionButton(ListAction.DOWN, I18n.t("config.action.moveDown"));
		btnAddFolder.addActionListener(e -> addFolder());
		btnRemoveFolder.addActionListener(e -> removeSelectedFolder());
		btnMoveUp.addActionListener(e -> moveSelectedFolder(-1));
		btnMoveDown.addActionListener(e -> moveSelectedFolder(1));

		ScalePanel toolbar = new ScalePanel(de.soldetia.code.stammbaum.ui.scale.ScaleMode.SCALE);
		toolbar.setOpaque(false);
		toolbar.setLayout(new GridBagLayout());
		GridBagConstraints tg = new GridBagConstraints();
		tg.gridx = 0;
		tg.fill = GridBagConstraints.NONE;
		tg.insets = new Insets(0, 0, 4, 0);
		tg.gridy = 0;
		toolbar.add(btnAddFolder, tg);
		tg.gridy = 1;
		toolbar.add(btnRemoveFolder, tg);
		tg.gridy = 2;
		toolbar.add(btnMoveUp, tg);
		tg.gridy = 3;
		tg.insets = new Insets(0, 0, 0, 0);
		toolbar.add(btnMoveDown, tg);

		ScalePanel listBlock = new ScalePanel(de.soldetia.code.stammbaum.ui.scale.ScaleMode.SCALE);
		listBlock.setOpaque(false);
		listBlock.setLayout(new BorderLayout(8, 0));
		listBlock.add(listScroll, BorderLayout.CENTER);
		listBlock.add(toolbar, BorderLayout.EAST);

		cardFolders.addFullWidth(listBlock, new java.awt.Insets(4, 0, 4, 0));

		// The hint only appears when the database reports at least one media folder, and it shows
		// them joined by ", ".
		java.util.List<String> dbFolders = DbManager.getDatabaseMediaFolders();
		if (dbFolders != null && !dbFolders.isEmpty()) {
			SettingsUiKit.SubtleDescriptionArea dbHint = new SettingsUiKit.SubtleDescriptionArea(I18n
					.t("config.media.dbFoldersActive", String.join(", ", dbFolders)));
			dbHint.setBorder(new EmptyBorder(4, 2, 0, 2));
			cardFolders.addFullWidth(dbHint, new java.awt.Insets(2, 0, 0, 0));
		}

		// This must run after the four list buttons exist, because it ends in updateFolderButtons,
		// which would fail on null buttons.
		setMediaFolders(initialFolders);

		SettingsUiKit.SettingsCard cardCache = new SettingsUiKit.SettingsCard(I18n.t("config.card.imageCache"),
				I18n.t("config.desc.imageCache"), null);
		// Fixed choices; SettingsUiKit.ImageCacheSizeRenderer decides how each number is
		// displayed.
		Integer[] imageCacheSizes = { 0, 512, 1024, 2048, 4096 };
		cboImageCacheSize = new ScaleComboBox<>(imageCacheSizes);
		cboImageCacheSize.setRenderer(new SettingsUiKit.ImageCacheSizeRenderer());
		// Null selects 1024; per JComboBox rules, a value not in the array leaves the first entry,
		// 0, selected.
		cboImageCacheSize.setSelectedItem(initialCacheSize != null ? initialCacheSize : Integer.valueOf(1024));
		// Minimum width is the larger of 120 and preferred width plus 12: a preferred width of 100
		// gives 120, one of 150 gives 162.
		cboImageCacheSize.setMinimumSize(new Dimension(
				Math.max(120, cboImageCacheSize.getPreferredSize().width + 12),
				cboImageCacheSize.getPreferredSize().height));
		// Registered after the initial selection, so building the panel does not trigger an apply.
		cboImageCacheSize.addActionListener(e -> applyListener.apply());

		cmdClearCache = new ScaleButton(I18n.t("config.clearCache"));
		cmdClearCache.setMinimumSize(cmdClearCache.getPreferredSize());
		cmdClearCache.addActionListener(e -> {
			// A null callback turns the button into a no-op.
			if (onClearCache != null)
				onClearCache.run();
		});
		ScalePanel cacheRow = SettingsUiKit.createHorizontalRow(10, cboImageCacheSize, cmdClearCache);
		cardCache.addRow(I18n.t("config.imageCacheSize"), cacheRow, false);

		SettingsUiKit.layoutVerticalCards(this, cardFolders, cardCache);
	}

	/**
	 * Builds a compact icon-only button with a fixed 28x26 preferred size; callers add the action
	 * listener.
	 */
	private static ScaleButton createListActionButton(ListAction action, String tooltip) {
		ScaleButton btn = new ScaleButton("");
		btn.setIcon(new ListActionIcon(action));
		btn.setToolTipText(tooltip);
		btn.setFocusable(false);
		btn.putClientProperty("FlatLaf.style", "arc: 8; minimumWidth: 0");
		btn.setMargin(new Insets(2, 2, 2, 2));
		btn.setPreferredSize(new Dimension(28, 26));
		btn.setMinimumSize(new Dimension(26, 24));
		return btn;
	}

	public ScaleTextField getPrimaryMediaField() {
		return txtDefaultMediaFolder;
	}

	public ScaleComboBox<Integer> getImageCacheSizeCombo() {
		return cboImageCacheSize;
	}

	/**
	 * Collects the non-blank entries in order; if none remain, falls back to the primary field
	 * text, then to the user.home property, then to ".".
	 */
	public java.util.List<String> getMediaFolders() {
		java.util.List<String> result = new java.util.ArrayList<>();
		for (int i = 0; i < foldersModel.size(); i++) {
			String item = foldersModel.getElementAt(i);
			if (item != null && !item.isBlank())
				result.add(item);
		}
		if (result.isEmpty()) {
			String txt = txtDefaultMediaFolder.getText();
			if (txt != null && !txt.isBlank())
				result.add(txt);
			else
				result.add(System.getProperty("user.home", "."));
		}
		return result;
	}

	/**
	 * Replaces the list with the non-blank entries in order, selects the first and does not call
	 * the ApplyListener; unlike addFolder, duplicates are kept.
	 */
	public void setMediaFolders(java.util.List<String> folders) {
		foldersModel.clear();
		if (folders != null) {
			for (String f : folders) {
				if (f != null && !f.isBlank())
					foldersModel.addElement(f);
			}
		}
		if (foldersModel.isEmpty())
			foldersModel.addElement(System.getProperty("user.home", "."));
		syncPrimaryFieldFromList();
		foldersList.setSelectedIndex(0);
		updateFolderButtons();
	}

	/**
	 * On an empty model the field keeps its previous text.
	 */
	private void syncPrimaryFieldFromList() {
		if (!foldersModel.isEmpty())
			txtDefaultMediaFolder.setText(foldersModel.getElementAt(0));
	}

	/**
	 * Opens a directory-only chooser at the current primary folder and overwrites entry 0 with the
	 * choice, so the previous primary folder leaves the list unless it also sits at another index.
	 */
	private void choosePrimaryFolder() {
		String startDir = txtDefaultMediaFolder.getText();
		JFileChooser fileChooser = new JFileChooser(startDir);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setAcceptAllFileFilterUsed(false);
		if (fileChooser.showOpenDialog(dialogParent) != JFileChooser.APPROVE_OPTION)
			return;
		String chosen = fileChooser.getSelectedFile().toString();
		if (foldersModel.isEmpty())
			foldersModel.addElement(chosen);
		else
			foldersModel.setElementAt(chosen, 0);
		syncPrimaryFieldFromList();
		foldersList.setSelectedIndex(0);
		updateFolderButtons();
		applyListener.apply();
	}

	private void addFolder() {
		// Starts the chooser at the primary folder, or at user.home when the list is empty.
		String startDir = !foldersModel.isEmpty() ? foldersModel.getElementAt(0) : System.getProperty("user.home");
		JFileChooser fileChooser = new JFileChooser(startDir);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setAcceptAllFileFilterUsed(false);
		if (fileChooser.showOpenDialog(dialogParent) != JFileChooser.APPROVE_OPTION)
			return;
		String chosen = fileChooser.getSelectedFile().toString();
		// An already listed folder is only selected, not added again
		for (int i = 0; i < foldersModel.size(); i++) {
			// The comparison ignores case, so "C:\Media" and "c:\media" count as the same folder,
			// and finding a match skips the apply call.
			if (foldersModel.getElementAt(i).equalsIgnoreCase(chosen)) {
				foldersList.setSelectedIndex(i);
				updateFolderButtons();
				return;
			}
		}
		// The new folder is appended and selected; entry 0 changes only if the list was empty.
		foldersModel.addElement(chosen);
		foldersList.setSelectedIndex(foldersModel.size() - 1);
		syncPrimaryFieldFromList();
		updateFolderButtons();
		applyListener.apply();
	}

	private void removeSelectedFolder() {
		int idx = foldersList.getSelectedIndex();
		// Nothing happens without a selection or when only one folder remains, matching the
		// enablement rule in updateFolderButtons.
		if (idx < 0 || foldersModel.size() <= 1)
			return;
		foldersModel.remove(idx);
		syncPrimaryFieldFromList();
		// The selection moves to the entry that slid into the removed slot, or to the new last
		// entry: removing index 2 of 3 leaves size 2 and selects index 1.
		foldersList.setSelectedIndex(Math.min(idx, foldersModel.size() - 1));
		updateFolderButtons();
		applyListener.apply();
	}

	/**
	 * delta is -1 for up and +1 for down; a move past either end, such as index 0 with delta -1
	 * giving target -1, returns without change.
	 */
	private void moveSelectedFolder(int delta) {
		int idx = foldersList.getSelectedIndex();
		int target = idx + delta;
		if (idx < 0 || target < 0 || target >= foldersModel.size())
			return;
		String val = foldersModel.getElementAt(idx);
		foldersModel.remove(idx);
		foldersModel.add(target, val);
		// A move into or out of index 0 changes the primary folder, so the field is re-synced.
		syncPrimaryFieldFromList();
		foldersList.setSelectedIndex(target);
		updateFolderButtons();
		applyListener.apply();
	}

	/**
	 * Add stays always enabled; remove needs a selection and at least two entries, up needs index
	 * above 0, down needs a selection before the last index.
	 */
	private void updateFolderButtons() {
		int idx = foldersList.getSelectedIndex();
		int size = foldersModel.size();
		btnRemoveFolder.setEnabled(idx >= 0 && size > 1);
		btnMoveUp.setEnabled(idx > 0);
		btnMoveDown.setEnabled(idx >= 0 && idx < size - 1);
	}

	/**
	 * Returns the translated labels shown on this panel as a fixed, unmodifiable list.
	 */
	public java.util.List<String> getSearchKeywords() {
		return java.util.List.of(I18n.t("config.cat.media"), I18n.t("config.card.mediaFolders"),
				I18n.t("config.desc.mediaFolders"), I18n.t("config.defaultMediaPath"), I18n.t("config.card.imageCache"),
				I18n.t("config.desc.imageCache"), I18n.t("config.imageCacheSize"), I18n.t("config.clearCache"));
	}

	/**
	 * Draws a 12x12 glyph centred at offset (6, 6) with a 1.5-wide rounded stroke, chosen by the
	 * ListAction.
	 */
	private static final class ListActionIcon implements javax.swing.Icon {
		private final ListAction action;

		ListActionIcon(ListAction action) {
			this.action = action;
		}

		@Override
		public int getIconWidth() {
			return 12;
		}

		@Override
		public int getIconHeight() {
			return 12;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Works on a copy so the hints, stroke and colour do not leak into the caller's
			// Graphics; the copy is disposed in finally.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
				// The colour follows the button's enabled state, so disabled buttons show a
				// subdued glyph, and enabled ones adapt to a dark or light theme.
				Color fg = c.isEnabled()
						? (ColorUtil.isDarkTheme() ? new Color(215, 220, 228) : new Color(65, 74, 88))
						: SettingsUiKit.subtleTextColor();
				g2.setColor(fg);
				g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				float cx = x + 6f;
				float cy = y + 6f;
				switch (action) {
				case ADD -> {
					g2.draw(new Line2D.Float(cx - 4f, cy, cx + 4f, cy));
					g2.draw(new Line2D.Float(cx, cy - 4f, cx, cy + 4f));
				}
				case REMOVE -> g2.draw(new Line2D.Float(cx - 4f, cy, cx + 4f, cy));
				// A vertical shaft from bottom to near the top plus a chevron whose tip sits at cy
				// - 3.8; DOWN mirrors it about the centre.
				case UP -> {
					g2.draw(new Line2D.Float(cx, cy + 4f, cx, cy - 3.5f));
					Path2D p = new Path2D.Float();
					p.moveTo(cx - 3.2f, cy - 0.5f);
					p.lineTo(cx, cy - 3.8f);
					p.lineTo(cx + 3.2f, cy - 0.5f);
					g2.draw(p);
				}
				case DOWN -> {
					g2.draw(new Line2D.Float(cx, cy - 4f, cx, cy + 3.5f));
					Path2D p = new Path2D.Float();
					p.moveTo(cx - 3.2f, cy + 0.5f);
					p.lineTo(cx, cy + 3.8f);
					p.lineTo(cx + 3.2f, cy + 0.5f);
					g2.draw(p);
				}
				}
			} finally {
				g2.dispose();
			}
		}
	}

}
