// Stand-in for the platform's trove helpers (stubs/, see README).
package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Map;

public final class QObjectIntMap {

	private QObjectIntMap() {}

	/** Turns an index to name map into a name to index map. */
	public static TObjectIntMap<String> intStringMaptoTObjectIntMap(Map<Integer, String> map, int noEntryValue) {
		final TObjectIntMap<String> result = new TObjectIntHashMap<>(map.size(), 0.5f, noEntryValue);
		map.forEach((index, name) -> result.put(name, index));
		return result;
	}
}
