package de.soldetia.code.stammbaum.scripts;

/**
 * Single finding of a script run.
 * Constructed from caller-provided values with safe defaults; status and selection
 * change while the finding is executed.
 */
public final class ScriptFinding {

    public enum Status {
        OPEN,
        APPLIED,
        STALE,
        IGNORED,
        SKIPPED
    }

    /** Fix executed for a finding. */
    public interface FixAction {
        /** @return true when the fix applied successfully */
        boolean apply() throws Exception;

        /** Optional precondition check executed immediately before apply. */
        default boolean isStillApplicable() {
            return true;
        }

        /** Optional custom action label. {@code null} means the default label. */
        default String getCustomActionLabel() {
            return null;
        }

        /** Defines whether the finding belongs to the batch execute action. */
        default boolean includeInBatchExecute() {
            return true;
        }
    }

    private final String id;
    private final String subject;
    private final String fieldOrCheck;
    private final String currentValue;
    private final String proposedValue;
    private final String textLine;
    private final ScriptNavigationTarget target;
    private final FixAction fixAction;
    private final boolean ignorable;

    private boolean selected;
    private Status status;

    public ScriptFinding(String id, String subject, String fieldOrCheck, String currentValue,
            String proposedValue, String textLine,
            ScriptNavigationTarget target, FixAction fixAction, boolean ignorable) {
        // Null text arguments become empty strings, so every getter returns a non-null value.
        this.id = id != null ? id : "";
        this.subject = subject != null ? subject : "";
        this.fieldOrCheck = fieldOrCheck != null ? fieldOrCheck : "";
        this.currentValue = currentValue != null ? currentValue : "";
        this.proposedValue = proposedValue != null ? proposedValue : "";
        this.textLine = textLine != null ? textLine : "";
        this.target = target;
        this.fixAction = fixAction;
        this.ignorable = ignorable;
        this.status = Status.OPEN;
        // A finding starts selected only when its fix exists and opts into batch execution;
        // findings without a fix can never be selected.
        this.selected = fixAction != null && fixAction.includeInBatchExecute();
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getFieldOrCheck() {
        return fieldOrCheck;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public String getProposedValue() {
        return proposedValue;
    }

    public String getTextLine() {
        return textLine;
    }

    public ScriptNavigationTarget getTarget() {
        return target;
    }

    public FixAction getFixAction() {
        return fixAction;
    }

    public boolean isExecutable() {
        // Only OPEN findings with a fix can run; APPLIED, STALE, IGNORED and SKIPPED findings are
        // final for execution.
        return fixAction != null && status == Status.OPEN;
    }

    /** @return true when the finding can be selected for batch execution. */
    public boolean isBatchSelectable() {
        return fixAction != null && fixAction.includeInBatchExecute() && status == Status.OPEN;
    }

    public boolean isIgnorable() {
        // Ignoring needs a non-empty id, so a finding built with a null or empty id is never
        // ignorable even when the flag is set.
        return ignorable && !id.isEmpty();
    }

    public boolean isSelected() {
        // The stored flag is masked by the current state, so a finding that left OPEN reports
        // unselected even if the flag was set.
        return selected && isBatchSelectable();
    }

    public void setSelected(boolean selected) {
        // Calls are dropped for findings outside batch execution, so their flag stays false from
        // construction.
        if (fixAction != null && fixAction.includeInBatchExecute()) {
            this.selected = selected;
        }
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        // A null status resets to OPEN; any other status clears the selection so a finished
        // finding cannot be selected again by its stale flag.
        this.status = status != null ? status : Status.OPEN;
        if (this.status != Status.OPEN) {
            selected = false;
        }
    }

    /**
     * Applies precondition checks and executes the configured fix action.
     *
     * @return {@code true} when the finding was applied
     */
    public boolean applySingle() throws Exception {
        if (fixAction == null || status != Status.OPEN) {
            return false;
        }
        // The precondition is checked right before apply, so data changed since the report was
        // built marks the finding STALE instead of overwriting it.
        if (!fixAction.isStillApplicable()) {
            setStatus(Status.STALE);
            return false;
        }
        if (fixAction.apply()) {
            setStatus(Status.APPLIED);
            return true;
        }
        // A fix returning false leaves the finding OPEN, so it can be retried.
        return false;
    }
}
