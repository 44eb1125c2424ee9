/*
 * Declares the byte helpers the channel uses for padding, length fields and counters, with a
 * length decode that returns a pair of integers.
 */
package com.cyvaren.nfccard;

import android.util.Pair;

public interface IsoPaddingCodec
{

	byte[] removePadding(byte[] decryptedData);

	byte[] addPadding(byte[] data, int offset, int length, int blockSize);

	Pair<Integer, Integer> decodeLength(byte[] data);

	int getPaddedLength(byte[] commandData);

	byte[] incrementCounter(byte[] ssc);

	byte[] encodeLength(byte[] data);
}
