package com.ixdaro.source.csv.api;

import com.ixdaro.source.csv.internal.impl.CsvSource;

import jakarta.annotation.Nullable;

/**
 * Every overload ends in create(name, closeCallback). The resulting CsvSource is built without a
 * CsvSourceConfiguration, unlike with CsvSourceBuilder.
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public class CsvSourceFactory {
	/** The default name to give the source. */
	public static final String DEFAULT_NAME = "CsvSource";

	private CsvSourceFactory() {
		super();
	}

	/**
	 * Create a {@link ICsvSource CSV source} with the default name and without any callback on close.
	 *
	 * @return A new source.
	 */
	public static <I> ICsvSource<I> create() {
		return create(DEFAULT_NAME);
	}

	/**
	 * Create a {@link ICsvSource CSV source} with a given name and without any callback on close.
	 *
	 * @param name The name to give to the {@link ICsvSource} to instantiate
	 * @return A new source.
	 */
	public static <I> ICsvSource<I> create(final String name) {
		// A null callback means no action is registered for when the source is closed.
		return create(name, null);
	}

	/**
	 * Create a {@link ICsvSource CSV source} with a default name.
	 *
	 * @param closeCallback What happens once the source is closed.
	 * @return A new source.
	 */
	public static <I> ICsvSource<I> create(final @Nullable Runnable closeCallback) {
		return create(DEFAULT_NAME, closeCallback);
	}

	/**
	 * Create a {@link ICsvSource CSV source} with a given name and callback to execute once the source
	 * is closed.
	 *
	 * @param name The name to give to the {@link ICsvSource} to instantiate
	 * @param closeCallback What happens once the source is closed.
	 * @return A new source.
	 */
	public static <I> ICsvSource<I> create(
			final String name,
			final @Nullable Runnable closeCallback
	) {
		// Uses the two-argument CsvSource constructor. No configuration object is passed from
		// here.
		return new CsvSource<>(name, closeCallback);
	}
}
