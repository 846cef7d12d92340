package com.meltatia.jniinterface;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the terminal's secure module and its native library, in plain Java: RSA key pairs
 * by alias, certificates by type and alias, symmetric keys by key ID and type (type 0 SM4, other
 * types AES; mode 0 ECB, other modes CBC), the UnionPay private key and the tamper value. A
 * caller sets the tamper value with setTamper, and with refuseAccess(true) the module refuses to
 * open for this app. updateSM4Key keeps the key without checking its signature. Failures are
 * negative errno values.
 */
public class HSMInterface {
	private static final int ENOENT = -2;
	private static final int EACCES = -13;
	private static final int EINVAL = -22;
	private static final int ENOSPC = -28;
	// The certificate type under which injectPublicKeyCertificate keeps certificates.
	private static final int CERT_TYPE_PUBLIC_KEY = 1;
	private static final Provider BC = new BouncyCastleProvider();

	private static final Map<String, KeyPair> keyPairs = new HashMap<String, KeyPair>();
	private static final Map<Integer, Map<String, byte[]>> certificates = new HashMap<Integer, Map<String, byte[]>>();
	private static final Map<String, byte[]> keys = new HashMap<String, byte[]>();
	private static KeyPair pinPadKeyPair;
	private static byte[] unionPayPrivateKey;
	private static int tamper;
	private static boolean accessRefused;

	public static synchronized void setTamper(int value) {
		tamper = value;
	}

	public static synchronized void refuseAccess(boolean refused) {
		accessRefused = refused;
	}

	public static synchronized int open() {
		return accessRefused ? EACCES : 0;
	}

	public static int close() {
		return 0;
	}

	public static synchronized int isTampered() {
		return tamper;
	}

	public static synchronized int resetSensorStatus() {
		tamper = 0;
		return 0;
	}

	public static int getRandom(byte[] buffer, int length) {
		byte[] random = new byte[length];
		new SecureRandom().nextBytes(random);
		System.arraycopy(random, 0, buffer, 0, length);
		return length;
	}

	/**
	 * Algorithm 1 is RSA, the only one.
	 */
	public static synchronized int generateKeyPair(String alias, int algorithm, int keySize) {
		KeyPair keyPair = algorithm == 1 ? rsaKeyPair(keySize) : null;
		if (keyPair == null) {
			return EINVAL;
		}
		keyPairs.put(alias, keyPair);
		return 0;
	}

	private static KeyPair rsaKeyPair(int keySize) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(keySize);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	public static synchronized int deleteKeyPair(String alias) {
		return keyPairs.remove(alias) == null ? ENOENT : 0;
	}

	private static int copy(byte[] data, byte[] buffer, int length) {
		if (data.length > length) {
			return ENOSPC;
		}
		System.arraycopy(data, 0, buffer, 0, data.length);
		return data.length;
	}

