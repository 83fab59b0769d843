/*
 * Work item for the breadth-first ancestor walk, carrying the link back to prevId.
 */
package de.soldetia.code.stammbaum.control;

import de.soldetia.code.stammbaum.control.model.ReferenceType;

record ParentItem(int personId, int prevId, ReferenceType refType, int distance) {

}
