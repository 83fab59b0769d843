/*
 * Bootstraps the desktop family-tree application and holds its shared global state. A static
 * initializer sets JVM and macOS properties, installs a FlatLaf look and feel and resolves the
 * per-OS data and document directories. main then runs init, which redirects stdout/stderr into
 * that data directory, loads the config, applies theme and language, builds the localized category
 * lists and empty model containers, and opens the main window. Other code reads the public static
 * models and categories directly and uses the theme helpers to switch light/dark at runtime.
 * setCategories and initModels must run after I18n is set up and before any personal media
 * category is created.
 */
package de.soldetia.code.stammbaum;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;

import de.soldetia.code.stammbaum.model.Addresses;
import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.model.AppTheme;
import de.soldetia.code.stammbaum.model.Categories;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.CompareIgnores;
import de.soldetia.code.stammbaum.model.Config;
import de.soldetia.code.stammbaum.model.Contacts;
import de.soldetia.code.stammbaum.model.Events;
import de.soldetia.code.stammbaum.model.Favorites;
import de.soldetia.code.stammbaum.model.Jobs;
import de.soldetia.code.stammbaum.model.Media;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.MediaMaps;
import de.soldetia.code.stammbaum.model.MediaType;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Persons;
import de.soldetia.code.stammbaum.model.Relations;
import de.soldetia.code.stammbaum.persist.JsonPersistManager;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.LogStream;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Window;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JRootPane;
import javax.swing.LookAndFeel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.ColorUIResource;

public class App {

	private static final boolean TEST_MODE = false;

	public static final String APP_DATA_DIR;
	public static final String DOC_DIR;

	/**
	 * Returns a directory path that always ends in "/", which initStdStreams relies on when it
	 * appends "err.txt". Windows example: LOCALAPPDATA set to "C:\Local" gives
	 * "C:\Local/Stammbaum/"; the mixed separators are accepted by java.io.File.
	 */
	static String resolveAppDataDir() {
		final String osName = System.getProperty("os.name", "");

		if (osName.startsWith("Windows")) {
			// On Windows, prefer %LOCALAPPDATA%\Stammbaum; fall back to user.home if the
			// environment variable is unavailable
			String base = System.getenv("LOCALAPPDATA");
			if (base == null || base.isEmpty()) {
				base = System.getProperty("user.home") + "/AppData/Local";
			}
			return ensureTrailingSlash(base) + "Stammbaum/";
		}

		if (osName.startsWith("Mac OS")) {
			// macOS convention: ~/Library/Application Support/<App>
			return ensureTrailingSlash(System.getProperty("user.home", ".")) + "Library/Application Support/Stammbaum/";
		}

		// Linux / fallback. Keep the working directory only if it already holds a writable
		// config.txt and is itself writable; otherwise use XDG_DATA_HOME/Stammbaum
		// or ~/.local/share/Stammbaum.
		final File configTxt = new File("./config.txt");
		// The working directory is kept only when all three checks pass; a read-only config.txt
		// sends the lookup on to XDG_DATA_HOME or the home directory.
		if (configTxt.isFile() && configTxt.canWrite() && new File(".").canWrite()) {
			return "./";
		}
		final String xdg = System.getenv("XDG_DATA_HOME");
		if (xdg != null && !xdg.isBlank()) {
			// Example: XDG_DATA_HOME=" /data " is trimmed to "/data", which becomes
			// "/data/Stammbaum/".
			return ensureTrailingSlash(xdg.trim()) + "Stammbaum/";
		}
		final String home = System.getProperty("user.home");
		if (home != null && !home.isBlank()) {
			return ensureTrailingSlash(home.trim()) + ".local/share/Stammbaum/";
		}
		return "./";
	}

	/**
	 * Appends "/" unless the path already ends in "/" or "\"; null or empty becomes "./". Example:
	 * "/home/u" gives "/home/u/", while "C:\Local\" is returned unchanged.
	 */
	private static String ensureTrailingSlash(final String dir) {
		if (dir == null || dir.isEmpty()) {
			return "./";
		}
		final char last = dir.charAt(dir.length() - 1);
		if (last == '/' || last == '\\') {
			return dir;
		}
		return dir + "/";
	}

