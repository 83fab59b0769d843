/*
 * A light or dark look. toString translates the name through I18n, and any value other than Dark
 * gets the light label.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.util.I18n;

public enum AppTheme {
    Light,
    Dark;
    
    @Override
    public String toString() {
        String s;
        
        switch (this) {
        case Dark:
            s = I18n.t("enum.appTheme.dark");
            break;
        default:
            s = I18n.t("enum.appTheme.light");
            break;
        }
        return s;
    }
}
