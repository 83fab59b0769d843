/*
 * Handles a popup trigger on a person-history item by asking for confirmation, showing the item's
 * text. Only a Yes answer removes the item from the history menu; No or closing the prompt leaves
 * it in place.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.util.I18n;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class PersonHistoryMenuMouseHandler extends MenuMouseHandler {

	public PersonHistoryMenuMouseHandler(MouseListener basicMouseListener) {
		super(basicMouseListener);
	}

	@Override
	public void doContextAction(MouseEvent event) {
		JMenuItem mi = (JMenuItem) event.getSource();
		int res = JOptionPane.showConfirmDialog(StammbaumFrame.getInstance(),
				I18n.t("menu.removeItemPrompt", mi.getText()),
				I18n.t("menu.removeItemTitle"),
				JOptionPane.YES_NO_OPTION);
		if (res != JOptionPane.YES_OPTION) {
			return;
		}
		PersonHistoryMenuManager.getInstance().removeItem(mi);
	}

}
