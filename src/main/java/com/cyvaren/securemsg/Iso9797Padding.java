/*
 * Stateless byte helpers for secure messaging, behind IsoPaddingCodec. They pad to 8-byte blocks
 * with 0x80 then zeros and strip that padding, read and write BER-TLV lengths, and step a
 * big-endian counter. Every method returns a new array and leaves its input unchanged.
 */
package com.cyvaren.securemsg;

import android.util.Pair;

import com.cyvaren.nfccard.IsoPaddingCodec;

import java.math.BigInteger;
import java.util.Arrays;

/** ISO/IEC 9797-1 padding method 2, BER-TLV lengths and the send sequence counter for secure messaging. */
class Iso9797Padding implements IsoPaddingCodec
{
	@Override
	public byte[] removePadding(byte[] decryptedData)
	{
		// Scans back over the trailing zeros and stops on the 0x80 marker; copyOf up to end drops
		// the marker too, e.g. 01 02 80 00 becomes 01 02.
		int end = decryptedData.length - 1;
		while (end > 0 && decryptedData[end] == 0)
		{
			end--;
		}
		return Arrays.copyOf(decryptedData, end);
	}

	@Override
	public byte[] addPadding(byte[] data, int offset, int length, int blockSize)
	{
		int blockBytes = blockSize / 8;
		// Always adds at least one byte, because blockSize is in bits (64 means 8-byte blocks).
		// For example, 3 bytes pad to 8 and 8 bytes pad to 16. The bytes after 0x80 stay zero from
		// array initialisation.
		byte[] padded = new byte[(length / blockBytes + 1) * blockBytes];
		System.arraycopy(data, offset, padded, 0, length);
		padded[length] = (byte) 0x80;
		return padded;
	}

	/** Reads the BER-TLV length at the start of data: (length, number of length bytes). */
	@Override
	public Pair<Integer, Integer> decodeLength(byte[] data)
	{
		if ((data[0] & 0x80) == 0)
		{
			return new Pair<>((int) data[0], 1);
		}
		// Long form: the low seven bits count the big-endian length bytes that follow, e.g. 82 01
		// 00 gives (256, 3).
		int size = data[0] & 0x7F;
		return new Pair<>(new BigInteger(1, Arrays.copyOfRange(data, 1, 1 + size)).intValue(), size + 1);
	}

	@Override
	public int getPaddedLength(byte[] commandData)
	{
		// Length after padding to 8-byte blocks, e.g. 2 bytes give 8.
		return addPadding(commandData, 0, commandData.length, 64).length;
	}

	/** Increments the send sequence counter by one. */
	@Override
	public byte[] incrementCounter(byte[] ssc)
	{
		byte[] next = ssc.clone();
		// The carry runs from the last byte upward, so 00..00 FF becomes 00..01 00, and all FF
		// wraps to all zeros.
		for (int i = next.length - 1; i >= 0; i--)
		{
			if (++next[i] != 0)
			{
				break;
			}
		}
		return next;
	}

	/** The BER-TLV length bytes for data.length. */
	@Override
	public byte[] encodeLength(byte[] data)
	{
		int length = data.length;
		if (length < 0x80)
		{
			return new byte[]{(byte) length};
		}
		// One extra length byte below 256 (200 gives 81 C8), otherwise 82 and two big-endian bytes
		// (256 gives 82 01 00).
		if (length < 0x100)
		{
			return new byte[]{(byte) 0x81, (byte) length};
		}
		return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
	}
}
