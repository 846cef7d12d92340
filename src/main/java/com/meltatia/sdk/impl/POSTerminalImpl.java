package com.meltatia.sdk.impl;

import android.content.Context;

/**
 * The terminal as the devices see it: the Android context of the app that uses the SDK. The app
 * hands it in once, before it opens a device.
 */
public class POSTerminalImpl {
	/**
	 * Static, so one context serves every device; null until setAndoridContext is called.
	 */
	private static Context context;

	public static void setAndoridContext(Context appContext) {
		context = appContext;
	}

	public static Context getAndoridContext() {
		return context;
	}
}
