/*
 * Builds and drives the application's single main window. It loads the configuration, creates the
 * menu bar, the file choosers and the two person views, and sends each menu action, file drop and
 * startup argument to the persistence managers. Opening a database may first offer an
 * Access-to-SQLite conversion, then runs a fixed sequence of DbManager loads, then starts the
 * person views and the background media services; imports close and reopen the active database to
 * reload it. Long imports and exports run as ProgressDialog tasks whose exceptions are carried
 * back in one-element arrays and reported after the dialog returns. Theme and language changes
 * refresh or rebuild the UI in place, saving and restoring dividers, persons, tabs and filters
 * around the rebuild.
 */
package de.soldetia.code.stammbaum.ui;

import com.formdev.flatlaf.FlatLaf;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.admin.UpdateHandler;
import de.soldetia.code.stammbaum.control.PersonComparator;
import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.model.AppTheme;
import de.soldetia.code.stammbaum.model.CompareIgnore;
import de.soldetia.code.stammbaum.model.Config;
import de.soldetia.code.stammbaum.model.ConfigDatabase;
import de.soldetia.code.stammbaum.model.DatabaseType;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaType;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Persons;
import de.soldetia.code.stammbaum.model.View;
import de.soldetia.code.stammbaum.persist.AccessToSqliteConverter;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.persist.ExcelManager;
import de.soldetia.code.stammbaum.persist.ExportFilter;
import de.soldetia.code.stammbaum.persist.GedComManager;
import de.soldetia.code.stammbaum.persist.GenMasterManager;
import de.soldetia.code.stammbaum.persist.ImageManager;
import de.soldetia.code.stammbaum.persist.JsonPersistManager;
import de.soldetia.code.stammbaum.persist.MediaContentAutoClassifier;
import de.soldetia.code.stammbaum.persist.MediaFingerprintStore;
import de.soldetia.code.stammbaum.persist.MediaPathTracker;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.comp.ButtonGroupButtonModel;
import de.soldetia.code.stammbaum.ui.comp.ButtonGroupModel;
import de.soldetia.code.stammbaum.ui.comp.CanvasPanel;
import de.soldetia.code.stammbaum.ui.comp.FilterPanel;
import de.soldetia.code.stammbaum.ui.comp.ProgressDialog;
import de.soldetia.code.stammbaum.ui.comp.SafeFileChooser;
import de.soldetia.code.stammbaum.ui.favorites.FavoritesMenuManager;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryDialog;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;
import de.soldetia.code.stammbaum.ui.media.MediaTableModel;
import de.soldetia.code.stammbaum.ui.media.MediaTablePanel;
import de.soldetia.code.stammbaum.ui.pm.ParentEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleButton;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleContainer;
import de.soldetia.code.stammbaum.ui.scale.ScaleDialog;
import de.soldetia.code.stammbaum.ui.scale.ScaleFrame;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.ui.scale.ScaleRadioButton;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.Install4jBridge;
import de.soldetia.code.stammbaum.util.NameUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Main frame held as a process-wide singleton in theInstance; the constructor refuses a second
 * instance, and other code reaches the frame through getInstance.
 */
