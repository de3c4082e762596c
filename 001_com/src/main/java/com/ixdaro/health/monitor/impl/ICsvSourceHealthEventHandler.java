package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IHealthEvent;
import com.ixdaro.health.monitor.IHealthEventHandler;

/**
 * Handler for {@link IHealthEvent}s triggered by CSV Sources.
 *
 */
public interface ICsvSourceHealthEventHandler extends IHealthEventHandler {

	/**
	 * Specific event for monitoring the state of a CSV file parsing by a CSV source.
	 * @param csv the event to handle
	 */
	default void onCsvFileParsingProgress(CsvFileParsingProgress csv) {
		// Each default routes to the unknown-event fallback, so an implementation only overrides
		// the events it handles.
		onUnknownEvent(csv);
	}

	/**
	 * Specific event for succeeding parsing of a CSV file.
	 * @param csv the event to handle
	 */
	default void onCsvFileParsingDone(CsvFileParsingDone csv) {
		onUnknownEvent(csv);
	}

	/**
	 * Specific event for failing parsing of a CSV file.
	 * @param csv the event to handle
	 */
	default void onCsvFileParsingFailure(CsvFileParsingFailure csv) {
		onUnknownEvent(csv);
	}

	/**
	 * Specific event for CSV line parsing failure.
	 * @param csv the event to handle
	 */
	default void onCsvLineParsingFailure(CsvLineParsingFailure csv) {
		onUnknownEvent(csv);
	}

	/**
	 * Health events triggered by CSV Sources. These events consist of:
	 * <ul>
	 * <li>{@link CsvFileParsingProgress} is sent when the handling of a CSV file or a big extract of it by a CSV Source is in progress.
	 * </li>
	 * <li>{@link CsvFileParsingDone} is sent when the handling of a CSV file or a big extract of it by a CSV Source has succeeded.
	 * </li>
	 * <li>{@link CsvFileParsingFailure} is sent when the handling of a CSV file or a big extract of it by a CSV Source has failed.
	 * </li>
	 * <li>{@link CsvLineParsingFailure} is sent when the handling of a CSV line by a CSV Source has failed.
	 * </li>
	 * </ul>
	 *
	 */
	interface ICsvHealthEvent extends IHealthEvent {
		@Override
		default void accept(IHealthEventHandler handler) {
			// Handlers that do not know CSV events get the generic fallback instead of a
			// ClassCastException.
			if (handler instanceof ICsvSourceHealthEventHandler) {
				accept((ICsvSourceHealthEventHandler)handler);
			} else {
				handler.onUnknownEvent(this);
			}
		}

		/**
		 * Implemented by each event to call its own handler method.
		 */
		void accept(ICsvSourceHealthEventHandler handler);
	}
}
