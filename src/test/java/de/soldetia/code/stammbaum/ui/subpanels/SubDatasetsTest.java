/*
 * Exercises the sub-dataset lists in a person's overview (contacts, addresses, jobs, events and
 * relations) through the same edit managers the dialogs use, then checks the stored rows. One
 * database and one frame are built in start() and shared by all tests. The three tests work on
 * persons 5, 4 and 3, and the final queries of each test filter on its own person. Windows that a
 * call opens are answered by handlers registered with whenShown or clickWhenShown before that
 * call.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.button;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.clickWhenShown;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.rows;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.sql;
import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.ui.OverviewPanel;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.PersonsTestSupport;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.DatasetDialog;
import de.soldetia.code.stammbaum.ui.comp.PersonEditPanel;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.pm.DialogEditManager;
import de.soldetia.code.stammbaum.ui.pm.Field;
import de.soldetia.code.stammbaum.ui.pm.SubDatasetDialogEditManager;
import de.soldetia.code.stammbaum.util.I18n;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Contacts, addresses with autocomplete, jobs, events and relations, and the relation popup. */
class SubDatasetsTest {

	/**
	 * Static, so one database file serves every test method of the class.
	 */
	@TempDir
	static Path dir;

	static File db;
	static StammbaumFrame frame;

	@BeforeAll
	static void start() throws Exception {
		db = PersonsTestSupport.family(dir);
		frame = TestApp.start(db);
	}

	private static PersonView view() {
		return frame.getActivePersonView();
	}

	/**
	 * Adds a dataset for Paul in the edit dialog's manager (as the "add" link does), changes its
	 * text, duplicates it from the table popup (saved in the dialog) and deletes the original from
	 * the popup: the copy with the changed text stays.
	 */
	private static <T extends Dataset<T>> void addEditDuplicateDelete(TablePanel<T> panel, DatasetType type,
			Function<DialogEditManager<T>, PersonEditPanel<T>> editPanel, Map<Integer, Object> values, int textCol) {
		// Row index -1 makes the manager create a new dataset for the person currently shown.
		SubDatasetDialogEditManager<T> em = new SubDatasetDialogEditManager<>(frame, view(), type, panel, view().getPerson(), null, -1);
		// Building the edit panel against the manager fills the manager's field list, which the
		// loop below walks, matching values by table column index.
		editPanel.apply(em);
		em.updateDataset();
		for (Field f : em.getFields())
			if (values.containsKey(f.col()))
				f.c().setComponentValue(values.get(f.col()));
		// Row count before the first save; the final check expects exactly one more row than this,
		// which is the copy.
		int before = panel.getTableModel().getRowCount();
		em.doSave();
		int id = em.getDataset().getId();

		// Opened again on the saved row, so this time the dataset is edited as an existing one.
		em = new SubDatasetDialogEditManager<>(frame, view(), type, panel, view().getPerson(), null, panel.getTableModel().getRowById(id));
		editPanel.apply(em);
		em.updateDataset();
		for (Field f : em.getFields())
			if (f.col() == textCol)
				f.c().setComponentValue("geändert");
		em.doSave();

		// Duplicating opens a dataset dialog holding the copy; this handler saves the copy and
		// closes the window.
		whenShown(w -> w instanceof DatasetDialog, w -> {
			button(w, I18n.t("common.save")).doClick();
			button(w, I18n.t("common.close")).doClick();
		});
		panel.getPopupListener().duplicate(id);
		// Yes answers the confirmation that the delete call below asks.
		clickWhenShown(UIManager.getString("OptionPane.yesButtonText"));
		panel.getPopupListener().delete(new int[] { id });
		assertEquals(before + 1, panel.getTableModel().getRowCount(), type.name());
		// -1 means the original id is no longer in the table.
		assertEquals(-1, panel.getTableModel().getRowById(id), type.name());
	}

