// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.api.transaction;

import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;

import java.util.Collection;
import java.util.List;

/** One transaction at a time: a start waits until the open one ends. */
public interface ITransactionManager {

	/** Starts a transaction on the master branch. */
	void startTransaction(String... stores) throws DatastoreTransactionException;

	/** Starts a transaction on the branch, made from the head of the parent (master for null) if new. */
	void startTransactionFromBranch(String branch, String parent, String... stores) throws DatastoreTransactionException;

	/** Adds or replaces, by key, the tuples in the store. */
	void addAll(String store, Collection<Object[]> tuples);

	/** Removes the rows whose key fields have the given values. */
	void removeAll(String store, List<Object[]> keys) throws DatastoreTransactionException;

	IDatastoreSchemaTransactionInformation commitTransaction() throws DatastoreTransactionException;

	void rollbackTransaction() throws DatastoreTransactionException;
}
