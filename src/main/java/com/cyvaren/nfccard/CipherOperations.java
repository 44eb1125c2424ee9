/*
 * Declares the cipher calls the channel relies on: supplying an IV, deriving a session key, MAC
 * computation, and encryption or decryption under a given key and IV.
 */
package com.cyvaren.nfccard;

public interface CipherOperations
{

	byte[] getIv();

	byte[] deriveSessionKey(byte[] seed, byte[] cnt);

	byte[] computeMac(byte[] macKey, byte[] data, boolean initializationVector);

	byte[] decrypt(byte[] cryptoKey, byte[] encData, byte[] iv);

	byte[] encrypt(byte[] cryptoKey, byte[] data, byte[] iv);
}
