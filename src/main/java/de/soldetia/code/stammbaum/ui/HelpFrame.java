/*
 * Shows a single help window with a table of contents and a document pane, both HTML pages loaded
 * from the classpath in the current language, plus a bottom bar for search, scroll history and
 * zoom. Links from either pane go through resolveLink: anchors scroll the document pane and push
 * the previous scroll position onto a back stack, and other links open in the desktop browser. A
 * link requested before the document pane reports its loaded page is parked in link and replayed
 * once loading finishes, which also re-runs any pending search. The zoom slider sets zoomPercent,
 * which applyZoomFont and the image views both read, so text and pictures scale together. Theme
 * and language changes arrive through the static refresh methods and reload both pages.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.ui.comp.TextEscapeRevertSupport;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleElement;
import de.soldetia.code.stammbaum.ui.scale.ScaleFrame;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleSlider;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.FontUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;
import javax.swing.text.html.StyleSheet;

/**
 * Online-Hilfe mit integrierter Suche
 *
 * Bietet zwei Navigationsmodi:
 * 1. Klick auf Inhaltsverzeichnis-Links (# Anker)
 * 2. Zurück/Vorwärts-Buttons für Klick-Navigation
 */
public class HelpFrame extends ScaleFrame {

	private static final long serialVersionUID = 1;

	/**
	 * Zoom bounds and step in percent; the slider, the +/− buttons and every wheel handler move by
	 * ZOOM_STEP, so from 100 there are four steps down to 60 and twelve steps up to 220.
	 */
	private static final int MIN_ZOOM = 60;
	private static final int MAX_ZOOM = 220;
	private static final int ZOOM_STEP = 10;

	/**
	 * Selects which vector glyph HelpIconButton draws and how it sizes itself.
	 */
	private enum NavIconKind {
		BACK,
		FORWARD,
		PREV_MATCH,
		NEXT_MATCH,
		CLEAR
	}

	/**
	 * Leading icon for the search field, drawn as a circle with a diagonal handle in the
	 * placeholder colour, so it scales with the field's font instead of using an image.
	 */
	private static final class SearchMagnifierIcon implements Icon {

		private final JComponent owner;

		SearchMagnifierIcon(JComponent owner) {
			this.owner = owner;
		}

		/**
		 * Edge length follows the owner's font and is at least 14 px: a 12 pt font gives 13.8, so
		 * 14; a 16 pt font gives 18.4, rounded to 18.
		 */
		private int sizePx() {
			int fSize = (owner != null && owner.getFont() != null) ? owner.getFont().getSize() : 12;
			return Math.max(14, Math.round(fSize * 1.15f));
		}

		@Override
		public int getIconWidth() {
			// The four extra pixels leave room for the 2 px left inset used in paintIcon.
			return sizePx() + 4;
		}

