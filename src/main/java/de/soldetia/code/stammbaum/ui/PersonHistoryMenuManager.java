/*
 * Keeps a per-person visit history inside the View menu's popup. The popup holds two fixed entries
 * at indices 0 and 1, then separator "1" followed by items for the first person view, and
 * optionally separator "2" followed by items for the second view. Each item stores the person id
 * in its action command. push() adds entries, shorten() re-checks them whenever the person table
 * changes, and the snapshot methods save and rebuild the same layout.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Person;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class PersonHistoryMenuManager {

	/**
	 * Person ids per section, in menu order, from top to bottom.
	 */
	public record HistorySnapshot(List<Integer> view1Ids, List<Integer> view2Ids) {
	}

	private static PersonHistoryMenuManager theInstance = null;

	private StammbaumFrame frame;
	private JMenu menuView;
	private JPopupMenu popupMenu;

	/**
	 * Needs the main frame to exist. Table changes trigger shorten(), so renamed persons get new
	 * labels and deleted ones disappear.
	 */
	private PersonHistoryMenuManager() {
		frame = StammbaumFrame.getInstance();
		menuView = frame.getMenuView();
		popupMenu = menuView.getPopupMenu();
		frame.getPersonView().getTableModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				shorten();
			}
		});
	}

	public static PersonHistoryMenuManager getInstance() {
		if (theInstance == null) {
			theInstance = new PersonHistoryMenuManager();
		}
		return theInstance;
	}

	/** Remove all history menu items */
	public void clean() {
		// Index 2 onward is history, including the separators; the two fixed entries remain.
		while (popupMenu.getComponentCount() > 2) {
			popupMenu.remove(2);
		}
	}

	/** Check validity and reduce list if necessary */
	public void shorten() {
		int historySize = App.config.getGeneral().getMaxPersonHistory();
		if (historySize == 0) {
			clean();
			return;
		}
		int offset = shortenView(3); // view1
		shortenView(offset); // view2
	}

	/**
	 * Walks from offset up to the next separator or the end of the menu. It removes entries beyond
	 * the size limit and entries whose person no longer exists, and relabels the rest. It returns
	 * the index just past that separator, where the second section starts. With a limit of 2 and
	 * view1 items at 3, 4 and 5 before separator "2", the third item is removed, the separator
	 * moves to 5, and 6 is returned.
	 */
	private int shortenView(int offset) {
		int historySize = App.config.getGeneral().getMaxPersonHistory();
		int i = offset;
		int entries = 0; // count entries to be able to remove excess entries
		while (i < popupMenu.getComponentCount()) {
			Component c = popupMenu.getComponent(i);
			if (c instanceof JSeparator) {
				break;
			}
			// check if limit for person view history size is reached
			if (++entries > historySize) {
				popupMenu.remove(i);
				continue;
			}
			JMenuItem mi = (JMenuItem) c;
			String personIdStr = mi.getActionCommand();
			int personId = Integer.parseInt(personIdStr);
			Person person = App.persons.getById(personId);
			if (person == null) {
				popupMenu.remove(i);
			} else {
				mi.setText(person.toString());
				i++;
			}
		}
		i++; // skip separator
		return i;
	}

	/** Add new menu item for history */
	public void push(Person newPerson, Person oldPerson, PersonView personView) {
		int historySize = App.config.getGeneral().getMaxPersonHistory();
		if (historySize == 0) {
			return;
		}
		if (newPerson == oldPerson) {
			return;
		}
		if (oldPerson.getId() == 0) {
			return;
		}
		if (newPerson.getId() == 0) {
			System.out.println("PersonHistory: hier");
		}

		int viewId;
		if (personView == frame.getPersonView()) {
			viewId = 1;
		} else {
			viewId = 2;
		}

		// first history position, right after the fixed menu entries and separator "1"
		int offset = 3;

		// if there are still no history entries we have to add a separator
		if (popupMenu.getComponentCount() == 2) {
			JSeparator separator = new JSeparator();
			separator.setName("1");
			menuView.add(separator);
		}

		// view2 entries go below separator "2"
		if (viewId == 2) {
			// check if separator already exists
			for (; offset < popupMenu.getComponentCount(); offset++) {
				Component c = popupMenu.getComponent(offset);
				if (c.getName() == "2") {
					break;
				}
			}
			if (offset == popupMenu.getComponentCount()) {
				JSeparator separator = new JSeparator();
				separator.setName("2");
				menuView.add(separator);
			}
			offset++;
		}

		JMenuItem mi = new JMenuItem(oldPerson.toString());
		String personIdStr = "" + oldPerson.getId();
		mi.setActionCommand(personIdStr);
		MenuMouseHandler.install(mi, PersonHistoryMenuMouseHandler::new);
		mi.addActionListener(personView.getSelectPersonHandler());
		menuView.insert(mi, offset);

		// Remove duplicates, deleted persons and entries beyond the history size
		int i = offset + 1;
		while (i < popupMenu.getComponentCount()) {
			Component c = popupMenu.getComponent(i);
			if (c instanceof JSeparator) {
				break;
			}
			mi = (JMenuItem) popupMenu.getComponent(i);
			String pIdStr = mi.getActionCommand();
			int personId = Integer.parseInt(pIdStr);
			Person p = App.persons.getById(personId);
			if (p != null && p.getId() != oldPerson.getId() && p.getId() != newPerson.getId()
					&& historySize >= i - offset + 1) {
				i++;
			} else {
				popupMenu.remove(i);
			}
		}
	}

	/**
	 * Hides or shows separator "2" and everything after it, which is the second view's section.
	 */
	public void changeView(boolean simpleView) {
		// toggle visibility of secondary section
		int offset = -1;
		for (int i = 0; i < popupMenu.getComponentCount(); i++) {
			Component c = popupMenu.getComponent(i);
			if (c instanceof JSeparator sep && sep.getName() == "2") {
				offset = i;
				break;
			}
		}
		if (offset < 0) {
			return; // separator not found
		}
		for (int i = offset; i < popupMenu.getComponentCount(); i++) {
			Component c = popupMenu.getComponent(i);
			c.setVisible(!simpleView);
		}
	}

	public void removeItem(JMenuItem item) {
		popupMenu.remove(item);
	}

	public static void resetInstance() {
		theInstance = null;
	}

	/**
	 * Starts at index 2 to skip the fixed entries. Separator "2" switches collection to view2, and
	 * items whose action command is not a number are skipped.
	 */
	public HistorySnapshot captureSnapshot() {
		List<Integer> view1Ids = new ArrayList<>();
		List<Integer> view2Ids = new ArrayList<>();
		boolean inView2 = false;
		for (int i = 2; i < popupMenu.getComponentCount(); i++) {
			Component c = popupMenu.getComponent(i);
			if (c instanceof JSeparator sep) {
				if ("2".equals(sep.getName())) {
					inView2 = true;
				}
				continue;
			}
			if (c instanceof JMenuItem mi) {
				try {
					int personId = Integer.parseInt(mi.getActionCommand());
					if (inView2) {
						view2Ids.add(personId);
					} else {
						view1Ids.add(personId);
					}
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return new HistorySnapshot(view1Ids, view2Ids);
	}

	/**
	 * Appends sections without removing anything, so it expects the menu to hold only the fixed
	 * entries. Separator "1" is added even if view1 is empty. Ids of persons that no longer exist
	 * are dropped, and the second section is hidden again if simpleView is set.
	 */
	public void restoreSnapshot(HistorySnapshot snapshot, boolean simpleView) {
		if (snapshot == null || (snapshot.view1Ids().isEmpty() && snapshot.view2Ids().isEmpty())) {
			return;
		}
		if (App.config.getGeneral().getMaxPersonHistory() == 0) {
			return;
		}

		JSeparator sep1 = new JSeparator();
		sep1.setName("1");
		menuView.add(sep1);
		for (Integer id : snapshot.view1Ids()) {
			Person p = App.persons.getById(id);
			if (p != null) {
				menuView.add(createHistoryMenuItem(p, frame.getPersonView()));
			}
		}

		if (!snapshot.view2Ids().isEmpty()) {
			JSeparator sep2 = new JSeparator();
			sep2.setName("2");
			menuView.add(sep2);
			for (Integer id : snapshot.view2Ids()) {
				Person p = App.persons.getById(id);
				if (p != null) {
					menuView.add(createHistoryMenuItem(p, frame.getPersonView2()));
				}
			}
		}

		changeView(simpleView);
	}

	private JMenuItem createHistoryMenuItem(Person person, PersonView pv) {
		JMenuItem mi = new JMenuItem(person.toString());
		mi.setActionCommand("" + person.getId());
		MenuMouseHandler.install(mi, PersonHistoryMenuMouseHandler::new);
		mi.addActionListener(pv.getSelectPersonHandler());
		return mi;
	}

}
