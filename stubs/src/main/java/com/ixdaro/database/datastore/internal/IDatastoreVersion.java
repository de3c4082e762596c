// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;

import java.util.Collection;

/** A committed version of a branch: its schema and its rows. */
public interface IDatastoreVersion extends IDatastoreSchemaTransactionInformation {

	DatastoreSchema getSchema();

	Collection<Object[]> getRows(String store);
}
