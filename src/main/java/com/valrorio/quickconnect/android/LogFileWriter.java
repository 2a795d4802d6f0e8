/*
 * Acts as the crash-report sender: each report the library hands over is written as one
 * field=value line per configured field into a single text file under external storage, keeping
 * only the latest report.
 */
package com.valrorio.quickconnect.android;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class LogFileWriter implements ReportSender{
	private static final String TAG = "LoggingWriter";
	private static final String StoragePath = Environment.getExternalStorageDirectory().getPath();
	@Override
	public void send(CrashReportData report) throws ReportSenderException{
		Logging.d(TAG, "Report sender called");
		// An empty custom list falls back to the library's default mail fields; the application
		// class configures eight custom fields, so those are written instead.
		ReportField[] fields = ACRA.getConfig().customReportContent();
		if (fields.length == 0) {
			fields = ACRA.DEFAULT_MAIL_REPORT_FIELDS;
		}
		try{
			// Create directory if it does not exists.
			File directory = new File(StoragePath+"/quickconnect");
			// The result is ignored; if the directory cannot be made, opening the stream fails and
			// becomes the exception below.
			directory.mkdirs();
			Logging.d(TAG,"Directory created in "+StoragePath);
			// Create file 
			File logFile = new File(StoragePath+"/quickconnect/quickconnect_log.txt");
			logFile.delete();
			OutputStreamWriter log = new OutputStreamWriter(new FileOutputStream(logFile));
			try {
				for (ReportField field : fields) {
					log.append(field.toString()).append("=");
					log.append(report.get(field));
					log.append('\n');
				}
			} finally {
				// Closing in finally releases the file even when a field write fails.
				log.close();
			}
		}catch(IOException e){
			throw new ReportSenderException("Error in creating report", e);
		}
	}

}
