package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/**
 * The finger was laid on the sensor during an enroll.
 */
public interface FingerprintPressOperationResult extends OperationResult {
    /**
     * Sent while an enroll runs, before the result that ends it.
     */
    int getEnrollInfo();
}
