package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Speicher fuer alle Relationen (der Stammbaumpersonen). Jede Relation wird
 * bei beiden beteiligten Personen in deren Liste abgelegt. Dadurch koennen
 * sich Indizes veraendern, wenn andere Objekte geloescht werden.
 */
public class Relations {

    // Liste, die jeder Person alle Relationen zu dieser Person zuordnet
    private Map<Person, List<Relation>> relationsMap = new HashMap<>();
    // Speicher fuer die letzte Id
    private int lastId = 0;

    public Relations() {
    }

    /**
     * lastId comes from the last list element, so the list is expected in ascending id order.
     */
    public Relations(List<Relation> relations) {
        this();
        for (Relation r : relations) {
            this.add(r.getPerson1Id(), r);
            this.add(r.getPerson2Id(), r);
        }
        if (relations.size() > 0) {
            lastId = relations.get(relations.size() - 1).getId();
        }
    }

    /**
     * Anzahl der Relationen der angegebenen Person ermitteln
     *
     * @return Anzahl der Relationen der Person
     */
    public int getSize(Person person) {
        final List<Relation> relations = relationsMap.get(person);
        if (relations == null) {
            return 0;
        } else {
            return relations.size();
        }
    }

    /**
     * Letzte Beziehungen-Id
     *
     * @return Id der letzten Relation
     */
    public int getLastId() {
        return lastId;
    }

    /**
     * @param p Person
     * @return alle Relationen mit gegebener Person
     */
    public List<Relation> get(Person p) {

        final List<Relation> relations = relationsMap.get(p);

        if (relations == null) {
            return new ArrayList<>();
        } else {
            // Returns the live list, so callers can change the stored data; the empty fallback is
            // a new list that is not stored.
            return relations;
        }
    }

    public List<Relation> getByCategory(Person p, int categoryId) {

        var ret = new ArrayList<Relation>();

        for (var r : this.get(p)) {
            if (r.getCategoryId() == categoryId) {
                ret.add(r);
            }
        }

        return ret;
    }

    /**
     * Bestimmt die Anzahl der möglichen Redundanzen der angegebenen Person. Sind
     * zwei Relationen der gleichen Kategorie vorhanden, die auf dieselbe Person
     * oder auf Personen mit dem gleichen Vornamen verweisen, kann es sich um
     * versehentlich doppelte Einträge handeln.
     *
     * @param p Person, fuer die nach Redundanzen gesucht werden soll
     * @return Anzahl der Kandidaten für redundante Einträge
     */
    public int getRedundantCandidates(Person p) {

        final List<Relation> relations = relationsMap.get(p);

        if (relations == null) {
            return 0;
        } else {

            int count = 0;

            // Counts pairs, not relations: three matching relations give 3 candidates (1-2, 1-3,
            // 2-3).
            for (int i = 0; i < relations.size(); i++) {
                Relation r1 = relations.get(i);
                for (int j = i + 1; j < relations.size(); j++) {
                    Relation r2 = relations.get(j);
                    Person p1 = r1.getOtherPerson(p);
                    Person p2 = r2.getOtherPerson(p);
                    if (r1.getCategoryId() == r2.getCategoryId() &&
                            (p1 == p2 || p1.getFirstName().equals(p2.getFirstName()))) {
                        count++;
                    }
                }
            }

            return count;
        }
    }

