/*
 * Shows and edits one person's media records as a table, where each row is a Medium with a file
 * path, category, position, content and notes. Edits go through a TableEditManager, which the
 * panel registers with the shared ParentEditManager. Files enter by drag and drop or through the
 * file chooser, are added as new rows of the table model, and are then queued with
 * MediaContentAutoClassifier. Moving rows up and down swaps position values with the nearest row
 * of the same category. A rename validates the name, moves the file on disk, updates the database,
 * evicts icon caches, refreshes the person views and requeues classification, undoing the database
 * writes and the move if the database fails.
 */
package de.soldetia.code.stammbaum.ui.media;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.model.Categories;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.persist.MediaContentAutoClassifier;
import de.soldetia.code.stammbaum.ui.CategoryCellEditor;
import de.soldetia.code.stammbaum.ui.CategoryComboBoxModel;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.PersonsTableModel;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.CellBuffer;
import de.soldetia.code.stammbaum.ui.comp.PanelButtonSet;
import de.soldetia.code.stammbaum.ui.comp.SafeFileChooser;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.WrapStringRenderer;
import de.soldetia.code.stammbaum.ui.comp.listener.PopupAdapter;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.ParentEditManager;
import de.soldetia.code.stammbaum.ui.pm.TableEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleElement;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

public class MediaTablePanel extends TablePanel<Medium> {
	
	private static final long serialVersionUID = 1L;

	private PersonView personView;
	/**
	 * Created in the constructor before the popup, the toolbar buttons and the drop targets, all
	 * of which call it; the null checks in the drop path still return early if it is unset.
	 */
	private TableEditManager<Medium> em;
	private CategoryCellEditor categoryCellEditor;
	private MediaContentCellEditor mediaContentCellEditor;
	/**
	 * Combo model owned by categoryCellEditor; setPerson and updateCategoryModel reload it from
	 * the person's media categories.
	 */
	private CategoryComboBoxModel categoryModel;
	private MediaCategoryDialog mediaCategoryDialog;

	/**
	 * Starts in the effective media folder and is reused by every "select file" action; updateUI
	 * refreshes its look explicitly.
	 */
	private SafeFileChooser fileChooser;
	private WrapStringRenderer wrapStringRenderer;

	/**
	 * Public entry without a target row, so the dropped files keep the default category and
	 * position of a new dataset.
	 */
	public void addDroppedFiles(final List<File> files) {
		addDroppedFiles(files, -1);
	}

	/**
	 * Adds one new medium per regular file, selects the new rows, and hands them to the
	 * classifier; a target row with a positive category id puts all of them into that category.
	 */
	private void addDroppedFiles(final List<File> files, final int targetModelRow) {
		if (files == null || files.isEmpty() || em == null) {
			return;
		}
		// Commits a running cell edit first, so it is not lost or applied to a shifted row once
		// rows are added.
		if (table.isEditing() && table.getCellEditor() != null) {
			table.getCellEditor().stopCellEditing();
		}
		if (!em.canNew()) {
			return;
		}
		int targetCategoryId = -1;
		// The row index came from an earlier, deferred drop event, so it is range-checked against
		// the current model.
		if (targetModelRow >= 0 && targetModelRow < tableModel.getRowCount()) {
			final Object catObj = tableModel.getValueAt(targetModelRow, MediaTableModel.CATEGORY_ID_IDX);
			// Example: a drop on a row with category id 3 gives every new medium category 3 and a
			// position from getNewPosition(3); a non-Integer value or an id of 0 or less leaves
			// them uncategorised.
			if (catObj instanceof Integer catId) {
				targetCategoryId = catId;
			}
		}
		int minViewIndex = -1;
		int maxViewIndex = -1;
		final List<Medium> droppedMedia = new ArrayList<>();
		for (final File f : files) {
			// Directories, missing files and null entries are skipped without a message.
			if (f == null || !f.isFile()) {
				continue;
			}
			try {
				final Medium medium = tableModel.createNewDataset();
				medium.setPath(f.getAbsolutePath());
				if (targetCategoryId > 0) {
					medium.setCategoryId(targetCategoryId);
					medium.setPosition(((MediaTableModel)tableModel).getNewPosition(targetCategoryId));
				}
				// Tracks the lowest and highest view index of the added rows so that one selection
				// interval covers them all; for example, view indices 7, 5 and 6 select 5 to 7,
				// and the interval also spans any rows the view places between them.
				final int modelIndex = tableModel.addDataset(medium);
				droppedMedia.add(medium);
				final int viewIndex = table.convertRowIndexToView(modelIndex);
				if (viewIndex >= 0) {
					if (minViewIndex < 0) {
						minViewIndex = maxViewIndex = viewIndex;
					} else {
						minViewIndex = Math.min(minViewIndex, viewIndex);
						maxViewIndex = Math.max(maxViewIndex, viewIndex);
					}
				}
			} catch (final RuntimeException ex) {
				ex.printStackTrace();
			}
		}
		if (minViewIndex != -1) {
			table.setRowSelectionInterval(minViewIndex, maxViewIndex);
		}
		table.requestFocusInWindow();
		em.updateStates();
		personView.getPersonPanel().getOverviewPanel().updateIcon();
		// Only media that were actually added are queued, and nothing is queued when every file
		// was skipped.
		if (!droppedMedia.isEmpty()) {
			MediaContentAutoClassifier.getInstance().enqueueUrgent(droppedMedia);
		}
	}


