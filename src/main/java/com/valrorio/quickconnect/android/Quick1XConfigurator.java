/*
 * Turns JSON network settings into a saved Android Wi-Fi profile, either WPA-PSK or 802.1X
 * enterprise, and later connects to it and checks the connection. setNetworkParams must run before
 * startConfiguring. startConfiguring then runs a chain of stages that hand off through
 * ConfigDriver and CertificateInstaller callbacks: stage A installs a CA certificate, stage B
 * installs a TLS client certificate or waits, and stage C builds and saves the WifiConfiguration.
 * Certificate installation leaves mCertName and mCertPrefix set, and setIdentitiesAndEAPConfig
 * reads them back. addOrUpdateNetwork sets the forgotWifi flag, and the configure*Network methods
 * consume it. connectToConfiguredNetwork is a separate call that cycles Wi-Fi, enables the saved
 * SSID and reports success through the driver once the connected SSID matches.
 */
package com.valrorio.quickconnect.android;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import com.valrorio.quickconnect.android.interfaces.CertificateInstaller;
import com.valrorio.quickconnect.android.interfaces.ConfigDriver;
import com.valrorio.quickconnect.android.interfaces.ResultCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMReader;

/**
 * One instance carries the state of a single configuration run across asynchronous callbacks, so
 * the JSON objects given to setNetworkParams must stay unchanged until the chain reports back.
 */
public class Quick1XConfigurator {
	private static final String TAG = "Quick1XConfigurator";
	/**
	 * Only its "name" value is read, to find the organization directory that holds the .pem and
	 * certificate.p12 files.
	 */
	private JSONObject mOrgConfig;
	/**
	 * Flat key/value settings such as "network.ssid.name" and "authentication.dot1x.eaptype"; most
	 * keys are checked with has() before use, but getString throws a JSONException for the keys
	 * read without a check.
	 */
	private JSONObject mNetworkConfig;
	/**
	 * Maps SSID to saved configuration; populateConfiguredNetworks rebuilds it, configureNetwork
	 * reads it to reuse an existing networkId, and deleteExistingNetworks prunes it.
	 */
	private Map<String, WifiConfiguration> mNetworks = new HashMap<String, WifiConfiguration>(); 
	private WifiManager mWifiManager;
	/**
	 * Set by addOrUpdateNetwork when removing an existing profile fails;
	 * configureEnterpriseNetwork and configurePSKNetwork raise the forget-network alert and then
	 * clear it.
	 */
	private boolean forgotWifi;

	public boolean isForgotWifi() {
		return forgotWifi;
	}

	private EnterpriseConfig mEnterpriseCfg = new EnterpriseConfig();
	/**
	 * Held without quotes; configureNetwork and connectToConfiguredNetwork overwrite it, and the
	 * comparisons quote it when they need to.
	 */
	private String mSSID;
	private String mNetworkName;
	/**
	 * Changed only when mIsNetworkToBeConnected is true, otherwise it keeps its earlier value for
	 * the enableNetwork call in configureNetwork.
	 */
	private int mNetworkID;
	private boolean mIsNetworkToBeConnected;
	private String mCertName;
	/**
	 * Switched to "USRCERT_" only for a non-CA certificate whose installer reports
	 * wouldMangleCertName.
	 */
	private String mCertPrefix = "CACERT_";
	/**
	 * Protects both the repacked private-key entry and the output PKCS12 store built in
	 * installTLSCertificate.
	 */
	private static final String PKCS12_PASSWORD = "";
	/**
	 * API level that decides between keystore-path certificates and in-memory certificate objects,
	 * and whether the keystore is unlocked up front.
	 */
	private static final int JELLY_BEAN_MR2=Build.VERSION_CODES.JELLY_BEAN_MR2;
	/**
	 * Receives Integer 0 from configureNetwork once the profile is saved; failures go through
	 * errorExit to the driver instead.
	 */
	private ResultCallback cb;
	private ConfigDriver mConfigDriver = null;
	
	public Quick1XConfigurator(WifiManager wifiManager, ConfigDriver driver) {
		mWifiManager = wifiManager;
		mConfigDriver = driver;
		// The enterprise helper is initialised once here, before any stage uses it.
		mEnterpriseCfg.init();
		forgotWifi = false;
	}
	
	
	/**
	 * Only stores the values without checking them; nwName later names the CA file as
	 * "<orgDir><nwName>.pem".
	 */
	public void setNetworkParams(JSONObject orgConfig, String nwName, 
	                              JSONObject nwConfig, boolean isNetworkToBeConnected) {
		mOrgConfig = orgConfig;
		mNetworkConfig = nwConfig;
		mNetworkName = nwName;
		mIsNetworkToBeConnected = isNetworkToBeConnected;
	}
	
