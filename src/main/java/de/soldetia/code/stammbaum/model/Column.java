/*
 * A table column, described by the index of the field it shows and by its width.
 */
package de.soldetia.code.stammbaum.model;

public class Column {
    private int fieldIndex;
    private int width;

    public Column(int fieldIndex, int width) {
        this.fieldIndex = fieldIndex;
        this.width = width;
    }

    public Column() {
        this(-1, 0);
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
