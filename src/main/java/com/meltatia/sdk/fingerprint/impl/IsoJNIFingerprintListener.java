package com.meltatia.sdk.fingerprint.impl;

/**
 * Takes the finger status that the ISO sensor reports while it enrolls: 1 press, 2 remove,
 * 0 none.
 */
public interface IsoJNIFingerprintListener {
    /**
     * Each status matches an enroll result type: press, remove or none.
     */
    void callbackStatus(int info);
}
