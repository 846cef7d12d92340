package com.meltatia.jniinterface;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the terminal's standard fingerprint sensor (logical ID 0) and its native library,
 * in plain Java. It also holds the finger on the sensor, which IsoFingerPrintInterface, the ISO
 * sensor's stand-in, shares: a caller lays a finger (its feature, its image as PNG bytes and its
 * WSQ image bytes) on the sensor with layFinger and lifts it with liftFinger.
 * <p>
 * A capture waits up to its timeout in milliseconds for a finger (for ever when the timeout is
 * negative). Failures are negative results that carry the sensor's module number (0x21) above
 * the errno: a time-out is -2162798, and cancel() makes a waiting call return CANCELED at once.
 */
public class FingerPrintInterface {
    private static final int MODULE = 0x21 << 16;
    static final int NO_MATCH = -(MODULE | 1);
    static final int NOT_FOUND = -(MODULE | 2);
    static final int INVALID = -(MODULE | 22);
    static final int TIMEOUT = -(MODULE | 110);
    static final int CANCELED = -(MODULE | 125);

    private static final Object sensor = new Object();
    // The finger on the sensor, and the last one captured: feature, image, WSQ image.
    private static byte[][] finger;
    static volatile byte[][] lastCapture;
    private static int cancels;

    public static void layFinger(byte[] feature, byte[] image, byte[] wsqImage) {
        synchronized (sensor) {
            finger = new byte[][] {feature, image, wsqImage};
            sensor.notifyAll();
        }
    }

    public static void liftFinger() {
        synchronized (sensor) {
            finger = null;
            sensor.notifyAll();
        }
    }

    /**
     * Waits until a finger lies on the sensor (present) or none does; 0, TIMEOUT or CANCELED. A
     * finger found is captured.
     */
    static int await(boolean present, int timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (sensor) {
            int cancel = cancels;
            while ((finger != null) != present) {
                long left = deadline - System.currentTimeMillis();
                if (cancels != cancel) {
                    return CANCELED;
                }
                if (timeout >= 0 && left <= 0) {
                    return TIMEOUT;
                }
                try {
                    sensor.wait(timeout < 0 ? 0 : left);
                } catch (InterruptedException e) {
                    return CANCELED;
                }
            }
            if (present) {
                lastCapture = finger;
            }
            return 0;
        }
    }

    static int copy(byte[] data, byte[] buffer) {
        if (data == null || data.length > buffer.length) {
            return data == null ? NOT_FOUND : INVALID;
        }
        System.arraycopy(data, 0, buffer, 0, data.length);
        return data.length;
    }

    public static int open() {
        return 0;
    }

    public static int close() {
        return 0;
    }

    public static int cancel() {
        synchronized (sensor) {
            cancels++;
            sensor.notifyAll();
        }
        return 0;
    }

    public static int getFea(byte[] feature, int length, int[] featureLength, int timeout) {
        int result = await(true, timeout);
        if (result < 0) {
            return result;
        }
        result = copy(lastCapture[0], feature);
        if (result < 0) {
            return result;
        }
        featureLength[0] = result;
        return 0;
    }

    /**
     * The image of the last capture, with its size read from the PNG header.
     */
    public static int getLastImage(byte[] image, int length, int[] imageLength, int[] width, int[] height) {
        byte[][] capture = lastCapture;
        int result = copy(capture == null ? null : capture[1], image);
        if (result < 0) {
            return result;
        }
        imageLength[0] = result;
        if (result >= 24) {
            width[0] = ByteBuffer.wrap(image).getInt(16);
            height[0] = ByteBuffer.wrap(image).getInt(20);
        }
        return 0;
    }

    /**
     * 1 when both features are of the same finger, 0 when not.
     */
    public static int match(byte[] feature1, int length1, byte[] feature2, int length2) {
        return Arrays.equals(Arrays.copyOf(feature1, length1), Arrays.copyOf(feature2, length2)) ? 1 : 0;
    }
}
