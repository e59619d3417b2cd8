/*
 * Stand-in for the maker's system framework, which can't be had: only the member that the
 * connectors call, handing on to java.util.Base64.
 */
package com.lanvebex.catjsystem.catjsysso;

import java.util.Base64;

public class CATBase64Utils {

	/** The Base64 text of the bytes. */
	public static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
