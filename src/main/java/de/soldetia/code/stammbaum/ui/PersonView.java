/*
 * Shows one person in a split pane, with a persons table on the right and, on the left, a compare
 * strip stacked above a person panel. Every person change goes through setPerson: it asks
 * ParentEditManager whether the view may switch, records history, notifies the selection
 * listeners, and then hands the person to the edit manager, the table and the panel. The edit
 * manager `em` holds the displayed person; getPerson and the compare header both read it. In the
 * non-simple frame view, setPerson syncs `em` with the other view's edit manager whenever both
 * views end up on the same dataset.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.control.RelationDetector;
import de.soldetia.code.stammbaum.control.RelativesDetector;
import de.soldetia.code.stammbaum.model.DatasetSelectionListener;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.VisibilityMode;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.ParentEditManager;
import de.soldetia.code.stammbaum.ui.pm.PersonDialogEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleSplitPane;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class PersonView extends ScalePanel {

	private static final long serialVersionUID = 1L;

	private JSplitPane splitPanel;
	private PersonsTablePanel tablePanel;
	private ComparePersonHeader compareHeader;
	private PersonPanel personPanel;
	
	/**
	 * Source of truth for the displayed person; getPerson, refreshCompareHeader and setPerson all
	 * read or replace its dataset.
	 */
	private PersonDialogEditManager em;
	
	/**
	 * Both detectors receive this view at field initialisation, before the constructor body has
	 * built any of the panels.
	 */
	private RelationDetector partnerDetector = new RelationDetector(this);
	private RelativesDetector relativesDetector = new RelativesDetector(this);

	private SelectPersonHandler selectPersonHandler = new SelectPersonHandler();
	
	/**
	 * Listeners are notified in setPerson before `em` switches, so a listener calling getPerson
	 * still sees the previous person.
	 */
	private List<DatasetSelectionListener<Person>> selectionListeners = new ArrayList<DatasetSelectionListener<Person>>();

	class SelectPersonHandler implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// The action command must be the person's numeric id; a non-numeric command makes
			// parseInt throw NumberFormatException.
			String personIdStr = e.getActionCommand();
			int personId = Integer.parseInt(personIdStr);
			Person person = App.persons.getById(personId);
			// Unknown ids are ignored, so the view keeps its current person.
			if (person == null) {
				return;
			}
			setPerson(person);
		}

	}
	
	public PersonView() {
		setLayout(new BorderLayout());
		
		// Table right
		splitPanel = new ScaleSplitPane();
		splitPanel.setOneTouchExpandable(true);
		tablePanel = new PersonsTablePanel(this, ScaleMode.SCALE, true, VisibilityMode.SHOW, VisibilityMode.COLLAPSED);
		tablePanel.setTableHeaderPopupMenu();
		tablePanel.setStatusBar();
		tablePanel.getFilterPanel().setSelectOnSingleFilterResult(true);
		// The table is the split pane's right component; showPersonsTable collapses and restores
		// this side.
		splitPanel.add("right", tablePanel);
		
		// EditManager
		em = new PersonDialogEditManager(StammbaumFrame.getInstance(), this, tablePanel, App.persons.getById(0));
		// Registering here is what lets ParentEditManager.canChange(this) consult this edit
		// manager before setPerson switches persons.
		ParentEditManager.getInstance().addEM(em, this, I18n.t("personView.dataChanged"));
		
		// compare strip directly above the person panel; hidden initially
		compareHeader = new ComparePersonHeader();
		compareHeader.setVisible(false);
		
		// person
		personPanel = new PersonPanel(this);
		
		ScalePanel leftContainer = new ScalePanel(ScaleMode.SCALE);
		leftContainer.setLayout(new BorderLayout(0, 0));
		// The compare strip sits in NORTH, so while hidden it takes no height and the person panel
		// fills the container.
		leftContainer.add(BorderLayout.NORTH, compareHeader);
		leftContainer.add(BorderLayout.CENTER, personPanel);
		
		splitPanel.add("left", leftContainer);

		add(splitPanel);
		
		// Fills the strip's content even while it is hidden, so making it visible later shows
		// current data.
		refreshCompareHeader();
	}

	public void setCompareHeaderVisible(boolean visible) {
		if (compareHeader == null) {
			return;
		}
		// Visibility is only toggled on a real change, but the content is refreshed on every call.
		if (compareHeader.isVisible() != visible) {
			compareHeader.setVisible(visible);
		}
		refreshCompareHeader();
		// The parent is revalidated so the BorderLayout gives the NORTH space to the strip, or
		// takes it back.
		if (compareHeader.getParent() != null) {
			compareHeader.getParent().revalidate();
			compareHeader.getParent().repaint();
		}
	}

	public boolean isCompareHeaderVisible() {
		return compareHeader != null && compareHeader.isVisible();
	}

	public ScalePanel getCompareHeader() {
		return compareHeader;
	}

	/** Refreshes the compare person header: name on the left, ID badge on the right. */
	public void refreshCompareHeader() {
		if (compareHeader == null) {
			return;
		}
		// Example: a saved person with id 42 gives the name plus a neutral "#42" badge. A new
		// person gives the name plus the accented new-badge text. An empty edit manager gives the
		// italic placeholder and no badge.
		Person p = em != null ? em.getDataset() : null;
		boolean empty = em == null || em.isEmpty();
		boolean isNew = em != null && em.isNew();
		int pid = p != null ? p.getId() : 0;
		boolean emptyStyle = false;
		String nameText;
		if (!empty && p != null) {
			nameText = p.toString();
		}
		else {
			nameText = I18n.t("personView.empty");
			emptyStyle = true;
		}
		String idBadge = "";
		boolean idAccent = false;
		// A non-new dataset whose id is 0 or lower gets no badge at all.
		if (!empty) {
			if (isNew) {
				idBadge = I18n.t("overview.newBadge");
				idAccent = true;
			}
			else if (pid > 0) {
				idBadge = "#" + pid;
			}
		}
		compareHeader.updateContent(nameText, emptyStyle, idBadge, idAccent);
	}

	/** Compare header directly above the person panel with subtle background;
	 *  name truncated, ID badge pill on the right. */
	private static final class ComparePersonHeader extends ScalePanel {
		private static final long serialVersionUID = 1L;

		private String nameText;
		private boolean emptyStyle = true;
		private String idBadge = "";
		private boolean idAccent;
		/**
		 * Last factor passed to scale; getPreferredSize and paintComponent size everything from
		 * it.
		 */
		private double scaleFactor = 1.0;

		ComparePersonHeader() {
			super(ScaleMode.SCALE);
			this.nameText = "";
			setOpaque(false);
		}

		/** Updates the compare header display and tooltip. */
		void updateContent(String nameText, boolean emptyStyle, String idBadge, boolean idAccent) {
			this.nameText = nameText != null ? nameText : "";
			this.emptyStyle = emptyStyle;
			this.idBadge = idBadge != null ? idBadge : "";
			this.idAccent = idAccent;
			setToolTipText(!this.nameText.isEmpty() && !emptyStyle ? this.nameText : null);
			repaint();
		}

		@Override
		public void scale(double scaleFactor) {
			// Factors of zero or below fall back to 1.0. Only a real change triggers revalidate,
			// because the preferred height depends on the factor.
			double next = scaleFactor > 0 ? scaleFactor : 1.0;
			boolean changed = Double.compare(this.scaleFactor, next) != 0;
			this.scaleFactor = next;
			super.scale(this.scaleFactor);
			if (changed) {
				revalidate();
			}
			repaint();
		}

		@Override
		public Dimension getPreferredSize() {
			// Height scales with the factor, at least 28
			int h = Math.max(28, (int) Math.round(32 * scaleFactor));
			// Example: factor 1.5 gives a height of round(48) = 48, while factor 0.5 gives 16,
			// which is clamped up to 28. The preferred width stays fixed at 120.
			return new Dimension(120, h);
		}

		@Override
		public Dimension getMinimumSize() {
			// The minimum width is lower than the preferred width so the split pane can narrow the
			// strip, while the height stays the same.
			return new Dimension(80, getPreferredSize().height);
		}

		@Override
		protected void paintComponent(Graphics g) {
			int w = getWidth();
			int h = getHeight();
			// A strip of 4 px or less in either direction is left unpainted.
			if (w <= 4 || h <= 4) {
				return;
			}
			// Works on a copy so the hints, fonts and colours set here do not leak to the caller's
			// Graphics; the finally block disposes it.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

				boolean dark = ColorUtil.isDarkTheme();
				// Subtle background with a bottom border line
				g2.setColor(UiKit.subtleCardBackground());
				g2.fillRect(0, 0, w, h);
				g2.setColor(UiKit.cardBorderColor());
				g2.drawLine(0, h - 1, w, h - 1);

				// At factor 1.0 the side padding is 12 and the badge-to-name gap is 8. Both have
				// minimums so small factors stay readable.
				int padX = Math.max(8, (int) Math.round(12 * scaleFactor));
				int gap = Math.max(6, (int) Math.round(8 * scaleFactor));

				Font base = UIManager.getFont("Label.font");
				float baseSz = base != null ? base.getSize2D() : 12f;
				Font nameFont = base != null
					? base.deriveFont(emptyStyle ? Font.ITALIC : Font.BOLD, Math.max(10f, (float) (baseSz * scaleFactor)))
					: new Font("SansSerif", emptyStyle ? Font.ITALIC : Font.BOLD, 12);
				// The badge uses 88% of the base label size, with a floor of 9 pt; at factor 1.0
				// and a 12 pt label that is 10.56 pt.
				Font badgeFont = nameFont.deriveFont(Font.BOLD, Math.max(9f, (float) (baseSz * 0.88 * scaleFactor)));

				// Marks the right edge of the space left for the name; a drawn badge moves it left
				// by the badge width plus the gap.
				int rightCursor = w - padX;

				// ID badge on the right (pill)
				int pillPadX = Math.max(7, (int) Math.round(8 * scaleFactor));
				int pillH = Math.max(18, (int) Math.round(20 * scaleFactor));
				// Centres the pill vertically; the pill is 20 px tall at factor 1.0, and never
				// less than 18.
				int pillY = (h - pillH) / 2;
				g2.setFont(badgeFont);
				FontMetrics bfm = g2.getFontMetrics();
				if (!idBadge.isEmpty()) {
					int pw = bfm.stringWidth(idBadge) + 2 * pillPadX;
					// The badge is drawn only if at least padX + 32 px remain to its left for the
					// name; otherwise it is dropped and the name gets the full width.
					if (rightCursor - pw >= padX + 32) {
						int px = rightCursor - pw;
						Color bg = dark
							? (idAccent ? new Color(38, 56, 82) : new Color(64, 68, 75))
							: (idAccent ? new Color(232, 241, 253) : new Color(234, 238, 244));
						Color fg = dark
							? (idAccent ? new Color(187, 216, 255) : new Color(205, 210, 218))
							: (idAccent ? new Color(24, 78, 158) : new Color(72, 80, 92));
						Color border = dark
							? (idAccent ? new Color(62, 93, 135) : new Color(86, 91, 99))
							: (idAccent ? new Color(183, 210, 246) : new Color(205, 212, 222));
						// An arc close to the pill height makes the ends fully rounded.
						float arc = Math.max(8f, pillH - 2f);
						// The half-pixel offset and the 1 px shrink keep the 1 px stroke inside
						// the pill bounds.
						RoundRectangle2D pill = new RoundRectangle2D.Float(px + 0.5f, pillY + 0.5f, pw - 1f, pillH - 1f, arc, arc);
						g2.setColor(bg);
						g2.fill(pill);
						g2.setColor(border);
						g2.draw(pill);
						g2.setColor(fg);
						int tx = px + (pw - bfm.stringWidth(idBadge)) / 2;
						// Centres the text box inside the pill, then adds the ascent to convert
						// the top into a baseline.
						int ty = pillY + (pillH - bfm.getHeight()) / 2 + bfm.getAscent();
						g2.drawString(idBadge, tx, ty);
						rightCursor = px - gap;
					}
				}

				// name truncated
				g2.setFont(nameFont);
				FontMetrics nfm = g2.getFontMetrics();
				Color nameFg = emptyStyle ? UiKit.subtleTextColor() : UIManager.getColor("Label.foreground");
				// Falls back to a fixed theme-dependent colour when the look and feel defines no
				// label foreground.
				if (nameFg == null) {
					nameFg = dark ? new Color(224, 228, 234) : new Color(28, 32, 38);
				}
				g2.setColor(nameFg);
				// Clamped at 0; with no room left, elideEnd returns an empty string and nothing is
				// drawn.
				int maxNameWidth = Math.max(0, rightCursor - padX);
				String drawn = elideEnd(nameText, nfm, maxNameWidth);
				if (!drawn.isEmpty()) {
					int ny = (h - nfm.getHeight()) / 2 + nfm.getAscent();
					g2.drawString(drawn, padX, ny);
				}
			}
			finally {
				g2.dispose();
			}
		}

		/**
		 * Returns the text unchanged if it fits. Otherwise it returns the longest prefix that
		 * still fits together with a trailing ellipsis, found by binary search over prefix
		 * lengths.
		 */
		private static String elideEnd(String text, FontMetrics fm, int maxW) {
			if (text == null || text.isEmpty() || maxW <= 0) {
				return "";
			}
			if (fm.stringWidth(text) <= maxW) {
				return text;
			}
			String ell = "\u2026";
			int ellW = fm.stringWidth(ell);
			// If the width is not more than the ellipsis plus 4 px, nothing is shown rather than a
			// lone ellipsis.
			if (maxW <= ellW + 4) {
				return "";
			}
			int lo = 0;
			int hi = text.length();
			// Invariant: a prefix of length `lo` fits, and no prefix longer than `hi` fits. The
			// loop ends when the two meet.
			while (lo < hi) {
				// Rounding the midpoint up ensures `lo = mid` always makes progress. Example: with
				// lo=4 and hi=5, mid is 5, so the loop cannot stall at 4.
				int mid = (lo + hi + 1) >>> 1;
				if (fm.stringWidth(text.substring(0, mid)) + ellW <= maxW) {
					lo = mid;
				}
				else {
					hi = mid - 1;
				}
			}
			// The prefix is trimmed so no space appears before the ellipsis.
			if (lo > 0) {
				return text.substring(0, lo).trim() + ell;
			}
			return "";
		}
	}
	
	public RelationDetector getPartnerDetector() {
		return partnerDetector;
	}

	public RelativesDetector getRelativesDetector() {
		return relativesDetector;
	}

	public JSplitPane getSplitPanel() {
		return splitPanel;
	}

	public PersonPanel getPersonPanel() {
		return personPanel;
	}

	public PersonsTablePanel getTablePanel() {
		return tablePanel;
	}

	public JTable getTable() {
		return tablePanel.getTable();
	}
	
	public AdvancedTableModel<Person> getTableModel() {
		return tablePanel.getTableModel();
	}
	
	/**
	 * With a BasicSplitPaneUI, the first two buttons in the divider are taken as the one-touch
	 * arrows and clicked, so the pane moves the divider itself. Without them, the divider location
	 * is set directly.
	 */
	public void showPersonsTable(boolean show) {
		SplitPaneUI ui = splitPanel.getUI();
		if (ui instanceof BasicSplitPaneUI) {
			BasicSplitPaneUI basicUi = (BasicSplitPaneUI) ui;
			BasicSplitPaneDivider divider = basicUi.getDivider();
			JButton cmdSplitPanelLeft = null;
			JButton cmdSplitPanelRight = null;
			if (divider != null) {
				for (Component c : divider.getComponents()) {
					if (c instanceof JButton) {
						JButton button = (JButton) c;
						if (cmdSplitPanelLeft == null) {
							cmdSplitPanelLeft = button;
						}
						else if (cmdSplitPanelRight == null) {
							cmdSplitPanelRight = button;
							break;
						}
					}
				}
			}
			if (cmdSplitPanelLeft != null && cmdSplitPanelRight != null) {
				if (show) {
					// A divider beyond the maximum location means the table is collapsed; only
					// then is the left arrow clicked to bring it back.
					if (splitPanel.getDividerLocation() > splitPanel.getMaximumDividerLocation()) {
						cmdSplitPanelLeft.doClick();
					}
				}
				else {
					cmdSplitPanelRight.doClick();
				}
				return;
			}
			// Hat keine buttons
		}
		
		// Restores the divider to 55% of the width, but only when the table is currently
		// collapsed.
		if (show) {
			if (splitPanel.getDividerLocation() > splitPanel.getMaximumDividerLocation()) {
				splitPanel.setDividerLocation(0.55);
			}
		}
		else {
			int max = splitPanel.getMaximumDividerLocation();
			if (max >= 0) {
				// One past the maximum location pushes the table fully out of view.
				splitPanel.setDividerLocation(++max);
			}
		}
	}

	public PersonDialogEditManager getEditManager() {
		return em;
	}

	/** Initialisiert die Personenansicht */
	public void init(Person p) {
		// The cast assumes the table model is a PersonsTableModel. The person is set on the model
		// before setPerson, and a full data change is fired after it so the table redraws.
		PersonsTableModel tableModel = ((PersonsTableModel) getTablePanel().getTableModel());
		tableModel.setPersonInternal(p);
		setPerson(p);
		tableModel.fireTableDataChanged();
		// Callers must pass a non-null person; the dataset with id 0 gets no table row selected.
		if (p.getId() != 0) {
			tablePanel.selectRow(App.persons.getRow(p));
		}
	}
	
	/** Liefert die in der Ansicht aktuell angezeigte Person. */
	public Person getPerson() {
		// Throws if called before the constructor has created `em`.
		return em.getDataset();
	}

	public void setPerson(Person person) {

		// Uses identity, not equals, so a different object with the same data still counts as a
		// change.
		boolean changed = person != getPerson();

		// ParentEditManager fragen
		if (changed && !ParentEditManager.getInstance().canChange(this)) {
			return;
		}
		
		// Pushed before `em` switches, so getPerson here still returns the outgoing person.
		PersonHistoryMenuManager.getInstance().push(person, getPerson(), this);

		for (DatasetSelectionListener<Person> l : selectionListeners) {
			l.onSelected(person);
		}
		em.setDataset(person);
		tablePanel.setPerson(person);
		personPanel.setPerson(person);
		
		scale(1.0);
		
		StammbaumFrame frame = StammbaumFrame.getInstance();
		if (!frame.isSimpleView()) {
			// Only after a real change, and only when both views now show the same object, does
			// this edit manager sync with the other one.
			if (changed && getEditManager().getDataset() == getOtherPersonView().getEditManager().getDataset()) {
				getEditManager().syncWith(getOtherPersonView().getEditManager());
			}
		}

		refreshCompareHeader();
		StammbaumFrame.getInstance().updateStates();
	}

	/** Liefert je nach PersonView die andere Person View
	 */
	public PersonView getOtherPersonView() {
		// Returns whichever of the frame's two person views is not this one.
		StammbaumFrame frame = StammbaumFrame.getInstance();
		return frame.getPersonView() == this ? frame.getPersonView2() : frame.getPersonView();
	}

	/**
	 * Re-runs setPerson on the current dataset. Because nothing changes, no prompt or sync
	 * happens, but history, listeners, panels and the compare strip are still refreshed.
	 */
	public void updatePerson() {
		setPerson(em.getDataset());
	}

	/** View-abhängige Attribute aktualisieren (Konfigurationsänderung) */
	public void updateConfig() {
		// Unlike `tablePanel`, `personPanel` is used here without a null check.
		if (tablePanel != null) {
			tablePanel.updateColumnsAndRowHeight();
		}
		personPanel.updateConfig();
		scale(1.0);
	}

	public SelectPersonHandler getSelectPersonHandler() {
		return selectPersonHandler;
	}

	/**
	 * Listeners are kept for the lifetime of the view and are never removed; adding the same one
	 * twice makes it fire twice.
	 */
	public void addSelectionListener(DatasetSelectionListener<Person> listener) {
		selectionListeners.add(listener);
	}

}
