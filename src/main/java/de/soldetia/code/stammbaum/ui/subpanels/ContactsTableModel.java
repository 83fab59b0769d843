/*
 * Shows the contact entries of one person as table rows, with columns for id, category id,
 * category position, category, contact value and notes. Rows come from getPerson().getContacts().
 * Adding and removing go through the app-wide store App.contacts, and new ids come from that
 * store's last id. A static default view lists category and contact value, sorted by category
 * position and then by contact value. ContactsEditPanel binds its inputs using the column
 * constants defined here.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.Contact;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class ContactsTableModel extends AdvancedTableModel<Contact> {

	private static final long serialVersionUID = 1L;
	/**
	 * COL_COUNT must stay one past NOTES_IDX, the highest column index.
	 */
	public static final int CATEGORY_ID_IDX = 1;
	public static final int CATEGORY_POSITION_IDX = 2;
	public static final int CATEGORY_IDX = 3;
	public static final int CONTACT_ID_IDX = 4;
	public static final int NOTES_IDX = 5;
	public static final int COL_COUNT = 6;

	/**
	 * Must be declared before the static block that fills it.
	 */
	private static final List<View> DEFAULT_VIEWS = new ArrayList<View>();

	static {
		final View view = new View("Standard");
		view.addColumn(createColumn(CATEGORY_IDX));
		view.addColumn(createColumn(CONTACT_ID_IDX));
		view.addColumnSort(new ColumnSort(CATEGORY_POSITION_IDX, 0));
		view.addColumnSort(new ColumnSort(CONTACT_ID_IDX, 0));
		DEFAULT_VIEWS.add(view);
	}

	/**
	 * Identifies this model's rows as contacts to the shared table and edit-manager code.
	 */
	@Override
	public DatasetType getDatasetType() {
		return DatasetType.Contact;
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
		case CONTACT_ID_IDX:
			return I18n.t("col.id");
		case NOTES_IDX:
			return I18n.t("col.notes");
		default:
			return null;
		}
	}

	/**
	 * Only the category column uses Category as its class. The contact value and notes are
	 * Strings.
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
	 * Row indices are positions in the current person's contact list.
	 */
	@Override
	public int getRowCount() {
		return getPerson().getContacts().size();
	}

	@Override
	public int getColumnCount() {
		return COL_COUNT;
	}

	@Override
	public Contact getDatasetAt(final int row) {
		return getPerson().getContacts().get(row);
	}

	@Override
	public Object getValueAt(final int row, final int col) {
		final Contact contact = getDatasetAt(row);
		return getValueAt(contact, col);
	}

	/**
	 * The category position column is what the default view sorts on first.
	 */
	@Override
	public Object getValueAt(final Contact contact, final int col) {
		switch (col) {
		case ID_IDX:
			return contact.getId();
		case CATEGORY_ID_IDX:
			return contact.getCategoryId();
		case CATEGORY_POSITION_IDX:
			return contact.getCategory().getPosition();
		case CATEGORY_IDX:
			return contact.getCategory();
		case CONTACT_ID_IDX:
			return contact.getContactId();
		case NOTES_IDX:
			return contact.getNotes();
		default:
			return null;
		}
	}

	/**
	 * Only category, contact value and notes can be written, and any other column throws with its
	 * number. The category is stored by id only.
	 */
	@Override
	public void setValueAtInternal(final Object value, final Contact contact, final int col) {
		switch (col) {
		case CATEGORY_IDX:
			contact.setCategoryId(((Category) value).getId());
			break;
		case CONTACT_ID_IDX:
			contact.setContactId(value.toString());
			break;
		case NOTES_IDX:
			contact.setNotes(value.toString());
			break;
		default:
			throw new InvalidParameterException("" + col);
		}
	}

	/**
	 * The new contact is stored in App.contacts rather than in the person's list directly.
	 */
	@Override
	protected void addDatasetInternal(final Contact data) {
		App.contacts.add(data);
	}

	@Override
	public Contact createDefaultDataset() {
		return new Contact();
	}

	/**
	 * Last id 9 in App.contacts gives the new contact id 10, and the contact is linked to the
	 * current person.
	 */
	@Override
	public void configNewDataset(final Contact contact) {
		contact.setId(App.contacts.getLastId() + 1);
		contact.setPersonId(getPerson().getId());
	}

	/**
	 * The row is relative to the person's contacts, so the person is passed to the store along
	 * with it.
	 */
	@Override
	protected Contact removeDatasetAtInternal(final int row) {
		return App.contacts.remove(getPerson(), row);
	}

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
	 * The contact value column is the widest at 200 px. Unknown indices get 100.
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
		case CONTACT_ID_IDX:
			return 200;
		case NOTES_IDX:
			return 100;
		default:
			return 100;
		}
	}

}
