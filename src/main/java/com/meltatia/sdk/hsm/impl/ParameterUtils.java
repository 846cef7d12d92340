package com.meltatia.sdk.hsm.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * The argument checks of HSMDeviceImpl; a bad argument throws IllegalArgumentException.
 */
public class ParameterUtils {
	// RSA, the one key pair algorithm of the module.
	private static final int ALGORITHM_RSA = 1;
	// Certificate types: a public key certificate of the terminal's own, and a root certificate.
	private static final int CERT_TYPE_PUBLIC_KEY = 1;
	private static final int CERT_TYPE_ROOT = 2;
	// Certificate data formats: PEM and DER.
	private static final int FORMAT_PEM = 0;
	private static final int FORMAT_DER = 1;
	// The CN in an RFC 2253 name, where a comma inside a value is escaped.
	private static final Pattern CN = Pattern.compile("(?:^|,)CN=((?:\\\\.|[^,\\\\])*)",
			Pattern.CASE_INSENSITIVE);

	private static void check(boolean valid, String message) {
		if (!valid) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void checkLengthByInt(int length) {
		// Zero and negative lengths are refused; this check sets no upper bound.
		check(length > 0, "Illegal length: " + length);
	}

	public static void checkAlgorithm(int algorithm) {
		check(algorithm == ALGORITHM_RSA, "Unknown algorithm: " + algorithm);
	}

	/**
	 * Results of these keys fit the 256-byte buffers of encrypt and decrypt.
	 */
	public static void checkAlgorithmKeySize(int keySize) {
		check(keySize == 1024 || keySize == 2048, "Illegal key size: " + keySize);
	}

	public static void checkAlias(String alias) {
		// Null and empty aliases are refused; an alias of blanks passes.
		check(alias != null && alias.length() > 0, "Illegal alias: " + alias);
	}

	public static void checkBuff(byte[] buffer) {
		check(buffer != null && buffer.length > 0, "The buffer is empty!");
	}

	public static void checkCertFormat(int dataFormat) {
		check(dataFormat == FORMAT_PEM || dataFormat == FORMAT_DER,
				"Unknown certificate format: " + dataFormat);
	}

	public static void checkRootCertType(int certType) {
		check(certType == CERT_TYPE_ROOT, "Not a root certificate type: " + certType);
	}

	public static void checkCertType(int certType) {
		check(certType == CERT_TYPE_PUBLIC_KEY || certType == CERT_TYPE_ROOT,
				"Unknown certificate type: " + certType);
	}

	/**
	 * The CN of the subject; a subject without one is refused.
	 */
	public static String checkX500PrincipalForCN(X500Principal subject) {
		check(subject != null, "The subject is null!");
		// Of several CNs, the first in RFC 2253 order is returned.
		Matcher matcher = CN.matcher(subject.getName(X500Principal.RFC2253));
		check(matcher.find(), "The subject has no CN: " + subject);
		// Drops each escaping backslash: "a\,b" becomes "a,b".
		return matcher.group(1).replaceAll("\\\\(.)", "$1");
	}
}
