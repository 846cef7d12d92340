package com.meltatia.jniinterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the terminal's contactless card reader and its native library, in plain Java. A
 * caller puts a ContactlessCard into the field with putCard and takes it out with takeCard.
 * <p>
 * Events come from the reader's own thread: it takes rfcardinterfaceLock, sets notifyEvent and
 * notifies. Event 0: a search found a card; its data is the length of the card's ID, then the ID.
 * Event 1: the search timed out. Event 3: the search ended (searchEnd). Failures are negative
 * errno values.
 */
public class RFCardInterface {
	public static final Object rfcardinterfaceLock = new Object();
	public static volatile Event notifyEvent;
	public static volatile boolean isCallBackCalled = false;

	public static class Event {
		public final int eventID;
		public final byte[] eventData;

		Event(int eventID, byte[] eventData) {
			this.eventID = eventID;
			this.eventData = eventData;
		}
	}

	private static final int ENOENT = -2;
	private static final int EACCES = -13;
	private static final int ENODEV = -19;
	private static final int EINVAL = -22;

	// The cards in the field; this list is also the monitor of the reader's state.
	private static final List<ContactlessCard> field = new ArrayList<ContactlessCard>();
	private static final ExecutorService reader = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "rf-reader");
		thread.setDaemon(true);
		return thread;
	});
	private static boolean opened;
	// A search runs while searchId is the one it started with.
	private static int searchId;
	private static ContactlessCard selected;
	private static int authenticatedSector = -1;
	private static int valueRegister;

	public static void putCard(ContactlessCard card) {
		synchronized (field) {
			field.add(card);
			field.notifyAll();
		}
	}

	public static void takeCard(ContactlessCard card) {
		synchronized (field) {
			field.remove(card);
			if (selected == card) {
				selected = null;
				authenticatedSector = -1;
			}
		}
	}

	public static int open() {
		synchronized (field) {
			opened = true;
			return 0;
		}
	}

	public static int close() {
		synchronized (field) {
			opened = false;
			searchId++;
			selected = null;
			field.notifyAll();
			return 0;
		}
	}

	public static void clear() {
		isCallBackCalled = false;
		notifyEvent = null;
	}

	/**
	 * Starts a search on the reader's thread, which reports event 0 for the first card in the
	 * field or event 1 when timeout milliseconds have passed without one.
	 */
	public static int searchBegin(int mode, int count, int timeout) {
		final int id;
		final long deadline = System.currentTimeMillis() + timeout;
		synchronized (field) {
			if (!opened) {
				return ENODEV;
			}
			id = ++searchId;
			field.notifyAll();
		}
		reader.execute(() -> search(id, deadline));
		return 0;
	}

	private static void search(int id, long deadline) {
		ContactlessCard card;
		synchronized (field) {
			long left;
			while (searchId == id && field.isEmpty()
					&& (left = deadline - System.currentTimeMillis()) > 0) {
				try {
					field.wait(left);
				} catch (InterruptedException e) {
					return;
				}
			}
			if (searchId != id) {
				return;
			}
			searchId++;
			card = field.isEmpty() ? null : field.get(0);
			selected = card;
			authenticatedSector = -1;
		}
		if (card == null) {
			send(new Event(1, null));
		} else {
			byte[] data = new byte[card.id.length + 1];
			data[0] = (byte) card.id.length;
			System.arraycopy(card.id, 0, data, 1, card.id.length);
			send(new Event(0, data));
		}
	}

	private static void send(Event event) {
		synchronized (rfcardinterfaceLock) {
			notifyEvent = event;
			if (event.eventID == 0) {
				isCallBackCalled = true;
			}
			rfcardinterfaceLock.notifyAll();
		}
	}

	/**
	 * Ends the search; the reader's thread then reports event 3.
	 */
	public static int searchEnd() {
		notifyCancel();
		reader.execute(() -> send(new Event(3, null)));
		return 0;
	}

	/**
	 * Stops a running search without an event of its own.
	 */
	public static void notifyCancel() {
		synchronized (field) {
			searchId++;
			field.notifyAll();
		}
	}

	/**
	 * The card that the last search found, while it is still in the field.
	 */
	private static ContactlessCard card() {
		return selected != null && field.contains(selected) ? selected : null;
	}

	public static int queryInfo(int[] hasMoreCards, int[] cardType) {
		synchronized (field) {
			if (field.isEmpty()) {
				return ENODEV;
			}
			hasMoreCards[0] = field.size() > 1 ? 1 : 0;
			cardType[0] = (card() != null ? card() : field.get(0)).type;
			return 0;
		}
	}

	public static int attach(byte[] atr) {
		synchronized (field) {
			ContactlessCard card = card();
			if (card == null || card.atr == null) {
				return ENODEV;
			}
			System.arraycopy(card.atr, 0, atr, 0, card.atr.length);
			return card.atr.length;
		}
	}

	public static int detach() {
		return 0;
	}

	public static int transmit(byte[] apdu, int length, byte[] response) {
		synchronized (field) {
			ContactlessCard card = card();
			if (card == null) {
				return ENODEV;
			}
			byte[] answer = card.transmit(Arrays.copyOf(apdu, length));
			System.arraycopy(answer, 0, response, 0, answer.length);
			return answer.length;
		}
	}

	/**
	 * An exchange that the reader's own protocol level handles; the stand-in passes it on as
	 * transmit does.
	 */
	public static int transmit_level3(byte[] apdu, int length, byte[] response, int operation) {
		return transmit(apdu, length, response);
	}

	/**
	 * Key A when keyType is even (0 or 0x60), key B when it is odd (1 or 0x61). The sector stays
	 * open for reads and writes until another verify or another card.
	 */
	public static int verify(int sector, int keyType, byte[] key, int length) {
		synchronized (field) {
			ContactlessCard card = card();
			if (card == null || sector * 2 + 1 >= card.keys.length) {
				return card == null ? ENODEV : EINVAL;
			}
			boolean same = Arrays.equals(card.keys[sector * 2 + (keyType & 1)],
					Arrays.copyOf(key, length));
			authenticatedSector = same ? sector : -1;
			return same ? 0 : EACCES;
		}
	}

	/**
	 * The block to read or write: null with the error in error[0] when there is none or, on a
	 * Mifare Classic card, when its sector is not verified.
	 */
	private static byte[] block(int sector, int blockOfSector, int[] error) {
		ContactlessCard card = card();
		byte[] block = card == null ? null : card.block(sector, blockOfSector);
		if (block == null) {
			error[0] = card == null ? ENODEV : ENOENT;
		} else if (card.keys.length > 0 && authenticatedSector != sector) {
			error[0] = EACCES;
			block = null;
		}
		return block;
	}

	public static int read(int sector, int blockOfSector, byte[] buffer, int length) {
		synchronized (field) {
			int[] error = new int[1];
			byte[] block = block(sector, blockOfSector, error);
			if (block == null) {
				return error[0];
			}
			System.arraycopy(block, 0, buffer, 0, block.length);
			return block.length;
		}
	}

	public static int write(int sector, int blockOfSector, byte[] buffer, int length) {
		synchronized (field) {
			int[] error = new int[1];
			byte[] block = block(sector, blockOfSector, error);
			if (block == null || length != block.length) {
				return block == null ? error[0] : EINVAL;
			}
			System.arraycopy(buffer, 0, block, 0, length);
			return 0;
		}
	}

	/**
	 * Writes a Mifare value block: the value, its inverse and the value again, least significant
	 * byte first, then the user data byte, its inverse, the byte and its inverse.
	 */
	public static int writeValue(int sector, int blockOfSector, int money, int length, byte userData) {
		ByteBuffer value = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		value.putInt(money).putInt(~money).putInt(money);
		value.put(userData).put((byte) ~userData).put(userData).put((byte) ~userData);
		return write(sector, blockOfSector, value.array(), 16);
	}

	public static int readValue(int sector, int blockOfSector, byte[] money, int length, byte[] userData) {
		synchronized (field) {
			int[] error = new int[1];
			byte[] block = valueBlock(sector, blockOfSector, error);
			if (block == null) {
				return error[0];
			}
			System.arraycopy(block, 0, money, 0, 4);
			userData[0] = block[12];
			return 0;
		}
	}

	/**
	 * The block as block() gives it, or null with EINVAL in error[0] when it holds no value.
	 */
	private static byte[] valueBlock(int sector, int blockOfSector, int[] error) {
		byte[] block = block(sector, blockOfSector, error);
		if (block == null) {
			return null;
		}
		ByteBuffer value = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
		int money = value.getInt(0);
		if (block.length == 16 && value.getInt(4) == ~money && value.getInt(8) == money
				&& block[13] == (byte) ~block[12]) {
			return block;
		}
		error[0] = EINVAL;
		return null;
	}

	/**
	 * Puts the value of a value block, changed by delta, into the card's register; transfer
	 * writes the register back.
	 */
	private static int load(int sector, int blockOfSector, int delta) {
		synchronized (field) {
			int[] error = new int[1];
			byte[] block = valueBlock(sector, blockOfSector, error);
			if (block == null) {
				return error[0];
			}
			valueRegister = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).getInt(0) + delta;
			return 0;
		}
	}

	public static int restore(int sector, int blockOfSector) {
		return load(sector, blockOfSector, 0);
	}

	public static int increment(int sector, int blockOfSector, int value) {
		return load(sector, blockOfSector, value);
	}

	public static int decrement(int sector, int blockOfSector, int value) {
		return load(sector, blockOfSector, -value);
	}

	public static int transfer(int sector, int blockOfSector) {
		synchronized (field) {
			int[] error = new int[1];
			byte[] block = block(sector, blockOfSector, error);
			if (block == null) {
				return error[0];
			}
			return writeValue(sector, blockOfSector, valueRegister, 4, block[12]);
		}
	}
}
