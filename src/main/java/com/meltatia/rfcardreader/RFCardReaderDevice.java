/*
 * Declares the contactless reader's contract: opening with a logical ID and a mode, speed
 * settings, and waits for a card to arrive or to leave, each in a blocking form that returns an
 * RFCardReaderOperationResult and a listener form that hands its result to an OperationListener.
 */
package com.meltatia.rfcardreader;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;

/**
 * The terminal's contactless card reader.
 */
public interface RFCardReaderDevice {
	void open() throws DeviceException;

	void open(int logicalID, int mode) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	int getMode() throws DeviceException;

	void setSpeed(int value) throws DeviceException;

	int getSpeed() throws DeviceException;

	void listenForCardPresent(OperationListener listener, int timeout) throws DeviceException;

	RFCardReaderOperationResult waitForCardPresent(int timeout) throws DeviceException;

	void listenForCardAbsent(OperationListener listener, int timeout) throws DeviceException;

	RFCardReaderOperationResult waitForCardAbsent(int timeout)
			throws DeviceException, IllegalArgumentException;

	int[] getCardTypeValue() throws DeviceException;
}
