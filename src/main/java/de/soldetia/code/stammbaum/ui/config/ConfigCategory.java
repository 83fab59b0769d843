/*
 * Settings categories, each pairing an I18n title key with a help anchor, which several categories
 * share. The title is resolved on every call, and toString returns it, so anything that shows a
 * constant through toString shows the translated title in the current language.
 */
package de.soldetia.code.stammbaum.ui.config;

import de.soldetia.code.stammbaum.util.I18n;

public enum ConfigCategory {
  APPEARANCE("config.cat.appearance", "#config_general"),
  MEDIA("config.cat.media", "#config_general"),
  TABLES("config.cat.tables", "#config_general"),
  TREE_LAYOUT("config.cat.treeLayout", "#config_tree"),
  TREE_CONTENT("config.cat.treeContent", "#config_tree"),
  MAINTENANCE("config.cat.maintenance", "#config_general");

  private final String titleKey;
  private final String helpAnchor;

  ConfigCategory(String titleKey, String helpAnchor) {
    this.titleKey = titleKey;
    this.helpAnchor = helpAnchor;
  }

  public String getTitle() {
    return I18n.t(titleKey);
  }

  public String getHelpAnchor() {
    return helpAnchor;
  }

  @Override
  public String toString() {
    return getTitle();
  }
}
