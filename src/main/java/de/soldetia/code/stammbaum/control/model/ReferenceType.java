/*
 * The direction of a reference between persons. toString returns the translated label from I18n,
 * and Relation takes the default branch.
 */
package de.soldetia.code.stammbaum.control.model;

import de.soldetia.code.stammbaum.util.I18n;

public enum ReferenceType {
    Parent,
    Child,
    Relation;
    
    @Override
    public String toString() {
        String s;
        
        switch (this) {
        case Parent:
            s = I18n.t("enum.referenceType.parent");
            break;
        case Child:
            s = I18n.t("enum.referenceType.child");
            break;
        default:
            s = I18n.t("enum.referenceType.relation");
            break;
        }
        return s;
    }
}
