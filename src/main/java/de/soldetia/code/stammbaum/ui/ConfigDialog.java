/*
 * Runs the settings dialog: a sidebar lists categories, filtered by a search field, and a card
 * layout shows one settings panel per category. Control edits are pushed straight into App.config
 * through apply(), so the main frame previews them while the dialog is open. A snapshot taken in
 * the constructor backs changed(), the Reset button and Cancel, which writes the snapshot back
 * into App.config. OK applies and then persists through JsonPersistManager. The bulkUpdate flag
 * must wrap every programmatic control update so that applyInternal only refreshes previews
 * instead of writing half-loaded state.
 */
package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.model.AppTheme;
import de.soldetia.code.stammbaum.model.Config;
import de.soldetia.code.stammbaum.model.ConfigGeneral;
import de.soldetia.code.stammbaum.model.ConfigTree;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.persist.JsonPersistManager;
import de.soldetia.code.stammbaum.ui.comp.FilterPanel;
import de.soldetia.code.stammbaum.ui.comp.SortedComboBoxModel;
import de.soldetia.code.stammbaum.ui.comp.TextSlider;
import de.soldetia.code.stammbaum.ui.comp.listener.ApplyListener;
import de.soldetia.code.stammbaum.ui.config.AppearanceConfigPanel;
import de.soldetia.code.stammbaum.ui.config.ConfigCategory;
import de.soldetia.code.stammbaum.ui.config.MaintenanceConfigPanel;
import de.soldetia.code.stammbaum.ui.config.MediaConfigPanel;
import de.soldetia.code.stammbaum.ui.config.SettingsUiKit;
import de.soldetia.code.stammbaum.ui.config.TablesConfigPanel;
import de.soldetia.code.stammbaum.ui.config.TreeContentConfigPanel;
import de.soldetia.code.stammbaum.ui.config.TreeLayoutConfigPanel;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.pm.FilterEditManager;
import de.soldetia.code.stammbaum.ui.pm.ParentEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleScrollPane;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextField;
import de.soldetia.code.stammbaum.util.ColorUtil;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Settings dialog with sidebar navigation and category cards.
 */
