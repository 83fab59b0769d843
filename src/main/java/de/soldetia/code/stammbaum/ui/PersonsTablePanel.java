/*
 * Shows persons in a scalable table tied to a PersonView. Popup actions for selecting, comparing,
 * duplicating and deleting go through the inner PopupHandler to the view's edit manager and the
 * main frame, and the popup also lists relatives found by the view's detectors. The constructors
 * all chain to the last one, which installs the listeners: adding or removing a column recomputes
 * the row height and the Notes2 renderer, while the wheel and a local mouse handler scroll inside
 * Notes2 cells before passing events to the enclosing scroll pane. setStatusBar adds a sync
 * checkbox and an info label that describes the selected persons' relation. setPerson passes a new
 * reference person to the model only while sync allows it.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.control.PersonComparator;
import de.soldetia.code.stammbaum.control.ReferencesDetector;
import de.soldetia.code.stammbaum.control.RelationDetector;
import de.soldetia.code.stammbaum.control.RelativesDetector;
import de.soldetia.code.stammbaum.control.RelativesDetector2;
import de.soldetia.code.stammbaum.control.model.PartnerEntry;
import de.soldetia.code.stammbaum.model.Categories;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relatives;
import de.soldetia.code.stammbaum.persist.JsonPersistManager;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.ScrollableStringRenderer;
import de.soldetia.code.stammbaum.ui.comp.TableColumnModelAdapter;
import de.soldetia.code.stammbaum.ui.comp.TablePanel;
import de.soldetia.code.stammbaum.ui.comp.VisibilityMode;
import de.soldetia.code.stammbaum.ui.comp.listener.DefaultPopupHandler;
import de.soldetia.code.stammbaum.ui.comp.listener.PopupListener;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleElement;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScaleScrollPane;
import de.soldetia.code.stammbaum.util.FontUtil;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.Tuple;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableColumn;

/** Panel containing a table describing persons. */
public class PersonsTablePanel extends TablePanel<Person> implements PersonIndexes {

	private static final long serialVersionUID = 1L;

	/**
	 * The view this panel serves; the popup, the sync checkbox and setPerson all read its edit
	 * manager, its detectors or its current person.
	 */
	private PersonView personView;
	
	/**
	 * Stays null until setStatusBar runs, and setPerson treats null as "synced", so a panel
	 * without a status bar always follows setPerson.
	 */
	private JCheckBox chkSync;
	/**
	 * Created in setStatusBar before setInfo first writes to it; setInfo is only reached from
	 * there and from the selection listener registered there.
	 */
	private JLabel lblInfo;
	/**
	 * One renderer shared by the Notes2 column, the wheel listener and the scroll bar mouse
	 * handler; every call passes person.getId(), so scroll state is looked up per person.
	 */
	private ScrollableStringRenderer scrollableStringRenderer;
	/**
	 * Base row height read from the table in the constructor; updateColumnsAndRowHeight never goes
	 * below it.
	 */
	private int defaultBaseRowHeight;
    
    /**
     * Fits the generic popup handling to this panel: it reads the table and selection count from
     * the panel, sends actions to personView, builds its relation submenus once in initCustomItems
     * and refills them in prepareCustomItems each time the popup is prepared.
     */
    public class PopupHandler extends DefaultPopupHandler {
        
        /**
         * These stay null until initCustomItems runs, and prepareCustomItems uses them without
         * checks, so it depends on that order. All but the separator are JMenu instances, so add
         * and removeAll dispatch to JMenu and change the submenu contents.
         */
        private JSeparator miSeparator = null;
        private JMenuItem miGrandParents = null;
        private JMenuItem miParents = null;
        private JMenuItem miSiblings = null;
        private JMenuItem miPartners = null;
        private JMenuItem miChildren = null;
        private JMenuItem miGrandChildren = null;
        private JMenu miCommonParents = null;
        
        @Override
        protected JTable getTable() {
            return PersonsTablePanel.this.getTable();
        }

        @Override
        protected int getSelectedRowCount() {
            // Uses the panel's own total selection count rather than asking the JTable.
            return PersonsTablePanel.this.getTotalSelectedRowCount();
        }
        
        /**
         * There is no select dialog; select shows the person at the given model index in the
         * person view.
         */
        public boolean hasSelectDialog() { return false; }
        public void select(int index) {
            Person person = tableModel.getDatasetAt(index);
            personView.setPerson(person);
        }

