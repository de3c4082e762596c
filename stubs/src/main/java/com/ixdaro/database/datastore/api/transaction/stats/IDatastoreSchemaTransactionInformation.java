// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.api.transaction.stats;

/** What a commit made. */
public interface IDatastoreSchemaTransactionInformation {

	/** @return the epoch of the version that the commit made */
	long getEpochId();
}
