/*
 * Eleven constants naming dataset kinds; this enum gives them no behaviour.
 */
package de.soldetia.code.stammbaum.model;

public enum DatasetType {

  CompareIgnore,
  MediaCategory,
  MediaMap,
  Person,
  Medium,
  Contact,
  Address,
  Job,
  Event,
  Relation,
  Favorite;
}
