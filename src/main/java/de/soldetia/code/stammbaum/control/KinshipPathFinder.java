package de.soldetia.code.stammbaum.control;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes how two persons are related: the shortest connecting chain through
 * the whole graph (parent/child edges and relations alike) plus the common
 * ancestors in the blood line.
 *
 * <p><b>Method of blood analysis:</b> the common ancestors are all nodes that
 * appear in BOTH ancestor sets. Of these, only the lowest level is reported,
 * i.e. ancestors that are themselves not an ancestor of another common ancestor.
 * Each of these persons provides one line of descent A--&gt;CA&lt;--B.</p>
 */
public final class KinshipPathFinder {
	/** Maximum number of common ancestors reported. */
	private static final int MAX_ANCESTOR_LINES = 5;
	/** Above this number of common ancestors (candidates for domination), do not do a full dominance chase. */
	private static final int MAX_COMMON_FOR_DOMINATION = 500;

	// -- one traversed edge of the shortest-path search --------------------
	private record Step(Person to, String label) {
	}

	// -- result of an upward search ----------------------------------------
	private static final class Ancestors {
		/** Generation distance steps of a node to the start node (keyed by node ID). */
		final Map<Integer, Integer> dist = new LinkedHashMap<>();
		/** Upward chain: from a node, the <b>next node</b> (keyed by node ID) towards the start node. */
		final Map<Integer, Integer> via = new HashMap<>();
	}

	private KinshipPathFinder() {
	}

	/**
	 * Builds a blood line analysis (maximum 5 ancestor lines)
	 * between the two persons, plus the shortest connecting chain of
	 * all their relationships (parent/child, relations)
	 *
	 * @param a	first person
	 * @param b	second person
	 * @return	blood line analysis (maximum 5 ancestor lines)
	 */
	public static String describe(Person a, Person b) {
		if (!valid(a) || !valid(b)) {
			return I18n.t("kinship.selectBoth");
		}
		if (a.getId() == b.getId()) {
			return I18n.t("kinship.same");
		}

		StringBuilder sb = new StringBuilder();

		// -- shortest connecting chain (graph search) ----------------------
		List<Step> path = shortestPath(a, b);
		if (path != null) {
			sb.append(I18n.t("kinship.shortestPath", path.size())).append("\n");
			sb.append("  ").append(formatPerson(a)).append("\n");
			for (Step s : path) {
				sb.append("  --[").append(s.label()).append("]--> ").append(formatPerson(s.to())).append("\n");
			}
		} else {
			sb.append(I18n.t("kinship.none")).append("\n");
		}

		// -- blood-line analysis via ancestors ---------------------------
		sb.append("\n");
		appendBlood(sb, a, b);

		return sb.toString();
	}

	// ======================================================================
	//  data access
	// ======================================================================

	/** Is this person known in the data store? */
	private static boolean valid(Person p) {
		return p != null && p.getId() > 0
				&& App.persons != null
				&& App.persons.getById(p.getId()) != null;
	}

	/** Display name for the UI. */
	private static String formatPerson(Person p) {
		if (p == null) {
			return "";
		}
		String label = String.valueOf(p).trim();
		if (label.isEmpty()) {
			return "ID " + p.getId();
		}
		return label + " (ID " + p.getId() + ")";
	}

	/** Known parents (father, mother); an id of 0 means unknown. */
	private static List<Person> parentsOf(Person p) {
		List<Person> list = new ArrayList<>(2);
		if (p.getFatherId() > 0) {
			Person f = App.persons.getById(p.getFatherId());
			if (f != null) {
				list.add(f);
			}
		}
		if (p.getMotherId() > 0) {
			Person m = App.persons.getById(p.getMotherId());
			if (m != null) {
				list.add(m);
			}
		}
		return list;
	}

	// ======================================================================
	//  shortest path through the whole graph (undirected, BFS)
	// ======================================================================

