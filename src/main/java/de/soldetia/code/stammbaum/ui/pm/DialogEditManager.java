/*
 * Base class for dialogs that edit one dataset of a table panel through a list of bound form
 * fields. Fields are registered against a table column. updateDataset copies column values from
 * currentDataset into the components, changed compares them back, and syncModel writes editable
 * values into the model. updateStates recomputes validity across the panels, colours and enables
 * the fields, and refreshes the edit buttons, whose rules depend on whether the dataset is empty,
 * new or changed. The deletion helpers choose the next current dataset before and after rows are
 * removed.
 */
package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.comp.AbstractPanel;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.FieldGroup;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;
import de.soldetia.code.stammbaum.util.RichNotesCodec;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.UIManager;

public abstract class DialogEditManager<T extends Dataset<T>> extends PersonEditManager
{
	// Listener
	private final ApplyListener applyHandler = this::onFieldApplied;

	// Felder
	private final List<Field> fields = new ArrayList<>();

	// Attribute
	protected final PersonView    personView;
	protected final DatasetType   datasetType;
	protected final TablePanel<T> tablePanel;
	protected final JTable        table;
	protected final AdvancedTableModel<T> tableModel;

	/**
	 * The dataset bound to the form. An id of 0 marks it as empty, and it may become null while
	 * deletions are handled.
	 */
	protected T currentDataset;

	/**
	 * Cached from the last updateStates pass and consulted by canSave. It stays true until the
	 * first pass.
	 */
	private boolean lastValid = true;

	/**
	 * Called whenever an editable field applies its value through the shared apply listener.
	 */
	protected abstract void onFieldApplied();

	// Konstruktor
	protected DialogEditManager(Window parent, PersonView personView, DatasetType datasetType, TablePanel<T> tablePanel, T currentDataset, int selectedRow, DatasetPersistence persistence, EditDialogs dialogs, ViewSyncContext viewSyncContext)
	{
		super(parent, persistence, dialogs, viewSyncContext);
		this.personView   = personView;
		this.datasetType  = Objects.requireNonNull(datasetType, "datasetType");
		this.tablePanel   = Objects.requireNonNull(tablePanel, "tablePanel");
		// Table and model are taken from the panel once. The panel must be non-null, but
		// personView may be null.
		this.table        = tablePanel.getTable();
		this.tableModel   = tablePanel.getTableModel();

		// A negative row means no table row is selected: use the given dataset or a fresh one
		// from the model.
		if (selectedRow < 0)
		{
			this.currentDataset = currentDataset != null ? currentDataset : tableModel.createNewDataset();
		}
		else
		{
			// A non-negative row is used as a model index, and the dataset passed in is ignored in
			// that case.
			this.currentDataset = tableModel.getDatasetAt(selectedRow);
		}
	}

	@Override
	public PersonView getPersonView()
	{
		return personView;
	}

	// Selektion
	@Override
	public int[] getSelectedIds()
	{
		// Returns a one-element array holding the current id, or an empty array when no dataset is
		// bound.
		return ((currentDataset != null) ? new int[]{currentDataset.getId()} : new int[0]);
	}

	@Override
	public int getSelectedId()
	{
		// -1 signals that no dataset is bound.
		return ((currentDataset != null) ? currentDataset.getId() : -1);
	}

	public T getDataset()
	{
		return currentDataset;
	}

	// Felder
	public void addField(ScaleComponent c, int col)
	{
		addField(c, col, false);
	}

	public void addReadonlyField(ScaleComponent c, int col)
	{
		addField(c, col, true);
	}

	public void addField(ScaleComponent c, int col, boolean readOnly)
	{
		// The column class is captured here so that Field.getValue can parse integer columns.
		Field field = new Field(c, col, tableModel.getColumnClass(col), readOnly);
		fields.add(field);

		if (!readOnly)
		{
			// Read-only fields get no apply listener, so they never trigger onFieldApplied.
			c.setApplyListener(applyHandler);
		}
	}

	public List<Field> getFields()
	{
		return Collections.unmodifiableList(fields);
	}

	/** Kopiert bearbeitbare Feldwerte aus einer anderen, strukturell gleichartigen Edit-Dialogansicht in die eigene. */
	public void syncWith(DialogEditManager<T> other)
	{
		if (other == null)
		{
			return;
		}

		FieldGroup.setProgrammaticChange();

		try
		{
			// Fields are paired by registration index. With 5 local and 3 other fields only the
			// first 3 are copied, and read-only local fields are skipped.
			int count = Math.min(fields.size(), other.fields.size());
			for (int i = 0; i < count; i++)
			{
				Field local = fields.get(i);
				if (local.readOnly())
				{
					continue;
				}
				Field otherField = other.fields.get(i);
				local.c().setComponentValue(otherField.c().getComponentValue());
			}
		}
		finally
		{
			FieldGroup.unsetProgrammaticChange();
		}
	}

