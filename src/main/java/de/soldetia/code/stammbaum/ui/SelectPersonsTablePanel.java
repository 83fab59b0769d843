/*
 * Provides the table panel for the person selection dialog, backed by a PersonsTableModel that
 * uses the view's relatives detector and is set to the view's person. It uses the selection button
 * set and a SelectManager, which the popup menu also routes through. The popup has no new,
 * duplicate or delete entries and offers take-over, which the SelectManager decides and carries
 * out.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.comp.PanelButtonSet;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.PopupAdapter;
import de.soldetia.code.stammbaum.ui.pm.SelectManager;
import de.soldetia.code.stammbaum.ui.pm.TableManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;

public class SelectPersonsTablePanel extends TablePanel<Person> {

	private static final long serialVersionUID = 1L;
	/**
	 * The SelectManager is created in the constructor and is reached both by the popup menu and,
	 * via getSelectManager, by the dialog.
	 */
	SelectManager sm;

	public SelectPersonsTablePanel(PersonView personView) {
		super(ScaleMode.SCALE, new PersonsTableModel(personView.getRelativesDetector()), true);
		tableModel.setPerson(personView.getPerson());
		setButtonPanel(PanelButtonSet.SELECTION);
		sm = new SelectManager(this);
		installPopupMenu(new PopupAdapter() {

			@Override
			public boolean hasSelect() {
				return false;
			}

			@Override
			public void select(int row) {
				// The clicked row is ignored; the ids of all selected rows are confirmed, as with
				// the OK button.
				int[] datasetIds = TableManager.getSelectedIds(SelectPersonsTablePanel.this);
				sm.doOk(datasetIds);
			}

			@Override
			public boolean hasNew() {
				return false;
			}

			@Override
			public boolean hasDuplicate() {
				return false;
			}

			@Override
			public boolean hasDelete() {
				return false;
			}

			@Override
			public boolean hasTakeOver() {
				return true;
			}

			// Whether take-over is enabled is decided by the SelectManager each time it is asked.
			@Override
			public boolean canTakeOver() {
				return sm.canTakeOver();
			}

			@Override
			public void takeOver(int[] datasetIds) {
				sm.doTakeOver(datasetIds);
			}
		});

		setTableHeaderPopupMenu();
	}

	public SelectManager getSelectManager() {
		return sm;
	}

}
