/*
 * Builds and refreshes a person's overview tab, which holds input fields for names, sex, dates and
 * parent ids, five sub tables for contacts, addresses, jobs, events and relations, and tables of
 * relatives filtered from the persons list. The constructor places the fields on the scaled layout
 * and registers them with the person view's edit manager, which moves values between the fields
 * and the dataset. valid() checks the field texts in a fixed order and marks the first bad one.
 * derive() then computes the age, the parent links, the sub table contents and the relatives
 * tables. All placement below the fields uses the shared yPosCursor: derive() saves it, lets
 * configBox advance it past each visible table or "add" link, and restores it, so repeated calls
 * lay out from the same start.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.control.RelativesDetector;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.ui.comp.PersonEditPanel;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.PopupListener;
import de.soldetia.code.stammbaum.ui.pm.Field;
import de.soldetia.code.stammbaum.ui.pm.PersonDialogEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;
import de.soldetia.code.stammbaum.ui.scale.ScaleHyperlink;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.ui.subpanels.AddressesTablePanel;
import de.soldetia.code.stammbaum.ui.subpanels.ContactsTablePanel;
import de.soldetia.code.stammbaum.ui.subpanels.EventsTablePanel;
import de.soldetia.code.stammbaum.ui.subpanels.JobsTablePanel;
import de.soldetia.code.stammbaum.ui.subpanels.RelationsTableModel;
import de.soldetia.code.stammbaum.ui.subpanels.RelationsTablePanel;
import de.soldetia.code.stammbaum.util.DateUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * Das Panel mit den allgemeinen Daten und den Verwandten einer Person.
 *
 */
public class OverviewPanel extends PersonEditPanel<Person> {

	private static final long serialVersionUID = 1L;

	private ScaleTextField txtId;
	private ScaleTextField txtLastName;
	private ScaleTextField txtFirstName;
	private ScaleTextField txtSex;
	private ScaleTextField txtNameOfBirth;
	
	private ScaleTextField txtDateOfBirth;
	private ScaleTextField txtPlaceOfBirth;
	private ScaleTextField txtDateOfDeath;
	
	private ScaleTextField txtPlaceOfDeath;
	private ScaleTextField txtAge;
	
	/**
	 * The parent id fields hold the id as text; parentValid treats "0" as no parent and rejects
	 * empty or non-numeric text.
	 */
	private ScaleTextField txtMotherId;
	private ScaleHyperlink cmdMother;
	private ScaleTextField txtFatherId;
	private ScaleHyperlink cmdFather;

	/**
	 * Each cmdZero link takes its table's place when configBox finds that table without rows.
	 */
	private ContactsTablePanel tblContacts;
	private ScaleHyperlink cmdZeroContacts;
	
	private AddressesTablePanel tblAddresses;
	private ScaleHyperlink cmdZeroAddresses;
	
	private JobsTablePanel tblJobs;
	private ScaleHyperlink cmdZeroJobs;
	
	private EventsTablePanel tblEvents;
	private ScaleHyperlink cmdZeroEvents;
	
	private RelationsTablePanel tblRelations;
	private ScaleHyperlink cmdZeroRelations;
	
	/**
	 * This panel is never added to main; deriveRelativeTables only uses it to filter and read back
	 * the current person's parents.
	 */
	private PersonsTablePanel tblParents;

	private PersonsTablePanel tblChildren;
	private ScaleHyperlink cmdZeroChildren;
	
	private PersonsTablePanel tblSiblings;
	private ScaleHyperlink cmdZeroSiblings;
	
	private PersonsTablePanel tblGrandChildren;
	
	private PersonsTablePanel tblGrandParents;
	private PersonsTablePanel tblUncles;
	private PersonsTablePanel tblCousins;
	
	private PersonsTablePanel tblNephews;

	private ScaleHyperlink cmdImage;
	
	private PersonView personView;
	
	private PersonDialogEditManager em;

	/** Top of the relatives tables, below the sub tables; set by derive(). */
	private int relativesYPos;

	/** Path of the image shown in cmdImage; a late load for another path is dropped. */
	private String iconPath;

	/**
	 * Reaktion auf Click auf den Link mit dem Bild.
	 * 
	 */
	class SelectImage implements ActionListener {
		/**
		 * Switches the person tab pane to its media panel, where the images of the person are
		 * shown.
		 */
		public void actionPerformed(ActionEvent arg0) {
			personView.getPersonPanel().setSelectedComponent(personView.getPersonPanel().getMediaPanel());
		}
	}
	
