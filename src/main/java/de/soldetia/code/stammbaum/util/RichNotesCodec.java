package de.soldetia.code.stammbaum.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Person;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Codec for rich text strings stored as notes. Plain strings pass through unchanged;
 * rich payloads consist of a header followed by JSON with the text and its formatting
 * spans. Unparseable payloads fall back to plain text instead of throwing.
 *
 * {@code person:<id>} link targets in rich notes are resolved to the person's current
 * label at render time; the text stored for such a segment is only a fallback label.
 */
public final class RichNotesCodec {

    public static final String HEADER = "<!--stammbaum-rich-v1-->";

    /** Link scheme for references to a {@link Person}: {@code person:<id>}. */
    public static final String PERSON_SCHEME = "person:";

    /** Link scheme for references to a medium: {@code medium:<id>}. */
    public static final String MEDIUM_SCHEME = "medium:";

    /** Link target for a person: {@code person:<id>}. */
    public static String buildPersonLink(int personId) {
        return PERSON_SCHEME + personId;
    }

    public static String buildMediumLink(int mediumId) {
        return MEDIUM_SCHEME + mediumId;
    }

    /** Person ID from a {@code person:<id>} target; otherwise {@code null}. */
    public static Integer parsePersonLinkId(String target) {
        return parsePositiveSchemeId(target, PERSON_SCHEME);
    }

    /** Medium ID from a {@code medium:<id>} target; otherwise {@code null}. */
    public static Integer parseMediumLinkId(String target) {
        return parsePositiveSchemeId(target, MEDIUM_SCHEME);
    }

