/*
 * Shows the favorites table in a modal, resizable dialog that is hidden on close rather than
 * disposed, so one instance can be reopened. A DbPersonHandler registered with DbManager redraws
 * the table whenever person data changes, moving to the Swing event thread when needed. The close
 * button, Escape and the window's close box all run the same handler, which clears the filter and
 * then hides the dialog. Only cleanup unregisters that listener and disposes the window.
 */
package de.soldetia.code.stammbaum.ui.favorites;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Favorite;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.DbPersonListener;
import de.soldetia.code.stammbaum.ui.HelpLinkHandler;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.TableEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class FavoritesDialog extends ScaleDialog
{
	private static final long serialVersionUID = 1L;

	private FavoritesTablePanel tablePanel;

	private DbPersonHandler dbPersonHandler;
	/**
	 * This handler only refreshes the view. FavoritesTableModel reads the global favorites list
	 * directly, so firing a data change is enough to show the new state.
	 */
	class DbPersonHandler implements DbPersonListener
	{
		@Override public void init()
		{
			manipulate();
		}

		@Override public void manipulate()
		{
			Runnable task = () -> tablePanel.getTableModel().fireTableDataChanged();
			// Swing models must change on the event dispatch thread. Calls already on it run at
			// once, and calls from any other thread are queued with invokeLater.
			if (SwingUtilities.isEventDispatchThread())
			{
				task.run();
			}
			else
			{
				SwingUtilities.invokeLater(task);
			}
		}
	}

	public FavoritesDialog(JFrame parent)
	{
		super(parent);
		setTitle(I18n.t("favorites.title"));
		// Closing goes through the windowClosing listener below, so the close box acts like the
		// close button.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setResizable(true);
		setModal(true);

		ScalePanel root = new ScalePanel(ScaleMode.SCALE);
		root.setLayout(new BorderLayout(0, 0));
		setContentPane(root);

		tablePanel = new FavoritesTablePanel();
		UiKit.CardPanel card = new UiKit.CardPanel(I18n.t("favorites.title"), null, UiKit.bindTableCounts(tablePanel.getTable()));
		card.setSubtleSurface(true);
		card.addFullWidth(tablePanel, true);

		ScalePanel bodyWrap = new ScalePanel(ScaleMode.SCALE);
		bodyWrap.setLayout(new BorderLayout());
		bodyWrap.setBorder(BorderFactory.createEmptyBorder(10, 12, 8, 12));
		bodyWrap.add(BorderLayout.CENTER, card);
		root.add(BorderLayout.CENTER, bodyWrap);

		dbPersonHandler = new DbPersonHandler();
		DbManager.addPersonListener(dbPersonHandler);

		ActionListener cancelHandler = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// FavoritesMenuManager builds its menu from the table's visible rows. A filter
				// left in place would also drop favorites from the menu.
				tablePanel.getFilterPanel().setDefaultFilter("");
				tablePanel.getFilterPanel().filter();
				setVisible(false);
			}
		};

		UiKit.DialogFooter footer = new UiKit.DialogFooter();
		footer.addCloseButton(cancelHandler);
		root.add(BorderLayout.SOUTH, footer);

		getRootPane().registerKeyboardAction(cancelHandler, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		HelpLinkHandler.registerWindow(this, "#favoriten");

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// The handler never reads its event, so null is passed.
				cancelHandler.actionPerformed(null);
			}
		});

		root.scale(1.0);

		setMinimumSize(new Dimension(480, 360));
		setSize(620, 450);
		validate();
		setLocationRelativeTo(parent);
		App.applyWindowAppearance(this);
	}

	public TableEditManager<Favorite> getEditManager()
	{
		return tablePanel.getEditManager();
	}

	public JTable getTable()
	{
		return tablePanel.getTable();
	}

	public AdvancedTableModel<Favorite> getTableModel()
	{
		return tablePanel.getTableModel();
	}

	public void cleanup()
	{
		DbManager.removePersonListener(dbPersonHandler);
		dispose();
	}
}
