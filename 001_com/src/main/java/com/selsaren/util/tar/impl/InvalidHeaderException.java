/*
 * Checked exception for a malformed header; as an IOException subclass, existing IOException
 * handlers also catch it.
 */
package com.selsaren.util.tar.impl;

import java.io.IOException;

public class InvalidHeaderException extends IOException
{
	private static final long serialVersionUID = -9193214987764529512L;

	public InvalidHeaderException()
	{
	}

	public InvalidHeaderException(String message)
	{
		super(message);
	}

	public InvalidHeaderException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
