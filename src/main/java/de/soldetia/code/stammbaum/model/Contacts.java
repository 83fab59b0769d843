/*
 * Keeps a flat list of all contacts and mirrors each one into its owning Person's own list. Adding
 * registers the contact with the person first, and removal takes it from the person by index and
 * then from this list.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Contacts implements Iterable<Contact> {

  private List<Contact> contacts;

  public Contacts() {
    this.contacts = new ArrayList<>();
  }

  /**
   * Looks up each contact's person in App.persons, so the persons must be loaded before this
   * constructor runs.
   */
  public Contacts(List<Contact> contacts) {
    this.contacts = contacts;
    for (var c : contacts) {
      Person p = App.persons.getById(c.getPersonId());
      p.addContact(c);
    }
  }

  /**
   * Returns the id of the last list entry, not the largest id, and 0 when the list is empty.
   */
  public int getLastId() {
    if (contacts.size()>0) {
      return contacts.get(contacts.size()-1).getId();
    }
    return 0;
  }

  public Contact get(int index) {
    return contacts.get(index);
  }

  /**
   * Add contact
   *
   * @param contact to add
   */
  public void add(Contact contact) {
    contact.getPerson().addContact(contact);
    this.contacts.add(contact);
  }

  /**
   * Remove contact
   */
  public Contact remove(Person person, int index) {
    Contact contact = person.removeContact(index);
    if (contact != null) {
      // A contact matches either as the same object or by an equal id, but the id only counts when
      // it is positive.
      contacts.removeIf(c -> c == contact || contact.getId()>0 && c.getId()==contact.getId());
    }
    return contact;
  }

  /**
   * Remove all contacts of a person
   */
  public void remove(Person person) {
    // Removes the person's contacts from this list only, leaving the person's own list as it is.
    for (Contact contact : person.getContacts()) {
      contacts.removeIf(c -> c == contact || contact.getId()>0 && c.getId()==contact.getId());
    }
  }

  /**
   * Get contacts iterator
   *
   * @return contacts iterator
   */
  @Override
  public Iterator<Contact> iterator() {
    return contacts.iterator();
  }

}
