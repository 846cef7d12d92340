package com.meltatia.jniinterface;

import com.meltatia.sdk.fingerprint.impl.IsoJNIFingerprintListener;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the terminal's ISO fingerprint sensor (logical IDs 1 and 2) and its native
 * library, in plain Java, with its store of enrolled fingers under IDs 0 to 99. It shares the
 * finger on the sensor, the waiting and the error codes with FingerPrintInterface.
 * <p>
 * A template in a format is the format's number in one byte, then the finger's feature; the
 * features of two templates are the same when they come from the same finger.
 */
public class IsoFingerPrintInterface {
    private static final int CAPACITY = 100;
    private static final Map<Integer, byte[]> fingers = new TreeMap<Integer, byte[]>();
    private static IsoJNIFingerprintListener listener;
    private static boolean statusCallback;

    static byte[] template(byte[] feature, int format) {
        byte[] template = new byte[feature.length + 1];
        template[0] = (byte) format;
        System.arraycopy(feature, 0, template, 1, feature.length);
        return template;
    }

    static byte[] feature(byte[] template) {
        return Arrays.copyOfRange(template, 1, template.length);
    }

    /**
     * The template in another format; null when it is not in the format given.
     */
    static byte[] convert(byte[] template, int typeIn, int typeOut) {
        return template[0] == (byte) typeIn ? template(feature(template), typeOut) : null;
    }

    public static int open() {
        return 0;
    }

    public static int close() {
        return 0;
    }

    public static int cancel() {
        return FingerPrintInterface.cancel();
    }

    /**
     * Arms the status reports of the next enroll.
     */
    public static synchronized void setStatusCallback() {
        statusCallback = true;
    }

    public static synchronized void setFingerListener(IsoJNIFingerprintListener fingerListener) {
        listener = fingerListener;
    }

    /**
     * The first free ID from 1; NOT_FOUND when the store is full.
     */
    public static synchronized int getId() {
        for (int id = 1; id < CAPACITY; id++) {
            if (!fingers.containsKey(id)) {
                return id;
            }
        }
        return FingerPrintInterface.NOT_FOUND;
    }

    /**
     * Waits for a finger, reports its press, waits for it to be lifted, reports that, and keeps
     * its feature under id, or under the first free ID when id is -1; returns the ID.
     */
    public static int enroll(int id, int timeout) {
        IsoJNIFingerprintListener status;
        synchronized (IsoFingerPrintInterface.class) {
            status = statusCallback ? listener : null;
            statusCallback = false;
            id = id == -1 ? getId() : id;
        }
        if (id < 0 || id >= CAPACITY) {
            return FingerPrintInterface.INVALID;
        }
        int result = FingerPrintInterface.await(true, timeout);
        if (result < 0) {
            return result;
        }
        byte[] feature = FingerPrintInterface.lastCapture[0];
        if (status != null) {
            status.callbackStatus(1);
        }
        result = FingerPrintInterface.await(false, timeout);
        if (result < 0) {
            return result;
        }
        if (status != null) {
            status.callbackStatus(2);
        }
        synchronized (IsoFingerPrintInterface.class) {
            fingers.put(id, feature);
        }
        return id;
    }

    public static synchronized int storeFeature(int id, byte[] template) {
        if (id < 0 || id >= CAPACITY || template == null || template.length < 2) {
            return FingerPrintInterface.INVALID;
        }
        fingers.put(id, feature(template));
        return 0;
    }

    public static synchronized int getUserFeature(int id, byte[] buffer, int type) {
        byte[] feature = fingers.get(id);
        return FingerPrintInterface.copy(feature == null ? null : template(feature, type), buffer);
    }

    public static synchronized int listAllFingersStatus(int[] status) {
        for (int id : fingers.keySet()) {
            status[id] = 1;
        }
        return fingers.size();
    }

    public static synchronized int delFinger(int id) {
        return fingers.remove(id) == null ? FingerPrintInterface.NOT_FOUND : 0;
    }

    public static synchronized int delAllFingers() {
        fingers.clear();
        return 0;
    }

    public static int getFeaExt(byte[] buffer, int timeout, int type) {
        int result = FingerPrintInterface.await(true, timeout);
        if (result < 0) {
            return result;
        }
        return FingerPrintInterface.copy(template(FingerPrintInterface.lastCapture[0], type), buffer);
    }

    /**
     * The last capture's image, or its WSQ image when type is 4.
     */
    public static int getImage(byte[] buffer, int width, int height, int type) {
        byte[][] capture = FingerPrintInterface.lastCapture;
        return FingerPrintInterface.copy(capture == null ? null : capture[type == 4 ? 2 : 1], buffer);
    }

    public static int match(byte[] template1, int length1, byte[] template2, int length2) {
        return Arrays.equals(feature(Arrays.copyOf(template1, length1)),
                feature(Arrays.copyOf(template2, length2))) ? 1 : 0;
    }

    /**
     * Waits for a finger; the ID of the stored finger that it is, or NO_MATCH.
     */
    public static int verifyAll(int timeout) {
        int result = FingerPrintInterface.await(true, timeout);
        if (result < 0) {
            return result;
        }
        byte[] feature = FingerPrintInterface.lastCapture[0];
        synchronized (IsoFingerPrintInterface.class) {
            for (Map.Entry<Integer, byte[]> finger : fingers.entrySet()) {
                if (Arrays.equals(finger.getValue(), feature)) {
                    return finger.getKey();
                }
            }
        }
        return FingerPrintInterface.NO_MATCH;
    }

    /**
     * Waits for a finger; 0 when it is the one whose feature is given, else NO_MATCH.
     */
    private static int verify(byte[] feature, int timeout) {
        if (feature == null) {
            return FingerPrintInterface.NOT_FOUND;
        }
        int result = FingerPrintInterface.await(true, timeout);
        if (result < 0) {
            return result;
        }
        return Arrays.equals(feature, FingerPrintInterface.lastCapture[0]) ? 0 : FingerPrintInterface.NO_MATCH;
    }

    public static int verifyAgainstUserId(int id, int timeout) {
        byte[] feature;
        synchronized (IsoFingerPrintInterface.class) {
            feature = fingers.get(id);
        }
        return verify(feature, timeout);
    }

    public static int verifyAgainstFeature(byte[] template, int timeout) {
        return verify(feature(template), timeout);
    }

    /**
     * Writes the template in typeOut into templateOut, which must have room for it; returns its
     * length.
     */
    public static int convertFormat(byte[] templateIn, int typeIn, byte[] templateOut, int typeOut) {
        byte[] converted = convert(templateIn, typeIn, typeOut);
        return converted == null ? FingerPrintInterface.INVALID : FingerPrintInterface.copy(converted, templateOut);
    }
}
