package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/**
 * A finished capture or enroll, with the fingerprint it gave.
 */
public interface FingerprintOperationResult extends OperationResult {
    /**
     * Check getResultCode first; a result need not hold a fingerprint.
     */
    Fingerprint getFingerprint(int id, int type);
}
