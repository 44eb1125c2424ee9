/*
 * Declares a setter that takes NFCTagParameters and a getter that returns the parameters as byte
 * arrays.
 */
package com.cyvaren.nfccard;

import com.cyvaren.nfc.data.NFCTagParameters;

import java.util.List;

public interface NfcTagParameterHolder
{
	void setTagParameters(NFCTagParameters tagParameters);

	List<byte[]> getTagParameters();
}
