package com.cyvaren.nfccard;

import android.util.Pair;

public interface IsoPaddingCodec
{

	byte[] removePadding(byte[] decryptedData);

	byte[] addPadding(byte[] encData, int offset, int encData1, int blockSize);

	Pair<Integer, Integer> unpadWithLength(byte[] data);

	int getPaddedLength(byte[] commandData);

	byte[] encodeLength(byte[] data);

	byte[] decodeLength(byte[] data);
}
