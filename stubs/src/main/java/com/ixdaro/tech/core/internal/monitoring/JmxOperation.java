// Stand-in for the platform's monitoring annotations (stubs/, see README).
package com.ixdaro.tech.core.internal.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method exposed as a monitoring operation. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JmxOperation {
	String desc();

	String[] params() default {};
}
