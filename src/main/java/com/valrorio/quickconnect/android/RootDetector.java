/*
 * Runs three independent root checks, each returning true on one sign: test-keys in the build
 * tags, an su binary, or a superuser APK. Callers choose which tests to run and how to combine
 * their results.
 */
package com.valrorio.quickconnect.android;

import android.os.Build;

import java.io.File;

/**
 * Checks whether the device is rooted. Each test looks for one sign of root access.
 */
public class RootDetector {

	private static final String TAG = "RootDetector";

	// Places where rooting tools install the su binary
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
			"/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su" };

	// Superuser applications that grant root access to other apps
	private static final String[] SUPERUSER_APKS = { "/system/app/Superuser.apk",
			"/system/app/SuperSU.apk", "/system/app/SuperSU/SuperSU.apk" };

	/**
	 * The system image was signed with test keys rather than release keys
	 */
	public boolean rootDetectTest1() {
		String tags = Build.TAGS;
		// A null TAGS counts as not rooted. A value such as "release-keys" gives false and
		// "test-keys" gives true.
		boolean result = tags != null && tags.contains("test-keys");
		Logging.d(TAG, "Build tags " + tags + ", test-keys: " + result);
		return result;
	}

	/**
	 * An su binary is present on one of the usual paths
	 */
	public boolean rootDetectTest2() {
		return anyExists(SU_PATHS);
	}

	/**
	 * A superuser application is installed in the system partition
	 */
	public boolean rootDetectTest3() {
		return anyExists(SUPERUSER_APKS);
	}

	/**
	 * Stops at the first path that exists and logs it, so later paths are not probed. An empty
	 * array gives false.
	 */
	private boolean anyExists(String[] paths) {
		for (String path : paths) {
			if (new File(path).exists()) {
				Logging.d(TAG, "Found " + path);
				return true;
			}
		}
		return false;
	}
}
