package com.meltatia.sdk.card.impl;

import com.meltatia.card.Card;
import com.meltatia.rfcardreader.RFCardReaderDevice;

/**
 * A card that the reader found, known by its ID; the other card types extend it.
 */
public class CPUOrMifareCardImpl implements Card {
	private final byte[] cardID;

	public CPUOrMifareCardImpl(byte[] cardID, byte[] eventData, RFCardReaderDevice readerDevice) {
		this.cardID = cardID;
	}

	@Override
	public byte[] getID() {
		// The array handed in, not a copy; a caller that changes it changes the card.
		return cardID;
	}
}
