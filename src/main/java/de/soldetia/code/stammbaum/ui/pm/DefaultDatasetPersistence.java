/*
 * Singleton implementation that forwards the connection state and the insert, update and delete
 * calls to DbManager's static methods, and answers access checks from LicenseHandler.
 */
package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.admin.LicenseHandler;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.persist.DbManager;

import java.sql.SQLException;

public enum DefaultDatasetPersistence implements DatasetPersistence
{
	INSTANCE;

	@Override
	public boolean isConnected()
	{
		return DbManager.isConnected();
	}

	@Override
	public boolean hasWriteAccess()
	{
		return LicenseHandler.hasLicense();
	}

	@Override
	public boolean hasInsertAccess(DatasetType datasetType, int count)
	{
		// Only person inserts count against the licence. A request to add 3 persons passes 3,
		// while any other dataset type passes 0.
		return LicenseHandler.hasLicense(datasetType == DatasetType.Person ? count : 0);
	}

	@Override
	public void insert(DatasetType datasetType, Object dataset) throws SQLException
	{
		DbManager.insert(datasetType, dataset);
	}

	@Override
	public void update(DatasetType datasetType, Object dataset) throws SQLException
	{
		DbManager.update(datasetType, dataset);
	}

	@Override
	public void delete(DatasetType datasetType, int datasetId) throws SQLException
	{
		DbManager.delete(datasetType, datasetId);
	}

	@Override
	public boolean isPersonPersisted(int personId)
	{
		// A person counts as persisted when the global person collection is loaded and contains
		// the id. A null collection yields false rather than an exception.
		if (App.persons != null && App.persons.getById(personId) != null)
		{
			return true;
		}

		return false;
	}
}
