/*
 * Builds a rounded, scalable card for editing a filter view. It holds a name field, a button that
 * adds condition rows, a reference-date field and a distinct checkbox. The text fields and the
 * checkbox send edits to the FilterEditManager's apply handler and fire the filter panel's filter
 * handler on action. Each scale call first stores the factor in currentScale and converts
 * preferred pixel widths back to base units, so labels, the button and the checkbox get widths
 * they fit in before the children are rescaled. The canvas layout then stretches the name field
 * and every condition row to the available width.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.Operator;
import de.soldetia.code.stammbaum.model.OperatorEntry;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.HelpLinkHandler;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.pm.FilterEditManager;
import de.soldetia.code.stammbaum.ui.pm.ParentEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * Panel zum Editieren/Auswählen eines Filters (für Views)
 * @param <T> {@link Dataset}argument
 */
public class FilterEditPanel<T extends Dataset<T>> extends DialogPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Operators paired with the symbol shown for them; this set offers only equality, inequality
	 * and regular-expression matching.
	 */
	public static final OperatorEntry[] STRING_OPERATORS =
	{
			new OperatorEntry(Operator.EQ, "="),
			new OperatorEntry(Operator.NE, "≠"),
			new OperatorEntry(Operator.REGEX, "Regex")
	};

	/**
	 * Extends the equality pair with the four ordering comparisons and modulo.
	 */
	public static final OperatorEntry[] INT_OPERATORS =
	{
			new OperatorEntry(Operator.EQ, "="),
			new OperatorEntry(Operator.NE, "≠"),
			new OperatorEntry(Operator.LT, "<"),
			new OperatorEntry(Operator.LE, "≤"),
			new OperatorEntry(Operator.GT, ">"),
			new OperatorEntry(Operator.GE, "≥"),
			new OperatorEntry(Operator.MODULO, "Mod")
	};

	/**
	 * A FlowLayout whose preferred size counts wrapped rows, so a container using it reports the
	 * height of every row instead of a single row.
	 */
	private static final class WrapButtonFlowLayout extends FlowLayout
	{
		private static final long serialVersionUID = 1L;

		WrapButtonFlowLayout(int align, int hgap, int vgap)
		{
			super(align, hgap, vgap);
		}

		@Override
		public Dimension preferredLayoutSize(Container target)
		{
			return this.computeWrappedSize(target);
		}

		@Override
		public Dimension minimumLayoutSize(Container target)
		{
			// A minimum width of 0 lets the parent shrink the container below its widest row, so
			// rows wrap instead of forcing the width.
			Dimension d = this.computeWrappedSize(target);
			d.width = 0;
			return d;
		}

		/**
		 * Mirrors FlowLayout's line breaking under the tree lock, so the component list cannot
		 * change while it is measured.
		 */
		private Dimension computeWrappedSize(Container target)
		{
			synchronized (target.getTreeLock())
			{
			int targetWidth = target.getWidth();
			// Before the first layout the target has no width yet, so the parent's width is used
			// as an estimate.
			if (targetWidth <= 0 && target.getParent() != null)
				targetWidth = target.getParent().getWidth();

			Insets insets = target.getInsets();
			int hgap = this.getHgap();
			int vgap = this.getVgap();
			int horizontalPadding = insets.left + insets.right + hgap * 2;
			// If no usable width is known, the row limit is unbounded and everything counts as one
			// row. Example: insets 0, hgap 5 and width 200 give padding 10 and a limit of 190.
			// Widths 100, 80 and 50 fill the first row to 185; adding 50 would reach 240, so it
			// wraps. The result is width max(185, 50) + 10 = 195.
			int maxRowWidth = targetWidth > horizontalPadding ? targetWidth - horizontalPadding : Integer.MAX_VALUE;
			int maxUsedWidth = 0;
			int totalHeight = insets.top + insets.bottom + vgap * 2;
			int rowWidth = 0;
			int rowHeight = 0;
			int rowCount = 0;

			for (int i = 0; i < target.getComponentCount(); i++)
			{
				Component m = target.getComponent(i);
				if (!m.isVisible())
				{
					continue;
				}

				Dimension d = m.getPreferredSize();
				// The rowWidth > 0 test puts a component wider than the limit alone on its own row
				// instead of leaving an empty row before it.
				if (rowWidth > 0 && rowWidth + hgap + d.width > maxRowWidth)
				{
					maxUsedWidth = Math.max(maxUsedWidth, rowWidth);
					// A vgap is added only between rows; the outer vgaps were already counted in
					// totalHeight.
					if (rowCount > 0)
						totalHeight += vgap;

					totalHeight += rowHeight;
					rowCount++;
					rowWidth = d.width;
					rowHeight = d.height;
					continue;
				}

				if (rowWidth > 0)
					rowWidth += hgap;

				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}

			// The last row is never closed inside the loop, so its width and height are added
			// here.
			if (rowWidth > 0 || rowHeight > 0)
			{
				maxUsedWidth = Math.max(maxUsedWidth, rowWidth);
				if (rowCount > 0)
					totalHeight += vgap;

				totalHeight += rowHeight;
			}

			return new Dimension(maxUsedWidth + horizontalPadding, totalHeight);
			}
		}
	}

	/**
	 * A border that reserves 6 pixels on each side and draws only the card's rounded outline; the
	 * fill comes from paintComponent.
	 */
	private static final class FilterCardBorder extends AbstractBorder
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Insets getBorderInsets(Component c)
		{
			return new Insets(6, 6, 6, 6);
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets)
		{
			insets.set(6, 6, 6, 6);
			return insets;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			// With 2 pixels or less the inset rectangle would have zero or negative size.
			if (width <= 2 || height <= 2)
			{
				return;
			}

			// Nur Stroke der Karte, keine Flaechenfuellung (Farbe nicht ueberlagern)
			Graphics2D g2 = (Graphics2D) g.create();
			try
			{
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// Border-Ring der Karte: UIManager-Trennlinienfarbe statt festem Grau
				Color stroke = FilterCardBorder.resolveBorderColor();
				g2.setColor(stroke);
				// The 1.5-pixel inset and the reduced size keep the antialiased stroke inside the
				// component. The arc of 12 matches the fill in paintComponent, so outline and
				// surface line up.
				g2.draw(new RoundRectangle2D.Float(x + 1.5f, y + 1.5f, width - 3.5f, height - 3.5f, 12, 12));
			}
			finally
			{
				g2.dispose();
			}
		}

		/** Oberfläche der Karte. */
		// Dark-Mode: UIManager-Panel-Background, leicht aufgehellt (+10/+11/+13), sonst #34373B
		// Light-Mode: RGB 247/249/252
		static Color resolveSurfaceColor()
		{
			if (ColorUtil.isDarkTheme())
			{
			Color base = UIManager.getColor("Panel.background");
			if (base != null)
			{
				// Each channel is capped at 255; a base of (60, 63, 65) gives (70, 74, 78).
				return new Color(Math.min(255, base.getRed() + 10), Math.min(255, base.getGreen() + 11), Math.min(255, base.getBlue() + 13));
			}
			return new Color(52, 55, 59); // Fallback
			}
			return new Color(247, 249, 252); // Light
		}

		/** Rand-/Trennlinienfarbe der Karte (UIManager-Trennlinienfarbe statt festem Grau). */
		static Color resolveBorderColor()
		{
			// The look-and-feel key wins when it is set; the fixed colors apply only when it is
			// missing.
			Color sep = UIManager.getColor("Component.borderColor");
			if (sep != null)
			{
				return sep;
			}
			return ColorUtil.isDarkTheme() ? new Color(78, 82, 88) : new Color(212, 218, 228);
		}
	}

