/*
 * A reference node that carries an in-law kind and a sex. Its label is computed by InLawsDetector,
 * which receives the whole node.
 */
package de.soldetia.code.stammbaum.control.model;

import de.soldetia.code.stammbaum.control.InLawsDetector;

public class InLawsNode extends ReferenceNode {
    private final InLawsType inLawsType;

    public InLawsNode(InLawsType inLawsType, String sex) {
        super(sex);
        this.inLawsType = inLawsType;
    }

    public InLawsType inLawsType() {
        return inLawsType;
    }

    @Override
    public String getLabel() {
        return InLawsDetector.getLabel(this);
    }
}
