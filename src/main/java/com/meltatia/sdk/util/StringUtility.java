package com.meltatia.sdk.util;

public class StringUtility {
	/**
	 * The bytes as upper-case hex text, e.g. a card ID.
	 */
	public static String byteArray2String(byte[] data) {
		// E.g. bytes 0x12, 0xAB give "12AB".
		return ByteConvertStringUtil.bytesToHexString(data, true);
	}
}