	private static int rsa(int mode, String alias, byte[] input, byte[] output, int length) {
		KeyPair keyPair = keyPairs.get(alias);
		if (keyPair == null) {
			return ENOENT;
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? keyPair.getPublic() : keyPair.getPrivate());
			return copy(cipher.doFinal(input), output, length);
		} catch (GeneralSecurityException e) {
			return EINVAL;
		}
	}

	public static synchronized int doRSAEncrypt(String alias, byte[] plain, byte[] output, int length) {
		return rsa(Cipher.ENCRYPT_MODE, alias, plain, output, length);
	}

	public static synchronized int doRSADecrypt(String alias, byte[] cipher, byte[] output, int length) {
		return rsa(Cipher.DECRYPT_MODE, alias, cipher, output, length);
	}

	/**
	 * A PKCS#10 request (DER) for the subject CN=cn, signed with the key pair.
	 */
	private static int csr(KeyPair keyPair, String cn, byte[] buffer, int length) {
		try {
			byte[] request = new JcaPKCS10CertificationRequestBuilder(
					new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, cn).build(),
					keyPair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()))
					.getEncoded();
			return copy(request, buffer, length);
		} catch (Exception e) {
			return EINVAL;
		}
	}

	public static synchronized int generateCSR(String alias, String cn, byte[] buffer, int length) {
		KeyPair keyPair = keyPairs.get(alias);
		return keyPair == null ? ENOENT : csr(keyPair, cn, buffer, length);
	}

	/**
	 * A request for the module's own key pair, which it makes on first use.
	 */
	public static synchronized int generatePINPadCSR(byte[] buffer, int length) {
		if (pinPadKeyPair == null) {
			pinPadKeyPair = rsaKeyPair(2048);
		}
		return csr(pinPadKeyPair, "PIN pad", buffer, length);
	}

	private static Map<String, byte[]> certificates(int certType) {
		return certificates.computeIfAbsent(certType, type -> new LinkedHashMap<String, byte[]>());
	}

	public static synchronized int injectPublicKeyCertificate(String alias, String aliasPrivateKey,
			byte[] cert, int length, int dataFormat) {
		return injectRootCertificate(CERT_TYPE_PUBLIC_KEY, alias, cert, length, dataFormat);
	}

	public static synchronized int injectRootCertificate(int certType, String alias, byte[] cert,
			int length, int dataFormat) {
		byte[] copy = new byte[length];
		System.arraycopy(cert, 0, copy, 0, length);
		certificates(certType).put(alias, copy);
		return 0;
	}

	public static synchronized int getCertificate(int certType, String alias, byte[] buffer, int length,
			int dataFormat) {
		byte[] cert = certificates(certType).get(alias);
		return cert == null ? ENOENT : copy(cert, buffer, length);
	}

	public static synchronized int deleteCertificate(int certType, String alias) {
		return certificates(certType).remove(alias) == null ? ENOENT : 0;
	}

	/**
	 * The labels of one type joined by ':'; 0 when there are none.
	 */
	public static synchronized int queryCertLabels(int certType, byte[] buffer, int length) {
		String labels = String.join(":", certificates(certType).keySet());
		return copy(labels.getBytes(StandardCharsets.UTF_8), buffer, length);
	}

	public static synchronized int saveUnionPayPrivateKey(byte[] key, int length) {
		unionPayPrivateKey = new byte[length];
		System.arraycopy(key, 0, unionPayPrivateKey, 0, length);
		return 0;
	}

	public static synchronized int deleteUnionPayPrivateKey() {
		if (unionPayPrivateKey == null) {
			return ENOENT;
		}
		unionPayPrivateKey = null;
		return 0;
	}

	public static synchronized boolean isKeyExist(int keyID, int keyType) throws NoSuchMethodException {
		return keys.containsKey(keyID + "/" + keyType);
	}

	public static synchronized int updateKey(int keyID, int keyType, byte[] key) throws NoSuchMethodException {
		if (crypt(Cipher.ENCRYPT_MODE, keyType, 0, key, new byte[0], null) < 0) {
			return EINVAL;
		}
		keys.put(keyID + "/" + keyType, key.clone());
		return 0;
	}

	public static int updateSM4Key(int keyID, byte[] key, byte[] signature) throws NoSuchMethodException {
		return updateKey(keyID, 0, key);
	}

	/**
	 * Encrypts or decrypts data in place, without padding; returns its length.
	 */
	private static int crypt(int cipherMode, int keyType, int mode, byte[] key, byte[] data, byte[] iv) {
		if (key == null) {
			return ENOENT;
		}
		try {
			String algorithm = keyType == 0 ? "SM4" : "AES";
			Cipher cipher = Cipher.getInstance(algorithm + (mode == 0 ? "/ECB/NoPadding" : "/CBC/NoPadding"), BC);
			SecretKeySpec spec = new SecretKeySpec(key, algorithm);
			if (mode == 0) {
				cipher.init(cipherMode, spec);
			} else {
				cipher.init(cipherMode, spec, new IvParameterSpec(iv));
			}
			byte[] result = cipher.doFinal(data);
			System.arraycopy(result, 0, data, 0, data.length);
			return data.length;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return EINVAL;
		}
	}

	public static synchronized int keyEncrypt(int keyID, int keyType, int mode, byte[] data, byte[] iv)
			throws NoSuchMethodException {
		return crypt(Cipher.ENCRYPT_MODE, keyType, mode, keys.get(keyID + "/" + keyType), data, iv);
	}

	public static synchronized int keyDecrypt(int keyID, int keyType, int mode, byte[] data, byte[] iv)
			throws NoSuchMethodException {
		return crypt(Cipher.DECRYPT_MODE, keyType, mode, keys.get(keyID + "/" + keyType), data, iv);
	}
}
