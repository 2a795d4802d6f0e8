/*
 * Installs certificates through a vendor device-policy extension after asking the user to make
 * this app a device admin. Each install method builds a CertificateConfig in a shared field,
 * stores the caller's callback, and has the driver launch the admin-enable intent. When that
 * intent returns, the stored config goes to the extension. The outcome arrives later as an
 * ERROR_STATUS broadcast; the receiver registered in the constructor maps its code to 0 or 1 for
 * the stored callback. Because config and callback live in fields, a second install started before
 * that broadcast replaces the first one's.
 */
package com.valrorio.quickconnect.android;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valrorio.quickconnect.android.interfaces.CertificateInstaller;
import com.valrorio.quickconnect.android.interfaces.ConfigDriver;
import com.valrorio.quickconnect.android.interfaces.ResultCallback;
import com.motorola.app.admin.CertificateConfig;
import com.motorola.app.admin.DevicePolicyManagerExt;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class EDMCertInstaller implements CertificateInstaller {

	private static final String TAG = "EDMCertificateInstaller";
	Context mContext;
	ConfigDriver mDriver;
	DevicePolicyManager mDPM;
	DevicePolicyManagerExt mDPMExt;
	CertificateConfig mCertConfig;
	ComponentName mDeviceManager;
	DeviceManagementReceiver mDeviceManagementReceiver;
	
	ResultCallback mResultCb;
	BroadcastReceiver mResultStatusReceiver;
	
	public EDMCertInstaller(Context context, ConfigDriver driver) {
		
		mDriver = driver;
		mContext = context;
		// A null manager is only logged, and construction still completes.
		mDPM = (DevicePolicyManager) mContext.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (mDPM == null) {
			Logging.e(TAG, "Device Policy Manager is null");
		} else {
			Logging.d(TAG, "Acquired Device Policy Manager");
		}
		mDPMExt = new DevicePolicyManagerExt();
		mDeviceManager = new ComponentName(mContext, DeviceManagementReceiver.class);
		
		Logging.d(TAG, "Registering ERROR_STATUS Receiver");
		mResultStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				handleResultStatus(i);
			}			
		};
		// Registered before any install can start, so every status broadcast reaches
		// handleResultStatus.
		mContext.registerReceiver(mResultStatusReceiver, 
				new IntentFilter("mot.app.admin.edm.ERROR_STATUS"));
	}

	@Override
	public void installCertificate(String name, 
			String type,
			byte[] rawData, ResultCallback cb) {
		
		Logging.d(TAG, "Installing Certificate " + name);
		byte [] certByteStream;
		// Parsing and re-encoding turns the input into DER bytes for the config. On a parse error
		// the callback gets 1 at once, and no admin prompt is shown.
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate)cf.generateCertificate(
					new ByteArrayInputStream(rawData));
			certByteStream = cert.getEncoded();
		} catch (CertificateException e) {
			Logging.w(TAG, "parseCert(): " + e);
			cb.processResult(new Integer(1));
			return;
		}
		
		mCertConfig = new CertificateConfig();
		mCertConfig.setCertificateId(name);
		mCertConfig.setCertType(type);
		mCertConfig.setData(certByteStream);
		mCertConfig.setPassword("");
		
		// Saved before the prompt so handleResultStatus can report to it later.
		mResultCb = cb;
		Intent enableAdminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        enableAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceManager);
        
        Logging.d(TAG, "Launching admin enable intent");
        mDriver.triggerIntent(enableAdminIntent, new ResultCallback() {
			@Override
			public void processResult(Object arg) {
				Logging.d(TAG, "Handling admin enabling result");
				// The arg is not inspected, so the install is requested whatever the prompt
				// returned. Its outcome comes back only through the ERROR_STATUS broadcast.
				mDPMExt.installCertificate(mCertConfig, mDPM);
			}
        });

	}
	
	@Override
	public void installTlsCertificate(String name, byte[] rawData, String password, ResultCallback cb) {
		Logging.d(TAG, "Installing TLS certificate using device admin");
		
		// Unlike installCertificate, rawData is passed on unparsed as a PKCS12 bundle unlocked by
		// the given password.
		mCertConfig = new CertificateConfig();
		mCertConfig.setCertificateId(name);
		mCertConfig.setCertType("PKCS12");
		mCertConfig.setData(rawData);
		mCertConfig.setPassword(password);
		
		mResultCb = cb;
		Intent enableAdminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        enableAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceManager);
        
        Logging.d(TAG, "Launching admin enable intent");
        mDriver.triggerIntent(enableAdminIntent, new ResultCallback() {
			@Override
			public void processResult(Object arg) {
				Logging.d(TAG, "Handling admin enabling result");
				mDPMExt.installCertificate(mCertConfig, mDPM);
			}
        });
	}

	@Override
	public boolean wouldMangleCertName() {
		return true;
	}

	@Override
	public boolean wouldNotPopulateCertName() {
		return false;
	}
	
	private void handleResultStatus(Intent i) {

		final String ERROR_CODE = "error_code";
		
		// A broadcast without the extra reads as 0 and is treated as success.
		int errorCode = i.getIntExtra(ERROR_CODE, 0);
		switch(errorCode) {
		
		case 0:
			Logging.d(TAG, "Successfully installed cert");
			break;
		case -5001:
			Logging.e(TAG, "EDM_ERROR_STATUS_CERT_INVALID_ARGUMENTS");
			break;
		case -5002:
			Logging.e(TAG, "EDM_ERROR_STATUS_CERT_CANCELLED");
			break;
		case -5003:
			Logging.e(TAG, "EDM_ERROR_STATUS_CERT_WRONG_PASSWORD_OR_INVALID_DATA");
			break;
		case -5004:
			Logging.e(TAG, "EDM_ERROR_STATUS_CERT_INVALID_CERTNAME");
			break;
		case -5005:
			Logging.e(TAG, "EDM_ERROR_STATUS_CERT_EMPTY_CERTDATA");
			break;
		case -5006:
			Logging.e(TAG, "EDM_ERROR_STATUS_CERT_INVALID_CERTTYPE");
			
			Logging.d(TAG, "Ignoring this error as it is being fired because of Moto bug");
			// Returning here skips the callback, so the caller is not told anything for this code.
			return;
			
		case -5007:
			Logging.e(TAG, "EDM_ERROR_STATUS_CERT_UNABLE_TO_SAVE_CERTIFICATE");
			break;
		case -5008:
			Logging.e(TAG, "EDM_ERROR_STATUS_CERT_TOO_LARGE_CERTIFICATE");
			break;
		case -5009:
			Logging.e(TAG, "EDM_ERROR_STATUS_CERT_DELETION_FAILED");
			break;
		// Unknown codes are not logged but still reach the callback as failure 1.
		default:
			break;
		
		}
		
		// This stays null until the first install, so a broadcast that arrives before one is only
		// logged.
		if(mResultCb != null) {
			if(errorCode == 0) {
				mResultCb.processResult(new Integer(0));
			} else {
				mResultCb.processResult(new Integer(1));
			}
		}
	}
}
