/*
 * Reports media whose actual paths end in the same file name, so equal names in different folders
 * group together, with grouping done by DuplicateMediaScript on this key.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.util.I18n;

import java.io.File;

public class FindDuplicateMediaNames extends DuplicateMediaScript {

  @Override
  public String getName() {
    return I18n.t("script.findDuplicateMediaNames.name");
  }

  @Override
  public String getDescription() {
    return I18n.t("script.findDuplicateMediaNames.desc");
  }

  @Override
  protected String extractKey(Medium m) {
    return new File(m.getActualPath()).getName();
  }
}
