/*
 * Abstract base for person edit dialogs. It binds the panel to a PersonEditManager, registers the
 * save shortcut and hands itself to the manager. Static helpers build form fields of a uniform
 * height and one-line GridBag rows. A person selector row links an ID text field to a single
 * choose action, which runs from Enter, a double-click, a popup menu entry and a picker button,
 * and to a name link that shows the person in the manager's PersonView. choosePerson opens a
 * single-selection dialog narrowed by base filters and writes the picked ID back into that text
 * field.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.Operator;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.HelpLinkHandler;
import de.soldetia.code.stammbaum.ui.PersonIndexes;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.SelectPersonsDialog;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.PersonEditManager;
import de.soldetia.code.stammbaum.ui.pm.SelectionListener;
import de.soldetia.code.stammbaum.ui.scale.DefaultPopupManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleElement;
import de.soldetia.code.stammbaum.ui.scale.ScaleEmptyBorder;
import de.soldetia.code.stammbaum.ui.scale.ScaleHyperlink;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleScrollPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextArea;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.DateUtil;
import de.soldetia.code.stammbaum.util.Filters;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.NumberUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.Period;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class PersonEditPanel<T extends Dataset<T>> extends DialogPanel implements PersonIndexes {
	private static final long serialVersionUID = 1L;
	/**
	 * Standard-Breite fuer Datumsfelder.
	 */
	public static final int DATE_FIELD_WIDTH = 90;

	/**
	 * Set once in the constructor. choosePerson dereferences it without a null check, while the
	 * name-link listener does check it.
	 */
	private PersonEditManager em;

	public PersonEditPanel(ScaleMode scaleMode, boolean scrollable, PersonEditManager editManager) {
		super(scaleMode, scrollable);
		// Must be assigned before the key binding below, because that binding reads the save
		// handler from the manager.
		em = editManager;
		setStatusBar();
		setButtonPanel(PanelButtonSet.FULL_EDIT);
		// Menue-Kuerzel + S speichert den Datensatz, solange der Fokus im Panel liegt
		registerKeyboardAction(em.getSaveHandler(),
				KeyStroke.getKeyStroke(KeyEvent.VK_S, ScaleElement.menuShortcut()),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Runs inside this constructor, so the manager receives the panel before any subclass
		// constructor body has run.
		editManager.addPanel(this);
	}

	protected PersonEditManager getPersonEditManager() {
		return em;
	}

	/**
	 * Wraps the panel body in a card whose badge mirrors the ID held in an invisible, read-only
	 * text field. With a null field the badge is never set.
	 */
	protected UiKit.CardPanel initSubpanelCard(String cardTitle, ScaleTextField hiddenIdField) {
		UiKit.BadgeLabel idBadge = new UiKit.BadgeLabel();
		if (hiddenIdField != null) {
			hiddenIdField.setEditable(false);
			hiddenIdField.setVisible(false);
			// Badge zeigt "#N", sobald eine gueltige ID im versteckten Feld steht;
			// jede Textaenderung des Feldes aktualisiert den Badge.
			Runnable syncBadge = () -> {
				// Only a positive parsed ID produces a badge: text "12" gives "#12", and any value
				// parsing to 0 or less clears it.
				int id = NumberUtil.parseInt(hiddenIdField.getText());
				if (id > 0) {
					idBadge.setBadge("#" + id, UiKit.BadgeTone.NEUTRAL,
							I18n.t("subpanel.idLabel"));
				} else {
					idBadge.setBadge("", UiKit.BadgeTone.NEUTRAL, null);
				}
			};
			hiddenIdField.getDocument().addDocumentListener(new DocumentListener() {
				@Override public void insertUpdate(DocumentEvent e) { syncBadge.run(); }
				@Override public void removeUpdate(DocumentEvent e) { syncBadge.run(); }
				@Override public void changedUpdate(DocumentEvent e) { syncBadge.run(); }
			});
			// Initial sync, so an ID already in the field shows before any document event fires.
			syncBadge.run();
		}
		UiKit.CardPanel card = new UiKit.CardPanel(cardTitle, null, idBadge);
		// Abweichender Surface-Ton fuer die Card-Innenflaeche
		card.setSubtleSurface(true);
		// Bisherigen content durch ein ScalePanel(SCALE) ohne Scroll-Container ersetzen
		dialogPanel.remove(content);
		content = new ScalePanel(ScaleMode.SCALE);
			content.setLayout(new BorderLayout());
			content.setBorder(new ScaleEmptyBorder(10, 10, 8, 10));
		content.add(card, BorderLayout.CENTER);
		dialogPanel.add(content, BorderLayout.CENTER);
		return card;
	}

	/**
	 * Standard-Formularfeld mit einheitlicher Mindesthoehe.
	 */
	public static ScaleTextField createFormField(int prefWidth) {
		ScaleTextField tf = new ScaleTextField();
		// Height is never below FIELD_HEIGHT. Minimum width is capped at 72, so prefWidth 200
		// gives a minimum of 72 and prefWidth 50 gives 50.
		int h = Math.max(FIELD_HEIGHT, tf.getPreferredSize().height);
		tf.setPreferredSize(new Dimension(prefWidth, h));
		tf.setMinimumSize(new Dimension(Math.min(72, prefWidth), h));
		return tf;
	}

	protected static ScaleTextField createDateField() {
		ScaleTextField tf = createFormField(DATE_FIELD_WIDTH);
		// Raises the minimum width from the 72 set by createFormField to the full 90, so date
		// fields do not shrink.
		tf.setMinimumSize(new Dimension(DATE_FIELD_WIDTH, Math.max(FIELD_HEIGHT, tf.getPreferredSize().height)));
		return tf;
	}

	protected static ScaleScrollPane createNotesScrollPane(ScaleTextArea textArea, int prefWidth, int prefHeight) {
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setMargin(new Insets(5, 6, 5, 6));
		ScaleScrollPane sp = new ScaleScrollPane(textArea);
		sp.setPreferredSize(new Dimension(prefWidth, prefHeight));
		// The minimum of 180 by 66 is fixed and does not depend on the preferred size passed in.
		sp.setMinimumSize(new Dimension(180, 66));
		return sp;
	}

	protected static ScalePanel createDateRangeRow(ScaleTextField txtFrom, String toLabelText, ScaleTextField txtTo) {
		ScalePanel row = new ScalePanel(ScaleMode.SCALE);
		row.setOpaque(false);
		row.setLayout(new GridBagLayout());
		GridBagConstraints g = new GridBagConstraints();
		g.gridy = 0;
		g.anchor = GridBagConstraints.WEST;
		g.gridx = 0;
		g.insets = new Insets(0, 0, 0, 12);
		row.add(txtFrom, g);
		ScaleLabel lblTo = new ScaleLabel(toLabelText);
		// A minimum equal to the preferred size keeps GridBagLayout from squeezing the label text.
		lblTo.setMinimumSize(lblTo.getPreferredSize());
		g.gridx = 1;
		g.insets = new Insets(0, 0, 0, 8);
		row.add(lblTo, g);
		g.gridx = 2;
		// Only the "to" cell takes spare width. With the default fill NONE, the field keeps its
		// preferred width and sits at the west edge of that cell.
		g.weightx = 1.0;
		g.anchor = GridBagConstraints.WEST;
		g.insets = new Insets(0, 0, 0, 0);
		row.add(txtTo, g);
		return row;
	}

	protected static ScalePanel createDatePlaceRow(ScaleTextField txtDate, String inLabelText,
			ScaleTextField txtPlace) {
		ScalePanel row = new ScalePanel(ScaleMode.SCALE);
		row.setOpaque(false);
		row.setLayout(new GridBagLayout());
		GridBagConstraints g = new GridBagConstraints();
		g.gridy = 0;
		g.anchor = GridBagConstraints.WEST;
		g.gridx = 0;
		g.weightx = 0.0;
		g.fill = GridBagConstraints.NONE;
		g.insets = new Insets(0, 0, 0, 10);
		row.add(txtDate, g);
		ScaleLabel lblIn = new ScaleLabel(inLabelText);
		lblIn.setMinimumSize(lblIn.getPreferredSize());
		g.gridx = 1;
		g.insets = new Insets(0, 0, 0, 6);
		row.add(lblIn, g);
		g.gridx = 2;
		g.weightx = 1.0;
		// Unlike the date range row, the place field fills all remaining width, while the date
		// field keeps its fixed size.
		g.fill = GridBagConstraints.HORIZONTAL;
		g.insets = new Insets(0, 0, 0, 0);
		row.add(txtPlace, g);
		return row;
	}

	protected ScalePanel createPersonSelectorRow(ScaleTextField txtPersonId, String chooseTooltip,
			java.awt.event.ActionListener chooseAction, ScaleHyperlink cmdLink) {
		txtPersonId.setHorizontalAlignment(JTextField.RIGHT);
		int h = Math.max(FIELD_HEIGHT, txtPersonId.getPreferredSize().height);
		// The ID field is fixed at 54 wide and right-aligned; its height follows the same
		// FIELD_HEIGHT floor as createFormField.
		txtPersonId.setPreferredSize(new Dimension(54, h));
		txtPersonId.setMinimumSize(new Dimension(50, h));
		// Hilfe-Link fuer das Feld der Personen-ID
		HelpLinkHandler.register(txtPersonId, "#chooseperson");
		// Enter, a double-click and a popup menu item on the ID field all trigger chooseAction,
		// the same action the picker button uses.
		addComponentAction(txtPersonId, chooseAction, chooseTooltip);
		UiKit.PersonPickerButton btnPick = new UiKit.PersonPickerButton(chooseTooltip);
		btnPick.addActionListener(chooseAction);
		// Klick auf den Namens-Link zeigt die gewaehlte Person in der PersonView
		cmdLink.addActionListener(e -> {
			// Resolves the current field text on each click, so the link always follows the ID
			// that is in the field at that moment.
			int id = NumberUtil.parseInt(txtPersonId.getText());
			de.soldetia.code.stammbaum.model.Person p = de.soldetia.code.stammbaum.App.persons != null
					? de.soldetia.code.stammbaum.App.persons.getById(id)
					: null;
			PersonView pv = em != null ? em.getPersonView() : null;
			// Does nothing unless a view exists and the ID maps to a person with a positive ID.
			if (pv != null && p != null && p.getId() > 0) {
				pv.setPerson(p);
			}
		});
		ScalePanel row = new ScalePanel(ScaleMode.SCALE);
		row.setOpaque(false);
		row.setLayout(new GridBagLayout());
		GridBagConstraints g = new GridBagConstraints();
		g.gridy = 0;
		g.anchor = GridBagConstraints.WEST;
		g.gridx = 0;
		g.insets = new Insets(0, 0, 0, 4);
		row.add(txtPersonId, g);
		g.gridx = 1;
		// The button and the link both have weight 1.0, so spare width is split evenly between
		// their two cells.
		g.weightx = 1.0;
		g.anchor = GridBagConstraints.WEST;
		g.insets = new Insets(0, 0, 0, 8);
		row.add(btnPick, g);
		g.gridx = 2;
		g.weightx = 1.0;
		g.anchor = GridBagConstraints.WEST;
		g.insets = new Insets(0, 0, 0, 0);
		row.add(cmdLink, g);
		// Keeps the whole row at least 260 wide at the field height.
		row.setMinimumSize(new Dimension(260, h));
		return row;
	}

	/**
	 * Hides the target when the parsed ID finds no person or a person with ID 0. Otherwise it
	 * shows the person's toString text and pins the minimum size to it.
	 */
	public static void derivePersonLink(JTextField source, javax.swing.JButton target) {
		int id = NumberUtil.parseInt(source.getText());
		de.soldetia.code.stammbaum.model.Person p = App.persons.getById(id);
		if (p == null || p.getId() == 0) {
			target.setVisible(false);
		} else {
			target.setText(p.toString());
			target.setMinimumSize(target.getPreferredSize());
			target.setVisible(true);
		}
		// Revalidates the parent so the layout picks up the changes in visibility and size.
		if (target.getParent() != null) {
			target.getParent().revalidate();
		}
	}

	/**
	 * Label variant with the same lookup and the same show or hide rules as the button version.
	 */
	public static void derivePersonLink(JTextField source, JLabel target) {
		int id = NumberUtil.parseInt(source.getText());
		de.soldetia.code.stammbaum.model.Person p = App.persons.getById(id);
		if (p == null || p.getId() == 0) {
			target.setVisible(false);
		}
		else {
			target.setText(p.toString());
			target.setMinimumSize(target.getPreferredSize());
			target.setVisible(true);
		}
		if (target.getParent() != null) {
			target.getParent().revalidate();
		}
	}

	/**
	 * sex, dob and noDescendents only add filters: a null sex, an invalid dob or false adds
	 * nothing. The edited person's own ID is always excluded.
	 */
	protected void choosePerson(JTextField txtPerson, String label, String sex, String dob, boolean noDescendents) {
		SelectPersonsDialog d = new SelectPersonsDialog(StammbaumFrame.getInstance(), em.getPersonView(), label,
				em.getPerson(), ListSelectionModel.SINGLE_SELECTION);
		d.setSelectionListener(new SelectionListener() {
			@Override
			public void doTakeOver(int[] datasetIds) {
				// An empty selection is ignored, and only the first ID is used even if more
				// arrive.
				if (datasetIds.length > 0) {
					txtPerson.setText("" + datasetIds[0]);
					em.updateStates();
				}
			}

			@Override
			public void doOk(int[] datasetIds) {
				// OK applies the same take-over as the take-over action, then closes the dialog.
				doTakeOver(datasetIds);
				d.dispose();
			}

			@Override
			public void doCancel() {
				d.dispose();
			}
		});
		// Die bearbeitete Person selbst ist nicht waehlbar
		d.addBaseFilter(RowFilter.notFilter(RowFilter.numberFilter(RowFilter.ComparisonType.EQUAL,
				Integer.valueOf(em.getPerson().getId()), PersonIndexes.col(ID_IDX))));
		if (sex != null) {
			d.addBaseFilter(sex, Operator.EQ, PersonIndexes.col(SEX_IDX));
		}
		if (noDescendents) {
			d.addBaseFilter(RowFilter.notFilter(Filters.booleanFilter(PersonIndexes.col(IS_DESCENDANT_IDX))));
		}
		if (DateUtil.dateValid(dob)) {
			LocalDate maxDob = DateUtil.getMaxDate(dob);
			if (maxDob != null) {
				// The latest possible birth date gives the minimum age in whole years, truncated.
				// If maxDob is 10 years and 11 months ago, minAge is 10, and rows whose
				// MAX_AGE_SINCE_BIRTH value is below 10 are removed.
				int minAge = Period.between(maxDob, LocalDate.now()).getYears();
				d.addBaseFilter(RowFilter.notFilter(
						Filters.numberFilter(Operator.LT, Integer.valueOf(minAge), PersonIndexes.col(MAX_AGE_SINCE_BIRTH_IDX))));
			}
			LocalDate minDob = DateUtil.getMinDate(dob);
			if (minDob != null) {
				// The earliest possible birth date gives the maximum age. If minDob is 40 years
				// ago, maxAge is 40, and rows whose MIN_AGE_SINCE_DEATH value exceeds 40 are
				// removed.
				int maxAge = Period.between(minDob, LocalDate.now()).getYears();
				d.addBaseFilter(RowFilter.notFilter(
						Filters.numberFilter(Operator.GT, Integer.valueOf(maxAge), PersonIndexes.col(MIN_AGE_SINCE_DEATH_IDX))));
			}
		}
		d.setVisible(true);
	}

	/**
	 * Wires one listener to Enter, a double-click and a popup menu item, so all three trigger the
	 * same action.
	 */
	public static void addComponentAction(JTextField c, ActionListener listener, String label) {
		c.addActionListener(listener);
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// Passes a null event, so listeners used here must not read their ActionEvent.
					listener.actionPerformed(null);
				}
			}
		});
		boolean hadMenu = DefaultPopupManager.hasPopupMenu(c);
		JPopupMenu popupMenu = DefaultPopupManager.preparePopupMenu(c);
		// A separator is added only when the menu already existed or already has items, so a fresh
		// menu does not start with a separator.
		if (hadMenu || popupMenu.getComponentCount() > 0) {
			popupMenu.addSeparator();
		}
		JMenuItem mi = new JMenuItem(label);
		popupMenu.add(mi);
		mi.addActionListener(listener);
	}
}
