/*
 * Installs CA and TLS client certificates on Android by building a credential-install Intent and
 * handing it to the ConfigDriver, choosing the Intent form by API level. Each install call first
 * stores its callback, name and Intent in instance fields, then asks the driver to unlock the key
 * store; the nested callbacks read those fields later, so a second call made before the first
 * completes replaces them. At API 10 and below a PKCS#12 bundle is opened locally and its key and
 * certificate are passed as PEM; above that the bundle is passed to the system as is. An
 * information dialog comes before the Intent whenever wouldNotPopulateCertName reports true.
 */
package com.valrorio.quickconnect.android;

import android.content.Intent;
import android.os.Build;

import com.valrorio.quickconnect.android.interfaces.CertificateInstaller;
import com.valrorio.quickconnect.android.interfaces.ConfigDriver;
import com.valrorio.quickconnect.android.interfaces.ResultCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.openssl.PEMWriter;

public class AndroidCertInstaller implements CertificateInstaller {

	private static final String TAG = "CertificateInstaller";

	/**
	 * Callback for the current install, kept so the nested unlock and dialog callbacks can hand it
	 * to triggerIntent; each install call replaces it.
	 */
	ResultCallback mCertInstallCb = null;

	ConfigDriver mConfigDriver = null;

	/**
	 * Intent built by the latest install call and fired only after the key store is unlocked and
	 * any dialog is dismissed.
	 */
	Intent mInstallIntent = null;

	/**
	 * Name of the certificate being installed, substituted for $1 in the prompt strings; the
	 * legacy TLS path does not set it.
	 */
	String mCertName = null;

	/**
	 * Certificate installer
	 * 
	 * @param driver
	 *            Configuration driver
	 */
	public AndroidCertInstaller(ConfigDriver driver) {
		mConfigDriver = driver;
	}

	@Override
	public void installCertificate(String name, String type, byte[] data,
			ResultCallback cb) {

		Logging.d(TAG, "Installing certificate " + name);

		// save the data for result processing
		mCertInstallCb = cb;

		mCertName = name;

		// Check if we need to use SYSTEM_INSTALL for the certificate
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// API levels up to GINGERBREAD_MR1 (10) use SYSTEM_INSTALL with the name built into
			// the extra key; later levels use INSTALL with the name in a separate extra.
			Logging.d(TAG,
					"Android version <= 2.3.3 using SYSTEM_INSTALL to install certificate");

			// setup SYSTEM_INSTALL intent
			mInstallIntent = new Intent("android.credentials.SYSTEM_INSTALL");
			// The key embeds the name, e.g. name corp gives the key CACERT_corp; the value is the
			// raw certificate bytes.
			mInstallIntent.putExtra("CACERT_" + name, data);
		} else {
			Logging.d(TAG,
					"Android version >= 3.0 using CREDENTIALS_INSTALL to install certificate");

			// setup CREDENTIALS_INSTALL intent
			mInstallIntent = new Intent("android.credentials.INSTALL");
			mInstallIntent.putExtra("CERT", data);

			// use name will get mangled
			mInstallIntent.putExtra("name", name);
		}

