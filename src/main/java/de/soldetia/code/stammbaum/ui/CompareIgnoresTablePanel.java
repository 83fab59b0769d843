/*
 * Table panel for compare-ignore entries, with a popup menu that offers no New or Duplicate, a
 * delete button and a trailing compare button. Selecting an entry switches the main frame to its
 * person view and selects both persons there. Deleting checks the write license, removes each
 * entry from the model and the database, and then synchronizes the main frame. Button enablement
 * is recomputed on every settled selection change and on every model change.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.model.CompareIgnore;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.comp.PanelAction;
import de.soldetia.code.stammbaum.ui.comp.PanelButtonSet;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.PopupAdapter;
import de.soldetia.code.stammbaum.ui.pm.TableManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.I18n;

import java.sql.SQLException;
import java.util.List;

import javax.swing.JOptionPane;

public class CompareIgnoresTablePanel extends TablePanel<CompareIgnore> {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("serial")
	public CompareIgnoresTablePanel() {
		super(ScaleMode.SCALE, new CompareIgnoresTableModel(), true);
		PopupAdapter popup = new PopupAdapter() {
			
			public boolean hasNew() {
				return false;
			}
			
			public boolean hasDuplicate() {
				return false;
			}
			
			@Override
			public void select(int index) {
				// Row indices outside the model are ignored.
				if (index < 0 || index >= getTableModel().getRowCount()) {
					return;
				}
				StammbaumFrame frame = StammbaumFrame.getInstance();
				// Persons are selected only if the frame exists and changeView returns true.
				if (frame != null && frame.changeView(false)) {
					CompareIgnore ci = getTableModel().getDatasetAt(index);
					Person p1 = App.persons.getById(ci.getPerson1Id());
					Person p2 = App.persons.getById(ci.getPerson2Id());
					// If either person can no longer be found by id, nothing is selected.
					if (p1 != null && p2 != null) {
						frame.getPersonViews().selectPersons(App.persons.getRow(p1), App.persons.getRow(p2));
					}
				}
			}
			
			@Override
			public void delete(int[] datasetIds) {
				if (datasetIds == null || datasetIds.length == 0) {
					return;
				}
				// Without a write license nothing is removed from the model or the database.
				if (!LicenseHandler.requireWriteLicense(CompareIgnoresTablePanel.this, 0)) {
					return;
				}
				try {
					// For each id, the row is removed from the model if present, and then the
					// database entry is deleted even when no row was found. A SQLException ends
					// the loop, so ids already handled stay deleted. An error dialog is shown, and
					// the frame is still synchronized afterwards.
					for (int id: datasetIds) {
						int row = tableModel.getRowById(id);
						if (row >= 0) {
							tableModel.removeDatasetAt(row);
						}
						DbManager.deleteCompareIgnore(id);
					}
				} catch (SQLException ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(CompareIgnoresTablePanel.this, I18n.t("pm.deleteDataError"),
							I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				}
				StammbaumFrame frame = StammbaumFrame.getInstance();
				if (frame != null) {
					frame.synchronize();
				}
			}
		};
		installPopupMenu(popup);

		setButtonPanel(List.of(new PanelButtonSet.ActionSpec(PanelAction.DELETE, "common.remove")));
		// The delete button passes the ids of the selected rows to the same delete routine the
		// popup uses.
		addActionHandler(PanelAction.DELETE, e -> popup.delete(TableManager.getSelectedIds(this)));
		ScaleButton cmdShowCompare = addTrailingActionButton(I18n.t("table.compare"), e -> {
			// The button is only enabled with exactly one selected row. The row lookup is still
			// guarded for an empty selection.
			int row = getSelectedModelRow();
			if (row >= 0) {
				popup.select(row);
			}
		});

		// Delete is enabled when at least one row is selected, and compare only when exactly one
		// is. For example, 3 selected rows enable delete but disable compare.
		Runnable syncButtons = () -> {
			int selCount = table.getSelectedRowCount();
			setActionEnabled(PanelAction.DELETE, selCount > 0);
			cmdShowCompare.setEnabled(selCount == 1);
		};
		table.getSelectionModel().addListSelectionListener(e -> {
			// Intermediate events fired while the user is still dragging a selection are skipped.
			if (!e.getValueIsAdjusting()) {
				syncButtons.run();
			}
		});
		tableModel.addTableModelListener(e -> syncButtons.run());
		// Running this once at the start sets the buttons to match the initial empty selection.
		syncButtons.run();
	}

}