	/** All reachable neighbors with the edge label in the traversal direction. */
	private static List<Step> neighbors(Person p) {
		List<Step> list = new ArrayList<>();
		if (p.getFatherId() > 0) {
			Person f = App.persons.getById(p.getFatherId());
			if (f != null) {
				list.add(new Step(f, I18n.t("kinship.edge.father")));
			}
		}
		if (p.getMotherId() > 0) {
			Person m = App.persons.getById(p.getMotherId());
			if (m != null) {
				list.add(new Step(m, I18n.t("kinship.edge.mother")));
			}
		}
		for (Person c : p.getChildren()) {
			list.add(new Step(c, I18n.t("kinship.edge.child")));
		}
		List<Relation> relations = App.relations != null ? App.relations.get(p) : null;
		if (relations != null) {
			for (Relation r : relations) {
				Person other = r.getOtherPerson(p);
				// Relations are followed in both directions via getOtherPerson, so the graph is
				// undirected; partners without a positive id are skipped.
				if (other != null && other.getId() > 0) {
					String label = r.getCategory() != null && !r.getCategory().getLabel().isEmpty()
							? r.getCategory().getLabel()
							: I18n.t("kinship.edge.partner");
					list.add(new Step(other, label));
				}
			}
		}
		return list;
	}

	/** Shortest connection (any edge, incl. relations) by undirected BFS, null = not connected. */
	private static List<Step> shortestPath(Person a, Person b) {
		Map<Integer, Integer> prevId = new HashMap<>();
		Map<Integer, Step> prevStep = new HashMap<>();
		Map<Integer, Person> byId = new HashMap<>();
		Deque<Person> queue = new ArrayDeque<>();

		queue.add(a);
		// The start maps to 0 as a marker so it counts as visited; reconstruction stops at a's id,
		// so this value is never followed.
		prevId.put(a.getId(), 0);
		byId.put(a.getId(), a);

		while (!queue.isEmpty()) {
			Person cur = queue.poll();
			// The target check happens on dequeue, so b's own neighbors are never expanded; b is
			// already in prevId once it was enqueued.
			if (cur.getId() == b.getId()) {
				break;
			}
			for (Step s : neighbors(cur)) {
				int id = s.to().getId();
				// First discovery wins, which in BFS order is the shortest edge count; later
				// routes to the same person are dropped.
				if (prevId.containsKey(id)) {
					continue;
				}
				prevId.put(id, cur.getId());
				prevStep.put(id, s);
				byId.put(id, s.to());
				queue.add(s.to());
			}
		}

		// The map holds b only when the search reached it.
		if (!prevId.containsKey(b.getId())) {
			return null;
		}

		// reconstruct the chain a ... b (the label stands at the arriving node)
		List<Step> steps = new ArrayList<>();
		int id = b.getId();
		// Each prevStep entry is the edge that arrived at that id, so walking back from b and
		// reversing gives the chain in a-to-b order.
		while (id != a.getId()) {
			steps.add(prevStep.get(id));
			id = prevId.get(id);
		}
		Collections.reverse(steps);
		return steps;
	}

	// ======================================================================
	//  blood line analysis via ancestors
	// ======================================================================

	/** BFS upward: ancestor IDs to their generation distance + chain back to the start. */
	private static Ancestors ancestors(Person p) {
		Ancestors anc = new Ancestors();
		Deque<Person> queue = new ArrayDeque<>();

		// The start person is stored at distance 0, so it counts as its own ancestor; a direct
		// ancestor of the other person therefore shows up as a common ancestor.
		anc.dist.put(p.getId(), 0);
		queue.add(p);
		while (!queue.isEmpty()) {
			Person cur = queue.poll();
			// Every dequeued person was given a distance before being enqueued, so this lookup
			// never misses.
			int d = anc.dist.get(cur.getId());
			for (Person parent : parentsOf(cur)) {
				// The first visit in BFS order fixes the smallest generation distance; a person
				// reached by two lines keeps only the shorter one and its via link.
				if (!anc.dist.containsKey(parent.getId())) {
					anc.dist.put(parent.getId(), d + 1);
					anc.via.put(parent.getId(), cur.getId());
					queue.add(parent);
				}
			}
		}
		return anc;
	}

