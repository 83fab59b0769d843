/*
 * Pairs an Operator with its display symbol; toString returns the symbol so lists show it.
 */
package de.soldetia.code.stammbaum.model;

/** Eintrag für Operatorsymbol */
public class OperatorEntry {

  private Operator operator;
  private String symbol;


  public OperatorEntry(Operator operator, String symbol) {
    this.operator = operator;
    this.symbol = symbol;
  }

  public Operator getOperator() {
    return operator;
  }

  @Override
  public String toString() {
    return symbol;
  }
}
