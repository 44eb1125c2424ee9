/*
 * Declares a single operation that maps one byte array to another.
 */
package com.cyvaren.nfccard;

public interface ByteTransform
{

	byte[] transform(byte[] data);
}
