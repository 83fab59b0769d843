/*
 * Translates between three numbering schemes for person rows: fixed field indexes used in records
 * and configs, table column positions, and per-category field IDs. The first 53 columns map to
 * fixed fields through BASIC_COL_TO_FIELD, and STATIC_FIELD_TO_COL is its inverse. After those
 * columns come one column per category of the five groups, in CATEGORIES_DATA order, and then one
 * final column for the redundant-associations field. fieldIndex and col convert in each direction
 * and read the category list sizes from App each time they run. CATEGORY_COUNT and the final
 * column's entry in STATIC_FIELD_TO_COL are fixed once, when the interface is initialized.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Categories;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Index implmementation for all {@link Data} records from the Persons view.
 *
 * The indexes are used as:
 * <ul>
 * <li>column index in the table (0..n)</li>
 * <li>stable field ID in configs, contextmenus etc. (critical!)</li>
 * <li>source index in {@link Data}</li>
 * </ul>
 */
public interface PersonIndexes extends DatasetIndexes {
	  // ----------- direct copy --------------

	  int MOTHER_ID_IDX = 1;
	  int FATHER_ID_IDX = 2;
	  int LAST_NAME_IDX = 3;
	  int FIRST_NAME_IDX = 4;
	  int NAME_OF_BIRTH_IDX = 5;
	  /**
	   * Field numbers don't follow column order: the values 50 to 53 in this group land in columns
	   * 6, 14, 15 and 16 through initBasicColToField.
	   */
	  int NAME_OF_BIRTH2_IDX = 50;
	  int DATE_OF_BIRTH_IDX = 6;
	  int PLACE_OF_BIRTH_IDX = 12;
	  int DATE_OF_DEATH_IDX = 13;
	  int PLACE_OF_DEATH_IDX = 19;
	  int AGE_IDX = 20;
	  int SEX_IDX = 27;
	  int NOTES_IDX = 28;
	  int NOTES2_IDX = 52;
	  int IMAGE_IDX = 53;
	  int COUNT_IDX = 51;
	  // ----------- derived --------------

	  int MIN_DATE_OF_BIRTH_IDX = 7;
	  int MAX_DATE_OF_BIRTH_IDX = 8;
	  int YEAR_OF_BIRTH_IDX = 9;
	  int MONTH_OF_BIRTH_IDX = 10;
	  int DAY_OF_BIRTH_IDX = 11;

	  int MIN_DATE_OF_DEATH_IDX = 14;
	  int MAX_DATE_OF_DEATH_IDX = 15;
	  int YEAR_OF_DEATH_IDX = 16;
	  int MONTH_OF_DEATH_IDX = 17;
	  int DAY_OF_DEATH_IDX = 18;

	  int AGE_SINCE_BIRTH_IDX = 21;
	  int MIN_AGE_SINCE_BIRTH_IDX = 22;
	  int MAX_AGE_SINCE_BIRTH_IDX = 23;
	  int AGE_SINCE_DEATH_IDX = 24;
	  int MIN_AGE_SINCE_DEATH_IDX = 25;
	  int MAX_AGE_SINCE_DEATH_IDX = 26;

	  int IS_ANCESTOR_IDX = 29;
	  int IS_DESCENDANT_IDX = 30;
	  int IS_RELATIVE_IDX = 31;
	  int IS_REFERENCED_IDX = 32;
	  int RELATIVE_CATEGORY_IDX = 34;
	  int RELATIVE_LABEL_IDX = 35;
	  int RELATIVE_WIDTH_IDX = 39;

	  /**
	   * Degree of legal relationship ("She is the third-degree descendant of you").
	   */
	  int LEGAL_DEGREE_IDX = 33;

	  int RELATIVE_GENERATION_IDX = 44;
	  int RELATIVE_HORIZON_IDX = 46;
	  int RELATIVE_PATH_IDX = 42;

	  int RELATIVE_BRANCHES_IDX = 36;

	  int REFERENCE_CATEGORY_IDX = 48;
	  int REFERENCE_CATEGORY2_IDX = 49;
	  int REFERENCE_LABEL_IDX = 40;
	  int REFERENCE_LABEL2_IDX = 43;
	  int DISTANCE_IDX = 37;
	  int REFERENCE_GENERATION_IDX = 45;
	  int REFERENCE_HORIZON_IDX = 47;
	  int REFERENCE_PATH_IDX = 41;

	  /**
	   * Field 38 has no basic column; initFieldToCol maps it to the column after all category
	   * columns, and fieldIndex maps that column back to it.
	   */
	  int REDUNDANT_ASSOCIATIONS_CANDIDATE_IDX = 38;

