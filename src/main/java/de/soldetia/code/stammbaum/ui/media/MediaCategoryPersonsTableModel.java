/*
 * Table model listing the media maps of one category, one row per linked person, held in a local
 * list loaded from the global media map store. setCategoryId reloads that list. Additions and
 * removals update both the local list and the global store. New rows get the next global id and
 * the current category. The default view shows person id and person, sorted by person id.
 */
package de.soldetia.code.stammbaum.ui.media;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class MediaCategoryPersonsTableModel extends AdvancedTableModel<MediaMap> {

	private static final long serialVersionUID = 1L;

	public static final int ID_IDX = 0;
	public static final int PERSON_ID_IDX = 1;
	public static final int PERSON_IDX = 2;
	public static final int POSITION_IDX = 3;

	public static final int COL_COUNT = 4;

	/**
	 * Shared by every instance and built once in the static block.
	 */
	private static final List<View> DEFAULT_VIEWS = new ArrayList<View>();

	static {
		View view = new View("Standard");
		view.addColumn(createColumn(PERSON_ID_IDX));
		view.addColumn(createColumn(PERSON_IDX));
		view.addColumnSort(new ColumnSort(PERSON_ID_IDX, 0));
		DEFAULT_VIEWS.add(view);
	}

	/**
	 * Stays 0 until setCategoryId is called with another value.
	 */
	private int categoryId = 0;
	private List<MediaMap> mediaMaps = new ArrayList<MediaMap>();

	@Override
	public DatasetType getDatasetType() {
		return DatasetType.MediaMap;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		// Setting the same id again returns without reloading, so this call does not pick up
		// changes made in the global store for that category.
		if (this.categoryId == categoryId) {
			return;
		}
		this.categoryId = categoryId;
		mediaMaps = App.mediaMaps.getByCategoryId(categoryId);
		fireTableDataChanged();
	}

	@Override
	public String getColumnName(int col) {
		String s;
		switch (col) {
			case PERSON_ID_IDX:
				s = I18n.t("media.catPersons.col.person");
				break;
			case PERSON_IDX:
				s = I18n.t("media.catPersons.col.label");
				break;
			default:
				s = null;
		}
		return s;
	}

	@Override
	public Class<?> getColumnClass(int col) {
		// Only the person column is typed as Person; every other column, including those without a
		// name, reports Integer.
		if (col == PERSON_IDX) {
			return Person.class;
		}
		return Integer.class;
	}

	@Override
	public int getRowCount() {
		return mediaMaps.size();
	}

	@Override
	public int getColumnCount() {
		return COL_COUNT;
	}

	public int getLastId() {
		return App.mediaMaps.getLastId();
	}

	@Override
	public MediaMap getDatasetAt(int row) {
		return mediaMaps.get(row);
	}

	@Override
	public Object getValueAt(int row, int col) {
		MediaMap mm = getDatasetAt(row);
		return getValueAt(mm, col);
	}

	@Override
	public Object getValueAt(MediaMap mm, int col) {
		Object o;
		switch (col) {
			case PERSON_ID_IDX:
				o = mm.getPersonId();
				break;
			case PERSON_IDX:
				// Resolves the person through the global person store on every read, so the cell
				// shows the current person object.
				o = App.persons.getById(mm.getPersonId());
				break;
			case POSITION_IDX:
				o = mm.getPosition();
				break;
			default:
				o = null;
		}
		return o;
	}

	@Override
	public void setValueAtInternal(Object value, MediaMap mm, int col) {
		switch (col) {
			case POSITION_IDX:
				mm.setPosition((int) value);
				break;
			default:
				throw new InvalidParameterException("" + col);
		}
	}

	@Override
	protected void addDatasetInternal(MediaMap mm) {
		// A map for another category still enters the global store but stays out of this table's
		// rows.
		if (mm.getCategoryId() == categoryId) {
			mediaMaps.add(mm);
		}
		App.mediaMaps.add(mm);
	}

	@Override
	public MediaMap createDefaultDataset() {
		return new MediaMap();
	}

	@Override
	public void configNewDataset(MediaMap mm) {
		// Ids come from the global store rather than this table, so they stay unique across
		// categories; with a last id of 41 the new map gets 42.
		mm.setId(getLastId() + 1);
		mm.setCategoryId(categoryId);
	}

	@Override
	protected MediaMap removeDatasetAtInternal(int row) {
		// Removes the map from the local list by row first, then removes the same object from the
		// global store.
		MediaMap mm = mediaMaps.remove(row);
		App.mediaMaps.remove(mm);
		return mm;
	}

	@Override
	public List<View> getDefaultViews() {
		return DEFAULT_VIEWS;
	}

	private static Column createColumn(int col) {
		return new Column(col, getColumnDefaultWidthInternal(col));
	}

	@Override
	public int getColumnDefaultWidth(int col) {
		return getColumnDefaultWidthInternal(col);
	}

	/**
	 * The person column gets 270, all others 70.
	 */
	static int getColumnDefaultWidthInternal(int col) {
		switch (col) {
			case PERSON_IDX:
				return 270;
			default:
				return 70;
		}
	}
}
