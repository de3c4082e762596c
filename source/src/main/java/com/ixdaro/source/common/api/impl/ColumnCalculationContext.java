package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;

import java.util.Arrays;
import java.util.Map;

/**
 * Helper class to perform column calculations in a larger data feeding context.
 * <p>
 * A column calculator is provided on a per-column basis. Columns can be
 * computed directly using {@link #processTuple(Object, Object[])} or can be
 * {@link #setValue(String, Object) set} to a value.
 * <p>
 * Any column can be {@link #getValue(String) accessed} during a calculation. It will
 * automatically lead to computing the column if it wasn't computed yet or return the value that
 * was computed or set.
 * <p>
 * This allows column calculators to operate and access other columns without needing to know if
 * they will be calculated or not and wether it has already been calculated or set.
 * <p>
 * Attempting to directly calculate a column without having provided a calculator for it will throw
 * an exception. However, calculators MAY be set to null. This indicates that the column should
 * not be computed directly but may still be set. A calculator can also be set to an
 * {@link EmptyCalculator}, in which case it will do nothing.
 * <p>
 * This means that calculators should always be provided except in two cases:
 * <ul>
 *     <li>The column will never be directly processed.</li>
 *     <li>The calculation of the column is trivial such as just returning an incoming value,
 *     in which case the {@link EmptyCalculator} can be provided instead to minimize overhead.</li>
 * </ul>
 * The completion state for each column can be set or accessed directly which can be useful when
 * performing pre-processing or post-processing on tuples such as applying renames or transforming
 * tuples into in-memory objects.
 * <p>
 * In order to avoid allocations, this context and the calculated columns are meant to be shared
 * and managed by {@link ATranslator}. As such, it is recommended to build your channel and
 * translator so that the translation function be as low allocation as possible.
 * <p>
 * This class is NOT thread safe.
 *
 * @param <ContextT> The type of context given to calculators.
 */
public class ColumnCalculationContext<ContextT> implements IColumnCalculator.IColumnCalculationContext<ContextT> {

	/** Index for initial column state. */
	public static final int EMPTY_STATE = 0;
	/** Index for column is processing state. */
	public static final int PROCESSING_STATE = 1;
	/** Index for column is finished processing state. */
	public static final int FINISHED_STATE = 2;

	/** Map between column names and column indexes, used in the processed tuples. */
	protected Map<String, Integer> columnIndex;
	/** Context of the last computation. */
	protected ContextT context;
	/** Buffer of current computation. */
	protected Object[] currentTuple;

	/** State of the columns to avoid processing them twice. */
	int[] columnStates;
	/** Objects used to perform calculations of the different columns. */
	protected IColumnCalculator<ContextT>[] columnCalculators;

	/**
	 * Creates a new context for column calculators.
	 *
	 * @param columnCalculators array of mapping of column names to calculators
	 * @param columnIndex       map of column names to column indexes
	 */
	public ColumnCalculationContext(
			IColumnCalculator<ContextT>[] columnCalculators,
			Map<String, Integer> columnIndex) {
		this.columnCalculators = columnCalculators;
		this.columnIndex = columnIndex;
		// One state per named column. process and processColumn index this array and the
		// calculators by tuple position, so tuples must not be longer than the column index.
		this.columnStates = new int[columnIndex.size()];
	}

	/**
	 * Processes the tuple by {@link #set(Object, Object[]) setting} the context but using the same
	 * tuple as currentTuple. Then directly processes it using {@link #process()} before setting the
	 * buffer to null for memory reasons.
	 *
	 * @param context context to be set for the next computations
	 * @param tuple   tuple to modify if need be
	 */
	public void processTuple(ContextT context, Object[] tuple) {
		// clean runs in finally so that a throwing calculator still releases the context and
		// tuple; otherwise the next set would trip its assertions.
		try {
			set(context, tuple);
			process();
		} finally {
			clean();
		}
	}

	/**
	 * Sets the context, using the tuple as the currentTuple. This will be used to perform column
	 * calculations.
	 * <p>
	 * This does NOT process anything.
	 *
	 * @param context context to be set for the next computations
	 * @param tuple   tuple to modify if need be
	 */
	public void set(ContextT context, Object[] tuple) {
		// These checks run only with assertions enabled. They catch a missing clean or the same
		// instance used from two threads.
		assert this.context == null : "Context already set. This may be being used concurrently";
		assert this.currentTuple == null : "Current tuple already set. This may be being used concurrently";
		this.context = context;
		this.currentTuple = tuple;

		// The state array is reused rather than reallocated for each tuple, so it must be reset
		// here.
		for (int i = columnStates.length - 1; i >= 0; --i) {
			this.columnStates[i] = EMPTY_STATE;
		}
	}

