/*
 * Resizable dialog that lists compare-ignore entries in a table inside a card that shows row
 * counts. It registers a listener for person database changes, and each notification is moved onto
 * the event dispatch thread. If the dialog is visible, the table refreshes at once. If not, a flag
 * defers the refresh until the next time the dialog is shown. cleanup() must be called to
 * unregister the listener.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.CompareIgnore;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.DbPersonListener;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class CompareIgnoresDialog extends ScaleDialog {

	private static final long serialVersionUID = 1L;

	private CompareIgnoresTablePanel tablePanel;
	private DbPersonHandler dbPersonHandler;
	/**
	 * This flag is read and written only inside tasks that run on the event dispatch thread, and
	 * in setVisible.
	 */
	private boolean dataUpdated = false;
	
	class DbPersonHandler implements DbPersonListener {
		
		@Override
		public void init() {
			// Initial loading is handled the same way as any later data change.
			manipulate();
		}

		@Override
		public void manipulate() {
			Runnable task = () -> {
				if (isVisible()) {
					tablePanel.getTableModel().fireTableDataChanged();
				} else {
					dataUpdated = true;
				}
			};
			// On the event dispatch thread the task runs immediately. Otherwise it is queued
			// there, because Swing models must only be touched on that thread.
			if (SwingUtilities.isEventDispatchThread()) {
				task.run();
			} else {
				SwingUtilities.invokeLater(task);
			}
		}
	};

	public CompareIgnoresDialog(JFrame parent) {
		super(parent);

		setTitle(I18n.t("compareIgnores.title"));
		// The window close button only hides the dialog, while the footer button and Escape
		// dispose it. Neither path removes the database listener.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setResizable(true);

		ScalePanel root = new ScalePanel(ScaleMode.SCALE);
		root.setLayout(new BorderLayout(0, 0));
		setContentPane(root);

		tablePanel = new CompareIgnoresTablePanel();

		UiKit.CardPanel card = new UiKit.CardPanel(I18n.t("compareIgnores.title"), null, UiKit.bindTableCounts(tablePanel.getTable()));
		card.setSubtleSurface(true);
		card.addFullWidth(tablePanel, true);

		ScalePanel bodyWrap = new ScalePanel(ScaleMode.SCALE);
		bodyWrap.setLayout(new BorderLayout());
		bodyWrap.setBorder(BorderFactory.createEmptyBorder(10, 12, 8, 12));
		bodyWrap.add(BorderLayout.CENTER, card);
		root.add(BorderLayout.CENTER, bodyWrap);

		dbPersonHandler = new DbPersonHandler();
		// The listener stays registered until cleanup() removes it.
		DbManager.addPersonListener(dbPersonHandler);

		ActionListener cancelHandler = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};

		UiKit.DialogFooter footer = new UiKit.DialogFooter();
		footer.addCloseButton(cancelHandler);
		root.add(BorderLayout.SOUTH, footer);

		getRootPane().registerKeyboardAction(cancelHandler, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		HelpLinkHandler.registerWindow(this, "#compareview");

		root.scale(1d);
		// The user may shrink the dialog to 480x350. It opens at 620x440, centred on the parent.
		setMinimumSize(new Dimension(480, 350));
		setSize(620, 440);
		validate();
		setLocationRelativeTo(parent);
		App.applyWindowAppearance(this);
	}

	public AdvancedTableModel<CompareIgnore> getTableModel() {
		return tablePanel.getTableModel();
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// A refresh deferred while the dialog was hidden is applied once it is shown, and the flag
		// is then cleared.
		if (visible && dataUpdated) {
			tablePanel.getTableModel().fireTableDataChanged();
			dataUpdated = false;
		}
	}

	/**
	 * The listener is removed first, so no further database notifications reach this dialog.
	 */
	public void cleanup() {
		DbManager.removePersonListener(dbPersonHandler);
		this.dispose();
	}
	
}
