/*
 * Collects, as report findings, each place where a literal search text appears in person names,
 * place names or notes, each finding carrying the rewritten value. The options panel writes its
 * inputs straight into the instance fields, and buildReport reads those fields when a run starts,
 * so panel and report share this object's state. buildReport compiles one pattern and one
 * replacement function, then hands that same function to each field walker the options enable, in
 * the order persons, places, notes.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.I18n;

/** Replaces one name by another in person names, place names and optionally notes. */
public class ReplaceName extends Script {
	/**
	 * Search text and replacement; the setters turn null into the empty string, and buildReport
	 * trims both before use.
	 */
	private String oldName = "";
	private String newName = "";
	/**
	 * Which field groups are scanned and how matching works; buildReport reads them when it runs,
	 * so a change applies to the next run.
	 */
	private boolean includePersonNames = true;
	private boolean includePlaceNames = true;
	private boolean includeNotes = false;
	private boolean caseSensitive = true;
	private boolean wholeWordOnly = true;

	@Override
	public String getName() {
		return I18n.t("script.replaceName.name");
	}

	@Override
	public String getDescription() {
		return I18n.t("script.replaceName.desc");
	}

	@Override
	public ScriptCategory getCategory() {
		return ScriptCategory.PERSONS;
	}

	/**
	 * Overrides the base default, which would be true here because usesProgressDialog is not
	 * overridden, so this script counts as not fast enough for a quick audit.
	 */
	@Override
	public boolean isFastForQuickAudit() {
		return false;
	}

	public String getOldName() {
		return oldName;
	}

	/**
	 * An empty name makes buildReport return only the hint header.
	 */
	public void setOldName(final String oldName) {
		this.oldName = oldName != null ? oldName : "";
	}

	public String getNewName() {
		return newName;
	}

	public void setNewName(final String newName) {
		this.newName = newName != null ? newName : "";
	}

	public boolean isIncludePersonNames() {
		return includePersonNames;
	}

	public void setIncludePersonNames(final boolean includePersonNames) {
		this.includePersonNames = includePersonNames;
	}

	public boolean isIncludePlaceNames() {
		return includePlaceNames;
	}

	public void setIncludePlaceNames(final boolean includePlaceNames) {
		this.includePlaceNames = includePlaceNames;
	}

	public boolean isIncludeNotes() {
		return includeNotes;
	}

