package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.FlowLayout;
import java.util.regex.Pattern;

import javax.swing.JComponent;

/**
 * Bereinigt offensichtliche Textfeld-Formatierungen (Leerzeichen usw.).
 *
 * <p>Ziele der Implementierung:</p>
 * <ul>
 *   <li>Robust gegen leere/null-Werte</li>
 *   <li>Keine unnötigen Schreibvorgänge (nur Felder, die sich ändern)</li>
 *   <li>Konservative RegEx-Ersetzungen (keine komplexen Parser)</li>
 *   <li>Richtige Behandlung von Absätzen in Notizen: nur Leading/Trailing
 *       Whitespace am Notiz-Anfang/Ende wird getrimmt, einzelne {@code \n} innerhalb
 *       des Textes bleiben erhalten.</li>
 * </ul>
 */
public class CleanTextFields extends Script {

	/** Zwei oder mehr aufeinanderfolgende Spaces/Tabs innerhalb einer Zeile. */
	private static final Pattern MULTI_INLINE_SPACES = Pattern.compile("[ \\t\\x0B\\f]{2,}");

	/** Unerwünschte Leerzeichen **vor** Satzzeichen. */
	private static final Pattern SPACE_BEFORE_PUNCT = Pattern.compile("[ \\t\\x0B\\f\\u00A0]+([.,!?;:])");

	private boolean trimEdges = true;
	private boolean collapseDoubleSpaces = true;
	private boolean removeSpaceBeforePunctuation = true;

	@Override
	public String getName() {
		return I18n.t("script.cleanTextFields.name");
	}

	@Override
	public String getDescription() {
		return I18n.t("script.cleanTextFields.desc");
	}

	@Override
	public ScriptCategory getCategory() {
		return ScriptCategory.PERSONS;
	}

	public boolean isTrimEdges() { return trimEdges; }
	public void setTrimEdges(boolean trimEdges) { this.trimEdges = trimEdges; }

	public boolean isCollapseDoubleSpaces() { return collapseDoubleSpaces; }
	public void setCollapseDoubleSpaces(boolean collapseDoubleSpaces) {
		this.collapseDoubleSpaces = collapseDoubleSpaces;
	}

	public boolean isRemoveSpaceBeforePunctuation() { return removeSpaceBeforePunctuation; }
	public void setRemoveSpaceBeforePunctuation(boolean removeSpaceBeforePunctuation) {
		this.removeSpaceBeforePunctuation = removeSpaceBeforePunctuation;
	}

	@Override
	public JComponent createOptionsPanel(Runnable onOptionsChanged) {
		ScalePanel panel = new ScalePanel(ScaleMode.SCALE);
		panel.setOpaque(false);
		panel.setLayout(new UiKit.WrapFlowLayout(FlowLayout.LEFT, 10, 2));

		ScaleCheckBox chkTrim = new ScaleCheckBox(
				I18n.t("script.cleanTextFields.optionTrim"), trimEdges);
		chkTrim.addActionListener(e -> {
			trimEdges = chkTrim.isSelected();
			if (onOptionsChanged != null) onOptionsChanged.run();
		});

		ScaleCheckBox chkCollapse = new ScaleCheckBox(
				I18n.t("script.cleanTextFields.optionCollapseSpaces"), collapseDoubleSpaces);
		chkCollapse.addActionListener(e -> {
			collapseDoubleSpaces = chkCollapse.isSelected();
			if (onOptionsChanged != null) onOptionsChanged.run();
		});

		ScaleCheckBox chkPunct = new ScaleCheckBox(
				I18n.t("script.cleanTextFields.optionSpaceBeforePunct"), removeSpaceBeforePunctuation);
		chkPunct.addActionListener(e -> {
			removeSpaceBeforePunctuation = chkPunct.isSelected();
			if (onOptionsChanged != null) onOptionsChanged.run();
		});

		panel.add(chkTrim);
		panel.add(chkCollapse);
		panel.add(chkPunct);
		return panel;
	}

	/**
	 * Wendet alle aktiven Bereinigungsschritte auf einen einzeiligen Text an
	 * (keine Steuerzeichen, keine Absätze).
	 */
	public String transformSingleLine(String text) {
		if (text == null) return "";
		String result = text;
		if (removeSpaceBeforePunctuation) {
			// Punctuation spaces go first so that the collapse and trim see the shortened text,
			// e.g. "a  ,b" becomes "a,b" rather than "a ,b".
			result = SPACE_BEFORE_PUNCT.matcher(result).replaceAll("$1");
		}
		// The inline pattern excludes newlines and the no-break space, so only runs of spaces,
		// tabs, vertical tabs and form feeds become one space.
		if (collapseDoubleSpaces && !result.isEmpty()) {
			result = MULTI_INLINE_SPACES.matcher(result).replaceAll(" ");
		}
		if (trimEdges) {
			// trim() strips ASCII control characters and spaces but not the no-break space.
			result = result.trim();
		}
		return result;
	}

	/**
	 * Bereinigt einen mehrzeiligen Text. Es werden nur Leerzeichen vor Satzzeichen entfernt;
	 * Zeilenumbrüche/Absätze und mehrfache Leerzeichen bleiben unverändert.
	 * Leading/Trailing des gesamten Textes wird per {@code trim()} bereinigt.
	 */
	public String transformMultiLine(String text) {
		if (text == null) return "";
		String result = text;
		if (removeSpaceBeforePunctuation) {
			// SPACE_BEFORE_PUNCT has no newline in its class, so a line break before punctuation
			// stays.
			result = SPACE_BEFORE_PUNCT.matcher(result).replaceAll("$1");
		}
		// Only the start and end of the whole text are trimmed; inner lines keep their leading and
		// trailing spaces.
		if (trimEdges) {
			result = result.trim();
		}
		return result;
	}

	@Override
	protected ScriptReport buildReport() {
		ScriptReport report = new ScriptReport();

		// Single-line fields, plain multi-line fields and rich notes each get their own
		// transformer; only fields whose value changes produce a finding.
		PersonFieldWalker.walkAllTextFields(this::isCancelled,
				(id, subj, owner, label, getter, setter, persister, nav) ->
						PersonFieldWalker.addPlainFieldFindingIfChanged(report, id, subj, owner, label, getter, setter,
								persister, nav, this::transformSingleLine, false),

				(id, subj, owner, label, getter, setter, persister, nav) ->
						PersonFieldWalker.addPlainFieldFindingIfChanged(report, id, subj, owner, label, getter, setter,
								persister, nav, this::transformMultiLine, false),

				(id, subj, owner, label, getter, setter, persister, nav) ->
						PersonFieldWalker.addRichNotesFindingIfChanged(report, id, subj, owner, label, getter, setter,
								persister, nav, this::transformMultiLine, false)
		);

		return report;
	}
}
