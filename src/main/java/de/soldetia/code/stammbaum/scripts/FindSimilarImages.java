/*
 * Finds image media whose 8x8 average hashes differ in at most maxHamming bits, leaving out pairs
 * whose file content is identical. buildReport filters the collected media items by file extension
 * and hashes each one, which fills the first 85 % of the progress bar; undecodable files drop out
 * here. It then compares every remaining pair, which fills the last 15 %. Each pair within the
 * threshold becomes a finding with a similarity percentage and a click-only action that opens a
 * side-by-side view. The fingerprint store is saved with saveIfDirty when the image limit is
 * exceeded, on cancellation during the comparison, and at the end.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.MediaFingerprintStore;
import de.soldetia.code.stammbaum.ui.ScriptNavigator;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.kit.UiKit;
import de.soldetia.code.stammbaum.ui.scale.ScaleComboBox;
import de.soldetia.code.stammbaum.ui.scale.ScaleLabel;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScalePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * Findet bildlich ähnliche (aber nicht byte-identische) Bilddateien über alle
 * Medienobjekte mit Hilfe eines Average-Hash (aHash) — robust gegen Skalierung,
 * leichte Helligkeits-/Kontrastschwankungen und JPEG-Neukompression.
 *
 * Dateien mit identischem Inhalt werden ausgefiltert.
 *
 * Performance: Bei mehr als {@value #MAX_IMAGES} lesbaren Bildern wird der
 * O(n²)-Vergleich nicht durchgeführt.
 */
public class FindSimilarImages extends MediaComparisonScript {

  /** Standard-Schwelle: Hamming-Distanz bis 5 zählt als "ähnlich". */
  private static final int DEFAULT_MAX_HAMMING = 5;

  /** O(n²)-Grenze: bei 6000 Bildern sind ~18 Mio Paare. */
  private static final int MAX_IMAGES = 6000;

  /**
   * The whole path is matched case-insensitively by extension only; whether the file really
   * decodes is checked later in averageHash.
   */
  private static final Pattern IMAGE_EXT_PATTERN =
          Pattern.compile("(?i).*\\.(jpe?g|png|gif|bmp|tiff?|webp)$");

  /** Nutzer-Schwelle: wie viele Bits dürfen abweichen? */
  private int maxHamming = DEFAULT_MAX_HAMMING;

  @Override
  public String getName() {
    return I18n.t("script.findSimilarImages.name");
  }

  @Override
  public String getDescription() {
    return I18n.t("script.findSimilarImages.desc");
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
    return I18n.t("script.findSimilarImages.unit");
  }

  @Override
  public JComponent createOptionsPanel(Runnable onOptionsChanged) {
    ScalePanel panel = new ScalePanel(ScaleMode.SCALE);
    panel.setOpaque(false);
    panel.setLayout(new UiKit.WrapFlowLayout(FlowLayout.LEFT, 8, 2));
    ScaleLabel lbl = new ScaleLabel(I18n.t("script.findSimilarImages.sensitivity"));
    String[] items = {
      I18n.t("script.findSimilarImages.sensStrict"),
      I18n.t("script.findSimilarImages.sensDefault"),
      I18n.t("script.findSimilarImages.sensBroad")
    };
    ScaleComboBox<String> cbo = new ScaleComboBox<>(items);
    // Maps the current threshold to a combo index: 3 or less is strict, 8 or more is broad,
    // anything else is default. The listener maps back to 3, 8 or 5, so after any user choice
    // maxHamming holds one of these three values.
    cbo.setSelectedIndex(maxHamming <= 3 ? 0 : (maxHamming >= 8 ? 2 : 1));
    cbo.addActionListener(e -> {
      int idx = cbo.getSelectedIndex();
      maxHamming = idx == 0 ? 3 : (idx == 2 ? 8 : DEFAULT_MAX_HAMMING);
      if (onOptionsChanged != null) onOptionsChanged.run();
    });
    panel.add(lbl);
    panel.add(cbo);
    return panel;
  }

  /** Average-Hash eines Bildes als 64-Bit-Bitset (8x8 Pixel-Raster, Schwelle =
   *  Pixel-Mittelwert). Liefert null bei nicht-dekodierbaren Bildern. */
  private static Long averageHash(File f) {
    try {
      // ImageIO.read returns null when no installed reader recognises the format, and such a file
      // is left out of the comparison.
      BufferedImage img = ImageIO.read(f);
      if (img == null) return null;
      // Auf 8x8 herunterskalieren.
      BufferedImage small =
          new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
      Graphics2D g = small.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(img, 0, 0, 8, 8, null);
      g.dispose();
      // Pixel holen und Mittelwert berechnen.
      int[] px = new int[64];
      long sum = 0;
      for (int i = 0; i < 64; i++) {
        // i % 8 is the column and i / 8 the row, so bit i of the hash stands for pixel i in
        // row-major order.
        px[i] = small.getRaster().getSample(i % 8, i / 8, 0);
        sum += px[i];
      }
      // The mean is an integer and truncated. Pixels at or above it set their bit, so a uniformly
      // gray image sets all 64 bits and yields -1L.
      long avg = sum / 64L;
      long bits = 0L;
      for (int i = 0; i < 64; i++) {
        if (px[i] >= avg) bits |= (1L << i);
      }
      return bits;
    } catch (Exception | OutOfMemoryError ex) {
      return null;
    }
  }

