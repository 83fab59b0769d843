/*
 * A filter condition on one field: a field index, an integer operator code and a text operand, all
 * changeable through setters.
 */
package de.soldetia.code.stammbaum.model;

public class Condition {
    private int fieldIndex;
    private int operator;
    private String operand;

    public Condition(int fieldIndex, int operator, String operand) {
        this.fieldIndex = fieldIndex;
        this.operator = operator;
        this.operand = operand;
    }

    public Condition() {
        // Chains to the full constructor with fieldIndex -1, operator 0 and an empty operand, so
        // the operand is not null at creation.
        this(-1, 0, "");
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public String getOperand() {
        return operand;
    }

    public void setOperand(String operand) {
        this.operand = operand;
    }
}
