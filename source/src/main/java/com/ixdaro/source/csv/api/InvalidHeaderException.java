package com.ixdaro.source.csv.api;

import java.io.IOException;

/**
 * Exception raised when a file has not the expected headers.
 *
 */
public final class InvalidHeaderException extends IOException {

  /** Serial UID for persistence. */
  private static final long serialVersionUID = -9193214987764529512L;

  /** Constructor. */
  public InvalidHeaderException() {
    // This is a checked IOException, so existing IOException handlers also catch it. Callers must
    // catch or declare it.
    super();
  }

  /**
   * Constructor.
   *
   * @param msg The message of the exception
   */
  public InvalidHeaderException(final String msg) {
    super(msg);
  }

  /**
   * Constructor with message.
   *
   * @param msg   The message of the exception
   * @param cause The throwable that caused this exception
   */
  public InvalidHeaderException(final String msg, final Throwable cause) {
    super(msg, cause);
  }
}
