package de.soldetia.code.stammbaum.scripts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Report of a script run: header text plus findings, renderable as plain text.
 */
public final class ScriptReport {

    private final StringBuilder headerBuilder = new StringBuilder();
    private final List<ScriptFinding> findings = new ArrayList<>();
    /**
     * When set, this overrides the computed count in getSummaryCount, including a value of zero.
     */
    private Integer explicitSummaryCount;
    private boolean blankLineBetweenFindings = false;
    private int ignoredHiddenCount = 0;

    public void appendHeader(String text) {
        if (text != null && !text.isEmpty()) {
            headerBuilder.append(text);
        }
    }

    public String getHeaderText() {
        return headerBuilder.toString();
    }

    public void addFinding(ScriptFinding finding) {
        if (finding != null) {
            findings.add(finding);
        }
    }

    public List<ScriptFinding> getFindings() {
        // Read-only view over the live list; findings added later show through it.
        return Collections.unmodifiableList(findings);
    }

    public void setExplicitSummaryCount(Integer count) {
        this.explicitSummaryCount = count;
    }

    /** Inserts one empty line between rendered findings when enabled. Default: false. */
    public void setBlankLineBetweenFindings(boolean blankLineBetweenFindings) {
        this.blankLineBetweenFindings = blankLineBetweenFindings;
    }

    public int getIgnoredHiddenCount() {
        return ignoredHiddenCount;
    }

    public void incrementIgnoredHiddenCount() {
        ignoredHiddenCount++;
    }

    /** @return explicit summary count or number of findings that are neither ignored nor skipped */
    public int getSummaryCount() {
        if (explicitSummaryCount != null) {
            return explicitSummaryCount;
        }
        int active = 0;
        for (ScriptFinding f : findings) {
            // APPLIED and STALE findings still count as active; only IGNORED and SKIPPED are
            // excluded.
            if (f.getStatus() != ScriptFinding.Status.IGNORED
                    && f.getStatus() != ScriptFinding.Status.SKIPPED) {
                active++;
            }
        }
        return active;
    }

    /**
     * Writes only the body text (header plus non-ignored finding lines, no summary line).
     * Each non-empty {@link ScriptFinding#getTextLine()} is written and terminated with {@code \n}
     * if it does not already end with one; optionally an empty line separates findings.
     */
    public void formatBodyTo(StringBuilder out) {
        if (headerBuilder.length() > 0) {
            out.append(headerBuilder);
        }
        boolean first = true;
        for (ScriptFinding f : findings) {
            // Ignored findings are hidden from the body but remain in the findings list.
            if (f.getStatus() == ScriptFinding.Status.IGNORED) {
                continue;
            }
            String line = f.getTextLine();
            if (line == null || line.isEmpty()) {
                continue;
            }
            // The separator is inserted only between written findings, never before the first one,
            // so the header is not followed by a blank line.
            if (!first && blankLineBetweenFindings) {
                // Ensures the previous text ends in a newline before the blank line; otherwise the
                // blank line would only terminate an unfinished header line.
                if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                    out.append('\n');
                }
                out.append('\n');
            }
            first = false;
            out.append(line);
            // The line is non-empty here, so charAt(length - 1) cannot fail.
            if (line.charAt(line.length() - 1) != '\n') {
                out.append('\n');
            }
        }
    }
}
