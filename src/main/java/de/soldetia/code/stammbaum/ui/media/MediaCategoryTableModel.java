/*
 * Read-only table model of one person's media maps, one row per media category, read straight from
 * the person's list. It has columns for map id, category id, position and category label. New rows
 * get the next global media map id, the current person, and a fresh Category whose id lies above
 * ID_OFFSET and is registered in the global category store. Removing a row takes its category out
 * of the global stores, together with the media filed under that category id. getPositionIndex
 * exposes the position column for ordering.
 */
package de.soldetia.code.stammbaum.ui.media;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class MediaCategoryTableModel extends AdvancedTableModel<MediaMap> {

	private static final long serialVersionUID = 1L;

	/**
	 * Category ids created here all lie above this value; canNew and canDelete in the persons
	 * panel refuse edits for categories below it.
	 */
	public static final int ID_OFFSET = 1000000000;

	public static final int CATEGORY_ID_IDX = 1;
	public static final int POSITION_IDX = 2;
	public static final int LABEL_IDX = 3;

	public static final int COL_COUNT = 4;

	private static final List<View> DEFAULT_VIEWS = new ArrayList<View>();

	static {
		View view = new View("Standard");
		view.addColumn(createColumn(POSITION_IDX));
		view.addColumn(createColumn(LABEL_IDX));
		view.addColumnSort(new ColumnSort(POSITION_IDX, 0));
		DEFAULT_VIEWS.add(view);
	}

	@Override
	public DatasetType getDatasetType() {
		return DatasetType.MediaMap;
	}

	@Override
	public int getPositionIndex() {
		return POSITION_IDX;
	}

	@Override
	public String getColumnName(int col) {
		String s;
		switch (col) {
			case ID_IDX:
				s = I18n.t("media.cat.col.id");
				break;
			case CATEGORY_ID_IDX:
				s = I18n.t("media.cat.col.catId");
				break;
			case POSITION_IDX:
				s = I18n.t("media.cat.col.position");
				break;
			case LABEL_IDX:
				s = I18n.t("media.cat.col.category");
				break;
			default:
				s = null;
		}
		return s;
	}

	@Override
	public Class<?> getColumnClass(int col) {
		switch (col) {
			case ID_IDX:
			case CATEGORY_ID_IDX:
			case POSITION_IDX:
				return Integer.class;
			default:
				return String.class;
		}
	}

	@Override
	public int getRowCount() {
		// A person must be set before the table is queried. Rows come directly from that person's
		// media maps, so changes there show up after a data-changed event.
		return getPerson().getMediaMaps().size();
	}

	@Override
	public int getColumnCount() {
		return COL_COUNT;
	}

	public int getLastId() {
		return App.mediaMaps.getLastId();
	}

	private int getLastCategoryId() {
		int lastId = App.mediaCategories.getLastId();
		// Ids below ID_OFFSET are lifted to it. With a last id of 7 the next category gets
		// 1000000001; with 1000000007 it gets 1000000008.
		if (lastId < ID_OFFSET) {
			lastId = ID_OFFSET;
		}
		return lastId;
	}

	@Override
	public MediaMap getDatasetAt(int row) {
		return getPerson().getMediaMaps().get(row);
	}

	@Override
	public Object getValueAt(int row, int col) {
		MediaMap mm = getDatasetAt(row);
		return getValueAt(mm, col);
	}

	@Override
	public Object getValueAt(MediaMap mm, int col) {
		switch (col) {
			case ID_IDX:
				return mm.getId();
			case CATEGORY_ID_IDX:
				return mm.getCategoryId();
			case POSITION_IDX:
				return mm.getPosition();
			case LABEL_IDX:
				// A map without a resolved category shows an empty label instead of failing.
				if (mm.getCategory() == null) {
					return "";
				}
				return mm.getCategory().getLabel();
			default:
				// Unknown columns throw here, whereas the persons model returns null.
				throw new InvalidParameterException("" + col);
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// No cell can be edited in the table view.
		return false;
	}

	@Override
	public void setValueAtInternal(Object value, MediaMap mediaMap, int col) {
		switch (col) {
			case POSITION_IDX:
				mediaMap.setPosition(Integer.parseInt(value.toString()));
				break;
			case LABEL_IDX:
				mediaMap.getCategory().setLabel(value.toString());
				break;
			default:
				throw new InvalidParameterException("" + col);
		}
	}

	@Override
	protected void addDatasetInternal(MediaMap mm) {
		App.mediaMaps.add(mm);
	}

	@Override
	public MediaMap createDefaultDataset() {
		return new MediaMap();
	}

	@Override
	public void configNewDataset(MediaMap mm) {
		mm.setId(getLastId() + 1);
		mm.setPersonId(getPerson().getId());
		// The new category is registered with the global store before the row exists, with only
		// its id set; setNewPosition then places the map.
		mm.setCategoryId(getLastCategoryId() + 1);
		Category c = new Category();
		c.setId(mm.getCategoryId());
		App.mediaCategories.add(c);
		mm.setNewPosition();
	}

	@Override
	protected MediaMap removeDatasetAtInternal(int row) {
		MediaMap mm = getDatasetAt(row);
		Category category = mm.getCategory();
		if (category != null) {
			App.mediaCategories.remove(category);
			App.mediaMaps.remove(category);
			// Remove all media of the category
			if (App.media != null) {
				// Every medium filed under the category id is removed from the global media store,
				// when that store exists.
				for (Medium m : App.media.getMedia(category.getId())) {
					App.media.remove(m);
				}
			}
		} else {
			App.mediaMaps.remove(mm);
		}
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
	 * Id and position get 40, the label 210, and the category id column 100.
	 */
	static int getColumnDefaultWidthInternal(int col) {
		switch (col) {
			case ID_IDX:
			case POSITION_IDX:
				return 40;
			case LABEL_IDX:
				return 210;
			default:
				return 100;
		}
	}
}
