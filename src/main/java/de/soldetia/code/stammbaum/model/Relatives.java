package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.ui.PersonsTablePanel;
import de.soldetia.code.stammbaum.util.Tuple;

/**
 * Grid of relative groups, laid out like RelativesDetector.getRelativesGrid: column 0 is the
 * direct line, column n the n-th sibling line; self sits in the middle row, ancestors above,
 * descendants below. An empty cell is null.
 */
public class Relatives {
	private static final int COL_SIZE = 41;
	private static final int ROW_SIZE = 41;

	private final PersonsTablePanel[][] grid = new PersonsTablePanel[COL_SIZE][ROW_SIZE];
	/**
	 * Bounds start inverted (min past the end, max -1), so find loops over nothing while no cell
	 * is set.
	 */
	private int minRow = ROW_SIZE;
	private int maxRow = -1;
	private int minCol = COL_SIZE;
	private int maxCol = -1;

	public Relatives() {
	}

	public int getColSize() {
		return COL_SIZE;
	}

	public int getRowSize() {
		return ROW_SIZE;
	}

	public int getSelfIndex() {
		return ROW_SIZE / 2;
	}

	public PersonsTablePanel get(int col, int row) {
		if (col < 0 || col >= COL_SIZE || row < 0 || row >= ROW_SIZE) {
			return null;
		}
		return grid[col][row];
	}

	public void set(int col, int row, PersonsTablePanel node) {
		// Precondition: 0 <= col < 41 and 0 <= row < 41. Setting null clears the cell but never
		// narrows the bounds; they only widen.
		grid[col][row] = node;
		if (node != null) {
			minRow = Math.min(minRow, row);
			maxRow = Math.max(maxRow, row);
			minCol = Math.min(minCol, col);
			maxCol = Math.max(maxCol, col);
		}
	}

	public PersonsTablePanel getSelfNode() {
		return grid[0][getSelfIndex()];
	}

	public int getMinRow() {
		return minRow;
	}

	public int getMaxRow() {
		return maxRow;
	}

	public int getMinCol() {
		return minCol;
	}

	public int getMaxCol() {
		return maxCol;
	}

	/** Position (column, row) of the first group that shows the person, or null. */
	public Tuple<Integer> find(Person person) {
		if (person == null) {
			return null;
		}
		for (int col = minCol; col <= maxCol; col++) {
			for (int row = minRow; row <= maxRow; row++) {
				PersonsTablePanel node = grid[col][row];
				if (node == null) {
					continue;
				}
				for (Person p : node.getPersons()) {
					// Matched by id rather than identity, so another Person object with the same
					// id is found too.
					if (p.getId() == person.getId()) {
						return new Tuple<>(col, row);
					}
				}
			}
		}
		return null;
	}

	/** Sibling line of a column: 0 direct line, 1 siblings, 2 and more cousin lines. */
	public int getSiblingIndex(int col) {
		return col;
	}

	/** Generation offset of a row from self: negative for ancestors, positive for descendants. */
	public int getChildIndex(int row) {
		// Example: row 18 gives 18 - 20 = -2, two generations up; row 21 gives +1.
		return row - getSelfIndex();
	}
}
