package com.meltatia.sdk.util;

public class ErrorCode {
	/**
	 * A negative native result carries its module number above the low 16 bits and the error
	 * number below them; this gives the negative error number alone, e.g. -(0x21 << 16 | 110)
	 * gives -110. Other results are returned as they are.
	 */
	public static int transfer2SoftWareErrorCode(int nativeResult) {
		if (nativeResult >= 0) {
			return nativeResult;
		}
		// Only the low 16 bits of the magnitude remain, e.g. -13 stays -13.
		return -((-nativeResult) & 0xFFFF);
	}
}
