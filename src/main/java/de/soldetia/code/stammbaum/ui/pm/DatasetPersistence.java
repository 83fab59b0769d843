/*
 * Declares the storage operations and access checks that edit managers call before inserting,
 * updating or deleting datasets, plus a lookup for whether a person is already stored.
 */
package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.model.DatasetType;

import java.sql.SQLException;

public interface DatasetPersistence
{
	boolean isConnected();

	boolean hasWriteAccess();

	/**
	 * Unless overridden, this check ignores both the type and the count and simply falls back to
	 * the general write check, hence the unused suppression.
	 */
	@SuppressWarnings({"unused"})
	default boolean hasInsertAccess(DatasetType datasetType, int count)
	{
		return hasWriteAccess();
	}

	void insert(DatasetType datasetType, Object dataset) throws SQLException;

	void update(DatasetType datasetType, Object dataset) throws SQLException;

	void delete(DatasetType datasetType, int datasetId) throws SQLException;

	boolean isPersonPersisted(int personId);
}
