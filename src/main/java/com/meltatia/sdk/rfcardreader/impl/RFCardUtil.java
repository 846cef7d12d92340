package com.meltatia.sdk.rfcardreader.impl;

import java.util.Arrays;

public class RFCardUtil {
	/**
	 * The event data of a card-found event holds the length of the card's ID in its first byte,
	 * then the ID. Null when the data holds no ID.
	 */
	public static byte[] getCardID(byte[] eventData) {
		if (eventData == null || eventData.length < 1) {
			return null;
		}
		// The mask reads the length as 0 to 255, so a byte 0x80 means 128.
		int length = eventData[0] & 0xFF;
		if (length == 0 || eventData.length < 1 + length) {
			return null;
		}
		// E.g. {4, 0x12, 0x34, 0x56, 0x78, 9} gives the four ID bytes; bytes after the ID are
		// ignored.
		return Arrays.copyOfRange(eventData, 1, 1 + length);
	}
}
