/*
 * Adds Escape-to-revert to text components. Per-component state, kept in a client property, holds
 * the last committed value and the value at focus entry. Owners call commitCurrentValue after they
 * accept a value. Escape first restores the focus-entry value and, on a second press, the
 * committed one, then runs the component's ApplyListener and an optional callback. Components
 * implementing RevertableValueComponent provide their own snapshot string in place of getText.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public final class TextEscapeRevertSupport {

	// Komponenten mit eigenem Snapshot-Format für den Revert.
	public interface RevertableValueComponent {
		/**
		 * A null snapshot is read as the empty string.
		 */
		String getRevertSnapshot();

		void restoreRevertSnapshot(String snapshot);
	}

	/**
	 * Shared name linking the Escape entry in the input map to the revert action in the action
	 * map.
	 */
	private static final String ACTION_KEY = "stammbaum.revertOnEscape";
	/**
	 * Holds the one State per component, and its presence makes a later install a no-op apart from
	 * the callback.
	 */
	private static final String STATE_CLIENT_PROP = "TextEscapeRevertSupport.state";

	private static final class State {

		/**
		 * committedText is the value last passed through commitCurrentValue (initially the
		 * installed text). focusEntryText is the value when focus was last gained.
		 */
		String committedText;
		String focusEntryText;
		/**
		 * Set only while revert writes the target, so focus events and commitCurrentValue calls
		 * triggered by that write cannot overwrite the saved values.
		 */
		boolean reverting;
		Runnable onRevertCallback;

		State(String initialText) {
			this.committedText = initialText;
			this.focusEntryText = initialText;
			this.reverting = false;
		}
	}

	private TextEscapeRevertSupport() {
		// utility class
	}

	public static void install(JTextComponent textComponent) {
		install(textComponent, null);
	}

	public static void install(JTextComponent textComponent, Runnable onRevertCallback) {
		if (textComponent == null) {
			return;
		}

		Object existing = textComponent.getClientProperty(STATE_CLIENT_PROP);
		if (existing instanceof State existingState) {
			// On a repeat install, only a non-null callback replaces the old one, and no second
			// set of listeners is added.
			if (onRevertCallback != null) {
				existingState.onRevertCallback = onRevertCallback;
			}
			return;
		}

		State state = new State(readSnapshot(textComponent));
		state.onRevertCallback = onRevertCallback;
		textComponent.putClientProperty(STATE_CLIENT_PROP, state);

		textComponent.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (!state.reverting) {
					state.focusEntryText = readSnapshot(textComponent);
				}
			}
		});

		KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		textComponent.getInputMap(JComponent.WHEN_FOCUSED).put(escapeKey, ACTION_KEY);
		textComponent.getActionMap().put(ACTION_KEY, new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public boolean accept(Object sender) {
				// Reports the action as not applicable when there is nothing to revert.
				return hasPendingChanges(textComponent);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				revert(textComponent);
			}
		});
	}

	/**
	 * Has no effect during a revert or on components without installed state. Otherwise it resets
	 * both saved values, so Escape has nothing to undo until the next edit.
	 */
	public static void commitCurrentValue(JTextComponent textComponent) {
		if (textComponent == null) {
			return;
		}

		State state = getState(textComponent);
		if (state == null || state.reverting) {
			return;
		}

		String current = readSnapshot(textComponent);
		state.committedText = current;
		state.focusEntryText = current;
	}

	public static boolean isReverting(JTextComponent textComponent) {
		State state = getState(textComponent);
		return state != null && state.reverting;
	}

	/**
	 * A change is pending when the current value differs from either saved value. Disabled or
	 * non-editable components never have one.
	 */
	public static boolean hasPendingChanges(JTextComponent textComponent) {
		if (textComponent == null || !textComponent.isEnabled() || !textComponent.isEditable()) {
			return false;
		}

		State state = getState(textComponent);
		if (state == null) {
			return false;
		}

		String current = readSnapshot(textComponent);
		if (Objects.equals(current, state.focusEntryText) && Objects.equals(current, state.committedText)) {
			return false;
		}
		return true;
	}

	/**
	 * Example with committed "10", focus entered at "12", typed "15". The first Escape restores
	 * "12". The second restores "10" and sets the focus value to "10". The third finds nothing
	 * pending and returns false.
	 */
	public static boolean revert(JTextComponent textComponent) {
		if (!hasPendingChanges(textComponent)) {
			return false;
		}

		State state = getState(textComponent);
		if (state == null) {
			return false;
		}

		String current = readSnapshot(textComponent);
		String target;

		if (!Objects.equals(current, state.focusEntryText)) {
			target = state.focusEntryText;                              // 1. Focus-Entry
		} else {
			target = state.committedText;                               // 2. Committed als Fallback
			state.focusEntryText = target;                              // ggf. nächster Escape bleibt
		}

		// The auto-complete popup is hidden before the text changes under it.
		AutoCompleteSupport.hidePopupIfVisible(textComponent);

		state.reverting = true;
		try {
			writeSnapshot(textComponent, target);
			// For formatted fields, commitEdit brings the value property into line with the
			// restored text. Text that cannot be parsed leaves the old value.
			if (textComponent instanceof JFormattedTextField ftf && ftf.getFormatter() != null) {
				try {
					ftf.commitEdit();
				} catch (ParseException ignore) {
					// ungültiger Text wird ignoriert
				}
			}
		} finally {
			state.reverting = false;
		}

		// nach dem Revert den ApplyListener aufrufen
		if (textComponent instanceof ScaleComponent sc) {
			ApplyListener applyListener = sc.getApplyListener();
			if (applyListener != null) {
				applyListener.apply();
			}
		}

		// The apply listener and callback run after the flag is cleared, so commits they make are
		// recorded.
		if (state.onRevertCallback != null) {
			state.onRevertCallback.run();
		}

		return true;
	}

	private static String readSnapshot(JTextComponent textComponent) {
		if (textComponent instanceof RevertableValueComponent rv) {
			return nonNull(rv.getRevertSnapshot());
		}
		return nonNull(textComponent.getText());
	}

	private static void writeSnapshot(JTextComponent textComponent, String target) {
		String safeTarget = nonNull(target);
		if (textComponent instanceof RevertableValueComponent rv) {
			rv.restoreRevertSnapshot(safeTarget);
			return;
		}

		textComponent.setText(safeTarget);
		// The caret is limited to the document length, because the stored text may differ from
		// what setText leaves. A null document gives 0.
		int docLen = textComponent.getDocument() != null ? textComponent.getDocument().getLength() : 0;
		textComponent.setCaretPosition(Math.min(safeTarget.length(), docLen));
	}

	private static State getState(JTextComponent textComponent) {
		if (textComponent == null) {
			return null;
		}
		Object prop = textComponent.getClientProperty(STATE_CLIENT_PROP);
		return prop instanceof State s ? s : null;
	}

	/**
	 * Turns null into the empty string, so a null text and an empty text compare as equal.
	 */
	private static String nonNull(String s) {
		return s != null ? s : "";
	}
}