	/**
	 * If Wi-Fi is off, it asks the driver to enable it and calls itself again from the callback,
	 * repeating until the state reads enabled. Exceptions here are only logged, so no failure
	 * reaches the driver from this method.
	 */
	public void startConfiguring(final ResultCallback cb) {
		this.cb = cb;

		if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			try {
				// On API 18 and above, unless the certificate store is "system", the keystore is
				// unlocked and stages A and B are skipped, because stage C then loads certificates
				// from files itself. A missing "device.certificatestore" key counts as not
				// "system"; for example, API 19 with "system" goes to stage A.
				if (Build.VERSION.SDK_INT >= JELLY_BEAN_MR2 && 
						!(mNetworkConfig.has("device.certificatestore") && "system".equals(mNetworkConfig.getString("device.certificatestore")))) 
				{
					mConfigDriver.unlockKeyStore(new ResultCallback() {
						
						@Override
						public void processResult(Object result) {
							Logging.d(TAG, "KeyStore is Unlocked");
							configurationStageC();
						}
					});
					
				} else {
					configurationStageA();
				}
			} catch (Exception ex) {
				Logging.e(TAG, ex.toString());
			}
		} else {
			mConfigDriver.enableWifi(new ResultCallback() {
				
				@Override
				public void processResult(Object result) {
					startConfiguring(cb);
				}
			});
		}
	}
	
	public void connectToConfiguredNetwork(String ssid) {
		// The timeout starts before the Wi-Fi cycle, so the whole disable, enable and connect
		// sequence counts against it.
		mConfigDriver.startConfigurationConnectTimeout();

		// enableConfiguredNetwork matches against the quoted form of this unquoted SSID.
		mSSID = ssid;
		
		// Turn Wifi off and back on, then enable only the configured network
		
		Logging.d(TAG, "Disabling Wifi");
		mConfigDriver.disableWifi(new ResultCallback() {
			
			@Override
			public void processResult(Object result) {
				Logging.d(TAG, "Wifi is now disabled, enabling it back");
				
				mConfigDriver.enableWifi(new ResultCallback() {

						@Override
						public void processResult(Object result) {
								mConfigDriver.updateStatusMessage("Checking connectivity ...");
								// Runs only after the driver reports Wi-Fi back on, so
								// getConfiguredNetworks sees the restarted list.
								enableConfiguredNetwork();
							}
					});
			}
		});

		
	}
	
	
	// Configuration runs in stages since certificate installation completes through callbacks
	
	private void configurationStageA() {
		Logging.d(TAG, "Configuration stage A");

		// When the certificates flag is true, stage B is reached only through the installer
		// callback in installTrustedCertificate; when the flag is missing or false, stage B runs
		// at once.
		try {
			if (mNetworkConfig.has("authentication.dot1x.eap.certificates") &&
					mNetworkConfig.getBoolean("authentication.dot1x.eap.certificates"))
			{
				Logging.d(TAG, "Trusted Certificate is to be installed");
				installTrustedCertificate();
			} else {
				Logging.d(TAG, "No Trusted Certificate to be installed");
				configurationStageB();
			}
		} catch (Exception ex) {
			Logging.e(TAG, "Error in configuration ", ex);
			errorExit();
		}
	}

	private void configurationStageB() {
		Logging.d(TAG, "Configuration stage B");

		try {
			// Evaluation stops early, so "authentication.dot1x.eaptype" is read only when
			// tlscertrcvd is true; if it is missing then, the JSONException leads to errorExit.
			if ((mNetworkConfig.has("authentication.dot1x.eap.tlscertrcvd") &&
					(mNetworkConfig.getBoolean("authentication.dot1x.eap.tlscertrcvd"))) && (mNetworkConfig.getString("authentication.dot1x.eaptype").equals("TLS"))) 
			{
				Logging.d(TAG, "TLS certificate is to be installed");
				installTLSCertificate();
			} else {
				Logging.d(TAG, "No TLS certificate to be installed");
				
				Runnable task = new Runnable() {
					@Override
					public void run() {
						configurationStageC();
					}
				};

				Logging.d(TAG, "Running rest of the configuration in delayed task");
				// Stage C starts through the driver after a 1000 ms delay rather than being called
				// directly; the install path reaches stage C from its own callback instead.
				mConfigDriver.runDelayed(task, 1000);

			}
		} catch (Exception ex) {
			Logging.e(TAG, "Error in configuration ", ex);
			errorExit();
		}
	}
	
	/**
	 * Both the keystore-unlock path and the TLS install path enter here directly, skipping
	 * whatever stages lie in between.
	 */
	private void configurationStageC() {
		Logging.d(TAG, "Configuration stage C");
		configureNetwork();
	}
	
	private void errorExit() {
		mConfigDriver.configFailure();
	}
	
	private void successExit() {
		mConfigDriver.configSuccess();
	}
	
	/**
	 * Rebuilds mNetworks keyed by unquoted SSID and removes saved profiles whose SSID is null,
	 * then persists with saveConfiguration. If the platform returns a null list, the earlier map
	 * stays in place.
	 */
	private void populateConfiguredNetworks() {
		Logging.d(TAG, "Populating network information");
		mConfigDriver.updateStatusMessage("Detecting networks ...");		
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs == null) {
			Logging.e(TAG, "Networks list is null, nothing to populate");
		} else {
			mNetworks = new HashMap<String, WifiConfiguration>();
		
			for (WifiConfiguration config: configs) {
				if (config.SSID != null) {
					Logging.i(TAG, "Existing configured network " + config.SSID + " " + config.networkId);
					Logging.d(TAG, "Configuration " + config.toString());
      			mNetworks.put(ConfigParams.unquote(config.SSID), config);
				} else {
					Logging.d(TAG, "Removing bad network with null SSID");
					mWifiManager.removeNetwork(config.networkId);
				}
			}
			
			mWifiManager.saveConfiguration();
		}
	}
	
	/**
	 * Reads "<orgDir><networkName>.pem" whole, parses it only to get the serial number and CA
	 * flag, then installs the raw PEM bytes. The installer callback continues to stage B, and any
	 * exception goes to errorExit.
	 */
	private void installTrustedCertificate() {
		try {
			Logging.d(TAG, "Installing certificate");
			mConfigDriver.updateStatusMessage("Installing certificate ...");
			
			// Read the certificate file into a buffer
			File certFile = new File(ConfigParams.getOrganizationDir(mOrgConfig.getString("name")) + 
				mNetworkName + ".pem");
			Logging.d(TAG, "Looking for certificate file " + certFile.toString());
			FileInputStream in = new FileInputStream(certFile);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
			int nRead;
			byte[] data = new byte[1024];
			try {
				while ((nRead = in.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}
			} finally {
				in.close();
			}

			buffer.flush();

			byte[] certValue = buffer.toByteArray();
			Logging.i(TAG, "Installing cert " + mNetworkConfig.getString("network.ssid.name") +
					" length " + certValue.length);

			// Defaults used when parsing fails: serial 0 gives a name suffix of "-0", and isCa
			// true keeps the CACERT_ prefix.
			BigInteger serial = BigInteger.ZERO;
			boolean isCa=true;
			try {
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate)certFactory.generateCertificate
					(new ByteArrayInputStream(certValue));

				serial = cert.getSerialNumber();
				Logging.i(TAG, "Certificate serial number : " + serial.toString());
				isCa=isCa(cert);
				if(isCa) {
					Logging.d(TAG, "Got a CA cert");
				} else {
					Logging.d(TAG, "Got a User cert");
				}
			} catch (CertificateException e) {
				Logging.w(TAG, "parseCert(): " + e);
			}

			final CertificateInstaller certInstaller = mConfigDriver.getCertificateInstaller();
			
			// For example, certificate name Corp and serial 4711 give "Corp-4711" unless the
			// installer says it would not populate the name, in which case the name stays "Corp".
			if (certInstaller.wouldNotPopulateCertName()) {
				Logging.d(TAG, "Just using SSID name for certificate name");
				mCertName = ConfigParams.getCertificateName(mNetworkConfig);
			} else {
				Logging.d(TAG, "Using SSID-serial for certificate name");
				mCertName = ConfigParams.getCertificateName(mNetworkConfig) +
				"-" + serial.toString(); 
			}

			if (!isCa) {
				if(certInstaller.wouldMangleCertName()) {
					mCertPrefix = "USRCERT_";
					Logging.d(TAG, "Using cert prefix " + mCertPrefix);
				}
			}			
			Logging.d(TAG, "Installing certificate with name " + mCertName);

			ResultCallback cb = new ResultCallback() {
				
				@Override
				public void processResult(Object result) {
					// The installer reports an Integer: 0 and -1 both let the chain continue, and
					// any other value ends it in failure. A non-Integer result would throw
					// ClassCastException here.
					if (!((Integer)result).equals(0) && 
							!((Integer)result).equals(-1))						
			    {
						errorExit();
					} else {
			      configurationStageB();
			    }
				}
			};
			
			certInstaller.installCertificate(mCertName, "CERT", certValue, cb);
			
			
		} catch (Exception ex) {
			Logging.e(TAG, "Exception in installing certificate", ex);
			errorExit();
		}
	}
	
	
	/**
	 * Returns the CA flag from the certificate's basic constraints. The extension value arrives as
	 * a DER octet string that wraps the encoded sequence, so it is unwrapped twice before being
	 * parsed. A missing extension gives null, which throws and yields false.
	 */
	private boolean isCa(X509Certificate cert) {
    boolean isCA;
		try{
    	byte[] basicConstraints=cert.getExtensionValue("2.5.29.19");
    	DERObject obj=new ASN1InputStream(basicConstraints).readObject();
    	basicConstraints=((DEROctetString) obj).getOctets();
    	DERObject dobj = new ASN1InputStream(basicConstraints).readObject();
    	BasicConstraints bc = new BasicConstraints((ASN1Sequence) dobj);
    	isCA=bc.isCA();
    }catch(Exception e){
    	isCA=false;
    }
    	
    return isCA;
	}
	
	/**
	 * Reads certificate.p12 as Base64 text, decodes it into a PKCS12 store opened with the EAP
	 * password, and copies the private-key entries into a fresh store under the single name from
	 * getCertificateName. Since every entry uses that one alias, the last private-key entry wins.
	 * The installer callback then goes straight to stage C.
	 */
	private void installTLSCertificate() {
		try {
			Logging.d(TAG, "Installing TLS certificate");
			mConfigDriver.updateStatusMessage("Installing TLS certificate ...");
			

			// Read the certificate file into a buffer

			File certFile = new File(ConfigParams.getOrganizationDir(mOrgConfig.getString("name"))+
				"certificate.p12");
			Logging.d(TAG, "Looking for certificate file " + certFile.toString());
			FileInputStream in = new FileInputStream(certFile);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int nRead;
			byte[] data = new byte[1024];
			try {
				while ((nRead = in.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}
			} finally {
				in.close();
			}
			buffer.flush();
			Logging.d(TAG,"Size of the file"+buffer.size());
			// certificate.p12 holds Base64 text, not raw PKCS#12 bytes.
			byte[] certBytes = Base64.decode(buffer.toByteArray(),Base64.DEFAULT);
			ByteArrayInputStream inbuf = new ByteArrayInputStream(certBytes);
			String password=mNetworkConfig.getString("authentication.dot1x.eap.password");
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(inbuf, password.toCharArray());
			Logging.d(TAG,"Creating temporary keystore");
			KeyStore outKeyStore = KeyStore.getInstance("PKCS12");
			// Loading with null initialises an empty store; setEntry would fail on an unloaded
			// KeyStore.
			outKeyStore.load(null, null);
			String alias;
			Enumeration<String> aliases = keyStore.aliases();
			// The same EAP password unlocks both the file and each entry in it.
			KeyStore.PasswordProtection passwordprotection= new KeyStore.PasswordProtection(password.toCharArray());
			String certName=ConfigParams.getCertificateName(mNetworkConfig);
			while(aliases.hasMoreElements())
			{
				alias = aliases.nextElement();

				KeyStore.Entry entry = keyStore.getEntry(alias, passwordprotection);

				if (entry instanceof KeyStore.PrivateKeyEntry) 
				{
				Logging.d(TAG,"Storing private key entry with alias "+certName);
				outKeyStore.setEntry(certName, entry, new KeyStore.PasswordProtection(PKCS12_PASSWORD.toCharArray()));
				}
			}
			ByteArrayOutputStream outbuf = new ByteArrayOutputStream();
			outKeyStore.store(outbuf, PKCS12_PASSWORD.toCharArray());
			byte[] certValue = outbuf.toByteArray();
			final CertificateInstaller certInstaller = mConfigDriver.getCertificateInstaller();


			ResultCallback cb = new ResultCallback() {

				@Override
				public void processResult(Object result) {
					// Uses the same 0 or -1 success rule as the CA install, but continues to stage
					// C instead of stage B.
					if (!((Integer)result).equals(0) &&
							!((Integer)result).equals(-1))												
					{
						errorExit();
					} else {
							configurationStageC();
					}
				}
			};
			certInstaller.installTlsCertificate(certName,certValue,"",cb);
		} catch (Exception ex) {
			Logging.e(TAG, "Exception in installing certificate", ex);
			errorExit();
		}
	}
	
	private void configureNetwork() {
		Logging.i(TAG, "Configuring network " + mNetworkName);
		// The order matters: the saved list is read first, then deleteExistingNetworks prunes it,
		// and only then is the SSID looked up. That way a deleted profile is added fresh instead
		// of being updated.
		populateConfiguredNetworks();
		
		mConfigDriver.updateStatusMessage("Configuring network ... ");
		
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// -1 makes addOrUpdateNetwork add a new profile unless an existing id replaces it below.
		wifiConfig.networkId = -1;
		
		try {
			// Delete existing networks (if any)
			deleteExistingNetworks();
		                       
			mSSID = mNetworkConfig.getString("network.ssid.name");
			wifiConfig.SSID = ConfigParams.quote(mSSID);
			Logging.i(TAG, "Set SSID to " + wifiConfig.SSID);
			
			if (mNetworks.containsKey(mSSID)) {
				// Modifying existing network
				Logging.i(TAG, "Network " + mSSID + " is existing");
				// A reused id sends addOrUpdateNetwork down the remove-and-re-add path.
				wifiConfig.networkId = mNetworks.get(mSSID).networkId;
			} 

			// Check if we are configuring a hidden SSID
			if ((mNetworkConfig.has("network.ssid.broadcast.hide"))  && 
					mNetworkConfig.getBoolean("network.ssid.broadcast.hide")) 
			{
				Logging.d(TAG, "Setting as hidden network");
				wifiConfig.hiddenSSID = true;
			}
    
			wifiConfig.allowedProtocols.clear();
			// Both RSN and WPA are allowed, so either protocol version can be negotiated.
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
      
			setProxySettings(wifiConfig);
			
			boolean retStatus;
			
			wifiConfig.priority = 999;

			// A missing authtype, or any value other than "PSK", is configured as an enterprise
			// network.
			if ((mNetworkConfig.has("network.ssid.authtype")) && 
					(mNetworkConfig.getString("network.ssid.authtype").equals("PSK"))) 
			{
				retStatus = configurePSKNetwork(wifiConfig);

			} else {
				retStatus = configureEnterpriseNetwork(wifiConfig);
			}
					
			// False means both the unquoted and the quoted attempts failed in addOrUpdateNetwork.
			if (retStatus == false) {
				Logging.e(TAG, "Error in configuring network");
				errorExit();
			} else {
	      Logging.d(TAG, "Saving configuration, for the network" + wifiConfig.SSID);
	      				
				if (mIsNetworkToBeConnected) {
					mNetworkID = wifiConfig.networkId;
				}
									
				// enableNetwork with true disables every other profile, and the newly saved id is
				// then disabled. The actual connection happens later in enableConfiguredNetwork,
				// which finds the profile by SSID.
				mWifiManager.enableNetwork(mNetworkID, true);
				mWifiManager.disableNetwork(wifiConfig.networkId);

				// Delay saving the configuration slightly
				try {
					// Blocks the calling thread for one second before persisting; an interruption
					// is ignored.
					Thread.sleep(1000);
				} catch (Exception ex) {
				}
		      mWifiManager.saveConfiguration();
		      mConfigDriver.updateStatusMessage("Done configuring network ...");
		      // Success here means the profile was saved, not that the device has connected.
		      cb.processResult(new Integer(0));
			} 
		} catch (Exception ex) {
			Logging.e(TAG, "Exception in configuring network", ex);
			errorExit();
		}
        
	}

	/**
	 * Sets EAP and 802.1X key management, then tries an unquoted identity setup first and a fully
	 * quoted one second. If the first attempt failed because an existing profile could not be
	 * removed, the user is first asked to forget it. The second attempt keeps the same networkId,
	 * so it tries the removal again.
	 */
	private boolean configureEnterpriseNetwork(WifiConfiguration wifiConfig) throws JSONException, CertificateException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, IOException, NoSuchProviderException
	{
		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
		setIdentitiesAndEAPConfig(wifiConfig, false);
		if (!addOrUpdateNetwork(wifiConfig)) {
			// Retry by quoting
			if(isForgotWifi()){
				Logging.d(TAG, "Raising Forget SSID alert");
				mConfigDriver.raiseAlertToForgetNetwork(wifiConfig.SSID);
				setForgotWifi(false);
			}
			
			Logging.d(TAG, "Unquoted settings failed, trying with quotes");
			
			setIdentitiesAndEAPConfig(wifiConfig, true);
			
			if (!addOrUpdateNetwork(wifiConfig)) {
				Logging.e(TAG, "Could not add/update network");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same two-try pattern as the enterprise path, applied to the passphrase: first raw, then
	 * wrapped in quotes. A missing passphrase key throws before any attempt is made.
	 */
	private boolean configurePSKNetwork(WifiConfiguration wifiConfig) throws JSONException
	{
		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		
		wifiConfig.preSharedKey = mNetworkConfig.getString("network.ssid.sharedkey.passphrase");
		
		Logging.d(TAG, "Setting PSK with quoted = false");
		if (!addOrUpdateNetwork(wifiConfig)) {
			// Retry by quoting

			if(isForgotWifi()){
				Logging.d(TAG, "Raising Forget SSID alert");
				mConfigDriver.raiseAlertToForgetNetwork(wifiConfig.SSID);
				setForgotWifi(false);
			}			
			Logging.d(TAG, "Unquoted settings failed, trying with quotes");
      wifiConfig.preSharedKey = ConfigParams.quote(mNetworkConfig.getString("network.ssid.sharedkey.passphrase"));
      
      if (!addOrUpdateNetwork(wifiConfig)) {
      	Logging.e(TAG, "Could not add/update network");
        return false;
      }
		}
		
		return true;
	}
	
	/**
	 * Fills in the CA certificate, EAP method, phase 2, identity, client certificate or password,
	 * and anonymous identity. With quoted set, string values are wrapped in quotes, but
	 * certificate objects are not.
	 */
	private void setIdentitiesAndEAPConfig(WifiConfiguration wifiConfig, boolean quoted) 
		throws JSONException, CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchProviderException
	{
    
    Logging.d(TAG, "Setting identities with quoted = " + quoted);
                                                                  
		// This path is used only below API 18, where startConfiguring always runs stage A first,
		// so mCertName is set whenever the certificates flag is true.
		String certPath = "keystore://" + mCertPrefix + mCertName;

		// A missing key means no CA certificate, as in configurationStageA.
		if(mNetworkConfig.has("authentication.dot1x.eap.certificates") &&
				mNetworkConfig.getBoolean("authentication.dot1x.eap.certificates"))
		{
			// Older platforms take a keystore path string, while API 18 and above take the parsed
			// X509Certificate read from the same .pem file as stage A.
			if(Build.VERSION.SDK_INT <JELLY_BEAN_MR2){
					mEnterpriseCfg.setCACert(wifiConfig, quoted ? 
					ConfigParams.quote(certPath) : certPath);
			}
			else{
			Logging.d(TAG, "Setting EAP Trusted cCA certificate");
			File certFile = new File(ConfigParams.getOrganizationDir(mOrgConfig.getString("name")) + 
			mNetworkName + ".pem");
      // Registering the provider again on later calls has no effect, since addProvider skips a
      // provider that is already installed.
      Security.addProvider(new BouncyCastleProvider());
      PEMReader pemReader = new PEMReader(new FileReader(certFile));
      X509Certificate cert;
      try {
        cert = (X509Certificate) pemReader.readObject();
      } finally {
        pemReader.close();
      }
			mEnterpriseCfg.setCaCert(wifiConfig, cert);
			}
		}
		
		// A missing eaptype throws, and the exception reaches configureNetwork, which calls
		// errorExit.
		String eap = mNetworkConfig.getString("authentication.dot1x.eaptype");

		// Only the listed method and phase 2 names are mapped; any other value leaves that part of
		// the configuration unset, without an error.
		if (eap.equals("PEAP")) {
			Logging.d(TAG, "Setting EAP PEAP");
			mEnterpriseCfg.setEapType(wifiConfig, EnterpriseConfig.EAP.PEAP);
				
			if (mNetworkConfig.has("authentication.dot1x.eap.phase2")) {
				String phase2 = mNetworkConfig.getString("authentication.dot1x.eap.phase2");
				Logging.d(TAG, "Phase2 config setting " + phase2);
				
				if (phase2.equals("MSCHAPv2")) {
					Logging.d(TAG, "Setting EAP MSCHAPV2");
					mEnterpriseCfg.setPhase2Type(wifiConfig, EnterpriseConfig.EAP_PHASE2.MSCHAPV2, quoted);
				} else if (phase2.equals("GTC")) {
					Logging.d(TAG, "Setting EAP GTC");
					mEnterpriseCfg.setPhase2Type(wifiConfig, EnterpriseConfig.EAP_PHASE2.GTC, quoted);
				}
			}
		} else if (eap.equals("TTLS")) {
			Logging.d(TAG, "Setting EAP TTLS");
			mEnterpriseCfg.setEapType(wifiConfig, EnterpriseConfig.EAP.TTLS);
			
			if (mNetworkConfig.has("authentication.dot1x.eap.phase2")) {
				String phase2 = mNetworkConfig.getString("authentication.dot1x.eap.phase2");
				Logging.d(TAG, "Phase2 config setting " + phase2);
				
				if (phase2.equals("MSCHAPv2")) {
					Logging.d(TAG, "Setting EAP MSCHAPV2");
					mEnterpriseCfg.setPhase2Type(wifiConfig, EnterpriseConfig.EAP_PHASE2.TTLS_MSCHAPV2, quoted);
				} else if(phase2.equals("PAP")) {	
					Logging.d(TAG, "Setting PAP");
					mEnterpriseCfg.setPhase2Type(wifiConfig, EnterpriseConfig.EAP_PHASE2.PAP, quoted);
				} else if (phase2.equals("GTC")) {
					Logging.d(TAG, "Setting EAP GTC");
					mEnterpriseCfg.setPhase2Type(wifiConfig, EnterpriseConfig.EAP_PHASE2.TTLS_GTC, quoted);
				}
			}
			
		} else if (eap.equals("TLS")) {
			Logging.d(TAG, "Setting EAP TLS");
			mEnterpriseCfg.setEapType(wifiConfig, EnterpriseConfig.EAP.TLS);
			mEnterpriseCfg.setPhase2Type(wifiConfig, EnterpriseConfig.EAP_PHASE2.NONE, quoted);
		} 

		if (mNetworkConfig.has("authentication.dot1x.eap.identity")) {
			String identity = mNetworkConfig.getString("authentication.dot1x.eap.identity");

			// For TLS, cut an mdps_generic identity at its first ':'
			if (eap.equals("TLS")) {
				if (identity.contains("mdps_generic")) {
					Logging.d(TAG, "Stripping mdps_generic part from identity");
					// For example, "user01:mdps_generic" becomes "user01". An identity containing
					// mdps_generic but no ':' makes indexOf return -1, so substring throws.
					identity = identity.substring(0, identity.indexOf(':'));
				}
			}
			Logging.d(TAG, "Setting Identity " + identity);
			mEnterpriseCfg.setIdentity(wifiConfig, quoted ? ConfigParams.quote(identity) : identity);
		}
		
		// TLS uses a client certificate instead of a password. On API 18 and above it takes the
		// key and certificate from the first private-key entry in certificate.p12, and sets
		// nothing if there is none. Below that it refers to the installed certificate by name.
		if(eap.equals("TLS"))
    {
      Logging.d(TAG, "Setting EAP TLS client certificate");
      if(Build.VERSION.SDK_INT >= JELLY_BEAN_MR2)
      {
      	File certFile = new File(ConfigParams.getOrganizationDir(mOrgConfig.getString("name"))+
				"certificate.p12");
				FileInputStream in = new FileInputStream(certFile);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
				int nRead;
				byte[] data = new byte[1024];
				try {
					while ((nRead = in.read(data, 0, data.length)) != -1) {
						buffer.write(data, 0, nRead);
					}
				} finally {
					in.close();
				}
				buffer.flush();
				
				byte[] certBytes = Base64.decode(buffer.toByteArray(),Base64.DEFAULT);
				ByteArrayInputStream inbuf = new ByteArrayInputStream(certBytes);
				
				Logging.d(TAG,""+inbuf.available());
				String password=mNetworkConfig.getString("authentication.dot1x.eap.password");
				KeyStore.PasswordProtection passwordprotection= new KeyStore.PasswordProtection(password.toCharArray());
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				// The same Base64 decoding as installTLSCertificate, so both methods expect the
				// same file format.
				keyStore.load(inbuf, passwordprotection.getPassword());
				Enumeration<String> aliases = keyStore.aliases();
				String alias;
				PrivateKey userkey = null;
        X509Certificate usercertificate = null;
        
				while(aliases.hasMoreElements())
				{
					alias = aliases.nextElement();
        	Logging.d(TAG, "extracted alias = "+alias);
        	if(keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
        	{
          	Logging.d(TAG, "Found private Key entry");
						KeyStore.Entry entry = keyStore.getEntry(alias, passwordprotection);
						Logging.d(TAG, "extracted alias = "+alias+" entry = "+entry.getClass());
						
						KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
						
						userkey = privateKeyEntry.getPrivateKey();
            usercertificate = (X509Certificate)privateKeyEntry.getCertificate();
            // Only the first private-key entry is used; any later ones are ignored.
            break;
					}
				
				}
			if(userkey != null && usercertificate != null)
				mEnterpriseCfg.setClientCert(wifiConfig,userkey, usercertificate);
      }
			else
        mEnterpriseCfg.setClientCert(wifiConfig, ConfigParams.getCertificateName(mNetworkConfig), quoted);
    }
    else
    {
      // Non-TLS methods get the password only if the key exists; otherwise none is set.
      if (mNetworkConfig.has("authentication.dot1x.eap.password")) {
        Logging.d(TAG, "Setting password");
        String password =  mNetworkConfig.getString("authentication.dot1x.eap.password");
        mEnterpriseCfg.setPassword(wifiConfig, quoted ? ConfigParams.quote(password) : password);
      }
    }
		// Applied for every EAP type whenever the key is present.
		if (mNetworkConfig.has("authentication.dot1x.eap.outeridentity")) {
			String anonymousIdentity = mNetworkConfig.getString("authentication.dot1x.eap.outeridentity");
			Logging.d(TAG, "Setting anonymous identity " + anonymousIdentity);
			
			mEnterpriseCfg.setAnonymousIdentity(wifiConfig,
 				quoted ? ConfigParams.quote(anonymousIdentity) : anonymousIdentity);
		}
	
	}
	
	/**
	 * Only the value "Manual" installs a proxy; any other value, or a missing key, clears proxy
	 * settings. A missing or non-numeric port throws a JSONException. The method always returns
	 * true.
	 */
	private boolean setProxySettings(WifiConfiguration wifiConfig) throws JSONException {
		if (mNetworkConfig.has("network.ssid.proxy")) {
			if (mNetworkConfig.getString("network.ssid.proxy").equals("Manual")) {
				String proxyHost = mNetworkConfig.getString("network.ssid.proxy.manual.server");
				int proxyPort = mNetworkConfig.getInt("network.ssid.proxy.manual.port");
				
				Logging.d(TAG, "Setting proxy server " + proxyHost + " Port " + proxyPort);
				mEnterpriseCfg.setProxySettings(wifiConfig, proxyHost, proxyPort, mWifiManager);
			} else {
				Logging.d(TAG, "Proxy settings not needed, resetting");
				mEnterpriseCfg.resetProxySettings(wifiConfig);
			}
		} else {
			Logging.d(TAG, "Proxy settings not needed, resetting");
			mEnterpriseCfg.resetProxySettings(wifiConfig);
		}
		
		return true;
	}
	
	/**
	 * Removes the saved profiles named in a comma-separated list, matching each name exactly
	 * against the unquoted keys. For example, "Guest, Lab" yields " Lab", whose leading space does
	 * not match "Lab". Errors are logged and swallowed, and the method always returns true.
	 */
	private boolean deleteExistingNetworks() {
		try {
			if (mNetworkConfig.has("global.deleteprofiles")) {
				String profiles = mNetworkConfig.getString("global.deleteprofiles");
				Logging.d(TAG, "Profiles to be deleted: " + profiles);
				
				for (String ssid: profiles.split(",")) {
					Logging.i(TAG, ssid + " profile is set to be deleted");

					if (mNetworks.containsKey(ssid)) {
						int networkId = mNetworks.get(ssid).networkId;
						// The map entry is dropped only when removal succeeds. If removal fails,
						// the entry stays, and configureNetwork can still pick up its old id.
						if (mWifiManager.removeNetwork(networkId)) {
							// A removed profile is no longer there to update
							mNetworks.remove(ssid);
						}
						Logging.i(TAG, "Removed config for profile " + ssid);
					} else {
						Logging.i(TAG,ssid + " configuration does not exist, no need to delete.");
					}
				}
				
			} else {
				Logging.d(TAG, "No profiles configured to be deleted");
			}
		} catch (Exception ex) {
			Logging.e(TAG, "Error in handling delete profiles", ex);
		}
		
		return true;
	}
	
	
	// Returns true if adding or updating the network succeeded, false otherwise
	     
	private boolean addOrUpdateNetwork(WifiConfiguration wifiConfig) throws JSONException {
		// A negative networkId means add a new profile; otherwise the old one is disconnected,
		// removed, saved and re-added, since the profile is replaced rather than updated in place.
		// Success stores the platform's new id back into wifiConfig.
		boolean result = false;
		if (wifiConfig.networkId < 0) {
			Logging.i(TAG, "Adding new network " + mSSID);
		
			int netId = mWifiManager.addNetwork(wifiConfig);
			if (netId < 0) {
				Logging.e(TAG,"Could not add wireless network");		
			} else {
				wifiConfig.networkId = netId;
				mNetworks.put(wifiConfig.SSID, wifiConfig);
				result = true;
			}					
			
		} else {
			Logging.i(TAG, "Network config for " + mSSID + " already exists, updating");
			// We should delete the existing config and add new one
			mWifiManager.disconnect();
			
			if (mWifiManager.removeNetwork(wifiConfig.networkId)) {
				Logging.d(TAG, "Removed existing config, saving configuration");
				mWifiManager.saveConfiguration();
				
				// Delay saving the configuration slightly
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {	
				}
				
				// Add new one
				Logging.i(TAG, "Adding new network " + mSSID);
				// The id is reset before addNetwork, and the id addNetwork returns replaces it.
				wifiConfig.networkId = 0;
				int netId = mWifiManager.addNetwork(wifiConfig);
				if (netId < 0) {
					Logging.e(TAG,"Could not add wireless network");		
				} else {
					wifiConfig.networkId = netId;
					mNetworks.put(wifiConfig.SSID, wifiConfig);
					result = true;
				}
			} else {
				Logging.d(TAG, "Could not remove existing network");
					Logging.d(TAG, "Trying to manually forget the existing network");
					// Marks that the user must forget the network manually; result stays false, so
					// the caller makes its quoted retry.
					setForgotWifi(true);
					
				}
		}
		return result;
	}
	
	
	
	/**
	 * Finds the saved profile whose SSID equals the quoted mSSID, makes it the only enabled
	 * network, reassociates and waits through the driver. It returns after the first match; if
	 * there is no match, it fails through errorExit.
	 */
	private void enableConfiguredNetwork() {
		Logging.d(TAG, "Enabling configured network");		
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
	
		Logging.d(TAG, "Number of configured networks " + configs.size());
		Logging.d(TAG, mSSID);
		for (WifiConfiguration config: configs) {
			Logging.d(TAG, "Configured network " + config.SSID);
	 			Logging.d(TAG, "Configuration is " + config.toString());
	 			if ((config.SSID != null) && config.SSID.equals(ConfigParams.quote(mSSID))) {
	 				Logging.i(TAG, "Enabling configured network " + mSSID);
			
					Logging.d(TAG, "Configuration is " + config.toString());
					mWifiManager.disconnect();
					mWifiManager.enableNetwork(config.networkId, true);
					
					Logging.d(TAG, "Asking the phone to reconnect");
							mWifiManager.reassociate();
					
					Logging.d(TAG, "Waiting for network connection");
					mConfigDriver.waitNetworkConnect(new ResultCallback() {
						
						@Override
						public void processResult(Object result) {
							// successExit is reached only when the connected SSID matches;
							// otherwise nothing is reported from this callback.
							if (checkNetworkConnection()) {
					    	successExit();
					    }
						}
					});
					return;
	 			}
		}
		
		Logging.d(TAG, "Could not find configured network in the list");
		
		errorExit();
	}
	
	
	/**
	 * Re-enables all profiles first, as a side effect, then accepts the connected SSID in either
	 * bare or quoted form. For example, with mSSID Corp, both Corp and "Corp" with quotes return
	 * true, while a null SSID returns false.
	 */
	public boolean checkNetworkConnection() {
		boolean result = true;

		WifiInfo info = mWifiManager.getConnectionInfo();
		String ssid = info.getSSID();
		Logging.i(TAG, "Connected SSID is " + ssid);
		
		enableAllNetworks();
		
		Logging.d(TAG, "Comparing " + ssid + " to " + mSSID);
		if ((ssid == null) || (!ssid.equals(mSSID))) {
			Logging.d(TAG, "Comparing " + ssid + " to " + ConfigParams.quote(mSSID));
			if ((ssid == null) || (!ssid.equals(ConfigParams.quote(mSSID)))) {
				Logging.e(TAG, "Connect SSID is not the expected one");
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Passing false for disableOthers re-enables every profile without making any one of them
	 * exclusive, undoing the enable-only-one step in enableConfiguredNetwork.
	 */
	public void enableAllNetworks() {
		Logging.d(TAG, "Enabling all configured networks");
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();

		if (configs == null) {
			Logging.e(TAG,"Networks list is null, nothing to enable");
		} else {		
      for (WifiConfiguration config: configs) {
        Logging.i(TAG, "Enabling configured network " + config.SSID);
				mWifiManager.enableNetwork(config.networkId, false);			
			}		
		}
	}
	
	public void setForgotWifi(boolean forgotWifi) {
		if(forgotWifi)
			this.forgotWifi = true;
		else
			this.forgotWifi = false;
	}

	
	/**
	 * Replaces the manager used by every later platform call, including callbacks that have not
	 * fired yet.
	 */
	public void setWifiManager(WifiManager mWifiManager) {
		this.mWifiManager = mWifiManager;
	}
}
