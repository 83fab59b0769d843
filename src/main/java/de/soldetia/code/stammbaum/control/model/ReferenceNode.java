/*
 * Base class of the relationship nodes. It stores the sex and answers false to every kinship test,
 * and subclasses override the tests that apply to them. Each subclass supplies its own label.
 */
package de.soldetia.code.stammbaum.control.model;

public abstract class ReferenceNode {
    private final String sex;

    public ReferenceNode(String sex) {
        this.sex = sex;
    }

    public String sex() {
        return sex;
    }

    public boolean isMarriage() {
        return false;
    }

    public boolean isSibling() {
        return false;
    }

    public boolean isParent() {
        return false;
    }

    public boolean isChild() {
        return false;
    }

    public abstract String getLabel();
}
