package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/**
 * An enroll that ended because no finger came in time.
 */
public interface FingerprintTimeoutOperationResult extends OperationResult {
}
