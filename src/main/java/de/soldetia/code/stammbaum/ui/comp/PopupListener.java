package de.soldetia.code.stammbaum.ui.comp;

/**
 * Listener für Popup-Menü mit Bearbeitungsmöglichkeiten
 */
public interface PopupListener {
	/**
	 * Unterstützt das Verbinden zu einer Person?
	 */
	public boolean hasSelectPerson();

	/**
	 * Verbinden zu einer Person
	 */
	public void selectPerson(int row);

	/**
	 * Unterstützt Datei-Auswahl?
	 */
	public boolean hasSelectFile();
	
	/**
	 * Kann eine Datei gewählt werden?
	 */
	public boolean canSelectFile();

	/**
	 * Datei auswählen
	 */
	public void selectFile();
	
	/**
	 * Unterstützt Verschieben?
	 */
	public boolean hasMove();

	/**
	 * Kann der Eintrag nach oben verschoben werden?
	 */
	public boolean canUp(int[] rows);

	/**
	 * Den ausgewählten Eintrag nach oben verschieben
	 */
	public void up(int[] rows);

	/**
	 * Kann der Eintrag nach unten verschoben werden?
	 */
	public boolean canDown(int[] rows);

	/**
	 * Den ausgewählten Eintrag nach unten verschieben
	 */
	public void down(int[] rows);


	/**
	 * Unterstützt Umbenennen?
	 */
	public boolean hasRename();

	/**
	 * Kann diese Datei umbenannt werden?
	 */
	public boolean canRename(int row);

	/**
	 * Datei umbenennen
	 */
	public void rename(int row);


	/**
	 * Unterstützt Kategorien?
	 */
	public boolean hasCategories();

	/**
	 * Können Kategorien eingestellt werden?
	 */
	public boolean canCategories();

	/**
	 * Kategorien einstellen
	 */
	public void showCategories();


	/**
	 * Unterstützt Medienkategorie-Erzeugung?
	 */
	public boolean hasCreateMediaCategory();

	/**
	 * Kann Medienkategorie erzeugt werden?
	 */
	public boolean canCreateMediaCategory();

	/**
	 * Medienkategorie anlegen
	 */
	public void createMediaCategory(int row);


	/**
	 * Unterstützt Auswählen?
	 */
	public boolean hasSelect();

	/**
	 * Bezeichnung der Auswahl-Funktion
	 */
	public String getSelectLabel();

	/**
	 * Unterstützt den Auswähl-Dialog?
	 */
	public boolean hasSelectDialog();

	/**
	 * Kann der Eintrag ausgewählt werden?
	 */
	public boolean canSelect(int row);

	/**
	 * Eintrag auswählen
	 */
	public void select(int row);

	/**
	 * Unterstützt Vergleichen?
	 */
	public boolean hasCompare();

	/**
	 * Kann man vergleichen?
	 */
	public boolean canCompare(int[] datasetIds);

	/**
	 * Vergleichen
	 */
	public void compare(int[] datasetIds);

	/**
	 * Unterstützt Neu?
	 */
	public boolean hasNew();

	/**
	 * Bezeichnung der Neu-Funktion
	 */
	public String getNewLabel();

	/**
	 * Kann dies neu angelegt werden?
	 */
	public boolean canNew();

	/**
	 * Unterstützt der Neu-Dialog?
	 */
	public boolean hasNewDialog();

	/**
	 * Neu anlegen
	 */
	public void doNew();

	/**
	 * Unterstützt Duplizieren?
	 */
	public boolean hasDuplicate();

	/**
	 * Kann der ausgewählte Eintrag dupliziert werden?
	 */
	public boolean canDuplicate();

	/**
	 * Unterstützt Duplizieren per Dialog?
	 */
	public boolean hasDuplicateDialog();

	/**
	 * Eintrag Dupizieren
	 */
	public void duplicate(int datasetId);

	/**
	 * Unterstützt Löschen?
	 */
	public boolean hasDelete();

	/**
	 * Bezeichnung der Löschen-Funktion
	 */
	public String getDeleteLabel();

	/**
	 * Kann der Eintrag gelöscht werden?
	 */
	public boolean canDelete(int[] datasetIds);

	/**
	 * Eintrag löschen
	 */
	public void delete(int[] datasetIds);

	/**
	 * Unterstützt Übernehmen?
	 */
	public boolean hasTakeOver();

	/**
	 * Können Daten übernommen werden?
	 */
	public boolean canTakeOver();

	/**
	 * Daten Übernehmen
	 */
	public void takeOver(int[] datasetIds);
}
