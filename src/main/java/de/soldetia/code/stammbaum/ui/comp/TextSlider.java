/*
 * Keeps a formatted text field and a slider on the same integer within minValue..maxValue and
 * calls an ApplyListener once for each new value. Slider moves write the field, field value
 * changes move the slider, and Enter or focus loss parse the typed text. The syncing flag makes
 * each listener ignore the echoes of writes made by the other side. lastAppliedValue holds back
 * apply until the clamped value differs from the last one applied or set.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFormattedTextField;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TextSlider {

	private final JFormattedTextField txtField;
	private final JSlider sldSlider;
	private final int minValue;
	private final int maxValue;
	private ApplyListener applyHandler;

	class SliderChangeHandler implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			// Ignores slider events caused by this class writing the slider.
			if (syncing) {
				return;
			}
			int val = clamp(sldSlider.getValue());

			syncing = true;
			try {
				// Writing the field also marks the value as committed for Escape revert.
				writeFieldValue(val);
			} finally {
				syncing = false;
			}

			// apply erst nach dem Loslassen des Sliders
			if (!sldSlider.getValueIsAdjusting()) {
				applyIfChanged(val);
			}
		}
	}

	class ValueChangeHandler implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (syncing) {
				return;
			}

			Object val = txtField.getValue();
			// Values that are not numbers are ignored, with no slider move or apply.
			if (val instanceof Number n) {
				int rawVal = n.intValue();
				int clamped = clamp(rawVal);

				syncing = true;
				try {
					sldSlider.setValue(clamped);
				} finally {
					syncing = false;
				}

				// An out-of-range value, such as 150 with max 100, puts the slider on 100 now, and
				// the field is rewritten to 100 in a later event-queue turn.
				if (clamped != rawVal) {
					SwingUtilities.invokeLater(() -> {
						syncing = true;
						try {
							writeFieldValue(clamped);
						} finally {
							syncing = false;
						}
					});
				}

				applyIfChanged(clamped);
			}
		}
	}

	private boolean syncing = false;
	/**
	 * Starts at the clamped slider value, so building the component triggers no apply.
	 */
	private int lastAppliedValue;

	public TextSlider(JFormattedTextField txtField, JSlider sldSlider, int minValue, int maxValue, ApplyListener applyHandler) {
		this.txtField = txtField;
		this.sldSlider = sldSlider;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.applyHandler = applyHandler;

		lastAppliedValue = clamp(sldSlider.getValue());

		txtField.addPropertyChangeListener("value", new ValueChangeHandler());

		txtField.addActionListener(e -> commitFromTextField());
		txtField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				commitFromTextField();
			}
		});

		sldSlider.addChangeListener(new SliderChangeHandler());
	}

	public void setApplyHandler(ApplyListener applyHandler) {
		this.applyHandler = applyHandler;
	}

	public JSlider getSlider() {
		return sldSlider;
	}

	public JFormattedTextField getTextField() {
		return txtField;
	}

	private int clamp(int value) {
		return Math.max(minValue, Math.min(maxValue, value));
	}

	private void writeFieldValue(int target) {
		// Erst auf null setzen, um ein PropertyChangeEvent sicherzustellen.
		txtField.setValue(null);
		txtField.setValue(target);

		// Without a formatter, setValue may not show the number, so the text is set directly.
		if (txtField.getFormatter() == null) {
			txtField.setText(Integer.toString(target));
		}

		TextEscapeRevertSupport.commitCurrentValue(txtField);
	}

	/**
	 * Runs on Enter and on focus loss. It writes the parsed value back to both widgets in
	 * normalized form and applies it only if it changed.
	 */
	private void commitFromTextField() {
		if (syncing) {
			return;
		}

		int target = readEffectiveValue();

		syncing = true;
		try {
			writeFieldValue(target);
			sldSlider.setValue(target);
		} finally {
			syncing = false;
		}

		applyIfChanged(target);
	}

	/**
	 * Example with range 0..100: "  250 " gives 100, and "abc" or blank text falls back to the
	 * clamped slider value.
	 */
	private int readEffectiveValue() {
		String raw = txtField.getText();
		if (raw != null) {
			String trimmed = raw.trim();
			if (!trimmed.isEmpty()) {
				try {
					return clamp(Integer.parseInt(trimmed));
				} catch (NumberFormatException ignore) {
					// Fallback auf Slider-Wert
				}
			}
		}

		return clamp(sldSlider.getValue());
	}

	/**
	 * Reads the typed text even before it is committed, so the result can differ from the field's
	 * value property.
	 */
	public String getText() {
		return Integer.toString(readEffectiveValue());
	}

	public Object getValue() {
		return readEffectiveValue();
	}

	/**
	 * Sets the value from code without calling apply, and records it as applied so the same value
	 * is not applied later. A value that is not a number goes to the field unchanged, and the
	 * slider and revert state stay as they were.
	 */
	public void setValue(Object value) {
		syncing = true;
		try {
			if (value instanceof Number n) {
				int clamped = clamp(n.intValue());
				writeFieldValue(clamped);
				sldSlider.setValue(clamped);
				lastAppliedValue = clamped;
			} else {
				txtField.setValue(value);
			}
		} finally {
			syncing = false;
		}
	}

	private void applyIfChanged(int value) {
		if (value != lastAppliedValue) {
			lastAppliedValue = value;
			apply();
		}
	}

	private void apply() {
		if (applyHandler != null) {
			applyHandler.apply();
		}
	}
}
