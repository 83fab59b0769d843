/*
 * Lists the two tree layout forms; toString shows each one as a localized label from I18n, with a
 * generic unknown label as fallback.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.util.I18n;

public enum TreeForm {
    Normal,
    Narrow;

    @Override
    public String toString() {
        String s;
        switch (this) {        
            case Normal:
                s = I18n.t("enum.treeForm.normal");
                break;

            case Narrow:
                s = I18n.t("enum.treeForm.narrow");
                break;

            default:
                s = I18n.t("common.unknown");
                break;
        }
        return s;
    }
}
