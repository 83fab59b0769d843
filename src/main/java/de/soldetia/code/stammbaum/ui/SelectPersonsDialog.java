/*
 * Provides a modal dialog for picking one or more persons from a filterable table, built around a
 * SelectPersonsTablePanel whose model is set to the given view's person. The constructor builds
 * the layout, wires Enter to the OK button and Escape to closing, then sizes and centers the
 * window. Filters are applied through the shared FilterPanel, and every setVisible call re-runs
 * it, so base filters added before showing take effect. The selection result reaches callers only
 * through the SelectionListener handed on to the panel's SelectManager.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Operator;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.FilterPanel;
import de.soldetia.code.stammbaum.ui.comp.PanelAction;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.SelectionListener;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;

public class SelectPersonsDialog extends ScaleDialog {

	private static final long serialVersionUID = 1L;
	private FilterPanel<Person> filterPanel;
	private SelectPersonsTablePanel tablePanel;

	/**
	 * selectionMode goes unchanged to the table's setSelectionMode, so it takes the
	 * JTable/ListSelectionModel constants; the person parameter is not used by this constructor.
	 */
	public SelectPersonsDialog(JFrame parent, PersonView personView, String title, Person person, int selectionMode) {
		super(parent);

		setModal(true);
		setResizable(true);
		setTitle(I18n.t("selectPersons.title", title));
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		ScalePanel root = new ScalePanel(ScaleMode.SCALE);
		root.setLayout(new BorderLayout(0, 0));
		setContentPane(root);

		tablePanel = new SelectPersonsTablePanel(personView);
		tablePanel.getTable().setSelectionMode(selectionMode);
		filterPanel = tablePanel.getFilterPanel();

		// Wrap table panel into a card container.
		UiKit.TableCountBadges countBadges = UiKit.bindTableCounts(tablePanel.getTable());
		UiKit.CardPanel card = new UiKit.CardPanel(I18n.t("selectPersons.title", title), null, countBadges);
		card.setSubtleSurface(true);
		// The first child of dialogPanel is placed into the card, and the card is then put back
		// into dialogPanel's center inside cardWrap, so the table content shows framed by the card
		// with its count badges.
		card.addFullWidth((JComponent) tablePanel.dialogPanel.getComponent(0), true);
		tablePanel.dialogPanel.setBorder(BorderFactory.createEmptyBorder());

		ScalePanel cardWrap = new ScalePanel(ScaleMode.SCALE);
		cardWrap.setLayout(new BorderLayout());
		cardWrap.setBorder(BorderFactory.createEmptyBorder(10, 12, 8, 12));
		cardWrap.add(BorderLayout.CENTER, card);
		tablePanel.dialogPanel.add(BorderLayout.CENTER, cardWrap);

		root.add(BorderLayout.CENTER, tablePanel);

		// Make OK the default button (ENTER triggers OK)
		ScaleButton okBtn = tablePanel.getActionButton(PanelAction.OK);
		// The null check leaves Enter without a default button when the panel's button set has no
		// OK button.
		if (okBtn != null) {
			getRootPane().setDefaultButton(okBtn);
		}

		// Escape triggers Cancel (dispose)
		ActionListener cancelHandler = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		// WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child has focus, with the
		// same dispose as the window's close button.
		getRootPane().registerKeyboardAction(cancelHandler, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		HelpLinkHandler.registerWindow(this, "#chooseperson");

		// Scaling and sizing come before setLocationRelativeTo, so the dialog is centered on the
		// parent using its final 680x500 size.
		root.scale(1.0);
		setMinimumSize(new Dimension(500, 380));
		setSize(680, 500);
		validate();
		setLocationRelativeTo(parent);
		App.applyWindowAppearance(this);
	}

	@Override
	public void setVisible(boolean visible) {
		// Filtering runs on every call, including hiding, so base filters added after construction
		// are applied before the table first appears.
		filterPanel.filter();
		super.setVisible(visible);
	}

	public void filter() {
		filterPanel.filter();
	}

	public void setSelectionListener(SelectionListener selectionListener) {
		tablePanel.getSelectManager().setSelectionListener(selectionListener);
	}

	public void addBaseFilter(RowFilter<AdvancedTableModel<Person>, Integer> baseFilter) {
		filterPanel.addBaseFilter(baseFilter);
	}

	public void addBaseFilter(String text, Operator operator, int... fieldIndicies) {
		List<RowFilter<AdvancedTableModel<Person>, Integer>> filterParams = filterPanel.getFilterParams(text, operator, fieldIndicies);
		// Only the first filter of the returned list becomes a base filter; any further entries
		// are ignored.
		addBaseFilter(filterParams.get(0));
	}

}
