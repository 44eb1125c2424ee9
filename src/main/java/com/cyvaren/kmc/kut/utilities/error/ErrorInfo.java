/*
 * Names error kinds; KmcRuntimeException uses the constant's name as its message.
 */
package com.cyvaren.kmc.kut.utilities.error;

public enum ErrorInfo
{
	KMC_NFC_EXCEPTION
}