	// Datensatz
	public void updateDataset()
	{
		FieldGroup.setProgrammaticChange();

		try
		{
			for (Field f : fields)
			{
				// Every field, read-only ones included, is loaded from the dataset before child
				// models are reset and states recomputed. The finally block clears the
				// programmatic flag even if a component throws.
				Object value = tableModel.getValueAt(currentDataset, f.col());
				f.c().setComponentValue(value);
			}

			resetChildModels();
			updateStates();
		}
		finally
		{
			FieldGroup.unsetProgrammaticChange();
		}
	}

	protected void resetChildModels()
	{
	}

	/**
	 * Subclasses with child models override this so that changed() also reports their edits.
	 */
	protected boolean hasModifiedChildModels()
	{
		return false;
	}

	private void setEditable(boolean editable)
	{
		for (Field f : fields)
		{
			if (f.readOnly())
			{
				continue;
			}

			ScaleComponent c = f.c();

			// Combo boxes are skipped both here and when colouring in updateStates, so their
			// editable state is never changed by this class.
			if (c instanceof JComboBox)
			{
				continue;
			}

			c.setEditable(editable);
		}
	}

	public boolean isEmpty()
	{
		// An id of 0 marks an empty dataset, and a null dataset is also empty.
		if ((currentDataset != null) && (currentDataset.getId() != 0))
		{
			return false;
		}

		return true;
	}

	public boolean isNew()
	{
		// A dataset counts as new when its id has no row in the model. With no dataset bound this
		// is false.
		if ((currentDataset != null) && (tableModel.getRowById(currentDataset.getId()) < 0))
		{
			return true;
		}

		return false;
	}

