/*
 * Presents the global App.favorites list as a table, reading and writing rows directly through
 * that list instead of keeping a copy. Each favorite shows its id, person and position. The cells
 * are read-only, and a position changes only through setValueAtInternal. A new favorite is placed
 * after the last position, and the single default view lists position and person sorted by
 * position.
 */
package de.soldetia.code.stammbaum.ui.favorites;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Favorite;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class FavoritesTableModel extends AdvancedTableModel<Favorite>
{
	private static final long serialVersionUID = 1L;

	public static final int ID_OFFSET      = 1_000_000_000;

	public static final int PERSON_IDX     = 1;
	public static final int POSITION_IDX   = 2;

	public static final int COL_COUNT      = 3;

	@Override
	public DatasetType getDatasetType()
	{
		return DatasetType.Favorite;
	}

	@Override
	public int getPositionIndex()
	{
		return POSITION_IDX;
	}

	@Override
	public String getColumnName(int col)
	{
		String s = null;
		switch (col)
		{
		case ID_IDX:
			s = I18n.t("favorites.col.id");
			break;
		case PERSON_IDX:
			s = I18n.t("favorites.col.person");
			break;
		case POSITION_IDX:
			s = I18n.t("favorites.col.position");
			break;
		}
		return s;
	}

	@Override
	public Class<?> getColumnClass(int col)
	{
		switch (col)
		{
			case ID_IDX: return Integer.class;
			case PERSON_IDX: return Person.class;
			case POSITION_IDX: return Integer.class;
			default: return String.class;
		}
	}

	@Override
	public int getRowCount()
	{
		return App.favorites.size();
	}

	@Override
	public int getColumnCount()
	{
		return COL_COUNT;
	}

	@Override
	public Favorite getDatasetAt(int row)
	{
		return App.favorites.get(row);
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		Favorite fav = getDatasetAt(row);
		return getValueAt(fav, col);
	}
	
	@Override
	public Object getValueAt(Favorite fav, int col)
	{
		Object value;
		switch (col)
		{
		case ID_IDX:
			value = fav.getId();
			break;
		case PERSON_IDX:
			value = fav.getPerson();
			break;
		case POSITION_IDX:
			value = fav.getPosition();
			break;
		default:
			// Only the three columns defined here are valid, and any other index throws.
			throw new InvalidParameterException("" + col);
		}
		return value;
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		// No cell is edited in place. The order changes only through the panel's move and delete
		// actions.
		return false;
	}

	@Override
	public void setValueAtInternal(Object value, Favorite fav, int col)
	{
		switch (col)
		{
			case POSITION_IDX:
				// Parsing the string form accepts an Integer or a numeric string; anything else
				// throws NumberFormatException.
				fav.setPosition(Integer.parseInt(value.toString()));
				break;
			default:
				throw new InvalidParameterException("" + col);
		}
	}

	@Override
	protected void addDatasetInternal(Favorite f)
	{
		App.favorites.add(f);
	}

	@Override
	public Favorite createDefaultDataset()
	{
		return new Favorite();
	}

	@Override
	public void configNewDataset(Favorite fav)
	{
		// Example: if the last position is 4, the new favorite gets 5 and lands at the end.
		int pos = App.favorites.getLastPosition() + 1;
		fav.setPosition(pos);
	}

	@Override
	protected Favorite removeDatasetAtInternal(int row)
	{
		// The favorite is fetched before removal because removing it shifts the rows behind it.
		// The removed object is returned to the caller.
		Favorite fav = getDatasetAt(row);
		App.favorites.remove(fav);
		return fav;
	}

	//-------- VIEWS ----------

	private static final List<View> DEFAULT_VIEWS = new ArrayList<>();
	/**
	 * This block runs when the class loads and reads the person column width from App.config at
	 * that moment, so the configuration must already exist. After that the width stays fixed in
	 * this shared view.
	 */
	static
	{
		View view = new View("Standard");
		view.addColumn(createColumn(POSITION_IDX));
		view.addColumn(createColumn(PERSON_IDX));
		view.addColumnSort(new ColumnSort(POSITION_IDX, 0));
		DEFAULT_VIEWS.add(view);
	}

	@Override
	public List<View> getDefaultViews()
	{
		// Every call returns the same list instance, so a change to it reaches all callers.
		return DEFAULT_VIEWS;
	}

	private static Column createColumn(int col)
	{
		return new Column(col, getColumnDefaultWidthInternal(col));
	}

	@Override
	public int getColumnDefaultWidth(int col)
	{
		return getColumnDefaultWidthInternal(col);
	}

	static int getColumnDefaultWidthInternal(int col)
	{
		switch (col)
		{
			case ID_IDX : return 40;
			case PERSON_IDX : return App.config.getGeneral().getPersonWidth();
			case POSITION_IDX : return 40;
			default : return 100;
		}
	}
}
