/*
 * Builds a report of proposed rewrites for the job labels, job organisations and event labels of
 * every person in App.persons, with each kind switched on or off by its own flag. buildReport
 * first scans all selected values once and feeds their spelling-normalised forms into one
 * CanonicalVariantResolver per kind, then turns each resolver into a canonical map. A second pass
 * walks the same persons and hands each field to PersonFieldWalker.addPlainFieldFindingIfChanged.
 * It passes along a getter, a setter, a DbManager persist call, a navigation target and a
 * transform that normalises the value and then looks up its canonical form. The option fields, set
 * through setters or the checkboxes in createOptionsPanel, decide which resolvers exist and which
 * findings are emitted.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.JComponent;

/**
 * <p><b>Unified normalisation for Job labels, Job organisations and Event labels.</b></p>
 *
 * <p>Each of the three classes is handled separately:</p>
 * <ul>
 *   <li><b>Spelling normalisation &ndash;</b>
 *       {@link NameAndPlaceRules#normalizeLabelText(String, boolean)} is
 *       applied to every non-blank value when enabled.</li>
 *   <li><b>Variant unification within a single class &ndash;</b>
 *       via one {@link CanonicalVariantResolver} per class, built from
 *       all values of that class across the whole dataset.</li>
 * </ul>
 *
 * <p>Trigger classes are independently toggleable (one checkbox each).</p>
 *
 * <p>Constructor-free: every option has a default and a checkbox in
 * {@link #createOptionsPanel}; setters are paired so the script can be
 * configured without an options panel.</p>
 */
public class UnifyJobsAndEvents extends Script {

    /**
     * When all three include flags are false, buildReport returns an empty report without visiting
     * any person.
     */
    private boolean includeJobs = true;
    private boolean includeJobOrganisations = true;
    private boolean includeEvents = true;
    /**
     * Read in both passes through normalizeIfEnabled, so resolver input and later lookups use the
     * same normalised form.
     */
    private boolean normalizeSpelling = true;
    /**
     * When false, no resolver or canonical map is built, and every transform reduces to optional
     * spelling normalisation.
     */
    private boolean unifyVariants = true;

    @Override public String getName()        { return I18n.t("script.unifyJobsEvents.name"); }
    @Override public String getDescription() { return I18n.t("script.unifyJobsEvents.desc"); }
    @Override public ScriptCategory getCategory() { return ScriptCategory.PERSONS; }
    @Override public boolean supportsIgnoreFindings() { return true; }
    @Override
    public String getResultUnit() { return I18n.t("script.unifyJobsEvents.unit"); }

    public boolean isIncludeJobs() { return includeJobs; }
    public void    setIncludeJobs(boolean v) { this.includeJobs = v; }

    public boolean isIncludeJobOrganisations() { return includeJobOrganisations; }
    public void    setIncludeJobOrganisations(boolean v) { this.includeJobOrganisations = v; }

    public boolean isIncludeEvents() { return includeEvents; }
    public void    setIncludeEvents(boolean v) { this.includeEvents = v; }

    public boolean isNormalizeSpelling() { return normalizeSpelling; }
    public void    setNormalizeSpelling(boolean v) { this.normalizeSpelling = v; }

    public boolean isUnifyVariants() { return unifyVariants; }
    public void    setUnifyVariants(boolean v) { this.unifyVariants = v; }

