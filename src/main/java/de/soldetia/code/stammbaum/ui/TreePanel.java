/*
 * Lays out a family tree around one selected person on a scalable canvas. installPerson reads the
 * tree configuration, measures ancestor, descendant and sibling widths in node units, and places
 * person boxes in rows: ancestors above selfRow, self with siblings and partners on it,
 * descendants below. Boxes are joined by solid parent–child lines and dashed sibling or partner
 * lines. Each box has a popup menu whose checkbox items toggle IDs in hiddenPersonIds or in the
 * two partner visibility sets, and every toggle rebuilds the whole tree through updatePerson. Node
 * images load asynchronously and are tracked in nodeImageRefs so they can be swapped without a
 * rebuild, while PersonBoxPanel refits its label fonts whenever the zoom changes.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.control.RelationDetector;
import de.soldetia.code.stammbaum.control.RelativesDetector;
import de.soldetia.code.stammbaum.control.model.PartnerEntry;
import de.soldetia.code.stammbaum.model.AncestorOrder;
import de.soldetia.code.stammbaum.model.ConfigTree;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.TreeForm;
import de.soldetia.code.stammbaum.model.TreeFrame;
import de.soldetia.code.stammbaum.model.TreeWatermark;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.persist.MediaFingerprintStore;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.DialogPanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;
import de.soldetia.code.stammbaum.ui.scale.ScaleEmptyBorder;
import de.soldetia.code.stammbaum.ui.scale.ScaleHyperlink;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.FontUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;

/**
 * Every box and line goes onto the inherited main canvas. The content area, scroll panel and
 * viewport only share its background colour.
 */
