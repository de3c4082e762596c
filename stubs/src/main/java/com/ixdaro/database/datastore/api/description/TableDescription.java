// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.api.description;

import com.ixdaro.database.datastore.internal.IStoreFormat;

import java.util.List;

/** A table: its fields in tuple order and the names of its key fields (none: the whole tuple is the key). */
public record TableDescription(String name, List<FieldDescription> fields, List<String> keyFields)
		implements IStoreFormat {

	public FieldDescription getField(String fieldName) {
		return fields.stream().filter(f -> f.name().equals(fieldName)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No field " + fieldName + " in table " + name));
	}

	@Override
	public List<String> getFieldNames() {
		return fields.stream().map(FieldDescription::name).toList();
	}

	public IStoreFormat getStoreFormat() {
		return this;
	}
}
