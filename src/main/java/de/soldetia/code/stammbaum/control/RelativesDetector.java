/*
 * Builds and labels a family tree around one selected person. getRelativesGrid walks App.persons
 * by parent ids into a 41 by 41 grid of person lists. Column 0 holds the direct line, with self in
 * the middle row, ancestors above it and descendants below it. Each column x > 0 holds the other
 * children of the ancestors x generations up, at row ySelf-x+1, with their descendants below.
 * getRelatives repeats that walk cell by cell: it puts a filtered PersonsTablePanel into a
 * Relatives object and uses the grid only to decide where to stop. resolveChildren must run first,
 * and the label, degree and common-parent methods turn a siblingIdx/childIdx position into text.
 */
package de.soldetia.code.stammbaum.control;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relatives;
import de.soldetia.code.stammbaum.ui.PersonIndexes;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.PersonsTablePanel;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.Tuple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import javax.swing.RowFilter;

/**
 * Implements PersonIndexes so the column constants ID_IDX, MOTHER_ID_IDX and FATHER_ID_IDX can be
 * used unqualified in the row filters.
 */
public class RelativesDetector implements PersonIndexes {

	/**
	 * Handed to every PersonsTablePanel that createPersonsTable makes, so all cells of one
	 * Relatives share this view.
	 */
	private PersonView	personView;


	/**
	 * Every language path uses this one translated label for the selected person (siblingIdx 0,
	 * childIdx 0).
	 */
	public static String getSelfLabel() {
		return I18n.t("rel.self");
	}

	public RelativesDetector(PersonView personView) {
		this.personView = personView;
	}
	
	
	/**
	 * Fills each person's children list from the parent ids. getChildrenOf reads only these lists,
	 * so this must run before getRelativesGrid and getRelatives, or every sibling and descendant
	 * cell stays empty.
	 */
	public static void resolveChildren() {
		for(Person p : App.persons) {
			// An id of 0 means no parent is recorded; an id with no match in App.persons is
			// skipped the same way, so no null reaches addChild.
			if (p.getMotherId() != 0) {
				Person mother = App.persons.getById(p.getMotherId());
				if (mother != null) {
					mother.addChild(p);
				}
			}
			if (p.getFatherId() != 0) {
				Person father = App.persons.getById(p.getFatherId());
				if (father != null) {
					father.addChild(p);
				}
			}
		}
	}

	
	/**
	 * Returns grid[column][row], with self at grid[0][20]. Cells with no people stay null, not
	 * empty, so callers must check for null.
	 */
	public List<Person> [][] getRelativesGrid(Person person) {
		// 41 rows allow up to 20 ancestor generations above self and 20 descendant generations
		// below; 41 columns allow collateral branches up to 40 generations up, though the ancestor
		// rows stop that at 20.
		int colSize = 41;
		int rowSize = 41;
		// 41 / 2 = 20, so self sits in the middle row, with 20 rows above and 20 below.
		int ySelf = rowSize / 2;
		@SuppressWarnings("unchecked")
		List<Person> [][] grid = new List[colSize][rowSize];
		
		// An unknown person, or one with no id, gets a grid with every cell null instead of an
		// exception.
		if (person == null || person.getId() == 0 || App.persons.getById(person.getId()) == null) {
			return grid;
		}
		
		List<Person> selfList = new ArrayList<Person>(1);
		selfList.add(person);
		// Row 20 of column 0 is the seed that the ancestor, sibling and descendant walks below all
		// build on.
		grid[0][ySelf] = selfList;
		
		// gerade Linien
		for(int yCursor=ySelf-1; yCursor >= 0; yCursor--) {
			// Each generation is taken from the row just filled below it. Starting at yCursor 19,
			// the parents of self go to row 19, their parents to row 18, and so on up to row 0.
			List<Person> children = grid[0][yCursor+1];
			List<Person> parents = getParentsOf(children);
			// The first generation with no known parent ends the walk, so every higher row of
			// column 0 stays null.
			if (parents.isEmpty()) {
				break;
			}
			grid[0][yCursor] = parents;
		}
		
		// Geschwister
		int xCursor=1;
		// Steps diagonally: column 1 gets siblings at row 20, column 2 gets the parents' siblings
		// at row 19, and column 3 gets the grandparents' siblings at row 18. The walk ends at row
		// 1, because a parent row is always needed above.
		for(int yCursor=ySelf; yCursor > 0 && xCursor < colSize; yCursor--, xCursor++) {
			List<Person> siblingRefs = grid[0][yCursor];	// direkte Linie, wird ausgeschlossen
			// The direct-line generation one row up is the parent set whose other children form
			// this column.
			List<Person> parents = grid[0][yCursor-1];
			// A null here means the ancestor walk stopped, so no higher branch can exist either.
			if (parents == null) {
				break;
			}
			// Leaving out the direct-line person of this row turns "children of these parents"
			// into siblings. For example, at row 20 the parents' children minus self.
			List<Person> siblings = getChildrenOf(parents, siblingRefs);
			// An empty branch leaves its cell null but does not end the loop, so higher branches
			// are still filled.
			if (!siblings.isEmpty()) {
				grid[xCursor][yCursor] = siblings;
			}
		}
		
		// Nachkommen
		for(int xCursor2=0; xCursor2 < colSize; xCursor2++) {
			// Columns 0 and 1 start at row 21, below self and the siblings. For x > 1 the start is
			// ySelf+2-x, directly below that column's sibling row. For x = 2 that is 21 - 2 + 1 =
			// 20.
			int yCursor2 = ySelf+1;
			if (xCursor2 > 1) {
				yCursor2 = yCursor2 - xCursor2 + 1;
			}
			// Row 0 is reached at x = 22. No sibling cell can sit above it there, so that column
			// and all later ones are left empty.
			if (yCursor2 == 0) {
				break;
			}
			
			for(;yCursor2 < rowSize; yCursor2++) {
				// If the column's sibling cell was left null, the whole column gets no
				// descendants.
				List<Person> parents = grid[xCursor2][yCursor2-1];	// gleiche Spalte, Zeile darüber
				if (parents == null) {
					break;
				}
				// No exclusion is applied here: every child of the row above belongs to the same
				// branch.
				List<Person> children = getChildrenOf(parents, null);
				// The first generation without children ends this column; deeper rows stay null.
				if (children.isEmpty()) {
					break;
				}
				grid[xCursor2][yCursor2] = children;
			}
		}
		
		return grid;
	}
	
