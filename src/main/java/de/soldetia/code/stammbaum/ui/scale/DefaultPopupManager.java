/*
 * Attaches context menus to Swing components and shows them on mouse popup triggers, on the
 * context-menu key and on Shift+F10. All per-component state lives in client properties: the menu,
 * a list of updaters and an installed flag. The exception is the static cell text that the table
 * updater hands to the copy-cell action. preparePopupMenu must run first, because it creates or
 * adopts the menu and installs the triggers. addPopupUpdater then registers callbacks that
 * triggerPopup runs before each show, to update selection and item states. The default-menu
 * methods insert copy/paste entries at the top of the menu and register their keys on the
 * component.
 */
package de.soldetia.code.stammbaum.ui.scale;

import de.soldetia.code.stammbaum.ui.comp.TextEscapeRevertSupport;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.CellRendererPane;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

public class DefaultPopupManager {
	
	/**
	 * The first three keys are client properties on the component: the stored menu, its updater
	 * list, and a flag that the triggers were added. The look-and-feel key is set on the menu
	 * itself.
	 */
	private static final String POPUP_MENU_KEY = "DefaultPopupManager.popupMenu";
	private static final String POPUP_UPDATERS_KEY = "DefaultPopupManager.popupUpdaters";
	private static final String POPUP_TRIGGER_INSTALLED_KEY = "DefaultPopupManager.popupTriggerInstalled";
	private static final String POPUP_LAF_KEY = "DefaultPopupManager.laf";
	
	public static boolean hasPopupMenu(JComponent component) {
		if (getPopupMenu(component) != null)
			return true;
		
		return false;
	}
	
	/**
	 * The menu stored by preparePopupMenu wins; otherwise this falls back to Swing's component
	 * popup menu, and returns null for a null component or when neither is set.
	 */
	public static JPopupMenu getPopupMenu(JComponent component) {
		if (component == null)
			return null;

		Object prop = component.getClientProperty(POPUP_MENU_KEY);
		if (prop instanceof JPopupMenu)
			return (JPopupMenu) prop;

		return component.getComponentPopupMenu();
	}
	
	/**
	 * There are three cases: a stored menu is reused, an existing component popup menu is moved
	 * into the property, or an empty menu is created. Repeated calls return the same menu, so the
	 * default-menu methods can insert entries in front of items added earlier.
	 */
	public static JPopupMenu preparePopupMenu(JComponent component) {
		/* The menu is kept in a client property instead of JComponent.getComponentPopupMenu():
		 * save and remove the component popup menu in case it is set.
		 */
		JPopupMenu popupMenu = null;
		Object prop = component.getClientProperty(POPUP_MENU_KEY);
		if (prop instanceof JPopupMenu) {
			popupMenu = (JPopupMenu) prop;
		} else if (component.getComponentPopupMenu() != null) {
			popupMenu = component.getComponentPopupMenu();
			component.setComponentPopupMenu(null);
			component.putClientProperty(POPUP_MENU_KEY, popupMenu);
		} else {
			popupMenu = new JPopupMenu();
			component.putClientProperty(POPUP_MENU_KEY, popupMenu);
		}

		// Swing shows only getComponentPopupMenu by itself, so a menu kept in the client property
		// needs these listeners to be shown at all.
		ensurePopupTriggerInstalled(component);

		return popupMenu;
	}
	
	/**
	 * Updaters run in insertion order before every show. A null component or updater is ignored,
	 * and the list is created on first use. Duplicates are kept, so adding the same updater twice
	 * runs it twice.
	 */
	public static void addPopupUpdater(JComponent component, Consumer<MouseEvent> updater) {
		if (component == null || updater == null)
			return;

		@SuppressWarnings("unchecked")
		List<Consumer<MouseEvent>> updaters = (List<Consumer<MouseEvent>>) component
				.getClientProperty(POPUP_UPDATERS_KEY);
		if (updaters == null) {
			updaters = new ArrayList<>();
			component.putClientProperty(POPUP_UPDATERS_KEY, updaters);
		}
		updaters.add(updater);
	}
	