	/** Line of descent from start up to the given ancestor. */
	private static String chain(Person start, int ancestorId, Ancestors anc) {
		List<String> names = new ArrayList<>();
		int id = ancestorId;
		int guard = 0;
		// The guard caps the walk at 1000 names in case the via links ever form a loop.
		while (guard++ < 1000) {
			Person p = App.persons.getById(id);
			names.add(formatPerson(p));
			if (id == start.getId()) {
				break;
			}
			Integer next = anc.via.get(id);
			if (next == null) {
				break;
			}
			id = next;
		}
		// Names are collected from the ancestor down to the start and then reversed, giving start
		// -> ... -> ancestor.
		Collections.reverse(names);
		return String.join(" -> ", names);
	}

	/** Blood line analysis (maximum five ancestor lines). */
	private static void appendBlood(StringBuilder sb, Person a, Person b) {
		Ancestors ancA = ancestors(a);
		Ancestors ancB = ancestors(b);

		// common ancestors: in both ancestor sets
		List<Integer> common = new ArrayList<>();
		for (Integer id : ancA.dist.keySet()) {
			if (ancB.dist.containsKey(id)) {
				common.add(id);
			}
		}
		if (common.isEmpty()) {
			sb.append(I18n.t("kinship.noBlood")).append("\n");
			return;
		}

		// lowest level: common ancestors that are not an ancestor of another common ancestor
		Set<Integer> dominated = new HashSet<>();
		// Each candidate costs a full upward search, so above this count nothing is marked
		// dominated and every common ancestor stays in the list.
		if (common.size() <= MAX_COMMON_FOR_DOMINATION) {
			for (Integer id : common) {
				Person p = App.persons.getById(id);
				if (p == null) {
					continue;
				}
				for (Integer anc : ancestors(p).dist.keySet()) {
					// The candidate itself is at distance 0 in its own result and must not be
					// counted as dominating itself.
					if (!anc.equals(id)) {
						dominated.add(anc);
					}
				}
			}
		}
		List<Integer> lowest = new ArrayList<>();
		for (Integer id : common) {
			if (!dominated.contains(id)) {
				lowest.add(id);
			}
		}
		// nearest (smallest distance sum) first, deterministically
		lowest.sort((x, y) -> {
			int cmp = Integer.compare(ancA.dist.get(x) + ancB.dist.get(x), ancA.dist.get(y) + ancB.dist.get(y));
			return cmp != 0 ? cmp : Integer.compare(x, y);
		});

		// -- nearest common ancestors and one line of descent each ---------
		int bestId = lowest.get(0);
		int da = ancA.dist.get(bestId);
		int db = ancB.dist.get(bestId);

		sb.append(I18n.t("kinship.commonAncestors")).append("\n");
		int lines = 0;
		for (Integer id : lowest) {
			if (lines++ >= MAX_ANCESTOR_LINES) {
				break;
			}
			Person anc = App.persons.getById(id);
			sb.append("  ").append(I18n.t("kinship.commonAncestor",
					formatPerson(anc), ancA.dist.get(id), ancB.dist.get(id))).append("\n");
			sb.append("    A: ").append(chain(a, id, ancA)).append("\n");
			sb.append("    B: ").append(chain(b, id, ancB)).append("\n");
		}
		sb.append("\n");

		// -- relationship term from the nearest common ancestor ------------
		if (da == 0) {
			sb.append(I18n.t("kinship.rel.ancestor", db));
		} else if (db == 0) {
			sb.append(I18n.t("kinship.rel.descendant", da));
		} else if (da == 1 && db == 1) {
			// Full siblings share both parents, and both parents show up as lowest entries at
			// distance 1 from each person.
			int parentsInCommon = 0;
			for (Integer id : lowest) {
				if (ancA.dist.get(id) == 1 && ancB.dist.get(id) == 1) {
					parentsInCommon++;
				}
			}
			sb.append(I18n.t(parentsInCommon >= 2 ? "kinship.rel.fullSiblings" : "kinship.rel.halfSiblings"));
		} else if (da >= 2 && db >= 2) {
			// Example: da 3 and db 2 give cousin degree 1 with 1 removal.
			sb.append(I18n.t("kinship.rel.cousin", Math.min(da, db) - 1, Math.abs(da - db)));
		} else {
			sb.append(I18n.t("kinship.rel.collateral", da, db));
		}
		// The degree is the number of generation steps through the nearest common ancestor, e.g.
		// siblings 1 + 1 = 2.
		sb.append("\n").append(I18n.t("kinship.degree", da + db)).append("\n");
	}
}
