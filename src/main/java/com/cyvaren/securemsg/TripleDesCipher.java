/*
 * Stateless two-key 3DES primitives on the JCE, behind CipherOperations. Each operation builds a
 * fresh CBC cipher with no padding, so callers must pass data already padded to 8-byte blocks. Any
 * JCE failure, including a wrong data length or a bad key, surfaces as an unchecked
 * IllegalStateException rather than a checked exception.
 */
package com.cyvaren.securemsg;

import bytes.ByteArrays;

import com.cyvaren.nfccard.CipherOperations;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Two-key 3DES, the retail MAC and session key derivation of ICAO Doc 9303 secure messaging. */
class TripleDesCipher implements CipherOperations
{
	@Override
	public byte[] getIv()
	{
		return new byte[8];
	}

	/** The first 16 bytes of SHA-1(seed || cnt), with DES parity bits set. */
	@Override
	public byte[] deriveSessionKey(byte[] seed, byte[] cnt)
	{
		byte[] key;
		try
		{
			// The seed is shared, so cnt alone decides which key comes out. ICAO Doc 9303 uses
			// 00000001 for the encryption key and 00000002 for the MAC key.
			key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(ByteArrays.concat(seed, cnt)), 16);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
		for (int i = 0; i < key.length; i++)
		{
			// Keeps the top seven bits and sets bit 0 so that each byte holds an odd number of one
			// bits, which is the parity DES expects.
			key[i] = (byte) ((key[i] & 0xFE) | (Integer.bitCount(key[i] & 0xFE) + 1) % 2);
		}
		return key;
	}

	/** ISO/IEC 9797-1 MAC algorithm 3 over padded data; the chain starts from getIv(), zeros, either way. */
	@Override
	public byte[] computeMac(byte[] macKey, byte[] data, boolean initializationVector)
	{
		byte[] k1 = Arrays.copyOf(macKey, 8);
		// Single DES under K1 chains all blocks, and only the last block, which depends on every
		// input byte, is kept. That block is then decrypted with K2 and encrypted again with K1 to
		// give the 8-byte MAC.
		byte[] chain = cbc("DES", Cipher.ENCRYPT_MODE, k1, data, getIv());
		byte[] last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
		last = cbc("DES", Cipher.DECRYPT_MODE, Arrays.copyOfRange(macKey, 8, 16), last, getIv());
		return cbc("DES", Cipher.ENCRYPT_MODE, k1, last, getIv());
	}

	@Override
	public byte[] decrypt(byte[] cryptoKey, byte[] encData, byte[] iv)
	{
		// The iv comes from the caller here, unlike computeMac, which always chains from zeros.
		return cbc("DESede", Cipher.DECRYPT_MODE, tripleKey(cryptoKey), encData, iv);
	}

	@Override
	public byte[] encrypt(byte[] cryptoKey, byte[] data, byte[] iv)
	{
		return cbc("DESede", Cipher.ENCRYPT_MODE, tripleKey(cryptoKey), data, iv);
	}

	/** K1 K2 as K1 K2 K1. */
	private static byte[] tripleKey(byte[] key)
	{
		// Appends the first 8 bytes, turning a 16-byte key into the 24 bytes that DESede needs.
		return ByteArrays.concat(key, Arrays.copyOf(key, 8));
	}

	/**
	 * A new Cipher is created on every call, so no cipher state is shared between operations or
	 * threads.
	 */
	private static byte[] cbc(String algorithm, int mode, byte[] key, byte[] data, byte[] iv)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
