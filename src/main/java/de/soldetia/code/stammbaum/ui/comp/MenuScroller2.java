/*
 * Limits a JPopupMenu to a window of scrollCount visible entries, which the user moves with the
 * mouse wheel or with arrow rows placed above and below the entries. Each time the popup is about
 * to show, the scroller collects the components that are visible at that moment. If there are more
 * than scrollCount of them, it inserts the two arrow rows and hides every entry outside the
 * window. On hiding or cancel it shows those entries again and detaches its per-entry wheel
 * listeners. The popup listener, the wheel handler, the repeat timer and the arrow rows all share
 * items, firstIndex and scrollDirection, and setScrollerFor keeps at most one scroller registered
 * per menu through a client property.
 */
package de.soldetia.code.stammbaum.ui.comp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public final class MenuScroller2 implements PopupMenuListener, MouseWheelListener {

    /**
     * Private identity key for the client property that links a menu to its scroller, so the entry
     * cannot clash with any string key.
     */
    private static final Object CLIENT_PROPERTY_KEY = new Object();

    private final JPopupMenu popupMenu;
    /**
     * Size of the visible window and also the threshold: with this many visible entries or fewer,
     * no arrows are added and scrolling does nothing.
     */
    private final int scrollCount;
    private final Timer scrollTimer;

    /**
     * Snapshot, in menu order, of the entries that were visible when the popup last opened, with
     * index 0 at the top; the arrow rows are not part of it.
     */
    private final List<Component> items = new ArrayList<>();
    /**
     * Keyed by identity, so each component gets one entry whatever its equals does; it holds only
     * entries that were visible on opening, each mapped to TRUE.
     */
    private final Map<Component, Boolean> originalVisibility = new IdentityHashMap<>();

    private ArrowRow upRow;
    private ArrowRow downRow;

    /**
     * Index into items of the topmost shown entry; scroll keeps it within 0 to items.size() -
     * scrollCount.
     */
    private int firstIndex;
    /**
     * -1 for up, +1 for down, 0 when idle; the timer reads it on every tick.
     */
    private int scrollDirection;

    /**
     * Disposes any scroller already registered on the menu before installing the new one, so two
     * scrollers never listen on one menu at once; a count below 1 is rejected because the window
     * would show nothing.
     */
    public static MenuScroller2 setScrollerFor(final JPopupMenu popupMenu, final int scrollCount) {
        if (popupMenu == null) {
            throw new IllegalArgumentException("popupMenu darf nicht null sein");
        }
        if (scrollCount < 1) {
            throw new IllegalArgumentException("scrollCount muss mindestens 1 sein");
        }

        final Object oldScroller = popupMenu.getClientProperty(CLIENT_PROPERTY_KEY);
        if (oldScroller instanceof MenuScroller2) {
            ((MenuScroller2) oldScroller).dispose();
        }

        final MenuScroller2 scroller = new MenuScroller2(popupMenu, scrollCount);
        popupMenu.putClientProperty(CLIENT_PROPERTY_KEY, scroller);
        return scroller;
    }

    private MenuScroller2(final JPopupMenu popupMenu, final int scrollCount) {
        this.popupMenu = popupMenu;
        this.scrollCount = scrollCount;

        // Each 100 ms tick moves one entry in scrollDirection; once the window reaches an end,
        // scroll returns false and the timer stops itself.
        this.scrollTimer = new Timer(100, e -> {
            if (!scroll(scrollDirection)) {
                stopScrolling();
            }
        });
        // The first repeat waits 250 ms, so a brief hover moves only the single step that
        // startScrolling makes directly.
        this.scrollTimer.setInitialDelay(250);

        popupMenu.addPopupMenuListener(this);
        popupMenu.addMouseWheelListener(this);
    }

    @Override
    public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
        // Clears state left from the previous opening; the arrow rows must be removed before the
        // components are collected, or they would be counted as items.
        stopScrolling();

        detachItemWheelListeners();
        restoreItemVisibility();
        removeArrowRows();

        items.clear();
        firstIndex = 0;

        // Only entries visible now are collected, so entries the caller hid stay hidden and
        // restoreItemVisibility never touches them.
        for (final Component component : popupMenu.getComponents()) {
            if (component.isVisible()) {
                items.add(component);
                originalVisibility.put(component, Boolean.TRUE);
            }
        }

        // Example: with scrollCount 8 and 8 visible entries, the method returns here, so no arrows
        // are added and nothing is hidden.
        if (items.size() <= scrollCount) {
            return;
        }

        // Measured while every entry is still shown, so the arrow rows are as wide as the full
        // menu, and at least 80 px.
        final Dimension menuSize = popupMenu.getPreferredSize();

        // The arrow height is the first entry's preferred height, but never less than 22 px.
        int rowHeight = 22;
        if (!items.isEmpty()) {
            rowHeight = Math.max(rowHeight, items.get(0).getPreferredSize().height);
        }

        upRow = new ArrowRow("▲", -1);
        downRow = new ArrowRow("▼", 1);

        final Dimension arrowSize = new Dimension(Math.max(80, menuSize.width), rowHeight);
        upRow.setPreferredSize(arrowSize);
        downRow.setPreferredSize(arrowSize);

        // The up row goes at index 0 and the down row at the end, framing the entries; indices in
        // items are unaffected because items is a separate list.
        popupMenu.add(upRow, 0);
        popupMenu.add(downRow);

        // Wheel movement over an entry or an arrow also scrolls the menu, because each of them
        // gets this listener too.
        for (final Component item : items) {
            item.addMouseWheelListener(this);
        }
        upRow.addMouseWheelListener(this);
        downRow.addMouseWheelListener(this);

        refreshMenu();
    }

    @Override
    public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
        // Shows the hidden entries again and drops the snapshot; the arrow rows stay in the menu
        // until the next opening or dispose removes them.
        stopScrolling();
        detachItemWheelListeners();
        restoreItemVisibility();
        items.clear();
    }

    @Override
    public void popupMenuCanceled(final PopupMenuEvent e) {
        popupMenuWillBecomeInvisible(e);
    }

    @Override
    public void mouseWheelMoved(final MouseWheelEvent e) {
        // Scrolls by the wheel rotation, one entry per notch, only when the menu overflows, and
        // consumes the event.
        if (items.size() <= scrollCount || e.getWheelRotation() == 0) {
            return;
        }

        scroll(e.getWheelRotation());
        e.consume();
    }

    /**
     * Example: 10 items with scrollCount 4 give maxFirstIndex 6; from firstIndex 5, an amount of 3
     * gives min(8, 6) = 6 and returns true, and a further +1 stays at 6 and returns false, which
     * ends a timer repeat.
     */
    private boolean scroll(final int amount) {
        if (items.size() <= scrollCount || amount == 0) {
            return false;
        }

        final int maxFirstIndex = items.size() - scrollCount;
        final int newFirstIndex = Math.max(0, Math.min(firstIndex + amount, maxFirstIndex));
        if (newFirstIndex == firstIndex) {
            return false;
        }

        firstIndex = newFirstIndex;
        refreshMenu();
        return true;
    }

    private void refreshMenu() {
        if (items.size() <= scrollCount) {
            return;
        }

        // Each arrow is enabled only while there is more to reveal in its direction.
        upRow.setEnabled(firstIndex > 0);
        downRow.setEnabled(firstIndex < items.size() - scrollCount);

        for (int i = 0; i < items.size(); i++) {
            // Exactly the entries from firstIndex to firstIndex + scrollCount - 1 are shown, and
            // the rest are hidden.
            final boolean shouldBeVisible = i >= firstIndex && i < firstIndex + scrollCount;
            items.get(i).setVisible(shouldBeVisible);
        }

        popupMenu.revalidate();
        popupMenu.repaint();
    }

    private void startScrolling(final int direction) {
        scrollDirection = direction;

        // Scrolls one step at once and starts repeating only if that step moved and the arrow is
        // still enabled; if the first step reached the end, that arrow is now disabled and
        // scrolling stops instead.
        if (scroll(direction) && isArrowEnabled(direction)) {
            scrollTimer.start();
        } else {
            stopScrolling();
        }
    }

    /**
     * A missing arrow counts as disabled; a negative direction means the up arrow, any other value
     * the down arrow.
     */
    private boolean isArrowEnabled(final int direction) {
        if (direction < 0) {
            if (upRow == null || !upRow.isEnabled()) {
                return false;
            }
        } else {
            if (downRow == null || !downRow.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    private void stopScrolling() {
        scrollTimer.stop();
        scrollDirection = 0;
    }

    /**
     * Iterates the items snapshot, so it must run before items is cleared.
     */
    private void detachItemWheelListeners() {
        for (final Component item : items) {
            item.removeMouseWheelListener(this);
        }

        if (upRow != null) {
            upRow.removeMouseWheelListener(this);
        }

        if (downRow != null) {
            downRow.removeMouseWheelListener(this);
        }
    }

    /**
     * Re-shows only the entries recorded on opening, then empties the map, so a second call
     * changes no entries.
     */
    private void restoreItemVisibility() {
        for (final Map.Entry<Component, Boolean> entry : originalVisibility.entrySet()) {
            entry.getKey().setVisible(entry.getValue().booleanValue());
        }

        originalVisibility.clear();
        popupMenu.revalidate();
        popupMenu.repaint();
    }

    private void removeArrowRows() {
        if (upRow != null) {
            popupMenu.remove(upRow);
        }

        if (downRow != null) {
            popupMenu.remove(downRow);
        }

        upRow = null;
        downRow = null;

        popupMenu.revalidate();
        popupMenu.repaint();
    }

    /**
     * Undoes everything the scroller added: the timer, the listeners on entries, arrows and menu,
     * the hidden entries and the arrow rows.
     */
    private void dispose() {
        stopScrolling();
        detachItemWheelListeners();
        restoreItemVisibility();
        popupMenu.removePopupMenuListener(this);
        popupMenu.removeMouseWheelListener(this);
        removeArrowRows();
        items.clear();

        // The property is cleared only if it still refers to this scroller, so a newer
        // registration is left in place.
        if (popupMenu.getClientProperty(CLIENT_PROPERTY_KEY) == this) {
            popupMenu.putClientProperty(CLIENT_PROPERTY_KEY, null);
        }
    }

    /**
     * Hand-painted arrow row; hovering or a left press starts scrolling in direction (-1 up, +1
     * down), and leaving the row stops it.
     */
    private final class ArrowRow extends JComponent implements MouseListener {

        private static final long serialVersionUID = 1L;

        private final String symbol;
        private final int direction;

        private ArrowRow(final String symbol, final int direction) {
            this.symbol = symbol;
            this.direction = direction;

            setOpaque(true);
            setFocusable(false);
            // Font and background come from the look and feel, so they are applied here and again
            // whenever the look and feel is updated.
            updateUI();
            addMouseListener(this);
        }

        @Override
        public void updateUI() {
            super.updateUI();
            setFont(UIManager.getFont("Menu.font"));

            final Color background = UIManager.getColor("Menu.background");
            if (background != null) {
                setBackground(background);
            }
        }

        @Override
        protected void paintComponent(final Graphics g) {
            super.paintComponent(g);

            if (isOpaque()) {
                final Color background = UIManager.getColor("Menu.background");
                g.setColor(background != null ? background : getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            final FontMetrics metrics = g.getFontMetrics(getFont());
            // Centres the symbol: horizontally by its string width, and vertically by centring one
            // line height and adding the ascent to get the baseline.
            final int x = (getWidth() - metrics.stringWidth(symbol)) / 2;
            final int y = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();

            // Falls back to gray when the look and feel defines neither colour key.
            final Color color = isEnabled()
                    ? UIManager.getColor("Menu.foreground")
                    : UIManager.getColor("MenuItem.disabledForeground");

            g.setColor(color != null ? color : Color.GRAY);
            g.setFont(getFont());
            g.drawString(symbol, x, y);
        }

        @Override
        public void setEnabled(final boolean enabled) {
            super.setEnabled(enabled);
            // Repaints so the enabled or disabled colour shows at once.
            repaint();
        }

        @Override
        public void mouseEntered(final MouseEvent e) {
            if (isEnabled()) {
                startScrolling(direction);
            }
        }

        @Override
        public void mouseExited(final MouseEvent e) {
            stopScrolling();
        }

        @Override
        public void mousePressed(final MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e) && isEnabled()) {
                startScrolling(direction);
            }
        }

        /**
         * Releasing the button does not stop scrolling; the repeat runs until the pointer leaves
         * the row or the window reaches an end.
         */
        @Override
        public void mouseReleased(final MouseEvent e) {
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
        }
    }
}