public class StammbaumFrame extends ScaleFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Client property key under which each file chooser stores the LookAndFeel object its UI was
	 * last built for; ensureFileChooserUI compares against it by identity, so choosers are
	 * refreshed lazily after a theme change.
	 */
	private static final String FILE_CHOOSER_LAF_KEY = "stammbaum.laf";

	/**
	 * Shared listener for the entries of the recently used menu, which updateLastUsed builds.
	 */
	private class OpenHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// canChange(null) is the gate used before anything that replaces the shown data; when
			// it returns false the open request is dropped.
			if(!ParentEditManager.getInstance().canChange(null)) {
				return;
			}
			JMenuItem mi = (JMenuItem) e.getSource();
			// updateLastUsed stores the ConfigDatabase on each item under this key, so the stored
			// settings are reused; an item without the property falls back to its text as a file
			// name.
			Object prop = mi.getClientProperty("configDatabase");
			if(prop instanceof ConfigDatabase cd) {
				openDatabase(cd);
			} else {
				openDatabase(mi.getText());
			}
		}

	}

	/**
	 * Handles every exit path: the Exit menu item, the window close button and the macOS quit
	 * handler all call it, the last two with a null event, which works because the event is never
	 * read.
	 */
	private class ExitHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			ImageManager.printMemoryStatistics();
			// If saveAll returns false, the exit stops here and the window stays open.
			if(!saveAll()) {
				return;
			}
			// Background media services are shut down before the frame is disposed and the JVM
			// exits with status 0.
			MediaPathTracker.getInstance().shutdown();
			MediaContentAutoClassifier.getInstance().shutdown();
			dispose();
			System.exit(0);
		}

	}

	/**
	 * Set once by the constructor and null until then, so getInstance returns null before the
	 * frame exists.
	 */
	private static StammbaumFrame theInstance = null;

	/**
	 * Menu items that only make sense with an open database; updateStates enables or disables all
	 * of them together from DbManager.isConnected.
	 */
	private List<JMenuItem> sessionMenuItems;
	private SafeFileChooser configFileChooser, gedcomImportFileChooser;
	private JFileChooser genmasterXmlImportFileChooser;
	private SafeFileChooser gedcomExportFileChooser;
	private JFileChooser genmasterXmlExportFileChooser;
	private SafeFileChooser excelFileChooser, pngFileChooser;
	private ButtonGroupModel<ViewType> viewModel;
	private JMenuItem miSimpleView, miCompareView;
	private PersonViews personViews;
	private JMenu menuLastUsed;
	private JMenuItem miConfig;
	private FavoritesMenuManager favoritesMenuManager;
	private JMenu menuEdit;
	private JMenuItem miScripts;

	private JMenu menuView;
	private JMenuItem miLicenseAndUpdate;
	/**
	 * Created near the end of initMainUi, so it is null during the first part of construction; the
	 * move listener and changeLanguage check it before use.
	 */
	private CompareIgnoresDialog ciDialog;
	private OpenHandler openHandler;
	private ExitHandler exitHandler;
	/**
	 * Mirrors whether a ConfigDialog is open; the macOS preferences handler checks it so a second
	 * dialog is not opened, and setConfigDialogOpen also toggles the matching menu items.
	 */
	private boolean configDialogOpen = false;
	/**
	 * Kept in a field so changeLanguage can tell it apart from other component listeners and leave
	 * it registered when it removes the rest.
	 */
	private ComponentListener frameComponentListener;

	public StammbaumFrame() {
		// A second construction throws IllegalStateException, which keeps theInstance pointing at
		// the one frame.
		if(theInstance != null)
			throw new IllegalStateException();
		theInstance = this;

		// Configuration and translations must be ready before anything calls I18n.t, which the
		// file choosers and menus below do.
		loadConfig();
		App.applyWindowAppearance(this);
		try {
			// The icon is read from the classpath; an IOException is only printed and the frame
			// keeps its default icon.
			URL url = ClassLoader.getSystemClassLoader().getResource("logo_1x.png");
			setIconImage(ImageIO.read(url));
		} catch(IOException ex) {
			ex.printStackTrace();
		}
		setSize(1080, 768);

		openHandler = new OpenHandler();
		exitHandler = new ExitHandler();
		// Closing the window does nothing by itself; the listener below sends the close request
		// through the exit handler, so saveAll can still cancel it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exitHandler.actionPerformed(null);
			}
		});

		ImageManager.printMemoryStatistics();

		// File choosers are created before the menus, whose actions use them.
		initFileChoosers();
		initMainUi();

		// macOS: About-, Einstellungs- und Beenden-Handler der System-Menüleiste registrieren.
		App.registerMacDesktopHandlers(
			() -> new AboutDialog(this),
			() -> { if (!configDialogOpen) { new ConfigDialog(this); } },
			() -> exitHandler.actionPerformed(null));

		// The views start on Persons.DUMMY so they hold a person object before any database is
		// opened.
		personViews.init(Persons.DUMMY);

		frameComponentListener = new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent e) {
				// Each move triggers a rescale and re-centres the open compare-ignores and
				// favorites dialogs over the frame.
				scale(1);
				if(ciDialog != null) {
					ciDialog.setLocationRelativeTo(StammbaumFrame.this);
				}
				if(favoritesMenuManager != null && favoritesMenuManager.getDialog() != null) {
					favoritesMenuManager.getDialog().setLocationRelativeTo(StammbaumFrame.this);
				}
			}
		};
		addComponentListener(frameComponentListener);

		// The divider location is set only after setVisible, once the split panel has its
		// displayed size.
		setVisible(true);

		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					personViews.setDividerLocation();
				}
			});
		} catch (Exception e1) {}

		// Deferred to a later event-queue turn: a file given as the first program argument wins
		// over the last used database, and with neither the frame stays empty.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				scale(1);
				personViews.initConfig();
				if(App.args0 != null) {
					openDatabase(App.args0);
				} else if(App.config.getLastDatabaseConfig() != null) {
					openDatabase(App.config.getLastDatabaseConfig());
				}
			}
		});
	}

	// needs to be called when a database is open already
	private void importGedcomFile(String fileName) {
		// The active database is remembered so it can be closed and reopened after the import,
		// which reloads everything the import wrote.
		ConfigDatabase currentDb = DbManager.getActiveDatabase();
		// A one-element array lets the anonymous task hand an exception back, because an inner
		// class may only capture effectively final locals.
		Exception[] importException = new Exception[1];
		ProgressDialog progressDialog = ProgressDialog.getInstance();
		ProgressDialog.ProgressTask task = progressDialog.new ProgressTask() {
			@Override
			public void run() {
				try {
					GedComManager.importFile(fileName);
				} catch(Exception ex) {
					importException[0] = ex;
				} finally {
					// Progress reaches 100 whether the import succeeds or throws.
					setProgress(100);
				}
			}
		};
		// The captured exception is checked right after open returns, so this relies on open
		// returning only once the task has finished.
		progressDialog.open(I18n.t("frame.progress.importGedcom"), task);
		if(importException[0] != null) {
			importException[0].printStackTrace();
			JOptionPane.showMessageDialog(StammbaumFrame.this, I18n.t("frame.error.importFile", fileName),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
		} else {
			// Only on success is the database reopened; on failure the current data stays loaded
			// and an error message names the file.
			closeDatabase();
			openDatabase(currentDb);
		}
	}

	/**
	 * Creates all seven choosers starting in App.DOC_DIR; it runs again on every language change,
	 * so titles and action texts are retranslated.
	 */
	private void initFileChoosers() {
		configFileChooser = new SafeFileChooser(App.DOC_DIR,
				I18n.t("frame.fileType.config"), "txt");
		configFileChooser.setActionText(I18n.t("common.import"));
		gedcomImportFileChooser = new SafeFileChooser(App.DOC_DIR,
				I18n.t("frame.fileType.gedcom"), "ged");
		gedcomImportFileChooser.setActionText(I18n.t("common.import"));
		// GenMaster import and export work on directories, so these two are plain JFileChooser
		// instances limited to directories and without the accept-all filter.
		genmasterXmlImportFileChooser = new JFileChooser(App.DOC_DIR);
		genmasterXmlImportFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		genmasterXmlImportFileChooser.setAcceptAllFileFilterUsed(false);
		genmasterXmlImportFileChooser.setDialogTitle(I18n.t("common.import"));
		genmasterXmlImportFileChooser.setApproveButtonText(I18n.t("common.import"));
		gedcomExportFileChooser = new SafeFileChooser(App.DOC_DIR,
				I18n.t("frame.fileType.gedcom"), "ged");
		gedcomExportFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		gedcomExportFileChooser.setActionText(I18n.t("common.export"));
		genmasterXmlExportFileChooser = new JFileChooser(App.DOC_DIR);
		genmasterXmlExportFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		genmasterXmlExportFileChooser.setAcceptAllFileFilterUsed(false);
		genmasterXmlExportFileChooser.setDialogTitle(I18n.t("common.export"));
		genmasterXmlExportFileChooser.setApproveButtonText(I18n.t("common.export"));
		excelFileChooser = new SafeFileChooser(App.DOC_DIR,
				I18n.t("frame.fileType.excel"), "xlsx");
		excelFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		excelFileChooser.setActionText(I18n.t("common.export"));
		pngFileChooser = new SafeFileChooser(App.DOC_DIR,
				I18n.t("frame.fileType.png"), "png");
		pngFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		pngFileChooser.setActionText(I18n.t("common.export"));
		// Stamps every new chooser with the current LookAndFeel so ensureFileChooserUI does not
		// rebuild them on first use.
		markFileChoosersLaf();
	}

	/**
	 * Builds the person views and the whole menu bar; changeLanguage also calls it after clearing
	 * the content pane, so everything created here must tolerate being built again.
	 */
	private void initMainUi() {
		// A fresh list each time, so items of a replaced menu bar are no longer switched by
		// updateStates.
		sessionMenuItems = new ArrayList<>();
		personViews = new PersonViews();
		add(personViews.getPersonView());
		JMenuBar menubar = new JMenuBar();
		setJMenuBar(menubar);
		JMenu menu;
		JMenuItem mi;
		menubar.add(menu = new JMenu(I18n.t("frame.menu.file")));
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.connectDb")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!ParentEditManager.getInstance().canChange(null)) {
					return;
				}
				final DatabaseConnectionDialog dlg = new DatabaseConnectionDialog(
						StammbaumFrame.this, DatabaseConnectionDialog.Mode.CONNECT);
				if (dlg.getResult() != null) {
					StammbaumFrame.this.openDatabase(dlg.getResult());
				}
			}
		});
		menu.add(menuLastUsed = new JMenu(I18n.t("frame.menu.recent")));
		// Needs menuLastUsed assigned on the previous line; updateLastUsed fills it from the
		// stored recent list.
		updateLastUsed();
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.close")));
		sessionMenuItems.add(mi);
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!ParentEditManager.getInstance().canChange(null)) {
					return;
				}
				closeDatabase();
			}
		});
		menu.addSeparator();
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.importConfig")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					if(!openOpenFileChooser(configFileChooser)) {
						return;
					}
					// A loaded config is migrated for media view columns to its stored version and
					// merged into the running one; a null result skips the merge, but the current
					// config is still saved.
					Config config = JsonPersistManager.loadConfig(configFileChooser.getSelectedFile());
					if (config != null) {
						UpdateHandler.migrateMediaViewColumns(config, config.getVersion());
						App.config.merge(config);
					}
					JsonPersistManager.saveConfig();
					// Theme and language are switched only when they differ from the active ones;
					// the language change also needs the edit manager's consent because it
					// rebuilds the whole window.
					if(App.config.getTheme() != null && App.config.getTheme() != App.getActiveTheme()) {
						changeTheme(App.config.getTheme());
					}
					if(App.config.getLanguage() != I18n.getLanguage()
							&& ParentEditManager.getInstance().canChange(null)) {
						changeLanguage(App.config.getLanguage());
					}
					// The views reread the merged config and reset, then updateConfig refreshes
					// caches, the title and the background media services.
					personViews.initConfig();
					personViews.resetPersonsViews();
					updateConfig();
				} catch(Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(StammbaumFrame.this, I18n.t("frame.error.import"),
							I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.importDefaultConfig")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The default config is read as config.txt from the classpath and merged like
					// a user file, but without the version migration.
					URL url = ClassLoader.getSystemClassLoader().getResource("config.txt");
					Config config = JsonPersistManager.loadConfig(url);
					App.config.merge(config);
					JsonPersistManager.saveConfig();
					if(App.config.getTheme() != null && App.config.getTheme() != App.getActiveTheme()) {
						changeTheme(App.config.getTheme());
					}
					if(App.config.getLanguage() != I18n.getLanguage()
							&& ParentEditManager.getInstance().canChange(null)) {
						changeLanguage(App.config.getLanguage());
					}
					personViews.resetPersonsViews();
					MediaPathTracker.getInstance().onConfigUpdated();
					MediaContentAutoClassifier.getInstance().enqueueAllUnclassified();
				} catch(Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(StammbaumFrame.this, I18n.t("frame.error.import"),
							I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.importDbConn")));
		sessionMenuItems.add(mi);
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!ParentEditManager.getInstance().canChange(null)) {
					return;
				}
				final DatabaseConnectionDialog dlg = new DatabaseConnectionDialog(
						StammbaumFrame.this, DatabaseConnectionDialog.Mode.IMPORT);
				if (dlg.getResult() != null) {
					StammbaumFrame.this.importDatabase(dlg.getResult());
				}
			}
		});
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.convertDb")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!ParentEditManager.getInstance().canChange(null)) {
					return;
				}
				// Conversion picks an .accdb file, converts it to a suggested SQLite target and
				// opens the result; a failed conversion returns null and nothing is opened.
				SafeFileChooser chooser = new SafeFileChooser(App.DOC_DIR,
						I18n.t("frame.fileType.accdb"), "accdb");
				chooser.setActionText(I18n.t("frame.menu.convertDb"));
				if (!openOpenFileChooser(chooser)) {
					return;
				}
				File src = chooser.getSelectedFile();
				ConfigDatabase converted = convertAccessFileToSqlite(src,
						AccessToSqliteConverter.suggestTarget(src));
				if (converted != null) {
					openDatabase(converted);
				}
			}
		});
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.importGedcom")));
		sessionMenuItems.add(mi);
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!ParentEditManager.getInstance().canChange(null)) {
					return;
				}
				if(!openOpenFileChooser(gedcomImportFileChooser)) {
					return;
				}
				importGedcomFile(gedcomImportFileChooser.getSelectedFile().toString());
			}
		});
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.importGenMaster")));
		sessionMenuItems.add(mi);
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!ParentEditManager.getInstance().canChange(null)) {
					return;
				}
				if(!openOpenFileChooser(genmasterXmlImportFileChooser)) {
					return;
				}
				String fileName = genmasterXmlImportFileChooser.getSelectedFile().toString();
				ConfigDatabase currentDb = DbManager.getActiveDatabase();
				Exception[] importException = new Exception[1];
				ProgressDialog progressDialog = ProgressDialog.getInstance();
				ProgressDialog.ProgressTask task = progressDialog.new ProgressTask() {
					@Override
					public void run() {
						try {
							GenMasterManager.importDirectory(fileName);
						} catch(Exception ex) {
							importException[0] = ex;
						} finally {
							setProgress(100);
						}
					}
				};
				progressDialog.open(I18n.t("frame.progress.importGenMaster"), task);
				if(importException[0] != null) {
					importException[0].printStackTrace();
					JOptionPane.showMessageDialog(StammbaumFrame.this,
							I18n.t("frame.error.importFile", fileName),
							I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				} else {
					closeDatabase();
					openDatabase(currentDb);
				}
			}
		});
		menu.addSeparator();
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.exportGedcom")));
		sessionMenuItems.add(mi);
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The export scope dialog runs first; cancelling it stops before any file is
				// chosen.
				ExportFilter exportFilter = askExportFilter();
				if (exportFilter == null) {
					return;
				}
				// The suggested name comes from the database; a null or blank name falls back to
				// the translated application title.
				String defaultName = DbManager.getDefaultExportBaseName();
				if (defaultName == null || defaultName.isBlank()) {
					defaultName = I18n.t("app.title");
				}
				if (!openSaveFileChooser(gedcomExportFileChooser, defaultName, "ged")) {
					return;
				}
				File file = gedcomExportFileChooser.getSelectedFile();
				Exception[] exportException = new Exception[1];
				ProgressDialog progressDialog = ProgressDialog.getInstance();
				ProgressDialog.ProgressTask task = progressDialog.new ProgressTask() {
					@Override
					public void run() {
						try {
							GedComManager.exportFile(file.toString(), exportFilter);
						} catch(Exception ex) {
							exportException[0] = ex;
						} finally {
							setProgress(100);
						}
					}
				};
				progressDialog.open(I18n.t("frame.progress.exportGedcom"), task);
				// An exception from the background task is rethrown here, so task failures and a
				// failing success dialog end in the same error message.
				try {
					if(exportException[0] != null) {
						throw exportException[0];
					}
					confirmExport(file);
				} catch(Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(StammbaumFrame.this, I18n.t("frame.error.export"),
							I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.exportGenMaster")));
		sessionMenuItems.add(mi);
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The export target is a directory, so an open dialog restricted to directories is
				// used instead of a save dialog.
				if(!openOpenFileChooser(genmasterXmlExportFileChooser)) {
					return;
				}
				File dir = genmasterXmlExportFileChooser.getSelectedFile();
				Exception[] exportException = new Exception[1];
				ProgressDialog progressDialog = ProgressDialog.getInstance();
				ProgressDialog.ProgressTask task = progressDialog.new ProgressTask() {
					@Override
					public void run() {
						try {
							GenMasterManager.exportDirectory(dir.toString());
						} catch(Exception ex) {
							exportException[0] = ex;
						} finally {
							setProgress(100);
						}
					}
				};
				progressDialog.open(I18n.t("frame.progress.exportGenMaster"), task);
				try {
					if(exportException[0] != null) {
						throw exportException[0];
					}
					confirmExport(dir);
				} catch(Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(StammbaumFrame.this, I18n.t("frame.error.export"),
							I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.exportPersons")));
		sessionMenuItems.add(mi);
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Exports the persons table of the first view, not of the active view.
				exportExcel(I18n.t("common.persons"), I18n.t("common.persons"), getPersonView().getTable());
			}
		});
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.exportRelatives")));
		sessionMenuItems.add(mi);
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PersonView pv = getActivePersonView();
				if (pv == null) {
					return;
				}
				// The relatives table of the active view is exported under a file name derived
				// from that view's person.
				String fileName = pv.getPerson().toFileName();
				JTable table = pv.getPersonPanel().getRelativesPanel().getTable();
				exportExcel(I18n.t("frame.export.relativesTitle"), fileName, table);
			}
		});
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.exportTree")));
		sessionMenuItems.add(mi);
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PersonView pv = getActivePersonView();
				Person person = pv != null ? pv.getPerson() : null;
				// No export for an empty view or for a person whose id is 0 or negative.
				if(person == null || person.getId() <= 0) {
					return;
				}
				try {
					if(!openSaveFileChooser(pngFileChooser, person.toFileName(), "png")) {
						return;
					}
					File file = pngFileChooser.getSelectedFile();
					PersonPanel personPanel = pv.getPersonPanel();
					TreePanel treePanel = personPanel.getTreePanel();
					int zoom = treePanel.getScrollPanel().getZoom();
					// Zoom und Scrollposition sichern, um sie nach dem Export wiederherzustellen.
					Point viewPosition = treePanel.getScrollPanel().getViewport().getViewPosition();
					try {
						// The tree is rendered at zoom 200 and validated so the saved image uses
						// that layout; finally restores the previous zoom and scroll position even
						// if saving fails.
						treePanel.getScrollPanel().setZoom(200);
						treePanel.validate();
						CanvasPanel canvasPanel = treePanel.main;
						ImageManager.savePanel(canvasPanel, file);
					} finally {
						treePanel.getScrollPanel().setZoom(zoom);
						treePanel.getScrollPanel().getViewport().setViewPosition(viewPosition);
					}
					confirmExport(file);
				} catch(Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(StammbaumFrame.this, I18n.t("frame.error.export"),
							I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		menu.addSeparator();
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.exit")));
		// Exit shares its handler with the window close button.
		mi.addActionListener(exitHandler);

		menubar.add(menu = menuEdit = new JMenu(I18n.t("frame.menu.edit")));
		menu.add(miConfig = new JMenuItem(I18n.t("frame.menu.config")));
		miConfig.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new ConfigDialog(StammbaumFrame.this);
			}
		});
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.kinship")));
		sessionMenuItems.add(mi);
		// Opens a kinship dialog for whichever view is active when the item is chosen.
		mi.addActionListener(e -> new KinshipDialog(this, getActivePersonView()));
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.compareIgnores")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ciDialog.setVisible(true);
			}
		});
		// The scripts item is built here but placed into the edit menu by
		// updateScriptsMenuVisibility, which also registers it as a session item.
		miScripts = new JMenuItem(I18n.t("frame.menu.scripts"));
		miScripts.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new ScriptsDialog(StammbaumFrame.this);
			}
		});
		updateScriptsMenuVisibility();

		// Choosing a favorite is forwarded to the select handler of the view active at that
		// moment; with no active view it is ignored.
		favoritesMenuManager = new FavoritesMenuManager(e -> {
			PersonView activePv = getActivePersonView();
			if(activePv != null) {
				activePv.getSelectPersonHandler().actionPerformed(e);
			}
		});
		// Selections reach the favorites menu only from the view that is currently active, so the
		// inactive compare view does not change the favorites state.
		getPersonView().addSelectionListener(p -> {
			if(getActivePersonView() == getPersonView()) {
				favoritesMenuManager.getSelectedHandler().onSelected(p);
			}
		});
		getPersonView2().addSelectionListener(p -> {
			if(getActivePersonView() == getPersonView2()) {
				favoritesMenuManager.getSelectedHandler().onSelected(p);
			}
		});
		menubar.add(favoritesMenuManager.createMenu());

		menubar.add(this.menuView = new JMenu(I18n.t("frame.menu.view")));
		// Both view items share one ButtonGroupModel, each tagged with its ViewType.
		viewModel = new ButtonGroupModel<>();
		menuView.add(this.miSimpleView = new JRadioButtonMenuItem(I18n.t("frame.menu.simpleView")));
		miSimpleView.setModel(new ButtonGroupButtonModel<ViewType>(ViewType.Simple));
		viewModel.add(miSimpleView);
		menuView.add(this.miCompareView = new JRadioButtonMenuItem(I18n.t("frame.menu.compareView")));
		miCompareView.setModel(new ButtonGroupButtonModel<ViewType>(ViewType.Compare));
		viewModel.add(miCompareView);
		// Only the compare item has a listener: its deselection means the simple view was chosen
		// and its selection means compare view, and either way changeView receives the matching
		// flag.
		miCompareView.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				changeView(e.getStateChange() == ItemEvent.DESELECTED);
			}
		});
		// Starts with the simple view item selected.
		viewModel.setValue(ViewType.Simple);

		menubar.add(menu = new JMenu(I18n.t("frame.menu.help")));
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.docs")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// In compare view the help opens at the compare view anchor; otherwise at the
				// anchor of the active person panel.
				HelpFrame hf = HelpFrame.openHelpFrame();
				if(!StammbaumFrame.this.isSimpleView()) {
					hf.resolveLink("#compareview");
				} else {
					hf.resolveLink(getActivePersonView().getPersonPanel().getActiveHelpAnchor());
				}
			}
		});
		// F1 öffnet das Help-Frame; der Accelerator zeigt das Tastenkürzel im Menü an.
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
		// The F1 binding reuses the item's first action listener, so it must be registered after
		// that listener was added; WHEN_IN_FOCUSED_WINDOW makes F1 work while any component of the
		// frame has focus.
		mi.registerKeyboardAction(mi.getActionListeners()[0], keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		mi.setAccelerator(keyStroke);
		menu.add(miLicenseAndUpdate = new JMenuItem(I18n.t("frame.menu.licenseUpdate")));
		miLicenseAndUpdate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new LicenseAndUpdateDialog(StammbaumFrame.this);
			}
		});
		// The update check item exists only where the install4j updater is supported.
		if(Install4jBridge.isUpdaterSupported()) {
			menu.add(mi = new JMenuItem(I18n.t("frame.menu.checkUpdates")));
			mi.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					checkForUpdate(true);
				}
			});
		}
		menu.add(mi = new JMenuItem(I18n.t("frame.menu.about")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new AboutDialog(StammbaumFrame.this);
			}
		});

		// Created after the menu item that opens it; getCiTableModel depends on this field being
		// set.
		ciDialog = new CompareIgnoresDialog(this);
		// Drops are accepted on both the frame and its content pane, and both go to
		// handleDroppedFiles.
		FileDropSupport.install(this, this::handleDroppedFiles);
		FileDropSupport.install(getContentPane(), this::handleDroppedFiles);
		// Re-applies the current flag so the newly built config and license items get the right
		// enabled state after a rebuild.
		setConfigDialogOpen(configDialogOpen);
		App.applyWindowAppearance(this);
	}

	/**
	 * explicitCheck is passed through unchanged; the menu item calls this with true.
	 */
	void checkForUpdate(boolean explicitCheck) {
		Install4jBridge.checkForUpdate(this, explicitCheck);
	}

	/**
	 * Chooses the start folder. A chooser still in the working directory moves to the folder of
	 * the last database, for example /data/family for /data/family/tree.sqlite, or to App.DOC_DIR
	 * when there is no last database or its parent is not an existing directory. Any other folder
	 * the user has reached is kept.
	 */
	private File getCurrentDirectory(JFileChooser fileChooser) {
		File path;
		if (fileChooser.getCurrentDirectory().toString()
				.equals(System.getProperty("user.dir"))) {
			if (App.config.getLastDatabase() != null) {
				path = new File(App.config.getLastDatabase()).getParentFile();
			} else {
				path = new File(App.DOC_DIR);
			}
			// getParentFile returns null for a bare file name without a directory part, which also
			// falls back to DOC_DIR.
			if (path == null || !path.isDirectory()) {
				path = new File(App.DOC_DIR);
			}
		} else {
			path = fileChooser.getCurrentDirectory();
		}
		return path;
	}

	/**
	 * Refreshes the chooser's look, sets its start folder and returns true only when the user
	 * approves.
	 */
	private boolean openOpenFileChooser(JFileChooser fileChooser) {
		ensureFileChooserUI(fileChooser);
		File path = getCurrentDirectory(fileChooser);
		fileChooser.setCurrentDirectory(path);

		int ret = fileChooser.showOpenDialog(this);
		if (ret != JFileChooser.APPROVE_OPTION)
			return false;
		return true;
	}

	/**
	 * Proposes fileName made unique for the target folder and extension through NameUtil, then
	 * shows a save dialog; returns true only on approval.
	 */
	private boolean openSaveFileChooser(SafeFileChooser fileChooser, String fileName, String extension) {
		ensureFileChooserUI(fileChooser);
		File path = getCurrentDirectory(fileChooser);
		fileName = NameUtil.getUniqueName(fileName, extension, path);
		fileChooser.setSelectedFile(new File(path, fileName));
		int ret = fileChooser.showSaveDialog(this);
		if (ret != JFileChooser.APPROVE_OPTION)
			return false;
		return true;
	}

	public static StammbaumFrame getInstance() {
		return theInstance;
	}

	/**
	 * Valid only after initMainUi has created ciDialog.
	 */
	public AdvancedTableModel<CompareIgnore> getCiTableModel() {
		return ciDialog.getTableModel();
	}

	/**
	 * True once the constructor has created the person views.
	 */
	public boolean isInitialized() {
		return personViews != null;
	}

	public PersonViews getPersonViews() {
		return personViews;
	}

	public PersonView getPersonView() {
		return personViews.getPersonView();
	}

	public PersonView getPersonView2() {
		return personViews.getPersonView2();
	}

	/**
	 * Null before initMainUi has created the views.
	 */
	public PersonView getActivePersonView() {
		if(personViews != null)
			return personViews.getActivePersonView();
		return null;
	}

	public void updateFavoritesState() {
		if(favoritesMenuManager != null) {
			favoritesMenuManager.syncActivePerson();
		}
	}

	/**
	 * Without person views the frame counts as being in simple view.
	 */
	public boolean isSimpleView() {
		if(personViews == null || personViews.isSimpleView())
			return true;
		return false;
	}

	/**
	 * Compare candidates are recomputed and the views synchronised only in compare view; in simple
	 * view this does nothing.
	 */
	public void synchronize() {
		if(!isSimpleView()) {
			PersonComparator.detectCandidates();
			personViews.synchronize();
		}
	}

	/**
	 * Switches between simple and compare view; returns true when the requested view is in place
	 * and false when the edit manager refuses. In that case the other menu item is reselected on a
	 * later event-queue turn, because this method usually runs inside the item listener of the
	 * selection being undone.
	 */
	public boolean changeView(boolean simpleView) {
		if(simpleView == this.isSimpleView())
			return true;
		if(!ParentEditManager.getInstance().canChange(null)) {
			final JMenuItem miSelect = simpleView ? miCompareView : miSimpleView;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					System.out.println(miSelect.isSelected());
					miSelect.setSelected(true);
				}
			});
			return false;
		}
		personViews.changeView(simpleView);
		// Selecting the item here keeps the menu in line when the change came from code rather
		// than from the menu.
		JMenuItem miSelect = simpleView ? miSimpleView : miCompareView;
		miSelect.setSelected(true);
		return true;
	}

	/**
	 * Pushes a changed configuration to the image cache size, the person views, the title and the
	 * background media services.
	 */
	public void updateConfig() {
		ImageManager.updateCacheSize();
		personViews.updateConfig();
		setTitle();
		MediaPathTracker.getInstance().onConfigUpdated();
		MediaContentAutoClassifier.getInstance().enqueueAllUnclassified();
	}

	/**
	 * Called after state changes such as opening or closing a database: the title and all session
	 * items follow DbManager.isConnected.
	 */
	public void updateStates() {
		setTitle();
		boolean activated = DbManager.isConnected();
		for(JMenuItem mi : sessionMenuItems)
			mi.setEnabled(activated);
		personViews.updateStates();
		updateFavoritesState();
	}

	/**
	 * Stellt sicher, dass der Scripts-Menüeintrag im Bearbeiten-Menü steht, und
	 * aktiviert ihn nur bei verbundener Datenbank.
	 */
	private void updateScriptsMenuVisibility() {
		// Returns early when called before the edit menu or the scripts item exist.
		if(menuEdit == null || miScripts == null) {
			return;
		}
		boolean inMenu = false;
		// Checking membership first means repeated calls never add the item twice.
		for(Component comp : menuEdit.getMenuComponents()) {
			if(comp == miScripts) {
				inMenu = true;
				break;
			}
		}
		if(!inMenu) {
			menuEdit.add(miScripts);
		}
		if(!sessionMenuItems.contains(miScripts)) {
			sessionMenuItems.add(miScripts);
		}
		// Enabled only with an open database; revalidate and repaint refresh a menu that may
		// already be showing.
		miScripts.setEnabled(DbManager.isConnected());
		menuEdit.revalidate();
		menuEdit.repaint();
	}

	/**
	 * Synchronisiert UI-Elemente mit dem aktuellen Lizenzzustand.
	 */
	public void updateLicenseState() {
		updateScriptsMenuVisibility();
		setTitle();
		// Offene ScriptsDialoge über den Lizenzzustand informieren.
		for(java.awt.Window w : java.awt.Window.getWindows()) {
			if(w instanceof ScriptsDialog sd && sd.isDisplayable()) {
				sd.refreshLicenseState();
			}
		}
	}

	/**
	 * Builds the title as application title, person part, database title and license title, joined
	 * by " - ". In simple view only the first view's person with a positive id is shown; in
	 * compare view both sides appear as "A ↔ B" once either side has a positive id, for example
	 * "app title - Anna ↔ – - db title - license title".
	 */
	public void setTitle() {
		StringBuilder sb = new StringBuilder();
		sb.append(I18n.t("app.title"));

		PersonView pv1 = getPersonView();
		Person p1 = pv1 != null ? pv1.getPerson() : null;
		if(isSimpleView()) {
			if(p1 != null && p1.getId() > 0) {
				sb.append(" - ");
				sb.append(p1);
			}
		} else {
			PersonView pv2 = getPersonView2();
			Person p2 = pv2 != null ? pv2.getPerson() : null;
			if((p1 != null && p1.getId() > 0) || (p2 != null && p2.getId() > 0)) {
				sb.append(" - ");
				sb.append(formatCompareTitlePerson(pv1, p1));
				sb.append(" ↔ ");
				sb.append(formatCompareTitlePerson(pv2, p2));
			}
		}

		// The database title is added only while connected and only when it is not blank.
		if(DbManager.isConnected()) {
			String dbTitle = DbManager.getDisplayTitle();
			if(dbTitle != null && !dbTitle.isBlank()) {
				sb.append(" - ");
				sb.append(dbTitle);
			}
		}

		sb.append(" - ");
		sb.append(LicenseHandler.getTitle());
		setTitle(sb.toString());
	}

	/**
	 * A stored person prints itself, a person being newly created shows the translated new badge,
	 * and anything else shows a dash.
	 */
	private static String formatCompareTitlePerson(PersonView pv, Person p) {
		if (p != null && p.getId() > 0) {
			return p.toString();
		}
		if (pv != null && pv.getEditManager() != null && pv.getEditManager().isNew()) {
			return I18n.t("overview.newBadge");
		}
		return "–";
	}

	JMenu getMenuView() {
		return menuView;
	}

	/**
	 * Runs only once per process because of App.configLoaded; after a successful load, theme,
	 * language and categories are applied in that order.
	 */
	private void loadConfig() {
		if(App.configLoaded) {
			return;
		}
		try {
			JsonPersistManager.loadConfig();
			App.configLoaded = true;
			App.applyTheme(App.config.getTheme());
			I18n.init(App.config.getLanguage());
			App.setCategories();
		} catch (Exception ex) {
			ex.printStackTrace();
			// before translation is initialized with config's language
			I18n.init(AppLanguage.German);
			JOptionPane.showMessageDialog(this, I18n.t("error.configLoad"),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
			// A config that cannot be read ends the program with status 1 after the message.
			System.exit(1);
		}
	}

	public void openDatabase(String fileName) {
		// Null or blank names are ignored. The name is wrapped in a probe config and matched
		// against the recent list by equality or by stored path; on a match a copy of the stored
		// entry is opened instead, so its stored settings are used.
		if (fileName == null || fileName.isBlank()) {
			return;
		}
		ConfigDatabase probe = new ConfigDatabase(fileName);
		if (App.config != null && App.config.getLastDatabases() != null) {
			for (ConfigDatabase cd : App.config.getLastDatabases()) {
				if (cd == null) {
					continue;
				}
				if (probe.equals(cd) || fileName.equals(cd.getPath())) {
					probe = cd.copy();
					break;
				}
			}
		}
		openDatabase(probe);
	}

	/**
	 * Bei Öffnen einer Access-Datei bietet der Stammbaum die
	 * Konvertierung nach SQLite an. Antwort „Ja&#8223; konvertiert, übernimmt
	 * Version und Mediapfade und liefert die konvertierte
	 * Konfiguration zum Öffnen. „Abbrechen&#8223; bricht das Öffnen ab; bei „Nein&#8223;
	 * wird die Access-Datei unverändert geöffnet.
	 */
	private ConfigDatabase offerAccessConversion(ConfigDatabase cfg) {
		// Anything that is not an existing Access file database is passed through unchanged.
		if (cfg == null || !cfg.isFileDatabase()
				|| cfg.getEffectiveType() != DatabaseType.Access
				|| cfg.getPath() == null) {
			return cfg;
		}
		File src = new File(cfg.getPath());
		if (!src.isFile()) {
			return cfg;
		}
		File target = AccessToSqliteConverter.suggestTarget(src);
		int answer = JOptionPane.showConfirmDialog(this,
				I18n.t("frame.convert.confirm", src.getName(), target.getName()),
				I18n.t("frame.convert.title"),
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Cancel or closing the dialog returns null, which openDatabase treats as stopping the
		// open.
		if (answer == JOptionPane.CANCEL_OPTION
				|| answer == JOptionPane.CLOSED_OPTION) {
			return null;
		}
		if (answer == JOptionPane.NO_OPTION) {
			return cfg;
		}
		// If conversion fails the user has already seen the error, and the original Access file is
		// opened instead.
		ConfigDatabase converted = convertAccessFileToSqlite(src, target);
		if (converted == null) {
			return cfg;
		}
		// The converted config keeps the higher of the two versions, so 3 on the converted side
		// and 5 on the Access entry gives 5, and it takes over the Access entry's media folders
		// when there are any.
		converted.setVersion(Math.max(converted.getVersion(), cfg.getVersion()));
		if (cfg.getMediaFolders() != null) {
			converted.setMediaFolders(cfg.getMediaFolders());
		}
		return converted;
	}

	/**
	 * Führt die Access-&#8594;-SQLite-Konvertierung für src nach target durch,
	 * zeigt das Ergebnis an und liefert bei Erfolg die
	 * Konfiguration der Ziel-Datenbank, sonst null.
	 */
	private ConfigDatabase convertAccessFileToSqlite(File src, File target) {
		// The exception message goes through String.valueOf, so a null message is shown as the
		// text null instead of failing.
		try {
			AccessToSqliteConverter.convert(src, target);
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this,
					I18n.t("frame.convert.failed", String.valueOf(ex.getMessage())),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		JOptionPane.showMessageDialog(this,
				I18n.t("frame.convert.success", target.getAbsolutePath()),
				I18n.t("frame.convert.title"), JOptionPane.INFORMATION_MESSAGE);
		// The new config is explicitly typed as SQLite.
		ConfigDatabase cfg = new ConfigDatabase(target.getAbsolutePath());
		cfg.setType(DatabaseType.SQLite);
		if (App.config != null && App.config.getLastDatabases() != null) {
			// If the source is in the recent list, its version and media folders carry over to the
			// new config; the first matching entry wins.
			ConfigDatabase srcProbe = new ConfigDatabase(src.getAbsolutePath());
			for (ConfigDatabase cd : App.config.getLastDatabases()) {
				if (cd == null) {
					continue;
				}
				if (srcProbe.equals(cd)) {
					cfg.setVersion(cd.getVersion());
					if (cd.getMediaFolders() != null) {
						cfg.setMediaFolders(cd.getMediaFolders());
					}
					break;
				}
			}
		}
		return cfg;
	}

	public void openDatabase(ConfigDatabase dbConfig) {
		// Opens a database and loads all its data in a fixed order, then records it as last used,
		// rebuilds the recent menu, selects the simple view item and starts the background media
		// services. The conversion offer may replace the config with a SQLite one or return null
		// on cancel.
		dbConfig = offerAccessConversion(dbConfig);
		if (dbConfig == null) {
			return; // Nutzer hat abgebrochen
		}
		try {
			DbManager.openDatabase(dbConfig);
			DbManager.loadCompareIgnores();
			DbManager.loadFavorites();
			// Persons are loaded before a personal media map and category is created for each of
			// them, and media load only after those exist, so this order must be kept.
			DbManager.loadPersons();
			DbManager.loadMediaMaps();
			DbManager.loadMediaCatagories();
			// persönliche Medien-Map und -Kategorie je Person anlegen
			for(Person p : App.persons) {
				App.createPersonalMediaMapAndCategory(p);
			}
			DbManager.loadMedia();
			DbManager.loadContacts();
			DbManager.loadAddresses();
			DbManager.loadJobs();
			DbManager.loadEvents();
			DbManager.loadRelations();
			// Database upgrades run after all loads and before the config is recorded as last
			// used.
			UpdateHandler.updateDatabase2();
			App.config.setLastDatabase(dbConfig);
			DbManager.syncActiveDatabaseConfig(App.config.getLastDatabaseConfig());
			updateLastUsed();
			// A freshly opened database starts with the simple view item selected and shows the
			// favorites' initial person.
			viewModel.setValue(ViewType.Simple);
			Person p = favoritesMenuManager.getInitPerson();
			personViews.init(p);
			MediaPathTracker.getInstance().startForCurrentDatabase();
			MediaContentAutoClassifier.getInstance().startForCurrentDatabase();
			// A failing config save is reported but does not undo the open.
			try {
				JsonPersistManager.saveConfig();
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(StammbaumFrame.this, I18n.t("error.configSave"),
						I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
			}
		} catch (SQLException ex) {
			JOptionPane.showMessageDialog(this, I18n.t("frame.error.loadFile",
					dbConfig.getDisplayName()), I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
			System.err.println(ex);
			ex.printStackTrace();
			// The former database was closed before the failed open: its data is not shown on.
			closeDatabase();
		}
	}

	/**
	 * Closes the connection, rebuilds the recent menu and deinitialises the views; a SQLException
	 * shows an error naming the last database and skips the remaining steps.
	 */
	public void closeDatabase() {
		try {
			DbManager.closeDatabase();
			updateLastUsed();
			personViews.deinit();
		} catch (SQLException ex) {
			JOptionPane.showMessageDialog(this, I18n.t("frame.error.closeFile",
					App.config.getLastDatabase()), I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Aktualisiert die Personenansichten nach einem Skriptlauf.
	 * {@code personIdsChanged} wird an die Personenansichten durchgereicht.
	 */
	public void refreshAfterScript(boolean personIdsChanged) {
		// After a script changed data, DbManager is notified, the views refresh starting from the
		// favorites' initial person, file watches refresh and auto-classification restarts.
		DbManager.notifyPersonsManipulated();
		personViews.refresh(personIdsChanged, favoritesMenuManager.getInitPerson());
		MediaPathTracker.getInstance().refreshWatches();
		MediaContentAutoClassifier.getInstance().restartForCurrentDatabase();
	}

	/**
	 * True, wenn das Medium in einer der Medientabellen neu ist oder sein Pfad
	 * noch ungespeichert geändert wurde.
	 */
	public boolean isMediumPathUnpersisted(Medium m) {
		// A null medium or missing views count as persisted.
		if (m == null || personViews == null) {
			return false;
		}
		return isMediumPathUnpersisted(personViews.getPersonView(), m)
				|| isMediumPathUnpersisted(personViews.getPersonView2(), m);
	}

	/**
	 * The medium counts as unsaved when it is new in the media table's edit buffer or when its
	 * actual path column is modified there.
	 */
	private boolean isMediumPathUnpersisted(PersonView pv, Medium m) {
		if (pv == null || pv.getPersonPanel() == null
				|| pv.getPersonPanel().getMediaPanel() == null) {
			return false;
		}
		MediaTableModel mtm = (MediaTableModel) pv.getPersonPanel().getMediaPanel().getTableModel();
		if (mtm == null || mtm.getBuffer() == null) {
			return false;
		}
		return mtm.getBuffer().isNewDataset(m) || mtm.getBuffer().isColumnModified(m, MediaTableModel.ACTUAL_PATH_IDX);
	}

	/**
	 * Nach Update von Pfad/Wirklicher Pfad: Thumbnail-Cache,
	 * Profilbilder und Auto-Kategorie-Klassifizierung aktualisieren — ohne
	 * vollständige Personenliste oder Stammbaum neu zu laden.
	 */
	public void refreshAfterMediaPathsUpdated(List<Medium> updatedMedia,
			Map<Medium, String> oldPaths, Map<Medium, String> oldActualPaths) {
		// Old path and old actual path values join the affected set so icons cached under the old
		// paths are evicted too; null maps are allowed.
		Set<String> affectedRawPaths = new HashSet<>();
		if (oldPaths != null) {
			affectedRawPaths.addAll(oldPaths.values());
		}
		if (oldActualPaths != null) {
			affectedRawPaths.addAll(oldActualPaths.values());
		}
		// The shared refresh is run without auto-classification; the updated media are queued as
		// urgent instead.
		refreshAfterMediaContentChangedInternal(updatedMedia, affectedRawPaths, false);
		MediaContentAutoClassifier.getInstance().enqueueUrgent(updatedMedia);
	}

	/**
	 * Nach Qualifizierung von Medien: betroffene Zellen der Medientabelle
	 * (Spalte 10) und die Profilbilder der betroffenen Personen aktualisieren.
	 */
	public void refreshAfterMediaQualificationChanged(List<Medium> qualifiedMedia) {
		// Null or empty input does nothing.
		if (personViews == null || qualifiedMedia == null || qualifiedMedia.isEmpty()) {
			return;
		}
		Set<Integer> affectedPersonIds = new HashSet<>();
		for (Medium m : qualifiedMedia) {
			if (m == null) {
				continue;
			}
			// An image with Profile content whose category id lies in 1..ID_OFFSET has that id
			// collected as a person whose profile picture needs refreshing; ids of 0 or above
			// ID_OFFSET are skipped.
			if (m.getType() == MediaType.Image && m.getCategoryId() > 0
					&& m.getCategoryId() <= MediaCategoryTableModel.ID_OFFSET
					&& m.getContent() == MediaContent.Profile) {
				affectedPersonIds.add(m.getCategoryId());
			}
		}
		refreshAfterMediaQualificationChanged(qualifiedMedia, affectedPersonIds);
	}

	/**
	 * Wie {@link #refreshAfterMediaQualificationChanged(List)}, mit bereits
	 * ermittelten IDs der Personen, deren Profilbilder aktualisiert werden.
	 */
	public void refreshAfterMediaQualificationChanged(List<Medium> qualifiedMedia, Set<Integer> affectedPersonIds) {
		if (personViews == null || qualifiedMedia == null || qualifiedMedia.isEmpty()) {
			return;
		}
		// A null id set is replaced by an empty immutable one, so later code needs no null check.
		Set<Integer> safePersonIds = affectedPersonIds != null ? affectedPersonIds : Set.of();

		refreshPersonViewMediaQualification(personViews.getPersonView(), qualifiedMedia, safePersonIds);
		// The second view is refreshed only in compare view.
		if (!isSimpleView()) {
			refreshPersonViewMediaQualification(personViews.getPersonView2(), qualifiedMedia, safePersonIds);
		}
	}

	private void refreshPersonViewMediaQualification(PersonView pv, List<Medium> qualifiedMedia,
			Set<Integer> affectedPersonIds) {
		if (pv == null || pv.getPersonPanel() == null
				|| pv.getPersonPanel().getMediaPanel() == null) {
			return;
		}
		AdvancedTableModel<Medium> tableModel = pv.getPersonPanel().getMediaPanel().getTableModel();
		if (tableModel instanceof MediaTableModel mtm) {
			JTable mediaTable = pv.getPersonPanel().getMediaPanel().getTable();
			// sorterCount is -1 when there is no table or no row sorter, which also allows the
			// per-cell path.
			int sorterCount = mediaTable != null && mediaTable.getRowSorter() != null ? mediaTable.getRowSorter().getModelRowCount() : -1;
			boolean mediaRowAffected = false;
			// Solange Sorter und Modell gleich viele Zeilen kennen, nur die betroffenen
			// Zellen aktualisieren, sonst das gesamte Modell.
			if (sorterCount < 0 || sorterCount == mtm.getRowCount()) {
				for (Medium m : qualifiedMedia) {
					if (m == null) {
						continue;
					}
					// Rows are found by medium id; media not shown in this table give a negative
					// row and are skipped.
					int r = mtm.getRowById(m.getId());
					if (r >= 0) {
						mtm.fireTableCellUpdated(r, MediaTableModel.CONTENT_IDX);
						mediaRowAffected = true;
					}
				}
			} else {
				mtm.fireTableDataChanged();
				mediaRowAffected = true;
			}
			// The edit manager's states are updated only when at least one row was touched.
			if (mediaRowAffected && pv.getPersonPanel().getMediaPanel().getEditManager() != null) {
				pv.getPersonPanel().getMediaPanel().getEditManager().updateStates();
			}
		}

		// Profile changes clear the persons table's image cache, repaint it and refresh the icons
		// of the listed persons in the person panel.
		if (!affectedPersonIds.isEmpty()) {
			AdvancedTableModel<Person> personsModel = pv.getTableModel();
			if (personsModel instanceof PersonsTableModel ptm) {
				ptm.clearImageCache();
				if (pv.getTablePanel() != null && pv.getTablePanel().getTable() != null) {
					pv.getTablePanel().getTable().repaint();
				}
			}

			pv.getPersonPanel().refreshPersonIcons(affectedPersonIds);
		}
	}

	/**
	 * Nach Datei-Reimport desselben Pfads: In-RAM-Cache und
	 * Anzeige aktualisieren, Auto-Klassifizierung erneut planen.
	 */
	public void refreshAfterMediaContentChanged(List<Medium> changedMedia, Set<String> changedRawPaths) {
		// Public entry that also triggers auto-classification for the changed files.
		refreshAfterMediaContentChangedInternal(changedMedia, changedRawPaths, true);
	}

	private void refreshAfterMediaContentChangedInternal(List<Medium> changedMedia, Set<String> changedRawPaths,
			boolean triggerAutoClassification) {
		if (personViews == null || changedMedia == null || changedMedia.isEmpty()) {
			return;
		}
		// Raw paths combine the given set with each medium's path and actual path; one medium with
		// path a.jpg and actual path b.jpg plus a given c.jpg yields three raw keys.
		Set<String> allRawPaths = new HashSet<>();
		if (changedRawPaths != null) {
			allRawPaths.addAll(changedRawPaths);
		}
		for (Medium m : changedMedia) {
			if (m == null) {
				continue;
			}
			allRawPaths.add(m.getPath());
			allRawPaths.add(m.getActualPath());
		}
		Set<String> normalizedChangedKeys = new HashSet<>();
		// Null or blank paths are skipped, and a string Paths.get rejects is dropped silently, so
		// one bad path does not stop the refresh.
		for (String raw : allRawPaths) {
			if (raw == null || raw.isBlank()) {
				continue;
			}
			try {
				normalizedChangedKeys.add(MediaFingerprintStore.normalizePathKey(Paths.get(raw)));
			} catch (InvalidPathException ignored) {
			}
		}
		// Both views are refreshed whatever the view mode, unlike the qualification refresh.
		refreshPersonViewMedia(personViews.getPersonView(), changedMedia, allRawPaths, normalizedChangedKeys);
		refreshPersonViewMedia(personViews.getPersonView2(), changedMedia, allRawPaths, normalizedChangedKeys);
		if (triggerAutoClassification) {
			MediaContentAutoClassifier.getInstance().onMediaFilesChanged(changedMedia);
		}
	}

	private void refreshPersonViewMedia(PersonView pv, List<Medium> affectedMedia, Set<String> allRawPaths,
			Set<String> normalizedChangedKeys) {
		// Evicts cached icons for every raw path, fires row updates for the rows of affected
		// media, clears and repaints the persons table's image cache, and lets the person panel
		// refresh images whose normalized path keys changed.
		if (pv == null || pv.getPersonPanel() == null
				|| pv.getPersonPanel().getMediaPanel() == null) {
			return;
		}
		AdvancedTableModel<Medium> tableModel = pv.getPersonPanel().getMediaPanel().getTableModel();
		if (tableModel instanceof MediaTableModel mtm) {
			for (String raw : allRawPaths) {
				mtm.evictCachedIcon(raw);
			}
			for (Medium m : affectedMedia) {
				if (m == null) {
					continue;
				}
				int r = mtm.getRowById(m.getId());
				if (r >= 0) {
					mtm.fireTableRowsUpdated(r, r);
				}
			}
		}
		AdvancedTableModel<Person> personsModel = pv.getTableModel();
		if (personsModel instanceof PersonsTableModel ptm) {
			ptm.clearImageCache();
			if (pv.getTablePanel() != null && pv.getTablePanel().getTable() != null) {
				pv.getTablePanel().getTable().repaint();
			}
		}
		pv.getPersonPanel().refreshDisplayedImages(normalizedChangedKeys);
		// getMediaPanel was checked non-null at the start, so only the edit manager needs a check
		// here.
		if (pv.getPersonPanel().getMediaPanel().getEditManager() != null) {
			pv.getPersonPanel().getMediaPanel().getEditManager().updateStates();
		}
	}

	void updateLastUsed() {
		// Rebuilds the recent menu from the stored list. While connected the loop starts at index
		// 1, so the first stored entry is left out; with three entries and an open database only
		// the second and third appear. The menu is disabled when it ends up empty.
		List<ConfigDatabase> ldbs = App.config.getLastDatabases();
		menuLastUsed.removeAll();
		for (int i = (DbManager.isConnected() ? 1 : 0); i < ldbs.size(); i++) {
			ConfigDatabase cd = ldbs.get(i);
			JMenuItem mi = new JMenuItem(cd.getDisplayName());
			mi.putClientProperty("configDatabase", cd);
			// Each item gets the mouse handling for recent entries and the shared open handler.
			MenuMouseHandler.install(mi, LastUsedMenuMouseHandler::new);
			mi.addActionListener(openHandler);
			menuLastUsed.add(mi);
		}
		menuLastUsed.setEnabled(menuLastUsed.getMenuComponentCount() > 0);
	}

	private void importDatabase(ConfigDatabase sourceDb) {
		// Imports another database into the active one, then closes and reopens the active one to
		// show the result; any exception shows an error naming the source.
		if (sourceDb == null) {
			return;
		}
		try {
			ConfigDatabase currentDb = DbManager.getActiveDatabase();
			DbManager.importDatabase(sourceDb);
			closeDatabase();
			openDatabase(currentDb);
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, I18n.t("frame.error.importFile", sourceDb.getDisplayName()),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void exportExcel(String title, String fileName, JTable table) {
		try {
			// Exports a table to an xlsx file the user chooses.
			if(!openSaveFileChooser(excelFileChooser, fileName, "xlsx")) {
				return;
			}
			final ExcelManager excelManager = new ExcelManager(excelFileChooser.getSelectedFile());
			File file = excelFileChooser.getSelectedFile();
			// More than one selected row limits the export to the selection; with one selected row
			// or none, the whole table is written.
			final boolean onlySelected = table.getSelectedRowCount() > 1;
			// Tables with images are written in a progress task with the image flag set; others
			// are saved directly without it.
			if(excelManager.hasImages(table, onlySelected)) {
				Exception[] exportException = new Exception[1];
				ProgressDialog progressDialog = ProgressDialog.getInstance();
				ProgressDialog.ProgressTask task = progressDialog.new ProgressTask() {
					@Override
					public void run() {
						try {
							excelManager.saveData(title, table, onlySelected, true);
							setProgress(100);
						} catch(Exception ex) {
							exportException[0] = ex;
							setProgress(100);
						}
					}
				};
				progressDialog.open(I18n.t("frame.progress.exportTitle", title), task);
				if(exportException[0] != null) {
					// A task failure is rethrown so the common catch reports it.
					throw exportException[0];
				}
			} else {
				excelManager.saveData(title, table, onlySelected, false);
			}
			confirmExport(file);
		} catch(Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, I18n.t("frame.error.export"),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Bietet die Export-Optionen an: Umfang (alle / Tabellenansicht /
	 * Falls eine Person aktiv ist: nur deren
	 * nahe Verwandtschaft) und Schutz lebender Personen. Liefert {@code null}
	 * bei Abbruch, sonst einen Filter.
	 */
	private ExportFilter askExportFilter() {
		// The relatives option needs an active person with a positive id; otherwise it is disabled
		// and its label shows a dash.
		PersonView activePv = getActivePersonView();
		Person current = activePv != null ? activePv.getPerson() : null;
		boolean hasCurrent = current != null && current.getId() > 0;

		final String lblScope = I18n.t("export.scope.label");
		final String txtAll = I18n.t("export.scope.all");
		final String txtVisible = I18n.t("export.scope.visible");
		final String txtRelatives = I18n.t("export.scope.relatives",
				hasCurrent ? current.toString() : "—");
		final String txtProtect = I18n.t("export.protectLiving");

		final ScaleRadioButton rbAll = new ScaleRadioButton(txtAll, true);
		final ScaleRadioButton rbVisible = new ScaleRadioButton(txtVisible, false);
		final ScaleRadioButton rbRelatives = new ScaleRadioButton(txtRelatives, false);
		rbRelatives.setEnabled(hasCurrent);
		final ButtonGroup group = new ButtonGroup();
		group.add(rbAll);
		group.add(rbVisible);
		group.add(rbRelatives);
		final ScaleCheckBox chkProtect = new ScaleCheckBox(txtProtect, false);

		int width = 360;
		for (java.awt.Component c : List.of(
				new ScaleLabel(lblScope), rbAll, rbVisible, rbRelatives, chkProtect)) {
			width = Math.max(width, c.getPreferredSize().width + 24);
		}
		width = Math.min(width, 640);

		// Set only by the OK button; Cancel, Escape and the close button leave it false.
		final boolean[] confirmed = new boolean[] { false };
		ScaleDialog dlg = new ScaleDialog(StammbaumFrame.this);
		dlg.setTitle(I18n.t("export.options.title"));
		// The dialog is modal, so setVisible blocks until it is disposed and the choices can be
		// read afterwards.
		dlg.setModal(true);
		dlg.setResizable(false);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		ScalePanel root = new ScalePanel(ScaleMode.SCALE);
		root.setLayout(new BorderLayout(0, 0));
		dlg.setContentPane(root);

		ScalePanel cardWrap = new ScalePanel(ScaleMode.SCALE);
		cardWrap.setLayout(new BorderLayout());
		cardWrap.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 10, 12));
		UiKit.CardPanel card = new UiKit.CardPanel(lblScope);
		card.setSubtleSurface(true);
		card.addFullWidth(rbAll, false);
		card.addFullWidth(rbVisible, false);
		card.addFullWidth(rbRelatives, false);
		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		card.addFullWidth(sep, false);
		card.addFullWidth(chkProtect, false);
		cardWrap.add(BorderLayout.CENTER, card);
		root.add(BorderLayout.CENTER, cardWrap);

		UiKit.DialogFooter footer = new UiKit.DialogFooter();
		footer.addCancelButton(I18n.t("common.cancel"), e -> dlg.dispose());
		ScaleButton cmdOk = footer.addPrimaryButton(I18n.t("common.ok"), e -> {
			confirmed[0] = true;
			dlg.dispose();
		});
		root.add(BorderLayout.SOUTH, footer);

		dlg.getRootPane().setDefaultButton(cmdOk);
		dlg.getRootPane().registerKeyboardAction(
				e -> dlg.dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		HelpLinkHandler.registerWindow(dlg, "#exportoptions");

		root.scale(1);
		dlg.pack();
		// The packed width gets 16 more pixels with 400 as the minimum; a packed width of 350
		// gives 400 and 420 gives 436.
		dlg.setSize(Math.max(400, dlg.getWidth() + 16), dlg.getHeight());
		dlg.validate();
		dlg.setLocationRelativeTo(StammbaumFrame.this);
		App.applyWindowAppearance(dlg);
		dlg.setVisible(true);

		if (!confirmed[0]) {
			return null;
		}
		// ids stays null for all persons. The visible scope collects the ids of the rows shown in
		// the first view's table, converting each view row to its model row so sorting and
		// filtering are respected; the relatives scope asks ExportFilter for the active person's
		// relatives.
		Set<Integer> ids = null;
		if (rbVisible.isSelected()) {
			ids = new HashSet<>();
			JTable table = getPersonView().getTable();
			for (int i = 0; i < table.getRowCount(); ++i) {
				Person p = getPersonView().getTableModel().getDatasetAt(
						table.convertRowIndexToModel(i));
				if (p != null) {
					ids.add(p.getId());
				}
			}
		} else if (rbRelatives.isSelected()) {
			ids = ExportFilter.collectRelatives(current);
		}
		return new ExportFilter(ids, chkProtect.isSelected());
	}

	/** Prüft, ob die Datei eine unterstützte Medienendung hat. */
	private static boolean isSupportedDroppedMediaFile(File f) {
		// Only existing regular files qualify. The lowercased name is checked against the
		// configured media postfix keys, then against a fixed list, so PHOTO.WEBP matches .webp.
		if (f == null || !f.isFile()) {
			return false;
		}
		String name = f.getName().toLowerCase(Locale.ROOT);
		if (App.mediaPostfixMap != null) {
			for (String postfix : App.mediaPostfixMap.keySet()) {
				if (name.endsWith(postfix)) {
					return true;
				}
			}
		}
		// weitere unterstützte Endungen
		for (String ext : new String[] { ".tiff", ".gif", ".webp", ".pdf", ".doc",
				".docx", ".odt", ".txt", ".rtf", ".xls", ".xlsx", ".mov", ".avi",
				".mkv", ".ogg", ".flac" }) {
			if (name.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Datei-Drop: accdb/sqlite werden geöffnet (accdb mit angebotener
	 * Konvertierung nach SQLite), ged wird importiert; Bilder und Dokumente
	 * landen als neue Medien in der Medientabelle der aktuell ausgewählten
	 * Person. Mehrere Dateien werden auch als Liste unterstützt.
	 */
	private void handleDroppedFiles(List<File> files) {
		// Only the first file decides the kind of drop: database files are opened, a .ged file is
		// imported after confirmation, and any other drop collects all supported media files in
		// the list.
		if (files == null || files.isEmpty()) {
			return;
		}
		File f = files.get(0);
		if (f == null) {
			return;
		}
		String name = f.getName().toLowerCase(Locale.ROOT);
		if (name.endsWith(".accdb")
				|| name.endsWith(".sqlite") || name.endsWith(".sqlite3")) {
			// Database drops need no open database but, like the menu, require the edit manager's
			// consent.
			if (!ParentEditManager.getInstance().canChange(null)) {
				return;
			}
			openDatabase(f.getAbsolutePath());
		} else if (name.endsWith(".ged")) {
			// GEDCOM import writes into the open database, so without a connection it is refused
			// with a message.
			if (!DbManager.isConnected()) {
				JOptionPane.showMessageDialog(this, I18n.t("drop.noDatabase"),
						I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (!ParentEditManager.getInstance().canChange(null)) {
				return;
			}
			int answer = JOptionPane.showConfirmDialog(this,
					I18n.t("drop.confirmGedcom", f.getName()),
					I18n.t("frame.menu.importGedcom"),
					JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION) {
				importGedcomFile(f.getAbsolutePath());
			}
		} else {
			// Unterstützte Mediendateien der aktuellen Person hinzufügen.
			List<File> mediaFiles = new ArrayList<>();
			for (File candidate : files) {
				if (isSupportedDroppedMediaFile(candidate)) {
					mediaFiles.add(candidate);
				}
			}
			if (!mediaFiles.isEmpty()) {
				if (!DbManager.isConnected()) {
					JOptionPane.showMessageDialog(this, I18n.t("drop.noDatabase"),
							I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Media are added to the person of the first view, which must have a positive id;
				// the media tab is selected first if another tab is showing.
				Person current = getPersonView() != null ? getPersonView().getPerson() : null;
				if (current != null && current.getId() > 0) {
					PersonPanel pp = getPersonView().getPersonPanel();
					MediaTablePanel mp = pp.getMediaPanel();
					if (pp.getSelectedComponent() != mp) {
						pp.setSelectedComponent(mp);
					}
					mp.addDroppedFiles(mediaFiles);
					return;
				}
			}
			// Reached when no supported media file was dropped or no person is selected; both
			// cases show the same unsupported message.
			JOptionPane.showMessageDialog(this, I18n.t("drop.unsupported"),
					I18n.t("dialog.error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Shows the success message for a file or a directory. Where the desktop can open files, a
	 * checkbox preset from the config offers to open the result, and its final state is saved back
	 * to the config.
	 */
	private void confirmExport(File file) throws IOException {
		boolean isDir = file.isDirectory();
		Object msg = isDir
				? I18n.t("frame.exportSuccess.dir", file)
				: I18n.t("frame.exportSuccess.file", file);
		Object space = null;
		JCheckBox chk = null;

		if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			space = "\n";
			chk = new JCheckBox(isDir
					? I18n.t("frame.exportSuccess.openDir")
					: I18n.t("frame.exportSuccess.openFile"));
			chk.setSelected(Boolean.TRUE.equals(App.config.getOpenFileAfterExport()));
		}
		Object[] msgs = {msg, space, chk};
		JOptionPane.showMessageDialog(this, msgs,
				I18n.t("frame.exportSuccess.title"), JOptionPane.INFORMATION_MESSAGE);
		// Open support is checked again before opening; an IOException from opening propagates to
		// the caller's error handling.
		if(chk != null && chk.isSelected() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			Desktop.getDesktop().open(file);
		}
		if (chk != null) {
			App.config.setOpenFileAfterExport(chk.isSelected());
		}
	}

	/**
	 * While a config dialog is open both the config and the license items are disabled; the null
	 * checks allow calls before the menus exist.
	 */
	public void setConfigDialogOpen(boolean isOpen) {
		configDialogOpen = isOpen;
		if(miConfig != null) {
			miConfig.setEnabled(!isOpen);
		}
		if(miLicenseAndUpdate != null) {
			miLicenseAndUpdate.setEnabled(!isOpen);
		}
	}

	/**
	 * Every chooser field must be listed here, or it misses the look-and-feel tracking.
	 */
	private JFileChooser[] getAllFileChoosers() {
		return new JFileChooser[] {
				configFileChooser,
				gedcomImportFileChooser,
				genmasterXmlImportFileChooser,
				gedcomExportFileChooser,
				genmasterXmlExportFileChooser,
				excelFileChooser,
				pngFileChooser
		};
	}

	private void markFileChoosersLaf() {
		LookAndFeel current = UIManager.getLookAndFeel();
		for (JFileChooser fc : getAllFileChoosers()) {
			if (fc != null) {
				fc.putClientProperty(FILE_CHOOSER_LAF_KEY, current);
			}
		}
	}

	/**
	 * A chooser whose stamp differs from the current LookAndFeel object, or has none, gets its
	 * component tree UI updated once and is stamped again.
	 */
	private void ensureFileChooserUI(JFileChooser fc) {
		if (fc == null) {
			return;
		}
		LookAndFeel current = UIManager.getLookAndFeel();
		if (fc.getClientProperty(FILE_CHOOSER_LAF_KEY) != current) {
			SwingUtilities.updateComponentTreeUI(fc);
			fc.putClientProperty(FILE_CHOOSER_LAF_KEY, current);
		}
	}

	/**
	 * After a theme change the edit managers of the filter edit panel, the media table and the
	 * media category dialog recompute their states; each step is skipped where its component is
	 * missing.
	 */
	private void refreshPersonViewTheme(PersonView pv) {
		if (pv == null) {
			return;
		}
		if (pv.getTablePanel() != null && pv.getTablePanel().getFilterPanel() != null
				&& pv.getTablePanel().getFilterPanel().getEditPanel() != null
				&& pv.getTablePanel().getFilterPanel().getEditPanel().getEM() != null) {
			pv.getTablePanel().getFilterPanel().getEditPanel().getEM().updateStates();
		}

		if (pv.getPersonPanel() != null && pv.getPersonPanel().getMediaPanel() != null) {
			MediaTablePanel mtp = pv.getPersonPanel().getMediaPanel();
			if (mtp.getEditManager() != null) {
				mtp.getEditManager().updateStates();
			}
			MediaCategoryDialog mcd = mtp.getMediaCategoryDialog();
			if (mcd != null) {
				if (mcd.getCategoryEditManager() != null) {
					mcd.getCategoryEditManager().updateStates();
				}
				if (mcd.getCategoryPersonsEditManager() != null) {
					mcd.getCategoryPersonsEditManager().updateStates();
				}
				mcd.updateStates();
			}
		}
	}

	public void changeTheme(AppTheme newTheme) {
		// A null theme means Light. Divider locations are read before the UI update and restored
		// afterwards; a value of 0 or less, including -1 for a missing view, falls back to 55
		// percent.
		final AppTheme target = newTheme != null ? newTheme : AppTheme.Light;
		int div1 = personViews != null && personViews.getPersonView() != null
				? personViews.getPersonView().getSplitPanel().getDividerLocation() : -1;
		int div2 = personViews != null && personViews.getPersonView2() != null
				? personViews.getPersonView2().getSplitPanel().getDividerLocation() : -1;

		App.config.setTheme(target);
		App.applyTheme(target);
		// FlatLaf updates all components, then every window gets the app's window appearance
		// again.
		FlatLaf.updateUI();
		for (Window w : Window.getWindows()) {
			App.applyWindowAppearance(w);
		}
		HelpFrame.refreshTheme();
		// updateConfig and updateStates re-apply caches and enabled states under the new theme.
		updateConfig();
		updateStates();

		if (personViews != null) {
			refreshPersonViewTheme(personViews.getPersonView());
			refreshPersonViewTheme(personViews.getPersonView2());
		}

		scale(1);
		revalidate();
		if(personViews != null) {
			if (div1 > 0) {
				personViews.getPersonView().getSplitPanel().setDividerLocation(div1);
			} else {
				personViews.getPersonView().getSplitPanel().setDividerLocation(0.55);
			}
			if (div2 > 0) {
				personViews.getPersonView2().getSplitPanel().setDividerLocation(div2);
			} else {
				personViews.getPersonView2().getSplitPanel().setDividerLocation(0.55);
			}
			validate();
		}
		repaint();
		// Other displayable scalable windows are rescaled and repainted; the frame itself was
		// handled above and help frames are skipped here.
		for (Window w : Window.getWindows()) {
			if (w == this || !(w instanceof ScaleContainer sc)) {
				continue;
			}
			if (w.isDisplayable() && !(w instanceof HelpFrame)) {
				sc.scale(1);
				w.revalidate();
				w.repaint();
			}
		}
	}

	public void changeLanguage(AppLanguage newLanguage) {
		// Rebuilds the whole window in a new language: it captures what the user sees, tears down
		// dialogs, favorites and views, recreates choosers and menus, looks persons up again in
		// the still open database, then restores the captured state partly at once and partly
		// after layout. A null language means German, and the active language does nothing.
		final AppLanguage target = newLanguage != null ? newLanguage : AppLanguage.German;
		if (target == I18n.getLanguage()) {
			return;
		}
		if (personViews != null && getPersonView() != null) {
			// The first panel's config is written first so its current settings survive the
			// rebuild.
			getPersonView().getPersonPanel().writeConfig();
		}

		final boolean connected = DbManager.isConnected();
		final boolean wasSimpleView = isSimpleView();
		final int person1Id = getPersonView() != null && getPersonView().getPerson() != null
				? getPersonView().getPerson().getId() : 0;
		final int person2Id = getPersonView2() != null && getPersonView2().getPerson() != null
				? getPersonView2().getPerson().getId() : 0;
		final int tab1 = getPersonView() != null ? getPersonView().getPersonPanel().getSelectedIndex() : 0;
		final int tab2 = getPersonView2() != null ? getPersonView2().getPersonPanel().getSelectedIndex() : 0;
		FilterPanel<Person> oldFp1 = getPersonView() != null ? getPersonView().getTablePanel().getFilterPanel() : null;
		View oldView1 = oldFp1 != null ? (View) oldFp1.getCboViews().getSelectedItem() : null;
		// In simple view the selected view of the first filter panel is remembered; in compare
		// view the name the views kept from the last simple view.
		String viewName1 = wasSimpleView
			? (oldView1 != null ? oldView1.getName() : null)
			: (personViews != null ? personViews.getLastSimpleViewName() : null);
		String filterText1 = oldFp1 != null ? oldFp1.getDefaultFilter() : "";
		int div1 = getPersonView() != null ? getPersonView().getSplitPanel().getDividerLocation() : -1;
		int maxDiv1 = getPersonView() != null ? getPersonView().getSplitPanel().getMaximumDividerLocation() : -1;
		// The persons table counts as visible unless the divider lies beyond its maximum location;
		// maximum 700 and location 720 means hidden, and a maximum of 0 or -1 means visible.
		final boolean tableVisible1 = maxDiv1 <= 0 || div1 <= maxDiv1;
		int div2 = getPersonView2() != null ? getPersonView2().getSplitPanel().getDividerLocation() : -1;
		int maxDiv2 = getPersonView2() != null ? getPersonView2().getSplitPanel().getMaximumDividerLocation() : -1;
		final boolean tableVisible2 = maxDiv2 <= 0 || div2 <= maxDiv2;
		// The comparator cursor, the compare-ignores dialog's visibility, position and size, and
		// the person history are captured before anything is torn down.
		int comparatorCursor = PersonComparator.getCursor();
		boolean ciVisible = ciDialog != null && ciDialog.isVisible();
		Point ciLocation = ciVisible ? ciDialog.getLocation() : null;
		Dimension ciSize = ciDialog != null ? ciDialog.getSize() : null;

		PersonHistoryMenuManager.HistorySnapshot historySnapshot =
			PersonHistoryMenuManager.getInstance().captureSnapshot();

		// Translations and category labels switch before the UI is rebuilt, so all new texts use
		// the new language.
		App.config.setLanguage(target);
		I18n.init(target);
		App.setCategories();
		App.refreshPersonalMediaCategoryLabels();

		// Old dialogs and managers are cleaned up and released; initMainUi creates new ones.
		if (ciDialog != null) {
			ciDialog.cleanup();
			ciDialog = null;
		}
		if (favoritesMenuManager != null) {
			favoritesMenuManager.cleanup();
			favoritesMenuManager = null;
		}
		if (personViews != null) {
			personViews.cleanup();
		}
		ParentEditManager.getInstance().clear();
		PersonHistoryMenuManager.resetInstance();

		// All component listeners except frameComponentListener are removed; that one is added
		// only by the constructor and must survive.
		for (ComponentListener l : getComponentListeners()) {
			if (l != frameComponentListener) {
				removeComponentListener(l);
			}
		}
		getContentPane().removeAll();

		initFileChoosers();
		initMainUi();

		// Menüleiste wurde neu erzeugt → System-Menüleiste erneut belegen.
		App.registerMacDesktopHandlers(
			() -> new AboutDialog(this),
			() -> { if (!configDialogOpen) { new ConfigDialog(this); } },
			() -> exitHandler.actionPerformed(null));
		// As in the constructor, the views start on the dummy person and read the config.
		personViews.init(Persons.DUMMY);
		personViews.initConfig();

		Person p1 = Persons.DUMMY;
		Person p2 = Persons.DUMMY;
		// While connected, the first view's person is looked up again by id, falling back to the
		// favorites' initial person, and the second falls back to the first; without a connection
		// both stay the dummy.
		if (connected) {
			p1 = person1Id > 0 ? App.persons.getById(person1Id) : null;
			if (p1 == null) {
				p1 = favoritesMenuManager.getInitPerson();
			}
			p2 = person2Id > 0 ? App.persons.getById(person2Id) : null;
			if (p2 == null) {
				p2 = p1;
			}
			personViews.init(p1);
			favoritesMenuManager.refreshMenu();
			favoritesMenuManager.getSelectedHandler().onSelected(p1);
		}

		// In simple view the remembered view and a non-empty filter text are applied again; in
		// compare view the compare view is reopened and the remembered simple-view name handed
		// back.
		if (wasSimpleView) {
			FilterPanel<Person> newFp1 = getPersonView().getTablePanel().getFilterPanel();
			if (viewName1 != null) {
				View v = newFp1.getViewsModel().getItemByString(viewName1);
				if (v != null) {
					newFp1.getCboViews().setSelectedItem(v);
				}
			}
			if (filterText1 != null && !filterText1.isEmpty()) {
				newFp1.setDefaultFilter(filterText1);
				newFp1.filter();
			}
		} else {
			changeView(false);
			if (viewName1 != null) {
				personViews.setLastSimpleViewName(viewName1);
			}
		}
		PersonHistoryMenuManager.getInstance().clean();
		// History is cleaned and restored now, and again in the deferred step for compare view.
		PersonHistoryMenuManager.getInstance().restoreSnapshot(historySnapshot, wasSimpleView);

		ImageManager.updateCacheSize();
		MediaPathTracker.getInstance().onConfigUpdated();
		updateLastUsed();
		updateStates();
		revalidate();
		repaint();
		scale(1);

		final Person restoredP1 = p1;
		final Person restoredP2 = p2;
		// Deferred so the rebuilt layout exists when dividers, compare persons, cursor and tabs
		// are restored.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				validate();
				personViews.setDividerLocation();
				if (!wasSimpleView) {
					if (connected) {
						if (restoredP1 != null && restoredP1.getId() > 0 && getPersonView().getPerson() != restoredP1) {
							getPersonView().setPerson(restoredP1);
						}
						if (restoredP2 != null && restoredP2.getId() > 0 && getPersonView2().getPerson() != restoredP2) {
							getPersonView2().setPerson(restoredP2);
						}
					}
					// The saved cursor is applied only while it is still a valid index into the
					// comparator's candidates.
					if (comparatorCursor >= 0 && comparatorCursor < PersonComparator.getSize()) {
						PersonComparator.setCursor(comparatorCursor);
						personViews.updateStates();
					}
					PersonHistoryMenuManager.getInstance().clean();
					PersonHistoryMenuManager.getInstance().restoreSnapshot(historySnapshot, false);
				}
				PersonPanel pp1 = getPersonView().getPersonPanel();
				// A saved tab index is restored only if that tab exists in the new panel.
				if (tab1 >= 0 && tab1 < pp1.getTabCount() && pp1.getSelectedIndex() != tab1) {
					pp1.setSelectedIndex(tab1);
				}
				// A hidden table stays hidden; a visible one gets its old divider back when both
				// saved values are positive.
				if (!tableVisible1) {
					getPersonView().showPersonsTable(false);
				} else if (div1 > 0 && maxDiv1 > 0) {
					getPersonView().showPersonsTable(true);
					getPersonView().getSplitPanel().setDividerLocation(div1);
				}
				if (!wasSimpleView) {
					PersonPanel pp2 = getPersonView2().getPersonPanel();
					if (tab2 >= 0 && tab2 < pp2.getTabCount() && pp2.getSelectedIndex() != tab2) {
						pp2.setSelectedIndex(tab2);
					}
					if (!tableVisible2) {
						getPersonView2().showPersonsTable(false);
					} else if (div2 > 0 && maxDiv2 > 0) {
						getPersonView2().showPersonsTable(true);
						getPersonView2().getSplitPanel().setDividerLocation(div2);
					}
				}
				scale(1);
				revalidate();
				repaint();
			}
		});

		// The compare-ignores dialog is reopened at its old size and position if it was visible.
		if (ciVisible && ciDialog != null) {
			if (ciSize != null) {
				ciDialog.setSize(ciSize);
			}
			if (ciLocation != null) {
				ciDialog.setLocation(ciLocation);
			}
			ciDialog.setVisible(true);
		}

		// The help frame and open script dialogs switch language too.
		HelpFrame.refreshLanguage();
		for (Window w : Window.getWindows()) {
			if (w instanceof ScriptsDialog sd && sd.isDisplayable()) {
				sd.refreshLanguage();
			}
		}
	}

	public boolean saveAll() {
		// Returns false when the edit manager refuses, which cancels the exit. Otherwise the first
		// panel's config is written and saved; a save error is only printed and true is still
		// returned.
		if(!ParentEditManager.getInstance().canChange(null)) {
			return false;
		}
		PersonPanel pp = getPersonView().getPersonPanel();
		pp.writeConfig();
		try {
			JsonPersistManager.saveConfig();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

}
