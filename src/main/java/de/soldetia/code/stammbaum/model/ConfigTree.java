/*
 * Holds the tree display settings as nullable fields, where null means "not set". Colours are kept
 * as packed RGB ints so that Jackson handles them through the *ColorCode accessors, while matching
 * getters it skips wrap them in java.awt.Color for drawing. setDefault fills every field, and
 * merge overlays only the non-null source values, range-checking node size and depth limits.
 * Several getters return primitives or build a Color, so these fields must be set, for example by
 * setDefault, before those getters are called.
 */
package de.soldetia.code.stammbaum.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Color;

public class ConfigTree implements Cloneable {

  //
  // === dataset ===
  //

  // common
  private Integer nodeWidth = null;
  private Integer nodeHeight = null;
  /**
   * Packed RGB int as produced by Color.getRGB, not a Color object.
   */
  private Integer nodeBgColor = null;
  private Boolean showNameOfBirthOnly = null;
  private TreeForm treeForm = null;
  private LineType lineType = null;
  private TreeWatermark watermark = null;
  private TreeFrame frame = null;

  // ancestor
  private AncestorOrder ancestorOrder = null;
  private Integer maxParentDepth = null;
  private Integer maxChildrenDepth = null;

  /**
   * The self, relative and sibling colours all default to the same light grey in setDefault.
   */
  private Integer selfNodeBgColor = null;

  /**
   * Enum values such as PartnerView are immutable constants, so clone can share them.
   */
  private PartnerView partnerView = null;
  private Boolean relParents = null;
  private Integer relNodeBgColor = null;
  private Boolean siblings = null;
  private Integer siblingNodeBgColor = null;


  //
  // === creation handling ===
  //

  /**
   * Clones this instance.
   */
  @Override
  public ConfigTree clone() {

    // A shallow copy is an independent copy here because every field is an immutable wrapper or an
    // enum constant.
    ConfigTree clone = new ConfigTree();

    clone.nodeWidth = this.nodeWidth;
    clone.nodeHeight = this.nodeHeight;
    clone.nodeBgColor = this.nodeBgColor;
    clone.showNameOfBirthOnly = this.showNameOfBirthOnly;
    clone.treeForm = this.treeForm;
    clone.lineType = this.lineType;
    clone.watermark = this.watermark;
    clone.frame = this.frame;

    clone.ancestorOrder = this.ancestorOrder;
    clone.maxParentDepth = this.maxParentDepth;
    clone.maxChildrenDepth = this.maxChildrenDepth;
    clone.selfNodeBgColor = this.selfNodeBgColor;
    clone.partnerView = this.partnerView;
    clone.relParents = this.relParents;
    clone.relNodeBgColor = this.relNodeBgColor;
    clone.siblings = this.siblings;
    clone.siblingNodeBgColor = this.siblingNodeBgColor;
    return clone;
  }

  /**
   * Set default values
   */
  public void setDefault() {
    nodeWidth = 200;
    nodeHeight = 220;
    // getRGB packs the alpha byte together with red, green and blue into one int. The getters
    // below rebuild the colour with new Color(int), which ignores that alpha byte and always
    // yields an opaque colour.
    nodeBgColor = new Color(244,244,244).getRGB();
    showNameOfBirthOnly = false;
    treeForm = TreeForm.Normal;
    lineType = LineType.Edge;
    watermark = TreeWatermark.None;
    frame = TreeFrame.None;
    // ancestor
    ancestorOrder = AncestorOrder.MotherLeft;
    maxParentDepth = 3;
    maxChildrenDepth = 3;
    selfNodeBgColor = new Color(252,252,252).getRGB();
    // Partners, related parents and siblings are all off by default.
    partnerView = PartnerView.NoPartners;
    relParents = false;
    relNodeBgColor = new Color(252,252,252).getRGB();
    siblings = false;
    siblingNodeBgColor = new Color(252,252,252).getRGB();
  }

  /**
   * Merge with new properties
   */
  public void merge(ConfigTree source) {
    // Node width and height are accepted only within 190..500 pixels, so a source width of 150
    // keeps the current value, such as the default 200.
    if (source.nodeWidth != null && source.nodeWidth >= 190 && source.nodeWidth <= 500) this.nodeWidth = source.nodeWidth;
    if (source.nodeHeight != null && source.nodeHeight >= 190 && source.nodeHeight <= 500) this.nodeHeight = source.nodeHeight;
    if (source.nodeBgColor != null) this.nodeBgColor = source.nodeBgColor;
    if (source.showNameOfBirthOnly != null) this.showNameOfBirthOnly = source.showNameOfBirthOnly;
    if (source.treeForm != null) this.treeForm = source.treeForm;
    if (source.lineType != null) this.lineType = source.lineType;
    if (source.watermark != null) this.watermark = source.watermark;
    if (source.frame != null) this.frame = source.frame;

    if (source.ancestorOrder != null) this.ancestorOrder = source.ancestorOrder;
    // Both depth limits accept 0..20 levels, and anything outside that range is ignored.
    if (source.maxParentDepth != null && source.maxParentDepth>=0 && source.maxParentDepth<=20) this.maxParentDepth = source.maxParentDepth;
    if (source.maxChildrenDepth != null && source.maxChildrenDepth>=0 && source.maxChildrenDepth<=20) this.maxChildrenDepth = source.maxChildrenDepth;
    if (source.selfNodeBgColor != null) this.selfNodeBgColor = source.selfNodeBgColor;
    if (source.partnerView != null) this.partnerView = source.partnerView;
    if (source.relParents != null) this.relParents = source.relParents;
    if (source.relNodeBgColor != null) this.relNodeBgColor = source.relNodeBgColor;
    if (source.siblings != null) this.siblings = source.siblings;
    if (source.siblingNodeBgColor != null) this.siblingNodeBgColor = source.siblingNodeBgColor;
  }