	static {
		// Makes Arrays and Collections object sorts use the legacy merge sort, which does not
		// throw IllegalArgumentException when a comparator breaks its contract. It is set in the
		// static block so that it takes effect before any sort runs.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		// macOS: screen menu bar, application name and appearance
		if (System.getProperty("os.name", "").startsWith("Mac OS")) {
			// Each macOS property is set only when absent, so a value passed with -D on the
			// command line wins.
			if (System.getProperty("apple.laf.useScreenMenuBar") == null) {
				System.setProperty("apple.laf.useScreenMenuBar", "true");
			}
			if (System.getProperty("apple.awt.application.name") == null) {
				System.setProperty("apple.awt.application.name", "Stammbaum");
			}
			// Let system dialogs (FileDialog, filename pickers, etc.) follow the system appearance.
			if (System.getProperty("apple.awt.application.appearance") == null) {
				System.setProperty("apple.awt.application.appearance", "system");
			}
		}

		// Install the FlatLaf L&F ASAP so any early Swing components (dialogs, console)
		// inherit the look-and-feel.
		initLookAndFeel();

		String dir;
		try {
			// Uses the file chooser's default directory as the documents location; any exception
			// falls back to user.home, or "." when that is unset.
			dir = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();
		} catch (Exception e) {
			dir = System.getProperty("user.home", ".");
		}
		DOC_DIR = dir;

		// Both final fields are assigned exactly once here. Static initializers run in textual
		// order, so they are fixed before the field initializers further down and before main.
		APP_DATA_DIR = resolveAppDataDir();
	}

	/**
	 * Fixed category ids that other code compares against; they must match the ids given to the
	 * Category objects built in setCategories.
	 */
	public static final int CAT_CONTACT_PHONE    = 1;
	public static final int CAT_CONTACT_EMAIL    = 2;

	public static final int CAT_ADDRESS_RESIDENCE = 1;

	public static final int CAT_EVENT_CHRISTENING = 1;
	public static final int CAT_EVENT_FUNERAL     = 4;
	public static final int CAT_EVENT_NATIONALITY = 5;
	public static final int CAT_EVENT_EMIGRATION  = 6;
	public static final int CAT_EVENT_IMMIGRATION = 7;
	public static final int CAT_EVENT_ADOPTION    = 8;

	public static final int CAT_JOB_EDUCATION     = 3;
	public static final int CAT_JOB_WORK          = 1;

	public static final int CAT_RELATION_MARRIAGE_ID     = 1;
	public static final int CAT_RELATION_FRIENDSHIP_ID   = 2;
	public static final int CAT_RELATION_REL_MARRIAGE_ID = 3;
	public static final int CAT_RELATION_PARTNER_ID      = 4;

	// First command-line argument, if any
	public static String args0 = null;

	// Configuration
	public static Config config = new Config();
	/**
	 * Becomes true only after JsonPersistManager.loadConfig succeeds. On failure the process
	 * exits, so code running after init can treat the config as loaded.
	 */
	public static boolean configLoaded = false;

	// Models
	public static CompareIgnores compareIgnores;
	public static Favorites      favorites;
	public static Persons        persons;
	public static Media          media;
	public static Contacts       contacts;
	public static Addresses      addresses;
	public static Jobs           jobs;
	public static Events         events;
	public static Relations      relations;

	public static Categories mediaCategories;
	public static MediaMaps  mediaMaps;

	public static Categories contactCategories;
	public static Categories addressCategories;
	public static Categories jobCategories;
	public static Categories eventCategories;
	public static Categories relationCategories;

	/**
	 * Built in setCategories. Keys are lowercase postfixes that include the leading dot.
	 */
	public static Map<String, MediaType> mediaPostfixMap;

	/**
	 * Install the FlatLaf look and feel unless a FlatLaf look and feel is already active.
	 * @return whether a FlatLaf look and feel is active or was installed
	 */
	public static boolean initLookAndFeel() {
		// Returns early whenever any FlatLaf is already active, light or dark. That makes the
		// second call in init a no-op after the static block has installed it.
		if (UIManager.getLookAndFeel() instanceof FlatLaf) {
			return true;
		}

		final String osName = System.getProperty("os.name", "");
		boolean ok = false;
		try {
			// Always starts with the light variant; the dark or light choice from the config is
			// applied later by applyTheme.
			ok = osName.startsWith("Mac OS") ? FlatMacLightLaf.setup() : FlatLightLaf.setup();
		} catch (final Exception e) { e.printStackTrace(); }
		if (!ok) {
			System.err.println("Failed to initialize FlatLaf look and feel for os.name=" + osName);
		}
		return ok;
	}

