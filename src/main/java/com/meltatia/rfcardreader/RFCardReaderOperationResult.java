package com.meltatia.rfcardreader;

import com.meltatia.OperationResult;
import com.meltatia.card.Card;

/**
 * The result of a card wait: 1 when a card was found or went away, with the card found.
 */
public interface RFCardReaderOperationResult extends OperationResult {
	/**
	 * The card's class tells its type; the example prints its simple name.
	 */
	Card getCard();
}
