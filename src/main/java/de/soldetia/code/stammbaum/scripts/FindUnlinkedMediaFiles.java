/*
 * Lists files in the configured media folders that no Medium in App.media points to. The folder
 * list comes from DbManager and falls back to the configured default folders when that list is
 * empty; blank entries are dropped. Each folder is parsed, checked and listed, with subfolders
 * optional. Every file path is normalized the same way as the stored media paths, so relative
 * spellings and symbolic links still match. Each unmatched file becomes a finding whose action
 * assigns the file to a person, and the action is offered only while the file still exists.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.ScriptNavigator;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleCheckBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.FlowLayout;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JComponent;

public class FindUnlinkedMediaFiles extends Script {

  /**
   * When true, Files.walk descends the whole folder tree; otherwise only the folder's direct
   * entries are listed.
   */
  private boolean includeSubfolders = false;

  @Override
  public String getName() {
    return I18n.t("script.findUnlinkedMediaFiles.name");
  }

  @Override
  public String getDescription() {
    return I18n.t("script.findUnlinkedMediaFiles.desc");
  }

  @Override
  public ScriptCategory getCategory() {
    return ScriptCategory.MEDIA;
  }

  @Override
  protected boolean isReadOnly() {
    return true;
  }

  @Override
  public boolean supportsIgnoreFindings() {
    return true;
  }

  @Override
  public String getResultUnit() {
    return I18n.t("script.findUnlinkedMediaFiles.unit");
  }

  @Override
  public JComponent createOptionsPanel(Runnable onOptionsChanged) {
    ScalePanel panel = new ScalePanel(ScaleMode.SCALE);
    panel.setOpaque(false);
    panel.setLayout(new UiKit.WrapFlowLayout(FlowLayout.LEFT, 8, 2));
    ScaleCheckBox chkSub = new ScaleCheckBox(I18n.t("script.findUnlinkedMediaFiles.optionRecursive"), includeSubfolders);
    chkSub.addActionListener(e -> {
      includeSubfolders = chkSub.isSelected();
      if (onOptionsChanged != null) onOptionsChanged.run();
    });
    panel.add(chkSub);
    return panel;
  }

  @Override
  protected ScriptReport buildReport() {
    ScriptReport report = new ScriptReport();

    List<String> targetFolders = DbManager.getDatabaseMediaFolders();
    // The default folders are used only when the database supplies none, never in addition to
    // them.
    if (targetFolders.isEmpty() && App.config != null && App.config.getDefaultMediaFolders() != null) {
      targetFolders = App.config.getDefaultMediaFolders();
    }
    List<String> nonBlankFolders = new ArrayList<>();
    if (targetFolders != null) {
      for (String folder : targetFolders) {
        if (folder != null && !folder.isBlank()) {
          nonBlankFolders.add(folder);
        }
      }
    }
    // Without any usable folder the report holds just this header line and no findings.
    if (nonBlankFolders.isEmpty()) {
      report.appendHeader(I18n.t("script.findUnlinkedMediaFiles.noDefaultFolder"));
      return report;
    }

    // Built once before the folder loop and reused for every file lookup.
    Set<Path> linkedPaths = collectLinkedPaths();
    // Holds normalized directories, so a folder listed twice, or two spellings that resolve to the
    // same real path, is scanned only once.
    Set<Path> checkedDirs = new LinkedHashSet<>();

    for (String folder : nonBlankFolders) {
      Path mediaDir;
      try {
        mediaDir = Paths.get(folder);
      } catch (InvalidPathException ex) {
        // A bad folder entry adds a header line and the loop moves on to the next folder.
        report.appendHeader(I18n.t("script.findUnlinkedMediaFiles.invalidFolder", folder));
        continue;
      }
      if (!Files.isDirectory(mediaDir)) {
        report.appendHeader(I18n.t("script.findUnlinkedMediaFiles.folderNotFound", mediaDir));
        continue;
      }
      if (!checkedDirs.add(normalizePath(mediaDir))) {
        continue;
      }

      List<Path> files;
      // Try-with-resources closes the directory stream. Files.walk also yields the root directory
      // and its subfolders, but the isRegularFile filter drops them. Errors during traversal
      // surface as UncheckedIOException, which is caught below.
      try (Stream<Path> stream = includeSubfolders ? Files.walk(mediaDir) : Files.list(mediaDir)) {
        // The sort key is the file name only, so in recursive mode files from different subfolders
        // are interleaved alphabetically.
        files = stream
                .filter(Files::isRegularFile)
                .sorted(Comparator.comparing((Path p) -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                .toList();
      } catch (IOException | UncheckedIOException ex) {
        report.appendHeader(I18n.t("script.findUnlinkedMediaFiles.readError", mediaDir, ex.getMessage()));
        continue;
      }

      for (Path file : files) {
        if (linkedPaths.contains(normalizePath(file))) {
          continue;
        }
        String filePath = file.toString();
        // getFileName returns null for a root path, and the full path is then used as the label.
        String fileName = file.getFileName() != null ? file.getFileName().toString() : filePath;
        report.addFinding(new ScriptFinding(
                "unlinked:" + filePath,
                fileName,
                I18n.t("script.findUnlinkedMediaFiles.unit"),
                filePath,
                "",
                filePath,
                new ScriptNavigationTarget.UnlinkedFile(filePath),
                new ScriptFinding.FixAction() {
                  @Override
                  public boolean isStillApplicable() {
                    // Checked again when the action runs, so a file deleted or moved since the
                    // scan is no longer offered for assignment.
                    return Files.isRegularFile(file);
                  }

                  @Override
                  public boolean apply() {
                    // Returns the outcome of the assignment dialog opened for this file path.
                    return ScriptNavigator.assignUnlinkedFileToPerson(StammbaumFrame.getInstance(), filePath);
                  }

                  @Override
                  public String getCustomActionLabel() {
                    return I18n.t("scriptsDialog.assignPersonBtn");
                  }

                  @Override
                  public boolean includeInBatchExecute() {
                    return false;
                  }
                },
                true));
      }
    }
    return report;
  }

  /**
   * If the media list is null the set stays empty, and every file in the folders is reported as
   * unlinked.
   */
  private static Set<Path> collectLinkedPaths() {
    Set<Path> linkedPaths = new HashSet<>();
    if (App.media == null) {
      return linkedPaths;
    }
    for (Medium m : App.media) {
      // Sowohl der tatsächliche als auch der gespeicherte Pfad gelten als verknüpft.
      addNormalizedPath(linkedPaths, m.getActualPath());
      addNormalizedPath(linkedPaths, m.getPath());
    }
    return linkedPaths;
  }

  private static void addNormalizedPath(Set<Path> target, String rawPath) {
    if (rawPath == null || rawPath.isBlank()) {
      return;
    }
    try {
      target.add(normalizePath(Paths.get(rawPath)));
    } catch (InvalidPathException ignored) {
      // Ungültige Pfade ignorieren; sie lassen sich nicht mit Dateisystemdateien vergleichen.
    }
  }

  /**
   * toRealPath resolves symbolic links and needs the file to exist. On IOException, for example
   * for a missing file, the code falls back to the absolute, normalized form. A stored path to a
   * missing file therefore still compares by its cleaned spelling, for instance a/../a/x.jpg
   * becomes a/x.jpg under the working directory.
   */
  private static Path normalizePath(Path path) {
    try {
      return path.toRealPath();
    } catch (IOException ex) {
      return path.toAbsolutePath().normalize();
    }
  }
}
