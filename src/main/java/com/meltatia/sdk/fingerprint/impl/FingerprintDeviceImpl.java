/*
 * Wraps native fingerprint readers behind the FingerprintDevice API as one shared instance. The
 * logical id passed to open picks the standard native interface (0) or the ISO native interface (1
 * or 2), and later calls branch on the stored openLogicalID. Captures run either synchronously in
 * waitForFingerprint or on a worker thread for listenForFingerprint and listenForEnroll, which
 * report to an OperationListener through handleResult. isRun, isWaiting and isCancel are set as an
 * operation starts and cleared when it ends, and cancelRequest and close read them. For ISO ids,
 * open also binds a helper service that backs compare, identify, compareByFormat and the
 * byte-array convertFormat, and close stops and unbinds it.
 */
package com.meltatia.sdk.fingerprint.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintDevice;
import com.meltatia.fingerprint.FingerprintNoneOperationResult;
import com.meltatia.fingerprint.FingerprintOperationResult;
import com.meltatia.fingerprint.FingerprintPressOperationResult;
import com.meltatia.fingerprint.FingerprintRemoveOperationResult;
import com.meltatia.fingerprint.FingerprintTimeoutOperationResult;
import com.meltatia.fingerprint.aidl.IFPHelper;
import com.meltatia.jniinterface.FingerPrintInterface;
import com.meltatia.jniinterface.IsoFingerPrintInterface;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.ByteConvert;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.SystemUtil;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class FingerprintDeviceImpl extends AbstractDevice implements
        FingerprintDevice {

    /**
     * Shared instance handed out by getInstance, created on its first call.
     */
    private static FingerprintDevice instance;

    /**
     * Result of the latest capture. waitForFingerprintBody assigns a fresh object on every run,
     * waitForFingerprint returns it, and ListenForFingerprintThread passes it to the listener.
     */
    private FingerprintOperationResultImpl operationResult;
    /**
     * Set by cancelRequest and cleared when an operation starts, on open and on close.
     * dealWithDeviceException reads it so that an error raised after a cancel is reported as
     * result code 2 rather than mapped from the device code.
     */
    private boolean isCancel = false;

    // 0: standard fingerprint device, 1 or 2: ISO fingerprint device
    private int openLogicalID;

    /**
     * Instances are meant to come from getInstance.
     */
    protected FingerprintDeviceImpl() {
    }

    public static FingerprintDevice getInstance() {
        if (instance == null) {
            instance = new FingerprintDeviceImpl();
        }
        return instance;
    }

    @Override
    public void cancelRequest() throws DeviceException {
        Debug.debug("<<<<<fingerprint cancelRequest,isRun=" + isRun + ", id = "+ openLogicalID);
        checkNotOpened();
        checkNotRun();
        // isCancel is raised before the native cancel, so a capture that returns with an error
        // after this point is reported as cancelled by dealWithDeviceException.
        isCancel = true;
        int result = -999;
        if (this.openLogicalID == 0) {
            result = FingerPrintInterface.cancel();
        } else if (this.openLogicalID == 1
                || this.openLogicalID == 2) {
            result = IsoFingerPrintInterface.cancel();
        }
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint cancelRequest>>>>>");
    }

    @Override
    public synchronized void close() throws DeviceException {
        Debug.debug("<<<<<fingerprint close");
        checkNotOpened();
        // A running operation is cancelled first, through the same path as a caller's
        // cancelRequest.
        if (isRun) {
            cancelRequest();
        }

        Context c = POSTerminalImpl.getAndoridContext();
        // The helper is stopped and unbound only if bindFpAidl got that far. Both references are
        // then cleared, so a later open with an ISO id binds afresh.
        if (mFpService != null) {
            Intent it = new Intent();
            it.setClassName(PACKAGE_NAME, SERVICE_NAME);
            c.stopService(it);
        }
        if (conn != null) {
            c.unbindService(conn);
        }
        conn = null;
        mFpService = null;

        // The flags are reset before the native close. If that close fails and an exception is
        // thrown, the object is still marked closed.
        isOpened = false;
        isWaiting = false;
        isRun = false;
        isCancel = false;

        int result = -999;
        if (this.openLogicalID == 0) {
            result = FingerPrintInterface.close();
        } else if (this.openLogicalID == 1
                || this.openLogicalID == 2) {
            result = IsoFingerPrintInterface.close();
        }

        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint close openLogicalID = " + this.openLogicalID + ">>>>>");
    }

    @Override
    public void open() throws DeviceException {
        // Opens the standard device, logical id 0.
        open(0);
    }

    @Override
    public synchronized void open(int id) throws DeviceException {
        Debug.debug("<<<<<fingerprint openLogicalID = " + this.openLogicalID);
        checkOpened();
        // For an id other than 0, 1 or 2, neither interface is called and openLogicalID keeps its
        // old value. The result stays -999 and goes to throwsExceptionByErrorResult.
        int result = -999;
        if (id == 0) {
            this.openLogicalID = id;
            result = FingerPrintInterface.open();
        } else if (id == 1 || id == 2) {
            this.openLogicalID = id;
            result = IsoFingerPrintInterface.open();
        }
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        } else {
            isOpened = true;
            isCancel = false;
            isRun = false;
            currentID = 0;
            // The helper service is bound only for the ISO devices, ids 1 and 2. When the bind is
            // refused, the device is closed again, so that a later open can succeed.
            if (this.openLogicalID == 1 || this.openLogicalID == 2) {
                try {
                    bindFpAidl();
                } catch (DeviceException e) {
                    close();
                    throw e;
                }
            }
        }
        Debug.debug("fingerprint open >>>>>");
    }

    @Override
    public synchronized int match(Fingerprint fingerprint1, Fingerprint fingerprint2) throws DeviceException {
        Debug.debug("<<<<<fingerprint match");
        checkNotOpened();
        checkPending();
        checkNull(fingerprint1);
        checkNull(fingerprint2);

        // Each feature array is passed with its own length to the interface chosen at open. A
        // non-negative native result is returned unchanged as the match result.
        int result = -999;
        if (this.openLogicalID == 0) {
            result = FingerPrintInterface.match(fingerprint1.getFeature(),
                    fingerprint1.getFeature().length,
                    fingerprint2.getFeature(),
                    fingerprint2.getFeature().length);
        } else if (this.openLogicalID == 1
                || this.openLogicalID == 2) {
            result = IsoFingerPrintInterface.match(fingerprint1.getFeature(),
                    fingerprint1.getFeature().length,
                    fingerprint2.getFeature(),
                    fingerprint2.getFeature().length);
        }
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint match>>>>>");
        return result;
    }

    /**
     * Runs an enrolment off the caller's thread. isRun and isWaiting are cleared once
     * listenForEnrollBody returns, whether the enrolment succeeded or not.
     */
    private class ListenForEnrollThread extends Thread {

        private int timeout;
        private OperationListener listener;

        public ListenForEnrollThread(OperationListener listener, int timeout) {
            this.timeout = timeout;
            this.listener = listener;
        }

        @Override
        public void run() {
            listenForEnrollBody(listener, timeout);
            isRun = false;
            isWaiting = false;
        }

    }

    @Override
    public synchronized void listenForEnroll(final OperationListener listener, int timeout) throws DeviceException {
        checkNotOpened();
        checkPending();
        checkNull(listener);
        // The value returned by checkAndTransferTimeout replaces timeout, and that converted value
        // is what the enrol thread uses.
        timeout = checkAndTransferTimeout(timeout);
        isRun = true;
        isCancel = false;
        new ListenForEnrollThread(listener, timeout).start();
    }

    private void listenForEnrollBody(final OperationListener listener, int timeout) {
        // The status callback and the listener are installed before enroll is called, so progress
        // reports raised during the enrolment have somewhere to go.
        IsoFingerPrintInterface.setStatusCallback();
        IsoJNIFingerprintListener myListener = new IsoJNIFingerprintListener() {

            @Override
            public void callbackStatus(final int info) {
                Debug.debug("fingerprint callbackStatus = " + info + ",isRun" + isRun);
                // Status 2 becomes a remove result, 1 a press result and 0 a none result. Each has
                // result code 0 and carries the raw status as getEnrollInfo; any other status is
                // dropped.
                if (info == 2) {
                    handleResult(listener, new FingerprintRemoveOperationResult() {

                        @Override
                        public int getResultCode() {
                            return 0;
                        }

                        @Override
                        public int getEnrollInfo() {
                            return info;
                        }
                    });
                } else if (info == 1) {
                    handleResult(listener, new FingerprintPressOperationResult() {

                        @Override
                        public int getResultCode() {
                            return 0;
                        }

                        @Override
                        public int getEnrollInfo() {
                            return info;
                        }
                    });
                } else if (info == 0) {
                    handleResult(listener, new FingerprintNoneOperationResult() {

                        @Override
                        public int getResultCode() {
                            return 0;
                        }

                        @Override
                        public int getEnrollInfo() {
                            return info;
                        }
                    });
                }

            }
        };
        Debug.debug("fingerprint setFingerListener +++");
        IsoFingerPrintInterface.setFingerListener(myListener);
        Debug.debug("fingerprint setFingerListener ---");

        Debug.debug("fingerprint enroll +++ isRun=" + isRun);
        // -1 is passed as the user id. A positive return is used below as the user id for
        // getUserFeature, exactly -2162798 is treated as a timeout, and anything else as no
        // result.
        final int enrollResult = IsoFingerPrintInterface.enroll(-1, timeout);
        Debug.debug("fingerprint enroll --- isRun=" + isRun + ",enrollResult=" + enrollResult);

        boolean enrollSucceeded = false;
        if (enrollResult > 0) {
            enrollSucceeded = true;
        }

        Debug.debug("fingerprint fingerprintEnrollOperationResult +++");
        // The timeout code is tested first, and the timeout result carries the raw native code as
        // its result code.
        if (enrollResult == -2162798) {
            handleResult(listener, new FingerprintTimeoutOperationResult() {

                @Override
                public int getResultCode() {
                    return enrollResult;
                }
            });
        } else if (enrollSucceeded) {
            // On success, the listener's result reads the enrolled data lazily: each
            // getFingerprint call fetches the feature, image and WSQ data from the device again.
            // Its id and type arguments are not used; the feature type is 1 for logical id 1 and 5
            // otherwise.
            handleResult(listener, new FingerprintOperationResult() {

                @Override
                public int getResultCode() {
                    return 0;
                }

                @Override
                public Fingerprint getFingerprint(int id, int type) {
                    Fingerprint fingerprint = new Fingerprint();
                    try {
                        byte[] fingerprintFeature = new byte[8192];
                        // The feature is fetched for the user id that enroll returned, into an
                        // 8192-byte buffer, and the call returns the real length.
                        int realLength = IsoFingerPrintInterface.getUserFeature(enrollResult, fingerprintFeature,
                                openLogicalID == 1 ? 1 : 5);
                        if (realLength < 0) {
                            throwsExceptionByErrorResult(realLength);
                        }
                        Bitmap fingerprintBitmap = getIsoImage(0);
                        byte[] fingerprintWsqImage = getWsqImage(4);

                        // The feature is copied out of the 8192-byte buffer at its reported length.
                        byte[] realFeature = new byte[realLength];
                        System.arraycopy(fingerprintFeature, 0, realFeature, 0, realLength);

                        fingerprint.setFeature(realFeature);
                        fingerprint.setImage(fingerprintBitmap);
                        fingerprint.setWsqImage(fingerprintWsqImage);
                    } catch (DeviceException ex) {
                        ex.printStackTrace();
                    }
                    return fingerprint;
                }
            });
        } else {
            // Zero, or any negative result other than the timeout code, reaches the listener as a
            // none result with code 0 and the raw enroll result in getEnrollInfo. For example, -5
            // gives getEnrollInfo() == -5.
            handleResult(listener, new FingerprintNoneOperationResult() {

                @Override
                public int getResultCode() {
                    return 0;
                }

                @Override
                public int getEnrollInfo() {
                    return enrollResult;
                }
            });
        }
        Debug.debug("fingerprint fingerprintEnrollOperationResult ---");
    }

    private class ListenForFingerprintThread extends Thread {
        OperationListener listener;
        int timeout;

        public ListenForFingerprintThread(OperationListener listener, int timeout) {
            this.listener = listener;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            // The capture fills operationResult, which is delivered to the listener before the
            // running flags are cleared.
            waitForFingerprintBody(timeout);
            handleResult(listener, operationResult);
            isRun = false;
            isWaiting = false;
        }
    }

    @Override
    public FingerprintOperationResult waitForFingerprint(int timeout) throws DeviceException {
        Debug.debug("<<<<<fingerprint waitForFingerprint");
        // Checks and flag updates run under the object lock, but the capture itself runs outside
        // it. The unsynchronized cancelRequest and the synchronized methods can therefore still be
        // called while it runs.
        synchronized (this) {
            checkNotOpened();
            checkPending();
            checkAndTransferTimeout(timeout);
            isRun = true;
            isWaiting = true;
            isCancel = false;
        }
        // Device errors do not escape: waitForFingerprintBody turns them into a result code on
        // operationResult.
        waitForFingerprintBody(timeout);
        isWaiting = false;
        isRun = false;
        Debug.debug("fingerprint waitForFingerprint>>>>>");
        return operationResult;
    }

    @Override
    public synchronized void listenForFingerprint(final OperationListener listener, int timeout)
            throws DeviceException {
        Debug.debug("<<<<<fingerprint listenForFingerprint");
        checkNotOpened();
        checkPending();
        checkNull(listener);
        checkAndTransferTimeout(timeout);
        isRun = true;
        isWaiting = true;
        isCancel = false;
        new ListenForFingerprintThread(listener, timeout).start();
        Debug.debug("fingerprint listenForFingerprint>>>>>");
    }

    private void waitForFingerprintBody(int timeout) {
        Debug.debug("<<<<<fingerprint waitForFingerprintBody");
        // A new result object is made per capture, so an object already returned to an earlier
        // caller is left untouched.
        operationResult = new FingerprintOperationResultImpl();
        try {
            checkTimeoutBefore(timeout);
            checkNotWaiting();

            byte[] fingerprintFeature = null;
            Bitmap fingerprintBitmap = null;
            byte[] fingerprintWsqImage = null;
            // Logical id 0 reads the feature with the caller's timeout, then the last image, and
            // leaves the WSQ data null. ISO ids read an extended feature of type 1 (id 1) or 5 (id
            // 2), then a bitmap of image type 0 and WSQ data of type 4.
            if (this.openLogicalID == 0) {
                Debug.debug("<<<<<fingerprint waitForFingerprintBody  getFeature");
                fingerprintFeature = getFeature(timeout);
                Debug.debug("fingerprint waitForFingerprintBody  getFeature>>>>>");
                fingerprintBitmap = getImage();
                Debug.debug("fingerprintBitmap:" + fingerprintBitmap);
            } else if (this.openLogicalID == 1
                    || this.openLogicalID == 2) {
                Debug.debug("<<<<<fingerprint waitForFingerprintBody  getIsoFeature");
                fingerprintFeature = getIsoFeature(timeout,
                        this.openLogicalID == 1 ? 1 : 5);
                Debug.debug("fingerprint waitForFingerprintBody  getIsoFeature>>>>>");
                fingerprintBitmap = getIsoImage(0);
                fingerprintWsqImage = getWsqImage(4);
                Debug.debug("fingerprintBitmap:" + fingerprintBitmap);
                Debug.debug("fingerprintWsqImage:" + fingerprintWsqImage);
            }

            final Fingerprint fingerprint = new Fingerprint();
            fingerprint.setFeature(fingerprintFeature);
            fingerprint.setImage(fingerprintBitmap);
            fingerprint.setWsqImage(fingerprintWsqImage);

            operationResult.setFingerprint(fingerprint);
            // Result code 1 marks a successful capture. Error paths set 2, -4 or -3 instead,
            // through dealWithDeviceException.
            operationResult.setResultCode(1);
        } catch (DeviceException e) {
            dealWithDeviceException(e);
        }
        Debug.debug("fingerprint waitForFingerprintBody>>>>>");
    }

    private Bitmap getImage() throws DeviceException {
        Bitmap bm = null;
        // The native call fills the 100 KB buffer and reports the encoded length, width and height
        // through one-element arrays. Only the reported length of the buffer is decoded.
        byte[] imgBuffer = new byte[102400];
        int[] resultImgBufferLength = new int[1];
        int[] resultImgWidth = new int[1];
        int[] resultImgHeight = new int[1];
        int result = FingerPrintInterface.getLastImage(imgBuffer,
                imgBuffer.length,
                resultImgBufferLength,
                resultImgWidth,
                resultImgHeight);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.outWidth = resultImgWidth[0];
            opts.outHeight = resultImgHeight[0];
            // BitmapFactory returns null when the bytes cannot be decoded, so the caller can
            // receive a null image without any exception.
            bm = BitmapFactory.decodeByteArray(imgBuffer, 0, resultImgBufferLength[0], opts);
        }
        return bm;
    }

    private byte[] getFeature(int timeout) throws DeviceException {
        int nFeaLength = 4096;
        int[] resultFeaLength = new int[1];
        byte arryFea[] = new byte[nFeaLength];
        // The native call writes at most 4096 bytes and reports the real length in
        // resultFeaLength. The returned array is trimmed to that length.
        int result = FingerPrintInterface.getFea(arryFea, nFeaLength,
                resultFeaLength, timeout);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        return ByteConvert.subByteArray(arryFea,resultFeaLength[0]);
    }

    // Maps the device error code to the operation result code
    private void dealWithDeviceException(DeviceException e) {
        Debug.debug("dealWithDeviceException: isCancel = " + isCancel);
        // A cancel takes precedence, so any error after cancelRequest becomes code 2. Otherwise
        // device code -4 maps to 2, -3 maps to -4, and every other code to -3; for example, a
        // DeviceException with code -7 yields -3.
        if (isCancel) {
            operationResult
                    .setResultCode(2);
        } else {

            switch (e.getCode()) {
                case -4:
                    operationResult
                            .setResultCode(2);
                    break;
                case -3:
                    operationResult
                            .setResultCode(-4);
                    break;
                default:
                    operationResult
                            .setResultCode(-3);
                    break;
            }
        }
    }

    /**
     * Guards the ISO-only calls. Logical id 0 throws DeviceException(-2), while ids 1 and 2 pass.
     */
    private void checkOpenedIsoDevice() throws DeviceException {
        if (this.openLogicalID == 0) {
            throw new DeviceException(-2);
        }
    }

    @Override
    public void checkNotOpened() throws DeviceException {
        super.checkNotOpened();
    }

    @Override
    public int enroll(int id, int timeout) throws DeviceException {
        Debug.debug("<<<<<fingerprint enroll");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        checkNull(id);
        checkNull(timeout);
        // The flags are cleared after the native enroll returns and before any error is thrown, so
        // a failed enrolment does not leave the device marked as running.
        isRun = true;
        isWaiting = true;

        int result = IsoFingerPrintInterface.enroll(id, timeout);

        isWaiting = false;
        isRun = false;
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint enroll>>>>>");
        return result;
    }

    @Override
    public int verifyAll(int timeout) throws DeviceException {
        Debug.debug("<<<<<fingerprint verifyAll");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        checkNull(timeout);

        // Uses the same flag pattern as enroll, with both flags cleared before the result is
        // checked.
        isRun = true;
        isWaiting = true;

        // A non-negative native result is returned as it is.
        int result = IsoFingerPrintInterface.verifyAll(timeout);

        isWaiting = false;
        isRun = false;
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint verifyAll>>>>>");
        return result;
    }

    @Override
    public int delAllFingers() throws DeviceException {
        Debug.debug("<<<<<fingerprint delAllFingers");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();

        // Unlike enroll and the verify calls, this runs without setting isRun or isWaiting.
        int result = IsoFingerPrintInterface.delAllFingers();
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint delAllFingers>>>>>");
        return result;
    }

    @Override
    public int delFinger(int id) throws DeviceException {
        Debug.debug("<<<<<fingerprint delFinger");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        checkNull(id);

        // The id goes straight to the native call, and a non-negative result is returned
        // unchanged.
        int result = IsoFingerPrintInterface.delFinger(id);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint delFinger>>>>>");
        return result;
    }

    @Override
    public int verifyAgainstUserId(int id, int timeout) throws DeviceException {
        Debug.debug("<<<<<fingerprint verifyAgainstUserId");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        checkNull(id);
        checkNull(timeout);

        isRun = true;
        isWaiting = true;

        // The id and timeout pass straight to the native call. The flags are cleared before any
        // error is thrown.
        int result = IsoFingerPrintInterface.verifyAgainstUserId(id, timeout);

        isWaiting = false;
        isRun = false;
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint verifyAgainstUserId>>>>>");
        return result;
    }

    @Override
    public int verifyAgainstFingerprint(Fingerprint fingerprint, int timeout)
            throws DeviceException {
        Debug.debug("<<<<<fingerprint verifyAgainstFingerprint");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        checkNull(fingerprint);
        checkNull(timeout);

        isRun = true;
        isWaiting = true;

        // Only the feature bytes of fingerprint reach the native call; its image and WSQ data are
        // not used.
        int result = IsoFingerPrintInterface.verifyAgainstFeature(
                fingerprint.getFeature(), timeout);

        isWaiting = false;
        isRun = false;
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint verifyAgainstFingerprint>>>>>");
        return result;
    }

    @Override
    public int[] listAllFingersStatus() throws DeviceException {
        Debug.debug("<<<<<fingerprint listAllFingersStatus");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();

        // The caller receives the whole 100-entry array as filled by the native call. The native
        // return value is checked only for an error and does not trim the array.
        int[] fingerExist = new int[100];
        int result = IsoFingerPrintInterface.listAllFingersStatus(fingerExist);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint listAllFingersStatus>>>>>");
        return fingerExist;
    }

    @Override
    public int storeFeature(int id, Fingerprint fingerprint) throws DeviceException {
        Debug.debug("<<<<<fingerprint storeFeature,userID = " + id);
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        checkNull(id);
        checkNull(fingerprint);

        // Sends the given feature bytes to the native store under id, and returns a non-negative
        // result unchanged.
        int result = IsoFingerPrintInterface.storeFeature(id,fingerprint.getFeature());
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint storeFeature>>>>>");
        return result;
    }

    private Bitmap getIsoImage(int type) throws DeviceException {
        Debug.debug("<<<<<fingerprint getIsoImage,type = " + type);
        Bitmap bm = null;
        // A fixed 256x360 size is requested into a 100 KB buffer. The non-negative return is the
        // count of encoded bytes to decode.
        byte[] pImgBuffer = new byte[100 * 1024];
        int pImgWidth = 256;
        int pImgHeight = 360;
        int result = IsoFingerPrintInterface.getImage(pImgBuffer, pImgWidth, pImgHeight, type);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.outWidth = pImgWidth;
            opts.outHeight = pImgHeight;
            // decodeByteArray gives null for bytes it cannot decode, and that null is returned as
            // the image.
            bm = BitmapFactory.decodeByteArray(pImgBuffer, 0, result, opts);
        }
        Debug.debug("fingerprint getIsoImage , result = " + result + ">>>>>");
        return bm;
    }

    private byte[] getWsqImage(int type) throws DeviceException {
        Debug.debug("<<<<<fingerprint getWsqImage,type = " + type);
        // When this system property names one particular reader model, null is returned without
        // calling the device.
        if (SystemUtil.getProperty("wp.fingerprint.model").equals("aratek")) {
            Debug.debug("fingerprint getWsqImage  is aratek,return null>>>>>");
            return null;
        }
        byte[] pImgBuffer = new byte[100 * 1024];
        int pImgWidth = 256;
        int pImgHeight = 360;
        // Uses the same native image call as getIsoImage, with the caller's type (4 at every call
        // site here). The raw bytes are copied out at the returned length instead of being
        // decoded.
        int ret = IsoFingerPrintInterface.getImage(pImgBuffer, pImgWidth, pImgHeight, type);
        if (ret < 0) {
            throwsExceptionByErrorResult(ret);
        } else {
            byte[] wsq = new byte[ret];
            System.arraycopy(pImgBuffer, 0, wsq, 0, ret);
            Debug.debug("fingerprint getWsqImage>>>>>");
            return wsq;
        }
        return null;
    }

    private byte[] getIsoFeature(int timeout, int type) throws DeviceException {
        Debug.debug("<<<<<fingerprint getIsoFeature,type = " + type);
        byte[] arryFea = new byte[8192];
        // The return value is the feature length and trims the 8192-byte buffer; for example, a
        // return of 512 keeps the first 512 bytes.
        int result = IsoFingerPrintInterface.getFeaExt(arryFea, timeout, type);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        byte[] isoFingerprintFeature = ByteConvert.subByteArray(arryFea,result);
        Debug.debug("fingerprint getIsoFeature , getFeaExt result = " + result + ">>>>>");
        return isoFingerprintFeature;
    }

    @Override
    public Fingerprint getFingerprint(int id, int type) throws DeviceException {
        Debug.debug("<<<<<fingerprint getFingerprint for userID, type = " + type);
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        checkNull(id);
        checkNull(type);
        // The id is checked but not passed on, so this overload builds its result just as
        // getFingerprint(type) does.
        Fingerprint fingerprint = new Fingerprint();

        // -1 is passed as the feature-read timeout. The image is read with the same type as the
        // feature, and the WSQ data with type 4.
        byte[] arryFea = this.getIsoFeature(-1, type);
        fingerprint.setFeature(arryFea);
        Bitmap bitmap = this.getIsoImage(type);
        fingerprint.setImage(bitmap);

        byte[] wsqImage = this.getWsqImage(4);
        fingerprint.setWsqImage(wsqImage);
        Debug.debug("fingerprint getFingerprint for userID, type>>>>>");
        return fingerprint;
    }

    @Override
    public Fingerprint getFingerprint(int type) throws DeviceException {
        Debug.debug("<<<<<fingerprint getFingerprint for type = " + type);
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        checkNull(type);
        Fingerprint fingerprint = new Fingerprint();

        // Feature, image and WSQ data are read in that order, each by a separate native call.
        byte[] arryFea = this.getIsoFeature(-1, type);
        fingerprint.setFeature(arryFea);
        Bitmap bitmap = this.getIsoImage(type);
        fingerprint.setImage(bitmap);

        byte[] wsqImage = this.getWsqImage(4);
        fingerprint.setWsqImage(wsqImage);
        Debug.debug("fingerprint getFingerprint for type>>>>>");
        return fingerprint;
    }

    /**
     * @Title: convertFormat
     * @Description: convert the feature of fingerprintIn from typeIn
     * into fingerprintOut as typeOut
     * @param fingerprintIn  source fingerprint
     * @param typeIn         source format
     * @param fingerprintOut target fingerprint
     * @param typeOut        target format
     * @return int
     */
    @Override
    public int convertFormat(Fingerprint fingerprintIn, int typeIn, Fingerprint fingerprintOut, int typeOut) throws DeviceException {
        Debug.debug("<<<<<fingerprint convertFormat");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        checkNull(fingerprintIn);
        checkNull(typeIn);
        checkNull(fingerprintOut);
        checkNull(typeOut);
        // The output is written into fingerprintOut's current feature array, which is passed as
        // the target buffer. No new array is made, so that array has to exist beforehand.
        int result = IsoFingerPrintInterface.convertFormat(fingerprintIn.getFeature(), typeIn,fingerprintOut.getFeature(), typeOut);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint convertFormat>>>>>");
        return result;
    }

    /**
     * @Title: getId
     * @Description: get the id reported by the ISO fingerprint device.
     */
    @Override
    public int getId() throws DeviceException {
        Debug.debug("<<<<<fingerprint getId");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        // A non-negative native result is returned as the id.
        int result = IsoFingerPrintInterface.getId();
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        Debug.debug("fingerprint getId>>>>>");
        return result;
    }

    /**
     * Package and class of the helper service that bindFpAidl starts and binds and that close
     * stops.
     */
    private final String PACKAGE_NAME = "com.wizarpos.wizarviewagentassistant";
    private final String SERVICE_NAME = PACKAGE_NAME + ".FPHelperService";

    /**
     * Set in onServiceConnected. It stays null if the helper's version code is below 81 or the
     * helper never connects; in that case compare, identify, compareByFormat and the byte-array
     * convertFormat throw DeviceException(-2).
     */
    private IFPHelper mFpService;

    /**
     * Kept so close can unbind it; it is non-null only after a bind was attempted.
     */
    private ServiceConnection conn;

    private void bindFpAidl() throws DeviceException {
        Debug.debug("<<<<<fingerprint bindFpAidl");
        final Context c = POSTerminalImpl.getAndoridContext();
        int versionCode = SystemUtil.getAPPVersionCodeFromAPP(c, PACKAGE_NAME);
        // A helper whose version code is below 81 is not bound. open still succeeds, and the
        // helper-backed calls fail later with -2.
        if (versionCode >= 81) {

            // Android delivers onServiceConnected on the main thread, so waiting for it there
            // would block the callback itself. The call is refused with -2 instead, and open then
            // closes the device again.
            if (isMainThread()) {
                throw new DeviceException(-2,
                        "The exception that is thrown when an application attempts to perform a Time-consuming operation on its main thread."
                );
            } else {
                Intent it = new Intent();
                it.setClassName(PACKAGE_NAME, SERVICE_NAME);
                // The service is started as well as bound, which is why close calls stopService in
                // addition to unbindService.
                c.startService(it);
                // The semaphore starts with no permits. onServiceConnected releases one, which
                // lets the thread waiting below continue.
                final Semaphore semaphore = new Semaphore(0);
                conn = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }

                    @Override
                    public void onServiceConnected(ComponentName name,
                                                   IBinder service) {
                        Debug.debug("<<<<<fingerprint FpConnection onServiceConnected");
                        mFpService = IFPHelper.Stub
                                .asInterface(service);
                        semaphore.release();
                        Debug.debug("fingerprint onServiceConnected FpService = " + mFpService + ">>>>>");
                    }
                };

                try {
                    // If the connection arrives after the wait has ended, the callback still sets
                    // mFpService at that later time.
                    c.bindService(it, conn, Context.BIND_AUTO_CREATE);
                    // wait up to 3 seconds for the service connection
                    semaphore.tryAcquire(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        } else {
            Debug.debug("The version of the system app is too low, the mFpService aidl api is not supported.(current system version code is " + versionCode + ")");
        }
        Debug.debug("fingerprint bindFpAidl>>>>>");
    }

    public boolean isMainThread() {
        // True only when the caller's looper is the main looper. A thread with no looper gets null
        // from myLooper and so counts as not the main thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }
    /**
     * 比较模板1 和 模板2是否是同一指纹。
     *
     * @param arryISObuffer1  (ISO_19794_2)
     * @param arryISObuffer2  (ISO_19794_2)
     * @return 比较结果
     * @throws DeviceException 设备异常
     */
    @Override
    public int compare(byte[] arryISObuffer1, byte[] arryISObuffer2) throws RemoteException, DeviceException {
        Debug.debug("<<<<<fingerprint compare");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        checkNull(arryISObuffer1);
        checkNull(arryISObuffer2);
        int result = -999;
        // Needs the helper bound by open, otherwise DeviceException(-2). The helper's result is
        // returned without the negative-value check used for native results, and a RemoteException
        // from the helper reaches the caller.
        if (mFpService != null) {
            result = mFpService.compare(arryISObuffer1, arryISObuffer2);
            Debug.debug("fingerprint compare result = " + result + ">>>>>");
            return result;
        } else {
            throw new DeviceException(-2);
        }
    }

    /**
     * 查询 targetISObuffer 在 arryISObuffers 中是否有匹配的模型
     *
     * @param targetISObuffer   (ISO_19794_2)
     * @param arryISObuffers    (ISO_19794_2)
     * @param candidatesRequested 请求的候选数量
     * @return 匹配结果
     * @throws DeviceException 设备异常
     */
    @Override
    public int[] identify(byte[] targetISObuffer, List arryISObuffers, int candidatesRequested) throws RemoteException, DeviceException {
        Debug.debug("<<<<<fingerprint identify");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        checkNull(targetISObuffer);
        checkNull(arryISObuffers);
        checkNull(candidatesRequested);
        int[] result = null;
        if (mFpService != null) {
            // The helper receives the fixed value 21474 between the candidate list and the
            // requested count. The array it returns is passed back unchanged.
            result = mFpService.identifyFmds(targetISObuffer, arryISObuffers, 21474, candidatesRequested);
            Debug.debug("fingerprint identify result = " + result.length + " >>>>>");
            return result;
        } else {
            throw new DeviceException(-2);
        }
    }

    /**
     * 数据格式转换
     *
     * @param dataBuffer    (TEMPLATE_TYPE_ANSI_378 or TEMPLATE_TYPE_ISO_19794_2)
     * @param srcFormat 原始数据格式
     * @param outFormat 输出数据格式
     * @return 转换后的数据
     * @throws DeviceException 设备异常
     */
    @Override
    public byte[] convertFormat(byte[] dataBuffer, int srcFormat, int outFormat) throws RemoteException, DeviceException {
        Debug.debug("<<<<<fingerprint convertFormat");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        // Only dataBuffer is null-checked. The two format values go to the helper as given, and
        // its converted array is returned.
        checkNull(dataBuffer);
        byte[] result = null;
        if (mFpService != null) {
            result = mFpService.convertFormat(dataBuffer, srcFormat, outFormat);
            Debug.debug("fingerprint convertFormat result = " + result.length + " >>>>>");
            return result;
        } else {
            throw new DeviceException(-2);
        }
    }

    /**
     * 按指定格式比较两个模板。
     *
     * @param arryBuffer1
     * @param format1     format
     * @param arryBuffer2
     * @param format2
     * @return 比较结果
     * @throws DeviceException 设备异常
     */
    @Override
    public int compareByFormat(byte[] arryBuffer1, int format1, byte[] arryBuffer2, int format2) throws RemoteException, DeviceException {
        Debug.debug("<<<<<fingerprint compareByFormat");
        checkNotOpened();
        checkOpenedIsoDevice();
        checkPending();
        checkNull(arryBuffer1);
        checkNull(arryBuffer2);
        // Both formats pass through unchecked, and the helper's comparison result is returned as
        // it is.
        if (mFpService != null) {
            int result = mFpService.compareByFormat(arryBuffer1, format1, arryBuffer2, format2);
            Debug.debug("fingerprint compareByFormat result = " + result + " >>>>>");
            return result;
        } else {
            throw new DeviceException(-2);
        }
    }
}
