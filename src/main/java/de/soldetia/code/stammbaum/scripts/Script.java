package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.ScriptIgnoreStore;
import de.soldetia.code.stammbaum.util.I18n;

/**
 * Base class of data-maintenance scripts. Subclasses override {@link #getName()} (and optionally
 * {@link #getDescription()}, {@link #getCategory()} and {@link #getExecutionMode()}).
 *
 * <h3>Implementing a script</h3> A script implements either {@link #buildReport()} or
 * {@link #run(StringBuilder, boolean)}. An options panel can be provided via
 * {@link #createOptionsPanel(Runnable)}.
 *
 * <ol>
 * <li><strong>Report</strong>: override {@link #buildReport()} and return a {@link ScriptReport} with
 * findings. Each {@link ScriptFinding} may carry a {@link ScriptFinding.FixAction} that is applied on
 * execute if the finding is batch-selectable and the action is still applicable.</li>
 * <li><strong>{@code run(..., boolean apply)}</strong>: used by scripts that return {@code null} from
 * {@link #buildReport()}; test runs pass {@code apply=false}, executes {@code apply=true}.</li>
 * <li>With {@link #getExecutionMode()} == {@link ExecutionMode#ALL_OR_NOTHING}, execute calls
 * {@link #executeWholeDataset(StringBuilder)} instead.</li>
 * </ol>
 *
 * <p>
 * {@link #isReadOnly()} marks audit-only scripts that cannot be executed.
 * </p>
 */
public abstract class Script {
	private java.util.function.BiConsumer<Integer, String> progressReporter;
	private java.util.function.BooleanSupplier cancelChecker;
	/**
	 * Volatile so a cancel latched on a worker thread is seen by wasCancelled on another thread.
	 */
	private volatile boolean cancelled;

	/**
	 * {@code true} if a test run also lists findings the user has marked as ignored; {@code false}
	 * (default) hides them. Only meaningful when {@link #supportsIgnoreFindings()} is true.
	 */
	private boolean includeIgnoredFindings = false;

	public abstract String getName();

	public String getDescription() {
		return "";
	}

	/**
	 * Stable script identifier used for script-specific "ignore" handling. Defaults to the simple class
	 * name.
	 */
	public String getScriptId() {
		return getClass().getSimpleName();
	}

	/** Section this script groups into in the {@code 'Scripts'} menu (default: {@link ScriptCategory#PERSONS}). */
	public ScriptCategory getCategory() {
		return ScriptCategory.PERSONS;
	}

	public ExecutionMode getExecutionMode() {
		return isReadOnly() ? ExecutionMode.READ_ONLY : ExecutionMode.ITEM_SELECTABLE;
	}

	/**
	 * {@code true} if this script is fast enough for a quick audit. Defaults to {@code true} for scripts
	 * that don't use a progress dialog.
	 */
	public boolean isFastForQuickAudit() {
		return !usesProgressDialog();
	}

	/** {@code true} if test runs and executes should show a progress dialog. */
	public boolean usesProgressDialog() {
		return false;
	}

	/**
	 * {@code true} if this script reports findings that can be marked as ignored by the user (per
	 * script + database). Default {@code false}; see {@link ScriptIgnoreStore}.
	 */
	public boolean supportsIgnoreFindings() {
		return false;
	}

	/** @return {@code true} if a test run shows the user-ignored findings. */
	public boolean isIncludeIgnoredFindings() {
		return includeIgnoredFindings;
	}

	/** @param includeIgnoredFindings {@code true} to show user-ignored findings in the report. */
	public void setIncludeIgnoredFindings(final boolean includeIgnoredFindings) {
		this.includeIgnoredFindings = includeIgnoredFindings;
	}

	/**
	 * Optional options panel for this script. Input changes should call {@code onOptionsChanged}.
	 *
	 * <p>
	 * Default returns {@code null} = no panel gets shown.
	 * </p>
	 */
	public javax.swing.JComponent createOptionsPanel(final Runnable onOptionsChanged) {
		return null;
	}

	/** Progress callback (percent, status) for long-running scripts. */
	public void setProgressReporter(final java.util.function.BiConsumer<Integer, String> progressReporter) {
		this.progressReporter = progressReporter;
	}

	/** Cancellation hook polled by {@link #isCancelled()}. */
	public void setCancelChecker(final java.util.function.BooleanSupplier cancelChecker) {
		this.cancelChecker = cancelChecker;
	}

	protected boolean isCancelled() {
		// Latch once cancellation is requested so later checks stay true.
		if (!cancelled && cancelChecker != null && cancelChecker.getAsBoolean()) {
			cancelled = true;
		}
		return cancelled;
	}

	/** @return {@code true} if the current test/execution was cancelled. */
	public boolean wasCancelled() {
		return cancelled;
	}

