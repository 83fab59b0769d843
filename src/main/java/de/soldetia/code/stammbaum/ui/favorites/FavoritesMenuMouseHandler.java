/*
 * Turns the context action on a favorites menu entry into a confirmed removal. The user is asked
 * with the entry's text, and only a Yes answer deletes the favorite through the edit manager.
 */
package de.soldetia.code.stammbaum.ui.favorites;

import de.soldetia.code.stammbaum.model.Favorite;
import de.soldetia.code.stammbaum.ui.MenuMouseHandler;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.pm.TableEditManager;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class FavoritesMenuMouseHandler extends MenuMouseHandler
{
	private TableEditManager<Favorite> em;
	
	public FavoritesMenuMouseHandler(MouseListener basicMouseListener, TableEditManager<Favorite> em)
	{
		super(basicMouseListener);
		this.em = em;
	}

	@Override
	public void doContextAction(MouseEvent e)
	{
		JMenuItem mi = (JMenuItem) e.getSource();
		
		int res = JOptionPane.showConfirmDialog(StammbaumFrame.getInstance(), I18n.t("menu.removeItemPrompt", mi.getText()), I18n.t("menu.removeItemTitle"), JOptionPane.YES_NO_OPTION);
		if(res != JOptionPane.YES_OPTION)
		{
			return;
		}

		// The action command holds the favorite id set when the menu was built. A non-numeric
		// command would throw NumberFormatException.
		int personId = Integer.parseInt(mi.getActionCommand());
		em.delete(personId);
	}
	
}
