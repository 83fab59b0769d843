/*
 * Checks license keys and gates features on them. A key is text whose part after the last '#' is a
 * code that license3j's SimpleLicense verifies against the part before it, once edge characters
 * are stripped. Every check reads the key again from App.config. The first character of a valid
 * key is its type, and 'A' or 'B' grants premium. Without a valid key, writes are allowed while
 * the person count stays within the evaluation limit; beyond it an option dialog offers to open
 * LicenseAndUpdateDialog, and the check is repeated afterwards.
 */
package de.soldetia.code.stammbaum.admin;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.ui.LicenseAndUpdateDialog;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.util.I18n;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import javax0.license3j.SimpleLicense;

public class LicenseHandler {
  /**
   * Largest number of persons, counting those about to be added, that an installation without a
   * valid key may hold before requireWriteLicense prompts.
   */
  public static final int EVALUATION_MAX_PERSONS = 50;

  /**
   * Character.isWhitespace does not count the no-break, figure and narrow no-break spaces as
   * whitespace, so they are listed here explicitly, together with the byte order mark and the
   * zero-width characters.
   */
  private static boolean isIgnorableEdgeChar(char c) {
    return Character.isWhitespace(c)
        || c == '\u00A0'
        || c == '\u2007'
        || c == '\u202F'
        || c == '\uFEFF'
        || c == '\u200B'
        || c == '\u200C'
        || c == '\u200D';
  }

  /**
   * Strips ignorable characters from both ends only and keeps inner ones; returns null for null,
   * empty or all-ignorable input, which callers treat as no key at all.
   */
  public static String normalizeLicense(String license) {
    if (license == null)
      return null;
    int start = 0;
    int end = license.length();
    while (start < end && isIgnorableEdgeChar(license.charAt(start)))
      start++;
    while (end > start && isIgnorableEdgeChar(license.charAt(end - 1)))
      end--;
    if (start >= end)
      return null;
    return license.substring(start, end);
  }

  /**
   * Canonicalizes a license string by normalizing only the signature part.
   * The signed payload before '#' remains unchanged.
   */
  public static String canonicalizeLicense(String license) {
    String normalized = normalizeLicense(license);
    if (normalized == null)
      return null;
    int delimiter = normalized.lastIndexOf('#');
    if (delimiter < 0)
      return normalized;
    // Splitting at the last '#' keeps any '#' inside the payload; for example "B#Name# ab12"
    // becomes "B#Name#AB12", and Locale.ROOT keeps the upper-casing independent of the user's
    // locale.
    return normalized.substring(0, delimiter + 1) + normalized.substring(delimiter + 1).trim().toUpperCase(Locale.ROOT);
  }

  /**
   * Derives the SimpleLicense secret by adding seven times each index to the character at that
   * index, so the first character stays unchanged; the value is rebuilt on every call.
   */
  private static String computeSecret() {
    String secret = "LICENSE_SECRET_PLACEHOLDER";
    for (int i = 0; i < secret.length(); i++) {
      char x = secret.charAt(i);
      int y = x;
      y += i * 7;
      x = (char)y;
      secret = secret.substring(0, i) + x + secret.substring(i+1, secret.length());
    }
    return secret;
  }

  /**
   * An absent key counts as the trial state, but any key that is present must pass hasLicense, so
   * a mistyped key is rejected instead of falling back to trial.
   */
  public static boolean isValid(String license) {
    String normalized = normalizeLicense(license);
    if (normalized == null)
      return true;  // trial license
    return hasLicense(normalized);
  }

