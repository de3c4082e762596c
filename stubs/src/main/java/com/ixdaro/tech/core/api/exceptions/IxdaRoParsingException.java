// Stand-in for the platform's parsing exception (stubs/, see README).
package com.ixdaro.tech.core.api.exceptions;

/** Thrown by a field parser; the annotations describe the failure for the given type. */
public class IxdaRoParsingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** What failed. */
	public enum Type {
		/** annotations: [expected format] */
		FORMAT,
		/** annotations: [expected date pattern] */
		DATE_FORMAT,
		/** annotations: [expected format, index in the vector, field in the vector] */
		VECTOR_FORMAT,
		/** annotations: [expected size, actual size] */
		VECTOR_SIZE
	}

	private final Type type;
	private final Object[] annotations;

	public IxdaRoParsingException(String message, Throwable cause, Type type, Object... annotations) {
		super(message, cause);
		this.type = type;
		this.annotations = annotations;
	}

	public Type getType() {
		return type;
	}

	public Object[] getAnnotations() {
		return annotations;
	}
}
