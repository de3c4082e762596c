// Stand-in for the platform's mapped tuple (stubs/, see README).
package com.ixdaro.tech.core.api.property;

public interface IMappedTupleFactory {

	IMappedTuple create(Object[] tuple);
}
