/*
 * Scans every loaded person and proposes corrected last, birth and first names, each as an
 * ignorable ScriptFinding whose fix updates the Person and saves it through DbManager. Four
 * boolean options steer buildReport: moving or clearing birth names, capitalization, hyphenated
 * compound surnames and variant unification. The setters or the checkboxes of createOptionsPanel
 * set these options. Surnames pass through applyRulePipelineToSurname and then transformSurname.
 * With unification on, a first pass over all persons feeds the pipeline results to a
 * CanonicalVariantResolver before the second pass builds findings. Each fix re-checks that the
 * captured original values are still stored, so a person edited after the report was built yields
 * a stale finding instead of being overwritten.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.PersonIndexes;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.FlowLayout;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;

/**
 * Script that proposes standardized last names, birth names and first names,
 * collecting them as {@link ScriptFinding} entries in a {@link ScriptReport}.
 */
public class StandardizePersonNames extends Script {

    /**
     * These option flags are read when buildReport runs. By default every rule is on except
     * variant unification, and createOptionsPanel or the setters change them.
     */
    private boolean fixBirthnameAssignment = true;
    private boolean fixCapitalization = true;
    private boolean fixCompoundSurnames = true;
    private boolean unifyNameVariants = false;

    @Override
    public String getName() {
        return I18n.t("script.standardizePersonNames.name");
    }

    @Override
    public String getDescription() {
        return I18n.t("script.standardizePersonNames.desc");
    }

    @Override
    public ScriptCategory getCategory() {
        return ScriptCategory.PERSONS;
    }

    /**
     * Every finding built here passes a non-empty id and ignorable true, so
     * ScriptFinding.isIgnorable holds for each of them.
     */
    @Override
    public boolean supportsIgnoreFindings() {
        return true;
    }

    public boolean isFixBirthnameAssignment() {
        return fixBirthnameAssignment;
    }

    public void setFixBirthnameAssignment(boolean fixBirthnameAssignment) {
        this.fixBirthnameAssignment = fixBirthnameAssignment;
    }

    public boolean isFixCapitalization() {
        return fixCapitalization;
    }

    public void setFixCapitalization(boolean fixCapitalization) {
        this.fixCapitalization = fixCapitalization;
    }

    public boolean isFixCompoundSurnames() {
        return fixCompoundSurnames;
    }

    public void setFixCompoundSurnames(boolean fixCompoundSurnames) {
        this.fixCompoundSurnames = fixCompoundSurnames;
    }

    public boolean isUnifyNameVariants() {
        return unifyNameVariants;
    }

    public void setUnifyNameVariants(boolean unifyNameVariants) {
        this.unifyNameVariants = unifyNameVariants;
    }

    /**
     * Builds one checkbox per option, each starting from the current flag. Toggling a box writes
     * its flag at once and then runs onOptionsChanged when that callback is not null.
     */
    @Override
    public JComponent createOptionsPanel(Runnable onOptionsChanged) {
        ScalePanel panel = new ScalePanel(ScaleMode.SCALE);
        panel.setOpaque(false);
        panel.setLayout(new UiKit.WrapFlowLayout(FlowLayout.LEFT, 10, 2));

        ScaleCheckBox chkAssign = new ScaleCheckBox(I18n.t("script.standardizePersonNames.optionBirthnameAssignment"),
                fixBirthnameAssignment);
        chkAssign.addActionListener(e -> {
            fixBirthnameAssignment = chkAssign.isSelected();
            if (onOptionsChanged != null) {
                onOptionsChanged.run();
            }
        });

        ScaleCheckBox chkCap = new ScaleCheckBox(I18n.t("script.standardizePersonNames.optionCapitalization"),
                fixCapitalization);
        chkCap.addActionListener(e -> {
            fixCapitalization = chkCap.isSelected();
            if (onOptionsChanged != null) {
                onOptionsChanged.run();
            }
        });

        ScaleCheckBox chkComp = new ScaleCheckBox(I18n.t("script.standardizePersonNames.optionCompoundSurnames"),
                fixCompoundSurnames);
        chkComp.addActionListener(e -> {
            fixCompoundSurnames = chkComp.isSelected();
            if (onOptionsChanged != null) {
                onOptionsChanged.run();
            }
        });

        ScaleCheckBox chkVar = new ScaleCheckBox(I18n.t("script.standardizePersonNames.optionUnifyVariants"),
                unifyNameVariants);
        chkVar.addActionListener(e -> {
            unifyNameVariants = chkVar.isSelected();
            if (onOptionsChanged != null) {
                onOptionsChanged.run();
            }
        });

        panel.add(chkAssign);
        panel.add(chkCap);
        panel.add(chkComp);
        panel.add(chkVar);
        return panel;
    }

