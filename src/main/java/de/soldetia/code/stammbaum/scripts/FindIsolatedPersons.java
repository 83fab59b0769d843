/*
 * Builds an undirected graph over App.persons, turning each person's father, mother and both sides
 * of every relation row into edges, then splits it into connected components by breadth-first
 * search. The largest component counts as the main tree, and the header reports its size. Every
 * other component is reported either as a single unconnected person or as a detached group, and
 * the two option flags, toggled through the checkbox panel, decide which kinds become findings.
 * Finding ids are built from person ids so they stay stable for ignoring.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Dataset;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.ui.PersonIndexes;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.FlowLayout;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Findet unverbundene Personen und Teilgraphen, die nicht über Eltern,
 * Partnerschaften oder andere {@link Relation relation}-Verbindungen mit
 * der übrigen Datenbank zusammenhängen.
 *
 * <p>Die Analyse betrachtet drei Kanten-Typen gleichberechtigt:
 * <ol>
 *   <li>Vater einer Person (über {@code Person.fatherId})</li>
 *   <li>Mutter einer Person (über {@code Person.motherId})</li>
 *   <li>Beide Seiten einer {@link Relation}-Zeile (egal welcher Typ:
 *       Partnerschaft, Ehe, Trennung, ...)</li>
 * </ol>
 *
 * <p>Als Hauptbaum gilt die größte Menge verbundener Personen; alle kleineren
 * Komponenten sind potenziell unverbunden und werden nach Größe gemeldet
 * (1 Person → isoliert, ≥ 2 → isolierter Teilgraph).
 *
 * <p>Zwei Optionen stehen zur Verfügung:
 * <ul>
 *   <li>Einzelpersonen ein-/ausschließen</li>
 *   <li>Teilgraphen ein-/ausschließen</li>
 * </ul>
 */
public class FindIsolatedPersons extends Script {

  /**
   * When false, one-person components are still counted in the header but produce no finding.
   */
  private boolean includeIsolatedPersons = true;
  /**
   * When false, components of two or more persons are still counted in the header but produce no
   * finding.
   */
  private boolean includeDisconnectedSubtrees = true;

  @Override
  public String getName() {
    return I18n.t("script.findIsolatedPersons.name");
  }

  @Override
  public String getDescription() {
    return I18n.t("script.findIsolatedPersons.desc");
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
    return I18n.t("script.findIsolatedPersons.unit");
  }

  public boolean isIncludeIsolatedPersons() {
    return includeIsolatedPersons;
  }

  public void setIncludeIsolatedPersons(boolean includeIsolatedPersons) {
    this.includeIsolatedPersons = includeIsolatedPersons;
  }

  public boolean isIncludeDisconnectedSubtrees() {
    return includeDisconnectedSubtrees;
  }

  public void setIncludeDisconnectedSubtrees(boolean includeDisconnectedSubtrees) {
    this.includeDisconnectedSubtrees = includeDisconnectedSubtrees;
  }

  /**
   * Each checkbox writes its flag as soon as it is clicked and then calls onOptionsChanged, if one
   * was given, so the caller can rebuild the report with the new setting.
   */
  @Override
  public JComponent createOptionsPanel(Runnable onOptionsChanged) {
    ScalePanel panel = new ScalePanel(ScaleMode.SCALE);
    panel.setOpaque(false);
    panel.setLayout(new UiKit.WrapFlowLayout(FlowLayout.LEFT, 10, 2));

    ScaleCheckBox chkSingle =
            new ScaleCheckBox(I18n.t("script.findIsolatedPersons.optionSingle"), includeIsolatedPersons);
    chkSingle.addActionListener(e -> {
      includeIsolatedPersons = chkSingle.isSelected();
      if (onOptionsChanged != null) onOptionsChanged.run();
    });

    ScaleCheckBox chkSubtrees =
            new ScaleCheckBox(I18n.t("script.findIsolatedPersons.optionSubtrees"), includeDisconnectedSubtrees);
    chkSubtrees.addActionListener(e -> {
      includeDisconnectedSubtrees = chkSubtrees.isSelected();
      if (onOptionsChanged != null) onOptionsChanged.run();
    });

    panel.add(chkSingle);
    panel.add(chkSubtrees);
    return panel;
  }

