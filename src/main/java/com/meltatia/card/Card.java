package com.meltatia.card;

/**
 * A contactless card that the reader found.
 */
public interface Card {
	/**
	 * The ID as the reader gave it; StringUtility.byteArray2String prints it as hex.
	 */
	byte[] getID();
}
