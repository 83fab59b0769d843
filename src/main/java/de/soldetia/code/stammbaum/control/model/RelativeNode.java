/*
 * A reference node placed by sibling and child offsets. The offsets decide which kinship tests
 * hold, and together with the sex they give the label from RelativesDetector.
 */
package de.soldetia.code.stammbaum.control.model;

import de.soldetia.code.stammbaum.control.RelativesDetector;

public class RelativeNode extends ReferenceNode {
    private final SCIndex scIndex;

    public RelativeNode(SCIndex scIndex, String sex) {
        super(sex);
        this.scIndex = scIndex;
    }

    @Override
    public boolean isSibling() {
        // True only for siblingIdx 1 with childIdx 0. isParent needs childIdx -1 and isChild needs
        // childIdx 1, both with siblingIdx 0.
        if (scIndex.childIdx() == 0 && scIndex.siblingIdx() == 1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isParent() {
        if (scIndex.childIdx() == -1 && scIndex.siblingIdx() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isChild() {
        if (scIndex.childIdx() == 1 && scIndex.siblingIdx() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getLabel() {
        // The arguments go in the order siblingIdx, childIdx, sex.
        return RelativesDetector.getLabel(scIndex.siblingIdx(), scIndex.childIdx(), sex());
    }
}
