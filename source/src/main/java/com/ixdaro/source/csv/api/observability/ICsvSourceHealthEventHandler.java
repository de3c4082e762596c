package com.ixdaro.source.csv.api.observability;

import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.IHealthEventHandler;

/**
 * {@link IHealthEventHandler} for Csv Source events.
 */
public interface ICsvSourceHealthEventHandler extends IHealthEventHandler {

	/**
	 * Interface for the Csv Source {@link IHealthEvent}.
	 */
	public interface ICsvHealthEvent extends IHealthEvent {

		/**
		 * Dispatches to the CSV-specific handler when possible, otherwise to
		 * {@link IHealthEventHandler#onUnknownEvent}.
		 */
		@Override
		default void accept(IHealthEventHandler handler) {
			if (handler instanceof ICsvSourceHealthEventHandler csvSourceHealthEventHandler) {
				this.accept(csvSourceHealthEventHandler);
			} else {
				handler.onUnknownEvent(this);
			}
		}

		/**
		 * @param handler
		 *            The {@link ICsvSourceHealthEventHandler}
		 */
		void accept(ICsvSourceHealthEventHandler handler);
	}

	/**
	 * Handle {@link CsvFileParsingProgress} events.
	 *
	 * @param csv
	 *            the {@link CsvFileParsingProgress} to handle
	 */
	default void onCsvFileParsingProgress(CsvFileParsingProgress csv) {
		this.onUnknownEvent(csv);
	}

	/**
	 * Handle {@link CsvFileParsingDone} events.
	 *
	 * @param csv
	 *            the {@link CsvFileParsingDone} to handle
	 */
	default void onCsvFileParsingDone(CsvFileParsingDone csv) {
		this.onUnknownEvent(csv);
	}

	/**
	 * Handle {@link CsvFileParsingFailure} events.
	 *
	 * @param csv
	 *            the {@link CsvFileParsingFailure} to handle
	 */
	default void onCsvFileParsingFailure(CsvFileParsingFailure csv) {
		this.onUnknownEvent(csv);
	}

	/**
	 * Handle {@link CsvLineParsingFailure} events.
	 *
	 * @param csv
	 *            the {@link CsvLineParsingFailure} to handle
	 */
	default void onCsvLineParsingFailure(CsvLineParsingFailure csv) {
		this.onUnknownEvent(csv);
	}
}