	/**
	 * Merges the fathers and mothers of every person in the list. The set removes a parent shared
	 * by several children, which depends on Person's equals and hashCode.
	 */
	private static List<Person> getParentsOf(List<Person> children) {
		Set<Person> set = new HashSet<>();
		for(Person c : children) {
			if (c.getFatherId() != 0) {
				Person f = App.persons.getById(c.getFatherId());
				if (f != null) {
					set.add(f);
				}
			}
			if (c.getMotherId() != 0) {
				Person m = App.persons.getById(c.getMotherId());
				if (m != null) {
					set.add(m);
				}
			}
		}
		List<Person> list = new ArrayList<>(set);
		// Sorting by id makes the cell's order repeatable; the HashSet order alone would not be.
		list.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
		return list;
	}

	/**
	 * Collects the children of all given parents, without duplicates, leaving out anyone in
	 * exclude. A null or empty exclude keeps every child. The result is sorted by id like
	 * getParentsOf.
	 */
	private static List<Person> getChildrenOf(List<Person> parents, List<Person> exclude) {
		Set<Person> excludeSet;
		// Only a non-null set means "filter". Later, only a null check is needed before contains.
		if (exclude == null || exclude.isEmpty()) {
			excludeSet = null;
		} else {
			excludeSet = new HashSet<Person>(exclude);
		}
		// Kinder der parents zusammenfassen. Die ausgeschlossenen nicht aufnehmen.
		Set<Person> set = new HashSet<>();
		// A child of two listed parents is reached twice but stored once by the set.
		for(Person p : parents) {
			for(Person c : p.getChildren()) {
				if (excludeSet != null && excludeSet.contains(c)) {
					continue;
				}
				set.add(c);
			}
		}
		
		List<Person> list = new ArrayList<>(set);
		list.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
		return list;
	}

	
	/**
	 * Same diagonal layout as getRelativesGrid, but each cell is a PersonsTablePanel whose
	 * RowFilter is built from the people shown in its neighbour cell. The grid is indexed with
	 * Relatives coordinates, so the self index and sizes of Relatives have to stay within the
	 * grid's 41 by 41 layout.
	 */
	public Relatives getRelatives(Person person) {
		Relatives relatives = new Relatives();
		List<Person> [][] grid = getRelativesGrid(person);
		
		int xCursor = 0;
		// The self row comes from Relatives rather than from the grid's own row 20.
		int yCursor = relatives.getSelfIndex();
		int ySelf = yCursor;
		// The self cell filters on the exact id, so it shows only the selected person.
		PersonsTablePanel selfNode = createPersonsTable();
		selfNode.setFilter( getMeFilter(person) );
		relatives.set(xCursor, yCursor, selfNode);	// Selbstknoten einsetzen: Zeile ySelf, Spalte 0
		
		// Vorfahren
		yCursor--;
		for(; yCursor >= 0; yCursor--) {
			// The grid is checked first, so no panel is built for a generation already known to be
			// empty.
			if(grid[xCursor][yCursor] == null || grid[xCursor][yCursor].isEmpty()) {
				break;
			}
			
			// The parents filter is built from the people actually listed in the cell one row
			// lower, so each ancestor row depends on the one just set.
			PersonsTablePanel tblChildren = relatives.get(xCursor, yCursor+1);
			Person [] children = tblChildren.getPersons();
			PersonsTablePanel node = createPersonsTable();
			node.setFilter( getParentsFilter(children) );
			// A filter that matches no table row ends the ancestor line, just like an empty grid
			// cell.
			if(node.getViewRowCount() <= 0) {
				break;
			}
			relatives.set(xCursor, yCursor, node);
		}
		
		// Geschwister
		yCursor = ySelf;
		xCursor = 1;
		// Same diagonal as in the grid: column x at row ySelf-x+1, ending at row 1 or at the last
		// column of Relatives.
		for(; yCursor > 0 && xCursor < relatives.getColSize(); yCursor--, xCursor++) {
			// No ancestor panel above means the ancestor walk ended, so no branch exists further
			// up.
			PersonsTablePanel tblParents = relatives.get(0, yCursor-1);
			if (tblParents == null) {
				break;
			}
			// Here, unlike the ancestor loop, an empty branch uses continue, so the next, higher
			// branch is still tried.
			if(grid[xCursor][yCursor] == null || grid[xCursor][yCursor].isEmpty()) {
				continue;
			}
			
			// The direct-line person of the same row is removed from the children of the parents
			// above, leaving siblings, uncles, aunts and so on.
			PersonsTablePanel tblSiblingRef = relatives.get(0, yCursor);
			Person [] siblingRefs = tblSiblingRef.getPersons();
			Person [] parents = tblParents.getPersons();
			PersonsTablePanel node = createPersonsTable();
			// For example, at the self row: children of both parents, AND id not equal to self.
			node.setFilter( getDiffFilter( getChildrenFilter(parents), siblingRefs ) );
			// A branch whose filter shows no rows is skipped, and its cell stays unset.
			if(node.getViewRowCount() <= 0) {
				continue;
			}
			relatives.set(xCursor, yCursor, node);
		}
		
		// Nachkommen
		for(xCursor=0; xCursor < relatives.getColSize(); xCursor++) {
			// Same start rows as in the grid: row ySelf+1 for columns 0 and 1, and ySelf+2-x after
			// that.
			yCursor = ySelf+1;
			if (xCursor > 1) {
				yCursor = yCursor - xCursor + 1;
			}
			// At x = ySelf+2 the start row reaches 0, where no sibling cell can lie above, so this
			// ends the outer loop.
			if (yCursor == 0) {
				break;
			}
			
			for(; yCursor < relatives.getRowSize(); yCursor++) {
				// The grid is checked before the panel above, so a column stops at its first empty
				// generation.
				if(grid[xCursor][yCursor] == null || grid[xCursor][yCursor].isEmpty()) {
					break;
				}
				
				// This is null when the sibling loop skipped this column, and then the column gets
				// no descendants.
				PersonsTablePanel tblParents = relatives.get(xCursor, yCursor-1);
				if (tblParents == null) {
					break;
				}
				Person [] parents = tblParents.getPersons();
				PersonsTablePanel node = createPersonsTable();
				node.setFilter( getChildrenFilter(parents) );
				// A filter that matches no table row ends this column here.
				if(node.getViewRowCount() <= 0) {
					break;
				}
				relatives.set(xCursor, yCursor, node);
			}
		}
		
		return relatives;
	}

