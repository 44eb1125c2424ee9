/*
 * Thin static wrappers over android.util.Log. The one-argument d and i log under the fixed tag
 * "KUTLog", while e always needs an explicit tag.
 */
package com.cyvaren.kmc.kut.utilities;

import android.util.Log;

public final class KUTLog
{
	private static final String TAG = "KUTLog";

	public static void d(String msg)
	{
		d(TAG, msg);
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void i(String msg)
	{
		i(TAG, msg);
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}
}
