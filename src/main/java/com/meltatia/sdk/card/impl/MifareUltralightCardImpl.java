/*
 * Marks a found card as Mifare Ultralight; it adds nothing to CPUOrMifareCardImpl, which keeps
 * only the card ID.
 */
package com.meltatia.sdk.card.impl;

import com.meltatia.rfcardreader.RFCardReaderDevice;

/**
 * A Mifare Ultralight card.
 */
public class MifareUltralightCardImpl extends CPUOrMifareCardImpl {
	public MifareUltralightCardImpl(byte[] cardID, byte[] eventData, RFCardReaderDevice readerDevice) {
		super(cardID, eventData, readerDevice);
	}
}
