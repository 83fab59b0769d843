/*
 * Checks NameUtil's numbering of names that are already taken, both against a list of names and
 * against files in a temporary directory.
 */
package de.soldetia.code.stammbaum.util;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NameUtilTest {

	@Test
	void namesAreNumberedOnFromTheNextFreeIndex() {
		List<String> names = List.of("Baum (2)", "Baum (3)", "Linie (7)");
		// Baum continues after Baum (3) to (4), and Linie (7) becomes Linie (8) rather than
		// getting a second suffix.
		assertAll(
			() -> assertEquals("Baum (4)", NameUtil.getUniqueName("Baum", names)),
			() -> assertEquals("Linie (8)", NameUtil.getUniqueName("Linie (7)", names)));
	}

	@Test
	void fileNamesGetANumberOnlyWhenTaken(@TempDir Path dir) throws IOException {
		Files.createFile(dir.resolve("Baum.txt"));
		Files.createFile(dir.resolve("Baum (2).txt"));
		assertAll(
			() -> assertEquals("Linie.txt", NameUtil.getUniqueName("Linie", "txt", dir.toFile())),
			() -> assertEquals("Baum (3).txt", NameUtil.getUniqueName("Baum", "txt", dir.toFile())));
	}

	@Test
	void numberedFileNameKeepsASingleSpace(@TempDir Path dir) throws IOException {
		Files.createFile(dir.resolve("Baum (2).txt"));
		// The existing (2) is replaced rather than appended to, so the result has a single space
		// and not Baum (2) (3).
		assertEquals("Baum (3).txt", NameUtil.getUniqueName("Baum (2)", "txt", dir.toFile()));
	}
}
