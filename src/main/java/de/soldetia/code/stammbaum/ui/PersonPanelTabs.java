package de.soldetia.code.stammbaum.ui;

/**
 * An encapsulation of the panels shown as tabs in {@link PersonPanel}.
 *
 */
public enum PersonPanelTabs {
  /**
   * Constant order matches the order in which PersonPanel adds its tabs.
   */
  Overview, Details, MediaTable, RelativesTable, RelativesGraph, Tree;
}
