package com.meltatia.jniinterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a contactless card, for RFCardInterface, the reader's stand-in: what a person
 * holds to the terminal. Its type is the native type code that queryInfo reports. Mifare Classic
 * cards (types 1 to 3 and 6 to 9) have 16 sectors of four 16-byte blocks, each sector with key A
 * and key B, both FF FF FF FF FF FF at first; Ultralight cards (types 4 and 5) have one sector of
 * 16 four-byte pages; other cards have an ATR and answer the APDUs set for them.
 */
public class ContactlessCard {
	final int type;
	final byte[] id;
	byte[] atr;
	final int blocksPerSector;
	final byte[][] blocks;
	final byte[][] keys;
	private final Map<String, byte[]> answers = new HashMap<String, byte[]>();

	public ContactlessCard(int type, byte[] id) {
		this.type = type;
		this.id = id;
		boolean ultralight = type == 4 || type == 5;
		boolean mifare = (type >= 1 && type <= 3) || (type >= 6 && type <= 9);
		blocksPerSector = ultralight ? 16 : 4;
		blocks = new byte[ultralight ? 16 : mifare ? 64 : 0][ultralight ? 4 : 16];
		keys = new byte[mifare ? 32 : 0][];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = new byte[] { -1, -1, -1, -1, -1, -1 };
		}
	}

	public ContactlessCard setAtr(byte[] atr) {
		this.atr = atr;
		return this;
	}

	/**
	 * The card answers command with response.
	 */
	public ContactlessCard answer(byte[] command, byte[] response) {
		answers.put(Arrays.toString(command), response);
		return this;
	}

	public ContactlessCard setKey(int sector, int keyType, byte[] key) {
		keys[sector * 2 + (keyType & 1)] = key;
		return this;
	}

	/**
	 * What the card answers to an APDU; an unknown instruction gets status 6D 00.
	 */
	byte[] transmit(byte[] apdu) {
		byte[] response = answers.get(Arrays.toString(apdu));
		return response != null ? response : new byte[] { 0x6D, 0x00 };
	}

	/**
	 * The block, or null when the card has no such block.
	 */
	byte[] block(int sector, int block) {
		int index = sector * blocksPerSector + block;
		if (sector < 0 || block < 0 || block >= blocksPerSector || index >= blocks.length) {
			return null;
		}
		return blocks[index];
	}
}
