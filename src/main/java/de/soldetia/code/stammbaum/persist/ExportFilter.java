package de.soldetia.code.stammbaum.persist;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Export scope: an optional selection of person IDs and the
 * privacy protection of living persons.
 */
public class ExportFilter {

	/**
	 * Age in years beyond which a person marked alive is no longer treated as living.
	 */
	private static final int LIVING_MAX_AGE = 110;

	/** IDs of exported persons, null = all persons (full export). */
	private final Set<Integer> ids;

	private final boolean protectLiving;

	public ExportFilter(Set<Integer> ids, boolean protectLiving) {
		this.ids = ids;
		this.protectLiving = protectLiving;
	}

	/** Everything - no partial export, no protection. */
	public static ExportFilter all() {
		return new ExportFilter(null, false);
	}

	/**
	 * {@code true} if the person is part of the export selection (without
	 * protection check).
	 */
	public boolean includes(int personId) {
		// A null selection includes every ID, positive or not.
		return ids == null || ids.contains(personId);
	}

	/**
	 * {@code true} if the person is part of the export selection (without
	 * protection check).
	 */
	public boolean includes(Person p) {
		return p != null && includes(p.getId());
	}

	/**
	 * {@code true} if protection is enabled and the person is considered
	 * still alive.
	 */
	public boolean isProtected(Person p) {
		return protectLiving && p != null && isLiving(p);
	}

	/**
	 * Conservatively decides whether the person is still alive. Persons marked
	 * alive whose birth date is later than {@value #LIVING_MAX_AGE} years ago
	 * are treated as living. An empty or unreadable birth date counts as living
	 * (unknown age).
	 */
	public static boolean isLiving(Person p) {
		if (!p.isAlive())
			return false;
		try {
			LocalDate birth = p.getDateOfBirth();
			// Example: with the age limit of 110, someone born 111 years ago is not living even if
			// marked alive.
			return birth == null || birth.isAfter(LocalDate.now().minusYears(LIVING_MAX_AGE));
		} catch (RuntimeException e) {
			// unreadable birth date string: assume living (safe default)
			return true;
		}
	}

	/**
	 * Collects the relatives of a focus person: the focus person itself, all
	 * ancestors, all descendants and the partners of all of these, the
	 * partners without their own ancestors or descendants.
	 */
	public static Set<Integer> collectRelatives(Person root) {
		Set<Integer> result = new HashSet<>();
		// Missing roots and non-positive IDs give an empty set.
		if (root == null || root.getId() <= 0)
			return result;
		Deque<Person> queue = new ArrayDeque<>();
		result.add(root.getId());
		queue.add(root);
		// ancestors
		while (!queue.isEmpty()) {
			Person cur = queue.poll();
			for (int parentId : new int[] { cur.getFatherId(), cur.getMotherId() }) {
				Person parent = parentId > 0 ? App.persons.getById(parentId) : null;
				// result.add doubles as the visited check, so shared or repeated ancestors are
				// queued once.
				if (parent != null && result.add(parent.getId()))
					queue.add(parent);
			}
		}
		// descendants
		queue.add(root);
		Set<Integer> descendants = new HashSet<>();
		descendants.add(root.getId());
		while (!queue.isEmpty()) {
			Person cur = queue.poll();
			for (Person child : cur.getChildren()) {
				if (descendants.add(child.getId())) {
					result.add(child.getId());
					queue.add(child);
				}
			}
		}
		// partners of all collected persons
		Set<Integer> partners = new HashSet<>();
		// Partners are gathered into a separate set so result is not modified while it is being
		// iterated.
		for (Integer id : result) {
			Person p = App.persons.getById(id);
			List<Relation> relations = p != null && App.relations != null ? App.relations.get(p) : null;
			if (relations == null)
				continue;
			for (Relation r : relations) {
				Person other = r.getOtherPerson(p);
				if (other != null && other.getId() > 0)
					partners.add(other.getId());
			}
		}
		// Partners are added only here, after both walks, so their own ancestors and descendants
		// are never followed.
		result.addAll(partners);
		return result;
	}
}
