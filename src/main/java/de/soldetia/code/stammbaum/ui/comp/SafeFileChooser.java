/*
 * Checks the chosen file before the chooser accepts it. If the typed name has no extension, the
 * first extension of the extension filter is appended. Names the current filter refuses are
 * rejected with an error message. Save dialogs ask before overwriting an existing file, and open
 * dialogs require the file to exist. The first constructor installs a single extension filter and
 * hides the all-files filter; the second keeps the all-files filter.
 */
package de.soldetia.code.stammbaum.ui.comp;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;

public class SafeFileChooser extends JFileChooser {
	private static final long serialVersionUID = 1L;

	public SafeFileChooser(String currentDirectoryPath, String fileDescription, String ...fileExtensions) {
		super(currentDirectoryPath);
		ExtendedFileNameExtensionFilter filter = new ExtendedFileNameExtensionFilter(fileDescription, fileExtensions);
		setFileFilter(filter);
		setAcceptAllFileFilterUsed(false);
	}

	public SafeFileChooser(String currentDirectoryPath) {
		super(currentDirectoryPath);
		setAcceptAllFileFilterUsed(true);
	}
	
	public void setActionText(String text) {
		setDialogTitle(text);
		setApproveButtonText(text);
	}
	
	/**
	 * Requires the chooser to be built with the extension constructor; with the all-files filter
	 * of the second constructor the cast throws ClassCastException.
	 */
	public void setExcludedFile(File excludedFile) {
		ExtendedFileNameExtensionFilter filter = (ExtendedFileNameExtensionFilter)getFileFilter();
		filter.setExcludedFile(excludedFile);
	}
	
	@Override
	public void approveSelection() {
		FileFilter filter = getFileFilter();
		String fileExtension = null;
		
		if (filter instanceof ExtendedFileNameExtensionFilter) {
			ExtendedFileNameExtensionFilter extFilter = (ExtendedFileNameExtensionFilter)filter;
			// The first extension is the one appended to bare names and shown in the error
			// messages.
			fileExtension = extFilter.getExtensions()[0];
		}
		
		File selectedFile = getSelectedFile();
		String name = selectedFile.getAbsolutePath();
		// Splits the absolute path, e.g. "C:\data\tree" gives prefix "C:\", path "data\", base
		// "tree" and empty extension, so with extension "xml" it becomes "C:\data\tree.xml".
		String prefix = FilenameUtils.getPrefix(name);
		String path = FilenameUtils.getPath(name);
		String base = FilenameUtils.getBaseName(name);
		String ext = FilenameUtils.getExtension(name);
		
		// add extension if not present
		if (ext.equals("") && fileExtension != null) {
			selectedFile = new File(prefix + path + base + "." + fileExtension);
			setSelectedFile(selectedFile);
		}
		
		if (getDialogType() == SAVE_DIALOG) {
			// The all-files filter accepts every file, so this message appears only with the
			// extension filter.
			if (!filter.accept(selectedFile)) {
				JOptionPane.showMessageDialog(getParent(), "Datei-Endung muss '." + fileExtension + "' sein.", "Ungültige Datei-Endung", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if (selectedFile.exists()) {
				int res = JOptionPane.showConfirmDialog(getParent(), "Die Datei '" + selectedFile.getName() + "' existiert bereits. Überschreiben?", "Datei exisiert bereits.", JOptionPane.YES_NO_OPTION);
				
				// Closing the confirm dialog also counts as no and keeps the chooser open.
				if (res != JOptionPane.YES_OPTION) {
					return;
				}
			}
		}
		else if (getDialogType() == OPEN_DIALOG) {
			if (!filter.accept(selectedFile)) {
				JOptionPane.showMessageDialog(getParent(), "Datei-Endung muss '." + fileExtension + "' sein.", "Ungültige Datei-Endung", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if (!selectedFile.exists()) {
				JOptionPane.showMessageDialog(getParent(), "Datei ist ungültig.", "Ungültige Datei", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// Reached only after all checks pass; other dialog types skip the checks entirely.
		super.approveSelection();
	}
}
