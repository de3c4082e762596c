/*
 * Maps objects into Object[] tuples whose length is the size of the inherited column index,
 * filling the slots through the inherited column calculators and calculation context.
 */
package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;

/**
 * Map POJOs into tuples.
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public final class PojoTuplizer extends ATranslatorWithColumnCalculators<Object, Object[], Object> {

  /**
   * @deprecated use {@link #PojoTuplizer(List)} instead
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  public PojoTuplizer() {
    super();
  }

  /**
   * Constructor.
   * 
   * @param columnCalculators list of calculator for the tuple fields
   */
  public PojoTuplizer(final List<IColumnCalculator<Object>> columnCalculators) {
    super(columnCalculators);
  }

  @Override
  public Object[] translate(final Object input) {
    try {
      // The array is sized from columnIndex, not from the calculators, so with no calculators the
      // result is an all-null array of that length.
      final Object[] finalTuple = new Object[this.columnIndex.size()];
      // Skips the context when no calculators were set, as after the deprecated no-argument
      // constructor.
      if (this.columnCalculators != null && this.columnCalculators.length > 0) {
        final ColumnCalculationContext<Object> context = this.calculationContext.get();
        context.processTuple(input, finalTuple);
      }
      return finalTuple;
    } catch (Exception e) {
      // Any failure, including one from a calculator, is rethrown with the input in the message.
      throw new IxdaRoRuntimeException("Could not tuplize " + input, e);
    }
  }
}
