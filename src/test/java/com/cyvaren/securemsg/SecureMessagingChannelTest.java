/*
 * Checks SecureMessagingChannel, TripleDesCipher and Iso9797Padding against fixed known-answer
 * vectors. channel() loads two 16-byte session keys and an 8-byte starting counter. protect and
 * unprotect are then driven through real command and reply pairs, and each expected value assumes
 * the calls before it on the same channel. Rejected replies must raise KmcRuntimeException
 * carrying the ErrorInfo name.
 */
package com.cyvaren.securemsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.util.Pair;

import bytes.ByteArrays;

import com.cyvaren.kmc.kut.utilities.error.KmcRuntimeException;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Known answers from the worked example of ICAO Doc 9303 Part 11, Appendix D. */
@RunWith(RobolectricTestRunner.class)
public class SecureMessagingChannelTest
{
	/**
	 * SELECT of file 01 1E with P2 0C and no Le; Lc 2 matches the two data bytes.
	 */
	private static final ProtectedCommandApdu SELECT = new ProtectedCommandApdu((byte) 0, (byte) 0xA4, (byte) 2,
			(byte) 0x0C, (byte) 2, new byte[]{1, 0x1E}, (byte) 0, false);
	/**
	 * READ BINARY with no data and Le 4. Its lc of 0 is never serialised because data is null.
	 */
	private static final ProtectedCommandApdu READ_BINARY = new ProtectedCommandApdu((byte) 0, (byte) 0xB0, (byte) 0,
			(byte) 0, (byte) 0, null, (byte) 4, true);

	private static byte[] hex(String text) throws Exception
	{
		return Hex.decodeHex(text);
	}

	private static SecureMessagingChannel channel() throws Exception
	{
		SecureMessagingChannel channel = new SecureMessagingChannel();
		channel.setKeys(hex("979EC13B1CBFE9DCD01AB0FED307EAE5"), hex("F1CB1F1FB5ADF208806B89DC579DC1F8"),
				hex("887022120C06C226"));
		return channel;
	}

	/** The unprotected reply's bytes: data, SW1, SW2. */
	private static byte[] unprotect(SecureMessagingChannel channel, String reply) throws Exception
	{
		ResponseApdu response = channel.unprotect(new ResponseApdu(hex(reply)));
		return ByteArrays.append(ByteArrays.append(response.getData(), response.getSw1()), response.getSw2());
	}

	@Test
	public void protectsAndUnprotectsSelectThenReadBinary() throws Exception
	{
		SecureMessagingChannel channel = channel();
		// The protected form sets CLA to 0C and puts the data in DO'87' (01 then 8 ciphertext
		// bytes), followed by a DO'8E' MAC and a trailing 00 Le. Lc 15 is 11 bytes of DO'87' plus
		// 10 of DO'8E'.
		assertArrayEquals(hex("0CA4020C158709016375432908C044F68E08BF8B92D635FF24F800"), channel.protect(SELECT).getBytes());
		// The reply holds only DO'99' with status 90 00 and a MAC, so unprotect leaves no data.
		assertArrayEquals(hex("9000"), unprotect(channel, "990290008E08FA855A5D4C50A8ED9000"));

		// With no data, DO'97' carries Le 04 in place of DO'87'; Lc 0D is 3 bytes plus 10 of MAC.
		assertArrayEquals(hex("0CB000000D9701048E08ED6705417E96BA5500"), channel.protect(READ_BINARY).getBytes());
		// The reply's DO'87' yields 60 14 5F 01, and DO'99' supplies the 90 00 status after it.
		assertArrayEquals(hex("60145F019000"),
				unprotect(channel, "8709019FF0EC34F9922651990290008E08AD55CC17140B2DED9000"));
	}

	@Test
	public void derivesSessionKeysFromSeed() throws Exception
	{
		assertArrayEquals(hex("AB94FDECF2674FDFB9B391F85D7F76F2"),
				new TripleDesCipher().deriveSessionKey(hex("239AB9CB282DAF66231DC5A4DF6BFBAE"), hex("00000001")));
	}

	@Test
	public void readsAndWritesLongLengthsAndCarriesCounter() throws Exception
	{
		Iso9797Padding padder = new Iso9797Padding();
		assertArrayEquals(hex("81C8"), padder.encodeLength(new byte[200]));
		assertArrayEquals(hex("820100"), padder.encodeLength(new byte[256]));
		// decodeLength counts only the bytes it reads, so the trailing 01 in 81C801 is ignored.
		assertEquals(Pair.create(200, 2), padder.decodeLength(hex("81C801")));
		assertEquals(Pair.create(256, 3), padder.decodeLength(hex("82010001")));
		// Shows the carry passing from the last byte into the one before it.
		assertArrayEquals(hex("0000000000000100"), padder.incrementCounter(hex("00000000000000FF")));
	}

	@Test
	public void passesErrorStatusAndRejectsMalformedReplies() throws Exception
	{
		ResponseApdu notFound = new ResponseApdu(hex("6A82"));
		// A bare status reply has no secure messaging objects and comes back as the very same
		// object.
		assertSame(notFound, channel().unprotect(notFound));

		String[] malformed = {
				"990290008E08FA855A5D4C50A8EE9000", // wrong MAC
				"8709019FF0EC34F99226518E08AD55CC17140B2DED9000", // no DO'99' after DO'87'
				"990290008F08FA855A5D4C50A8ED9000", // no DO'8E' after DO'99'
				"8709029FF0EC34F9922651990290008E08AD55CC17140B2DED9000" // DO'87' not starting with 01
		};
		for (String reply : malformed)
		{
			// Each reply gets a fresh channel moved on by one protect, so no state carries over
			// from an earlier failed case.
			SecureMessagingChannel channel = channel();
			channel.protect(SELECT);
			try
			{
				unprotect(channel, reply);
				fail(reply);
			}
			catch (KmcRuntimeException e)
			{
				// KmcRuntimeException passes ErrorInfo.name() to RuntimeException as its message.
				assertEquals("KMC_NFC_EXCEPTION", e.getMessage());
			}
		}
	}
}
