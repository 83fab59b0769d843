/*
 * Holds a contact entry linked to a person by numeric id, with a contact string and free-text
 * notes. Its category and person are looked up in App's shared registries on each call rather than
 * stored. The null-to-empty rule in the setters lets equals and toString call string methods on
 * these fields directly.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.util.StringUtil;

public class Contact extends CatDataset<Contact> {
	
	private int personId;
	private String contactId;
	private String notes;
	
	public Contact() {
		personId = 0;
		contactId = "";
		notes = "";
	}
	
	@Override
	public Contact clone() {
		Contact clone = new Contact();
		// Copies the inherited CatDataset state before this class's own fields.
		clone(clone);
		clone.personId = this.personId;
		clone.contactId = this.contactId;
		clone.notes = this.notes;
		return clone;
	}
	
	@Override
	public Category getCategory() {
		return App.contactCategories.getById(getCategoryId());
	}

	public Person getPerson() {
		return App.persons.getById(personId);
	}

	public int getPersonId() {
		return personId;
	}

	public void setPersonId(int personId) {
		this.personId = personId;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		if (contactId == null)
			contactId = "";
		this.contactId = contactId;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		if (notes == null)
			notes = "";
		this.notes = notes;
	}
	
	public void addNotes(String key, String value) {
		notes = StringUtil.addText(notes, key, value);
	}
	
	public void addNotes(String value) {
		notes = StringUtil.addText(notes, value);
	}

	@Override
	public boolean equals(Object obj) {
		Contact cmp = (Contact)obj;
		// contactId must match exactly, but notes are compared after trimming, so leading or
		// trailing whitespace alone does not make two contacts differ.
		if (super.equals(obj)
				&& this.contactId.equals(cmp.contactId)
				&& this.notes.trim().equals(cmp.notes.trim()))
			return true;
		return false;
	}
	
	@Override
	public String toString() {
		return StringUtil.getCSString(getCategory(), contactId);
	}

}
