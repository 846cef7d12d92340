package com.meltatia.card;

/**
 * The content of a Mifare value block: an amount and the user data kept beside it.
 */
public class MoneyValue {
	private final byte[] userData;
	private final int money;

	/**
	 * The array is kept as given, so the caller must not change it afterwards.
	 */
	public MoneyValue(byte[] userData, int money) {
		this.userData = userData;
		this.money = money;
	}

	public byte[] getUserData() {
		return userData;
	}

	public int getMoney() {
		return money;
	}
}