public class TreePanel extends DialogPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed width of every person box in base pixels. Horizontal placement steps by nodeWidth
     * instead, so neighbouring boxes start nodeWidth apart whatever this width is.
     */
    public static final int BOX_WIDTH = 180;

    private PersonView personView;

    /**
     * Horizontal distance between columns in base pixels, re-read from configuration on each
     * install. Every x offset below is a width in node units multiplied by this value.
     */
    private int nodeWidth;

    /**
     * Vertical distance between rows, so a box in row r gets y = r * nodeHeight.
     */
    private int nodeHeight;

    private Color nodeBgColor;

    /**
     * When true, the name line shows the name of birth if there is one, and the separate born-name
     * line is dropped. For that reason BOX_HEIGHT is set to 180 instead of 190.
     */
    private boolean showNameOfBirthOnly;

    private Color selfNodeBgColor;

    private Color relNodeBgColor;

    private Color siblingNodeBgColor;

    /**
     * Chooses whether the father's or the mother's ancestor block goes on the left in the wide
     * tree form. Any value other than FatherLeft puts the mother first.
     */
    private AncestorOrder ancestorOrder;

    /**
     * Row of the selected person. It equals the deepest ancestor level among self and the partners
     * with expanded parents, so row 0 is the topmost ancestor row and descendants use rows above
     * selfRow.
     */
    private int selfRow;

    /**
     * Number of descendant rows below selfRow. It is the larger of self's depth and the depths of
     * partners whose children are expanded.
     */
    private int childrenDepth;

    /**
     * Widest of the parent block, the children block and the sibling row, in node units. Narrower
     * blocks are centred within it.
     */
    private int maxWidth;

    /**
     * Unlike updatePerson, setPerson replaces all three sets, so hidden persons and expanded
     * partners carry over only while the same person stays selected.
     */
    private Set<Integer> hiddenPersonIds;          // set of hidden IDs

    private Set<Integer> partnerParentsVisibleIds;   // partner IDs with visible parents

    private Set<Integer> partnerChildrenVisibleIds;  // partner IDs with visible children

    /**
     * Box of the selected person. Siblings chain leftwards from it, partners chain rightwards, and
     * setPerson scrolls it into the centre.
     */
    private ScalePanel selfPanel;

    /**
     * All siblings in the sibling table's current view order, hidden ones included. It is null
     * when sibling display is off, and createPersonBox checks for that before listing siblings in
     * the self box menu.
     */
    List<Person> siblings;

    /**
     * Partners of the current person. The self box menu reads this set, so it must be assigned
     * before the first createPersonBox call of a build.
     */
    private Set<PartnerEntry> relationEntries;

    /** Image label and menu item of a node, kept so its image can be refreshed without rebuilding the tree. */
    private static class NodeImageRef {
        final int personId;
        /**
         * Path of the most recently requested icon. An async load whose path no longer matches
         * this is discarded.
         */
        String loadedPath;
        final ScaleLabel lblImage;
        final JMenuItem miOpenPicture;
        NodeImageRef(int personId, String loadedPath, ScaleLabel lblImage, JMenuItem miOpenPicture) {
            this.personId = personId;
            this.loadedPath = loadedPath;
            this.lblImage = lblImage;
            this.miOpenPicture = miOpenPicture;
        }
    }
    /**
     * One entry per box created since the last rebuild. Clearing it on rebuild makes callbacks
     * from old boxes find no ref and do nothing.
     */
    private final List<NodeImageRef> nodeImageRefs = new ArrayList<>();

    /**
     * Falls back to no watermark and no frame when no configuration is loaded yet. It starts with
     * empty visibility sets and configures the zoom slider with the bounds 10 and 400.
     */
    public TreePanel(PersonView personView) {
        super(ScaleMode.SCALE);
        this.personView = personView;
        selfRow = 0;
        childrenDepth = 0;
        maxWidth = 0;
        hiddenPersonIds = new HashSet<>();
        partnerParentsVisibleIds = new HashSet<>();
        partnerChildrenVisibleIds = new HashSet<>();
        if (getScrollPanel() != null) {
            getScrollPanel().setBorder(BorderFactory.createEmptyBorder());
        }
        applyCanvasDecoration(App.config != null && App.config.getTree() != null ? App.config.getTree().getWatermark() : TreeWatermark.None,
                              App.config != null && App.config.getTree() != null ? App.config.getTree().getFrame() : TreeFrame.None);
        setStatusBar();
        setZoomSlider(10, 400, true);
    }

    /**
     * Null watermark or frame is treated as None. The watermark's background colour goes onto the
     * canvas, content, scroll panel and viewport, so no area around the tree shows a different
     * colour.
     */
    private void applyCanvasDecoration(TreeWatermark watermark, TreeFrame frame) {
        TreeWatermark resolvedWatermark = watermark != null ? watermark : TreeWatermark.None;
        TreeFrame resolvedFrame = frame != null ? frame : TreeFrame.None;
        Color bg = resolvedWatermark.getCanvasBackground();
        main.setBackground(bg);
        content.setBackground(bg);
        getScrollPanel().setBackground(bg);
        if (getScrollPanel().getViewport() != null) {
            getScrollPanel().getViewport().setBackground(bg);
        }
        main.setWatermark(resolvedWatermark);
        main.setFrame(resolvedFrame);
        main.repaint();
        content.repaint();
    }

    /**
     * Empties the canvas and drops every reference to the previous tree's boxes, so pending image
     * callbacks are ignored. Unlike the constructor, it reads App.config without null checks, so a
     * configuration must be loaded.
     */
    public void clear() {
        main.removeAll();
        nodeImageRefs.clear();
        selfPanel = null;
        siblings = null;
        relationEntries = null;
        if (getScrollPanel() != null) {
            getScrollPanel().setBorder(BorderFactory.createEmptyBorder());
        }
        applyCanvasDecoration(App.config.getTree().getWatermark(), App.config.getTree().getFrame());
        if (App.config.getTree().getShowNameOfBirthOnly()) {
            BOX_HEIGHT = 180;
        } else {
            BOX_HEIGHT = 190;
        }
    }

    /**
     * Rebuilds for the person currently held by the person view and keeps all visibility sets, so
     * popup toggles survive the rebuild. The scale(1) call then runs on this panel.
     */
    public void updatePerson() {
        installPerson(personView.getPerson());
        scale(1);
    }

    /**
     * Switching person starts from fresh visibility sets and calls scale(1) on the scroll panel.
     * Centring on the self box is queued with invokeLater so it runs after the events already
     * pending from the rebuild.
     */
    public void setPerson(Person person) {
        hiddenPersonIds = new HashSet<>();
        partnerParentsVisibleIds = new HashSet<>();
        partnerChildrenVisibleIds = new HashSet<>();
        installPerson(person);
        // reset zoom
        if (getScrollPanel() != null) {
            getScrollPanel().scale(1);
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (selfPanel != null && getScrollPanel() != null) {
                    getScrollPanel().centerComponent(selfPanel);
                }
            }
        });
    }

    /**
     * Builds the tree from scratch, and the order matters. Configuration fields come first because
     * every create method reads them. relationEntries and siblings are set before the first box
     * because the self menu reads them. Children are placed before partners so partners can reuse
     * those boxes. The frame inset is applied last, to everything.
     */
    private void installPerson(Person person) {
        main.removeAll();
        nodeImageRefs.clear();

        if (hiddenPersonIds == null)
            hiddenPersonIds = new HashSet<>();

        if (partnerParentsVisibleIds == null)
            partnerParentsVisibleIds = new HashSet<>();

        if (partnerChildrenVisibleIds == null)
            partnerChildrenVisibleIds = new HashSet<>();

        ConfigTree treeLayout = App.config.getTree();
        if (getScrollPanel() != null) {
            getScrollPanel().setBorder(BorderFactory.createEmptyBorder());
        }
        applyCanvasDecoration(treeLayout.getWatermark(), treeLayout.getFrame());

        nodeWidth = treeLayout.getNodeWidth();
        nodeHeight = treeLayout.getNodeHeight();
        nodeBgColor = treeLayout.getNodeBgColor();
        showNameOfBirthOnly = treeLayout.getShowNameOfBirthOnly();
        selfNodeBgColor = treeLayout.getSelfNodeBgColor();
        relNodeBgColor = treeLayout.getRelNodeBgColor();
        siblingNodeBgColor = treeLayout.getSiblingNodeBgColor();
        ancestorOrder = treeLayout.getAncestorOrder();

        // BOX_HEIGHT is static, so this setting applies to every TreePanel instance.
        if (showNameOfBirthOnly) {
            BOX_HEIGHT = 180;
        } else {
            BOX_HEIGHT = 190;
        }

        // Detect partners
        RelationDetector pd = personView.getPartnerDetector();
        // The result drives both the depth calculation below and the partner placement loop
        // further down.
        relationEntries = pd.getPartners(person, treeLayout.getPartnerView(), treeLayout.getRelParents());

        // Calculate parent row for self, expanded if partners have visible parents
        int maxParentDepth = treeLayout.getMaxParentDepth();
        // Example: if self's parent depth is 2 and an expanded partner's is 3, then parentDepth
        // and selfRow become 3. Self's ancestors then occupy rows 2 and 1, and only the partner's
        // ancestors reach row 0.
        int selfParentDepth = person.getParentDepth(maxParentDepth, hiddenPersonIds);
        int parentDepth = selfParentDepth;
        int maxChildrenDepth = treeLayout.getMaxChildrenDepth();
        childrenDepth = person.getChildrenDepth(maxChildrenDepth, hiddenPersonIds);
        for (PartnerEntry e : relationEntries) {
            Person p = e.person();
            if (hiddenPersonIds.contains(p.getId()))
                continue;
            if (partnerParentsVisibleIds.contains(p.getId()))
                parentDepth = Math.max(parentDepth, p.getParentDepth(maxParentDepth, hiddenPersonIds));
            if (partnerChildrenVisibleIds.contains(p.getId()))
                childrenDepth = Math.max(childrenDepth, p.getChildrenDepth(maxChildrenDepth, hiddenPersonIds));
        }
        selfRow = parentDepth;

        // Parent width in node units. The narrow form packs each generation side by side, so it is
        // measured differently from the wide form.
        int parentWidth;
        if (treeLayout.getTreeForm() == TreeForm.Narrow) {
            parentWidth = person.getParentWidthNarrow(selfRow, hiddenPersonIds);
        } else {
            parentWidth = person.getParentWidth(selfRow, hiddenPersonIds);
        }
        int childrenWidth = person.getChildrenWidth(childrenDepth, hiddenPersonIds);

        // Prepare siblings
        siblings = null;
        // prepareSelfSiblings returns 2n+1 for n visible siblings, or 1 when siblings are off.
        // That leaves n free columns on each side of self's column once the row is centred.
        int selfWidth = prepareSelfSiblings();

        int parentOffset = 0;
        int childrenOffset = 0;
        maxWidth = Math.max(parentWidth, childrenWidth);
        maxWidth = Math.max(maxWidth, selfWidth);

        // Multiplying before dividing lets an odd difference give half a node. Example: maxWidth
        // 7, parentWidth 2, nodeWidth 200 gives parentOffset (5*200)/2 = 500. Self is then centred
        // at 600, and three siblings go to 400, 200 and 0.
        childrenOffset = (maxWidth - childrenWidth) * nodeWidth / 2;
        parentOffset = (maxWidth - parentWidth) * nodeWidth / 2;

        // Self
        if (treeLayout.getTreeForm() == TreeForm.Narrow) {
            selfPanel = createParentsNarrow(person, selfRow, parentOffset, parentWidth, RelativesDetector.getSelfLabel(), selfNodeBgColor, true, false);
        } else {
            selfPanel = createParents(person, selfRow, parentOffset, RelativesDetector.getSelfLabel(), selfNodeBgColor, true, false);
        }

        // Siblings
        if (treeLayout.getSiblings()) {
            ScalePanel refPanel = selfPanel;
            for (Person p : siblings) {
                if (hiddenPersonIds.contains(p.getId()))
                    continue;
                refPanel = createSibling(p, refPanel);
            }
        }

        // Children — row-1 children are collected for partner merging
        Map<Integer, ScalePanel> row1ChildPanels = new HashMap<>();
        createChildren(person, selfRow, childrenOffset, selfPanel, row1ChildPanels);

        // Partners of self — chain from previous placed partner panel
        int rowRightEdge = selfPanel.getBaseBounds().x + nodeWidth;
        int parentsRightEdge = selfParentDepth > 0 ? parentOffset + parentWidth * nodeWidth : 0;
        int childrenRightEdge = hasVisibleChildren(person, childrenDepth) ? childrenOffset + childrenWidth * nodeWidth : 0;
        ScalePanel refPanel = selfPanel;
        for (PartnerEntry e : relationEntries) {
            Person p = e.person();
            if (hiddenPersonIds.contains(p.getId()))
                continue;
            // showChildren checks the overall childrenDepth, not this partner's own descendant
            // depth.
            boolean showParents = partnerParentsVisibleIds.contains(p.getId()) && p.getParentDepth(maxParentDepth, hiddenPersonIds) > 0;
            boolean showChildren = partnerChildrenVisibleIds.contains(p.getId()) && childrenDepth > 0;
            int pParentWidth = 0;
            if (showParents) {
                if (treeLayout.getTreeForm() == TreeForm.Narrow) {
                    pParentWidth = p.getParentWidthNarrow(selfRow, hiddenPersonIds);
                } else {
                    pParentWidth = p.getParentWidth(selfRow, hiddenPersonIds);
                }
            }
            // Passes the live key set of row1ChildPanels, so children already added by an earlier
            // partner count as placed for later partners.
            List<Person> extraChildren = showChildren ? collectExtraPartnerChildren(p, hiddenPersonIds, row1ChildPanels.keySet()) : List.of();
            int pExtraChildrenWidth = computeExtraChildrenWidth(extraChildren, childrenDepth);
            int partnerX = computePartnerX(rowRightEdge, parentsRightEdge, childrenRightEdge, pParentWidth, pExtraChildrenWidth, nodeWidth);

            String partnerLabel = RelationDetector.getLabel(p, e.partnerType());
            ScalePanel partnerPanel;
            if (showParents) {
                // Centres the partner over its own ancestor block. Example: pParentWidth 4,
                // nodeWidth 200, partnerX 1000 gives 1000 - 600/2 = 700. The block spans 700 to
                // 1500, and wide layout puts the partner at 700 + 2*200 - 100 = 1000.
                int pParentOffset = partnerX - (pParentWidth * nodeWidth - nodeWidth) / 2;
                if (treeLayout.getTreeForm() == TreeForm.Narrow) {
                    partnerPanel = createParentsNarrow(p, selfRow, pParentOffset, pParentWidth, partnerLabel, relNodeBgColor, false, true);
                } else {
                    partnerPanel = createParents(p, selfRow, pParentOffset, partnerLabel, relNodeBgColor, false, true);
                }
                // The next partner's ancestor block must start right of this one.
                parentsRightEdge = Math.max(parentsRightEdge, pParentOffset + pParentWidth * nodeWidth);
            } else {
                // Without expanded parents, the partner is a single box on self's row.
                partnerPanel = createPersonBox(p, partnerX, selfRow * nodeHeight, selfRow, partnerLabel, relNodeBgColor, false, true);
            }
            // The dashed line links each partner to the previous box in the chain: self for the
            // first partner, then the previous partner.
            main.addDashedLine(refPanel, partnerPanel);
            // Partner children — reuse already placed row-1 children (siblings)
            if (showChildren) {
                // With no extra children, createPartnerChildren only draws lines to boxes that
                // already exist, so the offset is never used for placement.
                int pChildrenOffset = pExtraChildrenWidth > 0 ? partnerX - (pExtraChildrenWidth * nodeWidth - nodeWidth) / 2 : 0;
                createPartnerChildren(p, partnerPanel, pChildrenOffset, row1ChildPanels);
                if (pExtraChildrenWidth > 0)
                    childrenRightEdge = Math.max(childrenRightEdge, pChildrenOffset + pExtraChildrenWidth * nodeWidth);
            }
            // The next partner starts right of this box and links to it.
            rowRightEdge = partnerPanel.getBaseBounds().x + nodeWidth;
            refPanel = partnerPanel;
        }

        // Optional decorative inset: shift all top-level children so the content
        // sits in the canvas padding, clear of the canvas border line.
        TreeFrame resolvedFrame = treeLayout.getFrame() != null ? treeLayout.getFrame() : TreeFrame.None;
        int frameInset = resolvedFrame.getPadding();
        if (frameInset > 0) {
            for (Component c : main.getComponents()) {
                if (c instanceof ScaleComponent sc && sc.hasBaseBounds()) {
                    Rectangle b = sc.getBaseBounds();
                    b.translate(frameInset, frameInset);
                    sc.setBaseBounds(b);
                }
            }
        }
    }

    /**
     * Returns the leftmost x that clears the previous box in the row. When the partner has an
     * ancestor block or extra children, centring it on the partner must not let that block start
     * left of the corresponding right edge. A width of 0 skips that constraint. Example:
     * rowRightEdge 600, parentsRightEdge 800, partnerParentWidth 2, nodeWidth 200 gives max(600,
     * 800 + 100) = 900.
     */
    static public int computePartnerX(int rowRightEdge, int parentsRightEdge, int childrenRightEdge,
                                      int partnerParentWidth, int partnerExtraChildrenWidth, int nodeWidth) {
        int partnerX = rowRightEdge;
        if (partnerParentWidth > 0) {
            int minXForParents = parentsRightEdge + (partnerParentWidth * nodeWidth - nodeWidth) / 2;
            partnerX = Math.max(partnerX, minXForParents);
        }
        if (partnerExtraChildrenWidth > 0) {
            int minXForChildren = childrenRightEdge + (partnerExtraChildrenWidth * nodeWidth - nodeWidth) / 2;
            partnerX = Math.max(partnerX, minXForChildren);
        }
        return partnerX;
    }

    /**
     * Keeps the partner's child order. Hidden children, children already placed and repeated
     * entries in the partner's child list are skipped. The result is a new list, empty when
     * nothing remains.
     */
    static public java.util.List<Person> collectExtraPartnerChildren(Person partner, Set<Integer> hiddenPersonIds,
            Set<Integer> alreadyPlacedChildIds) {
        java.util.List<Person> extra = new java.util.ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Person child : partner.getChildren()) {
            int id = child.getId();
            if (hiddenPersonIds.contains(id) || alreadyPlacedChildIds.contains(id) || !seen.add(id))
                continue;
            extra.add(child);
        }
        return extra;
    }

    /**
     * Looks only at direct children. A depth of 0 or less means no descendant rows are drawn, so
     * the answer is false.
     */
    private boolean hasVisibleChildren(Person person, int maxDepth) {
        if (maxDepth <= 0)
            return false;
        for (Person child : person.getChildren())
            if (!hiddenPersonIds.contains(child.getId()))
                return true;
        return false;
    }

    /**
     * Each child reserves at least one column even without visible descendants. Example: two extra
     * children with descendant widths 3 and 0 give 3 + 1 = 4 columns. Grandchild levels are
     * measured with depth - 1.
     */
    private int computeExtraChildrenWidth(java.util.List<Person> extraChildren, int depth) {
        if (depth <= 0 || extraChildren.isEmpty())
            return 0;
        int width = 0;
        for (Person child : extraChildren)
            width += Math.max(1, child.getChildrenWidth(depth - 1, hiddenPersonIds));
        return width;
    }

    /**
     * The decoration is applied even when no person is shown. A rebuild runs only with a current
     * person, because installPerson dereferences it.
     */
    public void updateConfig() {
        ConfigTree treeLayout = App.config.getTree();
        if (getScrollPanel() != null) {
            getScrollPanel().setBorder(BorderFactory.createEmptyBorder());
        }
        applyCanvasDecoration(treeLayout.getWatermark(), treeLayout.getFrame());
        if (personView.getPerson() != null) {
            updatePerson();
        }
    }

    /**
     * Reads siblings from the overview's sibling table in its current sorted and filtered view
     * order, converting each view row to its model row. Every sibling is stored, but only visible
     * ones are counted toward the width.
     */
    private int prepareSelfSiblings() {
        ConfigTree treeLayout = App.config.getTree();
        int visibleSiblings = 0;
        if (treeLayout.getSiblings()) {
            siblings = new ArrayList<>();

            PersonsTablePanel siblingsPanel = personView.getPersonPanel().getOverviewPanel().getSiblings();
            AdvancedTableModel<Person> siblingsTableModel = siblingsPanel.getTableModel();
            RowSorter<?> siblingsRowSorter = siblingsPanel.getRowSorter();
            for (int viewRow = 0; viewRow < siblingsRowSorter.getViewRowCount(); viewRow++) {
                int modelRow = siblingsRowSorter.convertRowIndexToModel(viewRow);
                Person p = siblingsTableModel.getDatasetAt(modelRow);
                siblings.add(p);
                if (!hiddenPersonIds.contains(p.getId()))
                    visibleSiblings++;
            }
            return visibleSiblings * 2 + 1;
        } else {
            return 1;
        }
    }

    /**
     * Places the box one column left of refPanel at the same y. It returns the new box so the next
     * sibling chains further left.
     */
    private ScalePanel createSibling(Person person, ScalePanel refPanel) {
        int y = refPanel.getBaseBounds().y;
        int x = refPanel.getBaseBounds().x - nodeWidth;
        String label = RelativesDetector.getLabel(1, 0, person.getSex());
        ScalePanel panel = createPersonBox(person, x, y, selfRow, label, siblingNodeBgColor, false, false);

        main.addDashedLine(panel, refPanel);

        return panel;
    }

    /**
     * Recursive wide layout. Each person's ancestors form a block as wide as their width sum, the
     * two parents' blocks sit side by side in ancestorOrder, and the person is centred over both.
     * A parent with ID 0 or a hidden ID is treated as absent. Below row 0 the method returns null.
     */
    private ScalePanel createParents(Person person, int row, int xOffset, String rootRelation, Color rootBgColor, boolean rootIsSelf, boolean rootIsPartner) {
        if (row < 0)
            return null;

        Person mother = App.persons.getById(person.getMotherId());
        Person father = App.persons.getById(person.getFatherId());

        int motherWidth = 0;
        int fatherWidth = 0;
        JPanel motherPanel = null;
        JPanel fatherPanel = null;
        if (ancestorOrder == AncestorOrder.FatherLeft) {
            if (father.getId() != 0 && !hiddenPersonIds.contains(father.getId())) {
                fatherWidth = father.getParentWidth(row - 1, hiddenPersonIds);
                fatherPanel = createParents(father, row - 1, xOffset, null, nodeBgColor, false, false);
            }
            if (mother.getId() != 0 && !hiddenPersonIds.contains(mother.getId())) {
                motherWidth = mother.getParentWidth(row - 1, hiddenPersonIds);
                motherPanel = createParents(mother, row - 1, xOffset + fatherWidth * nodeWidth, null, nodeBgColor, false, false);
            }
        } else {
            if (mother.getId() != 0 && !hiddenPersonIds.contains(mother.getId())) {
                motherWidth = mother.getParentWidth(row - 1, hiddenPersonIds);
                motherPanel = createParents(mother, row - 1, xOffset, null, nodeBgColor, false, false);
            }
            if (father.getId() != 0 && !hiddenPersonIds.contains(father.getId())) {
                fatherWidth = father.getParentWidth(row - 1, hiddenPersonIds);
                fatherPanel = createParents(father, row - 1, xOffset + motherWidth * nodeWidth, null, nodeBgColor, false, false);
            }
        }

        int y = row * nodeHeight;
        double x;
        if (motherWidth > 0 && fatherWidth > 0) {
            // Example: mother width 1, father width 3, xOffset 0, nodeWidth 200 gives 0 + 2.0*200
            // - 100 = 300. With a single parent of width 2 it gives 0 + 200.0 - 100 = 100.
            x = xOffset + (motherWidth+fatherWidth)/2.0 * nodeWidth - nodeWidth/2;
        } else if (motherWidth > 0) {
            x = xOffset + motherWidth * nodeWidth/2.0 - nodeWidth/2;
        } else if (fatherWidth > 0) {
            x = xOffset + fatherWidth * nodeWidth/2.0 - nodeWidth/2;
        } else {
            x = xOffset;
        }
        // Only the root row takes the caller's label, colour and self or partner flags. Ancestors
        // get a generic label from their generation difference and the default colour.
        boolean isRoot = row == selfRow;
        String label = isRoot ? rootRelation
                : RelativesDetector.getLabel(0, row - selfRow, person.getSex());
        Color bg = isRoot ? rootBgColor : nodeBgColor;
        boolean boxIsSelf = isRoot && rootIsSelf;
        boolean boxIsPartner = isRoot && rootIsPartner;
        ScalePanel panel = createPersonBox(person, (int) x, y, row, label, bg, boxIsSelf, boxIsPartner);

        // A line is drawn only when the parent's width is positive, that is when that parent's box
        // was built.
        if (motherWidth > 0) {
            main.addLine(motherPanel, panel);
        }
        if (fatherWidth > 0) {
            main.addLine(fatherPanel, panel);
        }

        return panel;
    }

    /**
     * Iterative narrow layout. It walks from the root row up to row 0, fetches each generation of
     * visible ancestors, packs them side by side centred in blockWidth columns, and links each box
     * to children in the row below whose mother or father is the same object. It returns the first
     * box created.
     */
    private ScalePanel createParentsNarrow(Person person, int row, int xOffset, int blockWidth, String rootRelation, Color rootBgColor, boolean rootIsSelf, boolean rootIsPartner) {
        if (row < 0)
            return null;

        ScalePanel rootPanel = null;
        Map<Person, ScalePanel> panelMap = new HashMap<>();
        Map<Person, ScalePanel> oldPanelMap = null;
        for (; row >= 0; row--) {
            int y = row * nodeHeight;
            List<Person> persons = person.getParents(selfRow -row, hiddenPersonIds);
            oldPanelMap = panelMap;
            panelMap = new HashMap<>();
            // Example: blockWidth 4, two persons, nodeWidth 200 gives x = xOffset + 200. The boxes
            // land at +200 and +400.
            int x = xOffset + (blockWidth - persons.size()) * nodeWidth / 2;
            for (int i = 0; i < persons.size(); i++) {
                Person p = persons.get(i);
                boolean isRoot = row == selfRow;
                String label = isRoot ? rootRelation : RelativesDetector.getLabel(0, row - selfRow, p.getSex());
                Color bg = isRoot ? rootBgColor : nodeBgColor;
                boolean boxIsSelf = isRoot && rootIsSelf;
                boolean boxIsPartner = isRoot && rootIsPartner;
                ScalePanel panel = createPersonBox(p, x, y, row, label, bg, boxIsSelf, boxIsPartner);

                panelMap.put(p, panel);

                for (Person child : oldPanelMap.keySet()) {
                    // Matches by reference identity, so a child is linked only when its mother or
                    // father is the very same object this row returned.
                    if (child.getMother() == p || child.getFather() == p) {
                        main.addLine(panel, oldPanelMap.get(child));
                    }
                }

                if (rootPanel == null)
                    rootPanel = panel;

                x += nodeWidth;
            }
        }

        return rootPanel;
    }

    /**
     * Recursive descendant layout that stops once row reaches selfRow + childrenDepth. Each
     * visible child gets a slot as wide as its descendant block (at least 1) and is centred in it.
     * Only direct children of self are recorded in the map, since recursive calls pass null.
     */
    private void createChildren(Person person, int row, int xOffset, JPanel parentPanel, Map<Integer, ScalePanel> row1ChildPanels) {
        if (row >= selfRow + childrenDepth)
            return;

        int leftChildrenWidth = 0;
        int childrenWidth = 0;
        int y = (row + 1) * nodeHeight;

        for (Person child : person.getChildren()) {
            if (hiddenPersonIds.contains(child.getId()))
                continue;

            // Adds the previous child's width, so the first child starts at offset 0. Example:
            // widths 2 then 1 with nodeWidth 200 put the first child at 100 and the second at 400.
            leftChildrenWidth += childrenWidth;
            childrenWidth = child.getChildrenWidth(selfRow + childrenDepth - row - 1, hiddenPersonIds);
            childrenWidth = Math.max(1, childrenWidth);

            int x = xOffset + leftChildrenWidth * nodeWidth;
            x += childrenWidth * nodeWidth/2 - nodeWidth/2;

            String label = RelativesDetector.getLabel(0, row + 1 - selfRow, child.getSex());
            ScalePanel panel = createPersonBox(child, x, y, row + 1, label, nodeBgColor, false, false);
            if (row1ChildPanels != null && (row == selfRow)) {
                // putIfAbsent keeps the first box if the same child appears twice.
                row1ChildPanels.putIfAbsent(child.getId(), panel);
            }

            main.addLine(parentPanel, panel);

            createChildren(child, row + 1, xOffset + leftChildrenWidth * nodeWidth, panel, null);
        }
    }

    /**
     * For each distinct visible child of the partner, an existing row-1 box only gets a line.
     * Otherwise a new box is packed left to right from xOffset, and its descendants are built with
     * createChildren. Reused children take no columns here.
     */
    private void createPartnerChildren(Person partner, ScalePanel partnerPanel, int xOffset, Map<Integer, ScalePanel> row1ChildPanels) {
        if (childrenDepth <= 0)
            return;

        int leftChildrenWidth = 0;
        int childSubWidth = 0;
        int y = (selfRow + 1) * nodeHeight;

        Set<Integer> linkedChildIds = new HashSet<>();

        for (Person child : partner.getChildren()) {
            int childId = child.getId();
            if (hiddenPersonIds.contains(childId) || !linkedChildIds.add(childId))
                continue;

            ScalePanel existingPanel = row1ChildPanels.get(childId);
            if (existingPanel != null) {
                // Child exists, draw line to it
                main.addLine(partnerPanel, existingPanel);
            } else {
                // Child not yet created
                leftChildrenWidth += childSubWidth;
                childSubWidth = child.getChildrenWidth(childrenDepth - 1, hiddenPersonIds);
                childSubWidth = Math.max(1, childSubWidth);

                int x = xOffset + leftChildrenWidth * nodeWidth;
                x += childSubWidth * nodeWidth / 2 - nodeWidth / 2;

                String label = RelativesDetector.getLabel(0, 1, child.getSex());
                ScalePanel panel = createPersonBox(child, x, y, selfRow + 1, label, nodeBgColor, false, false);
                // New boxes join the map so later partners link to them instead of duplicating
                // them.
                row1ChildPanels.putIfAbsent(childId, panel);

                main.addLine(partnerPanel, panel);

                createChildren(child, selfRow + 1, xOffset + leftChildrenWidth * nodeWidth, panel, null);
            }
        }
    }

    /**
     * Builds one box with its popup menu, colours, image and text lines at base bounds (x, y,
     * BOX_WIDTH, BOX_HEIGHT) on the canvas. row and the self or partner flags decide which
     * relative groups the menu lists.
     */
    private ScalePanel createPersonBox(Person person, int x, int y, int row, String relation, Color bgColor, boolean isSelf, boolean isPartner) {

        // Prepare menu
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem miOpenPicture = new JMenuItem(I18n.t("tree.popup.openPicture"));
        popupMenu.add(miOpenPicture);
        JMenuItem miHide = new JMenuItem(I18n.t("tree.popup.hide"));
        popupMenu.add(miHide);
        String label;
        boolean hasRefs = false;
        ConfigTree treeLayout = App.config.getTree();
        // Self's menu lists siblings, then partners, each group opened by its own separator.
        if (isSelf) {
            if (siblings != null) {
                for (Person sibling : siblings) {
                    label = RelativesDetector.getLabel(1, 0, sibling.getSex());
                    hasRefs = addRelativesItem(sibling, label, hasRefs, popupMenu);
                }
                // Resetting the flag makes the next group start with its own separator.
                hasRefs = false;
            }
            for (PartnerEntry e : relationEntries) {
                label = RelationDetector.getLabel(e.person(), e.partnerType());
                hasRefs = addRelativesItem(e.person(), label, hasRefs, popupMenu);
            }
            hasRefs = false;
        } else if (isPartner) {
            boolean showPartnerParents = partnerParentsVisibleIds.contains(person.getId());
            boolean showPartnerChildren = partnerChildrenVisibleIds.contains(person.getId());
            // Toggles are offered only when the matching depth limit is above 0 and the partner
            // has a known parent, or at least one child, respectively.
            boolean canShowParents = treeLayout.getMaxParentDepth().intValue() > 0
                    && (person.getMotherId() != 0 || person.getFatherId() != 0);
            boolean canShowChildren = treeLayout.getMaxChildrenDepth().intValue() > 0
                    && !person.getChildren().isEmpty();
            if (canShowParents || canShowChildren) {
                popupMenu.addSeparator();
            }
            if (canShowParents) {
                JCheckBoxMenuItem miParents = new JCheckBoxMenuItem(I18n.t("tree.popup.ancestors"), showPartnerParents);
                miParents.addActionListener(new PartnerParentsVisibilityHandler(person));
                popupMenu.add(miParents);
            }
            if (canShowChildren) {
                JCheckBoxMenuItem miChildren = new JCheckBoxMenuItem(I18n.t("tree.popup.descendants"), showPartnerChildren);
                miChildren.addActionListener(new PartnerChildrenVisibilityHandler(person));
                popupMenu.add(miChildren);
            }
        }
        // The nested if has no braces and binds to this if. Example: maxParentDepth 3 and selfRow
        // 5 list parents for a box in row 3 (5-3 = 2) but not for one in row 2.
        if (row < selfRow || isSelf || (isPartner && partnerParentsVisibleIds.contains(person.getId())))
            if (selfRow - row < treeLayout.getMaxParentDepth()) {
                Person parent = person.getMother();
                if (parent.getId() != 0) {
                    label = RelativesDetector.getLabel(0, -1, parent.getSex());
                    hasRefs = addRelativesItem(parent, label, hasRefs, popupMenu);
                }
                parent = person.getFather();
                if (parent.getId() != 0) {
                    label = RelativesDetector.getLabel(0, -1, parent.getSex());
                    hasRefs = addRelativesItem(parent, label, hasRefs, popupMenu);
                }
                hasRefs = false;
            }
        // Descendant boxes, self and partners with expanded children list their children while the
        // row stays inside the configured descendant depth.
        if (row > selfRow || isSelf || (isPartner && partnerChildrenVisibleIds.contains(person.getId())))
            if (row < selfRow + treeLayout.getMaxChildrenDepth()) {
                for (Person child : person.getChildren()) {
                    label = RelativesDetector.getLabel(0, 1, child.getSex());
                    hasRefs = addRelativesItem(child, label, hasRefs, popupMenu);
                }
            }
        // Open-picture stays disabled until an async load finds an icon. Self cannot be hidden.
        miOpenPicture.setEnabled(false);
        if (isSelf) miHide.setEnabled(false);

        // Set listeners
        miOpenPicture.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The path is read again at click time, so the menu item opens the current
                    // icon rather than the one present at creation.
                    String path = ImageManager.getPersonIconPath(person.getId());
                    if (path == null || path.isEmpty()) {
                        return;
                    }

                    File file = new File(ImageManager.getActualPath(path));
                    if (Desktop.isDesktopSupported()) {
                        if (Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                            if (file.exists()) {
                                Desktop.getDesktop().open(file);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Hide shares the toggle handler, so choosing it on a box hides that person and rebuilds.
        miHide.addActionListener(new VisibilityHandler(person.getId()));

        // Create components
        String name;
        // The name of birth replaces the last name only when the option is on and a name of birth
        // exists. The first name always follows after a comma.
        if (showNameOfBirthOnly && !person.getNameOfBirth().isEmpty()) {
            name = person.getNameOfBirth();
        } else {
            name = person.getLastName();
        }
        name += ", " + person.getFirstName();

        // Self always uses selfNodeBgColor, whatever bgColor the caller passed. Text and border
        // colours follow the darkness of the resolved background.
        Color effectiveBg = resolveNodeBackground(isSelf ? selfNodeBgColor : bgColor, isSelf);
        Color textFg = ColorUtil.getForegroundForBackground(effectiveBg);
        Color borderHighlight = ColorUtil.isDarkColor(effectiveBg) ? new Color(95, 102, 112) : java.awt.Color.GRAY;
        Color borderShadow = ColorUtil.isDarkColor(effectiveBg) ? new Color(28, 31, 36) : java.awt.Color.LIGHT_GRAY;

        // Create image
        ScalePanel imagePanel = new ScalePanel();
        imagePanel.setLayout(new BorderLayout());
        imagePanel.setBackground(effectiveBg);
        imagePanel.setBorder(new ScaleEmptyBorder(3, 2, 1, 2));
        imagePanel.setBounds2(0, 0, 100, 98);
        ScaleLabel lblImage = new ScaleLabel();
        lblImage.setIcon(ImageManager.dummyIcon);
        // The dummy icon shows until loading completes. The ref is registered before the load
        // starts so the callback can find it, and a null path keeps the dummy.
        String path = ImageManager.getPersonIconPath(person.getId());
        NodeImageRef ref = new NodeImageRef(person.getId(), path, lblImage, miOpenPicture);
        nodeImageRefs.add(ref);
        if (path != null) {
            loadNodeImageAsync(ref, path);
        }
        imagePanel.add(lblImage);

        // Create label
        ScaleEmptyBorder labelBorder = new ScaleEmptyBorder(0, 2, 2, 2);
        ScalePanel labelPanel = new ScalePanel(ScaleMode.SCALE);
        labelPanel.setBackground(effectiveBg);
        labelPanel.setBorder(labelBorder);
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));

        // Create panel containing image and label
        PersonBoxPanel personPanel = new PersonBoxPanel(labelPanel, labelBorder, borderHighlight, borderShadow);
        personPanel.setName("asbox");
        personPanel.setBackground(effectiveBg);
        // Position and size are set as base bounds, so the box's size comes from the two box
        // constants.
        personPanel.setBounds2(x, y, BOX_WIDTH, BOX_HEIGHT);
        personPanel.setComponentPopupMenu(popupMenu);
        personPanel.add("North", imagePanel);
        personPanel.add("Center", labelPanel);
        main.add(personPanel);

        // Add name with link
        ScaleHyperlink lnkName = new ScaleHyperlink();
        lnkName.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        lnkName.setText(name);
        lnkName.setCustomForeground(ColorUtil.getLinkColorForBackground(effectiveBg));
        lnkName.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                personView.setPerson(App.persons.getById(person.getId()));
            }
        });

        // Add label with name of birth
        JLabel lblNameOfBirth = null;
        // A single space gives the label text even without a name of birth, so the line still
        // takes a text row.
        if (!showNameOfBirthOnly) {
            lblNameOfBirth = new ScaleLabel(" ");
            if (!person.getNameOfBirth().equals("")) {
                lblNameOfBirth.setText(I18n.t("tree.bornPrefix") + person.getNameOfBirth());
            }
            lblNameOfBirth.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            FontUtil.setRegularFont(lblNameOfBirth);
            lblNameOfBirth.setForeground(textFg);
        }

        // Add label with relation
        JLabel lblRelation = new ScaleLabel(relation);
        lblRelation.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        FontUtil.setRegularFont(lblRelation);
        lblRelation.setForeground(textFg);

        // Add label with birth date and place
        JLabel lblBirth = new ScaleLabel();
        // Builds "*" followed by the date if known and the localised place prefix with the place
        // if known. With neither known, the label stays empty.
        if (!person.getDateOfBirthString().equals("") || !person.getPlaceOfBirth().equals("")) {
            label = "*";
            if (!person.getDateOfBirthString().equals("")) label += " " + person.getDateOfBirthString();
            if (!person.getPlaceOfBirth().equals("")) label += I18n.t("tree.inPlace") + person.getPlaceOfBirth();
            lblBirth.setText(label);
        }
        lblBirth.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        FontUtil.setRegularFont(lblBirth);
        lblBirth.setForeground(textFg);

        // Add label with death date and place
        JLabel lblDeath = new ScaleLabel();
        if (!person.getDateOfDeathString().equals("") || !person.getPlaceOfDeath().equals("")) {
            label = "+";
            if (!person.getDateOfDeathString().equals("")) label += " " + person.getDateOfDeathString();
            if (!person.getPlaceOfDeath().equals("")) label += I18n.t("tree.inPlace") + person.getPlaceOfDeath();
            lblDeath.setText(label);
        }
        lblDeath.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        FontUtil.setRegularFont(lblDeath);
        lblDeath.setForeground(textFg);

        // Add components
        labelPanel.add(lnkName);
        if (!showNameOfBirthOnly)
            labelPanel.add(lblNameOfBirth);
        labelPanel.add(lblRelation);
        labelPanel.add(lblBirth);
        labelPanel.add(lblDeath);

        return personPanel;
    }

    /**
     * Person-box panel in {@link ScaleMode#RESIZE}. It shrinks the label fonts
     * ({@link #fitLabelFonts}) every time the scale factor changes, so the
     * content stays inside the fixed box bounds regardless of text length.
     */
    static final class PersonBoxPanel extends ScalePanel {

        private static final long serialVersionUID = 1L;

        private final ScalePanel labelPanel;
        private final ScaleEmptyBorder labelBorder;
        private final Color borderHighlight;
        private final Color borderShadow;
        /**
         * Last positive scale factor. fitLabelFonts sizes fonts from it.
         */
        private double currentScale = 1.0;

        PersonBoxPanel(ScalePanel labelPanel, ScaleEmptyBorder labelBorder, Color borderHighlight, Color borderShadow) {
            super(ScaleMode.RESIZE);
            this.labelPanel = labelPanel;
            this.labelBorder = labelBorder;
            this.borderHighlight = borderHighlight;
            this.borderShadow = borderShadow;
            // Default BorderLayout would grow each region to its preferred size,
            // spilling out of the fixed box bounds. Give the label the height it
            // needs and the image the rest instead.
            setLayout(new BorderLayout() {
                private static final long serialVersionUID = 1L;

                @Override
                public void layoutContainer(Container target) {
                    // Layout runs under the AWT tree lock, as Swing layout managers do.
                    synchronized (target.getTreeLock()) {
                        Insets in = target.getInsets();
                        int x = in.left;
                        int y = in.top;
                        int availW = Math.max(1, target.getWidth() - in.left - in.right);
                        int availH = Math.max(2, target.getHeight() - in.top - in.bottom);
                        Component north = getLayoutComponent("North");
                        Component center = getLayoutComponent("Center");
                        if (north != null && center != null) {
                            // Example: availH 180, label needs 100, image prefers 98 gives imgH =
                            // min(98, max(2, 80)) = 80 and the label gets 100. If the label needs
                            // only 50, the image gets 98 and the label 82.
                            int desiredImgH = north.getPreferredSize().height;
                            // availH is at least 2, so this minimum is at least 1 and still leaves
                            // the label a pixel.
                            int minImgH = Math.min(2, availH - 1);
                            int labelReqH = center.getPreferredSize().height;
                            // Ask the label what it needs and give the image only
                            // the remainder (capped at its own preferred height).
                            int imgH = Math.min(desiredImgH,
                                    Math.max(minImgH, availH - labelReqH));
                            imgH = Math.max(1, Math.min(imgH, availH - 1));
                            int lblH = Math.max(1, availH - imgH);
                            north.setBounds(x, y, availW, imgH);
                            center.setBounds(x, y + imgH, availW, lblH);
                        } else {
                            // If either region is missing, plain BorderLayout behaviour applies.
                            super.layoutContainer(target);
                        }
                    }
                }
            });
            // Starts with the border for scale 1.0, before any scale call.
            updateScaledBorder(1.0);
        }

        /**
         * Below a scale factor of 0.75 the etched frame is replaced by a
         * single 1-px line in the highlight colour.
         */
        private void updateScaledBorder(double scaleFactor) {
            if (scaleFactor < 0.75) {
                setBorder(BorderFactory.createLineBorder(borderHighlight, 1));
            } else {
                setBorder(BorderFactory.createEtchedBorder(borderHighlight, borderShadow));
            }
        }

        @Override
        public void scale(double scaleFactor) {
            // A non-positive factor is treated as 1.0. Borders are updated first so insets match
            // the new scale, and super.scale resizes the box before fitLabelFonts reads its size.
            currentScale = scaleFactor > 0.0 ? scaleFactor : 1.0;
            updateScaledBorder(currentScale);
            labelBorder.scale(currentScale);
            super.scale(currentScale);
            fitLabelFonts();
            labelPanel.revalidate();
            revalidate();
        }

        /**
         * Shrinks the label fonts so name and details fit the fixed box: each
         * line must fit the available width, and all lines together the height
         * left after reserving 30% for the image. Only components with a
         * default font size ({@code ScaleComponent.getDefaultFontSize() > 0})
         * are touched.
         */
        private void fitLabelFonts() {
            // Before the box has a size there is nothing to fit against.
            if (getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            Insets boxIn = getInsets();
            int availW = Math.max(1, getWidth() - boxIn.left - boxIn.right);
            int availH = Math.max(2, getHeight() - boxIn.top - boxIn.bottom);
            Insets lblIn = labelPanel.getInsets();
            int maxTextW = Math.max(1, availW - lblIn.left - lblIn.right);

            // Reserve at least 30% of the height for the image.
            int targetMinImgH = Math.max(2, (int) Math.round(availH * 0.3));
            int maxLabelH = Math.max(1, availH - targetMinImgH);

            // Every label first goes back to its default size times the scale, at least 0.5.
            // Shrinking then starts fresh rather than compounding earlier shrinks.
            for (Component c : labelPanel.getComponents()) {
                if (c instanceof ScaleComponent sc && sc.getDefaultFontSize() > 0 && c.getFont() != null) {
                    float linearSize = Math.max(0.5f, (float) (sc.getDefaultFontSize() * currentScale));
                    c.setFont(deriveScaledFont(c.getFont(), linearSize));
                }
            }

            // Vertical fitting: if the labels are taller than the space left,
            // shrink all fonts proportionally.
            int totalH = labelPanel.getPreferredSize().height;
            if (totalH > maxLabelH) {
                // Guard against zero heights to avoid a divide-by-zero ratio.
                float availLinesH = Math.max(1, (float) maxLabelH - lblIn.top - lblIn.bottom);
                float curLinesH = Math.max(1, (float) totalH - lblIn.top - lblIn.bottom);
                // Example: label lines needing 150 pixels against 126 available scale every font
                // by about 0.84, before the insets are taken into account.
                float vRatio = availLinesH / curLinesH;
                for (Component c : labelPanel.getComponents()) {
                    if (c instanceof ScaleComponent sc && sc.getDefaultFontSize() > 0 && c.getFont() != null) {
                        c.setFont(deriveScaledFont(c.getFont(), Math.max(0.5f, c.getFont().getSize2D() * vRatio)));
                    }
                }
                // The proportional shrink can still leave the labels slightly
                // too tall; shrink further in a bounded number of steps.
                for (int step = 0; step < 6 && labelPanel.getPreferredSize().height > maxLabelH; step++) {
                    boolean anyShrunk = false;
                    for (Component c : labelPanel.getComponents()) {
                        if (c instanceof ScaleComponent sc && sc.getDefaultFontSize() > 0
                                && c.getFont() != null && c.getFont().getSize2D() > 0.5f) {
                            c.setFont(deriveScaledFont(c.getFont(),
                                    Math.max(0.5f, c.getFont().getSize2D() * 0.92f)));
                            anyShrunk = true;
                        }
                    }
                    if (!anyShrunk) {
                        break;
                    }
                }
            }

            // Width pass, label by label. Example: size 12, preferred width 150, maxTextW 120 at
            // scale 1 gives floor 8.4 and a jump to 12*0.8 = 9.6. Up to five further 5% steps
            // follow while the label is still too wide.
            for (Component c : labelPanel.getComponents()) {
                if (c instanceof ScaleComponent sc && sc.getDefaultFontSize() > 0 && c.getFont() != null) {
                    int prefW = c.getPreferredSize().width;
                    if (prefW > maxTextW) {
                        Font f = c.getFont();
                        // Below a scale of 0.35 allow shrinking down to 0.5;
                        // otherwise keep at least 70% of the current size.
                        float minSize = currentScale < 0.35 ? 0.5f : Math.max(0.5f, f.getSize2D() * 0.7f);
                        // Jump close to the needed size, then shrink in small
                        // bounded steps until it fits or the floor is reached.
                        float newSize = Math.max(minSize, f.getSize2D() * ((float) maxTextW / prefW));
                        c.setFont(deriveScaledFont(f, newSize));
                        for (int step = 0; step < 5
                                && c.getPreferredSize().width > maxTextW
                                && c.getFont().getSize2D() > minSize; step++) {
                            c.setFont(deriveScaledFont(c.getFont(),
                                    Math.max(minSize, c.getFont().getSize2D() * 0.95f)));
                        }
                    }
                }
            }
        }

        /**
         * Derives a font of the given size, keeping layout attributes such as
         * underline.
         */
        private static Font deriveScaledFont(Font font, float size) {
            // A font with layout attributes, such as an underlined link font, is rebuilt from a
            // copy of its attribute map with only the size replaced. Otherwise the result is a
            // plain-style font at the new size.
            if (font.hasLayoutAttributes()) {
                java.util.Map attrs = new java.util.HashMap<>(font.getAttributes());
                attrs.put(TextAttribute.SIZE, size);
                return font.deriveFont(attrs);
            }
            return font.deriveFont(Font.PLAIN, size);
        }

    }

    /**
     * A null colour becomes the theme's default node background. In a dark theme the two light
     * default colours map to dark equivalents, with self getting a brighter one. Any other colour
     * is returned unchanged, and comparison uses getRGB, so alpha counts.
     */
    static private Color resolveNodeBackground(Color bgColor, boolean isSelf) {
        if (bgColor == null) {
            return ColorUtil.isDarkTheme() ? new Color(55, 59, 64) : new Color(244, 244, 244);
        }
        if (ColorUtil.isDarkTheme()) {
            if (bgColor.getRGB() == new Color(244, 244, 244).getRGB()) {
                return new Color(55, 59, 64);
            }
            if (bgColor.getRGB() == new Color(252, 252, 252).getRGB()) {
                return isSelf ? new Color(68, 76, 88) : new Color(60, 65, 72);
            }
        }
        return bgColor;
    }

    /**
     * A separator is added only before the first item of a group. The check mark shows current
     * visibility, and the label joins the relation with the person's string form. It returns true
     * so the caller's flag records that the group has started.
     */
    private boolean addRelativesItem(Person person, String relation, boolean hasRefs, JPopupMenu popupMenu) {
        if (!hasRefs)
            popupMenu.addSeparator();
        String label = relation + " " + person;
        boolean show = !hiddenPersonIds.contains(person.getId());
        JCheckBoxMenuItem miRelative = new JCheckBoxMenuItem(label, show);
        miRelative.addActionListener(new VisibilityHandler(person.getId()));
        popupMenu.add(miRelative);
        return true;
    }

    /** Reloads node images whose path changed or matches one of the changed path keys; a null set reloads all. */
    public void refreshImages(java.util.Set<String> normalizedChangedPathKeys) {
        for (NodeImageRef ref : nodeImageRefs) {
            String currentPath = ImageManager.getPersonIconPath(ref.personId);
            boolean pathChanged = !Objects.equals(ref.loadedPath, currentPath);
            // Both the old and the new path are checked, so a node reloads whether its previous
            // file or its new file is among the changed keys.
            boolean affected = pathChanged
                    || normalizedChangedPathKeys == null
                    || matchesAnyPathKey(ref.loadedPath, normalizedChangedPathKeys)
                    || matchesAnyPathKey(currentPath, normalizedChangedPathKeys);
            if (!affected) {
                continue;
            }
            applyNodeImage(ref, currentPath);
        }
    }

    /** Reloads the images of the given persons whose icon path changed. */
    public void refreshPersonIcons(java.util.Set<Integer> affectedPersonIds) {
        // Null or empty input does nothing. Unlike refreshImages, a node reloads only when its
        // path changed, so new content at the same path is not picked up here.
        if (affectedPersonIds == null || affectedPersonIds.isEmpty()) {
            return;
        }
        for (NodeImageRef ref : nodeImageRefs) {
            if (!affectedPersonIds.contains(ref.personId)) {
                continue;
            }
            String currentPath = ImageManager.getPersonIconPath(ref.personId);
            if (!Objects.equals(ref.loadedPath, currentPath)) {
                applyNodeImage(ref, currentPath);
            }
        }
    }

    /**
     * loadedPath is updated before loading starts, so any callback still pending for an earlier
     * path is discarded. A null path restores the dummy icon and disables the open item.
     */
    private void applyNodeImage(NodeImageRef ref, String currentPath) {
        ref.loadedPath = currentPath;
        if (currentPath != null) {
            loadNodeImageAsync(ref, currentPath);
        } else {
            ref.lblImage.setIcon(ImageManager.dummyIcon);
            ref.miOpenPicture.setEnabled(false);
            ref.lblImage.repaint();
        }
    }

    private void loadNodeImageAsync(NodeImageRef ref, String path) {
        ImageManager.loadIconAsync(path, icon -> {
            // The result is dropped if a rebuild has removed the ref, or if a newer path was
            // requested for this node in the meantime.
            if (!nodeImageRefs.contains(ref) || !Objects.equals(ref.loadedPath, path)) {
                return;
            }
            ref.lblImage.setIcon(icon != null ? icon : ImageManager.dummyIcon);
            // Opening is enabled only when an icon loaded and the desktop supports opening files.
            ref.miOpenPicture.setEnabled(icon != null && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN));
            ref.lblImage.repaint();
        });
    }

    /**
     * Checks the normalised key of the raw path, then the key of the resolved actual path when it
     * differs. A path that cannot be parsed simply counts as no match, and blank or null input
     * never matches.
     */
    private static boolean matchesAnyPathKey(String rawPath, java.util.Set<String> normalizedChangedPathKeys) {
        if (rawPath == null || rawPath.isBlank() || normalizedChangedPathKeys == null) {
            return false;
        }
        try {
            String key = MediaFingerprintStore.normalizePathKey(Paths.get(rawPath));
            if (normalizedChangedPathKeys.contains(key)) {
                return true;
            }
        } catch (InvalidPathException ignored) {
        }
        String actual = ImageManager.getActualPath(rawPath);
        if (actual == null || actual.isBlank() || actual.equals(rawPath)) {
            return false;
        }
        try {
            String actualKey = MediaFingerprintStore.normalizePathKey(Paths.get(actual));
            return normalizedChangedPathKeys.contains(actualKey);
        } catch (InvalidPathException ignored) {
            return false;
        }
    }

    /**
     * Toggles one ID in hiddenPersonIds and rebuilds. It serves both the hide item and every
     * relative checkbox, so unchecking hides and checking shows.
     */
    class VisibilityHandler implements ActionListener {
        private int personId;
        public VisibilityHandler(int personId) {
            this.personId = personId;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            if (hiddenPersonIds.contains(personId)) hiddenPersonIds.remove(personId);
            else hiddenPersonIds.add(personId);
            updatePerson();
        }
    }

    /**
     * Expanding a partner's ancestors also unhides the partner's parents when neither is visible,
     * so the expansion is not empty. Collapsing leaves hiddenPersonIds untouched.
     */
    class PartnerParentsVisibilityHandler implements ActionListener {
        private Person partner;
        public PartnerParentsVisibilityHandler(Person partner) {
            this.partner = partner;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            int partnerId = partner.getId();
            if (partnerParentsVisibleIds.contains(partnerId)) {
                partnerParentsVisibleIds.remove(partnerId);
            } else {
                partnerParentsVisibleIds.add(partnerId);
                boolean motherVisible = partner.getMotherId() != 0 && !hiddenPersonIds.contains(partner.getMotherId());
                boolean fatherVisible = partner.getFatherId() != 0 && !hiddenPersonIds.contains(partner.getFatherId());
                if (!motherVisible && !fatherVisible) {
                    if (partner.getMotherId() != 0) hiddenPersonIds.remove(partner.getMotherId());
                    if (partner.getFatherId() != 0) hiddenPersonIds.remove(partner.getFatherId());
                }
            }
            updatePerson();
        }
    }

    /**
     * Expanding a partner's descendants unhides all of the partner's children when none is
     * visible. Collapsing only removes the partner's ID.
     */
    class PartnerChildrenVisibilityHandler implements ActionListener {
        private Person partner;
        public PartnerChildrenVisibilityHandler(Person partner) {
            this.partner = partner;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            int partnerId = partner.getId();
            if (!partnerChildrenVisibleIds.contains(partnerId)) {
                partnerChildrenVisibleIds.add(partnerId);
                boolean anyChildVisible = false;
                for (Person child : partner.getChildren()) {
                    if (!hiddenPersonIds.contains(child.getId())) {
                        anyChildVisible = true;
                        break;
                    }
                }
                if (!anyChildVisible) {
                    for (Person child : partner.getChildren()) {
                        hiddenPersonIds.remove(child.getId());
                    }
                }
            } else {
                partnerChildrenVisibleIds.remove(partnerId);
            }
            updatePerson();
        }
    }

    /**
     * Static and shared by all instances. clear and installPerson overwrite it from the
     * name-of-birth setting, and createPersonBox uses it for every box height.
     */
    public static int BOX_HEIGHT = 190;

}
