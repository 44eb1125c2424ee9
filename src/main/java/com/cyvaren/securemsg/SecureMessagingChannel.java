/*
 * Wraps command APDUs into protected form and checks and decrypts the protected responses, using
 * an encryption key, a MAC key and a send-sequence counter given through setKeys. protect builds a
 * padded header with a fixed class byte, an optional DO87 of encrypted data and an optional DO97
 * holding Le. It then MACs them together with the counter and appends the MAC as DO8E. unprotect
 * reads an optional DO87, then DO99 and DO8E, verifies the MAC and returns the decrypted data
 * followed by the status bytes. Each protect and each MAC-checked unprotect advances the counter
 * once, so the order of calls decides which counter value each MAC uses.
 */
package com.cyvaren.securemsg;

import android.util.Pair;

import bytes.ByteArrays;

import com.cyvaren.annotations.SecureMessagingSupported;
import com.cyvaren.kmc.kut.utilities.KUTLog;
import com.cyvaren.kmc.kut.utilities.error.ErrorInfo;
import com.cyvaren.kmc.kut.utilities.error.KmcRuntimeException;
import com.cyvaren.nfccard.CipherOperations;
import com.cyvaren.nfccard.IsoPaddingCodec;
import com.cyvaren.nfccard.SecureChannel;

import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

@SecureMessagingSupported
public class SecureMessagingChannel implements SecureChannel
{
	private static final String TAG = "z";
	/**
	 * Key for encrypt and decrypt; null until setKeys.
	 */
	private byte[] encKey;
	/**
	 * Key for every MAC built or checked here.
	 */
	private byte[] macKey;
	/**
	 * Counter that goes into each MAC. It is replaced by incrementCounter's result before every
	 * MAC.
	 */
	private byte[] ssc;

	/**
	 * Package-private, so code in the same package can replace this cipher or the padding helper
	 * below.
	 */
	CipherOperations crypto = new TripleDesCipher();

	IsoPaddingCodec padder = new Iso9797Padding();

	@Override
	public boolean isReady()
	{
		// Only a full set counts as ready. protect and unprotect do not check this themselves.
		return encKey != null && macKey != null && ssc != null;
	}

	@Override
	public void setKeys(byte[] encKey, byte[] macKey, byte[] ssc)
	{
		// The arrays are kept by reference, not copied, so later changes to the caller's arrays
		// reach this channel.
		this.encKey = encKey;
		this.macKey = macKey;
		this.ssc = ssc;
	}

	@Override
	public ProtectedCommandApdu protect(ProtectedCommandApdu command)
	{
		byte[] commandHeader = buildCommandHeader(command);
		StringBuilder commandStructure = new StringBuilder("commandHeader + ");
		byte[] encDataObj = null;
		byte[] lengthExpectedDo = null;
		byte[] macData = null;

		// The data object is built only when there is at least one data byte; an empty array
		// counts as no data.
		if (command.getData() != null && command.getData().length > 0)
		{
			commandStructure.append(" DO87");
			encDataObj = buildEncryptedDataObject(command);
		}
		if (command.hasLe())
		{
			commandStructure.append("DO97");
			lengthExpectedDo = buildLeObject(command);
		}

		// M is the padded header, then DO87, then DO97, each included only if it was built.
		macData = ByteArrays.concat(ByteArrays.concat(commandHeader, encDataObj), lengthExpectedDo);
		KUTLog.d(TAG, commandStructure.toString());
		KUTLog.i("M: " + Hex.encodeHexString(macData));

		// The counter advances before the MAC, so the first protect uses the incremented value,
		// not the one passed to setKeys.
		ssc = padder.incrementCounter(ssc);
		KUTLog.d("Compute MAC of M");
		KUTLog.d(TAG, "Increment SSC with 1");
		KUTLog.i("SSC: " + Hex.encodeHexString(ssc));

		// N is the counter followed by M, then padded with block size 64.
		byte[] k = ByteArrays.concat(ssc, macData);
		k = padder.addPadding(k, 0, k.length, 64);
		KUTLog.d(TAG, "Concateate SSC and M and add padding");
		KUTLog.i("N: " + Hex.encodeHexString(k));

		byte[] checksum = crypto.computeMac(macKey, k, false);
		KUTLog.d(TAG, "Compute MAC over N with KSmac");
		KUTLog.i(TAG, "CC: " + Hex.encodeHexString(checksum));
		// The full MAC output goes into DO8E; it is not truncated here.
		byte[] checksumDo = buildMacDataObject(checksum);


		// The header only enters the MAC. On the wire, its first four bytes become CLA, INS, P1
		// and P2, with Lc as this length cast to a byte and an Le byte of 0.
		byte[] fullCmd = ByteArrays.concat(ByteArrays.concat(encDataObj, lengthExpectedDo), checksumDo);

		// Data field of the protected APDU shall contain the following data objects: <> DO87 <> DO97 DO8E
		ProtectedCommandApdu secureCommand = new ProtectedCommandApdu(commandHeader[0], commandHeader[1],
				commandHeader[2], commandHeader[3], (byte) fullCmd.length, fullCmd, (byte) 0, true);
		KUTLog.d(TAG, "Construct and send protected APDU");
		KUTLog.i(TAG, "ProtectedAPDU: " + Hex.encodeHexString(secureCommand.getBytes()));

		return secureCommand;

	}

