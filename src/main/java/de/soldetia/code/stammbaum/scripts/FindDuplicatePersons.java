/*
 * Finds pairs of persons that may be the same individual and reports each pair. Each finding's
 * action adds the pair to the compare ignore list instead of merging. Persons are bucketed by the
 * normalized first token of their given name, and only pairs inside a bucket are evaluated.
 * Evaluation rules a pair out on conflicting sex, conflicting known parents or direct descent. It
 * then needs a surname match plus evidence from the birth date, the birth year or the parents and
 * birthplace.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.control.PersonComparator;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.util.I18n;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FindDuplicatePersons extends Script {

  @Override public String getName() { return I18n.t("script.findDuplicatePersons.name"); }
  @Override public String getDescription() { return I18n.t("script.findDuplicatePersons.desc"); }
  @Override public ScriptCategory getCategory() { return ScriptCategory.PERSONS; }
  @Override protected boolean isReadOnly() { return true; }
  @Override public boolean supportsIgnoreFindings() { return true; }
  @Override public String getResultUnit() { return I18n.t("script.findDuplicatePersons.unit"); }

  @Override
  protected ScriptReport buildReport() {
    ScriptReport report = new ScriptReport();
    // Fewer than two persons cannot form a pair.
    if (App.persons == null || App.persons.getSize() < 2) return report;
    // Only persons sharing the normalized first given name are compared
    Map<String, List<Person>> byLeadFirst = new HashMap<>();
    for (Person p : App.persons) {
      String fKey = normToken(extractLeadFirst(p.getFirstName()));
      // Persons without a usable first given name are never compared.
      if (fKey.isEmpty()) continue;
      byLeadFirst.computeIfAbsent(fKey, k -> new ArrayList<>()).add(p);
    }
    final String catDup = I18n.t("script.findDuplicatePersons.field");
    for (List<Person> bucket : byLeadFirst.values()) {
      if (isCancelled()) break;
      int n = bucket.size(); if (n < 2) continue;
      for (int i = 0; i < n; i++) {
        Person p1 = bucket.get(i);
        for (int j = i + 1; j < n; j++) {
          Person p2 = bucket.get(j);
          // Ordering by id keeps the finding id stable for a pair; e.g. ids 7 and 3 give
          // "dupPerson:3:7".
          Person a = p1.getId() < p2.getId() ? p1 : p2;
          Person b = p1.getId() < p2.getId() ? p2 : p1;
          String matchReason = evaluateDuplicateCandidate(a, b);
          if (matchReason == null) continue;
          final Person candA = a;
          final Person candB = b;
          String subj = formatPersonLabel(a) + " ↔ " + formatPersonLabel(b);
          String details = formatDatesAndPlaces(a) + "  ↔  " + formatDatesAndPlaces(b);
          String line = subj + ": " + matchReason + " [" + details + "]";
          report.addFinding(new ScriptFinding(
              "dupPerson:" + a.getId() + ":" + b.getId(), subj, catDup,
              details, matchReason, line,
              new ScriptNavigationTarget.PersonPairCompare(a.getId(), b.getId()),
              new ScriptFinding.FixAction() {
                @Override public boolean isStillApplicable() {
                  // Also false when no ignore list exists, so the action is then not offered.
                  return App.compareIgnores != null && !App.compareIgnores.has(candA, candB);
                }
                @Override public boolean apply() {
                  PersonComparator.ignore(candA, candB);
                  return true;
                }
                @Override public String getCustomActionLabel() { return I18n.t("personViews.ignore"); }
                // Ignoring is a per-pair decision, so batch execution skips it.
                @Override public boolean includeInBatchExecute() { return false; }
              }, true));
        }
      }
    }
    return report;
  }

  /**
   * Returns null when the pair is not a candidate, otherwise a localized reason naming the kind of
   * match.
   */
  private static String evaluateDuplicateCandidate(Person p1, Person p2) {
    if (App.compareIgnores != null && App.compareIgnores.has(p1, p2)) return null;
    // An empty sex on either side does not rule the pair out; only two known, different values do.
    if (!p1.getSex().isEmpty() && !p2.getSex().isEmpty() && !p1.getSex().equals(p2.getSex())) return null;
    // A parent id of 0 means unknown, so only two known, different parents rule the pair out.
    if (p1.getMotherId() != 0 && p2.getMotherId() != 0 && p1.getMotherId() != p2.getMotherId()) return null;
    if (p1.getFatherId() != 0 && p2.getFatherId() != 0 && p1.getFatherId() != p2.getFatherId()) return null;
    // A parent and child, or any pair where one descends from the other, is never a duplicate.
    if (p2.getMotherId() == p1.getId() || p2.getFatherId() == p1.getId()
        || p1.getMotherId() == p2.getId() || p1.getFatherId() == p2.getId()) return null;
    if (p1.hasAncestor(p2.getId()) || p2.hasAncestor(p1.getId())) return null;
    String b1 = normToken(p1.getNameOfBirth2()), l1 = normToken(p1.getLastName());
    String b2 = normToken(p2.getNameOfBirth2()), l2 = normToken(p2.getLastName());
    boolean exactBirthMatch = !b1.isEmpty() && b1.equals(b2);
    // Catches a name change by marriage, e.g. birth name "Schmidt" on one person and last name
    // "schmidt" on the other.
    boolean crossMarriedMatch = (!b1.isEmpty() && b1.equals(l2)) || (!b2.isEmpty() && b2.equals(l1));
    boolean exactLastMatch = !l1.isEmpty() && l1.equals(l2);
    if (!exactBirthMatch && !crossMarriedMatch && !exactLastMatch) return null;
    Integer y1 = p1.getYearOfBirth(), y2 = p2.getYearOfBirth();
    String d1 = p1.getDateOfBirthString(), d2 = p2.getDateOfBirthString();
    // A shared birth date with an equal birth name gives the exact reason; a match only by married
    // or last name gives the married-name reason.
    if (!d1.isEmpty() && d1.equals(d2))
      return exactBirthMatch ? I18n.t("script.findDuplicatePersons.exactBirthAndDate") : I18n.t("script.findDuplicatePersons.marriedNameMatch");
    // When both years are known they decide alone: 1850 and 1852 match, while 1849 and 1852 are
    // rejected, with no fallback to parents or place.
    if (y1 != null && y2 != null) {
      int diff = Math.abs(y1 - y2);
      if (diff <= 2) return I18n.t("script.findDuplicatePersons.similarBirthYear", y1, y2);
      return null;
    }
    // Without a usable date, a shared known parent or the same normalized birthplace must support
    // the name match.
    boolean sameParent = (p1.getMotherId() > 0 && p1.getMotherId() == p2.getMotherId())
        || (p1.getFatherId() > 0 && p1.getFatherId() == p2.getFatherId());
    String bp1 = normToken(p1.getPlaceOfBirth()), bp2 = normToken(p2.getPlaceOfBirth());
    boolean samePlace = !bp1.isEmpty() && bp1.equals(bp2);
    if (!sameParent && !samePlace) return null;
    return I18n.t("script.findDuplicatePersons.missingDateContextMatch");
  }

  private static String formatDatesAndPlaces(Person p) {
    StringBuilder sb = new StringBuilder();
    if (!p.getDateOfBirthString().isEmpty()) sb.append("*").append(p.getDateOfBirthString());
    if (!p.getPlaceOfBirth().isEmpty()) {
      if (sb.length() > 0) sb.append(' ');
      sb.append(p.getPlaceOfBirth());
    }
    // With neither date nor place, the id keeps the detail text from being empty.
    if (sb.length() == 0) sb.append("#").append(p.getId());
    return sb.toString();
  }

  private static String extractLeadFirst(String raw) {
    if (raw == null || raw.isBlank()) return "";
    // Splits on whitespace, commas and hyphens, so "Anna-Maria" yields "Anna"; input that starts
    // with a hyphen or comma yields an empty first token.
    String[] tokens = raw.trim().split("[\\s,\\-]+");
    return tokens.length > 0 ? tokens[0] : "";
  }

  /**
   * Strips accents after NFD decomposition, lowercases, then keeps only a-z and 0-9: " Müller "
   * becomes "muller", while characters with no base letter, such as "ß", are dropped.
   */
  private static String normToken(String s) {
    if (s == null || s.isBlank()) return "";
    String n = Normalizer.normalize(s.trim(), Normalizer.Form.NFD)
                         .replaceAll("\\p{M}+", "");
    return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
  }
}
