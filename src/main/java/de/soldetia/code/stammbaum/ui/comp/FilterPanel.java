package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Operator;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.ui.HelpLinkHandler;
import de.soldetia.code.stammbaum.ui.comp.listener.DocumentAdapter;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.ParentEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.DistinctFilter;
import de.soldetia.code.stammbaum.util.Filters;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.table.TableColumnModel;

/**
 * Filter bar above a table: the view chooser, the toggle for the query editor card, the quick
 * search field and the editor card ({@link FilterEditPanel}) itself. The table's row filter is the
 * AND of the base filters, the editor's conditions and the quick-search text, optionally followed
 * by the distinct filter.
 */
public class FilterPanel<T extends Dataset<T>> extends ScalePanel {

	private static final long serialVersionUID = 1L;

	/** Delay after the last keystroke before a live filter runs. */
	private static final int LIVE_FILTER_DELAY_MS = 300;

	/** Separates alternatives in a text operand, e.g. "Meier; Müller". */
	private static final String ALTERNATIVES_SEPARATOR = ";";

	/**
	 * Compares the text of the given columns (all columns when none are given) with an operand; a
	 * row passes when any of the columns matches. Icons and nulls count as empty text.
	 */
	private static final class TextFilter<M> extends RowFilter<M, Integer> {
		private final Operator operator;
		private final String operand;
		private final Pattern pattern;
		private final int[] columns;

		TextFilter(Operator operator, String operand, Pattern pattern, int[] columns) {
			this.operator = operator;
			this.operand = operand;
			this.pattern = pattern;
			this.columns = columns;
		}

		@Override
		public boolean include(Entry<? extends M, ? extends Integer> entry) {
			int count = entry.getValueCount();
			if (columns.length == 0) {
				for (int col = 0; col < count; col++) {
					if (matches(cellText(entry, col))) {
						return true;
					}
				}
				return false;
			}
			for (int col : columns) {
				// Columns beyond the model are skipped rather than failing.
				if (col < count && matches(cellText(entry, col))) {
					return true;
				}
			}
			return false;
		}

		private static String cellText(Entry<?, ?> entry, int col) {
			Object value = entry.getValue(col);
			if (value == null || value instanceof Icon) {
				return "";
			}
			return value.toString();
		}

		private boolean matches(String text) {
			switch (operator) {
			case REGEX:
				return pattern.matcher(text).find();
			case EQ:
				// The operand is already trimmed in getFilterParams, so cell " Meier " equals
				// operand "meier".
				return text.trim().equalsIgnoreCase(operand);
			case NE:
				return !text.trim().equalsIgnoreCase(operand);
			default:
				break;
			}
			// Ordering operators compare the texts alphabetically, ignoring case.
			int cmp = text.trim().toLowerCase(Locale.ROOT).compareTo(operand.toLowerCase(Locale.ROOT));
			switch (operator) {
			case LT:
				return cmp < 0;
			case LE:
				return cmp <= 0;
			case GT:
				return cmp > 0;
			case GE:
				return cmp >= 0;
			default:
				// MODULO never arrives here, because getFilterParams rejects it and filter only
				// builds REGEX filters.
				return false;
			}
		}
	}

	private final TablePanel<T> tablePanel;
	private final SortedComboBoxModel<View> viewsModel;
	private final List<RowFilter<AdvancedTableModel<T>, Integer>> baseFilters = new ArrayList<>();

	private final ScalePanel leftPanel;
	private final ScaleComboBox<View> cboViews;
	private final ScaleButton cmdEditor;
	private final ScaleTextField txtFilter;
	private final FilterEditPanel<T> editPanel;

	private VisibilityMode selectMode;
	private VisibilityMode editMode;
	private boolean selectOnSingleFilterResult = false;
	/** Set while the quick-search text is changed from code, so that no live filter is scheduled. */
	private boolean settingDefaultFilter = false;

	/**
	 * A Swing Timer fires on the event dispatch thread, so filter() may touch the table directly.
	 */
	private final Timer liveFilterTimer = new Timer(LIVE_FILTER_DELAY_MS, e -> {
		filter();
		refreshFilterChrome();
	});

	/**
	 * The pending live run is stopped so that Enter does not cause a second run after the delay.
	 */
	private final ActionListener filterHandler = e -> {
		liveFilterTimer.stop();
		filter();
		refreshFilterChrome();
	};