	public void setIncludeNotes(final boolean includeNotes) {
		this.includeNotes = includeNotes;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(final boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public boolean isWholeWordOnly() {
		return wholeWordOnly;
	}

	public void setWholeWordOnly(final boolean wholeWordOnly) {
		this.wholeWordOnly = wholeWordOnly;
	}

	@Override
	public javax.swing.JComponent createOptionsPanel(final Runnable onOptionsChanged) {
		final ScalePanel panel = new ScalePanel(ScaleMode.SCALE);
		panel.setOpaque(false);
		panel.setLayout(new java.awt.GridBagLayout());
		final java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gbc.anchor = java.awt.GridBagConstraints.WEST;

		final ScalePanel rowInputs = new ScalePanel(ScaleMode.SCALE);
		rowInputs.setOpaque(false);
		rowInputs.setLayout(new de.soldetia.code.stammbaum.ui.kit.UiKit.WrapFlowLayout(
				java.awt.FlowLayout.LEFT, 8, 2));
		final ScaleLabel lblOld = new ScaleLabel(I18n.t("script.replaceName.oldName"));
		final ScaleTextField txtOld = new ScaleTextField();
		txtOld.setText(oldName);
		// Both fields get the same preferred width of 170 and minimum of 120 so the input row
		// stays even.
		txtOld.setPreferredSize(new java.awt.Dimension(170, 26));
		txtOld.setMinimumSize(new java.awt.Dimension(120, 26));
		txtOld.putClientProperty("JTextField.placeholderText",
				I18n.t("script.replaceName.oldNamePlaceholder"));
		txtOld.putClientProperty("JTextField.showClearButton", Boolean.TRUE);
		final ScaleLabel lblNew = new ScaleLabel(I18n.t("script.replaceName.newName"));
		final ScaleTextField txtNew = new ScaleTextField();
		txtNew.setText(newName);
		txtNew.setPreferredSize(new java.awt.Dimension(170, 26));
		txtNew.setMinimumSize(new java.awt.Dimension(120, 26));
		txtNew.putClientProperty("JTextField.placeholderText",
				I18n.t("script.replaceName.newNamePlaceholder"));
		txtNew.putClientProperty("JTextField.showClearButton", Boolean.TRUE);
		// Every edit copies the text into the field at once, but onOptionsChanged is not called
		// from these listeners.
		txtOld.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			private void sync() {
				ReplaceName.this.oldName = txtOld.getText();
			}

			@Override
			public void insertUpdate(final javax.swing.event.DocumentEvent e) {
				sync();
			}

			@Override
			public void removeUpdate(final javax.swing.event.DocumentEvent e) {
				sync();
			}

			@Override
			public void changedUpdate(final javax.swing.event.DocumentEvent e) {
				sync();
			}
		});
		txtNew.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			private void sync() {
				ReplaceName.this.newName = txtNew.getText();
			}

			@Override
			public void insertUpdate(final javax.swing.event.DocumentEvent e) {
				sync();
			}

			@Override
			public void removeUpdate(final javax.swing.event.DocumentEvent e) {
				sync();
			}

			@Override
			public void changedUpdate(final javax.swing.event.DocumentEvent e) {
				sync();
			}
		});
		// The text fields notify only when Enter is pressed, while each checkbox below notifies on
		// every click after updating its field.
		if (onOptionsChanged != null) {
			txtOld.addActionListener(e -> onOptionsChanged.run());
			txtNew.addActionListener(e -> onOptionsChanged.run());
		}
		rowInputs.add(lblOld);
		rowInputs.add(txtOld);
		rowInputs.add(lblNew);
		rowInputs.add(txtNew);
		panel.add(rowInputs, gbc);

		// The same constraints object is reused; row 1 plus a 4-pixel top inset places the flags
		// under the inputs.
		gbc.gridy = 1;
		gbc.insets = new java.awt.Insets(4, 0, 0, 0);
		final ScalePanel rowFlags = new ScalePanel(ScaleMode.SCALE);
		rowFlags.setOpaque(false);
		rowFlags.setLayout(new de.soldetia.code.stammbaum.ui.kit.UiKit.WrapFlowLayout(
				java.awt.FlowLayout.LEFT, 10, 2));
		final ScaleCheckBox chkPersons = new ScaleCheckBox(
				I18n.t("script.replaceName.optionPersonNames"), includePersonNames);
		chkPersons.addActionListener(e -> {
			includePersonNames = chkPersons.isSelected();
			if (onOptionsChanged != null) {
				onOptionsChanged.run();
			}
		});
		final ScaleCheckBox chkPlaces = new ScaleCheckBox(
				I18n.t("script.replaceName.optionPlaceNames"), includePlaceNames);
		chkPlaces.addActionListener(e -> {
			includePlaceNames = chkPlaces.isSelected();
			if (onOptionsChanged != null) {
				onOptionsChanged.run();
			}
		});
		final ScaleCheckBox chkNotes = new ScaleCheckBox(I18n.t("script.replaceName.optionNotes"),
				includeNotes);
		chkNotes.addActionListener(e -> {
			includeNotes = chkNotes.isSelected();
			if (onOptionsChanged != null) {
				onOptionsChanged.run();
			}
		});
		final ScaleCheckBox chkCase = new ScaleCheckBox(
				I18n.t("script.replaceName.optionCaseSensitive"), caseSensitive);
		chkCase.addActionListener(e -> {
			caseSensitive = chkCase.isSelected();
			if (onOptionsChanged != null) {
				onOptionsChanged.run();
			}
		});
		final ScaleCheckBox chkWhole = new ScaleCheckBox(
				I18n.t("script.replaceName.optionWholeWord"), wholeWordOnly);
		chkWhole.addActionListener(e -> {
			wholeWordOnly = chkWhole.isSelected();
			if (onOptionsChanged != null) {
				onOptionsChanged.run();
			}
		});
		rowFlags.add(chkPersons);
		rowFlags.add(chkPlaces);
		rowFlags.add(chkNotes);
		rowFlags.add(chkCase);
		rowFlags.add(chkWhole);
		panel.add(rowFlags, gbc);
		return panel;
	}

	@Override
	protected ScriptReport buildReport() {
		final ScriptReport report = new ScriptReport();
		// Trimming keeps spaces typed around a name out of both the match and the replacement.
		final String search = oldName != null ? oldName.trim() : "";
		final String replacement = newName != null ? newName.trim() : "";
		// Without both names, or with identical names, there is nothing to replace.
		if (search.isEmpty() || replacement.isEmpty() || (caseSensitive && search.equals(replacement))) {
			report.appendHeader(I18n.t("script.replaceName.hintEnterNames"));
			return report;
		}
		// Quoting makes characters such as '.' or '(' in a name match literally instead of as
		// regex syntax.
		final String quoted = java.util.regex.Pattern.quote(search);
		// In whole-word mode the lookarounds forbid a letter, digit or underscore right before or
		// after the match: searching 'Ann' leaves 'Anna' untouched but rewrites the 'Ann' in
		// 'Ann-Marie', since the hyphen is outside the class.
		final String regex = wholeWordOnly ? "(?<![\\p{L}\\p{N}_])" + quoted + "(?![\\p{L}\\p{N}_])" : quoted;
		// UNICODE_CASE extends case-insensitive matching beyond ASCII, so 'Ö' and 'ö' compare
		// equal.
		final int flags = caseSensitive ? 0 : (java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE);
		final java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex, flags);
		// Makes '$' and backslash in the new name literal instead of group references or escapes.
		final String safeReplacement = java.util.regex.Matcher.quoteReplacement(replacement);
		// One transformer serves every walker, and replaceAll rewrites all matches in a value, not
		// just the first.
		final java.util.function.UnaryOperator<String> transformer = val -> pattern.matcher(val)
				.replaceAll(safeReplacement);
		// Each walker gets isCancelled, and later walks start only if no cancellation has been
		// seen, so a cancelled run returns the findings gathered so far.
		if (includePersonNames) {
			PersonFieldWalker.walkPersonNameFields(this::isCancelled,
					(id, subj, owner, label, getter, setter, persister, nav) -> PersonFieldWalker
							.addPlainFieldFindingIfChanged(report, id, subj, owner, label, getter, setter,
									persister, nav, transformer, false));
		}
		if (includePlaceNames && !isCancelled()) {
			PersonFieldWalker.walkPlaceFields(true, this::isCancelled,
					(id, subj, owner, label, getter, setter, persister, nav) -> PersonFieldWalker
							.addPlainFieldFindingIfChanged(report, id, subj, owner, label, getter, setter,
									persister, nav, transformer, false));
		}
		if (includeNotes && !isCancelled()) {
			// Two callbacks are passed, one building plain-field findings and one building
			// rich-notes findings, both with the same transformer.
			PersonFieldWalker.walkAllNotesFields(this::isCancelled,
					(id, subj, owner, label, getter, setter, persister, nav) -> PersonFieldWalker
							.addPlainFieldFindingIfChanged(report, id, subj, owner, label, getter, setter,
									persister, nav, transformer, false),
					(id, subj, owner, label, getter, setter, persister, nav) -> PersonFieldWalker
							.addRichNotesFindingIfChanged(report, id, subj, owner, label, getter, setter,
									persister, nav, transformer, false));
		}
		return report;
	}
}
