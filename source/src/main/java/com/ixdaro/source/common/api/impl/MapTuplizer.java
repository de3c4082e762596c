package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;
import java.util.Map;

/**
 * Creates a tuple from a {@link Map}.
 *
 * <p>This assumes the entries of the properties correspond to the field names of the given Map.
 *
 *
 * @param <V>
 *            type of the value of the map
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public final class MapTuplizer<V> extends ATranslator<Map<String, V>, Object[], Map<String, V>> {

  /**
   * Constructor for {@link MapTuplizer}.
   */
  public MapTuplizer(final List<String> properties) {
    // One calculator per property; a property's column index is its position in the list.
    this.columnCalculators = new IColumnCalculator[properties.size()];
    int propertyIdx = 0;
    for (final String property : properties) {
      // put returns the previous index for a name, so a non-null result means the name was already
      // seen. For [a, b, a] this throws on the third entry.
      if (this.columnIndex.put(property, propertyIdx) != null) {
        throw new IxdaRoRuntimeException("Cannot have twice the same property " + property);
      }
      this.columnCalculators[propertyIdx] = new MapFieldParser<>(property);
      propertyIdx++;
    }
    // Each thread gets its own calculation context, created on first use, so threads do not share
    // one.
    this.calculationContext = ThreadLocal.withInitial(() -> new ColumnCalculationContext<>(this.columnCalculators, this.columnIndex));
  }

  @Override
  public Object[] translate(final Map<String, V> input) {
    try {
      // The tuple length equals the number of distinct properties, which is also the number of
      // calculators.
      final Object[] finalTuple = new Object[this.columnIndex.size()];
      final ColumnCalculationContext<Map<String, V>> context = this.calculationContext.get();
      context.processTuple(input, finalTuple);
      return finalTuple;
    } catch (Exception e) {
      throw new IxdaRoRuntimeException("Could not tuplize " + input, e);
    }
  }
}