        public boolean hasCompare() { return true; }
        /**
         * Needs exactly the pair accepted by canCompare. Missing persons abort. Otherwise the pair
         * is ordered by id, so ids 42 and 7 become p1 = 7 and p2 = 42. If the frame refuses the
         * view change, nothing further happens. Otherwise the comparator cursor moves to the
         * pair's candidate when one exists (index >= 0), and both rows are selected in the person
         * views.
         */
        public void compare(int[] datasetIds) {
            if (!canCompare(datasetIds))
                return;
            Person p1 = App.persons.getById(datasetIds[0]);
            Person p2 = App.persons.getById(datasetIds[1]);
            if (p1 == null || p2 == null)
                return;
            if (p1.getId() > p2.getId()) {
                Person tmp = p1; p1 = p2; p2 = tmp;
            }
            if (!StammbaumFrame.getInstance().changeView(false))
                return;
            int candIdx = PersonComparator.findCandidateIndex(p1, p2);
            if (candIdx >= 0) {
                PersonComparator.setCursor(candIdx);
            }
            int row1 = App.persons.getRow(p1);
            int row2 = App.persons.getRow(p2);
            StammbaumFrame.getInstance().getPersonViews().selectPersons(row1, row2);
        }
        
        public boolean hasNew() { return false; }
        
        /**
         * Duplication needs both the base handler's condition and the edit manager's permission.
         */
        public boolean canDuplicate() {
            if (super.canDuplicate() && personView.getEditManager().canDuplicate())
                return true;
            return false;
        }
        /**
         * After duplicating, the person panel switches to its Overview tab so the copy is shown
         * there.
         */
        public void duplicate(int index) {
            personView.getEditManager().doDuplicate(index);
            personView.getPersonPanel().setSelectedIndex(PersonPanelTabs.Overview.ordinal());
        }
        
        /**
         * A null or empty id array is never deletable, whatever the edit manager allows.
         */
        public boolean canDelete(int[] datasetIds) {
            if (datasetIds != null && datasetIds.length > 0
                && personView.getEditManager().canDelete())
                return true;
            return false;
        }
        public void delete(int[] datasetIds) {
            personView.getEditManager().doDelete(datasetIds);
        }

        @Override
        public boolean initCustomItems() {
            JPopupMenu tablePopupMenu = PersonsTablePanel.this.getTablePopupMenu();
            miSeparator = new JSeparator();
            tablePopupMenu.add(miSeparator);
            miGrandParents = new JMenu(I18n.t("personsTable.popup.grandParents"));
            tablePopupMenu.add(miGrandParents);
            miParents = new JMenu(I18n.t("personsTable.popup.parents"));
            tablePopupMenu.add(miParents);
            miSiblings = new JMenu(I18n.t("personsTable.popup.siblings"));
            tablePopupMenu.add(miSiblings);
            miPartners = new JMenu(I18n.t("personsTable.popup.partners"));
            tablePopupMenu.add(miPartners);
            miChildren = new JMenu(I18n.t("personsTable.popup.children"));
            tablePopupMenu.add(miChildren);
            miGrandChildren = new JMenu(I18n.t("personsTable.popup.grandChildren"));
            tablePopupMenu.add(miGrandChildren);
            miCommonParents = new JMenu(I18n.t("personsTable.popup.commonRoot"));
            tablePopupMenu.add(miCommonParents);
            return true;
        }
        @Override
        public void prepareCustomItems() {
            // Relation submenus need a selectable first row and a non-distinct view. The
            // common-root submenu is not touched here; it is decided separately below.
            boolean showRelations = canSelect(0) && !PersonsTablePanel.this.isDistinctView();
            if (!showRelations) {
                miSeparator.setVisible(false);
                miGrandParents.setVisible(false);
                miParents.setVisible(false);
                miSiblings.setVisible(false);
                miPartners.setVisible(false);
                miChildren.setVisible(false);
                miGrandChildren.setVisible(false);
            } else {
                int[] selectedIds = PersonsTablePanel.this.getSelectedIds();
                Person person = null;
                // With exactly one selected id that person is used; with none or several, the
                // panel's selected model row decides, and -1 leaves person null.
                if (selectedIds.length == 1) {
                    person = App.persons.getById(selectedIds[0]);
                } else {
                    int selectedModelRow = PersonsTablePanel.this.getSelectedModelRow();
                    if (selectedModelRow >= 0) {
                        person = tableModel.getDatasetAt(selectedModelRow);
                    }
                }
                if (person == null) {
                    showRelations = false;
                    miGrandParents.setVisible(false);
                    miParents.setVisible(false);
                    miSiblings.setVisible(false);
                    miPartners.setVisible(false);
                    miChildren.setVisible(false);
                    miGrandChildren.setVisible(false);
                } else {
                    // The second argument to r.get is offset from r.getSelfIndex(): -2 and -1 for
                    // the grandparent and parent rows, +1 and +2 for the child rows. Siblings use
                    // first argument 1 on the person's own row. A null result hides that submenu.
                    // addItem returns true whenever a panel exists, even an empty one, so
                    // showRelations becomes true if any group is shown.
                    RelativesDetector relativesDetector = personView.getRelativesDetector();
                    Relatives r = relativesDetector.getRelatives(person);
                    showRelations = false;
                    showRelations |= addItem(miGrandParents, r.get(0, r.getSelfIndex() - 2));
                    showRelations |= addItem(miParents, r.get(0, r.getSelfIndex() - 1));
                    showRelations |= addItem(miSiblings, r.get(1, r.getSelfIndex()));
                    showRelations |= addPartnerItems(miPartners, person);
                    showRelations |= addItem(miChildren, r.get(0, r.getSelfIndex() + 1));
                    showRelations |= addItem(miGrandChildren, r.get(0, r.getSelfIndex() + 2));
                }
            }
            // The common-root submenu is independent of the relation submenus and needs a
            // comparable pair of selected ids outside the distinct view.
            int[] selectedIds = PersonsTablePanel.this.getSelectedIds();
            boolean showCommonParents = canCompare(selectedIds) && !PersonsTablePanel.this.isDistinctView();
            if (!showCommonParents) {
                miCommonParents.setVisible(false);
            } else {
                Person p1 = App.persons.getById(selectedIds[0]);
                Person p2 = App.persons.getById(selectedIds[1]);
                RelativesDetector relativesDetector = personView.getRelativesDetector();
                // The detector may return null, or a tuple with either element null. Each non-null
                // element becomes an item, and the submenu stays visible only if at least one item
                // was added.
                Tuple<Person> cp = relativesDetector.getCommonParents(p1, p2);
                miCommonParents.removeAll();
                if (cp != null) {
                    if (cp.elem1() != null) {
                        System.out.println(cp.elem1());
                        miCommonParents.add(createPersonItem(cp.elem1()));
                    }
                    if (cp.elem2() != null) {
                        System.out.println(cp.elem2());
                        miCommonParents.add(createPersonItem(cp.elem2()));
                    }
                }
                showCommonParents = miCommonParents.getMenuComponentCount() > 0;
                miCommonParents.setVisible(showCommonParents);
            }
            // The separator shows whenever either group of custom items shows.
            miSeparator.setVisible(showRelations || showCommonParents);
        }
        
