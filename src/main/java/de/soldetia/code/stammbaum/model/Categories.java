/*
 * An ordered list of categories, with lookup by id and a helper for the highest id.
 */
package de.soldetia.code.stammbaum.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Categories implements Iterable<Category> {
    private List<Category> categories;

    public Categories() {
        categories = new ArrayList<>();
    }

    public Categories(List<Category> categories) {
        this.categories = categories;
    }
    
    /**
     * Scans all entries for the largest id, so gaps or an unsorted order don't matter. An empty
     * list gives 0.
     */
    public int getLastId() {
        var lastId = 0;
        for (var c : categories) {
            if (c.getId() > lastId) {
                lastId = c.getId();
            }
        }
        return lastId;
    }

    public int getSize() {
        return categories.size();
    }

    public void add(Category category) {
        categories.add(category);
    }

    public Category get(int index) {
        return categories.get(index);
    }

    /**
     * List.remove uses Category.equals, so this removes the first entry that has the same id.
     */
    public void remove(Category category) {
        categories.remove(category);
    }

    /**
     * A linear search by id that returns null when no category has that id, so callers must check
     * the result.
     */
    public Category getById(int id) {
        for (var c : categories) {
            if (c.getId() == id) {
                return c;
            }
        }
        return null;
    }

    @Override
    public Iterator<Category> iterator() {
        return categories.iterator();
    }
}
