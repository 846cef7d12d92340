/*
 * Drives a contactless card reader through the native RFCardInterface as one shared device: open
 * and close bracket every other call, a search waits for a card and wraps it in a card object, and
 * block, value, APDU and attach/detach calls then act on that card. Waits for a card to arrive run
 * on the calling thread or on a listener thread, both through waitForCardPresentBody, which starts
 * a native search and sleeps on RFCardInterface.rfcardinterfaceLock until an event arrives. A wait
 * for a card to leave repeats short 200 ms present searches until one of them times out. Flags for
 * running and waiting requests, the connection and a detach in progress live on this object and
 * are checked by cancelRequest and close, which stop pending waits before closing the native side.
 * Native results below zero become a DeviceException through throwsExceptionByErrorResult.
 */
package com.meltatia.sdk.rfcardreader.impl;

import android.util.Log;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.card.Card;
import com.meltatia.card.MoneyValue;
import com.meltatia.jniinterface.RFCardInterface;
import com.meltatia.rfcardreader.RFCardReaderDevice;
import com.meltatia.rfcardreader.RFCardReaderOperationResult;
import com.meltatia.sdk.card.impl.CPUOrMifareCardImpl;
import com.meltatia.sdk.card.impl.FelicaCardImpl;
import com.meltatia.sdk.card.impl.MifareCardImpl;
import com.meltatia.sdk.card.impl.MifareUltralightCardImpl;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.util.ByteConvert;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.StringUtility;

