// Stand-in for the outside byte-array helpers that SecureMessagingChannel imports: only the members it calls.
package bytes;

import java.util.Arrays;

public final class ByteArrays
{
	/** Joins a and b; a null side counts as empty. */
	public static byte[] concat(byte[] a, byte[] b)
	{
		a = a == null ? new byte[0] : a;
		b = b == null ? new byte[0] : b;
		byte[] joined = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}

	public static byte[] append(byte[] a, byte b)
	{
		return concat(a, new byte[]{b});
	}
}
