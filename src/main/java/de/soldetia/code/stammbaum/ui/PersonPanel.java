/*
 * Hosts six tabs about one person and keeps three of them lazy: the relatives table, the relatives
 * graph and the tree. setPerson only marks those three dirty, and each is rebuilt for
 * currentPerson when its tab is selected or its getter is called. A tab change listener records,
 * for each tab, whether the persons table beside this panel was collapsed when the user left it,
 * and restores that state through personView for the newly selected tab. Config calls are
 * forwarded to the child panels, and image refreshes skip lazy panels that are still dirty.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Column;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.media.MediaTablePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleTabbedPane;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel with tabs to provide all information about a single person.
 */
public class PersonPanel extends ScaleTabbedPane {

  private static final long serialVersionUID = 1L;

  private OverviewPanel overviewPanel;
  private DetailsPanel detailsPanel;
  private MediaTablePanel mediaTablePanel;
  private RelativesTablePanel relativesTablePanel;
  private RelativesGraphPanel relativesGraphPanel;
  private TreePanel treePanel;
  /// Used when switching tab, determine if the table should be shown or hidden when bringing up new tab
  private Map<Component, Boolean> showTableMap;
  /**
   * The tab selected before the current change event; it starts as the overview because the first
   * tab added is selected by default.
   */
  private Component lastTab;
  /**
   * The person most recently passed to setPerson; the lazy tabs are rebuilt from it.
   */
  private Person currentPerson;
  /**
   * True while the relatives table hasn't been built for currentPerson; the next two flags mean
   * the same for the graph and the tree.
   */
  private boolean relativesTableDirty;
  private boolean relativesGraphDirty;
  private boolean treeDirty;