	/**
	 * Processes the to-be-processed tuple and columns. While processing it, the context may be
	 * accessed from the calculators. Columns with an {@link EmptyCalculator} are skipped.
	 */
	public void process() {
		Object[] snapshotCurrentTuple = this.currentTuple;
		if (snapshotCurrentTuple != null) {
			int tupleSize = snapshotCurrentTuple.length;
			for (int c = 0; c < tupleSize; ++c) {
				// Columns with an EmptyCalculator keep whatever the tuple already holds. Columns
				// with a null calculator are not skipped, so they must be set through setValue
				// first, otherwise processColumn throws.
				if (!(this.columnCalculators[c] instanceof EmptyCalculator)) {
					processColumn(c);
				}
			}
		}
	}

	/**
	 * Cleans up any references remaining in the context, leaving it open to be garbage
	 * collected.
	 */
	public void clean() {
		this.context = null;
		this.currentTuple = null;
	}

	/**
	 * Computes a column calculation and stores it in the processedTuple. It can only compute a
	 * column which hasn't been processed yet and will access processedTuple to determine the value
	 * of any inputs needed in order to compute it. This may trigger other column computations
	 * recursively. It isn't protected against recursive circularity.
	 *
	 * @param columnIndex index of the column to process
	 * @return value of the processed column
	 */
	protected Object processColumn(int columnIndex) {
		final int[] snapshotColumnStates = this.columnStates;
		final Object[] snapshotCurrentTuple = this.currentTuple;
		// Only EMPTY columns are computed. A direct call on a PROCESSING or FINISHED column
		// returns the current tuple slot as it is.
		final int state = snapshotColumnStates[columnIndex];
		if (state == EMPTY_STATE) {
			final IColumnCalculator<ContextT> calculator = this.columnCalculators[columnIndex];
			if (calculator instanceof EmptyCalculator) {
				// Trivial column: the incoming tuple value is its value.
				return snapshotCurrentTuple[columnIndex];
			}
			if (calculator == null) {
				// The reverse lookup from index to name is a linear scan, and it only happens on
				// this error path.
				final String columnName = this.columnIndex.entrySet().stream()
						.filter(e -> e.getValue() == columnIndex)
						.findAny()
						.map(Map.Entry::getKey)
						.orElseThrow(() -> new IllegalArgumentException("Cannot directly process column " + columnIndex + " because it does not have a column name associated to it."));
				throw new IllegalStateException("Cannot directly process column " + columnIndex + " with name " + columnName + " because there is no column calculator defined for that column.");
			}
			// Marked before compute so that getValue on a column still being computed throws
			// instead of recursing. For example, A reading B, which then reads A, fails on the
			// second read of A.
			snapshotColumnStates[columnIndex] = PROCESSING_STATE;
			final Object value = calculator.compute(this);
			// If compute throws, the column stays PROCESSING until the next set resets the states.
			snapshotColumnStates[columnIndex] = FINISHED_STATE;
			snapshotCurrentTuple[columnIndex] = value;
		}
		return snapshotCurrentTuple[columnIndex];
	}

	@Override
	public ContextT getContext() {
		return context;
	}

	@Override
	public Object getValue(String columnName) {
		final Integer index = this.columnIndex.get(columnName);
		if (index == null) {
			throw new IllegalArgumentException("Cannot retrieve tuple value, column " + columnName + " is unknown in this context.");
		}
		switch (this.columnStates[index]) {
			case EMPTY_STATE:
				return processColumn(index);
			case PROCESSING_STATE:
				throw new IllegalArgumentException("Trying to access tuple value for column " + columnName + " while it is being processed.");
			case FINISHED_STATE:
				return this.currentTuple[index];
			default:
				// Not reached: only the three declared states are ever written.
				return null;
		}
	}

	@Override
	public void setValue(String columnName, Object value) {
		final Integer index = this.columnIndex.get(columnName);
		if (index == null) {
			throw new IllegalArgumentException("Cannot retrieve tuple value, column " + columnName + " is unknown in this context.");
		}
		switch (this.columnStates[index]) {
			case EMPTY_STATE:
				// Marking the column FINISHED stops process from overwriting the value, and any
				// later setValue on the same column throws.
				this.currentTuple[index] = value;
				this.columnStates[index] = FINISHED_STATE;
				return;
			case PROCESSING_STATE:
				throw new IllegalArgumentException("Trying to write a tuple value into column " + columnName + " while it is being processed.");
			case FINISHED_STATE:
				throw new IllegalArgumentException("Trying to write a tuple value into column " + columnName + " after it has been processed already.");
			default:
				throw new IllegalArgumentException("Unknown column state: " + this.columnStates[index]);
		}
	}

	@Override
	public String toString() {
		return "ColumnCalculationContext{" +
				"columnIndex=" + columnIndex +
				", columnCalculators=" + Arrays.toString(columnCalculators) +
				", context=" + context +
				", currentTuple=" + Arrays.toString(currentTuple) +
				", columnStates=" + Arrays.toString(columnStates) +
				'}';
	}
}
