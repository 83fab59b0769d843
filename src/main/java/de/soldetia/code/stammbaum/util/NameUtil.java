/*
 * Derives unused names by appending or incrementing a trailing parenthesized counter, checked
 * either against a list of names or against the files in a directory.
 */
package de.soldetia.code.stammbaum.util;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameUtil {
    /**
     * Captures the text before a final (digits) group and the digits themselves, e.g. Tree (3)
     * gives "Tree " and 3; the counter must be the very last characters.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^(.*)\\((\\d+)\\)$");

    /**
     * Always returns a numbered name, even when coreName itself is unused: Tree becomes Tree (2),
     * Tree (3) becomes Tree (4), and each taken candidate pushes the counter one higher.
     */
    public static String getUniqueName(String coreName, List<String> existingNames) {
        Matcher m = NAME_PATTERN.matcher(coreName);
        String baseName;
        int index;
        if (m.find()) {
            baseName = m.group(1);
            index = Integer.parseInt(m.group(2)) + 1;
        } else {
            baseName = coreName + " ";
            index = 2;
        }
        while (true) {
            coreName = baseName + "(" + index + ")";
            boolean exists = false;
            for (String cmp : existingNames) {
                if (cmp.equals(coreName)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                break;
            }
            index++;
        }
        return coreName;
    }

    private static boolean hasFile(File directory, String fileName) {
        if (directory == null) {
            return false;
        }
        // listFiles returns null for a non-directory or on an I/O error; like a null directory,
        // this counts as the name being free.
        File[] files = directory.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            if (f.getName().equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    public static String getUniqueName(String coreName, String extension, File directory) {
        String name = coreName + "." + extension;
        // The plain name is returned when it is free; numbering applies only on a clash.
        if (!hasFile(directory, name)) {
            return name;
        }

        Matcher m = NAME_PATTERN.matcher(coreName);
        String baseName;
        int index;
        if (m.find()) {
            // stripTrailing avoids a double space because the loop adds its own before the
            // parenthesis: Tree (3) with extension txt yields Tree (4).txt.
            baseName = m.group(1).stripTrailing();
            index = Integer.parseInt(m.group(2)) + 1;
        } else {
            // No trailing space here because the loop inserts " (" itself.
            baseName = coreName;
            index = 2;
        }
        while (true) {
            name = baseName + " (" + index + ")." + extension;
            if (!hasFile(directory, name)) {
                break;
            }
            index++;
        }
        return name;
    }
}