  /**
   * Content keys are compared only when both file sizes are known and equal; a negative size ends
   * the check with false. Any failure while computing a key also returns false, and the pair is
   * then reported as similar.
   */
  private static boolean hasIdenticalContent(Item a, Item b,
                                             MediaFingerprintStore store) {
    // Inhalts-Schlüssel nur bei gleicher (bekannter) Dateigröße vergleichen.
    long sizeA = readRegularFileSize(a);
    long sizeB = readRegularFileSize(b);
    if (sizeA < 0 || sizeA != sizeB) return false;
    try {
      String shaA = computeContentKey(a, store);
      String shaB = computeContentKey(b, store);
      return shaA != null && shaA.equals(shaB);
    } catch (Exception ex) {
      return false;
    }
  }

  @Override
  protected ScriptReport buildReport() {
    ScriptReport report = new ScriptReport();
    report.setBlankLineBetweenFindings(true);

    MediaFingerprintStore store = new MediaFingerprintStore();
    Map<Integer, List<Person>> personsByCategoryId = buildPersonsByCategoryId();

    List<Item> allItems = collectMediaItems();

    // (0..85%): Bilddaten-Kandidaten aufbauen (aHash pro Datei), unlesbare
    // Bilder werden gleich verworfen.
    List<Item> imageCandidates = new ArrayList<>();
    for (Item it : allItems) {
      if (IMAGE_EXT_PATTERN.matcher(it.path).matches()) imageCandidates.add(it);
    }
    // Math.max(1, ...) avoids a division by zero in the progress formula when no file has an image
    // extension.
    int total = Math.max(1, imageCandidates.size());
    int idx = 0;
    List<Item> images = new ArrayList<>();
    for (Item it : imageCandidates) {
      if (isCancelled()) return report;
      // idx is used before it is incremented. With 10 candidates the progress goes 0, 8, 17, ...
      // 76.
      reportProgress(85 * idx++ / total, it.path);
      it.hash = averageHash(it.file);
      if (it.hash != null) images.add(it);
      // Hashing stops as soon as the 6001st readable image is added; the check below then returns
      // the report without a header or findings.
      if (images.size() > MAX_IMAGES) break; // O(n²)-Grenze erreicht — abbrechen.
    }
    if (isCancelled()) return report;
    if (images.size() > MAX_IMAGES) {
      // Zu viele Kandidaten — kein Paarvergleich, leerer Report.
      store.saveIfDirty();
      return report;
    }

    // (85..100%): Paarvergleich.
    for (int i = 0; i < images.size(); i++) {
      if (isCancelled()) { store.saveIfDirty(); return report; }
      // Example: with 200 images, i = 100 gives 85 + 1500 / 200 = 92.
      reportProgress(85 + 15 * i / Math.max(1, images.size()), "");
      Item a = images.get(i);
      for (int j = i + 1; j < images.size(); j++) {
        // Cancel-Check alle 64 Inner-Iterationen.
        if ((j & 0x3F) == 0 && isCancelled()) {
          store.saveIfDirty();
          return report;
        }
        Item b = images.get(j);
        // XOR marks the differing bits and bitCount counts them, which gives the Hamming distance
        // between the two hashes.
        int dist = Long.bitCount(a.hash ^ b.hash);
        if (dist > maxHamming) continue;
        // Exakte Duplikate überspringen.
        if (hasIdenticalContent(a, b, store)) continue;
        String line = formatItemLine(a, personsByCategoryId)
            + "\n" + formatItemLine(b, personsByCategoryId);
        // The first linked medium of each item, or null if it has none, feeds the navigation
        // target.
        Medium m1 = !a.media.isEmpty() ? a.media.get(0) : null;
        Medium m2 = !b.media.isEmpty() ? b.media.get(0) : null;
        String subjA = formatItemPrefix(a, personsByCategoryId);
        String subjB = formatItemPrefix(b, personsByCategoryId);
        // When both items have the same prefix it is shown once; otherwise both are joined with a
        // double arrow.
        String subj = subjA.equals(subjB) ? subjA : subjA + " \u2194 " + subjB;
        // Ähnlichkeit in %: 64 Bits Maximum, also ((64-dist)/64)*100.
        int similarityPct = Math.max(1, Math.round(100f * (64 - dist) / 64f));
        String pA = a.path;
        String pB = b.path;
        // ID aus den Dateinamen ableiten, unabhängig von Distanz und Schwelle.
        String pairId = "simImg:" + a.file.getName() + ":" + b.file.getName();
        report.addFinding(new ScriptFinding(
            pairId,
            subj,
            similarityPct + " %",
            a.file.getName() + "  \u2194  " + b.file.getName(),
            "",
            line,
            buildPairTarget(m1, pA, m2, pB, personsByCategoryId),
            new ScriptFinding.FixAction() {
              @Override
              public boolean apply() {
                // Opening the comparison dialog changes no data, and apply returns false.
                ScriptNavigator.showSideBySideImageDialog(
                    StammbaumFrame.getInstance(), pA, pB);
                return false;
              }
              @Override
              public String getCustomActionLabel() {
                return I18n.t("scriptsDialog.imageCompare.btn");
              }
              // Excluded from batch execution, so the dialog opens only when the user clicks this
              // finding's button.
              @Override
              public boolean includeInBatchExecute() { return false; }
            },
            true));
      }
    }

    store.saveIfDirty();
    return report;
  }
}