	/**
	 * Each cell gets a new panel with the same view, scaling mode and display settings name.
	 */
	private PersonsTablePanel createPersonsTable() {
		return new PersonsTablePanel(this.personView, ScaleMode.RESIZE, "Standard (klein)");
	}
	
	/**
	 * numberFilter with two column indices keeps a row if either the mother id or the father id
	 * column equals the person's id.
	 */
	public static RowFilter<AdvancedTableModel<Person>, Integer> getChildrenFilter(Person person) {
		RowFilter<AdvancedTableModel<Person>, Integer> rf = RowFilter.numberFilter(RowFilter.ComparisonType.EQUAL, person.getId(), 
				PersonIndexes.col(MOTHER_ID_IDX), PersonIndexes.col(FATHER_ID_IDX));
		return rf;
	}
	
	/**
	 * ORs one child filter per person, so a row passes if its mother or father is any of them. An
	 * empty array gives an OR with no members, which RowFilter.orFilter treats as matching
	 * nothing.
	 */
	public static RowFilter<AdvancedTableModel<Person>, Integer> getChildrenFilter(Person persons []) {
		List<RowFilter<AdvancedTableModel<Person>,Integer>> params = new ArrayList<>();
		for(Person p : persons) {
			params.add( getChildrenFilter(p) );
		}
		return RowFilter.orFilter(params);
	}
	
	/**
	 * Keeps the rows whose own id equals this person's father id or mother id.
	 */
	public static RowFilter<AdvancedTableModel<Person>, Integer> getParentsFilter(Person person) {
		RowFilter<AdvancedTableModel<Person>, Integer> father = RowFilter.numberFilter(RowFilter.ComparisonType.EQUAL, person.getFatherId(), PersonIndexes.col(ID_IDX));
		RowFilter<AdvancedTableModel<Person>, Integer> mother = RowFilter.numberFilter(RowFilter.ComparisonType.EQUAL, person.getMotherId(), PersonIndexes.col(ID_IDX));
		List<RowFilter<AdvancedTableModel<Person>,Integer>> params = new ArrayList<>();
		params.add(father);
		params.add(mother);
		return RowFilter.orFilter(params);
	}
	
	/**
	 * ORs the parent filters of all given persons, so shared parents show once as table rows. An
	 * empty array matches nothing.
	 */
	public static RowFilter<AdvancedTableModel<Person>, Integer> getParentsFilter(Person persons []) {
		List<RowFilter<AdvancedTableModel<Person>,Integer>> params = new ArrayList<>();
		for(Person p : persons) {
			params.add( getParentsFilter(p) );
		}
		return RowFilter.orFilter(params);
	}
	
	/**
	 * Matches only the row whose id column equals the person's id.
	 */
	private static RowFilter<AdvancedTableModel<Person>, Integer> getMeFilter(Person person) {
		return RowFilter.numberFilter(RowFilter.ComparisonType.EQUAL, person.getId(), PersonIndexes.col(ID_IDX));
	}

	/**
	 * Keeps the rows of baseFilter, minus every row whose id column equals one of withoutPersons.
	 */
	public static RowFilter<AdvancedTableModel<Person>, Integer> getDiffFilter(RowFilter<AdvancedTableModel<Person>, Integer> baseFilter, Person ... withoutPersons) {
		// The AND starts with baseFilter; each NOT_EQUAL then removes one id. With no persons
		// given, only baseFilter applies.
		List<RowFilter<AdvancedTableModel<Person>,Integer>> params = new ArrayList<>();
		params.add(baseFilter);
		for(Person p : withoutPersons) {
			params.add( RowFilter.numberFilter(RowFilter.ComparisonType.NOT_EQUAL, p.getId(), PersonIndexes.col(ID_IDX)) );
		}
		return RowFilter.andFilter(params);
	}
	
	/**
	 * siblingIdx 0 is the direct line, 1 the siblings' branch, and 2 or more a more distant
	 * branch. childIdx is negative for generations above, 0 for the same generation, and positive
	 * below. sex "M" or "F" picks the male or female word, and anything else picks the neutral
	 * word.
	 */
	public static String getLabel(int siblingIdx, int childIdx, String sex) {
		AppLanguage lang = I18n.getLanguage();
		// No language set falls back to German.
		if (lang == null) {
			lang = AppLanguage.German;
		}
		// The switch expression has no default, so each AppLanguage constant needs its own case
		// here or the code fails to compile.
		return switch (lang) {
			case German     -> getGermanLabel(siblingIdx, childIdx, sex);
			case English    -> getEnglishLabel(siblingIdx, childIdx, sex);
			// The remaining languages share formatLocalizedLabel and pass only their own word
			// choices: plain words as lambdas, and words that change with generation count as
			// methods.
			case French     -> formatLocalizedLabel(siblingIdx, childIdx, sex,
			                       s -> pick(s, "Fils", "Fille", "Enfant"),
			                       RelativesDetector::getFrenchAncestor,
			                       RelativesDetector::getFrenchGrandChild,
			                       s -> pick(s, "Frère", "Sœur", "Frère/Sœur"),
			                       s -> pick(s, "Cousin", "Cousine", "Cousine/Cousin"),
			                       RelativesDetector::getFrenchUncle,
			                       RelativesDetector::getFrenchNephew);
			case Italian    -> formatLocalizedLabel(siblingIdx, childIdx, sex,
			                       s -> pick(s, "Figlio", "Figlia", "Figlio/Figlia"),
			                       RelativesDetector::getItalianAncestor,
			                       RelativesDetector::getItalianGrandChild,
			                       s -> pick(s, "Fratello", "Sorella", "Fratello/Sorella"),
			                       s -> pick(s, "Cugino", "Cugina", "Cugina/Cugino"),
			                       RelativesDetector::getItalianUncle,
			                       RelativesDetector::getItalianNephew);
			case Spanish    -> formatLocalizedLabel(siblingIdx, childIdx, sex,
			                       s -> pick(s, "Hijo", "Hija", "Hijo/Hija"),
			                       RelativesDetector::getSpanishAncestor,
			                       RelativesDetector::getSpanishGrandChild,
			                       s -> pick(s, "Hermano", "Hermana", "Hermano/Hermana"),
			                       s -> pick(s, "Primo", "Prima", "Prima/Primo"),
			                       RelativesDetector::getSpanishUncle,
			                       RelativesDetector::getSpanishNephew);
			case Portuguese -> formatLocalizedLabel(siblingIdx, childIdx, sex,
			                       s -> pick(s, "Filho", "Filha", "Filho/Filha"),
			                       RelativesDetector::getPortugueseAncestor,
			                       RelativesDetector::getPortugueseGrandChild,
			                       s -> pick(s, "Irmão", "Irmã", "Irmão/Irmã"),
			                       s -> pick(s, "Primo", "Prima", "Prima/Primo"),
			                       RelativesDetector::getPortugueseUncle,
			                       RelativesDetector::getPortugueseNephew);
			case Chinese    -> formatLocalizedLabel(siblingIdx, childIdx, sex,
			                       s -> pick(s, "儿子", "女儿", "子女"),
			                       RelativesDetector::getChineseAncestor,
			                       RelativesDetector::getChineseGrandChild,
			                       s -> pick(s, "兄弟", "姐妹", "兄弟姐妹"),
			                       s -> pick(s, "堂/表兄弟", "堂/表姐妹", "堂/表亲"),
			                       RelativesDetector::getChineseUncle,
			                       RelativesDetector::getChineseNephew);
		};
	}

