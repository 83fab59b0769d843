/*
 * Collapses a path of relationship steps into in-law nodes and maps those nodes to localized
 * labels. resolve scans the list backwards twice: first for three-step patterns such as marriage,
 * sibling, marriage, then for two-step patterns. Each match becomes one InLawsNode in place of its
 * steps. Running the triple pass first keeps a triple from being split by the pair rules, since
 * its first two steps could match a pair on their own.
 */
package de.soldetia.code.stammbaum.control;

import de.soldetia.code.stammbaum.control.model.InLawsNode;
import de.soldetia.code.stammbaum.control.model.InLawsType;
import de.soldetia.code.stammbaum.control.model.ReferenceNode;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.List;

public class InLawsDetector {

  /**
   * Replaces the step at i with an InLawsNode that carries that step's sex and removes the
   * following nrSubNodes - 1 steps; a null type leaves the list unchanged. The list must be
   * mutable.
   */
  private static void resolve(InLawsType type, List<ReferenceNode> nodes, int i, int nrSubNodes) {
    if (type == null)
      return;

    var node = new InLawsNode(type, nodes.get(i).sex());
    nodes.set(i, node);
    for (int j=1; j < nrSubNodes; j++)
      nodes.remove(i+1);
  }

  static void resolve(List<ReferenceNode> nodes) {
    for (int i=nodes.size() - 3; i >= 0; i--) {
      if (i + 2 >= nodes.size()) { // hierher, wenn vorige loop-Iteration die Anzahl Nodes im Pfad verkürzt hat
        // For example, with five steps a collapse at i = 2 leaves three, so the next index 1 would
        // read past the end; i is reset to 0 instead.
        i = nodes.size() - 3;
        if (i < 0)
          break;
      }

      var n1 = nodes.get(i);
      var n2 = nodes.get(i+1);
      var n3 = nodes.get(i+2);
      InLawsType type = null;

      // A path of exactly marriage, sibling, marriage collapses into a single Schwippschwager1
      // node here, which leaves nothing for the pair pass.
      if (n1.isMarriage() && n2.isSibling() && n3.isMarriage())
        type = InLawsType.Schwippschwager1;
      else if (n1.isSibling() && n2.isMarriage() && n3.isSibling())
        type = InLawsType.Schwippschwager2;
      else if (n1.isChild() && n2.isMarriage() && n3.isParent())
        type = InLawsType.Stiefgeschwister;

      resolve(type, nodes, i, 3);
    }

    // No reset is needed here, because removing the step at i + 1 keeps the indices i - 1 and i
    // valid for the next iteration.
    for (int i=nodes.size() - 2; i >= 0; i--) {
      var n1 = nodes.get(i);
      var n2 = nodes.get(i+1);
      InLawsType type = null;

      if (n1.isMarriage() && n2.isSibling())
        type = InLawsType.Schwager1;
      else if (n1.isSibling() && n2.isMarriage())
        type = InLawsType.Schwager2;
      else if (n1.isParent() && n2.isChild())
        type = InLawsType.Kindseltern;
      else if (n1.isMarriage() && n2.isParent())
        type = InLawsType.Stiefeltern;
      else if (n1.isChild() && n2.isMarriage())
        type = InLawsType.Stiefkinder;
      else if (n1.isParent() && n2.isMarriage())
        type = InLawsType.Schwiegereltern;
      else if (n1.isMarriage() && n2.isChild())
        type = InLawsType.Schwiegerkinder;

      resolve(type, nodes, i, 2);
    }
  }

  /**
   * Chooses the translation key first by type, then by sex: "M" and "F" select gendered text and
   * any other value the neutral form. The two Schwager variants and the two Schwippschwager
   * variants share their keys. A null sex or type throws from the switch.
   */
  public static String getLabel(InLawsNode inLawsNode) {
    String sex = inLawsNode.sex();

    switch (inLawsNode.inLawsType()) {
      case Kindseltern:
        return switch (sex) {
          case "M" -> I18n.t("inlaws.coParentM");
          case "F" -> I18n.t("inlaws.coParentF");
          default -> I18n.t("inlaws.coParentN");
        };
      case Schwager1, Schwager2:
        return switch (sex) {
          case "M" -> I18n.t("inlaws.siblingInLawM");
          case "F" -> I18n.t("inlaws.siblingInLawF");
          default -> I18n.t("inlaws.siblingInLawN");
        };
      case Stiefeltern:
        return switch (sex) {
          case "M" -> I18n.t("inlaws.stepParentM");
          case "F" -> I18n.t("inlaws.stepParentF");
          default -> I18n.t("inlaws.stepParentN");
        };
      case Stiefgeschwister:
        return switch (sex) {
          case "M" -> I18n.t("inlaws.stepSiblingM");
          case "F" -> I18n.t("inlaws.stepSiblingF");
          default -> I18n.t("inlaws.stepSiblingN");
        };
      case Schwiegereltern:
        return switch (sex) {
          case "M" -> I18n.t("inlaws.parentInLawM");
          case "F" -> I18n.t("inlaws.parentInLawF");
          default -> I18n.t("inlaws.parentInLawN");
        };
      case Schwiegerkinder:
        return switch (sex) {
          case "M" -> I18n.t("inlaws.childInLawM");
          case "F" -> I18n.t("inlaws.childInLawF");
          default -> I18n.t("inlaws.childInLawN");
        };
      case Stiefkinder:
        return switch (sex) {
          case "M" -> I18n.t("inlaws.stepChildM");
          case "F" -> I18n.t("inlaws.stepChildF");
          default -> I18n.t("inlaws.stepChildN");
        };
      case Schwippschwager1, Schwippschwager2:
        return switch (sex) {
          case "M" -> I18n.t("inlaws.coSiblingInLawM");
          case "F" -> I18n.t("inlaws.coSiblingInLawF");
          default -> I18n.t("inlaws.coSiblingInLawN");
        };
      // Reached for any type without a case above, so such a type raises an error instead of
      // producing a label.
      default:
        throw new RuntimeException("unknown inlaws type: " + inLawsNode.inLawsType());
    }
  }
}
