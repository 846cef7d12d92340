/*
 * Adds UnionPay operations to HSMDevice, so an implementation must provide both sets: injecting a
 * private key, encrypting a unique code with a random factor, and symmetric keys, including SM4
 * keys checked against a signature, that are updated, looked up and used for encryption and
 * decryption by key ID and key type.
 */
package com.unionpay.cloudpos.hsm;

import com.meltatia.DeviceException;
import com.meltatia.hsm.HSMDevice;

/**
 * The secure module's UnionPay operations: the UnionPay private key, symmetric keys and the
 * encrypted unique code.
 */
public interface HSMDeviceForUnionpay extends HSMDevice {
	boolean injectPrivateKey(byte[] bufCert, int dataFormat) throws DeviceException;

	String getEncryptedUniqueCode(String uniqueCode, String randomFactor) throws DeviceException;

	int updateKey(int keyID, int keyType, byte[] byteData) throws DeviceException;

	int updateSM4Key(int keyID, byte[] keyBuffer, byte[] signature) throws DeviceException;

	boolean isKeyExist(int keyID, int keyType) throws DeviceException;

	int keyEncrypt(int keyID, int keyType, int mode, byte[] byteData, byte[] IV)
			throws DeviceException;

	int keyDecrypt(int keyID, int keyType, int mode, byte[] byteData, byte[] IV)
			throws DeviceException;
}
