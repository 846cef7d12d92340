/*
 * Drives the fingerprint device singleton with fingers laid and lifted through
 * FingerPrintInterface, enrolled slots kept by IsoFingerPrintInterface, and an FPHelperService
 * binder answering the helper binding. Each test opens either the standard sensor with open() or
 * an ISO sensor through openIso, then checks returned values and the codes carried by
 * DeviceException. setUp must run first because it sets the Android context, registers the helper
 * binding and installs the helper at version 81. tearDown lifts the finger, empties the slot store
 * and closes the device, so the shared singleton starts each test closed and empty.
 */
package com.meltatia.sdk.fingerprint.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.meltatia.DeviceException;
import com.meltatia.OperationResult;
import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintOperationResult;
import com.meltatia.fingerprint.FingerprintPressOperationResult;
import com.meltatia.fingerprint.FingerprintRemoveOperationResult;
import com.meltatia.fingerprint.FingerprintTimeoutOperationResult;
import com.meltatia.jniinterface.FPHelperService;
import com.meltatia.jniinterface.FingerPrintInterface;
import com.meltatia.jniinterface.IsoFingerPrintInterface;
import com.meltatia.sdk.impl.POSTerminalImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FingerprintDeviceImplTest {
    /**
     * Raw features laid on the sensor; the standard sensor returns them as they are, while ISO
     * captures and stored templates carry a leading format byte, which template adds.
     */
    private static final byte[] FEATURE_A = {1, 2, 3, 4};
    private static final byte[] FEATURE_B = {9, 8, 7, 6};
    /**
     * WSQ bytes handed to layFinger; in these tests the standard sensor reports no WSQ image,
     * while the ISO sensor returns these bytes.
     */
    private static final byte[] WSQ = {(byte) 0xFF, (byte) 0xA0, 1};
    /**
     * One shared instance for every test, which is why tearDown has to close it.
     */
    private final FingerprintDeviceImpl device = (FingerprintDeviceImpl) FingerprintDeviceImpl.getInstance();
    /**
     * Collects results from the listen methods; next takes them from here.
     */
    private final LinkedBlockingQueue<OperationResult> results = new LinkedBlockingQueue<>();
    private String helperPackage;


    /**
     * Requires the call to throw a DeviceException and returns its code, so tests compare codes
     * such as -1 or -6 directly.
     */
    private static int code(ThrowingRunnable call) {
        return assertThrows(DeviceException.class, call).getCode();
    }

    /**
     * Reads a String field of the device by reflection, so the helper binding in setUp uses the
     * same package and service names as the device code.
     */
    private String field(String name) throws Exception {
        Field field = FingerprintDeviceImpl.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(device);
    }

    /**
     * Registers the helper package with the given versionCode in the shadow package manager; a
     * test calls it again with 80 to run against an older helper.
     */
    private void installHelper(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = helperPackage;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() throws Exception {
        // Gives the device the Robolectric application as its context before any test opens it.
        POSTerminalImpl.setAndoridContext(RuntimeEnvironment.getApplication());
        helperPackage = field("PACKAGE_NAME");
        // Makes bindService to the device's helper component connect to an FPHelperService binder
        // created here, so ISO opens can complete inside the test.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(helperPackage, field("SERVICE_NAME")), new FPHelperService().onBind(null));
        // 81 is the version the helper-backed calls accept in worksThroughTheHelperFromVersion81,
        // where 80 makes them fail with -2.
        installHelper(81);
    }

    @After
    public void tearDown() {
        // Undoes whatever the test laid or stored, so the next test sees no finger and an empty
        // store.
        FingerPrintInterface.liftFinger();
        IsoFingerPrintInterface.delAllFingers();
        // close throws when the test left the device closed; that case is expected and ignored.
        try {
            device.close();
        } catch (DeviceException e) {
            // it was not open
        }
    }

    /**
     * Encodes a blank gray image of the given size as PNG; lay uses 4 by 3, which is why the tests
     * check width 4 and height 3.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY), "png", out);
        return out.toByteArray();
    }

    private static void lay(byte[] feature) throws Exception {
        FingerPrintInterface.layFinger(feature, png(4, 3), WSQ);
    }

    /**
     * Prefixes the feature with a format byte, e.g. template(5, {1, 2, 3, 4}) gives {5, 1, 2, 3,
     * 4}; the ISO expectations are built this way.
     */
    private static byte[] template(int format, byte[] feature) {
        byte[] template = new byte[feature.length + 1];
        template[0] = (byte) format;
        System.arraycopy(feature, 0, template, 1, feature.length);
        return template;
    }

    private static Fingerprint fingerprint(byte[] feature) {
        Fingerprint fingerprint = new Fingerprint();
        fingerprint.setFeature(feature);
        return fingerprint;
    }

    /**
     * Opens the ISO sensor off the main thread, as binding the helper needs, while the main
     * looper delivers the connection.
     */
    private void openIso(int id) throws Exception {
        // A one-element array carries the exception out of the lambda, whose captured locals must
        // be effectively final.
        DeviceException[] failure = new DeviceException[1];
        Thread thread = new Thread(() -> {
            try {
                device.open(id);
            } catch (DeviceException e) {
                failure[0] = e;
            }
        });
        thread.start();
        // Idles the main looper every 10 ms until open returns; without these idle calls the
        // connection callback would stay queued while open waits for it.
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Rethrows on the test thread so code() can read the failure code.
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * The next result that a listener got; its request has ended a moment later.
     */
    private OperationResult next() throws InterruptedException {
        // Returns null if no result arrives within 5 seconds.
        OperationResult result = results.poll(5, TimeUnit.SECONDS);
        Thread.sleep(100);
        return result;
    }

    @Test
    public void opensTheStandardAndTheIsoSensors() throws Exception {
        // The standard sensor opens with no id; a second open fails with -1, and getId on this
        // sensor is refused with -2.
        device.open();
        assertEquals(-1, code(device::open));
        assertEquals(-2, code(device::getId));
        device.close();
        // An ISO id of 5 is refused with -6, and closing the already closed device gives -1.
        assertEquals(-6, code(() -> device.open(5)));
        assertEquals(-1, code(device::close));
        // Ids 1 and 2 both open; with the store empty, getId reports 1 for either, and a template
        // compares to itself as 0.
        for (int id : new int[] {1, 2}) {
            openIso(id);
            assertEquals(1, device.getId());
            assertEquals(0, device.compare(template(1, FEATURE_A), template(1, FEATURE_A)));
            device.close();
        }
        // Opened straight from the test thread instead of through openIso, the ISO open fails with
        // -2; openIso then opens the same id, and tearDown closes it.
        assertEquals(-2, code(() -> device.open(1)));
        openIso(1);
    }

    @Test
    public void capturesOnTheStandardSensorOrTimesOut() throws Exception {
        device.open();
        lay(FEATURE_A);
        FingerprintOperationResult result = device.waitForFingerprint(1000);
        // 1 means captured; the feature is the raw laid bytes with no format byte, and there is no
        // WSQ image.
        assertEquals(1, result.getResultCode());
        Fingerprint fingerprint = result.getFingerprint(0, 0);
        assertArrayEquals(FEATURE_A, fingerprint.getFeature());
        assertEquals(4, fingerprint.getImage().getWidth());
        assertEquals(3, fingerprint.getImage().getHeight());
        assertNull(fingerprint.getWsqImage());
        // With no finger, the 200 ms wait ends with -3 and a result that holds no fingerprint.
        FingerPrintInterface.liftFinger();
        result = device.waitForFingerprint(200);
        assertEquals(-3, result.getResultCode());
        assertNull(result.getFingerprint(0, 0));
    }

    @Test
    public void capturesOnTheIsoSensorWithItsWsqImage() throws Exception {
        openIso(2);
        lay(FEATURE_A);
        Fingerprint fingerprint = device.waitForFingerprint(1000).getFingerprint(0, 0);
        // Opened with id 2, the capture comes back as a format-5 template together with the laid
        // WSQ bytes.
        assertArrayEquals(template(5, FEATURE_A), fingerprint.getFeature());
        assertEquals(4, fingerprint.getImage().getWidth());
        assertArrayEquals(WSQ, fingerprint.getWsqImage());
        // With the model property set to aratek, the capture has no WSQ image; the finally block
        // clears the property whatever the assertion does.
        ShadowSystemProperties.override("wp.fingerprint.model", "aratek");
        try {
            assertNull(device.waitForFingerprint(1000).getFingerprint(0, 0).getWsqImage());
        } finally {
            ShadowSystemProperties.override("wp.fingerprint.model", "");
        }
    }

    @Test
    public void listensForAFingerprintAndCancels() throws Exception {
        device.open();
        // Cancelling with nothing pending is refused with -4.
        assertEquals(-4, code(device::cancelRequest));
        device.listenForFingerprint(results::add, 5000);
        lay(FEATURE_B);
        FingerprintOperationResult result = (FingerprintOperationResult) next();
        assertEquals(1, result.getResultCode());
        assertArrayEquals(FEATURE_B, result.getFingerprint(0, 0).getFeature());
        FingerPrintInterface.liftFinger();
        // A timeout of -1 waits with no limit, so nothing but the cancel ends this listen; the
        // sleep lets it start waiting first, and the cancelled listener gets code 2.
        device.listenForFingerprint(results::add, -1);
        Thread.sleep(200);
        device.cancelRequest();
        assertEquals(2, next().getResultCode());
    }

    @Test
    public void matchesTheSameFingerOnly() throws Exception {
        device.open();
        // Equal feature contents match with 1 even in separate arrays; different features give 0;
        // a null fingerprint is an argument error.
        assertEquals(1, device.match(fingerprint(FEATURE_A), fingerprint(FEATURE_A.clone())));
        assertEquals(0, device.match(fingerprint(FEATURE_A), fingerprint(FEATURE_B)));
        assertThrows(IllegalArgumentException.class, () -> device.match(null, fingerprint(FEATURE_A)));
    }

    @Test
    public void readsFingerprintsOfATypeOnTheIsoSensor() throws Exception {
        openIso(1);
        lay(FEATURE_A);
        // getFingerprint(3) returns a template whose format byte is 3, with the 4 by 3 image; in
        // the two-argument call it is the second argument, 1, that becomes the format byte.
        Fingerprint fingerprint = device.getFingerprint(3);
        assertArrayEquals(template(3, FEATURE_A), fingerprint.getFeature());
        assertEquals(3, fingerprint.getImage().getHeight());
        assertArrayEquals(template(1, FEATURE_A), device.getFingerprint(7, 1).getFeature());
    }

    @Test
    public void enrollsAFingerAndReportsItsSteps() throws Exception {
        openIso(1);
        lay(FEATURE_A);
        // Lifts the finger 300 ms into the enroll, so the enroll sees the press and then the
        // removal within its 2000 ms; an interrupt skips the lift.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            FingerPrintInterface.liftFinger();
        }).start();
        // enroll returns the slot it filled, 3, and that slot's status becomes 1.
        assertEquals(3, device.enroll(3, 2000));
        assertEquals(1, device.listAllFingersStatus()[3]);

        lay(FEATURE_B);
        // The listener gets a press step with enrollInfo 1, then a removal step with enrollInfo 2
        // after the lift, then a result with code 0 that holds the format-1 template stored in
        // slot 1.
        device.listenForEnroll(results::add, 2000);
        assertEquals(1, ((FingerprintPressOperationResult) next()).getEnrollInfo());
        FingerPrintInterface.liftFinger();
        assertEquals(2, ((FingerprintRemoveOperationResult) next()).getEnrollInfo());
        FingerprintOperationResult enrolled = (FingerprintOperationResult) next();
        assertEquals(0, enrolled.getResultCode());
        assertArrayEquals(template(1, FEATURE_B), enrolled.getFingerprint(0, 0).getFeature());
        assertEquals(1, device.listAllFingersStatus()[1]);
        // Once the slot is deleted, the result already delivered yields no feature.
        device.delFinger(1);
        assertNull(enrolled.getFingerprint(0, 0).getFeature());

        // With no finger, the 300 ms enrollment times out; the listener sees the raw -2162798, not
        // the -110 that ErrorCode.transfer2SoftWareErrorCode makes of it.
        device.listenForEnroll(results::add, 300);
        OperationResult timeout = next();
        assertTrue(timeout instanceof FingerprintTimeoutOperationResult);
        assertEquals(-2162798, timeout.getResultCode());
    }

    @Test
    public void keepsAStoreOfFingers() throws Exception {
        openIso(1);
        // storeFeature returns 0 and marks the slot in listAllFingersStatus, which is indexed by
        // slot number; getId reads 2 with slots 1 and 7 filled, and 1 once the store is empty.
        assertEquals(0, device.storeFeature(1, fingerprint(template(1, FEATURE_A))));
        assertEquals(0, device.storeFeature(7, fingerprint(template(1, FEATURE_B))));
        int[] status = device.listAllFingersStatus();
        assertEquals(2, Arrays.stream(status).sum());
        assertEquals(1, status[7]);
        assertEquals(2, device.getId());
        device.delFinger(7);
        assertEquals(0, device.listAllFingersStatus()[7]);
        // Deleting a slot that is already empty fails with -6.
        assertEquals(-6, code(() -> device.delFinger(7)));
        device.delAllFingers();
        assertEquals(0, Arrays.stream(device.listAllFingersStatus()).sum());
        assertEquals(1, device.getId());
    }

    @Test
    public void verifiesTheRightFingerAndRefusesAnother() throws Exception {
        openIso(1);
        Fingerprint stored = fingerprint(template(1, FEATURE_A));
        device.storeFeature(4, stored);
        lay(FEATURE_A);
        // verifyAll returns the matching slot, 4, while the other two verify calls return 0 on a
        // match; a different finger makes all three fail with -6.
        assertEquals(4, device.verifyAll(500));
        assertEquals(0, device.verifyAgainstUserId(4, 500));
        assertEquals(0, device.verifyAgainstFingerprint(stored, 500));
        lay(FEATURE_B);
        assertEquals(-6, code(() -> device.verifyAll(500)));
        assertEquals(-6, code(() -> device.verifyAgainstUserId(4, 500)));
        assertEquals(-6, code(() -> device.verifyAgainstFingerprint(stored, 500)));
    }

    @Test
    public void convertsAFingerprintOnTheSensor() throws Exception {
        openIso(1);
        // The output's feature array is sized for the 5-byte template that convertFormat writes
        // into it.
        Fingerprint out = fingerprint(new byte[FEATURE_A.length + 1]);
        // Converting from format 1 to 5 returns 5 and leaves a format-5 template in out; naming
        // source format 2 for a format-1 template fails with -6.
        assertEquals(5, device.convertFormat(fingerprint(template(1, FEATURE_A)), 1, out, 5));
        assertArrayEquals(template(5, FEATURE_A), out.getFeature());
        assertEquals(-6, code(() -> device.convertFormat(fingerprint(template(1, FEATURE_A)), 2, out, 5)));
    }

    @Test
    public void worksThroughTheHelperFromVersion81() throws Exception {
        openIso(1);
        byte[] a = template(1, FEATURE_A);
        byte[] b = template(1, FEATURE_B);
        // compare gives 0 for equal templates and Integer.MAX_VALUE for different ones.
        assertEquals(0, device.compare(a, a.clone()));
        assertEquals(Integer.MAX_VALUE, device.compare(a, b));
        // identify returns the indexes of the candidates that match a, here 1 and 2 of {b, a, a},
        // and the last argument caps how many come back: 2 gives both, 1 gives {1}.
        assertArrayEquals(new int[] {1, 2}, device.identify(a, Arrays.asList(b, a, a), 2));
        assertArrayEquals(new int[] {1}, device.identify(a, Arrays.asList(b, a, a), 1));
        // The byte-array convertFormat returns the converted template, and compareByFormat
        // compares templates of different formats, giving 0 for the same finger.
        byte[] converted = device.convertFormat(a, 1, 5);
        assertArrayEquals(template(5, FEATURE_A), converted);
        assertEquals(0, device.compareByFormat(a, 1, converted, 5));
        assertEquals(Integer.MAX_VALUE, device.compareByFormat(b, 1, converted, 5));
        device.close();
        // With the helper at version 80, and again with it uninstalled, the ISO sensor still opens
        // but the helper calls fail with -2.
        installHelper(80);
        openIso(1);
        assertEquals(-2, code(() -> device.compare(a, a)));
        assertEquals(-2, code(() -> device.identify(a, Arrays.asList(a), 1)));
        assertEquals(-2, code(() -> device.convertFormat(a, 1, 5)));
        assertEquals(-2, code(() -> device.compareByFormat(a, 1, a, 1)));
        device.close();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(helperPackage);
        openIso(1);
        assertEquals(-2, code(() -> device.compare(a, a)));
    }
}
