package com.meltatia.sdk.util;

import java.util.Arrays;

public class ByteConvert {
	/**
	 * The int in the four bytes from offset on, most significant byte first when bigEndian, else
	 * least significant byte first.
	 */
	public static int byte2int4(byte[] data, int offset, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int index = bigEndian ? offset + i : offset + 3 - i;
			// E.g. bytes 01 02 03 04 give 0x01020304 when bigEndian, else 0x04030201.
			value = (value << 8) | (data[index] & 0xFF);
		}
		return value;
	}

	/**
	 * The first length bytes of data.
	 */
	public static byte[] subByteArray(byte[] data, int length) {
		// Pads with zero bytes when length is beyond data's length.
		return Arrays.copyOf(data, length);
	}
}