	// ═══════════════════════════════════════════════════════════════════════════
	//  Deutsch
	// ═══════════════════════════════════════════════════════════════════════════
	
	private static String getGermanLabel(int siblingIdx, int childIdx, String sex) {
		// Person
		String l;
		// Builds a lowercase German word, then appends a degree suffix, fixes a slash form and
		// capitalises the first letter.
		switch(siblingIdx) {
			case 0:		// ich
				if (childIdx == 0) {
					l = getSelfLabel();								// ich
				} else if (childIdx == 1) {
					l = getChild(sex);								// sohn/tochter
				} else if (childIdx < 0) {
					// Ancestors use the positive generation count. childIdx -2 gives "groß" +
					// "vater", and -4 gives "ur(2)groß" + "vater".
					l = getUrGrossPrefix(childIdx*-1) + getParent(sex);		// ur-großeltern
				} else {
					// Only childIdx of 2 or more reaches this line. 2 gives "enkelsohn", 3 gives
					// "urenkelsohn", 4 gives "ur(2)enkelsohn".
					l = getUrPrefix(childIdx) + getGrandChild(sex);			// enkel
				}
				break;
			case 1:		// Geschwister
				if (childIdx == 0) {
					l = getSibling(sex);							// bruder/schwester
				} else {
					// Nephews of a sibling. childIdx 1 gives a plain "neffe", and childIdx 2 gives
					// "großneffe".
					l = getUrGrossPrefix(childIdx) + getNephew(sex);		// <...>neffe/nichte
				}
				break;
			default:	// Vetter
				if (childIdx == 0) {
					l = getCousin(sex);							// cousin/cousine
				} else if (childIdx < 0) {
					// For siblingIdx 3 and childIdx -1, the prefix for 1 is empty, so the word is
					// "onkel", and the degree computed below adds a suffix.
					l = getUrGrossPrefix(childIdx*-1) + getUncle(sex);		// ur-gr onkel/tante
				} else {
					l = getUrGrossPrefix(childIdx) + getNephew(sex);		// ur-gr neffe/nichte
				}
				break;
		}
		// The degree depends on the sign of childIdx: it is siblingIdx below, siblingIdx-1 level,
		// and siblingIdx+childIdx above. For example, siblingIdx 3 and childIdx 0 give 2, and
		// siblingIdx 2 and childIdx -1 give 1. Direct-line values never exceed 0.
		int degree = 0;
		if (childIdx > 0) {
			degree = siblingIdx;
		}
		if (childIdx == 0) {
			degree = siblingIdx-1;
		}
		if (childIdx < 0) {
			degree = siblingIdx+childIdx;
		}
		// Degrees 0 and 1 add no suffix, so siblings, first cousins and plain uncles stay bare.
		if (degree > 1) {
			l = l + I18n.t("rel.degreeSuffix", degree);
		}
		// Only the first slash is handled. The neutral forms "cousinen/cousins", "tanten/onkel"
		// and "nichten/neffen" contain one.
		int slashIndex = l.indexOf('/');
		if (slashIndex >= 0) {
			// With a prefix, the second part is shortened to a hyphen so the prefix carries over:
			// "großtanten/onkel" becomes "großtanten/-onkel". Without one, the second word is
			// capitalised instead, as in "cousinen/Cousins".
			if (l.startsWith("ur") || l.startsWith("groß")) {
				l = l.substring(0, slashIndex) + "/-" + l.substring(slashIndex+1);
			} else {
				l = l.substring(0, slashIndex) +
					"/" + l.substring(slashIndex+1, slashIndex+2).toUpperCase() +
					l.substring(slashIndex+2);
			}
		}
		// Fails on an empty string, but every path above yields a non-empty word.
		l = l.substring(0, 1).toUpperCase() + l.substring(1);
		return l;
	}
	

	/**
	 * The neutral word is used whenever sex is neither "M" nor "F", including null.
	 */
	private static String getParent(String sex) {
		return pick(sex, "vater", "mutter", "eltern");
	}
	private static String getSibling(String sex) {
		return pick(sex, "bruder", "schwester", "geschwister");
	}
	private static String getChild(String sex) {
		return pick(sex, "sohn", "tochter", "kinder");
	}
	private static String getGrandChild(String sex) {
		return pick(sex, "enkelsohn", "enkeltochter", "enkel");
	}
	private static String getCousin(String sex) {
		return pick(sex, "cousin", "cousine", "cousinen/cousins");
	}
	private static String getUncle(String sex) {
		return pick(sex, "onkel", "tante", "tanten/onkel");
	}
	private static String getNephew(String sex) {
		return pick(sex, "neffe", "nichte", "nichten/neffen");
	}

	/**
	 * Deutsche Prefix für die Verwandtschaft
	 * 1	(keiner)
	 * 2	groß
	 * 3	urgroß
	 * 4	ur(2)groß
	 * ...
	 * @param degree
	 * @return Prefix
	 */
	private static String getUrGrossPrefix(int degree) {
		// Values 0 and 1 both give no prefix, which lets callers pass childIdx 1 unchanged. For
		// example, 5 gives "ur(3)groß".
		switch(degree) {
			case 0:
			case 1: return "";
			case 2: return "groß";
			case 3: return "urgroß";
			// This branch also catches negative values, which return "ur(" + negative number +
			// ")groß". Every caller above passes a value of at least 1.
			default: return "ur(" + (degree-2) + ")groß";
		}
	}
	
