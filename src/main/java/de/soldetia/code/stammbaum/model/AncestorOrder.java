/*
 * The choice of mother or father on the left in ancestor order. toString translates each choice
 * through I18n and falls back to a generic unknown label.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.util.I18n;

public enum AncestorOrder {
    MotherLeft,
    FatherLeft;
    
    @Override
    public String toString() {
        String s;
        
        switch (this) {
        case MotherLeft:
            s = I18n.t("enum.ancestorOrder.motherLeft");
            break;
        case FatherLeft:
            s = I18n.t("enum.ancestorOrder.fatherLeft");
            break;
        default:
            s = I18n.t("common.unknown");
            break;
        }
        return s;
    }
}
