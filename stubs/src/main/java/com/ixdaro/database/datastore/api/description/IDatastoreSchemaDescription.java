// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.api.description;

import java.util.Collection;

public interface IDatastoreSchemaDescription {

	Collection<String> getTableNames();

	TableDescription getTable(String tableName);
}
