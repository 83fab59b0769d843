/*
 * The sort setting for one field: a field index and an integer sort order, both changeable through
 * setters. The no-arg form starts with fieldIndex -1 and order 0.
 */
package de.soldetia.code.stammbaum.model;

public class ColumnSort {
    private int fieldIndex;
    private int sortOrder;

    public ColumnSort(int fieldIndex, int sortOrder) {
        this.fieldIndex = fieldIndex;
        this.sortOrder = sortOrder;
    }

    public ColumnSort() {
        this(-1, 0);
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
