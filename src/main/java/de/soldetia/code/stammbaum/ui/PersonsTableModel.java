/*
 * Supplies the person table: every person in App.persons is one row, and the columns are fixed
 * basic fields followed by one column per contact, address, job, event and relation category.
 * Plain columns read Person getters. Columns that depend on the selected person ask a
 * ReferencesDetector, a RelativesDetector2 or a relatives map built from the injected
 * RelativesDetector; each is created lazily for the selected person and dropped by
 * invalidateCaches when the selection, a parent link or the person list changes. getValueAt routes
 * through getValueAtInternal and then replaces nulls with a default for the column class.
 * Portraits come from a 128-entry access-ordered cache filled by LazyTableIcon, which loads
 * asynchronously and repaints the table.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.control.ReferencesDetector;
import de.soldetia.code.stammbaum.control.RelativesDetector;
import de.soldetia.code.stammbaum.control.RelativesDetector2;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.Categories;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.Condition;
import de.soldetia.code.stammbaum.model.Contact;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.Operator;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Persons;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.DistinctFilter;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.RichNotesCodec;

import java.awt.Component;
import java.awt.Graphics;
import java.security.InvalidParameterException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.CellRendererPane;
import javax.swing.Icon;

/**
 * Tabellen-Datenmodell für alle Personen aus der Datenbank.
 */
