/*
 * Wraps a raw reply without copying it. The array must hold at least the two status bytes, e.g.
 * 6A82 gives empty data, SW1 6A and SW2 82.
 */
package com.cyvaren.securemsg;

import java.util.Arrays;

public class ResponseApdu
{
	private final byte[] response;

	/** A card response: its data, then SW1 SW2. */
	public ResponseApdu(byte[] response)
	{
		this.response = response;
	}

	public byte[] getData()
	{
		return Arrays.copyOf(response, response.length - 2);
	}

	public byte getSw1()
	{
		return response[response.length - 2];
	}

	public byte getSw2()
	{
		return response[response.length - 1];
	}
}