	// Buttons enablement
	@Override
	public boolean canSave()
	{
		// Saving needs a connection, a non-empty dataset, pending edits or an unsaved new dataset,
		// and a valid form from the last updateStates pass.
		if (getPersistence().isConnected() && !isEmpty() && (changed() || isNew()) && lastValid)
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean canReset()
	{
		if (getPersistence().isConnected() && !isEmpty() && changed())
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean canNew()
	{
		// New is allowed on an empty form or when nothing unsaved is pending, so an unsaved new
		// dataset or an edited one blocks it.
		if (getPersistence().isConnected() && (isEmpty() || !(isNew() || changed())))
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean canDelete()
	{
		if (getPersistence().isConnected() && !isEmpty())
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean canDuplicate()
	{
		// Duplicating needs a saved, unmodified dataset, because doDuplicate copies the model row
		// rather than the form.
		if (getPersistence().isConnected() && !isEmpty() && !isNew() && !changed())
		{
			return true;
		}

		return false;
	}

	@Override
	public void updateStates()
	{
		// Datensatz leer?
		boolean empty = isEmpty();

		// Fehler prüfen
		boolean valid = true;

		// Empty datasets use the inactive text-field background taken from the current look and
		// feel.
		Color bgc = empty ? UIManager.getColor("TextField.inactiveBackground") : UIManager.getColor("TextField.background");

		for (Field f : fields)
		{
			if (f.readOnly())
			{
				continue;
			}

			// Feldhintergrund je nach Status
			ScaleComponent c = f.c();

			if (c instanceof JComboBox)
			{
				continue;
			}

			c.setBackground(bgc);
		}

		for (AbstractPanel panel : getPanels())
		{
			panel.clearErrorMessageDisplay();

			// When the dataset is empty, validation is skipped, but every panel is still cleared
			// and derived. A single invalid panel makes the whole form invalid.
			valid &= empty || panel.valid();

			panel.derive();
		}

		// Stored before the buttons are refreshed, because canSave reads it.
		lastValid = valid;

		// Button-Status
		applyEditButtonStates();

		// Felder (de)aktivieren
		setEditable(!empty);
	}

	@Override
	public boolean changed()
	{
		if (currentDataset == null)
		{
			return false;
		}

		for (Field f : fields)
		{
			if (f.readOnly())
			{
				continue;
			}

			Object fieldValue   = f.getValue();
			Object datasetValue = tableModel.getValueAt(currentDataset, f.col());

			// Values are compared by RichNotesCodec equivalence instead of equals, and the loop
			// stops at the first differing editable field.
			if (!RichNotesCodec.equivalentNotes(datasetValue, fieldValue))
			{
				return true;
			}
		}

		return hasModifiedChildModels();
	}

	protected void syncModel()
	{
		for (Field f : fields)
		{
			if (f.readOnly())
			{
				continue;
			}

			// Writes the raw component value, not Field.getValue, and only for editable fields.
			tableModel.setValueAtInternal(f.c().getComponentValue(), currentDataset, f.col());
		}
	}

	protected void notifyPersonViewUpdated()
	{
		if (personView != null)
		{
			personView.updatePerson();
		}
	}

	@Override
	public boolean doNew()
	{
		if (!canNew())
		{
			return false;
		}

		// A fresh model dataset replaces the current one, then the form is reloaded and the person
		// view refreshed. When canNew fails, the method returns false without any change.
		currentDataset = tableModel.createNewDataset();
		updateDataset();
		notifyPersonViewUpdated();
		return true;
	}

	@Override
	public void doDuplicate(int id)
	{
		if (!canDuplicate())
		{
			return;
		}

		// The id is looked up in the model, and an unknown id leaves everything unchanged.
		int myRow = tableModel.getRowById(id);

		if (myRow < 0)
		{
			return;
		}

		T entry = tableModel.getDatasetAt(myRow);

		// Datensatz aus Tabelle clonen
		currentDataset = entry.clone();
		// The model prepares the clone as a new dataset before the form is reloaded from it.
		tableModel.configNewDataset(currentDataset);

		// Formularfelder updaten
		updateDataset();
		notifyPersonViewUpdated();
	}

	@Override
	public boolean askDelete(int[] ids)
	{
		return confirmDatasetDeletion(getParent(), ids,
			id ->
			{
				int row = tableModel.getRowById(id);
				// An id without a model row resolves to the current dataset.
				return (row < 0) ? currentDataset : tableModel.getDatasetAt(row);
			},
			Dataset::getId,
			Object::toString
		);
	}

	/** Setzt currentDataset auf einen verbleibenden, ungeloeschten Datensatz verschiedener Navigationsrichtungen. */
	protected void setCurrentDatasetBeforeDeletion(int[] dels)
	{
		if (currentDataset == null)
		{
			return;
		}

		// Binary search requires dels to be sorted in ascending order, otherwise deleted ids can
		// be missed.
		boolean currentDeleted = Arrays.binarySearch(dels, currentDataset.getId()) >= 0;

		if (!currentDeleted)
		{
			return;
		}

		// 1. Versuche: Selektierter Datensatz, falls nicht geloescht
		for (int viewRow : table.getSelectedRows())
		{
			// Selected rows are view indexes and must be converted to model indexes before lookup.
			int modelIdx = table.convertRowIndexToModel(viewRow);
			T ds = tableModel.getDatasetAt(modelIdx);

			if (Arrays.binarySearch(dels, ds.getId()) < 0)
			{
				currentDataset = ds;
				return;
			}
		}

		// Berechne aktuelle Position in der Tabelle
		int modelRow = tableModel.getRowById(currentDataset.getId());

		if (modelRow < 0)
		{
			currentDataset = null;
			return;
		}

		// convertRowIndexToView returns -1 for a row hidden by sorting or filtering, which leaves
		// no current dataset.
		int viewRow = table.convertRowIndexToView(modelRow);

		if (viewRow < 0)
		{
			currentDataset = null;
			return;
		}

		// 2. Versuche: Naechster Datensatz nach aktueller Position
		for (int row = viewRow + 1; row < table.getRowCount(); row++)
		{
			// Searches forward in view order first. For example, with the current dataset at view
			// row 2 of 5 and rows 3 and 4 deleted, the search falls through to the backward loop
			// over rows 1 and 0.
			int modelIdx = table.convertRowIndexToModel(row);
			T ds = tableModel.getDatasetAt(modelIdx);

			if (Arrays.binarySearch(dels, ds.getId()) < 0)
			{
				currentDataset = ds;
				return;
			}
		}

		// 3. Versuche: Vorheriger Datensatz vor aktueller Position
		for (int row = viewRow - 1; row >= 0; row--)
		{
			int modelIdx = table.convertRowIndexToModel(row);
			T ds = tableModel.getDatasetAt(modelIdx);

			if (Arrays.binarySearch(dels, ds.getId()) < 0)
			{
				currentDataset = ds;
				return;
			}
		}

		// Fallback: Kein ungeloeschter Datensatz mehr verfuegbar
		currentDataset = null;
	}

	/** Stellt sicher, dass currentDataset einem validen Datensatz entspricht, und selektiert diesen in der Tabelle. */
	protected void updateAfterDeletion()
	{
		if (currentDataset == null)
		{
			if (table.getRowCount() > 0)
			{
				int modelIdx = table.convertRowIndexToModel(0);
				currentDataset = tableModel.getDatasetAt(modelIdx);
			}
			else if (tableModel.getRowCount() > 0)
			{
				currentDataset = tableModel.getDatasetAt(0);
			}
			else
			{
				// With an empty model a default dataset is created, so the id lookup below has a
				// dataset to use.
				currentDataset = tableModel.createDefaultDataset();
			}
		}

		// Selects the current dataset's row only when rows are visible and nothing is selected, so
		// an existing selection is kept.
		if ((table.getRowCount() > 0) && (table.getSelectedRowCount() == 0))
		{
			int modelIdx = tableModel.getRowById(currentDataset.getId());

			if (modelIdx >= 0)
			{
				tablePanel.selectRow(modelIdx);
			}
		}
	}
}
