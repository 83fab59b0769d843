package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.listener.PopupListener;
import de.soldetia.code.stammbaum.ui.config.SettingsUiKit;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.DefaultPopupManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleScrollPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleTable;
import de.soldetia.code.stammbaum.ui.scale.ScaleTableColumn;
import de.soldetia.code.stammbaum.util.FontUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

public abstract class TablePanel<T extends Dataset<T>>
		extends AbstractPanel implements SelectableTable {

	private static final long serialVersionUID = 1l;

	protected ScaleTable table;
	protected AdvancedTableModel<T> tableModel;
	protected ListSelectionModel selectionModel;
	protected TableRowSorter<? extends AdvancedTableModel<T>> rowSorter;
	private TablePanelGroup<T> tablePanelGroup;
	// Set while the table is part of a TableSelectionGroup (tiles acting as one list).
	private TableSelectionGroup tableSelectionGroup;

	private PopupListener popupListener;
	private JPopupMenu tablePopupMenu;

	private FilterPanel<T> filterPanel;

	private JTableHeader tableHeader;
	private TableColumnModel tableColumnModel;

	private JPopupMenu popupMenu;
	// The column check items of the header popup, wherever they sit in its submenus.
	private List<JCheckBoxMenuItem> headerMenuItems = new ArrayList<>();

	// Tab card header (installTabCardChrome): title and person, read anew on every refresh.
	private Supplier<String> tabCardTitle;
	private Supplier<Person> tabCardPerson;
	private ScalePanel tabCardHeader;
	private JLabel lblTabCardTitle;
	private JLabel lblTabCardPerson;

	private JLabel lblCount;

	private JLabel lblSelectionCount;

	private int popupRow;
	private JMenuItem miSelect;
	private JMenuItem miCompare;
	private JMenuItem miSelectFile;
	private JMenuItem miUp;
	private JMenuItem miDown;
	private JMenuItem miRename;
	private JMenuItem miCategories;
	private JMenuItem miCreateMediaCategory;
	private JMenuItem miNew;
	private JMenuItem miDuplicate;
	private JMenuItem miDelete;
	private JMenuItem miTakeOver;

	///////////////////////////////////////////////////////////////////////////
	// Constructors

	protected TablePanel(ScaleMode scaleMode,
			AdvancedTableModel<T> tableModel) {
		this(scaleMode,
				tableModel,
				false);
	}

	protected TablePanel(ScaleMode scaleMode,
			AdvancedTableModel<T> tableModel, boolean showFilterBar) {
		this(scaleMode,
				tableModel,
				showFilterBar,
				VisibilityMode.HIDE,
				VisibilityMode.HIDE);
	}

	protected TablePanel(ScaleMode scaleMode,
			AdvancedTableModel<T> tableModel, boolean showFilterBar,
			VisibilityMode viewSelectMode, VisibilityMode viewEditMode) {
		this(scaleMode,
				tableModel,
				"Standard",
				showFilterBar,
				viewSelectMode,
				viewEditMode);
	}

	protected TablePanel(ScaleMode scaleMode,
			AdvancedTableModel<T> tableModel, String initViewName) {
		this(scaleMode,
				tableModel,
				initViewName,
				false);
	}

	protected TablePanel(ScaleMode scaleMode,
			AdvancedTableModel<T> tableModel,
			String initViewName, boolean showFilterBar) {
		this(scaleMode,
				tableModel,
				initViewName,
				showFilterBar,
				VisibilityMode.HIDE,
				VisibilityMode.HIDE);
	}

	/**
	 * Every shorter constructor ends here. The defaults are the view name "Standard", a hidden
	 * filter bar and HIDE for both visibility modes.
	 */
	protected TablePanel(ScaleMode scaleMode,
			AdvancedTableModel<T> tableModel,
			String initViewName, boolean showFilterBar,
			VisibilityMode viewSelectMode, VisibilityMode viewEditMode) {

		super(scaleMode);

		this.tableModel = tableModel;

		// The status labels and the popup listener stay null until setStatusBar and
		// installPopupMenu are called.
		lblCount = null;
		lblSelectionCount = null;
		popupMenu = null;
		popupListener = null;
		tablePopupMenu = null;
		tableSelectionGroup = null;
		popupRow = -1;

		tableColumnModel = new DefaultTableColumnModel();
		table = new ScaleTable(tableModel,
				tableColumnModel);
		// Auto-resize is off so columns keep their preferred widths, which the layout width and
		// base bounds are built from.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (SwingUtilities.isLeftMouseButton(event)) {
					if (event.getClickCount() == 2) {
						popupRow = -1;
						onSelect();
					}
				}
			}
		});

		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				"Enter");
		table.getActionMap().put("Enter",
				new AbstractAction() {
					private static final long serialVersionUID = 1L;

					@Override
					public void actionPerformed(ActionEvent ae) {
						popupRow = -1;
						onSelect();
					}
				});

		tableHeader = table.getTableHeader();
		rowSorter = new TableRowSorter<>(tableModel);
		// Rows are re-sorted when their data changes, not only when the sort order changes.
		rowSorter.setSortsOnUpdates(true);
		table.setRowSorter(rowSorter);

		JScrollPane scrollPane = new ScaleScrollPane(table);
		dialogPanel.add(scrollPane);

		selectionModel = table.getSelectionModel();
		selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		selectionModel.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// A new selection drops the row of an earlier right-click (see getSelectedModelRow).
				popupRow = -1;
				// lblSelectionCount is null until setStatusBar runs.
				if (lblSelectionCount != null) {
					setSelectionCount();
				}
			}
		});

		rowSorter.addRowSorterListener(new RowSorterListener() {
			@Override
			public void sorterChanged(RowSorterEvent e) {
				// lblCount stays null until setStatusBar runs. The label is updated only when
				// filtering or a model change altered the number of visible rows; a pure re-sort
				// leaves it alone.
				if (lblCount != null) {
					if (e.getPreviousRowCount() != rowSorter.getViewRowCount()) {
						setCount();
					}
				}
			}
		});

		tableModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// While the sorter neither sorts nor filters it fires no event, so the count is
				// read again once the sorter has taken in the model change.
				SwingUtilities.invokeLater(() -> {
					if (lblCount != null) {
						setCount();
					}
				});
			}
		});

		filterPanel = new FilterPanel<>(this,
				initViewName,
				viewSelectMode,
				viewEditMode);
		filterPanel.setVisible(showFilterBar);
		add(BorderLayout.NORTH, filterPanel);

		// Each panel starts in its own group, holding only itself. setTablePanelGroup can replace
		// that group later.
		tablePanelGroup = new TablePanelGroup<>();
		tablePanelGroup.addTablePanel(this);
	}

	///////////////////////////////////////////////////////////////////////////
	// Column handling

	public void initColumns(List<Column> columns) {
		if (columns.size() > 0) {
			TableColumnModel cm = getTableColumnModel();
			while (cm.getColumnCount() != 0) {
				TableColumn tc = cm.getColumn(0);
				getTable().removeColumn(tc);
			}
			for (Column column : columns) {
				TableColumn tc = new ScaleTableColumn(column.getFieldIndex(),
						column.getWidth());
				getTable().addColumn(tc);
			}
			if (hasBaseBounds()) {
				updateBaseBounds();
			}
		}
	}

	/**
	 * The given list is cleared and filled in view order, each entry holding the model index and
	 * the unscaled base width. Every column in the model must therefore be a ScaleTableColumn.
	 */
	public void addColumns(List<Column> columns) {
		columns.clear();
		for (int i = 0; i < getTableColumnModel().getColumnCount(); i++) {
			ScaleTableColumn tc = (ScaleTableColumn) getTableColumnModel()
					.getColumn(i);
			Column column = new Column(getTable().convertColumnIndexToModel(i),
					tc.getBaseWidth());
			columns.add(column);
		}
	}

	/**
	 * Width is the sum of the visible columns' preferred widths plus 35, e.g. columns of 100 and
	 * 80 give 215. Only the width of the base bounds changes; x, y and height are kept.
	 */
	void updateBaseBounds() {
		int layoutWidth = 0;
		for (int viewCol = 0; viewCol < table.getColumnModel().getColumnCount(); viewCol++) {
			TableColumn tc = table.getColumnModel().getColumn(viewCol);
			layoutWidth += tc.getPreferredWidth();
		}
		layoutWidth += 35;
		Rectangle baseBounds = getBaseBounds();
		baseBounds.width = layoutWidth;
		setBaseBounds(baseBounds);
	}

	void columnWidthChanged() {
		updateBaseBounds();
	}

	/**
	 * The menu item's action command holds the model column index, as set in
	 * createHeaderPopupMenuItem. A view index below 0 means the column is not shown, so a column is
	 * only added when it is missing and only removed when it is present.
	 */
	void columnModelChanged(ItemEvent e) {
		JCheckBoxMenuItem mi = (JCheckBoxMenuItem) e.getItem();
		int modelIdx = Integer.parseInt(mi.getActionCommand());
		if (mi.isSelected()) {
			if (table.convertColumnIndexToView(modelIdx) < 0) {
				ScaleTableColumn tc = new ScaleTableColumn(modelIdx,
						tableModel.getColumnDefaultWidth(modelIdx));
				tc.scale(1.0);
				// Add the column to the table
				table.addColumn(tc);
				// Set the new created column on the right position
				table.moveColumn(table.getColumnCount() - 1,
						tablePanelGroup.getSelectedColumn() + 1);
			}
		}
		else {
			int viewIdx = table.convertColumnIndexToView(modelIdx);
			if (viewIdx >= 0) {
				TableColumn tc = tableColumnModel.getColumn(viewIdx);
				table.removeColumn(tc);
			}
		}
		// Clears any drag state left on the header after the column model has changed.
		tableHeader.setDraggedColumn(null);
	}

	///////////////////////////////////////////////////////////////////////////
	// Layout

	public TablePanelGroup<T> getTablePanelGroup() {
		return tablePanelGroup;
	}

	public void setTablePanelGroup(TablePanelGroup<T> tablePanelGroup) {
		this.tablePanelGroup = tablePanelGroup;
	}

	public void setDynamicWidth() {
		tablePanelGroup.setDynamicWidth();
	}

	public int getViewRowCount() {
		return rowSorter.getViewRowCount();
	}

	public int getLayoutWidth() {
		int width = 0;
		for (int viewCol = 0; viewCol < table.getColumnModel().getColumnCount(); viewCol++) {
			TableColumn tc = table.getColumnModel().getColumn(viewCol);
			width += tc.getPreferredWidth();
		}
		// Same sum as in updateBaseBounds: preferred widths plus 35. Both places must change
		// together or the base bounds and the layout width will differ.
		width += 35;
		return width;
	}

	public int getLayoutHeight() {
		// Rows times row height plus 50, capped at getLayoutMaxHeight(). For example, 3 rows of 20
		// give 110, while 10 rows of 20 give 250, which is cut to 150. With no visible rows the
		// height is 50.
		int height = getViewRowCount() * table.getRowHeight() + 50;
		if (height > getLayoutMaxHeight()) {
			height = getLayoutMaxHeight();
		}
		return height;
	}

	public int getLayoutMaxHeight() {
		return 150;
	}

	public PopupListener getPopupListener() {
		return popupListener;
	}

	/**
	 * Sets the listener that double-click, Enter and the table popup menu act on, and adds the
	 * listener's entries to the table's popup menu. Call it once per panel.
	 */
	public void installPopupMenu(PopupListener popupListener) {
		this.popupListener = popupListener;
		setTablePopupMenu();
	}

	/**
	 * The table's popup menu: the default entries of the table (copy rows, copy cell) followed by
	 * those of installPopupMenu. Null before installPopupMenu.
	 */
	public JPopupMenu getTablePopupMenu() {
		return tablePopupMenu;
	}

	/**
	 * popupListener must be set before this call. All item fields are reset to null so the
	 * right-click handler only updates items that exist for this listener. The entries go into the
	 * menu that DefaultPopupManager shows for the table, after its default entries; the
	 * enablement is refreshed by a popup updater before every showing.
	 */
	private void setTablePopupMenu() {
		tablePopupMenu = DefaultPopupManager.preparePopupMenu(table);
		int defaultItemCount = tablePopupMenu.getComponentCount();

		boolean hasCustomItems = false;

		if (popupListener.hasSelectPerson()) {
			JMenuItem miShowPerson = new JMenuItem(I18n.t("popup.showPerson"));
			tablePopupMenu.add(miShowPerson);
			miShowPerson.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int modelRow = getSelectedModelRow();
					if (modelRow >= 0) {
						popupListener.selectPerson(modelRow);
					}
				}
			});
			hasCustomItems = true;
		}

		miSelect = null;
		miCompare = null;
		miSelectFile = null;
		miUp = null;
		miDown = null;
		miRename = null;
		miCategories = null;
		miCreateMediaCategory = null;
		miNew = null;
		miDuplicate = null;
		miDelete = null;
		miTakeOver = null;

		if (popupListener.hasSelect()) {
			String label = popupListener.getSelectLabel();
			if (popupListener.hasSelectDialog()) {
				label += "...";
			}
			miSelect = new JMenuItem(label);
			tablePopupMenu.add(miSelect);
			miSelect.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onSelect();
				}
			});
			KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
			// Each shortcut runs the menu item's only action listener, so the key and the menu
			// entry run the same code, and only while the entry would be enabled (whenEnabled).
			// The keys act only while the table itself has focus.
			table.registerKeyboardAction(whenEnabled(miSelect),
					keyStroke,
					JComponent.WHEN_FOCUSED);
			miSelect.setAccelerator(keyStroke);
			hasCustomItems = true;
		}

		if (popupListener.hasCompare()) {
			miCompare = new JMenuItem(I18n.t("table.compare"));
			tablePopupMenu.add(miCompare);
			miCompare.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int[] selectedDatasetIds = getSelectedIds();
					popupListener.compare(selectedDatasetIds);
				}
			});
			KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
			table.registerKeyboardAction(whenEnabled(miCompare),
					keyStroke,
					JComponent.WHEN_FOCUSED);
			miCompare.setAccelerator(keyStroke);
			hasCustomItems = true;
		}

		if (popupListener.hasSelectFile()) {
			miSelectFile = new JMenuItem(I18n.t("table.selectFile"));
			tablePopupMenu.add(miSelectFile);
			miSelectFile.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					popupListener.selectFile();
				}
			});
			KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0);
			table.registerKeyboardAction(whenEnabled(miSelectFile),
					keyStroke,
					JComponent.WHEN_FOCUSED);
			miSelectFile.setAccelerator(keyStroke);
			hasCustomItems = true;
		}

		if (popupListener.hasMove()) {
			miUp = new JMenuItem(I18n.t("common.up"));
			tablePopupMenu.add(miUp);
			miUp.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int[] modelRows = getSelectedModelRows();
					popupListener.up(modelRows);
				}
			});
			KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK);
			table.registerKeyboardAction(whenEnabled(miUp),
					keyStroke,
					JComponent.WHEN_FOCUSED);
			miUp.setAccelerator(keyStroke);

			miDown = new JMenuItem(I18n.t("common.down"));
			tablePopupMenu.add(miDown);
			miDown.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int[] modelRows = getSelectedModelRowsReverse();
					popupListener.down(modelRows);
				}
			});
			keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK);
			table.registerKeyboardAction(whenEnabled(miDown),
					keyStroke,
					JComponent.WHEN_FOCUSED);
			miDown.setAccelerator(keyStroke);

			hasCustomItems = true;
		}

		if (popupListener.hasRename()) {
			miRename = new JMenuItem(I18n.t("popup.rename"));
			tablePopupMenu.add(miRename);
			miRename.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int modelRow = getSelectedModelRow();
					popupListener.rename(modelRow);
				}
			});
			KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
			table.registerKeyboardAction(whenEnabled(miRename),
					keyStroke,
					JComponent.WHEN_FOCUSED);
			miRename.setAccelerator(keyStroke);
			hasCustomItems = true;
		}

		if (popupListener.hasCategories()) {
			miCategories = new JMenuItem(I18n.t("table.categories"));
			tablePopupMenu.add(miCategories);
			miCategories.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					popupListener.showCategories();
				}
			});
			KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK);
			table.registerKeyboardAction(whenEnabled(miCategories),
					keyStroke,
					JComponent.WHEN_FOCUSED);
			miCategories.setAccelerator(keyStroke);
			hasCustomItems = true;
		}

		if (popupListener.hasCreateMediaCategory()) {
			miCreateMediaCategory = new JMenuItem(I18n.t("popup.createMediaCategory"));
			tablePopupMenu.add(miCreateMediaCategory);
			miCreateMediaCategory.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int modelIdx = getSelectedModelRow();
					popupListener.createMediaCategory(modelIdx);
				}
			});
			hasCustomItems = true;
		}

		boolean hasStandardItems = popupListener.hasNew()
				|| popupListener.hasDuplicate()
				|| popupListener.hasDelete()
				|| popupListener.hasTakeOver();

		// The separator appears only when both the custom group and the standard group have at
		// least one entry.
		if (hasCustomItems && hasStandardItems) {
			tablePopupMenu.addSeparator();
		}

		if (popupListener.hasNew()) {
			String label = popupListener.getNewLabel();
			if (popupListener.hasNewDialog()) {
				label += "...";
			}
			miNew = new JMenuItem(label);
			tablePopupMenu.add(miNew);
			miNew.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					popupListener.doNew();
				}
			});
			KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK);
			table.registerKeyboardAction(whenEnabled(miNew),
					keyStroke,
					JComponent.WHEN_FOCUSED);
			miNew.setAccelerator(keyStroke);
		}

		if (popupListener.hasDuplicate()) {
			String label = I18n.t("common.duplicate");
			if (popupListener.hasDuplicateDialog()) {
				label += "...";
			}
			miDuplicate = new JMenuItem(label);
			tablePopupMenu.add(miDuplicate);
			miDuplicate.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Duplicate works on a single row, the one chosen by getSelectedModelRow, even
					// when several rows are selected.
					int modelIndex = getSelectedModelRow();
					if (modelIndex < 0) {
						return;
					}
					int id = tableModel.getDatasetAt(modelIndex).getId();
					popupListener.duplicate(id);
				}
			});
			KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_DOWN_MASK);
			table.registerKeyboardAction(whenEnabled(miDuplicate),
					keyStroke,
					JComponent.WHEN_FOCUSED);
			miDuplicate.setAccelerator(keyStroke);
		}

		if (popupListener.hasDelete()) {
			String label = popupListener.getDeleteLabel();
			miDelete = new JMenuItem(label);
			tablePopupMenu.add(miDelete);
			miDelete.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int[] selectedDatasetIds = getSelectedIds();
					// The Delete key also reaches here with no row selected.
					if (selectedDatasetIds.length == 0) {
						return;
					}
					popupListener.delete(selectedDatasetIds);
				}
			});
			KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
			table.registerKeyboardAction(whenEnabled(miDelete),
					keyStroke,
					JComponent.WHEN_FOCUSED);
			miDelete.setAccelerator(keyStroke);
		}

		if (popupListener.hasTakeOver()) {
			miTakeOver = new JMenuItem(I18n.t("popup.takeOver"));
			tablePopupMenu.add(miTakeOver);
			miTakeOver.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int[] selectedDatasetIds = getSelectedIds();
					popupListener.takeOver(selectedDatasetIds);
				}
			});
		}

		// The listener adds its own entries once, at the end of the menu.
		popupListener.initCustomItems();
		// A separator parts the table's default entries from the listener's entries.
		if (defaultItemCount > 0 && tablePopupMenu.getComponentCount() > defaultItemCount) {
			tablePopupMenu.insert(new JSeparator(), defaultItemCount);
		}

		// Runs before every showing, after the updater of the default entries, which has already
		// selected the clicked row unless it was inside the selection; a click inside the
		// selection keeps it, so actions apply to the whole selection.
		DefaultPopupManager.addPopupUpdater(table, e -> {
			popupRow = table.rowAtPoint(e.getPoint());
			updatePopupItemStates();
			popupListener.prepareCustomItems();
		});
	}

	private void updatePopupItemStates() {
		// Enablement is asked anew on every showing and every shortcut, for the rows the menu
		// will act on.
		if (miSelect != null) {
			int selectedModelRow = getSelectedModelRow();
			miSelect.setEnabled(popupListener.canSelect(selectedModelRow));
		}
		if (miCompare != null) {
			int[] selectedIds = getSelectedIds();
			miCompare.setEnabled(popupListener.canCompare(selectedIds));
		}
		if (miSelectFile != null) {
			miSelectFile.setEnabled(popupListener.canSelectFile());
		}
		if (miUp != null) {
			int[] selectedModelRows = getSelectedModelRows();
			miUp.setEnabled(popupListener.canUp(selectedModelRows));
			miDown.setEnabled(popupListener.canDown(selectedModelRows));
		}
		if (miRename != null) {
			int selectedModelRow = getSelectedModelRow();
			miRename.setEnabled(popupListener.canRename(selectedModelRow));
		}
		if (miCategories != null) {
			miCategories.setEnabled(popupListener.canCategories());
		}
		if (miCreateMediaCategory != null) {
			miCreateMediaCategory.setEnabled(popupListener.canCreateMediaCategory());
		}
		if (miNew != null) {
			miNew.setEnabled(popupListener.canNew());
		}
		if (miDuplicate != null) {
			miDuplicate.setEnabled(popupListener.canDuplicate());
		}
		if (miDelete != null) {
			int[] selectedIds = getSelectedIds();
			miDelete.setEnabled(popupListener.canDelete(selectedIds));
		}
		if (miTakeOver != null) {
			miTakeOver.setEnabled(popupListener.canTakeOver());
		}
	}

	/**
	 * The shortcut of a menu entry asks for the enablement first, as the popup does, and runs the
	 * entry's action only while the entry is enabled.
	 */
	private ActionListener whenEnabled(JMenuItem mi) {
		ActionListener action = mi.getActionListeners()[0];
		return e -> {
			updatePopupItemStates();
			if (mi.isEnabled()) {
				action.actionPerformed(e);
			}
		};
	}

	public int[] getSelectedModelRows() {
		int[] viewRows = selectionModel.getSelectedIndices();
		return convertRowIndexToModel(viewRows);
	}

	/**
	 * Rows are sorted by view index in descending order before conversion, so a "down" move
	 * handles the lowest selected row first. With view rows 2, 5 and 3 the order passed on is 5,
	 * 3, 2.
	 */
	public int[] getSelectedModelRowsReverse() {
		int[] viewRows = selectionModel.getSelectedIndices();
		viewRows = Arrays.stream(viewRows).boxed().sorted(Collections.reverseOrder()).mapToInt(Integer::intValue).toArray();
		return convertRowIndexToModel(viewRows);
	}

	/**
	 * The given array is overwritten in place with model indices and then returned. Callers get
	 * the same array back, not a copy.
	 */
	private int[] convertRowIndexToModel(int[] rows) {
		for (int i = 0; i < rows.length; i++) {
			rows[i] = table.convertRowIndexToModel(rows[i]);
		}
		return rows;
	}

	/**
	 * The ids selected in the whole TableSelectionGroup while the table belongs to one (each id
	 * once, in table order), else those of this table (getOwnSelectedIds).
	 */
	public int[] getSelectedIds() {
		if (tableSelectionGroup != null) {
			return tableSelectionGroup.getSelectedIds();
		}
		return getOwnSelectedIds();
	}

	/**
	 * Reuses the model-row array and replaces each entry with that dataset's id, so the order
	 * follows the selection order.
	 */
	@Override
	public int[] getOwnSelectedIds() {
		int[] arr = getSelectedModelRows();
		for (int i = 0; i < arr.length; i++) {
			arr[i] = tableModel.getDatasetAt(arr[i]).getId();
		}
		return arr;
	}

	/**
	 * A right-click stores its row in popupRow, and that row wins. With -1 the lead selection
	 * index is used instead. Double-click, Enter, selectRow and every selection change reset it to
	 * -1 so the keyboard and selection state apply again. A lead row that is not selected gives
	 * way to the first selected row; with no row selected the result is -1.
	 */
	protected int getSelectedModelRow() {
		int viewIdx;
		if (popupRow < 0) {
			viewIdx = selectionModel.getLeadSelectionIndex();
		}
		else {
			viewIdx = popupRow;
		}
		if (!selectionModel.isSelectedIndex(viewIdx)) {
			viewIdx = selectionModel.getMinSelectionIndex();
		}
		if (viewIdx < 0 || viewIdx >= rowSorter.getViewRowCount()) {
			return -1;
		}
		return rowSorter.convertRowIndexToModel(viewIdx);
	}

	/**
	 * Selected rows of the whole TableSelectionGroup while the table belongs to one, else of this
	 * table.
	 */
	public int getTotalSelectedRowCount() {
		if (tableSelectionGroup != null) {
			return tableSelectionGroup.getSelectedRowCount();
		}
		return table.getSelectedRowCount();
	}

	@Override
	public void setTableSelectionGroup(TableSelectionGroup tableSelectionGroup) {
		this.tableSelectionGroup = tableSelectionGroup;
	}

	/**
	 * True while the model's distinct filter is set (the view's "distinct" option), where a row
	 * stands for several occurrences of one dataset.
	 */
	public boolean isDistinctView() {
		return tableModel.getDistinctFilter() != null;
	}

	/**
	 * The model index is mapped to a view index, selected and scrolled into view. The stored
	 * right-click row is then dropped so later actions use this selection.
	 */
	public final void selectRow(int modelIndex) {
		int viewIndex = table.convertRowIndexToView(modelIndex);
		selectionModel.setSelectionInterval(viewIndex,
				viewIndex);
		table.scrollRectToVisible(new Rectangle(table.getCellRect(viewIndex,
				0,
				true)));
		popupRow = -1;
	}

	/**
	 * Selects and scrolls to the row first, then notifies the popup listener with the same model
	 * index.
	 */
	public final void select(int modelIndex) {
		selectRow(modelIndex);
		if (popupListener != null) {
			popupListener.select(modelIndex);
		}
	}

	/**
	 * Double-click and Enter: nothing happens without a listener or a selected row.
	 */
	private void onSelect() {
		int modelIdx = getSelectedModelRow();
		if (popupListener == null || modelIdx < 0) {
			return;
		}
		popupListener.select(modelIdx);
	}

	public void setFilter(RowFilter<AdvancedTableModel<T>, Integer> rf) {
		rowSorter.setRowFilter(rf);
	}

	public void setTableHeaderPopupMenu() {
		JTableHeader tableHeader = table.getTableHeader();
		popupMenu = new JPopupMenu();
		tableHeader.setComponentPopupMenu(popupMenu);
		headerMenuItems = new ArrayList<>();
		addTableHeaderPopupMenuItems(popupMenu);
		// Before every showing: where the right-button press itself opens the popup (Linux), the
		// popup consumes the press and the header's mouse listeners never see it.
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Select the column for which the popup menu should be shown.
				Point p = tableHeader.getMousePosition();
				if (p != null) {
					tablePanelGroup.setSelectedColumn(table.columnAtPoint(p));
				}
				for (JCheckBoxMenuItem mi : headerMenuItems) {
					// The item's action command holds its model column (createHeaderPopupMenuItem);
					// the items may sit in submenus, in any order.
					int modelIdx = Integer.parseInt(mi.getActionCommand());
					int viewIdx = table.convertColumnIndexToView(modelIdx);
					if (viewIdx < 0) {
						mi.setSelected(false);
					}
					else {
						mi.setSelected(true);
						// Exactly one visible column is left, so its checkbox is disabled to keep
						// the table from ending up with no columns.
						if (tableColumnModel.getColumnCount() == 1) {
							// You can't remove the last column
							mi.setEnabled(false);
						}
						else {
							mi.setEnabled(true);
						}
					}
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	/**
	 * Fills the header popup; by default one check item per model column, in model order.
	 * Subclasses choose and group the columns themselves with createHeaderPopupMenuItem.
	 */
	protected void addTableHeaderPopupMenuItems(JPopupMenu popupMenu) {
		for (int modelIdx = 0; modelIdx < tableModel.getColumnCount(); modelIdx++) {
			popupMenu.add(createHeaderPopupMenuItem(modelIdx));
		}
	}

	/**
	 * A check item that shows or hides the model column: checked while the column is visible, its
	 * action command is the model index, and the group's column handler adds or removes the column
	 * in every panel of the TablePanelGroup.
	 */
	protected JCheckBoxMenuItem createHeaderPopupMenuItem(int modelIdx) {
		String columnName = tableModel.getColumnName(modelIdx);
		int viewIdx = table.convertColumnIndexToView(modelIdx);
		boolean columnVisible = viewIdx >= 0;
		JCheckBoxMenuItem miSelectColumn = new JCheckBoxMenuItem(columnName,
				columnVisible);
		miSelectColumn.setActionCommand("" + modelIdx);
		miSelectColumn.addItemListener(tablePanelGroup.getChangeColumnHandler());
		headerMenuItems.add(miSelectColumn);
		return miSelectColumn;
	}

	public FilterPanel<T> getFilterPanel() {
		return filterPanel;
	}

	/**
	 * The count labels are created here, which is what turns on the live count updates in the
	 * listeners set up in the constructor.
	 */
	@Override
	public void setStatusBar() {
		super.setStatusBar();

		JPanel countPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,
				7,
				0));
		lblSelectionCount = new ScaleLabel();
		setSelectionCount();
		FontUtil.setRegularFont(lblSelectionCount);
		countPanel.add(lblSelectionCount);

		lblCount = new ScaleLabel();
		setCount();
		FontUtil.setRegularFont(lblCount);
		countPanel.add(lblCount);

		getStatusBar().add(BorderLayout.EAST,
				countPanel);

		filterPanel.getEditPanel().setStatusBar(this);

		StammbaumFrame.getInstance().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent e) {
				// Moving the frame revalidates both count labels so they are laid out again.
				lblSelectionCount.revalidate();
				lblCount.revalidate();
			}
		});
	}

	private void setCount() {
		lblCount.setText(I18n.t("table.rowCount", rowSorter.getViewRowCount()));
	}

	/**
	 * The label is blank when zero or one row is selected and shows the count only from two rows
	 * upward.
	 */
	private void setSelectionCount() {
		int selCount = selectionModel.getSelectedItemsCount();
		if (selCount > 1) {
			lblSelectionCount.setText(I18n.t("table.selectedCount", selCount));
		}
		else {
			lblSelectionCount.setText("");
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Tab card header

	/**
	 * Puts a header above the filter bar for a panel shown as a tab of the person panel: the tab's
	 * title and the person it shows, and at the right the live row and selection counts. Both
	 * suppliers are read again by refreshTabCardHeader, which the panel calls when its person
	 * changes; the person may be null.
	 */
	public void installTabCardChrome(Supplier<String> title, Supplier<Person> person) {
		tabCardTitle = title;
		tabCardPerson = person;
		if (tabCardHeader == null) {
			lblTabCardTitle = new SettingsUiKit.HeaderLabel("", 1f);
			lblTabCardPerson = new ScaleLabel() {
				private static final long serialVersionUID = 1L;

				// The subtle colour follows the theme.
				@Override
				public void updateUI() {
					super.updateUI();
					setForeground(UiKit.subtleTextColor());
				}
			};
			ScalePanel titleRow = new ScalePanel(ScaleMode.SCALE);
			titleRow.setOpaque(false);
			titleRow.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));
			titleRow.add(lblTabCardTitle);
			titleRow.add(lblTabCardPerson);

			tabCardHeader = new ScalePanel(ScaleMode.SCALE) {
				private static final long serialVersionUID = 1L;

				// Set again on a theme change so the divider colour follows it.
				@Override
				public void updateUI() {
					super.updateUI();
					setBorder(BorderFactory.createCompoundBorder(
							BorderFactory.createMatteBorder(0, 0, 1, 0, UiKit.dividerColor()),
							BorderFactory.createEmptyBorder(6, 2, 6, 8)));
				}
			};
			tabCardHeader.setOpaque(false);
			tabCardHeader.setLayout(new BorderLayout(10, 0));
			tabCardHeader.add(BorderLayout.CENTER, titleRow);
			tabCardHeader.add(BorderLayout.EAST, UiKit.bindTableCounts(table));

			// The header and the filter bar share the north side, the header on top.
			remove(filterPanel);
			ScalePanel north = new ScalePanel(ScaleMode.SCALE);
			north.setOpaque(false);
			north.setLayout(new BorderLayout());
			north.add(BorderLayout.NORTH, tabCardHeader);
			north.add(BorderLayout.CENTER, filterPanel);
			add(BorderLayout.NORTH, north);
		}
		refreshTabCardHeader();
	}

	/**
	 * Reads title and person again. Without a person (or one without a name yet) only the title
	 * shows. Does nothing before installTabCardChrome.
	 */
	public void refreshTabCardHeader() {
		if (tabCardHeader == null) {
			return;
		}
		String title = tabCardTitle != null ? tabCardTitle.get() : null;
		lblTabCardTitle.setText(title != null ? title : "");
		Person person = tabCardPerson != null ? tabCardPerson.get() : null;
		String name = person != null ? person.toString() : null;
		lblTabCardPerson.setText(name != null ? name.strip() : "");
		lblTabCardPerson.setVisible(name != null && !name.isBlank());
		tabCardHeader.revalidate();
		tabCardHeader.repaint();
	}

	public void toggleSortOrder(int columnIdx) {
		rowSorter.toggleSortOrder(columnIdx);
	}

	public JTable getTable() {
		return table;
	}

	public TableColumnModel getTableColumnModel() {
		return table.getColumnModel();
	}

	public AdvancedTableModel<T> getTableModel() {
		return tableModel;
	}

	public ListSelectionModel getSelectionModel() {
		return table.getSelectionModel();
	}

	public TableRowSorter<? extends AdvancedTableModel<T>> getRowSorter() {
		return rowSorter;
	}
}
