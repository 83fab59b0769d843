/*
 * Finds likely duplicate persons and walks through them one pair at a time. detectCandidates
 * compares every pair of persons, keeps the plausible matches in a shared list, and keeps a cursor
 * on the pair currently shown. ignore stores a pair as not a duplicate and then rebuilds the list.
 * The getters read the pair at the cursor and return null when the list is empty or the cursor is
 * out of range.
 */
package de.soldetia.code.stammbaum.control;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.CompareIgnore;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.Tuple;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

public class PersonComparator {
	/**
	 * Stays null until the first detectCandidates call. After that it is replaced as a whole on
	 * each rebuild, so an index taken from an older list may point to a different pair.
	 */
	private static List<Tuple<Person>> candidates = null;
	private static int cursor = -1;

	private PersonComparator() {
	}

	public static void detectCandidates() {
		// The pair under the cursor is remembered so that after a rebuild the cursor can move to
		// the same place in the new list.
		Tuple<Person> oldCandidate = null;
		if (hasCandidates()) {
			oldCandidate = candidates.get(cursor);
		}

		candidates = new ArrayList<>();
		for (Person p1 : App.persons) {
			for (Person p2 : App.persons) {
				// Each unordered pair is checked only once, with the lower id as the first
				// element, and a person is never compared with itself.
				if (p1.getId() >= p2.getId()) {
					continue;
				}
				if (!p1.getLastName().equals(p2.getLastName())) {
					continue;
				}
				if (!p1.getFirstName().equals(p2.getFirstName())) {
					continue;
				}
				if (!p1.getDateOfBirthString().equals(p2.getDateOfBirthString())) {
					continue;
				}
				// fuzzy clauses: only differing values if both are set
				if (!StringUtils.isEmpty(p1.getNameOfBirth()) && !StringUtils.isEmpty(p2.getNameOfBirth())
						&& !p1.getNameOfBirth().equals(p2.getNameOfBirth())) {
					continue;
				}
				if (!StringUtils.isEmpty(p1.getSex()) && !StringUtils.isEmpty(p2.getSex())
						&& !p1.getSex().equals(p2.getSex())) {
					continue;
				}
				// An id of 0 counts as an unknown parent. For example, mother ids 0 and 12 pass,
				// but 7 and 12 skip the pair.
				if (!(p1.getMotherId() == 0 || p2.getMotherId() == 0 || p1.getMotherId() == p2.getMotherId())) {
					continue;
				}
				if (!(p1.getFatherId() == 0 || p2.getFatherId() == 0 || p1.getFatherId() == p2.getFatherId())) {
					continue;
				}
				// parent check: neither may be a parent of the other
				if (p2.getMotherId() == p1.getId() || p2.getFatherId() == p1.getId()
						|| p1.getMotherId() == p2.getId() || p1.getFatherId() == p2.getId()) {
					continue;
				}
				// descendant check: one must <b>not</b> be a descendant of the other
				if (p1.hasAncestor(p2.getId()) || p2.hasAncestor(p1.getId())) {
					continue;
				}

				if (App.compareIgnores.has(p1, p2)) {
					continue;
				}

				candidates.add(new Tuple<>(p1, p2));

			}
		}

		if (!hasCandidates()) {
			cursor = -1;
		} else {
			if (oldCandidate != null) {
				boolean found = false;
				cursor = 0;
				for (Tuple<Person> c : candidates) {
					// same first person, second one at or after the old one
					if (c.elem1() == oldCandidate.elem1() && c.elem2().getId() >= oldCandidate.elem2().getId()) {
						found = true;
						break;
					}
					// first candidate after the old first person
					if (c.elem1().getId() > oldCandidate.elem1().getId()) {
						found = true;
						break;
					}
					cursor++;
				}
				// Nothing sorts after the old pair, so the cursor goes back to the start.
				if (!found) {
					cursor = 0;
				}
			} else {
				cursor = 0;
			}
		}
	}

	public static void ignore() {
		if (!hasCandidates()) {
			return;
		}
		ignore(getPerson1(), getPerson2());
	}

	public static void ignore(Person p1, Person p2) {
		if (p1 == null || p2 == null || p1.getId() <= 0 || p2.getId() <= 0 || p1 == p2) {
			return;
		}

		// Swapping keeps the lower id first, the same order detectCandidates uses.
		if (p1.getId() > p2.getId()) {
			Person tmp = p1;
			p1 = p2;
			p2 = tmp;
		}

		// An already ignored pair only triggers a rebuild, so no duplicate entry is stored.
		if (App.compareIgnores.has(p1, p2)) {
			detectCandidates();
			return;
		}

		AdvancedTableModel<CompareIgnore> ciTableModel = StammbaumFrame.getInstance().getCiTableModel();
		CompareIgnore ci = ciTableModel.createNewDataset();
		ci.setPerson1Id(p1.getId());
		ci.setPerson2Id(p2.getId());
		// The entry is added to the table model before the database insert, so it stays in the
		// model even if the insert fails.
		ciTableModel.addDataset(ci);

		try {
			DbManager.insertCompareIgnore(ci);
		} catch (SQLException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(StammbaumFrame.getInstance(),
					I18n.t("error.dbUpdate"), I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
		}

		detectCandidates();
	}

	public static boolean hasCandidates() {
		if (candidates == null || candidates.size() <= 0) {
			return false;
		}
		return true;
	}

	public static int getSize() {
		return candidates == null ? 0 : candidates.size();
	}

	/**
	 * Pairs are matched by reference and in stored order: (p2, p1) does not find (p1, p2).
	 */
	public static int findCandidateIndex(Person p1, Person p2) {
		if (!hasCandidates()) {
			return -1;
		}
		if (p1 == null || p2 == null) {
			return -1;
		}
		for (int i = 0; i < candidates.size(); i++) {
			Tuple<Person> c = candidates.get(i);
			if (!(c.elem1() == p1)) {
				continue;
			}
			if (!(c.elem2() == p2)) {
				continue;
			}
			return i;
		}
		return -1;
	}

	public static int getCursor() {
		return cursor;
	}

	/**
	 * The index is not checked. An out-of-range value makes getPerson1 and getPerson2 return null.
	 */
	public static void setCursor(int index) {
		cursor = index;
	}

	public static Person getPerson1() {
		return hasCandidates() && cursor >= 0 && cursor < candidates.size() ? candidates.get(cursor).elem1() : null;
	}

	public static Person getPerson2() {
		return hasCandidates() && cursor >= 0 && cursor < candidates.size() ? candidates.get(cursor).elem2() : null;
	}
}
