/*
 * Priority-queue entry for the weighted search; step is the cost added to reach this person's
 * neighbours.
 */
package de.soldetia.code.stammbaum.control;

import de.soldetia.code.stammbaum.control.model.ReferenceType;

record QueueItem(int personId, int prevId, ReferenceType refType, int distance, int step, long seq) {

}
