// Stand-in for the platform's runtime exception (stubs/, see README).
package com.ixdaro.tech.core.api.exceptions;

import java.text.MessageFormat;

/** Unchecked exception whose message may hold {0}-style placeholders filled from the arguments. */
public class IxdaRoRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IxdaRoRuntimeException(String message) {
		super(message);
	}

	public IxdaRoRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public IxdaRoRuntimeException(Throwable cause) {
		super(cause);
	}

	public IxdaRoRuntimeException(String pattern, Object... arguments) {
		super(MessageFormat.format(pattern, arguments));
	}

	public IxdaRoRuntimeException(Throwable cause, String pattern, Object... arguments) {
		super(MessageFormat.format(pattern, arguments), cause);
	}
}
