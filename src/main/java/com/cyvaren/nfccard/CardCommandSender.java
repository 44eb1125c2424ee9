/*
 * Declares the ways a command reaches the card: as header fields with data and Le, as a prebuilt
 * APDU, as raw bytes, or as data with Le.
 */
package com.cyvaren.nfccard;

import com.cyvaren.securemsg.ProtectedCommandApdu;
import com.cyvaren.securemsg.ResponseApdu;

public interface CardCommandSender
{

	ResponseApdu getResponse();

	ResponseApdu sendCommand(byte cla, byte ins, byte[] data, byte le, boolean forceExtended);

	ResponseApdu sendApdu(ProtectedCommandApdu apdu, String name);

	ResponseApdu sendRaw(byte[] raw);

	ResponseApdu sendWithLe(byte[] data, byte le, boolean secured);
}
