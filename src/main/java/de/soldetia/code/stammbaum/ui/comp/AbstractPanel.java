package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.ui.HelpLinkHandler;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleHyperlink;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleScrollPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleSlider;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.DateUtil;
import de.soldetia.code.stammbaum.util.FontUtil;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.PatternUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Abstract base class for all panel components in the application. Provides common functionality
 * for button panels, status bar, zoom controls, and input validation.
 */
@SuppressWarnings({"serial", "checkstyle:ConstantName", "checkstyle:VisibilityModifier"})
public abstract class AbstractPanel extends ScalePanel {

  private static final long serialVersionUID = 1L;

  protected JPanel buttonPanel;
  public ScalePanel dialogPanel;
  private JPanel statusBar = null;
  private JPanel westPanel;
  private JLabel lblErrorMessage = null;
  private ScaleHyperlink cmdErrorMessage = null;
  private ScaleSlider sldZoom = null;
  private ScaleButton cmdZoomOut = null;
  private ScaleButton cmdZoomIn = null;
  private JLabel lblZoom = null;
  private final Map<PanelAction, ScaleButton> actionButtons =
      new EnumMap<>(PanelAction.class);
  private ScalePanel leftActionsSlot;
  private ScalePanel trailingButtonSlot;
  private HelpLinkHandler helpLinkHandler = null;

  /**
   * Creates a new panel with BorderLayout and an inner dialogPanel.
   *
   * @param scaleMode the scale mode for this panel
   */
  public AbstractPanel(ScaleMode scaleMode) {
    super(scaleMode);
    setLayout(new BorderLayout());
    dialogPanel = new ScalePanel(ScaleMode.SCALE);
    dialogPanel.setLayout(new BorderLayout());
    add(dialogPanel);
  }

  /** Replaces the action bar using a predefined {@link PanelButtonSet}. */
  public void setButtonPanel(PanelButtonSet preset) {
    setButtonPanel(preset.getActions());
  }