	/**
	 * Already consumed events are ignored. Otherwise every updater runs with the event, the menu
	 * is shown at the event's point, and the event is consumed even when the menu stays hidden.
	 */
	public static void triggerPopup(JComponent component, MouseEvent e) {
		if (component == null || e == null || e.isConsumed())
			return;

		JPopupMenu popupMenu = getPopupMenu(component);
		if (popupMenu == null)
			return;

		@SuppressWarnings("unchecked")
		List<Consumer<MouseEvent>> updaters = (List<Consumer<MouseEvent>>) component
				.getClientProperty(POPUP_UPDATERS_KEY);
		if (updaters != null) {
			for (Consumer<MouseEvent> updater : updaters) {
				updater.accept(e);
			}
		}

		// An empty menu is not shown, and show needs the component on screen. The updaters have
		// already run either way.
		if (popupMenu.getComponentCount() > 0 && component.isShowing()) {
			LookAndFeel activeLaf = UIManager.getLookAndFeel();
			// A menu that is not in the component tree misses look-and-feel switches. Comparing
			// the stored LookAndFeel by identity re-applies the UI once per switch instead of on
			// every show.
			if (popupMenu.getClientProperty(POPUP_LAF_KEY) != activeLaf) {
				SwingUtilities.updateComponentTreeUI(popupMenu);
				popupMenu.putClientProperty(POPUP_LAF_KEY, activeLaf);
			}
			popupMenu.show(component, e.getX(), e.getY());
		}
		e.consume();
	}
	
