package com.cyvaren.nfccard;

import android.util.Pair;

public interface IsoPaddingCodec
{

	byte[] removePadding(byte[] decryptedData);

	byte[] addPadding(byte[] encData, int offset, int encData1, int blockSize);

	Pair<Integer, Integer> decodeLength(byte[] data);

	int getPaddedLength(byte[] commandData);

	byte[] incrementCounter(byte[] ssc);

	byte[] encodeLength(byte[] data);
}