public class RFCardReaderDeviceImpl extends AbstractDevice implements
		RFCardReaderDevice {
	/**
	 * Built when the class loads; getInstance hands out this one object, so all callers share its
	 * open state and flags.
	 */
	private static RFCardReaderDevice instance = new RFCardReaderDeviceImpl();

	protected RFCardReaderDeviceImpl() {
	}

	/**
	 * get the shared instance of RFCardReaderDevice
	 * 
	 * @return the shared instance of RFCardReaderDevice
	 */
	public static RFCardReaderDevice getInstance() {
		return instance;
	}

	// Length of the money value in bytes.
	private int moneyValueLength = 4;
	/**
	 * Mode used by open(), later passed to searchBegin as the search mode.
	 */
	private final static int DEFAULT_MODE = 0x00000000;
	/**
	 * Internal card kinds produced by queryInfo from the native type code and switched on in
	 * getCard.
	 */
	private final static int CPU_CARD = 1;
	private final static int MIFARE_CARD = 2;
	private final static int MIFARE_ULTRALIGHT_CARD = 3;
	private final static int FELICA_CARD = 4;
	/**
	 * Returned by queryInfo when the native query fails or the type code has no mapping; getCard
	 * then builds a CPUOrMifareCardImpl.
	 */
	private final static int UNKNOWN_CARD = -255;
	/**
	 * Returned by queryInfo when the reader reports more than one card; as it matches no case in
	 * getCard, it too yields a CPUOrMifareCardImpl.
	 */
	private int errMultiCard = -1;

	// To record the mode this device opened with.
	private int currentMode = -1;
	/**
	 * Set by a successful attach and cleared by detach and close; attach refuses to run while it
	 * is set, and transmit, detach and getCardStatus read it.
	 */
	private boolean isConnected = false;

	/**
	 * Monitor on which close waits while a detach is inside the native call; notifyDetach wakes
	 * it.
	 */
	Object detachObject = new Object();
	/**
	 * True only for the duration of the native detach call.
	 */
	boolean isDetach = false;

	/**
	 * ID, as a string, of the card found by the latest successful present wait; the absent wait
	 * compares polled cards against it.
	 */
	private String tempCardID;
	/**
	 * Card kind from the latest getCard; transmit skips the connection check when it is
	 * FELICA_CARD.
	 */
	private int currentCardType = -1;

	@Override
	public void open() throws DeviceException {
		// Uses logical ID 0 and DEFAULT_MODE, so it passes through the same checks as open(int,
		// int).
		open(0, DEFAULT_MODE);
	}

	/**
	 * Stops a pending present or absent wait first and lets a running detach finish, then clears
	 * every flag before closing the native side, so the object counts as closed even when
	 * RFCardInterface.close fails and throws.
	 */
	@Override
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<rfcard close");
		checkNotOpened();
		Log.d("DEBUG", "isWaitingPresent = " + isWaitingPresent);
		if (isWaitingPresent || isWaitingAbsent) {
			cancelRequest();
		}
		if (isDetach) {
			waitForDetach();
		}
		isConnected = false;
		isDetach = false;
		isWaitingAbsent = false;
		isWaitingPresent = false;
		isRunAbsent = false;
		isRunPresent = false;
		isOpened = false;

		int result = RFCardInterface.close();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}

		Debug.debug("rfcard close>>>>>>");
	}

	/**
	 * Only valid while a wait is both running and flagged as waiting; otherwise checkNotRun throws
	 * -4 or checkNotWaiting throws -1. It signals the native side, ends the search and clears
	 * isWaitingAbsent, so the absent poll loop's next checkNotWaitingAbsent throws -1 and that
	 * loop stops.
	 */
	@Override
	public void cancelRequest() throws DeviceException {
		Debug.debug("<<<<<rfcard cancelRequest");
		checkNotOpened();
		checkNotRun();
		checkNotWaiting();

		RFCardInterface.notifyCancel();
		searchEnd();
		isWaitingAbsent = false;
		notifyForWait();
		Debug.debug("rfcard cancelRequest>>>>>>");
	}

	/**
	 * Clears the native interface before opening it; device state changes only after a
	 * non-negative result, so a failed open leaves the device closed. The mode must not be
	 * negative and is kept for later searches.
	 */
	@Override
	public synchronized void open(int logicalID, int mode)
			throws DeviceException {
		Debug.debug("<<<<<rfcard open：" + logicalID + "|mode:" + mode);
		checkOpened();
		checkDefaultID(logicalID);
		checkIntLess0(mode);

		RFCardInterface.clear();
		int result = RFCardInterface.open();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isOpened = true;
			currentMode = mode;
			currentID = logicalID;
		}
		Debug.debug("rfcard open>>>>>>");
	}

	/**
	 * Throws -3 while a present or absent wait is running.
	 */
	@Override
	public int getMode() throws DeviceException {
		checkNotOpened();
		checkPending();
		return currentMode;
	}

	/**
	 * Speed isn't supported here: both speed accessors always throw DeviceException with code -2.
	 */
	@Override
	public void setSpeed(int value) throws DeviceException {
		throw new DeviceException(-2);
	}

	@Override
	public int getSpeed() throws DeviceException {
		throw new DeviceException(-2);
	}

	/**
	 * Marks a present wait as running and waiting under the object lock before the thread starts,
	 * so a second present request made meanwhile fails with -3; the listener gets the result from
	 * the thread.
	 */
	@Override
	public synchronized void listenForCardPresent(OperationListener listener,
			int timeout) throws DeviceException {
		Debug.debug("<<<<<rfcard listenForCardPresent");
		checkNotOpened();
		checkPresentPending();
		checkNull(listener);
		timeout = checkAndTransferTimeout(timeout);
		isRunPresent = true;
		isWaitingPresent = true;
		new WaitForCardPresentThread(listener, timeout).start();
		Debug.debug("rfcard listenForCardPresent>>>>>>");
	}

	/**
	 * Only the checks and flag setting hold the object lock; the blocking body runs outside it so
	 * cancelRequest and close can run during the wait. Failures inside the body come back as
	 * result codes, not exceptions.
	 */
	@Override
	public RFCardReaderOperationResult waitForCardPresent(int timeout)
			throws DeviceException {
		Debug.debug("<<<<<rfcard waitForCardPresent");
		synchronized (this) {
			checkNotOpened();
			checkPresentPending();
			timeout = checkAndTransferTimeout(timeout);
			isRunPresent = true;
			isWaitingPresent = true;
		}
		RFCardReaderOperationResult operationResult = waitForCardPresentBody(timeout);
		// Flags are cleared only after the body returns, whatever its result.
		isWaitingPresent = false;
		isRunPresent = false;
		Debug.debug("rfcard waitForCardPresent>>>>>>");
		return operationResult;
	}

	/**
	 * Like listenForCardPresent, but for removal; present and absent waits have separate flags, so
	 * one of each may be pending at once.
	 */
	@Override
	public synchronized void listenForCardAbsent(OperationListener listener,
			int timeout) throws DeviceException {
		Debug.debug("<<<<<rfcard listenForCardAbsent");
		checkNotOpened();
		checkAbsentPending();
		checkNull(listener);
		timeout = checkAndTransferTimeout(timeout);
		isRunAbsent = true;
		isWaitingAbsent = true;
		new WaitForCardAbsentThread(listener, timeout).start();
		Debug.debug("rfcard listenForCardAbsent>>>>>>");
	}

	/**
	 * Same locking pattern as waitForCardPresent. Its poll loop calls waitForCardPresent, which
	 * fails with -3 if a present wait is already running.
	 */
	@Override
	public RFCardReaderOperationResult waitForCardAbsent(int timeout)
			throws DeviceException, IllegalArgumentException {
		Debug.debug("<<<<<rfcard waitForCardAbsent");
		synchronized (this) {
			checkNotOpened();
			checkAbsentPending();
			timeout = checkAndTransferTimeout(timeout);
			isRunAbsent = true;
			isWaitingAbsent = true;
		}
		RFCardReaderOperationResult operationResult = waitForCardAbsentBody(timeout);
		isWaitingAbsent = false;
		isRunAbsent = false;
		Debug.debug("rfcard waitForCardAbsent>>>>>>");
		return operationResult;
	}

	/**
	 * The connected check runs under the object lock; the native attach fills up to 255 bytes and
	 * returns how many, so the answer is trimmed to that length. isConnected is set only on
	 * success.
	 */
	public byte[] attach() throws DeviceException {
		Debug.debug("<<<<<rfcard attach");
		checkNotOpened();
		synchronized (this) {
			checkConnected();
		}
		byte[] arryATR = new byte[255];
		int result = RFCardInterface.attach(arryATR);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isConnected = true;
			arryATR = ByteConvert.subByteArray(arryATR, result);
		}
		Debug.debug("rfcard attach>>>>>>");
		return arryATR;
	}

	/**
	 * Needs a connection and no detach already in progress. The connection flag is dropped before
	 * the native call, so it stays cleared even when detach fails. isDetach brackets the native
	 * call, and notifyDetach wakes a close waiting in waitForDetach before any error is thrown.
	 */
	public void detach() throws DeviceException {
		Debug.debug("<<<<<rfcard detach");
		checkNotOpened();
		checkNotConnected();
		isConnected = false;

		checkDetach();
		isDetach = true;
		int result = RFCardInterface.detach();
		isDetach = false;
		notifyDetach();

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("rfcard detach>>>>>>");
	}

	/**
	 * For FeliCa cards the connection check is skipped, so APDUs can go out without attach. The
	 * reply buffer holds 512 bytes and the native result is the reply length, e.g. a result of 2
	 * returns a two-byte array.
	 */
	public byte[] transmit(byte[] apdu) throws DeviceException {
		Debug.debug("<<<<<rfcard transmit");
		checkNotOpened();
		if (currentCardType != FELICA_CARD) {
			checkNotConnected();
		}
		checkNull(apdu);

		byte[] arryAPDUResponse = new byte[512];
		int result = RFCardInterface.transmit(apdu, apdu.length, arryAPDUResponse);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			arryAPDUResponse = ByteConvert.subByteArray(arryAPDUResponse, result);
		}
		Debug.debug("rfcard transmit>>>>>>");
		return arryAPDUResponse;
	}

	/**
	 * Same buffer and trimming as transmit, passing operation through to the native call, with no
	 * connection check.
	 */
	public byte[] transmit_level3(byte[] apdu, int operation)
			throws DeviceException {
		Debug.debug("<<<<<rfcard transmit_level3");
		checkNotOpened();
		checkNull(apdu);

		byte[] arryAPDUResponse = new byte[512];
		int result = RFCardInterface.transmit_level3(apdu, apdu.length,
				arryAPDUResponse, operation);

		if (result < 0)
			throwsExceptionByErrorResult(result);
		else
			arryAPDUResponse = ByteConvert.subByteArray(arryAPDUResponse,
					result);
		Debug.debug("rfcard transmit_level3>>>>>>");
		return arryAPDUResponse;
	}

	/**
	 * Uses the same native transmit as transmit but without the connection or card-type check.
	 */
	public byte[] transmitForM0(byte[] apdu) throws DeviceException {
		Debug.debug("<<<<<rfcard transmitForM0");
		checkNotOpened();
		checkNull(apdu);

		byte[] arryAPDUResponse = new byte[512];
		int result = RFCardInterface.transmit(apdu, apdu.length,
				arryAPDUResponse);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		else
			arryAPDUResponse = ByteConvert.subByteArray(arryAPDUResponse,
					result);
		Debug.debug("rfcard transmitForM0>>>>>>");
		return arryAPDUResponse;
	}

	/**
	 * Returns true or throws; it never returns false. The native verify takes the sector before
	 * the key type, the reverse of this method's parameter order.
	 */
	public boolean verify(int keyType, int sectorIndex, byte[] key)
			throws DeviceException {
		Debug.debug("<<<<<rfcard verify");
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkNull(key);

		boolean verifyResult = false;
		int result = RFCardInterface.verify(sectorIndex, keyType, key, key.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			verifyResult = true;
		}
		Debug.debug("rfcard verify>>>>>>");
		return verifyResult;
	}

	/**
	 * Reads into a 64-byte buffer and returns only as many bytes as the native read reports.
	 */
	public byte[] readBlock(int sectorIndex, int blockOfSector)
			throws DeviceException {
		Debug.debug("<<<<<rfcard readBlock");
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);

		byte[] pDataBuffer = new byte[64];
		int result = RFCardInterface.read(sectorIndex, blockOfSector, pDataBuffer,
				pDataBuffer.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			pDataBuffer = ByteConvert.subByteArray(pDataBuffer, result);
		}
		Debug.debug("rfcard readBlock>>>>>>");
		return pDataBuffer;
	}

	/**
	 * Makes no open or range checks; readUCBlock makes them before calling it.
	 */
	public byte[] readBlockOfUltralightCard(int sectorIndex, int blockOfSector)
			throws DeviceException {
		Debug.debug("<<<<<rfcard readBlockOfUltralightCard");
		byte[] pDataBuffer = new byte[64];
		int result = RFCardInterface.read(sectorIndex, blockOfSector, pDataBuffer,
				pDataBuffer.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			pDataBuffer = ByteConvert.subByteArray(pDataBuffer, result);
		}
		Debug.debug("rfcard readBlockOfUltralightCard>>>>>>");
		return pDataBuffer;
	}

	/**
	 * Joins the requested block and the next three into one array, four reads in all.
	 */
	public byte[] readUCBlock(int sectorIndex, int blockOfSector)
			throws DeviceException {
		Debug.debug("<<<<<rfcard readUCBlock");
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);

		byte[] pDataBuffer = null;
		byte[] pDataBuffer0 = null;
		byte[] pDataBuffer1 = null;
		byte[] pDataBuffer2 = null;
		byte[] pDataBuffer3 = null;

		pDataBuffer0 = readBlockOfUltralightCard(sectorIndex, blockOfSector);

		// When a following block can't be read, wrap around to the start of the card.
		try {
			pDataBuffer1 = readBlockOfUltralightCard(sectorIndex,
					(blockOfSector + 1));
		} catch (DeviceException e) {
			// (byte) 0xFF is -1, so this retry reads block 0 and the later offsets continue from
			// there: block+2 is 1 and block+3 is 2. Starting at block 15 with block 16 unreadable
			// thus gives blocks 15, 0, 1, 2.
			blockOfSector = (byte) 0xFF;
			pDataBuffer1 = readBlockOfUltralightCard(sectorIndex,
					(blockOfSector + 1));
		}

		try {
			pDataBuffer2 = readBlockOfUltralightCard(sectorIndex,
					(blockOfSector + 2));
		} catch (DeviceException e) {
			// (byte) 0xFE is -2, so the retry reads block 0 and block+3 becomes 1.
			blockOfSector = (byte) 0xFE;
			pDataBuffer2 = readBlockOfUltralightCard(sectorIndex,
					(blockOfSector + 2));
		}

		try {
			pDataBuffer3 = readBlockOfUltralightCard(sectorIndex,
					(blockOfSector + 3));
		} catch (DeviceException e) {
			// (byte) 0xFD is -3, so the retry reads block 0.
			blockOfSector = (byte) 0xFD;
			pDataBuffer3 = readBlockOfUltralightCard(sectorIndex,
					(blockOfSector + 3));
		}

		// Bytes are appended in read order; four 4-byte reads give 16 bytes.
		pDataBuffer = combine(pDataBuffer0, pDataBuffer1, pDataBuffer2, pDataBuffer3);
		Debug.debug("rfcard readUCBlock>>>>>>");
		return pDataBuffer;
	}

	public void writeValue(int sectorIndex, int blockOfSector, MoneyValue value)
			throws DeviceException {
		Debug.debug("<<<<<rfcard writeValue");
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		checkNull(value);

		// Only the first byte of the value's user data is sent, together with the money value and
		// moneyValueLength (4).
		byte userData = value.getUserData()[0];

		int result = RFCardInterface.writeValue(sectorIndex, blockOfSector,
				value.getMoney(), moneyValueLength, userData);

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("rfcard writeValue>>>>>>");
	}

	/**
	 * The native call fills four money bytes and one user-data byte; a negative result throws,
	 * otherwise ByteConvert.byte2int4 turns the four bytes into the int stored in the returned
	 * MoneyValue.
	 */
	public MoneyValue readValue(int sectorIndex, int blockOfSector)
			throws DeviceException {
		Debug.debug("<<<<<rfcard readValue");
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);

		byte[] arryMoney = new byte[moneyValueLength];
		byte[] arryUserData = new byte[1];

		int result = RFCardInterface.readValue(sectorIndex, blockOfSector,
				arryMoney, moneyValueLength, arryUserData);

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}

		int money = ByteConvert.byte2int4(arryMoney, 0, false);
		MoneyValue moneyValue = new MoneyValue(arryUserData, money);
		Debug.debug("rfcard readValue>>>>>>");
		return moneyValue;
	}

	/**
	 * Runs one present wait off the caller's thread and hands its result to handlePresentResult.
	 */
	private class WaitForCardPresentThread extends Thread {
		OperationListener listener;
		int timeout;

		public WaitForCardPresentThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			// Each wait makes its own result, so a concurrent absent wait can't replace it.
			RFCardReaderOperationResult operationResult = waitForCardPresentBody(timeout);
			handlePresentResult(listener, operationResult);
		}

	}

	/**
	 * Absent counterpart of WaitForCardPresentThread, handing its result to handleAbsentResult.
	 */
	private class WaitForCardAbsentThread extends Thread {
		OperationListener listener;
		int timeout;

		public WaitForCardAbsentThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			RFCardReaderOperationResult operationResult = waitForCardAbsentBody(timeout);
			handleAbsentResult(listener, operationResult);
		}

	}

	/**
	 * Succeeds at once with code 1 when no card callback has been recorded; otherwise polls until
	 * the card leaves. Thrown device errors become result codes through dealWithDeviceException,
	 * e.g. the overall timeout -8 becomes -4 and a different card -9 becomes 2.
	 */
	private RFCardReaderOperationResultImpl waitForCardAbsentBody(int timeout) {
		Debug.debug("<<<<<rfcard waitForCardAbsentBody");
		RFCardReaderOperationResultImpl operationResult = new RFCardReaderOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);

			if (isCardPresent()) {
				waitUntilCardAbsent(timeout);
			}
			operationResult.setResultCode(1);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(operationResult, e);
		}
		Debug.debug("rfcard waitForCardAbsentBody>>>>>>");
		return operationResult;
	}

	/**
	 * Each poll is a full waitForCardPresent with a 200 ms search. With timeout 1000 and the card
	 * left in place, about five polls succeed before the elapsed-time check throws -8.
	 */
	private void waitUntilCardAbsent(int timeout) throws DeviceException {
		Debug.debug("<<<<<rfcard waitUntilCardAbsent, timeout = " + timeout);
		int timeoutAbs;
		checkNotWaitingAbsent();
		timeoutAbs = 200;
		long startTime = System.currentTimeMillis();
		// Each poll remembers the card it finds, so the card to compare with is kept first.
		String cardID = tempCardID;
		// Poll for the card until a poll times out, which means the card is gone.
		while (true) {
			RFCardReaderOperationResult operationResult = waitForCardPresent(timeoutAbs);
			if (operationResult.getResultCode() == 1) {
				Card card = operationResult.getCard();
				String strCardID = StringUtility.byteArray2String(card.getID());
				// A cancel made during the poll shows up here as -1 before the card is compared.
				checkNotWaitingAbsent();
				// Any other card in the field ends the wait with -9; tempCardID, which that poll
				// had just set to the other card, is cleared.
				if (!strCardID.equals(cardID)) {
					tempCardID = null;
					throw new DeviceException(-9);
				}
			} else if (operationResult.getResultCode() == -4) {
				Debug.debug("rfcard waitUntilCardAbsent>>>>>>");
				return;
			} else {
				// A poll that failed or was cancelled: the cancel and the timeout still end the wait.
				checkNotWaitingAbsent();
			}

			// Checked only after a poll returns, so the wait can overrun timeout by about one
			// poll.
			if (System.currentTimeMillis() > startTime + timeout) {
				throw new DeviceException(-8);
			}
		}
	}

	/**
	 * Clears the native side, then starts the search and waits for its event while holding
	 * rfcardinterfaceLock, which Object.wait requires. After a card event, getCard builds the card
	 * from the event and its ID is kept in tempCardID for a later absent wait. Device errors map
	 * through dealWithDeviceException; an interrupt gives -1.
	 */
	private RFCardReaderOperationResultImpl waitForCardPresentBody(int timeout) {
		Debug.debug("<<<<<rfcard waitForCardPresentBody");
		RFCardReaderOperationResultImpl operationResult = new RFCardReaderOperationResultImpl();

		try {
			checkTimeoutBefore(timeout);
			RFCardInterface.clear();
			synchronized (RFCardInterface.rfcardinterfaceLock) {
				searchBegin(timeout);
				waitUntilCardPresent();
			}
			Card card = getCard();
			tempCardID = StringUtility.byteArray2String(card.getID());
			Debug.debug("rfcard waitForCardPresentBody: card.getID() = " + tempCardID);
			operationResult.setResultCode(1);
			operationResult.setCard(card);

		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(operationResult, e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			operationResult.setResultCode(-1);
		}
		Debug.debug("rfcard waitForCardPresentBody>>>>>>");
		return operationResult;
	}

	/**
	 * Called with rfcardinterfaceLock held. If the request is no longer waiting, the search just
	 * started is ended before the error is rethrown. notifyEvent is cleared first so checkEvent
	 * reads only an event stored after this point; this wait has no timeout.
	 */
	private void waitUntilCardPresent() throws DeviceException,
			InterruptedException {
		Debug.debug("<<<<<rfcard waitUntilCardPresent");
		try {
			checkNotWaitingPresent();
		} catch (DeviceException e) {
			searchEnd();
			throw e;
		}
		RFCardInterface.notifyEvent = null;
		RFCardInterface.rfcardinterfaceLock.wait(); // wait for a card event

		checkEvent();
		Debug.debug("rfcard waitUntilCardPresent>>>>>>");
	}

	/**
	 * Like the wait in waitUntilCardPresent, but bounded at 200 ms and leaving event checks to the
	 * caller.
	 */
	private void waitCardEvent() throws DeviceException, InterruptedException {
		Debug.debug("<<<<<rfcard waitCardEvent");
		checkNotWaitingPresent();
		RFCardInterface.notifyEvent = null;
		RFCardInterface.rfcardinterfaceLock.wait(200);
		Debug.debug("rfcard waitCardEvent>>>>>>");
	}

	/**
	 * Set to 1 by checkEvent when event 1 arrives; checkSearchEndEvent uses it to choose the code
	 * for a following event 3, and resets it.
	 */
	private int tempEventID = -1;

	/**
	 * Never returns normally: event 3 after event 1 throws -8 and resets tempEventID, event 3
	 * otherwise throws -9, and any other event or none throws -10.
	 */
	private void checkSearchEndEvent() throws DeviceException {
		Debug.debug("rfcard checkSearchEndEvent");
		if (RFCardInterface.notifyEvent != null) {
			if (RFCardInterface.notifyEvent.eventID == 3) {
				if (tempEventID == 1) {
					tempEventID = -1;
					throw new DeviceException(-8);
				} else {
					throw new DeviceException(-9);
				}
			} else {
				throw new DeviceException(-10);
			}
		} else {
			Debug.debug("rfcard checkSearchEndEvent RFCardInterface.notifyEvent null");
			throw new DeviceException(-10);
		}
	}

	/**
	 * Event 0 returns normally, which lets the caller build the card. Event 1 ends the search and
	 * waits up to 200 ms for the next event, which checkSearchEndEvent always turns into an
	 * exception; with event 3 that is -8, shown to the caller as result -4. Event 3 alone gives
	 * -9, any other event -10.
	 */
	private void checkEvent() throws DeviceException {
		Log.d("DEBUG", "checkEvent event = " + RFCardInterface.notifyEvent.eventID);
		if (RFCardInterface.notifyEvent.eventID == 1) {
			tempEventID = 1;
			try {
				synchronized (RFCardInterface.rfcardinterfaceLock) {
					// Re-enters the lock already held by the caller; the 10 ms wait releases it
					// briefly before the search is ended.
					RFCardInterface.rfcardinterfaceLock.wait(10);
					searchEnd();
					waitCardEvent();
					checkSearchEndEvent();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new DeviceException(-10);
			}
		} else if (RFCardInterface.notifyEvent.eventID == 3) {
			throw new DeviceException(-9);
		} else if (RFCardInterface.notifyEvent.eventID != 0) {
			throw new DeviceException(-10);
		}
	}

	/**
	 * Read the card ID from the event data and return a card object matching the card type.
	 * 
	 * @return different card object
	 * @throws DeviceException
	 */
	private Card getCard() throws DeviceException {
		Card card = null;
		byte[] data = RFCardInterface.notifyEvent.eventData;
		// RFCardUtil.getCardID extracts the ID from the event data; a null ID stops the method
		// before any type query.
		byte[] cardID = RFCardUtil.getCardID(data);
		if (cardID == null)
			throw new DeviceException("Card ID in EventData is null!");
		// The kind is recorded for transmit before the switch; unknown kinds and the multi-card
		// value both fall to the default case.
		int cardType = queryInfo();
		currentCardType = cardType;
		switch (cardType) {
			case CPU_CARD:
				card = new CPUOrMifareCardImpl(cardID, data, this);
				break;
			case MIFARE_CARD:
				card = new MifareCardImpl(cardID, data, this);
				break;
			case MIFARE_ULTRALIGHT_CARD:
				card = new MifareUltralightCardImpl(cardID, data, this);
				break;
			case FELICA_CARD:
				card = new FelicaCardImpl(cardID, data, this);
				break;
			default:
				card = new CPUOrMifareCardImpl(cardID, data, this);
				break;
		}
		return card;
	}

	/**
	 * Returns the raw native type code, unlike getCard, which maps it to an internal kind.
	 */
	@Override
	public int[] getCardTypeValue() throws DeviceException {
		return queryCardType();
	}

	/**
	 * Throws if the native query fails or reports more than one card; the explicit throw after
	 * throwsExceptionByErrorResult makes sure a negative result never returns a type.
	 */
	private int[] queryCardType() throws DeviceException {
		int[] hasMoreCards = new int[1];
		int[] cardType = new int[1];
		int result = RFCardInterface.queryInfo(hasMoreCards, cardType);

		if (result < 0) {
			throwsExceptionByErrorResult(result);
			throw new DeviceException("int[] queryCardType() Exception");
		}

		if (hasMoreCards[0] != 0) {
			throw new DeviceException("Has more card~!");
		}
		return cardType;
	}

	/**
	 * Reads only RFCardInterface.isCallBackCalled; no native query is made.
	 */
	private boolean isCardPresent() throws DeviceException {
		boolean isCardPresent = false;
		Log.d("DEBUG", "RFCardInterface.isCallBackCalled: " + RFCardInterface.isCallBackCalled);
		if (RFCardInterface.isCallBackCalled == true) {
			isCardPresent = true;
		}

		return isCardPresent;
	}

	/**
	 * Maps the native type code to an internal kind, e.g. 0x200 or 0x300 to FELICA_CARD and 0x04
	 * or 0x05 to MIFARE_ULTRALIGHT_CARD. Unlike queryCardType, failures return marker values
	 * instead of throwing.
	 */
	private int queryInfo() {
		int[] hasMoreCards = new int[1];
		int[] cardType = new int[1];
		int result = RFCardInterface.queryInfo(hasMoreCards, cardType);
		if (result < 0) {
			return UNKNOWN_CARD;
		}
		if (hasMoreCards[0] != 0) {
			return errMultiCard;
		}

		switch (cardType[0]) {
			case 0:
			case 0x100:
				return CPU_CARD;
			case 0x200:
			case 0x300:
				return FELICA_CARD;
			case 0x1:
			case 0x2:
			case 0x3:
				return MIFARE_CARD;
			case 0x04:
			case 0x05:
				return MIFARE_ULTRALIGHT_CARD;
			case 0x06:
			case 0x07:
			case 0x08:
			case 0x09:
				return MIFARE_CARD;
			default:
				return UNKNOWN_CARD;
		}
	}

	/**
	 * Starts a native search in the mode recorded at open, passing 1 and the timeout as given.
	 */
	private void searchBegin(int timeout) throws DeviceException {
		int result = RFCardInterface.searchBegin(currentMode, 1, timeout);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	private void searchEnd() throws DeviceException {
		Debug.debug("<<<<<rfcard searchEnd");
		int result = RFCardInterface.searchEnd();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	/**
	 * Throws -1 when already connected; attach uses it.
	 */
	private void checkConnected() throws DeviceException {
		if (isConnected) {
			throw new DeviceException(-1);
		}
	}

	/**
	 * Throws -1 while another detach is inside its native call.
	 */
	private void checkDetach() throws DeviceException {
		if (isDetach) {
			throw new DeviceException(-1);
		}
	}

	/**
	 * Throws -1 when no attach has succeeded since the last detach or close.
	 */
	private void checkNotConnected() throws DeviceException {
		if (!isConnected) {
			throw new DeviceException(-1);
		}
	}

	/**
	 * Writes the whole buffer; its length goes to the native write unchanged.
	 */
	public void writeBlock(int sectorIndex, int blockOfSector, byte[] buffer)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		checkNull(buffer);

		int result = RFCardInterface.write(sectorIndex, blockOfSector, buffer,
				buffer.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	/**
	 * Runs restore, increment and transfer in that order on the same block; a negative result at
	 * any step throws, so later steps are skipped. Returns true or throws, and the amount must not
	 * be negative.
	 */
	public boolean increaseValue(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		checkIntLess0(value);

		boolean increaseResult;

		restore(sectorIndex, blockOfSector);
		increaseResult = increment(sectorIndex, blockOfSector, value);
		transfer(sectorIndex, blockOfSector);

		return increaseResult;
	}

	/**
	 * Same three-step order as increaseValue, with decrement in the middle.
	 */
	public boolean decreaseValue(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		checkIntLess0(value);

		boolean decreaseResult;
		restore(sectorIndex, blockOfSector);
		decreaseResult = decrement(sectorIndex, blockOfSector, value);
		transfer(sectorIndex, blockOfSector);

		return decreaseResult;
	}

	/**
	 * 0 means a card callback was recorded and the card is attached, 1 recorded but not attached,
	 * 2 no callback recorded.
	 */
	public int getCardStatus() throws DeviceException {
		checkNotOpened();
		if (isCardPresent()) {
			if (isConnected) {
				return 0;
			} else {
				return 1;
			}

		} else {
			return 2;
		}
	}

	/**
	 * Returns true or throws; decrement below follows the same rule.
	 */
	private boolean increment(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		int result;

		boolean increaseResult = false;

		result = RFCardInterface.increment(sectorIndex, blockOfSector, value);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			increaseResult = true;
		}
		return increaseResult;
	}

	private boolean decrement(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		int result;
		boolean decreaseResult = false;

		result = RFCardInterface.decrement(sectorIndex, blockOfSector, value);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			decreaseResult = true;
		}
		return decreaseResult;

	}

	/**
	 * transfer and restore are the outer steps of increaseValue and decreaseValue.
	 */
	private void transfer(int sectorIndex, int blockOfSector)
			throws DeviceException {
		int result = RFCardInterface.transfer(sectorIndex, blockOfSector);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	private void restore(int sectorIndex, int blockOfSector)
			throws DeviceException {
		int result = RFCardInterface.restore(sectorIndex, blockOfSector);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	// Maps a device error code to an operation result code.
	private void dealWithDeviceException(RFCardReaderOperationResultImpl operationResult, DeviceException e) {
		// -6 maps to -1, -8 to -4, -9 to 2, and any other code, such as -1 from a cancel or -10
		// from an unexpected event, to -3.
		switch (e.getCode()) {
			case -6:
				operationResult.setResultCode(-1);
				break;
			case -8:
				operationResult.setResultCode(-4);
				break;
			case -9:
				operationResult.setResultCode(2);
				break;
			default:
				operationResult.setResultCode(-3);
				break;
		}
	}

	/**
	 * Copies the arrays end to end in argument order; with no arguments it returns an empty array.
	 */
	private byte[] combine(byte[]... subDataBuffer) {
		int length = 0;
		for (byte[] bs : subDataBuffer) {
			length += bs.length;
		}
		int i = 0;
		byte[] pDataBuffer = new byte[length];
		for (byte[] bs : subDataBuffer) {
			for (byte b : bs) {
				pDataBuffer[i] = b;
				i++;
			}
		}
		return pDataBuffer;
	}

	/**
	 * Rounds timeout up to whole seconds: 2500 gives 2 and then 3, while 2000 stays 2.
	 */
	private int getWaitAbsentTimes(int timeout) {
		int times = timeout / 1000;
		if (timeout % 1000 != 0) {
			times++;
		}
		return times;
	}

	/**
	 * Loops on isDetach so a wake-up while the detach is still running goes back to waiting; an
	 * interrupt becomes a DeviceException.
	 */
	private void waitForDetach() throws DeviceException {
		try {
			synchronized (detachObject) {
				while (isDetach) {
					detachObject.wait();
				}
			}
		} catch (InterruptedException e) {
			throw new DeviceException("Wait operation is interrupted!");
		}
	}

	/**
	 * Wakes at most one waiter, the close blocked in waitForDetach.
	 */
	private void notifyDetach() {
		synchronized (detachObject) {
			detachObject.notify();
		}
	}

	/**
	 * Throws -3 while a present wait is running; checkAbsentPending does the same for absent
	 * waits, so each kind has at most one pending at a time.
	 */
	private final void checkPresentPending() throws DeviceException {
		if (isRunPresent) {
			throw new DeviceException(-3);
		}
	}

	private final void checkAbsentPending() throws DeviceException {
		if (isRunAbsent) {
			throw new DeviceException(-3);
		}
	}

	/**
	 * Throws -1 once isWaitingPresent is cleared, as close does.
	 */
	private final void checkNotWaitingPresent() throws DeviceException {
		if (!isWaitingPresent) {
			throw new DeviceException(-1);
		}
	}

	/**
	 * Throws -1 once isWaitingAbsent is cleared by cancelRequest or close, which is how the absent
	 * poll loop notices a cancel.
	 */
	private final void checkNotWaitingAbsent() throws DeviceException {
		if (!isWaitingAbsent) {
			throw new DeviceException(-1);
		}
	}

	/**
	 * Throws -4 when neither a present nor an absent wait is running.
	 */
	@Override
	protected void checkNotRun() throws DeviceException {
		if ((!isRunPresent) && (!isRunAbsent))
			throw new DeviceException(-4);
	}

	@Override
	protected void checkNotWaiting() throws DeviceException {
		if ((!isWaitingPresent) && (!isWaitingAbsent))
			throw new DeviceException(-1);
	}

	/**
	 * Throws -3 while either kind of wait is running; getMode relies on it.
	 */
	@Override
	protected void checkPending() throws DeviceException {
		if ((isRunPresent) || (isRunAbsent))
			throw new DeviceException(-3);
	}

}