		@Override
		public int getIconHeight() {
			return sizePx();
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
				// The look-and-feel placeholder colour is used when defined; otherwise a grey is
				// chosen for the dark or light theme.
				Color col = UIManager.getColor("TextField.placeholderForeground");
				if (col == null) {
					col = ColorUtil.isDarkTheme()
							? new Color(150, 155, 165)
							: new Color(120, 128, 140);
				}
				g2.setColor(col);
				int sz = sizePx();
				// The stroke grows with the icon size but never drops below 1.4 px.
				float stroke = Math.max(1.4f, sz / 9.5f);
				g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				// The lens radius is about a third of the size; the centre is offset by the 2 px
				// inset plus 1 px so the stroke is not clipped at the top or left edge.
				float r = sz * 0.34f;
				float cx = x + 2 + r + 1f;
				float cy = y + r + 1f;
				g2.draw(new Ellipse2D.Float(cx - r, cy - r, r * 2f, r * 2f));
				// The handle starts just inside the rim, at 0.72 r along the 45° diagonal, and
				// runs outward by 0.65 × 0.44 × size.
				float startOff = r * 0.72f;
				float endOff = sz * 0.44f;
				g2.draw(new Line2D.Float(cx + startOff, cy + startOff,
						cx + startOff + endOff * 0.65f, cy + startOff + endOff * 0.65f));
			} finally {
				g2.dispose();
			}
		}
	}

	/**
	 * Text-less toolbar button that paints its own arrow, chevron or cross, so the glyph follows
	 * the button's size.
	 */
	private static final class HelpIconButton extends ScaleButton {

		private static final long serialVersionUID = 1;

		private final NavIconKind kind;

		HelpIconButton(NavIconKind kind) {
			super("");
			this.kind = kind;
			// Not focusable, so a click leaves keyboard focus in the search field or the page.
			setFocusable(false);
			setMargin(new Insets(2, 5, 2, 5));
			// The clear button gets a fully round shape because it sits inside the search field;
			// the other buttons get slightly rounded corners.
			if (kind == NavIconKind.CLEAR) {
				putClientProperty("FlatLaf.style", "buttonType: toolBarButton; arc: 999; minimumWidth: 0");
			} else {
				putClientProperty("FlatLaf.style", "buttonType: toolBarButton; arc: 8; minimumWidth: 0");
			}
		}

		@Override
		public Dimension getPreferredSize() {
			// Sizes derive from the font: at 13 pt the clear button is max(20, 20.15) → 20 px
			// square, and the other buttons are max(26, 26) → 26 px high and 28 px wide.
			int fSize = (getFont() != null) ? getFont().getSize() : 12;
			if (kind == NavIconKind.CLEAR) {
				int sz = Math.max(20, Math.round(fSize * 1.55f));
				return new Dimension(sz, sz);
			}
			int sz = Math.max(26, Math.round(fSize * 2.0f));
			return new Dimension(sz + 2, sz);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
				Color fg;
				// Colour choice: disabled text when disabled; for the clear button the normal text
				// colour only while hovered; otherwise the button foreground. Each has a fallback
				// for the theme.
				if (!isEnabled()) {
					fg = UIManager.getColor("Button.disabledText");
					if (fg == null) {
						fg = Color.GRAY;
					}
				} else if (kind == NavIconKind.CLEAR) {
					fg = getModel().isRollover()
							? UIManager.getColor("TextField.foreground")
							: UIManager.getColor("TextField.placeholderForeground");
					if (fg == null) {
						fg = ColorUtil.isDarkTheme()
								? new Color(180, 185, 195)
								: new Color(105, 112, 122);
					}
				} else {
					fg = UIManager.getColor("Button.foreground");
					if (fg == null) {
						fg = ColorUtil.isDarkTheme() ? new Color(210, 210, 210) : Color.DARK_GRAY;
					}
				}
				g2.setColor(fg);
				int w = getWidth();
				int h = getHeight();
				float cx = w / 2f;
				float cy = h / 2f;
				// Every glyph is centred and scaled on the smaller side of the button; the stroke
				// is about 1/13.5 of that side and at least 1.5 px.
				float stroke = Math.max(1.5f, Math.min(w, h) / 13.5f);
				g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				switch (kind) {
					// Back and forward are mirror images: a shaft plus an arrow head whose tip
					// sits 1.10 × arm from the centre.
					case BACK -> {
						float arm = Math.max(4f, Math.min(w, h) * 0.22f);
						g2.draw(new Line2D.Float(cx + arm * 1.15f, cy, cx - arm * 1.05f, cy));
						Path2D p = new Path2D.Float();
						p.moveTo(cx - arm * 0.15f, cy - arm);
						p.lineTo(cx - arm * 1.10f, cy);
						p.lineTo(cx - arm * 0.15f, cy + arm);
						g2.draw(p);
					}
					case FORWARD -> {
						float arm = Math.max(4f, Math.min(w, h) * 0.22f);
						g2.draw(new Line2D.Float(cx - arm * 1.15f, cy, cx + arm * 1.05f, cy));
						Path2D p = new Path2D.Float();
						p.moveTo(cx + arm * 0.15f, cy - arm);
						p.lineTo(cx + arm * 1.10f, cy);
						p.lineTo(cx + arm * 0.15f, cy + arm);
						g2.draw(p);
					}
					// Previous and next match are up and down chevrons, flattened vertically to
					// 0.55 of the arm.
					case PREV_MATCH -> {
						float arm = Math.max(3.8f, Math.min(w, h) * 0.20f);
						Path2D p = new Path2D.Float();
						p.moveTo(cx - arm, cy + arm * 0.55f);
						p.lineTo(cx, cy - arm * 0.55f);
						p.lineTo(cx + arm, cy + arm * 0.55f);
						g2.draw(p);
					}
					case NEXT_MATCH -> {
						float arm = Math.max(3.8f, Math.min(w, h) * 0.20f);
						Path2D p = new Path2D.Float();
						p.moveTo(cx - arm, cy - arm * 0.55f);
						p.lineTo(cx, cy + arm * 0.55f);
						p.lineTo(cx + arm, cy - arm * 0.55f);
						g2.draw(p);
					}
					case CLEAR -> {
						float r = Math.max(3.2f, Math.min(w, h) * 0.20f);
						g2.draw(new Line2D.Float(cx - r, cy - r, cx + r, cy + r));
						g2.draw(new Line2D.Float(cx - r, cy + r, cx + r, cy - r));
					}
					default -> { }
				}
			} finally {
				g2.dispose();
			}
		}
	}

	/**
	 * Image view for the help pages that scales each picture by the current zoom; it is an inner
	 * class so it reads zoomPercent at each layout and paint.
	 */
	private final class ScaledImageView extends ImageView {

		ScaledImageView(Element elem) {
			super(elem);
			// Synchronous loading makes the image and its real size available when layout asks for
			// getPreferredSpan.
			setLoadsSynchronously(true);
		}

		private float factor() {
			// The current zoom as a factor, never below 0.5.
			return Math.max(0.5f, zoomPercent / 100f);
		}

		@Override
		public float getPreferredSpan(int axis) {
			Image img = getImage();
			if (img != null) {
				// A known image size is scaled directly, e.g. 400 px wide at 120 % gives 480;
				// while the size is unknown, the default span is scaled instead.
				int raw = (axis == View.X_AXIS) ? img.getWidth(null) : img.getHeight(null);
				if (raw > 0) {
					return Math.round(raw * factor());
				}
			}
			return super.getPreferredSpan(axis) * factor();
		}

		@Override
		public void paint(Graphics g, Shape a) {
			Image img = getImage();
			// Paints the image stretched into the allotted rectangle with smooth interpolation,
			// then adds a thin translucent frame; without an image or with an empty rectangle, the
			// default view paints.
			Rectangle bounds = a instanceof Rectangle r ? r : a.getBounds();
			if (img != null && bounds.width > 0 && bounds.height > 0) {
				Graphics2D g2 = (Graphics2D) g.create();
				try {
					g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2.drawImage(img, bounds.x, bounds.y, bounds.width, bounds.height, null);
					Color border = ColorUtil.isDarkTheme()
							? new Color(90, 96, 106, 170)
							: new Color(195, 203, 214, 180);
					g2.setColor(border);
					// Width and height minus one keep the frame inside the image area.
					g2.drawRect(bounds.x, bounds.y, Math.max(0, bounds.width - 1), Math.max(0, bounds.height - 1));
				} finally {
					g2.dispose();
				}
			} else {
				super.paint(g, a);
			}
		}
	}

	/**
	 * HTML kit whose view factory substitutes ScaledImageView for img elements and leaves every
	 * other element to the standard factory.
	 */
	private final class ZoomableHtmlEditorKit extends HTMLEditorKit {

		private static final long serialVersionUID = 1;

		private final ViewFactory factory = new HTMLFactory() {
			@Override
			public View create(Element elem) {
				Object tag = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
				if (tag == HTML.Tag.IMG) {
					return new ScaledImageView(elem);
				}
				return super.create(elem);
			}
		};

		@Override
		public ViewFactory getViewFactory() {
			return factory;
		}
	}

	/**
	 * The single open help window, set by openHelpFrame and cleared when the window closes.
	 */
	private static HelpFrame theInstance = null;

	/**
	 * False until the document pane reports a loaded page; links resolved before then are stored
	 * in link.
	 */
	private boolean frameReady;
	private String link;
	/**
	 * Language of the currently loaded pages, compared in refreshLanguage to decide whether to
	 * reload.
	 */
	private AppLanguage loadedLanguage;
	private JTextPane menuPane;
	private JTextPane docPane;
	private JScrollPane menuScrollPane;
	private JScrollPane docScrollPane;
	private JSplitPane splitPane;
	/**
	 * Highlighter of docPane, fetched again in reloadPages.
	 */
	private Highlighter highlighter;
	private JLabel lblSearch;
	private JTextField txtSearch;
	private HelpIconButton cmdClearSearch;
	private HelpIconButton cmdBack;
	private HelpIconButton cmdForward;
	private JLabel lblPosition;
	private JButton cmdPrev;
	private JButton cmdNext;
	private ScaleButton cmdZoomOut;
	private ScaleSlider sldZoom;
	private ScaleButton cmdZoomIn;
	private ScaleLabel lblZoom;
	/**
	 * Current zoom in percent, shared by applyZoomFont and ScaledImageView.
	 */
	private int zoomPercent = 100;
	/**
	 * Unzoomed font size, taken from Label.font but at least 12.
	 */
	private float baseFontSize = 13f;
	/**
	 * Vertical scroll positions of the document pane, not page addresses: the back stack holds
	 * positions left by anchor jumps, and the forward stack holds positions left by going back.
	 */
	private final Deque<Integer> backStack = new ArrayDeque<>();
	private final Deque<Integer> forwardStack = new ArrayDeque<>();
	/**
	 * 1-based position of the focused match, 0 when there is none; size is the match count.
	 */
	private int index;
	private int size;
	/**
	 * Lower-cased document text, cached between searches and reset to null when a page loads.
	 */
	private String lowerCaseText;
	/**
	 * Last search that ran; onSearchKey returns early when the text is unchanged, so resetting
	 * this to empty forces a new search.
	 */
	private String oldSearch;
	private DefaultHighlighter.DefaultHighlightPainter selectHighlightPainter;
	private DefaultHighlighter.DefaultHighlightPainter focusHighlightPainter;
	/**
	 * Tag of the one highlight that marks the current match; it is moved rather than recreated.
	 */
	private Object focusHighlightTag;


	/**
	 * Builds the whole window and shows it; only openHelpFrame calls this, so at most one window
	 * exists through theInstance.
	 */
	private HelpFrame() {
		super();

		frameReady = false;
		lowerCaseText = null;
		oldSearch = "";
		updateHighlightPainters();

		// Initialisierung des Fensters
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setTitle(I18n.t("help.title"));
		setSize(1120, 800);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Disposing the window (close button or Escape) triggers windowClosed, which clears the
		// singleton so the next openHelpFrame builds a new window.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				helpFrameClosed();
			}
		});
		// Layout
		setLayout(new BorderLayout());
		// Icon setzen
		try {
			// Window icon from the classpath; a missing resource is skipped and a read error is
			// only printed.
			URL url = ClassLoader.getSystemClassLoader().getResource("logo_1x.png");
			if (url != null) {
				setIconImage(ImageIO.read(url));
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// A missing Label.font, or one with size zero, keeps the default of 13.
		Font uiFont = UIManager.getFont("Label.font");
		if (uiFont != null && uiFont.getSize2D() > 0f) {
			baseFontSize = Math.max(12f, uiFont.getSize2D());
		}
		loadedLanguage = I18n.getLanguage();

		// Inhaltsverzeichnis (links)
		menuPane = createTextPane(resolveHelpResource("help_menu"), true);
		// setPage installs a new document, so the theme rules are added again after each load of
		// the menu.
		menuPane.addPropertyChangeListener("page", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				applyThemeToTextPane(menuPane);
			}
		});
		menuScrollPane = createHelpScrollPane(menuPane);
		// The menu starts 265 px wide and cannot be squeezed below 180 px.
		menuScrollPane.setPreferredSize(new Dimension(265, getSize().height));
		menuScrollPane.setMinimumSize(new Dimension(180, 120));

		// Scrollbarer Bereich (rechts)
		docPane = createTextPane(resolveHelpResource("help_doc"), false);
		// Fires when the document page has finished loading: applies the theme, marks the frame
		// ready, drops the cached text, replays a parked link without recording history, and
		// re-runs a non-empty search against the new text.
		docPane.addPropertyChangeListener("page", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				applyThemeToTextPane(docPane);
				frameReady = true;
				lowerCaseText = null;
				if (link != null) {
					String pendingLink = link;
					link = null;
					resolveLinkInternal(pendingLink, false);
				}
				if (txtSearch != null && !txtSearch.getText().isEmpty()) {
					// Clearing oldSearch defeats the unchanged-text shortcut in onSearchKey.
					oldSearch = "";
					try {
						onSearchKey();
					} catch (BadLocationException ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		// Highlighter
		highlighter = docPane.getHighlighter();
		docScrollPane = createHelpScrollPane(docPane);

		// Split-Pane
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, menuScrollPane, docScrollPane);
		// The divider matches the menu's preferred width of 265.
		splitPane.setDividerLocation(265);
		splitPane.setDividerSize(5);
		splitPane.setContinuousLayout(true);
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		add(BorderLayout.CENTER, splitPane);

		// Bottom bar layout: history buttons and label on the left, the search field with match
		// navigation in the centre, zoom controls on the right.
		JPanel bottomBar = new JPanel(new BorderLayout(8, 0));
		updateBottomBarBorder(bottomBar);
		add(BorderLayout.SOUTH, bottomBar);

		JPanel historyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 2));
		historyPanel.setOpaque(false);
		// History buttons start disabled; updateHistoryButtons enables each one once its stack has
		// entries.
		cmdBack = new HelpIconButton(NavIconKind.BACK);
		cmdBack.setEnabled(false);
		cmdBack.addActionListener(e -> navigateBack());
		cmdForward = new HelpIconButton(NavIconKind.FORWARD);
		cmdForward.setEnabled(false);
		cmdForward.addActionListener(e -> navigateForward());
		historyPanel.add(cmdBack);
		historyPanel.add(cmdForward);
		lblSearch = new JLabel(I18n.t("help.searchLabel"));
		historyPanel.add(lblSearch);
		bottomBar.add(BorderLayout.WEST, historyPanel);
		JPanel centerSearchPanel = new JPanel(new BorderLayout(4, 0));
		centerSearchPanel.setOpaque(false);
		centerSearchPanel.setBorder(new EmptyBorder(4, 0, 4, 0));
		txtSearch = new JTextField();
		// The clear button is shown only while the field has text, as driven by the document
		// listener below.
		cmdClearSearch = new HelpIconButton(NavIconKind.CLEAR);
		cmdClearSearch.setVisible(false);
		cmdClearSearch.addActionListener(e -> {
			txtSearch.setText("");
			txtSearch.requestFocusInWindow();
		});
		txtSearch.putClientProperty("JTextField.leadingIcon", new SearchMagnifierIcon(txtSearch));
		// These client properties place the magnifier at the start of the field and the clear
		// button at its end.
		txtSearch.putClientProperty("JTextField.trailingComponent", cmdClearSearch);
		txtSearch.putClientProperty("FlatLaf.style", "arc: 10");
		// TextEscapeRevertSupport receives a callback that re-runs the search.
		TextEscapeRevertSupport.install(txtSearch, () -> {
			try {
				onSearchKey();
			} catch (BadLocationException ignore) {
			}
		});
		txtSearch.getDocument().addDocumentListener(new DocumentListener() {
			// Every edit toggles the clear button and schedules the search on the event queue,
			// after the document change has completed; onSearchKey skips text identical to the
			// last search.
			private void changed() {
				cmdClearSearch.setVisible(!txtSearch.getText().isEmpty());
				SwingUtilities.invokeLater(() -> {
					try {
						onSearchKey();
					} catch (BadLocationException ex) {
						ex.printStackTrace();
					}
				});
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				changed();
			}
		});
		centerSearchPanel.add(BorderLayout.CENTER, txtSearch);
		JPanel matchNavPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		matchNavPanel.setOpaque(false);
		lblPosition = new JLabel("0 / 0");
		lblPosition.setBorder(new EmptyBorder(0, 4, 0, 4));
		matchNavPanel.add(lblPosition);
		// Each handler instance serves its button, and the F3 or Shift+F3 key; the next handler
		// also serves Enter in the search field.
		PrevHandler prevHandler = new PrevHandler();
		NextHandler nextHandler = new NextHandler();
		cmdPrev = new HelpIconButton(NavIconKind.PREV_MATCH);
		cmdPrev.setEnabled(false);
		cmdPrev.addActionListener(prevHandler);
		matchNavPanel.add(cmdPrev);
		cmdNext = new HelpIconButton(NavIconKind.NEXT_MATCH);
		cmdNext.setEnabled(false);
		cmdNext.addActionListener(nextHandler);
		matchNavPanel.add(cmdNext);
		// Enter in the search field advances to the next match, even when the next button is
		// disabled for a single hit.
		txtSearch.addActionListener(nextHandler);
		centerSearchPanel.add(BorderLayout.EAST, matchNavPanel);

		bottomBar.add(BorderLayout.CENTER, centerSearchPanel);
		JPanel zoomPanel = createZoomPanel();
		bottomBar.add(BorderLayout.EAST, zoomPanel);
		refreshLocalizedTooltipsAndTexts();

		// Hyperlink-Listener
		menuPane.addHyperlinkListener(new HyperlinkAdapter());
		// Both panes share the same link handling, so entries in the table of contents scroll the
		// document pane.
		docPane.addHyperlinkListener(new HyperlinkAdapter());

		// Key-Bindings
		ActionListener cancelHandler = e -> dispose();
		// Escape closes the window from any component inside it.
		getRootPane().registerKeyboardAction(cancelHandler, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// The menu shortcut + F focuses the search field and selects its text; F3 and Shift+F3
		// step through matches; Alt+Left and Alt+Right walk the scroll history.
		getRootPane().registerKeyboardAction(e -> {
			txtSearch.requestFocusInWindow();
			txtSearch.selectAll();
		}, KeyStroke.getKeyStroke(KeyEvent.VK_F, ScaleElement.menuShortcut()), JComponent.WHEN_IN_FOCUSED_WINDOW);
		getRootPane().registerKeyboardAction(nextHandler, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		getRootPane().registerKeyboardAction(prevHandler, KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		getRootPane().registerKeyboardAction(e -> navigateBack(), KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		getRootPane().registerKeyboardAction(e -> navigateForward(), KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Fenster zentrieren und anzeigen
		setLocationRelativeTo(StammbaumFrame.getInstance());
		App.applyWindowAppearance(this);
		setVisible(true);
	}

	/**
	 * Wraps a text pane in a borderless scroll pane where the wheel zooms instead of scrolling
	 * while the menu shortcut or Ctrl is held.
	 */
	private JScrollPane createHelpScrollPane(JTextPane view) {
		JScrollPane sp = new JScrollPane(view) {

			private static final long serialVersionUID = 1;

			@Override
			protected void processMouseWheelEvent(MouseWheelEvent e) {
				if (!e.isConsumed()) {
					int menuMask = ScaleElement.menuShortcut();
					if ((e.getModifiersEx() & menuMask) != 0 || e.isControlDown()) {
						int rot = e.getWheelRotation();
						// High-resolution wheels can report a rotation of 0 for small movements;
						// the sign of the precise rotation is used instead, so each event still
						// makes one step.
						if (rot == 0 && e.getPreciseWheelRotation() != 0) {
							rot = e.getPreciseWheelRotation() < 0 ? -1 : +1;
						}
						if (rot != 0 && sldZoom != null) {
							// Wheel up (negative rotation) zooms in by one step and wheel down
							// zooms out; the event is consumed so the pane does not scroll as
							// well.
							sldZoom.stepBy(rot < 0 ? ZOOM_STEP : -ZOOM_STEP);
						}
						e.consume();
						return;
					}
				}
				super.processMouseWheelEvent(e);
			}
		};
		sp.setBorder(BorderFactory.createEmptyBorder());
		// Scroll 16 px per unit in both directions.
		sp.getVerticalScrollBar().setUnitIncrement(16);
		sp.getHorizontalScrollBar().setUnitIncrement(16);
		return sp;
	}

	/**
	 * Builds the zoom controls; the slider holds the zoom value, and the buttons, label clicks and
	 * wheel only move it.
	 */
	private JPanel createZoomPanel() {
		JPanel zoomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 2));
		zoomPanel.setOpaque(false);
		zoomPanel.setBorder(new EmptyBorder(0, 6, 0, 6));
		cmdZoomOut = createZoomStepButton("\u2212");
		zoomPanel.add(cmdZoomOut);
		sldZoom = new ScaleSlider(MIN_ZOOM, MAX_ZOOM, 100) {

			private static final long serialVersionUID = 1;

			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				return new Dimension(115, d.height);
			}
		};
		sldZoom.setDefaultValue(100);
		sldZoom.setMagneticSnap(100, 5);
		sldZoom.setWheelStep(ZOOM_STEP);
		sldZoom.setOpaque(false);
		zoomPanel.add(sldZoom);
		cmdZoomIn = createZoomStepButton("+");
		zoomPanel.add(cmdZoomIn);
		// Width for the widest value is reserved so the bar does not shift as the digits change.
		String widestZoomText = MAX_ZOOM + "%";
		lblZoom = new ScaleLabel("100%") {

			private static final long serialVersionUID = 1;

			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				Font f = getFont();
				if (f != null) {
					int minW = getFontMetrics(f).stringWidth(widestZoomText) + 6;
					return new Dimension(Math.max(d.width, minW), d.height);
				}
				return d;
			}
		};
		lblZoom.setHorizontalAlignment(SwingConstants.RIGHT);
		lblZoom.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		FontUtil.setRegularFont(lblZoom);
		zoomPanel.add(lblZoom);
		cmdZoomOut.addActionListener(e -> sldZoom.stepBy(-ZOOM_STEP));
		cmdZoomIn.addActionListener(e -> sldZoom.stepBy(+ZOOM_STEP));
		lblZoom.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					// A left click resets to 100 %, clearing the adjusting flag first so the
					// change is not reported as part of a drag.
					sldZoom.setValueIsAdjusting(false);
					sldZoom.setValue(100);
				}
			}
		});
		lblZoom.addMouseWheelListener(e -> {
			int rot = e.getWheelRotation();
			if (rot == 0 && e.getPreciseWheelRotation() != 0) {
				rot = e.getPreciseWheelRotation() < 0 ? -1 : +1;
			}
			if (rot != 0) {
				sldZoom.stepBy(rot < 0 ? ZOOM_STEP : -ZOOM_STEP);
				e.consume();
			}
		});
		// Every slider change updates the label and disables the step button at the matching end;
		// the zoom itself is reapplied only when the value differs from zoomPercent.
		sldZoom.addChangeListener(e -> {
			int newZoom = sldZoom.getValue();
			lblZoom.setText(newZoom + "%");
			cmdZoomOut.setEnabled(newZoom > sldZoom.getMinimum());
			cmdZoomIn.setEnabled(newZoom < sldZoom.getMaximum());
			if (newZoom != zoomPercent) {
				applyZoom(newZoom);
			}
		});
		return zoomPanel;
	}

	/**
	 * Button for the + and − steps: at least 22 px high and 2 px wider than high.
	 */
	private static ScaleButton createZoomStepButton(String symbol) {
		ScaleButton btn = new ScaleButton(symbol) {

			private static final long serialVersionUID = 1;

			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				int size = Math.max(22, d.height - 2);
				return new Dimension(size + 2, size);
			}
		};
		btn.setFocusable(false);
		btn.setMargin(new Insets(0, 4, 0, 4));
		return btn;
	}

	/**
	 * Keeps the reader at the same relative position. For example, scroll value 500 of maximum
	 * 2000 gives a ratio of 0.25; if the zoomed layout has maximum 3000, the bar is set to 750.
	 * The restore waits for invokeLater so the revalidated layout has produced the new maximum. At
	 * the top (ratio 0), nothing is restored.
	 */
	private void applyZoom(int newZoom) {
		double ratio = 0d;
		if (docScrollPane != null) {
			int max = docScrollPane.getVerticalScrollBar().getMaximum();
			if (max > 0) {
				ratio = (double) docScrollPane.getVerticalScrollBar().getValue() / max;
			}
		}
		zoomPercent = newZoom;
		applyZoomFont(docPane, false);
		applyZoomFont(menuPane, true);
		if (docPane != null) {
			docPane.revalidate();
			docPane.repaint();
		}
		if (menuPane != null) {
			menuPane.revalidate();
			menuPane.repaint();
		}
		final double savedRatio = ratio;
		if (savedRatio > 0d && docScrollPane != null) {
			SwingUtilities.invokeLater(() -> {
				int newMax = docScrollPane.getVerticalScrollBar().getMaximum();
				if (newMax > 0) {
					docScrollPane.getVerticalScrollBar().setValue((int) Math.round(savedRatio * newMax));
				}
			});
		}
	}

	/**
	 * Font size is base × zoom, with the menu half a point smaller and a floor of 9. Base 13 at
	 * 150 % gives 19.5 for the document and 18.75 for the menu; at 60 %, both give 9.
	 */
	private void applyZoomFont(JTextPane pane, boolean isMenu) {
		if (pane == null) {
			return;
		}
		float factor = zoomPercent / 100f;
		float targetSize = Math.max(9f, (isMenu ? baseFontSize - 0.5f : baseFontSize) * factor);
		Font base = pane.getFont();
		if (base == null) {
			base = UIManager.getFont("Label.font");
		}
		if (base != null) {
			pane.setFont(base.deriveFont(targetSize));
		}
	}

	/**
	 * Adds a top rule in the grid colour (with a theme fallback) plus inner padding; refreshTheme
	 * also calls this.
	 */
	private void updateBottomBarBorder(JPanel bar) {
		if (bar == null) {
			return;
		}
		Color borderColor = UIManager.getColor("Table.gridColor");
		if (borderColor == null) {
			borderColor = ColorUtil.isDarkTheme() ? new Color(75, 78, 82) : new Color(210, 215, 222);
		}
		bar.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor), new EmptyBorder(2, 6, 2, 4)));
	}

	/**
	 * Reapplies every translated text; the null checks allow calls before all controls exist.
	 */
	private void refreshLocalizedTooltipsAndTexts() {
		setTitle(I18n.t("help.title"));
		if (lblSearch != null) {
			lblSearch.setText(I18n.t("help.searchLabel"));
		}
		if (txtSearch != null) {
			txtSearch.putClientProperty("JTextField.placeholderText", I18n.t("help.searchPlaceholder"));
		}
		if (cmdClearSearch != null) {
			cmdClearSearch.setToolTipText(I18n.t("help.clearSearchTooltip"));
		}
		if (cmdBack != null) {
			cmdBack.setToolTipText(I18n.t("help.backTooltip"));
		}
		if (cmdForward != null) {
			cmdForward.setToolTipText(I18n.t("help.forwardTooltip"));
		}
		if (cmdPrev != null) {
			cmdPrev.setToolTipText(I18n.t("help.prevMatchTooltip"));
		}
		if (cmdNext != null) {
			cmdNext.setToolTipText(I18n.t("help.nextMatchTooltip"));
		}
	}

	// Klasse zum Bearbeiten von Klicks auf Links
	class HyperlinkAdapter implements HyperlinkListener {

		/**
		 * Only activations count. Anchors keep their "#name" description; any other link becomes
		 * its full URL, or null, which resolveLink ignores.
		 */
		@Override
		public void hyperlinkUpdate(HyperlinkEvent e) {
			if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType()) {
				String targetLink = e.getDescription();
				if (targetLink == null || !targetLink.startsWith("#")) {
					targetLink = e.getURL() != null ? e.getURL().toString() : null;
				}
				resolveLink(targetLink);
			}
		}
	}

	class NextHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Cycles forward with wrap-around: with 3 matches, 1 → 2 → 3 → 1; with no matches,
			// index stays 0.
			if (index < size) {
				index++;
			} else if (size > 0) {
				index = 1;
			}
			updateFocusHighlight();
		}
	}

	class PrevHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Cycles backward with wrap-around: with 3 matches, 1 → 3 → 2 → 1.
			if (index > 1) {
				index--;
			} else if (size > 0) {
				index = size;
			}
			updateFocusHighlight();
		}
	}

	/**
	 * Neues Fenster anzeigen und anlegen, sofern noch nicht geschehen
	 *
	 * @return HelpFrame
	 */
	public static HelpFrame openHelpFrame() {
		// Creates the window on the first call; otherwise restores it from the minimised state and
		// brings it to the front.
		if (theInstance == null) {
			theInstance = new HelpFrame();
		} else {
			if ((theInstance.getExtendedState() & Frame.ICONIFIED) != 0) {
				theInstance.setExtendedState(theInstance.getExtendedState() & ~Frame.ICONIFIED);
			}
			theInstance.toFront();
			theInstance.requestFocus();
		}
		return theInstance;
	}

	/**
	 * Called from windowClosed, so the next openHelpFrame creates a fresh window.
	 */
	private void helpFrameClosed() {
		theInstance = null;
	}


	/**
	 * Liefert bei mehrsprachigem Hilfebestand die jeweilige Sprachvariante.
	 */
	public static String resolveHelpResource(String baseName) {
		// Looks for baseName_<code>.html for the current language (e.g. help_doc with code xx
		// gives help_doc_xx.html). Falls back to the English file when that resource is absent or
		// no language is set.
		AppLanguage lang = I18n.getLanguage();
		if (lang != null) {
			String localized = baseName + "_" + lang.getCode() + ".html";
			if (ClassLoader.getSystemClassLoader().getResource(localized) != null) {
				return localized;
			}
		}
		return baseName + "_" + AppLanguage.English.getCode() + ".html";
	}

	/**
	 * Texts are always refreshed; the pages are reloaded only if the language differs from the one
	 * they were loaded in.
	 */
	public static void refreshLanguage() {
		if (theInstance != null) {
			theInstance.refreshLocalizedTooltipsAndTexts();
			if (I18n.getLanguage() != theInstance.loadedLanguage) {
				theInstance.reloadPages();
			}
			theInstance.validate();
			theInstance.revalidate();
			theInstance.repaint();
		}
	}

	/**
	 * Übernimmt das aktuelle Theme in das geöffnete Hilfefenster.
	 */
	public static void refreshTheme() {
		// Applies a new theme in this order: window appearance, highlight colours, the bottom bar
		// border (the content pane's JPanel children other than the split pane), pane colours,
		// then a full reload so the HTML gets the new style rules.
		if (theInstance != null) {
			App.applyWindowAppearance(theInstance);
			theInstance.updateHighlightPainters();
			if (theInstance.getContentPane() instanceof JComponent root) {
				for (Component child : root.getComponents()) {
					if (child instanceof JPanel panel && child != theInstance.splitPane) {
						theInstance.updateBottomBarBorder(panel);
					}
				}
			}
			theInstance.applyThemeToTextPane(theInstance.menuPane);
			theInstance.applyThemeToTextPane(theInstance.docPane);
			theInstance.reloadPages();
			theInstance.revalidate();
			theInstance.repaint();
		}
	}

	/**
	 * The current match is painted in a stronger orange and other matches in a paler yellow, with
	 * darker variants for dark themes.
	 */
	private void updateHighlightPainters() {
		if (ColorUtil.isDarkTheme()) {
			focusHighlightPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(185, 110, 22));
			selectHighlightPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(115, 98, 28));
		} else {
			focusHighlightPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 178, 66));
			selectHighlightPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 238, 120));
		}
	}

	/**
	 * Colours the pane from look-and-feel keys with theme fallbacks. Adds CSS rules for the body,
	 * headings, tables, key spans, note, tip and warn boxes, and links to the document's style
	 * sheet, so it must run again after each new document.
	 */
	private void applyThemeToTextPane(JTextPane pane) {
		if (pane == null) {
			return;
		}
		// Makes the pane honour its own font and colours, which applyZoomFont relies on.
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		boolean dark = ColorUtil.isDarkTheme();
		boolean isMenu = pane == menuPane;
		Color bg = UIManager.getColor(isMenu ? "Panel.background" : "TextPane.background");
		if (bg == null) {
			bg = dark ? (isMenu ? new Color(38, 40, 44) : new Color(43, 43, 43)) : (isMenu ? new Color(246, 248, 251) : Color.WHITE);
		}
		Color fg = UIManager.getColor("TextPane.foreground");
		if (fg == null) {
			fg = dark ? new Color(216, 220, 226) : new Color(30, 35, 42);
		}
		Color linkColor = UIManager.getColor("Component.linkColor");
		if (linkColor == null) {
			linkColor = dark ? new Color(102, 170, 255) : new Color(22, 96, 198);
		}
		Color border = UIManager.getColor("Table.gridColor");
		if (border == null) {
			border = dark ? new Color(78, 84, 94) : new Color(204, 212, 224);
		}
		Color thBg = dark ? new Color(56, 61, 70) : new Color(236, 241, 248);
		Color h2Rule = dark ? new Color(74, 82, 94) : new Color(208, 216, 228);
		Color keyBg = dark ? new Color(62, 67, 76) : new Color(236, 240, 246);
		Color noteBg = dark ? new Color(42, 58, 80) : new Color(238, 245, 253);
		Color noteBorder = dark ? new Color(88, 152, 238) : new Color(52, 120, 214);
		Color tipBg = dark ? new Color(38, 64, 52) : new Color(237, 248, 241);
		Color tipBorder = dark ? new Color(76, 178, 120) : new Color(45, 145, 88);
		Color warnBg = dark ? new Color(72, 56, 34) : new Color(253, 245, 231);
		Color warnBorder = dark ? new Color(224, 156, 56) : new Color(212, 134, 24);
		pane.setBackground(bg);
		pane.setForeground(fg);
		applyZoomFont(pane, isMenu);
		if (pane.getDocument() instanceof HTMLDocument htmlDoc) {
			StyleSheet ss = htmlDoc.getStyleSheet();
			ss.addRule("body { background-color: " + ColorUtil.toCssHex(bg) + "; color: " + ColorUtil.toCssHex(fg) + "; }");
			ss.addRule("h1, h2, h3, h4, p, div, li, ol, ul, td, th { color: " + ColorUtil.toCssHex(fg) + "; }");
			ss.addRule("h2 { border-color: " + ColorUtil.toCssHex(h2Rule) + "; }");
			ss.addRule("table.doc, table.doc td, table.doc th, td, th { border-color: " + ColorUtil.toCssHex(border) + "; }");
			ss.addRule("th, table.doc th { background-color: " + ColorUtil.toCssHex(thBg) + "; }");
			ss.addRule("span.key { background-color: " + ColorUtil.toCssHex(keyBg) + "; color: " + ColorUtil.toCssHex(fg) + "; }");
			ss.addRule("div.note { background-color: " + ColorUtil.toCssHex(noteBg) + "; border-color: " + ColorUtil.toCssHex(noteBorder) + "; }");
			ss.addRule("div.tip { background-color: " + ColorUtil.toCssHex(tipBg) + "; border-color: " + ColorUtil.toCssHex(tipBorder) + "; }");
			ss.addRule("div.warn { background-color: " + ColorUtil.toCssHex(warnBg) + "; border-color: " + ColorUtil.toCssHex(warnBorder) + "; }");
			ss.addRule("a, a.h2, a.h3 { color: " + ColorUtil.toCssHex(linkColor) + "; }");
		}
	}

	/**
	 * Resets all per-document state (history, highlights, match counter, cached text, ready flag)
	 * before loading both pages. The ready flag stays false until the document pane's page event,
	 * so links requested in the meantime are parked.
	 */
	private void reloadPages() {
		loadedLanguage = I18n.getLanguage();
		frameReady = false;
		lowerCaseText = null;
		oldSearch = "";
		backStack.clear();
		forwardStack.clear();
		updateHistoryButtons();
		highlighter = docPane.getHighlighter();	// a theme change (updateUI) gives the pane a new one
		if (highlighter != null) {
			highlighter.removeAllHighlights();
		}
		// The focus tag belonged to the removed highlights; onSearchKey creates a new one.
		focusHighlightTag = null;
		index = 0;
		size = 0;
		if (lblPosition != null) {
			lblPosition.setText("0 / 0");
		}
		if (cmdPrev != null) {
			cmdPrev.setEnabled(false);
		}
		if (cmdNext != null) {
			cmdNext.setEnabled(false);
		}
		loadPage(menuPane, resolveHelpResource("help_menu"));
		loadPage(docPane, resolveHelpResource("help_doc"));
	}

	/**
	 * Installs the zoom-aware kit before setting the content type and page, so loaded documents
	 * use ScaledImageView.
	 */
	private JTextPane createTextPane(String resourceName, boolean isMenu) {
		JTextPane textPane = new JTextPane();
		textPane.setEditorKit(new ZoomableHtmlEditorKit());
		textPane.setEditable(false);
		textPane.setContentType("text/html; charset=UTF-8");
		textPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		applyZoomFont(textPane, isMenu);
		applyThemeToTextPane(textPane);
		loadPage(textPane, resourceName);
		return textPane;
	}

	private void loadPage(JTextPane textPane, String resourceName) {
		if (textPane == null || resourceName == null) {
			return;
		}
		try {
			Document doc = textPane.getDocument();
			if (doc != null) {
				// JEditorPane.setPage skips reloading when the URL equals the document's stream
				// property; clearing it forces a real reload of the same resource.
				doc.putProperty("stream", null);
			}
			// A missing resource leaves the pane unchanged.
			URL url = ClassLoader.getSystemClassLoader().getResource(resourceName);
			if (url != null) {
				textPane.setPage(url);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Verarbeiten des Hyperlinks:
	 *   http... : Starten des Browsers
	 *   #Ankername: Sprung auf Anker
	 *
	 * @param targetLink
	 */
	public void resolveLink(String targetLink) {
		resolveLinkInternal(targetLink, true);
	}

	/**
	 * recordHistory is false when a parked link is replayed, so the initial jump does not create a
	 * back entry.
	 */
	private void resolveLinkInternal(String targetLink, boolean recordHistory) {
		if (targetLink == null || targetLink.isEmpty()) {
			return;
		}
		// Before the document has loaded, only the most recently requested link is kept.
		if (!frameReady) {
			link = targetLink;
			return;
		}

		if (targetLink.startsWith("#")) {
			String ref = targetLink.substring(1);
			// The position before the jump is where a later Back returns.
			final int beforeScroll = getCurrentScrollValue();
			docPane.scrollToReference(ref);
			// Nach scrollToReference prüfen: hat sich die Scrollposition geändert?
			// Nur wenn sich der Scroll bedeutend verändert hat, Rückschritt erzeugen
			SwingUtilities.invokeLater(() -> {
				int afterScroll = getCurrentScrollValue();
				// Only jumps of more than 8 px create an entry, so links to the current place do
				// not fill the history; a new entry empties the forward stack.
				if (recordHistory && Math.abs(afterScroll - beforeScroll) > 8) {
					backStack.push(beforeScroll);
					forwardStack.clear();
					updateHistoryButtons();
				}
			});
		} else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				// Non-anchor links go to the system browser when it supports browsing; otherwise
				// nothing happens. Malformed URIs and browser failures are only printed.
				URI uri = new URI(targetLink);
				Desktop.getDesktop().browse(uri);
			} catch (IOException | URISyntaxException ex) {
				ex.printStackTrace();
			}
		}
	}

	// Scroll-Position abfragen und setzen
	private int getCurrentScrollValue() {
		return docScrollPane != null ? docScrollPane.getVerticalScrollBar().getValue() : 0;
	}
	private void setCurrentScrollValue(int value) {
		if (docScrollPane != null) {
			// Negative values are clamped to 0.
			docScrollPane.getVerticalScrollBar().setValue(Math.max(0, value));
		}
	}

	/**
	 * Swaps positions between the stacks: at 1200, with 300 on top of the back stack, the view
	 * jumps to 300 and 1200 goes onto the forward stack.
	 */
	private void navigateBack() {
		if (backStack.isEmpty()) {
			return;
		}
		forwardStack.push(getCurrentScrollValue());
		int prev = backStack.pop();
		setCurrentScrollValue(prev);
		updateHistoryButtons();
	}

	/**
	 * Mirror image of navigateBack.
	 */
	private void navigateForward() {
		if (forwardStack.isEmpty()) {
			return;
		}
		backStack.push(getCurrentScrollValue());
		int next = forwardStack.pop();
		setCurrentScrollValue(next);
		updateHistoryButtons();
	}

	private void updateHistoryButtons() {
		if (cmdBack != null) {
			cmdBack.setEnabled(!backStack.isEmpty());
		}
		if (cmdForward != null) {
			cmdForward.setEnabled(!forwardStack.isEmpty());
		}
	}

	/**
	 * Searches the document text case-insensitively and highlights every hit. The empty focus
	 * highlight is added first, so it takes slot 0 and match n takes slot n, which
	 * updateFocusHighlight relies on. The search restarts one character after each hit, so
	 * overlapping matches count: "aa" in "aaa" yields 2.
	 */
	private void onSearchKey() throws BadLocationException {
		String search = txtSearch.getText().toLowerCase();
		if (oldSearch.equals(search)) {
			return;
		}
		oldSearch = search;
		// The document text is extracted once per loaded page.
		if (lowerCaseText == null) {
			Document doc = docPane.getDocument();
			lowerCaseText = doc.getText(0, doc.getLength()).toLowerCase();
		}
		highlighter.removeAllHighlights();
		focusHighlightTag = highlighter.addHighlight(0, 0, focusHighlightPainter);
		int pos = -1;
		size = 0;
		// An empty search leaves only the focus highlight and zero matches.
		if (search.length() > 0) {
			while ((pos = lowerCaseText.indexOf(search, pos + 1)) >= 0) {
				highlighter.addHighlight(pos, pos + search.length(), selectHighlightPainter);
				size++;
			}
		}
		// Focus goes to the first match; 0 means there is none.
		if (size == 0) {
			index = 0;
		} else {
			index = 1;
		}
		// Previous and next are enabled only with at least two matches.
		boolean navigatable = (size > 1);
		cmdPrev.setEnabled(navigatable);
		cmdNext.setEnabled(navigatable);
		updateFocusHighlight();
	}

	/**
	 * Shows "index / size", moves the focus highlight onto the match in slot index, then scrolls
	 * so the match's first line is visible with a 28 px margin above and below.
	 */
	private void updateFocusHighlight() {
		lblPosition.setText(index + " / " + size);
		if (index > 0) {
			Highlighter.Highlight[] highlights = highlighter.getHighlights();
			// With size matches there are size + 1 highlights, so index values 1 to size pass this
			// check.
			if (index < highlights.length) {
				Highlighter.Highlight highlight = highlights[index];
				try {
					highlighter.changeHighlight(focusHighlightTag, highlight.getStartOffset(), highlight.getEndOffset());
					Rectangle rect = docPane.modelToView2D(highlight.getStartOffset()).getBounds();
					rect.grow(0, 28);
					docPane.scrollRectToVisible(rect);
				} catch (BadLocationException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
