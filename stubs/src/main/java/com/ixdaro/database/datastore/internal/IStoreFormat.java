// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.internal;

import java.util.List;

public interface IStoreFormat {

	List<String> getFieldNames();
}
