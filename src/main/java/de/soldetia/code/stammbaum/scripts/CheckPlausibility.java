/*
 * Scans every person in App.persons and reports implausible data without changing anything during
 * the scan. buildReport runs per-person checks for life span, lineage cycles, parent ages, missing
 * names of birth, sub-record timelines and marriages. Each check adds ScriptFinding entries to one
 * shared ScriptReport. Dates are parsed through date(), so a missing or unparseable date skips any
 * check that needs it. Only the missing-birth-name finding carries a FixAction; the user applies
 * it one finding at a time, and it writes through DbManager.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.PersonIndexes;
import de.soldetia.code.stammbaum.util.DateUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Checks that biographical data is plausible: life spans, generations,
 * marriages, names of birth and the timeline of sub-entries. Findings are only
 * reported; the single fix offered (a missing name of birth) has to be applied
 * manually per finding.
 */
public class CheckPlausibility extends Script {

    /**
     * All limits are whole years as returned by years(). Upper limits are compared with ">", so a
     * value exactly at the limit, such as a life span of 110, is not reported.
     */
    private static final int MIN_PARENT_AGE = 14;
    private static final int MAX_MOTHER_AGE = 55;
    private static final int MAX_FATHER_AGE = 80;
    private static final int MAX_LIFESPAN = 110;
    private static final int MIN_MARRIAGE_AGE = 14;

    @Override
    public String getName() {
        return I18n.t("script.checkPlausibility.name");
    }

    @Override
    public String getDescription() {
        return I18n.t("script.checkPlausibility.desc");
    }

    @Override
    public ScriptCategory getCategory() {
        return ScriptCategory.PERSONS;
    }

    @Override
    protected boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean supportsIgnoreFindings() {
        return true;
    }

    @Override
    public String getResultUnit() {
        return I18n.t("script.checkPlausibility.unit");
    }

    /**
     * Period.getYears counts complete years only and is negative when b lies before a. For
     * example, 1900-06-01 to 2010-06-01 gives 110, and one day less gives 109.
     */
    private static int years(LocalDate a, LocalDate b) {
        return Period.between(a, b).getYears();
    }

