package com.meltatia;

/**
 * A device call that failed, with the device error code the SDK gives it.
 */
public class DeviceException extends Exception {
	/**
	 * The SDK code given when the failure was built; -1 for a failure that carries only a message.
	 */
	private final int code;

	public DeviceException(int code) {
		// The message carries the code, so a log line shows it without getCode.
		this(code, "Device error, code = " + code);
	}

	public DeviceException(int code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * A failure that carries only a message has the general error code -1.
	 */
	public DeviceException(String message) {
		this(-1, message);
	}

	public int getCode() {
		return code;
	}
}
