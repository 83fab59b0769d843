/*
 * Shows the tree-content settings as three cards: node naming and colours, partner relations, and
 * siblings. Each control starts from the ConfigTree passed to the constructor. Every control calls
 * applyListener.apply() when the user changes it. The partner-view combo and the siblings checkbox
 * also call updateDependencyStates() first, which enables or disables the controls that depend on
 * them. writeTo, readFrom and isChangedAgainst map the controls to and from a ConfigTree field by
 * field, and getSearchKeywords returns the translated labels of the page.
 */
package de.soldetia.code.stammbaum.ui.config;

import de.soldetia.code.stammbaum.model.ConfigTree;
import de.soldetia.code.stammbaum.model.PartnerView;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Color;
import java.awt.Insets;
import java.util.List;

/**
 * Tree settings: display flags, relations, siblings and node background colours.
 */
public class TreeContentConfigPanel extends ScalePanel {

    private static final long serialVersionUID = 1L;

    /**
     * Built and filled from curTree once, in the constructor, and laid out above the cards;
     * callers reach it through getPreviewPanel to refresh it later.
     */
    private final TreePreviewPanel previewPanel;

    private final ScaleCheckBox chkShowNameOfBirthOnly;
    private final SettingsUiKit.ColorSwatchButton btnNodeBgColor;
    private final SettingsUiKit.ColorSwatchButton btnSelfNodeBgColor;

    private final ScaleComboBox<PartnerView> cboPartnerView;
    private final ScaleCheckBox chkRelParents;
    private final SettingsUiKit.ColorSwatchButton btnRelNodeBgColor;

    private final ScaleCheckBox chkSiblings;
    private final SettingsUiKit.ColorSwatchButton btnSiblingNodeBgColor;

    /**
     * curTree is read at once and must not be null. applyListener is called from every control
     * listener. onResetTree may be null, in which case the reset link does nothing.
     */
    public TreeContentConfigPanel(ConfigTree curTree, ApplyListener applyListener, Runnable onResetTree) {
        super(ScaleMode.SCALE);
        setOpaque(false);

        this.previewPanel = new TreePreviewPanel();

        // --- Card 1: Tree Nodes ---
        ScaleButton cmdResetTree = SettingsUiKit.createLinkResetButton(
                e -> { if (onResetTree != null) { onResetTree.run(); } });
        SettingsUiKit.SettingsCard cardNodes = new SettingsUiKit.SettingsCard(I18n.t("config.card.treeNodes"), null, cmdResetTree);
        this.chkShowNameOfBirthOnly = new ScaleCheckBox(I18n.t("config.tree.showNameOfBirthOnly"), curTree.getShowNameOfBirthOnly());
        // Pinning the minimum size to the preferred size stops a layout that honours minimum sizes
        // from squeezing the checkbox below its natural width.
        this.chkShowNameOfBirthOnly.setMinimumSize(this.chkShowNameOfBirthOnly.getPreferredSize());
        this.chkShowNameOfBirthOnly.addActionListener(e -> applyListener.apply());
        cardNodes.addFullWidth(this.chkShowNameOfBirthOnly, new Insets(2, 0, 6, 0));

        // The swatch callback receives the picked colour as c but ignores it; it only signals
        // apply(), and the colour stays readable through getColor().
        this.btnNodeBgColor = new SettingsUiKit.ColorSwatchButton(curTree.getNodeBgColor(), c -> applyListener.apply());
        this.btnSelfNodeBgColor = new SettingsUiKit.ColorSwatchButton(curTree.getSelfNodeBgColor(), c -> applyListener.apply());

        cardNodes.addRow(I18n.t("config.tree.nodeBgColor"), this.btnNodeBgColor, false);
        cardNodes.addRow(I18n.t("config.tree.selfBgColor"), this.btnSelfNodeBgColor, false);

        // --- Card 2: Relations ---
        SettingsUiKit.SettingsCard cardRelations = new SettingsUiKit.SettingsCard(I18n.t("config.card.treeRelations"), I18n.t("config.desc.treeRelations"), null);
        // The combo lists every PartnerView constant in declaration order. Its selection is set
        // before the action listener is attached, so the initial value does not trigger apply().
        this.cboPartnerView = new ScaleComboBox<>(PartnerView.values());
        this.cboPartnerView.setSelectedItem(curTree.getPartnerView());
        this.cboPartnerView.setMinimumSize(this.cboPartnerView.getPreferredSize());
        // Enablement is updated before apply() runs, so the dependent controls already match the
        // new partner choice when the listener reacts.
        this.cboPartnerView.addActionListener(e -> { updateDependencyStates(); applyListener.apply(); });

        this.chkRelParents = new ScaleCheckBox(I18n.t("config.tree.relParents"), curTree.getRelParents());
        this.chkRelParents.setMinimumSize(this.chkRelParents.getPreferredSize());
        this.chkRelParents.addActionListener(e -> applyListener.apply());

        this.btnRelNodeBgColor = new SettingsUiKit.ColorSwatchButton(curTree.getRelNodeBgColor(), c -> applyListener.apply());

        cardRelations.addRow(I18n.t("config.tree.relations"), this.cboPartnerView, false);
        cardRelations.addFullWidth(this.chkRelParents, new Insets(2, 0, 4, 0));
        cardRelations.addRow(I18n.t("config.tree.relBgColor"), this.btnRelNodeBgColor, false);

        // --- Card 3: Siblings ---
        SettingsUiKit.SettingsCard cardSiblings = new SettingsUiKit.SettingsCard(I18n.t("config.card.treeSiblings"), null, null);
        this.chkSiblings = new ScaleCheckBox(I18n.t("config.tree.showSiblings"), curTree.getSiblings());
        this.chkSiblings.setMinimumSize(this.chkSiblings.getPreferredSize());
        this.chkSiblings.addActionListener(e -> { updateDependencyStates(); applyListener.apply(); });

        this.btnSiblingNodeBgColor = new SettingsUiKit.ColorSwatchButton(curTree.getSiblingNodeBgColor(), c -> applyListener.apply());

        cardSiblings.addFullWidth(this.chkSiblings, new Insets(2, 0, 4, 0));
        cardSiblings.addRow(I18n.t("config.tree.siblingBgColor"), this.btnSiblingNodeBgColor, false);

        // --- Liste zusammenfügen ---
        SettingsUiKit.layoutVerticalCards(this, previewPanel, cardNodes, cardRelations, cardSiblings);

        // Needed once at start-up because the listeners are attached after the initial values are
        // set. Without it, the dependent controls would stay enabled even when curTree holds
        // NoPartners or siblings off.
        updateDependencyStates();
        previewPanel.updatePreview(curTree);
    }

