package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.tech.core.api.property.ICompiledProperty;
import com.ixdaro.tech.core.api.property.impl.Property;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A POJO column calculator uses a {@link ICompiledProperty} in order to compile itself for a given
 * POJO class.
 *
 */
public final class PojoColumnCalculator implements IColumnCalculator<Object> {

  /** Name of the POJO attribute */
  private final String attributeName;

  /** Compiled properties to get the actual values of the POJOs */
  private final Map<Class<?>, ICompiledProperty<?>> compiledProps;

  /**
   * Constructor for {@link PojoColumnCalculator}.
   *
   * @param attributeName the name of the POJO attribute and resulting column name.
   */
  public PojoColumnCalculator(final String attributeName) {
    this.attributeName = attributeName;
    // Keyed by runtime class, so one calculator can read POJOs of several classes and each class
    // gets its own compiled property.
    this.compiledProps = new ConcurrentHashMap<>();
  }

  @Override
  public String getColumnName() {
    return this.attributeName;
  }

  @Override
  public Object compute(final IColumnCalculationContext<Object> context) {
    final Class<?> objectClass = context.getContext().getClass();
    // Compiles at most once per class and reuses the result on later calls for the same class.
    final ICompiledProperty<?> compiledProp = this.compiledProps.computeIfAbsent(
        objectClass,
        this::createCompiledProperty);
    // Raw cast, because a wildcard-typed property cannot be passed an Object.
    return ((ICompiledProperty) compiledProp).getValue(context.getContext());
  }

  private ICompiledProperty<?> createCompiledProperty(final Class<?> objectClass) {
    final Property property = new Property(this.attributeName);
    return property.compileFor(objectClass);
  }

}