  public static boolean hasLicense(String license) {
    String normalized = normalizeLicense(license);
    if (normalized == null)
      return false;
    // The last '#' separates the signed payload from the code, so the payload itself may contain
    // '#'.
    int delimiter = normalized.lastIndexOf('#');
    if (delimiter < 0)
      return false;
    String forValue = normalized.substring(0, delimiter);
    String code = normalized.substring(delimiter + 1).trim();
    if (code.isEmpty())
      return false;

    try {
      SimpleLicense lic = SimpleLicense.withSecret(computeSecret()).forValue(forValue);
      // Trying the upper-cased code as well lets a code typed in lower case match one issued in
      // upper case.
      if (lic.isOK(code) || lic.isOK(code.toUpperCase(Locale.ROOT)))
        return true;
    } catch (NoSuchAlgorithmException e) {
      // A missing hash algorithm is only printed, and the key then counts as invalid.
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Without a parent component, any prompt is placed through the fallbacks of resolveParentWindow.
   */
  public static boolean hasLicense() {
    return requireWriteLicense(null, 0);
  }

  public static boolean hasLicense(int additionalPersons) {
    return requireWriteLicense(null, additionalPersons);
  }

  public static boolean requireWriteLicense(Component parent, int additionalPersons) {
    if (hasLicense(App.config.getLicense()))
      return true;
    // Negative additions are clamped to zero, and a missing person list counts as zero; for
    // example 48 persons plus 5 new gives 53, which is above 50 and leads to the prompt.
    int personCount = App.persons != null ? App.persons.getSize() : 0;
    int projected = personCount + Math.max(0, additionalPersons);
    if (projected <= EVALUATION_MAX_PERSONS)
      return true;
    showUpgradePromptAndDialog(parent,
        I18n.t("license.missingMessage"),
        I18n.t("license.missingTitle"));
    // The configured license is read again after the prompt, so a key saved through the dialog
    // takes effect within this same call.
    return hasLicense(App.config.getLicense()) || projected <= EVALUATION_MAX_PERSONS;
  }

  public static boolean requirePremiumLicense(Component parent) {
    if (hasPremiumLicense())
      return true;
    showUpgradePromptAndDialog(parent,
        I18n.t("scriptsDialog.premiumRequiredMsg"),
        I18n.t("scriptsDialog.premiumRequiredTitle"));
    return hasPremiumLicense();
  }

  private static void showUpgradePromptAndDialog(Component parent, String message, String title) {
    Window owner = resolveParentWindow(parent);
    String enterKey = I18n.t("license.enterKeyOption");
    String cancel = I18n.t("common.cancel");
    int choice = JOptionPane.showOptionDialog(owner,
        message,
        title,
        JOptionPane.YES_NO_OPTION,
        JOptionPane.INFORMATION_MESSAGE,
        null,
        new Object[] { enterKey, cancel },
        enterKey);
    // Index 0 is the enter-key option; Cancel (1) and closing the window
    // (JOptionPane.CLOSED_OPTION, -1) open nothing.
    if (choice == 0)
      new LicenseAndUpdateDialog(owner);
  }

  /**
   * Takes the first displayable owner among the given window, the window containing the given
   * component and the active window, and falls back to the main frame instance.
   */
  private static Window resolveParentWindow(Component parent) {
    if (parent instanceof Window w && w.isDisplayable())
      return w;
    if (parent != null) {
      Window ancestor = SwingUtilities.getWindowAncestor(parent);
      if (ancestor != null && ancestor.isDisplayable())
        return ancestor;
    }
    Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    if (active != null && active.isDisplayable())
      return active;
    return StammbaumFrame.getInstance();
  }

  public static char getType() {
    return getType(App.config.getLicense());
  }

  public static char getType(String rawLicense) {
    String license = normalizeLicense(rawLicense);
    // 0xffff marks the absence of a valid license; because it sorts above every letter,
    // hasPremiumLicense and isAdminLicense are then false.
    if (!hasLicense(license))
      return (char)0xffff;
    return license.charAt(0);
  }

  public static boolean hasPremiumLicense() {
    // 'A' and 'B' count as premium; any later character does not.
    return getType() <= 'B';
  }

  public static boolean isAdminLicense() {
    return getType() == 'A';
  }

  /**
   * For a key like "B#Name#CODE" the result is the text between the first and second '#', here
   * "Name"; with a single '#' the whole payload before it is returned.
   */
  private static String getName() {
    String license = normalizeLicense(App.config.getLicense());
    if (!hasLicense(license))
      return null;
    int typeIndex = license.indexOf('#');
    if (typeIndex < 0)
      return null;
    int nameIndex = license.indexOf('#', typeIndex + 1);
    if (nameIndex < 0)
      return license.substring(0, typeIndex);
    return license.substring(typeIndex+1, nameIndex);
  }

  public static String getTierTitle() {
    if (!hasLicense(App.config.getLicense()))
      return I18n.t("license.evaluation");
    return hasPremiumLicense() ? I18n.t("licenseDialog.statusPremium") : I18n.t("licenseDialog.statusStandard");
  }

  /**
   * A licensed install gets the tier and the holder joined by a bullet; an evaluation install gets
   * only the evaluation text.
   */
  public static String getDetailedTitle() {
    if (hasLicense(App.config.getLicense()))
      return getTierTitle() + " • " + getTitle();
    return getTitle();
  }

  public static String getTitle() {
    if (hasLicense(App.config.getLicense()))
      return I18n.t("license.licensedTo", getName());
    return I18n.t("license.evaluation");
  }
}
