package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.ui.comp.AutoCompleteSuggestions.Suggestion;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.comp.listener.DocumentAdapter;
import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Attaches a suggestion dropdown to a text field, driven by typing, arrow keys, Enter, Tab, Esc,
 * Ctrl+Space and the mouse. The popup and list never take focus, so keystrokes keep going to the
 * field.
 */
public class AutoCompleteSupport
{
	private static final String CLIENT_PROP_KEY = "AutoCompleteSupport.instance";

	private static final int MAX_RESULTS = 50;

	private static final int MAX_VISIBLE_ROWS = 8;

	private static final int MAX_POPUP_WIDTH = 350;

	private final JTextField textField;

	private final Supplier<List<String>> primarySupplier;

	private final Supplier<List<String>> secondarySupplier;

	private final boolean firstNameMode;

	private final JPopupMenu popup;

	private final DefaultListModel<Suggestion> listModel;

	private final JList<Suggestion> suggestionList;

	private final JScrollPane scrollPane;

	private List<String> cachedPrimary;

	private List<String> cachedSecondary;

	private boolean internalUpdate = false;

	private LookAndFeel lastLaf;

	/** Screen position + size of the text field at the time the popup was last shown. */
	private Point popupAnchorOnScreen;

	private Dimension popupAnchorSize;

	private boolean geometryCheckScheduled = false;

	private AutoCompleteSupport(JTextField textField, Supplier<List<String>> primarySupplier, Supplier<List<String>> secondarySupplier,
	        boolean firstNameMode)
	{
		this.textField = textField;
		this.primarySupplier = primarySupplier;
		this.secondarySupplier = secondarySupplier;
		this.firstNameMode = firstNameMode;
		// Initialize to the current L&F so we don't pay a reinstall on first popup.
		this.lastLaf = UIManager.getLookAndFeel();

		this.listModel = new DefaultListModel<>();
		this.suggestionList = new JList<>(listModel);
		this.suggestionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.suggestionList.setFocusable(false);

		this.scrollPane = new JScrollPane(suggestionList);
		this.scrollPane.setFocusable(false);
		this.scrollPane.setBorder(null);
		this.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		if (scrollPane.getVerticalScrollBar() != null)
			scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		if (scrollPane.getHorizontalScrollBar() != null)
			scrollPane.getHorizontalScrollBar().setUnitIncrement(16);

		this.popup = new JPopupMenu();
		this.popup.setFocusable(false);
		// Use the L&F's popup border so the popup matches the current theme. Falls back to a
		// neutral line border if the L&F doesn't expose it.
		Border popupBorder = UIManager.getBorder("PopupMenu.border");
		this.popup.setBorder(popupBorder != null ? popupBorder : BorderFactory.createLineBorder(Color.GRAY));
		this.popup.add(scrollPane);

		// The instance is stored on the field so hidePopupIfVisible can find it from just the text
		// component.
		this.textField.putClientProperty(CLIENT_PROP_KEY, this);
		installListeners();
	}

	/**
	 * Closes any autocomplete popup currently attached to {@code tc}.
	 * 
	 * Returns true when a popup was visible and got hidden; false if the component has no autocomplete attached or the popup was already
	 * hidden.
	 */
	public static boolean hidePopupIfVisible(JTextComponent tc)
	{
		if (tc == null)
			return false;
		Object prop = tc.getClientProperty(CLIENT_PROP_KEY);
		if (!(prop instanceof AutoCompleteSupport ac))
			return false;
		if (ac.popup.isVisible())
		{
			ac.hidePopup();
			return true;
		}
		return false;
	}

	public static AutoCompleteSupport install(JTextField textField, Supplier<List<String>> candidatesSupplier)
	{
		return new AutoCompleteSupport(textField, candidatesSupplier, null, false);
	}

	public static AutoCompleteSupport installFirstName(JTextField textField, Supplier<List<String>> fullPoolSupplier, Supplier<List<String>> tokenPoolSupplier)
	{
		return new AutoCompleteSupport(textField, fullPoolSupplier, tokenPoolSupplier, true);
	}

