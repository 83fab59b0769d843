package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.JComponent;

/**
 * <p><b>Cross-dataset, {@link NameAndPlaceRules}-backed normalisation of place names.</b></p>
 *
 * <ol>
 *   <li><b>Spelling normalisation (optional).</b>  Every place value is
 *       passed through {@link NameAndPlaceRules#normalizePlaceName}.</li>
 *   <li><b>Variant unification across the whole dataset (optional).</b>
 *       All place values are collected into a
 *       {@link CanonicalVariantResolver}; each value is then replaced by
 *       the canonical spelling of its group.</li>
 *   <li><b>Diacritics folding (optional).</b>  Controls whether the
 *       resolver folds diacritics when grouping variants.</li>
 * </ol>
 *
 * <p>Options are constructor-free: every flag has a default and a
 * setter.</p>
 */
public class UnifyPlaceNames extends Script {

    private boolean normalizeSpelling = true;
    private boolean unifyVariants     = true;
    private boolean foldDiacritics    = true;
    private boolean includeSubtables  = true;

    @Override public String getName()        { return I18n.t("script.unifyPlaces.name"); }
    @Override public String getDescription() { return I18n.t("script.unifyPlaces.desc"); }
    @Override public ScriptCategory getCategory() { return ScriptCategory.PERSONS; }
    @Override
    public boolean supportsIgnoreFindings() { return true; }
    @Override
    public String getResultUnit() { return I18n.t("script.unifyPlaces.unit"); }

    /** Apply syntactic place-name normalisation to every value. */
    public boolean isNormalizeSpelling() { return normalizeSpelling; }
    public void    setNormalizeSpelling(boolean v) { this.normalizeSpelling = v; }

    /** Unify place-name variants across the entire dataset to a single canonical form. */
    public boolean isUnifyVariants() { return unifyVariants; }
    public void    setUnifyVariants(boolean v) { this.unifyVariants = v; }

    /**
     * When {@code true}, diacritic folding is used for variant matching.
     * Only relevant when variant unification is enabled.
     */
    public boolean isFoldDiacritics() { return foldDiacritics; }
    public void    setFoldDiacritics(boolean v) { this.foldDiacritics = v; }

    public boolean isIncludeSubtables() { return includeSubtables; }
    public void    setIncludeSubtables(boolean v) { this.includeSubtables = v; }

    @Override
    public JComponent createOptionsPanel(Runnable onOptionsChanged) {
        ScalePanel panel = new ScalePanel(ScaleMode.SCALE);
        panel.setOpaque(false);
        panel.setLayout(new UiKit.WrapFlowLayout(FlowLayout.LEFT, 10, 2));
        var chkSpelling = new ScaleCheckBox(I18n.t("script.unifyPlaces.optionNormalizeSpelling"), normalizeSpelling);
        chkSpelling.addActionListener(e -> { normalizeSpelling = chkSpelling.isSelected(); if (onOptionsChanged != null) onOptionsChanged.run(); });
        var chkDiacritics = new ScaleCheckBox(I18n.t("script.unifyPlaces.optionFoldDiacritics"), foldDiacritics);
        // Diacritic folding only affects variant grouping, so its checkbox is enabled only while
        // unification is on, and the unification listener keeps it in step.
        chkDiacritics.setEnabled(unifyVariants);
        chkDiacritics.addActionListener(e -> { foldDiacritics = chkDiacritics.isSelected(); if (onOptionsChanged != null) onOptionsChanged.run(); });
        var chkVariants = new ScaleCheckBox(I18n.t("script.unifyPlaces.optionUnifyVariants"), unifyVariants);
        chkVariants.addActionListener(e -> {
            unifyVariants = chkVariants.isSelected();
            chkDiacritics.setEnabled(unifyVariants);
            if (onOptionsChanged != null) onOptionsChanged.run();
        });
        var chkSub = new ScaleCheckBox(I18n.t("script.unifyPlaces.optionSubtables"), includeSubtables);
        chkSub.addActionListener(e -> { includeSubtables = chkSub.isSelected(); if (onOptionsChanged != null) onOptionsChanged.run(); });
        panel.add(chkSpelling);
        panel.add(chkVariants);
        panel.add(chkDiacritics);
        panel.add(chkSub);
        return panel;
    }

    /**
     * Canonical variant key: delegates to
     * {@link NameAndPlaceRules#canonicalVariantKey}.
     */
    static String key(String place) {
        // The second argument is always true here.
        return NameAndPlaceRules.canonicalVariantKey(place, true);
    }

    @Override
    protected ScriptReport buildReport() {
        ScriptReport report = new ScriptReport();
        // The resolver is created with the current folding flag, so changing that option takes
        // effect on the next report build.
        CanonicalVariantResolver resolver = unifyVariants
                ? new CanonicalVariantResolver(foldDiacritics)
                : null;

        // Phase 1: pre-pass feeding every place value into the resolver
        // so each group's canonical form is known before the findings
        // pass.
        Map<String, String> canonical = null;
        if (resolver != null) {
            // The pre-pass walks the same fields, with the same subtable setting, as the findings
            // pass, so every value looked up later was added here.
            PersonFieldWalker.walkPlaceFields(includeSubtables, this::isCancelled,
                (id, subj, owner, label, getter, setter, persister, nav) -> {
                    String val = getter.get();
                    // Blank and null places are skipped, so they do not join any variant group.
                    if (val == null || val.isBlank()) return;
                    // Feed the same spelling-normalised form that the
                    // findings pass later looks up.
                    String pre = normalizeSpelling ? NameAndPlaceRules.normalizePlaceName(val, true) : val;
                    resolver.add(pre);
                });
            // After a cancelled pre-pass the empty report is returned, and no findings are built
            // from an incomplete canonical map.
            if (isCancelled()) return report;
            canonical = resolver.buildCanonicalMap();
        }
        // The local copy is effectively final, which the lambda below requires.
        final Map<String, String> canonMap = canonical;

        // Phase 2: emit findings through the standard plain-field-finding
        // pipeline.
        PersonFieldWalker.walkPlaceFields(includeSubtables, this::isCancelled,
            (id, subj, owner, label, getter, setter, persister, nav) ->
                PersonFieldWalker.addPlainFieldFindingIfChanged(report,
                    id, subj, owner, label,
                    getter, setter, persister, nav,
                    val -> {
                        // Unlike the pre-pass, this transform is also called on blank values, so
                        // normalizePlaceName must accept them.
                        String step1 = normalizeSpelling ? NameAndPlaceRules.normalizePlaceName(val, true) : val;
                        if (resolver == null || canonMap == null) return step1;
                        String unified = resolver.resolve(canonMap, step1);
                        // A value with no canonical entry keeps its spelling-normalised form.
                        return unified != null ? unified : step1;
                    },
                    true));
        return report;
    }
}