	/**
	 * Listener für Popup-Handler bei Tabelle 'Kinder'
	 */
	class ChildrenSelectionHandler extends PersonsTablePanel.PopupHandler {
		public ChildrenSelectionHandler(PersonsTablePanel tablePanel) {
			// Qualified superclass constructor call: PopupHandler is an inner class of
			// PersonsTablePanel and needs the children table panel as its enclosing instance.
			tablePanel.super();
		}
		/**
		 * Offers a "new" entry without a dialog; doNew turns this same form into a new dataset
		 * instead.
		 */
		@Override
		public boolean hasNew() { return true; }
		@Override
		public boolean hasNewDialog() { return false; }
		// A child needs a stored, unchanged person as parent.
		@Override
		public boolean canNew() { return !em.isEmpty() && em.canNew(); }
		/**
		 * Called from the children table's popup menu, so it takes the same path as the
		 * cmdZeroChildren link.
		 */
		public void doNew() {
			createNewChild();
		}
	}
	
	/**
	 * Listener für Popup-Handler bei Tabelle 'Geschwister'
	 */
	class SiblingsSelectionHandler extends PersonsTablePanel.PopupHandler {
		/**
		 * Same construction as ChildrenSelectionHandler, bound to the siblings table panel.
		 */
		public SiblingsSelectionHandler(PersonsTablePanel tablePanel) {
			tablePanel.super();
		}
		@Override
		public boolean hasNew() { return true; }
		@Override
		public boolean hasNewDialog() { return false; }
		@Override
		public boolean canNew() { return !em.isEmpty() && em.canNew(); }
		/**
		 * Starts a new person that gets the current person's parent ids.
		 */
		public void doNew() {
			createNewSibling();
		}
	}
	