		// Both branches unlock the key store before firing the Intent; they differ only in whether
		// a dialog asking the user to type the name comes first.
		if (wouldNotPopulateCertName()) {
			// Certificate name needs to be specified by the user

			// Unlock the keystore first
			mConfigDriver.unlockKeyStore(new ResultCallback() {

				// Runs once the key store is unlocked; the result object is ignored.
				@Override
				public void processResult(Object obj) {

					Logging.d(TAG, "Showing infodialog to enter certificate name");
					// Show the message to the user first
					String msg = mConfigDriver.getResourceString(R.string.enter_cert_name);
					// The resource text's $1 placeholder is replaced by the certificate name, e.g.
					// a template ending in "$1" with name corp ends in "corp".
					msg = msg.replace("$1", mCertName);
					mConfigDriver.showInfoDialog(msg, new ResultCallback() {

						// Fires the Intent only after the user dismisses the dialog, passing the
						// caller's callback through so it receives the install result.
						@Override
						public void processResult(Object obj) {

							// Called after the user presses the Ok button on
							// the dialog
							mConfigDriver.triggerIntent(mInstallIntent, mCertInstallCb);
						}
					});
				}
			});

		} else {
			// Certificate name not required. Certificate name is populated
			// automatically from Intent. Just install the certificate as is

			// Unlock the keystore first
			mConfigDriver.unlockKeyStore(new ResultCallback() {

				@Override
				public void processResult(Object obj) {

					// Just straight up install the certificate using the
					// install intent
					mConfigDriver.triggerIntent(mInstallIntent, mCertInstallCb);
				}
			});
		}
	}

	/**
	 * Installs a PKCS#12 client bundle: at API 10 and below it is split locally into PEM key and
	 * certificate, above that the whole bundle goes under the PKCS12 extra.
	 */
	@Override
	public void installTlsCertificate(String name, byte[] data, String password,
			ResultCallback cb) {

		// Check if we need to use SYSTEM_INSTALL for the certificate
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			Logging.d(TAG,
					"Android version <= 2.3.3 using SYSTEM_INSTALL to install certificate");

			// Handle the legacy install
			installTlsCertificateLegacy(name, data, password, cb);
		} else {
			Logging.d(TAG,
					"Android version >= 3.0 using CREDENTIALS_INSTALL to install certificate");

			// save the data for result processing
			mCertInstallCb = cb;

			mCertName = name;

			// setup CREDENTIALS_INSTALL intent
			mInstallIntent = new Intent("android.credentials.INSTALL");
			// The bundle bytes are passed unopened; the password argument is not forwarded on this
			// path.
			mInstallIntent.putExtra("PKCS12", data);
			mInstallIntent.putExtra("name", name);
			Logging.d(TAG, mCertName);

			// Unlock the keystore first
			mConfigDriver.unlockKeyStore(new ResultCallback() {

				@Override
				public void processResult(Object obj) {

					Logging.d(TAG,
							"Trying TLS certificate installation with credentials install intent");

					// Give a generic message to the user
					String msg = mConfigDriver.getResourceString(R.string.personal_cert_install);

					// The personal-certificate message is always shown; where the name is not
					// filled in, the name prompt is appended after a space, so the user still sees
					// a single dialog.
					if (wouldNotPopulateCertName()) {
						// Certificate name is not populated. Show that message
						// as well
						String certNamePrompt = mConfigDriver.getResourceString(R.string.enter_pkcs12_name);
						certNamePrompt = certNamePrompt.replace("$1", mCertName);

						msg = msg + " " + certNamePrompt;
					}

					mConfigDriver.showInfoDialog(msg, new ResultCallback() {

						@Override
						public void processResult(Object obj) {

							// Called after the user presses the Ok button on
							// the dialog
							mConfigDriver.triggerIntent(mInstallIntent,
									mCertInstallCb);
						}
					});
				}
			});
		}
	}

	/**
	 * Opens the bundle with the password, takes the key and certificate of the first private-key
	 * entry, and sends both as PEM. Any failure, including a wrong or null password, no key entry
	 * or a PEM error, calls cb with 1 without unlocking the key store.
	 */
	private void installTlsCertificateLegacy(String name, byte[] data, String password,
			ResultCallback cb) {

		// save the data for result processing
		mCertInstallCb = cb;

		try {
			// Decrypt the p12 file
			KeyStore p12 = KeyStore.getInstance("PKCS12");
			// The same password protects both the store load and each entry read through getEntry.
			KeyStore.PasswordProtection keyPassword = new KeyStore.PasswordProtection(
					password.toCharArray());

			// Load the certificates and the private key
			p12.load(new ByteArrayInputStream(data), keyPassword.getPassword());

			X509Certificate userCert = null;

			PrivateKey userKey = null;

			// Read through all the aliases. There should only be one for a TLS
			// certificate
			for (Enumeration<String> aliases = p12.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();

				// Get a protected key entry
				KeyStore.Entry entry = p12.getEntry(alias, keyPassword);

				Logging.d(TAG,
						"extracted alias = " + alias + " entry = "
								+ entry.getClass());

				// Only a private-key entry carries both the key and its certificate; other entries
				// are skipped and the first private-key entry wins.
				if (entry instanceof KeyStore.PrivateKeyEntry) {
					// This contains the cert and the key

					// Get the entry
					KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) entry;

					// Extract the key
					userKey = pkEntry.getPrivateKey();

					// Extract the cert
					userCert = (X509Certificate) pkEntry.getCertificate();

					// Break out of loop
					break;
				}
			}

			if (userCert != null && userKey != null) {
				// We have the key and the cert lets install it

				mInstallIntent = new Intent("android.credentials.SYSTEM_INSTALL");
				// Each part gets its own extra whose key embeds the name, e.g. name corp gives
				// USRCERT_corp and USRPKEY_corp.
				mInstallIntent.putExtra("USRCERT_" + name, convertToPem(userCert));
				mInstallIntent.putExtra("USRPKEY_" + name, convertToPem(userKey));

				mConfigDriver.unlockKeyStore(new ResultCallback() {
					@Override
					public void processResult(Object obj) {
						Logging.d(TAG,
								"Trying TLS certificate installation with system install intent");
						mConfigDriver.triggerIntent(mInstallIntent, mCertInstallCb);
					}
				});
			} else {
				Logging.e(TAG, "Could not extract certificate and private key");

				// Signal some failure
				cb.processResult(1);
				return;
			}

		} catch (Exception e) {
			Logging.e(TAG, "Error in extracting certificates", e);

			// Signal some failure
			cb.processResult(1);
		}
	}

	@Override
	public boolean wouldMangleCertName() {

		// Depends only on the API level: true from HONEYCOMB (11) upward, the same level where
		// installCertificate switches to the INSTALL action.
		boolean mangles = false;

		// On Android 3.x (>=11 api level) CertInstaller uses "inspect"
		// certificates to get a descriptive name for the certificate.
		// This name is run through some transformations that can make it a
		// weird base64 string
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Logging.d(TAG, "Running on >=3.X. CertInstaller will mangle cert name");

			mangles = true;
		}

		return mangles;
	}

	@Override
	public boolean wouldNotPopulateCertName() {

		boolean notPopulated = false;

		// True only when the manufacturer string equals HTC exactly, case-sensitive, on API 11 or
		// higher; every other device gets false.
		if (Build.MANUFACTURER.equals("HTC") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// HTC does not show a dialog to pick a certificate name on
			// Honeycomb like the other Androids. We need to ask the user to
			// enter the name

			Logging.d(TAG,
					"Running on HTC Android >=3.X certificate name won't be populated. Need to show info dialog");

			notPopulated = true;
		}

		return notPopulated;
	}

	/**
	 * Convert the given java object to PEM format using the BouncyCastle
	 * PemWriter utility
	 * 
	 * @param obj
	 *            Object to convert
	 * @return A byte array in PEM format
	 * @throws IOException
	 */
	private byte[] convertToPem(Object obj) throws IOException {

		try {
			// Writes obj through PEMWriter into an in-memory buffer; the OutputStreamWriter
			// encodes the text with the platform default charset.
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(bao);

			PEMWriter pw = new PEMWriter(osw);

			pw.writeObject(obj);

			// The close operation flushes my data
			pw.close();

			return bao.toByteArray();

		} catch (IOException ie) {
			Logging.e(TAG, "Error in converting to PEM");
			// The exception is logged and rethrown, so the legacy install's catch reports failure
			// through its callback.
			throw ie;
		}
	}

}
