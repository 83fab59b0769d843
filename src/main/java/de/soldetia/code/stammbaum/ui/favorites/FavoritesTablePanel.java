/*
 * Combines the favorites table with add, remove and move buttons and a popup menu, and sends all
 * their actions to one TableEditManager. That manager saves after every move, addition and
 * removal, so the stored order matches the table. Adding opens a person picker that hides persons
 * who are already favorites. Removing first closes the gap in the position numbers.
 */
package de.soldetia.code.stammbaum.ui.favorites;

import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Favorite;
import de.soldetia.code.stammbaum.ui.SelectPersonsDialog;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.PanelButtonSet;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.PopupAdapter;
import de.soldetia.code.stammbaum.ui.pm.SelectionListener;
import de.soldetia.code.stammbaum.ui.pm.TableEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.I18n;

import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;

public class FavoritesTablePanel extends TablePanel<Favorite>
{
	private static final long serialVersionUID = 1L;

	private  TableEditManager<Favorite> em;

	public FavoritesTablePanel()
	{
		super(ScaleMode.SCALE, new FavoritesTableModel(), true);
		setButtonPanel(PanelButtonSet.ADD_REMOVE_MOVE);
		em = new TableEditManager<Favorite>(StammbaumFrame.getInstance(), StammbaumFrame.getInstance().getPersonView(), DatasetType.Favorite, this)
		{
			@Override
			public void up(int[] modelRows)
			{
				super.up(modelRows);
				save();
			}

			@Override
			public void down(int[] modelRows)
			{
				super.down(modelRows);
				save();
			}

			@Override
			public boolean doNew()
			{
				// Several persons can be chosen at once. A take-over leaves the picker open so
				// more can be added, and only OK or cancel close it.
				SelectPersonsDialog d = new SelectPersonsDialog(
						StammbaumFrame.getInstance(),
						em.getPersonView(),
						I18n.t("common.persons"), em.getPerson(), ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				// Bereits vorhandene Favoriten ausfiltern
				for (int row = 0; row < tableModel.getRowCount(); row++)
				{
					// The favorite id equals the person id, so each existing favorite adds a
					// filter that hides the picker row whose column 0 holds that id.
					int id = (int) tableModel.getValueAt(row, FavoritesTableModel.ID_IDX);						
					d.addBaseFilter(
							RowFilter.notFilter(
									RowFilter.numberFilter(
											RowFilter.ComparisonType.EQUAL,
											id,
											0)));
				}
				d.setSelectionListener(new SelectionListener()
				{
					@Override
					public void doTakeOver(int[] datasetIds)
					{
						if (datasetIds.length == 0)
						{
							// An empty selection returns at once and saves nothing.
							return;
						}
						for (int id : datasetIds)
						{
							Favorite fav = tableModel.createNewDataset();
							fav.setId(id);
							tableModel.addDataset(fav);
							
							// Each new id is filtered right away so the same person cannot be
							// picked again while the picker is open. The d.filter call then
							// applies all new filters.
							d.addBaseFilter(
									RowFilter.notFilter(
											RowFilter.numberFilter(
													RowFilter.ComparisonType.EQUAL,
													id,
													0)));
						}
						d.filter();
						save();
						updateStates();
					}

					@Override
					public void doOk(int[] datasetIds)
					{
						// OK takes over the selection like the take-over action and then closes
						// the picker.
						doTakeOver(datasetIds);
						d.dispose();
					}

					@Override
					public void doCancel()
					{
						d.dispose();
					}
				});
				d.setVisible(true);
				return true;
			}

			@Override
			//datasetIds = favId
			public void delete(int... datasetIds)
			{
				// The ids are favorite ids, which equal person ids. An id not found in the table
				// is skipped, but save still runs once at the end.
				for(int datasetId : datasetIds)
				{
					int row = tableModel.getRowById(datasetId);
					if(row >= 0)
					{		
						//Position nachziehen
						int pos = (int) tableModel.getValueAt(row, FavoritesTableModel.POSITION_IDX);						
						// Every position after the deleted one moves down by one before the row is
						// removed. Example: positions 1,2,3,4 with 2 deleted become 1,2,3. Each id
						// is handled in turn, so deleting several keeps the numbers contiguous.
						for(int j = 0; j<tableModel.getRowCount();j++)
						{
							int refpos = (int) tableModel.getValueAt(j, FavoritesTableModel.POSITION_IDX);							
							if(refpos>pos)
							{
								refpos--;
								tableModel.setValueAt(refpos, j, FavoritesTableModel.POSITION_IDX);								
							}
						}
						super.delete(datasetId);
					}
				}
				save();
			}
		};
		installPopupMenu(new PopupAdapter()
		{
			@Override
			public boolean hasSelect()
			{
				// The popup offers move, add and remove, but no select or duplicate entries.
				return false;
			}

			@Override
			public boolean hasMove()
			{
				return true;
			}

			@Override
			public boolean canUp(int[] modelRows)
			{
				return em.canUp(modelRows);
			}

			@Override
			public boolean hasNewDialog()
			{
				return true;
			}

			@Override
			public void up(int[] modelRows)
			{
				em.up(modelRows);
			}

			@Override
			public boolean canDown(int[] modelRows)
			{
				return em.canDown(modelRows);
			}

			@Override
			public void down(int[] modelRows)
			{
				em.down(modelRows);
			}

			@Override 
			public String getNewLabel()
			{
				return I18n.t("common.addPlain");
			}

			@Override
			public boolean canNew()
			{
				return em.canNew();
			}

			@Override
			public void doNew()
			{
				em.doNew();
			}

			@Override
			public boolean hasDuplicate()
			{
				return false;
			}

			@Override
			public String getDeleteLabel()
			{
				return I18n.t("common.remove");
			}

			@Override
			public boolean canDelete(int[]datasetIds)
			{
				return em.canDelete();
			}

			@Override
			public void delete(int[] datasetIds)
			{
				em.doDelete(datasetIds);
			}
		});
	}


	/**
	 * This getter is package-private so FavoritesDialog can pass the manager on to
	 * FavoritesMenuManager.
	 */
	TableEditManager<Favorite> getEditManager()
	{
		return em;
	}
}