    @Override
    public JComponent createOptionsPanel(Runnable onOptionsChanged) {
        ScalePanel panel = new ScalePanel(ScaleMode.SCALE);
        panel.setOpaque(false);
        panel.setLayout(new UiKit.WrapFlowLayout(FlowLayout.LEFT, 10, 2));
        var chkJobs = new ScaleCheckBox(I18n.t("script.unifyJobsEvents.optionJobs"), includeJobs);
        // Each listener writes its flag straight into the field and then runs onOptionsChanged; a
        // null callback is skipped, so the panel also works without one.
        chkJobs.addActionListener(e -> { includeJobs = chkJobs.isSelected(); if (onOptionsChanged != null) onOptionsChanged.run(); });
        var chkOrgs = new ScaleCheckBox(I18n.t("script.unifyJobsEvents.optionOrgs"), includeJobOrganisations);
        chkOrgs.addActionListener(e -> { includeJobOrganisations = chkOrgs.isSelected(); if (onOptionsChanged != null) onOptionsChanged.run(); });
        var chkEvents = new ScaleCheckBox(I18n.t("script.unifyJobsEvents.optionEvents"), includeEvents);
        chkEvents.addActionListener(e -> { includeEvents = chkEvents.isSelected(); if (onOptionsChanged != null) onOptionsChanged.run(); });
        var chkSpelling = new ScaleCheckBox(I18n.t("script.unifyJobsEvents.optionNormalizeSpelling"), normalizeSpelling);
        chkSpelling.addActionListener(e -> { normalizeSpelling = chkSpelling.isSelected(); if (onOptionsChanged != null) onOptionsChanged.run(); });
        var chkVariants = new ScaleCheckBox(I18n.t("script.unifyJobsEvents.optionUnifyVariants"), unifyVariants);
        chkVariants.addActionListener(e -> { unifyVariants = chkVariants.isSelected(); if (onOptionsChanged != null) onOptionsChanged.run(); });
        panel.add(chkJobs);
        panel.add(chkOrgs);
        panel.add(chkEvents);
        panel.add(chkSpelling);
        panel.add(chkVariants);
        return panel;
    }

