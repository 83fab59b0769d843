/*
 * Finds how each person reachable from a base person is connected to it, and turns that connection
 * into a readable kinship label. The constructor runs a shortest-distance search that fills
 * idParentMap with, per person id, the previous person, the link type and the distance. The base
 * gets prevId 0 and a null type. Every query walks these prevId links from the target back to the
 * base through EntryIterator, so labels, paths and indices are read target-first. Subclasses may
 * override getReferences to change which links are followed.
 */
package de.soldetia.code.stammbaum.control;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.control.model.PDIndex;
import de.soldetia.code.stammbaum.control.model.ReferenceEntry;
import de.soldetia.code.stammbaum.control.model.ReferenceNode;
import de.soldetia.code.stammbaum.control.model.ReferenceType;
import de.soldetia.code.stammbaum.control.model.RelationNode;
import de.soldetia.code.stammbaum.control.model.RelativeNode;
import de.soldetia.code.stammbaum.control.model.SCIndex;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class ReferencesDetector {
	
	/**
	 * Maps each person id to the entry by which that person was reached. Id 0 is never stored,
	 * because handle rejects it, so a prevId of 0 ends every backward walk.
	 */
	protected Map<Integer, ReferenceEntry> idParentMap = new HashMap<>();

	private int personId;
	
	public ReferencesDetector(int personId) {
		this.personId = personId;
		// The base person gets prevId 0, no link type and distance 0, which marks it as the root
		// of every path.
		getReferences(personId, 0, null, 0, 1);
	}

	protected int getPersonId() {
		return personId;
	}

	/**
	 * Records a person only if it has no entry yet or the new distance is strictly shorter, and
	 * returns the loaded Person so the caller expands its neighbours; null means skip. Id 0 stands
	 * for a missing parent and is ignored.
	 */
	protected Person handle(int personId, int prevId, ReferenceType refType, int distance) {
		if (personId == 0)
			return null;
		ReferenceEntry e = idParentMap.get(personId);
		if (e != null && e.distance() <= distance)
			return null;
		e = new ReferenceEntry(prevId, refType, distance);
		idParentMap.put(personId, e);
		return App.persons.getById(personId);
	}
	
	protected void getReferences(int personId, int prevId, ReferenceType refType, int distance, int step) {
		long seq = 0;
		// Ordered by distance, then by insertion sequence. The first poll of a person therefore
		// carries its shortest distance, and ties keep the order mother, father, children,
		// relations.
		PriorityQueue<QueueItem> queue = new PriorityQueue<>(Comparator.comparingInt(QueueItem::distance).thenComparingLong(QueueItem::seq));
		queue.offer(new QueueItem(personId, prevId, refType, distance, step, seq++));
		while (!queue.isEmpty()) {
			QueueItem item = queue.poll();
			Person p = handle(item.personId(), item.prevId(), item.refType(), item.distance());
			if (p == null)
				continue;
			// The step of the item being expanded is the cost of its outgoing links. Persons
			// reached through a relation carry step 7: base at 0 gives spouse 1, and the spouse's
			// mother 1+7=8, while every other hop adds 1.
			int nextDist = item.distance() + item.step();
			queue.offer(new QueueItem(p.getMotherId(), item.personId(), ReferenceType.Parent, nextDist, 1, seq++));
			queue.offer(new QueueItem(p.getFatherId(), item.personId(), ReferenceType.Parent, nextDist, 1, seq++));
			for (Person c : p.getChildren())
				queue.offer(new QueueItem(c.getId(), item.personId(), ReferenceType.Child, nextDist, 1, seq++));
			List<Relation> relations = App.relations.get(p);
			if (relations != null) {
				for (Relation r : relations) {
					Person otherPerson = r.getOtherPerson(p);
					if (otherPerson == null)
						continue;
					queue.offer(new QueueItem(otherPerson.getId(), item.personId(), ReferenceType.Relation, nextDist, 7, seq++));
				}
			}
		}
	}
	
	public boolean has(int personId) {
		return idParentMap.containsKey(personId);
	}

	public Integer getDistance(int personId) {
		ReferenceEntry e = idParentMap.get(personId);
		if (e == null)
			return null;
		return e.distance();
	}
	
	/**
	 * Walks the path target-first: each Parent link moves one generation up (-1), each Child link
	 * one down (+1), and relation links change nothing. For a grandmother the links are Parent,
	 * Parent, then the root's null type stops the loop, giving -2. The result is null when the
	 * person was not reached.
	 */
	public Integer getGenerationIdx(int personId) {
		Path path = new Path(personId);
		if (path.isEmpty())
			return null;
		int generationIndex = 0;
		for (ReferenceEntry e : path) {
			if (e.refType() == null)
				break;
			switch (e.refType()) {
			case Parent: generationIndex--; break;
			case Child:	generationIndex++; break;
			default: break;
			}
		}
		return generationIndex;
	}
	
	/**
	 * Sums a horizontal offset along the path. Each relation link adds 1, and each run of Child
	 * and Parent links, consumed by nextPDIdx, adds its sibling index; a cousin (up 2, down 2)
	 * adds 2, and the root's PD(0,0) adds 0.
	 */
	public Integer getHorizonIdx(int personId) {
		EntryIterator it = new EntryIterator(personId);
		if (!it.hasNext())
			return null;
		int horizonIndex = 0;
		while (it.hasNext()) {
			ReferenceEntry entry = it.next();
			if (entry.refType() == ReferenceType.Relation) {
				horizonIndex++;
				continue;
			}
			PDIndex pdIdx = nextPDIdx(it);
			SCIndex scIdx = convertPDToSC(pdIdx);
			horizonIndex += scIdx.siblingIdx();
		}
		return horizonIndex;
	}
	
	public String getPath(int personId) {
		ReferenceEntry e = idParentMap.get(personId);
		if (e == null)
			return "";
		return getPath(e);
	}
	
	/**
	 * Collects entries from the target back to the root, leaving out the root (prevId 0), with a
	 * visited set stopping on a cycle. It then prints them base-side first, each followed by " >
	 * ". The base itself yields an empty string.
	 */
	private String getPath(ReferenceEntry e) {
		List<ReferenceEntry> entries = new ArrayList<>();
		Set<ReferenceEntry> visited = new HashSet<>();
		ReferenceEntry cur = e;
		while (cur != null && cur.prevId() != 0 && visited.add(cur)) {
			entries.add(cur);
			cur = idParentMap.get(cur.prevId());
		}
 		StringBuilder sb = new StringBuilder();
 		for (int i = entries.size() - 1; i >= 0; i--)
 			sb.append(entries.get(i)).append(" > ");
 		return sb.toString();
	}

	/**
	 * Iterable view of one person's backward path; it is empty when the person was never reached.
	 */
	class Path implements Iterable<ReferenceEntry> {

		private int pathPersonId;
		
		public Path(int personId) {
			pathPersonId = personId;
		}
		
		public boolean isEmpty() {
			return !has(pathPersonId);
		}
		
		@Override
		public EntryIterator iterator() {
			return new EntryIterator(pathPersonId);
		}
		
	}

	/**
	 * Starts on a synthetic entry whose prevId is the target itself, so the first next() returns
	 * the target's own entry. Each later next() moves to the previous person's entry, and
	 * iteration ends after the root, whose prevId 0 is never in the map. getPersonId returns the
	 * id whose entry is current.
	 */
	class EntryIterator implements Iterator<ReferenceEntry> {

		private int cursorPersonId = 0;
		private ReferenceEntry cursorEntry;
		
		public EntryIterator(int personId) {
			this.cursorEntry = new ReferenceEntry(personId, null, 0);
		}
		
		public int getPersonId() {
			return cursorPersonId;
		}
		
		public ReferenceEntry getEntry() {
			return cursorEntry;
		}
		
		@Override
		public boolean hasNext() {
			return has(cursorEntry.prevId());
		}
		
		@Override
		public ReferenceEntry next() {
			cursorPersonId = cursorEntry.prevId();
			cursorEntry = idParentMap.get(cursorPersonId);
			return cursorEntry;
		}
		
		/**
		 * Peeks at the entry after the current one without moving the cursor.
		 */
		public ReferenceEntry lookAhead() {
			return idParentMap.get(cursorEntry.prevId());
		}
		
	}

	private static String convertNodesToString(List<ReferenceNode> nodes) {
		StringBuilder sb = new StringBuilder();
		for (ReferenceNode node : nodes)
			append(sb, node.getLabel());
		return sb.toString();
	}

	/**
	 * neutral forces the sex code "P", which resolve keeps for every node; otherwise each node
	 * uses the sex of the person it starts at. An unknown person gives an empty label.
	 */
	public String getLabel(int personId, boolean neutral, boolean inLaws) {
		Person person = App.persons.getById(personId);
		if (person == null)
			return "";
		String sex = neutral ? "P" : person.getSex();
		List<ReferenceNode> nodes = resolve(person, sex);
		if (inLaws)
			InLawsDetector.resolve(nodes);
		return convertNodesToString(nodes);
	}

	/**
	 * Turns counts of upward (parent) and downward (child) steps into sibling and child offsets.
	 * Grandparent PD(2,0) gives SC(0,-2), grandchild PD(0,2) gives SC(0,2), niece (up 1, down 2)
	 * gives SC(1,1) and cousin (2,2) gives SC(2,0). PD(0,0) falls into the first branch and gives
	 * SC(0,0).
	 */
	public static final SCIndex convertPDToSC(PDIndex pdIdx) {
		int siblingIdx, childIdx;
		if (pdIdx.descendantIdx() == 0) {
			/*
			 * Asc
			 * Asc -> 0 / PDIdx(a1,0) = SCIdx(0,-a1)
			 * Asc -> Asc -> 0 / PDIdx(a1,0) = SCIdx(0,-a1) 
			 */
			siblingIdx = 0;
			childIdx = -pdIdx.parentIdx();
		} else if (pdIdx.parentIdx() == 0) {
			/*
			 * Desc -> 0 / PDIdx(0,d1) = SCIdx(0,d1)
			 * Desc -> Desc -> 0 / PDIdx(0,d1) = SCIdx(0,d1)
			 */
			childIdx = pdIdx.descendantIdx();
			siblingIdx = 0;
		} else {
			/*
			 * Asc -> Desc -> 0 / PDIdx(a1,d1) = SCIdx(a1,-a1+d1)
			 * Desc -> Asc -> 0 / PDIdx(a1,d1) = SCIdx(a1,-a1+d1)
			 * Desc -> Asc -> Asc -> 0 / PDIdx(a1,d1) = SCIdx(a1,-a1+d1)
			 */
			childIdx = -pdIdx.parentIdx() + pdIdx.descendantIdx();
			siblingIdx = pdIdx.parentIdx();
		}
		return new SCIndex(siblingIdx, childIdx);
	}
	
	/**
	 * Starting at the iterator's current entry, counts a run of Child links, then a run of Parent
	 * links; read target-first, that is the base going up and then down. The current entry is
	 * counted without moving, and each further counted entry is found by lookAhead and consumed
	 * with next(). The first uncounted entry, a relation or the root, is left for the caller's
	 * next step. It returns null for a relation entry and PD(0,0) for the root.
	 */
	protected PDIndex nextPDIdx(EntryIterator it) {
		int descendantIdx = 0;
		int parentIdx = 0;
		ReferenceEntry entry = it.getEntry();
		if (entry.refType() == ReferenceType.Relation)
			return null;
		if (entry.refType() == null)
			return new PDIndex(0, 0);
		boolean first = true;
		for (; entry.refType() == ReferenceType.Child; entry = it.lookAhead()) {
			descendantIdx++;
			if (first)
				first = false;
			else
				it.next();
			
		}
		for (; entry.refType() == ReferenceType.Parent; entry = it.lookAhead()) {
			parentIdx++;
			if (first)
				first = false;
			else
				it.next();
		}
		return new PDIndex(parentIdx, descendantIdx);
	}

	/**
	 * Builds one node per segment, target-first. A relation link becomes a RelationNode with the
	 * matching relation's category, and a run of blood links becomes a RelativeNode from
	 * nextPDIdx. For the base itself the only entry is the root, giving one RelativeNode with
	 * SC(0,0).
	 */
	private List<ReferenceNode> resolve(Person person, String sex) {
    	List<ReferenceNode> nodes = new ArrayList<>();
    	EntryIterator it = new EntryIterator(person.getId()); 
    	boolean first = true;
		while (it.hasNext()) {
			ReferenceEntry entry = it.next();
			// The first entry is the target's own and may be the root; after that, a prevId of 0
			// means the root was reached, and it adds no node.
			if (first)
				first = false;
			else if (entry.prevId() == 0)
				break;
			// Read before nextPDIdx advances the iterator, so the node's sex comes from the
			// target-side person of the segment.
			person = App.persons.getById(it.getPersonId());
			if (person == null)
				// error in ReferencesDetector
				break;
			if (entry.refType() == ReferenceType.Relation) {
				List<Relation> relations = App.relations.get(person);
				// Without a relation list the link adds no node.
				if (relations == null)
					continue;
				for (Relation r : relations) {
					Person otherPerson = r.getOtherPerson(person);
					if (otherPerson != null && otherPerson.getId() == entry.prevId()) {
						if (!sex.equals("P"))
							sex = person.getSex();
						nodes.add(new RelationNode(r.getCategoryId(), sex));
						break;
					}
				}
				continue;
			}
			PDIndex pdIdx = nextPDIdx(it);
			SCIndex scIdx = convertPDToSC(pdIdx);
			if (!sex.equals("P"))
				sex = person.getSex();
			nodes.add(new RelativeNode(scIdx, sex));
		}
    	return nodes;
    }

	/**
	 * Puts the localized connector between labels, never before the first one.
	 */
	private static void append(StringBuilder sb, String str) {
		if (!sb.isEmpty())
			sb.append(I18n.t("rel.ofConnector"));
		sb.append(str);
	}
	
}
