/*
 * Adapts the current person's events to a table. Each row is one event, and each column index maps
 * to an event property for reading; five columns can be written back. Columns 1 and 2, the
 * category id and position, are read-only and derived from the event's category. Rows are read
 * from getPerson().getEvents(), while additions and removals go through the shared App.events
 * store, and a new event's id is one above that store's last id.
 */
package de.soldetia.code.stammbaum.ui.subpanels;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.ColumnSort;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.util.I18n;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class EventsTableModel extends AdvancedTableModel<Event> {
  private static final long serialVersionUID = 1L;

  /**
   * ID_IDX comes from the base class. These indices must stay in step with the switch statements
   * below and with the bindings in EventsEditPanel.
   */
  public static final int CATEGORY_ID_IDX       = 1;
  public static final int CATEGORY_POSITION_IDX = 2;
  public static final int CATEGORY_IDX          = 3;
  public static final int DATE_IDX              = 4;
  public static final int LABEL_IDX             = 5;
  public static final int LOCATION_IDX          = 6;
  public static final int NOTES_IDX             = 7;

  /**
   * One more than NOTES_IDX, so columns 0 through 7 are reported to the table.
   */
  public static final int COL_COUNT = 8;

  //===========================================================================

  private static final List<View> DEFAULT_VIEWS = new ArrayList<View>();
  static {
    { View view = new View("Standard");
      view.addColumn(createColumn(CATEGORY_IDX));
      view.addColumn(createColumn(DATE_IDX));
      view.addColumn(createColumn(LOCATION_IDX));
      // Rows are ordered by each category's position value, and events with equal positions are
      // then ordered by date.
      view.addColumnSort(new ColumnSort(CATEGORY_POSITION_IDX, 0));
      view.addColumnSort(new ColumnSort(DATE_IDX, 0));
      DEFAULT_VIEWS.add(view);
    }
  }

  //===========================================================================

  @Override
  public DatasetType getDatasetType() {
    return DatasetType.Event;
  }

  //===========================================================================

  @Override
  public String getColumnName(int col) {
    switch (col) {
    case ID_IDX:                  return I18n.t("col.short.id");
    case CATEGORY_ID_IDX:         return I18n.t("col.short.catId");
    case CATEGORY_POSITION_IDX:   return I18n.t("col.short.catPos");
    case CATEGORY_IDX:            return I18n.t("col.category");
    case DATE_IDX:                return I18n.t("col.date");
    case LABEL_IDX:               return I18n.t("col.label");
    case LOCATION_IDX:            return I18n.t("col.location");
    case NOTES_IDX:               return I18n.t("col.notes");
    }
    // An index outside the known columns gets no header name.
    return null;
  }

  @Override
  public Class<?> getColumnClass(int col) {
    switch (col) {
    case ID_IDX:                  return Integer.class;
    case CATEGORY_ID_IDX:         return Integer.class;
    case CATEGORY_POSITION_IDX:   return Integer.class;
    case CATEGORY_IDX:            return Category.class;
    }
    // Every other column, including the date, is handled as text.
    return String.class;
  }

  @Override
  public int getRowCount() {
    // The person's event list is read on each call, so the row count follows that list without a
    // cached copy.
    return getPerson().getEvents().size();
  }

  @Override
  public int getColumnCount() {
    return COL_COUNT;
  }

  @Override
  public Event getDatasetAt(int row) {
    return getPerson().getEvents().get(row);
  }

  @Override
  public Object getValueAt(int row, int col) {
    Event event = getDatasetAt(row);
    return getValueAt(event, col);
  }

  @Override
  public Object getValueAt(Event event, int col) {
    switch (col) {
    case ID_IDX:                  return event.getId();
    case CATEGORY_ID_IDX:         return event.getCategoryId();
    // The position is read through the resolved Category, and this is the value the default view
    // sorts on.
    case CATEGORY_POSITION_IDX:   return event.getCategory().getPosition();
    case CATEGORY_IDX:            return event.getCategory();
    case DATE_IDX:                return event.getDate();
    case LABEL_IDX:               return event.getLabel();
    case LOCATION_IDX:            return event.getLocation();
    case NOTES_IDX:               return event.getNotes();
    }
    return null;
  }

  @Override
  public void setValueAtInternal(Object value, Event event, int col) {
    switch (col) {
    // The category column stores only the chosen Category's id, and the text columns store the
    // value's toString(). The id column and the two derived category columns fall to the default
    // branch and throw with the column number.
    case CATEGORY_IDX:   event.setCategoryId(((Category)value).getId()); break;
    case DATE_IDX:       event.setDate(value.toString()); break;
    case LABEL_IDX:      event.setLabel(value.toString()); break;
    case LOCATION_IDX:   event.setLocation(value.toString()); break;
    case NOTES_IDX:      event.setNotes(value.toString()); break;
    default: throw new InvalidParameterException("" + col);
    }
  }

  //===========================================================================

  @Override
  protected void addDatasetInternal(Event event) {
    // New events are added to the shared App.events store rather than straight to the person's
    // list.
    App.events.add(event);
  }

  @Override
  public Event createDefaultDataset() {
    return new Event();
  }

  @Override
  public void configNewDataset(Event event) {
    // The id is one above the store's last id, so a last id of 41 gives 42. The event is also tied
    // to the current person.
    event.setId(App.events.getLastId() + 1);
    event.setPersonId(getPerson().getId());
  }

  @Override
  public Event removeDatasetAtInternal(int row) {
    // Removal is by the row's position among this person's events, and the store is given the
    // person so it can resolve that position.
    return App.events.remove(getPerson(), row);
  }

  @Override
  public List<View> getDefaultViews() {
    // The same static list is returned on every call, so all instances of this model share it.
    return DEFAULT_VIEWS;
  }

  //===========================================================================

  private static Column createColumn(int col) {
    // Static because the static initializer builds the default view before any instance exists.
    return new Column(col, getColumnDefaultWidthInternal(col));
  }

  //===========================================================================

  @Override
  public int getColumnDefaultWidth(int col) {
    return getColumnDefaultWidthInternal(col);
  }

  /**
   * ID-like columns are 40 wide, category and date 80, label 120, and location and notes 100; any
   * other index also falls back to 100.
   */
  static int getColumnDefaultWidthInternal(int col) {
    switch (col) {
    case ID_IDX:               return 40;
    case CATEGORY_ID_IDX:      return 40;
    case CATEGORY_POSITION_IDX:return 40;
    case CATEGORY_IDX:         return 80;
    case DATE_IDX:             return 80;
    case LABEL_IDX:            return 120;
    case LOCATION_IDX:         return 100;
    case NOTES_IDX:            return 100;
    }
    return 100;
  }
}