public class ConfigDialog extends ScaleDialog implements ApplyListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Card name for the "no results" page; it sits beside the cards keyed by
	 * ConfigCategory.name(), so it must not equal any enum constant name.
	 */
	private static final String EMPTY_CARD_KEY = "EMPTY_SEARCH";

	/**
	 * The next six fields hold the state at dialog open. changed() and reset() compare against
	 * them and restore them.
	 */
	private final AppTheme			theme;
	private final AppLanguage		language;
	private final List<String>		defaultMediaFolders;
	private final Integer			imageCacheSize;
	/**
	 * Clones, so the live writes into App.config.getGeneral() and getTree() during apply() do not
	 * alter this snapshot.
	 */
	private final ConfigGeneral		configGeneral;
	private final ConfigTree		configTree;

	// Main components
	private JComboBox<AppLanguage>		cboLanguage;
	private ScaleComboBox<Integer>		cboImageCacheSize;
	private JTextField					txtDefaultMediaFolder;
	private TextSlider					tslWidthZoom;
	private AppearanceConfigPanel		appearancePanel;
	private MediaConfigPanel			mediaPanel;
	private TablesConfigPanel			tablesPanel;
	private TreeLayoutConfigPanel		treeLayoutPanel;
	private TreeContentConfigPanel		treeContentPanel;
	private MaintenanceConfigPanel		maintenancePanel;

	private ScaleTextField								txtSearch;
	private SettingsUiKit.ClearSearchButton				cmdClearSearch;
	private DefaultListModel<ConfigCategory>			categoryModel;
	private JList<ConfigCategory>						categoryList;
	private CardLayout									contentCards;
	private ScalePanel									contentCardPanel;
	private ScaleButton									cmdReset;

	/**
	 * Category whose card is showing; the help link and rebuilds read it, and filtering tries to
	 * keep it selected.
	 */
	private ConfigCategory	currentCategory	= ConfigCategory.APPEARANCE;
	/**
	 * While true, applyInternal skips writing to App.config and only refreshes previews and the
	 * Reset button. Every programmatic control update sets it first.
	 */
	private boolean			bulkUpdate;

	public ConfigDialog(JFrame parent) {
		super(parent);
		// Mark as open before building the UI; cleared again if construction fails.
		StammbaumFrame.getInstance().setConfigDialogOpen(true);

		try {
			// A null theme or language in the config falls back to Light or German, the same
			// defaults applyInternal uses. This keeps changed() from reporting a difference right
			// after opening.
			theme 				= App.config.getTheme()!=null ? App.config.getTheme() : AppTheme.Light;
			language 			= App.config.getLanguage()!=null ? App.config.getLanguage() : AppLanguage.German;
			imageCacheSize 		= App.config.getImageCacheSize();
			defaultMediaFolders	= copyMediaFolders(App.config.getDefaultMediaFolders());
			configGeneral		= App.config.getGeneral().clone();
			configTree 			= App.config.getTree().clone();
			bulkUpdate		 	= false;

			setTitle(I18n.t("config.title"));
			// Closing is routed through windowClosing to the cancel handler, so unsaved changes
			// can be confirmed and reverted before dispose.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			setResizable(true);
			setMinimumSize(new Dimension(780, 540));

			CancelHandler cancelHandler = new CancelHandler();
			// Escape uses the same cancel path as the window close button and the Cancel button.
			getRootPane().registerKeyboardAction(cancelHandler, KeyStroke.getKeyStroke(
					KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

			HelpLinkHandler.registerWindow(this, () -> currentCategory != null
					? currentCategory.getHelpAnchor()
					: "#config_general");

			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					cancelHandler.actionPerformed(null);
				}

				@Override
				public void windowClosed(WindowEvent e) {
					// windowClosed fires only after dispose, so the open flag is cleared on every
					// successful exit path (OK, Cancel, close).
					StammbaumFrame.getInstance().setConfigDialogOpen(false);
				}
			});

			buildUi(theme, language, defaultMediaFolders, imageCacheSize, configGeneral, configTree,
					ConfigCategory.APPEARANCE, "");

			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// The size is clamped to 800–940 by 560–660, preferring the screen minus 80 px. For
			// example, 1920x1080 gives 940x660, and 800x600 gives 800x560 because the lower bound
			// wins over 720x520.
			int targetW = Math.min(940, Math.max(800, screen.width - 80));
			int targetH = Math.min(660, Math.max(560, screen.height - 80));
			setSize(targetW, targetH);
			setLocationRelativeTo(parent);
			setVisible(true);
		} catch (RuntimeException | Error ex) {
			StammbaumFrame.getInstance().setConfigDialogOpen(false);
			throw ex;
		}
	}

	/**
	 * Keeps only non-null, non-blank entries. If none remain, it returns the user's home
	 * directory, or "." when that property is missing. For example, [null, " ", "/photos"] becomes
	 * ["/photos"], and null becomes [user.home].
	 */
	private static List<String> copyMediaFolders(List<String> src) {
		List<String> copy = new ArrayList<>();
		if (src!=null) {
			for (String s : src) {
				if (s!=null && !s.isBlank()) {
					copy.add(s);
				}
			}
		}
		if (copy.isEmpty()) {
			copy.add(System.getProperty("user.home", "."));
		}
		return copy;
	}

	/**
	 * Builds a new content pane from the given values. It is used both at construction and by
	 * rebuildUiForLanguage, so every panel and component field is recreated and reassigned on each
	 * call.
	 */
	private void buildUi(AppTheme curTheme, AppLanguage curLanguage, List<String> curMediaFolders,
	        Integer curCacheSize,
	        ConfigGeneral curGeneral, ConfigTree curTree, ConfigCategory selectedCat,
	        String searchQuery) {

		currentCategory = selectedCat!=null ? selectedCat : ConfigCategory.APPEARANCE;

		JPanel root = new JPanel(new BorderLayout());
		setContentPane(root);

		appearancePanel = new AppearanceConfigPanel(curTheme, curLanguage, curGeneral.getWidthZoom(),
				this, this::resetScalingDefaults);
		mediaPanel = new MediaConfigPanel(this, curMediaFolders, curCacheSize,
				this, this::clearImageCache);
		// Uses the main person view's views model, so the default-view choice in the tables panel
		// lists the same views as the main window.
		SortedComboBoxModel<View> sharedViewsModel =
				StammbaumFrame.getInstance().getPersonView().getTablePanel()
						.getFilterPanel().getViewsModel();
		// The panels receive this dialog as ApplyListener, plus callbacks for their section reset
		// buttons. Tables also receives updateResetButtonState as a separate callback.
		tablesPanel = new TablesConfigPanel(curGeneral, sharedViewsModel,
				this, this::updateResetButtonState,
				this::resetRefInfosDefaults,
				this::resetNavigationDefaults,
				this::resetPersonTablesDefaults);
		treeLayoutPanel = new TreeLayoutConfigPanel(curTree, this, this::resetTreeDefaults);
		treeContentPanel = new TreeContentConfigPanel(curTree, this, this::resetTreeDefaults);
		maintenancePanel = new MaintenanceConfigPanel(
				new ViewsResetHandler(),
				new OverviewStandardResetHandler(),
				this::resetAllDefaults);

		cboLanguage = appearancePanel.getLanguageCombo();
		tslWidthZoom = appearancePanel.getWidthZoomSlider();
		cboImageCacheSize = mediaPanel.getImageCacheSizeCombo();
		txtDefaultMediaFolder = mediaPanel.getPrimaryMediaField();

		// Sidebar
		SidebarPanel sidebar = new SidebarPanel();
		sidebar.setLayout(new BorderLayout(0, 10));
		sidebar.setPreferredSize(new Dimension(252, 100));
		sidebar.setMinimumSize(new Dimension(232, 100));
		sidebar.setBorder(new EmptyBorder(14, 12, 14, 12));

		txtSearch = new ScaleTextField();
		txtSearch.putClientProperty("JTextField.placeholderText", I18n.t("config.searchPlaceholder"));
		txtSearch.putClientProperty("JTextField.leadingIcon", new SettingsUiKit.SearchIcon());
		txtSearch.putClientProperty("FlatLaf.style", "arc: 10");
		cmdClearSearch = new SettingsUiKit.ClearSearchButton();
		// The clear button is shown only while the search text is non-empty; onSearchChanged keeps
		// it in sync.
		cmdClearSearch.setVisible(false);
		cmdClearSearch.addActionListener(e -> {
			txtSearch.setText("");
			txtSearch.requestFocusInWindow();
		});
		txtSearch.putClientProperty("JTextField.trailingComponent", cmdClearSearch);
		// Every text change, including programmatic setText calls, re-filters the sidebar through
		// onSearchChanged.
		txtSearch.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				onSearchChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				onSearchChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				onSearchChanged();
			}
		});
		sidebar.add(txtSearch, BorderLayout.NORTH);

		categoryModel = new DefaultListModel<>();
		for (ConfigCategory cat : ConfigCategory.values()) {
			categoryModel.addElement(cat);
		}
		categoryList = new JList<>(categoryModel);
		categoryList.setOpaque(false);
		categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		categoryList.setFixedCellHeight(38);
		categoryList.setCellRenderer(new CategoryListRenderer());
		categoryList.addListSelectionListener(e -> {
			// Adjusting events are ignored, and so is a null selection, which occurs while
			// filterCategories clears the model.
			if (!e.getValueIsAdjusting()) {
				ConfigCategory chosen = categoryList.getSelectedValue();
				if (chosen!=null) {
					showCategoryCard(chosen);
				}
			}
		});
		JScrollPane sidebarScroll = new JScrollPane(categoryList);
		sidebarScroll.setBorder(BorderFactory.createEmptyBorder());
		sidebarScroll.setOpaque(false);
		sidebarScroll.getViewport().setOpaque(false);
		sidebarScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sidebar.add(sidebarScroll, BorderLayout.CENTER);

		root.add(sidebar, BorderLayout.WEST);

		// Content cards
		contentCards = new CardLayout();
		contentCardPanel = new ContentSurfacePanel(contentCards);
		// Each card is keyed by its enum constant name; showCategoryCard relies on this mapping.
		contentCardPanel.add(wrapScrollablePage(appearancePanel), ConfigCategory.APPEARANCE.name());
		contentCardPanel.add(wrapScrollablePage(mediaPanel), ConfigCategory.MEDIA.name());
		contentCardPanel.add(wrapScrollablePage(tablesPanel), ConfigCategory.TABLES.name());
		contentCardPanel.add(wrapScrollablePage(treeLayoutPanel), ConfigCategory.TREE_LAYOUT.name());
		contentCardPanel.add(wrapScrollablePage(treeContentPanel), ConfigCategory.TREE_CONTENT.name());
		contentCardPanel.add(wrapScrollablePage(maintenancePanel), ConfigCategory.MAINTENANCE.name());

		ScalePanel emptyPanel = new ScalePanel(ScaleMode.SCALE);
		emptyPanel.setOpaque(false);
		emptyPanel.setLayout(new BorderLayout());
		ScaleLabel lblEmpty = new ScaleLabel(I18n.t("config.searchNoResults"));
		lblEmpty.setHorizontalAlignment(SwingConstants.CENTER);
		lblEmpty.setForeground(SettingsUiKit.subtleTextColor());
		// The subtle color is reapplied on look-and-feel changes, so the label follows a theme
		// switch made while the dialog is open.
		lblEmpty.addPropertyChangeListener("UI", evt -> lblEmpty.setForeground(SettingsUiKit.subtleTextColor()));
		emptyPanel.add(lblEmpty, BorderLayout.CENTER);
		contentCardPanel.add(emptyPanel, EMPTY_CARD_KEY);

		root.add(contentCardPanel, BorderLayout.CENTER);

		// Footer
		ScalePanel footerContainer = new ScalePanel(ScaleMode.SCALE);
		footerContainer.setLayout(new BorderLayout());
		footerContainer.add(new JSeparator(), BorderLayout.NORTH);

		ScalePanel footerInner = new ScalePanel(ScaleMode.SCALE);
		footerInner.setLayout(new BorderLayout());
		footerInner.setBorder(new EmptyBorder(10, 16, 10, 16));

		ScalePanel leftFooter = new ScalePanel(ScaleMode.SCALE);
		leftFooter.setOpaque(false);
		leftFooter.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		cmdReset = new ScaleButton(I18n.t("common.reset"));
		cmdReset.addActionListener(new ResetHandler());
		leftFooter.add(cmdReset);

		ScalePanel rightFooter = new ScalePanel(ScaleMode.SCALE);
		rightFooter.setOpaque(false);
		rightFooter.setLayout(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		ScaleButton cmdCancel = new ScaleButton(I18n.t("common.cancel"));
		UiKit.styleSecondaryButton(cmdCancel);
		cmdCancel.addActionListener(new CancelHandler());
		ScaleButton cmdOk = new ScaleButton(I18n.t("common.ok"));
		UiKit.stylePrimaryButton(cmdOk);
		cmdOk.addActionListener(new OkHandler());
		// Enter triggers OK through the root pane's default button.
		getRootPane().setDefaultButton(cmdOk);
		rightFooter.add(cmdCancel);
		rightFooter.add(cmdOk);

		footerInner.add(leftFooter, BorderLayout.WEST);
		footerInner.add(rightFooter, BorderLayout.EAST);
		footerContainer.add(footerInner, BorderLayout.CENTER);
		root.add(footerContainer, BorderLayout.SOUTH);

		// When a query is carried over from a rebuild, setText already filters through the
		// document listener. The explicit call then keeps the remembered category when it still
		// matches. Without a query, selectCategory shows the chosen card directly.
		if (searchQuery!=null && !searchQuery.isEmpty()) {
			txtSearch.setText(searchQuery);
			filterCategories(currentCategory);
		} else {
			selectCategory(currentCategory);
		}
		updateTreePreviews();
		updateResetButtonState();
		scale(1.0d);
		App.applyWindowAppearance(this);
	}

	/**
	 * Wraps a page so it tracks the viewport width. Only vertical scrolling can appear, and long
	 * pages scroll instead of stretching the dialog.
	 */
	private ScaleScrollPane wrapScrollablePage(ScalePanel page) {
		ScrollablePageWrapper wrapper = new ScrollablePageWrapper(page);
		ScaleScrollPane scroll = new ScaleScrollPane(wrapper);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		return scroll;
	}

	private void onSearchChanged() {
		cmdClearSearch.setVisible(!txtSearch.getText().isEmpty());
		filterCategories(currentCategory);
	}

	/**
	 * Rebuilds the sidebar model from the categories whose panel keywords match the query, in
	 * ConfigCategory.values() order. If none match, the empty card is shown and the selection is
	 * left empty. Otherwise the preferred category stays selected when visible; if it is filtered
	 * out, the first visible one is chosen. For example, a query matching only MEDIA and TABLES
	 * while APPEARANCE is preferred selects MEDIA.
	 */
	private void filterCategories(ConfigCategory preferredCategory) {
		String query = txtSearch.getText();
		categoryModel.clear();
		for (ConfigCategory cat : ConfigCategory.values()) {
			if (SettingsUiKit.matchesSearch(query, keywordsForCategory(cat))) {
				categoryModel.addElement(cat);
			}
		}
		if (categoryModel.isEmpty()) {
			contentCards.show(contentCardPanel, EMPTY_CARD_KEY);
			return;
		}
		ConfigCategory toSelect = preferredCategory;
		boolean containsPreferred = false;
		for (int i = 0; i<categoryModel.size(); i++) {
			if (categoryModel.getElementAt(i)==toSelect) {
				containsPreferred = true;
				break;
			}
		}
		if (!containsPreferred) {
			toSelect = categoryModel.getElementAt(0);
		}
		// setSelectedValue also fires the list listener, which shows the card; the direct call
		// keeps the card correct even if the selection did not change.
		categoryList.setSelectedValue(toSelect, true);
		showCategoryCard(toSelect);
	}

	/**
	 * Each category's keywords come from its panel, so searches match the panel's current labels
	 * after a language rebuild.
	 */
	private List<String> keywordsForCategory(ConfigCategory cat) {
		return switch (cat) {
			case APPEARANCE -> appearancePanel.getSearchKeywords();
			case MEDIA -> mediaPanel.getSearchKeywords();
			case TABLES -> tablesPanel.getSearchKeywords();
			case TREE_LAYOUT -> treeLayoutPanel.getSearchKeywords();
			case TREE_CONTENT -> treeContentPanel.getSearchKeywords();
			case MAINTENANCE -> maintenancePanel.getSearchKeywords();
		};
	}

	/**
	 * Revalidate and repaint are needed because the new card may need a different layout inside
	 * the scroll pane.
	 */
	private void showCategoryCard(ConfigCategory category) {
		currentCategory = category;
		contentCards.show(contentCardPanel, category.name());
		contentCardPanel.revalidate();
		contentCardPanel.repaint();
	}

	/**
	 * Navigates the dialog to a specific settings category.
	 *
	 * @param category category card to show
	 */
	public void selectCategory(ConfigCategory category) {
		if (category==null) {
			return;
		}
		// A category already visible in the filtered list is selected directly by its index.
		for (int i = 0; i<categoryModel.size(); i++) {
			if (categoryModel.getElementAt(i)==category) {
				categoryList.setSelectedIndex(i);
				showCategoryCard(category);
				return;
			}
		}
		// When the category is hidden by the current search, clearing the text refills the list
		// through the document listener, so the category can then be selected.
		txtSearch.setText("");
		categoryList.setSelectedValue(category, true);
		showCategoryCard(category);
	}

	/**
	 * Returns the currently visible settings category.
	 *
	 * @return active category
	 */
	public ConfigCategory getSelectedCategory() {
		return currentCategory;
	}

	/**
	 * Returns category entries currently visible in the settings sidebar.
	 *
	 * @return visible category rows
	 */
	public List<ConfigCategory> getVisibleCategories() {
		List<ConfigCategory> visible = new ArrayList<>();
		for (int i = 0; i<categoryModel.size(); i++) {
			visible.add(categoryModel.getElementAt(i));
		}
		return visible;
	}

	/**
	 * Sets and applies the search query in the settings sidebar.
	 *
	 * @param query search text
	 */
	public void setSearchQuery(String query) {
		// A null query is treated as empty, which shows all categories. Filtering happens through
		// the document listener.
		txtSearch.setText(query!=null ? query : "");
	}

	/**
	 * Selects a theme and applies it.
	 *
	 * @param target theme to apply
	 */
	public void selectTheme(AppTheme target) {
		// A null target falls back to Light, as in applyInternal, and the choice is applied
		// immediately.
		if (target==null) {
			target = AppTheme.Light;
		}
		appearancePanel.setSelectedTheme(target);
		apply();
	}

	/**
	 * Returns the currently selected theme in the appearance panel.
	 *
	 * @return selected theme
	 */
	public AppTheme getSelectedTheme() {
		return appearancePanel.getSelectedTheme();
	}

	@Override
	public void apply() {
		applyInternal();
	}

	/**
	 * Writes every control value into App.config and reacts to theme and language changes. It
	 * returns false only when a language change is refused, in which case the combo is set back
	 * and nothing is written.
	 */
	private boolean applyInternal() {
		if (bulkUpdate) {
			updateTreePreviews();
			updateResetButtonState();
			return true;
		}
		AppTheme selectedTheme = appearancePanel.getSelectedTheme();
		if (selectedTheme==null) {
			selectedTheme = AppTheme.Light;
		}
		// A theme counts as changed when it differs from either the running theme or the stored
		// one. This covers a stored value that was changed earlier without switching the
		// look-and-feel.
		boolean themeChanged = selectedTheme!=App.getActiveTheme()
				|| selectedTheme!=App.config.getTheme();
		AppLanguage selectedLanguage = (AppLanguage)cboLanguage.getSelectedItem();
		if (selectedLanguage==null) {
			selectedLanguage = AppLanguage.German;
		}
		AppLanguage currentLanguage = I18n.getLanguage();
		boolean languageChanged = selectedLanguage!=currentLanguage;
		// The refusal path resets the combo inside bulkUpdate, so the combo's own apply call only
		// refreshes previews instead of re-entering this check.
		if (languageChanged && !ParentEditManager.getInstance().canChange(null)) {
			bulkUpdate = true;
			cboLanguage.setSelectedItem(currentLanguage);
			bulkUpdate = false;
			return false;
		}

		// The four node colors are read before the theme switch and handed back through
		// preserveColors afterwards, so the user's edited colors survive the change.
		Color nodeBgColor = treeContentPanel.getNodeBgColor();
		Color selfNodeBgColor = treeContentPanel.getSelfNodeBgColor();
		Color relNodeBgColor = treeContentPanel.getRelNodeBgColor();
		Color siblingNodeBgColor = treeContentPanel.getSiblingNodeBgColor();

		App.config.setTheme(selectedTheme);
		App.config.setLanguage(selectedLanguage);
		App.config.setImageCacheSize((Integer)cboImageCacheSize.getSelectedItem());
		List<String> editedFolders = mediaPanel.getMediaFolders();
		// The list is replaced only when it differs, and then with a new list, so App.config never
		// shares the panel's list instance.
		if (!Objects.equals(App.config.getDefaultMediaFolders(), editedFolders)) {
			App.config.setDefaultMediaFolders(new ArrayList<>(editedFolders));
		}
		writeGeneralFromControls(App.config.getGeneral());
		writeTreeFromControls(App.config.getTree());
		updateTreePreviews();

		if (themeChanged) {
			StammbaumFrame.getInstance().changeTheme(selectedTheme);
			treeContentPanel.preserveColors(nodeBgColor, selfNodeBgColor, relNodeBgColor, siblingNodeBgColor);
			appearancePanel.refreshThemeButtonStates();
			updateTreePreviews();
		}

		if (languageChanged) {
			StammbaumFrame.getInstance().changeLanguage(selectedLanguage);
			// The rebuild is deferred to a later event, after changeLanguage returns and the
			// current listener call finishes. The isDisplayable check skips it if the dialog was
			// disposed in the meantime.
			SwingUtilities.invokeLater(() -> {
				if (isDisplayable()) {
					rebuildUiForLanguage();
				}
			});
		} else if (!themeChanged) {
			// Without a theme or language switch, the frame is told to pick up the new config
			// values. After a theme switch, only this dialog is rescaled and repainted.
			StammbaumFrame.getInstance().updateConfig();
		} else {
			scale(1.0d);
			revalidate();
			repaint();
		}
		updateResetButtonState();
		return true;
	}

	private void writeGeneralFromControls(ConfigGeneral general) {
		tablesPanel.writeTo(general);
		// The zoom is taken from the slider's text, so that text must hold the integer value.
		general.setWidthZoom(Integer.parseInt(tslWidthZoom.getText()));
	}

	private void writeTreeFromControls(ConfigTree tree) {
		treeLayoutPanel.writeTo(tree);
		treeContentPanel.writeTo(tree);
	}

	/**
	 * Builds a ConfigTree from defaults overwritten by the tree controls. The two previews show
	 * unapplied edits without touching App.config.
	 */
	private void updateTreePreviews() {
		ConfigTree current = new ConfigTree();
		current.setDefault();
		writeTreeFromControls(current);
		treeLayoutPanel.getPreviewPanel().updatePreview(current);
		treeContentPanel.getPreviewPanel().updatePreview(current);
	}

	/**
	 * Captures every control value into fresh default-initialised configs before buildUi discards
	 * the old panels. It also keeps the selected category, search text, size and position, so the
	 * rebuilt dialog looks unchanged apart from its language.
	 */
	private void rebuildUiForLanguage() {
		AppTheme curTheme = getSelectedTheme();
		AppLanguage curLanguage = (AppLanguage)cboLanguage.getSelectedItem();
		if (curLanguage==null) {
			curLanguage = I18n.getLanguage();
		}
		Integer curCacheSize = (Integer)cboImageCacheSize.getSelectedItem();
		List<String> curMediaFolders = mediaPanel.getMediaFolders();
		ConfigGeneral curGeneral = new ConfigGeneral();
		curGeneral.setDefault();
		writeGeneralFromControls(curGeneral);
		ConfigTree curTree = new ConfigTree();
		curTree.setDefault();
		writeTreeFromControls(curTree);
		ConfigCategory selectedCat = currentCategory;
		String curSearch = txtSearch!=null ? txtSearch.getText() : "";

		Dimension curSize = getSize();
		Point loc = getLocation();
		bulkUpdate = true;
		try {
			setTitle(I18n.t("config.title"));
			buildUi(curTheme, curLanguage, curMediaFolders, curCacheSize,
					curGeneral, curTree, selectedCat, curSearch);
			Dimension min = getMinimumSize();
			// Keeps the previous size but never below the minimum size.
			setSize(Math.max(curSize.width, min.width), Math.max(curSize.height, min.height));
			setLocation(loc);
			revalidate();
			repaint();
		} finally {
			bulkUpdate = false;
			updateResetButtonState();
		}
	}

	/**
	 * Sets the cache size in App.config to 0 while updateConfig runs, then restores the size
	 * selected in the combo. The stored setting stays unchanged after the call.
	 */
	private void clearImageCache() {
		Integer cacheSize = (Integer)cboImageCacheSize.getSelectedItem();
		App.config.setImageCacheSize(0);
		StammbaumFrame.getInstance().updateConfig();
		App.config.setImageCacheSize(cacheSize);
	}

	private void resetScalingDefaults() {
		ConfigGeneral defaults = new ConfigGeneral();
		defaults.setDefault();
		bulkUpdate = true;
		tslWidthZoom.setValue(defaults.getWidthZoom());
		bulkUpdate = false;
		apply();
	}

	/**
	 * The section resets below all follow one pattern. They copy the current table controls into a
	 * config, overwrite only their own section's fields with defaults, and reload that config.
	 * Other table settings keep their edited values.
	 */
	private void resetRefInfosDefaults() {
		ConfigGeneral cur = new ConfigGeneral();
		cur.setDefault();
		writeGeneralFromControls(cur);
		ConfigGeneral defaults = new ConfigGeneral();
		defaults.setDefault();
		cur.setRefLastName(defaults.getRefLastName());
		cur.setRefNameOfBirth(defaults.getRefNameOfBirth());
		cur.setRefFirstName(defaults.getRefFirstName());
		cur.setRefDateOfBirth(defaults.getRefDateOfBirth());
		cur.setRefPlaceOfBirth(defaults.getRefPlaceOfBirth());
		cur.setRefDateOfDeath(defaults.getRefDateOfDeath());
		cur.setRefPlaceOfDeath(defaults.getRefPlaceOfDeath());
		// bulkUpdate stops readFrom's control events from applying a half-loaded state; a single
		// apply follows.
		bulkUpdate = true;
		tablesPanel.readFrom(cur);
		bulkUpdate = false;
		apply();
	}

	private void resetNavigationDefaults() {
		ConfigGeneral cur = new ConfigGeneral();
		cur.setDefault();
		writeGeneralFromControls(cur);
		ConfigGeneral defaults = new ConfigGeneral();
		defaults.setDefault();
		cur.setDefaultView(defaults.getDefaultView());
		cur.setMaxPersonHistory(defaults.getMaxPersonHistory());
		bulkUpdate = true;
		tablesPanel.readFrom(cur);
		bulkUpdate = false;
		// Unlike the other section resets, this one only updates the Reset button and does not
		// write the values to App.config here.
		updateResetButtonState();
	}

	private void resetPersonTablesDefaults() {
		ConfigGeneral cur = new ConfigGeneral();
		cur.setDefault();
		writeGeneralFromControls(cur);
		ConfigGeneral defaults = new ConfigGeneral();
		defaults.setDefault();
		cur.setMinRowHeightImage(defaults.getMinRowHeightImage());
		cur.setMinRowHeightNotes2(defaults.getMinRowHeightNotes2());
		bulkUpdate = true;
		tablesPanel.readFrom(cur);
		bulkUpdate = false;
		apply();
	}

	private void resetTreeDefaults() {
		ConfigTree defaults = new ConfigTree();
		defaults.setDefault();
		bulkUpdate = true;
		treeLayoutPanel.readFrom(defaults);
		treeContentPanel.readFrom(defaults);
		bulkUpdate = false;
		apply();
	}

	/**
	 * Restores defaults for zoom, tables and tree settings. Theme, language, image cache size and
	 * media folders are left as they are.
	 */
	private void resetAllDefaults() {
		ConfigGeneral genDefaults = new ConfigGeneral();
		genDefaults.setDefault();
		ConfigTree treeDefaults = new ConfigTree();
		treeDefaults.setDefault();
		bulkUpdate = true;
		tslWidthZoom.setValue(genDefaults.getWidthZoom());
		tablesPanel.readFrom(genDefaults);
		treeLayoutPanel.readFrom(treeDefaults);
		treeContentPanel.readFrom(treeDefaults);
		bulkUpdate = false;
		apply();
	}

	/**
	 * Any exception is printed and reported in an error dialog, and false is returned so OK keeps
	 * the dialog open.
	 */
	private boolean save() {
		try {
			JsonPersistManager.saveConfig();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, I18n.t("error.configSave"), I18n.t("dialog.error"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Compares each control against the snapshot taken at open. The first difference returns true.
	 * The Reset button and the cancel prompt depend on the result.
	 */
	private boolean changed() {
		if (!Objects.equals(getSelectedTheme(), theme)) {
			return true;
		}
		if (!Objects.equals(cboLanguage.getSelectedItem(), language)) {
			return true;
		}
		if (!Objects.equals(cboImageCacheSize.getSelectedItem(), imageCacheSize)) {
			return true;
		}
		if (!Objects.equals(mediaPanel.getMediaFolders(), defaultMediaFolders)) {
			return true;
		}
		// The slider value is compared with equals; both sides are Integer values.
		if (!tslWidthZoom.getValue().equals(configGeneral.getWidthZoom())) {
			return true;
		}
		if (tablesPanel.isChangedAgainst(configGeneral)) {
			return true;
		}
		if (treeLayoutPanel.isChangedAgainst(configTree)) {
			return true;
		}
		if (treeContentPanel.isChangedAgainst(configTree)) {
			return true;
		}
		return false;
	}

	/**
	 * cmdReset is null until the footer is first built, and panel callbacks can arrive before
	 * that.
	 */
	private void updateResetButtonState() {
		if (cmdReset!=null) {
			cmdReset.setEnabled(changed());
		}
	}

	/**
	 * Loads the snapshot into all controls under bulkUpdate and then applies it fully, so
	 * App.config, theme and language go back to their state at open. It returns false when the
	 * language revert is refused.
	 */
	private boolean reset() {
		bulkUpdate = true;
		appearancePanel.setSelectedTheme(theme);
		cboLanguage.setSelectedItem(language);
		tslWidthZoom.setValue(configGeneral.getWidthZoom());
		cboImageCacheSize.setSelectedItem(imageCacheSize);
		mediaPanel.setMediaFolders(defaultMediaFolders);
		tablesPanel.readFrom(configGeneral);
		treeLayoutPanel.readFrom(configTree);
		treeContentPanel.readFrom(configTree);
		bulkUpdate = false;
		return applyInternal();
	}

	/**
	 * Reset to default panel views of persons
	 */
	class ViewsResetHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Loads the bundled config.txt through the system class loader and merges it into
				// App.config. The merged config is saved before the UI models are updated.
				URL url = ClassLoader.getSystemClassLoader().getResource("config.txt");
				Config systemConfig = JsonPersistManager.loadConfig(url);
				App.config.merge(systemConfig);
				JsonPersistManager.saveConfig();
				// now sync changes with persisted views of UI
				FilterPanel<Person> fp = StammbaumFrame.getInstance().getPersonView().getTablePanel().getFilterPanel();
				resetViews(fp, systemConfig);
				FilterPanel<Person> fp2 = StammbaumFrame.getInstance().getPersonView2().getTablePanel().getFilterPanel();
				resetViews(fp2, systemConfig);
			} catch (Exception ex) {
				// Any failure while loading, saving or syncing the views is only printed, and the
				// dialog stays as it is.
				ex.printStackTrace();
			}
		}

		/**
		 * Adds any bundled view whose name is missing from the model. If a bundled view has the
		 * same name as the edit manager's current view, that view is replaced with the bundled
		 * one. Other existing views with matching names stay unchanged.
		 */
		private void resetViews(FilterPanel<Person> fp, Config systemConfig) {
			SortedComboBoxModel<View> vm = fp.getViewsModel();
			FilterEditManager<Person> fem = fp.getEditPanel().getEM();
			View currentView = fem.getCurrentView();
			for (View view : systemConfig.getPersonsViews()) {
				if (vm.getItemByString(view.getName())==null) {
					vm.addElement(view);
				} else if (view.getName().equals(currentView.getName())) {
					fem.setCurrentView(view);
				}
			}
		}
	}

	/**
	 * Reset all standard panel views
	 */
	class OverviewStandardResetHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// The column lists are emptied; after the panels are reset to their standard layouts
			// the first person view writes those layouts back, so OK saves them.
			App.config.setContactsViewColumns(null);
			App.config.setAddressesViewColumns(null);
			App.config.setJobsViewColumns(null);
			App.config.setEventsViewColumns(null);
			App.config.setRelationsViewColumns(null);
			App.config.setRelativesViewColumns(null);
			App.config.setMediaViewColumns(null);
			PersonPanel pp = StammbaumFrame.getInstance().getPersonView().getPersonPanel();
			pp.resetConfig();
			pp.writeConfig();
			pp = StammbaumFrame.getInstance().getPersonView2().getPersonPanel();
			pp.resetConfig();
		}
	}

	class CancelHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Without changes the dialog closes at once. With changes the user must confirm, and
			// the dialog stays open if the revert is refused.
			if (changed()) {
				int res = JOptionPane.showConfirmDialog(ConfigDialog.this,
						I18n.t("pm.discardPrompt", "").trim(), I18n.t("dialog.discardTitle"),
						JOptionPane.YES_NO_OPTION);
				if (res!=JOptionPane.YES_OPTION) {
					return;
				}
				if (!reset()) {
					return;
				}
			}
			dispose();
		}
	}

	class ResetHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			reset();
		}
	}

	class OkHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// OK applies first and saves only if the apply succeeded. The dialog closes only after
			// a successful save.
			if (!applyInternal()) {
				return;
			}
			if (save()) {
				dispose();
			}
		}
	}

	private static final class ContentSurfacePanel extends ScalePanel {

		private static final long serialVersionUID = 1L;

		ContentSurfacePanel(CardLayout layout) {
			super(ScaleMode.SCALE);
			setLayout(layout);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Fills the whole card area with the page background after the default painting.
			g.setColor(SettingsUiKit.pageBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	private static final class SidebarPanel extends ScalePanel {

		private static final long serialVersionUID = 1L;

		SidebarPanel() {
			super(ScaleMode.SCALE);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Fills the sidebar background and then draws a 1 px divider in the last column; for
			// example, a width of 252 puts the line at x=251.
			g.setColor(SettingsUiKit.sidebarBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(SettingsUiKit.cardBorderColor());
			g.fillRect(getWidth() - 1, 0, 1, getHeight());
		}
	}

	/** Page inset for category cards; viewport width tracks the scroll pane. */
	private static final class ScrollablePageWrapper extends ScalePanel implements Scrollable {

		private static final long serialVersionUID = 1L;

		/**
		 * The page sits in NORTH so it keeps its preferred height instead of being stretched. The
		 * border adds the page inset of 16 px vertically and 18 px horizontally.
		 */
		ScrollablePageWrapper(ScalePanel page) {
			super(ScaleMode.SCALE);
			setOpaque(false);
			setLayout(new BorderLayout());
			setBorder(new EmptyBorder(16, 18, 16, 18));
			add(page, BorderLayout.NORTH);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			// One wheel or arrow step scrolls 16 px; a page step scrolls 64 px.
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 64;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Tracking the width removes horizontal scrolling and makes the page follow the dialog
			// width. Height is not tracked, so taller pages scroll vertically.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}

	/**
	 * One row panel is reused for every cell. Each call sets the selected flag and label state
	 * just before Swing paints that row.
	 */
	static final class CategoryListRenderer implements ListCellRenderer<ConfigCategory> {

		private final ScalePanel rowPanel = new ScalePanel(ScaleMode.SCALE) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				// A selected row gets a rounded pill inset 1 px at top and bottom with arc 10. It
				// is painted before super, and since the panel is not opaque the pill shows
				// through.
				if (selected) {
					Graphics2D g2 = (Graphics2D)g.create();
					try {
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g2.setColor(SettingsUiKit.pillSelectionBackground());
						g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 1, getWidth(), getHeight() - 2, 10, 10));
					} finally {
						g2.dispose();
					}
				}
				super.paintComponent(g);
			}
		};

		private final ScaleLabel label;

		boolean selected;

		CategoryListRenderer() {
			rowPanel.setOpaque(false);
			rowPanel.setLayout(new BorderLayout());
			rowPanel.setBorder(new EmptyBorder(6, 10, 6, 10));
			label = new ScaleLabel();
			label.setIconTextGap(10);
			rowPanel.add(label, BorderLayout.CENTER);
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends ConfigCategory> list, ConfigCategory value,
				int index, boolean isSelected, boolean cellHasFocus) {
			selected = isSelected;
			if (value!=null) {
				label.setText(value.getTitle());
				label.setIcon(new SettingsUiKit.CategoryIcon(value, isSelected));
			} else {
				label.setText("");
				label.setIcon(null);
			}
			Font base = UIManager.getFont("Label.font");
			if (base!=null) {
				// Selected rows use a bold variant of the current look-and-feel label font. It is
				// fetched on each call, so theme changes take effect.
				label.setFont(base.deriveFont(isSelected ? Font.BOLD : Font.PLAIN));
			}
			Color fg = isSelected
					? SettingsUiKit.pillSelectionForeground()
					: UIManager.getColor("Label.foreground");
			// When the look-and-feel provides no label foreground, a light or dark fixed color is
			// chosen to match the theme.
			if (fg==null) {
				fg = ColorUtil.isDarkTheme()
						? new Color(220, 224, 232)
						: new Color(30, 34, 42);
			}
			label.setForeground(fg);
			return rowPanel;
		}
	}
}
