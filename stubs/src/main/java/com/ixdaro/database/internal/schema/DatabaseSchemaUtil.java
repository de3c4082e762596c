// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.internal.schema;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.TableDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DatabaseSchemaUtil {

	private DatabaseSchemaUtil() {}

	/** @return for each tuple of the store, the values of its key fields in their order */
	public static List<Object[]> extractKeyFields(IDatastoreSchemaDescription schema, String store, Collection<Object[]> tuples) {
		final TableDescription table = schema.getTable(store);
		final List<String> fieldNames = table.getFieldNames();
		final int[] keyIndexes = table.keyFields().isEmpty()
				? java.util.stream.IntStream.range(0, fieldNames.size()).toArray()
				: table.keyFields().stream().mapToInt(fieldNames::indexOf).toArray();
		final List<Object[]> keys = new ArrayList<>(tuples.size());
		for (Object[] tuple : tuples) {
			final Object[] key = new Object[keyIndexes.length];
			for (int i = 0; i < keyIndexes.length; i++) {
				key[i] = tuple[keyIndexes[i]];
			}
			keys.add(key);
		}
		return keys;
	}
}
