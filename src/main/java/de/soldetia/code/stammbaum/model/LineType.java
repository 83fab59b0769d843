package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.util.I18n;

public enum LineType {

  Direct,
  Edge;

  @Override
  public String toString() {
    // The default branch covers no current constant.
    String s;
    switch (this) {
      case Direct:
        s = I18n.t("enum.lineType.direct");
        break;
      case Edge:
        s = I18n.t("enum.lineType.edge");
        break;
      default:
        s = I18n.t("common.unknown");
        break;
    }
    return s;
  }
}
