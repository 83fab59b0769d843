/*
 * Table panel for the persons of a media category, with add and remove buttons and a popup menu
 * that both go through one TableEditManager registered with the ParentEditManager. Adding opens a
 * multi-select person dialog that hides persons already listed; each taken-over person becomes a
 * new media map in the current category. Removing another person's map closes the gap in that
 * person's positions. Removing the current person's own map deletes the whole category from the
 * dialog's category table and moves the selection to a neighbouring category. canNew and canDelete
 * restrict edits by category id and selection.
 */
package de.soldetia.code.stammbaum.ui.media;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.PersonIndexes;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.SelectPersonsDialog;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.PanelButtonSet;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.PopupAdapter;
import de.soldetia.code.stammbaum.ui.pm.ParentEditManager;
import de.soldetia.code.stammbaum.ui.pm.SelectionListener;
import de.soldetia.code.stammbaum.ui.pm.TableEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;

public class MediaCategoryPersonsTablePanel extends TablePanel<MediaMap> {

	private static final long serialVersionUID = 1L;

	private TableEditManager<MediaMap> em;

	public MediaCategoryPersonsTablePanel(final PersonView personView, final MediaCategoryPersonsTableModel tableModel) {
		super(ScaleMode.SCALE, tableModel, true);

		setButtonPanel(PanelButtonSet.ADD_REMOVE);

		em = new TableEditManager<MediaMap>(StammbaumFrame.getInstance(), personView, DatasetType.MediaMap, this) {

			@Override
			public boolean doNew() {
				final SelectPersonsDialog d = new SelectPersonsDialog(StammbaumFrame.getInstance(), em.getPersonView(), I18n.t("common.persons"), em.getPerson(), ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				// Every person already in the table is excluded from the selection dialog by
				// matching their id against the person index id column.
				for (int row = 0; row < tableModel.getRowCount(); row++) {
					int id = (int) tableModel.getValueAt(row, MediaCategoryPersonsTableModel.PERSON_ID_IDX);
					d.addBaseFilter(RowFilter.notFilter(RowFilter.numberFilter(RowFilter.ComparisonType.EQUAL, id, PersonIndexes.ID_IDX)));
				}
				d.setSelectionListener(new SelectionListener() {
					@Override
					public void doTakeOver(int[] datasetIds) {
						if (datasetIds.length == 0) {
							return;
						}
						// Each taken-over person is also excluded at once, so a second take-over
						// in the same dialog cannot add them twice.
						for (int id : datasetIds) {
							MediaMap mm = tableModel.createNewDataset();
							mm.setPersonId(id);
							mm.setNewPosition();
							tableModel.addDataset(mm);
							d.addBaseFilter(RowFilter.notFilter(RowFilter.numberFilter(RowFilter.ComparisonType.EQUAL, id, PersonIndexes.ID_IDX)));
						}
						// Re-applies the collected filters so the persons just added disappear
						// from the list.
						d.filter();
						em.updateStates();
					}

					@Override
					public void doOk(int[] datasetIds) {
						doTakeOver(datasetIds);
						d.dispose();
					}

					@Override
					public void doCancel() {
						d.dispose();
					}
				});
				d.setVisible(true);
				return true;
			}

			@Override
			public void delete(int... datasetIds) {
				boolean removeCategory = false;
				MediaCategoryTablePanel mcPanel = null;
				AdvancedTableModel<MediaMap> mcTableModel = null;
				int categoryRow = -1;
				for (int datasetId : datasetIds) {
					int row = tableModel.getRowById(datasetId);
					MediaMap mm = tableModel.getDatasetAt(row);
					// A map of another person only loses its link; the current person's own map
					// stands for the category itself.
					if (mm.getPersonId() != personView.getPerson().getId()) {
						// Remove reference from other persons
						Person p = App.persons.getById(mm.getPersonId());
						List<MediaMap> personMediaMaps = p.getMediaMaps();
						for (MediaMap pmm : personMediaMaps) {
							// Every map of that person placed after the removed one moves up one
							// place, and each change is recorded in the model buffer with its old
							// and new value. With positions 1, 2 and 3, removing 2 turns 3 into 2.
							if (pmm.getPosition() > mm.getPosition()) {
								int oldPosition = pmm.getPosition();
								int newPosition = oldPosition - 1;
								pmm.setPosition(newPosition);
								tableModel.getBuffer().setValue(pmm, MediaCategoryPersonsTableModel.POSITION_IDX,
										oldPosition, newPosition);
							}
						}
					} else {
						// Delete the category
						mcPanel  = personView.getPersonPanel().getMediaPanel().getMediaCategoryDialog().getCategoryTablePanel();
						mcTableModel = mcPanel.getTableModel();
						// The category table shares media map ids with this table, so the same id
						// finds the category row; a result of -1 skips renumbering.
						categoryRow = mcTableModel.getRowById(datasetId);
						if (categoryRow >= 0) {
							int pos = (int) mcTableModel.getValueAt(categoryRow, MediaCategoryTableModel.POSITION_IDX);
							// Rearrange according to deleted sorting position
							for (int j = 0; j < mcTableModel.getRowCount(); j++) {
								int refpos = (int) mcTableModel.getValueAt(j, MediaCategoryTableModel.POSITION_IDX);
								if (refpos > pos) {
									--refpos;
									mcTableModel.setValueAt(refpos, j, MediaCategoryTableModel.POSITION_IDX);
								}
							}
						}
						removeCategory = true;
					}
				}
				// Positions are renumbered before the base delete removes the rows.
				super.delete(datasetIds);
				if (removeCategory) {
					mcTableModel.fireTableDataChanged();
					// Select the neighbouring category
					if (mcTableModel.getRowCount() > categoryRow) {
						mcPanel.select(categoryRow);
					} else {
						mcPanel.select(categoryRow - 1);
					}
				}
			}

			@Override
			public boolean canNew() {
				if (!super.canNew()) {
					return false;
				}
				int catId = tableModel.getCategoryId();
				// A category id of 0 allows adding. Ids below ID_OFFSET never do, and a selection
				// containing id 0 also blocks it.
				if (catId == 0) {
					return true;
				}
				if (catId < MediaCategoryTableModel.ID_OFFSET) {
					return false;
				}
				for (int id : getSelectedIds()) {
					if (id == 0) {
						return false;
					}
				}
				return true;
			}

			@Override
			public boolean canDelete() {
				// Only when not all persons would be removed
				if (!super.canDelete()) {
					return false;
				}
				int catId = tableModel.getCategoryId();
				if (catId == 0) {
					return true;
				}
				if (catId < MediaCategoryTableModel.ID_OFFSET) {
					return false;
				}
				// With three rows and all three selected this returns false, so at least one
				// person stays linked.
				if (getSelectedIds().length < tableModel.getRowCount()) {
					return true;
				}
				return false;
			}
		};
		ParentEditManager.getInstance().addEM(em, personView, I18n.t("media.dataChanged"));

		// Popup entries delegate to the edit manager; duplicate and select entries are turned off.
		installPopupMenu(new PopupAdapter() {
			@Override
			public boolean hasNewDialog() {
				return true;
			}

			@Override
			public String getNewLabel() {
				return I18n.t("common.addPlain");
			}

			@Override
			public boolean canNew() {
				return em.canNew();
			}

			@Override
			public void doNew() {
				em.doNew();
			}

			@Override
			public boolean hasDuplicate() {
				return false;
			}

			@Override
			public boolean hasSelect() {
				return false;
			}

			@Override
			public String getDeleteLabel() {
				return I18n.t("common.remove");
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

	@Override
	public MediaCategoryPersonsTableModel getTableModel() {
		return (MediaCategoryPersonsTableModel) super.getTableModel();
	}

	public TableEditManager<MediaMap> getEditManager() {
		return em;
	}
}
