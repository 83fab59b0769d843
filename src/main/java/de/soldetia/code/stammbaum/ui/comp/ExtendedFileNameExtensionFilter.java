/*
 * Decides which entries a Swing file chooser lists. The excluded file is checked first, then any
 * directory passes, then a file passes only if its lowercased name ends with a dot plus one of the
 * lowercased extensions.
 */
package de.soldetia.code.stammbaum.ui.comp;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files with one of the extensions (case-insensitive), but never the
 * excluded file.
 */
public class ExtendedFileNameExtensionFilter extends FileFilter {
	private final String description;
	private final String[] extensions;
	private File excludedFile;

	public ExtendedFileNameExtensionFilter(String description, String... extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	public void setExcludedFile(File excludedFile) {
		this.excludedFile = excludedFile;
	}

	public String[] getExtensions() {
		return extensions;
	}

	@Override
	public boolean accept(File f) {
		if (f == null) {
			return false;
		}
		// Both paths are made absolute so that a relative path and its absolute form compare
		// equal.
		if (excludedFile != null && f.getAbsoluteFile().equals(excludedFile.getAbsoluteFile())) {
			return false;
		}
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName().toLowerCase(Locale.ROOT);
		for (String ext : extensions) {
			// "Tree.GED" with extension "ged" passes. With no extensions, every file is rejected.
			if (name.endsWith("." + ext.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
