/*
 * Declares the lifecycle of a card link over an IsoDep tag: connecting, starting a session,
 * exchanging a ProtectedCommandApdu for a ResponseApdu, timeouts, reset and disconnect, plus
 * status queries.
 */
package com.cyvaren.nfccard;

import android.nfc.tech.IsoDep;

import com.cyvaren.securemsg.ProtectedCommandApdu;
import com.cyvaren.securemsg.ResponseApdu;

public interface NfcCardConnection
{

	void connect(IsoDep tag);

	int getStatus();

	void beginSession();

	ResponseApdu transceive(ProtectedCommandApdu command);

	void setTimeout(int deviceTimeout);

	boolean isAvailable();

	IsoDep getTagHandle();

	int getMaxTransceiveLength();

	void reset();

	void disconnect();

	boolean isConnected();
}
