/*
 * The supported interface languages. Each maps to a Locale, a two-letter language code, and a
 * display name written in that language. Each of the three switches must cover every constant; a
 * constant added without a case reaches the default branch and throws
 * IncompatibleClassChangeError.
 */
package de.soldetia.code.stammbaum.model;

import java.util.Locale;

public enum AppLanguage {
    German,
    English,
    French,
    Italian,
    Spanish,
    Portuguese,
    Chinese;

    public Locale getLocale() {
        Locale locale;

        switch (this) {
        case German:
            locale = Locale.GERMAN;
            break;
        case English:
            locale = Locale.ENGLISH;
            break;
        case French:
            locale = Locale.FRENCH;
            break;
        case Italian:
            locale = Locale.ITALIAN;
            break;
        case Spanish:
            // Locale has no constants for Spanish or Portuguese, so these locales are built from
            // their language tags.
            locale = Locale.forLanguageTag("es");
            break;
        case Portuguese:
            locale = Locale.forLanguageTag("pt");
            break;
        case Chinese:
            // Unlike the other entries, this locale also carries a country, China, next to the
            // language.
            locale = Locale.SIMPLIFIED_CHINESE;
            break;
        default:
            throw new IncompatibleClassChangeError();
        }
        return locale;
    }    

    public String getCode() {
        String s;

        // The codes match the language part of the locales above; for example, Chinese gives zh
        // although its locale is zh_CN.
        switch (this) {
        case German:
            s = "de";
            break;
        case English:
            s = "en";
            break;
        case French:
            s = "fr";
            break;
        case Italian:
            s = "it";
            break;
        case Spanish:
            s = "es";
            break;
        case Portuguese:
            s = "pt";
            break;
        case Chinese:
            s = "zh";
            break;
        default:
            throw new IncompatibleClassChangeError();
        }
        return s;
    }

    @Override
    public String toString() {
        String s;

        // The names are fixed literals, not I18n lookups, so each language shows in its own script
        // whatever the current language is.
        switch (this) {
        case German:
            s = "Deutsch";
            break;
        case English:
            s = "English";
            break;
        case French:
            s = "Français";
            break;
        case Italian:
            s = "Italiano";
            break;
        case Spanish:
            s = "Español";
            break;
        case Portuguese:
            s = "Português";
            break;
        case Chinese:
            s = "中文";
            break;
        default:
            throw new IncompatibleClassChangeError();
        }
        return s;
    }
}
