package de.soldetia.code.stammbaum.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Persons implements Iterable<Person> {

    /**
     * Registered under id 0 in every id map, so getById(0) returns this placeholder instead of
     * null; ids of 0 in relations therefore resolve to it.
     */
    public static final Person DUMMY = new Person();

    // Speicher fuer alle Personen (der Stammbaumpersonen)
    private List<Person> persons;
    // Speicher fuer alle Personen (der Stammbaumpersonen) ueber id
    // Dieser Speicher wird parallel gehalten, um die Daten ueber die Id
    // schnell zu finden.
    private Map<Integer, Person> idPersonMap;

    public Persons() {
        this.persons = new ArrayList<>();
        this.idPersonMap = new HashMap<>();
        this.idPersonMap.put(0, DUMMY);
    }

    /**
     * The given list is kept, not copied, so later changes to it bypass the id map. For duplicate
     * ids the map keeps the last person in list order.
     */
    public Persons(List<Person> persons) {
        this.persons = persons;
        idPersonMap = new HashMap<>();
        idPersonMap.put(0, DUMMY);
        for (Person p : persons) {
            idPersonMap.put(p.getId(), p);
        }
    }

    /**
     * Anzahl Eintraege
     *
     * @return Anzahl
     */
    public int getSize() {
        return persons.size();
    }

    /**
     * Bestimmt die id des letzten Eintrags
     *
     * @return Id des letzten Eintrags, 0 wenn leer
     */
    public int getLastId() {
        // Assumes the list is kept in ascending id order; it reads the last element, not the
        // maximum id.
        if (persons.size() > 0) {
            return persons.get(persons.size() - 1).getId();
        }
        return 0;
    }

    /**
     * Liefert die Person an der gegebenen Zeile
     *
     * @param row Zeilenindex
     * @return Person
     */
    public Person getByRow(int row) {
        if (persons.size() == 0) {
            System.out.println("dort");
            return null;
        } else {
            // An out-of-range row still throws IndexOutOfBoundsException; only an empty list
            // yields null.
            return persons.get(row);
        }
    }

    /**
     * Liefert die Person entsprechend der gegebenen Id
     *
     * @param personId Id der abzurufenden Person
     * @return Person
     *
     */
    public Person getById(int personId) {
        return idPersonMap.get(personId);
    }

    /**
     * Index fuer die Zeile bestimmten
     *
     * @param person gesuchte Person
     * @return Index
     */
    public int getRow(Person person) {
        return persons.indexOf(person);
    }

    public void add(Person person) {
        persons.add(person);
        idPersonMap.put(person.getId(), person);
    }

    public Person remove(int index) {
        Person person = persons.remove(index);
        // Removing a person whose id is 0 would also drop the DUMMY entry from the map.
        idPersonMap.remove(person.getId());
        return person;
    }

    @Override
    public Iterator<Person> iterator() {
        return persons.iterator();
    }
}
