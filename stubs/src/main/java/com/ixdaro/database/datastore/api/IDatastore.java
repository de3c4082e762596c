// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.api;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.ITransactionalWriter;
import com.ixdaro.database.datastore.internal.IDatastoreVersion;

/** A datastore of tables, written in transactions, with one head version per branch. */
public interface IDatastore extends ITransactionalWriter {

	/** @return the head version of the branch, the master branch for null */
	IDatastoreVersion getHead(String branch);

	ITransactionManager getTransactionManager();

	/** @return the schema of the master branch's head */
	IDatastoreSchemaDescription getCurrentSchema();
}
