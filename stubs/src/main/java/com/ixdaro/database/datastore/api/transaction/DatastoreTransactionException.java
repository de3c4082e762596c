// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.api.transaction;

public class DatastoreTransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatastoreTransactionException(String message) {
		super(message);
	}
}
