package com.valrorio.quickconnect.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

/**
 * Builds the About dialog: the about text, the application version and the copyright.
 */
public class AboutDialogBuilder {

	private static final String TAG = "AboutDialogBuilder";

	public static AlertDialog create(Activity activity) {
		String version = "";
		try {
			// Flag 0 asks for no extra package details, and only versionName is read. If the
			// lookup fails, the version stays empty and the dialog is still built.
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logging.e(TAG, "Could not read the application version", e);
		}
		String message = activity.getString(R.string.abouttext) + "\n\nVersion " + version
				+ "\n\n" + activity.getString(R.string.copyright);
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.about)
				.setIcon(R.drawable.icon)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
