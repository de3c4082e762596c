// Stand-in for the platform's reflective factory (stubs/, see README).
package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/** Creates instances of a class through its public constructor that accepts the given arguments. */
public class Factory<T> {

	private final Class<? extends T> type;

	public Factory(Class<? extends T> type) {
		this.type = type;
	}

	public T create(Object... arguments) {
		for (Constructor<?> constructor : type.getConstructors()) {
			if (accepts(constructor.getParameterTypes(), arguments)) {
				try {
					return type.cast(constructor.newInstance(arguments));
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof RuntimeException runtime) {
						throw runtime;
					}
					throw new IxdaRoRuntimeException("Cannot create " + type.getName(), e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new IxdaRoRuntimeException("Cannot create " + type.getName(), e);
				}
			}
		}
		throw new IxdaRoRuntimeException("No constructor of " + type.getName() + " accepts the arguments");
	}

	private static boolean accepts(Class<?>[] parameters, Object[] arguments) {
		if (parameters.length != arguments.length) {
			return false;
		}
		for (int i = 0; i < parameters.length; i++) {
			if (arguments[i] != null && !parameters[i].isInstance(arguments[i])) {
				return false;
			}
		}
		return true;
	}
}
