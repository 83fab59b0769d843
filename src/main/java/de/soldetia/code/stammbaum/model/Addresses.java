/*
 * Keeps the global address list in step with each person's own list. Adding goes through both
 * lists. Removal by index starts at the person and then drops the matching global entry.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Addresses implements Iterable<Address> {
    private List<Address> addresses;

    public Addresses() {
        addresses = new ArrayList<>();
    }

    /**
     * App.persons must already be loaded, because each given address is attached to the person
     * found by its personId.
     */
    public Addresses(List<Address> addresses) {
        this.addresses = addresses;
        for (var a : addresses) {
            var p = App.persons.getById(a.getPersonId());
            p.addAddress(a);
        }
    }

    /**
     * Returns the id of the last entry, not the largest id, and 0 for an empty list.
     */
    public int getLastId() {
        if (addresses.size() > 0) {
            return addresses.get(addresses.size()-1).getId();
        }
        return 0;
    }

    public Address get(int index) {
        return addresses.get(index);
    }

    public void add(Address address) {
        var person = address.getPerson();
        person.addAddress(address);
        addresses.add(address);
    }

    public Address remove(Person person, int index) {
        var address = person.removeAddress(index);
        if (address != null) {
            // Matches by identity, or by id when the id is positive, so an unsaved address with id
            // 0 removes only itself.
            addresses.removeIf(a -> a == address || (address.getId() > 0 && a.getId() == address.getId()));
        }
        return address;
    }

    public void remove(Person person) {       
        // Removes the person's addresses from the global list only; the person keeps its own list.
        for (var address : person.getAddresses()) {
            addresses.removeIf(a -> a == address || (address.getId() > 0 && a.getId() == address.getId()));
        }
    }

    @Override
    public Iterator<Address> iterator() {
        return addresses.iterator();
    }
}
