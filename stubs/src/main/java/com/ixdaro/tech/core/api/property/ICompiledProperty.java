// Stand-in for the platform's property access (stubs/, see README).
package com.ixdaro.tech.core.api.property;

/** A property compiled for one class: reads its value on objects of that class. */
public interface ICompiledProperty<T> {

	Object getValue(T object);
}
