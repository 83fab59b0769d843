/*
 * Checks I18n's lookup chain against two tiny bundles written for the test, calling the freshly
 * loaded class by reflection. English text comes first, then German, then the key itself; argument
 * formatting and the cross-language helpers are checked as well.
 */
package de.soldetia.code.stammbaum.util;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.soldetia.code.stammbaum.model.AppLanguage;

/**
 * I18n reads fixed resource names and keeps its bundles in static fields. So that the test
 * neither depends on nor clashes with the application's message files, I18n is loaded afresh in
 * its own class loader that sees small bundles from a temporary directory first.
 */
class I18nTest {

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void englishFallsBackToGermanThenToTheKey(@TempDir Path dir) throws Exception {
		Path i18n = Files.createDirectories(dir.resolve("i18n"));
		// UTF-8 umlauts catch a bundle read in another charset.
		Files.writeString(i18n.resolve("messages_de.properties"),
			"test.both=Beide\ntest.onlyDe=Nur deutsch \u00e4\u00f6\u00fc\n", StandardCharsets.UTF_8);
		// English lacks test.onlyDe, which forces the German fallback.
		Files.writeString(i18n.resolve("messages_en.properties"),
			"test.both=Both\ntest.count={0,number,integer} persons\n", StandardCharsets.UTF_8);
		URL classes = I18n.class.getProtectionDomain().getCodeSource().getLocation();
		// Both defaults are saved here and restored in finally, so locales set during the test do
		// not reach later tests.
		Locale savedLocale = Locale.getDefault();
		Locale savedSwingLocale = JComponent.getDefaultLocale();
		// With the platform loader as parent, the application class path is not consulted. I18n is
		// therefore defined anew, and the temporary bundles are found first.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL(), classes },
				ClassLoader.getPlatformClassLoader())) {
			Class<?> i18nClass = loader.loadClass(I18n.class.getName());
			// The Class is raw, hence the suppressed warnings: the freshly loaded AppLanguage is a
			// different class from the one compiled here.
			Class langClass = loader.loadClass(AppLanguage.class.getName());
			i18nClass.getMethod("init", langClass).invoke(null, Enum.valueOf(langClass, "English"));
			Method t = i18nClass.getMethod("t", String.class);
			Method tArgs = i18nClass.getMethod("t", String.class, Object[].class);
			Method matches = i18nClass.getMethod("matchesAllLanguages", String.class, String.class);
			Method allValues = i18nClass.getMethod("allValues", String.class);
			// 1234 prints as 1,234 under English grouping. BEIDE matches Beide, so the comparison
			// ignores case, and allValues lists German before English.
			assertAll(
				() -> assertEquals("Both", t.invoke(null, "test.both")),
				() -> assertEquals("Nur deutsch \u00e4\u00f6\u00fc", t.invoke(null, "test.onlyDe")),
				() -> assertEquals("test.unknown", t.invoke(null, "test.unknown")),
				() -> assertEquals("", t.invoke(null, (String) null)),
				() -> assertEquals("1,234 persons", tArgs.invoke(null, "test.count", new Object[] { 1234 })),
				() -> assertTrue((Boolean) matches.invoke(null, "test.both", "BEIDE")),
				() -> assertArrayEquals(new String[] { "Beide", "Both" }, (String[]) allValues.invoke(null, "test.both")));
		} finally {
			Locale.setDefault(savedLocale);
			JComponent.setDefaultLocale(savedSwingLocale);
		}
	}
}
