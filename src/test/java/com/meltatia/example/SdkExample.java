/*
 * Runs each device once from the app side under Robolectric: it sets the app context first, then
 * puts a simulated card in the reader's field and lays a finger on the sensor through the
 * jniinterface helpers before the matching waits, so each wait finds what it waits for. Each
 * device is opened, used and closed before the next one; the results go to standard output.
 */
package com.meltatia.example;

import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintDevice;
import com.meltatia.fingerprint.FingerprintOperationResult;
import com.meltatia.hsm.HSMDevice;
import com.meltatia.jniinterface.ContactlessCard;
import com.meltatia.jniinterface.FingerPrintInterface;
import com.meltatia.jniinterface.RFCardInterface;
import com.meltatia.rfcardreader.RFCardReaderOperationResult;
import com.meltatia.sdk.fingerprint.impl.FingerprintDeviceImpl;
import com.meltatia.sdk.hsm.impl.HSMDeviceImpl;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl;
import com.meltatia.sdk.util.StringUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * The SDK's example: the app's part, under Robolectric. It gives the SDK the app's context, puts
 * a card in the reader's field and a finger on the sensor, as a person at the terminal would,
 * and uses each device once. Run it with: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
	/**
	 * Sent by transmit, and the same array is the command that the fake card is told to answer, so
	 * transmit should return the answer bytes given with it.
	 */
	private static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00 };

	@Test
	public void run() throws Exception {
		// The context goes in before any device is opened.
		POSTerminalImpl.setAndoridContext(RuntimeEnvironment.getApplication());

		// The card goes into the field before the wait, so the wait has one to find.
		RFCardInterface.putCard(new ContactlessCard(0x100, new byte[] { 0x12, 0x34, 0x56, 0x78 })
				.setAtr(new byte[] { 0x3B, (byte) 0x8F, (byte) 0x80, 0x01 })
				.answer(SELECT, new byte[] { 0x6F, 0x02, 0x01, 0x02, (byte) 0x90, 0x00 }));
		// The cast reaches attach, transmit and detach, which RFCardReaderDevice does not declare.
		RFCardReaderDeviceImpl reader = (RFCardReaderDeviceImpl) RFCardReaderDeviceImpl.getInstance();
		reader.open();
		RFCardReaderOperationResult present = reader.waitForCardPresent(3000);
		System.out.println("card reader: result " + present.getResultCode() + ", "
				+ present.getCard().getClass().getSimpleName() + " "
				+ StringUtility.byteArray2String(present.getCard().getID()));
		System.out.println("card reader: ATR " + StringUtility.byteArray2String(reader.attach())
				+ ", SELECT answered " + StringUtility.byteArray2String(reader.transmit(SELECT)));
		reader.detach();
		reader.close();

		HSMDevice hsm = HSMDeviceImpl.getInstance();
		hsm.open();
		// Algorithm 1 and 2048 bits, values that ParameterUtils accepts; encrypt and decrypt then
		// use the same alias.
		hsm.generateKeyPair("example", 1, 2048);
		byte[] cipher = hsm.encrypt(1, "example", "amount=12.50".getBytes(StandardCharsets.UTF_8));
		String plain = new String(hsm.decrypt(1, "example", cipher), StandardCharsets.UTF_8);
		System.out.println("HSM: " + cipher.length + " bytes of cipher text, decrypted to \"" + plain + "\"");
		hsm.close();

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 80, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		// The finger is laid before the capture wait, with a feature and the PNG as its image.
		FingerPrintInterface.layFinger(new byte[] { 0x46, 0x4D, 0x52, 0x01 }, png.toByteArray(), null);
		FingerprintDevice sensor = FingerprintDeviceImpl.getInstance();
		sensor.open();
		FingerprintOperationResult captured = sensor.waitForFingerprint(3000);
		// The arguments are 0 and 0; FingerprintOperationResultImpl, for one, returns its stored
		// fingerprint whatever they are.
		Fingerprint fingerprint = captured.getFingerprint(0, 0);
		System.out.println("fingerprint: result " + captured.getResultCode() + ", feature "
				+ StringUtility.byteArray2String(fingerprint.getFeature()) + ", image "
				+ fingerprint.getImage().getWidth() + "x" + fingerprint.getImage().getHeight());
		// Differs from the captured feature only in its last byte, so the second match compares
		// two different features.
		Fingerprint other = new Fingerprint();
		other.setFeature(new byte[] { 0x46, 0x4D, 0x52, 0x02 });
		System.out.println("fingerprint: match with itself " + sensor.match(fingerprint, fingerprint)
				+ ", with another finger " + sensor.match(fingerprint, other));
		sensor.close();
	}
}
