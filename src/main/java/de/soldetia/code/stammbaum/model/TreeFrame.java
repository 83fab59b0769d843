/*
 * Lists the frame styles for a tree, each with a localized name from I18n and a padding size.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.util.I18n;

public enum TreeFrame {
    None,
    Classic,
    Certificate,
    Vine,
    Wood,
    Modern;

    /**
     * None needs no room and gets 0, while every other frame reserves 48, so a newly added frame
     * constant gets 48 without a change here.
     */
    public int getPadding() {
        int i;
        switch (this) {
            case None: i = 0; break;
            default: i = 48; break;
        }
        return i;
    }

    @Override
    public String toString() {
        String s;
        switch (this) {
            case None: s = I18n.t("enum.treeFrame.none"); break;
            case Classic: s = I18n.t("enum.treeFrame.classic"); break;
            case Certificate: s = I18n.t("enum.treeFrame.certificate"); break;
            case Vine: s = I18n.t("enum.treeFrame.vine"); break;
            case Wood: s = I18n.t("enum.treeFrame.wood"); break;
            case Modern: s = I18n.t("enum.treeFrame.modern"); break;
            default: s = I18n.t("common.unknown");
        }
        return s;
    }
}
