/*
 * Declares a channel that receives two keys and a counter, then wraps commands and unwraps
 * responses, and can report whether it is ready.
 */
package com.cyvaren.nfccard;

import com.cyvaren.securemsg.ProtectedCommandApdu;
import com.cyvaren.securemsg.ResponseApdu;

public interface SecureChannel
{

	boolean isReady();

	void setKeys(byte[] ksenc, byte[] ksmac, byte[] ssc);

	ProtectedCommandApdu protect(ProtectedCommandApdu apdu);

	ResponseApdu unprotect(ResponseApdu rapdu);
}