	/**
	 * Deutsche Prefix für die Verwandtschaft
	 * 1	(keiner)
	 * 2	(keiner)
	 * 3	ur
	 * 4	ur(2)
	 * ...
	 * @param degree
	 * @return Prefix
	 */
	private static String getUrPrefix(int degree) {
		// 1 and 2 give nothing, 3 gives "ur", and 5 gives "ur(3)".
		if (degree == 3) {
			return "ur";
		}
		if (degree > 3) {
			return "ur(" + (degree-2) + ")";
		}
		return "";
	}
	
	// ═══════════════════════════════════════════════════════════════════════════
	//  English
	// ═══════════════════════════════════════════════════════════════════════════

	private static String getEnglishLabel(int siblingIdx, int childIdx, String sex) {
		// degree is set only in the distant-branch case, so direct-line and sibling labels never
		// get a degree suffix.
		int degree = 0;
		String l = switch (siblingIdx) {
			case 0 -> {
				if (childIdx == 0)  yield getSelfLabel();
				if (childIdx == 1)  yield getEnglishChild(sex);
				if (childIdx < 0)   yield getEnglishAncestor(childIdx * -1, sex);
				yield getEnglishGrandChild(childIdx, sex);
			}
			case 1 -> {
				if (childIdx == 0)  yield getEnglishSibling(sex);
				yield getEnglishNephew(childIdx, sex);
			}
			// For siblingIdx 2 or more, degree follows the same rule as the German path.
			default -> {
				if (childIdx == 0) {
					degree = siblingIdx - 1;
					yield degree > 1 ? getEnglishOrdinal(degree) + " cousin" : "Cousin";
				}
				if (childIdx < 0) {
					degree = siblingIdx + childIdx;
					yield getEnglishUncle(childIdx * -1, sex);
				}
				degree = siblingIdx;
				yield getEnglishNephew(childIdx, sex);
			}
		};
		// The suffix gets the ordinal string, not the bare number that formatLocalizedLabel
		// passes.
		if (degree > 1) l += I18n.t("rel.degreeSuffix", getEnglishOrdinal(degree));
		return l;
	}

	private static String getEnglishOrdinal(int n) {
		// 11 to 13 always end in "th", whatever the last digit: 12 gives "12th" but 22 gives
		// "22nd", and 111 gives "111th".
		int mod100 = n % 100;
		if (mod100 >= 11 && mod100 <= 13) return n + "th";
		return switch (n % 10) {
			case 1 -> n + "st";
			case 2 -> n + "nd";
			case 3 -> n + "rd";
			default -> n + "th";
		};
	}

	/** gen 0/1 = parent, 2 = grandparent, 3 = great-grandparent, … */
	private static String getEnglishAncestor(int gen, String sex) {
		// Capitalised only for parents. The other forms glue a capitalised prefix to the lowercase
		// word; for example, gen 4 gives "2x great-grandfather".
		String base = pick(sex, "father", "mother", "parent");
		return switch (gen) {
			case 0, 1 -> capitalize(base);
			case 2    -> "Grand" + base;
			case 3    -> "Great-grand" + base;
			default   -> (gen - 2) + "x great-grand" + base;
		};
	}

	private static String getEnglishChild(String sex) {
		return pick(sex, "Son", "Daughter", "Child");
	}

	private static String getEnglishSibling(String sex) {
		return pick(sex, "Brother", "Sister", "Sibling");
	}

	/** gen 2 = grandchild, 3 = great-grandchild, … */
	private static String getEnglishGrandChild(int gen, String sex) {
		// The switch has no case below 2, so gen 1 would fall into the default and give "-1x
		// great-grandson". getEnglishLabel only calls this with childIdx of 2 or more.
		String base = pick(sex, "son", "daughter", "child");
		return switch (gen) {
			case 2  -> "Grand" + base;
			case 3  -> "Great-grand" + base;
			default -> (gen - 2) + "x great-grand" + base;
		};
	}

	/** gen 1 = uncle/aunt, 2 = great-uncle, 3 = great-great-uncle, … */
	private static String getEnglishUncle(int gen, String sex) {
		// base is used only in the default case. For example, gen 4 gives "3x great-uncle",
		// counting from gen-1 rather than gen-2.
		String base = pick(sex, "uncle", "aunt", "aunt/uncle");
		return switch (gen) {
			case 1  -> pick(sex, "Uncle", "Aunt", "Aunt/Uncle");
			case 2  -> pick(sex, "Great-uncle", "Great-aunt", "Great-aunt/Great-uncle");
			case 3  -> pick(sex, "Great-great-uncle", "Great-great-aunt", "Great-great-aunt/Great-great-uncle");
			default -> (gen - 1) + "x great-" + base;
		};
	}

	/** gen 1 = nephew/niece, 2 = grandnephew, 3 = great-grandnephew, … */
	private static String getEnglishNephew(int gen, String sex) {
		// In the default case, gen 4 gives "2x great-grandnephew".
		String base = pick(sex, "nephew", "niece", "niece/nephew");
		return switch (gen) {
			case 1  -> pick(sex, "Nephew", "Niece", "Niece/Nephew");
			case 2  -> pick(sex, "Grandnephew", "Grandniece", "Grandniece/Grandnephew");
			case 3  -> pick(sex, "Great-grandnephew", "Great-grandniece", "Great-grandniece/Great-grandnephew");
			default -> (gen - 2) + "x great-grand" + base;
		};
	}


