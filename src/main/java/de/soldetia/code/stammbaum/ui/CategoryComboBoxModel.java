/*
 * Combo box model that reads its entries from a Categories collection instead of
 * DefaultComboBoxModel's internal list. Size and elements always follow that collection. Replacing
 * the collection notifies listeners.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.model.Categories;
import de.soldetia.code.stammbaum.model.Category;

import javax.swing.DefaultComboBoxModel;

public class CategoryComboBoxModel extends DefaultComboBoxModel<Category> {
	
	private static final long serialVersionUID = 1L;

	private Categories categories;

	public CategoryComboBoxModel() {
		this(new Categories());
	}

	public CategoryComboBoxModel(Categories categories) {
		this.categories = categories;
	}

	public void setCategories(Categories categories) {
		this.categories = categories;
		// The change range runs from 0 to the new size. For example, with 5 categories it is 0 to
		// 5, so it covers every entry of the new collection.
		fireContentsChanged(this, 0, getSize());
	}

	public Category getElementAt(int index) {
		return categories.get(index);
	}

	public int getSize() {
		return categories.getSize();
	}

}