	  /**
	   * Maps each basic table column to its field index.
	   */
	  int[] BASIC_COL_TO_FIELD = initBasicColToField();
	  /**
	   * Interface fields are initialized in textual order, so BASIC_COL_COUNT and CATEGORY_COUNT
	   * must stay above STATIC_FIELD_TO_COL, whose initializer reads them; moved below it, they
	   * would still read as 0 there.
	   */
	  int BASIC_COL_COUNT = BASIC_COL_TO_FIELD.length;
	  /**
	   * Summed only once, at interface initialization, so categories added or removed later don't
	   * change it; the five App category fields must already be set at that moment.
	   */
	  int CATEGORY_COUNT = App.contactCategories.getSize()
	      + App.addressCategories.getSize() + App.jobCategories.getSize()
	      + App.eventCategories.getSize() + App.relationCategories.getSize();
	  /**
	   * The 53 basic columns, one column per category, plus the trailing redundant-associations
	   * column; for example, 10 categories give 64.
	   */
	  int COL_COUNT = BASIC_COL_COUNT + CATEGORY_COUNT + 1;

	  int[] STATIC_FIELD_TO_COL = initFieldToCol();


	  /**
	   * Slot 0 is never assigned and keeps the default 0, so column 0 maps to field 0; slots 1 to
	   * 52 are set explicitly, and the array length fixes BASIC_COL_COUNT at 53.
	   */
	  private static int[] initBasicColToField() {
	    final var colToField = new int[53];
	    colToField[1] = MOTHER_ID_IDX;
	    colToField[2] = FATHER_ID_IDX;
	    colToField[3] = LAST_NAME_IDX;
	    colToField[4] = FIRST_NAME_IDX;
	    colToField[5] = NAME_OF_BIRTH_IDX;
	    colToField[6] = NAME_OF_BIRTH2_IDX;
	    colToField[7] = DATE_OF_BIRTH_IDX;
	    colToField[8] = PLACE_OF_BIRTH_IDX;
	    colToField[9] = DATE_OF_DEATH_IDX;
	    colToField[10] = PLACE_OF_DEATH_IDX;
	    colToField[11] = AGE_IDX;
	    colToField[12] = SEX_IDX;
	    colToField[13] = NOTES_IDX;
	    colToField[14] = NOTES2_IDX;
	    colToField[15] = IMAGE_IDX;
	    colToField[16] = COUNT_IDX;
	    colToField[17] = MIN_DATE_OF_BIRTH_IDX;
	    colToField[18] = MAX_DATE_OF_BIRTH_IDX;
	    colToField[19] = YEAR_OF_BIRTH_IDX;
	    colToField[20] = MONTH_OF_BIRTH_IDX;
	    colToField[21] = DAY_OF_BIRTH_IDX;
	    colToField[22] = MIN_DATE_OF_DEATH_IDX;
	    colToField[23] = MAX_DATE_OF_DEATH_IDX;
	    colToField[24] = YEAR_OF_DEATH_IDX;
	    colToField[25] = MONTH_OF_DEATH_IDX;
	    colToField[26] = DAY_OF_DEATH_IDX;
	    colToField[27] = AGE_SINCE_BIRTH_IDX;
	    colToField[28] = MIN_AGE_SINCE_BIRTH_IDX;
	    colToField[29] = MAX_AGE_SINCE_BIRTH_IDX;
	    colToField[30] = AGE_SINCE_DEATH_IDX;
	    colToField[31] = MIN_AGE_SINCE_DEATH_IDX;
	    colToField[32] = MAX_AGE_SINCE_DEATH_IDX;
	    colToField[33] = IS_ANCESTOR_IDX;
	    colToField[34] = IS_DESCENDANT_IDX;
	    colToField[35] = IS_RELATIVE_IDX;
	    colToField[36] = IS_REFERENCED_IDX;
	    colToField[37] = RELATIVE_CATEGORY_IDX;
	    colToField[38] = RELATIVE_LABEL_IDX;
	    colToField[39] = RELATIVE_WIDTH_IDX;
	    colToField[40] = LEGAL_DEGREE_IDX;
	    colToField[41] = RELATIVE_GENERATION_IDX;
	    colToField[42] = RELATIVE_HORIZON_IDX;
	    colToField[43] = RELATIVE_PATH_IDX;
	    colToField[44] = RELATIVE_BRANCHES_IDX;
	    colToField[45] = REFERENCE_CATEGORY_IDX;
	    colToField[46] = REFERENCE_CATEGORY2_IDX;
	    colToField[47] = REFERENCE_LABEL_IDX;
	    colToField[48] = REFERENCE_LABEL2_IDX;
	    colToField[49] = DISTANCE_IDX;
	    colToField[50] = REFERENCE_GENERATION_IDX;
	    colToField[51] = REFERENCE_HORIZON_IDX;
	    colToField[52] = REFERENCE_PATH_IDX;
	    return colToField;
	  }


