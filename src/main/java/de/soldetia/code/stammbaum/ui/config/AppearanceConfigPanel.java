/*
 * Settings page with two cards, one for theme and language and one for the width zoom slider with
 * a reset link. The chosen theme lives in selectedTheme and is mirrored onto two toggle-style
 * buttons. The same ApplyListener is wired to the theme buttons, the language combo and the slider
 * row, so the owner can read the new values back through the getters. A null initial theme or
 * language falls back to Light or German.
 */
package de.soldetia.code.stammbaum.ui.config;

import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.model.AppTheme;
import de.soldetia.code.stammbaum.model.ConfigGeneral;
import de.soldetia.code.stammbaum.ui.comp.TextSlider;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.UIManager;

public class AppearanceConfigPanel extends ScalePanel {
  private static final long serialVersionUID = 1L;
  private AppTheme selectedTheme;
  private final ThemeOptionButton btnLight;
  private final ThemeOptionButton btnDark;
  private final ScaleComboBox<AppLanguage> cboLanguage;
  private final SettingsUiKit.SliderRow widthZoomRow;

  public AppearanceConfigPanel(AppTheme initialTheme, AppLanguage initialLanguage,
      int initialWidthZoom, ApplyListener applyListener, Runnable onResetScaling) {
    super(ScaleMode.SCALE);
    setOpaque(false);

    // Falling back here means selectedTheme is never null, so the equality checks in the button
    // handlers and refreshThemeButtonStates always match one button.
    selectedTheme = initialTheme != null ? initialTheme : AppTheme.Light;

    SettingsUiKit.SettingsCard cardAppearance = new SettingsUiKit.SettingsCard(
        I18n.t("config.card.appearanceLanguage"),
        I18n.t("config.desc.appearanceLanguage"),
        null);

    btnLight = new ThemeOptionButton(AppTheme.Light);
    btnDark = new ThemeOptionButton(AppTheme.Dark);
    // Clicking the theme that is already active does nothing, so apply fires only on a real
    // switch. The field is updated before apply, so the listener reads the new theme.
    btnLight.addActionListener(e -> {
      if (selectedTheme != AppTheme.Light) {
        setSelectedTheme(AppTheme.Light);
        applyListener.apply();
      }
    });
    btnDark.addActionListener(e -> {
      if (selectedTheme != AppTheme.Dark) {
        setSelectedTheme(AppTheme.Dark);
        applyListener.apply();
      }
    });
    ScalePanel themeGroup = new ScalePanel(ScaleMode.SCALE);
    themeGroup.setOpaque(false);
    themeGroup.setLayout(new GridBagLayout());
    GridBagConstraints tg = new GridBagConstraints();
    tg.gridy = 0;
    tg.gridx = 0;
    // A right inset of 8 separates the two buttons; the Dark button gets none so the group ends
    // flush.
    tg.insets = new Insets(0, 0, 0, 8);
    themeGroup.add(btnLight, tg);
    tg.gridx = 1;
    tg.insets = new Insets(0, 0, 0, 0);
    themeGroup.add(btnDark, tg);
    cardAppearance.addRow(I18n.t("config.theme"), themeGroup, false);

    cboLanguage = new ScaleComboBox<>(AppLanguage.values());
    cboLanguage.setSelectedItem(initialLanguage != null ? initialLanguage : AppLanguage.German);
    // Pinning the minimum to the preferred size stops GridBagLayout from shrinking the combo below
    // its content when space is short.
    cboLanguage.setMinimumSize(cboLanguage.getPreferredSize());
    // Attached after the initial setSelectedItem, so building the panel fires no apply, but any
    // later selection does, including programmatic ones.
    cboLanguage.addActionListener(e -> applyListener.apply());
    cardAppearance.addRow(I18n.t("config.language"), cboLanguage, false);

    // A null reset callback leaves the link button without effect instead of failing.
    ScaleButton cmdResetScaling = SettingsUiKit.createLinkResetButton(e -> {
      if (onResetScaling != null) {
        onResetScaling.run();
      }
    });
    SettingsUiKit.SettingsCard cardScaling = new SettingsUiKit.SettingsCard(
        I18n.t("config.card.scaling"),
        I18n.t("config.desc.scaling"),
        cmdResetScaling);
    // The slider's default comes from a fresh ConfigGeneral reset through setDefault, not from the
    // user's current settings.
    ConfigGeneral defaults = new ConfigGeneral();
    defaults.setDefault();
    widthZoomRow = new SettingsUiKit.SliderRow(
        80, 300, initialWidthZoom, defaults.getWidthZoom(), 5, I18n.t("config.unit.percent"), applyListener);
    cardScaling.addRow(I18n.t("config.widthZoom"), widthZoomRow, true);

    SettingsUiKit.layoutVerticalCards(this, cardAppearance, cardScaling);
    // Needed once at the end because selectedTheme was assigned directly above, and both buttons
    // were built inactive.
    refreshThemeButtonStates();
  }

