/*
 * Wraps the platform log so every message goes out under one shared tag, with the caller's tag put
 * in front of the text.
 */
package com.valrorio.quickconnect.android;

import android.util.Log;

public class Logging {
	public static final String TAG = "Quick1X";
	public static void d(String tag, String str) {
		Log.d(TAG, tag+ ": " +str);
	}

	public static void i(String tag, String str) {
		Log.i(TAG, tag + ": " + str);
	}

	public static void w(String tag, String str) {
		Log.w(TAG, tag + ": " + str);
	}

	public static void e(String tag, String str) {
		Log.e(TAG, tag + ": " + str);
	}
	
	public static void e(String tag, String str, Throwable err) {
		Log.e(TAG, tag + ": " + str, err);
	}
}
