/*
 * Marks a found card as Mifare; it adds nothing to CPUOrMifareCardImpl, which keeps only the ID.
 */
package com.meltatia.sdk.card.impl;

import com.meltatia.rfcardreader.RFCardReaderDevice;

/**
 * A Mifare Classic card.
 */
public class MifareCardImpl extends CPUOrMifareCardImpl {
	public MifareCardImpl(byte[] cardID, byte[] eventData, RFCardReaderDevice readerDevice) {
		super(cardID, eventData, readerDevice);
	}
}
