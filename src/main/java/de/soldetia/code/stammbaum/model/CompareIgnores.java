/*
 * A list of person pairs left out of comparison. It offers lookup, removal by index or by person,
 * and a last-id helper.
 */
package de.soldetia.code.stammbaum.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompareIgnores implements Iterable<CompareIgnore> {
    private List<CompareIgnore> compareIgnores;

    public CompareIgnores() {
        compareIgnores = new ArrayList<>();
    }

    public CompareIgnores(List<CompareIgnore> compareIgnores) {
        this();
        this.compareIgnores = compareIgnores;
    }

    public int getSize() {
        return compareIgnores.size();
    }

    /**
     * Uses the id of the last entry rather than the largest, and 0 when the list is empty.
     */
    public int getLastId() {
        if (compareIgnores.size() > 0) {
            return compareIgnores.get(compareIgnores.size()-1).getId();
        }
        return 0;
    }

    public CompareIgnore get(int index) {
        return compareIgnores.get(index);
    }

    public void add(CompareIgnore ci) {
        compareIgnores.add(ci);
    }

    public CompareIgnore remove(int index) {
        return compareIgnores.remove(index);
    }

    public void remove(Person person) {
        // Iterator.remove allows deleting while walking the list. A for-each loop with List.remove
        // would throw ConcurrentModificationException.
        var it = compareIgnores.iterator();
        while (it.hasNext()) {
            var ci = it.next();
            // Drops every pair the person appears in, on either side.
            if (ci.getPerson1Id() == person.getId() || ci.getPerson2Id() == person.getId()) {
                it.remove();
            }
        }
    }

    public boolean has(Person p1, Person p2) {
        for (var ci : compareIgnores) {
            // Order matters: has(a, b) finds only an entry with person1 a and person2 b, not one
            // stored as (b, a).
            if (ci.getPerson1Id() == p1.getId() && ci.getPerson2Id() == p2.getId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<CompareIgnore> iterator() {
        return compareIgnores.iterator();
    }
}