  /**
   * Create a new person panel instance with all its tabs.
   */
  public PersonPanel(PersonView personView) {

    overviewPanel = new OverviewPanel(personView);
    lastTab = overviewPanel;
    detailsPanel = new DetailsPanel(personView);
    mediaTablePanel = new MediaTablePanel(personView);
    relativesTablePanel = new RelativesTablePanel(personView);
    relativesGraphPanel = new RelativesGraphPanel(personView.getRelativesDetector());
    treePanel = new TreePanel(personView);
    // Initial table visibility per tab: the persons table is shown beside overview, details and
    // media, and hidden for the relatives table, graph and tree.
    showTableMap = new HashMap<>();
    showTableMap.put(overviewPanel, true);
    showTableMap.put(detailsPanel, true);
    showTableMap.put(mediaTablePanel, true);
    showTableMap.put(relativesTablePanel, false);
    showTableMap.put(relativesGraphPanel, false);
    showTableMap.put(treePanel, false);

    // Tabs are added in the same order as the PersonPanelTabs constants.
    addTab(I18n.t("personPanel.tab.overview"), overviewPanel);
    addTab(I18n.t("personPanel.tab.details"), detailsPanel);
    addTab(I18n.t("personPanel.tab.media"), mediaTablePanel);
    addTab(I18n.t("personPanel.tab.relatives"), relativesTablePanel);
    addTab(I18n.t("personPanel.tab.relativesGraph"), relativesGraphPanel);
    addTab(I18n.t("personPanel.tab.tree"), treePanel);

    HelpLinkHandler.registerAncestor(overviewPanel, "#uebersicht");

    // there are 2 possible target anchors for the same component - delegate to the relevant one
    overviewPanel.registerKeyboardAction(
        new HelpLinkHandler(() -> {
          // Resolved on each F1 press: a different anchor is returned outside the simple view, and
          // with no frame the overview anchor is used.
          final var frame = StammbaumFrame.getInstance();
          return frame != null && !frame.isSimpleView() ? "#compareview" : "#uebersicht";
        }),
        KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    HelpLinkHandler.registerAncestor(detailsPanel, "#details");
    HelpLinkHandler.registerAncestor(mediaTablePanel, "#medien");
    HelpLinkHandler.registerAncestor(relativesTablePanel, "#verwandte");
    HelpLinkHandler.registerAncestor(relativesGraphPanel, "#vgraph");
    HelpLinkHandler.registerAncestor(treePanel, "#baum");

    addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // A divider past its maximum location is taken to mean the persons table is collapsed;
        // this state is saved for the tab being left, before lastTab moves on below.
        if(personView.getSplitPanel().getDividerLocation() > personView.getSplitPanel().getMaximumDividerLocation()) {
          // The table will be hidden, store the setting for the hiding tab
          showTableMap.put(lastTab, false);
        }
        else {
          showTableMap.put(lastTab, true);
        }
        // Rebuilds the newly selected lazy tab if it is dirty, before the table is shown or
        // hidden.
        updateSelectedTab();
        // Next, either hide or show the table based on the new tab selected
        if(showTableMap.get(getSelectedComponent()) == true) {
          personView.showPersonsTable(true);
        }
        else {
          personView.showPersonsTable(false);
        }
        // This must come last so the next change event stores the table state under this tab;
        // every selectable tab needs an entry in showTableMap because the lookup above is unboxed.
        lastTab = getSelectedComponent();
      }
    });
  }

  /**
   * Rebuilds only when the table is dirty and a person is set; with no person the flag stays set,
   * so the build happens after a later setPerson. The next two methods follow the same pattern for
   * the graph and the tree.
   */
  private void ensureRelativesTableUpdated() {
    if (relativesTableDirty && currentPerson != null) {
      relativesTableDirty = false;
      relativesTablePanel.setPerson(currentPerson);
      relativesTablePanel.scale(1.0);
    }
  }

  private void ensureRelativesGraphUpdated() {
    if (relativesGraphDirty && currentPerson != null) {
      relativesGraphDirty = false;
      relativesGraphPanel.setPerson(currentPerson);
      relativesGraphPanel.scale(1.0);
    }
  }

  private void ensureTreeUpdated() {
    if (treeDirty && currentPerson != null) {
      treeDirty = false;
      treePanel.setPerson(currentPerson);
      treePanel.scale(1.0);
    }
  }

  /**
   * Marks the tree for rebuilding.
   * Rebuilds it at once if the tree tab is currently selected.
   */
  public void markTreeDirty() {
    treeDirty = true;
    if (getSelectedComponent() == treePanel) {
      ensureTreeUpdated();
    }
  }

  /**
   * Only the selected lazy tab is rebuilt; the others stay dirty until they are selected or
   * fetched through a getter.
   */
  private void updateSelectedTab() {
    final Component selected = getSelectedComponent();
    if (selected == relativesTablePanel) {
      ensureRelativesTableUpdated();
    } else if (selected == relativesGraphPanel) {
      ensureRelativesGraphUpdated();
    } else if (selected == treePanel) {
      ensureTreeUpdated();
    }
  }

  /**
   * The getters of the lazy panels rebuild first, so callers get content for the current person
   * even when that tab isn't showing.
   */
  public RelativesTablePanel getRelativesPanel() {
    ensureRelativesTableUpdated();
    return relativesTablePanel;
  }

  public RelativesGraphPanel getRelativesGraphPanel() {
    ensureRelativesGraphUpdated();
    return relativesGraphPanel;
  }

  public OverviewPanel getOverviewPanel() {
    return overviewPanel;
  }

  public DetailsPanel getDetailsPanel() {
    return detailsPanel;
  }

  public MediaTablePanel getMediaPanel() {
    return mediaTablePanel;
  }

  public TreePanel getTreePanel() {
    ensureTreeUpdated();
    return treePanel;
  }

  /**
   * Uses the same anchors as the constructor, except that the overview always yields "#uebersicht"
   * here whatever the view mode; any other selection also falls back to it.
   */
  public String getActiveHelpAnchor() {
    final var component = getSelectedComponent();
    return component == detailsPanel ? "#details" : 
      component == mediaTablePanel ? "#medien" : 
      component == relativesTablePanel ? "#verwandte" : 
      component == relativesGraphPanel ? "#vgraph" : 
      component == treePanel ? "#baum" : 
        "#uebersicht";
  }

  public void setPerson(Person person) {
    this.currentPerson = person;
    overviewPanel.updateIcon();
    // The media tab is updated at once; the three lazy tabs are only flagged.
    mediaTablePanel.setPerson(person);
    relativesTableDirty = true;
    relativesGraphDirty = true;
    treeDirty = true;
    final Component selected = getSelectedComponent();
    // Hidden graph and tree panels are cleared, dropping the previous person's content until they
    // are rebuilt; the relatives table is not cleared.
    if (selected != relativesGraphPanel) {
      relativesGraphPanel.clear();
    }
    if (selected != treePanel) {
      treePanel.clear();
    }
    // If the visible tab is a lazy one, it is rebuilt now.
    updateSelectedTab();
  }

  /**
   * Initialize the internal config.
   */
  public void initConfig() {
    final List<Column> columns = App.config.getMediaViewColumns();
    mediaTablePanel.initColumns(columns);
    overviewPanel.initConfig();
  }

  /**
   * Reset the internal config.
   */
  public void resetConfig() {
    // A reset takes the columns of the first default view of the media table model.
    final List<Column> columns = mediaTablePanel.getTableModel()
      .getDefaultViews().get(0).getColumns();
    mediaTablePanel.initColumns(columns);
    overviewPanel.resetConfig();
    scale(1.0);
  }

  /**
   * Write the internal config.
   */
  public void writeConfig() {
    mediaTablePanel.addColumns(App.config.getMediaViewColumns());
    overviewPanel.writeConfig();
  }

  /**
   * Updates the internal cfg.
   */
  public void updateConfig() {
    // A tree already built for the current person is updated in place; a dirty one is cleared, so
    // its rebuild on next selection picks up the new options.
    if (!treeDirty) {
      treePanel.updateConfig();
    } else {
      treePanel.clear(); // enforce recreation with new options
    }
    mediaTablePanel.updateConfig();
    overviewPanel.updateConfig();
    if (detailsPanel != null) {
      detailsPanel.updateConfig();
    }
    if (relativesTablePanel != null) {
      relativesTablePanel.updateColumnsAndRowHeight();
    }
  }

  /**
   * Refreshes all displayed images.
   * @param normalizedChangedPathKeys
   *          normalized keys of the changed image paths
   */
  public void refreshDisplayedImages(final Set<String> normalizedChangedPathKeys) {
    // normalizedChangedPathKeys goes only to the tree; the overview reloads its images and the
    // relatives table drops its image cache.
    if (overviewPanel != null) {
      overviewPanel.refreshImages(true);
    }
    clearRelativesTableImageCache();
    // A dirty tree is skipped because it will be built afresh when it is next shown.
    if (!treeDirty && treePanel != null) {
      treePanel.refreshImages(normalizedChangedPathKeys);
    }
  }

  /**
   * Refreshes images for few specific persons only.
   *
   * @param affectedPersonIds the affected persons
   */
  public void refreshPersonIcons(final Set<Integer> affectedPersonIds) {
    // A null or empty set does nothing.
    if (affectedPersonIds == null || affectedPersonIds.isEmpty()) {
      return;
    }

    if (overviewPanel != null) {
      // Passes true only when the displayed person's ID is among the affected ones.
      overviewPanel.refreshImages(currentPerson != null
          && affectedPersonIds.contains(Integer.valueOf(currentPerson.getId())));
    }
    clearRelativesTableImageCache();
    if (!treeDirty && treePanel != null) {
      treePanel.refreshPersonIcons(affectedPersonIds);
    }
  }

  private void clearRelativesTableImageCache() {
    // A dirty relatives table is rebuilt before it is next shown, so its cache is left alone.
    if (relativesTableDirty || relativesTablePanel == null) {
      return;
    }
    final var tableModel = relativesTablePanel.getTableModel();
    // Only a PersonsTableModel has an image cache to clear here; the table is then repainted so
    // the cleared cache shows on screen.
    if (tableModel instanceof PersonsTableModel) {
      final var personsModel = (PersonsTableModel) tableModel;
      personsModel.clearImageCache();
      if (relativesTablePanel.getTable() != null) {
        relativesTablePanel.getTable().repaint();
      }
    }
  }
}
