package de.soldetia.code.stammbaum.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.PersonsTestSupport;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;

/**
 * Every literal key the sources pass to {@code I18n.t("...")} must have a German text, since German
 * is the fallback of every language. The bundle is read from the class path through a UTF-8
 * reader, as I18n reads it. A literal followed by {@code +} only starts a built key and is skipped.
 */
class I18nKeysTest {

	/**
	 * The key must be followed by "," or ")". A literal followed by "+" is not matched.
	 */
	private static final Pattern LITERAL_KEY = Pattern.compile("I18n\\s*\\.\\s*t\\(\\s*\"([^\"]+)\"\\s*[,)]");

	@Test
	void everyLiteralKeyHasAGermanText() throws Exception {
		PropertyResourceBundle german;
		try (InputStream in = I18n.class.getClassLoader().getResourceAsStream("i18n/messages_de.properties")) {
			assertNotNull(in, "i18n/messages_de.properties is not on the class path");
			german = new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		Set<String> missing = new TreeSet<>();
		int found = 0;
		// The path is relative, so the test must run from the project root.
		try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
			// The stream is cast to Iterable to use a for-each loop. The try block closes the
			// stream.
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				Matcher m = LITERAL_KEY.matcher(Files.readString(file, StandardCharsets.UTF_8));
				while (m.find()) {
					found++;
					if (!german.containsKey(m.group(1))) {
						// The file name is added so that a missing key can be traced.
						missing.add(m.group(1) + " (" + file.getFileName() + ")");
					}
				}
			}
		}
		// Keeps the test from passing with nothing checked if the path or the pattern stops
		// matching.
		assertTrue(found > 0, "No I18n.t(\"...\") call found under src/main/java");
		assertTrue(missing.isEmpty(), "Keys without a German text: " + missing);
	}

	/** Hans (3) in English: the Overview and Details tabs show their labels, links and box titles in English. */
	@Test
	void overviewAndDetailsOfAPersonAreEnglish(@TempDir Path dir) throws Exception {
		StammbaumFrame frame = TestApp.start(PersonsTestSupport.family(dir));
		// The language is changed in its own EDT task before the view is read.
		TestApp.onEdt(() -> frame.changeLanguage(AppLanguage.English));
		TestApp.onEdt(() -> {
			PersonView view = frame.getPersonView();
			view.setPerson(App.persons.getById(3));
			Set<String> texts = new HashSet<>();
			for (JComponent c : PersonsTestSupport.all(view.getPersonPanel(), JComponent.class)) {
				// Components without text add "", which no expected text matches.
				texts.add(c instanceof JLabel l ? l.getText() : c instanceof AbstractButton b ? b.getText() : "");
				texts.add(c.getBorder() instanceof TitledBorder t ? t.getTitle() : "");
			}
			// Box titles must match exactly, including the surrounding spaces and the counts.
			assertTrue(texts.containsAll(List.of("Number:", "Age:", "Notes:", "Add job", "Add sibling",
					" Contact data: 1 ", " Addresses: 1 ", " Children: 2 ", " Grandchildren: 1 ")), texts.toString());
		});
	}
}