/**
 * Inner, not static, because its layout reads the outer panel's name field, scale factor and
 * condition list.
 */
private final class FilterCanvasPanel extends CanvasPanel
{
	private static final long serialVersionUID = 1L;

	@Override
	public void scale(double scaleFactor)
	{
		// Position vor jedem scale-Aufruf auf (0,0) erzwingen, damit die
		// Kinder nicht um einen konstanten Vektor verschoben landen.
		this.setLocation(0, 0);
		// The superclass scale runs after the location has been reset, so the children are
		// positioned from the origin.
		super.scale(scaleFactor);
	}

	@Override
	public void doLayout()
	{
		super.doLayout();
		int availW = this.getWidth();
		// Skips layout until the canvas has a real width; stretching against width 0 would shrink
		// everything to its minimums.
		if (availW <= 0)
		{
			return;
		}

		// Name-Textfeld dynamisch bis zum rechten Rand strecken
		if (FilterEditPanel.this.txtName != null && FilterEditPanel.this.txtName.hasBaseBounds())
		{
			// The name field keeps at least 140 pixels or its scaled base width, and otherwise
			// ends 4 pixels before the right edge. Example: base width 205 at scale 1.5 gives a
			// minimum of 308. With availW 600 and x 150, the stretch is 600 - 150 - 4 = 446, so
			// 446 is used.
			int minNameW = Math.max(140, (int) Math.round(FilterEditPanel.this.txtName.getBaseBounds().width * FilterEditPanel.this.currentScale));
			int stretchedNameW = Math.max(minNameW, availW - FilterEditPanel.this.txtName.getX() - 4);
			// Skips setSize when the width is already right, so unchanged layout passes do not
			// resize the field again.
			if (FilterEditPanel.this.txtName.getWidth() != stretchedNameW)
			{
				FilterEditPanel.this.txtName.setSize(stretchedNameW, FilterEditPanel.this.txtName.getHeight());
			}
		}

		if (FilterEditPanel.this.conditions == null)
		{
			return;
		}

		for (ConditionPanel<T> cond : FilterEditPanel.this.conditions)
		{
			// Untere Ecken nicht abschneiden: Panel bis zum rechten Rand strecken
			Dimension pref = cond.getPreferredSize();
			// Rows are never narrower than preferred or shorter than they already are. Each row is
			// laid out again so its children follow the new width.
			int condW = Math.max(pref.width, availW);
			int condH = Math.max(cond.getHeight(), pref.height);
			cond.setBounds(0, cond.getY(), condW, condH);
			cond.doLayout();
		}
	}
}

	private final FilterPanel<T> filterPanel;
	private final TablePanel<T> tablePanel;
	/**
	 * The same list instance is returned by getConditions, so condition rows added or removed
	 * there are what doLayout stretches and valid checks.
	 */
	private final List<ConditionPanel<T>> conditions;

	private final FilterEditManager<T> em;

	public ScaleTextField txtName;

	public ScaleButton cmdAdd;

	public ScaleTextField txtCurrentTime;

	public ScaleCheckBox chkDistinct;
	private ScaleLabel lblName;
	private ScaleLabel lblConditions;
	private ScaleLabel lblParameters;
	private ScaleLabel lblCurrentTime;
	/**
	 * Last factor given to scale, 1.0 until then; preferred widths are divided by it to get base
	 * units.
	 */
	private double currentScale = 1.0;

	/**
	 * Erzeugt ein neues View-Edit panel
	 * 
	 * @param filterPanel
	 *            panel für die Auswahl der Views
	 * @param tablePanel
	 *            panel für die Tabellenauswahl
	 */
	public FilterEditPanel(FilterPanel<T> filterPanel, TablePanel<T> tablePanel)
	{
		super(ScaleMode.SCALE);
		this.filterPanel = filterPanel;
		this.tablePanel = tablePanel;
		this.conditions = new ArrayList<>();
		// Transparent so the rounded surface painted in paintComponent shows, with the card border
		// drawn around it.
		this.setOpaque(false);
		this.setBorder(new FilterCardBorder());

		// Filtermaske als Canvas, damit Breite/Position/Scale-Faktor
		// konsistent über den normalen Dialog-Mechanismus laufen.
		this.content.remove(this.main);
		this.main = this.new FilterCanvasPanel();
		this.main.setOpaque(false);
		this.content.setOpaque(false);
		this.content.add(this.main);
		if (this.getScrollPanel() != null)
		{
			this.getScrollPanel().setBorder(BorderFactory.createEmptyBorder());
			this.getScrollPanel().setOpaque(false);
			this.getScrollPanel().getViewport().setOpaque(false);
		}
		this.dialogPanel.setOpaque(false);
		this.setButtonPanel(PanelButtonSet.FULL_EDIT);
		if (this.buttonPanel != null)
		{
			this.buttonPanel.setOpaque(false);
		}

		// Created before the fields, since their listeners are taken from the manager's handlers.
		this.em = new FilterEditManager<>(StammbaumFrame.getInstance(), filterPanel, this);

		this.txtName = FilterEditPanel.this.addField(I18n.t("filter.nameLabel"), 112, 205);
		this.lblName = this.findLastAddedLabel();
		this.txtName.putClientProperty("FlatLaf.style", "arc: 8");
		this.txtName.setApplyListener(this.em.getApplyHandler());
		this.txtName.addActionListener(filterPanel.getFilterHandler());
		this.addLabel(I18n.t("filter.conditionsLabel"), 160);
		this.lblConditions = this.findLastAddedLabel();
		// Moves the layout cursor down by Y_DELTA so the add button sits below the conditions
		// label.
		this.yPosCursor = this.yPosCursor + Y_DELTA;
		this.cmdAdd = new ScaleButton(I18n.t("filter.addCondition"));
		this.cmdAdd.putClientProperty("FlatLaf.style", "arc: 8; minimumWidth: 0");
		this.cmdAdd.setMargin(new Insets(2, 10, 2, 10));
		this.cmdAdd.setToolTipText(I18n.t("filter.addConditionTooltip"));
		// Here currentScale is still 1.0, so the base width is the button's preferred width plus
		// 8, and at least 125.
		FilterEditPanel.this.addInlineComponent(this.cmdAdd, this.computeCmdAddBaseWidth());
		this.cmdAdd.addActionListener(this.em.getAddConditionHandler());
		this.yPosCursor += Y_DIV_DELTA;
		this.addLabel(I18n.t("filter.parametersLabel"), 160);
		this.lblParameters = this.findLastAddedLabel();
		this.txtCurrentTime = FilterEditPanel.this.addField(I18n.t("filter.currentDateLabel"), 112, 100);
		this.lblCurrentTime = this.findLastAddedLabel();
		this.txtCurrentTime.putClientProperty("FlatLaf.style", "arc: 8");
		this.txtCurrentTime.putClientProperty("JTextField.placeholderText", "YYYY-MM-DD");
		this.txtCurrentTime.setApplyListener(this.em.getApplyHandler());
		this.txtCurrentTime.addActionListener(filterPanel.getFilterHandler());
		// Der "Nur Distinct" Schalter
		this.chkDistinct = new ScaleCheckBox(I18n.t("filter.distinct"), false);
		this.chkDistinct.setOpaque(false);
		// The checkbox gets at least 170 base pixels, more if its text needs it.
		FilterEditPanel.this.addComponent(this.chkDistinct, Math.max(170, this.chkDistinct.getPreferredSize().width + 12));
		this.chkDistinct.setApplyListener(this.em.getApplyHandler());
		this.chkDistinct.addActionListener(filterPanel.getFilterHandler());

		// Runs once all labels exist, so both field labels can share a common field start.
		this.ensureLabelsFitWithoutTruncation();
		HelpLinkHandler.register(this.txtName, "#abfrageneditor");
		HelpLinkHandler.register(this.cmdAdd, "#abfrageneditor");
		HelpLinkHandler.register(this.txtCurrentTime, "#abfrageneditor");

		this.em.updateStates();
	}

	/**
	 * Returns the ScaleLabel added most recently, or null if main holds none.
	 */
	private ScaleLabel findLastAddedLabel()
	{
		for (int i = this.main.getComponentCount() - 1; i >= 0; i--)
		{
			if (this.main.getComponent(i) instanceof ScaleLabel lbl)
			{
				return lbl;
			}
		}

		return null;
	}

	/**
	 * Returns 130 before the button exists. Example: a preferred width of 150 at scale 1.25 gives
	 * ceil(120) = 120, plus 8 is 128, above the floor of 125.
	 */
	private int computeCmdAddBaseWidth()
	{
		if (this.cmdAdd == null)
			return 130;

		Dimension pref = this.cmdAdd.getPreferredSize();
		int unscaled = this.currentScale > 0 ? (int) Math.ceil(pref.width / this.currentScale) : pref.width;
		return Math.max(125, unscaled + 8);
	}

	/**
	 * Recomputes base bounds from the current texts and scale. It only edits components that
	 * already have base bounds, so it is harmless before they are placed.
	 */
	private void ensureLabelsFitWithoutTruncation()
	{
		if (this.cmdAdd != null && this.cmdAdd.hasBaseBounds())
		{
			Rectangle b = this.cmdAdd.getBaseBounds();
			b.width = this.computeCmdAddBaseWidth();
			this.cmdAdd.setBaseBounds(b);
		}

		if (this.chkDistinct != null && this.chkDistinct.hasBaseBounds())
		{
			Rectangle b = this.chkDistinct.getBaseBounds();
			int req = this.currentScale > 0 ? (int) Math.ceil(this.chkDistinct.getPreferredSize().width / this.currentScale) : this.chkDistinct.getPreferredSize().width;
			b.width = Math.max(170, req + 10);
			this.chkDistinct.setBaseBounds(b);
		}

		// Example: a name label preferring 120 pixels at scale 1 needs 126, so fieldX becomes 130.
		// Labels are then 126 wide and both fields start at x = 130. Short labels keep fieldX at
		// 112, the x given to addField.
		int maxLeftLabelW = 108;
		for (ScaleLabel lbl : new ScaleLabel[] { this.lblName, this.lblCurrentTime })
		{
			if (lbl == null)
				continue;

			int req = this.currentScale > 0 ? (int) Math.ceil(lbl.getPreferredSize().width / this.currentScale) : lbl.getPreferredSize().width;
			maxLeftLabelW = Math.max(maxLeftLabelW, req + 6);
		}

		// Labelbreite bis zum Feldstart, Felder beginnen gemeinsam bei fieldX
		int fieldX = Math.max(112, maxLeftLabelW + 4);
		for (ScaleLabel lbl : new ScaleLabel[] { this.lblName, this.lblCurrentTime })
		{
			if (lbl == null || !lbl.hasBaseBounds())
				continue;

			Rectangle b = lbl.getBaseBounds();
			b.width = fieldX - 4;
			lbl.setBaseBounds(b);
		}
		if (this.txtName != null && this.txtName.hasBaseBounds())
		{
			Rectangle b = this.txtName.getBaseBounds();
			b.x = fieldX;
			this.txtName.setBaseBounds(b);
		}
		if (this.txtCurrentTime != null && this.txtCurrentTime.hasBaseBounds())
		{
			Rectangle b = this.txtCurrentTime.getBaseBounds();
			b.x = fieldX;
			this.txtCurrentTime.setBaseBounds(b);
		}

		// Abschnitts-Labels nicht abschneiden
		for (ScaleLabel sectionLbl : new ScaleLabel[] { this.lblConditions, this.lblParameters })
		{
			if (sectionLbl == null || !sectionLbl.hasBaseBounds())
				continue;
			Rectangle b = sectionLbl.getBaseBounds();
			int req = this.currentScale > 0 ? (int) Math.ceil(sectionLbl.getPreferredSize().width / this.currentScale) : sectionLbl.getPreferredSize().width;
			b.width = Math.max(180, req + 10);
			sectionLbl.setBaseBounds(b);
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// Nur die flache Basisfarbe bei arc=12 — keine Gradient/inset, keine overlay
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(FilterCardBorder.resolveSurfaceColor());
			g2.fill(new RoundRectangle2D.Float(1.5f, 1.5f, this.getWidth() - 3f, this.getHeight() - 3f, 12f, 12f));
		}
		finally
		{
			g2.dispose();
		}

		super.paintComponent(g);
	}

	@Override
	public void scale(double scaleFactor)
	{
		// A non-positive factor falls back to 1.0, which also keeps the width conversions from
		// dividing by zero. Base widths are fixed before super.scale so the children are scaled
		// with the new values.
		this.currentScale = scaleFactor > 0 ? scaleFactor : 1.0;
		this.ensureLabelsFitWithoutTruncation();
		super.scale(this.currentScale);
	}

	@Override
	public void updateUI()
	{
		// The null checks cover calls made before the constructor has created these components.
		// The widths are recomputed because translated texts can be longer.
		super.updateUI();
		// Texte nach einer Locale-Änderung neu setzen
		if (this.lblName != null) this.lblName.setText(I18n.t("filter.nameLabel"));
		if (this.lblConditions != null) this.lblConditions.setText(I18n.t("filter.conditionsLabel"));
		if (this.cmdAdd != null) { this.cmdAdd.setText(I18n.t("filter.addCondition")); this.cmdAdd.setToolTipText(I18n.t("filter.addConditionTooltip")); }
		if (this.lblParameters != null) this.lblParameters.setText(I18n.t("filter.parametersLabel"));
		if (this.lblCurrentTime != null) this.lblCurrentTime.setText(I18n.t("filter.currentDateLabel"));
		if (this.chkDistinct != null) this.chkDistinct.setText(I18n.t("filter.distinct"));
		this.ensureLabelsFitWithoutTruncation();
	}

	/**
	 * Example at scale 1: content 300 high, buttons 30 and insets 6 + 6, plus 8, gives 350, within
	 * the 215 to 350 range. Content 400 high would be capped at 350. The width is at least 440
	 * times the scale.
	 */
	public Dimension computeDynamicPreferredSize()
	{
		Insets ins = this.getInsets();
		Dimension contentPref = this.content != null ? this.content.getPreferredSize() : new Dimension(400, 200);

		int btnH = 0;
		int btnW = 0;

		if (this.buttonPanel != null && this.buttonPanel.isVisible())
		{
			Dimension btnPref = this.buttonPanel.getPreferredSize();
			btnH = btnPref.height;
			btnW = btnPref.width;
		}

		// Höhe der Karte zwischen skalierter Minimal- und Maximalhöhe begrenzen
		int maxCardH = (int) Math.round(350 * this.currentScale);
		int minCardH = (int) Math.round(215 * this.currentScale);
		int rawH = contentPref.height + btnH + ins.top + ins.bottom + 8;
		int finalH = Math.min(maxCardH, Math.max(minCardH, rawH));
		int finalW = Math.max((int) Math.round(440 * this.currentScale), Math.max(contentPref.width, btnW) + ins.left + ins.right + 12);

		return new Dimension(finalW, finalH);
	}

	/**
	 * @return edit-manager
	 */
	public FilterEditManager<T> getEM()
	{
		return this.em;
	}

	/**
	 * @return tablePanel
	 */
	public TablePanel<T> getTablePanel()
	{
		return this.tablePanel;
	}

	/**
	 * @return conditions
	 */
	public List<ConditionPanel<T>> getConditions()
	{
		return this.conditions;
	}

	public int getConditionsSize()
	{
		return this.conditions.size();
	}

	/**
	 * Checks stop at the first failure, in this order: empty name, duplicate name, leading "$",
	 * conditions, then date.
	 */
	@Override
	public boolean valid()
	{
		// Der Name darf nicht leer sein
		if (!this.checkNotEmpty(this.txtName))
		{
			return false;
		}

		// Der Name muss in der Liste der Anfragen eindeutig sein
		if (!this.txtName.getText().equals(this.em.getCurrentView().getName()))
		{
			SortedComboBoxModel<View> vm = this.filterPanel.getViewsModel();
			if (!this.checkUnique(this.txtName, vm))
			{
				return false;
			}
		}

		// Namen, die mit "$" beginnen, sind nicht erlaubt
		if (this.txtName.getText().startsWith("$"))
		{
			return false;
		}

		// Die Bedingungen müssen passen
		for (int i = 0; i < this.conditions.size(); i++)
		{
			ConditionPanel<T> condPanel = this.conditions.get(i);
			if (!condPanel.valid())
			{
				return false;
			}
		}

		// Das Anfrage-Datum muss passen
		if (!this.checkDate(this.txtCurrentTime, false, false, true, false))
		{
			return false;
		}

		return true;
	}

	void setCurrentView(View currentView)
	{
		// Compares by identity, so reselecting the same view object does nothing.
		if (this.em.getCurrentView() == currentView)
		{
			return;
		}

		// If the pending edit may not be left, the combo box selection is set back to the current
		// view. Should that lead back here, the identity check above returns at once.
		if (!ParentEditManager.getInstance().canChange(this))
		{
			this.filterPanel.getCboViews().setSelectedItem(this.em.getCurrentView());
			return;
		}

		this.em.setCurrentView(currentView);
	}
}