    @Override
    protected ScriptReport buildReport() {
        ScriptReport report = new ScriptReport();
        // A missing person list and a selection with no kind both yield an empty, non-null report.
        if (App.persons == null
                || (!includeJobs && !includeJobOrganisations && !includeEvents)) return report;

        // Phase 1: visit every target field once to build independent
        // variant resolvers (one per class) so canonicals are chosen
        // from the dataset as a whole, not from a single person. Values
        // are spelling-normalised first when that option is enabled.
        CanonicalVariantResolver jobRes  = (unifyVariants && includeJobs)             ? new CanonicalVariantResolver(false) : null;
        CanonicalVariantResolver orgRes  = (unifyVariants && includeJobOrganisations) ? new CanonicalVariantResolver(false) : null;
        CanonicalVariantResolver evRes   = (unifyVariants && includeEvents)           ? new CanonicalVariantResolver(false) : null;
        if (unifyVariants) {
            for (Person p : App.persons) {
                // Cancelling here returns before any finding is added, so the caller gets an empty
                // report.
                if (isCancelled()) return report;
                // One loop serves both job kinds because they read the same Job objects; the null
                // check on each resolver then skips the kind that is not selected.
                if (includeJobs || includeJobOrganisations) {
                    for (Job j : p.getJobs()) {
                        // Values go through normalizeIfEnabled, as in transformValue, so the keys
                        // in the canonical map match the strings looked up in the second pass.
                        if (jobRes != null) jobRes.add(normalizeIfEnabled(j.getLabel()));
                        if (orgRes  != null) orgRes.add(normalizeIfEnabled(j.getOrganisation()));
                    }
                }
                if (evRes != null) {
                    for (Event ev : p.getEvents()) evRes.add(normalizeIfEnabled(ev.getLabel()));
                }
            }
        }
        // A kind without a resolver keeps a null map, and transformValue then returns just the
        // normalised value.
        Map<String, String> canonJobs   = jobRes != null ? jobRes.buildCanonicalMap() : null;
        Map<String, String> canonOrgs   = orgRes != null ? orgRes.buildCanonicalMap() : null;
        Map<String, String> canonEvents = evRes  != null ? evRes.buildCanonicalMap()  : null;

        // Phase 2: per-finding rewrite closure. When unifyVariants is
        // off, only the optional spelling normalisation is applied.
        // When on, normalise first and then look up the canonical
        // spelling.
        java.util.function.UnaryOperator<String> jobsTransform   = v -> transformValue(v, jobRes, canonJobs);
        java.util.function.UnaryOperator<String> orgsTransform   = v -> transformValue(v, orgRes, canonOrgs);
        java.util.function.UnaryOperator<String> eventsTransform = v -> transformValue(v, evRes, canonEvents);

        // A tag joins the localised sub-panel title with the record id; for example, a prefix of
        // "Jobs" and job id 17 give "Jobs #17".
        String jobTagPrefix = stripColon(I18n.t("subpanel.jobs.title"));
        String evTagPrefix  = stripColon(I18n.t("subpanel.events.title"));
        for (Person p : App.persons) {
            // Unlike the first pass, this cancellation keeps the findings already gathered for
            // earlier persons and returns them.
            if (isCancelled()) break;
            String subj = formatPersonLabel(p);
            // The owner text is the person id followed by the person's string form, and the record
            // tag is added in parentheses for each finding.
            String legacyOwner = p.getId() + ", " + p;

            if (includeJobs || includeJobOrganisations) {
                for (Job j : p.getJobs()) {
                    String tag = jobTagPrefix + " #" + j.getId();
                    ScriptNavigationTarget nav =
                            new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Job, j.getId());
                    // Finding ids differ by field suffix, so job 17 yields "unifyJE:j:17:label"
                    // and "unifyJE:j:17:org" as two independent findings.
                    if (includeJobs) {
                        PersonFieldWalker.addPlainFieldFindingIfChanged(report,
                                "unifyJE:j:" + j.getId() + ":label", subj,
                                legacyOwner + " (" + tag + ")", tag,
                                j::getLabel, j::setLabel,
                                () -> DbManager.updateJob(j), nav,
                                jobsTransform, true);
                    }
                    // The organisation finding persists through the same DbManager.updateJob call
                    // as the label finding, since both fields live on the same Job.
                    if (includeJobOrganisations) {
                        PersonFieldWalker.addPlainFieldFindingIfChanged(report,
                                "unifyJE:j:" + j.getId() + ":org", subj,
                                legacyOwner + " (" + tag + ")", tag,
                                j::getOrganisation, j::setOrganisation,
                                () -> DbManager.updateJob(j), nav,
                                orgsTransform, true);
                    }
                }
            }
            if (includeEvents) {
                for (Event ev : p.getEvents()) {
                    String tag = evTagPrefix + " #" + ev.getId();
                    ScriptNavigationTarget nav =
                            new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Event, ev.getId());
                    // The "e" segment keeps an event's finding id apart from a job's finding id
                    // when both records have the same numeric id.
                    PersonFieldWalker.addPlainFieldFindingIfChanged(report,
                            "unifyJE:e:" + ev.getId() + ":label", subj,
                            legacyOwner + " (" + tag + ")", tag,
                            ev::getLabel, ev::setLabel,
                            () -> DbManager.updateEvent(ev), nav,
                            eventsTransform, true);
                }
            }
        }
        return report;
    }

    /**
     * Null and blank values are returned unchanged, so normalizeLabelText only ever sees text with
     * content.
     */
    private String normalizeIfEnabled(String raw) {
        if (raw == null || raw.isBlank()) return raw;
        return normalizeSpelling ? NameAndPlaceRules.normalizeLabelText(raw, true) : raw;
    }

    /**
     * Normalises first and then maps to the canonical variant. For example, with spelling
     * normalisation off, a raw value is passed as it is to resolver.resolve, and the original is
     * kept when resolve returns null.
     */
    private String transformValue(String raw,
                                  CanonicalVariantResolver resolver,
                                  Map<String, String> canonical) {
        String step1 = normalizeIfEnabled(raw);
        // A null value, or a kind whose variant unification is off, stops after the spelling step.
        if (step1 == null || resolver == null || canonical == null) return step1;
        String unified = resolver.resolve(canonical, step1);
        // A null result from resolve falls back to the normalised value, so a value the resolver
        // has no canonical form for is not erased.
        return unified != null ? unified : step1;
    }
}
