/*
 * Marks a found card as FeliCa; it adds nothing to CPUOrMifareCardImpl, which keeps only the ID.
 */
package com.meltatia.sdk.card.impl;

import com.meltatia.rfcardreader.RFCardReaderDevice;

/**
 * A FeliCa card.
 */
public class FelicaCardImpl extends CPUOrMifareCardImpl {
	public FelicaCardImpl(byte[] cardID, byte[] eventData, RFCardReaderDevice readerDevice) {
		super(cardID, eventData, readerDevice);
	}
}
