/*
 * Shows a person's relations in a resizing table and connects its popup menu to the person view.
 * Choosing "select person" switches the view to the person in the row's OTHER_PERSON_IDX column.
 * Select, new and duplicate each open a dataset dialog backed by a SubDatasetDialogEditManager for
 * the view's current person; they differ only in the initial dataset and the row index passed.
 * Creating a media category for a relation goes through the media panel's category dialog in a
 * fixed order: it creates and saves a category, then adds and saves a person mapping, and finally
 * refreshes the media panel's category model.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.DatasetDialog;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.DefaultPopupHandler;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryDialog;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTablePanel;
import de.soldetia.code.stammbaum.ui.media.MediaTablePanel;
import de.soldetia.code.stammbaum.ui.pm.SubDatasetDialogEditManager;
import de.soldetia.code.stammbaum.ui.pm.TableEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.util.I18n;

import javax.swing.JTable;

public class RelationsTablePanel extends TablePanel<Relation>
{
  private static final long serialVersionUID = 1L;

  public RelationsTablePanel(PersonView personView)
  {
    super(ScaleMode.RESIZE, new RelationsTableModel());

    installPopupMenu(new DefaultPopupHandler(){
      @Override protected JTable getTable(){return RelationsTablePanel.this.getTable();}

      // select person
      @Override public boolean hasSelectPerson() {return true;}
      @Override
      public void selectPerson(int row)
      {
        // Reads the person from the model's OTHER_PERSON_IDX column rather than from the Relation,
        // and makes it the view's current person.
        Person person = (Person)tableModel.getValueAt(row, RelationsTableModel.OTHER_PERSON_IDX);
        personView.setPerson(person);
      }

      @Override public boolean hasCreateMediaCategory() {return true;}

      @Override public boolean canCreateMediaCategory()
      {
        // The entry is disabled while no row is selected, which shows as a negative model row.
        // Otherwise the media panel's popup listener decides.
        if (getSelectedModelRow() < 0) return false;

        MediaTablePanel mediaPanel = personView.getPersonPanel().getMediaPanel();
        return mediaPanel.getPopupListener().canCategories();
      }

      @Override public void createMediaCategory(int row)
      {
        MediaTablePanel mediaPanel = personView.getPersonPanel().getMediaPanel();
        MediaCategoryDialog mcDialog = mediaPanel.getMediaCategoryDialog();

        MediaCategoryTablePanel mcPanel = mcDialog.getCategoryTablePanel();
        TableEditManager<MediaMap> catEM = mcPanel.getEditManager();

        Relation relation = tableModel.getDatasetAt(row);
        // Only the first space-separated token of each first name is used. For example, first
        // names "Anna Maria" and "Karl" with category label L give "L Anna & Karl".
        String firstName1 = relation.getPerson1().getFirstName().split(" ")[0];
        String firstName2 = relation.getPerson2().getFirstName().split(" ")[0];
        String bezeichnung = relation.getCategory().getLabel() + " " + firstName1 + " & " + firstName2;

        // If doNew returns false, nothing is saved and no person mapping is created.
        boolean ok = catEM.doNew(bezeichnung);
        if (!ok) return;

        // Order: the new category is saved first. Then a mapping is created by the category
        // persons table model, added to it and saved through the category persons edit manager.
        catEM.save();
        AdvancedTableModel<MediaMap> catPersonsTableModel = mcDialog.getCategoryPersonsTableModel();
        MediaMap mediaMap = catPersonsTableModel.createNewDataset();
        // Maps whichever side of the relation is not the table model's person. If that person's id
        // equals person1's id, person2's id is used; otherwise person1's id is used.
        int personId = (tableModel.getPerson().getId() == relation.getPerson1Id()) ? relation.getPerson2Id() : relation.getPerson1Id();
        mediaMap.setPersonId(personId);
        mediaMap.setNewPosition();
        catPersonsTableModel.addDataset(mediaMap);
        mcDialog.getCategoryPersonsEditManager().save();

        // Refreshes the category model so the media panel reflects the new category.
        mediaPanel.updateCategoryModel();
      }

      // select
      @Override
      public void select(int row)
      {
        // Passes no dataset and the clicked row, so the manager works on the existing row. doNew
        // passes -1 instead.
        var editManager = new SubDatasetDialogEditManager<Relation>(StammbaumFrame.getInstance(), personView, DatasetType.Relation, RelationsTablePanel.this, personView.getPerson(), null, row);
        var editPanel = new RelationsEditPanel(editManager);
        new DatasetDialog<Relation>(editManager, editPanel, I18n.t("subpanel.relations.title"));
      }

      // new
      @Override
      public void doNew()
      {
        var editManager = new SubDatasetDialogEditManager<Relation>(StammbaumFrame.getInstance(), personView, DatasetType.Relation, RelationsTablePanel.this, personView.getPerson(), null, -1);
        var editPanel = new RelationsEditPanel(editManager);
        new DatasetDialog<Relation>(editManager, editPanel, I18n.t("subpanel.relations.title"));
      }

      @Override
      public void duplicate(int id)
      {
        // An id with no row in the model makes duplicate a no-op.
        int row = tableModel.getRowById(id);
        if (row < 0) return;

        // The clone is prepared as a new dataset by configNewDataset. It is then handed to the
        // manager as its initial dataset with row -1, so saving adds a row instead of changing the
        // original.
        Relation dataset = tableModel.getDatasetAt(row).clone();
        tableModel.configNewDataset(dataset);

        var editManager = new SubDatasetDialogEditManager<Relation>(StammbaumFrame.getInstance(), personView, DatasetType.Relation, RelationsTablePanel.this, personView.getPerson(), dataset, -1);
        var editPanel = new RelationsEditPanel(editManager);
        new DatasetDialog<Relation>(editManager, editPanel, I18n.t("subpanel.relations.title"));
      }

      @Override
      public void delete(int[] ids)
      {
        // Only the first id locates the dataset handed to the edit manager. All ids are then
        // passed on to doDelete.
        int row = getTableModel().getRowById(ids[0]);
        Relation dataset = getTableModel().getDatasetAt(row);
        var editManager = new SubDatasetDialogEditManager<Relation>(StammbaumFrame.getInstance(), personView, DatasetType.Relation, RelationsTablePanel.this, personView.getPerson(), dataset, -1);
        editManager.doDelete(ids);
      }

    });
  }

}
