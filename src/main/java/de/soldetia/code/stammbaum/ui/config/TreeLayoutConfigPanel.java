/*
 * Shows the tree-layout settings as three cards: node size and tree shape, decoration, and how
 * many generations to show. Each control starts from the ConfigTree passed to the constructor and
 * calls applyListener when the user changes it; the slider rows receive the listener directly. A
 * default ConfigTree supplies the reference values handed to the slider rows. writeTo, readFrom
 * and isChangedAgainst map the controls to and from a ConfigTree field by field, and each one
 * turns a null watermark or frame into None.
 */
package de.soldetia.code.stammbaum.ui.config;

import de.soldetia.code.stammbaum.model.AncestorOrder;
import de.soldetia.code.stammbaum.model.ConfigTree;
import de.soldetia.code.stammbaum.model.LineType;
import de.soldetia.code.stammbaum.model.TreeForm;
import de.soldetia.code.stammbaum.model.TreeFrame;
import de.soldetia.code.stammbaum.model.TreeWatermark;
import de.soldetia.code.stammbaum.ui.TreePanel;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.List;
import java.util.Objects;

/**
 * Tree settings: geometry, decorations and depth.
 */
public class TreeLayoutConfigPanel extends ScalePanel {

    private static final long serialVersionUID = 1L;

    private final TreePreviewPanel previewPanel;

    private final SettingsUiKit.SliderRow nodeWidthRow;
    private final SettingsUiKit.SliderRow nodeHeightRow;
    private final ScaleComboBox<TreeForm> cboTreeForm;
    private final ScaleComboBox<LineType> cboLineType;
    private final ScaleComboBox<AncestorOrder> cboAncestorOrder;

    private final ScaleComboBox<TreeWatermark> cboWatermark;
    private final ScaleComboBox<TreeFrame> cboFrame;

    private final SettingsUiKit.SliderRow maxParentDepthRow;
    private final SettingsUiKit.SliderRow maxChildrenDepthRow;

