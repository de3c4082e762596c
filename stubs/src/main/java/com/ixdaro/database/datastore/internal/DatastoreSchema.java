// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.TableDescription;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The tables of a datastore version. */
public final class DatastoreSchema implements IDatastoreSchemaDescription, IDatastoreSchemaMetadata {

	private final Map<String, TableDescription> tables = new LinkedHashMap<>();

	public DatastoreSchema(List<TableDescription> tables) {
		tables.forEach(t -> this.tables.put(t.name(), t));
	}

	@Override
	public Collection<String> getTableNames() {
		return List.copyOf(tables.keySet());
	}

	@Override
	public TableDescription getTable(String tableName) {
		final TableDescription table = tables.get(tableName);
		if (table == null) {
			throw new IllegalArgumentException("No table " + tableName);
		}
		return table;
	}

	@Override
	public TableDescription getStoreMetadata(String store) {
		return getTable(store);
	}

	public IDatastoreSchemaMetadata getMetadata() {
		return this;
	}
}
