/*
 * Checks the file filter for databases: directories pass, a listed extension passes whatever its
 * case, other extensions and a file named only "sqlite" are refused, null is refused, and the
 * excluded file is refused when it was set as a relative path and is then tested as an absolute
 * one.
 */
package de.soldetia.code.stammbaum.ui.comp;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtendedFileNameExtensionFilterTest {

	@Test
	void acceptsDirectoriesAndListedExtensionsButNeverTheExcludedFile(@TempDir Path dir) throws IOException {
		// The extensions are given without dots.
		ExtendedFileNameExtensionFilter filter = new ExtendedFileNameExtensionFilter("Datenbanken", "sqlite", "accdb");
		// given relative, refused however it is referred to
		filter.setExcludedFile(new File("offen.sqlite"));
		File folder = Files.createDirectory(dir.resolve("ordner")).toFile();
		assertAll(
			() -> assertTrue(filter.accept(folder)),
			() -> assertTrue(filter.accept(dir.resolve("Baum.AccDB").toFile())),
			() -> assertFalse(filter.accept(dir.resolve("Baum.txt").toFile())),
			() -> assertFalse(filter.accept(dir.resolve("sqlite").toFile())),
			() -> assertFalse(filter.accept(new File("offen.sqlite").getAbsoluteFile())),
			() -> assertFalse(filter.accept(null)));
	}
}