    /**
     * Returns an empty report when no persons are loaded. For each person it makes either one
     * shift finding, or up to one last-name and one birth-name finding. A first-name finding is
     * decided independently. Cancelling the main loop returns the findings collected so far.
     */
    @Override
    protected ScriptReport buildReport() {
        ScriptReport report = new ScriptReport();
        if (App.persons == null) {
            return report;
        }

        // The resolver and the canonical map stay null unless unification is on, which makes
        // transformSurname skip the unification step.
        CanonicalVariantResolver variantResolver = null;
        Map<String, String> canonicalSurnames = null;
        if (unifyNameVariants) {
            variantResolver = new CanonicalVariantResolver(false);
            // The first pass feeds the pipeline output, not the raw value, of every last and birth
            // name to the resolver. This builds the canonical map from the same forms that
            // transformSurname later looks up. Cancelling here returns the report before any
            // finding exists.
            for (Person p : App.persons) {
                if (isCancelled()) {
                    return report;
                }
                String preLast = applyRulePipelineToSurname(p.getLastName());
                String preBirth = applyRulePipelineToSurname(p.getNameOfBirth());
                variantResolver.add(preLast);
                variantResolver.add(preBirth);
            }
            canonicalSurnames = variantResolver.buildCanonicalMap();
        }

        // The labels are looked up once and used as the field column of every finding.
        String lblLast = stripColon(I18n.t("overview.lastName"));
        String lblFirst = stripColon(I18n.t("overview.firstName"));
        String lblBirth = stripColon(I18n.t("overview.nameOfBirth"));

        for (Person p : App.persons) {
            if (isCancelled()) {
                break;
            }
            // Missing names become empty strings, so trim() and the comparisons below need no null
            // checks. The fix actions later compare the stored values against these normalized
            // originals.
            String origLast = p.getLastName() != null ? p.getLastName() : "";
            String origFirst = p.getFirstName() != null ? p.getFirstName() : "";
            String origBirth = p.getNameOfBirth() != null ? p.getNameOfBirth() : "";
            String subj = formatPersonLabel(p);

            // A blank last name with a non-blank birth name takes this branch instead of every
            // other surname check. For example, last name "" and birth name "Meyer" proposes
            // transformSurname("Meyer") as last name and an empty birth name. The current-value
            // text shows the trimmed birth name, while the untrimmed one is transformed.
            if (fixBirthnameAssignment && origLast.trim().isEmpty() && !origBirth.trim().isEmpty()) {
                // Only a birth name is set: move it into the last name field
                String targetLast = transformSurname(origBirth, canonicalSurnames, variantResolver);
                String line = p.getId() + ", " + formatPersonShort(p) + ": "
                        + I18n.t("script.standardizePersonNames.shiftText", targetLast);
                report.addFinding(new ScriptFinding("stdName:shift:" + p.getId(),
                        subj,
                        lblLast,
                        I18n.t("script.standardizePersonNames.currentBirthOnly", origBirth.trim()),
                        targetLast,
                        line,
                        new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.LAST_NAME_IDX),
                        new ScriptFinding.FixAction() {
                            // The finding is stale once either field differs from the values seen
                            // when the report was built.
                            @Override
                            public boolean isStillApplicable() {
                                return Objects.equals(p.getLastName(), origLast)
                                        && Objects.equals(p.getNameOfBirth(), origBirth);
                            }

                            // Moves the name and clears the birth name on the in-memory Person,
                            // then saves it. It always reports success, so a failed save shows
                            // only as a thrown exception.
                            @Override
                            public boolean apply() throws Exception {
                                p.setLastName(targetLast);
                                p.setNameOfBirth("");
                                DbManager.updatePerson(p, false);
                                return true;
                            }
                        },
                        true));
            } else {
                // A last name is proposed only when it is non-blank and its transformed form
                // differs exactly, whitespace included. For example, "meyer" yields a finding only
                // if the pipeline or unification returns something other than "meyer".
                String targetLast = transformSurname(origLast, canonicalSurnames, variantResolver);
                if (!origLast.trim().isEmpty() && !Objects.equals(origLast, targetLast)) {
                    String finalLast = targetLast;
                    String line = p.getId() + ", " + subj + ": " + origLast + " -> " + finalLast;
                    report.addFinding(new ScriptFinding("stdName:last:" + p.getId(),
                            subj,
                            lblLast,
                            origLast,
                            finalLast,
                            line,
                            new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.LAST_NAME_IDX),
                            new ScriptFinding.FixAction() {
                                // This is checked right before apply; a changed stored last name
                                // marks the finding stale instead of overwriting it.
                                @Override
                                public boolean isStillApplicable() {
                                    return Objects.equals(p.getLastName(), origLast);
                                }

                                @Override
                                public boolean apply() throws Exception {
                                    p.setLastName(finalLast);
                                    DbManager.updatePerson(p, false);
                                    return true;
                                }
                            },
                            true));
                }

                // Redundancy is judged against the last name as it will read after the proposed
                // change. When the transform comes out blank, the trimmed stored last name is used
                // instead. For example, stored "meyer" transformed to "Meyer" is compared as
                // "Meyer".
                String effectiveLast = (targetLast == null || targetLast.trim().isEmpty()) ? origLast.trim()
                        : targetLast.trim();
                if (!origBirth.trim().isEmpty()) {
                    // A redundant birth name gets a clearing finding and skips the transform
                    // proposal, so each person gets at most one finding with id
                    // stdName:birth:<id>.
                    if (fixBirthnameAssignment && NameAndPlaceRules.isRedundantBirthName(effectiveLast, origBirth)) {
                        String line = p.getId() + ", " + formatPersonShort(p) + ": "
                                + I18n.t("script.standardizePersonNames.redundantText", origBirth.trim());
                        report.addFinding(new ScriptFinding("stdName:birth:" + p.getId(),
                                subj,
                                lblBirth,
                                origBirth,
                                I18n.t("script.value.empty"),
                                line,
                                new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.NAME_OF_BIRTH_IDX),
                                new ScriptFinding.FixAction() {
                                    @Override
                                    public boolean isStillApplicable() {
                                        return Objects.equals(p.getNameOfBirth(), origBirth);
                                    }

                                    @Override
                                    public boolean apply() throws Exception {
                                        p.setNameOfBirth("");
                                        DbManager.updatePerson(p, false);
                                        return true;
                                    }
                                },
                                true));
                    } else {
                        // Otherwise the birth name is transformed like a last name. If the result
                        // would then be redundant, the fix stores an empty string, while the shown
                        // proposal keeps the candidate plus a note. In that case proposedValue and
                        // the written value differ.
                        String candBirth = transformSurname(origBirth, canonicalSurnames, variantResolver);
                        if (!Objects.equals(origBirth, candBirth)) {
                            boolean becomesRedundant = fixBirthnameAssignment
                                    && NameAndPlaceRules.isRedundantBirthName(effectiveLast, candBirth);
                            String finalBirth = becomesRedundant ? "" : candBirth;
                            String displayTarget = becomesRedundant
                                    ? candBirth + " (" + I18n.t("script.value.redundantCleared") + ")"
                                    : candBirth;
                            String line = p.getId() + " (" + lblBirth + "): " + origBirth + " -> " + displayTarget;
                            report.addFinding(new ScriptFinding("stdName:birth:" + p.getId(),
                                    subj,
                                    lblBirth,
                                    origBirth,
                                    displayTarget,
                                    line,
                                    new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.NAME_OF_BIRTH_IDX),
                                    new ScriptFinding.FixAction() {
                                        @Override
                                        public boolean isStillApplicable() {
                                            return Objects.equals(p.getNameOfBirth(), origBirth);
                                        }

                                        @Override
                                        public boolean apply() throws Exception {
                                            p.setNameOfBirth(finalBirth);
                                            DbManager.updatePerson(p, false);
                                            return true;
                                        }
                                    },
                                    true));
                        }
                    }
                }
            }

            // First names pass only through capitalization, with no hyphenation or variant
            // unification. This check runs whether or not a surname finding was made for the
            // person.
            if (fixCapitalization && !origFirst.trim().isEmpty()) {
                String targetFirst = NameAndPlaceRules.capitalizePersonName(origFirst, true);
                if (!Objects.equals(origFirst, targetFirst)) {
                    String line = p.getId() + ", " + subj + ": " + origFirst + " -> " + targetFirst;
                    report.addFinding(new ScriptFinding("stdName:first:" + p.getId(),
                            subj,
                            lblFirst,
                            origFirst,
                            targetFirst,
                            line,
                            new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.FIRST_NAME_IDX),
                            new ScriptFinding.FixAction() {
                                @Override
                                public boolean isStillApplicable() {
                                    return Objects.equals(p.getFirstName(), origFirst);
                                }

                                @Override
                                public boolean apply() throws Exception {
                                    p.setFirstName(targetFirst);
                                    DbManager.updatePerson(p, false);
                                    return true;
                                }
                            },
                            true));
                }
            }
        }

        return report;
    }

    /**
     * Applies capitalization and then the hyphenation proposal, each only when its flag is set.
     * Null becomes "" and an empty string is returned unchanged.
     */
    private String applyRulePipelineToSurname(String raw) {
        if (raw == null || raw.isEmpty()) {
            return raw == null ? "" : raw;
        }
        String val = raw;
        if (fixCapitalization) {
            String cap = NameAndPlaceRules.capitalizePersonName(val, true);
            // A capitalization result is kept unless it comes back empty for a non-blank input, so
            // this step never erases a name.
            if (!cap.isEmpty() || val.trim().isEmpty()) {
                val = cap;
            }
        }
        if (fixCompoundSurnames) {
            String hyp = NameAndPlaceRules.proposeHyphenatedSurname(val);
            // A null proposal means there is no hyphenated form, and the value stays as it is.
            if (hyp != null) {
                val = hyp;
            }
        }
        return val;
    }

    /**
     * Runs the rule pipeline first. When unification is on and the first pass built a map, the
     * value is then replaced by the resolver's result, unless that result is null.
     */
    private String transformSurname(String raw, Map<String, String> canonical, CanonicalVariantResolver resolver) {
        String val = applyRulePipelineToSurname(raw);
        if (unifyNameVariants && resolver != null && canonical != null) {
            String unified = resolver.resolve(canonical, val);
            if (unified != null) {
                val = unified;
            }
        }
        return val;
    }

    /**
     * Uses getNameOfBirth2 and the first name. When both are non-empty it returns "l, f", for
     * example "Meyer, Anna". Otherwise it returns whichever is non-empty, or the first name when
     * both are empty.
     */
    private static String formatPersonShort(Person p) {
        String l = p.getNameOfBirth2();
        String f = p.getFirstName();
        if (!l.isEmpty() && !f.isEmpty()) {
            return l + ", " + f;
        }
        return !l.isEmpty() ? l : f;
    }
}
