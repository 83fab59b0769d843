/*
 * Shows a person's media categories as MediaMap rows and edits them through an anonymous
 * TableEditManager. New and duplicate prompt for a label and reject empty labels and labels
 * already used by the person's categories. Delete closes the position gaps that the removed rows
 * leave, and deleting is refused while the first row is selected. A popup adapter forwards menu
 * actions to the edit manager. Selecting a row points the linked persons panel at that category
 * and refreshes the dialog's states.
 */
package de.soldetia.code.stammbaum.ui.media;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Categories;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.PanelButtonSet;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.PopupAdapter;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.ParentEditManager;
import de.soldetia.code.stammbaum.ui.pm.TableEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.NameUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;

public class MediaCategoryTablePanel extends TablePanel<MediaMap> {

	private static final long	serialVersionUID	= 1L;
	/**
	 * Built in the constructor before the popup is installed, because the popup adapter delegates
	 * to it; getEditManager exposes it to other panels.
	 */
	private TableEditManager<MediaMap> em;

	public MediaCategoryTablePanel(PersonView personView, MediaCategoryDialog mediaCategoryDialog,
	        MediaCategoryTableModel tableModel, MediaCategoryPersonsTablePanel mcpTablePanel) {
		super(ScaleMode.SCALE, tableModel);
		// Sorting is turned off for the position and label columns.
		rowSorter.setSortable(MediaCategoryTableModel.POSITION_IDX, false);
		rowSorter.setSortable(MediaCategoryTableModel.LABEL_IDX, false);
		setButtonPanel(PanelButtonSet.COMPACT_EDIT);

		em = new TableEditManager<MediaMap>(StammbaumFrame.getInstance(), personView, DatasetType.MediaCategory, this) {
			@Override
			public boolean doNew() {
				return doNew("");
			}

			@Override
			public boolean doNew(String label) {
				// The dialog is prefilled with the given label, and a null result counts as
				// cancel. Only after all checks pass does super.doNew create the row. For example,
				// if the person has a category "Photos", entering "Photos" shows the exists error
				// and creates nothing.
				label = showLabelDialog(label, I18n.t("media.cat.labelTitle"), I18n.t("media.cat.labelPrompt"));
				if (label == null) {
					return false;
				}
				if (label.length() == 0) {
					JOptionPane.showMessageDialog(MediaCategoryTablePanel.this, I18n.t("media.cat.emptyError"),
					        I18n.t("media.cat.invalidValueTitle"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				Categories mediaCategories = getPerson().getMediaCategories();
				for (Category c : mediaCategories) {
					if (label.equals(c.getLabel())) {
						JOptionPane.showMessageDialog(MediaCategoryTablePanel.this,
						        I18n.t("media.cat.existsError", label), I18n.t("media.cat.invalidValueTitle"),
						        JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}

				if (!super.doNew()) {
					return false;
				}

				// Assumes super.doNew appended the new dataset as the last model row, which then
				// gets the label and the selection.
				int row = tableModel.getRowCount() - 1;
				tableModel.setValueAt(label, row, MediaCategoryTableModel.LABEL_IDX);
				MediaCategoryTablePanel.this.select(row);
				return true;
			}

			@Override
			public int getDatasetId(Dataset<MediaMap> dataset) {
				// The edit manager identifies each row by its category id, not by the MediaMap's
				// own id.
				MediaMap mm = (MediaMap) dataset;
				return mm.getCategoryId();
			}

			@Override
			public String getDatasetString(Dataset<MediaMap> dataset) {
				MediaMap mm = (MediaMap) dataset;
				return mm.getCategory().toString();
			}

			@Override
			public void delete(int... datasetIds) {
				for (int datasetId : datasetIds) {
					int row = tableModel.getRowById(datasetId);
					// Ids with no matching row are skipped.
					if (row < 0) {
						continue;
					}
					// The deleted row's position is read before any row is renumbered, so it
					// serves as a fixed reference.
					int pos = (int) tableModel.getValueAt(row, MediaCategoryTableModel.POSITION_IDX);
					for (int i = 0; i < tableModel.getRowCount(); i++) {
						int refpos = (int) tableModel.getValueAt(i, MediaCategoryTableModel.POSITION_IDX);
						if (refpos > pos) {
							tableModel.setValueAt(--refpos, i, MediaCategoryTableModel.POSITION_IDX);
						}
					}
					MediaMap mediaMap = tableModel.getDatasetAt(row);
					int categoryId = mediaMap.getCategoryId();
					List<MediaMap> mediaMaps = App.mediaMaps.getByCategoryId(categoryId);
					for (MediaMap mm : mediaMaps) {
						if (mm.getId() == datasetId) {
							continue;
						}
						Person p = App.persons.getById(mm.getPersonId());
						List<MediaMap> personMediaMaps = p.getMediaMaps();
						// This person's map for the category is the reference point, and every map
						// of that person positioned after it moves up one place.
						MediaMap refMediaMap = p.getMediaMapByCategoryId(categoryId);
						for (MediaMap pmm : personMediaMaps) {
							if (pmm.getPosition() > refMediaMap.getPosition()) {
								int oldPosition = pmm.getPosition();
								int newPosition = oldPosition - 1;
								pmm.setPosition(newPosition);
								// The position changes directly on the MediaMap rather than
								// through setValueAt, so the old and new values are recorded in
								// the model's buffer here.
								tableModel.getBuffer().setValue(pmm, MediaCategoryTableModel.POSITION_IDX, oldPosition, newPosition);
							}
						}
					}

					super.delete(datasetId);
				}
				if (tableModel.getRowCount() > 0) {
					// One update event covers the position column of all rows. It is skipped for
					// an empty table, where the range 0 to -1 would be invalid.
					tableModel.fireTableChanged(new TableModelEvent(tableModel, 0, tableModel.getRowCount() - 1, MediaCategoryTableModel.POSITION_IDX,
					        TableModelEvent.UPDATE));
				}
				MediaTablePanel mediaTablePanel = personView.getPersonPanel().getMediaPanel();
				AdvancedTableModel<Medium> mediaTableModel = mediaTablePanel.getTableModel();
				// The person's media table is redrawn as well.
				mediaTableModel.fireTableDataChanged();
				if (tableModel.getRowCount() > 0) {
					MediaCategoryTablePanel.this.select(0);
				}
				else {
					// With no category left, the persons panel is reset to category id 0 and its
					// action states are recomputed.
					mcpTablePanel.getTableModel().setCategoryId(0);
					mcpTablePanel.getEditManager().updateStates();
				}
			}

			@Override
			public void doDuplicate(int datasetId) {
				// Builds a unique name from the source label and all current labels, and lets the
				// user edit it. The label is then validated the same way as in doNew.
				int sourceRow = tableModel.getRowById(datasetId);
				String label = (String) tableModel.getValueAt(sourceRow, MediaCategoryTableModel.LABEL_IDX);
				List<String> existingNames = new ArrayList<>();
				for (int i = 0; i < tableModel.getRowCount(); i++) {
					existingNames.add((String) tableModel.getValueAt(i, MediaCategoryTableModel.LABEL_IDX));
				}
				label = NameUtil.getUniqueName(label, existingNames);
				label = showLabelDialog(label, I18n.t("media.cat.labelTitle"), I18n.t("media.cat.labelPrompt"));
				if (label == null) {
					return;
				}
				if (label.length() == 0) {
					JOptionPane.showMessageDialog(MediaCategoryTablePanel.this, I18n.t("media.cat.emptyError"),
					        I18n.t("media.cat.invalidValueTitle"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				Categories mediaCategories = getPerson().getMediaCategories();
				for (Category c : mediaCategories) {
					if (label.equals(c.getLabel())) {
						JOptionPane.showMessageDialog(MediaCategoryTablePanel.this,
						        I18n.t("media.cat.existsError", label), I18n.t("media.cat.invalidValueTitle"),
						        JOptionPane.ERROR_MESSAGE);
						return;
					}
				}

				int sourceCatId = (int) tableModel.getValueAt(sourceRow, MediaCategoryTableModel.CATEGORY_ID_IDX);
				// The source category's maps are fetched before super.doDuplicate runs, so the
				// list cannot include maps created by the duplication.
				List<MediaMap> mediaMaps = App.mediaMaps.getByCategoryId(sourceCatId);
				super.doDuplicate(datasetId);
				// Like doNew, this relies on the duplicate being appended as the last model row.
				int targetRow = tableModel.getRowCount() - 1;
				tableModel.setValueAt(label, targetRow, MediaCategoryTableModel.LABEL_IDX);
				int targetCatId = (int) tableModel.getValueAt(targetRow, MediaCategoryTableModel.CATEGORY_ID_IDX);
				MediaCategoryPersonsTableModel mcpTableModel = mcpTablePanel.getTableModel();
				// The persons model is switched to the new category first, so configNewDataset
				// prepares each clone for that category.
				mcpTableModel.setCategoryId(targetCatId);
				for (MediaMap mm : mediaMaps) {
					if (mm.getId() == datasetId) {
						continue;
					}
					mm = mm.clone();
					mcpTableModel.configNewDataset(mm);
					// Each clone gets its own new position before it is added, instead of keeping
					// the source map's position.
					mm.setNewPosition();
					mcpTableModel.addDataset(mm);
				}
				MediaCategoryTablePanel.this.select(targetRow);
			}

			@Override
			public boolean canDelete() {
				if (!super.canDelete()) {
					return false;
				}
				// The lowest selected index being 0 means the selection includes the first table
				// row, and that row is never deletable.
				if (MediaCategoryTablePanel.this.table.getSelectionModel().getMinSelectionIndex() == 0) {
					return false;
				}
				return true;
			}
		};
		ParentEditManager.getInstance().addEM(em, personView, I18n.t("media.dataChanged"));

		installPopupMenu(new PopupAdapter() {
			@Override
			public void select(int index) {
				MediaMap mm = tableModel.getDatasetAt(index);
				Category category = mm.getCategory();
				MediaCategoryPersonsTableModel personsModel = mcpTablePanel.getTableModel();
				personsModel.setCategoryId(category.getId());
				mcpTablePanel.getEditManager().updateStates();
				mediaCategoryDialog.updateStates();
			}

			@Override
			public boolean hasMove() {
				return true;
			}

			@Override
			public boolean canUp(int[] modelRows) {
				return em.canUp(modelRows);
			}

			@Override
			public void up(int[] modelRows) {
				em.up(modelRows);
			}

			@Override
			public boolean canDown(int[] modelRows) {
				// Besides the edit manager's check, any row already at the last position (rowCount
				// - 1) blocks the move. With 4 rows, a row at position 3 cannot go down.
				if (!em.canDown(modelRows)) {
					return false;
				}
				int posIdx = tableModel.getPositionIndex();
				for (int row : modelRows) {
					int position = (int) tableModel.getValueAt(row, posIdx);
					if (position >= (tableModel.getRowCount() - 1)) {
						return false;
					}
				}
				return true;
			}

			@Override
			public void down(int[] modelRows) {
				// The check is repeated here because down can be invoked without a prior canDown.
				if (!canDown(modelRows)) {
					return;
				}
				em.down(modelRows);
			}

			@Override
			public boolean hasRename() {
				return true;
			}

			@Override
			public boolean canRename(int row) {
				// Rows out of range, and categories whose id is at or below ID_OFFSET, cannot be
				// renamed.
				if ((row < 0) || (row >= tableModel.getRowCount())
				        || (tableModel.getDatasetAt(row).getCategoryId() <= MediaCategoryTableModel.ID_OFFSET)) {
					return false;
				}
				return true;
			}

			@Override
			public void rename(int row) {
				String currentlabel = tableModel.getValueAt(row, MediaCategoryTableModel.LABEL_IDX).toString();
				String label = showLabelDialog(currentlabel, I18n.t("media.cat.renameTitle"),
				        I18n.t("media.cat.renamePrompt"));
				// Cancel or an unchanged label leaves the row untouched.
				if ((label == null) || label.equals(currentlabel)) {
					return;
				}
				if (label.isEmpty()) {
					JOptionPane.showMessageDialog(MediaCategoryTablePanel.this, I18n.t("media.cat.emptyError"),
					        I18n.t("media.cat.invalidValueTitle"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				int currentCatId = tableModel.getDatasetAt(row).getCategoryId();
				Categories mediaCategories = personView.getPerson().getMediaCategories();
				for (Category c : mediaCategories) {
					// The category being renamed is excluded from the duplicate check.
					if (c.getId() == currentCatId) {
						continue;
					}
					if (label.equals(c.getLabel())) {
						JOptionPane.showMessageDialog(MediaCategoryTablePanel.this,
						        I18n.t("media.cat.existsError", label), I18n.t("media.cat.invalidValueTitle"),
						        JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				tableModel.setValueAt(label, row, MediaCategoryTableModel.LABEL_IDX);
				// Refreshes the edit manager's states after the label change.
				em.updateStates();
			}

			@Override
			public boolean canNew() {
				return em.canNew();
			}

			@Override
			public boolean hasNewDialog() {
				return true;
			}

			@Override
			public void doNew() {
				em.doNew();
			}

			@Override
			public boolean canDuplicate() {
				return em.canDuplicate();
			}

			@Override
			public boolean hasDuplicateDialog() {
				return false;
			}

			@Override
			public void duplicate(int datasetId) {
				em.doDuplicate(datasetId);
			}

			@Override
			public boolean canDelete(int[] datasetIds) {
				return em.canDelete();
			}

			@Override
			public void delete(int[] datasetIds) {
				em.doDelete(datasetIds);
			}
		});
	}

	public TableEditManager<MediaMap> getEditManager() {
		return em;
	}

	/**
	 * Callers treat a null result as a cancelled dialog.
	 */
	private String showLabelDialog(String label, String title, String message) {
		return UiKit.showTextInputDialog(this, title, message, label);
	}
}
