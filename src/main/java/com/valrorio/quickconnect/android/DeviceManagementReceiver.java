/*
 * Device-admin receiver whose component the certificate installer asks the user to enable.
 * Enabling and disabling only write a debug log line, so granting or revoking admin rights starts
 * no work here.
 */
package com.valrorio.quickconnect.android;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Device administrator component that EDMCertInstaller asks the user to enable before installing
 * certificates through the device management API.
 */
public class DeviceManagementReceiver extends DeviceAdminReceiver {

	private static final String TAG = "DeviceManagementReceiver";

	@Override
	public void onEnabled(Context context, Intent intent) {
		Logging.d(TAG, "Device administration enabled");
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Logging.d(TAG, "Device administration disabled");
	}
}
