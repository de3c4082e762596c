/*
 * Fluent builder that gathers a source name, a source configuration and an optional close
 * callback, then hands all three to a new CsvSource; the name defaults to "CsvSource" and the
 * callback to null.
 */
package com.ixdaro.source.csv.api;

import com.ixdaro.source.csv.internal.impl.CsvSource;

import jakarta.annotation.Nullable;

public class CsvSourceBuilder<I> {

  public static final String DEFAULT_NAME = "CsvSource";
  public static final Runnable DEFAULT_CLOSE_CALLBACK = null;

  private String name = DEFAULT_NAME;
  private CsvSourceConfiguration<I> configuration = null;
  private Runnable closeCallback = DEFAULT_CLOSE_CALLBACK;

  /**
   * Package-private, so builders can only be created from within this package.
   */
  CsvSourceBuilder() {
    super();
  }

  public CsvSourceBuilder<I> name(final String name) {
    this.name = name;
    return this;
  }

  public CsvSourceBuilder<I> configuration(final CsvSourceConfiguration<I> configuration) {
    this.configuration = configuration;
    return this;
  }

  public CsvSourceBuilder<I> closeCallback(@Nullable final Runnable closeCallback) {
    this.closeCallback = closeCallback;
    return this;
  }

  public ICsvSource<I> build() {
    // The default configuration is stored in the builder, so later builds reuse that same
    // instance.
    if (this.configuration == null) {
      this.configuration = CsvSourceConfiguration.<I>builder().build();
    }
    return new CsvSource<>(this.name, this.configuration, this.closeCallback);
  }
}