  public AppTheme getSelectedTheme() {
    return selectedTheme;
  }

  /**
   * Unlike a button click this never calls apply, so programmatic changes stay silent; null again
   * maps to Light.
   */
  public void setSelectedTheme(AppTheme theme) {
    selectedTheme = theme != null ? theme : AppTheme.Light;
    refreshThemeButtonStates();
  }

  /**
   * Any value other than Dark, including null, returns the Light button.
   */
  public ScaleButton getThemeButton(AppTheme theme) {
    return theme == AppTheme.Dark ? btnDark : btnLight;
  }

  public ScaleComboBox<AppLanguage> getLanguageCombo() {
    return cboLanguage;
  }

  public TextSlider getWidthZoomSlider() {
    return widthZoomRow.getTextSlider();
  }

  public void refreshThemeButtonStates() {
    btnLight.setActive(selectedTheme == AppTheme.Light);
    btnDark.setActive(selectedTheme == AppTheme.Dark);
  }

  /**
   * Texts are resolved through I18n on each call, so they follow the current language; both theme
   * names are included, while language names and the percent unit are not.
   */
  public List<String> getSearchKeywords() {
    return List.of(
        I18n.t("config.cat.appearance"),
        I18n.t("config.card.appearanceLanguage"),
        I18n.t("config.desc.appearanceLanguage"),
        I18n.t("config.theme"),
        I18n.t("enum.appTheme.light"),
        I18n.t("enum.appTheme.dark"),
        I18n.t("config.language"),
        I18n.t("config.card.scaling"),
        I18n.t("config.desc.scaling"),
        I18n.t("config.widthZoom"));
  }

  /**
   * Button bound to one theme whose active flag drives its icon, its text colour and a painted
   * rounded background behind it.
   */
  private static final class ThemeOptionButton extends ScaleButton {
    private static final long serialVersionUID = 1L;
    private final AppTheme mode;
    private boolean active;

    ThemeOptionButton(AppTheme mode) {
      // The label comes from the enum constant's toString.
      super(mode.toString());
      this.mode = mode;
      setFocusable(false);
      setIconTextGap(7);
      setMargin(new Insets(6, 12, 6, 14));
      putClientProperty("FlatLaf.style", "arc: 8");
      setActive(false);
    }

    /**
     * A new icon is built on each call because the icon takes the active state as a parameter.
     */
    void setActive(boolean active) {
      this.active = active;
      setIcon(new SettingsUiKit.ThemeModeIcon(mode, active));
      if (active) {
        setForeground(SettingsUiKit.pillSelectionForeground());
      } else {
        setForeground(UIManager.getColor("Button.foreground"));
      }
      repaint();
    }

    @Override
    public void updateUI() {
      super.updateUI();
      if (mode != null) {
        setActive(active);
      }
    }

    @Override
    protected void paintComponent(Graphics g) {
      // The pill is painted first and super then draws icon and text on top. The 1-pixel inset
      // keeps the 1.5-wide border inside the bounds, and the copied Graphics keeps the antialias
      // hint away from the super call.
      if (active) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          RoundRectangle2D rr = new RoundRectangle2D.Float(
              1f, 1f, getWidth() - 2f, getHeight() - 2f, 8f, 8f);
          g2.setColor(SettingsUiKit.pillSelectionBackground());
          g2.fill(rr);
          g2.setColor(SettingsUiKit.accentColor());
          g2.setStroke(new BasicStroke(1.5f));
          g2.draw(rr);
        } finally {
          g2.dispose();
        }
      }
      super.paintComponent(g);
    }

    @Override
    public Dimension getMinimumSize() {
      return getPreferredSize();
    }
  }
}
