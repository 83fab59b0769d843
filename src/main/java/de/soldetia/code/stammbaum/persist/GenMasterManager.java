/*
 * Imports and exports GenMaster family data held as four XML data-packet files: fam for persons
 * and their events, fabild for media, famadr for addresses and contacts, and fame for couples. On
 * import, each file that exists is first loaded into a temporary table whose columns come from its
 * METADATA FIELDS list. Converter methods then read those tables and insert into the application
 * tables inside one transaction, shifting every source person number by personOffset. On export,
 * each file is built from the in-memory App collections, and labelled note lines are moved back
 * into their own columns. The converters read conn and personOffset, so they only work after
 * importDirectory has set both.
 */
package de.soldetia.code.stammbaum.persist;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.Contact;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.ui.comp.ProgressDialog;
import de.soldetia.code.stammbaum.util.DateUtil;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.RichNotesCodec;
import de.soldetia.code.stammbaum.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/** Manager für den Import und Export von GenMaster-Datenbanken (XML-Format). */
public class GenMasterManager {

  /**
   * Set by importDirectory and shared by createTable, dropTempTable and every convert method; only
   * the import path uses it.
   */
  private static Connection conn;
  /**
   * Highest person id present before the import, added to every source person number so imported
   * ids follow the existing ones. With a last id of 120, source NUMMER 5 becomes person 125, and a
   * VATER of 7 becomes 127.
   */
  private static int personOffset = 0;

  /** Importiere ein Verzeichnis mit GenMaster-XML-Dateien.
   *  @param directoryName Name des Verzeichnisses
   *  @throws Exception falls ein Fehler auftritt */
  public static void importDirectory(String directoryName) throws Exception {
    // All four files are loaded into temporary tables before any conversion starts, and each flag
    // records whether its file existed so the matching converter can be skipped.
    File directory = new File(directoryName);
    conn = DbManager.getConnection();
    File file = new File(directory, "fabild.xml");
    ProgressDialog.getInstance().setProgress(1, I18n.t("genmaster.importFile", file.getName()));
    boolean hasFabild = createTable(file);
    file = new File(directory, "fam.xml");
    ProgressDialog.getInstance().setProgress(4, I18n.t("genmaster.importFile", file.getName()));
    boolean hasFam = createTable(file);
    file = new File(directory, "famadr.xml");
    ProgressDialog.getInstance().setProgress(47, I18n.t("genmaster.importFile", file.getName()));
    boolean hasFamadr = createTable(file);
    file = new File(directory, "fame.xml");
    ProgressDialog.getInstance().setProgress(48, I18n.t("genmaster.importFile", file.getName()));
    boolean hasFame = createTable(file);
    // Read after the tables are loaded and before any person row is inserted, so every converter
    // adds the same offset.
    personOffset = App.persons.getLastId();
    // Auto-commit is switched off so all converters commit or roll back as one unit; the previous
    // setting is restored in the finally block.
    boolean prevAutoCommit = conn.getAutoCommit();
    conn.setAutoCommit(false);
    try {
      // convertPersons and convertEvents both read the fam table, so both run only when fam.xml
      // exists. The other converters find a person only by adding the offset, not by looking it
      // up.
      if (hasFam) { ProgressDialog.getInstance().setProgress(60, I18n.t("genmaster.convertPersons")); convertPersons(); }
      if (hasFabild) { ProgressDialog.getInstance().setProgress(80, I18n.t("genmaster.convertMedia")); convertMedia(); }
      if (hasFamadr) { ProgressDialog.getInstance().setProgress(82, I18n.t("genmaster.convertAddresses")); convertAddresses(); }
      if (hasFame) { ProgressDialog.getInstance().setProgress(83, I18n.t("genmaster.convertRelations")); convertRelations(); }
      if (hasFam) { ProgressDialog.getInstance().setProgress(92, I18n.t("genmaster.convertEvents")); convertEvents(); }
      conn.commit();
    } catch (Exception ex) {
      // A failure during rollback is swallowed so that the original conversion exception is the
      // one rethrown.
      try { conn.rollback(); } catch (Exception e) {}
      throw ex;
    } finally {
      try { conn.setAutoCommit(prevAutoCommit); } catch (Exception e) {}
      // Runs on success and on failure alike; tables that were never created make dropTempTable
      // fail silently.
      dropTempTable("fabild");
      dropTempTable("fam");
      dropTempTable("famadr");
      dropTempTable("fame");
    }
  }

  /** Lösche temporäre Tabelle, falls vorhanden. */
  private static void dropTempTable(String tableName) {
    // Every error is swallowed, including the one raised when the table does not exist, which
    // makes this usable as "drop if present". The name is concatenated into the SQL text.
    try {
      try (Statement st = conn.createStatement()) {
        st.execute("drop table " + tableName);
      }
    } catch (Exception e) {}
  }

