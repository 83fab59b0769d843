/*
 * A labelled category with a parent id and a position. Its id decides equality, and its position
 * decides sort order.
 */
package de.soldetia.code.stammbaum.model;

public class Category extends Dataset<Category> implements Comparable<Category> {
    private int parentId;
    private int position;
    private String label;

    /**
     * The defaults are id 0, parentId 0, position 0 and an empty label.
     */
    public Category() {
        this(0, 0, 0, "");
    }

    /**
     * Same as the four-argument form with parentId 0.
     */
    public Category(int id, int position, String label) {
        this(id, 0, position, label);
    }

    public Category(int id, int parentId, int position, String label) {
        setId(id);
        this.parentId = parentId;
        this.position = position;
        this.label = label;
    }

    @Override
    public Category clone() {
        var clone = new Category();
        clone.parentId = parentId;
        clone.position = position;
        clone.label = label;
        return clone;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        if (label == null) {
            label = "";
        }
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        Category cmp;

        // A null argument passes the cast and returns false. Otherwise only the ids are compared,
        // and the label and position are ignored.
        cmp = (Category)obj;
        if (cmp == null) {
            return false;
        }
        if (getId() == cmp.getId()) {
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(Category cmp) {
        // A lower position sorts first; for example, position 2 against 5 gives 2 - 5 = -3.
        return position - cmp.position;
    }
}
