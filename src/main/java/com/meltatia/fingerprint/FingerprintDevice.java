/*
 * Declares the fingerprint sensor's contract, with failures reported as DeviceException: open and
 * close, a blocking capture and a listener-based one, matching of two fingerprints, enrollment and
 * storage of fingers by ID, verification, and format conversion. The last four methods also
 * declare RemoteException, the checked failure of binder calls, and share their names with the
 * calls of IFPHelper.
 */
package com.meltatia.fingerprint;

import android.os.RemoteException;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;

import java.util.List;

/**
 * The terminal's fingerprint sensor: the standard sensor (logical ID 0) or the ISO sensor (IDs 1
 * and 2), which keeps enrolled fingers and reaches the fingerprint helper app.
 */
public interface FingerprintDevice {
    void open() throws DeviceException;

    void open(int id) throws DeviceException;

    void close() throws DeviceException;

    void cancelRequest() throws DeviceException;

    FingerprintOperationResult waitForFingerprint(int timeout) throws DeviceException;

    void listenForFingerprint(OperationListener listener, int timeout) throws DeviceException;

    int match(Fingerprint fingerprint1, Fingerprint fingerprint2) throws DeviceException;

    /**
     * Two getFingerprint overloads; only the second one names a finger ID.
     */
    Fingerprint getFingerprint(int type) throws DeviceException;

    Fingerprint getFingerprint(int id, int type) throws DeviceException;

    int enroll(int id, int timeout) throws DeviceException;

    void listenForEnroll(OperationListener listener, int timeout) throws DeviceException;

    int storeFeature(int id, Fingerprint fingerprint) throws DeviceException;

    int[] listAllFingersStatus() throws DeviceException;

    int delFinger(int id) throws DeviceException;

    int delAllFingers() throws DeviceException;

    int getId() throws DeviceException;

    int verifyAll(int timeout) throws DeviceException;

    int verifyAgainstUserId(int id, int timeout) throws DeviceException;

    int verifyAgainstFingerprint(Fingerprint fingerprint, int timeout) throws DeviceException;

    /**
     * This overload works on Fingerprint objects and returns an int, while the byte overload below
     * returns the converted bytes themselves.
     */
    int convertFormat(Fingerprint fingerprintIn, int typeIn, Fingerprint fingerprintOut, int typeOut)
            throws DeviceException;

    int compare(byte[] arryISObuffer1, byte[] arryISObuffer2) throws RemoteException, DeviceException;

    /**
     * Takes a raw List and a requested count like IFPHelper.identifyFmds, but no threshold.
     */
    int[] identify(byte[] targetISObuffer, List arryISObuffers, int candidatesRequested)
            throws RemoteException, DeviceException;

    byte[] convertFormat(byte[] dataBuffer, int srcFormat, int outFormat)
            throws RemoteException, DeviceException;

    int compareByFormat(byte[] arryBuffer1, int format1, byte[] arryBuffer2, int format2)
            throws RemoteException, DeviceException;
}
