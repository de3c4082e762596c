// Stand-in for the platform's mapped tuple (stubs/, see README).
package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.IMappedTuple;
import com.ixdaro.tech.core.api.property.IMappedTupleFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Makes tuples whose values are read by the field names given in order. */
public class MappedTupleFactory implements IMappedTupleFactory {

	private final Map<String, Integer> indexes = new HashMap<>();

	public MappedTupleFactory(List<String> fieldNames) {
		for (int i = 0; i < fieldNames.size(); i++) {
			indexes.put(fieldNames.get(i), i);
		}
	}

	@Override
	public IMappedTuple create(Object[] tuple) {
		return fieldName -> {
			final Integer index = indexes.get(fieldName);
			return index == null ? null : tuple[index];
		};
	}
}
