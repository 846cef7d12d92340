/*
 * Drives the contactless reader singleton with cards placed in the field through RFCardInterface.
 * put adds a card there and remembers it in cards, so close can take every one away after the
 * test. The reader is opened before each test and closed after it, so a test that closes it must
 * reopen it. Waits and listens report codes such as 1 for a card and -4 for a timeout, and next
 * reads the listener results queued in results.
 */
package com.meltatia.sdk.rfcardreader.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.meltatia.DeviceException;
import com.meltatia.OperationResult;
import com.meltatia.card.Card;
import com.meltatia.card.MoneyValue;
import com.meltatia.jniinterface.ContactlessCard;
import com.meltatia.jniinterface.RFCardInterface;
import com.meltatia.rfcardreader.RFCardReaderOperationResult;
import com.meltatia.sdk.card.impl.CPUOrMifareCardImpl;
import com.meltatia.sdk.card.impl.FelicaCardImpl;
import com.meltatia.sdk.card.impl.MifareCardImpl;
import com.meltatia.sdk.card.impl.MifareUltralightCardImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RFCardReaderDeviceImplTest {
	private static final byte[] ID = { 0x04, 0x11, 0x22, 0x33 };
	/**
	 * Six 0xFF bytes, which the test shows do not open sector 2 once keyB is set there.
	 */
	private static final byte[] KEY = { -1, -1, -1, -1, -1, -1 };
	private final RFCardReaderDeviceImpl reader = (RFCardReaderDeviceImpl) RFCardReaderDeviceImpl.getInstance();
	private final List<ContactlessCard> cards = new ArrayList<>();
	private final LinkedBlockingQueue<OperationResult> results = new LinkedBlockingQueue<>();

	@Before
	public void open() throws DeviceException {
		reader.open();
	}

	@After
	public void close() throws DeviceException {
		reader.close();
		// Removes every card the test put, so the next test starts with an empty field.
		cards.forEach(RFCardInterface::takeCard);
	}

	private ContactlessCard put(int type) {
		return put(new ContactlessCard(type, ID));
	}

	private ContactlessCard put(ContactlessCard card) {
		cards.add(card);
		RFCardInterface.putCard(card);
		return card;
	}

	/**
	 * Puts a card of the type with ID, waits for it and returns the reader's Card, failing unless
	 * the code is 1.
	 */
	private Card present(int type) throws DeviceException {
		put(type);
		RFCardReaderOperationResult result = reader.waitForCardPresent(2000);
		assertEquals(1, result.getResultCode());
		return result.getCard();
	}

	/**
	 * The next result that a listener got; its listen has ended a moment later.
	 */
	private OperationResult next() throws InterruptedException {
		OperationResult result = results.poll(5, TimeUnit.SECONDS);
		Thread.sleep(100);
		return result;
	}

	private static int code(ThrowingRunnable call) {
		return assertThrows(DeviceException.class, call).getCode();
	}


	@Test
	public void opensOnceWithItsModeAndRefusesSpeed() throws Exception {
		// A plain open reports mode 0; while the reader is open, a second open gives -1 and the
		// speed calls give -2.
		assertEquals(0, reader.getMode());
		assertEquals(-1, code(reader::open));
		assertEquals(-2, code(() -> reader.setSpeed(1)));
		assertEquals(-2, code(reader::getSpeed));
		reader.close();
		// After close, open(1, 0) is an argument error and getMode gives -1; open(0, 3) sets mode
		// 3 and leaves the reader open for close.
		assertThrows(IllegalArgumentException.class, () -> reader.open(1, 0));
		assertEquals(-1, code(reader::getMode));
		reader.open(0, 3);
		assertEquals(3, reader.getMode());
	}

	@Test
	public void waitForCardPresentGivesTheCardOfItsType() throws Exception {
		// Each type value yields its own Card class; the card is taken away after each round so
		// the next wait sees a new arrival.
		int[] types = { 0x100, 0x200, 7, 5 };
		Class<?>[] classes = { CPUOrMifareCardImpl.class, FelicaCardImpl.class, MifareCardImpl.class,
				MifareUltralightCardImpl.class };
		for (int i = 0; i < types.length; i++) {
			Card card = present(types[i]);
			assertSame(classes[i], card.getClass());
			assertArrayEquals(ID, card.getID());
			cards.forEach(RFCardInterface::takeCard);
		}
		// An empty field times out with -4 and no card.
		RFCardReaderOperationResult result = reader.waitForCardPresent(300);
		assertEquals(-4, result.getResultCode());
		assertNull(result.getCard());
	}

	@Test
	public void listenForCardPresentHandsTheCardOnAndCanBeCancelled() throws Exception {
		put(0);
		// The card is already in the field, so the listener gets it.
		reader.listenForCardPresent(results::add, 2000);
		assertArrayEquals(ID, ((RFCardReaderOperationResult) next()).getCard().getID());
		cards.forEach(RFCardInterface::takeCard);
		// With no time limit and no card, this listen is ended by cancelRequest, which gives code
		// 2; cancelling again gives -4.
		reader.listenForCardPresent(results::add, -1);
		Thread.sleep(200);
		reader.cancelRequest();
		assertEquals(2, next().getResultCode());
		assertEquals(-4, code(reader::cancelRequest));
		reader.listenForCardPresent(results::add, 5000);
		Thread.sleep(200);
		// A waitForCardAbsent made while the listen is pending returns a result without a card,
		// and the listen still delivers the card put afterwards.
		RFCardReaderOperationResult absent = reader.waitForCardAbsent(500);
		put(0);
		assertArrayEquals(ID, ((RFCardReaderOperationResult) next()).getCard().getID());
		assertNull(absent.getCard());
	}

	@Test
	public void waitsForTheCardToGo() throws Exception {
		present(0);
		// With the card still present, the absence wait times out with -4; the listener gets 1
		// once the card is taken away.
		assertEquals(-4, reader.waitForCardAbsent(500).getResultCode());
		reader.listenForCardAbsent(results::add, 5000);
		Thread.sleep(300);
		cards.forEach(RFCardInterface::takeCard);
		assertEquals(1, next().getResultCode());
		present(0);
		cards.forEach(RFCardInterface::takeCard);
		// When the first card is replaced by one with another ID, waitForCardAbsent returns 2.
		put(new ContactlessCard(0, new byte[] { 0x09 }));
		assertEquals(2, reader.waitForCardAbsent(2000).getResultCode());
		cards.forEach(RFCardInterface::takeCard);
		// A card with an empty ID makes waitForCardPresent fail with -3, and with that card in the
		// field the absence listen times out with -4.
		put(new ContactlessCard(0, new byte[0]));
		assertEquals(-3, reader.waitForCardPresent(2000).getResultCode());
		reader.listenForCardAbsent(results::add, 300);
		assertEquals(-4, next().getResultCode());
	}

	@Test
	public void exchangesApdus() throws Exception {
		byte[] select = { 0x00, (byte) 0xA4, 0x04, 0x00 };
		byte[] answer = { 0x6F, 0x00, (byte) 0x90, 0x00 };
		put(0).setAtr(new byte[] { 0x3B, 0x00 }).answer(select, answer);
		reader.waitForCardPresent(2000);
		// Transmitting before attach gives -1; attach returns the ATR, the scripted command gets
		// its scripted answer, and an unscripted one gets 6D 00.
		assertEquals(-1, code(() -> reader.transmit(select)));
		assertArrayEquals(new byte[] { 0x3B, 0x00 }, reader.attach());
		assertArrayEquals(answer, reader.transmit(select));
		assertArrayEquals(new byte[] { 0x6D, 0x00 }, reader.transmit(new byte[] { 0x00, 0x10 }));
		// transmit_level3 and transmitForM0 return the same answer; a second detach gives -1.
		assertArrayEquals(answer, reader.transmit_level3(select, 0));
		assertArrayEquals(answer, reader.transmitForM0(select));
		reader.detach();
		assertEquals(-1, code(reader::detach));
		cards.forEach(RFCardInterface::takeCard);
		// A type 0x300 card answers transmit without attach being called.
		put(0x300).answer(select, answer);
		reader.waitForCardPresent(2000);
		assertArrayEquals(answer, reader.transmit(select));
	}

	@Test
	public void readsAndWritesMifareBlocksAndValuesBehindTheKey() throws Exception {
		byte[] keyB = { 1, 2, 3, 4, 5, 6 };
		put(1).setKey(2, 1, keyB);
		reader.waitForCardPresent(2000);
		// Until sector 2 is verified with its keyB, reads fail with -5, and so does verification
		// with the 0xFF key.
		assertEquals(-5, code(() -> reader.readBlock(2, 0)));
		assertEquals(-5, code(() -> reader.verify(1, 2, KEY)));
		assertTrue(reader.verify(1, 2, keyB));
		byte[] data = new byte[16];
		data[0] = 42;
		reader.writeBlock(2, 0, data);
		assertArrayEquals(data, reader.readBlock(2, 0));
		// Block 0 holds plain data, so reading it as a value fails with -6; the value block goes
		// 1000 + 250 - 50 = 1200 and keeps its user data.
		assertEquals(-6, code(() -> reader.readValue(2, 0)));
		reader.writeValue(2, 1, new MoneyValue(new byte[] { 7 }, 1000));
		assertTrue(reader.increaseValue(2, 1, 250));
		assertTrue(reader.decreaseValue(2, 1, 50));
		MoneyValue value = reader.readValue(2, 1);
		assertEquals(1200, value.getMoney());
		assertArrayEquals(new byte[] { 7 }, value.getUserData());
		// Sector 3 was never verified, so reading its block fails with -5.
		assertEquals(-5, code(() -> reader.readBlock(3, 0)));
	}

	@Test
	public void readUCBlockJoinsFourPagesAndWrapsRound() throws Exception {
		put(4);
		reader.waitForCardPresent(2000);
		// Writes pages 14, 15, 0 and 1, each starting with its own number.
		for (int page : new int[] { 14, 15, 0, 1 }) {
			reader.writeBlock(0, page, new byte[] { (byte) page, 0, 0, (byte) page });
		}
		// readUCBlock joins four 4-byte pages from page 14 and wraps from 15 to 0, so bytes 0, 4,
		// 8 and 12 are 14, 15, 0 and 1.
		byte[] joined = reader.readUCBlock(0, 14);
		assertEquals(16, joined.length);
		assertArrayEquals(new byte[] { 14, 15, 0, 1 },
				new byte[] { joined[0], joined[4], joined[8], joined[12] });
	}

	@Test
	public void takesTheCardIdFromTheEventData() {
		// The first byte is the ID length: {2, 7, 8, 9} gives {7, 8}, while null, a zero length,
		// or a length of 3 with only 2 bytes after it give null.
		assertArrayEquals(new byte[] { 7, 8 }, RFCardUtil.getCardID(new byte[] { 2, 7, 8, 9 }));
		assertNull(RFCardUtil.getCardID(null));
		assertNull(RFCardUtil.getCardID(new byte[] { 0, 1 }));
		assertNull(RFCardUtil.getCardID(new byte[] { 3, 1, 2 }));
	}

	@Test
	public void reportsCardStatusAndTypes() throws Exception {
		// Status is 2 with no card, 1 once a card is detected and 0 after attach; a second card in
		// the field makes getCardTypeValue throw.
		assertEquals(2, reader.getCardStatus());
		put(0).setAtr(new byte[] { 0x3B });
		reader.waitForCardPresent(2000);
		assertEquals(1, reader.getCardStatus());
		assertArrayEquals(new int[] { 0 }, reader.getCardTypeValue());
		reader.attach();
		assertEquals(0, reader.getCardStatus());
		put(2);
		assertThrows(DeviceException.class, reader::getCardTypeValue);
	}
}
