/*
 * Priority-queue entry for the descendant pass: person, distance and an insertion sequence that
 * breaks ties.
 */
package de.soldetia.code.stammbaum.control;

record ChildItem(int personId, int distance, long seq) {

}