    private static Integer parsePositiveSchemeId(String target, String scheme) {
        if (target == null || !target.startsWith(scheme)) {
            return null;
        }
        String rest = target.substring(scheme.length()).trim();
        if (rest.isEmpty()) {
            return null;
        }
        try {
            int id = Integer.parseInt(rest);
            // Zero and negative ids count as no link. Whitespace after the scheme is allowed
            // because rest is trimmed.
            return id > 0 ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns the label that fits the person ID <b>right now</b>, i.e.
     * {@code person.toString()}. A {@code person:<id>} link therefore always shows the
     * person's current name instead of the name at the time the note was written.
     *
     * @param personId     the person ID from the link target ({@code person:<id>})
     * @param fallbackText the label stored with the link, used when the person cannot be found
     * @return the current {@code toString()} for existing persons ({@code "#<id>"} if that is
     *   blank); otherwise the non-blank fallback, else {@code "#<id>"} for a positive ID, else ""
     */
    public static String resolvePersonLinkDisplayText(int personId, String fallbackText) {
        // App.persons may be null, for example before any data is loaded. In that case the
        // fallback path is used.
        if (personId > 0 && App.persons != null) {
            Person p = App.persons.getById(personId);
            if (p != null && p.getId() > 0) {
                // A blank label would make the link invisible, so show "#<id>" instead.
                String formatted = p.toString();
                if (formatted == null || formatted.isBlank()) {
                    return "#" + personId;
                }
                return formatted;
            }
        }
        // Blank fallbacks count as missing.
        if (fallbackText != null && !fallbackText.isBlank()) {
            return fallbackText;
        }
        // Example: personId 7 with a blank fallback gives "#7". A non-positive id with no fallback
        // gives "".
        return personId > 0 ? "#" + personId : "";
    }

    /** Convenience variant for a raw link target (parses the {@code person:<id>} scheme itself). */
    public static String resolvePersonLinkDisplayText(String targetUri, String fallbackText) {
        Integer personId = parsePersonLinkId(targetUri);
        if (personId == null) {
            // A target that is not a person link keeps the stored text, or "" if there is none.
            return (fallbackText != null) ? fallbackText : "";
        }
        return resolvePersonLinkDisplayText(personId, fallbackText);
    }

    /**
     * Replaces the text of every person link with the person's current label and shifts
     * all following spans accordingly. Adjacent spans with the same person target are
     * treated as one link.
     */
    private static ResolvedDocumentData resolveDynamicPersonLinks(String plainText, List<RichSpan> rawSpans) {
        final String safeText = (plainText != null) ? plainText : "";
        final List<RichSpan> cleaned = sanitizeAndMergeSpans(rawSpans, safeText.length());
        if (cleaned.isEmpty()) {
            return new ResolvedDocumentData(safeText, Collections.emptyList());
        }
        boolean hasPersonLink = false;
        // Without a person link the text is returned as is and nothing is rebuilt.
        for (RichSpan span : cleaned) {
            if (span != null && parsePersonLinkId(span.lk) != null) {
                hasPersonLink = true;
                break;
            }
        }
        if (!hasPersonLink) {
            return new ResolvedDocumentData(safeText, cleaned);
        }

        final StringBuilder outText = new StringBuilder(safeText.length() + 32);
        final List<RichSpan> outSpans = new ArrayList<>(cleaned.size());
        int lastPlainPos = 0;
        int i = 0;
        final int n = cleaned.size();
        while (i < n) {
            final RichSpan span = cleaned.get(i);
            final Integer personId = parsePersonLinkId(span.lk);
            if (personId != null) {
                final int linkStart = span.o;
                int linkEnd = span.o + span.l;
                int j = i + 1;
                // Consecutive spans that touch and share the same lk form one link. This covers
                // the case where bold or colour splits a link into several runs; the whole range
                // is replaced by a single label.
                while (j < n) {
                    final RichSpan next = cleaned.get(j);
                    if (next.o != linkEnd || !Objects.equals(span.lk, next.lk)) {
                        break;
                    }
                    linkEnd = next.o + next.l;
                    j++;
                }
                if (linkStart > lastPlainPos) {
                    outText.append(safeText, lastPlainPos, linkStart);
                }
                // The text stored for the link is the fallback label, used when the person no
                // longer exists.
                final String fallback = safeText.substring(linkStart, linkEnd);
                final String resolvedLabel = resolvePersonLinkDisplayText(personId, fallback);
                // Offsets of the spans that follow are recomputed from outText, so a label that is
                // longer or shorter than the fallback moves all later spans with it.
                final int newStart = outText.length();
                outText.append(resolvedLabel);
                final int newLen = resolvedLabel.length();
                // An empty label leaves no span, so the link disappears instead of becoming a
                // zero-width span.
                if (newLen > 0) {
                    // Links are underlined implicitly, so the u flag is dropped.
                    outSpans.add(new RichSpan(newStart, newLen, span.b, span.i, false, span.st, span.c, span.fs,
                            span.lk));
                }
                lastPlainPos = linkEnd;
                i = j;
                continue;
            }
            if (span.o > lastPlainPos) {
                outText.append(safeText, lastPlainPos, span.o);
            }
            final int newStart = outText.length();
            final int spanEnd = span.o + span.l;
            outText.append(safeText, span.o, spanEnd);
            outSpans.add(span.copyWithBounds(newStart, span.l));
            lastPlainPos = spanEnd;
            i++;
        }
        if (lastPlainPos < safeText.length()) {
            outText.append(safeText, lastPlainPos, safeText.length());
        }
        final String finalPlain = outText.toString();
        // Sanitized again because spans built next to each other may now touch with equal
        // attributes and can be merged.
        return new ResolvedDocumentData(finalPlain, sanitizeAndMergeSpans(outSpans, finalPlain.length()));
    }

    public static final String ATTR_USER_FONT_SIZE = "stammbaum.userFontSize";
    public static final String ATTR_USER_FOREGROUND = "stammbaum.userForeground";

    /** Real link target in the notes attribute set; display text lives in the character stream. */
    public static final String ATTR_LINK_TARGET = "stammbaum.linkTarget";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private RichNotesCodec() {
        // utility class
    }

    private record ResolvedDocumentData(String plainText, List<RichSpan> spans) {
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonPropertyOrder({"t", "s"})
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class RichPayload {
        // t is always written, even when empty.
        @JsonInclude(JsonInclude.Include.ALWAYS)
        public String t = "";

        // s is left out when empty; readers treat a missing s as no formatting.
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public List<RichSpan> s = new ArrayList<>();

        public RichPayload() {
        }

        public RichPayload(String t, List<RichSpan> s) {
            this.t = (t != null) ? t : "";
            this.s = (s != null) ? s : new ArrayList<>();
        }
    }

    @JsonPropertyOrder({"o", "l", "b", "i", "u", "st", "c", "fs", "lk"})
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class RichSpan {
        @JsonInclude(JsonInclude.Include.ALWAYS)
        public int o;              // offset
        @JsonInclude(JsonInclude.Include.ALWAYS)
        public int l;              // length
        // false flags are left out of the JSON to keep payloads short.
        @JsonInclude(JsonInclude.Include.NON_DEFAULT)
        public boolean b;          // bold
        @JsonInclude(JsonInclude.Include.NON_DEFAULT)
        public boolean i;          // italic
        @JsonInclude(JsonInclude.Include.NON_DEFAULT)
        public boolean u;          // underline
        @JsonInclude(JsonInclude.Include.NON_DEFAULT)
        public boolean st;         // strikethrough
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public String c;           // foreground color hex #rrggbb
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public Integer fs;         // font size in points
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public String lk;          // real link target, e.g. person:<id> or http(s)://…

        public RichSpan() {
        }

        public RichSpan(int o, int l, boolean b, boolean i, boolean u, boolean st, String c, Integer fs,
                        String lk) {
            this.o = o;
            this.l = l;
            this.b = b;
            this.i = i;
            this.u = u;
            this.st = st;
            this.c = c;
            this.fs = fs;
            this.lk = lk;
        }

        RichSpan copyWithBounds(int newOffset, int newLength) {
            // lk is an immutable string reference -> plain field copy already keeps it intact.
            return new RichSpan(newOffset, newLength, this.b, this.i, this.u, this.st, this.c, this.fs, this.lk);
        }

        boolean hasAnyFormatting() {
            // A font size of zero or below does not count as formatting, while any non-null c
            // does, even a malformed one. Sanitizing removes malformed colours before this check
            // is applied.
            return b || i || u || st || (c != null) || (fs != null && fs > 0)
                    || (lk != null && !lk.isEmpty());
        }

        boolean hasSameAttributes(RichSpan other) {
            return (other != null)
                    && (this.b == other.b)
                    && (this.i == other.i)
                    && (this.u == other.u)
                    && (this.st == other.st)
                    && Objects.equals(this.c, other.c)
                    && Objects.equals(this.fs, other.fs)
                    && Objects.equals(this.lk, other.lk);
        }
    }

    public static boolean isWebLink(String target) {
        if (target == null || target.isBlank()) {
            return false;
        }
        String lower = target.trim().toLowerCase(Locale.ROOT);
        // The check ignores case and surrounding whitespace. Any other scheme, including person:
        // and medium:, is not a web link.
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("mailto:");
    }

    public static String normalizeWebUrl(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")
                || lower.startsWith("mailto:")) {
            return trimmed;
        }
        return "https://" + trimmed;
    }

    public static String toColorHex(Color c) {
        if (c == null) {
            return null;
        }
        // The format is lowercase hex and drops alpha, matching what parseColorHex reads back.
        return String.format(Locale.ROOT, "#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

   /**
     * Parses a '#rrggbb' string into a Color object.
     *
     * @param hex the raw hexadecimal color code string
     * @return the parsed color, or null if the string is missing or malformed
     */
    public static Color parseColorHex(String hex) {
        if (hex == null) {
            return null;
        }
        hex = hex.trim();
        // Only the exact form "#rrggbb" is accepted; shorthand "#rgb" and forms with alpha return
        // null.
        if (hex.length() != 7 || hex.charAt(0) != '#') {
            return null;
        }
        try {
            // Integer.parseInt accepts a leading sign, so "#-12345" parses. The mask keeps each
            // channel within 0..255, so the Color constructor cannot throw.
            int rgb = Integer.parseInt(hex.substring(1), 16);
            return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Tells whether a stored string is a rich payload.
     *
     * @param stored serialized raw string data payload
     * @return true if the string starts with the rich payload header; false otherwise
     */
    public static boolean isRichPayload(String stored) {
        return stored != null && stored.startsWith(HEADER);
    }

    /**
     * Returns the stored text of a rich payload without resolving links.
     * Plain strings are returned unchanged; unparseable payloads return the raw JSON part.
     */
    private static String toRawPlainText(String stored) {
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        if (!isRichPayload(stored)) {
            return stored;
        }
        // Everything after the header is parsed as JSON. If parsing fails, that JSON text itself
        // is shown, so no content is lost.
        String jsonPart = stored.substring(HEADER.length());
        try {
            RichPayload payload = MAPPER.readValue(jsonPart, RichPayload.class);
            if (payload == null || payload.t == null) {
                return "";
            }
            return payload.t;
        } catch (Exception ex) {
            return jsonPart;
        }
    }

    public static String toPlainText(String stored) {
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        if (!isRichPayload(stored)) {
            // Legacy/plain data unchanged.
            return stored;
        }
        RichPayload payload = parsePayloadOrNull(stored);
        if (payload == null) {
            // Unreadable payloads are shown as their raw JSON part; they are not resolved.
            return toRawPlainText(stored);
        }

        String rawPlain = (payload.t != null) ? payload.t : "";
        String plainText = normalizeLineEndings(rawPlain);
        List<RichSpan> spans = Collections.emptyList();
        if (payload.s != null && !payload.s.isEmpty()) {
            // Spans refer to the stored text, so they must be remapped when normalizing the line
            // endings changed its length.
            spans = rawPlain.equals(plainText)
                    ? payload.s
                    : remapSpansAcrossTextChange(rawPlain, plainText, payload.s);
        }
        // toPlainText shows current person names, not the names stored in the note.
        return resolveDynamicPersonLinks(plainText, spans).plainText();
    }

    /**
     * Resolves dynamic person link labels while preserving rich-text payload.
     * Internal links are serialized by person ID; their label is a fallback that is
     * reconstructed from the current person data when the text is rendered.
     */
    public static String resolveDynamicLinksInPayload(String stored) {
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        if (!isRichPayload(stored)) {
            // Plain notes are normalized so that comparisons ignore differences between CRLF and
            // LF.
            return normalizeLineEndings(stored);
        }
        RichPayload payload = parsePayloadOrNull(stored);
        if (payload == null) {
            return normalizeLineEndings(toRawPlainText(stored));
        }

        String rawPlain = (payload.t != null) ? payload.t : "";
        String plainText = normalizeLineEndings(rawPlain);
        List<RichSpan> spans = Collections.emptyList();
        if (payload.s != null && !payload.s.isEmpty()) {
            spans = rawPlain.equals(plainText)
                    ? payload.s
                    : remapSpansAcrossTextChange(rawPlain, plainText, payload.s);
        }
        ResolvedDocumentData resolved = resolveDynamicPersonLinks(plainText, spans);
        return encodePayload(resolved.plainText(), resolved.spans());
    }

    /**
     * Compares stored notes. Rich payloads are compared after resolving their dynamic
     * person link labels; two plain strings are only equal if they are identical.
     */
    public static boolean equivalentNotes(Object a, Object b) {
        // Objects.equals covers two nulls and identical strings. Mixed or non-String types are
        // never equivalent.
        if (Objects.equals(a, b)) {
            return true;
        }
        if (a instanceof String sa && b instanceof String sb) {
            if (!isRichPayload(sa) && !isRichPayload(sb)) {
                // Plain text has no dynamic link behavior beyond defensive normalization.
                // Do not rewrite either value just for comparison.
                return false;
            }
            // Resolving makes two notes whose only difference is a stale person name compare as
            // equal.
            return Objects.equals(resolveDynamicLinksInPayload(sa), resolveDynamicLinksInPayload(sb));
        }
        return false;
    }

    /**
     * Produces a canonical stored representation for equivalence checks. Plain notes
     * match the canonical plain form; rich payloads use sanitized offsets/spans.
     */
    public static String canonicalize(String stored) {
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        if (!isRichPayload(stored)) {
            return normalizeLineEndings(stored);
        }
        RichPayload payload = parsePayloadOrNull(stored);
        if (payload == null) {
            return normalizeLineEndings(toRawPlainText(stored));
        }

        String rawPlain = (payload.t != null) ? payload.t : "";
        String plainText = normalizeLineEndings(rawPlain);
        List<RichSpan> spans = Collections.emptyList();
        if (payload.s != null && !payload.s.isEmpty()) {
            spans = rawPlain.equals(plainText)
                    ? payload.s
                    : remapSpansAcrossTextChange(rawPlain, plainText, payload.s);
        }
        // Unlike resolveDynamicLinksInPayload, stored person labels are kept. Only the line
        // endings and spans are normalized.
        return encodePayload(plainText, spans);
    }

    public static String serialize(StyledDocument doc) {
        if (doc == null) {
            return "";
        }
        int docLen = doc.getLength();
        if (docLen <= 0) {
            return "";
        }

        String rawText;
        try {
            rawText = doc.getText(0, docLen);
        } catch (BadLocationException ex) {
            return "";
        }

        StringBuilder sb = new StringBuilder(docLen);
        List<RichSpan> spans = new ArrayList<>();
        for (int pos = 0; pos < docLen; ) {
            final Element elem = doc.getCharacterElement(pos);
            // Math.max(pos + 1, ...) guarantees progress even if an element reports an end at or
            // before pos, so the loop cannot hang.
            final int runEnd = (elem != null)
                    ? Math.min(docLen, Math.max(pos + 1, elem.getEndOffset()))
                    : docLen;
            final AttributeSet attrs = (elem != null) ? elem.getAttributes() : SimpleAttributeSet.EMPTY;

            final int outStart = sb.length();
            // Turn \r\n / lone \r into \n; span offsets refer to the normalized text.
            for (int i = pos; i < runEnd; i++) {
                final char ch = rawText.charAt(i);
                if (ch == '\r') {
                    // The \r of a \r\n pair is skipped and its \n is kept. Example: "a\r\nb"
                    // becomes "a\nb", length 3. This also applies across run boundaries, because
                    // the lookahead uses docLen rather than runEnd.
                    if ((i + 1) < docLen && rawText.charAt(i + 1) == '\n') {
                        continue;
                    }
                    sb.append('\n');
                } else {
                    sb.append(ch);
                }
            }
            // outLen can be smaller than the run length when a run contained \r\n, so spans use
            // normalized offsets.
            int outLen = sb.length() - outStart;
            if (outLen > 0) {
                final RichSpan span = spanFromAttributes(outStart, outLen, attrs);
                // Runs without formatting add no span.
                if (span.hasAnyFormatting()) {
                    appendOrMergeSpan(spans, span);
                }
            }
            pos = runEnd;
        }

        String text = sb.toString();
        // A document without formatting is stored as plain text with no header.
        if (spans.isEmpty()) {
            return text;
        }
        return encodePayload(text, spans);
    }

    private static RichSpan spanFromAttributes(int offset, int length, AttributeSet a) {
        if (a == null) {
            return new RichSpan(offset, length, false, false, false, false, null, null, null);
        }
        final boolean bold = StyleConstants.isBold(a);
        final boolean italic = StyleConstants.isItalic(a);
        final boolean strike = StyleConstants.isStrikeThrough(a);

        // Link target as attribute - unambiguous, not derived from the text.
        String link = null;
        final Object lkObj = a.getAttribute(ATTR_LINK_TARGET);
        if (lkObj instanceof String s && !s.isEmpty()) {
            link = s;
        }
        // Links are underlined implicitly; the underline flag is only stored for non-link text.
        final boolean underline = (link == null) && StyleConstants.isUnderline(a);

        String colorHex = null;
        final Object fgObj = a.getAttribute(ATTR_USER_FOREGROUND);
        // The user colour may be held as a hex string or as a Color object. Both forms are stored
        // as #rrggbb.
        if (fgObj instanceof String hexStr) {
            final Color parsed = parseColorHex(hexStr);
            if (parsed != null) {
                colorHex = toColorHex(parsed);
            }
        } else if (fgObj instanceof Color fgColor) {
            colorHex = toColorHex(fgColor);
        }

        Integer fontSize = null;
        final Object fsObj = a.getAttribute(ATTR_USER_FONT_SIZE);
        // Only positive sizes count. Other Number types are truncated with intValue().
        if (fsObj instanceof Integer fsInt && fsInt > 0) {
            fontSize = fsInt;
        } else if (fsObj instanceof Number fsNum && fsNum.intValue() > 0) {
            fontSize = fsNum.intValue();
        }
        return new RichSpan(offset, length, bold, italic, underline, strike, colorHex, fontSize, link);
    }

    private static void appendOrMergeSpan(List<RichSpan> spans, RichSpan candidate) {
        if (candidate == null || candidate.l <= 0 || !candidate.hasAnyFormatting()) {
            return;
        }
        if (!spans.isEmpty()) {
            RichSpan prev = spans.get(spans.size() - 1);
            // Merges only when the candidate starts exactly where prev ends and all attributes are
            // equal. This mutates prev.l in place, so the list must own its spans.
            if ((prev.o + prev.l) == candidate.o && prev.hasSameAttributes(candidate)) {
                prev.l += candidate.l;
                return;
            }
        }
        spans.add(candidate);
    }

    private static List<RichSpan> sanitizeAndMergeSpans(List<RichSpan> rawSpans, int textLength) {
        // A non-positive text length drops every span, so a formatted empty note encodes to "".
        if (rawSpans == null || rawSpans.isEmpty() || textLength <= 0) {
            return Collections.emptyList();
        }
        final List<RichSpan> result = new ArrayList<>(rawSpans.size());
        for (RichSpan span : rawSpans) {
            if (span == null) {
                continue;
            }
            // The offset is clamped into [0, textLength] and the end to [start, textLength].
            // Example: o=8, l=5 at length 10 gives start 8 and length 2; a negative l gives length
            // 0, and the span is skipped.
            final int start = Math.max(0, Math.min(span.o, textLength));
            final int end = Math.max(start, Math.min(span.o + Math.max(0, span.l), textLength));
            final int len = end - start;
            if (len <= 0) {
                continue;
            }
            // Empty link targets count as no link; the underline flag is only kept for non-link text.
            final String normLink = (span.lk != null && !span.lk.isEmpty()) ? span.lk : null;
            final boolean normUnderline = (normLink == null) && span.u;
            // Colours are round-tripped through parseColorHex so they are stored in lowercase
            // #rrggbb; malformed values are dropped.
            final Color parsedColor = parseColorHex(span.c);
            final String normColor = (parsedColor != null) ? toColorHex(parsedColor) : null;
            final Integer normFs = (span.fs != null && span.fs > 0) ? span.fs : null;
            final RichSpan cleaned = new RichSpan(
                    start,
                    len,
                    span.b,
                    span.i,
                    normUnderline,
                    span.st,
                    normColor,
                    normFs,
                    normLink
            );
            // Spans without any formatting are not stored, which keeps the JSON small and lets
            // plain notes stay plain.
            if (cleaned.hasAnyFormatting()) {
                appendOrMergeSpan(result, cleaned);
            }
        }
        return result;
    }

    private static String encodePayload(String text, List<RichSpan> spans) {
        final String safeText = (text != null) ? text : "";
        final List<RichSpan> cleaned = sanitizeAndMergeSpans(spans, safeText.length());
        if (cleaned.isEmpty()) {
            return safeText;
        }
        RichPayload payload = new RichPayload(safeText, cleaned);
        try {
            // The header comes before the JSON; isRichPayload only checks for this prefix.
            return HEADER + MAPPER.writeValueAsString(payload);
        } catch (JsonProcessingException ex) {
            // If JSON writing fails, the formatting is lost but the text is kept.
            return safeText;
        }
    }

    /**
     * Replaces the content of the document with the stored note, applying its styles
     * and link targets.
     *
     * @param stored           the serialized input string data payload
     * @param doc              the styled document structure target
     * @param defaultFontSize  baseline font size (currently unused)
     * @param scaleFactor      scaling multiplier factor
     * @param defaultFg        default text color (currently unused)
     * @param linkColor        color applied to link segments
     */
    public static void deserializeInto(
            String stored,
            StyledDocument doc,
            float defaultFontSize,
            double scaleFactor,
            Color defaultFg,
            Color linkColor
    ) {
        if (doc == null) {
            return;
        }
        try {
            if (doc.getLength() > 0) {
                // Existing content is cleared even if stored is empty, so a null note leaves an
                // empty document.
                doc.remove(0, doc.getLength());
            }
        } catch (BadLocationException ignored) {
        }
        if (stored == null || stored.isEmpty()) {
            return;
        }

        List<RichSpan> spans = Collections.emptyList();
        String plainText;
        if (!isRichPayload(stored)) {
            // Plain text is shown as is; CRLF/CR are normalized consistently with serialize/toPlainText.
            plainText = normalizeLineEndings(stored);
        } else {
            RichPayload payload = parsePayloadOrNull(stored);
            if (payload == null) {
                plainText = normalizeLineEndings(toRawPlainText(stored));
            } else {
                final String rawPlain = (payload.t != null) ? payload.t : "";
                plainText = normalizeLineEndings(rawPlain);
                if (payload.s != null && !payload.s.isEmpty()) {
                    if (rawPlain.equals(plainText)) {
                        spans = payload.s;
                    } else {
                        spans = remapSpansAcrossTextChange(rawPlain, plainText, payload.s);
                    }
                }
            }
        }
        // Labels are resolved before insertion, so span offsets match the text that is actually
        // inserted.
        ResolvedDocumentData resolved = resolveDynamicPersonLinks(plainText, spans);
        plainText = resolved.plainText();
        spans = resolved.spans();

        if (plainText.isEmpty()) {
            return;
        }

        try {
            doc.insertString(0, plainText, SimpleAttributeSet.EMPTY);
        } catch (BadLocationException ex) {
            return;
        }

        // Spans are clamped against the real document length as well.
        final int docLen = doc.getLength();
        if (spans == null || spans.isEmpty()) {
            return;
        }
        for (RichSpan span : spans) {
            if (span == null) {
                continue;
            }
            int start = Math.max(0, Math.min(span.o, docLen));
            int end = Math.max(start, Math.min(span.o + Math.max(0, span.l), docLen));
            int len = end - start;
            if (len <= 0) {
                continue;
            }

            SimpleAttributeSet attrs = new SimpleAttributeSet();
            if (span.b) {
                StyleConstants.setBold(attrs, true);
            }
            if (span.i) {
                StyleConstants.setItalic(attrs, true);
            }
            if (span.st) {
                StyleConstants.setStrikeThrough(attrs, true);
            }
            // Links are always underlined; other text only if the span's u flag is set.
            final String linkTarget = (span.lk != null && !span.lk.isEmpty()) ? span.lk : null;
            final boolean underline = span.u || (linkTarget != null);
            if (underline) {
                StyleConstants.setUnderline(attrs, true);
            }
            // The link target is an immutable attribute, not derived from the text.
            if (linkTarget != null) {
                attrs.addAttribute(ATTR_LINK_TARGET, linkTarget);
            }
            final Color parsedColor = parseColorHex(span.c);
            if (parsedColor != null) {
                // The hex copy is kept next to the visible foreground so that serialize and later
                // zoom or theme passes can tell a user colour from the link colour.
                attrs.addAttribute(ATTR_USER_FOREGROUND, toColorHex(parsedColor));
                StyleConstants.setForeground(attrs, parsedColor);
            } else if (linkTarget != null && linkColor != null) {
                StyleConstants.setForeground(attrs, linkColor);
            }
            if (span.fs != null && span.fs > 0) {
                // The unscaled size is kept as an attribute; only the visible size is scaled, so
                // repeated zooming does not compound.
                attrs.addAttribute(ATTR_USER_FONT_SIZE, span.fs);
                StyleConstants.setFontSize(attrs, computeScaledFontSize(span.fs, scaleFactor));
            }
            // replace=true discards any earlier attributes in this range. Spans do not overlap
            // after sanitizing, so each one keeps only its own attributes.
            doc.setCharacterAttributes(start, len, attrs, true);
        }
    }

    /**
     * Scales a stored font size by a zoom factor. Above a factor of 1.2 the factor is
     * boosted by another 10%. The result is at least 6pt.
     *
     * @param basePtSize  point size stored in the note
     * @param scaleFactor effective zoom factor
     * @return effective size in points, at least 6
     */
    public static int computeScaledFontSize(int basePtSize, double scaleFactor) {
        // Above 120% the zoom is boosted by 10%.
        final double eff = (scaleFactor > 1.2) ? (scaleFactor * 1.1) : scaleFactor;
        // Example: base 12 at factor 1.5 gives an effective factor of 1.65, so round(19.8) = 20.
        // Base 8 at 0.5 gives 4, which is raised to 6.
        return Math.max(6, (int) Math.round(basePtSize * eff));
    }

    /**
     * Reapplies user font sizes and colors to an already filled document after a zoom
     * or theme change.
     *
     * @param doc              active non-null styled document target
     * @param defaultFontSize  baseline font size (currently unused)
     * @param scaleFactor      normalized scaling multiplier factor
     * @param defaultFg        default text color (currently unused)
     * @param linkColor        color applied to links without a user color
     */
    public static void applyZoomAndThemeToDocument(
            StyledDocument doc,
            float defaultFontSize,
            double scaleFactor,
            Color defaultFg,
            Color linkColor
    ) {
        if (doc == null) {
            return;
        }
        final int docLen = doc.getLength();
        if (docLen <= 0) {
            return;
        }
        for (int pos = 0; pos < docLen; ) {
            final Element elem = doc.getCharacterElement(pos);
            final int runEnd = (elem != null)
                    ? Math.min(docLen, Math.max(pos + 1, elem.getEndOffset()))
                    : docLen;
            final AttributeSet attrs = (elem != null) ? elem.getAttributes() : SimpleAttributeSet.EMPTY;

            final SimpleAttributeSet updates = new SimpleAttributeSet();
            final Object fsObj = attrs.getAttribute(ATTR_USER_FONT_SIZE);
            // Only Integer values are rescaled here, while serialize also accepts other Number
            // types.
            if (fsObj instanceof Integer userFs && userFs > 0) {
                StyleConstants.setFontSize(updates, computeScaledFontSize(userFs, scaleFactor));
            }
            final Object lkObj = attrs.getAttribute(ATTR_LINK_TARGET);
            final Object userFgObj = attrs.getAttribute(ATTR_USER_FOREGROUND);
            // A link without a user colour follows the theme's link colour. A user colour wins
            // over it.
            if (lkObj != null && userFgObj == null && linkColor != null) {
                StyleConstants.setForeground(updates, linkColor);
            } else if (userFgObj instanceof String hex) {
                Color parsed = parseColorHex(hex);
                if (parsed != null) {
                    StyleConstants.setForeground(updates, parsed);
                }
            }
            if (updates.getAttributeCount() > 0) {
                // replace=false merges only the changed keys into the run and keeps bold, link and
                // other attributes.
                doc.setCharacterAttributes(pos, runEnd - pos, updates, false);
            }
            pos = runEnd;
        }
    }

    /**
     * Merges two notes, checking for substring containment first to avoid
     * duplicating content. Unlike a pure StringUtil.addText merge, rich formatting,
     * link spans and link targets survive the merge.
     */
    public static String mergeNotes(String leftStored, String rightStored) {
        // The raw texts keep the original case and whitespace for the merged result. The
        // lowercased, trimmed, resolved forms are only used for the containment tests.
        final String leftPlainRaw = toRawPlainText(leftStored);
        final String rightPlainRaw = toRawPlainText(rightStored);
        final String lp = toPlainText(leftStored).trim().toLowerCase(Locale.ROOT);
        final String rp = toPlainText(rightStored).trim().toLowerCase(Locale.ROOT);
        // An empty left side returns the right note, unless the right side is empty too.
        if (lp.isEmpty() && !rightPlainRaw.isEmpty()) {
            return canonicalize(rightStored);
        }
        // If one note already contains the other, ignoring case, the longer note is kept unchanged
        // and nothing is duplicated. An empty rp always matches here.
        if (lp.contains(rp)) {
            return canonicalize(leftStored);
        }
        if (rp.contains(lp)) {
            return canonicalize(rightStored);
        }
        if (lp.isEmpty() || rp.isEmpty()) {
            return canonicalize(leftStored);
        }

        final String leftNorm = normalizeLineEndings(leftPlainRaw);
        final String rightNorm = normalizeLineEndings(rightPlainRaw);
        final String combinedPlain = leftNorm + "\n\n" + rightNorm;
        final List<RichSpan> leftSpans = extractNormalizedSpans(leftStored, leftNorm);
        final List<RichSpan> rightSpans = extractNormalizedSpans(rightStored, rightNorm);
        if (leftSpans.isEmpty() && rightSpans.isEmpty()) {
            return combinedPlain;
        }

        final List<RichSpan> mergedSpans = new ArrayList<>(leftSpans.size() + rightSpans.size());
        mergedSpans.addAll(leftSpans);
        // Example: left text "abc" gives a shift of 5, so a right span at o=0 starts at 5, right
        // after "abc\n\n".
        final int shift = leftNorm.length() + 2; // shifted right by length + '\n\n'
        for (RichSpan rs : rightSpans) {
            mergedSpans.add(rs.copyWithBounds(rs.o + shift, rs.l));
        }
        return encodePayload(combinedPlain, mergedSpans);
    }

    public static String appendPlainNote(String existingStored, String key, String ext) {
        // The segment is built on its own first, so it can be checked for emptiness before the
        // existing note is touched.
        final String segment = StringUtil.addText("", key, ext);
        // Nothing to append -> only canonicalize the existing note.
        if (segment == null || segment.isEmpty()) {
            return (existingStored != null) ? canonicalize(existingStored) : "";
        }
        if (existingStored == null || existingStored.isEmpty() || !isRichPayload(existingStored)) {
            // Plain text path: append via StringUtil.addText and normalize line endings.
            return normalizeLineEndings(StringUtil.addText((existingStored != null) ? existingStored : "", key, ext));
        }

        final String leftPlainRaw = toRawPlainText(existingStored);
        final String leftNorm = normalizeLineEndings(leftPlainRaw);
        final String segmentNorm = normalizeLineEndings(segment);
        // A blank rich note is replaced by the new segment and its spans are dropped.
        if (leftNorm.trim().isEmpty()) {
            return segmentNorm;
        }
        final List<RichSpan> leftSpans = extractNormalizedSpans(existingStored, leftNorm);
        final String combinedPlain = leftNorm + "\n\n" + segmentNorm;
        if (leftSpans.isEmpty()) {
            return combinedPlain;
        }
        // Only the left spans are kept; the appended segment is plain.
        return encodePayload(combinedPlain, leftSpans);
    }

    /**
     * Swaps internal {@code person:<oldId>}→{@code person:<newId>} link targets in the note
     * through an old-ID→new-ID map without changing the text. Mappings to non-positive or
     * unchanged IDs are ignored. The note is returned unchanged if no link target is affected.
     */
    public static String remapPersonIds(String stored, Map<Integer, Integer> personIdMap) {
        if (!isRichPayload(stored) || personIdMap == null || personIdMap.isEmpty()) {
            return stored;
        }
        final RichPayload payload = parsePayloadOrNull(stored);
        // The text is not touched, so stored label text keeps the old name until it is resolved.
        if (payload == null || payload.s == null || payload.s.isEmpty()) {
            return stored;
        }
        boolean changed = false;
        for (RichSpan span : payload.s) {
            if (span == null) {
                continue;
            }
            final Integer oldId = parsePersonLinkId(span.lk);
            if (oldId == null || !personIdMap.containsKey(oldId)) {
                continue;
            }
            final Integer newId = personIdMap.get(oldId);
            if (newId != null && newId > 0 && !newId.equals(oldId)) {
                // Spans are changed in place on the freshly parsed payload. Chained mappings such
                // as 1→2 and 2→3 are not followed, because each span is looked up once by its
                // original id.
                span.lk = buildPersonLink(newId);
                changed = true;
            }
        }
        if (!changed) {
            return stored;
        }
        return encodePayload(payload.t, payload.s);
    }

    /**
     * Shifts the person and medium IDs of internal link targets by a fixed offset.
     * Targets whose shifted ID would not be positive stay unchanged.
     */
    public static String shiftLinkIds(String stored, int personOffset, int mediaOffset) {
        if (!isRichPayload(stored) || (personOffset == 0 && mediaOffset == 0)) {
            return stored;
        }
        final RichPayload payload = parsePayloadOrNull(stored);
        if (payload == null || payload.s == null || payload.s.isEmpty()) {
            return stored;
        }
        boolean changed = false;
        for (RichSpan span : payload.s) {
            if (span == null || span.lk == null) {
                continue;
            }
            final Integer personId = parsePersonLinkId(span.lk);
            if (personId != null) {
                if (personOffset != 0) {
                    // The shift can overflow int for large ids. A result of zero or below leaves
                    // the target unchanged.
                    final int shifted = personId + personOffset;
                    if (shifted > 0) {
                        span.lk = buildPersonLink(shifted);
                        changed = true;
                    }
                }
                // Person targets never also fall through to the medium check.
                continue;
            }
            final Integer mediumId = parseMediumLinkId(span.lk);
            if (mediumId != null && mediaOffset != 0) {
                final int shifted = mediumId + mediaOffset;
                if (shifted > 0) {
                    span.lk = buildMediumLink(shifted);
                    changed = true;
                }
            }
        }
        if (!changed) {
            return stored;
        }
        return encodePayload(payload.t, payload.s);
    }

    /**
     * Transforms the plain text of a note and remaps the formatting spans onto the new
     * text, so callers can edit the text without handling the rich payload themselves.
     */
    public static String transformPlainText(String stored, UnaryOperator<String> transformer) {
        if (stored == null || transformer == null) {
            return stored;
        }
        if (!isRichPayload(stored)) {
            return transformer.apply(stored);
        }
        final RichPayload payload = parsePayloadOrNull(stored);
        if (payload == null) {
            return stored;
        }
        final String oldPlain = (payload.t != null) ? payload.t : "";
        // A null result from the transformer counts as "".
        final String newPlain = nonNull(transformer.apply(oldPlain));
        if (oldPlain.equals(newPlain)) {
            return stored;
        }
        // A transformer that returns empty text clears the note completely, along with all its
        // formatting.
        if (newPlain.isEmpty()) {
            return "";
        }
        final List<RichSpan> remapped = remapSpansAcrossTextChange(oldPlain, newPlain, payload.s);
        return encodePayload(newPlain, remapped);
    }

    private static RichPayload parsePayloadOrNull(String stored) {
        if (!isRichPayload(stored)) {
            return null;
        }
        try {
            // Unknown JSON properties are ignored, both by the mapper setting and by the
            // annotations on the classes.
            return MAPPER.readValue(stored.substring(HEADER.length()), RichPayload.class);
        } catch (Exception ex) {
            return null;
        }
    }

    private static List<RichSpan> extractNormalizedSpans(String stored, String normalizedPlain) {
        final RichPayload payload = parsePayloadOrNull(stored);
        if (payload == null || payload.s == null || payload.s.isEmpty()) {
            return Collections.emptyList();
        }
        final String rawPlain = (payload.t != null) ? payload.t : "";
        // Spans are remapped only when line-ending normalization changed the text.
        final List<RichSpan> adjusted = rawPlain.equals(normalizedPlain)
                ? payload.s
                : remapSpansAcrossTextChange(rawPlain, normalizedPlain, payload.s);
        return sanitizeAndMergeSpans(adjusted, normalizedPlain.length());
    }

    /**
     * Remaps span positions across text changes (replace/insert/delete).
     * Uses a monotone offset map instead of fixed-delta shifts.
     */
    private static List<RichSpan> remapSpansAcrossTextChange(String oldText, String newText, List<RichSpan> spans) {
        // An empty new text cannot hold any span.
        if (spans == null || spans.isEmpty() || newText.isEmpty()) {
            return Collections.emptyList();
        }
        final int oldLen = oldText.length();
        final int newLen = newText.length();
        // With equal lengths the offsets are kept as they are and only clamped. This is the case
        // after a same-length replacement and after a CR-only change, where each lone \r becomes
        // \n.
        if (oldLen == newLen) {
            return sanitizeAndMergeSpans(spans, newLen);
        }

        final int[] offsetMap = buildOffsetMap(oldText, newText);
        final List<RichSpan> remapped = new ArrayList<>(spans.size());
        for (RichSpan span : spans) {
            if (span == null || span.l <= 0) {
                continue;
            }
            final int oldStart = Math.max(0, Math.min(span.o, oldLen));
            final int oldEnd = Math.max(oldStart, Math.min(span.o + span.l, oldLen));
            final int newStart = offsetMap[oldStart];
            final int newEnd = offsetMap[oldEnd];
            // Spans whose whole range was deleted collapse to zero width and are dropped.
            if (newEnd <= newStart) {
                continue;
            }
            remapped.add(span.copyWithBounds(newStart, newEnd - newStart));
        }
        return sanitizeAndMergeSpans(remapped, newLen);
    }

    /**
     * Build a monotone offset map old->new:
     * greedy subsequence match first, then a fallback with common prefix/suffix.
     */
    private static int[] buildOffsetMap(String oldText, String newText) {
        final int oldLen = oldText.length();
        final int newLen = newText.length();
        final int[] map = new int[oldLen + 1];

        // Exact substring fast path:
        // If the new text is fully contained in the old text (text cut around it), map
        // directly onto that region.
        final int subIdx = oldText.indexOf(newText);
        if (subIdx >= 0) {
            for (int i = 0; i <= oldLen; i++) {
                map[i] = Math.max(0, Math.min(newLen, i - subIdx));
            }
            return map;
        }

        // Greedy subsequence match: j advances only on a matching character, so deleted characters
        // collapse onto the next kept position. This only covers pure deletions, which is why it
        // is accepted only when j reaches newLen.
        int j = 0;
        for (int i = 0; i < oldLen; i++) {
            map[i] = j;
            if (j < newLen && oldText.charAt(i) == newText.charAt(j)) {
                j++;
            }
        }
        map[oldLen] = j;
        if (j == newLen) {
            return map;
        }

        // Fallback for replace/insert cases:
        // keep the common prefix, shift the common suffix, scale the middle section linearly.
        int prefix = 0;
        final int maxPrefix = Math.min(oldLen, newLen);
        while (prefix < maxPrefix && oldText.charAt(prefix) == newText.charAt(prefix)) {
            prefix++;
        }
        int suffix = 0;
        // The suffix is bounded by the length left after the prefix in both strings, so prefix and
        // suffix never overlap. Without that bound, a text like "aa" to "aaa" would count the same
        // characters twice.
        while (suffix < (oldLen - prefix)
                && suffix < (newLen - prefix)
                && oldText.charAt(oldLen - 1 - suffix) == newText.charAt(newLen - 1 - suffix)) {
            suffix++;
        }

        for (int i = 0; i <= prefix; i++) {
            map[i] = i;
        }

        final int oldMid = oldLen - prefix - suffix;
        final int newMid = newLen - prefix - suffix;
        // The middle is scaled proportionally. Example: prefix 2, oldMid 4, newMid 2; old offset 4
        // gives round(2*2/4) = 1, so it maps to 3.
        for (int i = prefix + 1; i < oldLen - suffix; i++) {
            final int scaled = (oldMid > 0)
                    ? Math.round((float) (i - prefix) * (float) newMid / (float) oldMid)
                    : 0;
            map[i] = prefix + Math.max(0, Math.min(newMid, scaled));
        }

        // Offsets in the common suffix keep their distance from the end. map[oldLen] is always
        // newLen.
        for (int i = oldLen - suffix; i <= oldLen; i++) {
            map[i] = newLen - (oldLen - i);
        }
        return map;
    }

    /**
     * Normalizes line endings to '\n' only (\r\n -> \n, lone \r -> \n).
     * Serialization normalizes the same way; otherwise the offsets would differ
     * by the number of carriage returns.
     */
    private static String normalizeLineEndings(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Text without \r is returned as the same instance, so nothing is copied.
        if (text.indexOf('\r') < 0) {
            return text;
        }
        // \r\n is replaced first; otherwise each pair would become two \n characters.
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    /** A real link target in the document plus its display text. */
    public record LinkEntry(String targetUri, String displayText) {
    }

    /**
     * Extracts all real link targets (including person:&lt;id&gt;) from the document
     * styles. Adjacent ranges with the same target are joined for the display text; each
     * target is listed once, in order of first occurrence.
     */
    public static List<LinkEntry> extractAllLinks(StyledDocument doc) {
        if (doc == null) {
            return Collections.emptyList();
        }
        final int docLen = doc.getLength();
        if (docLen <= 0) {
            return Collections.emptyList();
        }
        final List<LinkEntry> result = new ArrayList<>();
        for (int pos = 0; pos < docLen; ) {
            final Element elem = doc.getCharacterElement(pos);
            final int runEnd = (elem != null)
                    ? Math.min(docLen, Math.max(pos + 1, elem.getEndOffset()))
                    : docLen;
            final Object lkObj = (elem != null) ? elem.getAttributes().getAttribute(ATTR_LINK_TARGET) : null;
            if (lkObj instanceof String uri && !uri.isBlank()) {
                final String cleanUri = uri.trim();
                // Join adjacent runs with the same target (the model may have split them).
                int segmentEnd = runEnd;
                while (segmentEnd < docLen) {
                    final Element next = doc.getCharacterElement(segmentEnd);
                    final Object nextLk = (next != null) ? next.getAttributes().getAttribute(ATTR_LINK_TARGET) : null;
                    // Targets are compared after trimming, so targets that differ only by
                    // whitespace count as one link.
                    if (!(nextLk instanceof String nextUri) || !cleanUri.equals(nextUri.trim())) {
                        break;
                    }
                    segmentEnd = Math.min(docLen, Math.max(segmentEnd + 1, next.getEndOffset()));
                }
                // Only the first occurrence of each target is listed, with the display text of its
                // first joined segment. The check is linear, so the total cost is quadratic in the
                // number of links.
                boolean alreadyPresent = false;
                for (LinkEntry existing : result) {
                    if (existing.targetUri().equals(cleanUri)) {
                        alreadyPresent = true;
                        break;
                    }
                }
                if (!alreadyPresent) {
                    String disp = "";
                    try {
                        // Line breaks become spaces so the display text fits on one line.
                        disp = doc.getText(pos, segmentEnd - pos).replace('\n', ' ').replace('\r', ' ').trim();
                    } catch (BadLocationException ignored) {
                    }
                    result.add(new LinkEntry(cleanUri, disp));
                }
                pos = segmentEnd;
                continue;
            }
            pos = runEnd;
        }
        return result;
    }

    /**
     * Tells whether the rich text contains the link target {@code person:<id>}.
     */
    public static boolean containsPersonLink(String stored, int targetPersonId) {
        if (targetPersonId <= 0 || !isRichPayload(stored)) {
            return false;
        }
        final String expectedTarget = buildPersonLink(targetPersonId);
        // Cheap pre-check on the raw string: no hit -> no JSON parse.
        if (!stored.contains("\"" + expectedTarget + "\"")) {
            return false;
        }
        final RichPayload payload = parsePayloadOrNull(stored);
        if (payload == null || payload.s == null || payload.s.isEmpty()) {
            return false;
        }
        // The pre-check may also hit other parts of the JSON, so confirm against the spans.
        for (RichSpan sp : payload.s) {
            if (sp != null && expectedTarget.equals(sp.lk)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Internal link targets ({@code person:} and {@code medium:}) in the note. Only rich
     * payloads are parsed; plain notes have no links. Distinct, in order of occurrence.
     */
    public static List<String> collectInternalLinks(String stored) {
        if (!isRichPayload(stored)) {
            return Collections.emptyList();
        }
        final RichPayload payload = parsePayloadOrNull(stored);
        if (payload == null || payload.s == null || payload.s.isEmpty()) {
            return Collections.emptyList();
        }
        final List<String> links = new ArrayList<>();
        for (RichSpan sp : payload.s) {
            // Only our own schemes count; external links are skipped.
            if (sp != null && sp.lk != null
                    && (sp.lk.startsWith(PERSON_SCHEME) || sp.lk.startsWith(MEDIUM_SCHEME))
                    && !links.contains(sp.lk)) {
                links.add(sp.lk);
            }
        }
        return links;
    }

    /**
     * Removes the link from all spans with exactly this link target. Text and offsets
     * remain unchanged; spans left without any formatting are dropped. If no span matches,
     * or the note is not a rich payload, {@code stored} is returned unchanged.
     */
    public static String removeLinkTarget(String stored, String targetUri) {
        if (!isRichPayload(stored) || targetUri == null || targetUri.isEmpty()) {
            return stored;
        }
        final RichPayload payload = parsePayloadOrNull(stored);
        if (payload == null || payload.s == null || payload.s.isEmpty()) {
            return stored;
        }
        boolean changed = false;
        final List<RichSpan> updated = new ArrayList<>(payload.s.size());
        for (RichSpan sp : payload.s) {
            if (sp == null) {
                continue;
            }
            // The match is exact, with no trimming, unlike extractAllLinks.
            if (targetUri.equals(sp.lk)) {
                changed = true;
                // Keep the span's other formatting, including a stored underline flag.
                final RichSpan stripped = new RichSpan(sp.o, sp.l, sp.b, sp.i, sp.u, sp.st, sp.c, sp.fs, null);
                if (stripped.hasAnyFormatting()) {
                    updated.add(stripped);
                }
                continue;
            }
            updated.add(sp);
        }
        if (!changed) {
            return stored;
        }
        // The text is normalized here while the span offsets are not remapped, so the text and
        // offsets line up only when the payload contains no \r.
        return encodePayload(normalizeLineEndings(payload.t != null ? payload.t : ""),
                sanitizeAndMergeSpans(updated, normalizeLineEndings(payload.t != null ? payload.t : "").length()));
    }
}