	/**
	 * Builds the model, the editors, the edit manager, the popup actions, the toolbar buttons and
	 * the drop targets, in that order; the buttons and drop targets need em to exist already.
	 */
	public MediaTablePanel(final PersonView personView) {
		super(ScaleMode.SCALE, new MediaTableModel(), true);
		this.personView = personView;
		mediaCategoryDialog = new MediaCategoryDialog(StammbaumFrame.getInstance(), personView);
		table.setBaseRowHeight(100);
		table.setFillsViewportHeight(true);
		// Returns the "filtered" hint when the filter panel is visible, the model has rows and the
		// filter text is not blank; returns the drop hint when there are no rows and the person
		// has an id above 0; otherwise returns null, so no hint is shown.
		table.setEmptyHintSupplier(() -> {
			if (getFilterPanel() != null && getFilterPanel().isVisible()
					&& tableModel.getRowCount() > 0) {
				final String q = getFilterPanel().getDefaultFilter();
				if (q != null && !q.isBlank()) {
					return I18n.t("table.emptyFiltered");
				}
			}
			final Person p = personView != null ? personView.getPerson() : null;
			if (tableModel.getRowCount() == 0 && p != null && p.getId() > 0) {
				return I18n.t("media.emptyDropHint");
			}
			return null;
		});
		wrapStringRenderer = new WrapStringRenderer();
		categoryCellEditor = new CategoryCellEditor();
		table.setDefaultEditor(Category.class, categoryCellEditor);
		categoryModel = categoryCellEditor.getCategoryModel();
		mediaContentCellEditor = new MediaContentCellEditor();
		table.setDefaultEditor(MediaContent.class, mediaContentCellEditor);
		final String defaultPath = DbManager.getEffectiveMediaFolder();
		fileChooser = new SafeFileChooser(defaultPath);
		fileChooser.setActionText(I18n.t("media.chooseAction"));
		setTableHeaderPopupMenu();
		setButtonPanel(PanelButtonSet.FULL_EDIT);
		installTabCardChrome(() -> I18n.t("personPanel.tab.media"),
				() -> this.personView != null ? this.personView.getPerson() : null);

		em = new TableEditManager<>(StammbaumFrame.getInstance(), personView, DatasetType.Medium, this);
		// Registers the edit manager with the shared manager, together with the message key shown
		// for unsaved media changes.
		ParentEditManager.getInstance().addEM(em, personView, I18n.t("media.dataChanged"));
		
		// Ctrl/Cmd+S saves while focus is anywhere inside this panel.
		registerKeyboardAction(
			em.getSaveHandler(),
			KeyStroke.getKeyStroke(KeyEvent.VK_S, ScaleElement.menuShortcut()),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
		);

		// Makes every column unsortable, so clicking a header does not re-sort the rows.
		for (int i=0; i<tableModel.getColumnCount(); i++) {
			getRowSorter().setSortable(i, false);
		}
		
		// Action callbacks shared by the context menu and the toolbar buttons below; each canX
		// check decides both menu availability and button enabling.
		final PopupAdapter mediaPopup = new PopupAdapter() {
			public boolean hasSelect() {
				return true;
			}
			public String getSelectLabel() {
				return I18n.t("common.open");
			}
			public boolean hasSelectDialog() {
				return true;
			}
			// Opening needs exactly one selected row, a non-blank actual path, a desktop that
			// supports OPEN, and an existing regular file.
			public boolean canSelect(final int row) {
				if (row < 0 || row >= tableModel.getRowCount() || !em.hasOneSelection()) {
					return false;
				}
				final String path = tableModel.getDatasetAt(row).getActualPath();
				if (path == null || path.isBlank()) {
					return false;
				}
				final File file = new File(path);
				if (!(Desktop.isDesktopSupported()
						&& Desktop.getDesktop().isSupported(Desktop.Action.OPEN)
						&& file.exists() && file.isFile())) {
					return false;
				}
				return true;
			}
			public void select(final int row) {
				// Checks again because the toolbar calls this directly with the current row;
				// failures from the desktop are only printed.
				if (!canSelect(row)) {
					return;
				}
				final String path = tableModel.getDatasetAt(row).getActualPath();
				final File file = new File(path);
				try {
					Desktop.getDesktop().open(file);
				} catch (Exception e) {
					e.printStackTrace(); // Datei konnte nicht geöffnet werden...
				}
			}
			public boolean hasSelectFile() {
				return true;
			}
			public boolean canSelectFile() {
				return em.hasOneSelection();
			}
			// The chooser preselects the existing file, or else a file with the same name in the
			// media folder, or else nothing. Example: a missing /old/a.jpg with an existing media
			// folder preselects <mediaFolder>/a.jpg.
			public void selectFile() {
				final int row = getSelectedModelRow();
				if (row < 0) {
					return;
				}
				final File defaultPath = new File(DbManager.getEffectiveMediaFolder());
				if (defaultPath.isDirectory()) {
					fileChooser.setCurrentDirectory(defaultPath);
				}
				final Medium medium = tableModel.getDatasetAt(row);
				final String actualPath = medium.getActualPath();
				if (actualPath != null && !actualPath.isBlank()) {
					final File file = new File(actualPath);
					if (file.exists()) {
						fileChooser.setSelectedFile(file);
					} else if (defaultPath.isDirectory()) {
						fileChooser.setSelectedFile(new File(defaultPath, file.getName()));
					} else {
						fileChooser.setSelectedFile(null);
					}
				} else {
					fileChooser.setSelectedFile(null);
				}
				final int ret = fileChooser.showOpenDialog(MediaTablePanel.this);
				if (ret != JFileChooser.APPROVE_OPTION || fileChooser.getSelectedFile() == null) {
					return;
				}
				// Writes the path through the model column rather than the Medium itself, so the
				// edit manager sees it as an unsaved change.
				tableModel.setValueAt(
					fileChooser.getSelectedFile().getAbsolutePath(),
					row,
					MediaTableModel.ACTUAL_PATH_IDX
				);
				personView.getPersonPanel().getOverviewPanel().updateIcon();
				em.updateStates();
			}
			public boolean hasRename() {
				return true;
			}
			// Renaming needs one selected row whose actual path points to an existing regular
			// file; unlike opening, it does not depend on desktop support.
			public boolean canRename(final int row) {
				if (row < 0 || row >= tableModel.getRowCount() || !em.hasOneSelection()) {
					return false;
				}
				final String path = tableModel.getDatasetAt(row).getActualPath();
				if (path == null || path.isEmpty()) {
					return false;
				}
				final File file = new File(path);
				if (!file.exists() || !file.isFile()) {
					return false;
				}
				return true;
			}
			public void rename(final int row) {
				renameMediaFile(row);
			}
			public boolean hasMove() {
				return true;
			}
			// Every selected row must have a lower position in its own category; a single row at
			// the top of its category disables the whole move, and so does an active cell edit.
			public boolean canUp(final int[] modelRows) {
				if (table.isEditing() || !em.hasSelection() || modelRows == null || modelRows.length == 0) {
					return false;
				}
				for (final int row : modelRows) {
					if (row < 0 || row >= tableModel.getRowCount()) {
						return false;
					}
					final int pos = (int)tableModel.getValueAt(row, MediaTableModel.POSITION_IDX);
					final int catId = (int)tableModel.getValueAt(row, MediaTableModel.CATEGORY_ID_IDX);
					if (findAdjacentRowInCategory(catId, pos, -1) < 0) {
						return false;
					}
				}
				return true;
			}
			// Each row swaps position values with its nearest predecessor in the category.
			// Example: positions B=2, A=5, C=9 with A and C selected and processed A first: A
			// swaps with B (A=2, B=5), then C swaps with B (C=5, B=9), so the block moves up
			// together.
			public void up(final int[] modelRows) {
				if (!canUp(modelRows)) {
					return;
				}
				for (final int row : modelRows) {
					final int pos = (int)tableModel.getValueAt(row, MediaTableModel.POSITION_IDX);
					final int catId = (int)tableModel.getValueAt(row, MediaTableModel.CATEGORY_ID_IDX);
					final int adjRow = findAdjacentRowInCategory(catId, pos, -1);
					if (adjRow >= 0) {
						final int adjPos = (int)tableModel.getValueAt(adjRow, MediaTableModel.POSITION_IDX);
						tableModel.setValueAt(pos, adjRow, MediaTableModel.POSITION_IDX);
						tableModel.setValueAt(adjPos, row, MediaTableModel.POSITION_IDX);
					}
				}
				// A swap can change rows outside the selection, so the update event covers the
				// position column of every row.
				if (tableModel.getRowCount() > 0) {
					tableModel.fireTableChanged(new TableModelEvent(tableModel, 0, tableModel.getRowCount() - 1, MediaTableModel.POSITION_IDX, TableModelEvent.UPDATE));
				}
				em.updateStates();
				personView.getPersonPanel().getOverviewPanel().updateIcon();
			}
			// Mirror of canUp: every selected row needs a higher position in its category.
			public boolean canDown(final int[] modelRows) {
				if (table.isEditing() || !em.hasSelection() || modelRows == null || modelRows.length == 0) {
					return false;
				}
				for (final int row : modelRows) {
					if (row < 0 || row >= tableModel.getRowCount()) {
						return false;
					}
					final int pos = (int)tableModel.getValueAt(row, MediaTableModel.POSITION_IDX);
					final int catId = (int)tableModel.getValueAt(row, MediaTableModel.CATEGORY_ID_IDX);
					if (findAdjacentRowInCategory(catId, pos, 1) < 0) {
						return false;
					}
				}
				return true;
			}
			// Same swap logic toward higher positions; the toolbar passes the rows in reverse
			// order, so a selected block moves down without a row overtaking its selected
			// neighbour.
			public void down(final int[] modelRows) {
				if (!canDown(modelRows)) {
					return;
				}
				for (final int row : modelRows) {
					final int pos = (int)tableModel.getValueAt(row, MediaTableModel.POSITION_IDX);
					final int catId = (int)tableModel.getValueAt(row, MediaTableModel.CATEGORY_ID_IDX);
					final int adjRow = findAdjacentRowInCategory(catId, pos, 1);
					if (adjRow >= 0) {
						final int adjPos = (int)tableModel.getValueAt(adjRow, MediaTableModel.POSITION_IDX);
						tableModel.setValueAt(pos, adjRow, MediaTableModel.POSITION_IDX);
						tableModel.setValueAt(adjPos, row, MediaTableModel.POSITION_IDX);
					}
				}
				if (tableModel.getRowCount() > 0) {
					tableModel.fireTableChanged(new TableModelEvent(tableModel, 0, tableModel.getRowCount() - 1, MediaTableModel.POSITION_IDX, TableModelEvent.UPDATE));
				}
				em.updateStates();
				personView.getPersonPanel().getOverviewPanel().updateIcon();
			}
			public boolean hasCategories() {
				return true;
			}
			public boolean canCategories() {
				return !em.dissonant();
			}
			// The person is handed to the dialog only when it has an id above 0; with no category
			// rows the dialog is not shown at all.
			public void showCategories() {
				final Person currentPerson = getTableModel().getPerson();
				if (currentPerson  != null && currentPerson.getId() > 0) {
					mediaCategoryDialog.setPerson(currentPerson);
				}
				if (mediaCategoryDialog.getCategoryTableModel().getRowCount() == 0) {
					return;
				}
				mediaCategoryDialog.getCategoryTablePanel().select(0);
				mediaCategoryDialog.updateStates();
				mediaCategoryDialog.setLocationRelativeTo(em.getParent());
				mediaCategoryDialog.setVisible(true);
				// Both edit managers of the dialog are saved after setVisible returns, before the
				// category model and the table are refreshed.
				final TableEditManager<MediaMap> cem = mediaCategoryDialog.getCategoryEditManager();
				cem.save();
				final TableEditManager<MediaMap> cpem = mediaCategoryDialog.getCategoryPersonsEditManager();
				cpem.save();
				updateCategoryModel();
				tableModel.fireTableDataChanged();
				em.updateStates();
				personView.getPersonPanel().getOverviewPanel().updateIcon();
				final StammbaumFrame frame = StammbaumFrame.getInstance();
				// In the split view, the other person's media panel also reloads its categories,
				// table and icon.
				if (frame != null && !frame.isSimpleView()) {
					final PersonView otherPv = (frame.getPersonView() == personView) ? frame.getPersonView2() : frame.getPersonView();
					if (otherPv != null && otherPv.getPersonPanel() != null && otherPv.getPersonPanel().getMediaPanel() != null) {
						final MediaTablePanel otherMtp = otherPv.getPersonPanel().getMediaPanel();
						otherMtp.updateCategoryModel();
						otherMtp.getTableModel().fireTableDataChanged();
						if (otherMtp.getEditManager() != null) {
							otherMtp.getEditManager().updateStates();
						}
						otherPv.getPersonPanel().getOverviewPanel().updateIcon();
					}
				}
				// After categories change, every unclassified medium is queued again.
				MediaContentAutoClassifier.getInstance().enqueueAllUnclassified();
			}
			// New, duplicate and delete go straight to the edit manager; the dataset ids given to
			// canDelete are not used by this check.
			public boolean canNew() {
				return em.canNew();
			}
			public boolean hasNewDialog() {
				return false;
			}
			public void doNew() {
				em.doNew();
			}
			public boolean canDuplicate() {
				return em.canDuplicate();
			}
			public boolean hasDuplicateDialog() {
				return false;
			}
			public void duplicate(final int datasetId) {
				em.doDuplicate(datasetId);
			}
			public boolean canDelete(final int[] datasetIds) {
				return em.canDelete();
			}
			public void delete(int[] datasetIds) {
				em.doDelete(datasetIds);
			}
		};
		installPopupMenu(mediaPopup);

		addActionBarSeparator();
		// Toolbar buttons reuse the popup callbacks, so menu and buttons share the same enabling
		// rules.
		final ScaleButton cmdOpenMedia = addSecondaryActionButton(I18n.t("common.open"), e -> {
			final int row = getSelectedModelRow();
			if (row >= 0) {
				mediaPopup.select(row);
			}
		});
		final ScaleButton cmdSelectFile = addSecondaryActionButton(I18n.t("table.selectFile"), e -> mediaPopup.selectFile());
		final ScaleButton cmdMoveUp = addSecondaryActionButton("▲", e -> mediaPopup.up(getSelectedModelRows()));
		cmdMoveUp.setToolTipText(I18n.t("common.up"));
		UiKit.styleToolbarButton(cmdMoveUp);
		final ScaleButton cmdMoveDown = addSecondaryActionButton("▼", e -> mediaPopup.down(getSelectedModelRowsReverse()));
		cmdMoveDown.setToolTipText(I18n.t("common.down"));
		UiKit.styleToolbarButton(cmdMoveDown);
		final ScaleButton cmdCategories = addSecondaryActionButton(I18n.t("table.categories"), e -> mediaPopup.showCategories());
		// Recomputes the enabled state of all five buttons; it runs when a selection settles, on
		// any model change, when the save button's enabled state changes, and once at
		// construction.
		final Runnable syncMediaButtons = () -> {
			final int row = getSelectedModelRow();
			final int[] rows = getSelectedModelRows();
			cmdOpenMedia.setEnabled(mediaPopup.canSelect(row));
			cmdSelectFile.setEnabled(mediaPopup.canSelectFile());
			cmdMoveUp.setEnabled(mediaPopup.canUp(rows));
			cmdMoveDown.setEnabled(mediaPopup.canDown(rows));
			cmdCategories.setEnabled(mediaPopup.canCategories());
		};
		table.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				syncMediaButtons.run();
			}
		});
		tableModel.addTableModelListener(e -> syncMediaButtons.run());
		if (getSaveButton() != null) {
			getSaveButton().addPropertyChangeListener("enabled", e -> syncMediaButtons.run());
		}
		syncMediaButtons.run();

		// The panel itself accepts drops without resolving a row, so no category is taken; the
		// table and its parent resolve the row under the cursor. The parent is skipped while the
		// table has none.
		installMediaDropTarget(this, false);
		installMediaDropTarget(table, true);
		if (table.getParent() != null) {
			installMediaDropTarget(table.getParent(), true);
		}
	}
	
	
	/**
	 * Linear scan that returns the row of the same category whose position is the largest value
	 * below pos (direction < 0) or the smallest value above it (direction > 0), or -1 if there is
	 * none. Example: positions 1, 4 and 7 with pos 4 give the row at 1 going up and the row at 7
	 * going down; equal positions never count as neighbours.
	 */
	private int findAdjacentRowInCategory(final int catId, final int pos, final int direction) {
		int bestRow = -1;
		int bestPos = direction < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			final int refCatId = (int)tableModel.getValueAt(i, MediaTableModel.CATEGORY_ID_IDX);
			if (refCatId == catId) {
				final int refPos = (int)tableModel.getValueAt(i, MediaTableModel.POSITION_IDX);
				if (direction < 0 && refPos < pos && refPos > bestPos) {
					bestPos = refPos;
					bestRow = i;
				} else if (direction > 0 && refPos > pos && refPos < bestPos) {
					bestPos = refPos;
					bestRow = i;
				}
			}
		}
		return bestRow;
	}
	
	
	/**
	 * Accepts file-list drags only while the edit manager allows new datasets; the drop itself
	 * does not re-check this, because addDroppedFiles does.
	 */
	private void installMediaDropTarget(final Component comp, final boolean resolveTableRow) {
		new DropTarget(comp, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
			@Override
			public void dragEnter(final DropTargetDragEvent evt) {
				check(evt);
			}
			@Override
			public void dragOver(final DropTargetDragEvent evt) {
				check(evt);
			}
			private void check(final DropTargetDragEvent evt) {
				if (em == null || !em.canNew() || !evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					evt.rejectDrag();
				} else {
					evt.acceptDrag(DnDConstants.ACTION_COPY);
				}
			}
			@Override
			public void drop(final DropTargetDropEvent evt) {
				if (!evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					evt.rejectDrop();
					return;
				}
				evt.acceptDrop(DnDConstants.ACTION_COPY);
				final Object source;
				try {
					source = evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				} catch (final Exception ex) {
					evt.dropComplete(false);
					return;
				}
				// Anything that is not a List is rejected, and non-File elements in the list are
				// dropped silently.
				if (!(source instanceof List<?> sourceList)) {
					evt.dropComplete(false);
					return;
				}
				final List<File> files = new ArrayList<>(sourceList.size());
				for (final Object elem : sourceList) {
					if (elem instanceof File f) {
						files.add(f);
					}
				}
				int modelRow = -1;
				if (resolveTableRow) {
					// The drop point is converted into table coordinates, since comp may be the
					// table's parent; a drop below the last row leaves modelRow at -1.
					final Point pt = SwingUtilities.convertPoint(comp, evt.getLocation(), table);
					final int viewRow = table.rowAtPoint(pt);
					if (viewRow >= 0 && viewRow < table.getRowCount()) {
						modelRow = table.convertRowIndexToModel(viewRow);
					}
				}
				// The drop is completed first, and the rows are added later on the event thread,
				// so the drag-and-drop operation ends before any model changes or dialogs happen.
				evt.dropComplete(true);
				final int targetRow = modelRow;
				SwingUtilities.invokeLater(() -> addDroppedFiles(files, targetRow));
			}
		}, true);
	}


	/**
	 * Matches the notes column by model index, so the renderer is set wherever that column
	 * currently sits in the view.
	 */
	public void initColumns(final List<Column> columns) {
        // Grundkonfiguration durch super-Methode
        super.initColumns(columns);

        // Mehrzeilige Darstellung der Textspalte durch den WrapStringRenderer
		Enumeration<TableColumn> colEnum = table.getColumnModel().getColumns();
		while (colEnum.hasMoreElements()) {
			TableColumn tc = colEnum.nextElement();
			if (tc.getModelIndex() == MediaTableModel.NOTES_IDX) {
				tc.setCellRenderer(wrapStringRenderer);
			}
		}
    }

	public TableEditManager<Medium> getEditManager() {
		return em;
	}

	public MediaCategoryDialog getMediaCategoryDialog() {
		return mediaCategoryDialog;
	}
	
	
	/**
	 * Reads the categories of the person currently set on the model; it needs setPerson to have
	 * run.
	 */
	public void updateCategoryModel() {
		categoryModel.setCategories(getTableModel().getPerson().getMediaCategories());
	}


	/**
	 * Cancels rather than commits a running edit, so the half-typed value is not written into the
	 * newly loaded person's rows; person must not be null.
	 */
	public void setPerson(final Person person) {
		if (table.isEditing() && table.getCellEditor() != null) {
			table.getCellEditor().cancelCellEditing();
		}
		selectionModel.clearSelection();
		tableModel.setPerson(person);
		final Categories categories = person.getMediaCategories();
		categoryModel.setCategories(categories);
		// The category dialog receives only persisted persons, the same rule as in showCategories.
		if (person.getId() > 0) {
			mediaCategoryDialog.setPerson(person);
		}
		em.updateStates();
		refreshTabCardHeader();
	}
	
	
	public void updateConfig() {
		// Only when the image cache size is 0 does it reload the current person into the model and
		// repaint the blob column.
		if (App.config.getImageCacheSizeInBytes() == 0) {
			final MediaTableModel mtm = (MediaTableModel)tableModel;
			mtm.setPersonInternal(mtm.getPerson());
			mtm.fireColumnUpdate(MediaTableModel.BLOB_IDX);
		}
	} 


	/**
	 * Dateinamens-Validierung für einen Umbenennungsvorgang.
	 */
	public static boolean isValidFileName(final String fileName) {
		// Examples: "photo.jpg" passes; "photo.", "photo " and "a:b.jpg" fail, and so do names
		// with control characters below 0x20.
		if (fileName == null || fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
			return false;
		}
		if (fileName.endsWith(".") || Character.isWhitespace(fileName.charAt(fileName.length() - 1))) {
			return false;
		}
		if (fileName.contains("/") || fileName.contains("\\") || fileName.contains(File.separator)) {
			return false;
		}
		for (int i = 0; i < fileName.length(); i++) {
			final char c = fileName.charAt(i);
			if (c < 0x20 || "<>:\"/\\|?*".indexOf(c) >= 0) {
				return false;
			}
		}
		try {
			final Path p = Paths.get(fileName);
			// The final check rejects anything the platform parses as absolute or as more than one
			// path element.
			return !p.isAbsolute() && p.getNameCount() == 1;
		} catch (final InvalidPathException ex) {
			return false;
		}
	}

	/**
	 * Benennt eine Datei im gleichen Verzeichnis um. Zeigen alter und neuer
	 * Name auf dieselbe Datei (z. B. bei nur geänderter Groß-/Kleinschreibung),
	 * wird atomar verschoben; wird das nicht unterstützt, erfolgt die
	 * Umbenennung über eine temporäre Datei.
	 */
	public static void renameFileOnDisk(final File oldFile, final File newFile,
			final boolean sameFile) throws IOException {
		final Path oldPath = oldFile.toPath();
		final Path newPath = newFile.toPath();
		// For a different target, a plain move is used, which fails if the target already exists.
		if (!sameFile) {
			Files.move(oldPath, newPath);
			return;
		}
		// Example: renaming "Photo.JPG" to "photo.jpg" on a file system that ignores case, where
		// both names resolve to the same file.
		try {
			Files.move(oldPath, newPath, StandardCopyOption.ATOMIC_MOVE);
		} catch (final AtomicMoveNotSupportedException ex) {
			final File parentDir = oldFile.getParentFile();
			if (parentDir == null) {
				throw ex;
			}
			File tempFile;
			// The temp name gets a nanoTime suffix, and the loop repeats until that name is
			// unused.
			do {
				tempFile = new File(parentDir, oldFile.getName() + ".renametmp" + System.nanoTime());
			} while (tempFile.exists());
			final Path tempPath = tempFile.toPath();
			Files.move(oldPath, tempPath);
			try {
				Files.move(tempPath, newPath);
			} catch (final IOException moveEx) {
				// If the second move fails, the file is moved back to the old name; a failure of
				// that step is attached to the thrown exception as suppressed.
				try {
					Files.move(tempPath, oldPath);
				} catch (final IOException rollbackEx) {
					moveEx.addSuppressed(rollbackEx);
				}
				throw moveEx;
			}
		}
	}

	/**
	 * Ermittelt alle Medien (über alle Medienlisten in App.media), deren
	 * Pfad auf dieselbe Datei wie das umzubenennende Objekt zeigt. Beinhaltet
	 * das {@code selectedMedium} immer auch dann, wenn es selbst nicht mehr
	 * in {@code App.media} enthalten ist.
	 */
	public static List<Medium> findAffectedMedia(final Medium selectedMedium, final File oldFile) {
		return findAffectedMedia(selectedMedium, oldFile, App.media);
	}

	public static List<Medium> findAffectedMedia(final Medium selectedMedium, final File oldFile,
			final Iterable<Medium> allMedia) {
		final List<Medium> affected = new ArrayList<>();
		// The selected medium is added first, without a path check, so it is included even when
		// its file is unreadable.
		if (selectedMedium != null) {
			affected.add(selectedMedium);
		}
		if (oldFile == null || allMedia == null) {
			return affected;
		}
		final Path oldPath = oldFile.toPath();
		for (final Medium m : allMedia) {
			if (m == null) {
				continue;
			}
			boolean alreadyAdded = false;
			// Duplicates are detected by reference, so equal but distinct Medium objects are both
			// kept.
			for (final Medium existing : affected) {
				if (existing == m) {
					alreadyAdded = true;
					break;
				}
			}
			if (alreadyAdded) {
				continue;
			}
			final String actualPath = m.getActualPath();
			if (actualPath == null || actualPath.isEmpty()) {
				continue;
			}
			try {
				final Path p = Paths.get(actualPath);
				// isSameFile also matches different spellings of one file, such as a relative and
				// an absolute path; media whose paths cannot be checked are skipped.
				if (Files.exists(p) && Files.isSameFile(p, oldPath)) {
					affected.add(m);
				}
			} catch (final IOException | InvalidPathException ignore) {
			}
		}
		return affected;
	}

	/**
	 * Prüft, ob der Pfad eines Mediums in einem der MediaTablePanels beider
	 * Personen noch nicht final persistiert ist (und damit nicht in die
	 * Datenbank geschrieben werden darf).
	 */
	private boolean isMediumPathUnpersisted(final Medium m) {
		// A medium counts as unpersisted if this view's buffer or the other view's buffer holds it
		// as new or has its actual-path column modified; in the simple view only this buffer is
		// checked.
		if (tableModel.getBuffer().isNewDataset(m) || tableModel.getBuffer().isColumnModified(m, MediaTableModel.ACTUAL_PATH_IDX)) {
			return true;
		}
		final StammbaumFrame frame = StammbaumFrame.getInstance();
		if (frame == null || frame.isSimpleView()) {
			return false;
		}
		final PersonView pv1 = frame.getPersonView();
		final PersonView pv2 = frame.getPersonView2();
		final PersonView otherPv = (pv1 == personView) ? pv2 : pv1;
		if (otherPv == null || otherPv.getPersonPanel() == null) {
			return false;
		}
		final CellBuffer<Medium> otherBuffer = otherPv.getPersonPanel().getMediaPanel().getTableModel().getBuffer();
		return otherBuffer.isNewDataset(m) || otherBuffer.isColumnModified(m, MediaTableModel.ACTUAL_PATH_IDX);
	}

	/**
	 * Zeigt den Dateinamen-Eingabedialog zur Umbenennung an. Liefert {@code null},
	 * wenn der Benutzer abgebrochen hat.
	 */
	private String showRenameDialog(final String currentName) {
		// Preselects the name without its extension: "photo.jpg" selects 0 to 5, while ".hidden"
		// (dot at index 0) selects the whole name.
		final int dotIndex = currentName.lastIndexOf('.');
		final int selectEnd = (dotIndex > 0) ? dotIndex : currentName.length();
		return UiKit.showTextInputDialog(
			MediaTablePanel.this,
			I18n.t("media.cat.renameTitle"),
			I18n.t("media.rename.filePrompt"),
			currentName,
			selectEnd
		);
	}

	/**
	 * Aktualisiert nach einer Umbenennung die UI einer Personenansicht:
	 * Bild-Cache, MediaTableModel und Icon sowie (sofern vorhanden) den
	 * zugehörigen PersonsTableModel-Bildcache.
	 */
	private void refreshPersonView(final PersonView pv, final List<Medium> affectedMedia,
			final Map<Medium, String> oldPaths, final String oldActualPath, final String newPath) {
		// Evicts the icons for the old path, the new path and each medium's stored path, then
		// repaints only the rows present in that view; media from other persons give -1 and are
		// skipped.
		if (pv == null || pv.getPersonPanel() == null) {
			return;
		}
		final AdvancedTableModel mediaModel = pv.getPersonPanel().getMediaPanel().getTableModel();
		if (mediaModel instanceof MediaTableModel) {
			final MediaTableModel mtm = (MediaTableModel)mediaModel;
			mtm.evictCachedIcon(oldActualPath);
			mtm.evictCachedIcon(newPath);
			for (final Medium m : affectedMedia) {
				mtm.evictCachedIcon(oldPaths.get(m));
			}
			for (final Medium m : affectedMedia) {
				final int r = mtm.getRowById(m.getId());
				if (r >= 0) {
					mtm.fireTableRowsUpdated(r, r);
				}
			}
		}
		final AdvancedTableModel personsModel = pv.getTableModel();
		if (personsModel instanceof PersonsTableModel) {
			((PersonsTableModel)personsModel).clearImageCache();
		}
		pv.getPersonPanel().getOverviewPanel().updateIcon();
	}

	/**
	 * Runs silently only when renaming is possible and a license exists; otherwise it returns
	 * without any message.
	 */
	private void renameMediaFile(final int row) {
		if (!getPopupListener().canRename(row)) {
			return;
		}
		if (!LicenseHandler.hasLicense()) {
			return;
		}
		final Medium selectedMedium = tableModel.getDatasetAt(row);
		final File oldFile = new File(selectedMedium.getActualPath()).getAbsoluteFile();
		final String oldName = oldFile.getName();
		final File parentDir = oldFile.getParentFile();
		if (parentDir == null) {
			return;
		}

		// 1. Eingabe des neuen Dateinamens im Dateisystem-Ordner des Mediums.
		String newName;
		File newFile;
		boolean sameFile;
		String inputName = oldName;
		// The dialog loop: cancel ends the rename; empty input shows an error and restores the old
		// name; an unchanged name ends without action; an invalid or already taken name shows an
		// error and re-prompts with what was typed; a name that resolves to the same file goes
		// ahead with sameFile set.
		while (true) {
			final String input = showRenameDialog(inputName);
			if (input == null) {
				return;
			}
			if (input.isEmpty()) {
				JOptionPane.showMessageDialog(MediaTablePanel.this,
					I18n.t("media.rename.emptyFileError"),
					I18n.t("media.cat.invalidValueTitle"), JOptionPane.ERROR_MESSAGE);
				inputName = oldName;
				continue;
			}
			newName = input;
			if (newName.equals(oldName)) {
				return;
			}
			if (!isValidFileName(newName)) {
				JOptionPane.showMessageDialog(MediaTablePanel.this,
					I18n.t("media.rename.invalidFileError"),
					I18n.t("media.cat.invalidValueTitle"), JOptionPane.ERROR_MESSAGE);
				inputName = newName;
				continue;
			}
			newFile = new File(parentDir, newName);
			sameFile = false;
			if (newFile.exists()) {
				try {
					sameFile = Files.isSameFile(oldFile.toPath(), newFile.toPath());
				} catch (final IOException ex) {
					sameFile = false;
				}
				if (!sameFile) {
					JOptionPane.showMessageDialog(MediaTablePanel.this,
						I18n.t("media.rename.existsFileError", newName),
						I18n.t("media.cat.invalidValueTitle"), JOptionPane.ERROR_MESSAGE);
					inputName = newName;
					continue;
				}
			}
			break;
		}

		// 2. Alle Medien ermitteln, die auf dieselbe Datei zeigen.
		final List<Medium> affectedMedia = findAffectedMedia(selectedMedium, oldFile);
		// Stores the path each medium held before the rename, keyed by reference, to match
		// findAffectedMedia; it serves the database rollback and cache eviction.
		final Map<Medium, String> oldPaths = new IdentityHashMap<>();
		for (final Medium m : affectedMedia) {
			oldPaths.put(m, m.getPath());
		}

		// 3. Datei auf der Festplatte umbenennen.
		try {
			renameFileOnDisk(oldFile, newFile, sameFile);
		} catch (final IOException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(MediaTablePanel.this,
				I18n.t("media.rename.failedError", oldName),
				I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		final String newPath = newFile.getAbsolutePath();

		// 4. Datenbank aktualisieren (nur für bereits persistierte Medien).
		final List<Medium> dbUpdated = new ArrayList<>();
		// Media still unpersisted are skipped here, because their path is written later with the
		// pending edit. On an SQLException, the media already updated get their old paths back,
		// the file is moved back, and the method returns. The Medium objects are still unchanged
		// at that point, because setPath runs only in step 5.
		if (DbManager.isConnected()) {
			try {
				for (final Medium m : affectedMedia) {
					if (!isMediumPathUnpersisted(m)) {
						DbManager.updateMediumPath(m.getId(), newPath);
						dbUpdated.add(m);
					}
				}
			} catch (final SQLException ex) {
				ex.printStackTrace();
				for (final Medium m : dbUpdated) {
					try {
						DbManager.updateMediumPath(m.getId(), oldPaths.get(m));
					} catch (final SQLException rollbackEx) {
						rollbackEx.printStackTrace();
					}
				}
				try {
					renameFileOnDisk(newFile, oldFile, sameFile);
				} catch (final IOException rollbackEx) {
					rollbackEx.printStackTrace();
				}
				JOptionPane.showMessageDialog(MediaTablePanel.this,
					I18n.t("error.dbUpdate"),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// 5. Bild-/Icon-Caches bereinigen und Medium-Pfade anpassen.
		final String oldActualPath = oldFile.getAbsolutePath();
		// Clears the shared icon cache for every path involved, then points each affected medium,
		// including media of other persons, to the absolute new path.
		ImageManager.evictCachedIcon(oldActualPath);
		ImageManager.evictCachedIcon(newPath);
		for (final Medium m : affectedMedia) {
			ImageManager.evictCachedIcon(oldPaths.get(m));
			m.setPath(newPath);
		}

		// 6. Die UI der Personenansicht(en) aktualisieren (bei komplexer Ansicht beide).
		refreshPersonView(personView, affectedMedia, oldPaths, oldActualPath, newPath);
		// In the simple view only this view is refreshed; otherwise the other person view is
		// refreshed too.
		final StammbaumFrame frame = StammbaumFrame.getInstance();
		if (frame != null && !frame.isSimpleView()) {
			final PersonView pv1 = frame.getPersonView();
			final PersonView pv2 = frame.getPersonView2();
			final PersonView otherPv = (pv1 == personView) ? pv2 : pv1;
			refreshPersonView(otherPv, affectedMedia, oldPaths, oldActualPath, newPath);
		}

		// Refreshes the edit buttons after the paths have changed.
		em.updateStates();

		// 7. Automatisch ermittelte Medieninhalte zurücksetzen und
		// alle betroffenen Medien neu klassifizieren lassen.
		if (!affectedMedia.isEmpty()) {
			final MediaContentAutoClassifier autoClassifier = MediaContentAutoClassifier.getInstance();
			for (final Medium m : affectedMedia) {
				if (!autoClassifier.isAutoQualified(m.getId())) {
					continue;
				}
				autoClassifier.clearAutoQualified(m.getId());
				m.setContent(MediaContent.Other);
				if (!tableModel.getBuffer().isNewDataset(m)) {
					tableModel.getBuffer().clearColumn(m, MediaTableModel.CONTENT_IDX);
				}
				final int r = tableModel.getRowById(m.getId());
				if (r >= 0) {
					tableModel.fireTableCellUpdated(r, MediaTableModel.CONTENT_IDX);
				}
			}
			autoClassifier.enqueueUrgent(affectedMedia);
		}
	}
	
	
	/**
	 * The null checks let this run before the constructor has assigned the editors and the
	 * chooser. The chooser is not in the component tree, so it needs its own look-and-feel update.
	 */
	@Override
	public void updateUI() {
		super.updateUI();
		if (categoryCellEditor != null) categoryCellEditor.updateUI();
		if (mediaContentCellEditor != null) mediaContentCellEditor.updateUI();
		if (fileChooser != null) SwingUtilities.updateComponentTreeUI(fileChooser);
	}
}