    public TreePreviewPanel getPreviewPanel() {
        return previewPanel;
    }

    /**
     * Rule: the relation-parents checkbox and the relation colour are enabled only while the
     * partner view is not NoPartners, and the sibling colour only while siblings are ticked. For
     * example, NoPartners with siblings ticked disables the first two and enables the sibling
     * swatch. Only the enabled state changes here; the values stay as they are.
     */
    public void updateDependencyStates() {
        boolean hasPartners = cboPartnerView.getSelectedItem() != PartnerView.NoPartners;
        chkRelParents.setEnabled(hasPartners);
        btnRelNodeBgColor.setEnabled(hasPartners);
        
        boolean showSiblings = chkSiblings.isSelected();
        btnSiblingNodeBgColor.setEnabled(showSiblings);
    }

    /**
     * These return the live controls rather than copies, so callers can read them, attach
     * listeners or change their enabled state.
     */
    public ScaleComboBox<PartnerView> getPartnerViewCombo() { return cboPartnerView; }
    public ScaleCheckBox getRelParentsCheckBox() { return chkRelParents; }
    public SettingsUiKit.ColorSwatchButton getRelNodeBgColorButton() { return btnRelNodeBgColor; }
    public ScaleCheckBox getSiblingsCheckBox() { return chkSiblings; }
    public SettingsUiKit.ColorSwatchButton getSiblingNodeBgColorButton() { return btnSiblingNodeBgColor; }
    
    /**
     * Each colour is read from its swatch at call time.
     */
    public Color getNodeBgColor() { return btnNodeBgColor.getColor(); }
    public Color getSelfNodeBgColor() { return btnSelfNodeBgColor.getColor(); }
    public Color getRelNodeBgColor() { return btnRelNodeBgColor.getColor(); }
    public Color getSiblingNodeBgColor() { return btnSiblingNodeBgColor.getColor(); }

