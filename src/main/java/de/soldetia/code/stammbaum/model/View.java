/*
 * Holds a named view made of parameters, conditions, columns and column sorts. The constructors
 * copy given lists into new ArrayLists, so later changes to the caller's lists do not reach the
 * view. The getters return the live lists, so callers can edit them in place. Views sort by name
 * with unnamed ones last, and toString gives a localized placeholder for an unnamed view.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.util.I18n;

import java.util.ArrayList;
import java.util.List;

public class View implements Comparable<View> {

    public static final String DEFAULT_VIEW_NAME = "Standard";
    public static final String DEFAULT_SMALL_VIEW_NAME = "Standard (klein)";
    public static final String RELATIVES_VIEW_NAME = "Verwandte";

    // Name der Ansicht
    private String name;
    // Parameter
    private Parameters parameters;
    // Bedingungen
    private List<Condition> conditions;
    // Spalten
    private List<Column> columns;
    // Sortierungen
    private List<ColumnSort> columnSorts;

    /**
     * Null lists become empty ones, so the list fields are never null. Parameters start as a new
     * Parameters, and conditions start empty.
     */
    public View(String name, List<Column> columns, List<ColumnSort> columnSorts) {
        this.name = name;
        this.parameters = new Parameters();
        this.conditions = new ArrayList<>();

        if (columns == null) {
            this.columns = new ArrayList<>();
        } else {
            this.columns = new ArrayList<>(columns);
        }

        if (columnSorts == null) {
            this.columnSorts = new ArrayList<>();
        } else {
            this.columnSorts = new ArrayList<>(columnSorts);
        }
    }

    public View() {
        this("");
    }

    public View(String name) {
        this(name, null, null);
    }

    public View(List<Column> columns, List<ColumnSort> columnSorts) {
        this("", columns, columnSorts);
    }

    /**
     * Copies the other view's settings but not its name, which is set to empty, so the copy shows
     * as a new view until it is named. The lists are new, yet their elements are the same objects
     * as in the source.
     */
    public View(View view) {
        name = "";
        parameters = new Parameters(view.parameters);
        conditions = new ArrayList<>(view.conditions);
        columns = new ArrayList<>(view.columns);
        columnSorts = new ArrayList<>(view.columnSorts);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void clearConditions() {
        conditions.clear();
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void addCondition(Condition cond) {
        conditions.add(cond);
    }

    public Condition getCondition(int index) {
        return conditions.get(index);
    }

    public void clearColumns() {
        columns.clear();
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public Column getColumn(int index) {
        return columns.get(index);
    }

    public void clearColumnSorts() {
        columnSorts.clear();
    }

    public List<ColumnSort> getColumnSorts() {
        return columnSorts;
    }

    public void addColumnSort(ColumnSort columnSort) {
        columnSorts.add(columnSort);
    }

    public ColumnSort getColumnSort(int index) {
        return columnSorts.get(index);
    }

    /**
     * Empty or null names sort after named views, and two unnamed views compare equal. Named views
     * use String order, which is case-sensitive. Example: "Alpha" comes before "beta", which comes
     * before "".
     */
    @Override
    public int compareTo(View cmp) {
        var empty1 = name == null || name.isEmpty();
        var empty2 = cmp.name == null || cmp.name.isEmpty();
        if (empty1 && empty2) {
            return 0;
        } else if (empty1) {
            return 1;                
        } else if (empty2) {
            return -1;
        }
        return name.compareTo(cmp.name);
    }

    @Override
    public String toString() {
        if (name == null || name.equals("")) {
            return I18n.t("view.new");
        } else {
            return name;
        }
    }
}