  //
  // === getters/setters ===
  //

  public int getNodeWidth() {
    // The return type is a primitive int, so this unboxes nodeWidth and needs it to be set.
    return nodeWidth;
  }

  public void setNodeWidth(Integer nodeWidth) {
    this.nodeWidth = nodeWidth;
  }

  public int getNodeHeight() {
    return nodeHeight;
  }

  public void setNodeHeight(Integer nodeHeight) {
    this.nodeHeight = nodeHeight;
  }

  @JsonIgnore
  public Color getNodeBgColor() {
    // Builds a new Color on each call from the stored RGB int, so changing the returned object
    // does not change this configuration.
    return new Color(this.nodeBgColor);
  }

  /**
   * This getter and its setter expose the raw int as the colour property Jackson reads and writes.
   */
  public Integer getNodeBgColorCode() {
    return this.nodeBgColor;
  }

  public void setNodeBgColorCode(Integer nodeBgColorCode) {
    this.nodeBgColor = nodeBgColorCode;
  }

  public Boolean getShowNameOfBirthOnly() {
    return showNameOfBirthOnly;
  }

  public void setShowNameOfBirthOnly(Boolean showNameOfBirthOnly) {
    this.showNameOfBirthOnly = showNameOfBirthOnly;
  }

  public TreeForm getTreeForm() {
    return treeForm;
  }

  public void setTreeForm(TreeForm treeForm) {
    this.treeForm = treeForm;
  }

  public LineType getLineType() {
    return lineType;
  }

  public void setLineType(LineType lineType) {
    this.lineType = lineType;
  }

  public TreeWatermark getWatermark() {
    return watermark;
  }

  public void setWatermark(TreeWatermark watermark) {
    this.watermark = watermark;
  }

  public TreeFrame getFrame() {
    return frame;
  }

  public void setFrame(TreeFrame frame) {
    this.frame = frame;
  }

  public AncestorOrder getAncestorOrder() {
    return ancestorOrder;
  }

  public void setAncestorOrder(AncestorOrder ancestorOrder) {
    this.ancestorOrder = ancestorOrder;
  }

  public Integer getMaxParentDepth() {
    return maxParentDepth;
  }

  public void setMaxParentDepth(Integer maxParentDepth) {
    this.maxParentDepth = maxParentDepth;
  }

  public Integer getMaxChildrenDepth() {
    return maxChildrenDepth;
  }

  public void setMaxChildrenDepth(Integer maxChildrenDepth) {
    this.maxChildrenDepth = maxChildrenDepth;
  }

  @JsonIgnore
  public Color getSelfNodeBgColor() {
    // Rebuilt from the stored int on every call, just like getNodeBgColor.
    return new Color(this.selfNodeBgColor);
  }

  public Integer getSelfNodeBgColorCode() {
    return this.selfNodeBgColor;
  }

  public void setSelfNodeBgColorCode(Integer selfNodeBgColorCode) {
    this.selfNodeBgColor = selfNodeBgColorCode;
  }

  public PartnerView getPartnerView() {
    return partnerView;
  }

  public void setPartnerView(PartnerView partnerView) {
    this.partnerView = partnerView;
  }

  /**
   * Returns a primitive boolean, so relParents must be non-null when this is called.
   */
  public boolean getRelParents() {
    return this.relParents;
  }

  /**
   * Because the parameter is a primitive boolean, this setter can never store null.
   */
  public void setRelParents(boolean relParents) {
    this.relParents = relParents;
  }

  @JsonIgnore
  public Color getRelNodeBgColor() {
    // Rebuilt from the stored int on every call.
    return new Color(this.relNodeBgColor);
  }

  public Integer getRelNodeBgColorCode() {
    return this.relNodeBgColor;
  }

  public void setRelNodeBgColorCode(Integer relNodeBgColorCode) {
    this.relNodeBgColor = relNodeBgColorCode;
  }

  public Boolean getSiblings() {
    return siblings;
  }

  public void setSiblings(Boolean siblings) {
    this.siblings = siblings;
  }

  @JsonIgnore
  public Color getSiblingNodeBgColor() {
    // Rebuilt from the stored int on every call.
    return new Color(this.siblingNodeBgColor);
  }

  public Integer getSiblingNodeBgColorCode() {
    return this.siblingNodeBgColor;
  }

  public void setSiblingNodeBgColorCode(Integer siblingNodeBgColorCode) {
    this.siblingNodeBgColor = siblingNodeBgColorCode;
  }

}