        /**
         * Lists a relatives sub-panel's persons in that panel's view order, so its own sorting and
         * filtering apply. Old items are removed first so repeated popups don't pile up entries. A
         * null panel hides the submenu.
         */
        private boolean addItem(JMenuItem mi, PersonsTablePanel panel) {
            if(panel != null) {
                mi.removeAll();
                AdvancedTableModel<Person> tableModel = panel.getTableModel();
                RowSorter<?> rowSorter = panel.getRowSorter();
                for (int viewRow = 0; viewRow < rowSorter.getViewRowCount(); ++viewRow) {
                    int modelRow = rowSorter.convertRowIndexToModel(viewRow);
                    Person p = tableModel.getDatasetAt(modelRow);
                    mi.add(createPersonItem(p));
                }
                mi.setVisible(true);
                return true;
            } else {
                mi.setVisible(false);
                return false;
            }
        }
        
        /**
         * Partners come from the view's partner detector; an empty set hides the submenu instead
         * of showing an empty one.
         */
        private boolean addPartnerItems(JMenuItem mi, Person person) {
            RelationDetector partnerDetector = personView.getPartnerDetector();
            Set<PartnerEntry> partners = partnerDetector.getPartners(person);
            if (partners.size() > 0) {
                mi.removeAll();
                for (PartnerEntry re : partners) {
                    Person otherPerson = re.person();
                    mi.add(createPersonItem(otherPerson));
                }
                mi.setVisible(true);
                return true;
            } else {
                mi.setVisible(false);
                return false;
            }
        }
        