    /**
     * curTree must not be null. onResetTree may be null, in which case the reset link does
     * nothing.
     */
    public TreeLayoutConfigPanel(ConfigTree curTree, ApplyListener applyListener, Runnable onResetTree) {
        super(ScaleMode.SCALE);
        setOpaque(false);

        this.previewPanel = new TreePreviewPanel();

        // A fresh ConfigTree reset to its defaults supplies the fourth argument of each SliderRow,
        // alongside the current value from curTree.
        final ConfigTree defaults = new ConfigTree();
        defaults.setDefault();

        // --- Card 1: Tree Geometry ---
        ScaleButton cmdResetTree = SettingsUiKit.createLinkResetButton(
                e -> { if (onResetTree != null) { onResetTree.run(); } });
        SettingsUiKit.SettingsCard cardGeometry = new SettingsUiKit.SettingsCard(I18n.t("config.card.treeGeometry"), null, cmdResetTree);

        // Width ranges from 190 to 500 and height from TreePanel.BOX_HEIGHT + 10 to 500, so the
        // height minimum follows that constant. Both rows use 10 as their fifth argument and show
        // a pixel unit.
        this.nodeWidthRow = new SettingsUiKit.SliderRow(190, 500, curTree.getNodeWidth(), defaults.getNodeWidth(), 10, I18n.t("config.unit.px"), applyListener);
        this.nodeHeightRow = new SettingsUiKit.SliderRow(TreePanel.BOX_HEIGHT + 10, 500, curTree.getNodeHeight(), defaults.getNodeHeight(), 10, I18n.t("config.unit.px"), applyListener);

        this.cboTreeForm = new ScaleComboBox<>(TreeForm.values());
        // The selection is set before the listener is attached, so filling in the initial value
        // does not call apply().
        this.cboTreeForm.setSelectedItem(curTree.getTreeForm());
        this.cboTreeForm.setMinimumSize(this.cboTreeForm.getPreferredSize());
        this.cboTreeForm.addActionListener(e -> applyListener.apply());

        this.cboLineType = new ScaleComboBox<>(LineType.values());
        this.cboLineType.setSelectedItem(curTree.getLineType());
        this.cboLineType.setMinimumSize(this.cboLineType.getPreferredSize());
        this.cboLineType.addActionListener(e -> applyListener.apply());

        this.cboAncestorOrder = new ScaleComboBox<>(AncestorOrder.values());
        this.cboAncestorOrder.setSelectedItem(curTree.getAncestorOrder());
        this.cboAncestorOrder.setMinimumSize(this.cboAncestorOrder.getPreferredSize());
        this.cboAncestorOrder.addActionListener(e -> applyListener.apply());

        cardGeometry.addRow(I18n.t("config.tree.nodeWidth"), this.nodeWidthRow, true);
        cardGeometry.addRow(I18n.t("config.tree.nodeHeight"), this.nodeHeightRow, true);
        cardGeometry.addRow(I18n.t("config.tree.treeForm"), this.cboTreeForm, false);
        cardGeometry.addRow(I18n.t("config.tree.lineType"), this.cboLineType, false);
        cardGeometry.addRow(I18n.t("config.tree.ancestorOrder"), this.cboAncestorOrder, false);

        // --- Card 2: Decoration ---
        SettingsUiKit.SettingsCard cardDecoration = new SettingsUiKit.SettingsCard(I18n.t("config.card.treeDecoration"), null, null);
        this.cboWatermark = new ScaleComboBox<>(TreeWatermark.values());
        // A null watermark in curTree is shown as None, so the combo always has an item selected;
        // the frame combo below works the same way.
        this.cboWatermark.setSelectedItem(curTree.getWatermark() != null ? curTree.getWatermark() : TreeWatermark.None);
        this.cboWatermark.setMinimumSize(this.cboWatermark.getPreferredSize());
        this.cboWatermark.addActionListener(e -> applyListener.apply());

        this.cboFrame = new ScaleComboBox<>(TreeFrame.values());
        this.cboFrame.setSelectedItem(curTree.getFrame() != null ? curTree.getFrame() : TreeFrame.None);
        this.cboFrame.setMinimumSize(this.cboFrame.getPreferredSize());
        this.cboFrame.addActionListener(e -> applyListener.apply());

        cardDecoration.addRow(I18n.t("config.tree.watermark"), this.cboWatermark, false);
        cardDecoration.addRow(I18n.t("config.tree.frame"), this.cboFrame, false);

        // --- Card 3: Tree Depth ---
        SettingsUiKit.SettingsCard cardDepth = new SettingsUiKit.SettingsCard(I18n.t("config.card.treeDepth"), null, null);
        // Both depth rows run from 0 to 20 in steps of 1 and have no unit label.
        this.maxParentDepthRow = new SettingsUiKit.SliderRow(0, 20, curTree.getMaxParentDepth(), defaults.getMaxParentDepth(), 1, null, applyListener);
        this.maxChildrenDepthRow = new SettingsUiKit.SliderRow(0, 20, curTree.getMaxChildrenDepth(), defaults.getMaxChildrenDepth(), 1, null, applyListener);

        cardDepth.addRow(I18n.t("config.tree.maxParentDepth"), this.maxParentDepthRow, true);
        cardDepth.addRow(I18n.t("config.tree.maxChildrenDepth"), this.maxChildrenDepthRow, true);

        // --- Liste zusammenfügen ---
        SettingsUiKit.layoutVerticalCards(this, previewPanel, cardGeometry, cardDecoration, cardDepth);

        previewPanel.updatePreview(curTree);
    }

    public TreePreviewPanel getPreviewPanel() {
        return previewPanel;
    }