    /**
     * Prueft, ob genau dieses Relationsobjekt bei einer seiner Personen
     * gespeichert ist.
     *
     * @param r Relationale Verknuepfung
     * @return Flag, ob Relation Teil der Listen ist, True: is Teil der Daten
     */
    public boolean containsIdentity(Relation r) {

        if (r == null) {
            return false;
        }

        // Checks by identity (==), so an equal but distinct copy such as a clone does not count.
        for (var p : new Person[]{r.getPerson1(), r.getPerson2()}) {
            if (p != null) {
                List<Relation> relations = relationsMap.get(p);
                if (relations != null) {
                    for (Relation existing : relations) {
                        if (existing == r) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Fuegt die Relation der Person hinzu, sofern sie dort nicht schon
     * (als dasselbe Objekt oder mit gleicher Id) vorhanden ist.
     *
     * @param personId Id der Person
     * @param r        Relation, die hinzuzufuegen ist
     */
    public void add(int personId, Relation r) {
        Person p = App.persons.getById(personId);

        // Unknown person ids are silently ignored; id 0 maps to DUMMY and is stored under it.
        if (p == null) {
            return;
        }

        List<Relation> relations = relationsMap.get(p);

        if (relations == null) {
            relations = new ArrayList<>();
            relationsMap.put(p, relations);
        }

        // Wenn noch nicht vorhanden, wird die Beziehung hinzugefuegt
        for (Relation existing : relations) {
            // Id 0 or less counts as unsaved, so only the object identity then prevents
            // duplicates.
            if (existing == r || (r.getId() > 0 && existing.getId() == r.getId())) {
                // Relation schon vorhanden. Nichts tun
                return;
            }
        }

        relations.add(r);
    }

    /**
     * Relation wird bei beiden Personen hinzugefuegt und ihre Id als letzte Id
     * gemerkt
     *
     * @param relation Relation, die hinzuzufuegen ist
     */
    public void add(Relation relation) {
        add(relation.getPerson1Id(), relation);
        add(relation.getPerson2Id(), relation);
        // Overwrites lastId even if the new id is smaller than the current one.
        lastId = relation.getId();
    }

    /**
     * @param person Person
     * @param index  Index in der Liste der Person
     * @return Relation entsprechend des Indizes
     */
    public Relation get(Person person, int index) {
        final List<Relation> relations = relationsMap.get(person);
        // Throws NullPointerException for a person that has no relations.
        return relations.get(index);
    }

    /**
     * @param relation Relation
     * @return Flag, ob die Relation vorhanden ist
     */
    public boolean has(Relation relation) {
        Person p = relation.getPerson1();
        final List<Relation> relations = relationsMap.get(p);
        if (relations == null) {
            return false;
        } else {
            // Uses Relation.equals, so an equal relation with swapped persons also counts. Only
            // person 1's list is searched.
            return relations.contains(relation);
        }
    }

    void remove(int personId, Relation r) {
        // Entfernt die Relation (dasselbe Objekt oder gleiche Id) nur aus der
        // Liste der angegebenen Person
        Person p = App.persons.getById(personId);

        if (p == null) {
            return;
        }

        List<Relation> relations = relationsMap.get(p);

        if (relations == null) {
            return;
        }

        relations.removeIf(rel -> rel == r || (r.getId() > 0 && rel.getId() == r.getId()));
    }

    /**
     * @param person Person
     * @param index  Index in der Liste der Person
     * @return Geloeschte Relation entsprechend des Indizes
     */
    public Relation remove(Person person, int index) {
        // Throws if the person has no list. Removing shifts the later indices of this list.
        final Relation relation = relationsMap.get(person).remove(index);

        // Identity comparison: if person is neither participant, person 1's list is cleaned as the
        // other side.
        Person other = (relation.getPerson1() == person) ?
                relation.getPerson2() :
                relation.getPerson1();

        if (other != null) {
            // Relation muss noch von der anderen Verknuepfung geloescht werden
            final List<Relation> otherList = relationsMap.get(other);
            if (otherList != null) {
                otherList.removeIf(rel -> rel == relation || (relation.getId() > 0 && rel.getId() == relation.getId()));
            }
        }

        return relation;
    }
    
    public void remove(Person person) {
        List<Relation> relations = relationsMap.get(person);
        // Always removes index 0, since each removal shifts the rest forward. Ends when the list
        // is empty; the empty list stays in the map.
        while (relations != null && relations.size() > 0) {
            remove(person, 0);            
        }
    }
}
