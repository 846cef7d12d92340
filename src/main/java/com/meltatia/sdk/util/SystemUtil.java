package com.meltatia.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;

public class SystemUtil {
	/**
	 * Compared with Build.MANUFACTURER, ignoring case.
	 */
	private static final String TERMINAL_MAKER = "meltatia";
	// The system property that names the logo the terminal carries.
	private static final String LOGO_PROPERTY = "ro.product.logo";

	/**
	 * An Android system property, "" when it is not set.
	 */
	public static String getProperty(String key) {
		String value = SystemProperties.get(key);
		// Callers can compare the result without a null check.
		return value == null ? "" : value;
	}

	public static String getSystemModel() {
		return Build.MODEL;
	}

	/**
	 * Whether this terminal is one of its maker's own models.
	 */
	public static boolean isModelWizarpos() {
		// A null Build.MANUFACTURER gives false, not an exception.
		return TERMINAL_MAKER.equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * Whether the terminal carries the China UnionPay (CUP) logo.
	 */
	public static boolean isLogoCUP() {
		// Case is ignored, so "cup" also counts.
		return getProperty(LOGO_PROPERTY).equalsIgnoreCase("CUP");
	}

	/**
	 * The version code of an installed package, -1 when it is not installed.
	 */
	public static int getAPPVersionCodeFromAPP(Context context, String packageName) {
		try {
			// Flags 0 ask for no extra package details.
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Callers test for -1 instead of catching the exception.
			return -1;
		}
	}
}