    /**
     * Reads the sliders through their text, so each text must hold a plain integer or
     * Integer.parseInt throws NumberFormatException. Selecting None stores None rather than null.
     */
    public void writeTo(ConfigTree target) {
        target.setNodeWidth(Integer.parseInt(nodeWidthRow.getTextSlider().getText()));
        target.setNodeHeight(Integer.parseInt(nodeHeightRow.getTextSlider().getText()));
        target.setTreeForm((TreeForm) cboTreeForm.getSelectedItem());
        target.setLineType((LineType) cboLineType.getSelectedItem());
        target.setAncestorOrder((AncestorOrder) cboAncestorOrder.getSelectedItem());
        target.setWatermark((TreeWatermark) cboWatermark.getSelectedItem());
        target.setFrame((TreeFrame) cboFrame.getSelectedItem());
        target.setMaxParentDepth(Integer.parseInt(maxParentDepthRow.getTextSlider().getText()));
        target.setMaxChildrenDepth(Integer.parseInt(maxChildrenDepthRow.getTextSlider().getText()));
    }

    /**
     * Sliders are set through setValue, and a null watermark or frame in src becomes None. No
     * enablement needs updating, because no control here depends on another.
     */
    public void readFrom(ConfigTree src) {
        this.nodeWidthRow.getTextSlider().setValue(src.getNodeWidth());
        this.nodeHeightRow.getTextSlider().setValue(src.getNodeHeight());
        this.cboTreeForm.setSelectedItem(src.getTreeForm());
        this.cboLineType.setSelectedItem(src.getLineType());
        this.cboAncestorOrder.setSelectedItem(src.getAncestorOrder());
        this.cboWatermark.setSelectedItem(src.getWatermark() != null ? src.getWatermark() : TreeWatermark.None);
        this.cboFrame.setSelectedItem(src.getFrame() != null ? src.getFrame() : TreeFrame.None);
        this.maxParentDepthRow.getTextSlider().setValue(src.getMaxParentDepth());
        this.maxChildrenDepthRow.getTextSlider().setValue(src.getMaxChildrenDepth());
    }

    /**
     * Returns true at the first field that differs, in the same order as writeTo. The slider
     * values are compared with equals against the baseline getters, so both sides must box to the
     * same type to compare as equal.
     */
    public boolean isChangedAgainst(ConfigTree baseline) {
        if (!nodeWidthRow.getTextSlider().getValue().equals(baseline.getNodeWidth())) return true;
        if (!nodeHeightRow.getTextSlider().getValue().equals(baseline.getNodeHeight())) return true;
        if (!cboTreeForm.getSelectedItem().equals(baseline.getTreeForm())) return true;
        if (!cboLineType.getSelectedItem().equals(baseline.getLineType())) return true;
        if (!cboAncestorOrder.getSelectedItem().equals(baseline.getAncestorOrder())) return true;
        
        // The baseline's null watermark and frame are normalised to None, as in the combos. A
        // baseline with null and a combo showing None therefore count as unchanged.
        TreeWatermark origWm = baseline.getWatermark() != null ? baseline.getWatermark() : TreeWatermark.None;
        TreeFrame origFr = baseline.getFrame() != null ? baseline.getFrame() : TreeFrame.None;
        if (!Objects.equals(cboWatermark.getSelectedItem(), origWm)) return true;
        if (!Objects.equals(cboFrame.getSelectedItem(), origFr)) return true;
        
        if (!maxParentDepthRow.getTextSlider().getValue().equals(baseline.getMaxParentDepth())) return true;
        if (!maxChildrenDepthRow.getTextSlider().getValue().equals(baseline.getMaxChildrenDepth())) return true;
        
        return false;
    }

    /**
     * The labels are translated on each call and returned as an unmodifiable List.of; the first
     * entry is the page's category name, and the rest follow the card order.
     */
    public List<String> getSearchKeywords() {
        return List.of(
            I18n.t("config.cat.treeLayout"),
            I18n.t("config.card.treeGeometry"),
            I18n.t("config.tree.nodeWidth"),
            I18n.t("config.tree.nodeHeight"),
            I18n.t("config.tree.treeForm"),
            I18n.t("config.tree.lineType"),
            I18n.t("config.tree.ancestorOrder"),
            I18n.t("config.card.treeDecoration"),
            I18n.t("config.tree.watermark"),
            I18n.t("config.tree.frame"),
            I18n.t("config.card.treeDepth"),
            I18n.t("config.tree.maxParentDepth"),
            I18n.t("config.tree.maxChildrenDepth")
        );
    }
}