	private void installListeners()
	{
		// Focus traversal keys are disabled so Tab reaches the key listener below; it then moves
		// focus itself.
		textField.setFocusTraversalKeysEnabled(false);

		textField.getDocument().addDocumentListener(new DocumentAdapter()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				onDocumentChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				onDocumentChanged();
			}
		});

		textField.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				int code = e.getKeyCode();
				// Tab / Shift+Tab. Mirror Enter: a Tab while a suggestion is highlighted
				// accepts it and then transfers focus. With no highlighted row, just dismiss
				// the popup and let focus move (restricted to plain Tab / Shift+Tab).
				if (code == KeyEvent.VK_TAB && !e.isControlDown() && !e.isAltDown() && !e.isMetaDown())
				{
					if (e.isShiftDown())
					{
						hidePopup();
						textField.transferFocusBackward();
					}
					else
					{
						if (popup.isVisible() && suggestionList.getSelectedValue() != null)
							acceptSelection();
						else
							hidePopup();
						// Focus moves after accepting, so the accepted text is in place before the
						// field loses focus and clears its pool cache.
						textField.transferFocus();
					}
					e.consume();
					return;
				}
				// Down: move the selection if the dropdown is visible; otherwise try to open
				// it (if the field is editable) and swallow the keystroke only if it opened.
				if (code == KeyEvent.VK_DOWN)
				{
					if (popup.isVisible())
					{
						moveSelection(1);
						e.consume();
					}
					else if (canEdit())
					{
						updatePopup(true);
						if (popup.isVisible())
							e.consume();
					}
					return;
				}
				// Up: only swallow if the dropdown is visible. If not shown, pass Up through
				// so JTextField's natural behaviour still works.
				if (code == KeyEvent.VK_UP)
				{
					if (popup.isVisible())
					{
						moveSelection(-1);
						e.consume();
					}
					return;
				}
				if (code == KeyEvent.VK_ENTER)
				{
					if (popup.isVisible() && suggestionList.getSelectedValue() != null)
					{
						acceptSelection();
						e.consume();
					}
					return;
				}
				// Esc: only handled here when the popup is open.
				if (code == KeyEvent.VK_ESCAPE)
				{
					if (popup.isVisible())
					{
						hidePopup();
						// If the field has pending changes, let the event bubble up so the
						// revert handler still sees it.
						if (!TextEscapeRevertSupport.hasPendingChanges(textField))
							e.consume();
					}
					return;
				}
				// Ctrl+Space: always (re)build and open the dropdown, even for empty input.
				if (code == KeyEvent.VK_SPACE && e.isControlDown() && !e.isAltDown() && !e.isMetaDown() && canEdit())
				{
					updatePopup(true);
					e.consume();
					return;
				}
			}
		});

		suggestionList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Accept on mousePressed rather than mouseClicked, since the transient
				// popup may be dismissed before mouseClicked fires.
				if (!SwingUtilities.isLeftMouseButton(e))
					return;
				int idx = suggestionList.locationToIndex(e.getPoint());
				if (idx < 0)
					return;
				// locationToIndex returns the nearest row even for points beyond the last
				// cell, so we verify the cell bounds; ignore pressed events in the empty
				// area below the rows.
				Rectangle cellBounds = suggestionList.getCellBounds(idx, idx);
				if (cellBounds == null || !cellBounds.contains(e.getPoint()))
					return;
				suggestionList.setSelectedIndex(idx);
				acceptSelection();
				textField.requestFocusInWindow();
			}
		});
		suggestionList.addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				int idx = suggestionList.locationToIndex(e.getPoint());
				if (idx < 0)
					return;
				Rectangle cellBounds = suggestionList.getCellBounds(idx, idx);
				if (cellBounds != null && cellBounds.contains(e.getPoint()) && suggestionList.getSelectedIndex() != idx)
					suggestionList.setSelectedIndex(idx);
			}
		});

		// Dismiss on right-click / popup-trigger.
		textField.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
					hidePopup();
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
					hidePopup();
			}
		});

		textField.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				// Refresh the pool cache on entry so the candidates are re-read from the suppliers.
				clearCachedPools();
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				clearCachedPools();
				hidePopup();
			}
		});

		textField.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentHidden(ComponentEvent e)
			{
				hidePopup();
			}

			@Override
			public void componentMoved(ComponentEvent e)
			{
				onGeometryChanged();
			}

			@Override
			public void componentResized(ComponentEvent e)
			{
				onGeometryChanged();
			}
		});

		// Listen to ancestor bounds too, so the popup anchor is re-checked whenever the
		// field's screen position changes without the field itself moving.
		textField.addHierarchyBoundsListener(new HierarchyBoundsAdapter()
		{
			@Override
			public void ancestorMoved(HierarchyEvent e)
			{
				onGeometryChanged();
			}

			@Override
			public void ancestorResized(HierarchyEvent e)
			{
				onGeometryChanged();
			}
		});
	}

	private void onDocumentChanged()
	{
		// Changes made by acceptSuggestion or by a programmatic FieldGroup update must not reopen
		// the popup.
		if (internalUpdate || FieldGroup.isProgrammaticChange())
			return;
		// Ignore the change fired by TextEscapeRevertSupport's document revert.
		if (TextEscapeRevertSupport.isReverting(textField))
			return;
		if (canEdit() && textField.isShowing() && textField.isFocusOwner())
		{
			// Deferred so the caret position and document are settled before suggestions are
			// computed from them.
			SwingUtilities.invokeLater(() -> updatePopup(false));
		}
		else
		{
			hidePopup();
		}
	}

	private boolean canEdit()
	{
		return textField.isEditable() && textField.isEnabled();
	}

	private void clearCachedPools()
	{
		cachedPrimary = null;
		cachedSecondary = null;
	}

	/**
	 * The supplier is called only when the cache is empty; a missing supplier yields an empty
	 * pool.
	 */
	private List<String> getPrimaryPool()
	{
		if (cachedPrimary == null)
			cachedPrimary = primarySupplier != null ? primarySupplier.get() : List.of();
		return cachedPrimary;
	}

	private List<String> getSecondaryPool()
	{
		if (cachedSecondary == null)
			cachedSecondary = secondarySupplier != null ? secondarySupplier.get() : List.of();
		return cachedSecondary;
	}

	/**
	 * In first-name mode matching uses the caret position and both pools; otherwise the whole
	 * field text is matched against the primary pool.
	 */
	private List<Suggestion> findSuggestions(boolean showOnEmpty)
	{
		String text = textField.getText();
		int caret = textField.getCaretPosition();
		if (firstNameMode)
			return AutoCompleteSuggestions.matchFirstName(text, caret, getPrimaryPool(), getSecondaryPool(), MAX_RESULTS, showOnEmpty);
		return AutoCompleteSuggestions.matchWholeField(text, getPrimaryPool(), MAX_RESULTS, showOnEmpty);
	}

	void updatePopup(boolean showOnEmpty)
	{
		if (!canEdit() || !textField.isShowing() || !textField.isFocusOwner())
		{
			hidePopup();
			return;
		}
		List<Suggestion> matches = findSuggestions(showOnEmpty);
		if (matches.isEmpty())
		{
			hidePopup();
			return;
		}

		// The list is rebuilt from scratch and the first row preselected, so Enter or Tab right
		// after typing accepts the top match.
		listModel.clear();
		for (Suggestion s : matches)
			listModel.addElement(s);
		suggestionList.setSelectedIndex(0);

		showPopup();
	}

	private void showPopup()
	{
		if (!textField.isShowing() || listModel.isEmpty())
		{
			hidePopup();
			return;
		}
		// The popup can outlive a theme switch; rebuild its UI and theme the inner
		// scroll pane whenever the active L&F has changed since the last show.
		LookAndFeel activeLaf = UIManager.getLookAndFeel();
		if (activeLaf != lastLaf)
		{
			SwingUtilities.updateComponentTreeUI(popup);
			scrollPane.setBorder(null);
			Border popupBorder = UIManager.getBorder("PopupMenu.border");
			popup.setBorder(popupBorder != null ? popupBorder : BorderFactory.createLineBorder(Color.GRAY));
			lastLaf = activeLaf;
		}
		// Match the host text field's font so each dropdown row reads at the same size
		// the field is drawn at.
		suggestionList.setFont(textField.getFont());

		int visibleRows = Math.min(MAX_VISIBLE_ROWS, listModel.getSize());
		suggestionList.setVisibleRowCount(visibleRows);
		// Compute height from the first row's actual cell pitch so the popup matches what
		// the renderer draws. Fall back to a floor so the popup never collapses when
		// getCellBounds returns null.
		Rectangle cellBounds = suggestionList.getCellBounds(0, 0);
		int rowHeight = (cellBounds != null && cellBounds.height > 0) ? cellBounds.height
		        : Math.max(18, textField.getFontMetrics(textField.getFont()).getHeight() + 4);
		// autosize the popup to its content, but
		// keep it no narrower than the source field so short names don't produce a tiny
		// unreadable dropdown - and cap at MAX_POPUP_WIDTH so long names don't stretch
		// the popup across the screen.
		int width = Math.max(textField.getWidth(), Math.min(MAX_POPUP_WIDTH, suggestionList.getPreferredSize().width + 24));
		// The extra 4 pixels leave room for the popup border; for example 3 matches at 20 px give
		// a height of 64.
		int height = visibleRows * rowHeight + 4;
		scrollPane.setPreferredSize(new Dimension(width, height));

		// An already visible popup is hidden first so show() re-lays it out at the new preferred
		// size and position.
		if (popup.isVisible())
			popup.setVisible(false);
		popup.show(textField, 0, textField.getHeight());
		// Capture the field's on-screen position + size at the moment we show, so we can
		// detect a later move of the field.
		capturePopupAnchor();
	}

	private void capturePopupAnchor()
	{
		try
		{
			popupAnchorOnScreen = textField.getLocationOnScreen();
			popupAnchorSize = textField.getSize();
		}
		catch (IllegalComponentStateException ex)
		{
			// Component not currently showing - popup will be closed by the next geometry check.
			popupAnchorOnScreen = null;
			popupAnchorSize = null;
		}
	}

	private void onGeometryChanged()
	{
		if (!popup.isVisible() || geometryCheckScheduled)
			return;
		// Coalesces bursts of move and resize events into one check per event-queue pass.
		geometryCheckScheduled = true;
		SwingUtilities.invokeLater(() -> {
			geometryCheckScheduled = false;
			if (!popup.isVisible())
				return;
			if (!textField.isShowing())
			{
				hidePopup();
				return;
			}
			if (popupAnchorOnScreen == null || popupAnchorSize == null)
			{
				hidePopup();
				return;
			}
			try
			{
				Point currentLoc = textField.getLocationOnScreen();
				Dimension currentSize = textField.getSize();
				// Any change of screen position or size since the popup was shown closes it rather
				// than moving it along.
				if (!currentLoc.equals(popupAnchorOnScreen) || !currentSize.equals(popupAnchorSize))
					hidePopup();
			}
			catch (IllegalComponentStateException ex)
			{
				hidePopup();
			}
		});
	}

	void hidePopup()
	{
		popupAnchorOnScreen = null;
		popupAnchorSize = null;
		if (popup.isVisible())
			popup.setVisible(false);
	}

	private void moveSelection(int delta)
	{
		int size = listModel.getSize();
		if (size <= 0)
			return;
		int idx = suggestionList.getSelectedIndex();
		// Wraps around at both ends: with 5 rows, Up from index 0 gives (0 - 1 + 5) % 5 = 4. With
		// no selection, either direction starts at row 0.
		int next = idx < 0 ? 0 : (idx + delta + size) % size;
		suggestionList.setSelectedIndex(next);
		suggestionList.ensureIndexIsVisible(next);
	}

	boolean acceptSelection()
	{
		Suggestion selected = suggestionList.getSelectedValue();
		if (selected == null)
			return false;
		acceptSuggestion(selected);
		return true;
	}

	void acceptSuggestion(Suggestion suggestion)
	{
		if (suggestion == null)
			return;
		String current = textField.getText();
		if (current == null)
			current = "";
		// Replacement bounds are clamped to the current text, so a suggestion computed for older,
		// longer text cannot cause an out-of-range substring. The end is never before the start.
		int start = Math.max(0, Math.min(suggestion.replaceStart(), current.length()));
		int end = Math.max(start, Math.min(suggestion.replaceEnd(), current.length()));
		String updated = current.substring(0, start) + suggestion.replacementText() + current.substring(end);
		int newCaret = start + suggestion.replacementText().length();
		// Suppress our own document listener while the text is replaced.
		internalUpdate = true;
		try
		{
			// Prefer Document.replace so we replace just the old token instead of the whole field.
			Document document = textField.getDocument();
			if (document instanceof AbstractDocument doc)
				doc.replace(start, end - start, suggestion.replacementText(), null);
			else
				textField.setText(updated);
			// The caret goes right after the inserted text, capped at the document length.
			textField.setCaretPosition(Math.min(newCaret, textField.getDocument().getLength()));
		}
		catch (BadLocationException ex)
		{
			textField.setText(updated);
			textField.setCaretPosition(Math.min(newCaret, textField.getDocument().getLength()));
		}
		finally
		{
			internalUpdate = false;
		}
		hidePopup();
		// Selecting from the dropdown is a commit: fire the host ScaleComponent's apply
		// listener immediately.
		if (textField instanceof ScaleComponent sc)
		{
			ApplyListener l = sc.getApplyListener();
			if (l != null)
				l.apply();
		}
	}
}
