package com.obnomex.util;

import java.util.Arrays;

/**
 * Class with crypto helper functions.
 * 
 * <p>Methods:
 * <ul>
 * <li>fitKeyLength: Adjust key to proper length for encryption algorithm (AES)</li>
 * </ul>
 * Fields:
 * <ul>
 * <li>UTF8 is the name of the UTF8 charset.</li>
 * <li>ALGORITHM is the name of the AES algorithm.</li>
 * </ul>
 */

public final class CryptoUtil
{
	/**
	 * Built from chars at run time, so the value is "utf-8" either way.
	 */
	public static final String UTF8 = new String(new char[]{'u','t','f','-','8'});

	public static final String ALGORITHM = new String(new char[]{'A','E','S'});

	/**
	 * Builds byte array of acceptable length to be used as AES key.
	 * 
	 * <p>Longer input is cut to 32, 24 or 16 bytes, shorter input is padded with zeros to 16 bytes.
	 * 
	 * @param kref key bytes to be adjusted.
	 * @return byte array of length 16, 24 or 32
	 */
	public static byte[] fitKeyLength(byte kref[])
	{
		// A null kref throws NullPointerException on the length check.
		byte k[] = null;

		// check kref to satisfy key length criteria
		if (kref.length > 32)
		{
			// set 32 byte array
			k = new byte[32];
			System.arraycopy(kref, 0, k, 0, 32);
		}
		else if (kref.length > 24)
		{
			// set 24 byte array
			k = new byte[24];
			System.arraycopy(kref, 0, k, 0, 24);
		}
		else if (kref.length > 16)
		{
			// set 16 byte array
			k = new byte[16];
			// Input of 17 to 24 bytes is cut down to 16, not padded up to 24; 25 to 32 bytes
			// become 24.
			System.arraycopy(kref, 0, k, 0, 16);
		}
		else
		{
			// fill 16 bytes with 0 if not set yet
			k = new byte[16];
			// A new byte array is already all zeros; this fill changes nothing. Empty input yields
			// 16 zero bytes.
			Arrays.fill(k, (byte)0); 
			System.arraycopy(kref, 0, k, 0, kref.length);
		}

		return k;
	}
}
