/*
 * Lists the watermark styles for a tree, each with a localized name from I18n and a canvas
 * background color that depends on whether a dark theme is in use.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Color;

public enum TreeWatermark {
    None,
    FamilyTree,
    Parchment,
    Leaves,
    Compass,
    Heraldic;

    /**
     * Picks the palette from the current theme through ColorUtil.isDarkTheme on each call, so a
     * theme switch is seen at once.
     */
    public Color getCanvasBackground() {
        return getCanvasBackground(ColorUtil.isDarkTheme());
    }

    /**
     * Only Parchment, Leaves and Heraldic have their own tint. None, FamilyTree and Compass fall
     * to the default, which is (36, 39, 43) in the dark palette and white in the light one. Each
     * call returns a new Color.
     */
    public Color getCanvasBackground(boolean dark) {
        if (dark) {
            Color c;
            switch (this) {
                case Parchment: c = new Color(44, 40, 34); break;
                case Leaves:    c = new Color(34, 41, 36); break;
                case Heraldic:  c = new Color(40, 39, 38); break;
                default:        c = new Color(36, 39, 43); break;
            }
            return c;
        }
        Color c;
        switch (this) {
            case Parchment: c = new Color(251, 246, 234); break;
            case Leaves:    c = new Color(252, 253, 250); break;
            case Heraldic:  c = new Color(252, 251, 249); break;
            default:        c = Color.WHITE;              break;
        }
        return c;
    }

    @Override
    public String toString() {
        String s;
        switch (this) {
            case None:       s = I18n.t("enum.treeWatermark.none");       break;
            case FamilyTree: s = I18n.t("enum.treeWatermark.familyTree"); break;
            case Parchment:  s = I18n.t("enum.treeWatermark.parchment");  break;
            case Leaves:     s = I18n.t("enum.treeWatermark.leaves");     break;
            case Compass:    s = I18n.t("enum.treeWatermark.compass");    break;
            case Heraldic:   s = I18n.t("enum.treeWatermark.heraldic");   break;
            default:         s = I18n.t("common.unknown");
        }
        return s;
    }
}
