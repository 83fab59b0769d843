/*
 * Records a previous id, a link type and a distance. toString joins the id and the type label with
 * a dot.
 */
package de.soldetia.code.stammbaum.control.model;

public record ReferenceEntry(int prevId, ReferenceType refType, int distance) {
    @Override
    public String toString() {
        return prevId + "." + refType;
    }
}
