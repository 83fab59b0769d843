/*
 * Flattens the relatives grid of one person into table rows. setPerson asks the detector for a
 * grid indexed [column][row] and turns each listed person into an Entry with the person id, the
 * column and the row offset from the middle row, then fires a full data change. Cells look up the
 * person in App.persons by id each time, and the relationship columns are computed from the stored
 * offsets.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.control.RelativesDetector;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.util.RichNotesCodec;

import java.util.ArrayList;
import java.util.List;

public class RelativesTableModel extends PersonsTableModel {

    static class Entry {

        /**
         * Only the id is stored, so cells always show the current person data from App.persons.
         */
        private int personId;
        private int siblingIdx;
        private int childIdx;

        public Entry(int personId, int siblingIdx, int childIdx) {
            this.personId = personId;
            this.siblingIdx = siblingIdx;
            this.childIdx = childIdx;
        }
    }

    private static final long serialVersionUID = 1L;
    private List<Entry> entries;

    public RelativesTableModel(RelativesDetector relativesDetector) {
        super(relativesDetector);
    }

    @Override
    public void setPerson(Person person) {
        super.setPersonInternal(person);
        List<Person>[][] grid = relativesDetector.getRelativesGrid(person);
        // The self row is the middle of column 0's row count; with 9 rows it is 4, so grid row 2
        // becomes offset -2.
        int selfIndex = grid[0].length / 2;
        entries = new ArrayList<>();
        // Row-major order lists the table by row offset first and then by column.
        for (int row = 0; row < grid[0].length; row++) {
            for (int col = 0; col < grid.length; col++) {
                List<Person> persons = grid[col][row];
                if (persons != null) {
                    for (Person p : persons) {
                        entries.add(new Entry(p.getId(), col, row - selfIndex));
                    }
                }
            }
        }
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        // Returns 0 before the first setPerson.
        return (entries != null ? entries.size() : 0);
    }

    @Override
    public Person getDatasetAt(int row) {
        Entry e = entries.get(row);
        return App.persons.getById(e.personId);
    }

    @Override
    public Object getValueAt(int row, int col) {
        Entry e = entries.get(row);
        Person person = App.persons.getById(e.personId);
        int fieldIndex = PersonIndexes.fieldIndex(col);
        switch (fieldIndex) {
            case NOTES_IDX:
            case NOTES2_IDX:
                // Notes are shown as plain text decoded by RichNotesCodec; an unknown id gives an
                // empty cell.
                return (person != null ? RichNotesCodec.toPlainText(person.getNotes()) : "");
            case LEGAL_DEGREE_IDX:
                return RelativesDetector.getLegalDegree(e.siblingIdx, e.childIdx);
            case RELATIVE_CATEGORY_IDX:
                return RelativesDetector.getLabel(e.siblingIdx, e.childIdx, "P");
            case RELATIVE_LABEL_IDX:
                // The category column always uses "P", while the label column passes the person's
                // sex, so it can give a sex-specific relation label.
                return RelativesDetector.getLabel(e.siblingIdx, e.childIdx, person != null ? person.getSex() : "");
            default:
                return person != null ? getValueAt(person, col) : "";
        }
    }
}
