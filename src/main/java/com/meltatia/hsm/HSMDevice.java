/*
 * Declares the secure module's contract: open and close, tamper state, random bytes, key pairs
 * addressed by alias, certificate signing requests, encryption and decryption, and certificates
 * stored by type and alias, each failing with DeviceException.
 */
package com.meltatia.hsm;

import com.meltatia.DeviceException;

import javax.security.auth.x500.X500Principal;

/**
 * The terminal's secure module: its tamper state, random numbers, RSA key pairs and
 * certificates.
 */
public interface HSMDevice {
	void open() throws DeviceException;

	void open(int logicalID) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	boolean isTampered() throws DeviceException;

	boolean resetSensorStatus() throws DeviceException;

	byte[] generateRandom(int length) throws DeviceException;

	/**
	 * ParameterUtils accepts only algorithm 1 and key sizes 1024 or 2048, as in the example's call
	 * with 1 and 2048.
	 */
	void generateKeyPair(String alias, int algorithm, int keySize) throws DeviceException;

	boolean deleteKeyPair(String aliasPrivateKey) throws DeviceException;

	byte[] generateCSR(String aliasPrivateKey, X500Principal subject) throws DeviceException;

	byte[] encrypt(int algorithm, String aliasPrivateKey, byte[] bufPlain) throws DeviceException;

	byte[] decrypt(int algorithm, String aliasPrivateKey, byte[] bufCipher) throws DeviceException;

	boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] bufCert,
			int dataFormat) throws DeviceException;

	/**
	 * ParameterUtils.checkRootCertType accepts only type 2, while checkCertType accepts 1 and 2;
	 * checkCertFormat accepts formats 0 and 1.
	 */
	boolean injectRootCertificate(int certType, String alias, byte[] bufCert, int dataFormat)
			throws DeviceException;

	byte[] getCertificate(int certType, String alias, int dataFormat) throws DeviceException;

	boolean deleteCertificate(int certType, String alias) throws DeviceException;

	String[] queryCertificates(int certType) throws DeviceException;

	long getFreeSpace() throws DeviceException;
}