	/**
	 * Erzeugt das Panel mit Eingabefeldern und Tabellen.
	 * 
	 * @param personView die Personenansicht, zu der das Panel gehört
	 */
	public OverviewPanel(PersonView personView) {
		// The edit manager given to the base class is the same object kept in em below, so the
		// fields added here and registered with em belong to one dataset.
		super(ScaleMode.SCALE, true, personView.getEditManager());

		this.personView = personView;
		em = personView.getEditManager();
		
		// Fields are stacked from yPosCursor downwards; the numbers are field widths in layout
		// units.
		txtId = addReadonlyField(I18n.t("overview.id"), 40);
		txtId.setHorizontalAlignment(ScaleTextField.RIGHT);
		
		txtLastName = addField(I18n.t("overview.lastName"), 150);
		txtFirstName = addField(I18n.t("overview.firstName"), 150);
		txtNameOfBirth = addField(I18n.t("overview.nameOfBirth"), 150);
		txtSex = addField(I18n.t("overview.sex"), 20);

		// Leaves a 10-unit gap between the name block and the date block.
		yPosCursor += 10;
		
		// The place field is created first because addField puts it on the date's row after an
		// "in:" label of width 30, with width 100.
		txtPlaceOfBirth = new ScaleTextField();
		txtDateOfBirth = addField(I18n.t("overview.bornOn"), 70, "in:", 30, txtPlaceOfBirth, 100);
		HelpLinkHandler.register(txtDateOfBirth, "#datumsfelder");
		
		txtPlaceOfDeath = new ScaleTextField();
		txtDateOfDeath = addField(I18n.t("overview.diedOn"), 70, "in:", 30, txtPlaceOfDeath, 100);
		HelpLinkHandler.register(txtDateOfDeath, "#datumsfelder");
		
		// The age is never registered with em; derive() computes it from the two date fields.
		txtAge = addReadonlyField(I18n.t("overview.age"), 30);
		txtAge.setHorizontalAlignment(ScaleTextField.RIGHT);
		
		yPosCursor += 10;
		cmdMother = new ScaleHyperlink();
		cmdMother.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Follows the mother id stored in the dataset, not the text in txtMotherId, so an
				// unsaved edit of that field is not followed.
				personView.setPerson(App.persons.getById(em.getDataset().getMotherId()));
			}
		});
		txtMotherId = new ScaleTextField();
		txtMotherId.setHorizontalAlignment(ScaleTextField.RIGHT);
		
		// Puts the id field and, next to it, the link that shows the mother.
		addComponent(txtMotherId, I18n.t("overview.mother"), 40, cmdMother, 700);

		ActionListener motherHandler =	new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser receives the target field, a title, the required sex "F" and the
				// person's birth date text.
				choosePerson(txtMotherId, I18n.t("kinship.edge.mother"), "F", txtDateOfBirth.getText(), true);
			}
		};
		addComponentAction(txtMotherId, motherHandler, I18n.t("overview.chooseMother"));

		cmdFather = new ScaleHyperlink();
		cmdFather.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				personView.setPerson(App.persons.getById(em.getDataset().getFatherId()));
			}
		});
		txtFatherId = new ScaleTextField();
		txtFatherId.setHorizontalAlignment(ScaleTextField.RIGHT);
		
		addComponent(txtFatherId, I18n.t("overview.father"), 40, cmdFather, 700);

		ActionListener fatherHandler =	new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same as for the mother, but restricted to sex "M" and writing into txtFatherId.
				choosePerson(txtFatherId, I18n.t("kinship.edge.father"), "M", txtDateOfBirth.getText(), true);
			}
		};
		addComponentAction(txtFatherId, fatherHandler, I18n.t("overview.chooseFather"));

		// The second argument binds each field to the table column of a person field index; the
		// order of these calls differs from the field order on screen.
		em.addReadonlyField(txtId, PersonIndexes.col(ID_IDX));

		em.addField(txtLastName, PersonIndexes.col(LAST_NAME_IDX));
		em.addField(txtFirstName, PersonIndexes.col(FIRST_NAME_IDX));
		em.addField(txtSex, PersonIndexes.col(SEX_IDX));
		em.addField(txtNameOfBirth, PersonIndexes.col(NAME_OF_BIRTH_IDX));
		
		em.addField(txtDateOfBirth, PersonIndexes.col(DATE_OF_BIRTH_IDX));
		em.addField(txtPlaceOfBirth, PersonIndexes.col(PLACE_OF_BIRTH_IDX));
		em.addField(txtDateOfDeath, PersonIndexes.col(DATE_OF_DEATH_IDX));
		
		em.addField(txtPlaceOfDeath, PersonIndexes.col(PLACE_OF_DEATH_IDX));
		
		em.addField(txtMotherId, PersonIndexes.col(MOTHER_ID_IDX));
		em.addField(txtFatherId, PersonIndexes.col(FATHER_ID_IDX));

		// Symbol für das erste Bild.
		cmdImage = new ScaleHyperlink();
		// Fixed at x 300, y 10 with a 100 by 100 box, independent of yPosCursor, so the image sits
		// beside the top fields.
		cmdImage.setBounds2(300, 10, 100, 100);
		cmdImage.setToolTipText(I18n.t("overview.imageTooltip"));
		main.add(cmdImage);
		cmdImage.addActionListener(new SelectImage());
		
		// Tabelle für Kontakte.
		
		yPosCursor += 37;
		tblContacts = new ContactsTablePanel(personView);
		main.add(tblContacts);
		
		/*
		 * Wenn Tabelle ausgeblendet ist, muss ein Link: "Kontakt hinzufügen" angezeigt sein.
		 */
		cmdZeroContacts = new ScaleHyperlink(I18n.t("overview.addContact"));
		main.add(cmdZeroContacts);
		cmdZeroContacts.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Uses the table's own popup listener, so the link and the table's context menu
				// create a contact the same way.
				tblContacts.getPopupListener().doNew();
			}
		});
		
		// Tabelle für Adressen.
		
		tblAddresses = new AddressesTablePanel(personView);
		main.add(tblAddresses);
		cmdZeroAddresses = new ScaleHyperlink(I18n.t("overview.addAddress"));
		main.add(cmdZeroAddresses);
		cmdZeroAddresses.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tblAddresses.getPopupListener().doNew();
			}
		});
		
		// Tabelle für Tätigkeiten.
		
		tblJobs = new JobsTablePanel(personView);
		main.add(tblJobs);
		cmdZeroJobs = new ScaleHyperlink(I18n.t("overview.addJob"));
		main.add(cmdZeroJobs);
		cmdZeroJobs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tblJobs.getPopupListener().doNew();
			}
		});

		// Tabelle für Ereignisse.
		
		tblEvents = new EventsTablePanel(personView);
		main.add(tblEvents);
		cmdZeroEvents = new ScaleHyperlink(I18n.t("overview.addEvent"));
		main.add(cmdZeroEvents);
		cmdZeroEvents.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tblEvents.getPopupListener().doNew();
			}
		});

		// Tabelle für Beziehungen.
		
		tblRelations = new RelationsTablePanel(personView);
		main.add(tblRelations);
		cmdZeroRelations = new ScaleHyperlink(I18n.t("overview.addRelation"));
		main.add(cmdZeroRelations);
		cmdZeroRelations.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tblRelations.getPopupListener().doNew();
			}
		});
		
		// Hilfe für Subtabellen

		HelpLinkHandler.register(tblContacts.getTable(), "#subtabellen");
		HelpLinkHandler.register(tblAddresses.getTable(), "#subtabellen");
		HelpLinkHandler.register(tblJobs.getTable(), "#subtabellen");
		HelpLinkHandler.register(tblEvents.getTable(), "#subtabellen");
		HelpLinkHandler.register(tblRelations.getTable(), "#subtabellen");
		
		// Subtabellen-Modelle
		
		em.addSubTableModel(tblContacts.getTableModel());
		em.addSubTableModel(tblAddresses.getTableModel());
		em.addSubTableModel(tblJobs.getTableModel());
		em.addSubTableModel(tblEvents.getTableModel());
		em.addSubTableModel(tblRelations.getTableModel());

		// Tabellen für Verwandte.
		
		tblParents = new PersonsTablePanel(personView);
		// Sort key on the date of birth (field 6), ascending, shared by all relatives tables; the
		// same list object is passed to each row sorter.
		RowSorter.SortKey sk = new RowSorter.SortKey(PersonIndexes.col(DATE_OF_BIRTH_IDX), SortOrder.ASCENDING);
		// One list serves every relatives table; changing it after this point would affect all row
		// sorters that got it.
		List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
		sortKeys.add(sk);
				
		// The PersonsTablePanel constructor installs the popup menu (installPopupMenu) of the
		// handler that createPopupHandler returns.
		tblChildren = new PersonsTablePanel(personView) {
			private static final long serialVersionUID = 1L;
			@Override
			protected PopupListener createPopupHandler() {
				return new ChildrenSelectionHandler(this);
			}
		};
		// Children are shown ordered by date of birth.
		tblChildren.getRowSorter().setSortKeys(sortKeys);
		main.add(tblChildren);
		cmdZeroChildren = new ScaleHyperlink(I18n.t("overview.addChild"));
		main.add(cmdZeroChildren);
		cmdZeroChildren.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// configBox shows this link only while the children table is empty and the dataset
				// is not new.
				createNewChild();
			}
		});
		
		tblSiblings = new PersonsTablePanel(personView) {
			private static final long serialVersionUID = 1L;
			@Override
			protected PopupListener createPopupHandler() {
				return new SiblingsSelectionHandler(this);
			}
		};
		tblSiblings.getRowSorter().setSortKeys(sortKeys);
		main.add(tblSiblings);
		cmdZeroSiblings = new ScaleHyperlink(I18n.t("overview.addSibling"));
		main.add(cmdZeroSiblings);
		cmdZeroSiblings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createNewSibling();
			}
		});
		
		// The remaining relatives tables keep the default popup handler and have no "add" link.
		tblGrandChildren = new PersonsTablePanel(personView);
		tblGrandChildren.getRowSorter().setSortKeys(sortKeys);
		main.add(tblGrandChildren);
		
		tblGrandParents = new PersonsTablePanel(personView);
		tblGrandParents.getRowSorter().setSortKeys(sortKeys);
		main.add(tblGrandParents);
		
		tblUncles = new PersonsTablePanel(personView);
		tblUncles.getRowSorter().setSortKeys(sortKeys);
		main.add(tblUncles);
		
		tblCousins = new PersonsTablePanel(personView);
		tblCousins.getRowSorter().setSortKeys(sortKeys);
		main.add(tblCousins);
		
		tblNephews = new PersonsTablePanel(personView);
		tblNephews.getRowSorter().setSortKeys(sortKeys);
		main.add(tblNephews);
		
		setZoomSlider(90, 200, false);
	}
	
 	/**
 	 * Initialisiert die Spaltenbreiten in den Tabellen anhand der Konfigurationsdaten.
 	 */
 	public void initConfig() {
		// All seven relatives tables get the same column list, which is why writeConfig stores
		// only the children table's widths.
		List<Column> columns = App.config.getContactsViewColumns();
		tblContacts.initColumns(columns);

		columns = App.config.getAddressesViewColumns();
		tblAddresses.initColumns(columns);

		columns = App.config.getJobsViewColumns();
		tblJobs.initColumns(columns);

		columns = App.config.getEventsViewColumns();
		tblEvents.initColumns(columns);

		columns = App.config.getRelationsViewColumns();
		tblRelations.initColumns(columns);

		columns = App.config.getRelativesViewColumns();
		tblChildren.initColumns(columns);
		tblSiblings.initColumns(columns);
		tblGrandChildren.initColumns(columns);
		tblGrandParents.initColumns(columns);
		tblUncles.initColumns(columns);
		tblCousins.initColumns(columns);
		tblNephews.initColumns(columns);
	}
	
 	/**
 	 * Setzt die Spaltenbreiten in den Tabellen auf die Standardwerte zurück.
 	 */
 	public void resetConfig() {
 		
		// Uses the first default view of each table model; for the relatives tables the children
		// table's default columns are applied to all seven, their field indexes turned into the
		// model columns that initColumns takes.
		List<Column> columns = tblContacts.getTableModel().getDefaultViews().get(0).getColumns();
		tblContacts.initColumns(columns);

		columns = tblAddresses.getTableModel().getDefaultViews().get(0).getColumns();
		tblAddresses.initColumns(columns);

		columns = tblJobs.getTableModel().getDefaultViews().get(0).getColumns();
		tblJobs.initColumns(columns);

		columns = tblEvents.getTableModel().getDefaultViews().get(0).getColumns();
		tblEvents.initColumns(columns);

		columns = tblRelations.getTableModel().getDefaultViews().get(0).getColumns();
		tblRelations.initColumns(columns);

		// The default view lists field indexes; each is converted to the children model's column
		// index, keeping its width, and the resulting list is shared by all seven relatives
		// tables.
		columns = new ArrayList<>();
		for (Column column : tblChildren.getTableModel().getDefaultViews().get(0).getColumns()) {
			columns.add(new Column(tblChildren.getTableModel().fieldToColumnIndex(column.getFieldIndex()), column.getWidth()));
		}
		tblChildren.initColumns(columns);
		tblSiblings.initColumns(columns);
		tblGrandChildren.initColumns(columns);
		tblGrandParents.initColumns(columns);
		tblUncles.initColumns(columns);
		tblCousins.initColumns(columns);
		tblNephews.initColumns(columns);
	}

 	/**
 	 * Überträgt die Spaltenbreiten in der Tabelle in die Konfigurationsdaten.
 	 */
 	public void writeConfig() {
 		// The children table stands for all relatives tables, since initConfig reads the relatives
 		// widths back into all seven.
 		tblContacts.addColumns(App.config.getContactsViewColumns());
 		tblAddresses.addColumns(App.config.getAddressesViewColumns());
 		tblJobs.addColumns(App.config.getJobsViewColumns());
 		tblEvents.addColumns(App.config.getEventsViewColumns());
 		tblRelations.addColumns(App.config.getRelationsViewColumns());
 		tblChildren.addColumns(App.config.getRelativesViewColumns());
 	}
 	
 	/**
 	 * Korrigiert Spaltenbreiten, die nur interne Informationen enthalten.
 	 */
 	public void updateConfig() {
 		// Sets the relations view column at position 3 to the internal default width of the
 		// other-person column, whatever width it had before.
 		TableColumn tc = tblRelations.getTableColumnModel().getColumn(3);
 		int width = RelationsTableModel.getColumnDefaultWidthInternal(RelationsTableModel.OTHER_PERSON_IDX);
 		tc.setPreferredWidth(width);
 	}
 			
	public ScaleTextField getTxtLastName() {
		return txtLastName;
	}

	public ScaleTextField getTxtFirstName() {
		return txtFirstName;
	}

	public ScaleTextField getTxtNameOfBirth() {
		return txtNameOfBirth;
	}

	public ScaleTextField getTxtSex() {
		return txtSex;
	}

	public ScaleTextField getTxtDateOfBirth() {
		return txtDateOfBirth;
	}
	
	public ScaleTextField getTxtPlaceOfBirth() {
		return txtPlaceOfBirth;
	}

	public ScaleTextField getTxtDateOfDeath() {
		return txtDateOfDeath;
	}

	public ScaleTextField getTxtPlaceOfDeath() {
		return txtPlaceOfDeath;
	}

	public ScaleTextField getTxtMotherId() {
		return txtMotherId;
	}

	public ScaleTextField getTxtFatherId() {
		return txtFatherId;
	}

	public ContactsTablePanel getContacts() {
		return tblContacts;
	}

	public AddressesTablePanel getAddresses() {
		return tblAddresses;
	}

	public JobsTablePanel getJobs() {
		return tblJobs;
	}

	public EventsTablePanel getEvents() {
		return tblEvents;
	}

	public RelationsTablePanel getRelations() {
		return tblRelations;
	}

	public PersonsTablePanel getChildren() {
		return tblChildren;
	}
	
	public PersonsTablePanel getSiblings() {
		return tblSiblings;
	}

	public PersonsTablePanel getGrandChildren() {
		return tblGrandChildren;
	}
	
	public PersonsTablePanel getGrandParents() {
		return tblGrandParents;
	}

	public PersonsTablePanel getUncles() {
		return tblUncles;
	}

	public PersonsTablePanel getCousins() {
		return tblCousins;
	}

	public PersonsTablePanel getNephews() {
		return tblNephews;
	}

	private void createNewChild() {
		// em.doNew switches the form to a new dataset, so the current person's id and sex must be
		// read first. For example, id "42" with sex "F" gives a new person whose txtMotherId is
		// "42".
		String id = txtId.getText();
		String sex = txtSex.getText();
		// Neue Person mit Eltern anlegen
		em.doNew();
		// A sex text other than "M" or "F" sets neither parent.
		if (sex.equals("M")) {
			txtFatherId.setText(id);
		}
		else if (sex.equals("F")) {
			txtMotherId.setText(id);
		}
		// Refreshes the edit manager's states after the parent fields were changed by code.
		em.updateStates();
	}

	private void createNewSibling() {
		// Both parent ids are copied as they stand, including "0" or empty text.
		String fatherId = txtFatherId.getText();
		String motherId = txtMotherId.getText();
		
		// Neue Person mit Eltern anlegen.
		em.doNew();
		txtFatherId.setText(fatherId);
		txtMotherId.setText(motherId);
		em.updateStates();
	}
	
	/**
	 * Places a sub or relatives table at yPosCursor when it has rows, otherwise its "add" link or
	 * nothing. Example: 3 rows, layout height 80 and cursor 200 give bounds at y 200, the title "
	 * label: 3 " and a new cursor of 297. With no rows and a dataset that is not new, the link is
	 * placed at y 200, 200 by 20, and the cursor moves to 237. A new dataset, or a null link,
	 * leaves the cursor unchanged, and in both empty cases the table is hidden.
	 */
	private void configBox(TablePanel<?> tablePanel, ScaleComponent lblZero, String boxLabel) {

		if (tablePanel.getViewRowCount() > 0) {
			if (lblZero != null) {
				lblZero.setVisible(false);
			}	
			tablePanel.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createEtchedBorder(), " " + boxLabel + ": " + tablePanel.getViewRowCount() + " "));
			
			int height = tablePanel.getLayoutHeight();
			tablePanel.setBounds2(0, yPosCursor, tablePanel.getLayoutWidth(), height);
			yPosCursor += 17 + height;
			// Validates the panel after the bounds change and before the table is shown.
			this.validate();
			tablePanel.setVisible(true);
		}
		else {
			if (lblZero != null) {
				if (!em.isNew()) {
					lblZero.setBounds2(0, yPosCursor, 200, 20);
					yPosCursor += 37;
					lblZero.setVisible(true);
				}
				else {
					lblZero.setVisible(false);			
				}
			}
			tablePanel.setVisible(false);
		}
	}

	/**
	 * Prüft Eingabefelder.
	 * 
	 */
	public boolean valid() {
		// Checks run in a fixed order and stop at the first failure, so only one field is marked
		// at a time and the names are checked last.
		String errorMessage = null;
		
		if (txtSex.getText().equals("")) {
			errorMessage = "Eingabe erforderlich ('F' = weiblich, 'M' = männlich)";
			setErrorMessage(txtSex, errorMessage);
			return false;
		}
		// The comparison is case-sensitive: "m" fails with the invalid-value message.
		if (!txtSex.getText().equals("M") &&  !txtSex.getText().equals("F")) {
			errorMessage = "Ungültiger Wert ('F' = weiblich, 'M' = männlich)";
			setErrorMessage(txtSex, errorMessage);
			return false;
		}
		if (!checkDate(txtDateOfBirth)) {
			return false;
		}
		// The date of death is checked with flags that differ from the birth date check.
		if (!checkDate(txtDateOfDeath, true, true, false, true)) {
			return false;
		}
		if (!checkDateOrder(txtDateOfBirth, txtDateOfDeath, "Geburtstag", "Sterbetag")) {
			return false;
		}
		if (!parentValid(txtMotherId)) {
			return false;
		}
		if (!parentValid(txtFatherId)) {
			return false;
		}
		if (!checkNotEmpty(txtLastName, txtFirstName)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks, in order, that the id parses, then for any id other than 0 that the person exists,
	 * is not the edited person, has the sex matching this field ("F" for the mother field), is not
	 * a descendant of the edited person, and lived at the child's birth. setErrorMessage is called
	 * in every case, with null when all checks pass.
	 */
	private boolean parentValid(JTextField txtParent) {
		String errorMessage = null;
		
		try {
			int parentId = Integer.parseInt(txtParent.getText());
			if (parentId != 0) {
				Person parent = App.persons.getById(parentId);
				String sex = ((txtParent == txtMotherId) ? "F" : "M");
				if (parent == null) {
					errorMessage = "Ungültige Nummer";
				}
				else if (parent.getId() == em.getDataset().getId()) {
					errorMessage = I18n.t("overview.parentIsPerson");
				}
				else if (!parent.getSex().equals(sex)) {
					errorMessage = "Ungültiges Geschlecht";
				}
				else if (parent.hasAncestor(em.getDataset().getId())) {
					errorMessage = "Ist Nachfahre von Person";
				}
				else {
					try {
						// LocalDate.parse accepts only ISO dates such as 1950-05-01; for empty or
						// other text the exception is caught and the lifetime checks are skipped.
						LocalDate birth = LocalDate.parse(txtDateOfBirth.getText());
						// A parent born on or after the child's birth fails: parent 1950-05-01 and
						// child 1950-05-01 gives the error.
						if (parent.getDateOfBirth() != null && !parent.getDateOfBirth().isBefore(birth)) {
							errorMessage = "Auswahl lebt nicht zur Geburt.";
						}
						else if (parent.getDateOfDeath() != null && parent.getDateOfDeath().isBefore(birth)) {
							errorMessage = "Auswahl lebt nicht zur Geburt.";
						}
					}
					catch (Exception e) {
						
					}					
				}
				
			}
		}
		catch (NumberFormatException ex) {
			errorMessage = "Ungültige Zahl";
		}
		setErrorMessage(txtParent, errorMessage);
		return (errorMessage == null);
	}

	/**
	 * Ermittelt die abgeleiteten Werte (Alter, Links, Tabellen).
	 * 
	 */
	public void derive() {

		// Alter
		LocalDate dateOfBirth = DateUtil.getDate(txtDateOfBirth.getText());
		// Without a death date the age runs to today, and if either date gives null from
		// DateUtil.getDate the age is cleared. Example: born 1980-06-15 and died 2020-06-14 give
		// 39 full years.
		LocalDate endDate;
		if (txtDateOfDeath.getText().length() == 0) {
			endDate = LocalDate.now();
		}
		else {
			endDate = DateUtil.getDate(txtDateOfDeath.getText());
		}
		if (dateOfBirth != null && endDate != null) {
			int age = Period.between(dateOfBirth, endDate).getYears();
			txtAge.setText("" + age);
		}
		else {
			txtAge.setText("");
		}
		
		derivePersonLink(txtMotherId, cmdMother);
		derivePersonLink(txtFatherId, cmdFather);
		
		// Saved so the cursor can be restored at the end; otherwise every derive() would start the
		// tables lower than the last one.
		int yOffset = yPosCursor;
		
		// Tabelle: Kontakte
		
		tblContacts.getTableModel().setPerson(em.getDataset());
		
		// Tabelle: Adressen
		
		tblAddresses.getTableModel().setPerson(em.getDataset());
		
		// Tabelle: Tätigkeiten
		
		tblJobs.getTableModel().setPerson(em.getDataset());
		
		// Tabelle: Ereignisse
		
		tblEvents.getTableModel().setPerson(em.getDataset());
		
		// Tabelle: Beziehungen
		
		tblRelations.getTableModel().setPerson(em.getDataset());
		
		configBox(tblContacts, cmdZeroContacts, I18n.t("overview.contactData"));
		configBox(tblAddresses, cmdZeroAddresses, I18n.t("subpanel.addresses.title"));
		configBox(tblJobs, cmdZeroJobs, I18n.t("subpanel.jobs.title"));
		configBox(tblEvents, cmdZeroEvents, I18n.t("subpanel.events.title"));
		configBox(tblRelations, cmdZeroRelations, I18n.t("subpanel.relations.title"));
	
		// Verwandte
		
		relativesYPos = yPosCursor;
		deriveRelativeTables();
		
		yPosCursor = yOffset;
		
		updateIcon();
	}
	
	/**
	 * Reads the persons again into the relatives tables and filters and lays them out anew, below
	 * the sub tables where derive() placed them; for use after persons were added, merged or
	 * deleted.
	 */
	public void refreshRelativeTables() {
		// Lays out from relativesYPos and then restores the cursor, just as derive() does.
		int yOffset = yPosCursor;
		yPosCursor = relativesYPos;
		// The persons list may have changed: each relatives table re-reads its rows.
		for (PersonsTablePanel tablePanel : getRelativeTables()) {
			tablePanel.getTableModel().fireTableDataChanged();
		}
		deriveRelativeTables();
		yPosCursor = yOffset;
	}
	
	/**
	 * Filters and lays out the relatives tables (children, siblings, grandchildren, nephews,
	 * grandparents, uncles, cousins) of the current person from yPosCursor on: the relatives part
	 * of derive().
	 */
	private void deriveRelativeTables() {
		// Order matters: siblings and grandparents use the parents read from tblParents,
		// grandchildren use the children, nephews use the siblings, uncles use the grandparents
		// and cousins use the uncles. Each table is filtered and laid out before the next reads
		// from it. tblParents itself gets no configBox, since it is never shown.
		tblParents.setFilter(RelativesDetector.getParentsFilter(em.getDataset()));
		tblChildren.setFilter(RelativesDetector.getChildrenFilter(em.getDataset()));
		configBox(tblChildren, cmdZeroChildren, I18n.t("personsTable.popup.children"));
		Person[] parents = tblParents.getPersons();
		// Siblings are the children of both parents minus the person, so half-siblings through
		// either parent are included.
		tblSiblings.setFilter(RelativesDetector.getDiffFilter(
				RelativesDetector.getChildrenFilter(parents), em.getDataset()));
		configBox(tblSiblings, cmdZeroSiblings, I18n.t("personsTable.popup.siblings"));

		Person[] children = tblChildren.getPersons();
		tblGrandChildren.setFilter(RelativesDetector.getChildrenFilter(children));
		configBox(tblGrandChildren, null, I18n.t("personsTable.popup.grandChildren"));
		
		Person[] siblings = tblSiblings.getPersons();
		tblNephews.setFilter(RelativesDetector.getChildrenFilter(siblings));
		configBox(tblNephews, null, I18n.t("overview.nephews"));
		
		tblGrandParents.setFilter(RelativesDetector.getParentsFilter(parents));
		configBox(tblGrandParents, null, I18n.t("personsTable.popup.grandParents"));
		
		Person[] grandParents = tblGrandParents.getPersons();
		// Uncles and aunts are the children of the grandparents minus the parents themselves.
		tblUncles.setFilter(RelativesDetector.getDiffFilter(
				RelativesDetector.getChildrenFilter(grandParents), parents));
		configBox(tblUncles, null, I18n.t("overview.uncles"));
		
		Person[] uncles = tblUncles.getPersons();
		tblCousins.setFilter(RelativesDetector.getChildrenFilter(uncles));
		configBox(tblCousins, null, I18n.t("overview.cousins"));
	}
	
	private PersonsTablePanel[] getRelativeTables() {
		// Includes the hidden parents table, because deriveRelativeTables reads the parents from
		// it after a refresh.
		return new PersonsTablePanel[] { tblParents, tblChildren, tblSiblings, tblGrandChildren,
				tblNephews, tblGrandParents, tblUncles, tblCousins };
	}
	
	/**
	 * Shows the first profile image of the person (the dummy picture while it loads or when
	 * there is none).
	 */
	public void updateIcon() {
		// Either the cached image is shown at once, or the dummy is shown and a load is started
		// when there is a path. A null path keeps the dummy.
		final String path = ImageManager.getPersonIconPath(em.getDataset().getId());
		iconPath = path;
		ImageIcon cached = ImageManager.getCachedIcon(path);
		if (cached != null) {
			cmdImage.setIcon(cached);
		}
		else {
			cmdImage.setIcon(ImageManager.dummyIcon);
			if (path != null) {
				ImageManager.loadIconAsync(path, icon -> {
					// Only the newest request may set the image.
					if (Objects.equals(iconPath, path)) {
						cmdImage.setIcon(icon != null ? icon : ImageManager.dummyIcon);
						cmdImage.repaint();
					}
				});
			}
		}
		// A person with id 0 shows no image link.
		cmdImage.setVisible(em.getDataset().getId() != 0);
	}
	
	/**
	 * Shows changed images: the relatives tables load their image columns again, and with
	 * reloadPersonIcon the person's own image is loaded again too.
	 */
	public void refreshImages(boolean reloadPersonIcon) {
		for (PersonsTablePanel tablePanel : getRelativeTables()) {
			// Only models that are PersonsTableModel instances have an image cache to clear; every
			// table is repainted.
			if (tablePanel.getTableModel() instanceof PersonsTableModel ptm) {
				ptm.clearImageCache();
			}
			tablePanel.getTable().repaint();
		}
		if (reloadPersonIcon) {
			updateIcon();
		}
	}
	
	/**
	 * Focuses the input field of a person field index (e.g. 3 = last name, 6 = date of birth)
	 * and scrolls it into view; -1 or a field without an input here does nothing.
	 */
	public void focusPersonField(int fieldIdx) {
		if (fieldIdx < 0) {
			return;
		}
		// The person field index is mapped to the table column that the fields were registered
		// with in the constructor.
		int col = PersonIndexes.col(fieldIdx);
		for (Field f : em.getFields()) {
			// The edit manager also holds the fields of the other tabs (notes).
			if (f.col() == col && f.c() instanceof JComponent c && SwingUtilities.isDescendingFrom(c, this)) {
				// Scrolling and focus run after the events already queued.
				SwingUtilities.invokeLater(() -> {
					c.scrollRectToVisible(new Rectangle(0, 0, c.getWidth(), c.getHeight()));
					c.requestFocusInWindow();
					if (c instanceof JTextField tf) {
						tf.selectAll();
					}
				});
				return;
			}
		}
	}
	
	/**
	 * Selects the row of a contact, address, job, event or relation in its table, scrolls the
	 * table into view and focuses it; other types or unknown ids do nothing.
	 */
	public void focusSubDataset(DatasetType datasetType, int datasetId) {
		TablePanel<?> tablePanel = switch (datasetType) {
			case Contact -> tblContacts;
			case Address -> tblAddresses;
			case Job -> tblJobs;
			case Event -> tblEvents;
			case Relation -> tblRelations;
			default -> null;
		};
		if (tablePanel == null) {
			return;
		}
		// Returns when the id is unknown (model row below 0) or the row is filtered out of the
		// view; selectRow takes the model row.
		int modelRow = tablePanel.getTableModel().getRowById(datasetId);
		if (modelRow < 0 || tablePanel.getTable().convertRowIndexToView(modelRow) < 0) {
			return;
		}
		tablePanel.selectRow(modelRow);
		final JTable table = tablePanel.getTable();
		SwingUtilities.invokeLater(() -> {
			// Scrolls the whole table panel, not just the row, into view before focusing the
			// table.
			tablePanel.scrollRectToVisible(new Rectangle(0, 0, tablePanel.getWidth(), tablePanel.getHeight()));
			table.requestFocusInWindow();
		});
	}
}
