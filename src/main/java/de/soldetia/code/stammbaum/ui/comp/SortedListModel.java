/*
 * A list model that shows a fixed list of default items first, followed by a list of other items
 * kept in natural sort order. Index i maps to defaultItems[i] below defaultItems.size(), and
 * otherwise to items[i - defaultItems.size()]. Only the items list is sorted, added to or removed
 * from. Sorting is redone on set, update and add, and each fires a contents change. The iterator
 * walks the combined indexes through getElementAt.
 */
package de.soldetia.code.stammbaum.ui.comp;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;

public class SortedListModel<E extends Comparable<? super E>> extends AbstractListModel<E> implements Iterable<E> {

    public static final long serialVersionUID = 1L;
    
    private List<E> defaultItems;
    private List<E> items;
    
    
    private class ElementIterator implements Iterator<E> {

        private int cursor;

        
        public ElementIterator() {
            cursor = 0;
        }
        
        @Override
        public boolean hasNext() {
            if(cursor < SortedListModel.this.getSize())
                return true;
            return false;
        }

        public E next() {
            // There is no hasNext check here. Past the end, List.get throws
            // IndexOutOfBoundsException.
            return SortedListModel.this.getElementAt(cursor++);
        }
    }    
    
    public SortedListModel(List<E> defaultItems, List<E> items) {
        this.defaultItems = defaultItems;
        
        // Sorts the caller's list in place and keeps that same list. Default items are never
        // sorted.
        Collections.sort(items);
        this.items = items;
    }
    
    public void setItems(List<E> items) {
        Collections.sort(items);
        this.items = items;
        fireContentsChanged(this, 0, getSize());
    }
    
    public void updateItems() {
        // Re-sorts the held list in place and notifies listeners. Use it after elements or their
        // order have been changed outside this model.
        Collections.sort(items);
        fireContentsChanged(this, 0, getSize());
    }
    
    public E getItemByString(String itemString) {
        // Iteration visits defaults first, so on duplicate strings a default item wins. Returns
        // null when nothing matches.
        for(E item: this) {
            if(item.toString().equals(itemString))
                return item;
        }
        
        return null;
    }
    
    public void addElement(E element) {
        items.add(element);
        Collections.sort(items);
        fireContentsChanged(this, 0, getSize());
    }

    public void removeElement(Object obj) {
        for(int i=0; i<items.size(); i++) {
            // Matches by identity, not equals(). Only the first match in items is removed, and
            // default items are never removed. With two defaults, removing items[0] fires removal
            // at index 2.
            if(items.get(i) == obj) {
                items.remove(i);
                // items follow the default items in the model
                int index = defaultItems.size() + i;
                fireIntervalRemoved(this, index, index);
                return;
            }
        }
    }
    
    public boolean containsElement(Object obj) {
        // Unlike removeElement, this test uses equals() and also searches the default items.
        if(items.contains(obj))
            return true;
        
        if(defaultItems.contains(obj))
            return true;
        
        return false;
    }
    
    @Override
    public int getSize() {
        return defaultItems.size() + items.size();
    }

    @Override
    public E getElementAt(int index) {
        if(index < defaultItems.size())
            return defaultItems.get(index);
        else
            return items.get(index - defaultItems.size());
    }

    @Override
    public Iterator<E> iterator() {
        return new ElementIterator();
    }
}
