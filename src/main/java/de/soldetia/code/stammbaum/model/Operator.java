/*
 * Eight comparison operator constants; no behaviour is attached to them here.
 */
package de.soldetia.code.stammbaum.model;

/** Vergleichsoperatoren */
public enum Operator {

  EQ,
  NE,
  LT,
  LE,
  GT,
  GE,
  REGEX,
  MODULO
}
