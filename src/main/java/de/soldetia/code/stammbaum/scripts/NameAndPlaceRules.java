package de.soldetia.code.stammbaum.scripts;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reine, GUI-freie Regeln für Namen- und Ortsnamen-Kapitalisierung.
 *
 * <p>Alle Methoden sind zustandslos und enthalten keine Benutzermeldungen.</p>
 *
 * <p>Behandelte Bereiche:</p>
 * <ul>
 *   <li>Personen-/Ortsnamen-Tokenisierung mit Namenspartikeln ("von", "zu", …),</li>
 *   <li>Segmente nach Bindestrich, Apostroph oder Schrägstrich,</li>
 *   <li>Orte mit Kleinpartikeln ("am Rhein", …),</li>
 *   <li>römische Ziffern und Ausschlusslisten,</li>
 *   <li>Vorschlag von Doppelnamen ("A B" → "A-B", mit Präfixschutz),</li>
 *   <li>Vergleichsschlüssel für Nachnamensvarianten sowie Bewertung der besten Schreibweise.</li>
 * </ul>
 */
public final class NameAndPlaceRules {

    private static final Pattern WHITESPACE_RUN = Pattern.compile("\\s+");
    private static final Pattern INLINE_WHITESPACE_RUN = Pattern.compile("[ \\t\\x0B\\f]{2,}");
    /**
     * Bindestrich-Familie für die Namenszerlegung: ASCII-{@code -}, {@code U+2010} bis
     * {@code U+2014} sowie {@code U+2212} (Minus), jeweils mit umgebenden Leerzeichen.
     */
    private static final Pattern DASH_SPLIT = Pattern.compile("\\s*[-\\u2010-\\u2014\\u2212]\\s*");
    /** Leerzeichen um einen Bindestrich oder Gedankenstrich zwischen zwei Buchstaben in Ortsnamen. */
    private static final Pattern PLACE_HYPHEN_SPACES = Pattern.compile("(\\p{L})\\s+[-\\u2013]\\s+(\\p{L})");
    /** Groß- und Kleinbuchstaben, die als Vokal zählen (einschließlich Umlauten und Akzentformen). */
    private static final String VOWELS = "AEIOUY\u00c4\u00d6\u00dc\u00c1\u00c0\u00c2\u00c3\u00c5\u00c6\u00c9\u00c8\u00ca\u00cb\u00cd\u00cc\u00ce\u00cf\u00d3\u00d2\u00d4\u00d5\u00d8\u0152\u00da\u00d9\u00db\u00dd\u0178aeiouy\u00e4\u00f6\u00fc\u00e1\u00e0\u00e2\u00e3\u00e5\u00e6\u00e9\u00e8\u00ea\u00eb\u00ed\u00ec\u00ee\u00ef\u00f3\u00f2\u00f4\u00f5\u00f8\u0153\u00fa\u00f9\u00fb\u00fd\u00ff";

    private NameAndPlaceRules() {
    }

    /**
     * Prüft, ob der Geburtsname redundant zum Familiennamen ist.
     *
     * @param lastName Familienname
     * @param birthName Geburtsname
     * @return {@code true}, wenn ein nicht leerer Geburtsname mit dem Familiennamen
     *    übereinstimmt (ohne Beachtung der Groß-/Kleinschreibung), sonst {@code false}
     */
    public static boolean isRedundantBirthName(String lastName, String birthName) {
        String lastTrim = (lastName != null) ? lastName.trim() : "";
        String birthTrim = (birthName != null) ? birthName.trim() : "";
        // A blank birth name is never redundant, even when the last name is blank too.
        if (!birthTrim.isEmpty() && lastTrim.equalsIgnoreCase(birthTrim)) {
            return true;
        }
        return false;
    }

