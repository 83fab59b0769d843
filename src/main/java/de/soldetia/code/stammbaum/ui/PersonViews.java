/*
 * Drives the person screen in two modes: a simple mode with one PersonView, and a compare mode
 * with two PersonViews side by side plus a toolbar for stepping through duplicate candidates found
 * by PersonComparator and then transferring, merging or ignoring them. The constructor links the
 * two views' editable fields and relative tables, routes the save shortcut to the focused view,
 * and tracks which view holds focus. changeView builds or tears down the compare layout and its
 * buttons, and updateStates sets every button from three flags: outside database updates, unsaved
 * edits, and a selection that has moved away from the comparator's current pair. Merging runs
 * transfer, saves the left person, points references to the right person at the left one, and then
 * deletes the right person.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.control.PersonComparator;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Contact;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Persons;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.DbPersonListener;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.FieldGroup;
import de.soldetia.code.stammbaum.ui.comp.FilterPanel;
import de.soldetia.code.stammbaum.ui.comp.SortedComboBoxModel;
import de.soldetia.code.stammbaum.ui.comp.TablePanelGroup;
import de.soldetia.code.stammbaum.ui.comp.VisibilityMode;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryPersonsTableModel;
import de.soldetia.code.stammbaum.ui.media.MediaTableModel;
import de.soldetia.code.stammbaum.ui.media.MediaTablePanel;
import de.soldetia.code.stammbaum.ui.pm.Field;
import de.soldetia.code.stammbaum.ui.pm.ParentEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleElement;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleRichTextPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleScrollPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleTable;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.DateUtil;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.RichNotesCodec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class PersonViews
{
  /**
   * CompareNavKind picks the glyph a CompareNavButton draws, and CompareActionKind picks the glyph
   * a CompareActionIcon draws; neither affects behaviour.
   */
  private enum CompareNavKind { FIRST, PREV, SYNC, NEXT, LAST }
  private enum CompareActionKind { COMPARE, TRANSFER_LEFT, MERGE_LEFT, MERGE_ALL_LEFT }

  /**
   * Rounded "pill" label in the compare toolbar that shows the "cursor / size" position;
   * updateStates turns on the accent state while the shown pair matches the comparator's current
   * pair.
   */
  private static final class ComparePositionPillLabel extends ScaleLabel
  {
    private static final long serialVersionUID = 1L;
    /**
     * Chooses one of two colour sets for text, fill and border; it is read on every repaint and
     * every typography refresh.
     */
    private boolean accent = false;

    ComparePositionPillLabel()
    {
      super("");
      setOpaque(false);
      setHorizontalAlignment(SwingConstants.CENTER);
      setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
      applyPillTypographyAndForeground();
    }

    /**
     * Returns early when the value is unchanged, so updateStates can call this on every refresh
     * without forcing a repaint.
     */
    void setAccent(boolean accent)
    {
      if (this.accent == accent)
      {
        return;
      }
      this.accent = accent;
      applyPillTypographyAndForeground();
      repaint();
    }

    /**
     * Makes the font bold only if it is not bold yet, then picks the foreground from the
     * dark-theme flag and the accent flag. scale and updateUI call it again so that a font or
     * look-and-feel change does not drop the bold face or the theme colour.
     */
    private void applyPillTypographyAndForeground()
    {
      Font f = getFont();
      if (f != null && !f.isBold())
      {
        setFont(f.deriveFont(Font.BOLD));
      }
      boolean dark = ColorUtil.isDarkTheme();
      Color fg = dark
        ? (accent ? new Color(0xBB, 0xD8, 0xFF) : new Color(0xCD, 0xD2, 0xDA))
        : (accent ? new Color(0x18, 0x4E, 0x9E) : new Color(0x48, 0x50, 0x5C));
      setForeground(fg);
    }

    @Override
    public void scale(double scaleFactor)
    {
      super.scale(scaleFactor);
      applyPillTypographyAndForeground();
    }

    @Override
    public void updateUI()
    {
      super.updateUI();
      applyPillTypographyAndForeground();
    }

    @Override
    public java.awt.Dimension getPreferredSize()
    {
      java.awt.Dimension d = super.getPreferredSize();
      // Keeps a minimum size so the pill keeps its shape when the text is short; for example a
      // preferred size of 30x16 becomes 54x23.
      return new java.awt.Dimension(Math.max(54, d.width), Math.max(23, d.height));
    }

    @Override
    protected void paintComponent(Graphics g)
    {
      int w = getWidth();
      int h = getHeight();
      // Too little room for a pill, so only the normal label painting runs.
      if (w <= 2 || h <= 2)
      {
        super.paintComponent(g);
        return;
      }
      Graphics2D g2 = (Graphics2D) g.create();
      try
      {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
        boolean dark = ColorUtil.isDarkTheme();
        Color bg = dark
          ? (accent ? new Color(0x26, 0x38, 0x52) : new Color(0x40, 0x44, 0x4B))
          : (accent ? new Color(0xE8, 0xF1, 0xFD) : new Color(0xEA, 0xEE, 0xF4));
        Color border = dark
          ? (accent ? new Color(0x3E, 0x5D, 0x87) : new Color(0x56, 0x5B, 0x63))
          : (accent ? new Color(0xB7, 0xD2, 0xF6) : new Color(0xCD, 0xD4, 0xDE));
        // Makes the corner arc nearly the full height so the ends are half-circles; at a height of
        // 23 the arc is 21, and it never drops below 8.
        float arc = Math.max(8f, h - 2f);
        java.awt.geom.RoundRectangle2D pill = new java.awt.geom.RoundRectangle2D.Float(
          0.5f, 0.5f, w - 1f, h - 1f, arc, arc);
        g2.setColor(bg);
        g2.fill(pill);
        g2.setColor(border);
        g2.draw(pill);
      }
      finally
      {
        g2.dispose();
      }
      // The label is not opaque, so the inherited painting draws only the text, on top of the pill
      // just filled and outlined.
      super.paintComponent(g);
    }
  }

  /**
   * Toolbar button with no text that draws a vector navigation glyph chosen by kind, sized from
   * the last scale factor it received.
   */
  private static final class CompareNavButton extends ScaleButton
  {
    private static final long serialVersionUID = 1L;
    private final CompareNavKind kind;
    /**
     * Last factor passed to scale; preferred size, stroke width and glyph size all use it.
     */
    private double scaleFactor = 1.0;

    CompareNavButton(CompareNavKind kind, String tooltip)
    {
      super("");
      this.kind = kind;
      setFocusable(false);
      setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
      setToolTipText(tooltip);
      UiKit.styleToolbarButton(this);
    }

    @Override
    public void scale(double scaleFactor)
    {
      // A factor of zero or less falls back to 1.0, so the size formulas never give zero or
      // negative dimensions.
      this.scaleFactor = scaleFactor > 0 ? scaleFactor : 1.0;
      super.scale(this.scaleFactor);
    }

    @Override
    public java.awt.Dimension getPreferredSize()
    {
      // Scales a 28x26 base size and keeps a minimum of 26x24; a factor of 1.5 gives 42x39, and
      // 0.5 gives the minimum of 26x24.
      return new java.awt.Dimension(
        Math.max(26, (int) Math.round(28 * scaleFactor)),
        Math.max(24, (int) Math.round(26 * scaleFactor)));
    }

    @Override
    protected void paintComponent(Graphics g)
    {
      // The normal button painting runs first and the glyph is drawn on top, on a copy of the
      // Graphics that is disposed in finally so the caller's state is not changed.
      super.paintComponent(g);
      java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
      try
      {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // Disabled text colour when disabled, the accent colour on rollover, otherwise the button
        // foreground; if the look and feel has no such key, it falls back to the component
        // foreground or grey.
        java.awt.Color fg = !isEnabled()
          ? UIManager.getColor("Button.disabledText")
          : getModel().isRollover()
            ? UiKit.accentColor()
            : UIManager.getColor("Button.foreground");
        if (fg == null)
        {
          fg = isEnabled() ? getForeground() : java.awt.Color.GRAY;
        }
        g2.setColor(fg);
        float stroke = Math.max(1.4f, (float) (1.55d * scaleFactor));
        g2.setStroke(new java.awt.BasicStroke(stroke, java.awt.BasicStroke.CAP_ROUND,
          java.awt.BasicStroke.JOIN_ROUND));
        // Glyph sizes follow the scale with lower bounds; at factor 1.0 the chevron half-width dx
        // is 3.8 and the half-height dy is 4.5, which keeps small scales from shrinking the glyph
        // below about 3.2 by 3.8.
        float cx = getWidth() * 0.5f;
        float cy = getHeight() * 0.5f;
        float dx = Math.max(3.2f, (float) (3.8d * scaleFactor));
        float dy = Math.max(3.8f, (float) (4.5d * scaleFactor));
        switch (kind)
        {
          // A vertical bar on the left with a left-pointing chevron beside it.
          case FIRST:
          {
            float barX = cx - dx - 1.5f;
            g2.draw(new java.awt.geom.Line2D.Float(barX, cy - dy, barX, cy + dy));
            java.awt.geom.Path2D chev = new java.awt.geom.Path2D.Float();
            chev.moveTo(cx + dx, cy - dy);
            chev.lineTo(cx - dx * 0.5f, cy);
            chev.lineTo(cx + dx, cy + dy);
            g2.draw(chev);
            break;
          }
          case PREV:
          {
            java.awt.geom.Path2D chev = new java.awt.geom.Path2D.Float();
            chev.moveTo(cx + dx * 0.65f, cy - dy);
            chev.lineTo(cx - dx * 0.75f, cy);
            chev.lineTo(cx + dx * 0.65f, cy + dy);
            g2.draw(chev);
            break;
          }
          // An open arc of 285 degrees starting at 35 degrees, with a two-stroke arrowhead placed
          // near its upper-right end.
          case SYNC:
          {
            float r = Math.max(4.2f, (float) (4.8d * scaleFactor));
            g2.draw(new java.awt.geom.Arc2D.Float(cx - r, cy - r, r * 2f, r * 2f, 35f, 285f,
              java.awt.geom.Arc2D.OPEN));
            float ax = cx + r * 0.8f;
            float ay = cy - r * 0.55f;
            float arm = Math.max(2.6f, (float) (3.0d * scaleFactor));
            g2.draw(new java.awt.geom.Line2D.Float(ax - arm, ay - 0.3f, ax + 0.4f, ay + 0.5f));
            g2.draw(new java.awt.geom.Line2D.Float(ax + 0.4f, ay + 0.5f, ax + 0.6f, ay - arm));
            break;
          }
          case NEXT:
          {
            java.awt.geom.Path2D chev = new java.awt.geom.Path2D.Float();
            chev.moveTo(cx - dx * 0.65f, cy - dy);
            chev.lineTo(cx + dx * 0.75f, cy);
            chev.lineTo(cx - dx * 0.65f, cy + dy);
            g2.draw(chev);
            break;
          }
          // Mirror of FIRST: the bar moves to the right and the chevron points right.
          case LAST:
          {
            float barX = cx + dx + 1.5f;
            g2.draw(new java.awt.geom.Line2D.Float(barX, cy - dy, barX, cy + dy));
            java.awt.geom.Path2D chev = new java.awt.geom.Path2D.Float();
            chev.moveTo(cx - dx, cy - dy);
            chev.lineTo(cx + dx * 0.5f, cy);
            chev.lineTo(cx - dx, cy + dy);
            g2.draw(chev);
            break;
          }
        }
      }
      finally
      {
        g2.dispose();
      }
    }
  }

  /**
   * Fixed 14x14 icon for the compare toolbar's text buttons; it takes its colour from the host
   * component so it dims with a disabled button.
   */
  private static final class CompareActionIcon implements Icon
  {
    private final CompareActionKind kind;

    CompareActionIcon(CompareActionKind kind)
    {
      this.kind = kind;
    }

    @Override
    public int getIconWidth()
    {
      return 14;
    }

    @Override
    public int getIconHeight()
    {
      return 14;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
      try
      {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // Disabled text colour for a disabled host, otherwise the host's foreground; with no host
        // it uses the button foreground default, and grey if the key is missing.
        java.awt.Color fg = c != null && !c.isEnabled()
          ? UIManager.getColor("Button.disabledText")
          : c != null ? c.getForeground() : UIManager.getColor("Button.foreground");
        if (fg == null)
        {
          fg = java.awt.Color.GRAY;
        }
        g2.setColor(fg);
        g2.setStroke(new java.awt.BasicStroke(1.4f, java.awt.BasicStroke.CAP_ROUND,
          java.awt.BasicStroke.JOIN_ROUND));
        float sz = 14f;
        float cy = y + sz * 0.5f;
        switch (kind)
        {
          // Two tall rounded rectangles side by side.
          case COMPARE:
          {
            g2.draw(new java.awt.geom.RoundRectangle2D.Float(x + 1.0f, y + 2.0f, 4.6f, 10.0f, 2f, 2f));
            g2.draw(new java.awt.geom.RoundRectangle2D.Float(x + 8.4f, y + 2.0f, 4.6f, 10.0f, 2f, 2f));
            break;
          }
          // A horizontal shaft with a left-pointing head, showing data moving toward the left
          // person.
          case TRANSFER_LEFT:
          {
            g2.draw(new java.awt.geom.Line2D.Float(x + 12.0f, cy, x + 2.2f, cy));
            java.awt.geom.Path2D head = new java.awt.geom.Path2D.Float();
            head.moveTo(x + 5.8f, cy - 3.4f);
            head.lineTo(x + 2.0f, cy);
            head.lineTo(x + 5.8f, cy + 3.4f);
            g2.draw(head);
            break;
          }
          // A right-hand fork that joins into one left-pointing arrow.
          case MERGE_LEFT:
          {
            java.awt.geom.Path2D branch = new java.awt.geom.Path2D.Float();
            branch.moveTo(x + 12.2f, cy - 3.6f);
            branch.lineTo(x + 7.6f, cy);
            branch.lineTo(x + 12.2f, cy + 3.6f);
            g2.draw(branch);
            g2.draw(new java.awt.geom.Line2D.Float(x + 7.6f, cy, x + 1.8f, cy));
            java.awt.geom.Path2D head = new java.awt.geom.Path2D.Float();
            head.moveTo(x + 5.0f, cy - 3.0f);
            head.lineTo(x + 1.6f, cy);
            head.lineTo(x + 5.0f, cy + 3.0f);
            g2.draw(head);
            break;
          }
          case MERGE_ALL_LEFT:
          {
            // The same left chevron drawn twice, the second moved 4.4 pixels to the right, giving
            // a double chevron.
            for (float shift : new float[] { 0f, 4.4f })
            {
              java.awt.geom.Path2D chev = new java.awt.geom.Path2D.Float();
              chev.moveTo(x + 6.2f + shift, cy - 3.6f);
              chev.lineTo(x + 2.2f + shift, cy);
              chev.lineTo(x + 6.2f + shift, cy + 3.6f);
              g2.draw(chev);
            }
            break;
          }
        }
      }
      finally
      {
        g2.dispose();
      }
    }
  }

  private static String stripLeadingAsciiArrows(String s)
  {
    if (s == null)
    {
      return "";
    }
    String t = s.trim();
    while (t.startsWith("<") || t.startsWith("\u00AB"))
    {
      t = t.substring(1).trim();
    }
    return t;
  }

  /**
   * Registered with DbManager only while compare mode is active (and removed during merges); any
   * database init or change marks the candidate list as stale, which turns on Compare and blocks
   * navigation and pair actions in updateStates.
   */
  class DbPersonHandler implements DbPersonListener
  {
    @Override
    public void init()
    {
      dataUpdated = true;
    }

    @Override
    public void manipulate()
    {
      dataUpdated = true;
    }
  }

  // button actions
  class CompareHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Recomputes the candidate pairs; the Compare button is enabled only while dataUpdated is
      // set and no edits are pending.
      compare();
    }
  }

  class FirstHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Each navigation handler only moves the comparator cursor; synchronize then loads the new
      // pair into the two tables, unless an edit is pending.
      PersonComparator.setCursor(0);
      synchronize();
    }
  }

  class PrevHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // updateStates disables Prev at cursor 0 and Next at the last pair, so these handlers rely
      // on the buttons to keep the cursor in range.
      PersonComparator.setCursor(PersonComparator.getCursor() - 1);
      synchronize();
    }
  }

  class SyncHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      synchronize();
    }
  }

  class NextHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      PersonComparator.setCursor(PersonComparator.getCursor() + 1);
      synchronize();
    }
  }

  class LastHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      PersonComparator.setCursor(PersonComparator.getSize() - 1);
      synchronize();
    }
  }

  class TransferHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      transfer();
    }
  }

  class MergeHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Disconnects the DB listener so the merge's own saves and deletes do not set dataUpdated
      // and lock the toolbar; finally reconnects it even if merge throws.
      DbManager.removePersonListener(dbPersonHandler);
      try
      {
        merge();
      }
      finally
      {
        DbManager.addPersonListener(dbPersonHandler);
      }
    }
  }

  class MergeAllHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // A write licence is needed before anything is changed; the check may show its own dialog
      // using parent as the owner.
      if (!LicenseHandler.requireWriteLicense(parent, 0))
      {
        return;
      }
      if (!PersonComparator.hasCandidates())
      {
        return;
      }
      // Asks for confirmation only when more than one pair is waiting; a single pair is merged
      // without a dialog.
      if (PersonComparator.getSize() > 1)
      {
        int res = JOptionPane.showConfirmDialog( parent,
          I18n.t("personViews.mergeAllMsg"),
          I18n.t("personViews.mergeAllTitle"), JOptionPane.YES_NO_OPTION);
        if (res != JOptionPane.YES_OPTION)
        {
          return;
        }
      }
      DbManager.removePersonListener(dbPersonHandler);
      try
      {
        // Each merge runs detectCandidates again, so the next pair is always at index 0; the
        // cursor is reset to 0 and the pair is selected before each merge.
        for (;;)
        {
          if (!PersonComparator.hasCandidates())
          {
            break;
          }
          PersonComparator.setCursor(0);
          selectPersons();
          // merge returns false when it could not finish, for example when the left person's
          // changes cannot be saved; stopping here keeps the loop from retrying the same pair
          // forever.
          if (!merge())
          {
            break;
          }
        }
      }
      finally
      {
        DbManager.addPersonListener(dbPersonHandler);
      }
    }
  }

  class IgnoreHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      if (!LicenseHandler.requireWriteLicense(parent, 0))
      {
        return;
      }
      // Records the two persons now shown as a pair to skip in later comparisons, then moves the
      // selection to the comparator's updated current pair.
      PersonComparator.ignore(personView.getPerson(), personView2.getPerson());
      synchronize();
    }
  }

  class IgnoreAllHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      if (!PersonComparator.hasCandidates())
      {
        return;
      }
      if (!LicenseHandler.requireWriteLicense(parent, 0))
      {
        return;
      }
      if (PersonComparator.getSize() > 1)
      {
        int res = JOptionPane.showConfirmDialog( parent,
          I18n.t("personViews.ignoreAllConfirmMsg"),
          I18n.t("personViews.ignoreAll"), JOptionPane.YES_NO_OPTION);
        if (res != JOptionPane.YES_OPTION)
        {
          return;
        }
      }
      // Starts from the first pair and calls the no-argument ignore until the comparator reports
      // no candidates left, then refreshes the selection and buttons once.
      PersonComparator.setCursor(0);
      do
      {
        PersonComparator.ignore();
      }
      while (PersonComparator.hasCandidates());
      synchronize();
    }
  }

  // static part
  private StammbaumFrame parent;
  /**
   * personView is the left (primary) view and is the only one shown in simple mode;
   * activePersonView follows the keyboard focus between the two views.
   */
  private PersonView personView, personView2, activePersonView;
  private PropertyChangeListener focusOwnerListener;
  private DbPersonHandler dbPersonHandler;
  private JPanel comparePanel;
  private JPanel buttonPanel;
  /**
   * Starts true; changeView returns at once when asked for the mode already set, so the first init
   * does not rebuild the layout.
   */
  private boolean isSimpleView = true;

  // dynamic part - not in simple view
  JButton cmdCompare;
  JLabel lblPosition;
  JButton cmdFirst, cmdPrev, cmdSync, cmdNext, cmdLast;
  JButton cmdTransfer, cmdMerge, cmdMergeAll, cmdIgnore, cmdIgnoreAll;

  /**
   * dataUpdated: the database changed since the last compare; dataChanged: either view has unsaved
   * edits; selectionChanged: no candidates exist, or the shown persons are not the comparator's
   * current pair.
   */
  private boolean dataUpdated, dataChanged, selectionChanged;
  /**
   * The view that was selected in simple mode before switching to compare mode, with its name as a
   * fallback in case the instance is replaced when the view list is reloaded.
   */
  private View lastSimpleView;
  private String lastSimpleViewName;

  public PersonViews()
  {
    parent = StammbaumFrame.getInstance();

    personView = new PersonView();
    activePersonView = personView;
    personView2 = new PersonView();
    // The right view never shows its filter area; both views filter through the views combo
    // instead.
    personView2.getTablePanel().getFilterPanel().setVisibilityMode(VisibilityMode.HIDE, VisibilityMode.HIDE);
    dataUpdated = false;
    dataChanged = false;
    selectionChanged = false;
    lastSimpleView = null;
    lastSimpleViewName = null;

    // Person DB listener
    dbPersonHandler = new DbPersonHandler();

    // absolute fields
    List<Field> fields1 = personView.getEditManager().getFields();
    List<Field> fields2 = personView2.getEditManager().getFields();
    // Pairs the edit fields of the two views by index, so both field lists must be built in the
    // same order; if the lengths differ, the extra fields are left unpaired.
    final int fieldLimit = Math.min(fields1.size(), fields2.size());
    for (int i = 0; i < fieldLimit; ++i)
    {
      Field field1 = fields1.get(i);
      // Read-only fields get no group; the index i still advances, so the pairing by index stays
      // aligned.
      if (field1.readOnly())
      {
        continue;
      }
      Field field2 = fields2.get(i);
      // The FieldGroup is not kept in a variable; the two components stay linked through whatever
      // the constructor attaches to them.
      new FieldGroup( field1.c(), field2.c());
    }

    // tab panels
    OverviewPanel op1 = personView.getPersonPanel().getOverviewPanel();
    OverviewPanel op2 = personView2.getPersonPanel().getOverviewPanel();

    // - contacts
    TablePanelGroup<Contact> contactGroup = new TablePanelGroup<>();
    contactGroup.addTablePanel( op1.getContacts());
    contactGroup.addTablePanel( op2.getContacts());
    contactGroup.setDynamicWidth();
    contactGroup.setTableHeaderPopupMenu();

    // - addresses
    TablePanelGroup<Address> addressesGroup = new TablePanelGroup<>();
    addressesGroup.addTablePanel( op1.getAddresses());
    addressesGroup.addTablePanel( op2.getAddresses());
    addressesGroup.setDynamicWidth();
    addressesGroup.setTableHeaderPopupMenu();

    // - jobs
    TablePanelGroup<Job> jobsGroup = new TablePanelGroup<>();
    jobsGroup.addTablePanel( op1.getJobs());
    jobsGroup.addTablePanel( op2.getJobs());
    jobsGroup.setDynamicWidth();
    jobsGroup.setTableHeaderPopupMenu();

    // - events
    TablePanelGroup<Event> eventsGroup = new TablePanelGroup<>();
    eventsGroup.addTablePanel( op1.getEvents());
    eventsGroup.addTablePanel( op2.getEvents());
    eventsGroup.setDynamicWidth();
    eventsGroup.setTableHeaderPopupMenu();

    // - relations
    TablePanelGroup<Relation> relationGroup = new TablePanelGroup<>();
    relationGroup.addTablePanel(op1.getRelations());
    relationGroup.addTablePanel(op2.getRelations());
    relationGroup.setDynamicWidth();
    relationGroup.setTableHeaderPopupMenu();

    // - relative persons
    TablePanelGroup<Person> personGroup = new TablePanelGroup<>();
    // All relative-person tables of both views share one group, added left then right for each
    // relation kind.
    personGroup.addTablePanel(op1.getChildren());
    personGroup.addTablePanel(op2.getChildren());
    personGroup.addTablePanel(op1.getSiblings());
    personGroup.addTablePanel(op2.getSiblings());
    personGroup.addTablePanel(op1.getGrandChildren());
    personGroup.addTablePanel(op2.getGrandChildren());
    personGroup.addTablePanel(op1.getGrandParents());
    personGroup.addTablePanel(op2.getGrandParents());
    personGroup.addTablePanel(op1.getUncles());
    personGroup.addTablePanel(op2.getUncles());
    personGroup.addTablePanel(op1.getCousins());
    personGroup.addTablePanel(op2.getCousins());
    personGroup.addTablePanel(op1.getNephews());
    personGroup.addTablePanel(op2.getNephews());
    personGroup.setDynamicWidth();
    personGroup.setTableHeaderPopupMenu();

    // media panels
    MediaTablePanel mp1 = personView.getPersonPanel().getMediaPanel();
    MediaTablePanel mp2 = personView2.getPersonPanel().getMediaPanel();

    // media
    TablePanelGroup<Medium> mediaGroup = new TablePanelGroup<>();
    mediaGroup.addTablePanel( mp1);
    mediaGroup.addTablePanel( mp2);
    mediaGroup.setDynamicWidth();
    mediaGroup.setTableHeaderPopupMenu();

    // The save shortcut uses the platform menu modifier; in compare mode it saves whichever view
    // contains the current focus owner, and it falls back to the left view when the focus is
    // elsewhere or nowhere.
    parent.getRootPane().registerKeyboardAction(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          ActionListener saveHandler;
          if (isSimpleView)
          {
            saveHandler = personView.getEditManager().getSaveHandler();
          }
          else
          {
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, personView2))
            {
              saveHandler = personView2.getEditManager().getSaveHandler();
            }
            else
            {
              saveHandler = personView.getEditManager().getSaveHandler();
            }
          }
          saveHandler.actionPerformed(e);
        }
      },
      KeyStroke.getKeyStroke( KeyEvent.VK_S, ScaleElement.menuShortcut()),
      JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Keeps activePersonView in step with the permanent focus owner and refreshes the favourites
    // state only when the active view really changes; focus outside both views leaves the current
    // choice as it is.
    focusOwnerListener = evt ->
    {
      Object newValue = evt.getNewValue();
      if (!(newValue instanceof Component))
      {
        return;
      }
      Component comp = (Component) newValue;
      // The right view is checked first and the method returns, so a component inside personView2
      // never falls through to the left-view check.
      if (SwingUtilities.isDescendingFrom(comp, personView2))
      {
        if (activePersonView != personView2)
        {
          activePersonView = personView2;
          parent.updateFavoritesState();
        }
        return;
      }
      if (SwingUtilities.isDescendingFrom(comp, personView) && activePersonView != personView)
      {
        activePersonView = personView;
        parent.updateFavoritesState();
      }
    };
    KeyboardFocusManager.getCurrentKeyboardFocusManager()
      .addPropertyChangeListener("permanentFocusOwner", focusOwnerListener);
  }

  public PersonView getPersonView()
  {
    return personView;
  }

  public PersonView getPersonView2()
  {
    return personView2;
  }

  public PersonView getActivePersonView()
  {
    // In simple mode the answer is always the left view, even if focus last rested in the hidden
    // right view.
    return (isSimpleView || activePersonView != personView2) ? personView : personView2;
  }

  /**
   * Undoes the global registrations made by the constructor and compare mode (the focus listener,
   * DB listener and save shortcut), releases both views from ParentEditManager, and disposes their
   * media category dialogs.
   */
  public void cleanup()
  {
    if (focusOwnerListener != null)
    {
      KeyboardFocusManager.getCurrentKeyboardFocusManager()
        .removePropertyChangeListener("permanentFocusOwner", focusOwnerListener);
    }
    DbManager.removePersonListener(dbPersonHandler);
    parent.getRootPane().unregisterKeyboardAction(
      KeyStroke.getKeyStroke(KeyEvent.VK_S, ScaleElement.menuShortcut()));
    ParentEditManager.getInstance().removeBySubject(personView);
    ParentEditManager.getInstance().removeBySubject(personView2);
    disposeMediaCategoryDialog(personView);
    disposeMediaCategoryDialog(personView2);
  }

  private static void disposeMediaCategoryDialog(PersonView pv)
  {
    // Every link of the chain may be null, for example before a media panel has created its
    // dialog.
    if (pv != null && pv.getPersonPanel() != null
      && pv.getPersonPanel().getMediaPanel() != null
      && pv.getPersonPanel().getMediaPanel().getMediaCategoryDialog() != null)
    {
      pv.getPersonPanel().getMediaPanel().getMediaCategoryDialog().dispose();
    }
  }

  public boolean isSimpleView()
  {
    return isSimpleView;
  }

  /**
   * Loads p into both views, then forces simple mode and clears the person history menu.
   */
  public void init(Person p)
  {
    personView2.init(p);
    personView.init(p);
    changeView(true);
    PersonHistoryMenuManager.getInstance().clean();
  }

  public void deinit()
  {
    // Resets both views to the placeholder person Persons.DUMMY.
    init(Persons.DUMMY);
  }

  public void refresh(boolean personIdsChanged, Person fallbackPerson)
  {
    // Refreshes both views with the same fallback person; when person ids changed, the history
    // menu is cleared because its entries may point to other persons, otherwise it is only
    // shortened.
    refreshPersonView(personView, fallbackPerson);
    refreshPersonView(personView2, fallbackPerson);
    if (personIdsChanged)
    {
      PersonHistoryMenuManager.getInstance().clean();
    }
    else
    {
      PersonHistoryMenuManager.getInstance().shorten();
    }
    updateStates();
  }

  private void refreshPersonView(PersonView pv, Person fallbackPerson)
  {
    // Caches are cleared before the table change event so the redrawn rows and images are rebuilt
    // from current data.
    PersonsTableModel ptm = (PersonsTableModel) pv.getTableModel();
    ptm.invalidateCaches();
    ptm.clearImageCache();
    ((MediaTableModel) pv.getPersonPanel().getMediaPanel().getTableModel()).clearImageCache();
    Person current = pv.getPerson();
    // The fallback is used when the view has no person, has id 0, or its person is no longer in
    // App.persons, for example after a deletion.
    if (current == null || current.getId() == 0 || App.persons.getById(current.getId()) == null)
    {
      current = fallbackPerson;
    }
    ptm.fireTableDataChanged();
    pv.getPersonPanel().getOverviewPanel().refreshRelativeTables();
    pv.setPerson(current);
    // Only a stored person (id not 0) gets a table row selected; row indices come from
    // App.persons.
    if (current != null && current.getId() != 0)
    {
      pv.getTablePanel().selectRow(App.persons.getRow(current));
    }
  }

  public void updateConfig()
  {
    personView.updateConfig();
    personView2.updateConfig();
    PersonHistoryMenuManager.getInstance().shorten();
  }

  public void setDividerLocation()
  {
    // Both split panes start at 55% for the first component; a resize weight of 1.0 gives all
    // later extra space to that same component.
    personView.getSplitPanel().setDividerLocation(0.55);
    personView.getSplitPanel().setResizeWeight(1.0);
    personView2.getSplitPanel().setDividerLocation(0.55);
    personView2.getSplitPanel().setResizeWeight(1.0);
  }

  public void initConfig()
  {
    // Both views get the same configured list of person views, which selectFilterViewIndex later
    // picks from by index.
    personView.getTablePanel().getFilterPanel().getViewsModel().setItems(App.config.getPersonsViews());
    personView2.getTablePanel().getFilterPanel().getViewsModel().setItems(App.config.getPersonsViews());
    personView.getPersonPanel().initConfig();
    personView2.getPersonPanel().initConfig();
  }

  public String getLastSimpleViewName()
  {
    return lastSimpleViewName;
  }

  public void setLastSimpleViewName(String viewName)
  {
    // Clearing the stored instance makes resolveLastSimpleView look the view up by the given name
    // instead.
    lastSimpleView = null;
    lastSimpleViewName = viewName;
  }

  public void resetPersonsViews()
  {
    lastSimpleView = null;
    lastSimpleViewName = null;
    // Index 0 of the views list is used in simple mode and index 1 in compare mode.
    int index = isSimpleView ? 0 : 1;
    selectFilterViewIndex(personView.getTablePanel().getFilterPanel(), index);
    selectFilterViewIndex(personView2.getTablePanel().getFilterPanel(), index);
  }

  private void applyComparePersonsViews()
  {
    selectFilterViewIndex(personView.getTablePanel().getFilterPanel(), 1);
    selectFilterViewIndex(personView2.getTablePanel().getFilterPanel(), 1);
  }

  private void selectFilterViewIndex(FilterPanel<Person> fp, int index)
  {
    // Clears the default filter before choosing a view. An index outside the combo's range leaves
    // the selection unchanged.
    fp.setDefaultFilter("");
    if (index < 0 || index >= fp.getCboViews().getItemCount())
    {
      return;
    }
    // A different index is only selected here, with no further work in this method. When the index
    // is already selected, selecting it again changes nothing, so the view is applied, filtered
    // and its chrome refreshed directly.
    if (fp.getCboViews().getSelectedIndex() != index)
    {
      fp.getCboViews().setSelectedIndex(index);
      return;
    }
    View selected = (View) fp.getCboViews().getSelectedItem();
    if (selected != null)
    {
      fp.getEditPanel().getEM().setCurrentView(selected);
    }
    fp.filter();
    fp.refreshFilterChrome();
  }

  /**
   * Same pattern as selectFilterViewIndex, but the target comes from resolveLastSimpleView;
   * nothing happens when the views list is empty.
   */
  private void restoreLastSimpleView(FilterPanel<Person> fp)
  {
    fp.setDefaultFilter("");
    View targetView = resolveLastSimpleView(fp);
    if (targetView == null)
    {
      return;
    }
    if (fp.getCboViews().getSelectedItem() != targetView)
    {
      fp.getCboViews().setSelectedItem(targetView);
      return;
    }
    fp.getEditPanel().getEM().setCurrentView(targetView);
    fp.filter();
    fp.refreshFilterChrome();
  }

  /**
   * Resolution order: the stored instance if the model still contains it, then the first view with
   * the stored name, then the configured default view name, then the first element, and null for
   * an empty model.
   */
  private View resolveLastSimpleView(FilterPanel<Person> fp)
  {
    SortedComboBoxModel<View> vm = fp.getViewsModel();
    if (lastSimpleView != null && vm.getListModel().containsElement(lastSimpleView))
    {
      return lastSimpleView;
    }
    if (lastSimpleViewName != null && !lastSimpleViewName.isEmpty())
    {
      for (View v : vm)
      {
        if (lastSimpleViewName.equals(v.getName()))
        {
          return v;
        }
      }
    }
    String defaultViewName = App.config.getGeneral().getDefaultView();
    if (defaultViewName != null && !defaultViewName.isEmpty())
    {
      for (View v : vm)
      {
        if (defaultViewName.equals(v.getName()))
        {
          return v;
        }
      }
    }
    return vm.getSize() > 0 ? vm.getElementAt(0) : null;
  }

  public void changeView(boolean simpleView)
  {
    // Does nothing when the requested mode is already active, so the layout is never built twice.
    if (isSimpleView == simpleView)
    {
      return;
    }
    isSimpleView = simpleView;
    if (simpleView)
    {
      // change to simple view
      cmdCompare     = null;
      lblPosition    = null;
      cmdFirst       = null;
      cmdPrev        = null;
      cmdSync        = null;
      cmdNext        = null;
      cmdLast        = null;
      cmdTransfer    = null;
      cmdMerge       = null;
      cmdMergeAll    = null;
      cmdIgnore      = null;
      cmdIgnoreAll   = null;
      if (comparePanel != null)
      {
        parent.remove(comparePanel);
      }
      if (buttonPanel != null)
      {
        parent.remove(buttonPanel);
      }
      parent.add(personView);
      // Outside compare mode, database changes do not need to mark candidates as stale.
      DbManager.removePersonListener(dbPersonHandler);

      // reset filter
      FilterPanel<Person> fp1 = personView.getTablePanel().getFilterPanel();
      fp1.setVisibilityMode(VisibilityMode.SHOW, VisibilityMode.COLLAPSED);
      // Restores the view used before compare mode, then makes the left view active again and
      // hides both compare headers.
      restoreLastSimpleView(fp1);
      activePersonView = personView;
      personView.setCompareHeaderVisible(false);
      personView2.setCompareHeaderVisible(false);
    }
    else
    {
      // change to compare view
      FilterPanel<Person> fp1 = personView.getTablePanel().getFilterPanel();

      // store active view for restore later
      View activeSimpleView = (View) fp1.getCboViews().getSelectedItem();
      lastSimpleView = activeSimpleView;
      lastSimpleViewName = activeSimpleView != null ? activeSimpleView.getName() : null;

      // change layout
      parent.remove(personView);
      fp1.setVisibilityMode(VisibilityMode.HIDE, VisibilityMode.HIDE);
      comparePanel = new ScalePanel(ScaleMode.SCALE);
      // One row and two columns with a 6-pixel gap; the left view is added before the right, which
      // sets their on-screen order.
      comparePanel.setLayout( new GridLayout( 1, 2, 6, 0));
      parent.add(comparePanel);
      comparePanel.add(personView);
      comparePanel.add(personView2);
      applyComparePersonsViews();

      // ensure the second person is in a valid row
      AdvancedTableModel<Person> tableModel = personView2.getTablePanel().getTableModel();
      tableModel.fireTableDataChanged();
      Person p2 = personView2.getPerson();
      int row = tableModel.getRowById(p2.getId());
      if (row < 0)
      {
        if (tableModel.getRowCount() > 0)
        {
          personView2.setPerson(tableModel.getDatasetAt(0));
        }
        else
        {
          personView2.getEditManager().setDataset(tableModel.createDefaultDataset());
          personView2.updatePerson();
        }
      }

      // updateUI sets the top divider border again so its colour follows look-and-feel changes;
      // the same border is also set right after construction.
      buttonPanel = new ScalePanel(ScaleMode.SCALE)
      {
        private static final long serialVersionUID = 1L;

        @Override
        public void updateUI()
        {
          super.updateUI();
          setBorder( BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, UiKit.dividerColor()),
            BorderFactory.createEmptyBorder(6, 10, 6, 10)));
        }
      };
      buttonPanel.setLayout(new UiKit.WrapFlowLayout(FlowLayout.CENTER, 6, 4));
      buttonPanel.setBorder( BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 0, 0, 0, UiKit.dividerColor()),
        BorderFactory.createEmptyBorder(6, 10, 6, 10)));
      // The toolbar sits at the bottom of the frame; WrapFlowLayout centres the buttons and lets
      // them wrap onto more rows when the frame is narrow.
      parent.add(BorderLayout.SOUTH, buttonPanel);

      // add compare button
      cmdCompare = new ScaleButton(I18n.t("table.compare"));
      cmdCompare.setIcon(new CompareActionIcon(CompareActionKind.COMPARE));
      cmdCompare.setIconTextGap(6);
      UiKit.styleSecondaryButton(cmdCompare);
      buttonPanel.add(cmdCompare);
      cmdCompare.addActionListener(new CompareHandler());

      // group: pair selection
      buttonPanel.add(createBarSeparator());

      cmdFirst = new CompareNavButton(CompareNavKind.FIRST, I18n.t("personViews.firstTooltip"));
      buttonPanel.add(cmdFirst);
      cmdFirst.addActionListener(new FirstHandler());

      cmdPrev = new CompareNavButton(CompareNavKind.PREV, I18n.t("personViews.prevTooltip"));
      buttonPanel.add(cmdPrev);
      cmdPrev.addActionListener(new PrevHandler());

      this.lblPosition = new ComparePositionPillLabel();
      buttonPanel.add(lblPosition);

      cmdSync = new CompareNavButton(CompareNavKind.SYNC, I18n.t("personViews.syncTooltip"));
      buttonPanel.add(cmdSync);
      cmdSync.addActionListener(new SyncHandler());

      cmdNext = new CompareNavButton(CompareNavKind.NEXT, I18n.t("personViews.nextTooltip"));
      buttonPanel.add(cmdNext);
      cmdNext.addActionListener(new NextHandler());

      cmdLast = new CompareNavButton(CompareNavKind.LAST, I18n.t("personViews.lastTooltip"));
      buttonPanel.add(cmdLast);
      cmdLast.addActionListener(new LastHandler());

      // group: merge actions
      buttonPanel.add(createBarSeparator());

      // The localized labels may begin with arrow characters; these are removed because the
      // CompareActionIcon shows the direction.
      cmdTransfer = new ScaleButton(stripLeadingAsciiArrows(I18n.t("personViews.transfer")));
      cmdTransfer.setIcon(new CompareActionIcon(CompareActionKind.TRANSFER_LEFT));
      cmdTransfer.setIconTextGap(6);
      UiKit.styleSecondaryButton(cmdTransfer);
      cmdTransfer.setToolTipText(I18n.t("personViews.transferTooltip"));
      buttonPanel.add(cmdTransfer);
      cmdTransfer.addActionListener(new TransferHandler());

      this.cmdMerge = new ScaleButton(stripLeadingAsciiArrows(I18n.t("personViews.merge")));
      cmdMerge.setIcon(new CompareActionIcon(CompareActionKind.MERGE_LEFT));
      cmdMerge.setIconTextGap(6);
      UiKit.stylePrimaryButton(cmdMerge);
      cmdMerge.setToolTipText(I18n.t("personViews.mergeTooltip"));
      buttonPanel.add(cmdMerge);
      cmdMerge.addActionListener(new MergeHandler());

      cmdMergeAll = new ScaleButton(stripLeadingAsciiArrows(I18n.t("personViews.mergeAll")));
      cmdMergeAll.setIcon(new CompareActionIcon(CompareActionKind.MERGE_ALL_LEFT));
      cmdMergeAll.setIconTextGap(6);
      UiKit.styleSecondaryButton(cmdMergeAll);
      cmdMergeAll.setToolTipText(I18n.t("personViews.mergeAllTooltip"));
      buttonPanel.add(cmdMergeAll);
      cmdMergeAll.addActionListener(new MergeAllHandler());

      // group: ignore (secondary / destructive)
      buttonPanel.add(createBarSeparator());

      cmdIgnore = new ScaleButton(I18n.t("personViews.ignore"));
      UiKit.styleSecondaryButton(cmdIgnore);
      cmdIgnore.setToolTipText(I18n.t("personViews.ignoreTooltip"));
      buttonPanel.add(cmdIgnore);
      cmdIgnore.addActionListener(new IgnoreHandler());

      cmdIgnoreAll = new ScaleButton(I18n.t("personViews.ignoreAll"));
      UiKit.styleDestructiveButton(cmdIgnoreAll);
      cmdIgnoreAll.setToolTipText(I18n.t("personViews.ignoreAllTooltip"));
      buttonPanel.add(cmdIgnoreAll);
      cmdIgnoreAll.addActionListener(new IgnoreAllHandler());

      // start comparing: register person listener for DB updates and compute result set
      DbManager.addPersonListener(dbPersonHandler);
      personView.setCompareHeaderVisible(true);
      personView2.setCompareHeaderVisible(true);
      compare();
    }

    // Applies the scale to the new components, lays out the frame and refreshes its title and
    // favourites state.
    parent.scale(1.0);
    parent.validate();
    parent.setTitle();
    parent.updateFavoritesState();

    // Runs after the layout change has been processed: scrolls both overview panels to the
    // top-left, shows the Overview tab in each, resets the dividers, and in compare mode scrolls
    // both tables to their selected rows.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        // scroll to upper left corner both for person view and person view 2
        panelScrollUpperLeft(personView.getPersonPanel().getOverviewPanel().getComponent(0));
        panelScrollUpperLeft(personView2.getPersonPanel().getOverviewPanel().getComponent(0));
        personView.getPersonPanel().setSelectedIndex(PersonPanelTabs.Overview.ordinal());
        personView2.getPersonPanel().setSelectedIndex(PersonPanelTabs.Overview.ordinal());

        // set divider location again
        setDividerLocation();

        parent.validate();

        // scroll to selected row both for person view and person view 2
        if (!simpleView)
        {
          JTable table;
          // first table
          if ((table = personView.getTablePanel().getTable()) instanceof ScaleTable)
          {
            ScaleTable st1 = (ScaleTable) table;
            st1.scrollToSelectedRow();
          }
          // second table
          if ((table = personView2.getTablePanel().getTable()) instanceof ScaleTable)
          {
            ScaleTable st2 = (ScaleTable) table;
            st2.scrollToSelectedRow();
          }
        }

        PersonHistoryMenuManager.getInstance().changeView(simpleView);
      }
    });
  }

  /**
   * Vertical separator with a fixed 2x20 preferred size, used between button groups.
   */
  private static JSeparator createBarSeparator()
  {
    JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
    sep.setPreferredSize(new java.awt.Dimension(2, 20));
    return sep;
  }

  private void panelScrollUpperLeft(Component component)
  {
    // Requires the overview's first component to be a ScalePanel whose first child is a
    // ScaleScrollPane; any other structure throws a ClassCastException here.
    ScalePanel scalePanel = (ScalePanel) component;
    ScaleScrollPane scaleScrollPanel = (ScaleScrollPane) scalePanel.getComponent(0);
    scaleScrollPanel.getViewport().setViewPosition( new Point( 0, 0));
  }

  public void updateStates()
  {
    // Edit states and compare headers are refreshed in both modes; the rest applies only while the
    // compare toolbar exists.
    personView.getEditManager().updateStates();
    personView2.getEditManager().updateStates();
    personView.refreshCompareHeader();
    personView2.refreshCompareHeader();
    if (this.cmdCompare == null)
    {
      return;
    }
    Person p1 = personView.getPerson();
    Person p2 = personView2.getPerson();
    boolean hasCandidates = PersonComparator.hasCandidates();
    dataChanged = personView.getEditManager().dissonant() || personView2.getEditManager().dissonant();
    // Compares by identity, so the selection counts as changed as soon as either view shows
    // another object than the comparator's pair, or when no pair exists at all.
    selectionChanged = !hasCandidates || (p1 != PersonComparator.getPerson1() || p2 != PersonComparator.getPerson2());
    boolean changed = dataChanged || dataUpdated || selectionChanged; 
    // Navigation needs saved edits, an up-to-date candidate list and at least one candidate. Pair
    // actions need two distinct stored persons but ignore selectionChanged. Actions over all
    // candidates need all three flags clear.
    boolean canNavigate = !dataChanged && !dataUpdated && hasCandidates;
    boolean hasDistinctPair = p1 != null && p2 != null
      && p1.getId() > 0 && p2.getId() > 0 && p1 != p2;
    boolean canActOnPair = !dataChanged && !dataUpdated && hasDistinctPair;
    boolean canActOnCandidates = !changed && hasCandidates;

    // handle compare button
    this.cmdCompare.setEnabled(dataUpdated && !dataChanged);

    // handle pair position
    int posDisplay = (hasCandidates ? (PersonComparator.getCursor() + 1) : 0);
    this.lblPosition.setText(posDisplay + " / " + PersonComparator.getSize());
    if (lblPosition instanceof ComparePositionPillLabel pill)
    {
      pill.setAccent(hasCandidates && !selectionChanged);
    }
    if (buttonPanel != null)
    {
      buttonPanel.revalidate();
      buttonPanel.repaint();
    }

    // handle navigation buttons
    this.cmdFirst.setEnabled(canNavigate && PersonComparator.getCursor() > 0);
    this.cmdPrev.setEnabled( canNavigate && PersonComparator.getCursor() > 0);
    this.cmdSync.setEnabled( canNavigate && selectionChanged);
    this.cmdNext.setEnabled( canNavigate && PersonComparator.getCursor() < PersonComparator.getSize() - 1);
    this.cmdLast.setEnabled( canNavigate && PersonComparator.getCursor() < PersonComparator.getSize() - 1);

    // handle action buttons
    this.cmdTransfer.setEnabled(canActOnPair);
    this.cmdMerge.setEnabled( canActOnPair);
    this.cmdMergeAll.setEnabled( canActOnCandidates);
    // Ignore is disabled for a pair that App.compareIgnores already holds.
    this.cmdIgnore.setEnabled( canActOnPair && !App.compareIgnores.has(p1, p2));
    this.cmdIgnoreAll.setEnabled( canActOnCandidates);
  }

  public void synchronize()
  {
    // The first updateStates computes dataChanged; while edits are unsaved the tables stay as they
    // are, otherwise the comparator's current pair is selected and the states are computed again
    // for the new selection.
    updateStates();
    if (!dataChanged && PersonComparator.hasCandidates())
    {
      selectPersons();
      updateStates();
    }
  }

  public void openPairForComparison(Person p1, Person p2, PersonPanelTabs targetTab, int medium1Id, int medium2Id)
  {
    // Ignores missing or unsaved persons; if the frame does not switch to compare mode, nothing is
    // selected.
    if (p1 == null || p2 == null || p1.getId() <= 0 || p2.getId() <= 0)
    {
      return;
    }
    if (!parent.changeView(false))
    {
      return;
    }
    // Selects both rows in the tables when both persons are in App.persons, sets the persons
    // directly anyway, and opens the requested tab, Overview by default; on the media tab it also
    // selects the given media.
    Runnable applySelection = () ->
    {
      if (App.persons != null)
      {
        int r1 = App.persons.getRow(p1);
        int r2 = App.persons.getRow(p2);
        if (r1 >= 0 && r2 >= 0)
        {
          selectPersons(r1, r2);
        }
      }
      personView.setPerson(p1);
      personView2.setPerson(p2);
      PersonPanelTabs tab = targetTab != null ? targetTab : PersonPanelTabs.Overview;
      personView.getPersonPanel().setSelectedIndex(tab.ordinal());
      personView2.getPersonPanel().setSelectedIndex(tab.ordinal());
      if (tab == PersonPanelTabs.MediaTable)
      {
        selectMediumInView(personView, medium1Id);
        selectMediumInView(personView2, medium2Id);
      }
      updateStates();
    };
    applySelection.run();
    // Runs once now and once again later; the second run is queued after anything the mode switch
    // queued, such as the runnable in changeView that resets both tabs to Overview, so the
    // requested tab and selection are applied last.
    SwingUtilities.invokeLater(applySelection);
  }

  private static void selectMediumInView(PersonView pv, int mediumId)
  {
    // A media id of zero or less means no media selection is requested.
    if (pv == null || mediumId <= 0 || pv.getPersonPanel() == null)
    {
      return;
    }
    var mtp = pv.getPersonPanel().getMediaPanel();
    if (mtp != null && mtp.getTableModel() != null)
    {
      int row = mtp.getTableModel().getRowById(mediumId);
      if (row >= 0)
      {
        mtp.selectRow(row);
      }
    }
  }

  private void compare()
  {
    // Clears the stale flag before detecting, so updateStates, which runs last, sees an up-to-date
    // candidate list.
    dataUpdated = false;
    PersonComparator.detectCandidates();
    if (PersonComparator.hasCandidates())
    {
      selectPersons();
    }
    updateStates();
  }

  private void selectPersons()
  {
    // find candidates
    Person p1 = PersonComparator.getPerson1();
    // Rows are looked up in App.persons and passed as table rows, so both table panels are
    // expected to use App.persons row indices.
    int row1 = App.persons.getRow(p1);
    Person p2 = PersonComparator.getPerson2();
    int row2 = App.persons.getRow(p2);
    this.selectPersons(row1, row2);
  }

  public void selectPersons(int row1, int row2)
  {
    // show in tables
    personView.getTablePanel().select(row1);
    personView2.getTablePanel().select(row2);
  }

  private void transfer()
  {
    // get persons
    Person p1 = personView.getPerson();
    Person p2 = personView2.getPerson();
    // Copies data from the right person into the left person's editors; it needs two distinct
    // stored persons. This method calls no save itself: the changes stay pending in the left
    // view's editors and table models until it is saved, as merge does next.
    if (p1 == null || p2 == null)
    {
      return;
    }
    if (p1.getId() <= 0 || p2.getId() <= 0)
    {
      return;
    }
    if (p1 == p2)
    {
      return;
    }
    OverviewPanel op1 = personView.getPersonPanel().getOverviewPanel();
    OverviewPanel op2 = personView2.getPersonPanel().getOverviewPanel();

    // transfer surname
    ScaleTextField lastName1 = op1.getTxtLastName();
    ScaleTextField lastName2 = op2.getTxtLastName();
    // Each text field is copied only when the left one is empty and the right one is not, so data
    // already on the left is never overwritten.
    if (lastName1.getText().equals("") && !lastName2.getText().equals(""))
    {
      lastName1.setText(lastName2.getText());
    }

    // transfer first name
    ScaleTextField firstName1 = op1.getTxtFirstName();
    ScaleTextField firstName2 = op2.getTxtFirstName();
    if (firstName1.getText().equals("") && !firstName2.getText().equals(""))
    {
      firstName1.setText(firstName2.getText());
    }

    // transfer maiden name
    ScaleTextField nameOfBirth1 = op1.getTxtNameOfBirth();
    ScaleTextField nameOfBirth2 = op2.getTxtNameOfBirth();
    if (nameOfBirth1.getText().equals("") && !nameOfBirth2.getText().equals(""))
    {
      nameOfBirth1.setText(nameOfBirth2.getText());
    }

    // transfer sex
    ScaleTextField sex1 = op1.getTxtSex();
    ScaleTextField sex2 = op2.getTxtSex();
    if (sex1.getText().equals("") && !sex2.getText().equals(""))
    {
      sex1.setText(sex2.getText());
    }

    // transfer dateOfBirth
    ScaleTextField dateOfBirth1 = op1.getTxtDateOfBirth();
    ScaleTextField dateOfBirth2 = op2.getTxtDateOfBirth();
    // Dates use DateUtil.isDummy instead of an empty check, so a placeholder date on the left is
    // replaced by a real date from the right.
    if (DateUtil.isDummy(dateOfBirth1.getText()) && !DateUtil.isDummy(dateOfBirth2.getText()))
    {
      dateOfBirth1.setText(dateOfBirth2.getText());
    }

    // transfer placeOfBirth
    ScaleTextField placeOfBirth1 = op1.getTxtPlaceOfBirth();
    ScaleTextField placeOfBirth2 = op2.getTxtPlaceOfBirth();
    if (placeOfBirth1.getText().equals("") && !placeOfBirth2.getText().equals(""))
    {
      placeOfBirth1.setText(placeOfBirth2.getText());
    }

    // transfer dateOfDeath
    ScaleTextField dateOfDeath1 = op1.getTxtDateOfDeath();
    ScaleTextField dateOfDeath2 = op2.getTxtDateOfDeath();
    if (DateUtil.isDummy(dateOfDeath1.getText()) && !DateUtil.isDummy(dateOfDeath2.getText()))
    {
      dateOfDeath1.setText(dateOfDeath2.getText());
    }

    // transfer placeOfDeath
    ScaleTextField placeOfDeath1 = op1.getTxtPlaceOfDeath();
    ScaleTextField placeOfDeath2 = op2.getTxtPlaceOfDeath();
    if (placeOfDeath1.getText().equals("") && !placeOfDeath2.getText().equals(""))
    {
      placeOfDeath1.setText(placeOfDeath2.getText());
    }

    // note: never take over p1 or p2 as parent
    String p1IdStr = String.valueOf( p1.getId());
    String p2IdStr = String.valueOf( p2.getId());

    // transfer motherId
    ScaleTextField motherId1 = op1.getTxtMotherId();
    ScaleTextField motherId2 = op2.getTxtMotherId();
    // For example, with p1 id 7, p2 id 12 and right mother id 12, nothing is copied; with right
    // mother id 30 and left "0", the left mother id becomes 30.
    if (motherId1.getText().equals("0") && !motherId2.getText().equals("0")
      && !motherId2.getText().equals(p1IdStr) && !motherId2.getText().equals(p2IdStr))
    {
      motherId1.setText(motherId2.getText());
    }

    // transfer fatherId
    ScaleTextField fatherId1 = op1.getTxtFatherId();
    ScaleTextField fatherId2 = op2.getTxtFatherId();
    if (fatherId1.getText().equals("0") && !fatherId2.getText().equals("0")
      && !fatherId2.getText().equals(p1IdStr) && !fatherId2.getText().equals(p2IdStr))
    {
      fatherId1.setText(fatherId2.getText());
    }

    DetailsPanel dp1 = personView.getPersonPanel().getDetailsPanel();
    DetailsPanel dp2 = personView2.getPersonPanel().getDetailsPanel();

    ScaleRichTextPane notes1 = dp1.getTxtNotes();
    ScaleRichTextPane notes2 = dp2.getTxtNotes();
    String leftNotes = (String) notes1.getValue();
    String rightNotes = (String) notes2.getValue();
    // Both notes are combined by RichNotesCodec, and the left editor is written only when the
    // result differs, so identical notes do not mark the view as changed.
    String mergedNotes = RichNotesCodec.mergeNotes(leftNotes, rightNotes);
    if (!Objects.equals(leftNotes, mergedNotes))
    {
      notes1.setValue(mergedNotes);
    }

    // update changes in person 1 UI
    personView.getEditManager().updateStates();

    // transfer media to person 1
    AdvancedTableModel<Medium> mtm1 = personView.getPersonPanel().getMediaPanel().getTableModel();
    // Category links go through the left media panel's category dialog model, which must already
    // exist; setCategoryId must come before createNewDataset so each new link gets that category.
    MediaCategoryPersonsTableModel mcptm1 = personView.getPersonPanel().getMediaPanel().getMediaCategoryDialog().getCategoryPersonsTableModel();
    for (Category c : p2.getMediaCategories())
    {
      if (p1.hasMediaCategory(c))
      {
        continue;
      }
      // A category whose id equals p2's id is p2's own category and is not linked to p1.
      if (c.getId() == p2.getId())
      {
        // p2's own category -> ignore
        continue;
      }
      mcptm1.setCategoryId(c.getId());
      MediaMap mm = mcptm1.createNewDataset();
      mm.setPersonId(p1.getId());
      mm.setNewPosition();
      mcptm1.addDataset(mm);
    }
    for (Medium m : p2.getMedia())
    {
      if (p1.hasMedium(m))
      {
        continue;
      }
      // add to p1
      m = m.clone();
      mtm1.configNewDataset(m);
      // media without category are directly assigned to p2 -> correct this
      if (m.getCategoryId() == p2.getId())
      {
        m.setCategoryId(p1.getId());
      }
      mtm1.addDataset(m);
    }
    // Refreshes both media edit managers so the added links and media count as pending changes.
    personView.getPersonPanel().getMediaPanel().getMediaCategoryDialog().getCategoryPersonsEditManager().updateStates();
    personView.getPersonPanel().getMediaPanel().getEditManager().updateStates();

    // transfer slaved tables to person 1
    for (Contact c : p2.getContacts())
    {
      if (p1.hasContact(c))
      {
        continue;
      }
      // add to p1
      c = c.clone();
      op1.getContacts().getTableModel().configNewDataset(c);
      op1.getContacts().getTableModel().addDataset(c);
    }
    for (Address a : p2.getAddresses())
    {
      if (p1.hasAddress(a))
      {
        continue;
      }
      // add to p1
      a = a.clone();
      op1.getAddresses().getTableModel().configNewDataset(a);
      op1.getAddresses().getTableModel().addDataset(a);
    }
    for (Job j : p2.getJobs())
    {
      if (p1.hasJob(j))
      {
        continue;
      }
      // add to p1
      j = j.clone();
      op1.getJobs().getTableModel().configNewDataset(j);
      op1.getJobs().getTableModel().addDataset(j);
    }
    for (Event e : p2.getEvents())
    {
      if (p1.hasEvent(e))
      {
        continue;
      }
      // add to p1
      e = e.clone();
      op1.getEvents().getTableModel().configNewDataset(e);
      op1.getEvents().getTableModel().addDataset(e);
    }

    // transfer relations to person 1
    for (Relation r : App.relations.get(p2))
    {
      // check second person
      int person2Id = (r.getPerson2Id() == p2.getId() ? r.getPerson1Id() : r.getPerson2Id());
      if (person2Id <= 0)
      {
        continue;
      }
      if (person2Id == p1.getId())
      {
        // relation to p1 -> drop
        continue;
      }
      // add to p1
      r = r.clone();
      // The other party becomes person2 and person1 is cleared before configNewDataset; the clone
      // is added only when App.relations does not already hold an equal relation.
      r.setPerson2Id(person2Id);
      r.setPerson1Id(0);
      op1.getRelations().getTableModel().configNewDataset(r);
      if (!App.relations.has(r))
      {
        op1.getRelations().getTableModel().addDataset(r);
      }
    }
    // Sets the toolbar from the new dirty state, then scales the left overview again so the added
    // table rows use the current scale.
    this.updateStates();
    op1.scale(1.0);
  }

  private boolean merge()
  {
    // Needs a write licence and two distinct stored persons; returns false without changes
    // otherwise, which also ends a merge-all loop.
    if (!LicenseHandler.requireWriteLicense(parent, 0))
    {
      return false;
    }
    Person p1 = personView.getPerson();
    Person p2 = personView2.getPerson();
    if (p1 == null || p2 == null)
    {
      return false;
    }
    if (p1.getId() <= 0 || p2.getId() <= 0)
    {
      return false;
    }
    if (p1 == p2)
    {
      return false;
    }
    // p2's row is read before anything changes, because it is used later to remove p2 from the
    // table model.
    int p2Row = App.persons.getRow(p2);
    if (p2Row < 0)
    {
      return false;
    }

    // reset if p2 is a parent of p1
    if (p1.getMotherId() == p2.getId())
    {
      personView.getPersonPanel().getOverviewPanel().getTxtMotherId().setText("0");
    }
    if (p1.getFatherId() == p2.getId())
    {
      personView.getPersonPanel().getOverviewPanel().getTxtFatherId().setText("0");
    }
    transfer();
    
    // Stops when the pending changes cannot be saved, or when they are still pending after doSave,
    // so p2 is never deleted while p1 lacks the copied data.
    if (personView.getEditManager().changed() && !personView.getEditManager().canSave())
    {
      return false;
    }
    personView.getEditManager().doSave();
    if (personView.getEditManager().changed())
    {
      return false;
    }

    // save media tables
    personView.getPersonPanel().getMediaPanel().getMediaCategoryDialog().getCategoryPersonsEditManager().save();
    personView.getPersonPanel().getMediaPanel().getEditManager().save();

    // update parent references in p2's children
    for (Person child : new ArrayList<>(p2.getChildren()))
    {
      // p1 itself is a child of p2 -> clear the reference
      if (child == p1)
      {
        if (child.getMotherId() == p2.getId())
        {
          child.resetMotherId(0);
        }
        if (child.getFatherId() == p2.getId())
        {
          child.resetFatherId(0);
        }
      }
      // change to p1 if father/mother reference p2
      else
      {
        if (child.getMotherId() == p2.getId())
        {
          child.resetMotherId( p1.getId());
        }
        if (child.getFatherId() == p2.getId())
        {
          child.resetFatherId( p1.getId());
        }
      }
      // The in-memory person is always updated; the database is written only when connected, and a
      // failed write shows an error without stopping the merge.
      if (DbManager.isConnected())
      {
        try {
          DbManager.updatePerson(child);
        } catch (SQLException e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog( parent,
            I18n.t("personViews.updateError"), I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
        }
      }
    }

    // Rewrites person references in every other person's notes; with p2 id 12 and p1 id 7,
    // references to 12 become 7. Only notes that actually change are stored.
    Map<Integer, Integer> idRemap = Map.of(p2.getId(), p1.getId());
    for (Person person : App.persons)
    {
      if (person == p2)
      {
        continue;
      }
      String oldNotes = person.getNotes();
      String remappedNotes = RichNotesCodec.remapPersonIds(oldNotes, idRemap);
      if (!Objects.equals(oldNotes, remappedNotes))
      {
        person.setNotes(remappedNotes);
        if (DbManager.isConnected())
        {
          try
          {
            DbManager.updatePerson(person);
          }
          catch (SQLException e)
          {
            e.printStackTrace();
            JOptionPane.showMessageDialog(parent, I18n.t("personViews.updateError"),
              I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    }

    // Removes p2 at the row read earlier and clears the right model's caches, then deletes p2 from
    // the database when connected; a failed delete shows an error but the in-memory removal stays.
    personView.getTableModel().removeDatasetAt(p2Row);
    ((PersonsTableModel) personView2.getTableModel()).invalidateCaches();
    if (DbManager.isConnected())
    {
      try
      {
        DbManager.deletePerson(p2.getId());
      }
      catch (SQLException sqle)
      {
        sqle.printStackTrace();
        JOptionPane.showMessageDialog( parent,
          I18n.t("pm.deleteDataError"), I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
      }
    }
    // Both tables and the relative tables are refreshed so no view keeps showing the removed
    // person.
    personView.getTableModel().fireTableDataChanged();
    personView2.getTableModel().fireTableDataChanged();
    personView.getPersonPanel().getOverviewPanel().refreshRelativeTables();
    personView2.getPersonPanel().getOverviewPanel().refreshRelativeTables();
    // Detects candidates again now that p2 is gone; the next pair is selected if one exists,
    // otherwise both tables select p1.
    PersonComparator.detectCandidates();
    if (PersonComparator.hasCandidates())
    {
      selectPersons();
    }
    else
    {
      // select p1
      int p1Row = App.persons.getRow(p1);
      personView.getTablePanel().select(p1Row);
      personView2.getTablePanel().select(p1Row);
    }
    this.updateStates();
    // True means p2 was removed and the view now shows the next pair or p1; merge-all uses this to
    // keep going.
    return true;
  }
}