	/**
	 * @param tablePanel   table whose rows are filtered
	 * @param initViewName name of the view selected first (the first view when there is none of
	 *                     that name)
	 * @param select       visibility of the view chooser (HIDE hides it, anything else shows it)
	 * @param edit         visibility of the query editor: EXPANDED shows the card, COLLAPSED only
	 *                     its toggle button, HIDE neither
	 */
	public FilterPanel(TablePanel<T> tablePanel, String initViewName, VisibilityMode select, VisibilityMode edit) {
		super(ScaleMode.SCALE);
		this.tablePanel = tablePanel;
		// The timer fires once per pause in typing. With repeats on, it would filter every 300 ms
		// without end.
		liveFilterTimer.setRepeats(false);
		setLayout(new BorderLayout(0, 6));
		setBorder(BorderFactory.createEmptyBorder(4, 4, 6, 4));

		// Only person tables offer the stored user views; the list is the config's own list, so
		// views added or removed through the editor are what the config saves.
		AdvancedTableModel<T> tableModel = tablePanel.getTableModel();
		List<View> userViews = tableModel.getDatasetType() == DatasetType.Person ? App.config.getPersonsViews() : new ArrayList<>();
		viewsModel = new SortedComboBoxModel<>(tableModel.getDefaultViews(), userViews, initViewName);

		cboViews = new ScaleComboBox<>(viewsModel);
		cboViews.setRenderer(new ViewCellRenderer());
		cboViews.setToolTipText(I18n.t("filter.viewTooltip"));
		cboViews.putClientProperty("FlatLaf.style", "arc: 8");

		cmdEditor = new ScaleButton(I18n.t("filter.editorToggle"));
		UiKit.styleToolbarButton(cmdEditor);
		cmdEditor.addActionListener(e -> {
			// The toggle switches only between EXPANDED and COLLAPSED. In HIDE mode the button is
			// hidden and cannot be clicked.
			this.editMode = (this.editMode == VisibilityMode.EXPANDED) ? VisibilityMode.COLLAPSED : VisibilityMode.EXPANDED;
			applyVisibility();
		});

		txtFilter = new ScaleTextField();
		UiKit.configureSearchField(txtFilter, stripTrailingColon(I18n.t("filter.searchLabel")));
		txtFilter.addActionListener(filterHandler);
		// Only insert and remove are handled, because text edits in a plain document fire only
		// these.
		txtFilter.addDocumentListener(new DocumentAdapter() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				onQuickSearchEdited();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				onQuickSearchEdited();
			}
		});

		leftPanel = new ScalePanel(ScaleMode.SCALE);
		leftPanel.setOpaque(false);
		leftPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 0));
		leftPanel.add(cboViews);
		leftPanel.add(cmdEditor);

		ScalePanel bar = new ScalePanel(ScaleMode.SCALE);
		bar.setOpaque(false);
		bar.setLayout(new BorderLayout(6, 0));
		bar.add(BorderLayout.WEST, leftPanel);
		bar.add(BorderLayout.CENTER, txtFilter);
		add(BorderLayout.NORTH, bar);

		// The editor card reads the views model and the filter handler, so it is built last.
		editPanel = new FilterEditPanel<>(this, tablePanel);
		add(BorderLayout.CENTER, editPanel);

		cboViews.addItemListener(e -> {
			// A change fires DESELECTED and SELECTED; only the new view counts.
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			editPanel.setCurrentView((View) e.getItem());
			filter();
			refreshFilterChrome();
		});

		// An editable query may hold unsaved view edits; they are asked about before another view
		// is chosen (FilterEditPanel.setCurrentView) and wherever all edits are checked (e.g. exit).
		if (edit != VisibilityMode.HIDE) {
			ParentEditManager.getInstance().addEM(editPanel.getEM(), editPanel, I18n.t("filter.dataChanged"));
		}

		HelpLinkHandler.register(cboViews, "#abfrageneditor");
		HelpLinkHandler.register(cmdEditor, "#abfrageneditor");

		this.selectMode = select;
		this.editMode = edit;
		applyVisibility();

		// The first view is applied directly: the combo already holds it, so no selection event
		// follows.
		View initView = viewsModel.getSelectedItem();
		if (initView != null) {
			editPanel.getEM().setCurrentView(initView);
		}
		// Runs once so that the initial view's conditions take effect without a selection event.
		filter();
		refreshFilterChrome();
	}

	private static String stripTrailingColon(String s) {
		String t = s.trim();
		// "Search:" becomes "Search", and "Search :" becomes "Search" as well.
		return t.endsWith(":") ? t.substring(0, t.length() - 1).trim() : t;
	}

	private void onQuickSearchEdited() {
		if (!settingDefaultFilter) {
			scheduleLiveFilter();
		}
	}

	private void applyVisibility() {
		cboViews.setVisible(selectMode != VisibilityMode.HIDE);
		cmdEditor.setVisible(editMode != VisibilityMode.HIDE);
		editPanel.setVisible(editMode == VisibilityMode.EXPANDED);
		// Without chooser and toggle the quick search takes the whole width.
		leftPanel.setVisible(cboViews.isVisible() || cmdEditor.isVisible());
		// The arrow on the toggle and the card size depend on editMode, so they are refreshed
		// here.
		refreshFilterChrome();
		revalidate();
		repaint();
	}

	///////////////////////////////////////////////////////////////////////////
	// Getters

	public FilterEditPanel<T> getEditPanel() {
		return editPanel;
	}

	public SortedComboBoxModel<View> getViewsModel() {
		return viewsModel;
	}

	public JComboBox<View> getCboViews() {
		return cboViews;
	}

	public AdvancedTableModel<T> getTableModel() {
		return tablePanel.getTableModel();
	}

	/**
	 * Runs the filter at once (Enter in the editor's fields, the distinct box, removing a
	 * condition).
	 */
	public ActionListener getFilterHandler() {
		return filterHandler;
	}

	/** @return the quick-search text, never null */
	public String getDefaultFilter() {
		return txtFilter.getText();
	}

	/**
	 * Sets the quick-search text without filtering; callers run {@link #filter()} themselves.
	 */
	public void setDefaultFilter(String text) {
		// setText fires document events, removing the old text and inserting the new. The flag
		// makes them schedule no live filter, and finally resets it even if setText throws.
		settingDefaultFilter = true;
		try {
			txtFilter.setText(text != null ? text : "");
		}
		finally {
			settingDefaultFilter = false;
		}
	}

	/**
	 * The filter takes effect only on the next filter() call.
	 */
	public void addBaseFilter(RowFilter<AdvancedTableModel<T>, Integer> baseFilter) {
		baseFilters.add(baseFilter);
	}

	public void setVisibilityMode(VisibilityMode select, VisibilityMode edit) {
		this.selectMode = select;
		this.editMode = edit;
		applyVisibility();
	}

	/**
	 * When on, a filter that leaves exactly one row selects that row (and shows its dataset).
	 */
	public void setSelectOnSingleFilterResult(boolean selectOnSingleFilterResult) {
		this.selectOnSingleFilterResult = selectOnSingleFilterResult;
	}

	///////////////////////////////////////////////////////////////////////////
	// Filtering

	/**
	 * Builds the row filters for one text operand. For REGEX the operand is one case-insensitive
	 * pattern that must be found in the cell (an invalid pattern is searched for literally). For
	 * the other operators the operand may hold alternatives separated by ";", each compared with
	 * the trimmed cell text ignoring case; one filter per alternative. Callers OR them (NE: AND).
	 *
	 * @param text         operand; null counts as ""
	 * @param operator     comparison; MODULO needs numbers and is not allowed here
	 * @param modelColumns model columns to look at; a row matches when any of them matches (none:
	 *                     all columns)
	 * @return at least one filter
	 */
	public List<RowFilter<AdvancedTableModel<T>, Integer>> getFilterParams(String text, Operator operator, int... modelColumns) {
		if (operator == Operator.MODULO) {
			throw new IllegalArgumentException("MODULO needs a number column");
		}
		String operand = text != null ? text : "";
		List<RowFilter<AdvancedTableModel<T>, Integer>> params = new ArrayList<>();
		if (operator == Operator.REGEX) {
			params.add(new TextFilter<>(operator, operand, compileSearchPattern(operand), modelColumns));
			return params;
		}
		// The limit -1 keeps empty alternatives, so "" gives one filter for empty cells.
		for (String alternative : operand.split(Pattern.quote(ALTERNATIVES_SEPARATOR), -1)) {
			params.add(new TextFilter<>(operator, alternative.trim(), null, modelColumns));
		}
		return params;
	}

	private static Pattern compileSearchPattern(String regex) {
		int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		try {
			return Pattern.compile(regex, flags);
		}
		catch (PatternSyntaxException ex) {
			// Quoting cannot fail, so an unbalanced "(" is searched for as the literal character.
			return Pattern.compile(Pattern.quote(regex), flags);
		}
	}

	/**
	 * Sets the table's row filter: base filters AND the editor's valid conditions AND the
	 * quick-search text (found case-insensitively in any shown column). With the editor's distinct
	 * box on, a distinct filter over the shown non-aggregate columns comes last and is handed to
	 * the table model; otherwise the model's distinct filter is cleared.
	 */
	public void filter() {
		// An explicit run cancels a pending live run, so the same filter does not run again 300 ms
		// later.
		liveFilterTimer.stop();
		List<RowFilter<AdvancedTableModel<T>, Integer>> filters = new ArrayList<>(baseFilters);

		// A condition that is not valid yet (e.g. text in a number field) is left out until it is.
		for (ConditionPanel<T> condPanel : editPanel.getConditions()) {
			if (condPanel.valid()) {
				filters.add(condPanel.getRowFilter());
			}
		}

		// Text that is only whitespace adds no quick-search filter.
		String text = getDefaultFilter().trim();
		if (!text.isEmpty()) {
			// The text is quoted, so the quick search is literal: "a.b" finds only "a.b" and not
			// "axb". The search still ignores case.
			filters.add(new TextFilter<>(Operator.REGEX, text, compileSearchPattern(Pattern.quote(text)), getShownModelColumns(false)));
		}

		DistinctFilter<T> distinctFilter = null;
		if (editPanel.chkDistinct.isSelected()) {
			// Last, so that it only sees (and counts) the rows all other filters let through.
			distinctFilter = Filters.distinctFilter(getShownModelColumns(true));
			filters.add(distinctFilter);
		}
		// This is always called. When the box is off it passes null, so the model never keeps a
		// distinct filter from an earlier run.
		getTableModel().setDistinctFilter(distinctFilter);

		// A null filter shows every row.
		tablePanel.setFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));

		selectSingleFilterResult();
	}

	/** Model indices of the shown columns, in view order; optionally without aggregate columns. */
	private int[] getShownModelColumns(boolean withoutAggregates) {
		TableColumnModel cm = tablePanel.getTableColumnModel();
		List<Integer> cols = new ArrayList<>();
		for (int i = 0; i < cm.getColumnCount(); i++) {
			int modelIdx = cm.getColumn(i).getModelIndex();
			if (!withoutAggregates || !getTableModel().isAggregateColumn(modelIdx)) {
				cols.add(modelIdx);
			}
		}
		return cols.stream().mapToInt(Integer::intValue).toArray();
	}

	private void selectSingleFilterResult() {
		JTable table = tablePanel.getTable();
		// An already selected row is left alone, so repeated filtering does not select it again.
		if (selectOnSingleFilterResult && table.getRowCount() == 1 && !table.isRowSelected(0)) {
			// Row 0 is a view index. select takes a model index, so the row is converted first.
			tablePanel.select(table.convertRowIndexToModel(0));
		}
	}

	/** Runs the filter shortly after the last change (typing in the quick search or a condition). */
	public void scheduleLiveFilter() {
		// Every keystroke resets the delay. Five keys typed 100 ms apart give one run, 300 ms
		// after the last key.
		liveFilterTimer.restart();
	}

	///////////////////////////////////////////////////////////////////////////
	// Chrome

	/**
	 * Updates the editor toggle (condition count, open/closed arrow, condition summary as tooltip)
	 * and the size of the editor card.
	 */
	public void refreshFilterChrome() {
		// Runs from the editor while it is being built, before this panel is complete.
		if (editPanel == null) {
			return;
		}

		int count = editPanel.getConditionsSize();
		String label = count > 0 ? I18n.t("filter.editorToggleCount", count) : I18n.t("filter.editorToggle");
		boolean expanded = editMode == VisibilityMode.EXPANDED;
		// An up arrow when the card is open, a down arrow when it is closed.
		cmdEditor.setText(label + (expanded ? " \u25B4" : " \u25BE"));

		// The tooltip is HTML, so the texts are escaped. Without this, a summary holding "<b"
		// would be read as a tag.
		StringBuilder tip = new StringBuilder("<html>").append(escapeHtml(I18n.t("filter.editorToggleTooltip")));
		for (ConditionPanel<T> condPanel : editPanel.getConditions()) {
			tip.append("<br>\u2022 ").append(escapeHtml(condPanel.describeSummary()));
		}
		cmdEditor.setToolTipText(tip.append("</html>").toString());

		// Called on every editor state change (even while a column is dragged), so the layout is
		// only redone when the card's size really changes.
		if (expanded) {
			Dimension size = editPanel.computeDynamicPreferredSize();
			// The first call always sets a size, even when the computed size equals the default
			// preferred size.
			if (!editPanel.isPreferredSizeSet() || !size.equals(editPanel.getPreferredSize())) {
				editPanel.setPreferredSize(size);
				revalidate();
				repaint();
			}
		}
	}

	private static String escapeHtml(String s) {
		// "&" is replaced first. Otherwise the "&" in "&lt;" would be escaped again into
		// "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Conditions were added or removed: the editor card changes its height. */
	public void onEditorStructureOrStateChanged() {
		refreshFilterChrome();
	}

	@Override
	public void scale(double scaleFactor) {
		super.scale(scaleFactor);
		// The card's size depends on the scale factor.
		refreshFilterChrome();
	}
}