	public static AppTheme getActiveTheme() {
		// Derived from the look and feel that is actually active, not from the stored config, so
		// it reports Light if a dark setup failed.
		return FlatLaf.isLafDark() ? AppTheme.Dark : AppTheme.Light;
	}

	public static boolean isStoreBuild() {
		// True only when the system property stammbaum.storeBuild equals "true", ignoring case; an
		// unset property gives false.
		return Boolean.getBoolean("stammbaum.storeBuild");
	}

	public static void ensureInactiveTextFieldBackground() {
		// Putting null removes any earlier override from the developer defaults, so the look and
		// feel's own value can show through before the check below.
		UIManager.put("TextField.inactiveBackground", null);
		if (!(UIManager.getLookAndFeel() instanceof FlatLaf)
			|| UIManager.getColor("TextField.inactiveBackground") == null) {
			// The fallback goes into the look-and-feel defaults as a ColorUIResource, so the next
			// look-and-feel switch replaces it rather than keeping it. Dark themes get a dark grey
			// and light themes a light grey.
			UIManager.getDefaults().put(
					"TextField.inactiveBackground",
					new ColorUIResource(FlatLaf.isLafDark() ? new Color(0x3C, 0x3F, 0x41) : new Color(0xEE, 0xEE, 0xEE)));
		}
	}

	public static boolean applyTheme(final AppTheme theme) {
		// A null theme is treated as Light.
		final AppTheme target = theme != null ? theme : AppTheme.Light;

		final LookAndFeel current = UIManager.getLookAndFeel();
		final String osName = System.getProperty("os.name", "");
		final boolean isMacOs = osName.startsWith("Mac OS");
		// The Mac variants are also kept off macOS when one is already active. Example: on Linux
		// with FlatMacLightLaf active and target Dark, targetClass is FlatMacDarkLaf.
		final boolean useMac = isMacOs || (current instanceof FlatMacLightLaf) || (current instanceof FlatMacDarkLaf);

		final Class<? extends FlatLaf> targetClass = useMac
			? (target == AppTheme.Dark ? FlatMacDarkLaf.class : FlatMacLightLaf.class)
			: (target == AppTheme.Dark ? FlatDarkLaf.class : FlatLightLaf.class);

		boolean ok = true;
		// Setup runs only when the active class differs from the target, so repeated calls with
		// the same theme only refresh the text field colour and I18n.
		if (current == null || current.getClass() != targetClass) {
			ok = false;
			try {
				if (targetClass == FlatMacDarkLaf.class) ok = FlatMacDarkLaf.setup();
				else if (targetClass == FlatDarkLaf.class) ok = FlatDarkLaf.setup();
				else if (targetClass == FlatMacLightLaf.class) ok = FlatMacLightLaf.setup();
				else ok = FlatLightLaf.setup();
			} catch (final Exception e) {
				e.printStackTrace();
			}

			// If a Mac variant fails outside macOS, fall back to the regular FlatLaf variants
			// so the app keeps a proper dark/light theme.
			if (!ok && useMac && !isMacOs) {
				try {
					ok = target == AppTheme.Dark ? FlatDarkLaf.setup() : FlatLightLaf.setup();
				} catch (final Exception e) { e.printStackTrace(); }
			}
		}

		ensureInactiveTextFieldBackground();

		// I18n is re-initialized with its current language only if one has already been set, which
		// does not happen during the very first applyTheme call in init.
		if (I18n.getLanguage() != null) {
			I18n.init(I18n.getLanguage());
		}

		final LookAndFeel active = UIManager.getLookAndFeel();
		// Reports success when a FlatLaf is active and either some setup call succeeded, including
		// the non-Mac fallback, or the target class was already in place.
		return active instanceof FlatLaf && (ok || active.getClass() == targetClass);
	}

