/*
 * Exposes a hardware security module through the device API by passing each call to a matching
 * native HSMInterface function. Public operations first run the base-class guard checkNotOpened,
 * validate arguments with ParameterUtils, and log the raw native result; negative results become a
 * DeviceException. open must succeed before the other operations, because it sets the shared
 * isOpened and currentID fields, and close clears isOpened. Native byte output goes into a
 * fixed-size buffer and is copied out at the returned length. getEncryptedUniqueCode looks up a
 * key ID from a content provider, folds its input into one 16-byte block, and runs two passes
 * through calculateSM4 to produce an 8-character code.
 */
package com.meltatia.sdk.hsm.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.meltatia.DeviceException;
import com.meltatia.hsm.HSMDevice;
import com.meltatia.jniinterface.HSMInterface;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.ByteConvertStringUtil;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.ErrorCode;
import com.meltatia.sdk.util.SystemUtil;
import com.unionpay.cloudpos.hsm.HSMDeviceForUnionpay;

import javax.security.auth.x500.X500Principal;

/**
 * A single shared instance is handed out by getInstance, so open state lives in the inherited
 * isOpened and currentID fields of that one object.
 */
public class HSMDeviceImpl extends AbstractDevice implements
		HSMDeviceForUnionpay {
	public static final String APP_TAG = "HSMDeviceImpl";
	/**
	 * Created lazily on the first getInstance call and reused after that; the constructor is
	 * protected, so outside code gets the device only through getInstance.
	 */
	private static HSMDevice instance;

	protected HSMDeviceImpl() {
	}

	public static HSMDevice getInstance() {
		if (instance == null) {
			instance = new HSMDeviceImpl();
		}
		return instance;
	}

	@Override
	public void open() throws DeviceException {
		// Delegates to open(int) with logical ID 0, so both open paths run the same checks and
		// native call.
		this.open(0);
	}

	@Override
	public synchronized void close() throws DeviceException {

		Debug.debug("<<<<<hsm close");
		checkNotOpened();
		int result = HSMInterface.close();
		// isOpened is cleared before the result is checked, so the object counts as closed even
		// when the native close returns a negative code.
		isOpened = false;
		Log.d(APP_TAG, "invoke close method , result = " + result);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("hsm close>>>>>");

	}

	@Override
	public void cancelRequest() throws DeviceException {
		checkNotOpened();
		// Error code -4 is thrown on every call once the guard passes, so this operation never
		// completes normally.
		throw new DeviceException(-4);

	}

	@Override
	public void open(int logicalID) throws DeviceException {
		Debug.debug("<<<<<hsm open");
		checkOpened();
		checkDefaultID(logicalID);
		int result = HSMInterface.open();
		Log.d(APP_TAG, "invoke open method , result = " + result);
		if (result < 0) {
			// The native code is translated first, and only the translated value is compared. For
			// example, a translated -13 on any model, or -200 on a Wizarpos model, becomes
			// DeviceException(-5). Every other negative code becomes a message exception that
			// carries the raw native value.
			int errorCode = ErrorCode.transfer2SoftWareErrorCode(result);
			boolean isWizarpos = SystemUtil.isModelWizarpos();
			if ((errorCode == -13)
					|| (isWizarpos && errorCode == -200)) {
				throw new DeviceException(-5);
			} else {
				throw new DeviceException("open error! Error code = " + result);
			}
		}
		// isOpened and currentID are set only after the native open succeeds, so a failed open
		// leaves the previous state unchanged.
		isOpened = true;
		currentID = logicalID;
		Debug.debug("hsm open>>>>>");

	}

	@Override
	public boolean isTampered() throws DeviceException {
		Debug.debug("<<<<<hsm isTampered");
		checkNotOpened();
		int result = HSMInterface.isTampered();
		Log.d(APP_TAG, "invoke isTampered method , result = " + result);
		String model = SystemUtil.getSystemModel();
		// The tamper threshold depends on the model string. On "WIZARPOS_1" or "WIZARPOS 1", any
		// nonzero result counts as tampered. On other models, only values above 32768 do, so 40000
		// gives true and 100 gives false.
		if (model.equals("WIZARPOS_1")
				|| model.equals("WIZARPOS 1")) {
			Debug.debug("hsm isTampered>>>>>");
			return result != 0;
		} else {
			Debug.debug("hsm isTampered>>>>>");
			return result > 32768;
		}
	}

	/**
	 * Returns the raw native tamper value without the model-specific interpretation that
	 * isTampered applies.
	 */
	public int getIsTampered() throws DeviceException {
		checkNotOpened();
		int result = HSMInterface.isTampered();
		Log.d(APP_TAG, "invoke isTampered method , result = " + result);
		return result;
	}

	/* 生成随机数 */
	@Override
	public byte[] generateRandom(int length) throws DeviceException {
		Debug.debug("<<<<<hsm generateRandom");
		checkNotOpened();
		// The length is validated before allocation, and the native call fills the new array of
		// exactly that size in place.
		ParameterUtils.checkLengthByInt(length);
		byte[] bufRandom = new byte[length];
		int result = HSMInterface.getRandom(bufRandom, bufRandom.length);
		Log.d(APP_TAG, "invoke isTampered method , result = " + result);
		if (result < 0) {
			throw new DeviceException(-6,
					"generateRandom error! Error code = " + result);
		}
		Debug.debug("hsm generateRandom>>>>>");
		return bufRandom;
	}

	/* 生成密钥对 */
	@Override
	public void generateKeyPair(String alias, int algorithm, int keySize)
			throws DeviceException {
		Debug.debug("<<<<<hsm generateKeyPair");
		checkNotOpened();
		ParameterUtils.checkAlgorithm(algorithm);
		ParameterUtils.checkAlgorithmKeySize(keySize);
		ParameterUtils.checkAlias(alias);
		int result = HSMInterface.generateKeyPair(alias, 1, keySize);
		Log.d(APP_TAG, "invoke generateKeyPair method , result = " + result);
		if (result < 0) {

			// Native -13 maps to DeviceException(-5), the same code open uses; any other negative
			// result maps to -6 with the raw code in the message.
			if (result == -13) {
				throw new DeviceException(-5);
			} else {
				throw new DeviceException(-6,
						"generateKeyPair error! Error code = " + result);
			}

		}
		Debug.debug("hsm generateKeyPair>>>>>");

	}

	@Override
	public boolean injectPublicKeyCertificate(String alias,
			String aliasPrivateKey, byte[] bufCert, int dataFormat)
			throws DeviceException {
		Debug.debug("<<<<<hsm injectPublicKeyCertificate");
		checkNotOpened();
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkAlias(aliasPrivateKey);
		ParameterUtils.checkBuff(bufCert);
		ParameterUtils.checkCertFormat(dataFormat);
		// Both aliases, the buffer and the format are validated first, and the full length of
		// bufCert is passed to the native call. The method returns true on success; failures throw
		// rather than return false.
		int result = HSMInterface.injectPublicKeyCertificate(alias,
				aliasPrivateKey, bufCert, bufCert.length, dataFormat);
		Log.d(APP_TAG, "invoke injectPublicKeyCertificate method , result = "
				+ result);
		if (result < 0) {
			if (result == -13) {
				throw new DeviceException(-5);
			} else {

				throw new DeviceException(-6,
						"injectPublicKeyCertificate error! Error code = "
								+ result);
			}

		}
		Debug.debug("hsm injectPublicKeyCertificate>>>>>");
		return true;
	}

	@Override
	public boolean injectRootCertificate(int certType, String alias,
			byte[] bufCert, int dataFormat) throws DeviceException {
		Debug.debug("<<<<<hsm injectRootCertificate");
		checkNotOpened();
		ParameterUtils.checkRootCertType(certType);
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkBuff(bufCert);
		ParameterUtils.checkCertFormat(dataFormat);
		int result = HSMInterface.injectRootCertificate(certType, alias,
				bufCert, bufCert.length, dataFormat);
		Log.d(APP_TAG, "invoke injectRootCertificate method , result = "
				+ result);
		if (result < 0) {
			if (result == -13) {
				throw new DeviceException(-5);
			} else {
				throw new DeviceException(-6,
						"injectRootCertificate error! Error code = " + result);
			}

		}
		Debug.debug("hsm injectRootCertificate>>>>>");
		return true;
	}

	@Override
	public byte[] getCertificate(int certType, String alias, int dataFormat)
			throws DeviceException {
		Debug.debug("<<<<<hsm getCertificate");
		checkNotOpened();
		ParameterUtils.checkCertType(certType);
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkCertFormat(dataFormat);
		// The native call writes at most 8196 bytes here. Its return value is the certificate
		// length, and a result of zero or less is treated as failure, so an empty certificate
		// raises -6.
		byte[] buf = new byte[8196];
		// dataFormat 暂时没处理,固定传 0
		int result = HSMInterface.getCertificate(certType, alias, buf,
				buf.length, 0);
		Log.d(APP_TAG, "invoke getCertificate method , result = " + result);
		if (result <= 0) {
			throw new DeviceException(-6,
					"getCertificate error! Error code = " + result);
		}
		// The copy is trimmed to the returned length. For example, a 1200-byte certificate comes
		// back as a 1200-byte array, not the full 8196-byte buffer.
		byte[] tempBuf = new byte[result];
		System.arraycopy(buf, 0, tempBuf, 0, result);
		Debug.debug("hsm getCertificate>>>>>");
		return tempBuf;
	}

	@Override
	public boolean deleteCertificate(int certType, String alias)
			throws DeviceException {
		Debug.debug("<<<<<hsm deleteCertificate");
		checkNotOpened();
		ParameterUtils.checkCertType(certType);
		ParameterUtils.checkAlias(alias);
		int result = HSMInterface.deleteCertificate(certType, alias);
		Log.d(APP_TAG, "invoke getCertificate method , result = " + result);
		if (result < 0) {
			if (result == -13) {
				throw new DeviceException(-5);
			} else {
				throw new DeviceException(-6,
						"deleteCertificate error! Error code = " + result);
			}

		}
		Debug.debug("hsm deleteCertificate>>>>>");
		return true;
	}

	@Override
	public String[] queryCertificates(int certType) throws DeviceException {
		Debug.debug("<<<<<hsm queryCertificates");
		checkNotOpened();
		ParameterUtils.checkCertType(certType);
		// The native side writes the labels as one colon-separated string into this 256-byte
		// buffer and returns its length.
		byte[] data = new byte[256];
		int result = HSMInterface.queryCertLabels(certType, data, data.length);
		Log.d(APP_TAG, "invoke queryCerts method , result = " + result);
		if (result < 0) {
			if (result == -13) {
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"deleteCertificate error! Error code = " + result);
		}
		// The String is built from all 256 bytes and then cut to result characters; for
		// single-byte text the character and byte counts match. An empty result gives null rather
		// than an empty array. Output "a:b" splits into {"a", "b"}.
		String tmp = new String(data).substring(0, result);
		if (tmp.equals("")) {
			return null;
		}
		String[] certLabels = tmp.split(":");
		Debug.debug("hsm queryCertificates>>>>>");
		return certLabels;
	}

	@Override
	public boolean deleteKeyPair(String aliasPrivateKey) throws DeviceException {
		Debug.debug("<<<<<hsm deleteKeyPair");
		checkNotOpened();
		ParameterUtils.checkAlias(aliasPrivateKey);
		// On CUP-logo devices the alias "pk2048" goes to a dedicated native delete. On that path a
		// failure returns false instead of throwing, unlike the general path below.
		if (SystemUtil.isLogoCUP() && aliasPrivateKey.equals("pk2048")) {
			int result = HSMInterface.deleteUnionPayPrivateKey();
			Log.d(APP_TAG, "invoke deleteUnionPayPrivateKey method , result = "
					+ result);
			return result >= 0;
		}
		int result = HSMInterface.deleteKeyPair(aliasPrivateKey);
		Log.d(APP_TAG, "invoke deleteKeyPair method , result = " + result);
		if (result < 0) {
			if (result == -13) {
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"deleteCertificate error! Error code = " + result);
		}
		Debug.debug("hsm deleteKeyPair>>>>>");
		return true;

	}

	@Override
	public byte[] generateCSR(String aliasPrivateKey, X500Principal subject)
			throws DeviceException {
		Debug.debug("<<<<<hsm generateCSR");
		checkNotOpened();
		ParameterUtils.checkAlias(aliasPrivateKey);
		String cn = ParameterUtils.checkX500PrincipalForCN(subject);
		byte[] bufResult = new byte[8192];
		int result = -1;
		// The alias "wp_injectkey", in any letter case, takes the PIN pad CSR path, which does not
		// use the CN taken from the subject. Every other alias produces a CSR with that CN.
		if ("wp_injectkey".equalsIgnoreCase(aliasPrivateKey)) {
			result = HSMInterface.generatePINPadCSR(bufResult, bufResult.length);
		} else {
			result = HSMInterface.generateCSR(aliasPrivateKey, cn, bufResult,
					bufResult.length);	
		}	
		
		Log.d(APP_TAG, "invoke generateCSR method , result = " + result);
		// Zero or a negative value means failure. A positive value is the CSR length inside the
		// 8192-byte buffer, and the returned array is trimmed to it.
		if (result <= 0) {
			throw new DeviceException(-6,
					"deleteCertificate error! Error code = " + result);
		}
		byte[] tempData = new byte[result];
		System.arraycopy(bufResult, 0, tempData, 0, result);
		Debug.debug("hsm generateCSR>>>>>");
		return tempData;
	}

	@Override
	public byte[] encrypt(int algorithm, String aliasPrivateKey, byte[] bufPlain)
			throws DeviceException {
		Debug.debug("<<<<<hsm encrypt");
		checkNotOpened();
		ParameterUtils.checkAlias(aliasPrivateKey);
		ParameterUtils.checkAlgorithm(algorithm);
		ParameterUtils.checkBuff(bufPlain);
		// The native output is limited to this 256-byte buffer. The returned array is trimmed to
		// the length the native call reports, and a length of zero or less throws -6.
		byte[] resultData = new byte[256];
		int result = HSMInterface.doRSAEncrypt(aliasPrivateKey, bufPlain,
				resultData, resultData.length);
		Log.d(APP_TAG, "invoke doRSAEncrypt method , result = " + result);
		if (result <= 0) {
			throw new DeviceException(-6,
					"encrypt error! Error code = " + result);
		}
		byte[] tempData = new byte[result];
		System.arraycopy(resultData, 0, tempData, 0, result);
		Debug.debug("hsm encrypt>>>>>");
		return tempData;
	}

	@Override
	public byte[] decrypt(int algorithm, String aliasPrivateKey,
			byte[] bufCipher) throws DeviceException {
		Debug.debug("<<<<<hsm decrypt");
		checkNotOpened();
		ParameterUtils.checkAlias(aliasPrivateKey);
		ParameterUtils.checkAlgorithm(algorithm);
		ParameterUtils.checkBuff(bufCipher);
		// Uses the same 256-byte output limit and trimming as encrypt, with a zero-or-less length
		// treated as failure.
		byte[] resultData = new byte[256];
		int result = HSMInterface.doRSADecrypt(aliasPrivateKey, bufCipher,
				resultData, resultData.length);
		Log.d(APP_TAG, "invoke doRSAEncrypt method , result = " + result);
		if (result <= 0) {
			throw new DeviceException(-6,
					"encrypt error! Error code = " + result);
		}
		byte[] tempData = new byte[result];
		System.arraycopy(resultData, 0, tempData, 0, result);
		Debug.debug("hsm decrypt>>>>>");
		return tempData;
	}

	@Override
	public long getFreeSpace() throws DeviceException {
		checkNotOpened();
		Log.e(APP_TAG, "Programmer no implement  this method . The programmer has " + "been on the keyboard to write code. ");
		// Error -2 is thrown on every call after the guard, so no free-space value is ever
		// returned.
		throw new DeviceException(-2);

	}

	@Override
	public boolean injectPrivateKey(byte[] bufCert, int dataFormat)
			throws DeviceException {
		Debug.debug("<<<<<hsm injectPrivateKey");
		checkNotOpened();
		Log.d(APP_TAG, "invoke injectPrivateKey method dataFormat = "
				+ dataFormat);
		ParameterUtils.checkCertFormat(dataFormat);
		ParameterUtils.checkBuff(bufCert);
		// The key is stored only on CUP-logo devices, where the result is true when the native
		// return is zero or more. Other devices get false without any native call, after the
		// format and buffer checks have passed.
		if (SystemUtil.isLogoCUP()) {
			int result = HSMInterface.saveUnionPayPrivateKey(bufCert,
					bufCert.length);
			Log.e(APP_TAG, "invoke injectPrivateKey method finished:"
					+ "result " + result);
			return result >= 0;

		} else {
			Log.e(APP_TAG, "invoke injectPrivateKey method failed: moudle "
					+ "not cup.");
			Debug.debug("hsm injectPrivateKey>>>>>");
			return false;
		}
	}

	/**
	 * Log tag used by the unique-code and SM4 helpers, while most other methods log under APP_TAG.
	 */
	private static final String TAG = HSMDeviceImpl.class.getSimpleName();

	@Override
	public String getEncryptedUniqueCode(String uniqueCode, String randomFactor)
			throws DeviceException {
		Debug.debug("<<<<<hsm getEncryptedUniqueCode");
		// keyID stays 0 if the provider returns no row, returns a null cursor, or the query
		// throws. Query errors are only logged, so the later steps then run with key 0.
		int keyID = 0;

		// 从系统查询分配给apk的keyID
		Cursor cursor = null;
		try {
			Uri uri = Uri.parse("content://com.com.meltatia.terminal.provider/query");
			ContentResolver resolver = POSTerminalImpl.getAndoridContext().getContentResolver();
			String selection = "packageName" + "=?";
			cursor = resolver.query(uri, new String[]{"keyID"}, selection,
					new String[]{POSTerminalImpl.getAndoridContext().getPackageName()}, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					keyID = cursor.getInt(0);
					Log.d(TAG, String.format("find keyID : %d", keyID));
					// Only the first matching row is read; the break leaves the loop after it.
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "find sn failed:" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Log.d(TAG, "uniqueCode:" + uniqueCode);
		Log.d(TAG, "randomFactor:" + randomFactor);
		Log.d(TAG, "keyID:" + keyID);

		// The guard runs after the provider lookup, so the lookup happens even when the device
		// check then fails.
		checkNotOpened();

		try {
			// If the key is missing, the method returns null instead of throwing. A
			// NoSuchMethodException from the native layer is mapped to -2.
			boolean isKeyExist = HSMInterface.isKeyExist(keyID, 0);
			if (!isKeyExist) {
				Log.e(APP_TAG, "未注入银联统一密钥:" + keyID);
				return null;
			}
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "驱动不支持该操作.");
			e.printStackTrace();
			throw new DeviceException(-2);
		}

		String snInfo = uniqueCode + randomFactor;
		byte[] sourceBuffer = snInfo.getBytes();

		// 补零到16字节的整数倍
		int remainder = sourceBuffer.length % 16;
		if (0 != remainder) {
			Log.d(TAG, "remainder : " + remainder);
			sourceBuffer = concatBuff(sourceBuffer, new byte[16 - remainder]);
		}
		Log.d(TAG, "source:" + ByteConvertStringUtil.bytesToHexString(sourceBuffer, true));

		// 分组异或
		byte[] resultBlock = new byte[16];
		// Each 16-byte block is XORed into resultBlock. A 32-byte input gives bytes 0-15 XOR bytes
		// 16-31, and an empty input leaves all 16 bytes zero. Padding to a multiple of 16
		// guarantees the inner loop never reads past the end.
		for (int j = 0; j < sourceBuffer.length; ) {
			for (int i = 0; i < 16; i++) {
				resultBlock[i] ^= sourceBuffer[j++];
			}
		}
		String hexStr = ByteConvertStringUtil.bytesToHexString(resultBlock, true);
		// The hex text is split into its first 16 characters and the rest. The loop below reads 16
		// bytes from the encoded prefix and from the suffix, so each must encode to at least 16
		// bytes.
		String prefix = hexStr.substring(0, 16);
		String suffix = hexStr.substring(16);

		// prefix加密
		byte[] prefixBuffer = calculateSM4(prefix.getBytes(), keyID);

		// A null from calculateSM4 on the first pass makes the method return null. A null on the
		// second pass throws -6 instead.
		if (prefixBuffer != null) {
			byte[] suffixBuffer = suffix.getBytes();

			for (int i = 0; i < 16; i++) {
				resultBlock[i] = (byte) (prefixBuffer[i] ^ suffixBuffer[i]);
			}

			// 重新加密
			byte[] resultBuffer = calculateSM4(resultBlock, keyID);
			if (resultBuffer == null) {
				throw new DeviceException(-6, "getEncryptedUniqueCode error! SM4 encryption failed.");
			}
			String resultStr = ByteConvertStringUtil.bytesToHexString(resultBuffer, true);

			Debug.debug("hsm getEncryptedUniqueCode>>>>>");
			// Only the first 8 hex characters of the second SM4 output are returned, in upper
			// case.
			return resultStr.substring(0, 8).toUpperCase();
		}
		Debug.debug("hsm getEncryptedUniqueCode>>>>>");
		return null;
	}

	private byte[] calculateSM4(byte[] srcBuffer, int keyID) throws DeviceException {
		Debug.debug("<<<<<hsm calculateSM4");
		try {
			// The native call gets mode 0, key type 0 and an empty IV. On a positive result the
			// same array that was passed in is returned, so any output must be written into
			// srcBuffer itself. A zero or negative result yields null.
			int result = HSMInterface.keyEncrypt(keyID, 0, 0, srcBuffer, new byte[]{});
			if (result > 0) {
				Debug.debug("hsm calculateSM4>>>>>");
				return srcBuffer;
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			Log.e(TAG, "calculateSM4 failed! reason : not found keyEncrypt method.");
			// A NoSuchMethodException from the native layer is turned into DeviceException(-2)
			// rather than a null return.
			throw new DeviceException(-2);
		}
		Debug.debug("hsm calculateSM4>>>>> null");
		return null;
	}


	/**
	 * Joins the arrays in argument order into one new array. Lengths are summed first and then
	 * each array is copied at a running offset, so joining 20 and 12 bytes gives 32 bytes with the
	 * second array starting at index 20.
	 */
	private byte[] concatBuff(byte[]... arrs) {
		if (arrs == null || arrs.length < 1) {//参数有误
			return new byte[]{};
		}

		int tlength = 0;
		for (byte[] arr : arrs) {
			tlength += arr.length;
		}

		byte[] result = new byte[tlength];

		int startPos = 0;
		for (byte[] arr : arrs) {
			System.arraycopy(arr, 0, result, startPos, arr.length);
			startPos += arr.length;
		}

		return result;
	}

	@Override
	public boolean resetSensorStatus() throws DeviceException {
		Debug.debug("<<<<<hsm resetSensorStatus");
		checkNotOpened();
		int result = HSMInterface.resetSensorStatus();
		Log.d(APP_TAG, "hsm resetSensorStatus,result = " + result);
		Debug.debug("hsm resetSensorStatus>>>>>");
		// The method returns false rather than throwing when the native reset reports a negative
		// code.
		return result >= 0;
	}

	@Override
	public int updateKey(int keyID, int keyType, byte[] byteData)
			throws DeviceException {
		Debug.debug("<<<<<pinpad updateKey");
		checkNotOpened();
		// The keyID check runs before the native call. A NoSuchMethodException from the native
		// layer becomes -2, negative results go to throwsExceptionByErrorResult, and a nonnegative
		// result is returned unchanged.
		checkIntLess0(keyID);

		Log.e("DEBUG", "updateKey keyID = " + keyID);
		
		int result = 0;
		try {
			result = HSMInterface.updateKey(keyID, keyType, byteData);
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
			throw new DeviceException(-2);
		}
		
		Debug.debug("pinpad updateKey,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}

	@Override
	public int keyEncrypt(int keyID, int keyType, int mode,
			byte[] byteData, byte[]IV) throws DeviceException {
		Debug.debug("<<<<<pinpad keyEncrypt");
		checkNotOpened();
		checkIntLess0(keyID);

		Log.e("DEBUG", "keyEncrypt keyID = " + keyID);
		
		int result = 0;
		try {
			// The mode and IV are passed to the native layer as given, and the native result code
			// is returned as-is when it is not negative.
			result = HSMInterface.keyEncrypt(keyID, keyType, mode, byteData, IV);
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
			throw new DeviceException(-2);
		}

		Debug.debug("pinpad keyEncrypt,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}

	@Override
	public int keyDecrypt(int keyID, int keyType, int mode,
			byte[] byteData, byte[]IV) throws DeviceException {
		Debug.debug("<<<<<pinpad keyDecrypt");
		checkNotOpened();
		checkIntLess0(keyID);

		Log.e("DEBUG", "keyDecrypt keyID = " + keyID);
		
		int result = 0;
		try {
			// Uses the same error mapping as keyEncrypt: a missing native method gives -2, and a
			// negative code goes to throwsExceptionByErrorResult.
			result = HSMInterface.keyDecrypt(keyID, keyType, mode, byteData, IV);
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
			throw new DeviceException(-2);
		}
		
		Debug.debug("pinpad keyDecrypt,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;	
		}

	@Override
	public boolean isKeyExist(int keyID, int keyType)
			throws DeviceException {
		Debug.debug("<<<<<pinpad isKeyExist");
		checkNotOpened();
		checkIntLess0(keyID);

		Log.e("DEBUG", "isKeyExist keyID = " + keyID);
		
		boolean result = false;
		try {
			result = HSMInterface.isKeyExist(keyID, keyType);
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
			throw new DeviceException(-2);
		}
		
		Debug.debug("pinpad isKeyExist,result=" + result + ">>>>>");
		// A false answer is not returned directly. It is sent to throwsExceptionByErrorResult as
		// error -1, so a normal return here carries true.
		if (result == false) {
			throwsExceptionByErrorResult(-1);
		}
		return result;	
		}

	@Override
	public int updateSM4Key(int keyID, byte[] keyBuffer, byte[] signature)
			throws DeviceException {
		Debug.debug("<<<<<pinpad updateSM4Key");
		checkNotOpened();
		checkIntLess0(keyID);

		Log.e("DEBUG", "updateSM4Key keyID = " + keyID);
		
		int result = 0;
		try {
			// The key buffer and signature are passed to the native layer as given. A missing
			// native method gives -2, and a negative result is handed to
			// throwsExceptionByErrorResult.
			result = HSMInterface.updateSM4Key(keyID, keyBuffer, signature);
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
			throw new DeviceException(-2);
		}
		Debug.debug("pinpad updateSM4Key,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}
}
