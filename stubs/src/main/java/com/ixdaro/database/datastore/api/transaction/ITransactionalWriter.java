// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.api.transaction;

public interface ITransactionalWriter {

	ITransactionManager asTransactionManager();
}