  /** Replaces the action bar using the given action specifications. */
  public void setButtonPanel(List<PanelButtonSet.ActionSpec> specs) {
    if (buttonPanel != null) {
      dialogPanel.remove(buttonPanel);
    }
    // Old buttons are forgotten along with the old bar, so handlers and enabled state from earlier
    // calls do not carry over to the new buttons.
    actionButtons.clear();
    leftActionsSlot = null;
    trailingButtonSlot = null;
    // The selection preset gets a dialog footer instead of the wrapping bar. APPLY goes left,
    // unknown actions go right in spec order, then CANCEL, then OK, so OK is always the last
    // button whatever order the specs give.
    boolean isSelectionFooter = specs != null && specs.equals(PanelButtonSet.SELECTION.getActions());
    if (isSelectionFooter) {
      UiKit.DialogFooter footer = new UiKit.DialogFooter();
      ScaleButton btnOk = null;
      ScaleButton btnCancel = null;
      for (PanelButtonSet.ActionSpec spec : specs) {
        ScaleButton btn = new ScaleButton(I18n.t(spec.labelKey()));
        UiKit.styleButtonForAction(btn, spec.action());
        actionButtons.put(spec.action(), btn);
        if (spec.action() == PanelAction.APPLY) {
          footer.getLeftPanel().add(btn);
        } else if (spec.action() == PanelAction.CANCEL) {
          btnCancel = btn;
        } else if (spec.action() == PanelAction.OK) {
          btnOk = btn;
        } else {
          footer.getRightPanel().add(btn);
        }
      }
      if (btnCancel != null) {
        footer.getRightPanel().add(btnCancel);
      }
      if (btnOk != null) {
        footer.getRightPanel().add(btnOk);
      }
      buttonPanel = footer;
      dialogPanel.add("South", buttonPanel);
      // The footer path leaves both slots null, so later secondary and trailing buttons go
      // straight into the footer and separators are dropped.
      return;
    }
    ScalePanel bar = new ScalePanel(ScaleMode.SCALE) {
      private static final long serialVersionUID = 1L;

      // The border is set again after a look-and-feel change so the divider colour follows the new
      // theme; without this the constructor-time colour would stay.
      @Override
      public void updateUI() {
        super.updateUI();
        setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, UiKit.dividerColor()),
            BorderFactory.createEmptyBorder(5, 8, 5, 8)));
      }
    };
    bar.setLayout(new BorderLayout(8, 0));
    bar.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 0, 0, 0, UiKit.dividerColor()),
        BorderFactory.createEmptyBorder(5, 8, 5, 8)));

    ScalePanel leftActions = new ScalePanel(ScaleMode.SCALE) {
      private static final long serialVersionUID = 1L;
      /** Prevents infinite revalidate cascade by tracking last revalidated width. */
      private int lastRevalidatedWidth = -1;

      @Override
      public void reshape(int x, int y, int w, int h) {
        super.reshape(x, y, w, h);
        // When our actual width differs from the preferred width of our layout,
        // the WrapFlowLayout will wrap differently — causing our height to change.
        // Schedule a revalidation on the EDT so parent panels adjust their layout.
        // When the wrap layout needs a different height at the given width, the bar must grow or
        // shrink; the revalidate is deferred because requesting layout from inside reshape would
        // re-enter the layout pass.
        if (w > 0 && getLayout() instanceof UiKit.WrapFlowLayout wfl) {
          int neededH = wfl.computeWrappedSize(this, w).height;
          // Revalidating only once per width stops an endless reshape/revalidate loop when the
          // parent never grants the needed height at that width; the marker resets once the height
          // fits, so a later width change triggers again.
          if (neededH != h && lastRevalidatedWidth != w) {
            lastRevalidatedWidth = w;
            SwingUtilities.invokeLater(() -> {
              revalidate();
              if (dialogPanel != null) {
                dialogPanel.revalidate();
                dialogPanel.repaint();
              }
            });
          } else if (neededH == h) {
            lastRevalidatedWidth = -1;
          }
        }
      }
    };
    leftActions.setOpaque(false);
    leftActions.setLayout(new UiKit.WrapFlowLayout(FlowLayout.LEFT, 6, 4));
    leftActionsSlot = leftActions;

    trailingButtonSlot = new ScalePanel(ScaleMode.SCALE);
    trailingButtonSlot.setOpaque(false);
    trailingButtonSlot.setLayout(new FlowLayout(FlowLayout.RIGHT, 6, 4));
    // The trailing slot stays hidden until the first trailing button arrives, so an empty slot
    // takes no room at the right edge.
    trailingButtonSlot.setVisible(false);

    for (PanelButtonSet.ActionSpec spec : specs) {
      ScaleButton btn = new ScaleButton(I18n.t(spec.labelKey()));
      UiKit.styleButtonForAction(btn, spec.action());
      actionButtons.put(spec.action(), btn);
      leftActions.add(btn);
    }
    bar.add(BorderLayout.CENTER, leftActions);
    bar.add(BorderLayout.EAST, trailingButtonSlot);
    buttonPanel = bar;
    dialogPanel.add("South", buttonPanel);
  }

  /**
   * Adds a secondary action button to the action bar. Used for panel-specific actions that are
   * not part of the standard button set.
   *
   * @param label button label text
   * @param handler action listener (may be null)
   * @return the created button
   */
  public ScaleButton addSecondaryActionButton(String label, ActionListener handler) {
    if (buttonPanel == null) {
      // Builds an empty bar first so the button has a slot to land in.
      setButtonPanel(List.of());
    }
    ScaleButton btn = new ScaleButton(label);
    UiKit.styleSecondaryButton(btn);
    if (handler != null) {
      btn.addActionListener(handler);
    }
    if (leftActionsSlot != null) {
      leftActionsSlot.add(btn);
    } else {
      buttonPanel.add(btn);
    }
    return btn;
  }

  /**
   * Adds a thin vertical separator to the left action bar. Useful for visually grouping related
   * action buttons.
   */
  public void addActionBarSeparator() {
    if (leftActionsSlot != null) {
      JSeparator sep = new JSeparator(javax.swing.SwingConstants.VERTICAL);
      sep.setPreferredSize(new Dimension(2, 20));
      leftActionsSlot.add(sep);
    }
  }

  /**
   * Adds a secondary action button at the trailing edge (right side) of the action bar.
   *
   * @param label button label text
   * @param handler action listener (may be null)
   * @return the created button
   */
  public ScaleButton addTrailingActionButton(String label, ActionListener handler) {
    if (buttonPanel == null) {
      setButtonPanel(List.of());
    }
    ScaleButton btn = new ScaleButton(label);
    UiKit.styleSecondaryButton(btn);
    if (handler != null) {
      btn.addActionListener(handler);
    }
    if (trailingButtonSlot != null) {
      trailingButtonSlot.add(btn);
      trailingButtonSlot.setVisible(true);
    } else {
      buttonPanel.add(btn);
    }
    return btn;
  }

  /** Convenience: replaces the action bar with the full edit preset. */
  public void setEditButtonPanel() {
    setButtonPanel(PanelButtonSet.FULL_EDIT);
  }

  public ScaleButton getActionButton(PanelAction action) {
    return actionButtons.get(action);
  }

  public ScaleButton getSaveButton() {
    return getActionButton(PanelAction.SAVE);
  }

  public boolean hasAction(PanelAction action) {
    return actionButtons.containsKey(action);
  }

  public void addActionHandler(PanelAction action, ActionListener handler) {
    ScaleButton button = actionButtons.get(action);
    if (button != null && handler != null) {
      button.addActionListener(handler);
    }
  }

  // Returns null rather than false when the action has no button, so callers can tell "absent"
  // from "disabled".
  public Boolean isActionEnabled(PanelAction action) {
    ScaleButton button = actionButtons.get(action);
    return button != null ? button.isEnabled() : null;
  }

  public Boolean saveEnabled() {
    return isActionEnabled(PanelAction.SAVE);
  }

  public void setActionEnabled(PanelAction action, boolean enabled) {
    ScaleButton button = actionButtons.get(action);
    if (button != null) {
      button.setEnabled(enabled);
    }
  }

  protected JPanel getStatusBar() {
    return statusBar;
  }

  public void setStatusBar() {
    statusBar = new JPanel(new BorderLayout()) {
      private static final long serialVersionUID = 1L;
      @Override
      public Dimension getPreferredSize() {
        // The height is at least 28 pixels and at least one text line plus insets plus 8 pixels;
        // e.g. a 20-pixel font with 2+2 insets needs 32.
        Dimension d = super.getPreferredSize();
        int fontHeight = getFont() != null ? getFontMetrics(getFont()).getHeight() : 16;
        Insets insets = getInsets();
        int minHeight = Math.max(28, fontHeight + insets.top + insets.bottom + 8);
        return new Dimension(d.width, Math.max(d.height, minHeight));
      }
      @Override
      public void updateUI() {
        super.updateUI();
        updateStatusBarTheme(this);
      }
    };
    add("South", statusBar);

    westPanel = new JPanel(new UiKit.StatusBarRowLayout(FlowLayout.LEFT, 7));
    westPanel.setOpaque(false);
    lblErrorMessage = new ScaleLabel();
    lblErrorMessage.setVisible(false);
    FontUtil.setRegularFont(lblErrorMessage);
    lblErrorMessage.setForeground(ColorUtil.getErrorTextColor());
    westPanel.add(lblErrorMessage);
    cmdErrorMessage = new ScaleHyperlink();
    cmdErrorMessage.setVisible(false);
    cmdErrorMessage.setCustomForeground(ColorUtil.getErrorTextColor());
    helpLinkHandler = new HelpLinkHandler();
    cmdErrorMessage.addActionListener(helpLinkHandler);
    westPanel.add(cmdErrorMessage);
    statusBar.add(BorderLayout.WEST, westPanel);
    updateStatusBarTheme(statusBar);
  }

  private void updateStatusBarTheme(JPanel targetStatusBar) {
    if (targetStatusBar == null) {
      return;
    }
    Color borderColor = UIManager.getColor("Table.gridColor");
    if (borderColor == null) {
      borderColor = UIManager.getColor("Separator.foreground");
    }
    if (borderColor == null) {
      // Last fallback when the look and feel defines neither key, split by dark and light theme.
      borderColor = ColorUtil.isDarkTheme() ? new Color(75, 78, 82) : Color.LIGHT_GRAY;
    }
    targetStatusBar.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor),
        BorderFactory.createEmptyBorder(2, 0, 2, 0)));
    if (lblErrorMessage != null) {
      lblErrorMessage.setForeground(ColorUtil.getErrorTextColor());
    }
    if (cmdErrorMessage != null) {
      cmdErrorMessage.setCustomForeground(ColorUtil.getErrorTextColor());
    }
  }

  // Shares another panel's error components instead of building a status bar; messages set here
  // then show in that panel's bar. This panel's own statusBar stays null, so setZoomSlider must
  // not be called afterwards.
  public void setStatusBar(AbstractPanel panel) {
    lblErrorMessage = panel.getLblErrorMessage();
    cmdErrorMessage = panel.getCmdErrorMessage();
    helpLinkHandler = panel.getHelpLinkHandler();
  }

  protected JPanel getWestPanel() {
    return westPanel;
  }

  public JLabel getLblErrorMessage() {
    return lblErrorMessage;
  }

  public ScaleHyperlink getCmdErrorMessage() {
    return cmdErrorMessage;
  }

  public HelpLinkHandler getHelpLinkHandler() {
    return helpLinkHandler;
  }

  /** Hides the status bar error message components. */
  public void clearErrorMessageDisplay() {
    if (lblErrorMessage != null) {
      lblErrorMessage.setVisible(false);
    }
    if (cmdErrorMessage != null) {
      cmdErrorMessage.setVisible(false);
    }
  }

  /**
   * Adds a zoom slider and its associated "-" / "+" step buttons and percentage / reset label to
   * the status bar's EAST slot. All of them drive the same slider, so a single change anywhere
   * keeps the others in sync.
   *
   * <ul>
   *   <li>"−" steps the slider one notch down; disabled at the slider minimum.</li>
   *   <li>"+" steps the slider one notch up; disabled at the slider maximum.</li>
   *   <li>The percentage label displays the current zoom; a left-click resets it to 100 %.</li>
   *   <li>Mouse wheel over the label steps the slider: scroll up = one notch UP (zoom in),
   *       scroll down = one notch DOWN (zoom out).</li>
   * </ul>
   *
   * <p>The layout is {@code [−] [slider] [+] [label]} left-to-right.</p>
   *
   * @param min  minimal slider value (percent)
   * @param max  maximal slider value (percent)
   * @param centerZoom if {@code true}, the scroll pane zooms around its centre and re-centres on
   *        resize; only applies when the concrete subclass overrides {@link #getScrollPanel()}
   */
  public void setZoomSlider(int min, int max, boolean centerZoom) {
    // Ranges of 200 or more step by 10, smaller ones by 5; e.g. 10 to 400 steps by 10, 50 to 200
    // by 5.
    int step = (max - min) >= 200 ? 10 : 5;
    // The snap radius around 100 grows with the range but is never below 3; e.g. 10 to 400 gives
    // 390/45 = 8, and 50 to 200 gives 3.
    int snapRadius = Math.max(3, (max - min) / 45);

    // All zoom elements (−, slider, +, label) in a packed row so the slider keeps its preferred
    // width instead of stretching across the whole status bar.
    JPanel zoomPanel = new JPanel(new UiKit.StatusBarRowLayout(FlowLayout.RIGHT, 4));
    zoomPanel.setOpaque(false);
    // Needs setStatusBar() to have run first; statusBar is null otherwise.
    statusBar.add(BorderLayout.EAST, zoomPanel);

    cmdZoomOut = createZoomStepButton("−");
    zoomPanel.add(cmdZoomOut);

    // The slider starts at 100, so min must not exceed 100 and max must not fall below it.
    sldZoom = new ScaleSlider(min, max, 100) {
      private static final long serialVersionUID = 1L;

      @Override
      public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // A fixed 150-pixel width keeps the slider from changing size with the look and feel.
        return new Dimension(150, d.height);
      }
    };
    sldZoom.setDefaultValue(100);
    sldZoom.setMagneticSnap(100, snapRadius);
    sldZoom.setWheelStep(step);
    sldZoom.setOpaque(false);
    zoomPanel.add(sldZoom);

    cmdZoomIn = createZoomStepButton("+");
    zoomPanel.add(cmdZoomIn);

    // The label is sized for the widest value so it does not resize and shift the row as the
    // percentage changes.
    String widestZoomText = String.valueOf(max) + "%";
    lblZoom = new ScaleLabel("100%") {
      private static final long serialVersionUID = 1L;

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
    lblZoom.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    lblZoom.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    zoomPanel.add(lblZoom);
    FontUtil.setRegularFont(lblZoom);

    cmdZoomOut.addActionListener(e -> sldZoom.stepBy(-step));
    cmdZoomIn.addActionListener(e -> sldZoom.stepBy(step));
    // Initial enabled state before any change event has fired.
    cmdZoomOut.setEnabled(sldZoom.getValue() > sldZoom.getMinimum());
    cmdZoomIn.setEnabled(sldZoom.getValue() < sldZoom.getMaximum());

    lblZoom.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
          // Ending any adjustment first makes the reset count as a final value for listeners that
          // ignore adjusting changes.
          sldZoom.setValueIsAdjusting(false);
          sldZoom.setValue(100);
        }
      }
    });
    lblZoom.addMouseWheelListener(e -> {
      int rot = e.getWheelRotation();
      // Defensive: a discrete wheel is always ±1; if the platform left the integer at 0 but the
      // precise rotation non-zero, derive the direction from the precise value instead.
      if (rot == 0 && e.getPreciseWheelRotation() != 0.0) {
        rot = e.getPreciseWheelRotation() < 0 ? -1 : 1;
      }
      if (rot != 0) {
        // A negative rotation means scrolling up, which zooms in by one step.
        sldZoom.stepBy(rot < 0 ? step : -step);
        e.consume();
      }
    });

    // Wired before the change listener exists, so setting up the scroll pane does not fire label
    // or button updates.
    ScaleScrollPane scrollPanel = getScrollPanel();
    if (scrollPanel != null) {
      scrollPanel.setCenterZoom(centerZoom);
      scrollPanel.setSlider(sldZoom);
      if (centerZoom) {
        scrollPanel.centerOnResize();
      }
    }
    sldZoom.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int val = sldZoom.getValue();
        lblZoom.setText(val + "%");
        cmdZoomOut.setEnabled(val > sldZoom.getMinimum());
        cmdZoomIn.setEnabled(val < sldZoom.getMaximum());
        if (scrollPanel != null) {
          scrollPanel.setZoom(val);
        }
      }
    });

    StammbaumFrame frame = StammbaumFrame.getInstance();
    if (frame != null) {
      // Revalidating the label after the frame moves lets its width follow font metrics that may
      // change on another screen.
      frame.addComponentListener(new ComponentAdapter(){
        @Override
        public void componentMoved(ComponentEvent e) {
          lblZoom.revalidate();
        }
      });
    }
  }

  /**
   * Builds a small, non-focusable "−" or "+" zoom step button for the status bar.
   */
  private static ScaleButton createZoomStepButton(String text) {
    ScaleButton btn = new ScaleButton(text);
    // Clears the look and feel's minimum button width so the one-character buttons stay narrow.
    btn.putClientProperty("FlatLaf.style", "minimumWidth: 0");
    btn.setMargin(new Insets(0, 5, 0, 5));
    btn.setFocusable(false);
    return btn;
  }

  /** Returns the "−" step button, or {@code null} if no slider has been set up. */
  public ScaleButton getZoomOutButton() {
    return cmdZoomOut;
  }

  /** Returns the "+" step button, or {@code null} if no slider has been set up. */
  public ScaleButton getZoomInButton() {
    return cmdZoomIn;
  }

  /**
   * Returns the zoom slider, or {@code null} if no slider has been set up.
   */
  public ScaleSlider getZoomSlider() {
    return sldZoom;
  }

  /**
   * Returns the zoom label, or {@code null} if no slider has been set up.
   */
  public JLabel getZoomLabel() {
    return lblZoom;
  }

  /**
   * Returns the scroll pane, or {@code null} if not implemented by the concrete subclass.
   */
  public ScaleScrollPane getScrollPanel() {
    return null;
  }

  /**
   * Checks if the text field content is not empty.
   *
   * @param txtField the text field to check
   * @return {@code true} if not empty, {@code false} otherwise
   */
  protected boolean checkNotEmpty(JTextField txtField) {

    String errorMessage = null;

    // Only an exactly empty string fails; whitespace-only text passes.
    if (txtField.getText().equals("")) {
      errorMessage = I18n.t("validation.required");
    }

    // Called on success too, but setErrorMessage does nothing with a null message, so an earlier
    // error highlight is never cleared here.
    setErrorMessage(txtField, errorMessage);

    if (errorMessage == null) {
      return true;
    }
    return false;
  }

  /**
   * Checks if at least one of two text fields is not empty (OR-combination).
   *
   * @param txtField1 first text field
   * @param txtField2 second text field
   * @return {@code true} if at least one is not empty
   */
  protected boolean checkNotEmpty(JTextField txtField1, JTextField txtField2) {

    String errorMessage = null;

    if (txtField1.getText().equals("") && txtField2.getText().equals("")) {
      errorMessage = I18n.t("validation.required");
    }

    // Only the first field is highlighted when both are empty.
    setErrorMessage(txtField1, errorMessage);

    if (errorMessage == null) {
      return true;
    }
    return false;
  }

  /**
   * Checks if the text field contains a valid integer.
   *
   * @param txtField the text field to check
   * @param variable {@code true} if variable patterns are allowed
   * @return {@code true} if the content is a valid integer
   */
  public boolean checkInteger(JTextField txtField, boolean variable) {

    String errorMessage = null;
    String text = txtField.getText();

    // With variable set, text matching a pattern is accepted without parsing; otherwise it must
    // parse as an int, so empty text, a sign alone or a value beyond int range fails.
    if (!variable || !PatternUtil.validPattern(text)) {

      try {
        Integer.parseInt(text);
      } catch (NumberFormatException ignored) {
        errorMessage = I18n.t("validation.invalidNumber");
      }
    }

    setErrorMessage(txtField, errorMessage);

    if (errorMessage == null) {
      return true;
    }
    return false;
  }

  /**
   * Checks if the text field contains a valid date with default parameters.
   *
   * @param txtDate the date field to check
   * @return {@code true} if valid or empty
   */
  protected boolean checkDate(JTextField txtDate) {
    return checkDate(txtDate, true, false, false, true);
  }

  /**
   * Checks if the text field contains a valid date pattern.
   *
   * @param txtDate the date field to check
   * @param qm {@code true} if '?' (unknown) patterns are allowed
   * @param plus {@code true} if '+' patterns are allowed
   * @param pattern {@code true} if variable patterns are allowed
   * @param incomplete {@code true} if incomplete dates (year only, year-month) are allowed
   * @return {@code true} if valid or empty
   */
  public boolean checkDate(JTextField txtDate, boolean qm, boolean plus, boolean pattern,
      boolean incomplete) {

    String errorMessage = null;
    String text = txtDate.getText();

    // Empty text is valid and returns before setErrorMessage, leaving any earlier highlight
    // untouched.
    if (text.equals("")) {
      return true;
    }

    String invalid = I18n.t("validation.invalidDate");

    if (pattern) {
      // Patterns are resolved before the shape checks, so the checks see the resolved text.
      text = PatternUtil.resolveDatePattern(text);
    }

    // Without incomplete dates only the full 10-character form passes, but the checks below still
    // run and can only add errors; e.g. "1850" with incomplete=false fails here even though its
    // digits are fine.
    if (!incomplete && text.length() != 10) {
      errorMessage = invalid;
    }
    // A single character is valid only as '?' with qm or '+' with plus; any other one-character
    // text, including a digit, is rejected.
    if (text.length() == 1) {

      if (text.charAt(0) == '?' && qm || text.charAt(0) == '+' && plus) {
      } else {
        errorMessage = invalid;
      }

    } else if (text.length() == 10 || text.length() == 7 || text.length() == 4) {

      // Positions 4 and 7 must be '-', position 5 allows only '0' or '1' (month tens), position 8
      // only '0' to '3' (day tens), all others a digit; with qm, '?' stands in anywhere but at the
      // dashes. E.g. "18??-0?-1?" passes this loop.
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);

        if (i == 4 || i == 7) {

          if (c != '-') {
            errorMessage = invalid;
            break;
          }

        } else if (i == 5) {

          // No break here or at position 8, so the loop keeps scanning; the error stays set either
          // way.
          if (c == '0' || c == '1') {
          } else {

            if (qm && c == '?') {
            } else {
              errorMessage = invalid;
            }
          }

        } else if (i == 8) {

          if (c >= '0' && c <= '3') {
          } else {

            if (qm && c == '?') {
            } else {
              errorMessage = invalid;
            }
          }
        } else {

          if (c >= '0' && c <= '9') {
          } else {

            if (qm && c == '?') {
            } else {
              errorMessage = invalid;
              break;
            }
          }
        }
      }
    } else {
      // text.length() != 10 || 7 || 4 (and != 1)
      errorMessage = invalid;
    }
    // Numeric range checks run only once the shape passes. A part holding '?' fails to parse and
    // stays -1, so it is treated as unknown rather than invalid.
    if (errorMessage == null) {

      int year = -1;
      int month = -1;
      int day = -1;

      if (text.length() > 3) {

        try {
          year = Integer.parseInt(text.substring(0, 4));
        } catch (NumberFormatException ignored) {
          year = -1;
        }
      }
      if (text.length() > 6) {

        try {
          month = Integer.parseInt(text.substring(5, 7));
        } catch (NumberFormatException ignored) {
          month = -1;
        }
      }
      if (text.length() > 9) {

        try {
          day = Integer.parseInt(text.substring(8, 10));
        } catch (NumberFormatException ignored) {
          day = -1;
        }
      }

      // Month -1 (absent or unknown) passes; only 0 or above 12 fails. Position 5 limits the tens
      // digit, so "19" reaches this check and fails here.
      if (month != 0 && month <= 12) {
      } else {
        errorMessage = invalid;
      }

      // Day -1 passes as unknown; 0 fails, and so do 32 to 39, which position 8 lets through.
      if (day != 0 && day <= 31) {
      } else {
        errorMessage = invalid;
      }

      // Month-length limits apply only when both month and day are known numbers.
      if (month > 0 && day > 0) {

        switch (month) {
          case 4:
          case 6:
          case 9:
          case 11:

            if (day > 30) {
              errorMessage = invalid;
            }
            break;

          case 2:

            if (day > 29) {
              errorMessage = invalid;
            }
            break;

          default:
            break;
        }
        // The 29 February limit is tightened to 28 only when the year is known; "18??-02-29" stays
        // valid because year is -1.
        if (month == 2 && year >= 0 && !DateUtil.isLeapYear(year) && day > 28) {
          errorMessage = invalid;
        }
      }
    }

    // Date errors go through the hyperlink variant so the status bar link leads to the date-field
    // help anchor.
    setErrorMessage(txtDate, errorMessage, "#datumsfelder");

    if (errorMessage == null) {
      return true;

    } else {
      return false;
    }
  }

  /**
   * Checks if the date order is correct (from date must be before or equal to to-date).
   */
  protected boolean checkDateOrder(JTextField txtFromDate, JTextField txtToDate) {
    return checkDateOrder(txtFromDate, txtToDate, I18n.t("validation.fromDate"), I18n.t("validation.toDate"));
  }

  /**
   * Checks if the date order is correct, with custom field names for error messages.
   */
  protected boolean checkDateOrder(JTextField txtFromDate, JTextField txtToDate, String fromLabel, String toLabel) {

    String errorMessage = null;

    // If either date fails to parse, for example because it is partial or has '?', no order error
    // is raised and the check passes.
    try {
      LocalDate fromDate = LocalDate.parse(txtFromDate.getText());
      LocalDate toDate = LocalDate.parse(txtToDate.getText());
      if (toDate.isBefore(fromDate)) {
        errorMessage = I18n.t("validation.beforeDate", toLabel, fromLabel);
      }
    } catch (Exception ignored) {
      // unparsable dates are not compared here
    }

    // A wrong order is reported on the to-date field.
    setErrorMessage(txtToDate, errorMessage);

    if (errorMessage == null) {
      return true;
    }
    return false;
  }

  protected boolean checkUnique(JTextField txtField, Iterable<?> it) {

    String errorMessage = null;

    for (Object o : it) {

      // Matching is exact and case-sensitive against each element's toString(); an element that is
      // null throws.
      if (txtField.getText().equals(o.toString())) {
        errorMessage = I18n.t("validation.nameExists");
        break;
      }
    }

    setErrorMessage(txtField, errorMessage);

    if (errorMessage == null) {
      return true;
    }
    return false;
  }

  // A null message does nothing; it neither hides the status text nor resets the field background.
  public void setErrorMessage(JTextField txtField, String errorMessage) {

    if (errorMessage != null) {

      if (txtField != null) {
        txtField.setBackground(ColorUtil.getErrorBackgroundColor());
      }
      if (lblErrorMessage != null) {
        lblErrorMessage.setForeground(ColorUtil.getErrorTextColor());
        lblErrorMessage.setText(errorMessage);
        lblErrorMessage.setVisible(true);
      }
      if (cmdErrorMessage != null) {
        // The plain label and the hyperlink share one spot, so only one is shown at a time.
        cmdErrorMessage.setVisible(false);
      }
    }
  }

  protected void setErrorMessage(JTextField txtField, String errorMessage, String link) {

    if (errorMessage != null) {

      if (txtField != null) {
        txtField.setBackground(ColorUtil.getErrorBackgroundColor());
      }
      if (cmdErrorMessage != null) {
        cmdErrorMessage.setCustomForeground(ColorUtil.getErrorTextColor());
        cmdErrorMessage.setText(errorMessage);
        cmdErrorMessage.setVisible(true);
      }
      if (helpLinkHandler != null) {
        helpLinkHandler.setLink(link);
      }
      if (lblErrorMessage != null) {
        lblErrorMessage.setVisible(false);
      }
    }
  }

  /**
   * Validates all input fields in this panel. Override in subclasses to perform field
   * validation.
   *
   * @return {@code true} if all fields pass validation
   */
  public boolean valid() {
    return true;
  }

  /**
   * Hook for subclasses; does nothing by default.
   */
  public void derive() {
    // Empty default implementation.
  }
}
