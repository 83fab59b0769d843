/*
 * Base class for datasets that belong to a category. It holds the category id, copies it into
 * clones and compares it in equals.
 */
package de.soldetia.code.stammbaum.model;

abstract public class CatDataset<T extends Dataset<T>> extends Dataset<T> {
    private int categoryId;

    public CatDataset() {
        // New datasets start in category 1 until setCategoryId changes it.
        categoryId = 1; 
    }
    
    protected void clone(CatDataset<T> clone) {
        clone.categoryId = categoryId;
    }

    abstract public Category getCategory();

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int id) {
        categoryId = id;
    }

    @Override
    public boolean equals(Object obj) {
        var cmp = (CatDataset<?>)obj;
        if (categoryId == cmp.categoryId) {
            return true;
        }
        return false;
    }
}
