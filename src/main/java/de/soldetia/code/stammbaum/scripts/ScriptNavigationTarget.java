/*
 * Sealed set of records naming the place a finding points to: a person field, a person's notes,
 * one subdataset entry, a medium, an unlinked file, or a pair of persons or media to compare.
 * Because the permits list is closed, a switch over these records can cover every case without a
 * default branch.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.model.DatasetType;

/**
 * Navigation intent declared by findings.
 */
public sealed interface ScriptNavigationTarget
        permits ScriptNavigationTarget.MediaPairCompare, ScriptNavigationTarget.MediumEntry,
                ScriptNavigationTarget.PersonField, ScriptNavigationTarget.PersonNotes,
                ScriptNavigationTarget.PersonPairCompare, ScriptNavigationTarget.SubDataset,
                ScriptNavigationTarget.UnlinkedFile {

    /**
     * One field of a person.
     *
     * @param fieldIdx field index, or -1 for no specific field
     */
    record PersonField(int personId, int fieldIdx) implements ScriptNavigationTarget {
        /**
         * Targets the person as a whole by storing fieldIdx -1.
         */
        public PersonField(int personId) {
            this(personId, -1);
        }
    }

    record PersonNotes(int personId) implements ScriptNavigationTarget {}

    /** One entry of a person's subdataset. */
    record SubDataset(int personId, DatasetType datasetType, int datasetId)
            implements ScriptNavigationTarget {}

    record MediumEntry(int personId, int mediumId, String filePath) implements ScriptNavigationTarget {}

    record UnlinkedFile(String filePath) implements ScriptNavigationTarget {}

    record PersonPairCompare(int person1Id, int person2Id) implements ScriptNavigationTarget {}

    /**
     * Each side of the comparison carries its own person id, medium id and file path.
     */
    record MediaPairCompare(int person1Id, int medium1Id, String path1,
                            int person2Id, int medium2Id, String path2) implements ScriptNavigationTarget {}
}
