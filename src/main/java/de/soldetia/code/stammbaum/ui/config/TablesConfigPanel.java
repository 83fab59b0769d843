/*
 * Builds the settings panel for table-related options as three stacked cards: reference infos,
 * navigation and person tables. The constructor seeds every control from a ConfigGeneral and wires
 * listeners. Reference checkbox toggles call applyListener.apply() at once and refresh a live
 * preview. Default-view and history edits only call onDirtyChanged. readFrom, writeTo and
 * isChangedAgainst move values between the controls and a ConfigGeneral. The preview formats a
 * fixed sample Person with a throwaway config, so the live configuration is never touched.
 */
package de.soldetia.code.stammbaum.ui.config;

import de.soldetia.code.stammbaum.model.ConfigGeneral;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.comp.SelectAfterRemoveStrategy;
import de.soldetia.code.stammbaum.ui.comp.SortedComboBoxModel;
import de.soldetia.code.stammbaum.ui.comp.SortedListModel;
import de.soldetia.code.stammbaum.ui.comp.TextSlider;
import de.soldetia.code.stammbaum.ui.comp.ViewCellRenderer;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class TablesConfigPanel extends ScalePanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Built once in a static initializer and shared by all panels; updateRefPreview only reads it,
	 * to show what the chosen reference fields produce.
	 */
	private static final Person SAMPLE_PERSON = createSamplePerson();

	/**
	 * One checkbox per reference flag of ConfigGeneral; writeRefTo, readFrom and isChangedAgainst
	 * all handle these seven in the same order.
	 */
	private final ScaleCheckBox chkRefLastName;
	private final ScaleCheckBox chkRefNameOfBirth;
	private final ScaleCheckBox chkRefFirstName;
	private final ScaleCheckBox chkRefDateOfBirth;
	private final ScaleCheckBox chkRefPlaceOfBirth;
	private final ScaleCheckBox chkRefDateOfDeath;
	private final ScaleCheckBox chkRefPlaceOfDeath;
	private final PreviewTextArea txtRefPreview;

	/**
	 * Has its own combo model over the shared list model, so the items stay in sync with other
	 * views while the selection here stays independent.
	 */
	private final ScaleComboBox<View> cboDefaultView;
	private final SortedListModel<View> viewsListModel;
	private final SettingsUiKit.SliderRow maxPersonHistoryRow;

	private final SettingsUiKit.SliderRow minRowHeightImageRow;
	private final SettingsUiKit.SliderRow minRowHeightNotes2Row;

	/**
	 * curGeneral supplies only the initial values and is not kept. The three reset Runnables and
	 * onDirtyChanged are null-checked before use, but applyListener is called unchecked from the
	 * checkbox listeners.
	 */
	public TablesConfigPanel(ConfigGeneral curGeneral, SortedComboBoxModel<View> sharedViewsModel, ApplyListener applyListener, Runnable onDirtyChanged, Runnable onResetRefInfos, Runnable onResetNavigation, Runnable onResetPersonTables)
	{
		super(ScaleMode.SCALE);
		setOpaque(false);

		// Reference infos (checkbox grid + text preview inside one card)
		ScaleButton cmdResetRef = SettingsUiKit.createLinkResetButton(e ->
		{
			if (onResetRefInfos != null)
				onResetRefInfos.run();
		});
		SettingsUiKit.SettingsCard cardRef = new SettingsUiKit.SettingsCard(I18n.t("config.card.refInfos"), I18n.t("config.desc.refInfos"), cmdResetRef);
		chkRefLastName = new ScaleCheckBox(I18n.t("config.ref.lastName"), curGeneral.getRefLastName());
		chkRefNameOfBirth = new ScaleCheckBox(I18n.t("config.ref.nameOfBirth"), curGeneral.getRefNameOfBirth());
		chkRefFirstName = new ScaleCheckBox(I18n.t("config.ref.firstName"), curGeneral.getRefFirstName());
		chkRefDateOfBirth = new ScaleCheckBox(I18n.t("config.ref.dateOfBirth"), curGeneral.getRefDateOfBirth());
		chkRefPlaceOfBirth = new ScaleCheckBox(I18n.t("config.ref.placeOfBirth"), curGeneral.getRefPlaceOfBirth());
		chkRefDateOfDeath = new ScaleCheckBox(I18n.t("config.ref.dateOfDeath"), curGeneral.getRefDateOfDeath());
		chkRefPlaceOfDeath = new ScaleCheckBox(I18n.t("config.ref.placeOfDeath"), curGeneral.getRefPlaceOfDeath());

		// keep each checkbox at least at its preferred size; any toggle refreshes the preview and applies
		for (ScaleCheckBox chk : new ScaleCheckBox[] { chkRefLastName, chkRefNameOfBirth, chkRefFirstName, chkRefDateOfBirth, chkRefPlaceOfBirth, chkRefDateOfDeath, chkRefPlaceOfDeath })
		{
			// Pinning the minimum to the preferred size stops GridBagLayout from shrinking and
			// clipping a label when the card gets narrow.
			chk.setMinimumSize(chk.getPreferredSize());
			chk.addActionListener(e ->
			{
				// The preview is refreshed first, so it already shows the new state when apply
				// runs.
				updateRefPreview();
				applyListener.apply();
			});
		}

		ScalePanel refGrid = new ScalePanel(ScaleMode.SCALE);
		refGrid.setOpaque(false);
		refGrid.setLayout(new GridBagLayout());
		GridBagConstraints rg = new GridBagConstraints();
		rg.anchor = GridBagConstraints.WEST;
		rg.fill = GridBagConstraints.NONE;
		// With weightx 0.5 in both columns, extra width is split evenly between them, and fill
		// NONE keeps each checkbox at its natural size.
		rg.weightx = 0.5;
		// Column 0 takes rows 0 to 3 and column 1 takes rows 0 to 2, which gives a 4+3 grid for
		// the seven flags.
		addGridCheck(refGrid, rg, 0, 0, chkRefLastName);
		addGridCheck(refGrid, rg, 0, 1, chkRefNameOfBirth);
		addGridCheck(refGrid, rg, 0, 2, chkRefFirstName);
		addGridCheck(refGrid, rg, 0, 3, chkRefDateOfBirth);
		addGridCheck(refGrid, rg, 1, 0, chkRefPlaceOfBirth);
		addGridCheck(refGrid, rg, 1, 1, chkRefDateOfDeath);
		addGridCheck(refGrid, rg, 1, 2, chkRefPlaceOfDeath);
		cardRef.addFullWidth(refGrid, new Insets(2, 0, 6, 0));

		PreviewPill previewPill = new PreviewPill();
		ScaleLabel lblPreview = new ScaleLabel(I18n.t("config.ref.previewLabel"));
		lblPreview.setForeground(SettingsUiKit.subtleTextColor());
		// A look-and-feel change fires the "UI" property and resets the foreground, so the subtle
		// color is applied again.
		lblPreview.addPropertyChangeListener("UI", evt -> lblPreview.setForeground(SettingsUiKit.subtleTextColor()));
		lblPreview.setMinimumSize(lblPreview.getPreferredSize());
		txtRefPreview = new PreviewTextArea();
		previewPill.add(lblPreview, BorderLayout.WEST);
		previewPill.add(txtRefPreview, BorderLayout.CENTER);
		cardRef.addFullWidth(previewPill, new Insets(4, 0, 0, 0));

		// Navigation (default view, max person history)
		ScaleButton cmdResetNav = SettingsUiKit.createLinkResetButton(e ->
		{
			if (onResetNavigation != null)
				onResetNavigation.run();
		});
		SettingsUiKit.SettingsCard cardNav = new SettingsUiKit.SettingsCard(I18n.t("config.card.navigation"), I18n.t("config.desc.navigation"), cmdResetNav);

		// The views are shared with the model passed in, so a view added or removed there also
		// shows up here.
		viewsListModel = sharedViewsModel.getListModel();
		SortedComboBoxModel<View> viewsModel = new SortedComboBoxModel<>(viewsListModel, curGeneral.getDefaultView());
		// Sets which entry is selected when the selected view is removed from the shared list,
		// using the First strategy.
		viewsModel.setSelectAfterRemoveStrategy(SelectAfterRemoveStrategy.First);

		cboDefaultView = new ScaleComboBox<>(viewsModel);
		cboDefaultView.setRenderer(new ViewCellRenderer());
		cboDefaultView.setMinimumSize(cboDefaultView.getPreferredSize());
		// Changing the default view only marks the dialog dirty; unlike the checkboxes, it is not
		// applied live.
		cboDefaultView.addActionListener(e ->
		{
			if (onDirtyChanged != null)
				onDirtyChanged.run();
		});
		cardNav.addRow(I18n.t("config.defaultView"), cboDefaultView, false);

		maxPersonHistoryRow = new SettingsUiKit.SliderRow(0, 20, curGeneral.getMaxPersonHistory(), 10, 1, null, null);
		maxPersonHistoryRow.getTextSlider().setApplyHandler(null);
		maxPersonHistoryRow.getTextSlider().getSlider().addChangeListener(e ->
		{
			// While the slider is dragged, getValueIsAdjusting() stays true, so a drag from 10 to
			// 15 sends one dirty signal on release, not one per step.
			if (!maxPersonHistoryRow.getTextSlider().getSlider().getValueIsAdjusting() && onDirtyChanged != null)
				onDirtyChanged.run();
		});
		// Edits typed into the text field arrive as a "value" property change rather than a slider
		// change, so they need their own dirty notification.
		maxPersonHistoryRow.getTextSlider().getTextField().addPropertyChangeListener("value", evt ->
		{
			if (onDirtyChanged != null)
				onDirtyChanged.run();
		});
		cardNav.addRow(I18n.t("config.maxPersonHistory"), maxPersonHistoryRow, true);

		// Person tables (min row heights)
		ScaleButton cmdResetTables = SettingsUiKit.createLinkResetButton(e ->
		{
			if (onResetPersonTables != null)
				onResetPersonTables.run();
		});
		SettingsUiKit.SettingsCard cardTables = new SettingsUiKit.SettingsCard(I18n.t("config.card.personTables"), I18n.t("config.desc.personTables"), cmdResetTables);

		// Both row-height rows use a 20 to 200 range and receive applyListener, so unlike the
		// history row they take part in the apply path.
		minRowHeightImageRow = new SettingsUiKit.SliderRow(20, 200, curGeneral.getMinRowHeightImage(), 60, 5, I18n.t("config.unit.px"), applyListener);
		minRowHeightNotes2Row = new SettingsUiKit.SliderRow(20, 200, curGeneral.getMinRowHeightNotes2(), 60, 5, I18n.t("config.unit.px"), applyListener);

		cardTables.addRow(I18n.t("config.minRowHeightImage"), minRowHeightImageRow, true);
		cardTables.addRow(I18n.t("config.minRowHeightNotes2"), minRowHeightNotes2Row, true);

		// The preview is filled after layout so it shows the initial checkbox state; the checkbox
		// listeners only fire on user actions.
		SettingsUiKit.layoutVerticalCards(this, cardRef, cardNav, cardTables);
		updateRefPreview();
	}

	private static void addGridCheck(ScalePanel grid, GridBagConstraints g, int col, int row, ScaleCheckBox cb)
	{
		g.gridx = col;
		g.gridy = row;
		// The second column gets an 18-pixel left inset to separate it from the first; the first
		// column stays flush left.
		g.insets = new Insets(2, col == 0 ? 0 : 18, 2, 0);
		grid.add(cb, g);
	}

	private static Person createSamplePerson()
	{
		Person p = new Person();
		p.setLastName("Weidenbach");
		p.setNameOfBirth("Becker");
		p.setFirstName("Wilhelm");
		p.setDateOfBirth("12.03.1924");
		p.setPlaceOfBirth("Lichtental");
		p.setDateOfDeath("18.11.1998");
		p.setPlaceOfDeath("Lichtental");
		return p;
	}

	// ---------------------------------------------------------------------------------------------
	// Live preview: apply the currently set refInfos to a sample person and show the rendered text
	// ---------------------------------------------------------------------------------------------

	public void updateRefPreview()
	{
		// A fresh config with defaults means only the seven reference flags come from the UI, and
		// the real configuration is never changed.
		ConfigGeneral preview = new ConfigGeneral();
		preview.setDefault();
		writeRefTo(preview);
		String formatted = SAMPLE_PERSON.toString(preview);
		// An empty result shows a dash, so the preview strip keeps a visible line even when
		// nothing is selected.
		txtRefPreview.setText(formatted.isEmpty() ? "—" : formatted);
	}

	// ---------------------------------------------------------------------------------------------
	// Public API (UI <-> ConfigGeneral)
	// ---------------------------------------------------------------------------------------------

	public void writeRefTo(ConfigGeneral target)
	{
		target.setRefLastName(chkRefLastName.isSelected());
		target.setRefNameOfBirth(chkRefNameOfBirth.isSelected());
		target.setRefFirstName(chkRefFirstName.isSelected());
		target.setRefDateOfBirth(chkRefDateOfBirth.isSelected());
		target.setRefPlaceOfBirth(chkRefPlaceOfBirth.isSelected());
		target.setRefDateOfDeath(chkRefDateOfDeath.isSelected());
		target.setRefPlaceOfDeath(chkRefPlaceOfDeath.isSelected());
	}

	/**
	 * Writes every control into target. If no view is selected, target keeps its existing default
	 * view. Each slider's text must hold a decimal integer, or Integer.parseInt throws
	 * NumberFormatException.
	 */
	public void writeTo(ConfigGeneral target)
	{
		writeRefTo(target);

		View selectedView = (View)cboDefaultView.getSelectedItem();
		if (selectedView != null)
			target.setDefaultView(selectedView.getName());

		target.setMaxPersonHistory(Integer.parseInt(maxPersonHistoryRow.getTextSlider().getText()));

		target.setMinRowHeightImage(Integer.parseInt(minRowHeightImageRow.getTextSlider().getText()));
		target.setMinRowHeightNotes2(Integer.parseInt(minRowHeightNotes2Row.getTextSlider().getText()));
	}

	/**
	 * Loads every control from src. JCheckBox.setSelected fires no ActionEvent, so the checkbox
	 * listeners, with their preview refresh and apply, do not run here. That is why the preview is
	 * updated explicitly at the end.
	 */
	public void readFrom(ConfigGeneral src)
	{
		chkRefLastName.setSelected(src.getRefLastName());
		chkRefNameOfBirth.setSelected(src.getRefNameOfBirth());
		chkRefFirstName.setSelected(src.getRefFirstName());
		chkRefDateOfBirth.setSelected(src.getRefDateOfBirth());
		chkRefPlaceOfBirth.setSelected(src.getRefPlaceOfBirth());
		chkRefDateOfDeath.setSelected(src.getRefDateOfDeath());
		chkRefPlaceOfDeath.setSelected(src.getRefPlaceOfDeath());

		// The stored default view is a name; it is turned back into the View object from the
		// shared list before being selected.
		View defaultView = viewsListModel.getItemByString(src.getDefaultView());
		cboDefaultView.setSelectedItem(defaultView);

		maxPersonHistoryRow.getTextSlider().setValue(src.getMaxPersonHistory());

		minRowHeightImageRow.getTextSlider().setValue(src.getMinRowHeightImage());
		minRowHeightNotes2Row.getTextSlider().setValue(src.getMinRowHeightNotes2());

		updateRefPreview();
	}

	/**
	 * Returns true at the first control that differs from baseline and false only if all eleven
	 * values match. Both the selection and the looked-up view may be null, and two nulls count as
	 * unchanged.
	 */
	public boolean isChangedAgainst(ConfigGeneral baseline)
	{
		if (chkRefLastName.isSelected() != baseline.getRefLastName())
			return true;
		if (chkRefNameOfBirth.isSelected() != baseline.getRefNameOfBirth())
			return true;
		if (chkRefFirstName.isSelected() != baseline.getRefFirstName())
			return true;
		if (chkRefDateOfBirth.isSelected() != baseline.getRefDateOfBirth())
			return true;
		if (chkRefPlaceOfBirth.isSelected() != baseline.getRefPlaceOfBirth())
			return true;
		if (chkRefDateOfDeath.isSelected() != baseline.getRefDateOfDeath())
			return true;
		if (chkRefPlaceOfDeath.isSelected() != baseline.getRefPlaceOfDeath())
			return true;
		// The baseline name is resolved the same way readFrom does, so both sides are compared as
		// View objects.
		View defaultView = viewsListModel.getItemByString(baseline.getDefaultView());
		// null-safe comparison: both the selection and the baseline view may be null
		if ((cboDefaultView.getSelectedItem() != null) ? !cboDefaultView.getSelectedItem().equals(defaultView) : (defaultView != null))
			return true;
		// The slider values are compared with equals against the baseline values, not with ==.
		if (!maxPersonHistoryRow.getTextSlider().getValue().equals(baseline.getMaxPersonHistory()))
			return true;
		if (!minRowHeightImageRow.getTextSlider().getValue().equals(baseline.getMinRowHeightImage()))
			return true;
		if (!minRowHeightNotes2Row.getTextSlider().getValue().equals(baseline.getMinRowHeightNotes2()))
			return true;
		return false;
	}

	/**
	 * The following getters hand out the live controls and model themselves, so changes made
	 * through them show up in this panel directly.
	 */
	public SortedListModel<View> getViewsListModel()
	{
		return viewsListModel;
	}

	public ScaleComboBox<View> getDefaultViewCombo()
	{
		return cboDefaultView;
	}

	public TextSlider getMaxPersonHistorySlider()
	{
		return maxPersonHistoryRow.getTextSlider();
	}

	public TextSlider getMinRowHeightImageSlider()
	{
		return minRowHeightImageRow.getTextSlider();
	}

	public TextSlider getMinRowHeightNotes2Slider()
	{
		return minRowHeightNotes2Row.getTextSlider();
	}

	/**
	 * Collects the translated card titles, descriptions and labels of this panel; the list comes
	 * from List.of, so it is immutable.
	 */
	public List<String> getSearchKeywords()
	{
		return List.of(I18n.t("config.cat.tables"), I18n.t("config.card.refInfos"), I18n.t("config.desc.refInfos"), I18n.t("config.refInfo"), I18n.t("config.ref.lastName"), I18n.t("config.ref.nameOfBirth"), I18n.t("config.ref.firstName"), I18n.t("config.ref.dateOfBirth"), I18n.t("config.ref.placeOfBirth"), I18n.t("config.ref.dateOfDeath"), I18n.t("config.ref.placeOfDeath"), I18n.t("config.card.navigation"), I18n.t("config.defaultView"), I18n.t("config.maxPersonHistory"), I18n.t("config.card.personTables"), I18n.t("config.minRowHeightImage"), I18n.t("config.minRowHeightNotes2"));
	}

	/** Rounded "preview strip" hosting the live reference-info preview below the reference-info checkboxes. */
	private static final class PreviewPill extends ScalePanel
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The 8-pixel horizontal gap separates the label from the text, and the empty border pads
		 * the content inside the rounded outline.
		 */
		PreviewPill()
		{
			super(ScaleMode.SCALE);
			setOpaque(false);
			setLayout(new BorderLayout(8, 0));
			setBorder(new EmptyBorder(8, 12, 8, 12));
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			// Painting works on a copy of the Graphics, so the antialiasing and stroke changes do
			// not carry over to children; finally disposes the copy even if painting throws.
			Graphics2D g2 = (Graphics2D)g.create();
			try
			{
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// The fill color depends on ColorUtil.isDarkTheme(), and the outline uses the
				// shared card border color.
				Color bg = ColorUtil.isDarkTheme() ? new Color(43, 46, 51) : new Color(246, 248, 251);
				// The half-pixel offset and the width and height minus one keep the 1-pixel stroke
				// fully inside the component bounds; corners use an arc of 8.
				RoundRectangle2D rr = new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, 8f, 8f);
				g2.setColor(bg);
				g2.fill(rr);
				g2.setColor(SettingsUiKit.cardBorderColor());
				g2.setStroke(new BasicStroke(1f));
				g2.draw(rr);
			}
			finally
			{
				g2.dispose();
			}
			// The superclass paints after the rounded background, so its output lands on top of
			// the fill.
			super.paintComponent(g);
		}
	}

	/** A multi-line, bold, wrapping preview text area. */
	private static final class PreviewTextArea extends JTextArea
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The text area is not editable or focusable, so it acts as a read-only label that wraps
		 * at word boundaries; 12 columns sets its base preferred width.
		 */
		PreviewTextArea()
		{
			setLineWrap(true);
			setWrapStyleWord(true);
			setEditable(false);
			setFocusable(false);
			setOpaque(false);
			setBorder(null);
			setColumns(12);
			applyStyle();
		}

		/**
		 * Uses the label font in bold and the label foreground color. Each is skipped when the
		 * look-and-feel does not define that key.
		 */
		private void applyStyle()
		{
			Font base = UIManager.getFont("Label.font");
			if (base != null)
				setFont(base.deriveFont(Font.BOLD));
			Color fg = UIManager.getColor("Label.foreground");
			if (fg != null)
				setForeground(fg);
		}

		@Override
		public void updateUI()
		{
			// A look-and-feel switch resets the font and color to text-area defaults, so the label
			// style is applied again after super.updateUI().
			super.updateUI();
			applyStyle();
		}

		@Override
		public Dimension getMinimumSize()
		{
			// A minimum width of 10 lets BorderLayout shrink the area so the text wraps, while the
			// preferred height keeps the rendered lines from being cut off.
			return new Dimension(10, super.getPreferredSize().height);
		}
	}
}
