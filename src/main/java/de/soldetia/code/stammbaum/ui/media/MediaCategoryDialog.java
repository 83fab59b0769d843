/*
 * Builds a modal, resizable dialog with two tables side by side, each in a card with live row
 * counts, and a close footer. The left table shows a person's media categories; the right table
 * shows the persons linked to the chosen category. The category panel is handed the persons panel,
 * so both panels and their edit managers belong to this one dialog. setPerson reloads the category
 * table for a person and then retitles the dialog through updateStates, which reads the category
 * id held by the persons model. Callers reach the models and edit managers through the getters.
 */
package de.soldetia.code.stammbaum.ui.media;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.HelpLinkHandler;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.TableEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class MediaCategoryDialog extends ScaleDialog {

	private static final long serialVersionUID = 1L;

	private MediaCategoryPersonsTablePanel mcpTablePanel;
	private MediaCategoryTableModel categoryTableModel;
	private MediaCategoryTablePanel categoryTablePanel;

	public MediaCategoryDialog(JFrame parent, final PersonView personView) {
		super(parent);
		setTitle(I18n.t("media.categories.title"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setResizable(true);
		setModal(true);

		ScalePanel root = new ScalePanel(ScaleMode.SCALE);
		root.setLayout(new BorderLayout(0, 0));
		setContentPane(root);

		MediaCategoryPersonsTableModel mcpTableModel = new MediaCategoryPersonsTableModel();
		mcpTablePanel = new MediaCategoryPersonsTablePanel(personView, mcpTableModel);

		categoryTableModel = new MediaCategoryTableModel();
		// The category model needs a person before any row is read, because its row count comes
		// from that person's media maps.
		categoryTableModel.setPerson(personView.getPerson());
		categoryTablePanel = new MediaCategoryTablePanel(personView, this, categoryTableModel, mcpTablePanel);

		categoryTablePanel.getTable().setPreferredScrollableViewportSize(new Dimension(340, 290));
		mcpTablePanel.getTable().setPreferredScrollableViewportSize(new Dimension(400, 260));

		final UiKit.CardPanel leftCard = new UiKit.CardPanel(
				I18n.t("media.categories.title"),
				null,
				UiKit.bindTableCounts(categoryTablePanel.getTable()));
		leftCard.setSubtleSurface(true);
		leftCard.addFullWidth(categoryTablePanel, true);

		final UiKit.CardPanel rightCard = new UiKit.CardPanel(
				I18n.t("common.persons"),
				null,
				UiKit.bindTableCounts(mcpTablePanel.getTable()));
		rightCard.setSubtleSurface(true);
		rightCard.addFullWidth(mcpTablePanel, true);

		ScalePanel twoCol = new ScalePanel(ScaleMode.SCALE);
		twoCol.setLayout(new GridLayout(1, 2, 12, 0));
		twoCol.setBorder(BorderFactory.createEmptyBorder(12, 12, 10, 12));
		twoCol.add(leftCard);
		twoCol.add(rightCard);
		root.add(BorderLayout.CENTER, twoCol);

		// The Close button and the Escape key share this handler, so both dispose the dialog the
		// same way.
		final ActionListener cancelHandler = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		UiKit.DialogFooter footer = new UiKit.DialogFooter();
		footer.addCloseButton(cancelHandler);
		root.add(BorderLayout.SOUTH, footer);

		// Scales the component tree once before pack, so the packed size reflects the scaled
		// layout.
		root.scale(1);

		getRootPane().registerKeyboardAction(cancelHandler,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		HelpLinkHandler.registerWindow(this, "#medienkategorien");
		pack();
		// The minimum size trails the packed size by 40 pixels but never drops below 680 by 380,
		// and the starting size is at least 820 by 490. For a packed 900 by 450 this gives a
		// minimum of 860 by 410 and a size of 900 by 490.
		setMinimumSize(new Dimension(Math.max(680, getWidth() - 40), Math.max(380, getHeight() - 40)));
		setSize(Math.max(820, getWidth()), Math.max(490, getHeight()));
		validate();
		App.applyWindowAppearance(this);
	}

	@Override
	public void setVisible(boolean b) {
		// Each showing re-applies scaling and grows the window to at least its preferred size and
		// 820 by 490, never shrinking it.
		if (b) {
			scale(1);
			Dimension pref = getPreferredSize();
			if (pref != null) {
				int w = Math.max(Math.max(820, getWidth()), pref.width);
				int h = Math.max(Math.max(490, getHeight()), pref.height);
				if (w != getWidth() || h != getHeight()) {
					setSize(w, h);
				}
			}
			validate();
			App.applyWindowAppearance(this);
		}
		super.setVisible(b);
	}

	public MediaCategoryTablePanel getCategoryTablePanel() {
		return categoryTablePanel;
	}

	public MediaCategoryTableModel getCategoryTableModel() {
		return categoryTableModel;
	}

	public TableEditManager<MediaMap> getCategoryEditManager() {
		return categoryTablePanel.getEditManager();
	}

	public TableEditManager<MediaMap> getCategoryPersonsEditManager() {
		return mcpTablePanel.getEditManager();
	}

	public MediaCategoryPersonsTableModel getCategoryPersonsTableModel() {
		return mcpTablePanel.getTableModel();
	}

	public void setPerson(Person person) {
		// For the same person only a data-changed event is fired, so the rows are re-read;
		// otherwise the model is switched to the new person.
		if (categoryTableModel.getPerson() == person) {
			categoryTableModel.fireTableDataChanged();
		} else {
			categoryTableModel.setPerson(person);
		}
		categoryTablePanel.getEditManager().updateStates();
		updateStates();
	}

	public void updateStates() {
		// The title is replaced only when the persons model's category id resolves to a known
		// category; otherwise the previous title stays.
		int catId = mcpTablePanel.getTableModel().getCategoryId();
		Category cat = App.mediaCategories.getById(catId);
		if (cat != null) {
			setTitle(I18n.t("media.categories.titlePerson", cat.getLabel(), categoryTableModel.getPerson()));
		}
	}
}
