package com.meltatia.sdk.util;

public class ByteConvertStringUtil {
	/**
	 * Two hex digits a byte, with no separator.
	 */
	public static String bytesToHexString(byte[] data, boolean upperCase) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask gives 0 to 255, so byte -1 prints as FF.
			hex.append(String.format(upperCase ? "%02X" : "%02x", b & 0xFF));
		}
		return hex.toString();
	}
}
