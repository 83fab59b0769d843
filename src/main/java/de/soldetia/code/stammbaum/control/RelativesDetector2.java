/*
 * Restricts the reference search to blood relatives. The overridden getReferences first walks only
 * mother and father links breadth-first to record every ancestor. It then walks children from each
 * reached person in distance order, so siblings, cousins and descendants are linked as Child
 * entries; relation links are never followed. The query methods read the resulting idParentMap and
 * the ancestor set.
 */
package de.soldetia.code.stammbaum.control;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.control.model.PDIndex;
import de.soldetia.code.stammbaum.control.model.ReferenceEntry;
import de.soldetia.code.stammbaum.control.model.ReferenceType;
import de.soldetia.code.stammbaum.control.model.SCIndex;
import de.soldetia.code.stammbaum.model.Person;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

public class RelativesDetector2 extends ReferencesDetector {

	/**
	 * Ids reached through a Parent link; getReferences fills it, and that method runs from the
	 * super constructor.
	 */
	private Set<Integer> ancestors;
	
	public RelativesDetector2(int personId) {
		super(personId);
	}

	@Override
	protected void getReferences(int personId, int prevId, ReferenceType refType, int distance, int step) {
		ancestors = new HashSet<>();
		Queue<ParentItem> ancestorQueue = new ArrayDeque<>();
		ancestorQueue.offer(new ParentItem(personId, prevId, refType, distance));
		// Breadth-first with +1 per hop, so each ancestor is first seen at its shortest distance
		// and handle rejects later, longer lines.
		while (!ancestorQueue.isEmpty()) {
			ParentItem item = ancestorQueue.poll();
			Person p = handle(item.personId(), item.prevId(), item.refType(), item.distance());
			if (p == null)
				continue;
			if (item.refType() == ReferenceType.Parent)
				ancestors.add(item.personId());
			ancestorQueue.offer(new ParentItem(p.getMotherId(), item.personId(), ReferenceType.Parent, item.distance() + 1));
			ancestorQueue.offer(new ParentItem(p.getFatherId(), item.personId(), ReferenceType.Parent, item.distance() + 1));
		}
		long seq = 0;
		PriorityQueue<ChildItem> childQueue = new PriorityQueue<>(Comparator.comparingInt(ChildItem::distance).thenComparingLong(ChildItem::seq));
		// Seeds the child pass with the base and every ancestor at their recorded distances.
		for (Map.Entry<Integer, ReferenceEntry> entry : idParentMap.entrySet()) {
			int entryId = entry.getKey();
			int entryDistance = entry.getValue().distance();
			childQueue.offer(new ChildItem(entryId, entryDistance, seq++));
		}
		while (!childQueue.isEmpty()) {
			ChildItem cur = childQueue.poll();
			Person p = App.persons.getById(cur.personId());
			if (p == null)
				continue;
			for (Person c : p.getChildren()) {
				// The base and the ancestors are never re-linked as someone's child, so their
				// upward entries stay intact.
				if (c == null || c.getId() == getPersonId())
					continue;
				if (ancestors.contains(c.getId()))
					continue;
				// Kept only if shorter than any earlier entry, so a person descended along two
				// lines keeps the nearer one.
				Person childP = handle(c.getId(), cur.personId(), ReferenceType.Child, cur.distance() + 1);
				if (childP != null)
					childQueue.offer(new ChildItem(c.getId(), cur.distance() + 1, seq++));
			}
		}
	}
	
	public boolean isAncestor(int personId) {
		if (ancestors == null || !ancestors.contains(personId))
			return false;
		return true;
	}

	/**
	 * True when the chain back to the root is all Child links. For a grandchild the chain is Child
	 * to the child, Child to the base, and then the base's prevId 0 returns true. The base itself,
	 * and anyone with a Parent link on the way, give false.
	 */
	public boolean isDescendent(int personId) {
		ReferenceEntry e = idParentMap.get(personId);
		if (e == null)
			return false;
		Set<Integer> visited = new HashSet<>();
		while (e != null && e.refType() == ReferenceType.Child) {
			if (!visited.add(e.prevId()))	 // cycle
				return false;
			e = idParentMap.get(e.prevId());
			if (e != null && e.prevId() == 0)
				return true;
		} 
		return false;
	}
	
	/**
	 * Skips the synthetic start, then counts the target's up and down steps; null when the person
	 * was not reached.
	 */
	private PDIndex getPDIdx(int personId) {
		EntryIterator it = new EntryIterator(personId);
		if (!it.hasNext())
			return null;
		it.next();
		return nextPDIdx(it);
	}

	/**
	 * Empty for a person who was not reached; otherwise passes the sibling and child offsets with
	 * both persons to RelativesDetector.getWidthLabel.
	 */
	public String getWidthLabel(int personId) {
		PDIndex pdIdx = getPDIdx(personId);
		if (pdIdx == null)
			return "";
		SCIndex scIdx = convertPDToSC(pdIdx);
		Person p = App.persons.getById(personId);
		Person pBase = App.persons.getById(getPersonId());
		return de.soldetia.code.stammbaum.control.RelativesDetector.getWidthLabel(p, scIdx.siblingIdx(), scIdx.childIdx(), pBase);
	}
	
	

}
