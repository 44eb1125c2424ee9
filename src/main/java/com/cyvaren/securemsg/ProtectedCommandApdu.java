/*
 * Holds a command's header, data and optional Le, and serialises them in short form with one-byte
 * Lc and Le. The lc value is written as given rather than computed from data, so callers keep the
 * two consistent. The data array is stored and returned without copying, so later changes to it
 * show up in getBytes.
 */
package com.cyvaren.securemsg;

import bytes.ByteArrays;

public class ProtectedCommandApdu
{
	private final byte cla, ins, p1, p2, lc, le;
	private final byte[] data;
	private final boolean lePresent;

	public ProtectedCommandApdu(byte cla, byte ins, byte p1, byte p2, byte lc, byte[] data, byte le, boolean lePresent)
	{
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.lc = lc;
		this.data = data;
		this.le = le;
		this.lePresent = lePresent;
	}

	/** The APDU as sent: CLA INS P1 P2, then Lc and the data when there is data, then Le when present. */
	public byte[] getBytes()
	{
		byte[] apdu = {cla, ins, p1, p2};
		if (data != null && data.length > 0)
		{
			apdu = ByteArrays.concat(ByteArrays.append(apdu, lc), data);
		}
		// For example, the test's READ_BINARY (no data, Le 04) gives 00 B0 00 00 04, and its lc is
		// never written.
		return lePresent ? ByteArrays.append(apdu, le) : apdu;
	}

	public byte[] getData()
	{
		return data;
	}

	public byte getIns()
	{
		return ins;
	}

	public byte getLe()
	{
		return le;
	}

	public byte getP1()
	{
		return p1;
	}

	public byte getP2()
	{
		return p2;
	}

	public boolean hasLe()
	{
		return lePresent;
	}
}