	protected void reportProgress(final int percent, final String status) {
		// Once cancelled, no further progress is reported.
		if (isCancelled() || progressReporter == null) {
			return;
		}
		// The percent is clamped into 0..100, e.g. 130 is sent as 100 and -5 as 0.
		progressReporter.accept(Math.max(0, Math.min(100, percent)), status);
	}

	/** {@code true} for pure audit scripts that only report and cannot be executed. */
	protected boolean isReadOnly() {
		return false;
	}

	/** Scripts that return {@code true} from this method can only be executed with an admin license. */
	public boolean isAdminOnly() {
		return false;
	}

	/** @return {@code true} if this script has a real execute action path. */
	public boolean supportsExecute() {
		return !isReadOnly() && getExecutionMode() != ExecutionMode.READ_ONLY;
	}

	/** Impact category of this script. */
	public ScriptImpact getImpact() {
		return supportsExecute() ? ScriptImpact.DATABASE : ScriptImpact.READ_ONLY;
	}

	/** @return {@code true} if this script can be executed with the current license. */
	public boolean hasExecute() {
		if (!supportsExecute()) {
			return false;
		}
		// Admin-only scripts need the admin license; all others need a premium license.
		if (isAdminOnly()) {
			return LicenseHandler.isAdminLicense();
		}
		return LicenseHandler.hasPremiumLicense();
	}

	/** Whether executing this script changes person IDs in the database. */
	public boolean modifiesPersonIds() {
		return false;
	}

	/** Unit word for the counted results in the summary. */
	public String getResultUnit() {
		return I18n.t("script.unit.changes");
	}

	/**
	 * Builds the {@link ScriptReport} for test and execute runs. Each {@link ScriptFinding} may carry a
	 * {@link ScriptFinding.FixAction}.
	 *
	 * @return the report, or {@code null} for scripts that use {@link #run} instead.
	 */
	protected ScriptReport buildReport() throws Exception {
		return null;
	}

	/**
	 * Executes the script on the whole dataset for {@link ExecutionMode#ALL_OR_NOTHING}.
	 *
	 * @return the number of changes
	 */
	protected int executeWholeDataset(final StringBuilder results) throws Exception {
		return run(results, true);
	}