  /** Erzeuge neue Tabelle und fülle sie mit Daten der entsprechenden XML-Datei.
   *  @param file XML-Datei
   *  @return true, falls Datei eingelesen wurde, andernfalls false
   *  @throws Exception falls ein Fehler auftritt */
  private static boolean createTable(File file) throws Exception {
    // A missing file is not an error; false tells importDirectory to skip the matching converter.
    if (!file.exists()) {
      return false;
    }
    // create table
    String tableName = file.getName().substring(0, file.getName().length() - 4);
    // The table name is the file name without its last four characters, so "famadr.xml" gives
    // "famadr". Any leftover table with that name is dropped first so the create statement cannot
    // collide with it.
    dropTempTable(tableName);
    String sqlcmd = "create table " + tableName + "(";
    SAXBuilder builder = new SAXBuilder();
    // The whole file is parsed into an in-memory JDOM tree before any SQL runs.
    Document doc = builder.build(file);
    Element root = doc.getRootElement();
    // Expects a METADATA element containing FIELDS under the root. If either is absent, JDOM's
    // getChild returns null and the next call throws a NullPointerException, which aborts the
    // import.
    Element metadata = root.getChild("METADATA");
    Element fields = metadata.getChild("FIELDS");
    // Only decides whether a comma separator is needed before the next column definition.
    int fieldIndex = 1;
    for (Element field : fields.getChildren("FIELD")) {
      if (fieldIndex != 1) {
        sqlcmd += ", ";
      }
      // Field names are checked because they are concatenated straight into the CREATE statement.
      sqlcmd += checkFieldName(field.getAttributeValue("attrname")) + " ";
      String type = field.getAttributeValue("fieldtype");
      // Every GenMaster type is stored as text: string and blob use the memo type, datetime and i4
      // the plain text type. The converters parse numbers themselves. An unknown type throws
      // before the table is created.
      if (type.equals("string")) {
        sqlcmd += DatabaseSchema.sqlMemoType(DbManager.getDatabaseType());
      } else if (type.equals("blob")) {
        sqlcmd += DatabaseSchema.sqlMemoType(DbManager.getDatabaseType());
      } else if (type.equals("datetime")) {
        sqlcmd += DatabaseSchema.sqlTextType(DbManager.getDatabaseType());
      } else if (type.equals("i4")) {
        sqlcmd += DatabaseSchema.sqlTextType(DbManager.getDatabaseType());
      } else {
        throw new Exception("invalid field type: " + type);
      }
      fieldIndex++;
    }
    // For example, fields NUMMER (i4) and NAME (string) produce "create table fam(NUMMER <text
    // type>, NAME <memo type>)".
    sqlcmd += ")";
    try (Statement createSt = conn.createStatement()) {
      createSt.execute(sqlcmd);
    }
    // add data
    for (Element record : root.getChildren("RECORD")) {
      Element row = record.getChild("ROW");
      // A RECORD without a ROW child is skipped.
      if (row == null) { continue; }
      StringBuilder colNames = new StringBuilder();
      StringBuilder placeholders = new StringBuilder();
      java.util.List<String> values = new java.util.ArrayList<>();
      for (Attribute attr : row.getAttributes()) {
        // The values list doubles as the column counter: it is non-empty exactly when a column has
        // already been written, so a separator is needed.
        if (!values.isEmpty()) {
          colNames.append(", ");
          placeholders.append(", ");
        }
        // Attribute names are validated like field names. An attribute not declared in FIELDS
        // makes the insert fail, because the table has no such column.
        colNames.append(checkFieldName(attr.getName()));
        placeholders.append("?");
        String value = attr.getValue();
        // Trimming happens before the marker test, so surrounding whitespace does not hide the
        // CDATA marker; it also means every stored value is trimmed.
        value = value.trim();
        // A value of the form "[CDATA[xyz]]" loses its 7-character prefix and 2-character suffix,
        // leaving "xyz". That remainder is Base64-decoded and the bytes are read as ISO-8859-1. A
        // value that is not valid Base64 throws IllegalArgumentException.
        if (value.startsWith("[CDATA[")) {
          value = value.substring(7, value.length() - 2);
          byte[] decodedBytes = java.util.Base64.getDecoder().decode(value);
          value = new String(decodedBytes, "ISO-8859-1");
        }
        values.add(value);
      }
      String insertSql = "insert into " + tableName + " (" + colNames + ") values(" + placeholders + ")";
      // A new statement is prepared for each row because the column list can differ from row to
      // row. Values are bound as parameters, never concatenated.
      try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
        for (int idx = 0; idx < values.size(); idx++) {
          ps.setString(idx + 1, values.get(idx));
        }
        ps.executeUpdate();
      }
    }
    return true;
  }

  /** Prüfe, ob ein Feldname ein einfacher SQL-Bezeichner ist.
   *  @param name Feldname
   *  @return Feldname
   *  @throws Exception falls der Name kein gültiger Bezeichner ist */
  private static String checkFieldName(String name) throws Exception {
    // Accepts only ASCII letters, digits and underscores, not starting with a digit. "GEB_JAHR"
    // passes, while "GEB-JAHR", "1X" and null throw.
    if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
      throw new Exception("invalid field name: " + name);
    }
    return name;
  }

  /**
   * Returns "" both when the column is absent from this table and when its value is null;
   * otherwise it returns the trimmed value. Converters can therefore treat missing and empty
   * fields alike. The column name is upper-cased only for the presence test; the value is read by
   * the given name.
   */
  private static String getCol(ResultSet res, Set<String> cols, String colName) throws SQLException {
    if (!cols.contains(colName.toUpperCase())) {
      return "";
    }
    String val = res.getString(colName);
    return val != null ? val.trim() : "";
  }

  /**
   * Collects the column names once per result set, upper-cased, so getCol can test whether a
   * column exists without relying on an SQL exception.
   */
  private static Set<String> getColumnNames(ResultSet res) throws SQLException {
    Set<String> cols = new HashSet<>();
    ResultSetMetaData md = res.getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      cols.add(md.getColumnName(i).toUpperCase());
    }
    return cols;
  }

  /** Konvertiere Personen aus Tabelle "fam". */
  private static void convertPersons() throws Exception {
    // A single pass over every fam row, inserting one person per row through one reused prepared
    // statement.
    Statement st = conn.createStatement();
    ResultSet res = st.executeQuery("select * from fam");
    Set<String> cols = getColumnNames(res);
    PreparedStatement prepStmt = conn.prepareStatement(
        "insert into person (id, last_name, first_name, father_id, mother_id, "
        + "notes, sex, birth_date, death_date, birth_place, death_place, birth_name) "
        + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    while (res.next()) {
      String vater = getCol(res, cols, "VATER");
      String mutter = getCol(res, cols, "MUTTER");
      // Rows without NUMMER are skipped. A non-numeric NUMMER, VATER or MUTTER throws
      // NumberFormatException, which rolls back the whole import.
      if (getCol(res, cols, "NUMMER").isEmpty()) {
        continue;
      }
      int oldId = Integer.parseInt(getCol(res, cols, "NUMMER"));
      int personId = oldId + personOffset;
      // An empty or zero parent number stays 0, meaning no parent; only positive numbers are
      // shifted. With offset 120, "7" becomes 127 and "" becomes 0.
      int vaterId = vater.isEmpty() ? 0 : Integer.parseInt(vater);
      if (vaterId > 0) {
        vaterId += personOffset;
      }
      int mutterId = mutter.isEmpty() ? 0 : Integer.parseInt(mutter);
      if (mutterId > 0) {
        mutterId += personOffset;
      }
      // The year, month and day columns are combined by DateUtil.getDateStr. checkDate then
      // replaces an invalid result with "" and logs the source and target numbers.
      String geburtsdatum = DateUtil.getDateStr(getCol(res, cols, "GEB_JAHR"), getCol(res, cols, "GEB_MONAT"), getCol(res, cols, "GEB_TAG"));
      geburtsdatum = checkDate(geburtsdatum, "Geburtsdatum", oldId, personId);
      String sterbedatum = DateUtil.getDateStr(getCol(res, cols, "ST_JAHR"), getCol(res, cols, "ST_MONAT"), getCol(res, cols, "ST_TAG"));
      sterbedatum = checkDate(sterbedatum, "Sterbedatum", oldId, personId);
      // This Person is never stored. It only assembles the notes text from TEXT plus labelled
      // extra lines, which exportFamXml later splits out again by the same I18n labels.
      Person p = new Person();
      p.setNotes(getCol(res, cols, "TEXT"));
      p.addNotes(I18n.t("genmaster.note.title"), getCol(res, cols, "TITEL"));
      p.addNotes(I18n.t("genmaster.note.causeOfDeath"), getCol(res, cols, "TODESURSACHE"));
      p.addNotes(I18n.t("genmaster.note.confession"), getCol(res, cols, "KONFESS"));
      p.addNotes(I18n.t("genmaster.note.secondName"), getCol(res, cols, "NAME2"));
      // The birth-register number and the register place are joined into one note line by
      // StringUtil.getCSString.
      p.addNotes(I18n.t("genmaster.note.birthRegister"), StringUtil.getCSString(getCol(res, cols, "G_NUMMER"), getCol(res, cols, "GEBREGIN")));
      p.addNotes(I18n.t("genmaster.note.deathRegister"), StringUtil.getCSString(getCol(res, cols, "S_NUMMER"), getCol(res, cols, "GESREGIN")));
      String gebName = getCol(res, cols, "GEB_NAME");
      String name = getCol(res, cols, "NAME");
      // A birth name equal to the surname, ignoring case, is dropped as redundant. exportFamXml
      // writes the last name back when the birth name is empty.
      if (gebName.equalsIgnoreCase(name)) {
        gebName = "";
      }
      prepStmt.setInt(1, personId);
      prepStmt.setString(2, name);
      prepStmt.setString(3, getCol(res, cols, "VORNAME"));
      prepStmt.setInt(4, vaterId);
      prepStmt.setInt(5, mutterId);
      prepStmt.setString(6, p.getNotes());
      // The GESCHLECHT value is copied unchanged into the sex column.
      prepStmt.setString(7, getCol(res, cols, "GESCHLECHT"));
      prepStmt.setString(8, geburtsdatum);
      prepStmt.setString(9, sterbedatum);
      prepStmt.setString(10, getCol(res, cols, "GEB_ORT"));
      prepStmt.setString(11, getCol(res, cols, "ST_ORT"));
      prepStmt.setString(12, gebName);
      prepStmt.executeUpdate();
    }
  }

  private static void convertMedia() throws Exception {
    // Holds one fabild row so that all rows can be sorted before ids and positions are assigned.
    record MediaRow(int personId, int lfdInt, String lfdRaw, String file, String desc) {}
    java.util.List<MediaRow> rows = new java.util.ArrayList<>();
    try (Statement st = conn.createStatement(); ResultSet res = st.executeQuery("select * from fabild")) {
      Set<String> cols = getColumnNames(res);
      while (res.next()) {
        String numStr = getCol(res, cols, "NUMMER");
        if (numStr.isEmpty()) continue;
        int personId = Integer.parseInt(numStr);
        String lfdRaw = getCol(res, cols, "LFD");
        int lfdInt = 0;
        // A non-numeric LFD counts as 0 for sorting and is then ordered by its raw text.
        try { if (!lfdRaw.isEmpty()) lfdInt = Integer.parseInt(lfdRaw); } catch (NumberFormatException nfe) {}
        rows.add(new MediaRow(personId, lfdInt, lfdRaw, getCol(res, cols, "DATEI"), getCol(res, cols, "BESCHREIB")));
      }
    }
    // Sorting by person, then numeric LFD, then raw LFD gives each person a gap-free position
    // sequence. Person 4 with LFD "2" and "1" gets positions 1 and 2 in LFD order, and person 9
    // starts again at 1.
    rows.sort(Comparator.comparingInt(MediaRow::personId).thenComparingInt(MediaRow::lfdInt).thenComparing(MediaRow::lfdRaw));
    try (PreparedStatement prepStmt = conn.prepareStatement(
        "insert into media (id, category_id, position, path, notes, content) values (?, ?, ?, ?, ?, ?)")) {
      // New media ids continue after the highest id held in memory.
      int id = App.media.getLastId() + 1;
      int oldPersonId = 0;
      int position = 1;
      for (MediaRow row : rows) {
        // The position restarts at 1 whenever the person number changes and otherwise counts up.
        if (row.personId() != oldPersonId) { position = 1; oldPersonId = row.personId(); } else { position++; }
        prepStmt.setInt(1, id++);
        // The media category_id column receives the shifted person number. exportFabildXml groups
        // media by this value when writing them back.
        prepStmt.setInt(2, row.personId() + personOffset);
        prepStmt.setInt(3, position);
        prepStmt.setString(4, row.file());
        prepStmt.setString(5, row.desc());
        // Imported media always get the content kind Other.
        prepStmt.setInt(6, MediaContent.Other.getCode());
        prepStmt.executeUpdate();
      }
    }
  }

  /** Konvertiere Adressen aus der Tabelle "famadr". */
  private static void convertAddresses() throws Exception {
    Statement st = conn.createStatement();
    ResultSet res = st.executeQuery("select * from famadr");
    Set<String> cols = getColumnNames(res);
    PreparedStatement prepStmtAddress = conn.prepareStatement(
        "insert into address (id, person_id, category_id, start_date, end_date, "
        + "street, city, zip_code, country, notes) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    PreparedStatement prepStmtContact = conn.prepareStatement(
        "insert into contact (id, person_id, category_id, contact_id, notes) "
        + "values (?, ?, ?, ?, ?)");
    // New address and contact ids continue after the highest ids held in memory, and each counter
    // advances only when a row is actually inserted.
    int addressId = App.addresses.getLastId() + 1;
    int contactId = App.contacts.getLastId() + 1;
    while (res.next()) {
      String numStr = getCol(res, cols, "NUMMER");
      if (numStr.isEmpty()) continue;
      int personId = Integer.parseInt(numStr) + personOffset;
      String land = getCol(res, cols, "LAND");
      String plz = getCol(res, cols, "PLZ");
      String ort = getCol(res, cols, "ORT");
      String strasse = getCol(res, cols, "STRASSE");
      String von = getCol(res, cols, "VON");
      String bis = getCol(res, cols, "BIS");
      String text = getCol(res, cols, "TEXT");
      // The address is inserted unless StringUtil.isEmpty reports all seven fields as empty. The
      // contact checks below run regardless, so a row can produce contacts without an address.
      if (!StringUtil.isEmpty(land, plz, ort, strasse, von, bis, text)) {
        prepStmtAddress.setInt(1, addressId++);
        prepStmtAddress.setInt(2, personId);
        prepStmtAddress.setInt(3, App.CAT_ADDRESS_RESIDENCE);
        prepStmtAddress.setString(4, von);
        prepStmtAddress.setString(5, bis);
        prepStmtAddress.setString(6, strasse);
        prepStmtAddress.setString(7, ort);
        prepStmtAddress.setString(8, plz);
        prepStmtAddress.setString(9, land);
        prepStmtAddress.setString(10, text);
        prepStmtAddress.executeUpdate();
      }
      // Each non-empty TELEFON1, TELEFON2, TELEFAX and MAIL becomes its own contact row, so one
      // source row can yield up to four contacts.
      String telefon1 = getCol(res, cols, "TELEFON1");
      if (!telefon1.isEmpty()) {
        prepStmtContact.setInt(1, contactId++);
        prepStmtContact.setInt(2, personId);
        prepStmtContact.setInt(3, App.CAT_CONTACT_PHONE); // Phone
        prepStmtContact.setString(4, telefon1);
        prepStmtContact.setString(5, "");
        prepStmtContact.executeUpdate();
      }
      String telefon2 = getCol(res, cols, "TELEFON2");
      if (!telefon2.isEmpty()) {
        prepStmtContact.setInt(1, contactId++);
        prepStmtContact.setInt(2, personId);
        prepStmtContact.setInt(3, App.CAT_CONTACT_PHONE); // Phone
        prepStmtContact.setString(4, telefon2);
        prepStmtContact.setString(5, "");
        prepStmtContact.executeUpdate();
      }
      String telefax = getCol(res, cols, "TELEFAX");
      if (!telefax.isEmpty()) {
        prepStmtContact.setInt(1, contactId++);
        prepStmtContact.setInt(2, personId);
        prepStmtContact.setInt(3, App.CAT_CONTACT_PHONE); // Phone
        // Fax numbers are stored in the phone category and marked with a "Fax: " prefix unless
        // they already start with "Fax:". "0123" becomes "Fax: 0123", and exportFamadrXml uses the
        // prefix to send it back to TELEFAX.
        prepStmtContact.setString(4, telefax.startsWith("Fax:") ? telefax : "Fax: " + telefax);
        prepStmtContact.setString(5, "");
        prepStmtContact.executeUpdate();
      }
      String mail = getCol(res, cols, "MAIL");
      if (!mail.isEmpty()) {
        prepStmtContact.setInt(1, contactId++);
        prepStmtContact.setInt(2, personId);
        prepStmtContact.setInt(3, App.CAT_CONTACT_EMAIL); // Email
        prepStmtContact.setString(4, mail);
        prepStmtContact.setString(5, "");
        prepStmtContact.executeUpdate();
      }
    }
  }

  /** Konvertiere Beziehungen aus der Tabelle "fame". */
  private static void convertRelations() throws Exception {
    Statement st = conn.createStatement();
    ResultSet res = st.executeQuery("select * from fame");
    Set<String> cols = getColumnNames(res);
    PreparedStatement prepStmt = conn.prepareStatement(
        "insert into relation (id, category_id, person1_id, person2_id, start_date, "
        + "start_place, end_date, end_place, notes) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
    // One id counter serves all relations created here, whether civil, church or partner.
    int id = App.relations.getLastId() + 1;
    while (res.next()) {
      String mannStr = getCol(res, cols, "NR_MANN");
      String frauStr = getCol(res, cols, "NR_FRAU");
      // Couples missing either partner number are skipped entirely.
      if (mannStr.isEmpty() || frauStr.isEmpty()) {
        continue;
      }
      int oldMannId = Integer.parseInt(mannStr);
      int mannId = oldMannId + personOffset;
      int oldFrauId = Integer.parseInt(frauStr);
      int frauId = oldFrauId + personOffset;

      // 1. Base values
      String baseText = getCol(res, cols, "TEXT");

      // 2. Civil (Standesamt)
      String stBegin = DateUtil.getDateStr(getCol(res, cols, "ST_DATUM_JAHR"), getCol(res, cols, "ST_DATUM_MONAT"), getCol(res, cols, "ST_DATUM_TAG"));
      // All date problems in this row are logged against the man's source and target numbers, with
      // a label naming which date failed.
      stBegin = checkDate(stBegin, "Hochzeitsdatum", oldMannId, mannId);
      String stOrt = getCol(res, cols, "ST_ORT");
      String stEnd = DateUtil.getDateStr(getCol(res, cols, "ST_ENDE_JAHR"), getCol(res, cols, "ST_ENDE_MONAT"), getCol(res, cols, "ST_ENDE_TAG"));
      stEnd = checkDate(stEnd, "Scheidungsdatum", oldMannId, mannId);
      String stBeamte = getCol(res, cols, "ST_BEAMTE");
      String stUrkunde = getCol(res, cols, "ST_URKUNDE");
      String stUrkundeEnde = getCol(res, cols, "ST_URKUNDE_ENDE");

      // 3. Church (Kirchlich)
      String khBegin = DateUtil.getDateStr(getCol(res, cols, "KH_DATUM_JAHR"), getCol(res, cols, "KH_DATUM_MONAT"), getCol(res, cols, "KH_DATUM_TAG"));
      khBegin = checkDate(khBegin, "Hochzeitsdatum (kirchlich)", oldMannId, mannId);
      String khOrt = getCol(res, cols, "KH_ORT");
      String khEnd = DateUtil.getDateStr(getCol(res, cols, "KH_ENDE_JAHR"), getCol(res, cols, "KH_ENDE_MONAT"), getCol(res, cols, "KH_ENDE_TAG"));
      khEnd = checkDate(khEnd, "Scheidungsdatum (kirchlich)", oldMannId, mannId);
      String khPfarrer = getCol(res, cols, "KH_PFARRER");
      String khUrkunde = getCol(res, cols, "KH_URKUNDE");
      String khUrkundeEnde = getCol(res, cols, "KH_URKUNDE_ENDE");
      String khOrthz = getCol(res, cols, "KH_ORTHZ");

      // 4. Engagement
      String verDatRaw = getCol(res, cols, "VER_DAT");
      // VER_DAT is one combined string. Eight underscores is the empty placeholder, the same value
      // the export writes, and it is treated like an empty field.
      String verDat = (!verDatRaw.isEmpty() && !verDatRaw.equals("________")) ? DateUtil.getDateStr(verDatRaw) : "";
      verDat = checkDate(verDat, "Verlobungsdatum", oldMannId, mannId);
      String verOrt = getCol(res, cols, "VER_ORT");

      // Each flag says whether any field of its group is filled after date checking, so an invalid
      // date alone does not count.
      boolean hasStData = !StringUtil.isEmpty(stBegin, stOrt, stEnd, stBeamte, stUrkunde, stUrkundeEnde);
      boolean hasKhData = !StringUtil.isEmpty(khBegin, khOrt, khEnd, khPfarrer, khUrkunde, khUrkundeEnde, khOrthz);
      boolean hasVerData = !StringUtil.isEmpty(verDat, verOrt);

      // Rule: Create a Marriage relationship with registrar info if any are provided, or ONLY if other marriage types aren't provided.
      if (hasStData || (!hasKhData && !hasVerData)) {
        // A civil marriage is created when civil data exist, or when neither church nor engagement
        // data do. A row with no data at all therefore still produces an empty marriage, and
        // engagement details are added only as a note here.
        Relation stRel = new Relation();
        stRel.setId(id++);
        stRel.setCategoryId(App.CAT_RELATION_MARRIAGE_ID); // Marriage
        stRel.setPerson1Id(mannId);
        stRel.setPerson2Id(frauId);
        stRel.setDateOfBegin(stBegin);
        stRel.setPlaceOfBegin(stOrt);
        stRel.setDateOfEnd(stEnd);
        stRel.setNotes(baseText);
        stRel.addNotes(I18n.t("genmaster.note.registrar"), stBeamte);
        stRel.addNotes(I18n.t("genmaster.note.marriageCert"), stUrkunde);
        stRel.addNotes(I18n.t("genmaster.note.divorceCert"), stUrkundeEnde);
        if (hasVerData) {
          stRel.addNotes(I18n.t("genmaster.note.engagement"), StringUtil.getCSString(verDat, verOrt));
        }
        prepStmt.setInt(1, stRel.getId());
        prepStmt.setInt(2, stRel.getCategoryId());
        prepStmt.setInt(3, stRel.getPerson1Id());
        prepStmt.setInt(4, stRel.getPerson2Id());
        prepStmt.setString(5, stRel.getDateOfBegin());
        prepStmt.setString(6, stRel.getPlaceOfBegin());
        prepStmt.setString(7, stRel.getDateOfEnd());
        prepStmt.setString(8, stRel.getPlaceOfEnd());
        prepStmt.setString(9, stRel.getNotes());
        prepStmt.executeUpdate();
      }

      // Cases: civil plus church gives two relations, with the text on the civil one. Church only
      // gives one church marriage carrying the text and any engagement note. Civil plus engagement
      // gives one civil relation with an engagement note. Engagement only gives one partner
      // relation.
      if (hasKhData) {
        Relation khRel = new Relation();
        khRel.setId(id++);
        khRel.setCategoryId(App.CAT_RELATION_REL_MARRIAGE_ID); // Religious Marriage
        khRel.setPerson1Id(mannId);
        khRel.setPerson2Id(frauId);
        khRel.setDateOfBegin(khBegin);
        khRel.setPlaceOfBegin(khOrt);
        khRel.setDateOfEnd(khEnd);
        // The base text and engagement note were already put on the civil relation when one
        // exists, so they are added here only to avoid losing them.
        if (!hasStData) {
          khRel.setNotes(baseText);
          if (hasVerData) {
            khRel.addNotes(I18n.t("genmaster.note.engagement"), StringUtil.getCSString(verDat, verOrt));
          }
        }
        khRel.addNotes(I18n.t("genmaster.note.pastor"), khPfarrer);
        khRel.addNotes(I18n.t("genmaster.note.religiousMarriageCert"), khUrkunde);
        khRel.addNotes(I18n.t("genmaster.note.religiousDivorceCert"), khUrkundeEnde);
        khRel.addNotes(I18n.t("genmaster.note.weddingPlace"), khOrthz);
        prepStmt.setInt(1, khRel.getId());
        prepStmt.setInt(2, khRel.getCategoryId());
        prepStmt.setInt(3, khRel.getPerson1Id());
        prepStmt.setInt(4, khRel.getPerson2Id());
        prepStmt.setString(5, khRel.getDateOfBegin());
        prepStmt.setString(6, khRel.getPlaceOfBegin());
        prepStmt.setString(7, khRel.getDateOfEnd());
        prepStmt.setString(8, khRel.getPlaceOfEnd());
        prepStmt.setString(9, khRel.getNotes());
        prepStmt.executeUpdate();
      } else if (!hasStData && hasVerData) {
        Relation verRel = new Relation();
        verRel.setId(id++);
        verRel.setCategoryId(App.CAT_RELATION_PARTNER_ID); // Engagement
        verRel.setPerson1Id(mannId);
        verRel.setPerson2Id(frauId);
        verRel.setDateOfBegin(verDat);
        verRel.setPlaceOfBegin(verOrt);
        verRel.setNotes(baseText); // base text should go to engagement ONLY if there's no marriage
        prepStmt.setInt(1, verRel.getId());
        prepStmt.setInt(2, verRel.getCategoryId());
        prepStmt.setInt(3, verRel.getPerson1Id());
        prepStmt.setInt(4, verRel.getPerson2Id());
        prepStmt.setString(5, verRel.getDateOfBegin());
        prepStmt.setString(6, verRel.getPlaceOfBegin());
        prepStmt.setString(7, verRel.getDateOfEnd());
        prepStmt.setString(8, verRel.getPlaceOfEnd());
        prepStmt.setString(9, verRel.getNotes());
        prepStmt.executeUpdate();
      }
    }
  }

  /** Konvertiere besondere Ereignisse aus der Tabelle "fam". */
  private static void convertEvents() throws Exception {
    Statement st = conn.createStatement();
    // A second pass over the fam table, after persons exist, turning extra person columns into
    // event rows.
    ResultSet res = st.executeQuery("select * from fam");
    Set<String> cols = getColumnNames(res);
    PreparedStatement prepStmt = conn.prepareStatement(
        "insert into event (id, person_id, category_id, event_date, label, location, notes) "
        + "values (?, ?, ?, ?, ?, ?, ?)");
    // One id counter serves every event kind, so ids are assigned in the order of row, then
    // baptism, burial, confirmation and nationality.
    int id = App.events.getLastId() + 1;
    while (res.next()) {
      String numStr = getCol(res, cols, "NUMMER");
      if (numStr.isEmpty()) {
        continue;
      }
      int oldPersonId = Integer.parseInt(numStr);
      int personId = oldPersonId + personOffset;
      String taufdatRaw = getCol(res, cols, "TAUFDAT");
      // Eight underscores is the empty-date placeholder written by the export and is treated as no
      // date.
      String taufdat = (!taufdatRaw.isEmpty() && !taufdatRaw.equals("________")) ? DateUtil.getDateStr(taufdatRaw) : "";
      taufdat = checkDate(taufdat, "Taufdatum", oldPersonId, personId);
      String taufin = getCol(res, cols, "TAUFIN");
      // The register number and register place are joined into the event's notes.
      String text = StringUtil.getCSString(getCol(res, cols, "TAUFREG"), getCol(res, cols, "TAUFREGIN"));
      // A baptism is inserted when a date, place or register text is present; the label column is
      // always left empty.
      if (!StringUtil.isEmpty(taufdat, taufin, text)) {
        prepStmt.setInt(1, id++);
        prepStmt.setInt(2, personId);
        prepStmt.setInt(3, App.CAT_EVENT_CHRISTENING); // Baptism
        prepStmt.setString(4, taufdat);
        prepStmt.setString(5, "");
        prepStmt.setString(6, taufin);
        prepStmt.setString(7, text);
        prepStmt.executeUpdate();
      }
      String beerdatRaw = getCol(res, cols, "BEERDAT");
      String beerdat = (!beerdatRaw.isEmpty() && !beerdatRaw.equals("________")) ? DateUtil.getDateStr(beerdatRaw) : "";
      beerdat = checkDate(beerdat, "Beerdigungsdatum", oldPersonId, personId);
      String beerin = getCol(res, cols, "BEERIN");
      text = StringUtil.getCSString(getCol(res, cols, "GRABNR"), getCol(res, cols, "GRABIN"));
      // Burial follows the same rule, using the grave number and grave place as notes.
      if (!StringUtil.isEmpty(beerdat, beerin, text)) {
        prepStmt.setInt(1, id++);
        prepStmt.setInt(2, personId);
        prepStmt.setInt(3, App.CAT_EVENT_FUNERAL); // Burial
        prepStmt.setString(4, beerdat);
        prepStmt.setString(5, "");
        prepStmt.setString(6, beerin);
        prepStmt.setString(7, text);
        prepStmt.executeUpdate();
      }
      String konfdatRaw = getCol(res, cols, "KONFDAT");
      String konfdat = (!konfdatRaw.isEmpty() && !konfdatRaw.equals("________")) ? DateUtil.getDateStr(konfdatRaw) : "";
      konfdat = checkDate(konfdat, "Firmungsdatum", oldPersonId, personId);
      String konfin = getCol(res, cols, "KONFIN");
      text = StringUtil.getCSString(getCol(res, cols, "KONFREG"), getCol(res, cols, "KONFREGIN"));
      if (!StringUtil.isEmpty(konfdat, konfin, text)) {
        prepStmt.setInt(1, id++);
        prepStmt.setInt(2, personId);
        prepStmt.setInt(3, 3); // Confirmation
        prepStmt.setString(4, konfdat);
        prepStmt.setString(5, "");
        prepStmt.setString(6, konfin);
        prepStmt.setString(7, text);
        prepStmt.executeUpdate();
      }
      // Nationality has no date or place; the STAAT value is stored as the event label.
      String staat = getCol(res, cols, "STAAT");
      if (!StringUtil.isEmpty(staat)) {
        prepStmt.setInt(1, id++);
        prepStmt.setInt(2, personId);
        prepStmt.setInt(3, App.CAT_EVENT_NATIONALITY);
        prepStmt.setString(4, "");
        prepStmt.setString(5, staat);
        prepStmt.setString(6, "");
        prepStmt.setString(7, "");
        prepStmt.executeUpdate();
      }
    }
  }

  /** Prüfe ein importiertes Datum auf Plausibilität und gib evtl. eine Fehlermeldung aus.
   *  @param date Datum im Format "yyyy-mm-dd"
   *  @param label Beschreibung des Datums (z.B. "Geburtsdatum")
   *  @param oldPersonId Ursprünglicher Identifikator
   *  @param personId Tatsächlicher Identifikator
   *  @return Datum, falls plausibel, andernfalls "" */
  private static String checkDate(String date, String label, int oldPersonId, int personId) {
    // An invalid date is not fatal. It is printed to standard error and replaced by "", so the
    // record is still imported without that date.
    if (!DateUtil.dateValid(date)) {
      System.err.println("Ungültiges " + label + " in Person (Quellnummer: " + oldPersonId + ", Zielnummer: " + personId + "): " + date);
      return "";
    }
    return date;
  }

  /** Exportiere die Datenbank in ein Verzeichnis als XML-Dateien GenMasters.
   *  @param directoryName Name des Verzeichnisses
   *  @throws Exception falls ein Fehler auftritt */
  public static void exportDirectory(String directoryName) throws Exception {
    // Creates the target directory when it is missing; existing files of the same names are
    // overwritten. The four exports do not depend on one another.
    File directory = new File(directoryName);
    if (!directory.exists()) {
      directory.mkdirs();
    }
    ProgressDialog.getInstance().setProgress(5, I18n.t("genmaster.exportFam"));
    exportFamXml(new File(directory, "fam.xml"));
    ProgressDialog.getInstance().setProgress(45, I18n.t("genmaster.exportFabild"));
    exportFabildXml(new File(directory, "fabild.xml"));
    ProgressDialog.getInstance().setProgress(65, I18n.t("genmaster.exportFamadr"));
    exportFamadrXml(new File(directory, "famadr.xml"));
    ProgressDialog.getInstance().setProgress(85, I18n.t("genmaster.exportFame"));
    exportFameXml(new File(directory, "fame.xml"));
  }

  /** Exportiere Personen nach fam.xml. */
  private static void exportFamXml(File file) throws Exception {
    // Every column is declared as string. Some declared columns, such as LINIE or SOUNDEX1, are
    // never filled, so the rows carry no attribute for them.
    Element root = createRootWithFields(new String[][] {
        {"NUMMER","string"},{"NAME","string"},{"VORNAME","string"},{"TITEL","string"},
        {"VATER","string"},{"MUTTER","string"},{"TEXT","string"},{"GESCHLECHT","string"},
        {"GEB_TAG","string"},{"GEB_MONAT","string"},{"GEB_JAHR","string"},
        {"ST_TAG","string"},{"ST_MONAT","string"},{"ST_JAHR","string"},
        {"GEB_ORT","string"},{"ST_ORT","string"},{"NAME2","string"},
        {"GEB_NAME","string"},{"G_NUMMER","string"},{"S_NUMMER","string"},
        {"KONFESS","string"},
        {"TAUFDAT","string"},{"TAUFIN","string"},{"TAUFREG","string"},{"TAUFREGIN","string"},
        {"KONFDAT","string"},{"KONFIN","string"},{"KONFREG","string"},{"KONFREGIN","string"},
        {"GEBREGIN","string"},{"GESREGIN","string"},
        {"BEERDAT","string"},{"BEERIN","string"},{"GRABNR","string"},{"GRABIN","string"},
        {"TODESURSACHE","string"},{"STAAT","string"},
        {"LINIE","string"},{"PLZ_KZ","string"},{"D_ORT","string"},
        {"TER","string"},{"DAGV","string"},{"MK","string"},{"VON","string"},{"BIS","string"},
        {"KEINKIND","string"},{"ANL_DAT","string"},{"AEN_DAT","string"},{"DRUCKSTAMM","string"},
        {"SOUNDEX1","string"},{"SOUNDEX2","string"},{"BILD","string"},{"URKUNDEN","string"}
    });
    // One ROW is written per person, in App.persons iteration order, using the unshifted
    // application id as NUMMER.
    for (Person p : App.persons) {
      Element row = new Element("ROW");
      row.setAttribute("NUMMER", String.valueOf(p.getId()));
      row.setAttribute("NAME", p.getLastName());
      row.setAttribute("VORNAME", p.getFirstName());
      row.setAttribute("TITEL", "");
      row.setAttribute("VATER", String.valueOf(p.getFatherId()));
      row.setAttribute("MUTTER", String.valueOf(p.getMotherId()));
      row.setAttribute("GESCHLECHT", p.getSex());
      // splitDateParts returns day, month and year, using underscores for unknown parts.
      String[] dobParts = splitDateParts(p.getDateOfBirthString());
      row.setAttribute("GEB_TAG", dobParts[0]);
      row.setAttribute("GEB_MONAT", dobParts[1]);
      row.setAttribute("GEB_JAHR", dobParts[2]);
      row.setAttribute("GEB_ORT", p.getPlaceOfBirth());
      String[] dodParts = splitDateParts(p.getDateOfDeathString());
      row.setAttribute("ST_TAG", dodParts[0]);
      row.setAttribute("ST_MONAT", dodParts[1]);
      row.setAttribute("ST_JAHR", dodParts[2]);
      row.setAttribute("ST_ORT", p.getPlaceOfDeath());
      // Writes the last name when no birth name is set, mirroring the import rule that dropped a
      // birth name equal to the surname.
      row.setAttribute("GEB_NAME", p.getNameOfBirth().isEmpty() ? p.getLastName() : p.getNameOfBirth());

      // Eight underscores is the empty-date placeholder. Each slot is filled by the first matching
      // event only, detected by all three of its fields still holding their initial values.
      String taufdat = "________", taufin = "", taufreg = "";
      String konfdat = "________", konfin = "", konfreg = "";
      String beerdat = "________", beerin = "", grabnr = "";
      String staat = "";
      java.util.Map<String, String> extracted = new java.util.HashMap<>();
      // Notes are converted to plain text, and lines starting with a known label in any language
      // returned by I18n.allValues are removed and captured. Both genmaster and gedcom keys are
      // listed so notes produced by either importer map back to columns; the remaining lines
      // become TEXT.
      String remainingNotes = extractPrefixedNotesByKeys(RichNotesCodec.toPlainText(p.getNotes()), extracted,
          "genmaster.note.title", "gedcom.note.title", "genmaster.note.causeOfDeath", "gedcom.note.causeOfDeath",
          "genmaster.note.confession", "gedcom.tag.religion", "genmaster.note.secondName", "genmaster.note.birthRegister",
          "genmaster.note.deathRegister");
      row.setAttribute("TITEL", firstExtractedValue(extracted, "genmaster.note.title", "gedcom.note.title"));
      String todesursache = firstExtractedValue(extracted, "genmaster.note.causeOfDeath", "gedcom.note.causeOfDeath");
      String konfess = firstExtractedValue(extracted, "genmaster.note.confession", "gedcom.tag.religion");
      String name2 = firstExtractedValue(extracted, "genmaster.note.secondName");
      String gNummer = firstExtractedValue(extracted, "genmaster.note.birthRegister");
      String sNummer = firstExtractedValue(extracted, "genmaster.note.deathRegister");
      StringBuilder extraText = new StringBuilder();
      if (!remainingNotes.isEmpty()) {
        extraText.append(remainingNotes);
      }

      // The first christening, the first event of category 2 or 3, the first funeral and the first
      // nationality fill their columns. Any further event of those kinds, and every other
      // category, is appended to TEXT as a "Category: details" line, so a second christening
      // becomes a line of text.
      for (Event ev : p.getEvents()) {
        int catId = ev.getCategoryId();
        if (catId == App.CAT_EVENT_CHRISTENING && "________".equals(taufdat) && taufin.isEmpty() && taufreg.isEmpty()) {
          taufdat = toGenMasterDateStr(ev.getDate());
          taufin = ev.getLocation();
          taufreg = StringUtil.getCSString(ev.getLabel(), ev.getNotes());
        } else if ((catId == 2 || catId == 3) && "________".equals(konfdat) && konfin.isEmpty() && konfreg.isEmpty()) {
          konfdat = toGenMasterDateStr(ev.getDate());
          konfin = ev.getLocation();
          konfreg = StringUtil.getCSString(ev.getLabel(), ev.getNotes());
        } else if (catId == App.CAT_EVENT_FUNERAL && "________".equals(beerdat) && beerin.isEmpty() && grabnr.isEmpty()) {
          beerdat = toGenMasterDateStr(ev.getDate());
          beerin = ev.getLocation();
          grabnr = StringUtil.getCSString(ev.getLabel(), ev.getNotes());
        } else if (catId == App.CAT_EVENT_NATIONALITY && staat.isEmpty()) {
          // The label is preferred for nationality because the import stores STAAT there; the
          // notes are the fallback.
          staat = !ev.getLabel().isEmpty() ? ev.getLabel() : ev.getNotes();
        } else {
          // Put other events into TEXT
          String catLabel = ev.getCategory() != null ? ev.getCategory().getLabel() : I18n.t("genmaster.fallbackEvent");
          String evInfo = StringUtil.getCSString(ev.getDate(), ev.getLocation(), ev.getLabel(), ev.getNotes());
          if (!evInfo.isEmpty()) {
            if (extraText.length() > 0) extraText.append("\n");
            extraText.append(catLabel).append(": ").append(evInfo);
          }
        }
      }

      // Jobs have no GenMaster column, so each one with any content becomes a "Category: period,
      // label, organisation, location, notes" line in TEXT.
      for (Job job : p.getJobs()) {
        String catLabel = job.getCategory() != null ? job.getCategory().getLabel() : I18n.t("genmaster.fallbackJob");
        String period = StringUtil.getCSString(job.getDateOfBegin(), job.getDateOfEnd());
        String jobInfo = StringUtil.getCSString(period, job.getLabel(), job.getOrganisation(), job.getLocation(), job.getNotes());
        if (!jobInfo.isEmpty()) {
          if (extraText.length() > 0) extraText.append("\n");
          extraText.append(catLabel).append(": ").append(jobInfo);
        }
      }

      row.setAttribute("TEXT", extraText.toString());
      row.setAttribute("NAME2", name2);
      row.setAttribute("G_NUMMER", gNummer);
      row.setAttribute("S_NUMMER", sNummer);
      row.setAttribute("KONFESS", konfess);
      row.setAttribute("TAUFDAT", taufdat);
      row.setAttribute("TAUFIN", taufin);
      row.setAttribute("TAUFREG", taufreg);
      // The register-place columns stay empty because the import merged them into the register
      // text now written to TAUFREG, KONFREG and GRABNR.
      row.setAttribute("TAUFREGIN", "");
      row.setAttribute("KONFDAT", konfdat);
      row.setAttribute("KONFIN", konfin);
      row.setAttribute("KONFREG", konfreg);
      row.setAttribute("KONFREGIN", "");
      row.setAttribute("GEBREGIN", "");
      row.setAttribute("GESREGIN", "");
      row.setAttribute("BEERDAT", beerdat);
      row.setAttribute("BEERIN", beerin);
      row.setAttribute("GRABNR", grabnr);
      row.setAttribute("GRABIN", "");
      row.setAttribute("TODESURSACHE", todesursache);
      row.setAttribute("STAAT", staat);
      // Fixed flag values written for every person.
      row.setAttribute("DAGV", "N"); row.setAttribute("KEINKIND", "N");
      row.setAttribute("DRUCKSTAMM", "J"); row.setAttribute("URKUNDEN", "NNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNN");
      // Each ROW is wrapped in a RECORD, the same nesting createTable reads back.
      Element record = new Element("RECORD"); record.addContent(row); root.addContent(record);
    }
    writeXmlDocument(new Document(root), file);
  }

  /** Exportiere Medien nach fabild.xml. */
  private static void exportFabildXml(File file) throws Exception {
    Element root = createRootWithFields(new String[][] {
        {"NUMMER","string"},{"LFD","string"},{"DATEI","string"},{"BESCHREIB","string"},{"TYP","string"}
    });
    // Media are grouped by category id, which the import filled with the person number, and each
    // group is sorted by position.
    java.util.Map<Integer, java.util.List<Medium>> mediaByCat = new java.util.HashMap<>();
    for (Medium m : App.media) {
      mediaByCat.computeIfAbsent(m.getCategoryId(), k -> new java.util.ArrayList<>()).add(m);
    }
    for (java.util.List<Medium> list : mediaByCat.values()) {
      list.sort((a, b) -> Integer.compare(a.getPosition(), b.getPosition()));
    }

    // Each person's media maps are processed in position order, and every medium in the mapped
    // category is written with LFD counting from 1 per person. Maps for categories 10 and 12,
    // holding two media and one medium, yield LFD 1, 2 and 3.
    for (Person p : App.persons) {
      java.util.List<MediaMap> mms = new java.util.ArrayList<>(p.getMediaMaps());
      mms.sort((a, b) -> Integer.compare(a.getPosition(), b.getPosition()));
      int lfd = 1;
      for (MediaMap mm : mms) {
        java.util.List<Medium> list = mediaByCat.get(mm.getCategoryId());
        // A map whose category has no media produces no rows.
        if (list == null) continue;
        for (Medium m : list) {
          Element row = new Element("ROW");
          row.setAttribute("NUMMER", String.valueOf(p.getId()));
          row.setAttribute("LFD", String.valueOf(lfd++));
          row.setAttribute("DATEI", m.getPath());
          row.setAttribute("BESCHREIB", m.getNotes());
          row.setAttribute("TYP", "0");
          Element record = new Element("RECORD"); record.addContent(row); root.addContent(record);
        }
      }
    }
    writeXmlDocument(new Document(root), file);
  }

  /** Exportiere Adressen nach famadr.xml. */
  private static void exportFamadrXml(File file) throws Exception {
    Element root = createRootWithFields(new String[][] {
        {"NUMMER","string"},{"LAND","string"},{"PLZ","string"},{"ORT","string"},{"STRASSE","string"},
        {"TELEFON1","string"},{"TELEFON2","string"},{"VON","string"},{"BIS","string"},
        {"TEXT","string"},{"TELEFAX","string"},{"MAIL","string"},{"LFD","string"}
    });
    for (Person p : App.persons) {
      java.util.List<Address> addrs = p.getAddresses();
      java.util.List<String> phones = new java.util.ArrayList<>();
      java.util.List<String> faxes = new java.util.ArrayList<>();
      java.util.List<String> mails = new java.util.ArrayList<>();
      // Phone contacts with a "fax:" prefix, matched case-insensitively, go to faxes with the
      // prefix removed. Email contacts go to mails, and contacts of any other category are also
      // placed in mails, prefixed by their category label when it has one.
      for (Contact c : p.getContacts()) {
        if (c.getCategoryId() == App.CAT_CONTACT_PHONE) {
          String cid = c.getContactId();
          if (cid.toLowerCase().startsWith("fax:")) {
            faxes.add(cid.substring(4).trim());
          } else {
            phones.add(cid);
          }
        } else if (c.getCategoryId() == App.CAT_CONTACT_EMAIL) {
          mails.add(c.getContactId());
        } else {
          // Handle other contact types as mail
          String label = c.getCategory() != null ? c.getCategory().getLabel() : "";
          mails.add(label.isEmpty() ? c.getContactId() : label + ": " + c.getContactId());
        }
      }
      // Each row holds two phones, so phones need half as many rows, rounded up. Two addresses,
      // three phones and one fax give phoneRows 2 and rowCount 2: the first row has address 1,
      // phones 1 and 2 and the fax; the second has address 2 and phone 3.
      int phoneRows = (phones.size() + 1) / 2;
      int rowCount = Math.max(addrs.size(), Math.max(phoneRows, Math.max(mails.size(), faxes.size())));
      // A person with no addresses and no contacts produces no rows.
      for (int i = 0; i < rowCount; i++) {
        Address addr = (i < addrs.size()) ? addrs.get(i) : null;
        String tel1 = (i * 2 < phones.size()) ? phones.get(i * 2) : "";
        String tel2 = (i * 2 + 1 < phones.size()) ? phones.get(i * 2 + 1) : "";
        String fax = (i < faxes.size()) ? faxes.get(i) : "";
        String mail = (i < mails.size()) ? mails.get(i) : "";
        Element row = new Element("ROW");
        row.setAttribute("NUMMER", String.valueOf(p.getId()));
        row.setAttribute("LAND", addr != null ? addr.getCountry() : "");
        row.setAttribute("PLZ", addr != null ? addr.getZipCode() : "");
        row.setAttribute("ORT", addr != null ? addr.getCity() : "");
        row.setAttribute("STRASSE", addr != null ? addr.getStreet() : "");
        row.setAttribute("TELEFON1", tel1);
        row.setAttribute("TELEFON2", tel2);
        row.setAttribute("VON", addr != null ? addr.getDateOfBegin() : "");
        row.setAttribute("BIS", addr != null ? addr.getDateOfEnd() : "");
        row.setAttribute("TEXT", addr != null ? addr.getNotes() : "");
        row.setAttribute("TELEFAX", fax);
        row.setAttribute("MAIL", mail);
        // LFD numbers the rows of one person from 1.
        row.setAttribute("LFD", String.valueOf(i + 1));
        Element record = new Element("RECORD"); record.addContent(row); root.addContent(record);
      }
    }
    writeXmlDocument(new Document(root), file);
  }

  /** Exportiere Beziehungen nach fame.xml. */
  private static void exportFameXml(File file) throws Exception {
    Element root = createRootWithFields(new String[][] {
        {"NR_MANN","string"},{"NR_FRAU","string"},{"TEXT","string"},
        {"KH_DATUM_TAG","string"},{"KH_DATUM_MONAT","string"},{"KH_DATUM_JAHR","string"},
        {"KH_ORT","string"},{"KH_PFARRER","string"},
        {"ST_DATUM_TAG","string"},{"ST_DATUM_MONAT","string"},{"ST_DATUM_JAHR","string"},
        {"ST_ORT","string"},{"ST_BEAMTE","string"},
        {"KH_ENDE_TAG","string"},{"KH_ENDE_MONAT","string"},{"KH_ENDE_JAHR","string"},
        {"ST_ENDE_TAG","string"},{"ST_ENDE_MONAT","string"},{"ST_ENDE_JAHR","string"},
        {"KH_URKUNDE","string"},{"ST_URKUNDE","string"},{"KH_URKUNDE_ENDE","string"},{"ST_URKUNDE_ENDE","string"},
        {"VER_DAT","string"},{"VER_ORT","string"},{"VER_MERKER","string"},{"KH_ORTHZ","string"}
    });

    // The LinkedHashMap keeps couples in first-seen order for the output. The visited set skips a
    // relation already handled, since it can be reached from both partners.
    java.util.Map<String, java.util.List<Relation>> groupedRelations = new java.util.LinkedHashMap<>();
    java.util.Set<Relation> visited = new java.util.HashSet<>();
    for (Person p : App.persons) {
      for (Relation r : App.relations.get(p)) {
        if (!visited.add(r)) continue;
        Person p1 = r.getPerson1();
        Person p2 = r.getPerson2();
        // Relations missing either person object are not exported.
        if (p1 != null && p2 != null) {
          int mannId = p1.getId();
          int frauId = p2.getId();
          // The partners are swapped only when person1 is "F" and person2 is "M"; every other
          // combination keeps person1 as the man.
          if ("F".equals(p1.getSex()) && "M".equals(p2.getSex())) {
            mannId = p2.getId();
            frauId = p1.getId();
          }
          // If the reverse key already exists, the relation joins that group, so the same couple
          // stored in either order shares one row. Relations (3,8) and (8,3) with unknown sex both
          // land under "3_8".
          String key = mannId + "_" + frauId;
          String revKey = frauId + "_" + mannId;
          if (groupedRelations.containsKey(revKey)) {
            key = revKey;
          }
          groupedRelations.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(r);
        }
      }
    }

    for (java.util.Map.Entry<String, java.util.List<Relation>> entry : groupedRelations.entrySet()) {
      // The key is split back into the man and woman ids written to NR_MANN and NR_FRAU.
      String[] ids = entry.getKey().split("_");
      java.util.List<Relation> rels = entry.getValue();

      Relation civilRel = null;
      Relation khRel = null;
      // The first religious marriage becomes khRel. The first relation of any other category,
      // including a partner relation, becomes civilRel. A second religious marriage falls into the
      // else branch and becomes civilRel if none is set yet; further relations are ignored.
      for (Relation r : rels) {
        if (r.getCategoryId() == App.CAT_RELATION_REL_MARRIAGE_ID && khRel == null) {
          khRel = r;
        } else {
          if (civilRel == null) civilRel = r;
        }
      }

      Element row = new Element("ROW");
      row.setAttribute("NR_MANN", ids[0]);
      row.setAttribute("NR_FRAU", ids[1]);

      // One map is shared by both relations. extractPrefixedNotes never overwrites an existing
      // label, and the civil notes are parsed first, so civil values win.
      java.util.Map<String, String> relExtracted = new java.util.HashMap<>();
      String[] relKeys = {
          "genmaster.note.registrar", "genmaster.note.marriageCert", "genmaster.note.divorceCert", "genmaster.note.pastor", "genmaster.note.religiousMarriageCert", "genmaster.note.religiousDivorceCert", "genmaster.note.weddingPlace"
      };
      String civilNotes = civilRel != null ? extractPrefixedNotesByKeys(civilRel.getNotes(), relExtracted, relKeys) : "";
      String khNotes = khRel != null ? extractPrefixedNotesByKeys(khRel.getNotes(), relExtracted, relKeys) : "";

      String notes = civilNotes;
      // The church notes are appended unless they are identical to the civil notes, which avoids
      // writing the same base text twice.
      if (!khNotes.isEmpty() && !khNotes.equals(notes)) {
        notes = notes.isEmpty() ? khNotes : notes + "\n" + khNotes;
      }
      row.setAttribute("TEXT", notes);

      String[] stBegin = splitDateParts(civilRel != null ? civilRel.getDateOfBegin() : "");
      String[] stEnd = splitDateParts(civilRel != null ? civilRel.getDateOfEnd() : "");
      row.setAttribute("ST_DATUM_TAG", stBegin[0]);
      row.setAttribute("ST_DATUM_MONAT", stBegin[1]);
      row.setAttribute("ST_DATUM_JAHR", stBegin[2]);
      row.setAttribute("ST_ORT", civilRel != null ? civilRel.getPlaceOfBegin() : "");
      row.setAttribute("ST_BEAMTE", firstExtractedValue(relExtracted, "genmaster.note.registrar"));
      row.setAttribute("ST_ENDE_TAG", stEnd[0]);
      row.setAttribute("ST_ENDE_MONAT", stEnd[1]);
      row.setAttribute("ST_ENDE_JAHR", stEnd[2]);
      row.setAttribute("ST_URKUNDE", firstExtractedValue(relExtracted, "genmaster.note.marriageCert"));
      row.setAttribute("ST_URKUNDE_ENDE", firstExtractedValue(relExtracted, "genmaster.note.divorceCert"));

      String[] khBegin = splitDateParts(khRel != null ? khRel.getDateOfBegin() : "");
      String[] khEnd = splitDateParts(khRel != null ? khRel.getDateOfEnd() : "");
      row.setAttribute("KH_DATUM_TAG", khBegin[0]);
      row.setAttribute("KH_DATUM_MONAT", khBegin[1]);
      row.setAttribute("KH_DATUM_JAHR", khBegin[2]);
      row.setAttribute("KH_ORT", khRel != null ? khRel.getPlaceOfBegin() : "");
      row.setAttribute("KH_PFARRER", firstExtractedValue(relExtracted, "genmaster.note.pastor"));
      row.setAttribute("KH_ENDE_TAG", khEnd[0]);
      row.setAttribute("KH_ENDE_MONAT", khEnd[1]);
      row.setAttribute("KH_ENDE_JAHR", khEnd[2]);
      row.setAttribute("KH_URKUNDE", firstExtractedValue(relExtracted, "genmaster.note.religiousMarriageCert"));
      row.setAttribute("KH_URKUNDE_ENDE", firstExtractedValue(relExtracted, "genmaster.note.religiousDivorceCert"));
      row.setAttribute("KH_ORTHZ", firstExtractedValue(relExtracted, "genmaster.note.weddingPlace"));

      // The engagement columns are always written as empty placeholders; an engagement relation
      // can only reach the output through the civil slot.
      row.setAttribute("VER_DAT", "________");
      row.setAttribute("VER_ORT", "");
      row.setAttribute("VER_MERKER", "N");

      Element record = new Element("RECORD"); record.addContent(row); root.addContent(record);
    }
    writeXmlDocument(new Document(root), file);
  }

  /**
   * Expands each I18n key into all its translated labels and strips lines starting with any of
   * them, so notes written in another UI language are still recognised.
   */
  private static String extractPrefixedNotesByKeys(String notes, java.util.Map<String, String> extracted, String... keys) {
    java.util.List<String> prefixes = new java.util.ArrayList<>();
    for (String key : keys) {
      for (String alias : I18n.allValues(key)) {
        prefixes.add(alias);
      }
    }
    return extractPrefixedNotes(notes, extracted, prefixes.toArray(new String[0]));
  }

  /**
   * Looks up the keys in the given order, and for each key all its translations, returning the
   * first non-empty value or "" when none was captured. This order lets genmaster labels take
   * precedence over gedcom labels.
   */
  private static String firstExtractedValue(java.util.Map<String, String> extracted, String... keys) {
    for (String key : keys) {
      for (String alias : I18n.allValues(key)) {
        String val = extracted.get(alias);
        if (val != null && !val.isEmpty())
          return val;
      }
    }
    return "";
  }

  /** Extrahiere Zeilen mit gegebenen Prefixen aus notes in eine Map und gib die restlichen Notizen zurück. */
  private static String extractPrefixedNotes(String notes, java.util.Map<String, String> extracted, String... prefixes) {
    // Null or empty notes give "" and leave the map untouched.
    if (notes == null || notes.isEmpty()) return "";
    // Splits on LF or CRLF; the result is re-joined with LF only, so CRLF line endings are
    // normalised.
    String[] lines = notes.split("\\r?\\n");
    java.util.List<String> kept = new java.util.ArrayList<>();
    for (String line : lines) {
      String trimmed = line.trim();
      boolean matched = false;
      for (String p : prefixes) {
        String prefixColon = p + ":";
        // Matching is case-insensitive on the trimmed line and requires the colon. With the prefix
        // "Title", the line "  title: Dr." stores "Dr." under "Title" and is dropped from the
        // notes.
        if (trimmed.regionMatches(true, 0, prefixColon, 0, prefixColon.length())) {
          String val = trimmed.substring(prefixColon.length()).trim();
          // Only the first non-empty value per prefix is kept, keyed by the prefix as given. A
          // matching line with an empty value is still removed, but nothing is recorded for it.
          if (!val.isEmpty() && !extracted.containsKey(p)) extracted.put(p, val);
          matched = true;
          break;
        }
      }
      // Unmatched lines are kept with their original indentation.
      if (!matched) kept.add(line);
    }
    // Trim leading/trailing empty lines
    while (!kept.isEmpty() && kept.get(kept.size() - 1).trim().isEmpty()) kept.remove(kept.size() - 1);
    while (!kept.isEmpty() && kept.get(0).trim().isEmpty()) kept.remove(0);
    return String.join("\n", kept);
  }

  /** Erzeuge DATAPACKET-Root-Element mit METADATA und FIELD-Definitionen.
   *  @param fieldDefs 2D-Array [[name, fieldtype], ...]
   *  @return DATAPACKET-Element */
  private static Element createRootWithFields(String[][] fieldDefs) {
    // Builds the same DATAPACKET/METADATA/FIELDS shape that createTable reads. The callers append
    // RECORD elements after METADATA.
    Element root = new Element("DATAPACKET");
    root.setAttribute("Version", "2.0");
    Element metadata = new Element("METADATA");
    Element fields = new Element("FIELDS");
    for (String[] def : fieldDefs) {
      Element field = new Element("FIELD");
      field.setAttribute("attrname", def[0]);
      field.setAttribute("fieldtype", def[1]);
      fields.addContent(field);
    }
    metadata.addContent(fields);
    root.addContent(metadata);
    return root;
  }

  /** Lese Datum und gib Tag, Monat und Jahr als Strings in GenMaster-Format zurück.
   *  @param dateStr Datum im Format "yyyy-mm-dd"
   *  @return [day, month, year] */
  private static String[] splitDateParts(String dateStr) {
    // Underscores mark unknown parts. The year comes from the first four characters, the month
    // from characters 5 to 7, and the day only when the string is exactly ten characters long;
    // each part is used only if it is all digits. "1890-03" gives ["__","03","1890"] and null
    // gives all placeholders.
    String day = "__";
    String month = "__";
    String year = "____";
    if (dateStr != null && !dateStr.isEmpty() && !dateStr.equals("?") && !dateStr.equals("+")) {
      if (dateStr.length() >= 4) {
        String y = dateStr.substring(0, 4);
        if (y.matches("\\d{4}")) year = y;
      }
      if (dateStr.length() >= 7) {
        String m = dateStr.substring(5, 7);
        if (m.matches("\\d{2}")) month = m;
      }
      if (dateStr.length() == 10) {
        String d = dateStr.substring(8, 10);
        if (d.matches("\\d{2}")) day = d;
      }
    } else if ("+".equals(dateStr)) {
      // A date of "+" is kept as "++" in the day field, leaving month and year as placeholders.
      day = "++";
    } else if ("?".equals(dateStr)) {
      // A date of "?" is kept as "??" in the day field in the same way.
      day = "??";
    }
    return new String[] { day, month, year };
  }

  /** Konvertiere ein Datum im Format "yyyy-mm-dd" in das GenMaster-Format "ddmmyyyy".
   *  @param dateStr Datum im Format "yyyy-mm-dd"
   *  @return Datum im Format "ddmmyyyy" */
  private static String toGenMasterDateStr(String dateStr) {
    // Concatenates day, month and year, so "1890-03-15" becomes "15031890". An empty date becomes
    // the eight-underscore placeholder that the import treats as no date.
    String[] parts = splitDateParts(dateStr);
    return parts[0] + parts[1] + parts[2];
  }

  /** Schreibe XML-Dokument in eine Datei.
   *  @param doc XML-Dokument
   *  @param file Ziel-Datei
   *  @throws Exception falls ein Fehler auftritt */
  private static void writeXmlDocument(Document doc, File file) throws Exception {
    // Pretty-printed output declares UTF-8, and the writer encodes with UTF-8 so the declaration
    // matches the bytes. An existing file is overwritten, and try-with-resources closes the writer
    // even on failure.
    XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
    try (java.io.OutputStreamWriter writer = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file), java.nio.charset.StandardCharsets.UTF_8)) {
      outputter.output(doc, writer);
    }
  }
}
