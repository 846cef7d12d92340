package com.meltatia.sdk.impl;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.OperationResult;
import com.meltatia.sdk.util.ErrorCode;

/**
 * The state and the checks that every device shares. Listener threads read the flags, so they
 * are volatile.
 */
public abstract class AbstractDevice {
	protected volatile boolean isOpened = false;
	protected volatile boolean isRun = false;
	protected volatile boolean isWaiting = false;
	protected int currentID = -1;

	// The card reader waits for a card and for its removal separately.
	protected volatile boolean isRunPresent = false;
	protected volatile boolean isWaitingPresent = false;
	protected volatile boolean isRunAbsent = false;
	protected volatile boolean isWaitingAbsent = false;

	/**
	 * Refuses to open a device that is already open.
	 */
	protected void checkOpened() throws DeviceException {
		if (isOpened) {
			throw new DeviceException(-1, "The device is already opened!");
		}
	}

	/**
	 * Refuses a call on a device that is not open.
	 */
	protected void checkNotOpened() throws DeviceException {
		if (!isOpened) {
			throw new DeviceException(-1, "The device is not opened!");
		}
	}

	/**
	 * Refuses when no request is running, e.g. a cancel with nothing to cancel.
	 */
	protected void checkNotRun() throws DeviceException {
		if (!isRun) {
			throw new DeviceException(-4);
		}
	}

	protected void checkNotWaiting() throws DeviceException {
		if (!isWaiting) {
			throw new DeviceException(-1);
		}
	}

	/**
	 * Refuses a new request while one is running.
	 */
	protected void checkPending() throws DeviceException {
		if (isRun) {
			throw new DeviceException(-3);
		}
	}

	/**
	 * An unchecked exception, unlike the DeviceException of the state checks.
	 */
	protected void checkNull(Object value) {
		if (value == null) {
			throw new IllegalArgumentException("The argument is null!");
		}
	}

	/**
	 * These devices have one logical ID, 0.
	 */
	protected void checkDefaultID(int logicalID) {
		if (logicalID != 0) {
			throw new IllegalArgumentException("Unknown logical ID: " + logicalID);
		}
	}

	/**
	 * Zero passes; only negative values are refused.
	 */
	protected void checkIntLess0(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("The argument is less than 0: " + value);
		}
	}

	/**
	 * A timeout is in milliseconds, and -1 waits for ever; for ever becomes Integer.MAX_VALUE, so
	 * that the wait loops can add it to a start time.
	 */
	protected int checkAndTransferTimeout(int timeout) {
		// Zero passes as a timeout that does not wait.
		if (timeout < -1) {
			throw new IllegalArgumentException("Illegal timeout: " + timeout);
		}
		// E.g. 3000 stays 3000, and -1 becomes 2147483647.
		return timeout == -1 ? Integer.MAX_VALUE : timeout;
	}

	/**
	 * The first step of a wait body, which runs in the caller's thread or in a listener thread.
	 */
	protected void checkTimeoutBefore(int timeout) throws DeviceException {
		checkAndTransferTimeout(timeout);
	}

	/**
	 * A native -13 (EACCES) means that the access is refused (-5); any other negative result is a
	 * device error (-6). A result that is not negative is no error.
	 */
	protected void throwsExceptionByErrorResult(int result) throws DeviceException {
		// Zero and positive native results pass as they are.
		if (result >= 0) {
			return;
		}
		// E.g. -(0x21 << 16 | 13) becomes -13 and is reported as -5.
		if (ErrorCode.transfer2SoftWareErrorCode(result) == -13) {
			throw new DeviceException(-5);
		}
		// The message keeps the raw native result, module bits included.
		throw new DeviceException(-6, "Device error! Error code = " + result);
	}

	/**
	 * Wakes the threads that wait on this device.
	 */
	protected void notifyForWait() {
		// notifyAll must hold the monitor, or it throws IllegalMonitorStateException.
		synchronized (this) {
			notifyAll();
		}
	}

	protected void handleResult(OperationListener listener, OperationResult result) {
		// A null listener throws NullPointerException here.
		listener.handleResult(result);
	}

	/**
	 * Hands the result of a present wait to its listener, then lets a new one start.
	 */
	protected void handlePresentResult(OperationListener listener, OperationResult result) {
		// The flags are cleared only after the listener returns, so while it runs the present wait
		// still counts as running.
		handleResult(listener, result);
		isWaitingPresent = false;
		isRunPresent = false;
	}

	protected void handleAbsentResult(OperationListener listener, OperationResult result) {
		// Same order as the present wait: the listener first, then the flags.
		handleResult(listener, result);
		isWaitingAbsent = false;
		isRunAbsent = false;
	}
}
