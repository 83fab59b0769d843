/*
 * Shows the addresses of one person as table rows and maps each column index to an Address
 * property. Reads go to the list returned by getPerson().getAddresses(). Adding, removing and id
 * assignment go through the app-wide store App.addresses. configNewDataset gives a new address the
 * next free id and links it to the current person. The static default view decides which columns
 * appear and how they sort when no other view is chosen. The edit panel and the table panel refer
 * to these column constants, so they must stay in step with the switch statements here.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class AddressesTableModel extends AdvancedTableModel<Address> {

	private static final long serialVersionUID = 1L;
	/**
	 * Column indices used by the switches below, by the default view and by AddressesEditPanel.
	 * COL_COUNT must stay one past the highest index.
	 */
	public static final int CATEGORY_ID_IDX = 1;
	public static final int CATEGORY_POSITION_IDX = 2;
	public static final int CATEGORY_IDX = 3;
	public static final int DATE_OF_BEGIN_IDX = 4;
	public static final int DATE_OF_END_IDX = 5;
	public static final int STREET_IDX = 6;
	public static final int CITY_IDX = 7;
	public static final int ZIP_CODE_IDX = 8;
	public static final int COUNTRY_IDX = 9;
	public static final int NOTES_IDX = 10;
	public static final int COL_COUNT = 11;

	/**
	 * Declared before the static block, so the list already exists when the block adds to it.
	 */
	private static final List<View> DEFAULT_VIEWS = new ArrayList<View>();

	static {
		// The default view shows category, begin date, city and street. Rows are sorted first by
		// category position and then by begin date.
		final View view = new View("Standard");
		view.addColumn(createColumn(CATEGORY_IDX));
		view.addColumn(createColumn(DATE_OF_BEGIN_IDX));
		view.addColumn(createColumn(CITY_IDX));
		view.addColumn(createColumn(STREET_IDX));
		view.addColumnSort(new ColumnSort(CATEGORY_POSITION_IDX, 0));
		view.addColumnSort(new ColumnSort(DATE_OF_BEGIN_IDX, 0));
		DEFAULT_VIEWS.add(view);
	}

	@Override
	public DatasetType getDatasetType() {
		return DatasetType.Address;
	}

	@Override
	public String getColumnName(final int col) {
		switch (col) {
		case ID_IDX:
			return I18n.t("col.short.id");
		case CATEGORY_ID_IDX:
			return I18n.t("col.short.catId");
		case CATEGORY_POSITION_IDX:
			return I18n.t("col.short.catPos");
		case CATEGORY_IDX:
			return I18n.t("col.category");
		case DATE_OF_BEGIN_IDX:
			return I18n.t("col.from");
		case DATE_OF_END_IDX:
			return I18n.t("col.to");
		case STREET_IDX:
			return I18n.t("col.street");
		case CITY_IDX:
			return I18n.t("col.city");
		case ZIP_CODE_IDX:
			return I18n.t("col.zip");
		case COUNTRY_IDX:
			return I18n.t("col.country");
		case NOTES_IDX:
			return I18n.t("col.notes");
		default:
			return null;
		}
	}

	/**
	 * IDs and category position are Integer and the category is a Category object. All other
	 * columns, the dates included, are Strings.
	 */
	@Override
	public Class<?> getColumnClass(final int col) {
		switch (col) {
		case ID_IDX:
		case CATEGORY_ID_IDX:
		case CATEGORY_POSITION_IDX:
			return Integer.class;
		case CATEGORY_IDX:
			return Category.class;
		default:
			return String.class;
		}
	}

	/**
	 * The row count is the size of the current person's address list, so row indices are positions
	 * in that list.
	 */
	@Override
	public int getRowCount() {
		return getPerson().getAddresses().size();
	}

	@Override
	public int getColumnCount() {
		return COL_COUNT;
	}

	@Override
	public Address getDatasetAt(final int row) {
		return getPerson().getAddresses().get(row);
	}

	@Override
	public Object getValueAt(final int row, final int col) {
		final Address address = getDatasetAt(row);
		return getValueAt(address, col);
	}

	/**
	 * Resolves one cell from an address. The category position column reads the position of the
	 * address's resolved category, which is what the default view sorts on.
	 */
	@Override
	public Object getValueAt(final Address address, final int col) {
		switch (col) {
		case ID_IDX:
			return address.getId();
		case CATEGORY_ID_IDX:
			return address.getCategoryId();
		case CATEGORY_POSITION_IDX:
			return address.getCategory().getPosition();
		case CATEGORY_IDX:
			return address.getCategory();
		case DATE_OF_BEGIN_IDX:
			return address.getDateOfBegin();
		case DATE_OF_END_IDX:
			return address.getDateOfEnd();
		case STREET_IDX:
			return address.getStreet();
		case CITY_IDX:
			return address.getCity();
		case ZIP_CODE_IDX:
			return address.getZipCode();
		case COUNTRY_IDX:
			return address.getCountry();
		case NOTES_IDX:
			return address.getNotes();
		default:
			return null;
		}
	}

	/**
	 * Handles only the columns that can be edited. ID, category id and category position fall to
	 * the default and throw with the column number as message. Every non-category value is stored
	 * as its toString().
	 */
	@Override
	public void setValueAtInternal(final Object value, final Address address, final int col) {
		switch (col) {
		case CATEGORY_IDX:
			// The selected Category object is reduced to its id. getCategory() later resolves the
			// category from that id.
			address.setCategoryId(((Category) value).getId());
			break;
		case DATE_OF_BEGIN_IDX:
			address.setDateOfBegin(value.toString());
			break;
		case DATE_OF_END_IDX:
			address.setDateOfEnd(value.toString());
			break;
		case STREET_IDX:
			address.setStreet(value.toString());
			break;
		case CITY_IDX:
			address.setCity(value.toString());
			break;
		case ZIP_CODE_IDX:
			address.setZipCode(value.toString());
			break;
		case COUNTRY_IDX:
			address.setCountry(value.toString());
			break;
		case NOTES_IDX:
			address.setNotes(value.toString());
			break;
		default:
			throw new InvalidParameterException("" + col);
		}
	}

	/**
	 * The new address goes into App.addresses, not into the person's list directly.
	 */
	@Override
	protected void addDatasetInternal(final Address data) {
		App.addresses.add(data);
	}

	@Override
	public Address createDefaultDataset() {
		return new Address();
	}

	/**
	 * The id is one above the highest id in App.addresses, so if the last id is 41 the new address
	 * gets 42. It is also tied to the current person.
	 */
	@Override
	public void configNewDataset(final Address address) {
		address.setId(App.addresses.getLastId() + 1);
		address.setPersonId(getPerson().getId());
	}

	/**
	 * row is the index within the current person's addresses, so the store is given the person as
	 * well.
	 */
	@Override
	protected Address removeDatasetAtInternal(final int row) {
		return App.addresses.remove(getPerson(), row);
	}

	/**
	 * Returns the same shared static list on every call.
	 */
	@Override
	public List<View> getDefaultViews() {
		return DEFAULT_VIEWS;
	}

	private static Column createColumn(final int col) {
		return new Column(col, getColumnDefaultWidthInternal(col));
	}

	@Override
	public int getColumnDefaultWidth(final int col) {
		return getColumnDefaultWidthInternal(col);
	}

	/**
	 * Default pixel widths per column, used both for the static default view and for
	 * getColumnDefaultWidth. Any unknown index falls back to 100.
	 */
	static int getColumnDefaultWidthInternal(final int col) {
		switch (col) {
		case ID_IDX:
			return 40;
		case CATEGORY_ID_IDX:
			return 40;
		case CATEGORY_POSITION_IDX:
			return 40;
		case CATEGORY_IDX:
			return 80;
		case DATE_OF_BEGIN_IDX:
			return 80;
		case DATE_OF_END_IDX:
			return 80;
		case STREET_IDX:
			return 120;
		case CITY_IDX:
			return 100;
		case ZIP_CODE_IDX:
			return 50;
		case COUNTRY_IDX:
			return 100;
		case NOTES_IDX:
			return 100;
		default:
			return 100;
		}
	}

}