	  /**
	   * Builds the inverse of BASIC_COL_TO_FIELD. Its length is the largest basic field index, 53,
	   * plus 2, so 55 entries, and any slot no column claims stays -1.
	   */
	  private static int[] initFieldToCol() {
	    final int maxIdx = Arrays.stream(BASIC_COL_TO_FIELD).max().orElse(0);
	    final int[] arr = new int[maxIdx + 1 + 1];
	    Arrays.fill(arr, -1);
	    // Set before the loop so that the duplicate check would also catch a basic column that
	    // reused field 38; the value is the column after all category columns, e.g. 53 + 10 = 63.
	    arr[REDUNDANT_ASSOCIATIONS_CANDIDATE_IDX] = BASIC_COL_COUNT + CATEGORY_COUNT;
	    for (int col = 0; col < BASIC_COL_TO_FIELD.length; col++) {
	      final int idx = BASIC_COL_TO_FIELD[col];
	      // Two columns sharing one field would make the inverse ambiguous, so initialization
	      // fails; because this runs in a static initializer, the failure shows up on the first
	      // use of the interface.
	      if (arr[idx] != -1) {
	        throw new IllegalStateException("Found duplicate field index: " + idx);
	      }
	      arr[idx] = col;
	    }
	    return arr;
	  }


	  /**
	   * Describes one category group: the field index of each of its categories is baseOffset plus
	   * the category ID, so each group reserves a block of 100 IDs. The supplier reads the App
	   * field on every call instead of keeping the list it saw at construction.
	   */
	  public static record CategoriesData(int baseOffset, String labelKey, Supplier<Categories> categoriesSupplier) {
	    public Categories categories() {
	      return categoriesSupplier.get();
	    }

	    public String label() {
	      return I18n.t(labelKey);
	    }
	  }

	  /**
	   * This order fixes the order of the category column blocks after the basic columns;
	   * fieldIndex and col both walk this list and must agree on it.
	   */
	  List<CategoriesData> CATEGORIES_DATA = List.of(
	      new CategoriesData(1000, "category.group.contact", () -> App.contactCategories),
	      new CategoriesData(1100, "category.group.address", () -> App.addressCategories),
	      new CategoriesData(1200, "category.group.job", () -> App.jobCategories),
	      new CategoriesData(1300, "category.group.event", () -> App.eventCategories),
	      new CategoriesData(1400, "category.group.relation", () -> App.relationCategories));

	  /// Maps a column index to a field index.
	  /// Returns `REDUNDANT_ASSOCIATIONS_CANDIDATE_IDX` for the column following the category columns.
	  /// Returns `-1` otherwise if this column cannot be mapped at all.
	  ///
	  /// @param col               the column index, counted in [PersonTableModel]
	  /// @return the field index, counted in [Data.Person], or `-1` if cannot be mapped
	  static int fieldIndex(final int col) {
	    if (col < 0) return -1;
	    if (col < BASIC_COL_COUNT) {
	      return BASIC_COL_TO_FIELD[col];
	    }
	    // Walks the groups and advances currentMin by each group's size. Example with 53 basic
	    // columns, 3 contact and 2 address categories: column 57 passes the contact block (53 to
	    // 55), falls into the address block at list index 1, and returns 1100 plus that category's
	    // ID.
	    int currentMin = BASIC_COL_COUNT;
	    for (final CategoriesData catdata : CATEGORIES_DATA) {
	      final int size = catdata.categories().getSize();
	      if (col < currentMin + size) {
	        final Category cat = catdata.categories().get(col - currentMin);
	        return catdata.baseOffset() + cat.getId();
	      }
	      currentMin += size;
	    }
	    // The first column after the last category block is the redundant-associations column; any
	    // column beyond it returns -1.
	    if (col == currentMin) {
	      return REDUNDANT_ASSOCIATIONS_CANDIDATE_IDX;
	    }
	    return -1;
	  }

	  /// Returns the column index for some field index., or `-1` if that field is excluded.
	  /// @param fieldIdx a field index, counted in Data.Person
	  /// @return the column index, counted in [PersonTableModel]
	  static int col(final int fieldIdx) {
	    if (fieldIdx < 0) return -1;
	    // Fixed fields and field 38 are answered from the precomputed table; category field
	    // indexes start at 1000, so they always lie beyond its 55 entries.
	    if (fieldIdx < STATIC_FIELD_TO_COL.length) {
	      return STATIC_FIELD_TO_COL[fieldIdx];
	    }
	    int currentMin = BASIC_COL_COUNT;
	    for (final CategoriesData catadata : CATEGORIES_DATA) {
	      final int offset = catadata.baseOffset();
	      // Example: field 1102 lies in the address range 1100 to 1199 and gives category ID 2; if
	      // that category's position is 3 and there are 3 contact categories, the result is 53 + 3
	      // + 2 = 58.
	      if (fieldIdx >= offset && fieldIdx < offset + 100) {
	        final int catId = fieldIdx - offset;
	        final int indexInList = catadata.categories().getById(catId).getPosition() - 1;
	        // A position of 0 yields indexInList -1, which is reported as no column.
	        return indexInList != -1 ? currentMin + indexInList : -1;
	      }
	      currentMin += catadata.categories().getSize();
	    }
	    // Indexes between the end of the static table and 1000, or from 1500 up, match no group.
	    return -1;
	  }

}
