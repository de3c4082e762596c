// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.datastore.api.description.TableDescription;

public interface IDatastoreSchemaMetadata {

	TableDescription getStoreMetadata(String store);
}