	@Test
	void addsEditsDuplicatesAndDeletesSubDatasets() throws Exception {
		TestApp.onEdt(() -> {
			view().setPerson(App.persons.getById(5));
			OverviewPanel o = view().getPersonPanel().getOverviewPanel();
			// Each call fills one column and changes another text column. For addresses, for
			// example, the city is set to Bonn and the street becomes geändert, which gives the
			// stored row geändert|Bonn.
			addEditDuplicateDelete(o.getContacts(), DatasetType.Contact, ContactsEditPanel::new,
					Map.of(ContactsTableModel.CONTACT_ID_IDX, "0221-1"), ContactsTableModel.CONTACT_ID_IDX);
			addEditDuplicateDelete(o.getAddresses(), DatasetType.Address, AddressesEditPanel::new,
					Map.of(AddressesTableModel.CITY_IDX, "Bonn"), AddressesTableModel.STREET_IDX);
			addEditDuplicateDelete(o.getJobs(), DatasetType.Job, JobsEditPanel::new,
					Map.of(JobsTableModel.LABEL_IDX, "Bäcker", JobsTableModel.LOCATION_IDX, "Köln"), JobsTableModel.ORGANISATION_IDX);
			addEditDuplicateDelete(o.getEvents(), DatasetType.Event, EventsEditPanel::new,
					Map.of(EventsTableModel.LABEL_IDX, "Taufe"), EventsTableModel.LOCATION_IDX);
			// Adds a relation to person 6. The query below also lists a relation from 5 to 8 with
			// Bonn as its place, which already exists in the family data.
			addEditDuplicateDelete(o.getRelations(), DatasetType.Relation, RelationsEditPanel::new,
					Map.of(RelationsTableModel.OTHER_PERSON_ID_IDX, "6"), RelationsTableModel.PLACE_OF_BEGIN_IDX);
		});
		// For contacts, the contact column is both the filled column and the changed one, so only
		// geändert remains.
		assertEquals(List.of("geändert", "geändert|Bonn"), rows(db, "SELECT contact_id FROM contact WHERE person_id = 5"
				+ " UNION ALL SELECT street || '|' || city FROM address WHERE person_id = 5"));
		assertEquals(List.of("Bäcker|geändert", "Taufe|geändert"), rows(db, "SELECT label, organization FROM job WHERE person_id = 5"
				+ " UNION ALL SELECT label, location FROM event WHERE person_id = 5"));
		assertEquals(List.of("5|8|Bonn", "5|6|geändert"), rows(db, "SELECT person1_id, person2_id, start_place FROM relation"
				+ " WHERE 5 IN (person1_id, person2_id) ORDER BY id"));
	}

	@Test
	void newDatasetRefusedByTheDatabaseIsStoredOnTheNextSave() throws Exception {
		// Every address insert fails until the trigger is dropped inside the event-thread block.
		sql(db, "CREATE TRIGGER refuse BEFORE INSERT ON address BEGIN SELECT RAISE(ABORT, 'refused'); END");
		TestApp.onEdt(() -> {
			view().setPerson(App.persons.getById(4));
			TablePanel<Address> panel = view().getPersonPanel().getOverviewPanel().getAddresses();
			SubDatasetDialogEditManager<Address> em = new SubDatasetDialogEditManager<>(frame, view(), DatasetType.Address, panel, view().getPerson(), null, -1);
			new AddressesEditPanel(em);
			em.updateDataset();
			for (Field f : em.getFields())
				if (f.col() == AddressesTableModel.CITY_IDX)
					f.c().setComponentValue("Trier");
			// OK acknowledges the error shown when the first save is refused.
			clickWhenShown(UIManager.getString("OptionPane.okButtonText"));
			em.doSave();
			sql(db, "DROP TRIGGER refuse");
			em.doSave();
		});
		// A single row shows that the second save inserted the address exactly once.
		assertEquals(List.of("Trier"), rows(db, "SELECT city FROM address WHERE person_id = 4"));
	}

	@Test
	void relationPopupShowsPartnerAndCreatesSharedMediaCategory() throws Exception {
		TestApp.onEdt(() -> {
			view().setPerson(App.persons.getById(3));
			RelationsTablePanel relations = view().getPersonPanel().getOverviewPanel().getRelations();
			// Row 0 of person 3's relations leads to his partner, person 4.
			relations.getPopupListener().selectPerson(0);
			assertSame(App.persons.getById(4), view().getPerson());

			// OK is queued for the dialog that createMediaCategory shows.
			clickWhenShown(I18n.t("common.ok"));
			// Looked up again from the view, which now shows person 4; row 0 here is the same
			// relation seen from the partner's side.
			relations = view().getPersonPanel().getOverviewPanel().getRelations();
			relations.getPopupListener().createMediaCategory(0);
		});
		// The new category names both partners and is mapped to each of them.
		assertEquals(List.of("Ehe Hans & Eva|3", "Ehe Hans & Eva|4"), rows(db, "SELECT c.label, m.person_id FROM media_category c"
				+ " JOIN media_map m ON m.category_id = c.id ORDER BY m.person_id"));
	}
}
