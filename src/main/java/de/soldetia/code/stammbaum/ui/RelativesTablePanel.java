/*
 * Table tab listing a person's relatives through a RelativesTableModel built on the view's
 * RelativesDetector. The constructor installs the header popup for the column choice, a tab card
 * header whose title and person come from suppliers, and a supplier for the hint shown in an empty
 * table. setPerson reloads the model for the given person and then redraws the tab card header.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.comp.VisibilityMode;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.I18n;

import javax.swing.JPopupMenu;

public class RelativesTablePanel extends PersonsTablePanel {

    private static final long serialVersionUID = 1L;

    public RelativesTablePanel(PersonView personView) {
        super(personView, ScaleMode.SCALE, new RelativesTableModel(personView.getRelativesDetector()), "Verwandte", true, VisibilityMode.HIDE, VisibilityMode.HIDE);
        setTableHeaderPopupMenu();
        installTabCardChrome(() -> I18n.t("personPanel.tab.relatives"), () -> personView != null ? personView.getPerson() : null);
        // The hint is chosen in order. A visible filter with non-blank text while the model still
        // has rows gives the filtered message. An empty model for a person with a positive id
        // gives the relatives hint. Otherwise null means no hint; for example, a new person with
        // id 0 gets no hint.
        table.setEmptyHintSupplier(() -> {
            if (getFilterPanel() != null && getFilterPanel().isVisible() && tableModel.getRowCount() > 0) {
                String q = getFilterPanel().getDefaultFilter();
                if (q != null && !q.isBlank())
                    return I18n.t("table.emptyFiltered");
            }
            Person p = personView != null ? personView.getPerson() : null;
            if (tableModel.getRowCount() == 0 && p != null && p.getId() > 0)
                return I18n.t("relatives.emptyHint");
            return null;
        });
    }

    @Override
    protected void addTableHeaderPopupMenuItems(JPopupMenu popupMenu) {
        // Adding items in this order sets the menu order: plain person fields first, then after
        // the separator the relationship columns computed from the relatives grid.
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(ID_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(MOTHER_ID_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(FATHER_ID_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(LAST_NAME_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(FIRST_NAME_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(NAME_OF_BIRTH_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(NAME_OF_BIRTH2_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(DATE_OF_BIRTH_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(PLACE_OF_BIRTH_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(DATE_OF_DEATH_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(PLACE_OF_DEATH_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(AGE_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(SEX_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(NOTES_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(NOTES2_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(IMAGE_IDX)));
        popupMenu.addSeparator();
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(IS_ANCESTOR_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(IS_DESCENDANT_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_CATEGORY_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_LABEL_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_WIDTH_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(LEGAL_DEGREE_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_GENERATION_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_HORIZON_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_PATH_IDX)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_BRANCHES_IDX)));
    }

    @Override
    public void setPerson(Person person) {
        // The model is reloaded before the header is refreshed; the header reads its title and
        // person through the suppliers set in the constructor.
        tableModel.setPerson(person);
        refreshTabCardHeader();
    }
}