    /**
     * Sets all four swatches in one call, without touching the checkboxes, the combo or the
     * enabled states.
     */
    public void preserveColors(Color nodeBg, Color selfBg, Color relBg, Color siblingBg) {
        this.btnNodeBgColor.setColor(nodeBg);
        this.btnSelfNodeBgColor.setColor(selfBg);
        this.btnRelNodeBgColor.setColor(relBg);
        this.btnSiblingNodeBgColor.setColor(siblingBg);
    }

    /**
     * Copies every control into target, including disabled ones, so a hidden relation or sibling
     * colour is still saved. Colours are stored as packed ARGB ints from Color.getRGB().
     */
    public void writeTo(ConfigTree target) {
        target.setShowNameOfBirthOnly(chkShowNameOfBirthOnly.isSelected());
        target.setNodeBgColorCode(btnNodeBgColor.getColor().getRGB());
        target.setSelfNodeBgColorCode(btnSelfNodeBgColor.getColor().getRGB());
        target.setPartnerView((PartnerView) cboPartnerView.getSelectedItem());
        target.setRelParents(chkRelParents.isSelected());
        target.setRelNodeBgColorCode(btnRelNodeBgColor.getColor().getRGB());
        target.setSiblings(chkSiblings.isSelected());
        target.setSiblingNodeBgColorCode(btnSiblingNodeBgColor.getColor().getRGB());
    }

    /**
     * Overwrites every control from src. It then recomputes enablement, because the new partner
     * view or siblings flag may differ from the old one.
     */
    public void readFrom(ConfigTree src) {
        this.chkShowNameOfBirthOnly.setSelected(src.getShowNameOfBirthOnly());
        this.btnNodeBgColor.setColor(src.getNodeBgColor());
        this.btnSelfNodeBgColor.setColor(src.getSelfNodeBgColor());
        this.cboPartnerView.setSelectedItem(src.getPartnerView());
        this.chkRelParents.setSelected(src.getRelParents());
        this.btnRelNodeBgColor.setColor(src.getRelNodeBgColor());
        this.chkSiblings.setSelected(src.getSiblings());
        this.btnSiblingNodeBgColor.setColor(src.getSiblingNodeBgColor());
        updateDependencyStates();
    }

    /**
     * Compares the controls with baseline in the same order as writeTo and returns true at the
     * first difference. Colours compare through Color.equals, which includes alpha, so two colours
     * with equal RGB but different alpha count as a change.
     */
    public boolean isChangedAgainst(ConfigTree baseline) {
        if (chkShowNameOfBirthOnly.isSelected() != baseline.getShowNameOfBirthOnly()) return true;
        if (!btnNodeBgColor.getColor().equals(baseline.getNodeBgColor())) return true;
        if (!btnSelfNodeBgColor.getColor().equals(baseline.getSelfNodeBgColor())) return true;
        
        if (!cboPartnerView.getSelectedItem().equals(baseline.getPartnerView())) return true;
        if (chkRelParents.isSelected() != baseline.getRelParents()) return true;
        if (!btnRelNodeBgColor.getColor().equals(baseline.getRelNodeBgColor())) return true;
        
        if (chkSiblings.isSelected() != baseline.getSiblings()) return true;
        if (!btnSiblingNodeBgColor.getColor().equals(baseline.getSiblingNodeBgColor())) return true;
        
        return false;
    }

    /**
     * The labels are translated on each call and returned as an unmodifiable List.of; the first
     * entry is the page's category name, and the rest follow the card order.
     */
    public List<String> getSearchKeywords() {
        return List.of(
            I18n.t("config.cat.treeContent"),
            I18n.t("config.card.treeNodes"),
            I18n.t("config.tree.showNameOfBirthOnly"),
            I18n.t("config.tree.nodeBgColor"),
            I18n.t("config.tree.selfBgColor"),
            I18n.t("config.card.treeRelations"),
            I18n.t("config.desc.treeRelations"),
            I18n.t("config.tree.relations"),
            I18n.t("config.tree.relParents"),
            I18n.t("config.tree.relBgColor"),
            I18n.t("config.card.treeSiblings"),
            I18n.t("config.tree.showSiblings"),
            I18n.t("config.tree.siblingBgColor")
        );
    }
}
