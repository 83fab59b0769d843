/*
 * Pairs a person with the kind of partnership. Two entries are equal when they hold the same
 * person object, whatever the type. Entries sort by partner type first and then by person id.
 */
package de.soldetia.code.stammbaum.control.model;

import de.soldetia.code.stammbaum.model.Person;

public record PartnerEntry(Person person, PartnerType partnerType) implements Comparable<PartnerEntry> {
    @Override
    public int hashCode() {
        return person.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        var cmp = (PartnerEntry)obj;
        if (person == cmp.person) {
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(PartnerEntry cmp) {
        // Enum ordinals set the order: Spouse 0 sorts before Partner 1, and Partner before Parent
        // 2.
        var res = partnerType.ordinal() - cmp.partnerType.ordinal();
        if (res != 0) {
            return res;
        }
        return person.getId() - cmp.person.getId();
    }
}
