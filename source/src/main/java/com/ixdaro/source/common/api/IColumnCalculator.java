package com.ixdaro.source.common.api;

/**
 * Interface for column calculators. Column calculators add custom column computations to tables,
 * whose values cannot be derived from the table's parsed inputs.
 *
 * @param <ContextT> type of the column calculation context
 */
public interface IColumnCalculator<ContextT> {

	/**
	 * Computes the column's value.
	 *
	 * @param context the column calculation context
	 * @return the computed field value
	 */
	Object compute(IColumnCalculationContext<ContextT> context);

	/**
	 * Gets the name of the field the {@link IColumnCalculator} computes.
	 *
	 * @return the name of the field the {@link IColumnCalculator} computes
	 */
	String getColumnName();

	/**
	 * Interface the context passed to {@link IColumnCalculator#compute(IColumnCalculationContext)}
	 * implements.
	 *
	 * @param <ContextT> type of the final transaction context
	 */
	interface IColumnCalculationContext<ContextT> {

		/**
		 * Gets the value of a table field in the transaction.
		 *
		 * @param name the name of the field
		 * @return the value of the field in the transaction
		 */
		Object getValue(String name);

		/**
		 * Sets the value of a table field in the transaction.
		 *
		 * @param name the name of the field
		 * @param value a value for the field
		 */
		void setValue(String name, Object value);

		/**
		 * Gets the final context object.
		 *
		 * @return the final context object
		 */
		ContextT getContext();
	}
}
