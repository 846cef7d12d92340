/*
 * Checks two helpers shared by devices, using an empty anonymous subclass of AbstractDevice:
 * mapping native results to DeviceException codes, and turning timeouts into milliseconds.
 */
package com.meltatia.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.meltatia.DeviceException;
import com.meltatia.sdk.util.ErrorCode;

import org.junit.Test;

public class AbstractDeviceTest {
	private final AbstractDevice device = new AbstractDevice() {
	};

	@Test
	public void nativeResultsBecomeDeviceErrors() throws DeviceException {
		// -2162798 is -(0x21 << 16 | 110) and maps to -110, while -13 and 3 pass through
		// unchanged.
		assertEquals(-110, ErrorCode.transfer2SoftWareErrorCode(-2162798));
		assertEquals(-13, ErrorCode.transfer2SoftWareErrorCode(-13));
		assertEquals(3, ErrorCode.transfer2SoftWareErrorCode(3));
		// 0 throws nothing; -(0x22 << 16 | 13), that is -2228237, is reported as -5, and -2162798
		// as -6 with the raw value kept in the message.
		device.throwsExceptionByErrorResult(0);
		assertEquals(-5, assertThrows(DeviceException.class,
				() -> device.throwsExceptionByErrorResult(-(0x22 << 16 | 13))).getCode());
		DeviceException error = assertThrows(DeviceException.class,
				() -> device.throwsExceptionByErrorResult(-2162798));
		assertEquals(-6, error.getCode());
		assertEquals("Device error! Error code = -2162798", error.getMessage());
	}

	@Test
	public void timeoutsAreMillisecondsOrForEver() {
		// -1 means wait forever, as Integer.MAX_VALUE; 0 stays 0; other negatives are argument
		// errors.
		assertEquals(Integer.MAX_VALUE, device.checkAndTransferTimeout(-1));
		assertEquals(0, device.checkAndTransferTimeout(0));
		assertThrows(IllegalArgumentException.class, () -> device.checkAndTransferTimeout(-2));
	}
}
