/*
 * A reference node for a relation category id, labelled by RelationDetector.
 */
package de.soldetia.code.stammbaum.control.model;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.control.RelationDetector;

public class RelationNode extends ReferenceNode {
    private final int categoryId;

    public RelationNode(int categoryId, String sex) {
        super(sex);
        this.categoryId = categoryId;
    }

    public int categoryId() {
        return categoryId;
    }

    @Override
    public boolean isMarriage() {
        // Only the two marriage category ids defined in App count as marriage, and every other id
        // returns false.
        switch (categoryId) {
        case App.CAT_RELATION_MARRIAGE_ID:
        case App.CAT_RELATION_REL_MARRIAGE_ID:
            return true;
        default:
            return false;
        }
    }

    @Override
    public String getLabel() {
        return RelationDetector.getLabel(this);
    }
}
