/*
 * Exercises the HSM device singleton, typed as HSMDeviceForUnionpay, through opening, tamper
 * state, random bytes, key pairs, CSRs, certificates, private key injection and symmetric keys.
 * The device is opened before each test and closed after it, so every test has to end with it
 * open. HSMInterface and ShadowSystemProperties switch the conditions that change results, such as
 * a refused open, the tamper value or the product logo. Failures are checked through the
 * DeviceException codes that code returns.
 */
package com.meltatia.sdk.hsm.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.meltatia.DeviceException;
import com.meltatia.jniinterface.HSMInterface;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.unionpay.cloudpos.hsm.HSMDeviceForUnionpay;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.math.BigInteger;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

@RunWith(RobolectricTestRunner.class)
public class HSMDeviceImplTest {
	private final HSMDeviceForUnionpay hsm = (HSMDeviceForUnionpay) HSMDeviceImpl.getInstance();

	@Before
	public void open() throws DeviceException {
		hsm.open();
	}

	@After
	public void close() throws DeviceException {
		hsm.close();
	}


	/**
	 * Requires the call to throw a DeviceException and returns its code.
	 */
	private static int code(ThrowingRunnable call) {
		return assertThrows(DeviceException.class, call).getCode();
	}

	/**
	 * The leading 01 keeps BigInteger from dropping leading zero bytes or adding a sign byte, and
	 * is then cut off: hex("00ff") parses as 0x0100ff, gives {1, 0, -1} and returns {0, -1}.
	 */
	private static byte[] hex(String hex) {
		byte[] bytes = new BigInteger("01" + hex, 16).toByteArray();
		return Arrays.copyOfRange(bytes, 1, bytes.length);
	}

	@Test
	public void opensOnceAndMapsARefusedOpen() throws Exception {
		// While the device is open, a second open gives -1, cancelRequest with nothing pending
		// gives -4 and getFreeSpace gives -2; a second close gives -1.
		assertEquals(-1, code(hsm::open));
		assertEquals(-4, code(hsm::cancelRequest));
		assertEquals(-2, code(hsm::getFreeSpace));
		hsm.close();
		assertEquals(-1, code(hsm::close));
		// open with an argument is an argument error, and a refused access makes open fail with
		// -5.
		assertThrows(IllegalArgumentException.class, () -> hsm.open(1));
		HSMInterface.refuseAccess(true);
		try {
			assertEquals(-5, code(hsm::open));
		} finally {
			HSMInterface.refuseAccess(false);
		}
		// Reopened because close runs after the test and fails with -1 on a closed device.
		hsm.open();
	}

	@Test
	public void reportsTamperStateAndResetsIt() throws Exception {
		HSMDeviceImpl device = (HSMDeviceImpl) hsm;
		// 32768 reads as untampered and 32769 as tampered; getIsTampered returns the raw value,
		// and resetSensorStatus sets it to 0.
		HSMInterface.setTamper(32768);
		assertFalse(hsm.isTampered());
		HSMInterface.setTamper(32769);
		assertTrue(hsm.isTampered());
		assertEquals(32769, device.getIsTampered());
		assertTrue(hsm.resetSensorStatus());
		assertEquals(0, device.getIsTampered());
	}

	@Test
	public void generatesRandomBytes() throws Exception {
		assertEquals(32, hsm.generateRandom(32).length);
		// Two 16-byte draws are expected to differ; a length of 0 is an argument error.
		assertFalse(Arrays.equals(hsm.generateRandom(16), hsm.generateRandom(16)));
		assertThrows(IllegalArgumentException.class, () -> hsm.generateRandom(0));
	}

	@Test
	public void encryptsAndDecryptsWithAKeyPair() throws Exception {
		byte[] plain = "PIN block".getBytes();
		hsm.generateKeyPair("terminal", 1, 2048);
		byte[] cipher = hsm.encrypt(1, "terminal", plain);
		// A 2048-bit key gives a 256-byte ciphertext, 2048 / 8.
		assertEquals(256, cipher.length);
		assertArrayEquals(plain, hsm.decrypt(1, "terminal", cipher));
		assertTrue(hsm.deleteKeyPair("terminal"));
		// After deletion the alias is unknown, so encrypt and delete fail with -6; a second
		// argument of 2, or a size of 512, is an argument error.
		assertEquals(-6, code(() -> hsm.encrypt(1, "terminal", plain)));
		assertEquals(-6, code(() -> hsm.deleteKeyPair("terminal")));
		assertThrows(IllegalArgumentException.class, () -> hsm.generateKeyPair("other", 2, 2048));
		assertThrows(IllegalArgumentException.class, () -> hsm.generateKeyPair("other", 1, 512));
	}