        /**
         * The item's label is the person's toString, and choosing it makes that person current in
         * personView; the listener captures p.
         */
        private JMenuItem createPersonItem(Person p) {
            JMenuItem mi = new JMenuItem(p.toString());
            mi.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        personView.setPerson(p);
                    }
                });
            return mi;
        }
    }

	/**
	 * Chains with RESIZE scaling, no filter bar, hidden view selection and view editing, and the
	 * default view name from the configuration.
	 */
	public PersonsTablePanel(PersonView personView) {
		this(personView, ScaleMode.RESIZE, false, VisibilityMode.HIDE, VisibilityMode.HIDE);
	}
	
	/**
	 * Like the first constructor but with a chosen scale mode and initial view name.
	 */
	public PersonsTablePanel(PersonView personView, ScaleMode scaleMode, String initViewName) {
		this(personView, scaleMode, initViewName, false, VisibilityMode.HIDE, VisibilityMode.HIDE);
	}
	
	public PersonsTablePanel(PersonView personView, ScaleMode scaleMode, 
			boolean showFilterBar, VisibilityMode viewSelectMode, VisibilityMode viewEditMode) {
	    // The initial view name comes from the general configuration's default view.
	    this(personView, scaleMode, App.config.getGeneral().getDefaultView(),
	            showFilterBar, viewSelectMode, viewEditMode);
	}
	
	public PersonsTablePanel(PersonView personView, ScaleMode scaleMode, String initViewName,
            boolean showFilterBar, VisibilityMode viewSelectMode, VisibilityMode viewEditMode) {
        // The default model is a PersonsTableModel built on the view's RelativesDetector, so the
        // table's relation columns use the same detector as the popup.
        this(personView, scaleMode, new PersonsTableModel(personView.getRelativesDetector()),
                initViewName, showFilterBar, viewSelectMode, viewEditMode);
    }
	
	/**
	 * Every other constructor ends here. Passing another model skips the PersonsTableModel-only
	 * steps: cache clearing needs that type, and setPerson's cast expects it.
	 */
	public PersonsTablePanel(PersonView personView, ScaleMode scaleMode, final AdvancedTableModel<Person> tableModel, String initViewName,
			             boolean showFilterBar, VisibilityMode viewSelectMode, VisibilityMode viewEditMode) {
		super(scaleMode, tableModel, initViewName, showFilterBar, viewSelectMode, viewEditMode);
		this.personView = personView;
		this.chkSync = null;
		this.lblInfo = null;
		this.scrollableStringRenderer = new ScrollableStringRenderer();
		// Captured right after super so it reflects the table's base height before
		// updateColumnsAndRowHeight raises it for image or Notes2 columns.
		this.defaultBaseRowHeight = table.getBaseRowHeight();
		// Listeners
		table.getColumnModel().addColumnModelListener(new TableColumnModelAdapter() {
	        @Override public void columnAdded(TableColumnModelEvent e)   { updateColumnsAndRowHeight(); }
	        @Override public void columnRemoved(TableColumnModelEvent e) { updateColumnsAndRowHeight(); }
	    });
		
		table.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// When the modifiers are not exactly the scale shortcut, a wheel event over a
				// scrollable Notes2 cell scrolls that cell's text by 5 pixels per unit; for
				// example 3 units to scroll gives 15 pixels. canScroll gets the wheel direction,
				// so at the end of the text the event is not consumed and falls through.
				boolean consumed = false;
				// check if ScaleElement must be handled
				if (e.getModifiersEx() != ScaleElement.menuShortcut()) {
					Point p = e.getPoint();
					int viewRow = table.rowAtPoint(p);
					int viewCol = table.columnAtPoint(p);

					if (viewRow >= 0 && viewCol >= 0) {
						int modelCol = table.convertColumnIndexToModel(viewCol);
						if (modelCol == PersonIndexes.col(NOTES2_IDX)) {
							int modelRow = table.convertRowIndexToModel(viewRow);
							Person person = tableModel.getDatasetAt(modelRow);
							if (person != null && scrollableStringRenderer != null) {
								if (scrollableStringRenderer.canScroll(person.getId(), e.getWheelRotation())) {
									int scrollAmount = e.getUnitsToScroll() * 5; // 5 pixels per "click"
									scrollableStringRenderer.scroll(person.getId(), scrollAmount);
									// repaint the cell
									Rectangle cellRect = table.getCellRect(viewRow, viewCol, false);
									table.repaint(cellRect);
									e.consume();
									consumed = true;
								}
							}
						}
					}
				}
				// Once the table has its own wheel listener, Swing no longer sends wheel events to
				// its ancestors, so unconsumed events are forwarded by hand. The forwarded event
				// goes to the nearest JScrollPane ancestor, with coordinates converted into it.
				// This also covers events carrying the scale shortcut.
				if (!consumed) {
					Container parent = PersonsTablePanel.this.table.getParent();
					while (parent != null && !(parent instanceof JScrollPane))
						parent = parent.getParent();

					if (parent instanceof JScrollPane sp) {
						MouseWheelEvent converted = ScaleScrollPane.convertMouseWheelEvent(table, e, sp);
						sp.dispatchEvent(converted);
						// Copies consumption back so the original event is marked as handled as
						// well.
						if (converted.isConsumed()) {
							e.consume();
						}
					}
				}
			}
		});
		
		// Mouse handling for the scroll bar of a Notes2 cell
		class ScrollBarMouseHandler extends MouseAdapter {
			
			// drag scrolling state
			private boolean isDragging = false;
			/**
			 * Drag state recorded at press time: mouse y in table coordinates, scroll position,
			 * person id, cell bounds and scroll bar geometry. Dragging keeps using this geometry
			 * until the button is released.
			 */
			private int dragStartMouseY;
			private int dragStartScrollY;
			private int dragPersonId;
			private Rectangle dragCellRect;
			private int dragTrackHeight;
			private int dragThumbHeight;
			private int dragMaxScroll;
			/**
			 * At most one repeat timer runs; each new one is started only after stopTimer, and
			 * release always stops it.
			 */
			private Timer repeatTimer;

			private void stopTimer() {
				if (repeatTimer != null) {
					repeatTimer.stop();
					repeatTimer = null;
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) return;
				Point p = e.getPoint();
				int viewRow = table.rowAtPoint(p);
				int viewCol = table.columnAtPoint(p);
				if (viewRow < 0 || viewCol < 0) return;

				// check if notes2 column
				int modelCol = table.convertColumnIndexToModel(viewCol);
				if (modelCol != PersonIndexes.col(NOTES2_IDX)) return;

				// check if person and scroll bar available
				int modelRow = table.convertRowIndexToModel(viewRow);
				Person person = tableModel.getDatasetAt(modelRow);
				if (person == null || scrollableStringRenderer == null) return;
				int maxScroll = scrollableStringRenderer.getMaxScroll(person.getId());
				if (maxScroll <= 0) return;

				// check if scrollbar
				Rectangle cellRect = table.getCellRect(viewRow, viewCol, false);
				int sbWidth = scrollableStringRenderer.getScrollBarWidth();
				int sbX = cellRect.x + cellRect.width - sbWidth;
				if (p.x < sbX) return;

				// Notes2 cell is clicked -> ensure row selection
				e.consume();
				if (!table.isRowSelected(viewRow)) {
					table.setRowSelectionInterval(viewRow, viewRow);
				}

				// arrow button area
				int btnHeight = sbWidth;
				int trackY = cellRect.y + btnHeight;
				int trackHeight = Math.max(1, cellRect.height - 2 * btnHeight);
				// The thumb is proportional to the visible share of the text, at least 14 pixels,
				// and capped at the track height for very short cells.
				int thumbHeight = Math.max(14, (int) ((float) cellRect.height / (cellRect.height + maxScroll) * trackHeight));
				if (thumbHeight > trackHeight) {
					thumbHeight = trackHeight;
				}

				int currentScroll = scrollableStringRenderer.getScrollPosition(person.getId());
				int availableTrack = trackHeight - thumbHeight;
				int thumbY = trackY + (availableTrack > 0 ? (int) ((float) currentScroll / maxScroll * availableTrack) : 0);

				// Five zones are checked in order: up button, down button, thumb, above thumb,
				// below thumb. Buttons step 15 pixels and repeat every 50 ms; paging steps one
				// cell height and repeats every 100 ms. Both wait 300 ms before repeating. Each
				// zone scrolls once at once, so a quick click still moves.
				if (p.y < trackY) {
					// arrow up button
					scrollableStringRenderer.scroll(person.getId(), -15);
					table.repaint(cellRect);
					stopTimer();
					// The timer captures this press's person and cell rectangle, so it keeps
					// scrolling the same cell until release.
					repeatTimer = new Timer(50, evt -> {
						scrollableStringRenderer.scroll(person.getId(), -15);
						table.repaint(cellRect);
					});
					repeatTimer.setInitialDelay(300);
					repeatTimer.start();
				} else if (p.y >= trackY + trackHeight) {
					// arrow down button
					scrollableStringRenderer.scroll(person.getId(), 15);
					table.repaint(cellRect);
					stopTimer();
					repeatTimer = new Timer(50, evt -> {
						scrollableStringRenderer.scroll(person.getId(), 15);
						table.repaint(cellRect);
					});
					repeatTimer.setInitialDelay(300);
					repeatTimer.start();
				} else if (p.y >= thumbY && p.y < thumbY + thumbHeight) {
					// On thumb -> start drag scrolling
					isDragging = true;
					dragStartMouseY = p.y;
					dragStartScrollY = currentScroll;
					dragPersonId = person.getId();
					dragCellRect = cellRect;
					dragTrackHeight = trackHeight;
					dragThumbHeight = thumbHeight;
					dragMaxScroll = maxScroll;
				} else if (p.y < thumbY) {
					// Above the thumb -> page up
					scrollableStringRenderer.scroll(person.getId(), -cellRect.height);
					table.repaint(cellRect);
					stopTimer();
					repeatTimer = new Timer(100, evt -> {
						scrollableStringRenderer.scroll(person.getId(), -cellRect.height);
						table.repaint(cellRect);
					});
					repeatTimer.setInitialDelay(300);
					repeatTimer.start();
				} else {
					// Below the thumb -> page down
					scrollableStringRenderer.scroll(person.getId(), cellRect.height);
					table.repaint(cellRect);
					stopTimer();
					repeatTimer = new Timer(100, evt -> {
						scrollableStringRenderer.scroll(person.getId(), cellRect.height);
						table.repaint(cellRect);
					});
					repeatTimer.setInitialDelay(300);
					repeatTimer.start();
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (isDragging) {
					e.consume();
					int deltaY = e.getY() - dragStartMouseY;
					int availableTrack = dragTrackHeight - dragThumbHeight;
					if (availableTrack > 0) {
						int newScroll = dragStartScrollY + Math.round((float) deltaY * dragMaxScroll / availableTrack);
						scrollableStringRenderer.setScroll(dragPersonId, newScroll);
						table.repaint(dragCellRect);
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				stopTimer();
				if (isDragging) {
					isDragging = false;
					e.consume();
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				Point p = e.getPoint();
				int viewRow = table.rowAtPoint(p);
				int viewCol = table.columnAtPoint(p);
				if (viewRow >= 0 && viewCol >= 0) {
					int modelCol = table.convertColumnIndexToModel(viewCol);
					if (modelCol == PersonIndexes.col(NOTES2_IDX)) {
						int modelRow = table.convertRowIndexToModel(viewRow);
						Person person = tableModel.getDatasetAt(modelRow);
						if (person != null && scrollableStringRenderer != null) {
							if (scrollableStringRenderer.getMaxScroll(person.getId()) > 0) {
								Rectangle cellRect = table.getCellRect(viewRow, viewCol, false);
								int sbWidth = scrollableStringRenderer.getScrollBarWidth();
								int sbX = cellRect.x + cellRect.width - sbWidth;
								if (p.x >= sbX) {
									table.setCursor(Cursor.getDefaultCursor());
									return;
								}
							}
						}
					}
				}
				table.setCursor(Cursor.getDefaultCursor());
			}
		}
		// One instance serves as both mouse and motion listener, so press, drag and release share
		// the drag fields.
		ScrollBarMouseHandler sbHandler = new ScrollBarMouseHandler();
		table.addMouseListener(sbHandler);
		table.addMouseMotionListener(sbHandler);
		
		// The popup is installed last, after the other listeners; a subclass returning null from
		// createPopupHandler gets no popup.
		PopupListener popupHandler = createPopupHandler();
        if (popupHandler != null) {
            installPopupMenu(popupHandler);
		}
	}
	
	@Override
    public void initColumns(List<Column> columns) {
        super.initColumns(columns);
        updateColumnsAndRowHeight();
    }

    // Recalculate row height
	// Called by table.getColumnModel().addColumnModelListener()
    public void updateColumnsAndRowHeight() {
        // Newly added TableColumns carry no custom renderer, so the Notes2 renderer is set on each
        // call for every visible Notes2 column.
        if (table == null) {
			return;
		}

        // Set cell renderer and new target base row height
        // according to minimum values for the current columns
        Enumeration<TableColumn> colEnum = table.getColumnModel().getColumns();
        boolean hasNotes2 = false;
        boolean hasImage = false;
        while (colEnum.hasMoreElements()) {
            TableColumn tc = colEnum.nextElement();
            if (tc.getModelIndex() == PersonIndexes.col(NOTES2_IDX)) {
                // set custom renderers for the notes2 column
                if (scrollableStringRenderer != null) {
                    tc.setCellRenderer(scrollableStringRenderer);
                }
				hasNotes2 = true;
            } else if (tc.getModelIndex() == PersonIndexes.col(IMAGE_IDX)) {
                hasImage = true;
            }
        }
        // The target is the largest of the default height and the minimums of the visible image
        // and Notes2 columns. For example, default 20, image minimum 64 and Notes2 minimum 80 with
        // both columns shown give 80.
        int targetHeight = defaultBaseRowHeight;
        if (hasImage) {
            int minImage = App.config.getGeneral().getMinRowHeightImage();
            targetHeight = Math.max(targetHeight, minImage);
        }
        if (hasNotes2) {
            int minNotes2 = App.config.getGeneral().getMinRowHeightNotes2();
            targetHeight = Math.max(targetHeight, minNotes2);
        }

        // Apply row height only when base or actual height changed.
        int expectedRowHeight = Math.max(2, (int) Math.round(targetHeight * table.getCurrentScaleFactor()));
        if (table.getBaseRowHeight() != targetHeight || table.getRowHeight() != expectedRowHeight) {
            table.setBaseRowHeight(targetHeight);
            table.setRowHeight(expectedRowHeight);
        }

        // clear the image cache if image caching is disabled
        if (App.config.getImageCacheSizeInBytes() == 0L && tableModel instanceof PersonsTableModel ptm) {
            ptm.clearImageCache();
            table.repaint();
        }
	}

	/**
	 * Overridable hook; the constructor installs whatever it returns, and null means no popup.
	 */
	protected PopupListener createPopupHandler() {
        return new PopupHandler();
	}

	/**
	 * Overridable hook for the submenu type used in the header popup.
	 */
	protected JMenu createMenu(String label) {
        return new JMenu(label);
	}
	
	/**
	 * Builds the header popup with one toggle item per model column, with the birth/death,
	 * references, sub-table and debugging columns grouped into submenus.
	 */
	protected void addTableHeaderPopupMenuItems(JPopupMenu popupMenu) {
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
        popupMenu.add(createHeaderPopupMenuItem(PersonIndexes.col(COUNT_IDX)));
        JMenuItem menu;
        menu = popupMenu.add(createMenu(I18n.t("personsTable.header.birthDeath")));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(MIN_DATE_OF_BIRTH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(MAX_DATE_OF_BIRTH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(YEAR_OF_BIRTH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(MONTH_OF_BIRTH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(DAY_OF_BIRTH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(MIN_DATE_OF_DEATH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(MAX_DATE_OF_DEATH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(YEAR_OF_DEATH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(MONTH_OF_DEATH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(DAY_OF_DEATH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(AGE_SINCE_BIRTH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(MIN_AGE_SINCE_BIRTH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(MAX_AGE_SINCE_BIRTH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(AGE_SINCE_DEATH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(MIN_AGE_SINCE_DEATH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(MAX_AGE_SINCE_DEATH_IDX)));
        menu = popupMenu.add(createMenu(I18n.t("personsTable.header.references")));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(IS_ANCESTOR_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(IS_DESCENDANT_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(IS_RELATIVE_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(IS_REFERENCED_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_CATEGORY_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_LABEL_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_WIDTH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(LEGAL_DEGREE_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_GENERATION_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_HORIZON_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_PATH_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(RELATIVE_BRANCHES_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(REFERENCE_CATEGORY_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(REFERENCE_CATEGORY2_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(REFERENCE_LABEL_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(REFERENCE_LABEL2_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(DISTANCE_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(REFERENCE_GENERATION_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(REFERENCE_HORIZON_IDX)));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(REFERENCE_PATH_IDX)));
        // The cast holds because createMenu returns a JMenu and JPopupMenu.add returns the item it
        // was given.
        JMenu subTablesMenu = (JMenu) popupMenu.add(createMenu(I18n.t("personsTable.header.subtables")));
        // Category columns follow the basic ones back to back in CATEGORIES_DATA order. If
        // BASIC_COL_COUNT is B and the first categories hold 3 entries, their columns are B to B+2
        // and the next group starts at B+3.
        int offset = BASIC_COL_COUNT;
        for (CategoriesData cg : CATEGORIES_DATA) {
            Categories cs = cg.categories();
            menu = subTablesMenu.add(createMenu(cg.label() + "..."));
            for (int i = 0; i < cs.getSize(); ++i) {
                menu.add(createHeaderPopupMenuItem(offset + i));
            }
            offset += cs.getSize();
        }
        menu = popupMenu.add(createMenu(I18n.t("personsTable.header.debugging")));
        menu.add(createHeaderPopupMenuItem(PersonIndexes.col(REDUNDANT_ASSOCIATIONS_CANDIDATE_IDX)));
	}

	public void setStatusBar() {
		super.setStatusBar();
		// West panel
		JPanel westPanel = getWestPanel();
		// The checkbox starts from the saved configuration value, and index 0 puts it first in the
		// west panel.
		boolean doSync = App.config.getSyncPersonTable();
		chkSync = new JCheckBox(I18n.t("personsTable.sync"), doSync);
		FontUtil.setRegularFont(chkSync);
		chkSync.setMargin(new Insets(0, 0, 0, 0));
		westPanel.add(chkSync, 0);
		// Turning sync on at once pushes the edit manager's current person into the model,
		// catching up on changes ignored while sync was off. Each toggle is saved to the
		// configuration immediately; if saving fails, an error dialog appears and the new checkbox
		// state is kept.
		chkSync.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (chkSync.isSelected()) {
					Person person = personView.getEditManager().getPerson();
					tableModel.setPerson(person);
				}
				App.config.setSyncPersonTable(chkSync.isSelected());
				try {
					JsonPersistManager.saveConfig();
				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(StammbaumFrame.getInstance(),
							I18n.t("error.configSave"), I18n.t("dialog.error"),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		// Center panel
		JPanel infoPanel = new JPanel(new UiKit.StatusBarRowLayout(0, 7));
		infoPanel.setOpaque(false);
		lblInfo = new ScaleLabel();
		// Called only after lblInfo is created, since setInfo writes to it without a null check.
		setInfo();
		FontUtil.setRegularFont(lblInfo);
		infoPanel.add(lblInfo);
		getStatusBar().add(BorderLayout.CENTER, infoPanel);
		// Listener
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					setInfo(); 
				}
		});
		// When the frame moves, the checkbox and the label are revalidated.
		StammbaumFrame.getInstance().addComponentListener(new ComponentAdapter() {
				public void componentMoved(ComponentEvent e) {
					chkSync.revalidate();
					lblInfo.revalidate();
				}
		});
	}
	
	/**
	 * Id of the person selected when exactly one row was selected; setInfo uses it to put the
	 * person chosen first in front when a second row is added. It starts at 0.
	 */
	private int firstSelectedId = 0;
	
	/**
	 * The text is empty in the distinct view or outside the simple view. With two rows selected it
	 * shows their relation, first-chosen person first. Otherwise, if any visible column depends on
	 * the reference person, it names that person; failing that, with one row selected it shows how
	 * the reference person relates to the selected one, and otherwise it is empty.
	 */
	private void setInfo() {
		// init selection data
		int selCount = selectionModel.getSelectedItemsCount();
		
		if (isDistinctView() || !StammbaumFrame.getInstance().isSimpleView()) {
			lblInfo.setText("");
		} else {
			if (selCount == 1) {
				firstSelectedId = getSelectedIds()[0];
			}
			if (selCount == 2) {
				int[] selectedIds = getSelectedIds();
				Person p1 = App.persons.getById(selectedIds[0]);
				Person p2 = App.persons.getById(selectedIds[1]);
				// For example, if id 9 was selected first and the ids come back as 4 and 9, they
				// are swapped so p1 is 9 and p2 is 4.
				if (firstSelectedId == p2.getId()) {
					Person h = p1;
					p1 = p2;
					p2 = h;
				}
				setInfo(p1, p2);
			} else {
				boolean refNeeded = false;
				// check for parent dependent columns in the view
				for (int i = 0; i < table.getColumnCount(); ++i) {
					int modelCol = table.convertColumnIndexToModel(i);
					if (tableModel.isParentDependent(modelCol)) {
						refNeeded = true;
						break;
					}
				}
				if (refNeeded) {
					Person person = tableModel.getPerson();
					lblInfo.setText(I18n.t("personsTable.refPrefix") + person);
				} else {
					if (selCount == 1) {
						Person p1 = tableModel.getPerson();
						Person p2 =  App.persons.getById(firstSelectedId);
						setInfo(p1, p2);
					} else {
						lblInfo.setText("");
					}
				}
			}
		}
	}
	
	/**
	 * Finds the label of p2 as seen from p1 through a RelativesDetector2 rooted at p1's id. A
	 * non-empty label is wrapped in the localized text with p2's id, then p1's id; an empty label
	 * clears the info text.
	 */
	private void setInfo(Person p1, Person p2) {
		ReferencesDetector rd = new RelativesDetector2(p1.getId());
		String label = rd.getLabel(p2.getId(), false, false);
		if (!(label.length() == 0)) {
			label = I18n.t("personsTable.relationFor", p2.getId(), p1.getId(), label);
		}
		lblInfo.setText(label);
	}

	/** Sets a new person to check against. */
	public void setPerson(Person person) {
		// If the same instance is set again, only the model caches are dropped so derived values
		// are recomputed; this branch casts, so it expects a PersonsTableModel.
		if (tableModel.getPerson() == person) {
		    ((PersonsTableModel) tableModel).invalidateCaches();
			return;
		}
		// A different person reaches the model only while sync is on or before the status bar
		// exists; otherwise it is ignored until sync is turned on again.
		if (chkSync == null || chkSync.isSelected()) {
			tableModel.setPerson(person);
		}
	}
	
	/** Gets the list of all person in order of the table rows. */
	public Person[] getPersons() {
		// Rows are read in view order; the model row is looked up in this panel's table model.
		Person[] persons = new Person[getViewRowCount()];
		// The array length is the view row count, so rows hidden by the filter are not included
		// and the order follows the current sort.
		for (int viewIdx = 0; viewIdx < persons.length; ++viewIdx) {
			int modelIdx = rowSorter.convertRowIndexToModel(viewIdx);
			Person person = tableModel.getDatasetAt(modelIdx);
			persons[viewIdx] = person;
		}
		return persons;
	}

}
