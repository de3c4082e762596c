// Stand-in for the platform's property access (stubs/, see README).
package com.ixdaro.tech.core.api.property.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.property.ICompiledProperty;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** A named property of plain Java objects, read through its getter or else its field. */
public class Property {

	private final String name;

	public Property(String name) {
		this.name = name;
	}

	public ICompiledProperty<?> compileFor(Class<?> type) {
		final String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String getter : new String[] {"get" + suffix, "is" + suffix}) {
			try {
				final Method method = type.getMethod(getter);
				method.setAccessible(true);
				return object -> invoke(() -> method.invoke(object));
			} catch (NoSuchMethodException e) {
				// try the next form
			}
		}
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				final Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return object -> invoke(() -> field.get(object));
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new IxdaRoRuntimeException("No property " + name + " in " + type.getName());
	}

	private static Object invoke(java.util.concurrent.Callable<Object> read) {
		try {
			return read.call();
		} catch (Exception e) {
			throw new IxdaRoRuntimeException("Cannot read property", e);
		}
	}
}
