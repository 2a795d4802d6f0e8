/*
 * Holds the JSON keys and fixed values of the provisioning format, plus small static helpers other
 * classes use to read and store it. The keys name entries in the organization object, in each
 * network object and at the config's top level; the helpers supply defaults, quote and unquote
 * strings, extract the SSID and build paths under PATH. PATH is a mutable static that must be set
 * before getOrganizationDir runs, otherwise the path starts with the text null.
 */
package com.valrorio.quickconnect.android;

import android.net.wifi.WifiManager;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParams {

	//
	// ****** Provisioning parameters and descriptions
	//

	// Path of the organization directory
	public static String PATH;

	// QuickConnect mode - denotes onboard and standalone provisioning
	public static final String CFG_QC_MODE_ONBOARD		= "onboard";
	public static final String CFG_QC_MODE_STANDALONE	= "standalone";

	//
	// ***** Organization connfiguration
	//
	// ORGANIZATION = string containing the organization name and its configuration in
	// JSON format
	//
	// ORG_NAME = (string) Organization name
	// ORG_LOGO = (boolean) Logo flag, true if the organization has an
	// organization logo
	// ORG_LOGO_URL = (string) If logo is true, this parameter contains the URL
	// to download the logo from. Default is <url>/logo.bin
	// ORG_HELPDESK_URL = (string) HelpDesk URL
	// ORG_PASSWD_URL = (string) Password reset URL
	// NETWORKS = (list of strings) Networks allowed by the organization
	//
	public static final String CFG_ORGANIZATION = "q1x.organization";
	/**
	 * This and the keys that follow, down to the networks list, are read from inside the
	 * organization object, not from the top level.
	 */
	public static final String CFG_ORG_NAME = "name";
	public static final String CFG_ORG_LOGO = "logo";
	public static final String CFG_ORG_LOGO_URL = "logoUrl";
	public static final String CFG_ORG_HELPDESK_URL = "helpdeskUrl";
	public static final String CFG_ORG_PASSWD_URL = "passwordUrl";
	/**
	 * Used when the organization name is empty; ConfigDownloader writes it back into the stored
	 * JSON.
	 */
	public static final String CFG_ORG_DEFAULTNAME = "Organization";
	/**
	 * List of network names in the organization object; each name is also a top-level config key
	 * holding that network's settings.
	 */
	public static final String CFG_NETWORKS = "q1x.networks";
	public static final String CFG_NWDESCR = "description";

	//
	// ******* Network specific parameters - NW
	//

	//
	// ******* Network global parameters
	//
	public static final String CFG_MODE = "network.mode";
	public static final String CFG_DELETEPROFILES = "global.deleteprofiles";
	public static final String CFG_DISALLOWROOTED = "network.global.disallowrooteddevices";


	//  url containing the network profile, used for onboard provisioning
	public static final String CFG_ONBOARD_NETWORK_URL = "network.url";

	// one-time-password needs to be passed to zconsole
	public static final String CFG_OTP = "network.otp";

	//
	// ******* network SSID and security parameters
	//
	public static final String CFG_NWSSID = "network.ssid.name";
	public static final String CFG_NWHIDDEN = "network.ssid.broadcast.hide";
	public static final String CFG_AUTOJOIN = "network.ssid.autojoin";
	public static final String CFG_NWTYPE = "network.ssid.networktype";
	public static final String CFG_NWTYPE_WPA = "WPA";
	public static final String CFG_NWTYPE_WPA2 = "WPA2";
	public static final String CFG_SHAREDKEY = "network.ssid.sharedkey.passphrase";
	public static final String CFG_AUTHTYPE = "network.ssid.authtype";
	public static final String CFG_AUTHTYPE_PSK = "PSK";
	public static final String CFG_AUTHTYPE_ENTERPRISE = "Enterprise";
	public static final String CFG_PROXY = "network.ssid.proxy";
	public static final String CFG_PROXY_NONE = "None";
	public static final String CFG_PROXY_MANUAL = "Manual";
	public static final String CFG_PROXY_HOST = "network.ssid.proxy.manual.server";
	public static final String CFG_PROXY_PORT = "network.ssid.proxy.manual.port";

	//
	// ****** (server) Certificate installation parameters
	//
	public static final String CFG_NWCERTIFICATE = "authentication.dot1x.eap.certificates";
	public static final String CFG_NWTLSCERTRCVD = "authentication.dot1x.eap.tlscertrcvd";
	public static final String CFG_CERTSTORE = "device.certificatestore";

	//
	// ****** EAP Method parameters and configuration
	//
	public static final String CFG_NWEAP = "authentication.dot1x.eaptype";
	public static final String CFG_EAP_PEAP = "PEAP";
	public static final String CFG_EAP_TTLS = "TTLS";
	public static final String CFG_EAP_TLS = "TLS";
	public static final String CFG_PHASE2_MSCHAPV2 = "MSCHAPv2";
	public static final String CFG_PHASE2_GTC = "GTC";
	public static final String CFG_PHASE2_PAP = "PAP";
	public static final String CFG_NWVALIDATESVRCERT = "validate_server_certificate";
	public static final String CFG_NWPHASE2 = "authentication.dot1x.eap.phase2";
	public static final String CFG_NWANONYMOUS = "authentication.dot1x.eap.outeridentity";
	public static final String CFG_NWIDENTITY = "authentication.dot1x.eap.identity";
	public static final String CFG_NWPASSWORD = "authentication.dot1x.eap.password";
	public static final String CFG_NWMDPSURL = "mdps_url";

	/**
	 * Returns the default value for a property
	 *
	 * @param property
	 *            Name of the property
	 * @return Value of the default property
	 */
	public static String defaultValueFor(String property) {
		// Only network type, EAP method and phase 2 have defaults; any other property returns
		// null, and a null property throws NullPointerException from equals.
		String value = null;

		if (property.equals(ConfigParams.CFG_NWTYPE)) {
			// Network security type - default is "WPA"
			value = ConfigParams.CFG_NWTYPE_WPA;

		} else if (property.equals(ConfigParams.CFG_NWEAP)) {
			// Network EAP method - default is "PEAP"
			value = ConfigParams.CFG_EAP_PEAP;

		} else if (property.equals(ConfigParams.CFG_NWPHASE2)) {
			// Network Auth method - default is "MSCHAPv2"
			value = ConfigParams.CFG_PHASE2_MSCHAPV2;

		}

		return value;
	}

	/**
	 * Obtain the wifi state display string from the state integer
	 *
	 * @param state
	 *            Wifi state as an integer
	 * @return String representation of the Wifi state
	 */
	public static String getWifiStateString(int state) {

		// Any other state, such as WIFI_STATE_UNKNOWN, returns an empty string rather than null.
		String stateString = "";

		if (state == WifiManager.WIFI_STATE_DISABLING) {
			stateString = "WIFI_STATE_DISABLING";

		} else if (state == WifiManager.WIFI_STATE_DISABLED) {
			stateString = "WIFI_STATE_DISABLED";

		} else if (state == WifiManager.WIFI_STATE_ENABLING) {
			stateString = "WIFI_STATE_ENABLING";

		} else if (state == WifiManager.WIFI_STATE_ENABLED) {
			stateString = "WIFI_STATE_ENABLED";

		}

		return stateString;
	}

	/**
	 * Returns the quoted string for the FW parameters - "<string>"
	 *
	 * @param string
	 *            Quote this parameter with ""
	 * @return Quoted string
	 */
	public static String quote(String string) {
		// For example quote("corp") gives "\"corp\"", which unquote turns back into corp.
		return "\"" + string + "\"";
	}

	/**
	 * Retrieves the SSID from the JSON network configuration string
	 *
	 * @return SSID of the network
	 */
	static String getSSID(String nwConfigStr) {

		// Returns null when the text is not valid JSON or lacks the SSID key, because the
		// JSONException is swallowed.
		String ssid = null;

		try {
			JSONObject nwConfig = new JSONObject(nwConfigStr);
			ssid = nwConfig.getString(ConfigParams.CFG_NWSSID);

		} catch (JSONException e) {
		}

		return ssid;
	}

	/**
	 * Constructs and returns the certificate name for the network
	 * configuration.
	 *
	 * @param nwConfig
	 *            JSONObject containing the config parameters of the network
	 * @return Certificate name as a string
	 * @throws JSONException
	 *             Throws exception if ssid parameter is missing, should not
	 */
	static String getCertificateName(JSONObject nwConfig) throws JSONException {

		// Dots become hyphens, e.g. SSID corp.wifi gives certificate name corp-wifi; a missing
		// SSID throws JSONException.
		return nwConfig.getString(ConfigParams.CFG_NWSSID).replace('.', '-');
	}

	/**
	 * Construct the storage directory for the organization
	 *
	 * @param orgname
	 *            Name of the organization
	 * @return String denoting the filesystem path of the organization storage
	 */
	static String getOrganizationDir(String orgname) {

		// Slashes become underscores so the name stays one path segment, e.g. PATH /data/q/ and
		// name A/B give /data/q/A_B/.
		return PATH + orgname.replace("/", "_") + "/";
	}

	/**
	 * A file in the organization directory
	 *
	 * @param orgDir
	 *            Organization directory, as getOrganizationDir gives it
	 * @param name
	 *            File name, made from a network name
	 * @return The file, kept inside the directory
	 * @throws IOException
	 *             Throws exception if the name leads out of the directory
	 */
	static File getOrganizationFile(String orgDir, String name) throws IOException {

		// Both paths are made canonical, resolving .. and symbolic links, and the file's parent
		// must equal the directory itself, so names such as ../x or sub/x throw IOException.
		File dir = new File(orgDir).getCanonicalFile();
		File file = new File(dir, name).getCanonicalFile();
		if (!dir.equals(file.getParentFile())) {
			throw new IOException("File name " + name + " leads out of the organization directory");
		}
		return file;
	}

	/**
	 * Removes the quotes from the string. Quick Connect firmware uses extra
	 * double-quotes for alphanumeric strings
	 *
	 * @param s
	 *            string that may be enclosed in quotes
	 * @return String that is stripped of quote, if present
	 */
	static String unquote(String s) {

		int n = s.length();

		// Strips one pair only when the string has at least two characters and begins and ends
		// with a quote, so "\"a\"" gives a, while a lone quote or an inner quote is left
		// unchanged.
		if (n > 1 && s.charAt(0) == '"' && s.charAt(n - 1) == '"') {
			// Return a substring that removes the quotes
			return s.substring(1, n - 1);
		} else {
			// No need to remove quotes, the string does not contain them
			return s;
		}
	}

}