  @Override
  protected ScriptReport buildReport() {
    ScriptReport report = new ScriptReport();
    // Without a person list there is nothing to analyse, and the report stays empty without a
    // header.
    if (App.persons == null) {
      return report;
    }

    // Adjazenzliste als Set pro Knoten — beide Richtungen werden eingetragen,
    // damit die Komponenten ungerichtet sind.
    Map<Integer, Person> byId = new HashMap<>();
    // Every person gets an empty neighbour set up front, so adj.get never returns null below, even
    // for persons without any edge.
    Map<Integer, Set<Integer>> adj = new HashMap<>();
    for (Person p : App.persons) {
      byId.put(p.getId(), p);
      adj.put(p.getId(), new HashSet<>());
    }

    // Schwelle: bei 0 oder 1 Personen gibt es nichts zu meckern.
    if (byId.size() <= 1) {
      return report;
    }

    // Kanten einsammeln: Vater, Mutter, Relation-Verbindungen (beide Richtungen).
    for (Person p : App.persons) {
      int pid = p.getId();
      int fid = p.getFatherId();
      // Ids of zero or less mean no parent. Self-references and ids missing from byId are dropped,
      // so each edge joins two known nodes. Because neighbours are sets, a repeated edge is stored
      // only once.
      if (fid > 0 && fid != pid && byId.containsKey(fid)) {
        adj.get(pid).add(fid);
        adj.get(fid).add(pid);
      }
      int mid = p.getMotherId();
      if (mid > 0 && mid != pid && byId.containsKey(mid)) {
        adj.get(pid).add(mid);
        adj.get(mid).add(pid);
      }
      if (App.relations != null) {
        // A relation row may come back for both of its persons; adding the same pair twice changes
        // nothing because the neighbour sets ignore duplicates.
        for (Relation r : App.relations.get(p)) {
          int p1 = r.getPerson1Id();
          int p2 = r.getPerson2Id();
          if (p1 > 0 && p2 > 0 && p1 != p2 && byId.containsKey(p1) && byId.containsKey(p2)) {
            adj.get(p1).add(p2);
            adj.get(p2).add(p1);
          }
        }
      }
    }

    // Komponenten über BFS bestimmen.
    Set<Integer> visited = new HashSet<>();
    List<List<Person>> components = new ArrayList<>();
    // visited.add both tests and marks an id, so each id is queued once and each component is
    // built exactly once. Example: persons 1, 2 and 3, where 2 has father 1 and 3 has no links,
    // give the components [1, 2] and [3].
    for (Person start : App.persons) {
      // Cancelling here returns before any header or finding has been added.
      if (isCancelled()) return report;
      if (!visited.add(start.getId())) continue;
      List<Person> comp = new ArrayList<>();
      Deque<Integer> queue = new ArrayDeque<>();
      queue.add(start.getId());
      while (!queue.isEmpty()) {
        int curId = queue.poll();
        Person cur = byId.get(curId);
        if (cur != null) comp.add(cur);
        for (int neighbor : adj.get(curId)) {
          if (visited.add(neighbor)) {
            queue.add(neighbor);
          }
        }
      }
      // Reihenfolge innerhalb der Komponente nach ID.
      comp.sort(Comparator.comparingInt(Dataset::getId));
      components.add(comp);
    }

    // A single component means everyone is connected, so the report stays empty without a header.
    if (components.size() <= 1) {
      return report; // Alles ist verbunden.
    }

    // Hauptbaum = größte Komponente, alle anderen sind verdächtig.
    components.sort((a, b) -> {
      int cmp = Integer.compare(b.size(), a.size());
      if (cmp != 0) return cmp;
      return Integer.compare(a.get(0).getId(), b.get(0).getId());
    });
    // These counts cover every non-main component whatever the option flags are, so the header can
    // show more than the findings do.
    int mainSize = components.get(0).size();
    int singleCount = 0;
    int subtreeCount = 0;
    for (int i = 1; i < components.size(); i++) {
      if (components.get(i).size() == 1) singleCount++;
      else subtreeCount++;
    }
    report.appendHeader(I18n.t("script.findIsolatedPersons.header",
            mainSize, singleCount, subtreeCount));

    // Index 0 is the main tree and is skipped. On cancellation the loop stops and the findings
    // gathered so far are returned.
    for (int i = 1; i < components.size() && !isCancelled(); i++) {
      List<Person> comp = components.get(i);
      if (comp.size() == 1 && includeIsolatedPersons) {
        Person p = comp.get(0);
        String subj = formatPersonLabel(p);
        String field = I18n.t("script.findIsolatedPersons.typeSingle");
        String info = I18n.t("script.findIsolatedPersons.noLinks");
        // The id is based on the person id, so an ignored finding stays ignored across runs.
        // Navigation opens the last-name field of that person.
        report.addFinding(new ScriptFinding(
            "isolated:person:" + p.getId(),
            subj,
            field,
            info,
            "",
            subj + " (" + info + ")",
            new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.LAST_NAME_IDX),
            null,
            true));
      } else if (comp.size() >= 2 && includeDisconnectedSubtrees) {
        // Repräsentant: erste Person in der Komponente.
        Person rep = comp.get(0);
        // Because the component is sorted by id, the representative is its lowest id, and the
        // finding id stays the same while that person remains in the group.
        String subj = formatPersonLabel(rep);
        String field = I18n.t("script.findIsolatedPersons.typeSubtree", comp.size());
        // Vorschau bis zu 3 Namen anhängen, damit der Finding-Text sprechend bleibt.
        StringBuilder preview = new StringBuilder();
        // Example: a group of five members shows three labels joined by "; ", followed by the
        // moreMembers text with the count 2.
        int limit = Math.min(3, comp.size());
        for (int m = 0; m < limit; m++) {
          if (m > 0) preview.append("; ");
          preview.append(formatPersonLabel(comp.get(m)));
        }
        if (comp.size() > 3) {
          preview.append(" ").append(I18n.t("script.findIsolatedPersons.moreMembers", comp.size() - 3));
        }
        String previewStr = preview.toString();
        report.addFinding(new ScriptFinding(
            "isolated:subtree:" + rep.getId(),
            subj,
            field,
            previewStr,
            "",
            field + ": " + previewStr,
            new ScriptNavigationTarget.PersonField(rep.getId(), PersonIndexes.LAST_NAME_IDX),
            null,
            true));
      }
    }
    return report;
  }
}
