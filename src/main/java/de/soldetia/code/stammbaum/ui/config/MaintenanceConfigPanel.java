/*
 * Maintenance settings page holding one card with three action rows, separated by lines: restore
 * views, reset the overview and media table columns, and reset everything to defaults. Each row
 * comes from createActionRow, with a bold title and description on the left and the button on the
 * right. The caller supplies the handlers, and a null handler leaves its button without effect.
 * The panel keeps no state beyond its components.
 */
package de.soldetia.code.stammbaum.ui.config;

import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JSeparator;
import javax.swing.UIManager;

public class MaintenanceConfigPanel extends ScalePanel {
  private static final long serialVersionUID = 1L;

  public MaintenanceConfigPanel(ActionListener viewsResetHandler, ActionListener overviewResetHandler,
      Runnable onResetAllDefaults) {
    super(ScaleMode.SCALE);
    setOpaque(false);

    SettingsUiKit.SettingsCard card = new SettingsUiKit.SettingsCard(I18n.t("config.card.maintenance"), null, null);
    ScaleButton btnRestoreViews = new ScaleButton(I18n.t("config.action.restoreViews"));
    // Pinning the minimum to the preferred size keeps the button caption whole when the card
    // narrows; the other two buttons do the same.
    btnRestoreViews.setMinimumSize(btnRestoreViews.getPreferredSize());
    if (viewsResetHandler != null) {
      btnRestoreViews.addActionListener(viewsResetHandler);
    }
    card.addFullWidth(
        createActionRow(
            I18n.t("config.section.views"),
            I18n.t("config.desc.viewsReset"),
            btnRestoreViews),
        new Insets(2, 0, 8, 0));
    card.addFullWidth(new JSeparator(), new Insets(2, 0, 8, 0));
    ScaleButton btnResetOverview = new ScaleButton(I18n.t("config.action.resetTableColumns"));
    btnResetOverview.setMinimumSize(btnResetOverview.getPreferredSize());
    if (overviewResetHandler != null) {
      btnResetOverview.addActionListener(overviewResetHandler);
    }
    card.addFullWidth(
        createActionRow(
            I18n.t("config.section.overviewMediaTables"),
            I18n.t("config.desc.overviewReset"),
            btnResetOverview),
        new Insets(2, 0, 8, 0));
    card.addFullWidth(new JSeparator(), new Insets(2, 0, 8, 0));
    ScaleButton btnResetAll = new ScaleButton(I18n.t("config.standardButton"));
    btnResetAll.setMinimumSize(btnResetAll.getPreferredSize());
    // The reset-all callback is a Runnable rather than an ActionListener, so it is wrapped here,
    // and the null check happens at click time.
    btnResetAll.addActionListener(e -> {
      if (onResetAllDefaults != null) {
        onResetAllDefaults.run();
      }
    });
    // The last row gets a smaller bottom inset because no separator follows it.
    card.addFullWidth(
        createActionRow(
            I18n.t("config.action.resetAllDefaults"),
            I18n.t("config.desc.resetAllDefaults"),
            btnResetAll),
        new Insets(2, 0, 2, 0));

    SettingsUiKit.layoutVerticalCards(this, card);
  }

  /**
   * Builds a two-column grid: column 0 stacks the title in row 0 over the description in row 1 and
   * takes all extra width, and column 1 holds the button spanning both rows at its preferred size,
   * right-aligned. The 16-pixel right inset keeps the text clear of the button.
   */
  private static ScalePanel createActionRow(String title, String description, ScaleButton actionButton) {
    ScalePanel row = new ScalePanel(ScaleMode.SCALE);
    row.setOpaque(false);
    row.setLayout(new GridBagLayout());
    GridBagConstraints g = new GridBagConstraints();
    g.gridx = 0;
    g.gridy = 0;
    g.weightx = 1.0;
    g.fill = GridBagConstraints.HORIZONTAL;
    g.anchor = GridBagConstraints.WEST;
    g.insets = new Insets(0, 0, 2, 16);
    ScaleLabel lblTitle = new BoldActionLabel(title);
    lblTitle.setMinimumSize(lblTitle.getPreferredSize());
    row.add(lblTitle, g);
    g.gridy = 1;
    g.insets = new Insets(0, 0, 0, 16);
    row.add(new SettingsUiKit.SubtleDescriptionArea(description), g);
    // GridBagLayout copies the constraints on each add, so the same object is changed in place for
    // the button cell; every field that differs from the text cells has to be reset here.
    g.gridx = 1;
    g.gridy = 0;
    g.gridheight = 2;
    g.weightx = 0;
    g.fill = GridBagConstraints.NONE;
    g.anchor = GridBagConstraints.EAST;
    g.insets = new Insets(0, 0, 0, 0);
    row.add(actionButton, g);
    return row;
  }

  /**
   * Includes the title and description of the reset-all row, but not the caption of its button.
   */
  public List<String> getSearchKeywords() {
    return List.of(
        I18n.t("config.cat.maintenance"),
        I18n.t("config.card.maintenance"),
        I18n.t("config.section.views"),
        I18n.t("config.desc.viewsReset"),
        I18n.t("config.action.restoreViews"),
        I18n.t("config.section.overviewMediaTables"),
        I18n.t("config.desc.overviewReset"),
        I18n.t("config.action.resetTableColumns"),
        I18n.t("config.action.resetAllDefaults"),
        I18n.t("config.desc.resetAllDefaults"));
  }

  /**
   * Label whose font is derived in bold from the look-and-feel Label.font, falling back to its own
   * current font when that key is unset.
   */
  private static final class BoldActionLabel extends ScaleLabel {
    private static final long serialVersionUID = 1L;

    BoldActionLabel(String text) {
      super(text);
      applyBold();
    }

    private void applyBold() {
      Font base = UIManager.getFont("Label.font");
      if (base != null) {
        setFont(base.deriveFont(Font.BOLD));
      } else if (getFont() != null) {
        setFont(getFont().deriveFont(Font.BOLD));
      }
    }

    @Override
    public void updateUI() {
      // Reapplies bold after each look-and-feel change, so the label follows the new Label.font.
      super.updateUI();
      applyBold();
    }

    @Override
    public float getDefaultFontSize() {
      return ScaleComponent.getDefaultFontSize("Label.font");
    }
  }
}
