package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/**
 * No finger on the sensor during an enroll, or an enroll that ended without a finger.
 */
public interface FingerprintNoneOperationResult extends OperationResult {
    /**
     * One of three enroll status results, beside press and remove.
     */
    int getEnrollInfo();
}
