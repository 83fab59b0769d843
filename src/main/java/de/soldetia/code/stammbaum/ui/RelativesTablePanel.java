package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.comp.VisibilityMode;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.I18n;

import javax.swing.JPopupMenu;

public class RelativesTablePanel extends PersonsTablePanel {

    private static final long serialVersionUID = 1L;

    public RelativesTablePanel(PersonView personView) {
        // Both VisibilityMode arguments are HIDE.
        super(personView, ScaleMode.SCALE, new RelativesTableModel(personView.getRelativesDetector()), "Verwandte", true, VisibilityMode.HIDE, VisibilityMode.HIDE);
        setTableHeaderPopupMenu();
        installTabCardChrome(() -> I18n.t("personPanel.tab.relatives"), () -> personView != null ? personView.getPerson() : null);
        // Two empty hints: one when an active, non-empty filter hides all rows, and one when a
        // saved person (ID > 0) has no relatives. Otherwise null, meaning no hint.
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
        // The order of these calls sets the order of the menu entries. Column 50 deliberately sits
        // between 5 and 6. The relatives columns 33 to 35 follow after the separator.
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(0)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(1)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(2)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(3)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(4)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(5)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(50)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(6)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(12)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(13)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(19)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(20)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(27)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(28)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(52)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(53)));
        popupMenu.addSeparator();
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(29)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(30)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(34)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(35)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(39)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(33)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(44)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(46)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(42)));
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(36)));
    }

    @Override
    public void setPerson(Person person) {
        // The tab header shows the person from PersonView, so it is refreshed only after the model
        // has been loaded.
        tableModel.setPerson(person);
        refreshTabCardHeader();
    }
}