	private static void ensurePopupTriggerInstalled(JComponent component) {
		// The flag keeps repeated prepare calls from adding a second mouse listener and key
		// binding, which would show the menu twice.
		if (Boolean.TRUE.equals(component.getClientProperty(POPUP_TRIGGER_INSTALLED_KEY)))
			return;

		component.putClientProperty(POPUP_TRIGGER_INSTALLED_KEY, Boolean.TRUE);

		component.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				// Both press and release are checked because platforms differ in which of the two
				// reports isPopupTrigger.
				if (e.isPopupTrigger() && !e.isConsumed())
					triggerPopup(component, e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger() && !e.isConsumed())
					triggerPopup(component, e);
			}

		});

		// keyboard access: MENU key / SHIFT+F10
		ActionListener keyboardPopupHandler = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The anchor defaults to the bottom-left corner. For a table with a selected row
				// it is the centre of the selected cell, using column 0 when no column is
				// selected; for example, a 100x20 cell at (0,40) gives (50,50).
				int x = 0;
				int y = component.getHeight();
				if (component instanceof JTable) {
					JTable t = (JTable) component;
					if (t.getSelectedRow() >= 0) {
						int col = Math.max(0, t.getSelectedColumn());
						Rectangle r = t.getCellRect(t.getSelectedRow(), col, true);
						x = r.x + r.width / 2;
						y = r.y + r.height / 2;
					}
				}
				// The synthetic event is fresh and marked as a popup trigger, so triggerPopup
				// accepts it and updaters can read its point like a click.
				MouseEvent synthetic = new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
						x, y, 1, true);
				triggerPopup(component, synthetic);
			}
		};
		// WHEN_FOCUSED limits both keys to the component that holds focus.
		component.registerKeyboardAction(keyboardPopupHandler,
				KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0), JComponent.WHEN_FOCUSED);
		component.registerKeyboardAction(keyboardPopupHandler,
				KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_DOWN_MASK), JComponent.WHEN_FOCUSED);
	}
	
	

	/** needed to hand over for copy action **/
	private static String selectedCellText = null;

	/**
	 * Marks combo children that already got a forwarding listener, so re-installing after a UI
	 * change does not add a second one.
	 */
	private static final String POPUP_FORWARDER_INSTALLED_KEY = "DefaultPopupManager.popupForwarderInstalled";

	/**
	 * installs the stammbaum default popup menu for the table (copy rows, copy
	 * cell)
	 **/
	static void addDefaultPopupMenu(ScaleTable scaleTable) {
		JComponent component = scaleTable;
		
		JPopupMenu popupMenu = preparePopupMenu(component);
		// Defaults are inserted from index 0, so they appear above any items the menu already had.
		int itemIndex = 0;
		
		// copy rows
		
		JMenuItem miCopyRows = new JMenuItem(I18n.t("popup.copyRows"));
		ActionListener copyRowsHandler = new ActionListener() {
			
			@Override
			public void actionPerformed(final ActionEvent e) {
				// This reuses the table's own copy action from its action map, so the menu copies
				// rows the same way the table's copy binding does.
				final Action copyAction = scaleTable.getActionMap().get("copy");  //$NON-NLS-1$
				copyAction.actionPerformed(new ActionEvent(scaleTable, ActionEvent.ACTION_PERFORMED, "copy"));  //$NON-NLS-1$
			}
		};
		miCopyRows.addActionListener(copyRowsHandler);
		popupMenu.insert(miCopyRows, itemIndex++);
		// The accelerator only shows the key in the menu. The registration is what makes the key
		// work on the focused table while the menu is closed.
		KeyStroke keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, ScaleElement.menuShortcut());
		component.registerKeyboardAction(copyRowsHandler, keystroke, JComponent.WHEN_FOCUSED);
		miCopyRows.setAccelerator(keystroke);
		
		// copy cell
		
		JMenuItem miCopyCell = new JMenuItem(I18n.t("popup.copyCell"));
		ActionListener copyCellHandler = new ActionListener() {
			
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The key without the popup (source: the table) copies the table's current cell,
				// not the cell of the last popup.
				if (e.getSource() == scaleTable) {
					// Lead indices are view indices. A value of -1 or one out of range, for
					// example after rows were removed, leaves the text null, and nothing is
					// copied.
					final int viewRow = scaleTable.getSelectionModel().getLeadSelectionIndex();
					final int viewCol = scaleTable.getColumnModel().getSelectionModel().getLeadSelectionIndex();
					final boolean inTable = viewRow >= 0 && viewRow < scaleTable.getRowCount()
							&& viewCol >= 0 && viewCol < scaleTable.getColumnCount();
					final Object value = inTable ? scaleTable.getValueAt(viewRow, viewCol) : null;
					selectedCellText = (value == null ? null : value.toString());
				}
				// From the menu, the text is whatever the updater stored from the clicked cell
				// when the popup opened. It is static and shared by every table set up here.
				if (selectedCellText == null)
					return;
				
				final StringSelection stringSelection = new StringSelection(selectedCellText);
				final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);
			}
		};
		miCopyCell.addActionListener(copyCellHandler);
		popupMenu.insert(miCopyCell, itemIndex++);
		final boolean isMacOs = System.getProperty("os.name", "").startsWith("Mac OS");  //$NON-NLS-1$ //$NON-NLS-2$
		keystroke = (isMacOs ? KeyStroke.getKeyStroke(KeyEvent.VK_C, ScaleElement.menuShortcut() | InputEvent.SHIFT_DOWN_MASK)
				: KeyStroke.getKeyStroke(KeyEvent.VK_Q, ScaleElement.menuShortcut()));
		component.registerKeyboardAction(copyCellHandler, keystroke, JComponent.WHEN_FOCUSED);
		miCopyCell.setAccelerator(keystroke);
		
		// separator between the default entries and further entries
		if (popupMenu.getComponentCount() > itemIndex)
			popupMenu.insert(new JSeparator(), itemIndex);
		
		// Runs before each show. It selects the clicked row unless that row is already selected,
		// so a multi-row selection survives a right-click inside it. It then sets the item states.
		addPopupUpdater(component, e -> {
				final int viewRow = scaleTable.rowAtPoint(e.getPoint());
				final int viewCol = scaleTable.columnAtPoint(e.getPoint());

				// if the row is not in the table or already selected, keep the
				// current selection; else select the clicked row.
				if (viewRow >= 0 && !scaleTable.isRowSelected(viewRow)) {
					scaleTable.selectRowForPopup(viewRow);
				}

				// copy rows: check selection
				
				boolean hasText = !scaleTable.getSelectionModel().isSelectionEmpty();
				miCopyRows.setEnabled(hasText);
				
				// copy cell: set text
				
				if (viewRow >= 0 && viewCol >= 0) {
					Object value = scaleTable.getValueAt(viewRow, viewCol);
					selectedCellText = (value == null ? null : value.toString());
				} else {
					selectedCellText = null;
				}
				
				// copy cell: check selection
				
				hasText = (selectedCellText != null && selectedCellText.length() > 0);
				miCopyCell.setEnabled(hasText);
		});
	}
	
	/**
	 * This is the public entry for any text component, and scale components that are text
	 * components are routed here. Calling it again reuses the same menu but inserts another pair
	 * of entries.
	 */
	public static void addDefaultTextPopupMenu(final JTextComponent textComponent) {
		TextEscapeRevertSupport.install(textComponent);
		
		JPopupMenu popupMenu = preparePopupMenu(textComponent);
		int itemIndex = 0;
		
		// copy
		
		JMenuItem miCopy = new JMenuItem(I18n.t("popup.copy"));
		ActionListener copyHandler = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// With no selection the whole text is copied, so copy works without selecting
				// first.
				String sel = textComponent.getSelectedText();
				boolean hasSelection = (sel != null && sel.length() > 0);
				if (hasSelection)
					textComponent.copy();
				else {
					String text = textComponent.getText();
					final StringSelection stringSelection = new StringSelection(text);
					final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(stringSelection, null);
				}
			}
		};
		miCopy.addActionListener(copyHandler);
		popupMenu.insert(miCopy, itemIndex++);
		KeyStroke keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, ScaleElement.menuShortcut());
		textComponent.registerKeyboardAction(copyHandler, keystroke, JComponent.WHEN_FOCUSED);
		miCopy.setAccelerator(keystroke);
		
		// paste
		
		JMenuItem miPaste = new JMenuItem(I18n.t("popup.paste"));
		ActionListener pasteHandler = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// After pasting, a ScaleComponent's apply listener runs so the pasted value is
				// taken over at once. Focus then goes back to the field.
				textComponent.paste();
				
				if (textComponent instanceof ScaleComponent) {
					ScaleComponent sc = (ScaleComponent) textComponent;
					ApplyListener l = sc.getApplyListener();
					if (l != null)
						l.apply();
				}
				
				textComponent.requestFocus();
			}
		};
		miPaste.addActionListener(pasteHandler);
		popupMenu.insert(miPaste, itemIndex++);
		keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, ScaleElement.menuShortcut());
		textComponent.registerKeyboardAction(pasteHandler, keystroke, JComponent.WHEN_FOCUSED);
		miPaste.setAccelerator(keystroke);
		
		// separator between the default entries and further entries
		if (popupMenu.getComponentCount() > itemIndex)
			popupMenu.insert(new JSeparator(), itemIndex);
		
		// Copy is enabled by the whole text, not the selection, to match the handler's fallback.
		addPopupUpdater(textComponent, e -> {
			   String text = textComponent.getText();
			   boolean hasText = text != null && text.length() > 0;
			   miCopy.setEnabled(hasText);
			   
			   boolean hasClipboard = false;
			   try {
			       // Clipboard queries can throw, for example IllegalStateException while the
			       // clipboard is busy; a failure leaves paste disabled.
			       hasClipboard = Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor);
		      } catch (Exception e2) {/* nothing */}
			   
			   // A read-only field never gets paste enabled, whatever the clipboard holds.
			   miPaste.setEnabled(textComponent.isEditable() && hasClipboard);
		});
	}
	
	/**
	 * Text components get the text menu. Other components get a copy entry built from
	 * getComponentValue().toString(), and the cast assumes every one of them is a JComponent.
	 */
	static void addDefaultPopupMenu(final ScaleComponent scaleComponent) {
		if (scaleComponent instanceof JTextComponent) {
			addDefaultTextPopupMenu((JTextComponent) scaleComponent);
			return;
		}
		
		JComponent component = (JComponent) scaleComponent;
		
		JPopupMenu popupMenu = preparePopupMenu(component);
		int itemIndex = 0;
		
		// copy entry
		
		JMenuItem miCopy = new JMenuItem(I18n.t("popup.copy"));
		ActionListener copyHandler = new ActionListener() {
			
			@Override
			public void actionPerformed(final ActionEvent e) {
				// A null value or a null toString result copies nothing. An empty string is still
				// copied when triggered by key, but the updater then disables the menu item.
				Object value = scaleComponent.getComponentValue();
				if (value == null)
					return;
				
				String text = value.toString();
				if (text == null)
					return;
				
				final StringSelection stringSelection = new StringSelection(text);
				final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);
			}
		};
		miCopy.addActionListener(copyHandler);
		popupMenu.insert(miCopy, itemIndex++);
		KeyStroke keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, ScaleElement.menuShortcut());
		component.registerKeyboardAction(copyHandler, keystroke, JComponent.WHEN_FOCUSED);
		miCopy.setAccelerator(keystroke);
		
		// paste entry
		
		JMenuItem miPaste = new JMenuItem(I18n.t("popup.paste"));
		if (scaleComponent instanceof JTextComponent) {
			final JTextComponent textComponent = (JTextComponent) scaleComponent;
			
			ActionListener pasteHandler = new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					textComponent.paste();
					ApplyListener l = scaleComponent.getApplyListener();
					if (l != null)
						l.apply();
				}
			};
			miPaste.addActionListener(pasteHandler);
			popupMenu.insert(miPaste, itemIndex++);
			keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, ScaleElement.menuShortcut());
			component.registerKeyboardAction(pasteHandler, keystroke, JComponent.WHEN_FOCUSED);
			miPaste.setAccelerator(keystroke);
		}
		
		// separator rows
		if (popupMenu.getComponentCount() > itemIndex)
			popupMenu.insert(new JSeparator(), itemIndex);
		
		// Runs before each show, enabling copy only for a value whose text is non-empty.
		addPopupUpdater(component, e -> {
			Object value = scaleComponent.getComponentValue();
			boolean hasText = value != null && value.toString() != null && value.toString().length() > 0; 
			miCopy.setEnabled(hasText);
		});
		
		// combo box: forward the renderer/editor child's mouse events to the combo's own popup.
		if (component instanceof JComboBox) {
			JComboBox<?> comboBox = (JComboBox<?>) component;
			installComboChildForwarder(comboBox);
			// A look-and-feel change can replace the combo's children, so the forwarder is
			// installed again; children seen before are skipped by their flag.
			comboBox.addPropertyChangeListener("UI", evt -> installComboChildForwarder(comboBox));
		}
	}
	
	/**
	 * Installs a popup-trigger forwarder on every non-renderer-pane child of the given combo box, so that
	 * right-clicking the combo's renderer/editor child shows the combo's own context menu.
	 *
	 * <p>Children that already have their own context menu and children already wrapped once are skipped.
	 */
	private static void installComboChildForwarder(JComboBox<?> comboBox) {
		for (Component child : comboBox.getComponents()) {
			if (child instanceof CellRendererPane)
				continue;
			if (child instanceof JComponent) {
				final JComponent jc = (JComponent) child;
				if (hasPopupMenu(jc) || Boolean.TRUE.equals(jc.getClientProperty(POPUP_FORWARDER_INSTALLED_KEY)))
					continue;
				jc.putClientProperty(POPUP_FORWARDER_INSTALLED_KEY, Boolean.TRUE);
			}
			child.addMouseListener(new MouseAdapter() {

				@Override
				public void mousePressed(MouseEvent e) {
					forwardIfPopupTrigger(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					forwardIfPopupTrigger(e);
				}

				private void forwardIfPopupTrigger(MouseEvent e) {
					if (!e.isPopupTrigger() || e.isConsumed())
						return;
					// Converting to combo coordinates shows the menu where the click fell inside
					// the child. Consuming the original keeps other listeners from also acting on
					// it.
					MouseEvent converted = SwingUtilities.convertMouseEvent(child, e, comboBox);
					triggerPopup(comboBox, converted);
					e.consume();
				}

			});
		}
	}
}
