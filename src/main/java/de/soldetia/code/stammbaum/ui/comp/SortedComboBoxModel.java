/*
 * Adapts a SortedListModel to a Swing combo box: the wrapped list model holds the items, their
 * order and the size, while this class keeps only the selected item. A listener registered on the
 * wrapped model re-fires each of its add, remove and change events as this model's own. After a
 * removal that takes away the selected item, it picks a new selection according to the chosen
 * strategy. Inserting or removing by index throws UnsupportedOperationException, so items can only
 * be added or removed by value.
 */
package de.soldetia.code.stammbaum.ui.comp;

import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class SortedComboBoxModel<E extends Comparable<? super E>> extends AbstractListModel<E> implements MutableComboBoxModel<E>, Iterable<E> {

    public static final long serialVersionUID = 1L;
    
    private SelectAfterRemoveStrategy selectAfterRemoveStrategy;
    private SortedListModel<E> listModel;
    private E selectedItem;

    
    private class ListDataHandler implements ListDataListener {

        @Override
        public void intervalAdded(ListDataEvent e) {
            SortedComboBoxModel.this.fireIntervalAdded(e.getSource(), e.getIndex0(), e.getIndex1());
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            SortedComboBoxModel.this.fireIntervalRemoved(e.getSource(), e.getIndex0(), e.getIndex1());
            
            // The selection is replaced only if it is gone and something is left. If the list is
            // now empty, the old item stays selected even though it is no longer listed.
            if(!listModel.containsElement(selectedItem) && getSize() != 0) {
                int idx = 0;
                switch(selectAfterRemoveStrategy) {
                    case First:
                        idx = 0;
                        break;
                    case Next:
                    default:
                        // Keeps the removed position, clamped to the new last index. Removing
                        // index 1 from five items gives min(3, 1) = 1, the item that moved into
                        // the gap. Removing index 3 from four items gives min(2, 3) = 2, the new
                        // last item.
                        idx = Math.min(getSize() - 1, e.getIndex0());
                        break;
                }
                
                E item = getElementAt(idx);
                SortedComboBoxModel.this.setSelectedItem(item);
            }
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            SortedComboBoxModel.this.fireContentsChanged(e.getSource(), e.getIndex0(), e.getIndex1());
        }
    }
    
    public SortedComboBoxModel(SortedListModel<E> listModel, String selectedItemString) {
        this.listModel = listModel;
        
        this.selectAfterRemoveStrategy = SelectAfterRemoveStrategy.Next;
        // This handler is the only way the wrapped model's events reach combo box listeners. It
        // also performs the reselection after removals.
        listModel.addListDataListener(new ListDataHandler());
        
        // An empty model leaves selectedItem null.
        if(getSize() > 0) {
            // The lookup compares toString() values. If no item matches, the first element is
            // selected instead.
            E selectedItem = listModel.getItemByString(selectedItemString);
            if(selectedItem == null) {
                selectedItem = getElementAt(0);
            }

            setSelectedItem(selectedItem);
        }
    }
    
    public SortedComboBoxModel(List<E> defaultItems, List<E> items, String selectedItemString) {
        this(new SortedListModel<E>(defaultItems, items), selectedItemString);
    }
    
    public void setSelectAfterRemoveStrategy(SelectAfterRemoveStrategy sarStrategy) {
        this.selectAfterRemoveStrategy = sarStrategy;
    }
    
    public SortedListModel<E> getListModel() {
        return listModel;
    }
    
    public void setItems(List<E> items) {
        listModel.setItems(items);
    }
    
    public void updateItems() {
        listModel.updateItems();
    }
    
    public E getItemByString(String itemString) {
        return listModel.getItemByString(itemString);
    }

    @Override
    public void addElement(E element) {
        listModel.addElement(element);
    }

    @Override
    public void insertElementAt(E element, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeElement(Object obj) {
        listModel.removeElement(obj);
    }

    @Override
    public void removeElementAt(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSelectedItem(Object selectedItem) {
        // A null argument is ignored, so the selection can never be cleared through this method.
        if(selectedItem == null)
            return;
        
        this.selectedItem = (E)selectedItem;
        // Index range -1..-1 is the Swing convention a JComboBox reads as a change of selection
        // rather than of the items.
        this.fireContentsChanged(this, -1, -1);
    }

    @Override
    public E getSelectedItem() {
        return selectedItem;
    }

    @Override
    public int getSize() {
        return listModel.getSize();
    }

    @Override
    public E getElementAt(int index) {
        return listModel.getElementAt(index);
    }

    @Override
    public Iterator<E> iterator() {
        return listModel.iterator();
    }
}
