package de.soldetia.code.stammbaum.ui.scale;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.comp.FieldGroup;
import de.soldetia.code.stammbaum.ui.comp.TextEscapeRevertSupport;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.FontUtil;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.RichNotesCodec;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.IconView;
import javax.swing.text.JTextComponent;
import javax.swing.text.LabelView;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Scalable rich-text editor based on a {@link JTextPane}.
 *
 * <p>This component provides inline editing with bold/italic/underline formatting,
 * per-run font size and color overrides, hyperlinks and live zoom/theme adaptation.</p>
 */
public class ScaleRichTextPane extends JTextPane implements ScaleComponent, TextEscapeRevertSupport.RevertableValueComponent {

    private static final long serialVersionUID = 1L;

    /** Action key for toggling bold formatting. */
    private static final String ACTION_TOGGLE_BOLD = "stammbaum.rich.toggleBold";

    /** Action key for toggling italic formatting. */
    private static final String ACTION_TOGGLE_ITALIC = "stammbaum.rich.toggleItalic";

    /** Action key for toggling underline formatting. */
    private static final String ACTION_TOGGLE_UNDERLINE = "stammbaum.rich.toggleUnderline";

    private static final ViewFactory VIEW_FACTORY = new WrapColumnFactory();

    private final class WrapEditorKit extends StyledEditorKit {

        private static final long serialVersionUID = 1L;

        @Override
        public ViewFactory getViewFactory() {
            return VIEW_FACTORY;
        }

        @Override
        protected void createInputAttributes(Element element, MutableAttributeSet set) {
            if (element == null || set == null) {
                return;
            }
            // The set is emptied first. Any stale link or format attribute from the previous caret
            // position would otherwise survive into the next typed text.
            set.removeAttributes(set);
            StyledDocument doc = getStyledDocument();
            int dot = getCaret() != null ? getCaret().getDot() : 0;
            int mark = getCaret() != null ? getCaret().getMark() : dot;
            final int selStart = Math.min(dot, mark);
            final int selEnd = Math.max(dot, mark);
            AttributeSet src = element.getAttributes();
            Object linkObj = src.getAttribute("stammbaum.linkTarget");
            boolean elemHasLink = linkObj != null;
            // With a collapsed caret (dot == mark) the rules differ from those for a selection. A
            // link is inherited only strictly inside an editable link; at any edge only non-link
            // formatting is copied.
            if (dot == mark) {
                // Caret-only placement: apply the link only when the insertion point is strictly inside an
                // editable link (not on a link edge touching plain text). Personen-Links bleiben atomar –
                // Tippen darin wird ohnehin blockiert.
                if (elemHasLink && element.getStartOffset() >= dot) {
                    return;
                }
                if (isStrictlyInsideEditableLink(doc, dot)) {
                    copyAllTypingAttributesIncludingLink(src, set, resolveLinkColor());
                }
                else {
                    copyNonLinkTypingAttributes(src, set);
                }
            }
            else if (elemHasLink && isSelectionInsideEditableLink(doc, selStart, selEnd)) {
                // Selection-based placement: only inherit link attrs if the entire selection lies
                // within a continuous *editable* link run (Personen-Links bleiben atomar – keine
                // Auswahl darin). Mixed selections or selections touching a plain-text edge must
                // not inherit a link.
                copyAllTypingAttributesIncludingLink(src, set, resolveLinkColor());
            }
            else if (!elemHasLink) {
                copyNonLinkTypingAttributes(src, set);
            }
        }
    }

    private static final class WrapColumnFactory implements ViewFactory {

        @Override
        public View create(Element elem) {
            String kind = elem.getName();
            if (kind != null) {
                switch (kind) {
                case AbstractDocument.ContentElementName:
                    return new WrapLabelView(elem);
                case AbstractDocument.ParagraphElementName:
                    return new ParagraphView(elem);
                case AbstractDocument.SectionElementName:
                    return new BoxView(elem, View.Y_AXIS);
                case StyleConstants.ComponentElementName:
                    return new ComponentView(elem);
                case StyleConstants.IconElementName:
                    return new IconView(elem);
                }
            }
            // Unknown or unnamed elements fall back to a wrapping label view.
            return new WrapLabelView(elem);
        }
    }

    private static final class WrapLabelView extends LabelView {

        WrapLabelView(Element elem) {
            super(elem);
        }

        @Override
        public float getMinimumSpan(int axis) {
            if (axis == X_AXIS) {
                // A minimum width of 0 lets the paragraph break a run anywhere, so long words wrap
                // instead of forcing horizontal growth.
                return 0f;
            }
            return super.getMinimumSpan(axis);
        }
    }

    /**
     * Layer painter that renders a search-match highlight as a rounded pill so the
     * matched word stands out clearly from neighbouring letters. Paints behind the glyphs
     * in theme-aware colours so readability is preserved in both light and dark.
     */
    private static final class SearchHighlightPainter extends LayeredHighlighter.LayerPainter {

        private final boolean activeMatch;

        SearchHighlightPainter(boolean activeMatch) {
            this.activeMatch = activeMatch;
        }

        private Color resolveFillColor() {
            boolean dark = ColorUtil.isDarkTheme();
            if (activeMatch) {
                // klares, gesättigtes Orange; halbdeckend, damit die Glyphen durchscheinen
                return dark ? new Color(214, 132, 28, 185) : new Color(255, 178, 56, 210);
            }
            return dark ? new Color(168, 138, 42, 105) : new Color(255, 235, 120, 165);
        }

        private Color resolveBorderColor() {
            boolean dark = ColorUtil.isDarkTheme();
            if (activeMatch) {
                return dark ? new Color(255, 190, 92, 230) : new Color(204, 112, 0, 220);
            }
            return null;
        }

        @Override
        public void paint(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c) {
            try {
                // Geometry comes from the root view, so ranges that span several lines are
                // measured as well.
                Shape s = c.getUI().getRootView(c).modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds);
                paintShape(g, s);
            }
            catch (BadLocationException e) {
                // ignore highlight if geometry is currently unavailable
            }
        }