public class PersonsTableModel
		extends AdvancedTableModel<Person> implements PersonIndexes {

	private static final long serialVersionUID = 1L;

	////////////////////////////////////////
	// static fields and methods

	static class Entry {

		////////////////////////////////////////
		// fields

		// Über welche Geschwister ist die Person verwandt?
		private int siblingIdx = 0;

		// Generationsindex der Verwandtschaft
		private int childIdx = 0;

		// wieviele Verwandtschafts-Pfade?
		private int relativeBranches = 0;

		////////////////////////////////////////
		// constructors

		public Entry(int siblingIdx, int childIdx) {

			// Records the grid position from which the person was first reached: siblingIdx is the
			// grid column, and childIdx is the row offset from the middle row selfIndex (see
			// updateRelatives).
			this.siblingIdx = siblingIdx;
			this.childIdx = childIdx;

			// The first sighting counts as one path; updateRelatives increments this for every
			// further grid cell that contains the same person.
			this.relativeBranches = 1;

		}
	}

	/** Defaultwerte der Spalten-Viewangaben. */
	private static final List<View> DEFAULT_VIEWS
			= new ArrayList<>();

	/** Cache der Personen-Icons nach Personen-ID. */
	private final Map<Integer, Icon> imageCache;

	////////////////////////////////////////
	// fields

	protected RelativesDetector relativesDetector;

	/** Aktuelles Datum für berechnete Werte wie z.B. Alter bzw. Lebensalter */
	private LocalDate currentDate;

	/**
	 * Set from outside through setDistinctFilter; while it is null, the count column reports 1 for
	 * every row.
	 */
	private DistinctFilter<Person> distinctFilter;

	/**
	 * Relative entries keyed by Person, built by updateRelatives on the first read of the
	 * branch-count column and set back to null by invalidateCaches, so the next read rebuilds them
	 * for the current person.
	 */
	private Map<Person, Entry> entries;

	/**
	 * Built for the selected person's id by updateReferencesDetector on first use and discarded by
	 * invalidateCaches; all reference columns and the distance column read from it.
	 */
	private ReferencesDetector referencesDetector;

	/**
	 * Built for the selected person's id by updateRelativesDetector2 on first use and discarded by
	 * invalidateCaches; the ancestor, descendant, relative, degree, label, width, path, generation
	 * and horizon columns read from it.
	 */
	private RelativesDetector2 relativesDetector2;

	////////////////////////////////////////
	// static initializer

	static {

		// Standard
		View view = new View("Standard");
		// Each view lists columns by PersonIndexes constant; createColumn without a width takes
		// the default from getColumnDefaultWidthInternal, here 40, 120, 100 and 80.
		view.addColumn(createColumn(ID_IDX));
		view.addColumn(createColumn(LAST_NAME_IDX));
		view.addColumn(createColumn(FIRST_NAME_IDX));
		view.addColumn(createColumn(DATE_OF_BIRTH_IDX));

		// Sorts by the id column with sort order 0.
		view.addColumnSort(createColumnSort(ID_IDX, 0));
		DEFAULT_VIEWS.add(view);

		// Standard (klein)
		view = new View("Standard (klein)");
		// Same four columns as the Standard view, but with explicit narrower widths instead of the
		// defaults.
		view.addColumn(createColumn(ID_IDX, 30));
		view.addColumn(createColumn(LAST_NAME_IDX, 80));
		view.addColumn(createColumn(FIRST_NAME_IDX, 70));
		view.addColumn(createColumn(DATE_OF_BIRTH_IDX, 70));

		view.addColumnSort(createColumnSort(ID_IDX, 0));
		DEFAULT_VIEWS.add(view);

		// Verwandte
		view = new View("Verwandte");
		// Degree, category and label columns come first, followed by identity, birth and death
		// columns.
		view.addColumn(createColumn(LEGAL_DEGREE_IDX));
		view.addColumn(createColumn(RELATIVE_CATEGORY_IDX));
		view.addColumn(createColumn(RELATIVE_LABEL_IDX));
		view.addColumn(createColumn(ID_IDX));
		view.addColumn(createColumn(LAST_NAME_IDX));
		view.addColumn(createColumn(FIRST_NAME_IDX));
		view.addColumn(createColumn(DATE_OF_BIRTH_IDX));
		view.addColumn(createColumn(PLACE_OF_BIRTH_IDX));
		view.addColumn(createColumn(DATE_OF_DEATH_IDX));
		view.addColumn(createColumn(PLACE_OF_DEATH_IDX));

		// Sorts by legal degree first, with ties broken by id.
		view.addColumnSort(createColumnSort(LEGAL_DEGREE_IDX, 0));
		view.addColumnSort(createColumnSort(ID_IDX, 0));

		// Keeps only rows whose relative label is not equal to the empty string; getValueAt turns
		// a null label into that empty string, so persons without a label drop out.
		view.addCondition(createCondition(RELATIVE_LABEL_IDX, Operator.NE.ordinal(), ""));
		DEFAULT_VIEWS.add(view);
	}

	////////////////////////////////////////
	// constructors

	public PersonsTableModel(RelativesDetector relativesDetector) {

		// The injected detector is used only by updateRelatives to build the relatives grid.
		this.relativesDetector = relativesDetector;

		// Ages are computed against this date until setCurrentDate replaces it.
		currentDate = LocalDate.now();
		// All selection-dependent caches start empty and are built on first read.
		distinctFilter = null;
		entries = null;
		referencesDetector = null;
		relativesDetector2 = null;

		// LinkedHashMap mit Access-Order und einer maximalen Größe von 128 Einträgen
		imageCache = new LinkedHashMap<Integer, Icon>(128, 0.75f, true) {

			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, Icon> eldest) {
				// With access order, both get and put move an entry to the end, so the eldest
				// entry is the least recently used one; once a put makes the size 129, that entry
				// is evicted, which keeps at most 128 icons.
				if (size() > 128) {
					return true;
				}

				return false;
			}
		};
	}

	////////////////////////////////////////
	// private methods

	/**
	 * Ein Icon, das das tatsächliche Bildicon erst lädt, wenn es sichtbar ist.
	 */
	private class LazyTableIcon implements Icon {

		/**
		 * Id under which the loaded icon replaces this placeholder in imageCache.
		 */
		private final int personId;
		/**
		 * Image path handed to ImageManager for both the cache lookup and the asynchronous load.
		 */
		private final String path;
		/**
		 * Set on the first paint that misses the cache and never reset, so each instance starts at
		 * most one asynchronous load.
		 */
		private boolean loading = false;

		LazyTableIcon(int personId, String path) {
			this.personId = personId;
			this.path = path;
		}

		/**
		 * Painting is what triggers loading, so only rows the table actually draws load their
		 * images.
		 */
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Prüfe, ob wir das Bild bereits im Cache haben
			Icon cached = ImageManager.getCachedIcon(path);
			// The image may already have been loaded by this or another instance; storing it under
			// the person id makes later getValueAt calls return the real icon instead of this
			// placeholder. Every access locks imageCache, because an access-ordered LinkedHashMap
			// changes its order even on get, and the load callback writes to it too.
			if (cached != null) {
				synchronized (imageCache) {
					imageCache.put(personId, cached);
				}

				cached.paintIcon(c, g, x, y);
				return;
			}

			// Solange das Bild nicht geladen ist, einen Platzhalter malen
			ImageManager.dummyIcon.paintIcon(c, g, x, y);

			// Wenn wir noch nicht laden, starten wir asynchrones Laden
			if (!loading) {
				// Set before the load starts, so repaints that arrive while loading do not start
				// another one.
				loading = true;

				// Repaint-Ziel: Liegt die Renderer-Komponente in einem CellRendererPane,
				// wird dessen Parent (die Tabelle) neu gezeichnet.
				final Component target =
						(c != null && c.getParent() instanceof CellRendererPane
							&& c.getParent().getParent() != null)
						? c.getParent().getParent() : c;

				// The callback replaces this lazy icon in imageCache; a null result stores
				// emptyIcon, so getValueAt afterwards returns that icon instead of this
				// placeholder.
				ImageManager.loadIconAsync(path, icon -> {
					synchronized (imageCache) {

						if (icon != null) {
							imageCache.put(personId, icon);
						} else {
							// Konnte nicht geladen werden: leeres Icon merken
							imageCache.put(personId, ImageManager.emptyIcon);
						}
					}

					// Repaint auf der Component, nicht auf dem CellRendererPane,
					// sonst sieht man es nicht.
					if (target != null) {
						target.repaint();
					}
				});
			}
		}

		/**
		 * Reports a size of 0 × 0, whatever image is eventually painted.
		 */
		@Override
		public int getIconWidth() {
			return 0;
		}

		@Override
		public int getIconHeight() {
			return 0;
		}

		@Override
		public String toString() {
			return path;
		}

	}

	/** Löscht den kompletten Image-Cache. */
	public void clearImageCache() {
		// Locks the map like every other access; afterwards each image cell goes through the full
		// lookup in getValueAt again.
		synchronized (imageCache) {
			imageCache.clear();
		}
	}

	/**
	 * Drops the three selection-dependent caches, which are rebuilt lazily from getPerson on the
	 * next read. The image cache is left alone here; setPersonInternal clears it separately.
	 */
	public void invalidateCaches() {

		entries = null;
		referencesDetector = null;
		relativesDetector2 = null;
	}

	////////////////////////////////////////
	// public methods – overrides/implements

	@Override
	public DatasetType getDatasetType() {
		return DatasetType.Person;
	}

	/** {@inheritDoc} */
	@Override
	public void setCurrentDate(LocalDate currentDate) {
		// Only the age columns read this date, and no columns are refreshed here.
		this.currentDate = currentDate;
	}

	/** {@inheritDoc} */
	@Override
	public DistinctFilter<Person> getDistinctFilter() {
		return distinctFilter;
	}

	/** {@inheritDoc} */
	@Override
	public void setDistinctFilter(DistinctFilter<Person> distinctFilter) {
		this.distinctFilter = distinctFilter;
	}

	/** {@inheritDoc} */
	@Override
	public void setPerson(Person person) {

		// A person that cannot be found by id in App.persons is ignored, and the selection stays
		// unchanged.
		if (App.persons.getById(person.getId()) == null) {
			System.out.println("komischer fall");
			return;
		}

		setPersonInternal(person);

		// Only the selection-dependent basic columns are refreshed, because plain person fields do
		// not change with the selection; the loop stops at BASIC_COL_COUNT, so category columns
		// are never fired here.
		if (getRowCount() > 0) {
			for (int i = 0; i < BASIC_COL_COUNT; i++) {
				if (isParentDependent(i)) {
					fireColumnUpdate(i);
				}
			}
		}
	}

	/**
	 * Calls super first, so getPerson already returns the new person when the dropped detectors
	 * are rebuilt lazily; the image cache is cleared as well.
	 */
	@Override
	protected void setPersonInternal(Person person) {

		super.setPersonInternal(person);

		invalidateCaches();
		clearImageCache();
	}

	/**
	 * Creates the detector at most once per selection; invalidateCaches nulls it, so the next
	 * column read rebuilds it for the current getPerson id, which must therefore be non-null.
	 */
	private void updateReferencesDetector() {

		if (referencesDetector != null) {
			return;
		}

		referencesDetector = new ReferencesDetector(getPerson().getId());
	}

	/**
	 * Same lazy pattern as updateReferencesDetector, for the relatives detector.
	 */
	private void updateRelativesDetector2() {

		if (relativesDetector2 != null) {
			return;
		}

		relativesDetector2 = new RelativesDetector2(getPerson().getId());
	}

	/**
	 * Builds entries once per selection from the relatives grid, which is indexed grid[col][row].
	 * The grid column becomes siblingIdx and the row offset becomes childIdx; the row count is
	 * taken from grid[0], so the grid needs at least one column.
	 */
	private void updateRelatives() {

		if (entries != null) {
			return;
		}

		List<Person>[][] grid = relativesDetector.getRelativesGrid(getPerson());

		// Wo ist der Index der aktuellen Person innerhalb der Gruppe der Geschwister?
		final int selfIndex = grid[0].length / 2;

		// The middle row counts as offset 0: with 5 rows selfIndex is 2, so rows 0 to 4 give
		// childIdx -2 to 2.
		entries = new HashMap<>();

		for (int row = 0; row < grid[0].length; row++) {

			for (int col = 0; col < grid.length; col++) {

				List<Person> persons = grid[col][row];

				// Empty grid cells are null and are skipped.
				if (persons == null) {
					continue;
				}

				for (Person p : persons) {
					Entry e = entries.get(p);

					// The first occurrence of a person creates its entry with one branch.
					if (e == null) {
						e = new Entry(col, row - selfIndex);
						entries.put(p, e);
					} else {
						// For a repeated person, the legal degree of the stored position is
						// compared with the new one. Example with selfIndex 2: stored (col 1, row
						// 2) is (1, 0) and new (col 3, row 1) is (3, -1); the pair with the
						// smaller getLegalDegree wins, and relativeBranches becomes 2.
						int oldDegree = RelativesDetector.getLegalDegree(
								e.siblingIdx, e.childIdx);

						int newSiblingIdx = col;
						int newChildIdx = row - selfIndex;
						int newDegree = RelativesDetector.getLegalDegree(
								newSiblingIdx, newChildIdx);

						// Equal degrees only print a message; the earlier position stays because
						// the replacement below requires a strictly smaller degree.
						if (oldDegree == newDegree) {
							System.out.println("PersonsTableModel: Person hat zwei"
									+ " gleichwertige Verwandtschaftseinträge.");
						}

						// Niedrigerer legal degree bleibt
						if (newDegree < oldDegree) {
							e.siblingIdx = newSiblingIdx;
							e.childIdx = newChildIdx;
						}

						// Wir zählen immer die Pfade
						e.relativeBranches++;
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isParentDependent(int col) {

		// Lists exactly the columns computed from the selected person through the detectors or
		// entries, which are the ones setPerson fires updates for. The redundant-associations
		// column is absent because it reads App.relations without reference to the selection.
		int fieldIndex = PersonIndexes.fieldIndex(col);

		switch (fieldIndex) {
		case IS_ANCESTOR_IDX:
		case IS_DESCENDANT_IDX:
		case IS_RELATIVE_IDX:
		case IS_REFERENCED_IDX:
		case LEGAL_DEGREE_IDX:
		case RELATIVE_CATEGORY_IDX:
		case RELATIVE_LABEL_IDX:
		case RELATIVE_BRANCHES_IDX:
		case DISTANCE_IDX:
		case RELATIVE_WIDTH_IDX:
		case REFERENCE_LABEL_IDX:
		case REFERENCE_PATH_IDX:
		case RELATIVE_PATH_IDX:
		case REFERENCE_LABEL2_IDX:
		case RELATIVE_GENERATION_IDX:
		case REFERENCE_GENERATION_IDX:
		case RELATIVE_HORIZON_IDX:
		case REFERENCE_HORIZON_IDX:
		case REFERENCE_CATEGORY_IDX:
		case REFERENCE_CATEGORY2_IDX:
			return true;

		default:
			return false;
		}
	}

	@Override
	public String getColumnName(int col) {

		// Basic columns get localized names from I18n keys; anything else is a category column,
		// named by its category label.
		int fieldIndex = PersonIndexes.fieldIndex(col);

		switch (fieldIndex) {
		case ID_IDX:
			return I18n.t("personsTable.col.id");

		case MOTHER_ID_IDX:
			return I18n.t("personsTable.col.motherId");

		case FATHER_ID_IDX:
			return I18n.t("personsTable.col.fatherId");

		case LAST_NAME_IDX:
			return I18n.t("personsTable.col.lastName");

		case FIRST_NAME_IDX:
			return I18n.t("personsTable.col.firstName");

		case NAME_OF_BIRTH_IDX:
			return I18n.t("personsTable.col.nameOfBirth");

		case DATE_OF_BIRTH_IDX:
			return I18n.t("personsTable.col.dateOfBirth");

		case MIN_DATE_OF_BIRTH_IDX:
			return I18n.t("personsTable.col.minDateOfBirth");

		case MAX_DATE_OF_BIRTH_IDX:
			return I18n.t("personsTable.col.maxDateOfBirth");

		case YEAR_OF_BIRTH_IDX:
			return I18n.t("personsTable.col.yearOfBirth");

		case MONTH_OF_BIRTH_IDX:
			return I18n.t("personsTable.col.monthOfBirth");

		case DAY_OF_BIRTH_IDX:
			return I18n.t("personsTable.col.dayOfBirth");

		case PLACE_OF_BIRTH_IDX:
			return I18n.t("personsTable.col.placeOfBirth");

		case DATE_OF_DEATH_IDX:
			return I18n.t("personsTable.col.dateOfDeath");

		case MIN_DATE_OF_DEATH_IDX:
			return I18n.t("personsTable.col.minDateOfDeath");

		case MAX_DATE_OF_DEATH_IDX:
			return I18n.t("personsTable.col.maxDateOfDeath");

		case YEAR_OF_DEATH_IDX:
			return I18n.t("personsTable.col.yearOfDeath");

		case MONTH_OF_DEATH_IDX:
			return I18n.t("personsTable.col.monthOfDeath");

		case DAY_OF_DEATH_IDX:
			return I18n.t("personsTable.col.dayOfDeath");

		case PLACE_OF_DEATH_IDX:
			return I18n.t("personsTable.col.placeOfDeath");

		case AGE_IDX:
			return I18n.t("personsTable.col.age");

		case AGE_SINCE_BIRTH_IDX:
			return I18n.t("personsTable.col.ageSinceBirth");

		case MIN_AGE_SINCE_BIRTH_IDX:
			return I18n.t("personsTable.col.minAgeSinceBirth");

		case MAX_AGE_SINCE_BIRTH_IDX:
			return I18n.t("personsTable.col.maxAgeSinceBirth");

		case AGE_SINCE_DEATH_IDX:
			return I18n.t("personsTable.col.ageSinceDeath");

		case MIN_AGE_SINCE_DEATH_IDX:
			return I18n.t("personsTable.col.minAgeSinceDeath");

		case MAX_AGE_SINCE_DEATH_IDX:
			return I18n.t("personsTable.col.maxAgeSinceDeath");

		case SEX_IDX:
			return I18n.t("personsTable.col.sex");

		case NOTES_IDX:
			return I18n.t("personsTable.col.notes");

		case IS_ANCESTOR_IDX:
			return I18n.t("personsTable.col.isAncestor");

		case IS_DESCENDANT_IDX:
			return I18n.t("personsTable.col.isDescendant");

		case IS_RELATIVE_IDX:
			return I18n.t("personsTable.col.isRelative");

		case IS_REFERENCED_IDX:
			return I18n.t("personsTable.col.isReferenced");

		case LEGAL_DEGREE_IDX:
			return I18n.t("personsTable.col.legalDegree");

		case RELATIVE_CATEGORY_IDX:
			return I18n.t("personsTable.col.relativeCategory");

		case RELATIVE_LABEL_IDX:
			return I18n.t("personsTable.col.relativeLabel");

		case RELATIVE_BRANCHES_IDX:
			return I18n.t("personsTable.col.relativeBranches");

		case DISTANCE_IDX:
			return I18n.t("personsTable.col.distance");

		case REDUNDANT_ASSOCIATIONS_CANDIDATE_IDX:
			return I18n.t("personsTable.col.redundantAssociations");

		case RELATIVE_WIDTH_IDX:
			return I18n.t("personsTable.col.relativeWidth");

		case REFERENCE_LABEL_IDX:
			return I18n.t("personsTable.col.referenceLabel");

		case REFERENCE_PATH_IDX:
			return I18n.t("personsTable.col.referencePath");

		case RELATIVE_PATH_IDX:
			return I18n.t("personsTable.col.relativePath");

		case REFERENCE_LABEL2_IDX:
			return I18n.t("personsTable.col.referenceLabel2");

		case RELATIVE_GENERATION_IDX:
			return I18n.t("personsTable.col.relativeGeneration");

		case REFERENCE_GENERATION_IDX:
			return I18n.t("personsTable.col.referenceGeneration");

		case RELATIVE_HORIZON_IDX:
			return I18n.t("personsTable.col.relativeHorizon");

		case REFERENCE_HORIZON_IDX:
			return I18n.t("personsTable.col.referenceHorizon");

		case REFERENCE_CATEGORY_IDX:
			return I18n.t("personsTable.col.referenceCategory");

		case REFERENCE_CATEGORY2_IDX:
			return I18n.t("personsTable.col.referenceCategory2");

		case NAME_OF_BIRTH2_IDX:
			return I18n.t("personsTable.col.nameOfBirth2");

		case COUNT_IDX:
			return I18n.t("personsTable.col.count");

		case NOTES2_IDX:
			return I18n.t("personsTable.col.notes2");

		case IMAGE_IDX:
			return I18n.t("personsTable.col.image");

		default:
			// Category columns follow the basic ones in CATEGORIES_DATA order, and the loop
			// advances mincol by each group's size. Example with BASIC_COL_COUNT 60 and groups of
			// 3 and 4: col 61 is index 1 of the first group, and col 64 is index 1 of the second.
			int mincol = BASIC_COL_COUNT;

			for (CategoriesData catdata : CATEGORIES_DATA) {
				Categories cats = catdata.categories();
				int maxcol = mincol + cats.getSize();

				if (col < maxcol) {
					return cats.get(col - mincol).getLabel();
				}

				mincol = maxcol;
			}

			// Columns beyond all category groups have no name.
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> getColumnClass(int col) {

		// Numeric and age columns are Integer so they sort numerically. The date-bound columns
		// stay String because getValueAtInternal returns them as text, and every other column,
		// including category columns, falls to String.
		int fieldIndex = PersonIndexes.fieldIndex(col);

		switch (fieldIndex) {
		case ID_IDX:
		case MOTHER_ID_IDX:
		case FATHER_ID_IDX:
			return Integer.class;

		case YEAR_OF_BIRTH_IDX:
		case MONTH_OF_BIRTH_IDX:
		case DAY_OF_BIRTH_IDX:
			return Integer.class;

		case YEAR_OF_DEATH_IDX:
		case MONTH_OF_DEATH_IDX:
		case DAY_OF_DEATH_IDX:
			return Integer.class;

		// Alter
		case AGE_IDX:
		case AGE_SINCE_BIRTH_IDX:
		case MIN_AGE_SINCE_BIRTH_IDX:
		case MAX_AGE_SINCE_BIRTH_IDX:
		case AGE_SINCE_DEATH_IDX:
		case MIN_AGE_SINCE_DEATH_IDX:
		case MAX_AGE_SINCE_DEATH_IDX:
			return Integer.class;

		case IS_ANCESTOR_IDX:
		case IS_DESCENDANT_IDX:
		case IS_RELATIVE_IDX:
		case IS_REFERENCED_IDX:
			return Boolean.class;

		case LEGAL_DEGREE_IDX:
			return Integer.class;

		case RELATIVE_BRANCHES_IDX:
			return Integer.class;

		case DISTANCE_IDX:
			return Integer.class;

		case REDUNDANT_ASSOCIATIONS_CANDIDATE_IDX:
			return Integer.class;

		case RELATIVE_GENERATION_IDX:
		case REFERENCE_GENERATION_IDX:
		case RELATIVE_HORIZON_IDX:
		case REFERENCE_HORIZON_IDX:
			return Integer.class;

		case COUNT_IDX:
			return Integer.class;

		// Icon makes the table render the cell value as an image.
		case IMAGE_IDX:
			return Icon.class;

		default:
			return String.class;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isAggregateColumn(int col) {

		// Only the count column aggregates rows.
		int fieldIndex = PersonIndexes.fieldIndex(col);

		if (fieldIndex == COUNT_IDX) {
			return true;
		}

		return false;
	}

	@Override
	public int getRowCount() {
		// Rows map one to one onto App.persons, so the count follows additions and removals there
		// directly.
		return App.persons.getSize();
	}

	@Override
	public int getColumnCount() {
		return COL_COUNT;
	}

	@Override
	public int columnToFieldIndex(int col) {
		// Column and field numbering are converted by PersonIndexes, the same mapping the switch
		// statements in this class use.
		return PersonIndexes.fieldIndex(col);
	}

	@Override
	public int fieldToColumnIndex(int fieldIndex) {
		return PersonIndexes.col(fieldIndex);
	}

	/** {@inheritDoc} */
	@Override
	public Person getDatasetAt(int row) {

		// Row indices are positions in App.persons as returned by getByRow.
		return App.persons.getByRow(row);
	}

	@Override
	public Object getValueAt(int row, int col) {

		Person person = getDatasetAt(row);
		int fieldIndex = PersonIndexes.fieldIndex(col);

		if (fieldIndex == NOTES_IDX || fieldIndex == NOTES2_IDX) {
			// Notizen-Spalte: als Klartext für die Tabellendarstellung
			return person != null
					? RichNotesCodec.toPlainText(person.getNotes()) : "";
		}

		// All other columns go through the normalising overload; callers that pass a Person
		// directly get the raw notes, not the plain text.
		return getValueAt(person, col);
	}

	/** {@inheritDoc} */
	@Override
	public Object getValueAt(Person person, int col) {

		// Reads the raw value, then replaces null with a default that matches getColumnClass, so
		// renderers and sorters see a consistent type.
		Object value = getValueAtInternal(person, col);

		Class<?> colCls = getColumnClass(col);

		// Missing integers become Integer.MAX_VALUE so they sort after every real value in
		// ascending order; ScaleTable.getValueAt shows them as empty cells.
		if (colCls.equals(Integer.class)) {
			if (value == null) {
				value = Integer.MAX_VALUE;
			}
		} else if (colCls.equals(Icon.class)) {
			// Missing images render as emptyIcon instead of null.
			if (value == null) {
				value = ImageManager.emptyIcon;
			}
		} else if (colCls.equals(String.class)) {
			// String columns turn null into an empty string and any non-String value into its
			// toString text.
			if (value == null) {
				value = "";
			} else if (!(value instanceof String)) {
				value = value.toString();
			}
		}

		return value;
	}

	/**
	 * Returns the unnormalised value: Person getters for plain fields, lazily built detectors for
	 * selection-dependent fields, and the category lookup in the default branch.
	 */
	private Object getValueAtInternal(Person person, int col) {

		int fieldIndex = PersonIndexes.fieldIndex(col);

		switch (fieldIndex) {
		case ID_IDX:
			return person.getId();

		case MOTHER_ID_IDX:
			return person.getMotherId();

		case FATHER_ID_IDX:
			return person.getFatherId();

		case LAST_NAME_IDX:
			return person.getLastName();

		case FIRST_NAME_IDX:
			return person.getFirstName();

		case NAME_OF_BIRTH_IDX:
			return person.getNameOfBirth();

		case DATE_OF_BIRTH_IDX:
			return person.getDateOfBirthString();

		// Date bounds come out as ISO text (yyyy-MM-dd) from LocalDate.toString, or as empty text
		// when unknown.
		case MIN_DATE_OF_BIRTH_IDX: {
			LocalDate d = person.getMinDateOfBirth();
			return d != null ? d.toString() : "";
		}

		case MAX_DATE_OF_BIRTH_IDX: {
			LocalDate d = person.getMaxDateOfBirth();
			return d != null ? d.toString() : "";
		}

		case YEAR_OF_BIRTH_IDX:
			return person.getYearOfBirth();

		case MONTH_OF_BIRTH_IDX:
			return person.getMonthOfBirth();

		case DAY_OF_BIRTH_IDX:
			return person.getDayOfBirth();

		case PLACE_OF_BIRTH_IDX:
			return person.getPlaceOfBirth();

		case DATE_OF_DEATH_IDX:
			return person.getDateOfDeathString();

		case MIN_DATE_OF_DEATH_IDX: {
			LocalDate d = person.getMinDateOfDeath();
			return d != null ? d.toString() : "";
		}

		case MAX_DATE_OF_DEATH_IDX: {
			LocalDate d = person.getMaxDateOfDeath();
			return d != null ? d.toString() : "";
		}

		case YEAR_OF_DEATH_IDX:
			return person.getYearOfDeath();

		case MONTH_OF_DEATH_IDX:
			return person.getMonthOfDeath();

		case DAY_OF_DEATH_IDX:
			return person.getDayOfDeath();

		case PLACE_OF_DEATH_IDX:
			return person.getPlaceOfDeath();

		case AGE_IDX:
			// Ages use currentDate, not the clock at read time.
			return person.getAge(currentDate);

		case AGE_SINCE_BIRTH_IDX:
			return person.getAgeSinceBirth(currentDate);

		case MIN_AGE_SINCE_BIRTH_IDX:
			return person.getMinAgeSinceBirth(currentDate);

		case MAX_AGE_SINCE_BIRTH_IDX:
			return person.getMaxAgeSinceBirth(currentDate);

		case AGE_SINCE_DEATH_IDX:
			return person.getAgeSinceDeath(currentDate);

		case MIN_AGE_SINCE_DEATH_IDX:
			return person.getMinAgeSinceDeath(currentDate);

		case MAX_AGE_SINCE_DEATH_IDX:
			return person.getMaxAgeSinceDeath(currentDate);

		case SEX_IDX:
			return person.getSex();

		case NOTES2_IDX:
		case NOTES_IDX:
			return person.getNotes();

		// Each detector case calls its update method first, because invalidateCaches may have set
		// the detector to null.
		case IS_ANCESTOR_IDX:
			updateRelativesDetector2();
			return relativesDetector2.isAncestor(person.getId());

		case IS_DESCENDANT_IDX:
			updateRelativesDetector2();
			return relativesDetector2.isDescendent(person.getId());

		case IS_RELATIVE_IDX:
			updateRelativesDetector2();
			return relativesDetector2.has(person.getId());

		case IS_REFERENCED_IDX:
			updateReferencesDetector();
			return referencesDetector.has(person.getId());

		case LEGAL_DEGREE_IDX:
			updateRelativesDetector2();
			return relativesDetector2.getDistance(person.getId());

		case RELATIVE_CATEGORY_IDX:
			updateRelativesDetector2();
			return relativesDetector2.getLabel(person.getId(), true, false);

		case RELATIVE_LABEL_IDX:
			updateRelativesDetector2();
			return relativesDetector2.getLabel(person.getId(), false, true);

		// Branch counts come from entries; persons absent from the relatives grid have no entry
		// and report 0.
		case RELATIVE_BRANCHES_IDX: {

			updateRelatives();

			Entry e = entries.get(person);

			if (e == null) {
				return 0;
			}

			return e.relativeBranches;
		}

		case DISTANCE_IDX: {
			updateReferencesDetector();
			return referencesDetector.getDistance(person.getId());
		}

		case REDUNDANT_ASSOCIATIONS_CANDIDATE_IDX:
			// Reads App.relations directly, so this column does not depend on the selection.
			return App.relations.getRedundantCandidates(person);

		case RELATIVE_WIDTH_IDX:
			updateRelativesDetector2();
			return relativesDetector2.getWidthLabel(person.getId());

		case REFERENCE_LABEL_IDX:
			updateReferencesDetector();
			return referencesDetector.getLabel(person.getId(), false, false);

		case REFERENCE_PATH_IDX:
			updateReferencesDetector();
			return referencesDetector.getPath(person.getId());

		case RELATIVE_PATH_IDX:
			updateRelativesDetector2();
			return relativesDetector2.getPath(person.getId());

		case REFERENCE_LABEL2_IDX:
			updateReferencesDetector();
			return referencesDetector.getLabel(person.getId(), false, true);

		case RELATIVE_GENERATION_IDX:
			updateRelativesDetector2();
			return relativesDetector2.getGenerationIdx(person.getId());

		case REFERENCE_GENERATION_IDX:
			updateReferencesDetector();
			return referencesDetector.getGenerationIdx(person.getId());

		case RELATIVE_HORIZON_IDX:
			updateRelativesDetector2();
			return relativesDetector2.getHorizonIdx(person.getId());

		case REFERENCE_HORIZON_IDX:
			updateReferencesDetector();
			return referencesDetector.getHorizonIdx(person.getId());

		case REFERENCE_CATEGORY_IDX:
			updateReferencesDetector();
			return referencesDetector.getLabel(person.getId(), true, false);

		case REFERENCE_CATEGORY2_IDX:
			updateReferencesDetector();
			return referencesDetector.getLabel(person.getId(), true, true);

		case NAME_OF_BIRTH2_IDX:
			return person.getNameOfBirth2();

		case COUNT_IDX:
			// Without a distinct filter, every row stands for one person.
			if (distinctFilter == null) {
				return 1;
			}

			// With a distinct filter, the value is the number of rows grouped under this person's
			// id.
			return distinctFilter.getCount(person.getId());

		case IMAGE_IDX: {
			// Lookup order: this model's cache, then the image path, then ImageManager's cache,
			// and only then a lazy placeholder.
			final int personId = person.getId();

			synchronized (imageCache) {
				// A hit returns the stored icon, which may still be a LazyTableIcon whose load has
				// not finished.
				Icon existing = imageCache.get(personId);
				if (existing != null) {
					return existing;
				}
			}

			String path = ImageManager.getPersonIconPath(personId);
			// With no image path, emptyIcon is cached, so later reads return at the first step.
			if (path == null) {
				synchronized (imageCache) {
					imageCache.put(personId, ImageManager.emptyIcon);
				}
				return ImageManager.emptyIcon;
			}

			// An icon already loaded elsewhere is reused without a placeholder.
			Icon cached = ImageManager.getCachedIcon(path);
			if (cached != null) {
				synchronized (imageCache) {
					imageCache.put(personId, cached);
				}

				return cached;
			}

			// Caching the lazy icon makes repeated reads before the load finishes return the same
			// instance, which keeps its loading flag and does not start a second load.
			final LazyTableIcon lazyIcon = new LazyTableIcon(personId, path);
			synchronized (imageCache) {
				imageCache.put(personId, lazyIcon);
			}
			return lazyIcon;
		}

		default: {
			// Category columns come in the order contacts, addresses, jobs, events, relations,
			// each group as wide as its category list, and each cell shows the last list entry for
			// that category or empty text. Example: with 2 contact categories, BASIC_COL_COUNT + 2
			// is the first address column.
			int mincol = BASIC_COL_COUNT;
			int maxcol = mincol + App.contactCategories.getSize();

			if (col < maxcol) {
				Category cat = App.contactCategories.get(col - mincol);
				List<Contact> contacts = person.getContacts(cat.getId());

				if (contacts.size() > 0) {
					return contacts.get(contacts.size() - 1).toString();
				}

				return "";
			}

			mincol = maxcol;
			maxcol += App.addressCategories.getSize();

			if (col < maxcol) {
				Category cat = App.addressCategories.get(col - mincol);
				List<Address> addresses = person.getAddresses(cat.getId());

				if (addresses.size() > 0) {
					return addresses.get(addresses.size() - 1).toString();
				}

				return "";
			}

			mincol = maxcol;
			maxcol += App.jobCategories.getSize();

			if (col < maxcol) {
				Category cat = App.jobCategories.get(col - mincol);
				List<Job> jobs = person.getJobs(cat.getId());

				if (jobs.size() > 0) {
					return jobs.get(jobs.size() - 1).toString();
				}

				return "";
			}

			mincol = maxcol;
			maxcol += App.eventCategories.getSize();

			if (col < maxcol) {
				Category cat = App.eventCategories.get(col - mincol);
				List<Event> events = person.getEvents(cat.getId());

				if (events.size() > 0) {
					return events.get(events.size() - 1).toString();
				}

				return "";
			}

			mincol = maxcol;
			maxcol += App.relationCategories.getSize();

			if (col < maxcol) {
				Category cat = App.relationCategories.get(col - mincol);
				// Relations are found through App.relations, and the cell shows the other person
				// of the last matching relation.
				List<Relation> relations = App.relations.getByCategory(person, cat.getId());

				if (relations.size() > 0) {
					Relation r = relations.get(relations.size() - 1);
					return r.getOtherPerson(person).toString();
				}

				return "";
			}

			// Columns past all category groups show empty text.
			return "";
		}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setValueAtInternal(Object value, Person person, int col) {

		// Writes an edited cell back to the Person. Only the listed fields are editable; all
		// others, including the second notes column, throw InvalidParameterException carrying the
		// column number.
		int fieldIndex = PersonIndexes.fieldIndex(col);

		switch (fieldIndex) {
		case MOTHER_ID_IDX:
			// The value must parse as an int, otherwise parseInt throws NumberFormatException; a
			// changed parent link alters relationships, so the selection-dependent caches are
			// dropped.
			person.resetMotherId(Integer.parseInt(value.toString()));

			invalidateCaches();
			break;

		case FATHER_ID_IDX:
			person.resetFatherId(Integer.parseInt(value.toString()));

			invalidateCaches();
			break;

		case LAST_NAME_IDX:
			person.setLastName(value.toString());
			break;

		case FIRST_NAME_IDX:
			person.setFirstName(value.toString());
			break;

		case NAME_OF_BIRTH_IDX:
			person.setNameOfBirth(value.toString());
			break;

		case DATE_OF_BIRTH_IDX:
			person.setDateOfBirth(value.toString());
			break;

		case PLACE_OF_BIRTH_IDX:
			person.setPlaceOfBirth(value.toString());
			break;

		case DATE_OF_DEATH_IDX:
			person.setDateOfDeath(value.toString());
			break;

		case PLACE_OF_DEATH_IDX:
			person.setPlaceOfDeath(value.toString());
			break;

		case SEX_IDX:
			person.setSex(value.toString());
			break;

		// Stores the text as given, while getValueAt shows this column converted to plain text.
		case NOTES_IDX:
			person.setNotes(value.toString());
			break;

		default:
			throw new InvalidParameterException("" + col);
		}
	}

	/**
	 * Registers the new person, creates its media map and category, and drops the
	 * selection-dependent caches so the detectors are rebuilt with the new person present.
	 */
	@Override
	protected void addDatasetInternal(Person person) {

		App.persons.add(person);

		App.createPersonalMediaMapAndCategory(person);

		invalidateCaches();
	}

	/** {@inheritDoc} */
	@Override
	public Person createDefaultDataset() {
		return new Person();
	}

	@Override
	public void configNewDataset(Person person) {

		// New ids continue after the last id, for example 58 when getLastId returns 57.
		person.setId(App.persons.getLastId() + 1);
	}

	/**
	 * Removal order: unlink the children, drop the person from each listed App collection, detach
	 * it from its parents, remove the row, and finally move the selection away if it pointed at
	 * this person.
	 */
	@Override
	protected Person removeDatasetAtInternal(int row) {

		Person person = App.persons.getByRow(row);

		// Verweise der Kinder auf die zu löschende Person als Mutter bzw.
		// Vater entfernen
		for (Person child : person.getChildren()) {
			// Children stay in the table but lose the link, with 0 written as the parent id.
			if (child.getMotherId() == person.getId()) {
				child.setMotherId(0);
			}
			if (child.getFatherId() == person.getId()) {
				child.setFatherId(0);
			}
		}

		// Person selbst entfernen
		App.compareIgnores.remove(person);
		App.favorites.remove(person);
		App.mediaMaps.remove(person);
		App.contacts.remove(person);
		App.addresses.remove(person);
		App.jobs.remove(person);
		App.events.remove(person);
		App.relations.remove(person);

		person.removeMothersChild();
		person.removeFathersChild();

		App.persons.remove(row);

		// If the removed person was selected, the selection switches to Persons.DUMMY, which also
		// clears the caches and the image cache.
		if (getPerson() == person) {
			setPersonInternal(Persons.DUMMY);
		}

		// Caches are dropped in either case, so detector results are rebuilt without the removed
		// person.
		invalidateCaches();

		return person;
	}

	/** {@inheritDoc} */
	@Override
	public List<View> getDefaultViews() {
		// Returns the shared static list itself, so changes made through the result alter
		// DEFAULT_VIEWS for every caller.
		return getDefaultViewsInternal();
	}

	////////////////////////////////////////
	// package private methods

	static List<View> getDefaultViewsInternal() {
		return DEFAULT_VIEWS;
	}

	/**
	 * Erzeugt eine Spalte mit der voreingestellten Breite.
	 */
	private static Column createColumn(int col) {
		// Used by the static initializer with PersonIndexes constants; the width comes from
		// getColumnDefaultWidthInternal.
		return createColumn(col, getColumnDefaultWidthInternal(col));
	}

	/**
	 * Erzeugt eine Spalte mit Angabe der Breite.
	 */
	private static Column createColumn(int col, int width) {
		return new Column(col, width);
	}

	/**
	 * Erzeugt eine Sortierung.
	 *
	 * @param sortOrder Aufsteigend bzw. Absteigend
	 */
	private static ColumnSort createColumnSort(int col, int sortOrder) {
		return new ColumnSort(col, sortOrder);
	}

	/**
	 * The operator is passed as an Operator ordinal, as the Verwandte view does with
	 * Operator.NE.ordinal().
	 */
	private static Condition createCondition(int col, int operator, String operand) {
		return new Condition(col, operator, operand);
	}

	/** {@inheritDoc} */
	@Override
	public int getColumnDefaultWidth(int col) {

		// Converts the column to its field index before the width lookup; any field index without
		// a case gets 100.
		int fieldIndex = PersonIndexes.fieldIndex(col);

		return getColumnDefaultWidthInternal(fieldIndex);
	}

	/**
	 * Shared by getColumnDefaultWidth and the static view setup, so both use the same default
	 * widths.
	 */
	private static int getColumnDefaultWidthInternal(int fieldIndex) {

		switch (fieldIndex) {
		case ID_IDX:
			return 40;
		case MOTHER_ID_IDX:
		case FATHER_ID_IDX:
			return 40;
		case LAST_NAME_IDX:
			return 120;
		case FIRST_NAME_IDX:
			return 100;
		case DATE_OF_BIRTH_IDX:
		case DATE_OF_DEATH_IDX:
			return 80;
		case MIN_DATE_OF_BIRTH_IDX:
			return 80;
		case MAX_DATE_OF_BIRTH_IDX:
			return 80;
		case YEAR_OF_BIRTH_IDX:
			return 40;
		case MONTH_OF_BIRTH_IDX:
			return 40;
		case DAY_OF_BIRTH_IDX:
			return 40;
		case PLACE_OF_BIRTH_IDX:
		case PLACE_OF_DEATH_IDX:
			return 100;
		case MIN_DATE_OF_DEATH_IDX:
			return 80;
		case MAX_DATE_OF_DEATH_IDX:
			return 80;
		case YEAR_OF_DEATH_IDX:
			return 40;
		case MONTH_OF_DEATH_IDX:
			return 40;
		case DAY_OF_DEATH_IDX:
			return 40;
		case NAME_OF_BIRTH_IDX:
		case NAME_OF_BIRTH2_IDX:
			return 120;
		case AGE_IDX:
			return 40;
		case AGE_SINCE_BIRTH_IDX:
		case MIN_AGE_SINCE_BIRTH_IDX:
		case MAX_AGE_SINCE_BIRTH_IDX:
		case AGE_SINCE_DEATH_IDX:
		case MIN_AGE_SINCE_DEATH_IDX:
		case MAX_AGE_SINCE_DEATH_IDX:
			return 70;
		case SEX_IDX:
			return 20;
		case NOTES_IDX:
			return 100;
		case NOTES2_IDX:
			return 150;
		case COUNT_IDX:
			return 60;
		case IMAGE_IDX:
			return 60;

		case IS_ANCESTOR_IDX:
		case IS_DESCENDANT_IDX:
		case IS_RELATIVE_IDX:
		case IS_REFERENCED_IDX:
			return 30;

		case LEGAL_DEGREE_IDX:
		case RELATIVE_GENERATION_IDX:
		case RELATIVE_HORIZON_IDX:
			return 30;

		case REFERENCE_GENERATION_IDX:
		case REFERENCE_HORIZON_IDX:
			return 30;

		case RELATIVE_CATEGORY_IDX:
			return 180;

		case RELATIVE_LABEL_IDX:
			return 160;

		case RELATIVE_BRANCHES_IDX:
			return 30;

		case DISTANCE_IDX:
			return 40;

		case REDUNDANT_ASSOCIATIONS_CANDIDATE_IDX:
			return 20;

		case RELATIVE_WIDTH_IDX:
			return 50;

		case REFERENCE_LABEL_IDX:
			return 160;

		case REFERENCE_PATH_IDX:
			return 160;

		case RELATIVE_PATH_IDX:
			return 160;

		case REFERENCE_LABEL2_IDX:
			return 160;

		case REFERENCE_CATEGORY_IDX:
			return 180;

		case REFERENCE_CATEGORY2_IDX:
			return 160;

		default:
			return 100;
		}
	}
}