    /**
     * Kapitalisierung für Personennamen.
     *
     * <p>Jedes Wort bzw. jedes Segment nach Bindestrich, Apostroph oder Schrägstrich erhält einen
     * großen Anfangsbuchstaben ({@code "o'brien" → "O'Brien"}); Namenspartikel in Mehrwort-Namen
     * bleiben unverändert bzw. werden bei reiner Großschrift klein geschrieben.</p>
     *
     * @param raw Eingabestring
     * @param normalizeAllCaps GROSSSCHRIFT-Daten zusätzlich normalisieren?
     * @return normalisierter String
     */
    public static String capitalizePersonName(String raw, boolean normalizeAllCaps) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        String[] words = WHITESPACE_RUN.split(trimmed);
        // Namenspartikel nur in Mehrwort-Namen erkennen, damit ein einzelnes Wort immer
        // wie ein Namensteil kapitalisiert wird.
        boolean multiWord = words.length > 1;
        StringBuilder result = new StringBuilder(trimmed.length());
        for (int w = 0; w < words.length; w++) {
            String word = words[w];
            if (word.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(' ');
            }
            String lowerWord = word.toLowerCase(Locale.GERMAN);
            // Partikel bleiben wie eingegeben; reine Großschrift wird bei normalizeAllCaps klein.
            if (multiWord && LOWERCASE_NAME_PARTICLES.contains(lowerWord)) {
                // "VON" in an all-caps multi-word name becomes "von" only when normalizeAllCaps is
                // set; otherwise the particle keeps its input case.
                if (normalizeAllCaps && isPureUpperLetters(word)) {
                    result.append(lowerWord);
                } else {
                    result.append(word);
                }
            } else {
                result.append(capitalizeCompoundToken(word, !multiWord, false, normalizeAllCaps));
            }
        }
        return result.toString();
    }

    /**
     * Normalisiert einen beliebigen Beschriftungstext.
     *
     * <p>Abschließende Kommas, Semikolons und Doppelpunkte werden entfernt. Das erste Wort wird
     * kapitalisiert; weitere Wörter bleiben unverändert, außer sie stehen in reiner Großschrift und
     * {@code normalizeAllCaps} ist gesetzt: dann werden Partikel klein geschrieben und andere Wörter
     * kapitalisiert.</p>
     *
     * @param raw Eingabestring
     * @param normalizeAllCaps GROSSSCHRIFT-Daten normalisieren?
     * @return normalisierter String
     */
    public static String normalizeLabelText(String raw, boolean normalizeAllCaps) {
        if (raw == null) {
            return "";
        }
        // Only spaces, tabs, vertical tabs and form feeds are collapsed here, not line breaks; the
        // split below treats any whitespace run as a word boundary.
        String s = INLINE_WHITESPACE_RUN.matcher(raw.trim()).replaceAll(" ");
        // Abschließende Kommas, Semikolons und Doppelpunkte entfernen.
        while (!s.isEmpty()) {
            char last = s.charAt(s.length() - 1);
            if (last == ',' || last == ';' || last == ':') {
                s = s.substring(0, s.length() - 1).trim();
            } else {
                break;
            }
        }
        if (s.isEmpty()) {
            return "";
        }
        String[] words = WHITESPACE_RUN.split(s);
        StringBuilder out = new StringBuilder(s.length());
        for (int w = 0; w < words.length; w++) {
            String word = words[w];
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            // The first word is always capitalized, particle or not, so a label may start with
            // "Von".
            if (w == 0) {
                out.append(capitalizeCompoundToken(word, false, false, normalizeAllCaps));
                continue;
            }
            // Later words with any lower-case letter are kept exactly, so mixed-case text is not
            // changed.
            if (normalizeAllCaps && isPureUpperLetters(word)) {
                String low = word.toLowerCase(Locale.GERMAN);
                // Orts- und Namenspartikel klein schreiben, alle anderen Wörter kapitalisieren.
                if (LOWERCASE_PLACE_PARTICLES.contains(low) || LOWERCASE_NAME_PARTICLES.contains(low)) {
                    out.append(low);
                } else {
                    out.append(capitalizeCompoundToken(word, false, false, true));
                }
            } else {
                out.append(word);
            }
        }
        return out.toString();
    }

    /**
     * Bereinigt Ortsnamenfelder konservativ: Großschreibung aller Wörter (auch nach "/",
     * Bindestrichen oder Apostroph), Beibehaltung bzw. Kleinschreibung von Ortspartikeln ab der
     * zweiten Position ("am", "auf", "bei", "ob", …) und Entfernen abschließender Satzzeichen.
     *
     * @param raw Eingabestring
     * @param normalizeAllCaps GROSSSCHRIFT-Daten zusätzlich normalisieren?
     * @return normalisierter String
     */
    public static String normalizePlaceName(String raw, boolean normalizeAllCaps) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return "";
        }
        s = INLINE_WHITESPACE_RUN.matcher(s).replaceAll(" ");
        s = stripTrailingPlacePunctuation(s);
        if (s.isEmpty()) {
            return "";
        }
        // Leerzeichen um Bindestriche entfernen ("Wien – Innere Stadt" → "Wien-Innere Stadt").
        s = PLACE_HYPHEN_SPACES.matcher(s).replaceAll("$1-$2");
        String[] words = WHITESPACE_RUN.split(s);
        boolean multiWord = words.length > 1;
        StringBuilder result = new StringBuilder(s.length());
        for (int w = 0; w < words.length; w++) {
            String word = words[w];
            if (word.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(' ');
            }
            String lowerWord = word.toLowerCase(Locale.GERMAN);
            boolean firstWord = w == 0;
            // Partikel nur nach dem ersten Wort als solche behandeln; das erste Wort wird immer kapitalisiert.
            if (!firstWord && multiWord && LOWERCASE_PLACE_PARTICLES.contains(lowerWord)) {
                if (normalizeAllCaps && isPureUpperLetters(word)) {
                    result.append(lowerWord);
                } else {
                    result.append(word);
                }
            } else {
                // placeMode is true, so segments after a dash are checked against the place
                // particles: "Frankfurt-am-Main" keeps "am".
                result.append(capitalizeCompoundToken(word, !multiWord, true, normalizeAllCaps));
            }
        }
        return result.toString();
    }

    /**
     * Entfernt abschließende Kommas, Semikolons und Doppelpunkte. Ein abschließender Punkt wird nur
     * entfernt, wenn das letzte Token keinen weiteren Punkt enthält und mindestens vier Buchstaben hat;
     * Abkürzungen wie "i." oder "a.d." bleiben stehen.
     */
    private static String stripTrailingPlacePunctuation(String s) {
        String t = s.trim();
        boolean changed = true;
        // Loops until nothing changes, so mixed endings such as "Ort.;," are removed one character
        // at a time, and the period test is repeated on each new end.
        while (changed && !t.isEmpty()) {
            changed = false;
            char last = t.charAt(t.length() - 1);
            if (last == ',' || last == ';' || last == ':') {
                t = t.substring(0, t.length() - 1).trim();
                changed = true;
            } else if (last == '.' && shouldStripTrailingPeriod(t)) {
                t = t.substring(0, t.length() - 1).trim();
                changed = true;
            }
        }
        return t;
    }

    /**
     * Prüft, ob der abschließende Punkt von {@code s} entfernt werden darf.
     */
    private static boolean shouldStripTrailingPeriod(String s) {
        // Letztes Token nach Leerzeichen, Bindestrich oder Schrägstrich.
        int lastSpace = Math.max(s.lastIndexOf(' '), Math.max(s.lastIndexOf('-'), s.lastIndexOf('/')));
        // Without a space, hyphen or slash the whole string is the last token; "Frankfurt a.M."
        // yields "a.M." and keeps its period.
        String lastToken = (lastSpace >= 0) ? s.substring(lastSpace + 1) : s;
        // The caller has already checked that the string ends with '.', so the last token has at
        // least one character and the substring cannot fail.
        String withoutEndDot = lastToken.substring(0, lastToken.length() - 1);
        // A second period inside the token marks an abbreviation such as "a.d." or "i.d.", so the
        // final period stays.
        if (withoutEndDot.indexOf('.') >= 0) {
            return false;
        }
        int letters = 0;
        for (int i = 0; i < withoutEndDot.length(); ) {
            int cp = withoutEndDot.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetter(cp)) {
                letters++;
            }
        }
        // Kurze Tokens gelten als Abkürzung; erst ab vier Buchstaben wird der Punkt entfernt.
        return letters >= 4;
    }

    /**
     * Kapitalisiert ein Wort segmentweise, getrennt an Bindestrich, Gedankenstrich, Apostroph
     * und Schrägstrich. Partikel-Segmente nach dem ersten Segment bleiben unverändert bzw. werden
     * bei reiner Großschrift klein geschrieben.
     */
    private static String capitalizeCompoundToken(String token, boolean singleWordField,
            boolean placeMode, boolean normalizeAllCaps) {
        StringBuilder sb = new StringBuilder(token.length());
        int segStart = 0;
        // Runs one step past the end, so the last segment is flushed by the atEnd branch with no
        // separator appended.
        for (int i = 0; i <= token.length(); i++) {
            boolean atEnd = (i == token.length());
            char ch = atEnd ? 0 : token.charAt(i);
            // This separator set is narrower than isDash: only ASCII '-' and U+2013 split
            // segments, so U+2010, U+2012, U+2014 and U+2212 stay inside a segment.
            boolean isSep = atEnd || ch == '-' || ch == '\u2013'
                    || ch == '\'' || ch == '\u2019' || ch == '/';
            if (isSep) {
                // Empty segments between adjacent separators ("A--B") append nothing, but each
                // separator is still copied, so the input length is kept.
                if (i > segStart) {
                    String seg = token.substring(segStart, i);
                    String lowerSeg = seg.toLowerCase(Locale.GERMAN);
                    // The first segment is never a particle, so "von-Bülow" as one token becomes
                    // "Von-Bülow"; only later segments such as "Bülow-von" keep their particle.
                    boolean isParticle = (segStart > 0)
                            && (placeMode
                                ? LOWERCASE_PLACE_PARTICLES.contains(lowerSeg)
                                : (!singleWordField && LOWERCASE_NAME_PARTICLES.contains(lowerSeg)));
                    if (isParticle) {
                        if (normalizeAllCaps && isPureUpperLetters(seg)) {
                            sb.append(lowerSeg);
                        } else {
                            sb.append(seg);
                        }
                    } else {
                        sb.append(capitalizeSimpleSegment(seg, normalizeAllCaps));
                    }
                }
                if (!atEnd) {
                    sb.append(ch);
                }
                segStart = i + 1;
            }
        }
        return sb.toString();
    }

    /**
     * Großschreibung eines einfachen Segments: Ein klein beginnendes Segment erhält einen großen
     * ersten Buchstaben, der Rest bleibt unverändert. Reine Großschrift wird nur bei
     * {@code normalizeAllCaps} und nur für Segmente mit mindestens zwei Buchstaben und einem Vokal
     * umgewandelt, die weder römische Ziffer noch ausgeschlossenes Akronym sind.
     */
    private static String capitalizeSimpleSegment(String seg, boolean normalizeAllCaps) {
        if (seg == null || seg.isEmpty()) {
            return seg;
        }
        int firstLetterIdx = -1;
        int letterCount = 0;
        boolean hasLower = false;
        boolean hasUpper = false;
        boolean hasVowel = false;
        for (int i = 0; i < seg.length(); ) {
            int cp = seg.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetter(cp)) {
                if (firstLetterIdx < 0) {
                    firstLetterIdx = i - Character.charCount(cp);
                }
                letterCount++;
                if (Character.isLowerCase(cp)) {
                    hasLower = true;
                } else if (Character.isUpperCase(cp) || Character.isTitleCase(cp)) {
                    hasUpper = true;
                }
                // Same letters as the VOWELS constant, upper and lower case together, so accented
                // all-caps words like "ÉLISE" count as having a vowel.
                if ("AEIOUY\u00c4\u00d6\u00dc\u00c1\u00c0\u00c2\u00c3\u00c5\u00c6\u00c9\u00c8\u00ca\u00cb\u00cd\u00cc\u00ce\u00cf\u00d3\u00d2\u00d4\u00d5\u00d8\u0152\u00da\u00d9\u00db\u00dd\u0178"
                        .indexOf(cp) >= 0
                        || "aeiouy\u00e4\u00f6\u00fc\u00e1\u00e0\u00e2\u00e3\u00e5\u00e6\u00e9\u00e8\u00ea\u00eb\u00ed\u00ec\u00ee\u00ef\u00f3\u00f2\u00f4\u00f5\u00f8\u0153\u00fa\u00f9\u00fb\u00fd\u00ff"
                        .indexOf(cp) >= 0) {
                    hasVowel = true;
                }
            }
        }
        if (firstLetterIdx < 0) {
            return seg;
        }
        String strippedLower;
        {
            // Ohne umgebende Satzzeichen, nur für den Abgleich mit den Ausschlusslisten.
            String stripped = stripSurroundingPunctuation(seg);
            strippedLower = stripped.toLowerCase(Locale.ROOT);
        }
        // hasUpper with no hasLower means all letters are upper or title case; digits and
        // punctuation do not affect this test.
        if (hasUpper && !hasLower) {
            // Reine Großschrift wird nur bei normalizeAllCaps umgewandelt.
            if (normalizeAllCaps
                    && letterCount >= 2
                    && hasVowel
                    && !ROMAN_NUMERALS.contains(strippedLower)
                    && !EXCLUDED_ALLCAPS_ACRONYMS.contains(strippedLower)) {
                StringBuilder out = new StringBuilder(seg.length());
                boolean firstDone = false;
                for (int i = 0; i < seg.length(); ) {
                    int cp = seg.codePointAt(i);
                    int len = Character.charCount(cp);
                    String part = seg.substring(i, i + len);
                    if (Character.isLetter(cp)) {
                        if (!firstDone) {
                            // Only the first letter becomes upper case; leading punctuation is
                            // copied as is, so "'SCHMIDT" becomes "'Schmidt".
                            out.append(part.toUpperCase(Locale.GERMAN));
                            firstDone = true;
                        } else {
                            out.append(part.toLowerCase(Locale.GERMAN));
                        }
                    } else {
                        out.append(part);
                    }
                    i += len;
                }
                return out.toString();
            }
            return seg;
        }
        // Only reached with mixed or all-lower case; an upper-case first letter leaves the rest,
        // so "McDonald" stays untouched.
        int firstCp = seg.codePointAt(firstLetterIdx);
        if (Character.isLowerCase(firstCp)) {
            int len = Character.charCount(firstCp);
            // Upper-casing with the German locale may change the length, for example 'ß' becomes
            // "SS", so the rest is added by index, not by length.
            String upper = seg.substring(firstLetterIdx, firstLetterIdx + len).toUpperCase(Locale.GERMAN);
            return seg.substring(0, firstLetterIdx) + upper + seg.substring(firstLetterIdx + len);
        }
        return seg;
    }

    /**
     * Entfernt führende und abschließende Zeichen, die weder Buchstabe noch Ziffer sind.
     * {@code "Name,"} → {@code "Name"}, {@code "'s"} → {@code "s"}.
     */
    private static String stripSurroundingPunctuation(String s) {
        int start = 0;
        int end = s.length();
        // Uses code points so surrogate pairs are skipped whole; an input with no letters or
        // digits returns an empty string.
        while (start < end && !Character.isLetterOrDigit(s.codePointAt(start))) {
            start += Character.charCount(s.codePointAt(start));
        }
        while (end > start) {
            int cp = s.codePointBefore(end);
            if (Character.isLetterOrDigit(cp)) {
                break;
            }
            end -= Character.charCount(cp);
        }
        return s.substring(start, end);
    }

    private static boolean isPureUpperLetters(String s) {
        boolean sawLetter = false;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetter(cp)) {
                sawLetter = true;
                if (Character.isLowerCase(cp)) {
                    return false;
                }
            }
        }
        // A string with no letters returns false, so digits or punctuation alone never count as
        // all caps and a particle is not lowercased.
        return sawLetter;
    }

    /** Adelspräfixe, die beim Doppelnamen-Vorschlag vor dem eigentlichen Namen erhalten bleiben. */
    static final List<String> NOBLE_COMPOUND_PREFIXES = List.of(
            "von und zu ", "von der ", "von dem ", "von ", "vom ",
            "zu ", "zum ", "zur ");

    /** Namenspartikel und Zusätze, die in Mehrwort-Personennamen nicht kapitalisiert werden. */
    static final Set<String> LOWERCASE_NAME_PARTICLES = Set.of(
            "von", "vom", "zu", "zum", "zur",
            "und", "u.", "oder", "o.",
            "van", "vander", "vanden",
            "de", "der", "den", "het",
            "ten", "ter", "te",
            "op", "af", "av",
            "am", "im", "in", "an", "auf", "aus",
            "bei", "vor", "unter", "über", "ueber",
            "hinter", "ob", "ab",
            // Romanische Partikel
            "da", "di", "do", "dos", "das", "du", "des",
            "del", "della", "dello", "delle", "degli", "dei",
            "dal", "dalla", "la", "le", "les", "lo", "li",
            "las", "los", "el", "al",
            // Zusätze zu Geburts-, Bei- und früheren Namen
            "geb", "geb.", "gen", "gen.",
            "vulgo", "alias", "recte", "dictus", "dicta", "sive", "vel",
            "bzw", "bzw.",
            "verh", "verh.", "verw", "verw.", "gesch", "gesch.",
            "vorm", "vorm.", "ehem", "ehem.",
            // Französisch "née"/"né" und "dit"/"dite"
            "nee", "née", "né",
            "dit", "dite"
    );

    /**
     * Adels-, Namens- und Heiligenpartikel, die nie als Teil eines Doppelnamen-Vorschlags
     * gelten (siehe {@link #isExcludedToken(String)}).
     */
    static final Set<String> NON_COMPOUND_PARTICLES = Set.of(
            "von", "vom", "zu", "zum", "zur",
            "van", "vander", "vanden",
            "de", "der", "den", "het", "ten", "ter", "te",
            "op", "af", "av", "am", "im", "in", "an", "auf", "aus",
            "bei", "vor", "unter", "über", "ueber", "hinter", "ob", "ab",
            "da", "di", "do", "dos", "das", "du", "des",
            "del", "della", "dello", "delle", "degli", "dei",
            "dal", "dalla", "la", "le", "les", "lo", "li",
            "las", "los",
            // Heiligen-Präfixe
            "st", "saint", "sainte", "sankt", "san", "santa", "santo", "sao", "são",
            // Internationale Namenspartikel
            "mc", "mac", "fitz", "ap", "ben", "bin", "bint", "ibn", "abu", "abi",
            "el", "al", "abd", "abdel", "abdul"
    );

    /** Ortspartikel und Abkürzungen, die in Ortsnamen nach dem ersten Wort nicht kapitalisiert werden. */
    static final Set<String> LOWERCASE_PLACE_PARTICLES = Set.of(
            "am", "an", "auf", "aus", "bei", "b.",
            "beim", "d.", "de", "del", "della", "dem", "den", "der", "des", "di", "do", "du", "im", "in", "la", "le",
            "les", "ob", "sur", "und", "u.", "unter", "v.", "vom", "von", "vor", "zu", "zum", "zur", "a.", "a.d.", "i.",
            "i.d.", "o.", "o.d.");

    /**
     * Wörter, die kein Nachnamensteil sind: Standes- und Namenszusätze, Rollen, Titel sowie
     * Unsicherheitsangaben und Platzhalter.
     */
    static final Set<String> NON_SURNAME_TOKENS = Set.of(
            // Namenszusätze und Familienstand
            "geb", "geborene", "geborener", "gen", "genannt",
            "vulgo", "alias", "recte", "dictus", "dicta", "sive", "vel", "oder",
            "und", "bzw",
            "verh", "verheiratet", "verheiratete", "gesch", "geschieden", "geschiedene",
            "verw", "verwitwet", "verwitwete", "vorm", "vormals", "ehem", "ehemals", "später", "spaeter", "früher", "frueher",
            "nee", "née", "né", "dit", "dite",
            "jun", "junior", "sen", "senior", "jr", "sr", "sohn", "tochter",
            // Familienrollen
            "witwe", "wwe", "witwer", "frau", "ehefrau", "gattin", "ehemann",
            "kind", "findelkind",
            // Titel und Berufe
            "dr", "doktor", "prof", "professor", "mag", "dipl", "ing", "med",
            "jur", "theol", "phil", "freiherr", "freifrau", "freiin",
            "pfarrer", "pastor", "pater", "schwester", "bruder", "abt", "propst",
            // Unsicherheitsangaben und Platzhalter
            "unbekannt", "unknown", "unsicher", "fraglich", "vermutlich", "evtl", "eventuell",
            "wohl", "ca", "circa", "etwa",
            "nn", "xx", "xxx", "ohne", "kein", "keine", "leer",
            "anonym", "nomen", "nescio", "offen", "unklar", "fehlt"
    );

    /** Römische Ziffern ("Karl V.", "Ludwig XIV."), die weder Nachnamensteil sind noch umgeschrieben werden. */
    static final Set<String> ROMAN_NUMERALS = Set.of(
            "i", "ii", "iii", "iv", "v", "vi", "vii", "viii", "ix", "x",
            "xi", "xii", "xiii", "xiv", "xv", "xvi", "xvii", "xviii", "xix", "xx");

    /**
     * Abkürzungen, die in GROSSSCHRIFT erhalten bleiben ("USA").
     */
    static final Set<String> EXCLUDED_ALLCAPS_ACRONYMS = Set.of(
            "usa", "brd", "ddr", "eu", "uk", "ch", "at", "de", "ns", "ss", "kz",
            "nn", "xx", "xxx", "gmbh", "ag", "ev", "gbr", "ok", "st", "dr", "prof", "jr", "sr");

    /**
     * Schlägt aus einem zweiteiligen Nachnamen ({@code "Name1 Name2"} oder mit Strichvariante)
     * einen Doppelnamen {@code "Name1-Name2"} vor. Ein führendes Adelspräfix ("von ", "zu ", …)
     * bleibt erhalten.
     *
     * @param raw Eingabestring
     * @return Vorschlag, oder {@code null}, wenn kein gültiger Vorschlag möglich ist oder der
     *     Vorschlag der Eingabe entspricht
     */
    public static String proposeHyphenatedSurname(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        String collapsed = WHITESPACE_RUN.matcher(trimmed).replaceAll(" ");
        if (!containsOnlyAllowedCharacters(collapsed)) {
            return null;
        }
        // Adelspräfix abtrennen und später unverändert voranstellen.
        String prefix = "";
        String body = collapsed;
        for (String noblePrefix : NOBLE_COMPOUND_PREFIXES) {
            // The length check keeps a bare "von " (trimmed to "von") from becoming an empty body.
            // The list is searched in order, so "von und zu " and "von der " must stay before "von
            // ".
            if (collapsed.startsWith(noblePrefix) && collapsed.length() > noblePrefix.length()) {
                prefix = noblePrefix;
                body = collapsed.substring(noblePrefix.length()).trim();
                break;
            }
        }

        String part1;
        String part2;
        if (containsAnyDash(body)) {
            // The limit -1 keeps trailing empty parts, so "A-" gives two parts, one empty, and
            // isValidSurnamePart rejects it because it is shorter than two characters.
            String[] dashParts = DASH_SPLIT.split(body, -1);
            // Genau zwei Teile ohne Leerzeichen; "A-B-C" oder leere Teile werden verworfen.
            if (dashParts.length != 2 || dashParts[0].contains(" ") || dashParts[1].contains(" ")) {
                return null;
            }
            part1 = dashParts[0];
            part2 = dashParts[1];
        } else if (body.split(" ", -1).length == 2) {
            String[] spaceParts = body.split(" ", -1);
            part1 = spaceParts[0];
            part2 = spaceParts[1];
        } else {
            return null;
        }

        if (!isValidCompoundPair(part1, part2)) {
            return null;
        }
        // Every dash variant in the input is written as an ASCII hyphen in the proposal.
        String candidate = prefix + part1 + "-" + part2;
        // Nur vorschlagen, wenn sich der Vorschlag von der Eingabe unterscheidet.
        return candidate.equals(trimmed) ? null : candidate;
    }

    // Erlaubt sind nur Buchstaben, Leerzeichen, Striche und Apostrophe.
    private static boolean containsOnlyAllowedCharacters(String s) {
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp) && cp != ' ' && !isDash(cp) && !isApostrophe(cp)) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsAnyDash(String s) {
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (isDash(cp)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDash(int cp) {
        return cp == '-'
                || (cp >= 0x2010 && cp <= 0x2014)
                || cp == 0x2212;
    }

    private static boolean isApostrophe(int cp) {
        return cp == '\'' || cp == 0x2019 || cp == 0x02BC;
    }

    /**
     * Prüft, ob zwei Teile einen Doppelnamen bilden können: beide gültige Nachnamensteile,
     * gleiche Schreibweise (beide in Großschrift oder beide nicht), nicht identisch und kein
     * ausgeschlossenes Wort.
     */
    private static boolean isValidCompoundPair(String part1, String part2) {
        if (!isValidSurnamePart(part1) || !isValidSurnamePart(part2)) {
            return false;
        }
        // Großschrift und gemischte Schreibung nicht kombinieren.
        if (isAllUpperCase(part1) != isAllUpperCase(part2)) {
            return false;
        }
        // Identische Teile ("Meier-Meier") ergeben keinen Doppelnamen.
        if (part1.toLowerCase(Locale.ROOT).equals(part2.toLowerCase(Locale.ROOT))) {
            return false;
        }
        String low1 = part1.toLowerCase(Locale.ROOT);
        String low2 = part2.toLowerCase(Locale.ROOT);
        // The lowercased parts are looked up with apostrophes, so "D'Arc" is not found in the
        // particle lists and is not excluded.
        return !isExcludedToken(low1) && !isExcludedToken(low2);
    }

    private static boolean isExcludedToken(String lower) {
        return NON_COMPOUND_PARTICLES.contains(lower)
                || NON_SURNAME_TOKENS.contains(lower)
                || ROMAN_NUMERALS.contains(lower);
    }

    /**
     * Prüft, ob ein Teil ein plausibler Nachnamensteil ist: mindestens zwei Buchstaben, beginnt mit
     * einem Großbuchstaben, endet mit einem Buchstaben, enthält außer Buchstaben nur einzelne innere
     * Apostrophe, endet bei gemischter Schreibung nicht mit einem Großbuchstaben und hat in reiner
     * Großschrift mindestens drei Buchstaben mit einem Vokal.
     */
    private static boolean isValidSurnamePart(String part) {
        if (part == null || part.length() < 2) {
            return false;
        }
        int firstCp = part.codePointAt(0);
        if (!Character.isUpperCase(firstCp) && !Character.isTitleCase(firstCp)) {
            return false;
        }
        int lastCp = part.codePointBefore(part.length());
        if (!Character.isLetter(lastCp)) {
            return false;
        }
        int letterCount = 0;
        boolean hasLower = false;
        boolean hasVowel = false;
        boolean prevWasApostrophe = false;
        for (int i = 0; i < part.length(); ) {
            int cp = part.codePointAt(i);
            int len = Character.charCount(cp);
            if (isApostrophe(cp)) {
                // Apostroph nicht am Anfang, nicht am Ende und nicht doppelt.
                if (i == 0 || (i + len) >= part.length() || prevWasApostrophe) {
                    return false;
                }
                prevWasApostrophe = true;
                i += len;
                continue;
            }
            prevWasApostrophe = false;
            if (!Character.isLetter(cp)) {
                return false;
            }
            letterCount++;
            if (Character.isLowerCase(cp)) {
                hasLower = true;
            }
            if (VOWELS.indexOf(cp) >= 0) {
                hasVowel = true;
            }
            i += len;
        }
        if (letterCount < 2) {
            return false;
        }
        // Apostroph an zweiter Stelle ("D'x") erfordert mindestens drei Buchstaben.
        if (part.length() > 2 && isApostrophe(part.codePointAt(Character.charCount(firstCp))) && letterCount < 3) {
            return false;
        }
        // Mixed-case parts ending in a capital, such as "MeierA", are rejected; an all-caps part
        // passes this check because hasLower is false.
        if (hasLower && Character.isUpperCase(lastCp)) {
            return false;
        }
        // Reine Großschrift nur mit mindestens drei Buchstaben und einem Vokal.
        return hasLower || (letterCount >= 3 && hasVowel);
    }

    private static boolean isAllUpperCase(String s) {
        boolean sawLetter = false;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetter(cp)) {
                sawLetter = true;
                if (!Character.isUpperCase(cp) && !Character.isTitleCase(cp)) {
                    return false;
                }
            }
        }
        return sawLetter;
    }

    // ======================================================================
    // Nachnamen-Varianten: Vergleichsschlüssel und Bewertung der Schreibweise
    // ======================================================================

    // Kombinierende diakritische Zeichen nach NFD-Zerlegung
    private static final Pattern DIACRITICS = Pattern.compile("\\p{M}+");
    // Trennzeichen, die für den Variantenvergleich entfernt werden
    private static final Pattern VARIANT_STRIP = Pattern.compile("[\\s,.;:()\\-/]+");

    /**
     * Bildet einen Vergleichsschlüssel für Schreibvarianten: Kleinschreibung und Entfernen von
     * Leerzeichen, Satzzeichen, Klammern, Bindestrichen und Schrägstrichen. Ist
     * {@code foldDiacritics} gesetzt, werden zusätzlich diakritische Zeichen entfernt.
     *
     * @param raw Eingabestring
     * @param foldDiacritics diakritische Zeichen entfernen?
     * @return Vergleichsschlüssel, bei {@code null} ein leerer String
     */
    public static String canonicalVariantKey(String raw, boolean foldDiacritics) {
        if (raw == null) {
            return "";
        }
        // NFD splits accented letters into a base letter and marks, so removing marks turns
        // "Müller" into "muller". Without folding, NFC makes composed and decomposed input give
        // the same key.
        String normalized = java.text.Normalizer.normalize(raw,
                foldDiacritics ? java.text.Normalizer.Form.NFD : java.text.Normalizer.Form.NFC);
        if (foldDiacritics) {
            normalized = DIACRITICS.matcher(normalized).replaceAll("");
        }
        // Removes whitespace, commas, periods, semicolons, colons, parentheses, ASCII hyphens and
        // slashes. Other dash characters and apostrophes remain in the key.
        return VARIANT_STRIP.matcher(normalized.toLowerCase(Locale.ROOT)).replaceAll("");
    }

    /**
     * Bewertet die Qualität einer Schreibweise: Punkte für fehlende umgebende Leerzeichen, einen
     * großen Anfangsbuchstaben, kein abschließendes Komma/Punkt/Semikolon, jedes Nicht-ASCII-Zeichen
     * sowie mindestens drei Buchstaben mit Kleinbuchstaben.
     *
     * @param raw Schreibweise
     * @return Punktzahl; höher = bessere Schreibweise
     */
    public static int spellingQualityScore(String raw) {
        if (raw == null || raw.isEmpty()) {
            return 0;
        }
        String t = raw.trim();
        int score = 0;
        // Scores add up to 16 plus 2 for each non-ASCII code point. "Müller" gets 2+4+3+2+5 = 16,
        // and "muller" gets 2+3+5 = 10.
        if (t.equals(raw)) {
            score += 2;
        }
        if (!t.isEmpty() && Character.isUpperCase(t.codePointAt(0))) {
            score += 4;
        }
        if (!t.endsWith(",") && !t.endsWith(".") && !t.endsWith(";")) {
            score += 3;
        }
        int letters = 0;
        boolean hasLower = false;
        for (int i = 0; i < t.length(); ) {
            int cp = t.codePointAt(i);
            i += Character.charCount(cp);
            // Each code point above 127 adds 2, so an umlaut spelling scores higher than its ASCII
            // form with "ue".
            if (cp > 127) {
                score += 2;
            }
            if (Character.isLetter(cp)) {
                letters++;
                if (Character.isLowerCase(cp)) {
                    hasLower = true;
                }
            }
        }
        if (letters >= 3 && hasLower) {
            score += 5;
        }
        return score;
    }
}