        @Override
        public Shape paintLayer(Graphics g, int offs0, int offs1, Shape viewBounds, JTextComponent editor, View view) {
            try {
                // When the painted range covers the whole view, the view bounds are reused instead
                // of computing geometry again.
                Shape shape = (offs0 == view.getStartOffset() && offs1 == view.getEndOffset()) ? viewBounds
                    : view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, viewBounds);
                paintShape(g, shape);
                return shape;
            }
            catch (BadLocationException ex) {
                return null;
            }
        }

        private void paintShape(Graphics g, Shape shape) {
            if (shape == null) {
                return;
            }
            Rectangle r = shape instanceof Rectangle ? (Rectangle) shape : shape.getBounds();
            if (r.width <= 0 || r.height <= 0) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // etwas flacher als die Zeilenhöhe, damit benachbarte Zeilen nicht überdeckt werden
                RoundRectangle2D rr = new RoundRectangle2D.Float(r.x, r.y + 1, r.width, Math.max(2f, r.height - 2), 5f, 5f);
                g2.setColor(resolveFillColor());
                g2.fill(rr);
                // Dezenter Rahmen für das aktive Suchergebnis: hebt das Zielwort von den übrigen Treffern ab.
                Color border = resolveBorderColor();
                if (border != null) {
                    g2.setColor(border);
                    g2.draw(rr);
                }
            }
            finally {
                g2.dispose();
            }
        }
    }

    private static final LayeredHighlighter.LayerPainter SEARCH_MATCH_PAINTER = new SearchHighlightPainter(false);

    private static final LayeredHighlighter.LayerPainter SEARCH_ACTIVE_PAINTER = new SearchHighlightPainter(true);

    private Rectangle baseBounds;
    private ApplyListener applyListener;
    private double currentScale = 1.0d;
    private boolean suppressChangeEvents = false;

    /**
     * Suppresses external {@link #addDocumentListener(DocumentListener)} dispatch for internal visual refreshes
     * (zoom, background repaint, link re-resolution) so wrapper listeners never treat them as user edits/undo steps.
     */
    private boolean suppressExternalListeners = false;

    /**
     * Allows programmatic writes that must bypass {@link AtomicPersonLinkFilter} (initial load, link
     * re-materialization, full payload deserialize). User typing/paste stays strictly guarded.
     */
    private boolean bypassAtomicLinkGuard = false;

    /**
     * Depth of nested user compound edits ({@link #runUserCompoundEdit(Runnable)}). Document mutations inside
     * such a block must not notify external listeners until the outermost edit completes, so a multi-slice
     * formatting edit becomes exactly one observable undo step.
     */
    private int compoundEditDepth = 0;

    /** Last document mutation observed while {@link #compoundEditDepth} is positive (flushed on outermost end). */
    private DocumentEvent pendingCompoundEvent = null;

    private final List<DocumentListener> externalDocumentListeners = new ArrayList<>();
    private Consumer<String> linkActivationHandler;
    // Gedimmter Platzhaltertext, der gezeichnet wird, solange das Dokument leer ist (Hinweis, was hier
    // eingetragen werden sollte). Wird im paintComponent als flacher Hintergrundtext gerendert.
    private String placeholderText = null;
    // In-field Bearbeitungssuche: speichert die Treffer-Offsets und das aktuell aktive Ergebnis.
    private String searchQuery = "";
    private final List<int[]> searchMatches = new ArrayList<>();          // {start, end} je Treffer
    private final List<Object> searchHighlightTags = new ArrayList<>();   // Highlighter-Markierungen
    private int activeSearchMatchIndex = -1;

    /**
     * Hard guard that prevents typing, paste, delete or replace operations from invading or
     * destroying a canonical <code>p&lt;id&gt;</code> person link.
     * Edge contacts and selections that touch a link boundary are treated as non-link text and are
     * unaffected.
     */
    private final class AtomicPersonLinkFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            // Programmatic rebuilds (deserialize, link materialization) write person-link runs on
            // purpose. This flag lets them past all checks, including the empty-string and length
            // guards.
            if (bypassAtomicLinkGuard) {
                super.insertString(fb, offset, string, attr);
                return;
            }
            if (string == null || string.isEmpty()) {
                return;
            }
            StyledDocument doc = getStyledDocument();
            // The insertion point has the same person link on both sides. Inserting here would
            // split the link, so the text is dropped without an error. Inserting right at the
            // link's edge is still allowed.
            if (findPersonLinkRangeStrictlyContaining(doc, offset) != null) {
                // Never type inside a person link – it must stay fully atomic.
                return;
            }
            // Even at a link edge the inserted text must not carry the person-link target.
            // Otherwise it would silently extend the atomic link.
            super.insertString(fb, offset, string, stripPersonLinkAttributes(attr));
        }

        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            if (bypassAtomicLinkGuard) {
                super.remove(fb, offset, length);
                return;
            }
            if (length <= 0) {
                return;
            }
            StyledDocument doc = getStyledDocument();
            // A deletion that reaches into a person link grows to cover the whole link. Partial
            // deletion would leave a truncated name still carrying the link. For example, if
            // offsets 3..8 are a link and 5..10 are removed, 3..10 is removed.
            int[] expanded = expandRangeToWholePersonLinks(doc, offset, offset + length);
            super.remove(fb, expanded[0], expanded[1] - expanded[0]);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            if (bypassAtomicLinkGuard) {
                super.replace(fb, offset, length, text, attrs);
                return;
            }
            StyledDocument doc = getStyledDocument();
            // A zero length means a pure insertion. It follows the same rule as insertString, so a
            // paste into the middle of a person link is dropped entirely.
            if (length <= 0) {
                // Pure insert (same contact-only rules as insertString).
                if (text == null || text.isEmpty()) {
                    return;
                }
                if (findPersonLinkRangeStrictlyContaining(doc, offset) != null) {
                    return;
                }
                super.replace(fb, offset, 0, text, stripPersonLinkAttributes(attrs));
                return;
            }
            // Selection replace/delete: never shrink or split a person link.
            int[] expanded = expandRangeToWholePersonLinks(doc, offset, offset + length);
            super.replace(fb, expanded[0], expanded[1] - expanded[0],
                text != null ? text : "", stripPersonLinkAttributes(attrs));
        }
    }

    /** Runs a programmatic mutation with the atomic person-link guard temporarily bypassed. */
    private void runWithAtomicGuardBypassed(Runnable action) {
        boolean prev = bypassAtomicLinkGuard;
        bypassAtomicLinkGuard = true;
        try {
            action.run();
        } finally {
            bypassAtomicLinkGuard = prev;
        }
    }

    /** Input attributes must never carry a person link (atomic, noneditable). */
    private static AttributeSet stripPersonLinkAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return null;
        }
        Object lkObj = attrs.getAttribute("stammbaum.linkTarget");
        // Only person-link targets, as recognised by RichNotesCodec.parsePersonLinkId, are
        // stripped. Editable links keep their target, so typing inside them can continue the link.
        if (lkObj instanceof String lkStr && RichNotesCodec.parsePersonLinkId(lkStr) != null) {
            javax.swing.text.SimpleAttributeSet clean = new javax.swing.text.SimpleAttributeSet(attrs);
            clean.removeAttribute("stammbaum.linkTarget");
            clean.removeAttribute(StyleConstants.Underline);
            // The link colour is only dropped when there is no explicit user colour. Otherwise the
            // user's chosen foreground would be lost along with the link.
            if (clean.getAttribute("stammbaum.userForeground") == null) {
                clean.removeAttribute(StyleConstants.Foreground);
            }
            return clean;
        }
        return attrs;
    }

    /** Wires the document filter (mutation guard) and an external change listener (suppression-aware). */
    private void installDocumentHooks(Document doc) {
        if (doc == null) {
            return;
        }
        if (doc instanceof AbstractDocument) {
            ((AbstractDocument) doc).setDocumentFilter(new AtomicPersonLinkFilter());
        }
        doc.addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                handleRawDocumentEvent(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                handleRawDocumentEvent(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // changed-only events (pure attrs) may still change link rendering; treat like edits
                handleRawDocumentEvent(e);
            }
        });
    }

    /**
     * Single entry point for document mutations. Edits only notify external listeners when
     * {@link #suppressExternalListeners} is false, so internal zoom/theme/link refreshes never leak
     * synthetic document changes to undo snapshots.
     */
    private void handleRawDocumentEvent(DocumentEvent e) {
        // While a compound edit is open, only the most recent event is kept. Earlier slice events
        // are discarded, because the outermost end fires one notification built from this last
        // event.
        if (compoundEditDepth > 0) {
            // Inside a logical user compound edit (e.g. multi-slice font-size change): observable change
            // events are deferred until the outermost edit completes so the gesture yields exactly one
            // external notification.
            pendingCompoundEvent = e;
            return;
        }
        if (searchQuery != null && !searchQuery.isEmpty()) {
            // Bearbeitungssuche: Treffer nach der Änderung neu bestimmen.
            recomputeSearchMatches(false);
        }
        // A length of at most 1 covers a document that has just become empty. The placeholder only
        // paints at length 0, so a repaint is needed to show it again.
        if (getDocument() != null && getDocument().getLength() <= 1 && placeholderText != null) {
            // Dokument wird (wieder) leer → Platzhalter neu zeichnen
            repaint();
        }
        if (!suppressExternalListeners) {
            fireExternalDocumentListeners(e);
        }
        // The apply listener is skipped for muted refreshes, group-wide programmatic changes and
        // escape reverts. None of these count as a user edit that marks the pane dirty.
        if (!suppressChangeEvents && !FieldGroup.isProgrammaticChange() && !TextEscapeRevertSupport.isReverting(this)) {
            notifyApplyListener();
        }
    }

    /** Notifies wrapper-registered document listeners with a safe synthetic fallback event when needed. */
    private void fireExternalDocumentListeners(DocumentEvent e) {
        if (externalDocumentListeners.isEmpty()) {
            return;
        }
        // A null event comes from setText, setValue or snapshot restores. Listeners receive a
        // CHANGE event covering offset 0 to the current length instead.
        DocumentEvent eventToSend = (e != null) ? e : createSyntheticChangeEvent();
        // The list is iterated over a copy, so a listener that adds further listeners during
        // dispatch does not disturb this loop.
        for (DocumentListener listener : new ArrayList<>(externalDocumentListeners)) {
            if (eventToSend.getType() == DocumentEvent.EventType.INSERT) {
                listener.insertUpdate(eventToSend);
            }
            else if (eventToSend.getType() == DocumentEvent.EventType.REMOVE) {
                listener.removeUpdate(eventToSend);
            }
            else {
                listener.changedUpdate(eventToSend);
            }
        }
    }

    /** Creates a lightweight {@link DocumentEvent} for programmatic changes (setText/setValue). */
    private DocumentEvent createSyntheticChangeEvent() {
        final Document doc = getDocument();
        final int len = doc != null ? doc.getLength() : 0;
        return new DocumentEvent() {
            @Override
            public int getOffset() { return 0; }
            @Override
            public int getLength() { return len; }
            @Override
            public Document getDocument() { return doc; }
            @Override
            public EventType getType() { return EventType.CHANGE; }
            @Override
            public DocumentEvent.ElementChange getChange(Element elem) { return null; }
        };
    }

    /**
     * Runs a logical user edit (possibly touching several character runs) as one unit. Apply listeners
     * are deferred until the outermost nested edit ends so selection formatting is one undo boundary.
     */
    private void runUserCompoundEdit(Runnable mutation) {
        // The depth counter makes nested compound edits safe. Only the transition back to 0
        // flushes, so an inner edit never fires in the middle of an outer one.
        compoundEditDepth++;
        try {
            mutation.run();
        }
        finally {
            compoundEditDepth--;
            if (compoundEditDepth == 0) {
                // The pending event may be null if the mutation changed nothing.
                // fireExternalDocumentListeners then sends a synthetic CHANGE event, so listeners
                // still see exactly one notification.
                DocumentEvent evt = pendingCompoundEvent;
                pendingCompoundEvent = null;
                if (!suppressExternalListeners) {
                    fireExternalDocumentListeners(evt);
                }
                // This runs in finally, so even a mutation that throws still ends with a
                // notification and leaves the depth balanced.
                if (!suppressChangeEvents && !FieldGroup.isProgrammaticChange() && !TextEscapeRevertSupport.isReverting(this)) {
                    notifyApplyListener();
                }
            }
        }
    }

    /**
     * Runs an internal visual refresh (zoom, theme, link re-resolution) with all change propagation muted so it
     * cannot create undo steps or mark the pane dirty.
     */
    private void runVisualRefresh(Runnable action) {
        // The previous flag values are restored rather than set to false. A refresh nested inside
        // another muted section then keeps that outer section muted.
        boolean prevSuppressChange = suppressChangeEvents;
        boolean prevSuppressExt = suppressExternalListeners;
        suppressChangeEvents = true;
        suppressExternalListeners = true;
        try {
            action.run();
        }
        finally {
            suppressChangeEvents = prevSuppressChange;
            suppressExternalListeners = prevSuppressExt;
        }
    }

    private void notifyApplyListener() {
        if (applyListener != null) {
            applyListener.apply();
        }
    }
    
    /**
     * Creates a rich text pane configured with notes-like defaults:
     * wrapped text layout, keyboard shortcuts, link mouse support and default popup support.
     */
    public ScaleRichTextPane() {
        super();
        setEditorKit(new WrapEditorKit());
        setStyledDocument(new DefaultStyledDocument());
        putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        setMargin(new Insets(10, 12, 10, 12));
        Font defaultFont = UIManager.getFont("TextArea.font");
        if (defaultFont != null) {
            setFont(defaultFont);
        }
        Color defaultFg = UIManager.getColor("TextArea.foreground");
        if (defaultFg != null) {
            setForeground(defaultFg);
        }
        installDocumentHooks(getStyledDocument());
        installKeyboardShortcuts();
        installMouseLinkSupport();
        setDefaultPopupMenu();
    }

    /**
     * Installs editor keyboard shortcuts for core inline formatting actions.
     *
     * <p>The shortcuts follow standard text-editor behavior:
     * <ul>
     *   <li>{@code Ctrl+B}: toggle bold</li>
     *   <li>{@code Ctrl+I}: toggle italic</li>
     *   <li>{@code Ctrl+U}: toggle underline</li>
     * </ul>
     * Disabled when the pane is read-only or the action is disabled.</p>
     */
    private void installKeyboardShortcuts() {
        int shortcutMask = ScaleElement.menuShortcut();
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_B, shortcutMask), ACTION_TOGGLE_BOLD);
        getActionMap().put(ACTION_TOGGLE_BOLD, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEditable() && isEnabled()) {
                    toggleBold();
                }
            }
        });
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_I, shortcutMask), ACTION_TOGGLE_ITALIC);
        getActionMap().put(ACTION_TOGGLE_ITALIC, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEditable() && isEnabled()) {
                    toggleItalic();
                }
            }
        });
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_U, shortcutMask), ACTION_TOGGLE_UNDERLINE);
        getActionMap().put(ACTION_TOGGLE_UNDERLINE, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEditable() && isEnabled()) {
                    toggleUnderline();
                }
            }
        });
    }

    /**
     * Installs mouse interactions for inline links in notes fields.
     *
     * <p>Hovering a link shows a context-aware tooltip (resolved name/file reference),
     * switches the cursor to a hand pointer, and {@code Ctrl/Cmd+Left Click} or a
     * double click activates the resolved target.</p>
     */
    private void installMouseLinkSupport() {
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                updateHoverState(e.getPoint());
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                setToolTipText(null);
                setCursor(isEditable() ? Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR) : Cursor.getDefaultCursor());
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.isConsumed() || e.isPopupTrigger() || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                // A click with the menu shortcut modifier, or a double click, opens the link under
                // the pointer. Consuming the event stops later handlers from reacting to it.
                boolean ctrlClick = (e.getModifiersEx() & ScaleElement.menuShortcut()) != 0 && e.getClickCount() >= 1;
                boolean doubleClick = e.getClickCount() == 2;
                if (ctrlClick || doubleClick) {
                    String target = getLinkTargetAtPoint(e.getPoint());
                    if (target != null && !target.isEmpty()) {
                        e.consume();
                        activateLink(target);
                    }
                }
            }
        });
    }

    /** Updates hover tooltip and cursor for the document location currently under the mouse pointer. */
    private void updateHoverState(Point pt) {
        String target = getLinkTargetAtPoint(pt);
        if (target != null && !target.isEmpty()) {
            setToolTipText(I18n.t("details.link.tooltipHint", describeLinkTarget(target)));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        else {
            setToolTipText(null);
            setCursor(isEditable() ? Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR) : Cursor.getDefaultCursor());
        }
    }

    /**
     * Resolves a link target from the character under the given mouse point.
     *
     * @return The link target under the mouse point, or null if none is found.
     */
    public String getLinkTargetAtPoint(Point pt) {
        if (pt == null) {
            return null;
        }
        StyledDocument doc = getStyledDocument();
        if (doc == null || doc.getLength() == 0) {
            return null;
        }
        int pos = viewToModel2D(pt);
        if (pos < 0) {
            return null;
        }
        
        try {
            if (pos >= doc.getLength()) {
                // A point past the end maps to the last character, so a link at the very end of
                // the text can still be hovered.
                pos = doc.getLength() - 1;
            }
            
            Rectangle2D rect = modelToView2D(pos);
            if (rect != null) {
                // Höhe toleranter: Wir akzeptieren Link-Hovering, solange der Mauszeiger ungefähr auf Zeilenhöhe ist
                if (pt.y < rect.getY() - 3 || pt.y > rect.getMaxY() + 3) {
                    return null;
                }
                
                if (pt.x < rect.getX()) {
                    // Liegt der Punkt links vom ermittelten Zeichen, prüfen wir, ob das vorige Zeichen
                    // auf derselben Zeilenhöhe liegt, und nehmen dann dieses.
                    if (pos > 0) {
                        Rectangle2D prevRect = modelToView2D(pos - 1);
                        if (prevRect != null && pt.y >= prevRect.getY() - 3 && pt.y <= prevRect.getMaxY() + 3) {
                            pos--;
                            rect = prevRect;
                        }
                    }
                }
                
                // Wir akzeptieren den Link, solange der Benutzer nicht weit nach rechts
                // in den freien Raum klickt.
                double maxAllowedX = rect.getMaxX() + 10;
                
                // Wenn das nächste Zeichen noch in derselben Zeile liegt, nutzen wir dessen maxX
                if (pos + 1 <= doc.getLength()) {
                    Rectangle2D nextRect = modelToView2D(pos + 1);
                    if (nextRect != null && Math.abs(nextRect.getY() - rect.getY()) < Math.max(4, rect.getHeight())) {
                        maxAllowedX = Math.max(maxAllowedX, nextRect.getMaxX() + 4);
                    }
                }
                
                if (pt.x > maxAllowedX) {
                    return null;
                }
            }
        }
        catch (BadLocationException e) {
            // ignore and continue with the best-effort offset lookup
        }
        
        return getLinkTargetAtOffset(pos);
    }

    /**
     * Resolves a human-readable description for a link target id (used by hover tooltips).
     *
     * @param target Raw link target id (person link or medium link).
     * @return The resolved display text, or the raw target as fallback.
     */
    public static String describeLinkTarget(String target) {
        if (target == null || target.isBlank()) {
            return "";
        }
        Integer personId = RichNotesCodec.parsePersonLinkId(target);
        if (personId != null) {
            Person p = App.persons != null ? App.persons.getById(personId) : null;
            // Ids of 0 or less are not treated as a resolved person. The raw target is shown
            // instead.
            if (p != null && p.getId() > 0) {
                String name = p.toString();
                return name != null && !name.isBlank() ? name : target;
            }
            return target;
        }
        Integer mediumId = RichNotesCodec.parseMediumLinkId(target);
        if (mediumId != null) {
            Medium m = findMediumById(mediumId.intValue());
            if (m != null) {
                String path = m.getPath();
                String fileName = (path != null && !path.isBlank())
                    ? new File(path).getName() : "";
                String notes = m.getNotes() != null ? m.getNotes().trim() : "";
                if (!fileName.isEmpty() && !notes.isEmpty()) {
                    return fileName + " (" + notes + ")";
                }
                if (!fileName.isEmpty()) {
                    return fileName;
                }
                if (!notes.isEmpty()) {
                    return notes;
                }
            }
            return target;
        }
        return target;
    }

    /** Looks up a medium by id inside the global media registry. */
    private static Medium findMediumById(int mediumId) {
        if (App.media == null || mediumId <= 0) {
            return null;
        }
        for (Medium m : App.media) {
            if (m != null && m.getId() == mediumId) {
                return m;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean hasBaseBounds() {
        if (baseBounds != null) {
            return true;
        }
        return false;
    }
    
    /** {@inheritDoc} */
    @Override
    public Rectangle getBaseBounds() {
        // This returns a copy so callers cannot change the stored bounds. It requires base bounds
        // to have been set first.
        return (Rectangle) baseBounds.clone();
    }
    
    /** {@inheritDoc} */
    @Override
    public void setBaseBounds(Rectangle baseBounds) {
        this.baseBounds = baseBounds;
    }

    @Override
    public void setBounds2(int x, int y, int width, int height) {
        ScaleComponent.setComponentBaseBounds(this, x, y, width, height);
    }

    @Override
    public void setComponentBounds(Rectangle bounds) {
        ScaleComponent.setComponentBounds(this, bounds);
    }
    
    @Override
    public float getDefaultFontSize() {
        return ScaleComponent.getDefaultFontSize("TextArea.font");
    }
    
    /** {@inheritDoc} */
    @Override
    public void scale(double scaleFactor) {
        // A non-positive factor falls back to 1.0. The margins scale with the zoom but never drop
        // below 6 px vertical and 8 px horizontal. For example, at 0.5 the pads are max(6,5)=6 and
        // max(8,6)=8; at 2.0 they are 20 and 24.
        currentScale = (scaleFactor > 0.0) ? scaleFactor : 1.0;
        int vPad = Math.max(6, (int) Math.round(10 * currentScale));
        int hPad = Math.max(8, (int) Math.round(12 * currentScale));
        setMargin(new Insets(vPad, hPad, vPad, hPad));
        // Zoom is a purely visual reflow; suppress change propagation so it cannot mark the pane dirty.
        runVisualRefresh(() -> {
            ScaleComponent.scale(this, currentScale);
            StyledDocument doc = getStyledDocument();
            if (doc != null) {
                RichNotesCodec.applyZoomAndThemeToDocument(doc,
                    getDefaultFontSize(), currentScale, resolveDefaultForeground(), resolveLinkColor());
            }
        });
    }

    @Override
    public void setBackground(Color bg) {
        Color oldBg = getBackground();
        super.setBackground(bg);
        // Theme/background change is purely visual → never an undoable document edit.
        if (!Objects.equals(oldBg, bg)) {
            // An empty document has no runs to restyle, so the refresh is skipped.
            if (getStyledDocument() != null && getStyledDocument().getLength() > 0) {
                runVisualRefresh(() -> RichNotesCodec.applyZoomAndThemeToDocument(
                    getStyledDocument(), getDefaultFontSize(), currentScale, resolveDefaultForeground(), resolveLinkColor()));
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void updateUI() {
        super.updateUI();
        // Theme/LAF changes must restyle existing runs without marking the notes dirty.
        Color defaultFg = UIManager.getColor("TextArea.foreground");
        if (defaultFg == null) {
            defaultFg = UIManager.getColor("TextPane.foreground");
        }
        if (defaultFg != null) {
            setForeground(defaultFg);
        }
        Font baseFont = UIManager.getFont("TextArea.font");
        if (baseFont != null) {
            setFont(baseFont);
            // setFont resets the unzoomed base font, so the current zoom must be reapplied.
            // Otherwise a look-and-feel switch would reset zoomed panes to 100 %.
            if (currentScale > 0.0) {
                FontUtil.scaleFont(this, baseFont.getSize2D(), currentScale);
            }
        }
        if (getStyledDocument() != null) {
            runVisualRefresh(() -> RichNotesCodec.applyZoomAndThemeToDocument(
                getStyledDocument(), getDefaultFontSize(), currentScale, resolveDefaultForeground(), resolveLinkColor()));
        }
    }

    /** Resolves the effective default foreground for notes runs. */
    private Color resolveDefaultForeground() {
        Color fg = getForeground();
        if (fg != null) {
            return fg;
        }
        Color uiFg = UIManager.getColor("TextArea.foreground");
        if (uiFg != null) {
            return uiFg;
        }
        return ColorUtil.getForegroundForBackground(getBackground());
    }

    /**
     * Resolves the link color for notes runs, derived from the current field background
     * via {@link ColorUtil#getLinkColorForBackground(java.awt.Color)}.
     *
     * @return An {@link Color} depending on the current pane background.
     */
    public Color resolveLinkColor() {
        Color bg = getBackground();
        if (bg == null) {
            bg = UIManager.getColor("TextField.background");
        }
        if (bg != null) {
            return ColorUtil.getLinkColorForBackground(bg);
        }

        return ColorUtil.isDarkTheme() ? new Color(110, 175, 255) : new Color(24, 90, 180);
    }

    /** {@inheritDoc} */
    @Override
    public String getText() {
        Document doc = getDocument();
        if (doc == null) {
            return "";
        }
        try {
            return doc.getText(0, doc.getLength());
        }
        catch (BadLocationException ex) {
            return "";
        }
    }

    /** Replaces the document content with the given (possibly rich) notes payload. */
    @Override
    public void setText(String t) {
        String safe = (t != null) ? t : "";
        boolean prevSuppressChange = suppressChangeEvents;
        boolean prevSuppressExt = suppressExternalListeners;
        suppressChangeEvents = true;
        suppressExternalListeners = true;
        try {
            // The deserialize step writes person links, so it must bypass the atomic filter.
            // Without the bypass the filter would block those writes.
            runWithAtomicGuardBypassed(() -> RichNotesCodec.deserializeInto(safe, getStyledDocument(),
                getDefaultFontSize(), currentScale, resolveDefaultForeground(), resolveLinkColor()));
            resetCleanInputAttributes();
            int len = (getDocument() != null) ? getDocument().getLength() : 0;
            // The old caret is clamped into the new length. For example, caret 40 after loading 12
            // characters becomes 12.
            setCaretPosition(Math.max(0, Math.min(len, getCaretPosition())));
        }
        finally {
            suppressChangeEvents = prevSuppressChange;
            suppressExternalListeners = prevSuppressExt;
        }
        // Exactly one external notification follows the whole replace, after the muted section
        // ends. It is skipped during a group-wide programmatic change.
        if (!FieldGroup.isProgrammaticChange()) {
            fireExternalDocumentListeners(null); // programmatic replace: one observable change
        }
        if (searchQuery != null && !searchQuery.isEmpty()) {
            recomputeSearchMatches(false);
        }
        repaint();
        // Only a change while focused marks the page dirty; other replaces re-baseline silently.
        if (isFocusOwner() && !FieldGroup.isProgrammaticChange()) {
            notifyApplyListener();
        }
        else {
            TextEscapeRevertSupport.commitCurrentValue(this);
        }
    }

    /**
     * Returns a serialized rich text value representation.
     *
     * @return A string version of the serialized {@link StyledDocument} of the underlying {@link JTextPane}.
     */
    public Object getValue() {
        return RichNotesCodec.serialize(getStyledDocument());
    }

    /**
     * Sets a serialized rich text value representation.
     *
     * <p>Recommended value object: a plain {@link String} containing the notes
     * payload. Non-String inputs are interpreted through {@link Object#toString()};
     * null is treated as empty.</p>
     */
    public void setValue(Object value) {
        String raw = value != null ? value.toString() : "";
        boolean prevSuppressChange = suppressChangeEvents;
        boolean prevSuppressExt = suppressExternalListeners;
        suppressChangeEvents = true;
        suppressExternalListeners = true;
        try {
            runWithAtomicGuardBypassed(() -> RichNotesCodec.deserializeInto(raw, getStyledDocument(),
                getDefaultFontSize(), currentScale, resolveDefaultForeground(), resolveLinkColor()));
            resetCleanInputAttributes();
            // A fresh value starts with the caret at 0. The input attributes are then re-seeded
            // from there, so the first keystroke uses the start of the loaded text.
            setCaretPosition(0);
            syncInputAttributesFromCaret();
        } finally {
            suppressChangeEvents = prevSuppressChange;
            suppressExternalListeners = prevSuppressExt;
        }
        if (searchQuery != null && !searchQuery.isEmpty()) {
            recomputeSearchMatches(false);
        }
        repaint();
        // Programmatic setValue must not become a user edit; the loaded payload becomes the revert snapshot.
        TextEscapeRevertSupport.commitCurrentValue(this);
        if (!FieldGroup.isProgrammaticChange()) {
            fireExternalDocumentListeners(null);
        }
    }

    /**
     * Re-resolves dynamic links in a rich payload and rebuilds the document when the resolved
     * payload differs from the current one.
     *
     * @return {@code true} when the document was rebuilt.
     */
    public boolean refreshDynamicLinks() {
        StyledDocument doc = getStyledDocument();
        if (doc == null || doc.getLength() <= 0) {
            return false;
        }
        String currentSerialized = RichNotesCodec.serialize(doc);
        // Plain text carries no link runs. Rebuilding it would only reset the layout and caret
        // during inline edits.
        if (!RichNotesCodec.isRichPayload(currentSerialized)) {
            return false; // pure plain text must be left untouched (no layout churn on inline edits)
        }
        String resolvedSerialized = RichNotesCodec.resolveDynamicLinksInPayload(currentSerialized);
        // An unchanged payload means no links moved, so the document is not rebuilt.
        if (java.util.Objects.equals(currentSerialized, resolvedSerialized)) {
            return false;
        }
        // Pending user edits are remembered before the rebuild. The snapshot is only re-committed
        // when there was nothing to revert; otherwise Escape would lose the user's original value.
        boolean hadPendingEscapeRevert = TextEscapeRevertSupport.hasPendingChanges(this);
        int priorCaret = getCaretPosition();
        // Link re-resolution is muted as a visual refresh so it never creates an undo step
        // or marks the page dirty.
        runVisualRefresh(() -> runWithAtomicGuardBypassed(() -> {
            RichNotesCodec.deserializeInto(resolvedSerialized, doc,
                getDefaultFontSize(), currentScale, resolveDefaultForeground(), resolveLinkColor());
            resetCleanInputAttributes();
            int maxPos = doc.getLength();
            // The old caret is kept but clamped, because resolved link text may be shorter than
            // before.
            setCaretPosition(Math.max(0, Math.min(priorCaret, maxPos)));
            syncInputAttributesFromCaret();
        }));
        if (searchQuery != null && !searchQuery.isEmpty()) {
            recomputeSearchMatches(false);
        }
        if (!hadPendingEscapeRevert) {
            TextEscapeRevertSupport.commitCurrentValue(this);
        }
        repaint();
        return true;
    }

    // -------------------------------------------------------------------------
    // RevertableValueComponent
    // -------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public Object getComponentValue() {
        return getValue();
    }

    /** {@inheritDoc} */
    @Override
    public void setComponentValue(Object value) {
        setValue(value);
    }
    
    /** {@inheritDoc} */
    @Override
    public String getRevertSnapshot() {
        return RichNotesCodec.serialize(getStyledDocument());
    }
    
    /** {@inheritDoc} */
    @Override
    public void restoreRevertSnapshot(String snapshot) {
        final String raw = (snapshot != null) ? snapshot : "";
        // The caret is captured before the snapshot is restored. Afterwards it is clamped to the
        // restored length, for example 30 becomes 18 when the snapshot has 18 characters.
        final int priorCaret = getCaretPosition();
        // Escape-revert restores a snapshot programmatically – neither a user edit nor dirty-marking.
        boolean prevSuppressChange = suppressChangeEvents;
        boolean prevSuppressExt = suppressExternalListeners;
        suppressChangeEvents = true;
        suppressExternalListeners = true;
        try {
            runWithAtomicGuardBypassed(() -> RichNotesCodec.deserializeInto(raw, getStyledDocument(),
                getDefaultFontSize(), currentScale, resolveDefaultForeground(), resolveLinkColor()));
            resetCleanInputAttributes();
            int maxPos = (getDocument() != null) ? getDocument().getLength() : 0;
            setCaretPosition(Math.max(0, Math.min(priorCaret, maxPos)));
            syncInputAttributesFromCaret();
        }
        finally {
            suppressChangeEvents = prevSuppressChange;
            suppressExternalListeners = prevSuppressExt;
        }
        if (searchQuery != null && !searchQuery.isEmpty()) {
            // Widerrufende Bearbeitung soll nicht durch veraltete Trefferbereiche beeinflusst werden.
            recomputeSearchMatches(false);
        }
        repaint();
        if (!FieldGroup.isProgrammaticChange()) {
            fireExternalDocumentListeners(null);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setEditable(boolean b) {
        super.setEditable(b);
    }

    /** {@inheritDoc} */
    @Override
    public void setDefaultPopupMenu() {
        DefaultPopupManager.addDefaultTextPopupMenu(this);
    }

    /** {@inheritDoc} */
    @Override
    public ApplyListener getApplyListener() {
        return applyListener;
    }

    /** {@inheritDoc} */
    @Override
    public void setApplyListener(ApplyListener applyListener) {
        this.applyListener = applyListener;
    }

    /**
     * Registers an additional document listener that is invoked for edits not muted as
     * internal visual refreshes.
     *
     * <p>This complements the internal apply routing and can be used by wrappers
     * that observe rich-text changes directly.</p>
     */
    @Override
    public void addDocumentListener(DocumentListener l) {
        // Null and duplicate registrations are ignored, so each listener gets each event once.
        // These listeners are kept separately and are called only through
        // fireExternalDocumentListeners.
        if (l != null && !externalDocumentListeners.contains(l)) {
            externalDocumentListeners.add(l);
        }
    }

    /**
     * Indicates whether {@link #fireCaretUpdate(CaretEvent)} is emitting a synthetic
     * refresh event requested by the formatting engine itself, so the link boundary
     * enforcement is skipped for it.
     */
    private boolean firingSyntheticCaretRefresh = false;

    /** Clears all current input (typing) attributes. */
    private void resetCleanInputAttributes() {
        MutableAttributeSet input = getInputAttributes();
        if (input != null) {
            input.removeAttributes(input);
        }
    }

    /**
     * Returns whether the given document position lies <b>strictly inside</b> a single non-null link
     * target, i.e. the character immediately to the left and the character immediately to the right
     * carry the <b>same</b> link target.
     *
     * <p>A caret that touches an edge (e.g. between a linked word and plain text) is
     * considered <i>not</i> inside the link, so it must not inherit newly typed characters.</p>
     *
     * @param doc    The styled document.
     * @param offset The caret offset.
     * @return {@code true} if strictly inside one link, {@code false} otherwise.
     */
    private boolean isStrictlyInsideSingleLink(StyledDocument doc, int offset) {
        // Offset 0 and the document end have no character on one side, so they can never be
        // strictly inside a link.
        if (doc == null || offset <= 0 || offset >= doc.getLength()) {
            return false;
        }
        String leftLink = getLinkTargetAtOffset(offset - 1);
        if (leftLink == null) {
            return false;
        }
        String rightLink = getLinkTargetAtOffset(offset);
        // Both neighbours must carry the identical target. Two adjacent but different links
        // meeting here count as an edge.
        return leftLink.equals(rightLink);
    }

    /**
     * Returns whether an active selection lies within one continuous, non-null link run
     * (start and end resolve to the same target) that continues before or after the selection.
     *
     * @param doc   The styled document.
     * @param start Selection start offset.
     * @param end   Selection end offset (exclusive).
     * @return {@code true} if the whole selection is part of one continuous link run.
     */
    private boolean isSelectionInsideContinualLink(StyledDocument doc, int start, int end) {
        // An empty, reversed or out-of-range selection is never inside a link.
        if (doc == null || start >= end || start < 0 || end > doc.getLength()) {
            return false;
        }
        String startLink = getLinkTargetAtOffset(start);
        String endLink = getLinkTargetAtOffset(end - 1);
        if (startLink == null || !startLink.equals(endLink)) {
            return false;
        }
        boolean continuesBefore = start > 0 && startLink.equals(getLinkTargetAtOffset(start - 1));
        boolean continuesAfter = end < doc.getLength() && startLink.equals(getLinkTargetAtOffset(end));
        // The run must extend beyond the selection on at least one side. A selection that exactly
        // covers a whole link does not count, so replacing it does not inherit the link.
        return continuesBefore || continuesAfter;
    }

    /**
     * Returns whether a caret position is strictly inside an <b>editable</b> text link, i.e. the
     * link is not a protected person link (canonical {@code p<id>}).
     *
     * @param doc    The styled document.
     * @param offset The caret offset.
     * @return {@code true} when the caret lies strictly inside an editable link.
     */
    private boolean isStrictlyInsideEditableLink(StyledDocument doc, int offset) {
        return isStrictlyInsideSingleLink(doc, offset)
            && RichNotesCodec.parsePersonLinkId(getLinkTargetAtOffset(offset)) == null;
    }

    /**
     * Returns whether an active selection lies within one continuous <b>editable</b>
     * (non-person) link run.
     *
     * @param doc   The styled document.
     * @param start Selection start offset.
     * @param end   Selection end offset (exclusive).
     * @return {@code true} when the selection is one continuous editable link run.
     */
    private boolean isSelectionInsideEditableLink(StyledDocument doc, int start, int end) {
        return isSelectionInsideContinualLink(doc, start, end)
            && RichNotesCodec.parsePersonLinkId(getLinkTargetAtOffset(start)) == null;
    }

    /**
     * Resolves the <b>entire</b> range of a person link <b>strictly enclosing</b> (not only touching)
     * {@code offset} – both side characters carry the same person-link target. Used by the document filter
     * to block any insertion into a person link.
     *
     * @param doc    The styled document.
     * @param offset Document position to probe.
     * @return A two-element {@code {start, end}} array (end exclusive), or null
     *         when the position is not strictly inside a person link.
     */
    private int[] findPersonLinkRangeStrictlyContaining(StyledDocument doc, int offset) {
        // This uses the same edge rule as isStrictlyInsideSingleLink, but only person-link targets
        // qualify. Editable links return null here.
        if (doc == null || offset <= 0 || offset >= doc.getLength()) {
            return null;
        }
        String leftLink = getLinkTargetAtOffset(offset - 1);
        if (leftLink == null || RichNotesCodec.parsePersonLinkId(leftLink) == null) {
            return null;
        }
        String rightLink = getLinkTargetAtOffset(offset);
        if (!leftLink.equals(rightLink)) {
            return null;
        }
        return findLinkRangeAt(offset);
    }

    /**
     * Expands the given range so that a person-link run at its start or end is fully included.
     * Non-person-link ranges stay untouched.
     *
     * <p>Expansion is driven strictly by the canonical {@code p<id>} targets, so an edit is never
     * stretched farther than the intersected person link.</p>
     *
     * @param doc   The styled document.
     * @param start Range start offset.
     * @param end   Range end offset (exclusive).
     * @return Expanded {@code {start, end}} array (end exclusive).
     */
    private int[] expandRangeToWholePersonLinks(StyledDocument doc, int start, int end) {
        int docLen = (doc != null) ? doc.getLength() : 0;
        // The range is clamped into the document and kept non-reversed. For example, start -2 and
        // end 50 in a 20-character document become 0..20.
        int rStart = Math.max(0, Math.min(start, docLen));
        int rEnd = Math.max(rStart, Math.min(end, docLen));
        if (doc == null || rStart >= rEnd) {
            return new int[] { rStart, rEnd };
        }
        // Expand backwards across the same protected person link
        String startTarget = getLinkTargetAtOffset(rStart);
        if (startTarget != null && RichNotesCodec.parsePersonLinkId(startTarget) != null) {
            // The backward scan stops at the first character with a different target, so it never
            // crosses into a neighbouring link.
            while (rStart > 0 && startTarget.equals(getLinkTargetAtOffset(rStart - 1))) {
                rStart--;
            }
        }
        // Expand forwards across the same protected person link
        String endTarget = getLinkTargetAtOffset(rEnd - 1);
        if (endTarget != null && RichNotesCodec.parsePersonLinkId(endTarget) != null) {
            while (rEnd < docLen && endTarget.equals(getLinkTargetAtOffset(rEnd))) {
                rEnd++;
            }
        }
        return new int[] { rStart, rEnd };
    }

    /**
     * Resolves the character range that formatting actions (bold/italic/color/size) apply to:
     *
     * <ul>
     *   <li><b>Selection</b> – the selection, expanded over person links at its edges.</li>
     *   <li><b>Caret</b> – if the caret sits strictly inside a person link, that whole link run;
     *       otherwise null.</li>
     * </ul>
     *
     * @return A two-element {@code {start, end}} array (end exclusive), or null when no range applies.
     */
    private int[] resolveFormattingTargetRange() {
        StyledDocument doc = getStyledDocument();
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (doc == null) {
            return null;
        }
        if (start < end) {
            // Any selection length → expand the range over whole person links.
            return expandRangeToWholePersonLinks(doc, start, end);
        }
        // Caret strictly inside a person link → anchor the full person-link run.
        return findPersonLinkRangeStrictlyContaining(doc, start);
    }

    /**
     * Returns whether {@code offset} lies at the very start of its paragraph (or the document) and
     * the character at it belongs to a link.
     *
     * <p>Such a paragraph start is treated as non-link text: plain text is typed normally and no
     * stale link attributes may be inherited.</p>
     *
     * @param doc    The styled document.
     * @param offset The caret offset.
     * @return {@code true} when the offset is a link-adjacent paragraph start, {@code false} otherwise.
     */
    private boolean isAtParagraphStartBeforeLink(StyledDocument doc, int offset) {
        if (doc == null || offset < 0 || offset >= doc.getLength()) {
            return false;
        }
        if (getLinkTargetAtOffset(offset) == null) {
            return false;
        }
        // The document start counts as a paragraph start.
        if (offset == 0) {
            return true;
        }
        Element para = doc.getParagraphElement(offset);
        return para != null && para.getStartOffset() == offset;
    }

    /**
     * Enforces the link boundary rule on the typing input attributes.
     *
     * <p>Edge placements are treated as non-link text: a stale link attribute must never leak
     * into new input.</p>
     *
     * @param fromCaretMove true for caret moves (a paragraph start before a link clears all input
     *                      attributes), false for edits such as {@link #replaceSelection(String)}.
     */
    private void enforceLinkBoundaryOnInputAttributes(boolean fromCaretMove) {
        StyledDocument doc = getStyledDocument();
        MutableAttributeSet input = getInputAttributes();
        if (doc == null || input == null || getCaret() == null) {
            return;
        }
        int dot = getCaret().getDot();
        int mark = getCaret().getMark();

        if (dot == mark) {
            // Never inherit a link at a caret edge: typing there must land as plain text.
            if (isStrictlyInsideEditableLink(doc, dot)) {
                // Interior caret: inherit link attrs so typed characters continue the link.
                if (input.getAttribute("stammbaum.linkTarget") == null) {
                    AttributeSet charAttrs = doc.getCharacterElement(dot).getAttributes();
                    Object linkObj = charAttrs.getAttribute("stammbaum.linkTarget");
                    if (linkObj instanceof String linkUri && !linkUri.isEmpty()) {
                        applyLinkAttributesToSet(input, linkUri, resolveLinkColor());
                    }
                }
            }
            else if (fromCaretMove && isAtParagraphStartBeforeLink(doc, dot)) {
                // Paragraph start before a link: clear ALL inherited attributes (bold/italic/size of the
                // next glyph), so typing there produces plain text.
                input.removeAttributes(input);
            }
            else if (input.getAttribute("stammbaum.linkTarget") != null) {
                // The same reset applies for edits. Other link carry-overs only lose the link
                // markers and keep their formatting.
                if (isAtParagraphStartBeforeLink(doc, dot)) {
                    // A caret at a link start must also fully reset stray inherited attrs
                    // (bold, italic, size …) – not merely strip the link flag.
                    input.removeAttributes(input);
                }
                else {
                    stripLinkFromInputAttributes();
                }
            }
        }
        else {
            // Only a selection within one editable link run may keep the link style for editing.
            int selStart = Math.min(dot, mark);
            int selEnd = Math.max(dot, mark);
            // A mixed or edge-touching selection must not pass a link to its replacement text.
            if (!isSelectionInsideEditableLink(doc, selStart, selEnd)) {
                stripLinkFromInputAttributes();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void fireCaretUpdate(CaretEvent e) {
        // The rule runs both before and after the listeners. Before, so listeners read corrected
        // attributes; after, because the caret update may itself reseed the input attributes.
        if (!firingSyntheticCaretRefresh) {
            enforceLinkBoundaryOnInputAttributes(true);
        }
        super.fireCaretUpdate(e);
        if (!firingSyntheticCaretRefresh) {
            enforceLinkBoundaryOnInputAttributes(true);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>The link boundary rule is enforced on the input attributes before the replacement, so
     * replaced text does not inherit a link it merely touches.</p>
     */
    @Override
    public void replaceSelection(String content) {
        // The rule runs with fromCaretMove false, so a paragraph start before a link only loses
        // the link markers and keeps the typed formatting.
        enforceLinkBoundaryOnInputAttributes(false);
        super.replaceSelection(content);
    }

    /**
     * Seeds the input typing attributes from the run to the left of the caret.
     *
     * <p>The link target is only inherited when the caret lies strictly inside an editable link.
     * At offset 0 the first character is sampled, unless it belongs to a link, in which case the
     * input attributes stay empty.</p>
     */
    private void syncInputAttributesFromCaret() {
        StyledDocument doc = getStyledDocument();
        MutableAttributeSet input = getInputAttributes();
        if (doc == null || input == null) {
            return;
        }
        input.removeAttributes(input);
        if (doc.getLength() == 0) {
            return;
        }
        int dot = getCaretPosition();
        if (dot <= 0) {
            // At offset 0 there is no left neighbour. Sampling the first character would pull its
            // link into the input attributes, so a leading link leaves them empty.
            if (getLinkTargetAtOffset(0) != null) {
                return; // Insert at offset 0 never joins a leading link run
            }
            AttributeSet charAttrs = doc.getCharacterElement(0).getAttributes();
            copyNonLinkTypingAttributes(charAttrs, input);
            return;
        }
        // Inherit the link only when strictly between two *editable* (non-person) link characters.
        int samplePos = Math.min(dot - 1, doc.getLength() - 1);
        AttributeSet charAttrs = doc.getCharacterElement(samplePos).getAttributes();
        if (isStrictlyInsideEditableLink(doc, dot)) {
            // The caret sits strictly between two characters of the same editable link, so the
            // typing attributes take the link as well and new text continues that link. At every
            // edge the link is left out, so text typed right before or after a link stays plain.
            copyAllTypingAttributesIncludingLink(charAttrs, input, resolveLinkColor());
        }
        else {
            copyNonLinkTypingAttributes(charAttrs, input);
        }
    }

    /** Copies all formatting typing attributes from {@code src} into {@code dst}, including link status. */
    private static void copyAllTypingAttributesIncludingLink(AttributeSet src, MutableAttributeSet dst, Color linkCol) {
        copyNonLinkTypingAttributes(src, dst);
        Object linkObj = src.getAttribute("stammbaum.linkTarget");
        if (linkObj instanceof String linkUri && !linkUri.isEmpty()) {
            applyLinkAttributesToSet(dst, linkUri, linkCol);
        }
    }

    /** Copies non-link typing attributes from {@code src} into {@code dst} to keep styling continuity. */
    private static void copyNonLinkTypingAttributes(AttributeSet src, MutableAttributeSet dst) {
        if (StyleConstants.isBold(src)) {
            StyleConstants.setBold(dst, true);
        }
        if (StyleConstants.isItalic(src)) {
            StyleConstants.setItalic(dst, true);
        }
        // The underline of a link run belongs to the link and is not inherited as formatting
        boolean hasLink = src.getAttribute("stammbaum.linkTarget") != null;
        // A link's underline is part of the link style. Copying it as formatting would underline
        // the plain text typed after the link.
        if (!hasLink && StyleConstants.isUnderline(src)) {
            StyleConstants.setUnderline(dst, true);
        }
        if (StyleConstants.isStrikeThrough(src)) {
            StyleConstants.setStrikeThrough(dst, true);
        }
        Object userFg = src.getAttribute("stammbaum.userForeground");
        // An explicit colour is copied only if it parses. The hex is kept next to the Color so
        // serialization can restore the user's choice.
        if (userFg instanceof String hex) {
            Color parsed = RichNotesCodec.parseColorHex(hex);
            if (parsed != null) {
                dst.addAttribute("stammbaum.userForeground", hex);
                StyleConstants.setForeground(dst, parsed);
            }
        }
        Object userFs = src.getAttribute("stammbaum.userFontSize");
        if (userFs instanceof Integer pt && pt > 0) {
            dst.addAttribute("stammbaum.userFontSize", pt);
            // Only a font size that is set on the run itself is copied. A size inherited through a
            // parent is ignored.
            if (src.isDefined(StyleConstants.FontSize)) {
                StyleConstants.setFontSize(dst, StyleConstants.getFontSize(src));
            }
        }
    }

    // -------------------------------------------------------------------------
    // Formatting models (bold / italic / underline) for toolbar buttons
    // -------------------------------------------------------------------------

    /** Returns whether bold is currently active across the selection (or at the caret). */
    public boolean isSelectionBold() {
        return hasBooleanStyleAcrossSelectionOrCaret(StyleConstants::isBold);
    }

    /** Returns whether italic is currently active across the selection (or at the caret). */
    public boolean isSelectionItalic() {
        return hasBooleanStyleAcrossSelectionOrCaret(StyleConstants::isItalic);
    }

    /** Returns whether underline is currently active across the selection (or at the caret). */
    public boolean isSelectionUnderline() {
        return hasBooleanStyleAcrossSelectionOrCaret(StyleConstants::isUnderline);
    }

    /** Returns whether strikethrough is currently active across the selection (or at the caret). */
    public boolean isSelectionStrikeThrough() {
        return hasBooleanStyleAcrossSelectionOrCaret(StyleConstants::isStrikeThrough);
    }

    private boolean hasBooleanStyleAcrossSelectionOrCaret(Predicate<AttributeSet> predicate) {
        StyledDocument doc = getStyledDocument();
        int[] range = resolveFormattingTargetRange(); // selection expanded over person links
        // The style counts as active only if every run in the range has it. One plain run makes
        // the toggle switch the style on.
        if (doc != null && range != null && range[0] < range[1]) {
            for (int pos = range[0]; pos < range[1]; ) {
                Element elem = doc.getCharacterElement(pos);
                if (!predicate.test(elem.getAttributes())) {
                    return false;
                }
                // Advance element-wise: one probe per distinct character run instead of per character
                pos = Math.max(pos + 1, elem.getEndOffset());
            }
            return true;
        }
        // With no range, the typing attributes decide the state. The toolbar then shows what the
        // next typed character will look like.
        return predicate.test(getInputAttributes());
    }

    /** Toggles bold over the selection, or sets bold typing attributes for the next characters. */
    public void toggleBold() {
        // The target value is computed once before the transform, so every slice gets the same
        // setting even though each slice has different current attributes.
        boolean target = !isSelectionBold();
        applyRunTransform(attrs -> {
            if (target) {
                StyleConstants.setBold(attrs, true);
            }
            else {
                attrs.removeAttribute(StyleConstants.Bold);
            }
        });
    }

    /** Toggles italic over the selection, or sets italic typing attributes for the next characters. */
    public void toggleItalic() {
        boolean target = !isSelectionItalic();
        applyRunTransform(attrs -> {
            if (target) {
                StyleConstants.setItalic(attrs, true);
            }
            else {
                attrs.removeAttribute(StyleConstants.Italic);
            }
        });
    }

    /** Toggles underline over the selection, or sets underline typing attributes for the next characters. */
    public void toggleUnderline() {
        boolean target = !isSelectionUnderline();
        applyRunTransform(attrs -> {
            if (target) {
                StyleConstants.setUnderline(attrs, true);
            }
            else if (attrs.getAttribute("stammbaum.linkTarget") == null) {
                attrs.removeAttribute(StyleConstants.Underline);
            }
            else {
                StyleConstants.setUnderline(attrs, false);
            }
        });
    }

    /** Toggles strikethrough over the selection, or sets strikethrough typing attributes for the next characters. */
    public void toggleStrikeThrough() {
        boolean target = !isSelectionStrikeThrough();
        applyRunTransform(attrs -> {
            if (target) {
                StyleConstants.setStrikeThrough(attrs, true);
            }
            else {
                attrs.removeAttribute(StyleConstants.StrikeThrough);
            }
        });
    }

    /**
     * Returns the explicit user font size stored for the selection/caret, or null when the
     * run inherits the component default (no explicit override).
     */
    public Integer getSelectionUserFontSize() {
        AttributeSet attrs = getRepresentativeAttributes();
        Object val = attrs != null ? attrs.getAttribute("stammbaum.userFontSize") : null;
        return (val instanceof Integer pt && pt > 0) ? pt : null;
    }

    /**
     * Applies an explicit base font size (un-zoomed points) to the selected range or typing
     * attributes. {@code null} clears the override and restores the component default size.
     *
     * @param basePtSize Base font size in points (not zoom-scaled), or null to reset.
     */
    public void applyFontSize(Integer basePtSize) {
        // A null, zero or negative size resets the override.
        final Integer normalized = (basePtSize != null && basePtSize > 0) ? basePtSize : null;
        applyRunTransform(attrs -> {
            if (normalized == null) {
                attrs.removeAttribute("stammbaum.userFontSize");
                attrs.removeAttribute(StyleConstants.FontSize);
            }
            else {
                attrs.addAttribute("stammbaum.userFontSize", normalized);
                // The base size is stored unzoomed alongside the zoom-scaled size that is
                // displayed. Later zoom changes can then rescale the run from its base size.
                StyleConstants.setFontSize(attrs, RichNotesCodec.computeScaledFontSize(normalized, currentScale));
            }
        });
    }

    /**
     * Returns the explicit user foreground color stored for the selection/caret, or null
     * when the run has no explicit user color.
     */
    public Color getSelectionUserColor() {
        AttributeSet attrs = getRepresentativeAttributes();
        if (attrs == null) {
            return null;
        }
        Object hexObj = attrs.getAttribute("stammbaum.userForeground");
        if (hexObj instanceof String hex) {
            return RichNotesCodec.parseColorHex(hex);
        }
        return null;
    }

    /**
     * Applies an explicit foreground color to the selection or typing attributes.
     *
     * <p>A null color removes the explicit color again and restores the link color for link
     * runs or the default foreground otherwise.</p>
     *
     * @param color Foreground color to apply, or null to remove the explicit color.
     */
    public void applyForegroundColor(Color color) {
        // Colour is stored as hex and parsed back. If conversion or parsing gives null, the
        // explicit colour is removed rather than set.
        String hex = RichNotesCodec.toColorHex(color);
        final Color parsed = (hex != null) ? RichNotesCodec.parseColorHex(hex) : null;
        Color linkCol = resolveLinkColor();
        applyRunTransform(attrs -> {
            if (parsed == null) {
                attrs.removeAttribute("stammbaum.userForeground");
                // Removing the user colour from a link run restores the link colour, so the link
                // does not fall back to the plain foreground.
                if (attrs.getAttribute("stammbaum.linkTarget") != null && linkCol != null) {
                    StyleConstants.setForeground(attrs, linkCol);
                }
                else {
                    attrs.removeAttribute(StyleConstants.Foreground);
                }
            }
            else {
                attrs.addAttribute("stammbaum.userForeground", hex);
                StyleConstants.setForeground(attrs, parsed);
            }
        });
    }

    /**
     * Removes all explicit formatting (bold, italic, underline, size overrides, explicit notes
     * colors) from the selected range or typing attributes, keeping only the link target
     * together with its link styling.
     */
    public void clearFormatting() {
        Color linkCol = resolveLinkColor();
        int[] range = resolveFormattingTargetRange(); // clearing must cover whole person links too
        // With no selection and no enclosing person link, only the typing attributes are cleared.
        if (range == null || range[0] >= range[1]) {
            resetCleanInputAttributes();
            fireCaretPositionRefresh();
            return;
        }
        final int start = range[0];
        final int end = range[1];
        runUserCompoundEdit(() -> {
            StyledDocument doc = getStyledDocument();
            List<int[]> slices = collectElementSlices(doc, start, end);
            // Build all cleared slice attribute sets first, then apply them
            List<SimpleAttributeSet> updatedSets = new ArrayList<>(slices.size());
            for (int[] slice : slices) {
                AttributeSet existing = doc.getCharacterElement(slice[0]).getAttributes();
                SimpleAttributeSet clean = new SimpleAttributeSet();
                Object linkObj = existing.getAttribute("stammbaum.linkTarget");
                if (linkObj instanceof String link && !link.isEmpty()) {
                    clean.addAttribute("stammbaum.linkTarget", link);
                    StyleConstants.setUnderline(clean, true);
                    if (linkCol != null) {
                        StyleConstants.setForeground(clean, linkCol);
                    }
                }
                updatedSets.add(clean);
            }
            for (int i = 0; i < slices.size(); i++) {
                int[] slice = slices.get(i);
                // The replace flag true discards every old attribute. Only the link markers
                // rebuilt above survive.
                doc.setCharacterAttributes(slice[0], slice[1] - slice[0], updatedSets.get(i), true);
            }
            resetCleanInputAttributes();
        });
    }

    // -------------------------------------------------------------------------
    // Toggle/transform core (real per-run document attribute mutation)
    // -------------------------------------------------------------------------

    /** Resolves attributes of the first character in the selection, or the input attributes at the caret. */
    private AttributeSet getRepresentativeAttributes() {
        StyledDocument doc = getStyledDocument();
        int[] range = resolveFormattingTargetRange();
        if (doc != null && range != null && range[0] < range[1]) {
            return doc.getCharacterElement(range[0]).getAttributes();
        }
        return getInputAttributes();
    }

    /**
     * Applies a mutation to the selected range attribute-set-wise, or to the typing attributes when
     * no selection is present, then triggers a caret-position refresh.
     *
     * <p>The mutation is applied to a fresh copy of the current run attributes per character element,
     * preserving all other attributes (font, family, non-conflicting styles) and retaining the link
     * target for materialized links.</p>
     */
    private void applyRunTransform(Consumer<MutableAttributeSet> mutator) {
        StyledDocument doc = getStyledDocument();
        if (doc == null) {
            return;
        }
        int[] range = resolveFormattingTargetRange(); // selection expanded over person links
        if (range != null && range[0] < range[1]) {
            final int start = range[0];
            final int end = range[1];
            // One logical user formatting edit: must not fire the apply listener once per slice.
            runUserCompoundEdit(() -> {
                // Build all per-slice attribute sets first, then apply them.
                List<int[]> slices = collectElementSlices(doc, start, end);
                List<SimpleAttributeSet> updatedSets = new ArrayList<>(slices.size());
                for (int[] slice : slices) {
                    SimpleAttributeSet copy = new SimpleAttributeSet(doc.getCharacterElement(slice[0]).getAttributes());
                    // The copied ResolveAttribute is removed so that a parent style is not stored
                    // as a character attribute of the run.
                    copy.removeAttribute(StyleConstants.ResolveAttribute);
                    mutator.accept(copy);
                    updatedSets.add(copy);
                }
                for (int i = 0; i < slices.size(); i++) {
                    int[] slice = slices.get(i);
                    // These are written with the replace flag. The copy already holds every
                    // attribute worth keeping, so removed attributes really disappear.
                    doc.setCharacterAttributes(slice[0], slice[1] - slice[0], updatedSets.get(i), true);
                }
                // With an active selection, the typing attributes get the same change.
                MutableAttributeSet input = getInputAttributes();
                // The input attributes follow only for a real selection. A selection that was only
                // expanded from a caret inside a person link leaves the typing style alone.
                if (input != null && getSelectionStart() < getSelectionEnd()) {
                    mutator.accept(input);
                }
            });
            // The refresh runs after the compound edit has finished, so toolbar listeners read the
            // final attributes.
            fireCaretPositionRefresh();
        }
        else {
            MutableAttributeSet input = getInputAttributes();
            if (input != null) {
                mutator.accept(input);
            }
            fireCaretPositionRefresh();
        }
    }

    /**
     * Splits a document range into per-character-element slices, so each slice can be attributed
     * with run-specific adjustments.
     *
     * @param doc   The styled document.
     * @param start Range start offset.
     * @param end   Range end offset (exclusive).
     * @return List of {@code {sliceStart, sliceEnd}} pairs.
     */
    private static List<int[]> collectElementSlices(StyledDocument doc, int start, int end) {
        List<int[]> slices = new ArrayList<>();
        int limit = Math.min(end, doc.getLength());
        for (int pos = Math.max(0, start); pos < limit; ) {
            Element elem = doc.getCharacterElement(pos);
            // A slice never passes the range limit, even when the element runs past it. For
            // example, with range 3..10 and elements 0..5, 5..20 the slices are 3..5 and 5..10.
            int sliceEnd = Math.min(limit, Math.max(pos + 1, elem.getEndOffset()));
            slices.add(new int[] { pos, sliceEnd });
            pos = sliceEnd;
        }
        return slices;
    }

    /** Fires a synthetic caret update so toolbar button states refresh after formatting changes. */
    private void fireCaretPositionRefresh() {
        boolean prev = firingSyntheticCaretRefresh;
        // This flag keeps fireCaretUpdate from re-running the link boundary rule on the typing
        // attributes that a format action has just set.
        firingSyntheticCaretRefresh = true;
        try {
            fireCaretUpdate(new CaretEvent(this) {
                private static final long serialVersionUID = 1L;

                @Override
                public int getDot() {
                    // Dot and mark are read live, so listeners see the caret as it is when the
                    // event is handled.
                    return getCaretPosition();
                }

                @Override
                public int getMark() {
                    return (getCaret() != null) ? getCaret().getMark() : getCaretPosition();
                }
            });
        }
        finally {
            firingSyntheticCaretRefresh = prev;
        }
    }

    // -------------------------------------------------------------------------
    // Hyperlinks – materialized as run attributes (target + underline)
    // -------------------------------------------------------------------------

    /**
     * Resolves the link target of the character at the given document offset.
     *
     * @param offset Document offset.
     * @return The link target string, or null if the character is not part of a link.
     */
    public String getLinkTargetAtOffset(int offset) {
        StyledDocument doc = getStyledDocument();
        if (doc == null) {
            return null;
        }
        if (offset < 0 || offset >= doc.getLength()) {
            return null;
        }
        Object attr = doc.getCharacterElement(offset).getAttributes()
            .getAttribute("stammbaum.linkTarget");
        // An empty target string is treated the same as no link.
        return (attr instanceof String s && !s.isEmpty()) ? s : null;
    }

    /**
     * Finds the full character range of the (contiguous) link containing the given offset.
     *
     * @param offset Document offset.
     * @return A two-element {@code {start, end}} array (end exclusive), or null if no link in range.
     */
    private int[] findLinkRangeAt(int offset) {
        StyledDocument doc = getStyledDocument();
        if (doc == null || doc.getLength() == 0) {
            return null;
        }
        int offsetResolved = -1;
        if (offset >= 0 && offset < doc.getLength() && getLinkTargetAtOffset(offset) != null) {
            offsetResolved = offset;
        }
        else if (offset > 0 && offset <= doc.getLength() && getLinkTargetAtOffset(offset - 1) != null) {
            // Caret right behind a link word → use the preceding position
            offsetResolved = offset - 1;
        }
        if (offsetResolved < 0) {
            return null;
        }
        String target = getLinkTargetAtOffset(offsetResolved);
        if (target == null) {
            return null;
        }
        int start = offsetResolved;
        // The range covers only contiguous characters with the identical target. Two separate runs
        // of the same link are two ranges.
        while (start > 0 && target.equals(getLinkTargetAtOffset(start - 1))) {
            start--;
        }
        int end = offsetResolved + 1;
        while (end < doc.getLength() && target.equals(getLinkTargetAtOffset(end))) {
            end++;
        }
        return new int[] { start, end };
    }

    /**
     * Resolves the link target relevant for the current selection/caret:
     * <ul>
     *   <li>With a non-empty selection: the link target of the first linked selected character, or null.</li>
     *   <li>With a collapsed caret: the link under or directly behind the caret.</li>
     * </ul>
     *
     * @return Link target under the selection/caret, or null.
     */
    public String getLinkTargetAtSelectionOrCaret() {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        if (selStart < selEnd) {
            for (int i = selStart; i < selEnd; i++) {
                String t = getLinkTargetAtOffset(i);
                if (t != null) {
                    return t;
                }
            }
            return null;
        }
        int[] range = findLinkRangeAt(getCaretPosition());
        return (range != null) ? getLinkTargetAtOffset(range[0]) : null;
    }

    /**
     * Resolves the selected text, or the visible text of the link at the caret.
     *
     * @return The text, or an empty string when no link is present.
     */
    public String getLinkTextAtSelectionOrCaret() {
        StyledDocument doc = getStyledDocument();
        if (doc == null) {
            return "";
        }
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        try {
            if (selStart < selEnd) {
                return doc.getText(selStart, selEnd - selStart);
            }
            int[] range = findLinkRangeAt(getCaretPosition());
            return (range != null) ? doc.getText(range[0], range[1] - range[0]) : "";
        }
        catch (BadLocationException e) {
            return "";
        }
    }

    /**
     * Inserts a new link or updates an existing one at the current selection/caret.
     *
     * <p>Behavior:
     * <ul>
     *   <li>With a selection: updates the covered range (target and, if provided, text).</li>
     *   <li>With the caret on/behind a link: updates the whole covered link range (target and,
     *       if provided, text).</li>
     *   <li>Otherwise: inserts a new link run with the given text (or the target as text) at the
     *       caret and places the caret behind the inserted link.</li>
     * </ul>
     * Person links always use the display text resolved for the person.
     * Updates preserve the original run style and only add the link marker
     * so that existing formatting stays intact.</p>
     *
     * @param targetUri Link target (URL or internal reference); must not be empty.
     * @param displayText Link display text (empty keeps the covered/default text).
     */
    public void insertOrUpdateLink(String targetUri, String displayText) {
        if (targetUri == null || targetUri.isBlank()) {
            return;
        }
        final String cleanUri = targetUri.trim();
        StyledDocument doc = getStyledDocument();
        if (doc == null) {
            return;
        }
        Color linkCol = resolveLinkColor();
        Integer personId = RichNotesCodec.parsePersonLinkId(cleanUri);
        // Person links always carry the display text resolved for the person.
        final String enforcedPersonText = (personId != null)
            ? RichNotesCodec.resolvePersonLinkDisplayText(personId, displayText) : null;
        // The whole insert or update is one compound edit. The guard is bypassed because this code
        // writes person-link runs itself.
        runUserCompoundEdit(() -> runWithAtomicGuardBypassed(() -> {
            try {
                int rawSelStart = getSelectionStart();
                int rawSelEnd = getSelectionEnd();
                if (rawSelStart < rawSelEnd) {
                    // Expand the selection over person links at its edges.
                    int[] expandedSel = expandRangeToWholePersonLinks(doc, rawSelStart, rawSelEnd);
                    int selStart = expandedSel[0];
                    int selEnd = expandedSel[1];
                    String currentSelText = doc.getText(selStart, selEnd - selStart);
                    String desiredText = (enforcedPersonText != null) ? enforcedPersonText
                        : ((displayText != null && !displayText.isEmpty()) ? displayText : currentSelText);
                    // When the text is unchanged, only attributes are changed, so per-run
                    // formatting survives. Person links always take the replace branch, because
                    // their text is enforced.
                    if (enforcedPersonText == null && Objects.equals(currentSelText, desiredText)) {
                        // Apply the link attributes slice-wise so run-specific attributes (size, emphasis,
                        // notes colors) survive the link materialization like every other format action.
                        List<int[]> slices = collectElementSlices(doc, selStart, selEnd);
                        List<SimpleAttributeSet> updatedSets = new ArrayList<>(slices.size());
                        for (int[] slice : slices) {
                            SimpleAttributeSet copy = new SimpleAttributeSet(doc.getCharacterElement(slice[0]).getAttributes());
                            copy.removeAttribute(StyleConstants.ResolveAttribute);
                            applyLinkAttributesToSet(copy, cleanUri, linkCol);
                            updatedSets.add(copy);
                        }
                        for (int i = 0; i < slices.size(); i++) {
                            int[] slice = slices.get(i);
                            doc.setCharacterAttributes(slice[0], slice[1] - slice[0], updatedSets.get(i), true);
                        }
                        // Caret behind the link - typing right behind a link must stay plain text
                        setCaretPosition(selEnd);
                    }
                    else {
                        // A replacement takes its style from the first selected character for the
                        // whole new text. Mixed formatting inside the old selection is therefore
                        // lost.
                        SimpleAttributeSet baseAttrs = new SimpleAttributeSet(doc.getCharacterElement(selStart).getAttributes());
                        baseAttrs.removeAttribute(StyleConstants.ResolveAttribute);
                        applyLinkAttributesToSet(baseAttrs, cleanUri, linkCol);
                        doc.remove(selStart, selEnd - selStart);
                        doc.insertString(selStart, desiredText, baseAttrs);
                        // Caret behind the replaced link text
                        setCaretPosition(selStart + desiredText.length());
                    }
                    // The caret now sits right behind the link. Stripping the input link keeps the
                    // next typed text plain.
                    stripLinkFromInputAttributes();
                    return;
                }
                int caret = getCaretPosition();
                int[] existingRange = findLinkRangeAt(caret);
                if (existingRange != null) {
                    int rStart = existingRange[0];
                    int rEnd = existingRange[1];
                    String existingText = doc.getText(rStart, rEnd - rStart);
                    String desiredText = (enforcedPersonText != null) ? enforcedPersonText
                        : ((displayText != null && !displayText.isEmpty()) ? displayText : existingText);
                    SimpleAttributeSet baseAttrs = new SimpleAttributeSet(doc.getCharacterElement(rStart).getAttributes());
                    baseAttrs.removeAttribute(StyleConstants.ResolveAttribute);
                    applyLinkAttributesToSet(baseAttrs, cleanUri, linkCol);
                    if (!Objects.equals(existingText, desiredText)) {
                        doc.remove(rStart, rEnd - rStart);
                        doc.insertString(rStart, desiredText, baseAttrs);
                        // Caret behind the replaced link text
                        setCaretPosition(rStart + desiredText.length());
                    }
                    else {
                        doc.setCharacterAttributes(rStart, rEnd - rStart, baseAttrs, true);
                        // Pure attribute edit: caret behind the link, next typing stays plain text
                        setCaretPosition(rEnd);
                    }
                    stripLinkFromInputAttributes();
                    return;
                }
                String textToInsert = (enforcedPersonText != null) ? enforcedPersonText
                    : ((displayText != null && !displayText.isEmpty()) ? displayText : cleanUri);
                SimpleAttributeSet insertAttrs = new SimpleAttributeSet(getInputAttributes());
                insertAttrs.removeAttribute(StyleConstants.ResolveAttribute);
                applyLinkAttributesToSet(insertAttrs, cleanUri, linkCol);
                // A new link is inserted with the current typing style plus the link markers.
                doc.insertString(caret, textToInsert, insertAttrs);
                setCaretPosition(caret + textToInsert.length());
                stripLinkFromInputAttributes();
            }
            catch (BadLocationException e) {
                // ignore: invalid position, link is not inserted
            }
        }));
        fireCaretPositionRefresh();
    }

    private static void applyLinkAttributesToSet(MutableAttributeSet attrs, String targetUri, Color linkCol) {
        attrs.addAttribute("stammbaum.linkTarget", targetUri);
        StyleConstants.setUnderline(attrs, true);
        // Preserve a user-defined foreground; otherwise link runs take the given link color.
        if (attrs.getAttribute("stammbaum.userForeground") == null && linkCol != null) {
            StyleConstants.setForeground(attrs, linkCol);
        }
    }

    /** Removes link markers from the typing input attributes and restores editable style defaults. */
    private void stripLinkFromInputAttributes() {
        MutableAttributeSet input = getInputAttributes();
        if (input == null) {
            return;
        }
        // Underline and colour are only removed when a link was present, so an underline the user
        // set on plain text stays.
        boolean hadLink = input.getAttribute("stammbaum.linkTarget") != null;
        input.removeAttribute("stammbaum.linkTarget");
        if (hadLink) {
            input.removeAttribute(StyleConstants.Underline);
            if (input.getAttribute("stammbaum.userForeground") == null) {
                input.removeAttribute(StyleConstants.Foreground);
            }
        }
    }

    /**
     * Removes the link from the selection/caret range (only link markers, not the text).
     *
     * @return {@code true} if a link was removed, {@code false} if none was present.
     */
    public boolean removeLinkAtSelectionOrCaret() {
        StyledDocument doc = getStyledDocument();
        if (doc == null || doc.getLength() == 0) {
            return false;
        }
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        int removeStart;
        int removeEnd;
        if (selStart < selEnd) {
            // Only act when the selection touches a link, then expand over the links at both
            // selection edges so no link is cut off mid-link.
            boolean anyLink = false;
            for (int i = selStart; i < selEnd; i++) {
                if (getLinkTargetAtOffset(i) != null) {
                    anyLink = true;
                    break;
                }
            }
            if (!anyLink) {
                return false;
            }
            int[] leftSpan = (getLinkTargetAtOffset(selStart) != null) ? findLinkRangeAt(selStart) : null;
            int[] rightSpan = findLinkRangeAt(selEnd - 1);
            // Links cut by either selection edge are removed in full. For example, selection 5..9
            // with link 2..7 becomes the range 2..9.
            removeStart = (leftSpan != null) ? Math.min(selStart, leftSpan[0]) : selStart;
            removeEnd = (rightSpan != null) ? Math.max(selEnd, rightSpan[1]) : selEnd;
        }
        else {
            // Without a selection: remove the whole link range under/behind the caret
            int[] range = findLinkRangeAt(getCaretPosition());
            if (range == null) {
                return false;
            }
            removeStart = range[0];
            removeEnd = range[1];
        }
        final int rStart = removeStart;
        final int rEnd = removeEnd;
        runUserCompoundEdit(() -> {
            // Per slice: strip only the link attributes and drop the link color unless the user keeps
            // an explicit color (preserves all other formatting).
            List<int[]> slices = collectElementSlices(doc, rStart, rEnd);
            List<SimpleAttributeSet> updatedSets = new ArrayList<>(slices.size());
            for (int[] slice : slices) {
                SimpleAttributeSet copy = new SimpleAttributeSet(doc.getCharacterElement(slice[0]).getAttributes());
                copy.removeAttribute(StyleConstants.ResolveAttribute);
                if (copy.getAttribute("stammbaum.linkTarget") != null) {
                    copy.removeAttribute("stammbaum.linkTarget");
                    copy.removeAttribute(StyleConstants.Underline);
                    if (copy.getAttribute("stammbaum.userForeground") == null) {
                        copy.removeAttribute(StyleConstants.Foreground);
                    }
                }
                updatedSets.add(copy);
            }
            for (int i = 0; i < slices.size(); i++) {
                int[] slice = slices.get(i);
                doc.setCharacterAttributes(slice[0], slice[1] - slice[0], updatedSets.get(i), true);
            }
            stripLinkFromInputAttributes();
        });
        fireCaretPositionRefresh();
        return true;
    }

    /**
     * Registers a handler that is invoked when a link is activated.
     *
     * @param handler Handler receiving the resolved link target, or null to unregister.
     */
    public void setLinkActivationHandler(Consumer<String> handler) {
        this.linkActivationHandler = handler;
    }

    /**
     * Activates the link under/behind the current selection/caret via the registered handler.
     *
     * @return {@code true} if a link was found and activated, otherwise {@code false}.
     */
    public boolean activateLinkAtSelectionOrCaret() {
        String target = getLinkTargetAtSelectionOrCaret();
        if (target == null || target.isEmpty()) {
            return false;
        }
        activateLink(target);
        return true;
    }

    /**
     * Activates a link target directly via the registered handler.
     *
     * @param targetUri Link target (URL or internal reference).
     */
    public void activateLink(String targetUri) {
        if (targetUri == null || targetUri.isBlank()) {
            return;
        }
        if (linkActivationHandler != null) {
            // The target is trimmed before it reaches the handler, and nothing happens when no
            // handler is registered.
            linkActivationHandler.accept(targetUri.trim());
        }
    }

    /** Returns the gedimmte Platzhalter-Hinweistext (null/leer = keiner). */
    public String getPlaceholderText() {
        return placeholderText;
    }

    /** Setzt den gedimmten Platzhalter-Hinweistext, der solange das Dokument leer ist gezeichnet wird. */
    public void setPlaceholderText(String placeholderText) {
        this.placeholderText = placeholderText;
        repaint();
    }

    /** Returns the current in-field edit-search query. */
    public String getSearchQuery() {
        return searchQuery;
    }

    /** Returns the number of edit-search matches in the current text. */
    public int getSearchMatchCount() {
        return searchMatches.size();
    }

    /** Returns the index of the currently active edit-search match (or -1 if none). */
    public int getActiveSearchMatchIndex() {
        return activeSearchMatchIndex;
    }

    /**
     * Setzt den Suchbegriff für die In-Field Bearbeitungssuche. Positioniert auf
     * dem ersten Treffer und scrollt ihn sichtbar.
     *
     * @param query Suchbegriff (null/leer = keine Treffer).
     */
    public void setSearchQuery(String query) {
        String normalized = (query != null) ? query : "";
        if (Objects.equals(searchQuery, normalized)) {
            return;
        }
        searchQuery = normalized;
        // The index is set before the rescan, so the first match becomes active.
        // recomputeSearchMatches clamps it if no match exists.
        activeSearchMatchIndex = 0;
        recomputeSearchMatches(true);
    }

    /** Hebt die laufende In-Field Bearbeitungssuche auf und entfernt alle Treffer-Markierungen. */
    public void clearSearch() {
        if ((searchQuery == null || searchQuery.isEmpty()) && searchHighlightTags.isEmpty()) {
            return;
        }
        searchQuery = "";
        searchMatches.clear();
        activeSearchMatchIndex = -1;
        clearSearchHighlights();
        repaint();
    }

    /** Springt zum nächsten Suchtreffer (wrapping) und scrollt ihn sichtbar. */
    public void nextSearchMatch() {
        if (searchMatches.isEmpty()) {
            return;
        }
        // The index wraps around. For example, with 3 matches the order is 0→1→2→0; backwards, 0
        // becomes (0-1+3)%3=2.
        activeSearchMatchIndex = (activeSearchMatchIndex + 1) % searchMatches.size();
        refreshSearchHighlights();
        scrollActiveMatchIntoView();
    }

    /** Springt zum vorigen Suchtreffer (wrapping) und scrollt ihn sichtbar. */
    public void previousSearchMatch() {
        if (searchMatches.isEmpty()) {
            return;
        }
        activeSearchMatchIndex = (activeSearchMatchIndex - 1 + searchMatches.size()) % searchMatches.size();
        refreshSearchHighlights();
        scrollActiveMatchIntoView();
    }

    /** Ermittelt alle Treffer des aktuellen Suchbegriffs im aktuellen Text neu. */
    private void recomputeSearchMatches(boolean scrollToActive) {
        searchMatches.clear();
        clearSearchHighlights();
        if (searchQuery == null || searchQuery.isEmpty()) {
            activeSearchMatchIndex = -1;
            repaint();
            return;
        }
        String plain = getText();
        if (plain == null || plain.isEmpty()) {
            activeSearchMatchIndex = -1;
            repaint();
            return;
        }
        // Matching is case-insensitive via Locale.ROOT. Offsets are taken from the lowercased
        // text, so they are only right while lowercasing keeps the length.
        String hay = plain.toLowerCase(Locale.ROOT);
        String needle = searchQuery.toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            activeSearchMatchIndex = -1;
            repaint();
            return;
        }
        int nLen = needle.length();
        for (int idx = 0; idx + nLen <= hay.length();) {
            int found = hay.indexOf(needle, idx);
            if (found < 0) {
                break;
            }
            searchMatches.add(new int[] { found, found + nLen });
            // The scan moves past each match, so matches never overlap. For example, "aa" in
            // "aaaa" gives 0..2 and 2..4.
            idx = found + Math.max(1, nLen);
        }
        if (searchMatches.isEmpty()) {
            activeSearchMatchIndex = -1;
        }
        else if (activeSearchMatchIndex < 0 || activeSearchMatchIndex >= searchMatches.size()) {
            activeSearchMatchIndex = 0;
        }
        refreshSearchHighlights();
        if (scrollToActive && activeSearchMatchIndex >= 0) {
            scrollActiveMatchIntoView();
        }
    }

    /** Entfernt alle Highlighter-Markierungen der Bearbeitungssuche. */
    private void clearSearchHighlights() {
        Highlighter hl = getHighlighter();
        if (hl == null || searchHighlightTags.isEmpty()) {
            searchHighlightTags.clear();
            return;
        }
        for (Object tag : searchHighlightTags) {
            hl.removeHighlight(tag);
        }
        searchHighlightTags.clear();
    }

    /** Baut alle Highlighter-Markierungen neu auf (inkl. hervorgehobenem aktuellen Treffer). */
    private void refreshSearchHighlights() {
        clearSearchHighlights();
        Highlighter hl = getHighlighter();
        if (hl == null || searchMatches.isEmpty()) {
            repaint();
            return;
        }
        for (int i = 0; i < searchMatches.size(); i++) {
            if (i == activeSearchMatchIndex) {
                // The active match is skipped here and added last, so its stronger pill paints
                // over the others.
                continue;
            }
            int[] m = searchMatches.get(i);
            try {
                searchHighlightTags.add(hl.addHighlight(m[0], m[1], SEARCH_MATCH_PAINTER));
            }
            catch (BadLocationException e) {
                // Segment is no longer valid → skip marking
            }
        }
        if (activeSearchMatchIndex >= 0 && activeSearchMatchIndex < searchMatches.size()) {
            int[] active = searchMatches.get(activeSearchMatchIndex);
            try {
                searchHighlightTags.add(hl.addHighlight(active[0], active[1], SEARCH_ACTIVE_PAINTER));
            }
            catch (BadLocationException e) {
                // Segment is no longer valid → skip marking
            }
        }
        repaint();
    }

    /** Scrollt den aktuell hervorgehobenen Treffer in den sichtbaren Bereich. */
    private void scrollActiveMatchIntoView() {
        if (activeSearchMatchIndex < 0 || activeSearchMatchIndex >= searchMatches.size()) {
            return;
        }
        int[] active = searchMatches.get(activeSearchMatchIndex);
        // Scrolling is deferred until after layout, because model-to-view geometry may not exist
        // yet right after an edit.
        SwingUtilities.invokeLater(() -> {
            try {
                Rectangle2D r0 = modelToView2D(active[0]);
                // The last character of the match is used, so the scroll rectangle covers a match
                // that wraps across lines.
                Rectangle2D r1 = modelToView2D(Math.max(active[0], active[1] - 1));
                if (r0 != null) {
                    Rectangle target = r0.getBounds();
                    if (r1 != null) {
                        target = target.union(r1.getBounds());
                    }
                    // Growing the rectangle by 8 px horizontally and 18 px vertically keeps some
                    // context around the match visible.
                    target.grow(8, 18);
                    scrollRectToVisible(target);
                }
            }
            catch (BadLocationException e) {
                // Layout noch nicht verfügbar → nichts zu scrollen
            }
        });
    }

    /** Zeichnet den gedimmten Platzhaltertext, solange das Dokument leer ist und ein Hinweis gesetzt ist. */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Document doc = getDocument();
        // The placeholder shows only while the document is empty and the pane is editable.
        if (doc == null || doc.getLength() != 0 || placeholderText == null || placeholderText.isEmpty() || !isEditable()) {
            return;
        }
        Insets ins = getInsets();
        int availW = getWidth() - ins.left - ins.right;
        int availH = getHeight() - ins.top - ins.bottom;
        // Below 24 px of width or 14 px of height there is no room for even one word, so nothing
        // is drawn.
        if (availW <= 24 || availH <= 14) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Color phCol = UIManager.getColor("TextField.placeholderForeground");
            if (phCol == null) {
                phCol = ColorUtil.isDarkTheme() ? new Color(138, 146, 158) : new Color(132, 140, 152);
            }
            g2.setColor(phCol);
            Font base = getFont();
            if (base != null) {
                g2.setFont(base.deriveFont(Font.ITALIC));
            }
            FontMetrics fm = g2.getFontMetrics();
            int lineH = fm.getHeight();
            int y = ins.top + fm.getAscent();
            // simple word wrapping for the hint, limited to the available height
            String[] words = placeholderText.split("\\s+");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                if (word.isEmpty()) {
                    continue;
                }
                String probe = line.length() == 0 ? word : (line + " " + word);
                // A word wider than the whole line on an empty line is still placed there and may
                // be clipped. This guarantees progress.
                if (line.length() > 0 && fm.stringWidth(probe) > availW) {
                    // A line is drawn only if it fits completely within the available height. For
                    // example, with top 10, height 30 and line height 16, the second line's bottom
                    // would be at 42, beyond 40, so drawing stops after the first line.
                    if (y - fm.getAscent() + lineH > ins.top + availH) {
                        break;
                    }
                    g2.drawString(line.toString(), ins.left, y);
                    y += lineH;
                    line.setLength(0);
                    line.append(word);
                }
                else {
                    if (line.length() > 0) {
                        line.append(' ');
                    }
                    line.append(word);
                }
            }
            if (line.length() > 0 && y - fm.getAscent() + lineH <= ins.top + availH) {
                g2.drawString(line.toString(), ins.left, y);
            }
        }
        finally {
            g2.dispose();
        }
    }
}