	public static void applyWindowAppearance(final Window window) {
		// Only acts on macOS windows that have a root pane. Calling it after applyTheme makes the
		// native title bar follow the new dark or light state.
		if (!System.getProperty("os.name", "").startsWith("Mac OS") || !(window instanceof RootPaneContainer)) {
			return;
		}
		final JRootPane rootPane = ((RootPaneContainer)window).getRootPane();
		if (rootPane == null) {
			return;
		}
		rootPane.putClientProperty("apple.awt.windowAppearance", FlatLaf.isLafDark()
				? "NSAppearanceNameDarkAqua"
				: "NSAppearanceNameAqua");
	}

	/**
	 * Set the application's taskbar / dock icon from the bundled logo.
	 */
	public static void initTaskbarIcon() {
		if (!Taskbar.isTaskbarSupported()) {
			return;
		}
		final Taskbar taskbar = Taskbar.getTaskbar();
		if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
			return;
		}
		try {
			// The logo is loaded from the classpath root. If it is missing or unreadable, the icon
			// is simply left unchanged.
			final URL url = App.class.getClassLoader().getResource("logo_1x.png");
			if (url == null) {
				return;
			}
			final Image icon = ImageIO.read(url);
			if (icon != null) {
				taskbar.setIconImage(icon);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Register macOS desktop handlers for About, Preferences and Quit.
	 * Handlers are only installed for actions the desktop supports.
	 *
	 * Each callback runs on the EDT.
	 */
	public static void registerMacDesktopHandlers(final Runnable onAbout,
												  final Runnable onPreferences,
												  final Runnable onQuit) {
		if (!Desktop.isDesktopSupported()) {
			return;
		}
		final Desktop desktop = Desktop.getDesktop();
		if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
			// Each event is passed on through invokeLater, so the callback runs on the EDT after
			// the handler returns. A null callback installs a null handler.
			desktop.setAboutHandler(onAbout == null ? null : (final AboutEvent e)
					-> SwingUtilities.invokeLater(onAbout));
		}
		if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
			desktop.setPreferencesHandler(onPreferences == null ? null : (final PreferencesEvent e)
					-> SwingUtilities.invokeLater(onPreferences));
		}
		if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			if (onQuit == null) {
				// Passing null restores the default quit handler.
				desktop.setQuitHandler(null);
			} else {
				// The desktop quit request is always cancelled, so the application keeps running
				// unless onQuit itself ends the process. invokeAndWait makes the cancel wait until
				// the callback has finished.
				desktop.setQuitHandler((final QuitEvent e, final QuitResponse response) -> {
					// Run the quit callback on the EDT, then always cancel the quit - success
					// or failure.
					try {
						if (SwingUtilities.isEventDispatchThread()) {
							onQuit.run();
						} else {
							SwingUtilities.invokeAndWait(onQuit);
						}
						response.cancelQuit();
					} catch (final Exception ex) {
						ex.printStackTrace();
						// Cancelling in the catch as well means that an exception from onQuit, or
						// an interrupted wait, never lets the desktop shut the app down.
						response.cancelQuit();
					}
				});
			}
		}
	}

	/**
	 * @param args arguments
	 * @throws Exception on initialization failure
	 */
	public static void main(final String[] args) throws Exception {
		init(args);
	}

	/**
	 * @param args arguments
	 * @throws Exception on initialization failure
	 */
	private static void init(final String[] args) throws Exception {

		initLookAndFeel();

		final File appdatadir = new File(APP_DATA_DIR);
		boolean appdatadirExists = true;
		if(!appdatadir.exists()) {
			// mkdirs also creates missing parent directories, such as ~/.local/share.
			appdatadirExists = appdatadir.mkdirs();
		}

		// Output is redirected before the directory check throws, so the failure message goes into
		// the log files instead of the console.
		initStdStreams();

		if(!appdatadirExists) {
			throw new Exception("app-Verzeichnis konnte nicht angelegt werden in '" +
		        appdatadir + "'");
		}

		// Initialize config with defaults so code does not get null-Pointer Exceptions
		// if config file does not exist or is not loaded correctly.
		config.setDefault();
		if (args != null && args.length > 0) {
			args0 = args[0];
		}

		// Load config
		try {
			JsonPersistManager.loadConfig();
			configLoaded = true;
		} catch (final Exception e) {
			e.printStackTrace();
			// German is used for the error dialog because no configured language is known at this
			// point. The process then exits with status 1.
			I18n.init(AppLanguage.German);
			javax.swing.JOptionPane.showMessageDialog(null, I18n.t("error.configLoad"), I18n.t("dialog.error"),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		// Initialize app theme and i18n once config is known
		applyTheme(config.getTheme());
		I18n.init(config.getLanguage());

		// setCategories needs I18n to be initialized for its labels, and initModels must run
		// before any personal media category is created.
		setCategories();
		initModels();

		// (Re)apply explicit contrast colors after custom L&F + theme initialization,
		// so text fields always remain readable on all platforms.
		ensureInactiveTextFieldBackground();

		initTaskbarIcon();

		// Create application main window - this will thereafter handle user interaction
		new StammbaumFrame();
	}

	/**
	 * Localize built-in Categories after I18n is initialized.
	 * Builds the Categories of containers and objects.
	 */
	public static void setCategories() {
		contactCategories  = new Categories();
		// Each Category gets an id, a display position and a label. Ids and positions are
		// independent of each other: for example, partnership has id 4 but is shown at position 2.
		contactCategories.add(new Category(CAT_CONTACT_PHONE, 1, I18n.t("category.contact.phone")));
		contactCategories.add(new Category(CAT_CONTACT_EMAIL, 2, I18n.t("category.contact.email")));
		// The platform names in this list are fixed labels and are not translated.
		contactCategories.add(new Category(3, 3, "Facebook"));
		contactCategories.add(new Category(4, 4, "Instagram"));
		contactCategories.add(new Category(5, 5, "Skype"));
		contactCategories.add(new Category(6, 6, "Snapchat"));
		contactCategories.add(new Category(7, 7, "Tiktok"));
		contactCategories.add(new Category(8, 8, "Youtube"));
		contactCategories.add(new Category(9, 9, "X"));
		contactCategories.add(new Category(10, 10, "Telegram"));

		addressCategories = new Categories();
		addressCategories.add(new Category(CAT_ADDRESS_RESIDENCE, 1, I18n.t("category.address.residence")));
		addressCategories.add(new Category(2, 2, I18n.t("category.address.leisure")));

		jobCategories     = new Categories();
		// Job ids differ from their order on screen: education has id 3 and position 1, work has
		// id 1 and position 2, and hobby has id 2 and position 3.
		jobCategories.add(new Category(CAT_JOB_EDUCATION, 1, I18n.t("category.job.education")));
		jobCategories.add(new Category(CAT_JOB_WORK, 2, I18n.t("category.job.work")));
		jobCategories.add(new Category(2, 3, I18n.t("category.job.hobby")));

		eventCategories   = new Categories();
		eventCategories.add(new Category(CAT_EVENT_CHRISTENING, 1, I18n.t("category.event.christening")));
		eventCategories.add(new Category(2, 2, I18n.t("category.event.communion")));
		eventCategories.add(new Category(3, 3, I18n.t("category.event.confirmation")));
		eventCategories.add(new Category(CAT_EVENT_FUNERAL, 4, I18n.t("category.event.funeral")));
		eventCategories.add(new Category(CAT_EVENT_NATIONALITY, 5, I18n.t("category.event.nationality")));
		eventCategories.add(new Category(CAT_EVENT_EMIGRATION, 6, I18n.t("category.event.emigration")));
		eventCategories.add(new Category(CAT_EVENT_IMMIGRATION, 7, I18n.t("category.event.immigration")));
		eventCategories.add(new Category(CAT_EVENT_ADOPTION, 8, I18n.t("category.event.adoption")));

		relationCategories = new Categories();
		relationCategories.add(new Category(CAT_RELATION_MARRIAGE_ID, 1, I18n.t("category.relation.marriage")));
		relationCategories.add(new Category(CAT_RELATION_PARTNER_ID, 2, I18n.t("category.relation.partnership")));
		relationCategories.add(new Category(CAT_RELATION_FRIENDSHIP_ID, 3, I18n.t("category.relation.friendship")));
		relationCategories.add(new Category(CAT_RELATION_REL_MARRIAGE_ID, 4, I18n.t("category.relation.religiousMarriage")));

		// Map file postfixes to the media types they are recognized as.
		mediaPostfixMap = new HashMap<>();
		mediaPostfixMap.put(".jpg", MediaType.Image);
		mediaPostfixMap.put(".png", MediaType.Image);
		mediaPostfixMap.put(".tif", MediaType.Image);
		mediaPostfixMap.put(".tiff", MediaType.Image);
		mediaPostfixMap.put(".gif", MediaType.Image);
		mediaPostfixMap.put(".webp", MediaType.Image);
		mediaPostfixMap.put(".mp4", MediaType.Video);
		mediaPostfixMap.put(".mov", MediaType.Video);
		mediaPostfixMap.put(".avi", MediaType.Video);
		mediaPostfixMap.put(".mkv", MediaType.Video);
		mediaPostfixMap.put(".mp3", MediaType.Audio);
		mediaPostfixMap.put(".wav", MediaType.Audio);
		mediaPostfixMap.put(".wma", MediaType.Audio);
		mediaPostfixMap.put(".m4a", MediaType.Audio);
		mediaPostfixMap.put(".ogg", MediaType.Audio);
		mediaPostfixMap.put(".flac", MediaType.Audio);
		mediaPostfixMap.put(".jpeg", MediaType.Image);
		mediaPostfixMap.put(".bmp", MediaType.Image);
	}

	/**
	 * Initialize all models.
	 */
	public static void initModels() {
		// Each call replaces every model with a new empty instance. Any object still holding an
		// earlier reference keeps the old container.
		compareIgnores   = new CompareIgnores();
		favorites        = new Favorites();
		persons          = new Persons();
		media            = new Media();
		contacts         = new Contacts();
		addresses        = new Addresses();
		jobs             = new Jobs();
		events           = new Events();
		relations        = new Relations();
		// Media categories start out empty here, not in setCategories. They are filled with
		// personal categories through createPersonalMediaMapAndCategory.
		mediaCategories  = new Categories();
		mediaMaps        = new MediaMaps();
	}

	/**
	 * Redirect standard and error outputs.
	 *
	 * @throws FileNotFoundException on file write error
	 */
	public static void initStdStreams() throws FileNotFoundException {
		// Both files are opened in append mode, so logs accumulate across runs. The streams stay
		// open for the life of the process.
		final OutputStream foserr = new FileOutputStream(APP_DATA_DIR + "err.txt", true);
		final OutputStream fosout = new FileOutputStream(APP_DATA_DIR + "out.txt", true);

		LogStream ls = new LogStream(foserr);
		PrintStream ps  = new PrintStream(ls);
		System.setErr(ps);

		ls = new LogStream(fosout);
		ps  = new PrintStream(ls);
		System.setOut(ps);
	}

	/**
	 * Create personal media map and category for a person record.
	 * Person ID is used as category ID and media map's container ID.
	 * @param p person
	 */
	public static void createPersonalMediaMapAndCategory(final Person p) {
		// Needs initModels to have run first, because mediaMaps and mediaCategories must be
		// non-null. Example: a person with id 42 gets MediaMap(42, 42) and Category(42, 0,
		// personal label).
		final MediaMap mm = new MediaMap(p.getId(), p.getId());
		mediaMaps.add(mm);
		// Position 0 is what refreshPersonalMediaCategoryLabels uses, together with the id range,
		// to recognise a category as personal.
		final Category c = new Category(p.getId(), 0, I18n.t("category.media.personal"));
		mediaCategories.add(c);
	}

	/** Refresh labels of all personal media categories (id below 1000000000). */
	public static void refreshPersonalMediaCategoryLabels() {
		if (App.mediaCategories == null || App.persons == null) {
			return;
		}
		// Meant to run after a language switch. Position 0 alone is not enough: the id must also
		// belong to an existing person. Example: category 42 at position 0 is relabelled only
		// while persons.getById(42) returns a person.
		final String personalLabel = I18n.t("category.media.personal");
		for (final Category c : App.mediaCategories) {
			// Personal categories = category id > 0 && < 1000000000 and position 0
			if (c.getId() > 0 && c.getId() < MediaCategoryTableModel.ID_OFFSET && c.getPosition() == 0 && App.persons.getById(c.getId()) != null) {
				c.setLabel(personalLabel);
			}
		}
	}

}
