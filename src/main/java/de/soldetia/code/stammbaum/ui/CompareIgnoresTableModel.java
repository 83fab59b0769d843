/*
 * Read-only table model over the global App.compareIgnores list. Each row holds two person ids,
 * and a third column shows the person object resolved from the first id. Row count, lookup,
 * insertion and removal all delegate to that global list. New datasets get the last id plus one.
 * Editing a cell throws. A single default view named "Standard" shows the three visible columns
 * and sorts by the first person id.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.CompareIgnore;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.ArrayList;
import java.util.List;

public class CompareIgnoresTableModel extends AdvancedTableModel<CompareIgnore> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Column 0 is the dataset id. It is not in the default view, getColumnName returns null for
	 * it, and getValueAt returns null for it. COL_COUNT is therefore 4.
	 */
	public static final int ID_IDX          = DatasetIndexes.ID_IDX;
	public static final int PERSON1_ID_IDX  = 1;
	public static final int PERSON2_ID_IDX  = 2;
	public static final int PERSON1_IDX     = 3;
	public static final int COL_COUNT       = PERSON1_IDX + 1;

	/**
	 * The default views are built once in the static initializer and the same list is returned to
	 * every instance.
	 */
	private static final List<View> DEFAULT_VIEWS = new ArrayList<>();
	static {
		View view = new View("Standard");
		view.addColumn(createColumn(PERSON1_ID_IDX));
		view.addColumn(createColumn(PERSON2_ID_IDX));
		view.addColumn(createColumn(PERSON1_IDX));
		view.addColumnSort(new ColumnSort(PERSON1_ID_IDX, 0));
		DEFAULT_VIEWS.add(view);
	}

	public DatasetType getDatasetType() {
		return DatasetType.CompareIgnore;
	}

	public String getColumnName(int col) {
		String s;
		
		switch (col) {
		case PERSON1_ID_IDX:
			s = I18n.t("compareIgnores.col.person1");
			break;
		case PERSON2_ID_IDX:
			s = I18n.t("compareIgnores.col.person2");
			break;
		case PERSON1_IDX:
			s = I18n.t("col.label");
			break;
		default:
			s = null;
		}
		
		return s;
	}

	/**
	 * Both id columns and the dataset id are typed as Integer, and the label column as Person. Any
	 * other index falls back to String.
	 */
	public Class<?> getColumnClass(int col) {
		switch (col) {
			case ID_IDX:
			case PERSON1_ID_IDX:
			case PERSON2_ID_IDX:
				return Integer.class;
			case PERSON1_IDX:
				return Person.class;
			default:
				return String.class;
		}
	}

	public int getRowCount() {
		return App.compareIgnores.getSize();
	}

	public int getColumnCount() {
		return COL_COUNT;
	}

	public int getLastId() {
		return App.compareIgnores.getLastId();
	}

	public CompareIgnore getDatasetAt(int row) {
		return App.compareIgnores.get(row);
	}

	public Object getValueAt(int row, int col) {
		CompareIgnore ci = getDatasetAt(row);
		return getValueAt(ci, col);
	}

	/**
	 * The label column resolves person 1 by id from the global person list on every call, so it
	 * reflects current person data.
	 */
	public Object getValueAt(CompareIgnore ci, int col) {
		Object o;
		switch (col) {
		case PERSON1_ID_IDX:
			o = ci.getPerson1Id();
			break;
		case PERSON2_ID_IDX:
			o = ci.getPerson2Id();
			break;
		case PERSON1_IDX:
			o = App.persons.getById(ci.getPerson1Id());
			break;
		default:
			o = null;
		}
		return o;
	}

	/**
	 * Cells are never edited through this model, so any attempt fails.
	 */
	public void setValueAtInternal(Object value, CompareIgnore ci, int col) {
		throw new UnsupportedOperationException();
	}

	protected void addDatasetInternal(CompareIgnore ci) {
		App.compareIgnores.add(ci);
	}

	public CompareIgnore createDefaultDataset() {
		return new CompareIgnore();
	}

	public void configNewDataset(CompareIgnore ci) {
		// The id is one above the list's last id. For example, a last id of 41 gives the new entry
		// 42.
		ci.setId(getLastId() + 1);
	}

	protected CompareIgnore removeDatasetAtInternal(int row) {
		return App.compareIgnores.remove(row);
	}

	public List<View> getDefaultViews() {
		return DEFAULT_VIEWS;
	}

	private static Column createColumn(int col) {
		return new Column(col, getColumnDefaultWidthInternal(col));
	}

	public int getColumnDefaultWidth(int col) {
		return getColumnDefaultWidthInternal(col);
	}

	/**
	 * This is static so the static initializer can size the default columns before any instance
	 * exists. The label column gets 270, and every other column gets 70.
	 */
	static int getColumnDefaultWidthInternal(int col) {
		if (col == PERSON1_IDX) {
			return 270;
		}
		return 70;
	}

}
