/*
 * Holds a fingerprint result that is filled through its two setters; until they are called, the
 * result code is 0 and the fingerprint null. Neither setter copies, so the caller and this result
 * share the same Fingerprint object.
 */
package com.meltatia.sdk.fingerprint.impl;

import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintOperationResult;

public class FingerprintOperationResultImpl implements FingerprintOperationResult {
    private int resultCode;
    private Fingerprint fingerprint;

    @Override
    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * The fingerprint that the capture gave, whatever the id and type.
     */
    @Override
    public Fingerprint getFingerprint(int id, int type) {
        return fingerprint;
    }

    public void setFingerprint(Fingerprint fingerprint) {
        this.fingerprint = fingerprint;
    }
}
