package de.soldetia.code.stammbaum.persist;

import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.Medium;

/**
 * Kapselt die Daten für ein DB-Update: Medium, alter Content und erkannten Content.
 * Immutable, wird vom automatischen Klassifikationsdienst verwendet.
 *
 * @param medium    Das zu aktualisierende Medium.
 * @param oldContent Der bisherige Inhalt des Mediums.
 * @param detected  Der vom Klassifikator erkannte Inhalt.
 */
record DbUpdateTarget(Medium medium, MediaContent oldContent, MediaContent detected) {}
