/*
 * Resolves user-visible text for the current application language from properties bundles on the
 * classpath. On the first lookup, ensureLoaded reads one bundle per AppLanguage into a shared map.
 * init then selects the active bundle, sets the JVM and Swing default locales and pushes
 * translated labels into the Swing UIManager. Every lookup tries the active bundle first, then the
 * German bundle, then returns the key itself. German view names are mapped to keys before
 * translation, and two helpers query all loaded languages at once, either to match a string or to
 * collect every translation of a key.
 */
package de.soldetia.code.stammbaum.util;

import de.soldetia.code.stammbaum.model.AppLanguage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Central internationalization helper.
 *
 * Provides the current {@link AppLanguage}, the matching {@link Locale} and a
 * translation lookup ({@link #t(String)}) backed by {@link ResourceBundle}s
 * loaded from the classpath. Also offers lookups across all supported languages:
 * <ul>
 *   <li>{@link #matchesAllLanguages(String, String)} – a case-insensitive check
 *       against the translations of ALL supported languages.</li>
 *   <li>{@link #allValues(String)} – the set of all translations of a key across
 *       all supported languages.</li>
 * </ul>
 */
public final class I18n {

	private I18n() {}

	/**
	 * Bundle paths are built as BUNDLE_PREFIX + language code + BUNDLE_SUFFIX and resolved through
	 * the class loader, so the files must sit under i18n/ on the classpath.
	 */
	private static final String BUNDLE_PREFIX = "i18n/messages_";
	private static final String BUNDLE_SUFFIX = ".properties";

	/**
	 * Maps the German canonical view names to their i18n keys.
	 */
	private static final Map<String, String> VIEW_KEY_MAP = Map.ofEntries(
		Map.entry("", "view.new"),
		Map.entry("Standard", "view.standard"),
		Map.entry("Standard (klein)", "view.standardSmall"),
		Map.entry("Verwandte", "view.relatives"),
		Map.entry("Ahnen", "view.ancestors"),
		Map.entry("Ehen", "view.marriages"),
		Map.entry("Geburtstage", "view.birthdays"),
		Map.entry("Geburtstage (alle)", "view.birthdaysAll"),
		Map.entry("Geburtstage (runde)", "view.birthdaysRound"),
		Map.entry("Geburtstage (runde, alle)", "view.birthdaysRoundAll"),
		Map.entry("Kontakte", "view.contacts"),
		Map.entry("Potenziell redundante Assoziationen", "view.redundantAssociations"),
		Map.entry("Sterbetage", "view.deathAnniversaries"),
		Map.entry("Sterbetage (runde)", "view.deathAnniversariesRound"),
		Map.entry("Verschieden: Geburtsname", "view.diffBirthName"),
		Map.entry("Verschieden: Geburtsname 2", "view.diffBirthName2"),
		Map.entry("Verschieden: Geburtsort", "view.diffBirthPlace"),
		Map.entry("Verschieden: Nachname", "view.diffLastName"),
		Map.entry("Verschieden: Sterbeort", "view.diffDeathPlace"),
		Map.entry("Verschieden: Vorname(n)", "view.diffFirstName")
	);

	/**
	 * Starts as German so getLanguage and getLocale have a value before init runs; init replaces
	 * it and maps null to German.
	 */
	private static AppLanguage activeLanguage = AppLanguage.German;
	/**
	 * Holds only languages whose bundle file was found and parsed; a missing file leaves its
	 * language absent rather than mapped to null.
	 */
	private static final Map<AppLanguage, ResourceBundle> bundles = new EnumMap<>(AppLanguage.class);
	/**
	 * Set after the first load pass; bundles are never reloaded, even if init is called again.
	 */
	private static boolean loaded = false;
	/**
	 * Bundle consulted first by t; it stays null only if neither the active language's bundle nor
	 * the German bundle could be loaded.
	 */
	private static ResourceBundle activeBundle;

	/**
	 * Reads the file through a UTF-8 Reader, so non-ASCII text such as umlauts can be stored
	 * directly in the properties files; returns null both when the resource is absent and when
	 * reading fails.
	 */
	private static ResourceBundle loadBundle(String path) {
		try (InputStream is = I18n.class.getClassLoader().getResourceAsStream(path)) {
			if (is == null) {
				return null;
			}
			try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
				return new PropertyResourceBundle(reader);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Called lazily by every public lookup; synchronized so concurrent first calls still load each
	 * bundle only once.
	 */
	private static synchronized void ensureLoaded() {
		if (!loaded) {
			for (AppLanguage lang : AppLanguage.values()) {
				final String path = BUNDLE_PREFIX + lang.getCode() + BUNDLE_SUFFIX;
				final ResourceBundle bundle = loadBundle(path);
				if (bundle != null) {
					bundles.put(lang, bundle);
				}
			}
			loaded = true;
		}
		// Fills activeBundle only when it is unset, so a bundle already chosen by init is not
		// overwritten here.
		if (activeBundle == null) {
			final ResourceBundle bundle = bundles.get(activeLanguage);
			activeBundle = bundle != null ? bundle : bundles.get(AppLanguage.German);
		}
	}

	/** Initializes i18n for the given language, falling back to German. */
	public static synchronized void init(AppLanguage language) {
		activeLanguage = language != null ? language : AppLanguage.German;
		ensureLoaded();
		// Re-resolved after ensureLoaded because ensureLoaded keeps any bundle already chosen,
		// which would otherwise still belong to the previous language.
		final ResourceBundle bundle = bundles.get(activeLanguage);
		activeBundle = bundle != null ? bundle : bundles.get(AppLanguage.German);
		Locale locale = activeLanguage.getLocale();
		// Components created afterwards pick up the new locale; components that already exist keep
		// their old one.
		Locale.setDefault(locale);
		JComponent.setDefaultLocale(locale);
		// Must run after activeBundle is set, because the labels are looked up through t.
		installSwingUiTexts();
	}

	/**
	 * Overrides the built-in labels of JOptionPane, JFileChooser and JColorChooser in the
	 * UIManager defaults; skipped when no bundle is available, so the look-and-feel texts are not
	 * replaced by raw keys.
	 */
	private static void installSwingUiTexts() {
		if (activeBundle == null) {
			return;
		}
		UIManager.put("OptionPane.yesButtonText", t("swing.option.yes"));
		UIManager.put("OptionPane.noButtonText", t("swing.option.no"));
		UIManager.put("OptionPane.cancelButtonText", t("common.cancel"));
		UIManager.put("OptionPane.okButtonText", t("common.ok"));
		UIManager.put("OptionPane.titleText", t("swing.option.title"));
		UIManager.put("OptionPane.messageDialogTitle", t("swing.option.message"));
		UIManager.put("OptionPane.inputDialogTitle", t("swing.option.input"));
		UIManager.put("FileChooser.openButtonText", t("swing.fc.open"));
		UIManager.put("FileChooser.saveButtonText", t("swing.fc.save"));
		UIManager.put("FileChooser.cancelButtonText", t("common.cancel"));
		UIManager.put("FileChooser.lookInLabelText", t("swing.fc.lookIn"));
		UIManager.put("FileChooser.saveInLabelText", t("swing.fc.saveIn"));
		UIManager.put("FileChooser.fileNameLabelText", t("swing.fc.fileName"));
		UIManager.put("FileChooser.filesOfTypeLabelText", t("swing.fc.filesOfType"));
		UIManager.put("FileChooser.upFolderToolTipText", t("swing.fc.upFolder"));
		UIManager.put("FileChooser.homeFolderToolTipText", t("swing.fc.homeFolder"));
		UIManager.put("FileChooser.newFolderToolTipText", t("swing.fc.newFolder"));
		UIManager.put("FileChooser.listViewButtonToolTipText", t("swing.fc.listView"));
		UIManager.put("FileChooser.detailsViewButtonToolTipText", t("swing.fc.detailsView"));
		UIManager.put("FileChooser.openDialogTitleText", t("swing.fc.openTitle"));
		UIManager.put("FileChooser.saveDialogTitleText", t("swing.fc.saveTitle"));
		UIManager.put("ColorChooser.okText", t("common.ok"));
		UIManager.put("ColorChooser.cancelText", t("common.cancel"));
		UIManager.put("ColorChooser.resetText", t("common.reset"));
		UIManager.put("ColorChooser.swatchesNameText", t("swing.cc.swatches"));
		UIManager.put("ColorChooser.hsvNameText", t("swing.cc.hsv"));
		UIManager.put("ColorChooser.hslNameText", t("swing.cc.hsl"));
		UIManager.put("ColorChooser.rgbNameText", t("swing.cc.rgb"));
		UIManager.put("ColorChooser.cmykNameText", t("swing.cc.cmyk"));
		UIManager.put("ColorChooser.previewText", t("swing.cc.preview"));
		UIManager.put("ColorChooser.sampleText", t("swing.cc.sample"));

		// A displayed mnemonic index of -1 turns off underlining, so no character of the
		// translated labels is marked as a mnemonic.
		UIManager.put("ColorChooser.swatchesDisplayedMnemonicIndex", -1);
		UIManager.put("ColorChooser.hsvDisplayedMnemonicIndex", -1);
		UIManager.put("ColorChooser.hslDisplayedMnemonicIndex", -1);
		UIManager.put("ColorChooser.rgbDisplayedMnemonicIndex", -1);
		UIManager.put("ColorChooser.cmykDisplayedMnemonicIndex", -1);
		UIManager.put("ColorChooser.resetDisplayedMnemonicIndex", -1);
		UIManager.put("OptionPane.yesButtonDisplayedMnemonicIndex", -1);
		UIManager.put("OptionPane.noButtonDisplayedMnemonicIndex", -1);
	}

	public static AppLanguage getLanguage() {
		return activeLanguage;
	}

	/**
	 * Derived from activeLanguage on every call, so it follows the latest init.
	 */
	public static Locale getLocale() {
		return activeLanguage.getLocale();
	}

	/** Translation lookup with German fallback; returns the key itself if no translation exists. */
	public static String t(String key) {
		// A null key yields an empty string instead of throwing.
		if (key == null) {
			return "";
		}
		ensureLoaded();
		// containsKey is checked first because getString throws MissingResourceException for
		// unknown keys.
		if (activeBundle != null && activeBundle.containsKey(key)) {
			return activeBundle.getString(key);
		}
		final ResourceBundle fallback = bundles.get(AppLanguage.German);
		if (fallback != null && fallback.containsKey(key)) {
			return fallback.getString(key);
		}
		// A missing translation therefore shows up as its key, e.g. the literal text
		// swing.fc.open.
		return key;
	}

	/** Formatted translation lookup using {@link MessageFormat}. */
	public static String t(String key, Object... args) {
		final String pattern = t(key);
		// Without arguments the pattern is returned raw, so MessageFormat quoting such as a
		// doubled apostrophe is not collapsed in that case.
		if (args == null || args.length == 0) {
			return pattern;
		}
		// Formats with the active language's locale, so a number argument such as 1234 in {0} is
		// grouped according to that locale.
		return new MessageFormat(pattern, getLocale()).format(args);
	}

	/**
	 * Translates a German canonical view name to the current language.
	 * Names without a mapping are returned unchanged.
	 */
	public static String translateViewName(String canonicalName) {
		if (canonicalName == null) return "";
		// The empty name maps to view.new, so an empty view name is shown as that translation.
		final String i18nKey = VIEW_KEY_MAP.get(canonicalName);
		return i18nKey != null ? t(i18nKey) : canonicalName;
	}

	/**
	 * Returns {@code true} if ANY supported language's translation of the given key
	 * equals the candidate (case-insensitive).
	 */
	public static boolean matchesAllLanguages(String key, String candidate) {
		if (key == null || candidate == null) {
			return false;
		}
		ensureLoaded();
		// Only loaded bundles are visited, so a language whose file is missing cannot match; the
		// first case-insensitive hit returns true.
		for (ResourceBundle bundle : bundles.values()) {
			if (bundle == null || !bundle.containsKey(key)) {
				continue;
			}
			final String val = bundle.getString(key);
			if (val != null && val.equalsIgnoreCase(candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns all distinct, non-empty translations of the given key across all
	 * supported languages.
	 */
	public static String[] allValues(String key) {
		if (key == null) {
			return new String[0];
		}
		ensureLoaded();
		// LinkedHashSet keeps the AppLanguage declaration order and drops duplicates, so two
		// languages that share the word Standard contribute it only once.
		final Set<String> values = new LinkedHashSet<>();
		for (AppLanguage lang : AppLanguage.values()) {
			final ResourceBundle bundle = bundles.get(lang);
			if (bundle != null && bundle.containsKey(key)) {
				final String val = bundle.getString(key);
				if (val != null && !val.isEmpty()) {
					values.add(val);
				}
			}
		}
		return values.toArray(new String[0]);
	}
}