	/**
	 * Test run returning a structured report. For scripts without {@link #buildReport()}, each non-blank
	 * output line of {@link #run} becomes a finding.
	 */
	public final ScriptReport testReport() {
		// Every run clears the latch first, so a cancel from an earlier run does not end this one.
		cancelled = false;
		try {
			final ScriptReport structured = buildReport();
			if (structured != null) {
				applyIgnoreFilter(structured);
				// Called for its latching side effect, so wasCancelled reflects a cancel that came
				// in after the last poll during the build.
				isCancelled();
				return structured;
			}
			final StringBuilder sb = new StringBuilder();
			final int count = run(sb, false);
			isCancelled();
			final ScriptReport fallback = new ScriptReport();
			// The count returned by run becomes the summary count, because the number of output
			// lines may differ from the number of changes.
			fallback.setExplicitSummaryCount(count);
			final String raw = sb.toString();
			if (!raw.isEmpty()) {
				// Any line-break form splits the output, so text with CRLF and LF line endings
				// yields the same findings.
				for (final String line : raw.split("\\R")) {
					if (line.isBlank()) {
						continue;
					}
					fallback.addFinding(new ScriptFinding("", "", getName(), line, "", line, null, null, false));
				}
			}
			return fallback;
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Applies the user's ignore list to a freshly built {@link ScriptReport}: ignorable findings recorded
	 * for the current database + this script are marked {@link ScriptFinding.Status#IGNORED}, and unless
	 * {@link #isIncludeIgnoredFindings()} they are also counted as hidden. No-op for scripts that don't
	 * {@link #supportsIgnoreFindings()}.
	 */
	private void applyIgnoreFilter(final ScriptReport report) {
		if (!supportsIgnoreFindings() || report == null) {
			return;
		}
		final String dbKey = de.soldetia.code.stammbaum.persist.DbManager.getDisplayTitle();
		final de.soldetia.code.stammbaum.persist.ScriptIgnoreStore store =
				de.soldetia.code.stammbaum.persist.ScriptIgnoreStore.getInstance();
		for (final ScriptFinding f : report.getFindings()) {
			if (!f.isIgnorable() || !store.isIgnored(dbKey, getScriptId(), f.getId())) {
				continue;
			}
			// Ignored findings are always marked IGNORED; only when they are to be hidden are they
			// also added to the hidden count.
			if (includeIgnoredFindings) {
				f.setStatus(ScriptFinding.Status.IGNORED);
			} else {
				f.setStatus(ScriptFinding.Status.IGNORED);
				report.incrementIgnoredHiddenCount();
			}
		}
	}

	public final int test(final StringBuilder results) {
		cancelled = false;
		int changes;
		try {
			final ScriptReport structured = buildReport();
			if (structured != null) {
				applyIgnoreFilter(structured);
				structured.formatBodyTo(results);
				changes = structured.getSummaryCount();
			} else {
				changes = run(results, false);
			}
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		isCancelled();
		appendSummary(results, changes, false);
		return changes;
	}

	public final int execute(final StringBuilder results) throws Exception {
		cancelled = false;
		if (!supportsExecute()) {
			return 0;
		}
		int changes;
		if (getExecutionMode() == ExecutionMode.ALL_OR_NOTHING) {
			changes = executeWholeDataset(results);
		} else {
			final ScriptReport structured = buildReport();
			if (structured != null) {
				applyIgnoreFilter(structured);
				final String header = structured.getHeaderText();
				if (header != null && !header.isEmpty()) {
					results.append(header);
				}
				changes = 0;
				for (final ScriptFinding f : structured.getFindings()) {
					// Cancelling stops after the last applied fix; fixes applied before that stay
					// in effect and are counted.
					if (isCancelled()) {
						break;
					}
					if (!f.isBatchSelectable()) {
						continue;
					}
					final ScriptFinding.FixAction action = f.getFixAction();
					// Re-checking applicability skips findings whose data changed after the report
					// was built.
					if (action == null || !action.isStillApplicable()) {
						continue;
					}
					// A fix returning false is neither marked applied nor counted.
					if (action.apply()) {
						f.setStatus(ScriptFinding.Status.APPLIED);
						final String line = f.getTextLine();
						if (line != null && !line.isEmpty()) {
							results.append(line);
							// Each applied line ends in exactly one newline, whether or not the
							// finding text already had one.
							if (line.charAt(line.length() - 1) != '\n') {
								results.append('\n');
							}
						}
						changes++;
					}
				}
			} else {
				changes = run(results, true);
			}
		}
		isCancelled();
		appendSummary(results, changes, true);
		return changes;
	}

	/**
	 * Fallback for scripts returning {@code null} from {@link #buildReport()}.
	 *
	 * @return the number of changes
	 */
	protected int run(final StringBuilder results, boolean apply) throws Exception {
		return 0;
	}

	/** Public access to {@link #appendSummary(StringBuilder, int, boolean)}. */
	public void appendSummaryTo(final StringBuilder results, final int count, final boolean apply) {
		appendSummary(results, count, apply);
	}

	/** Appends the standard result/summary footer used by scripts (see {@link #test} and {@link #execute}). */
	protected void appendSummary(final StringBuilder results, final int count, final boolean apply) {
		if (wasCancelled()) {
			// With prior output, a blank line is ensured before the cancel notice; with none, the
			// notice starts right away.
			if (results.length() > 0) {
				if (results.charAt(results.length() - 1) != '\n') {
					results.append('\n');
				}
				results.append('\n');
			}
			results.append(I18n.t("script.summary.cancelled")).append('\n');
			results.append(count).append(" ").append(getResultUnit()).append(
					apply ? I18n.t("script.summary.applied") : I18n.t("script.summary.found"));
		} else {
			results.append("\n").append(count).append(" ").append(getResultUnit()).append(
					apply ? I18n.t("script.summary.applied") : I18n.t("script.summary.found"));
		}
	}

	/** Person label for script output: {@code "#id name"} (or just {@code "#id"}). */
	public static String formatPersonLabel(final Person p) {
		if (p == null) {
			return "-";
		}
		final String name = p.toString();
		if (name == null || name.isBlank()) {
			return "#" + p.getId();
		}
		return "#" + p.getId() + " " + name;
	}

	/** Strips trailing colons (also full-width ones). */
	protected static String stripColon(final String s) {
		if (s == null) {
			return "";
		}
		String t = s.trim();
		// Loops so stacked colons like "Name: :" reduce to "Name"; the full-width colon is handled
		// too.
		while (t.endsWith(":") || t.endsWith("\uff1a")) {
			t = t.substring(0, t.length() - 1).trim();
		}
		return t;
	}

	/** Shortened, line-break-free variant of a text value for report lines. */
	protected static String abbreviate(final String s) {
		if (s == null) {
			return "";
		}
		// A CRLF pair becomes a spaced arrow symbol and a lone LF a bare one, so the report line
		// stays a single line.
		final String oneLine = s.replace("\r\n", " \u21b5 ").replace('\n', '\u21b5');
		// The result is at most 80 characters: longer text keeps 77 characters plus "...".
		return oneLine.length() > 80 ? oneLine.substring(0, 77) + "..." : oneLine;
	}

	@Override
	public String toString() {
		return getName();
	}
}