	@Override
	public ResponseApdu unprotect(ResponseApdu rapdu)
	{
		// Any status other than 90 00 is returned unchanged, with no MAC check and no counter
		// change.
		if (rapdu.getSw1() != (byte) 0x90 || rapdu.getSw2() != 0)
		{
			return rapdu; // Don't decrypt error responses.
		}

		byte[] rapduData = rapdu.getData();
		KUTLog.d(TAG, "Receive response APDU of MRTD's chip");
		KUTLog.i(TAG, "RAPDU: " + Hex.encodeHexString(rapduData));

		byte[] encDo, checksumDo, encData, respApduData, respCheck;
		int offset;

		if (rapduData[0] == (byte) 0x87)
		{
			int encLen, encLenSize;
			Pair<Integer, Integer> ret = padder.decodeLength(Arrays.copyOfRange(rapduData, 1, rapduData.length));
			encLen = ret.first;
			encLenSize = ret.second;

			// The byte after the length field must be 01.
			if (rapduData[encLenSize + 1] != 0x1)
			{
				KUTLog.e(TAG, "DO87 malformed, must be 87 L 01 <encdata> : ");
				throw new KmcRuntimeException(ErrorInfo.KMC_NFC_EXCEPTION,
						new Exception("DO87 malformed, must be 87 L 01 <encdata> : "
								+ Hex.encodeHexString(rapduData)));
			}

			// For example, if decodeLength yields (9, 1) for 87 09 01 followed by eight bytes,
			// then offset is 11. encDo covers bytes 0 to 10, and encData is the eight bytes from
			// index 3.
			offset = encLen + encLenSize + 1;
			encDo = Arrays.copyOfRange(rapduData, 0, offset);
			encData = Arrays.copyOfRange(rapduData, encLenSize + 2, offset);
		}
		else
		{
			offset = 0;
			encDo = null;
			encData = null;
		}

		// plus Do'99'
		respApduData = Arrays.copyOfRange(rapduData, offset, offset + 4);
		// DO99 is taken as exactly four bytes: tag, length, SW1 and SW2. These status bytes become
		// the status of the returned response.
		byte sw1 = rapduData[offset + 2];
		byte sw2 = rapduData[offset + 3];

		if (respApduData[0] != (byte) 0x99 || respApduData[1] != (byte) 0x02)
		{
			KUTLog.e(TAG, "Mandatory id DO'87' and/or DO'99' is not present");
			throw new KmcRuntimeException(ErrorInfo.KMC_NFC_EXCEPTION,
					new Exception("Mandatory id DO'87' and/or DO'99' is not present"));
		}

		// DO8E must come directly after DO99.
		if (rapduData[offset + 4] != (byte) 0x8E)
		{
			KUTLog.e(TAG, "Mandatory id DO'87' and/or DO'99' is not present");
			throw new KmcRuntimeException(ErrorInfo.KMC_NFC_EXCEPTION,
					new Exception("Mandatory id DO'87' and/or DO'99' is not present"));
		}

		// The length is read unsigned, so a byte above 127 does not turn negative.
		int lenCheck = rapduData[offset + 5] & 0xff;
		respCheck = Arrays.copyOfRange(rapduData, offset + 6, offset + 6 + lenCheck);

		checksumDo = Arrays.copyOfRange(rapduData, offset + 4, offset + 4 + lenCheck + 2);

		String remark = "";
		if (encDo != null && encDo.length > 0)
		{
			remark = remark + " DO 87";
		}

		if (respApduData.length > 0)
		{
			remark = remark + " DO 99";
		}

		KUTLog.d("Verify RAPDU CC by computing MAC of" + remark);

		// The counter advances after the structure checks but before the MAC comparison, so a
		// failed MAC still uses up a counter value.
		ssc = padder.incrementCounter(ssc);
		KUTLog.d(TAG, "Increment SSC with 1");
		KUTLog.i("SSC: " + Hex.encodeHexString(ssc));

		// The MAC input is the counter, the whole DO87 with its tag and length, and DO99, padded;
		// DO8E itself is left out.
		byte[] k = ByteArrays.concat(ByteArrays.concat(ssc, encDo), respApduData);
		k = padder.addPadding(k, 0, k.length, 64);
		KUTLog.d(TAG, "Concatenate SSC and" + remark + " and add padding");
		KUTLog.i("K: " + Hex.encodeHexString(k));

		KUTLog.d(TAG, "Compute MAC with KSmac");
		byte[] cc = crypto.computeMac(macKey, k, false);
		KUTLog.i(TAG, "CCb: " + Hex.encodeHexString(cc));

		boolean verified = Arrays.equals(respCheck, cc);
		KUTLog.d(TAG, "Compare CC with data of DO'8E of rapdu");
		KUTLog.i(TAG, Hex.encodeHexString(respCheck) + " == " + Hex.encodeHexString(cc) + " ? " + verified);
		if (!verified)
		{
			KUTLog.e(TAG, "Invalid checksum for the rapdu");
			throw new KmcRuntimeException(ErrorInfo.KMC_NFC_EXCEPTION,
					new Exception("Invalid checksum for the rapdu : " + new String(Hex.encodeHex(rapduData, false))));
		}

		byte[] decryptedData = new byte[0];
		// Decryption runs only when DO87 carried bytes after the 01; otherwise the response holds
		// just the status bytes.
		if (encData != null && encData.length > 0)
		{
			// The IV comes from crypto, as it does for encryption in buildEncryptedDataObject.
			byte[] iv = crypto.getIv();
			decryptedData = crypto.decrypt(encKey, encData, iv);
			decryptedData = padder.removePadding(decryptedData);
			KUTLog.d(TAG, "Decrypt data of DO'87 with KSenc");
			KUTLog.i(TAG, "DecryptedData: " + Hex.encodeHexString(decryptedData));
		}

		// For example, n bytes left after padding removal give an n+2 byte response ending in SW1
		// and SW2.
		byte[] unprotectedResponse = ByteArrays.append(ByteArrays.append(decryptedData, sw1), sw2);
		KUTLog.i(TAG, "Unprotected response apdu: " + Hex.encodeHexString(unprotectedResponse));


		return new ResponseApdu(unprotectedResponse);
	}