    /**
     * Null, empty and unparseable dates all become null, because any RuntimeException from
     * DateUtil.getDate is swallowed; callers treat null as "no date" and skip the comparison.
     */
    private static LocalDate date(String s) {
        try {
            return s == null || s.isEmpty() ? null : DateUtil.getDate(s);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * The id is built from the check name and a record id, so the same problem produces the same
     * id on every run. The proposal text is empty and the fix action is null, so these findings
     * offer no fix.
     */
    private static void addIssue(ScriptReport r, String idBase, Person p, String cat, ScriptNavigationTarget nav,
            String msgKey, Object... msgArgs) {
        String msg = I18n.t(msgKey, msgArgs);
        String technical = p.getId() + ", " + p + ": " + msg;
        r.addFinding(new ScriptFinding(idBase, formatPersonLabel(p), cat, msg, "", technical, nav, null, true));
    }

    /**
     * Unlike addIssue, this navigates to a side-by-side comparison of both persons, and the
     * subject shows both labels joined by an arrow.
     */
    private static void addPairIssue(ScriptReport r, String idBase, Person p1, Person p2, String cat, String msgKey,
            Object... msgArgs) {
        String msg = I18n.t(msgKey, msgArgs);
        String technical = p1.getId() + ", " + p1 + ": " + msg;
        String subject = formatPersonLabel(p1) + " ↔ " + formatPersonLabel(p2);
        r.addFinding(new ScriptFinding(idBase, subject, cat, msg, "", technical,
                new ScriptNavigationTarget.PersonPairCompare(p1.getId(), p2.getId()), null, true));
    }

    /**
     * Breadth-first walk over father and mother ids, returning true as soon as p's own id turns up
     * among any ancestor's parents. The visited set stops loops that run through other persons and
     * never reach p. Ids of zero or below mean "no parent", and ids with no matching person end
     * that branch.
     */
    private static boolean isOwnAncestor(Person p) {
        Set<Integer> visited = new HashSet<>();
        Deque<Person> todo = new ArrayDeque<>();
        todo.add(p);
        while (!todo.isEmpty()) {
            Person cur = todo.poll();
            for (int pid : new int[] { cur.getFatherId(), cur.getMotherId() }) {
                if (pid <= 0) {
                    continue;
                }
                if (pid == p.getId()) {
                    return true;
                }
                Person par = App.persons.getById(pid);
                if (par != null && visited.add(pid)) {
                    todo.add(par);
                }
            }
        }
        return false;
    }

    @Override
    protected ScriptReport buildReport() {
        // Without loaded persons, an empty report is returned rather than failing.
        ScriptReport report = new ScriptReport();
        if (App.persons == null) {
            return report;
        }
        // Taken once, so every living person is measured against the same day.
        LocalDate today = LocalDate.now();

        final String CAT_LIFE = I18n.t("script.plausibility.cat.lifespan");
        final String CAT_LINE = I18n.t("script.plausibility.cat.lineage");
        final String CAT_MARR = I18n.t("script.plausibility.cat.marriage");
        final String CAT_BNAME = I18n.t("script.plausibility.cat.birthname");
        final String CAT_TIME = I18n.t("script.plausibility.cat.timeline");

        // Cancelling breaks the loop and still returns the findings collected so far.
        for (Person p : App.persons) {
            if (isCancelled()) {
                break;
            }
            // The try block wraps each person's whole set of checks. A runtime error is printed
            // and the loop continues with the next person; findings already added for that person
            // stay in the report.
            try {
                LocalDate birth = date(p.getDateOfBirthString());
                LocalDate death = date(p.getDateOfDeathString());

                // Life span. Detected.
                if (birth != null && death != null && death.isBefore(birth)) {
                    // The else-if chain gives at most one life-span finding per person. The
                    // age-without-death check applies only when no death date exists and the
                    // person is flagged alive.
                    addIssue(report, "plaus:deathBeforeBirth:" + p.getId(), p, CAT_LIFE,
                            new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.DATE_OF_DEATH_IDX),
                            "script.plausibility.deathBeforeBirth");
                } else if (birth != null && death != null && years(birth, death) > MAX_LIFESPAN) {
                    addIssue(report, "plaus:tooOld:" + p.getId(), p, CAT_LIFE,
                            new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.DATE_OF_DEATH_IDX),
                            "script.plausibility.tooOld", years(birth, death));
                } else if (birth != null && death == null && p.isAlive() && years(birth, today) > MAX_LIFESPAN) {
                    addIssue(report, "plaus:noDeathOld:" + p.getId(), p, CAT_LIFE,
                            new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.DATE_OF_DEATH_IDX),
                            "script.plausibility.noDeathOld", years(birth, today));
                }

                // Person is their own ancestor. Detected.
                if (p.getFatherId() == p.getId() || p.getMotherId() == p.getId() || isOwnAncestor(p)) {
                    // The direct self-parent tests avoid the walk in the simplest case;
                    // isOwnAncestor would also return true there, on its first step.
                    addIssue(report, "plaus:cycle:" + p.getId(), p, CAT_LINE,
                            new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.FATHER_ID_IDX),
                            "script.plausibility.cycle");
                }

                // Parent/child age. Detected, never suggested.
                Person mo = p.getMotherId() > 0 ? App.persons.getById(p.getMotherId()) : null;
                Person fa = p.getFatherId() > 0 ? App.persons.getById(p.getFatherId()) : null;
                // Both parent checks measure against the child's birth, so without a parseable
                // birth date no parent finding is possible.
                if (birth != null) {
                    checkParent(report, p, birth, mo, true, CAT_LINE);
                    checkParent(report, p, birth, fa, false, CAT_LINE);
                }

                // Missing name of birth, offered as a manual one-click fix.
                checkBirthnamePlausibility(report, p, fa, mo, CAT_BNAME);

                // Subentries in the timeline. Detected.
                checkSubtableTimeline(report, p, birth, death, CAT_TIME);

                // Marriage age and marriage after death of either partner. Detected.
                if (App.relations != null) {
                    // Only relations where p is person1 are checked, so each marriage is examined
                    // once per pair, from that side. Both partners are then checked, with findings
                    // attached to p.
                    for (Relation r : App.relations.get(p)) {
                        if (r.getPerson1Id() != p.getId()
                                || (r.getCategoryId() != App.CAT_RELATION_MARRIAGE_ID && r.getCategoryId() != App.CAT_RELATION_REL_MARRIAGE_ID)) {
                            continue;
                        }
                        Person spouse = r.getPerson2();
                        if (spouse == null) {
                            continue;
                        }
                        // A marriage without a usable begin date cannot be compared with births or
                        // deaths.
                        LocalDate marr = date(r.getDateOfBegin());
                        if (marr == null) {
                            continue;
                        }
                        checkMarriage(report, p, p, spouse, marr, CAT_MARR);
                        checkMarriage(report, p, spouse, p, marr, CAT_MARR);
                    }
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
        return report;
    }

    /**
     * Checks for a missing (not entered) name of birth. If no parent's name
     * matches the person's effective birth name, but a partner's birth name does,
     * the father's (otherwise the mother's) name of birth is offered as a
     * one-click fix.
     */
    private static void checkBirthnamePlausibility(ScriptReport report, Person p, Person fa, Person mo, String cat) {
        // Applies only when no name of birth is stored and there is a last name; otherwise there
        // is nothing to fill in or compare.
        if (!p.getNameOfBirth().isEmpty() || p.getLastName().isBlank()) {
            return;
        }

        // If an adoption event exists, having no name of birth is expected and correct
        if (hasAdoptionEvent(p)) {
            return;
        }

        // All comparisons use normName, so "Müller" and "MULLER" both become "muller".
        String effBirth = normName(p.getNameOfBirth2());
        boolean hasAnyParent = false;
        boolean matchesAnyParent = false;
        String suggestParentName = null;

        if (fa != null) {
            // A parent counts when either name is non-empty. A match on either name clears the
            // person. The father's name of birth is preferred as the proposal, and the mother's is
            // used only if the father supplied none.
            String fb = fa.getNameOfBirth2().trim();
            String fl = fa.getLastName().trim();
            if (!fb.isEmpty() || !fl.isEmpty()) {
                hasAnyParent = true;
                if (normName(fb).equals(effBirth) || normName(fl).equals(effBirth)) {
                    matchesAnyParent = true;
                } else if (!fb.isEmpty()) {
                    suggestParentName = fb;
                }
            }
        }
        if (mo != null) {
            String mb = mo.getNameOfBirth2().trim();
            String ml = mo.getLastName().trim();
            if (!mb.isEmpty() || !ml.isEmpty()) {
                hasAnyParent = true;
                if (normName(mb).equals(effBirth) || normName(ml).equals(effBirth)) {
                    matchesAnyParent = true;
                } else if (suggestParentName == null && !mb.isEmpty()) {
                    suggestParentName = mb;
                }
            }
        }

        // Legitimate: At least one parent has the same name
        if (hasAnyParent && matchesAnyParent) {
            return;
        }

        // Needs a parent's name to propose and a partner sharing the person's birth name
        if (suggestParentName == null || App.relations == null) {
            // The marriage, religious-marriage and partner categories are all accepted here. The
            // partner may be on either side of the relation, hence the choice at the spouse
            // lookup.
            return;
        }
        for (Relation r : App.relations.get(p)) {
            if (r.getCategoryId() != App.CAT_RELATION_MARRIAGE_ID && r.getCategoryId() != App.CAT_RELATION_REL_MARRIAGE_ID && r.getCategoryId() != App.CAT_RELATION_PARTNER_ID) {
                continue;
            }
            Person spouse = r.getPerson1Id() == p.getId() ? r.getPerson2() : r.getPerson1();
            if (spouse == null) {
                continue;
            }
            // The finding is raised only when a partner was born with the same normalised name as
            // the person. For example, a person "Müller" with father born "Schmidt" and a partner
            // born "Müller" gets "Schmidt" proposed.
            if (!normName(spouse.getNameOfBirth2()).equals(effBirth)) {
                continue;
            }

            // Captured in a final local so the anonymous FixAction can use it later, when the user
            // applies the fix.
            String proposedBirth = suggestParentName;
            String msg = I18n.t("script.plausibility.missingBirthnameMarried", p.getLastName(), proposedBirth);
            String technical = p.getId() + ", " + p + ": " + msg;
            report.addFinding(new ScriptFinding("plaus:missingBirthname:" + p.getId(), formatPersonLabel(p), cat,
                    msg, proposedBirth, technical,
                    new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.NAME_OF_BIRTH_IDX),
                    new ScriptFinding.FixAction() {
                        @Override
                        public boolean isStillApplicable() {
                            // Rechecked when the fix is applied, because the record may have been
                            // edited since the scan. The fix no longer applies once a name of
                            // birth is set or the last name already equals the proposal.
                            return p.getNameOfBirth().isEmpty()
                                    && !Objects.equals(p.getLastName().trim(), proposedBirth);
                        }

                        @Override
                        public boolean apply() throws Exception {
                            // Changes the in-memory person first, then persists it with
                            // DbManager.updatePerson.
                            p.setNameOfBirth(proposedBirth);
                            DbManager.updatePerson(p, false);
                            return true;
                        }

                        @Override
                        public String getCustomActionLabel() {
                            return I18n.t("script.plausibility.applyBirthname");
                        }

                        @Override
                        public boolean includeInBatchExecute() {
                            // Excluded from batch execution, so each proposal must be confirmed
                            // separately.
                            return false;
                        }
                    }, true));
            // Stops after the first matching partner, so at most one such finding exists per
            // person, matching its fixed id.
            break;
        }
    }