	@Test
	public void generatesCsrsForTheSubjectOrThePinPad() throws Exception {
		hsm.generateKeyPair("csr", 1, 1024);
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
				hsm.generateCSR("csr", new X500Principal("CN=Shop\\, 7,O=Acme")));
		// The escaped comma in the CN survives into the CSR subject, and the CSR's signature
		// verifies with its own public key.
		assertEquals("Shop, 7", ((ASN1String) csr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()).getString());
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
		// The WP_InjectKey alias needs no generated pair and yields a public key other than the
		// one in the csr pair.
		PKCS10CertificationRequest pinPad = new PKCS10CertificationRequest(
				hsm.generateCSR("WP_InjectKey", new X500Principal("CN=ignored")));
		assertNotEquals(csr.getSubjectPublicKeyInfo(), pinPad.getSubjectPublicKeyInfo());
		// A subject without a CN is an argument error; an alias with no pair fails with -6.
		assertThrows(IllegalArgumentException.class, () -> hsm.generateCSR("csr", new X500Principal("O=Acme")));
		assertEquals(-6, code(() -> hsm.generateCSR("none", new X500Principal("CN=x"))));
	}

	@Test
	public void keepsCertificatesByTypeAndAlias() throws Exception {
		byte[] cert = { 0x30, 0x03, 1, 2, 3 };
		byte[] root = { 0x30, 0x01, 9 };
		// queryCertificates gives null, not an empty array, when no certificate of that type
		// exists, and otherwise lists the aliases of that type.
		assertNull(hsm.queryCertificates(2));
		assertTrue(hsm.injectPublicKeyCertificate("mine", "key", cert, 1));
		assertTrue(hsm.injectRootCertificate(2, "rootA", root, 0));
		assertTrue(hsm.injectRootCertificate(2, "rootB", root, 0));
		assertArrayEquals(cert, hsm.getCertificate(1, "mine", 1));
		assertArrayEquals(new String[] { "rootA", "rootB" }, hsm.queryCertificates(2));
		assertTrue(hsm.deleteCertificate(2, "rootA"));
		assertArrayEquals(new String[] { "rootB" }, hsm.queryCertificates(2));
		// A deleted alias fails with -6 on both get and delete; a root certificate under type 1,
		// or a get for mine with last argument 2, is an argument error.
		assertEquals(-6, code(() -> hsm.getCertificate(2, "rootA", 0)));
		assertEquals(-6, code(() -> hsm.deleteCertificate(2, "rootA")));
		assertThrows(IllegalArgumentException.class, () -> hsm.injectRootCertificate(1, "r", root, 0));
		assertThrows(IllegalArgumentException.class, () -> hsm.getCertificate(1, "mine", 2));
	}

	@Test
	public void keepsTheUnionPayPrivateKeyOnlyOnCupTerminals() throws Exception {
		byte[] key = { 0x30, 0x01, 0x00 };
		hsm.generateKeyPair("pk2048", 1, 1024);
		// injectPrivateKey returns false unless ro.product.logo is CUP; with it set, deleting
		// pk2048 succeeds once and then returns false, and after the property is cleared the same
		// delete succeeds again.
		assertFalse(hsm.injectPrivateKey(key, 1));
		ShadowSystemProperties.override("ro.product.logo", "CUP");
		assertTrue(hsm.injectPrivateKey(key, 1));
		assertTrue(hsm.deleteKeyPair("pk2048"));
		assertFalse(hsm.deleteKeyPair("pk2048"));
		ShadowSystemProperties.override("ro.product.logo", "");
		assertTrue(hsm.deleteKeyPair("pk2048"));
	}

	@Test
	public void encryptsAndDecryptsWithSymmetricKeys() throws Exception {
		byte[] key = hex("0123456789abcdeffedcba9876543210");
		// Loads an SM4 key into index 3 with an empty final argument, after which isKeyExist(3, 0)
		// holds.
		hsm.updateSM4Key(3, key, new byte[0]);
		assertTrue(hsm.isKeyExist(3, 0));
		byte[] data = key.clone();
		// keyEncrypt works on data in place and returns 16, the byte count; with these arguments
		// and an empty last argument the result is a fixed ciphertext, and keyDecrypt restores the
		// key bytes.
		assertEquals(16, hsm.keyEncrypt(3, 0, 0, data, new byte[0]));
		assertArrayEquals(hex("681edf34d206965e86b3e94f536e4246"), data);
		hsm.keyDecrypt(3, 0, 0, data, new byte[0]);
		assertArrayEquals(key, data);
		hsm.updateKey(4, 1, key);
		// With a third argument of 1, a 16-byte zero iv is passed, and the round trip through
		// index 4 again restores the data.
		byte[] iv = new byte[16];
		hsm.keyEncrypt(4, 1, 1, data, iv);
		assertFalse(Arrays.equals(key, data));
		hsm.keyDecrypt(4, 1, 1, data, iv);
		assertArrayEquals(key, data);
		// Index 5 holds no key, so each call fails with -6; a negative index is an argument error.
		assertEquals(-6, code(() -> hsm.isKeyExist(5, 0)));
		assertEquals(-6, code(() -> hsm.keyEncrypt(5, 0, 0, data, null)));
		assertEquals(-6, code(() -> hsm.updateSM4Key(5, new byte[8], null)));
		assertThrows(IllegalArgumentException.class, () -> hsm.keyEncrypt(-1, 0, 0, data, null));
	}

	@Test
	public void encryptsTheUniqueCodeWithKeyZero() throws Exception {
		POSTerminalImpl.setAndoridContext(RuntimeEnvironment.getApplication());
		// Without key 0 the unique code is null; once key 0 is loaded it is 8 uppercase hex
		// characters, the same for the same inputs and different for another first argument.
		assertNull(hsm.getEncryptedUniqueCode("SN0001", "1234"));
		hsm.updateSM4Key(0, hex("00112233445566778899aabbccddeeff"), new byte[0]);
		String code = hsm.getEncryptedUniqueCode("SN0001", "1234");
		assertTrue(code, code.matches("[0-9A-F]{8}"));
		assertEquals(code, hsm.getEncryptedUniqueCode("SN0001", "1234"));
		assertNotEquals(code, hsm.getEncryptedUniqueCode("SN0002", "1234"));
	}
}
