/*
 * Sets up crash reporting when the process starts: the annotation picks the report fields, logcat
 * filters and a toast notice, and onCreate swaps the library's sender for LogFileWriter so reports
 * land in a local file.
 */
package com.valrorio.quickconnect.android;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

//ACRA notifications to local filesystem
@ReportsCrashes(formKey = "",
        customReportContent = { ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.DEVICE_FEATURES, ReportField.ENVIRONMENT, 
			ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.STACK_TRACE, ReportField.LOGCAT },
        logcatArguments = { "-d","-t", "8000", "-v", "long", "AndroidRuntime:E", "wpa_supplicant:D", 
			"keystore:D", "CertInstaller:D", "CredentialHelper:D", "Quick1X:V", "*:S" },
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text
        )
public class Quick1XDroidApp extends Application{
	// The library is initialized first so the configuration LogFileWriter reads through
	// ACRA.getConfig exists before any report is sent.
	@Override
	public void onCreate() {
		// The following line triggers the initialization of ACRA
		ACRA.init(this);
		// Writer for file
		LogFileWriter logWriter = new LogFileWriter();
		// Register writer
		ErrorReporter.getInstance().setReportSender(logWriter);
		super.onCreate();
	}
}
