/*
 * Builds the Favorites menu: one fixed entry adds the current person, one opens the favorites
 * dialog, and one entry follows for each favorite. The favorite entries are rebuilt in the dialog
 * table's view order whenever its row sorter reports a change, so sorting, filtering and data
 * refreshes all reach the menu. The current person arrives through PersonSelectedHandler or
 * syncActivePerson and decides whether the add entry is enabled. Picking a favorite entry calls
 * the selection handler passed in, with the person id as action command.
 */
package de.soldetia.code.stammbaum.ui.favorites;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.DatasetSelectionListener;
import de.soldetia.code.stammbaum.model.Favorite;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Persons;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.MenuMouseHandler;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

public class FavoritesMenuManager
{
	private ActionListener selectionHandler;

	private PersonSelectedHandler selectedHandler;
	class PersonSelectedHandler implements DatasetSelectionListener<Person>
	{
		@Override
		public void onSelected(Person dataset)
		{
			selectedDataset = dataset;
			updateStates();
		}
	}

	class RowSorterHandler implements RowSorterListener
	{
		@Override
		public void sorterChanged(RowSorterEvent e)
		{
			// Zurücksetzen auf die beiden festen Einträge (Hinzufügen, Verwalten)
			while (menuFavorites.getMenuComponentCount() > 2)
			{
				menuFavorites.remove(2);
			}

			int addedCount = 0;
			for (int viewRow = 0; viewRow < table.getRowCount(); viewRow++)
			{
				// Rows are walked in view order but fetched by model index, so the menu follows
				// the table's sort and filter.
				int modelRow = table.convertRowIndexToModel(viewRow);
				Favorite fav = tableModel.getDatasetAt(modelRow);

				// auf nullpointer absichern
				if(fav != null && fav.toString() != null && App.persons.getById(fav.getId()) != null)
				{
					if(addedCount == 0 || addedCount ==1)
					{
						menuFavorites.addSeparator();
					}
					addedCount++;
					JMenuItem mi;
					menuFavorites.add(mi = new JMenuItem(fav.toString()));

					// The favorite id equals the person id, as AddHandler sets it. The one action
					// command therefore serves both the selection handler and
					// FavoritesMenuMouseHandler, which parses it back to delete the favorite.
					String personIdStr = "" + fav.getId();
					mi.setActionCommand(personIdStr);
					MenuMouseHandler.install(mi, ml -> new FavoritesMenuMouseHandler( ml, favDialog.getEditManager() ) );
					mi.addActionListener(selectionHandler);
				}
			}

			updateStates();
		}
	}

	private JMenuItem miAdd;
	class AddHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// This is the same test as in updateStates, repeated at click time because the
			// connection, person or favorites may have changed since the entry was enabled. The
			// getRowById < 0 check keeps a person from being added twice.
			if (   DbManager.isConnected()
					&& selectedDataset != null
					&& selectedDataset.getId() > 0
					&& App.persons.getById(selectedDataset.getId()) != null
					&& tableModel.getRowById(selectedDataset.getId()) < 0)
			{
				Favorite fav = tableModel.createNewDataset();
				fav.setId(selectedDataset.getId());
				tableModel.addDataset(fav);
				// The new favorite is saved at once through the dialog's edit manager.
				favDialog.getEditManager().save();
			}
		}
	}

	private JMenu menuFavorites;

	private Person selectedDataset;

	private FavoritesDialog favDialog;
	private JTable table;
	private AdvancedTableModel<Favorite> tableModel;

	public FavoritesMenuManager(ActionListener selectionHandler)
	{
		this.selectionHandler = selectionHandler;
		selectedHandler = new PersonSelectedHandler();

		favDialog = new FavoritesDialog(StammbaumFrame.getInstance());
		table = favDialog.getTable();
		tableModel =  favDialog.getTableModel();
		table.getRowSorter().addRowSorterListener(new RowSorterHandler());
	}

	public FavoritesDialog getDialog()
	{
		return favDialog;
	}

	public void cleanup()
	{
		if(favDialog != null)
		{
			favDialog.cleanup();
		}
	}

	public void refreshMenu()
	{
		if(tableModel != null)
		{
			tableModel.fireTableDataChanged();
		}
		syncActivePerson();
	}

	public void syncActivePerson()
	{
		StammbaumFrame frame = StammbaumFrame.getInstance();
		PersonView pv = frame != null ? frame.getActivePersonView() : null;
		// With no frame or active view, DUMMY is used instead of null, and updateStates judges it
		// like any other person.
		selectedDataset = pv != null ? pv.getPerson() : Persons.DUMMY;
		updateStates();
	}

	public DatasetSelectionListener<Person> getSelectedHandler()
	{
		return selectedHandler;
	}

	public JMenu createMenu()
	{
		menuFavorites = new JMenu(I18n.t("favorites.title"));

		menuFavorites.add(miAdd = new JMenuItem(I18n.t("favorites.addToFavorites")));
		miAdd.addActionListener(new AddHandler());

		JMenuItem mi;
		menuFavorites.add(mi = new JMenuItem(I18n.t("favorites.manage")));
		mi.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				favDialog.setVisible(true);
			}
		});

		return menuFavorites;
	}

	private void updateStates()
	{
		// Updates that arrive before createMenu has built the entries are ignored.
		if (miAdd == null)
		{
			return;
		}

		boolean canAdd =
			DbManager.isConnected()
			&& selectedDataset != null
			&& selectedDataset.getId() > 0
			&& App.persons.getById(selectedDataset.getId()) != null
			&& tableModel.getRowById(selectedDataset.getId()) < 0;
		miAdd.setEnabled(canAdd);
	}

	public Person getInitPerson()
	{
		Person p = null;

		JTable favTable = favDialog.getTable();
		// The first favorite in the table's view order comes first. A favorite whose person is
		// gone also yields null here, and the code then falls back to the first person row and
		// finally to DUMMY, so the result is never null.
		if(favTable.getRowCount() > 0)
		{
			int modelRow = favTable.convertRowIndexToModel(0);

			AdvancedTableModel<Favorite> favTableModel = favDialog.getTableModel();
			Favorite firstFav = favTableModel.getDatasetAt(modelRow);					
			p = App.persons.getById(firstFav.getId());
		}
		
		if(p == null)
		{
			p = App.persons.getByRow(0);
			
			if(p == null)
			{
				p = Persons.DUMMY;
			}
		}
		
		return p;
	}
}
