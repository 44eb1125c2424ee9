/*
 * Unchecked exception whose message is the ErrorInfo name, e.g. "KMC_NFC_EXCEPTION", wrapping its
 * cause.
 */
package com.cyvaren.kmc.kut.utilities.error;

public class KmcRuntimeException extends RuntimeException
{
	public KmcRuntimeException(ErrorInfo errorInfo, Exception cause)
	{
		super(errorInfo.name(), cause);
	}
}