	private byte[] buildMacDataObject(byte[] checksum)
	{
		// DO8E is the tag 8E, then encodeLength of the checksum, then the checksum.
		byte[] macDataObject = ByteArrays.concat(padder.encodeLength(checksum), checksum);
		macDataObject = ByteArrays.concat(new byte[]{(byte) 0x8E}, macDataObject);

		KUTLog.d("Build DO'8E");
		KUTLog.i("DO8E: " + Hex.encodeHexString(macDataObject));

		return macDataObject;
	}

	private byte[] buildEncryptedDataObject(ProtectedCommandApdu command)
	{
		byte[] encDataObj;
		// The data is padded, encrypted under encKey and prefixed with 01. The length and the tag
		// 87 are then added in front, so the length also counts the 01 byte.
		byte[] encData = padder.addPadding(command.getData(), 0, command.getData().length, 64);
		encData = crypto.encrypt(encKey, encData, crypto.getIv());
		encDataObj = ByteArrays.concat(new byte[]{1}, encData);
		byte[] encData87 = ByteArrays.concat(padder.encodeLength(encDataObj), encDataObj);
		encDataObj = ByteArrays.concat(new byte[]{(byte) 0x87}, encData87);

		KUTLog.d("Build DO'87");
		KUTLog.i("DO87: " + Hex.encodeHexString(encDataObj));
		return encDataObj;
	}

	private byte[] buildLeObject(ProtectedCommandApdu command)
	{
		byte[] lengthExpectedDo;
		// DO97 is 97 01 followed by a single Le byte.
		lengthExpectedDo = new byte[]{(byte) 0x97, 1};
		lengthExpectedDo = ByteArrays.append(lengthExpectedDo, command.getLe());

		KUTLog.d("Build DO'97");
		KUTLog.i("DO97: " + Hex.encodeHexString(lengthExpectedDo));

		return lengthExpectedDo;
	}

	private byte[] buildCommandHeader(ProtectedCommandApdu command)
	{
		KUTLog.d(TAG, "Mask class byte and pad command header");
		// The class byte is fixed at 0C; the command's own class byte is never read.
		byte[] commandHeader = {0x0C, // masked cla
				command.getIns(),
				command.getP1(),
				command.getP2()
		};
		commandHeader = padder.addPadding(commandHeader, 0, commandHeader.length, 64);
		KUTLog.i(TAG, "CmdHeader: " + Hex.encodeHexString(commandHeader));

		return commandHeader;
	}


}
