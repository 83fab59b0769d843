/*
 * Builds one condition row of a filter query: a column chooser, an operator chooser, an operand
 * text field and a remove button, placed by a custom layout that scales with the panel's zoom
 * factor. Picking a column switches the operator list between the integer and string operator sets
 * and adjusts the operand default. User edits to the three inputs ask the owning FilterPanel to
 * schedule live filtering and refresh its chrome. valid() checks the operand against the chosen
 * column type, and getRowFilter() turns the current selections into a RowFilter over the table
 * model.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.Operator;
import de.soldetia.code.stammbaum.model.OperatorEntry;
import de.soldetia.code.stammbaum.ui.HelpLinkHandler;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.Filters;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.PatternUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.RowFilter;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ConditionPanel<T extends Dataset<T>> extends ScalePanel {

	private static final long serialVersionUID = 1L;

	/** Remove control that paints its own X glyph. */
	private static final class RemoveConditionButton extends ScaleButton {
		private static final long serialVersionUID = 1L;

		/**
		 * The text stays empty because paintComponent draws the glyph; the FlatLaf style gives a
		 * toolbar-style button with rounded corners and no minimum width.
		 */
		RemoveConditionButton() {
			super("");
			setFocusable(false);
			setMargin(new Insets(2, 2, 2, 2));
			putClientProperty("FlatLaf.style", "buttonType: toolBarButton; arc: 8; minimumWidth: 0");
		}

		@Override
		public Dimension getPreferredSize() {
			// Square button whose side is the larger of 26 pixels and the look and feel's
			// preferred height.
			final Dimension superSize = super.getPreferredSize();
			final int size = Math.max(26, superSize.height);
			return new Dimension(size, size);
		}

		@Override
		protected void paintComponent(final Graphics g) {
			super.paintComponent(g);
			// Paints on a copy of the graphics context so the hints and stroke set here do not
			// leak into other painting; the copy is disposed in finally.
			final Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
				Color fg;
				// The glyph color is the disabled text color (gray if the look and feel has none),
				// a red tone while hovered or pressed that is lighter on a dark theme, or
				// otherwise the button foreground.
				if(!isEnabled()) {
					fg = UIManager.getColor("Button.disabledText");
					if(fg == null) {
						fg = Color.GRAY;
					}
				}
				else if(getModel().isRollover() || getModel().isPressed()) {
					fg = ColorUtil.isDarkTheme() ? new Color(255, 115, 115) : new Color(195, 45, 45);
				}
				else {
					fg = UIManager.getColor("Button.foreground");
					if(fg == null) {
						fg = getForeground();
					}
				}
				g2.setColor(fg);
				// Stroke width grows with height but stays at least 1.5: at height 32 it is 2.0,
				// and at height 20 it would be 1.25, so it is raised to 1.5.
				final float strokeW = Math.max(1.5f, getHeight() / 16f);
				g2.setStroke(new BasicStroke(strokeW, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				// Half-length of each diagonal is a fifth of the shorter side, at least 4; a 26x26
				// button gets r = 5, so the X spans 10 pixels around the center.
				final int r = Math.max(4, Math.min(getWidth(), getHeight()) / 5);
				final int cx = getWidth() / 2;
				final int cy = getHeight() / 2;
				g2.drawLine(cx - r, cy - r, cx + r, cy + r);
				g2.drawLine(cx - r, cy + r, cx + r, cy - r);
			}
			finally {
				g2.dispose();
			}
		}
	}

	private final FilterPanel<T> filterPanel;
	private final FilterEditPanel<T> editPanel;
	private final AdvancedTableModel<T> tableModel;

	private final ScaleComboBox<String> cboField;
	private final ScaleComboBox<OperatorEntry> cboOperator;
	private final ScaleTextField txtOperand;
	private final ScaleButton cmdRemove;

	/**
	 * Places the four controls left to right in one row, with the remove button pinned to the
	 * right edge. Base widths and the 26-pixel height are multiplied by currentScale, and a
	 * control's own preferred size wins when it is larger.
	 */
	private final class ConditionLayout implements LayoutManager {

		@Override
		public void addLayoutComponent(final String name, final Component comp) {
		}

		@Override
		public void removeLayoutComponent(final Component comp) {
		}

		@Override
		public Dimension preferredLayoutSize(final Container parent) {
			final int gap = Math.max(4, (int) Math.round(6 * currentScale));
			final int padX = Math.max(2, (int) Math.round(2 * currentScale));
			final int padY = Math.max(2, (int) Math.round(3 * currentScale));
			final Dimension fieldPref = cboField.getPreferredSize();
			final Dimension opPref = cboOperator.getPreferredSize();
			final Dimension opndPref = txtOperand.getPreferredSize();
			final Dimension remPref = cmdRemove.getPreferredSize();
			// Example at scale 1 with small preferred sizes: 2*2 + 122 + 6 + 78 + 6 + 115 + 6 + 26
			// = 363 pixels wide and 26 + 2*3 = 32 high.
			final int fieldW = Math.max((int) Math.round(122 * currentScale), fieldPref.width);
			final int opW = Math.max((int) Math.round(78 * currentScale), opPref.width);
			final int opndW = Math.max((int) Math.round(115 * currentScale), opndPref.width);
			final int remW = Math.max((int) Math.round(26 * currentScale), remPref.width);
			final int compH = computeComponentHeight(fieldPref, opPref, opndPref, remPref);
			final int totalW = padX * 2 + fieldW + gap + opW + gap + opndW + gap + remW;
			return new Dimension(totalW, compH + padY * 2);
		}

		@Override
		public Dimension minimumLayoutSize(final Container parent) {
			final Dimension pref = preferredLayoutSize(parent);
			// Lets the row be squeezed to 260 pixels wide; layoutContainer then shrinks the column
			// chooser and the operand field.
			return new Dimension(Math.min(260, pref.width), pref.height);
		}

		@Override
		public void layoutContainer(final Container parent) {
			final int w = parent.getWidth();
			final int h = parent.getHeight();
			// Nothing is placed until the container has a size.
			if(w <= 0 || h <= 0) {
				return;
			}
			final int gap = Math.max(4, (int) Math.round(6 * currentScale));
			final int padX = Math.max(2, (int) Math.round(2 * currentScale));
			final Dimension fieldPref = cboField.getPreferredSize();
			final Dimension opPref = cboOperator.getPreferredSize();
			final Dimension opndPref = txtOperand.getPreferredSize();
			final Dimension remPref = cmdRemove.getPreferredSize();
			// Controls are at most as tall as the container and are centered vertically in it.
			final int compH = Math.min(h, computeComponentHeight(fieldPref, opPref, opndPref, remPref));
			final int y = Math.max(0, (h - compH) / 2);
			final int opW = Math.max((int) Math.round(78 * currentScale), opPref.width);
			final int remW = Math.max((int) Math.round(26 * currentScale), remPref.width);
			final int fieldW = Math.max((int) Math.round(122 * currentScale), fieldPref.width);
			// The fit check reserves only a minimum operand width, not its preferred width,
			// because the operand takes whatever space is left over.
			final int minOperandW = Math.max(48, (int) Math.round(64 * currentScale));
			final int requiredFixed = padX * 2 + fieldW + gap + opW + gap + minOperandW + gap + remW;
			final int finalFieldW;
			// When the row is too narrow, the column chooser gives up the deficit, but never below
			// 60 pixels or its preferred width. Example at scale 1: the required width is 4 + 122
			// + 6 + 78 + 6 + 64 + 6 + 26 = 312, so at w = 300 the chooser shrinks by 12 to 110.
			if(w < requiredFixed) {
				final int shrink = requiredFixed - w;
				finalFieldW = Math.max(Math.max(60, fieldPref.width), fieldW - shrink);
			}
			else {
				finalFieldW = fieldW;
			}
			int x = padX;
			cboField.setBounds(x, y, finalFieldW, compH);
			x += finalFieldW + gap;
			cboOperator.setBounds(x, y, opW, compH);
			x += opW + gap;
			// The remove button sits at the right padding but never left of where the operand
			// starts; the operand field fills the space up to it and is at least 24 pixels wide.
			final int rightEdge = Math.max(x + remW, w - padX);
			final int remX = rightEdge - remW;
			final int opndW = Math.max(24, remX - gap - x);
			txtOperand.setBounds(x, y, opndW, compH);
			cmdRemove.setBounds(remX, y, remW, compH);
		}

		private int computeComponentHeight(final Dimension fieldPref, final Dimension opPref, final Dimension opndPref, final Dimension remPref) {
			// Row height is the scaled 26 pixels or the tallest preferred height, whichever is
			// larger.
			final int scaledFieldH = (int) Math.round(26 * currentScale);
			final int maxPrefH = Math.max(Math.max(fieldPref.height, opPref.height), Math.max(opndPref.height, remPref.height));
			return Math.max(scaledFieldH, maxPrefH);
		}
	}

	class FieldHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only SELECTED events are handled, so the deselect event of the previous column is
			// ignored.
			if(e.getStateChange() == ItemEvent.SELECTED) {
				final int modelIdx = cboField.getSelectedIndex();
				// Integer columns get the integer operator set and an operand of 0 when the field
				// is empty; other columns get the string operators and lose an operand that is
				// exactly 0, the value this branch inserts.
				if(modelIdx >= 0 && tableModel.getColumnClass(modelIdx).equals(Integer.class)) {
					if(txtOperand.getText().isEmpty()) {
						txtOperand.setText("0");
					}
					// The operator is kept by its position in the list, not by identity, and falls
					// back to the first entry when that position does not exist in the new set.
					final int selectedIndex = cboOperator.getSelectedIndex();
					cboOperator.setModel(new DefaultComboBoxModel<>(FilterEditPanel.INT_OPERATORS));
					if(selectedIndex >= 0 && selectedIndex < cboOperator.getItemCount()) {
						cboOperator.setSelectedIndex(selectedIndex);
					}
					else {
						cboOperator.setSelectedIndex(0);
					}
				}
				else {
					if("0".equals(txtOperand.getText())) {
						txtOperand.setText("");
					}
					final int selectedIndex = cboOperator.getSelectedIndex();
					cboOperator.setModel(new DefaultComboBoxModel<>(FilterEditPanel.STRING_OPERATORS));
					cboOperator.setSelectedIndex(selectedIndex >= 0 && selectedIndex < cboOperator.getItemCount() ? selectedIndex : 0);
				}
				// Swapping the operator model can change preferred widths, so the row is laid out
				// again.
				revalidate();
				repaint();
				// Live filtering is requested only while the chooser is on screen, so selections
				// made before the panel is shown do not trigger it.
				if(cboField.isShowing() && filterPanel != null) {
					filterPanel.scheduleLiveFilter();
					filterPanel.refreshFilterChrome();
				}
			}
		}
	}

	/**
	 * Zoom factor read by ConditionLayout; scale() sets it and replaces non-positive values with
	 * 1.
	 */
	private double currentScale = 1.0;

	public ConditionPanel(final FilterPanel<T> filterPanel, final int yPos) {
		super(ScaleMode.RESIZE);
		this.filterPanel = filterPanel;
		editPanel = filterPanel.getEditPanel();
		tableModel = editPanel.getTablePanel().getTableModel();
		setOpaque(false);
		setLayout(new ConditionLayout());
		// Initial 396x32 placement at yPos; the end of the constructor replaces the size with the
		// layout's preferred size.
		setBounds2(0, yPos, 396, 32);

		// The selected index of this chooser is used directly as the table model column index in
		// FieldHandler, valid() and getRowFilter().
		cboField = new ScaleComboBox<>(new TableModelComboBoxModel(filterPanel.getTableModel()));
		cboField.putClientProperty("FlatLaf.style", "arc: 8; minimumWidth: 0");
		cboField.setApplyListener(editPanel.getEM().getApplyHandler());
		cboField.addItemListener(new FieldHandler());
		cboField.setBounds2(-1, -1, 122, 26);
		this.add(cboField);

		cboOperator = new ScaleComboBox<>(new DefaultComboBoxModel<>(FilterEditPanel.STRING_OPERATORS));
		cboOperator.putClientProperty("FlatLaf.style", "arc: 8; minimumWidth: 0");
		cboOperator.setApplyListener(editPanel.getEM().getApplyHandler());
		cboOperator.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED && cboOperator.isShowing() && filterPanel != null) {
				filterPanel.scheduleLiveFilter();
				filterPanel.refreshFilterChrome();
			}
		});
		cboOperator.setBounds2(-1, -1, 78, 26);
		this.add(cboOperator);

		txtOperand = new ScaleTextField();
		txtOperand.putClientProperty("FlatLaf.style", "arc: 8");
		txtOperand.setApplyListener(editPanel.getEM().getApplyHandler());
		txtOperand.addActionListener(filterPanel.getFilterHandler());
		txtOperand.addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(final DocumentEvent e) {
				onOperandEdited();
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				onOperandEdited();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				onOperandEdited();
			}

			private void onOperandEdited() {
				// Only typing with the field focused triggers live filtering; programmatic setText
				// calls, such as the 0 that FieldHandler inserts, do not.
				if(txtOperand.isFocusOwner() && filterPanel != null) {
					filterPanel.scheduleLiveFilter();
					filterPanel.refreshFilterChrome();
				}
			}
		});
		txtOperand.setBounds2(-1, -1, 120, 26);
		this.add(txtOperand);

		cmdRemove = new RemoveConditionButton();
		// The action command carries the condition count the edit panel reports at construction
		// time and is passed to both listeners below.
		cmdRemove.setActionCommand("" + editPanel.getConditionsSize());
		cmdRemove.addActionListener(filterPanel.getFilterHandler());
		cmdRemove.addActionListener(editPanel.getEM().getRemoveConditionHandler());
		cmdRemove.setBounds2(-1, -1, 28, 26);
		this.add(cmdRemove);
		refreshLocalizedTexts();
		HelpLinkHandler.register(cboField, "#abfrageneditor");
		HelpLinkHandler.register(cboOperator, "#abfrageneditor");
		HelpLinkHandler.register(txtOperand, "#abfrageneditor");
		HelpLinkHandler.register(cmdRemove, "#abfrageneditor");

		// Sizes the panel to what ConditionLayout computes for the controls just added.
		final Dimension pref = this.getPreferredSize();
		setSize(pref);
	}

	private void refreshLocalizedTexts() {
		// The null checks let this run from updateUI before the controls are created.
		if(txtOperand != null) {
			txtOperand.putClientProperty("JTextField.placeholderText", I18n.t("filter.valuePlaceholder"));
		}
		if(cboOperator != null) {
			cboOperator.setToolTipText(I18n.t("filter.operatorTooltip"));
		}
		if(cmdRemove != null) {
			cmdRemove.setToolTipText(I18n.t("filter.removeConditionTooltip"));
		}
	}

	@Override
	public void scale(final double scaleFactor) {
		// A zero or negative factor falls back to 1 so the layout's scaled sizes stay positive.
		currentScale = scaleFactor > 0 ? scaleFactor : 1;
		super.scale(currentScale);
		revalidate();
	}

	@Override
	public void updateUI() {
		super.updateUI();
		refreshLocalizedTexts();
		revalidate();
	}

	public JComboBox<String> getField() {
		return cboField;
	}

	public ScaleComboBox<OperatorEntry> getOperator() {
		return cboOperator;
	}

	public ScaleTextField getOperand() {
		return txtOperand;
	}

	public JButton getRemove() {
		return cmdRemove;
	}

	/**
	 * Kurzer Titel: Feld, Vergleich, gekürzter Wert.
	 */
	public String describeSummary() {
		// Example: field Name, operator = and value "  Anna " give "Name = Anna"; an empty value
		// shows the empty-set sign, a value over 24 characters is cut to 22 plus an ellipsis, and
		// with no operator "=" is shown.
		final Object fieldObj = cboField.getSelectedItem();
		final String fieldLabel = fieldObj != null ? fieldObj.toString().trim() : "";
		final OperatorEntry opEntry = (OperatorEntry) cboOperator.getSelectedItem();
		final String opLabel = opEntry != null ? opEntry.toString() : "=";
		String val = txtOperand.getText() != null ? txtOperand.getText().trim() : "";
		if(val.isEmpty()) {
			val = "\u2205";
		}
		else if(val.length() > 24) {
			val = val.substring(0, 22) + "\u2026";
		}
		return fieldLabel + " " + opLabel + " " + val;
	}

	public boolean valid() {
		// With no column selected the condition is invalid; string columns accept any operand.
		final int modelIdx = cboField.getSelectedIndex();
		if(modelIdx < 0) {
			return false;
		}
		if(filterPanel.getTableModel().getColumnClass(modelIdx).equals(Integer.class)) {
			if(!editPanel.checkInteger(txtOperand, true)) {
				return false;
			}
			final OperatorEntry operatorEntry = (OperatorEntry) cboOperator.getSelectedItem();
			// Modulo by an operand that resolves to 0 is rejected with a division-by-zero message
			// on the operand field.
			if(operatorEntry != null && operatorEntry.getOperator() == Operator.MODULO && PatternUtil.resolveIntPattern(txtOperand.getText()) == 0) {
				editPanel.setErrorMessage(txtOperand, I18n.t("validation.divisionByZero"));
				return false;
			}
		}
		return true;
	}

	public RowFilter<AdvancedTableModel<T>, Integer> getRowFilter() {
		// Requires a selected column and operator, because the operator entry is dereferenced
		// without a null check.
		final int modelIdx = cboField.getSelectedIndex();
		final OperatorEntry operatorEntry = (OperatorEntry) cboOperator.getSelectedItem();
		final Operator operator = operatorEntry.getOperator();
		if(filterPanel.getTableModel().getColumnClass(modelIdx).equals(Integer.class)) {
			// Integer columns compare against a single resolved number.
			final int operand = PatternUtil.resolveIntPattern(txtOperand.getText());
			return Filters.numberFilter(operator, operand, modelIdx);
		}
		else {
			final String operandText = txtOperand.getText();
			// String columns use the list of filters FilterPanel derives from the operand text;
			// with NE a row must pass every one of them, and with any other operator one match is
			// enough.
			final List<RowFilter<AdvancedTableModel<T>, Integer>> params = filterPanel.getFilterParams(operandText, operator, modelIdx);
			// != wird mit UND verknüpft, alle anderen Operatoren mit ODER
			return operator == Operator.NE ? RowFilter.andFilter(params) : RowFilter.orFilter(params);
		}
	}

}
