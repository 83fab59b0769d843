/*
 * Models one relation between two persons, kept as their ids, with a begin and end date and place
 * and notes. Persons and category are looked up in the global App stores on each access.
 * App.relations lists each stored relation under both persons, so a stored relation's person id
 * must be changed through resetPerson1Id or resetPerson2Id, which move it between the persons'
 * lists. The string setters turn null into an empty string, so every string field stays non-null.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.util.StringUtil;

public class Relation extends CatDataset<Relation> {

    private int person1Id = 0;
    private int person2Id = 0;
    private String dateOfBegin = "";
    private String placeOfBegin = "";
    private String dateOfEnd = "";
    private String placeOfEnd = "";
    private String notes = "";

    @Override
    public Relation clone() {
        // The new object is first passed to the base-class clone overload, then each own field is
        // copied; the strings are shared, since they are immutable.
        var clone = new Relation();
        this.clone(clone);
        clone.person1Id = this.person1Id;
        clone.person2Id = this.person2Id;
        clone.dateOfBegin = this.dateOfBegin;
        clone.placeOfBegin = this.placeOfBegin;
        clone.dateOfEnd = this.dateOfEnd;
        clone.placeOfEnd = this.placeOfEnd;
        clone.notes = this.notes;
        return clone;
    }

    @Override
    public Category getCategory() {
        return App.relationCategories.getById(getCategoryId());
    }

    public int getPerson1Id() {
        return person1Id;
    }

    public Person getPerson1() {
        return App.persons.getById(person1Id);
    }

    /**
     * Changes only the field. A relation already stored in App.relations stays listed under the
     * old person, so stored relations need resetPerson1Id instead.
     */
    public void setPerson1Id(int person1Id) {
        this.person1Id = person1Id;
    }

    public void resetPerson1Id(int person1Id) {
        // Verknuepfung mit Personen bzw. Speicher aktualisieren
        if (App.relations.containsIdentity(this)) {
            // An old id of 0 means no person yet, so there is no list entry to remove.
            if (this.person1Id != 0) {
                // Alte Verknuepfung entfernen
                App.relations.remove(this.person1Id, this);
            }
            // Neue Verknuepfung aufbauen
            App.relations.add(person1Id, this);
        }
        this.person1Id = person1Id;
    }

    public int getPerson2Id() {
        return person2Id;
    }

    public Person getPerson2() {
        return App.persons.getById(person2Id);
    }

    public void setPerson2Id(int person2Id) {
        this.person2Id = person2Id;
    }

    public void resetPerson2Id(int person2Id) {
// Verknuepfung mit Personen bzw. Speicher aktualisieren
        if (App.relations.containsIdentity(this)) {
            if (this.person2Id != 0) {
                // Alte Verknuepfung entfernen
                App.relations.remove(this.person2Id, this);
            }
            // Neue Verknuepfung aufbauen
            App.relations.add(person2Id, this);
        }
        this.person2Id = person2Id;
    }

    /**
     * Liefert die Beziehungsperson der gegenuebergestellten Person, oder null,
     * wenn keine Beziehung zur Person besteht.
     *
     * @param person
     *            Basis-Person fuer Beziehung. Kann jeder aus dem Bezug
     * @return Beziehungsperson
     */
    public Person getOtherPerson(Person person) {
        // Matches by id, checking person 1 first. Example: for a relation 3-7, passing person 7
        // gives person 3, and passing person 5 gives null.
        if (person1Id == person.getId()) {
            return getPerson2();
        } else if (person2Id == person.getId()) {
            return getPerson1();
        }
        return null;
    }

    public String getDateOfBegin() {
        return dateOfBegin;
    }

    public void setDateOfBegin(String dateOfBegin) {
        if (dateOfBegin == null) {
            dateOfBegin = "";
        }
        this.dateOfBegin = dateOfBegin;
    }

    public String getPlaceOfBegin() {
        return placeOfBegin;
    }

    public void setPlaceOfBegin(String placeOfBegin) {
        if (placeOfBegin == null) {
            placeOfBegin = "";
        }
        this.placeOfBegin = placeOfBegin;
    }

    public String getDateOfEnd() {
        return dateOfEnd;
    }

    public void setDateOfEnd(String dateOfEnd) {
        if (dateOfEnd == null) {
            dateOfEnd = "";
        }
        this.dateOfEnd = dateOfEnd;
    }

    public String getPlaceOfEnd() {
        return placeOfEnd;
    }

    public void setPlaceOfEnd(String placeOfEnd) {
        if (placeOfEnd == null) {
            placeOfEnd = "";
        }
        this.placeOfEnd = placeOfEnd;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        if (notes == null) {
            notes = "";
        }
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
        var cmp = (Relation)obj;
        // The ids are compared in either order, so a relation 3-7 equals a relation 7-3 when the
        // base-class check and all dates, places and notes also match.
        if ((person1Id == cmp.person1Id && person2Id == cmp.person2Id ||
             person1Id == cmp.person2Id && person2Id == cmp.person1Id) &&
            super.equals(obj) &&
            dateOfBegin.equals(cmp.dateOfBegin) &&
            dateOfEnd.equals(cmp.dateOfEnd) &&
            placeOfBegin.equals(cmp.placeOfBegin) &&
            placeOfEnd.equals(cmp.placeOfEnd) &&
            notes.equals(cmp.notes)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return StringUtil.getCSString(getCategory(), "(" + getPerson1() + ")", "(" + getPerson2() + ")");
    }
}