	/**
	 * Expects a non-empty string; here it gets only the fixed parent words.
	 */
	private static String capitalize(String s) {
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * Checks literal equality with "M" and "F", so lowercase or null values fall to the neutral
	 * word.
	 */
	private static String pick(String sex, String male, String female, String neutral) {
		if ("M".equals(sex)) return male;
		if ("F".equals(sex)) return female;
		return neutral;
	}

	/**
	 * Same branch logic as getEnglishLabel, with the words supplied by the caller. Ancestor and
	 * uncle functions receive the positive generation count -childIdx.
	 */
	private static String formatLocalizedLabel(int siblingIdx, int childIdx, String sex,
			UnaryOperator<String> childFn,
			BiFunction<Integer,String,String> ancestorFn,
			BiFunction<Integer,String,String> grandChildFn,
			UnaryOperator<String> siblingFn,
			UnaryOperator<String> cousinFn,
			BiFunction<Integer,String,String> uncleFn,
			BiFunction<Integer,String,String> nephewFn) {
		int degree = 0;
		String l = switch (siblingIdx) {
			case 0 -> {
				if (childIdx == 0)  yield getSelfLabel();
				if (childIdx == 1)  yield childFn.apply(sex);
				if (childIdx < 0)   yield ancestorFn.apply(-childIdx, sex);
				yield grandChildFn.apply(childIdx, sex);
			}
			case 1 -> {
				if (childIdx == 0)  yield siblingFn.apply(sex);
				yield nephewFn.apply(childIdx, sex);
			}
			// Only branches from siblingIdx 2 up set degree. A cousin's word itself never changes
			// with degree; only the suffix differs.
			default -> {
				if (childIdx == 0) {
					degree = siblingIdx - 1;
					yield cousinFn.apply(sex);
				}
				if (childIdx < 0) {
					degree = siblingIdx + childIdx;
					yield uncleFn.apply(-childIdx, sex);
				}
				degree = siblingIdx;
				yield nephewFn.apply(childIdx, sex);
			}
		};
		// Unlike the English path, the suffix gets the plain integer degree, such as 2 rather than
		// "2nd".
		if (degree > 1) l += I18n.t("rel.degreeSuffix", degree);
		return l;
	}

	// ═══════════════════════════════════════════════════════════════════════════
	//  Français
	// ═══════════════════════════════════════════════════════════════════════════

	private static String getFrenchAncestor(int gen, String sex) {
		// gen 0 and 1 share the parent word, and from gen 4 on a number counts the extra
		// generations: gen 5 gives "3x arrière-grand-père".
		return switch (gen) {
			case 0, 1 -> pick(sex, "Père", "Mère", "Parent");
			case 2    -> pick(sex, "Grand-père", "Grand-mère", "Grand-parent");
			case 3    -> pick(sex, "Arrière-grand-père", "Arrière-grand-mère", "Arrière-grand-parent");
			default   -> (gen - 2) + "x arrière-grand-" + pick(sex, "père", "mère", "parent");
		};
	}

	private static String getFrenchGrandChild(int gen, String sex) {
		return switch (gen) {
			// Cases 0 and 1 are listed but never reached from formatLocalizedLabel, which handles
			// childIdx 0 and 1 before calling this.
			case 0, 1, 2 -> pick(sex, "Petit-fils", "Petite-fille", "Petit-enfant");
			case 3       -> pick(sex, "Arrière-petit-fils", "Arrière-petite-fille", "Arrière-petit-enfant");
			default      -> (gen - 2) + "x arrière-" + pick(sex, "petit-fils", "petite-fille", "petit-enfant");
		};
	}

	private static String getFrenchUncle(int gen, String sex) {
		return switch (gen) {
			case 0, 1 -> pick(sex, "Oncle", "Tante", "Tante/Oncle");
			case 2    -> pick(sex, "Grand-oncle", "Grand-tante", "Grand-tante/Grand-oncle");
			case 3    -> pick(sex, "Arrière-grand-oncle", "Arrière-grand-tante", "Arrière-grand-tante/Arrière-grand-oncle");
			default   -> (gen - 2) + "x arrière-grand-" + pick(sex, "oncle", "tante", "tante/oncle");
		};
	}

	private static String getFrenchNephew(int gen, String sex) {
		return switch (gen) {
			case 0, 1 -> pick(sex, "Neveu", "Nièce", "Nièce/Neveu");
			case 2    -> pick(sex, "Petit-neveu", "Petite-nièce", "Petite-nièce/Petit-neveu");
			case 3    -> pick(sex, "Arrière-petit-neveu", "Arrière-petite-nièce", "Arrière-petite-nièce/Arrière-petit-neveu");
			default   -> (gen - 2) + "x arrière-" + pick(sex, "petit-neveu", "petite-nièce", "petite-nièce/petit-neveu");
		};
	}

	// ═══════════════════════════════════════════════════════════════════════════
	//  Italiano
	// ═══════════════════════════════════════════════════════════════════════════

	private static String getItalianAncestor(int gen, String sex) {
		// Italian and the following languages have a fixed word for gen 4. The numbered default
		// starts at gen 5: gen 5 gives "3x bisnonno".
		return switch (gen) {
			case 0, 1 -> pick(sex, "Padre", "Madre", "Genitore");
			case 2    -> pick(sex, "Nonno", "Nonna", "Nonno/Nonna");
			case 3    -> pick(sex, "Bisnonno", "Bisnonna", "Bisnonno/Bisnonna");
			case 4    -> pick(sex, "Trisnonno", "Trisnonna", "Trisnonno/Trisnonna");
			default   -> (gen - 2) + "x bis" + pick(sex, "nonno", "nonna", "nonno/nonna");
		};
	}

	/**
	 * The Italian descendant and nephew words do not depend on sex, so the sex argument is unused
	 * here.
	 */
	private static String getItalianGrandChild(int gen, String sex) {
		return switch (gen) {
			case 0, 1, 2 -> "Nipote";
			case 3       -> "Pronipote";
			default      -> (gen - 2) + "x pronipote";
		};
	}

	/**
	 * In the default case, gen 4 gives "3x prozio", counting from gen-1.
	 */
	private static String getItalianUncle(int gen, String sex) {
		return switch (gen) {
			case 0, 1 -> pick(sex, "Zio", "Zia", "Zia/Zio");
			case 2    -> pick(sex, "Prozio", "Prozia", "Prozia/Prozio");
			case 3    -> pick(sex, "Bisprozio", "Bisprozia", "Bisprozia/Bisprozio");
			default   -> (gen - 1) + "x pro" + pick(sex, "zio", "zia", "zia/zio");
		};
	}

	private static String getItalianNephew(int gen, String sex) {
		return switch (gen) {
			case 0, 1 -> "Nipote";
			case 2    -> "Pronipote";
			case 3    -> "Bispronipote";
			default   -> (gen - 1) + "x pronipote";
		};
	}

	// ═══════════════════════════════════════════════════════════════════════════
	//  Español
	// ═══════════════════════════════════════════════════════════════════════════

	private static String getSpanishAncestor(int gen, String sex) {
		// In the default case, gen 5 gives "3x bisabuelo".
		return switch (gen) {
			case 0, 1 -> pick(sex, "Padre", "Madre", "Progenitor");
			case 2    -> pick(sex, "Abuelo", "Abuela", "Abuelo/Abuela");
			case 3    -> pick(sex, "Bisabuelo", "Bisabuela", "Bisabuelo/Bisabuela");
			case 4    -> pick(sex, "Tatarabuelo", "Tatarabuela", "Tatarabuelo/Tatarabuela");
			default   -> (gen - 2) + "x bis" + pick(sex, "abuelo", "abuela", "abuelo/abuela");
		};
	}

	private static String getSpanishGrandChild(int gen, String sex) {
		return switch (gen) {
			case 0, 1, 2 -> pick(sex, "Nieto", "Nieta", "Nieto/Nieta");
			case 3       -> pick(sex, "Bisnieto", "Bisnieta", "Bisnieto/Bisnieta");
			case 4       -> pick(sex, "Tataranieto", "Tataranieta", "Tataranieto/Tataranieta");
			default      -> (gen - 2) + "x bis" + pick(sex, "nieto", "nieta", "nieto/nieta");
		};
	}

	private static String getSpanishUncle(int gen, String sex) {
		return switch (gen) {
			case 0, 1 -> pick(sex, "Tío", "Tía", "Tía/Tío");
			case 2    -> pick(sex, "Tío abuelo", "Tía abuela", "Tía abuela/Tío abuelo");
			case 3    -> pick(sex, "Tío bisabuelo", "Tía bisabuela", "Tía bisabuela/Tío bisabuelo");
			// In the Spanish default case the count goes in the middle: gen 4 with "M" gives "Tío
			// 2x bisabuelo".
			default   -> pick(sex, "Tío ", "Tía ", "Tía/Tío ") + (gen - 2) + "x " + pick(sex, "bisabuelo", "bisabuela", "bisabuelo");
		};
	}

	private static String getSpanishNephew(int gen, String sex) {
		return switch (gen) {
			case 0, 1 -> pick(sex, "Sobrino", "Sobrina", "Sobrina/Sobrino");
			case 2    -> pick(sex, "Sobrino nieto", "Sobrina nieta", "Sobrina nieta/Sobrino nieto");
			case 3    -> pick(sex, "Sobrino bisnieto", "Sobrina bisnieta", "Sobrina bisnieta/Sobrino bisnieto");
			// Built the same way as the uncle default: gen 4 with "F" gives "Sobrina 2x bisnieta".
			default   -> pick(sex, "Sobrino ", "Sobrina ", "Sobrina/Sobrino ") + (gen - 2) + "x " + pick(sex, "bisnieto", "bisnieta", "bisnieto");
		};
	}

	// ═══════════════════════════════════════════════════════════════════════════
	//  Português
	// ═══════════════════════════════════════════════════════════════════════════

	private static String getPortugueseAncestor(int gen, String sex) {
		// In the default case, gen 5 gives "3x bisavô".
		return switch (gen) {
			case 0, 1 -> pick(sex, "Pai", "Mãe", "Progenitor");
			case 2    -> pick(sex, "Avô", "Avó", "Avô/Avó");
			case 3    -> pick(sex, "Bisavô", "Bisavó", "Bisavô/Bisavó");
			case 4    -> pick(sex, "Trisavô", "Trisavó", "Trisavô/Trisavó");
			default   -> (gen - 2) + "x bis" + pick(sex, "avô", "avó", "avô/avó");
		};
	}

	private static String getPortugueseGrandChild(int gen, String sex) {
		return switch (gen) {
			case 0, 1, 2 -> pick(sex, "Neto", "Neta", "Neto/Neta");
			case 3       -> pick(sex, "Bisneto", "Bisneta", "Bisneto/Bisneta");
			case 4       -> pick(sex, "Trineto", "Trineta", "Trineto/Trineta");
			default      -> (gen - 2) + "x bis" + pick(sex, "neto", "neta", "neto/neta");
		};
	}

	private static String getPortugueseUncle(int gen, String sex) {
		return switch (gen) {
			case 0, 1 -> pick(sex, "Tio", "Tia", "Tia/Tio");
			case 2    -> pick(sex, "Tio-avô", "Tia-avó", "Tia-avó/Tio-avô");
			case 3    -> pick(sex, "Tio-bisavô", "Tia-bisavó", "Tia-bisavó/Tio-bisavô");
			// The count goes after the hyphenated first word: gen 4 with "M" gives "Tio-2x
			// bisavô".
			default   -> pick(sex, "Tio-", "Tia-", "Tia/Tio-") + (gen - 2) + "x " + pick(sex, "bisavô", "bisavó", "bisavô");
		};
	}

	private static String getPortugueseNephew(int gen, String sex) {
		return switch (gen) {
			case 0, 1 -> pick(sex, "Sobrinho", "Sobrinha", "Sobrinha/Sobrinho");
			case 2    -> pick(sex, "Sobrinho-neto", "Sobrinha-neta", "Sobrinha-neta/Sobrinho-neto");
			case 3    -> pick(sex, "Sobrinho-bisneto", "Sobrinha-bisneta", "Sobrinha-bisneta/Sobrinho-bisneto");
			default   -> pick(sex, "Sobrinho-", "Sobrinha-", "Sobrinha/Sobrinho-") + (gen - 2) + "x " + pick(sex, "bisneto", "bisneta", "bisneto");
		};
	}

	// ═══════════════════════════════════════════════════════════════════════════
	//  Chinese
	// ═══════════════════════════════════════════════════════════════════════════

	private static String getChineseAncestor(int gen, String sex) {
		// In the Chinese default case, the full gen number goes between two fixed characters, not
		// gen-2 as in the other languages.
		return switch (gen) {
			case 0, 1 -> pick(sex, "父亲", "母亲", "父母");
			case 2    -> pick(sex, "祖父", "祖母", "祖父母");
			case 3    -> pick(sex, "曾祖父", "曾祖母", "曾祖父母");
			case 4    -> pick(sex, "高祖父", "高祖母", "高祖父母");
			default   -> "第" + gen + "代" + pick(sex, "先祖父", "先祖母", "先祖");
		};
	}

	private static String getChineseGrandChild(int gen, String sex) {
		return switch (gen) {
			case 0, 1, 2 -> pick(sex, "孙子", "孙女", "孙辈");
			case 3       -> pick(sex, "曾孙", "曾孙女", "曾孙辈");
			case 4       -> pick(sex, "玄孙", "玄孙女", "玄孙辈");
			default      -> "第" + gen + "代" + pick(sex, "子孙", "孙女", "后代");
		};
	}

	private static String getChineseUncle(int gen, String sex) {
		return switch (gen) {
			// gen 0 and 1 share one word, like the other languages' uncle forms.
			case 0, 1 -> pick(sex, "叔舅", "姑姨", "叔姑舅姨");
			case 2    -> pick(sex, "祖叔舅", "祖姑姨", "祖叔姑");
			case 3    -> pick(sex, "曾祖叔舅", "曾祖姑姨", "曾祖叔姑");
			default   -> "第" + gen + "代" + pick(sex, "叔舅", "姑姨", "叔姑舅姨");
		};
	}

	private static String getChineseNephew(int gen, String sex) {
		return switch (gen) {
			case 0, 1 -> pick(sex, "侄子/外甥", "侄女/外甥女", "侄甥");
			case 2    -> pick(sex, "侄孙/外甥孙", "侄孙女/外甥孙女", "侄甥孙");
			case 3    -> pick(sex, "曾侄孙/曾甥孙", "曾侄孙女/曾甥孙女", "曾侄甥孙");
			default   -> "第" + gen + "代" + pick(sex, "侄甥", "侄甥女", "侄甥");
		};
	}
	
	
	/**
	 * Direct-line relatives count one degree per generation. Other relatives count up to the
	 * shared ancestor and down again: siblingIdx 1 and childIdx 0 give 2, siblingIdx 2 and
	 * childIdx -1 give 3, and siblingIdx 2 and childIdx 0 give 4.
	 */
	public static int getLegalDegree(int siblingIdx, int childIdx) {
		int legalDegree;
		if (siblingIdx == 0) {	// linear
			legalDegree = Math.abs(childIdx);
		} else {	// collateral
			legalDegree = siblingIdx*2 + childIdx;
		}
		return legalDegree;
	}
	

	/**
	 * Finds the first pair of parent tuples, one from each person, that share an elem1 or elem2
	 * Person. The pair from person comes first in the result. Direct-line relatives and null
	 * inputs return null.
	 */
	public static Tuple<Tuple<Person>> getCommonParentsTuple(Person person, int siblingIdx, int childIdx, Person basePerson) {
		if (siblingIdx == 0 || person == null || basePerson == null) {
			return null;
		}
		// One set is passed to both getParents2 calls, so anything the first call records there is
		// also seen by the second.
		Set<Integer> hiddenPersonIds = new HashSet<>();
		// The two depths differ by childIdx. For siblingIdx 2 and childIdx -1, person is queried
		// at 1 and basePerson at 2; for a cousin at 2,0 both are queried at 2.
		List<Tuple<Person>> parents = person.getParents2(siblingIdx+childIdx, hiddenPersonIds);
		List<Tuple<Person>> baseParents = basePerson.getParents2(siblingIdx, hiddenPersonIds);
		for(Tuple<Person> p : parents) {
			for(Tuple<Person> bp : baseParents) {
				// Compares by identity (==), so both lists must contain the same Person instances.
				// A null member never counts as shared.
				if ((p.elem1() != null && p.elem1() == bp.elem1()) || (p.elem2() != null && p.elem2() == bp.elem2())) {
					return new Tuple<>(p, bp);
				}
			}
		}
		return null;
	}
	
	/**
	 * Reduces the matching pair to the parents both sides share: a member that differs stays unset
	 * in cp.
	 */
	private static Tuple<Person> getCommonParents(Person person, int siblingIdx, int childIdx, Person basePerson) {
		Tuple<Tuple<Person>> res = getCommonParentsTuple(person, siblingIdx, childIdx, basePerson);
		if (res == null) {
			return null;
		}
		Tuple<Person> p = res.elem1();
		Tuple<Person> bp = res.elem2();
		Tuple<Person> cp = new Tuple<>();
		if (p.elem1() == bp.elem1()) {
			cp.setElem1(p.elem1());
		}
		if (p.elem2() == bp.elem2()) {
			cp.setElem2(p.elem2());
		}
		return cp;
	}
	
	public Tuple<Person> getCommonParents(Person p1, Person p2) {
		// Builds the full Relatives of p1, with one table panel per cell, just to find where p2
		// sits.
		Relatives r = getRelatives(p1);
		Tuple<Integer> pos = r.find(p2);
		if (pos == null) {	// Verwandtschaft zu p1 nicht gefunden
			return null;
		}
		// The grid column and row are converted by Relatives into the siblingIdx/childIdx used by
		// the label methods.
		int siblingIdx = r.getSiblingIndex(pos.elem1());
		int childIdx = r.getChildIndex(pos.elem2());
		// p2 is passed as the person and p1 as the base, matching the order in
		// getCommonParentsTuple.
		return getCommonParents(p2, siblingIdx, childIdx, p1);
	}
	
	/**
	 * Returns an empty string for the direct line or when no shared parent is found; otherwise it
	 * returns a full or half label, marked uncertain when parents are missing.
	 */
	public static String getWidthLabel(Person person, int siblingIdx, int childIdx, Person basePerson) {
		if (siblingIdx == 0) {
			return "";
		}
		Tuple<Tuple<Person>> res = getCommonParentsTuple(person, siblingIdx, childIdx, basePerson);
		if (res == null) {
			return "";
		}
		Tuple<Person> p = res.elem1();
		Tuple<Person> bp = res.elem2();
		// Full means both members are the same on both sides, including both null. For example,
		// (A, null) against (A, null) gives the uncertain full label.
		if (p.elem1() == bp.elem1() && p.elem2() == bp.elem2()) {	// full
			if (p.elem1() != null && p.elem2() != null) {
				return I18n.t("rel.full");
			} else {
				return I18n.t("rel.fullUncertain");
			}
		} else {	// half
			// Half is certain only when all four parents are known. (A, B) against (A, C) gives
			// the certain half label, but (A, null) against (A, C) gives the uncertain one.
			if (p.elem1() != null && p.elem2() != null && bp.elem1() != null && bp.elem2() != null) {
				return I18n.t("rel.half");
			} else {
				return I18n.t("rel.halfUncertain");
			}
		}
	}
	
}
