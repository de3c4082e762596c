// Stand-in for the platform's mapped tuple (stubs/, see README).
package com.ixdaro.tech.core.api.property;

/** A tuple whose values are read by field name. */
public interface IMappedTuple {

	Object get(String fieldName);
}
