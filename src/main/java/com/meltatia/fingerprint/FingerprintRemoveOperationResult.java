package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/**
 * The finger was lifted during an enroll.
 */
public interface FingerprintRemoveOperationResult extends OperationResult {
    /**
     * Sent while an enroll runs, before the result that ends it.
     */
    int getEnrollInfo();
}