    /**
     * Whether the person has an adoption event.
     */
    private static boolean hasAdoptionEvent(Person p) {
        // With an adoption event present, a missing name of birth is not reported.
        for (Event e : p.getEvents()) {
            if (e.getCategoryId() == App.CAT_EVENT_ADOPTION) {
                return true;
            }
        }
        return false;
    }

    /**
     * Events dated before birth or after death (category 4 excepted), and
     * addresses and jobs ending before they begin.
     */
    private static void checkSubtableTimeline(ScriptReport report, Person p, LocalDate birth, LocalDate death,
            String cat) {
        // An undated event is skipped. A dated event yields at most one finding: before birth wins
        // over after death. Funeral events are exempt from the after-death test because they
        // naturally follow death.
        for (Event e : p.getEvents()) {
            LocalDate d = date(e.getDate());
            if (d == null) {
                continue;
            }
            ScriptNavigationTarget nav = new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Event,
                    e.getId());
            if (birth != null && d.isBefore(birth)) {
                addIssue(report, "plaus:evBeforeBirth:" + e.getId(), p, cat, nav,
                        "script.plausibility.subBeforeBirth", e.toString());
            } else if (death != null && e.getCategoryId() != App.CAT_EVENT_FUNERAL && d.isAfter(death)) {
                addIssue(report, "plaus:evAfterDeath:" + e.getId(), p, cat, nav,
                        "script.plausibility.subAfterDeath", e.toString());
            }
        }
        // Addresses and jobs are checked only against themselves, not against birth or death. The
        // ids use the sub-record id, so several bad entries of one person stay separate.
        for (Address a : p.getAddresses()) {
            LocalDate s = date(a.getDateOfBegin());
            LocalDate e = date(a.getDateOfEnd());
            if (s != null && e != null && e.isBefore(s)) {
                addIssue(report, "plaus:addrRange:" + a.getId(), p, cat,
                        new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Address, a.getId()),
                        "script.plausibility.endBeforeStart", a.toString());
            }
        }
        for (Job j : p.getJobs()) {
            LocalDate s = date(j.getDateOfBegin());
            LocalDate e = date(j.getDateOfEnd());
            if (s != null && e != null && e.isBefore(s)) {
                addIssue(report, "plaus:jobRange:" + j.getId(), p, cat,
                        new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Job, j.getId()),
                        "script.plausibility.endBeforeStart", j.toString());
            }
        }
    }

    /**
     * Parent/child age plausibility. Purely detected (both the parent and the
     * child’s birth date could be wrong), never a suggested fix.
     */
    private static void checkParent(ScriptReport report, Person child, LocalDate childBirth, Person parent,
            boolean isMother, String cat) {
        // The role key "m" or "f" keeps the mother and father findings for the same child apart in
        // their ids.
        if (parent == null) {
            return;
        }
        String roleKey = isMother ? "m" : "f";
        LocalDate pb = date(parent.getDateOfBirthString());
        LocalDate pd = date(parent.getDateOfDeathString());
        if (pb != null) {
            // A parent born on the same day as the child also counts, since "not before" includes
            // equality; the age checks then apply only to earlier births.
            if (!pb.isBefore(childBirth)) {
                addPairIssue(report, "plaus:parentBornAfter:" + child.getId() + ":" + roleKey, child, parent, cat,
                        "script.plausibility.parentBornAfter", String.valueOf(parent));
            } else {
                // For example, a mother born 1950-03-10 is 54 at a birth on 2005-03-09, which is
                // accepted, but 56 at 2006-03-10, which exceeds 55.
                int age = years(pb, childBirth);
                if (age < MIN_PARENT_AGE) {
                    addPairIssue(report, "plaus:parentYoung:" + child.getId() + ":" + roleKey, child, parent, cat,
                            isMother ? "script.plausibility.motherYoung" : "script.plausibility.fatherYoung",
                            String.valueOf(parent), age);
                } else if (age > (isMother ? MAX_MOTHER_AGE : MAX_FATHER_AGE)) {
                    addPairIssue(report, "plaus:parentOld:" + child.getId() + ":" + roleKey, child, parent, cat,
                            isMother ? "script.plausibility.motherOld" : "script.plausibility.fatherOld",
                            String.valueOf(parent), age);
                }
            }
        }
        if (pd != null) {
            // Fathers get ten months after death for a posthumous birth. If a father died on
            // 2000-01-15, a birth on 2000-11-15 passes and a birth on 2000-11-16 is reported;
            // mothers get no grace period.
            LocalDate limit = isMother ? pd : pd.plusMonths(10);
            if (childBirth.isAfter(limit)) {
                addPairIssue(report, "plaus:afterParentDeath:" + child.getId() + ":" + roleKey, child, parent, cat,
                        isMother ? "script.plausibility.afterMotherDeath" : "script.plausibility.afterFatherDeath",
                        String.valueOf(parent));
            }
        }
    }

    /**
     * Called twice per marriage with the partners swapped. reportOn stays the same, so the partner
     * id in the finding id keeps the two calls from colliding.
     */
    private static void checkMarriage(ScriptReport report, Person reportOn, Person partnerChecked, Person otherSpouse,
            LocalDate marriage, String cat) {
        LocalDate pb = date(partnerChecked.getDateOfBirthString());
        LocalDate pd = date(partnerChecked.getDateOfDeathString());
        // A marriage dated before the partner's birth gives a negative year count and is therefore
        // also reported as too young.
        if (pb != null && years(pb, marriage) < MIN_MARRIAGE_AGE) {
            addPairIssue(report, "plaus:marriageYoung:" + reportOn.getId() + ":" + partnerChecked.getId(), reportOn,
                    otherSpouse, cat, "script.plausibility.marriageYoung", String.valueOf(partnerChecked),
                    years(pb, marriage));
        }
        // A marriage on the day of death is accepted; only later dates are reported.
        if (pd != null && marriage.isAfter(pd)) {
            addPairIssue(report, "plaus:marriageAfterDeath:" + reportOn.getId() + ":" + partnerChecked.getId(), reportOn,
                    otherSpouse, cat, "script.plausibility.marriageAfterDeath", String.valueOf(partnerChecked));
        }
    }

    /**
     * Normalises a name for comparison: removes diacritical marks, makes it
     * lowercase and keeps only the characters a-z and 0-9.
     */
    private static String normName(String s) {
        // Null and blank names both become "", so two empty names compare as equal.
        if (s == null || s.isBlank()) {
            return "";
        }
        // NFD splits accented letters into a base letter and combining marks, which are then
        // removed. For example, "O'Brién-Smith" becomes "obriensmith".
        String normalized = Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return normalized.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
