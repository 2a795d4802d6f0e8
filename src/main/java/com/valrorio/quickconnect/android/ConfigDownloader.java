/*
 * Loads a JSON provisioning configuration from a file path, content URI or web URL carried by an
 * Intent and stores it through Quick1XDbAdapter. getNetworkConfig opens the stream, reads it into
 * a string and records mode, onboard URL and OTP in fields for the getters. It then calls
 * parseAndStoreOrganizationConfig, which writes the organization and its networks, empties the
 * organization directory and downloads the logo and network certificates into it. mWebPath is the
 * base for those downloads; it is set from a config URL or a logo URL, and while it is null the
 * downloads are skipped. Fields persist across calls, so the getters return values from the latest
 * config that carried them.
 */
package com.valrorio.quickconnect.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDownloader {

	private static final String TAG = "ConfigDownloader";

	/**
	 * Folder part of the last config or logo URL, always ending in '/', e.g. a/b/cfg.json gives
	 * a/b/; getFileFromUrl appends file names to it.
	 */
	private String mWebPath;

	/**
	 * Organization directory from ConfigParams.getOrganizationDir, set during parsing and used as
	 * the target for every downloaded file.
	 */
	private String mOrgDir;

	// qcMode denotes quick connect mode.
	//  - "onboard" referes to provisioning fetched from a Zconsole
	//	- "standalone" referes to provisioning supplied by the config or cloud services.
	// it defaults to standalone
	private String qcMode = ConfigParams.CFG_QC_MODE_STANDALONE;

	// networkUrl is the actual hotspot url. The url is present only when qcMode = onBoard
	private String networkUrl;

	// otp denotes one time password which needs to be passed to zconsole ( onboard RAPs )
	private String otp;

    /**
     * Adapter supplied by the caller; this class creates, updates and deletes rows through it but
     * never opens or closes it.
     */
    private Quick1XDbAdapter mDbHelper;

    /**
     * Needed only for content URIs, to grant read permission and open the stream.
     */
    private Context ctx;

	/**
	 * Configuration downloader.
	 *
	 * @param dbHelper existing database adapter for storing the downloaded config
	 * @param context context used to read content URIs
	 */
	public ConfigDownloader(Quick1XDbAdapter dbHelper, Context context) {
		this.mDbHelper = dbHelper;
		ctx = context;
	}

	/**
	 * Gets the network config from the url, file or Uri
	 *
	 * @param i Intent invoked with
	 * @return The name of the organization
	 * @throws MalformedURLException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws JSONException
	 * @throws Quick1XException
	 */
	public String getNetworkConfig(Intent i) throws MalformedURLException, FileNotFoundException, IOException, JSONException,
			Quick1XException, URISyntaxException {
		// Returns null without reading anything when the Intent has no data scheme; otherwise
		// returns the organization name of the parsed config.
		String orgName = null;
        String config = null;
        JSONObject configObj;
        InputStream in;

        String scheme = i.getScheme();
        if ( scheme == null ) {
            Logging.i(TAG, "Application is not invoked with config URI");
            return null;
        }

        Logging.i(TAG, "Application invoked with Intent scheme - " + scheme);

        // The file and content schemes are matched exactly; any other scheme, such as http or
        // https, is treated as a URL.
        if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
            String fileUrl = i.getData().getEncodedPath();
            // The encoded path is URL-decoded before opening, so %20 in it becomes a space and so
            // does '+'.
            String file = URLDecoder.decode(fileUrl);
            Logging.i(TAG, "Invoked with SCHEME_FILE file= " + fileUrl + " decoded= " + file);
            in = getNetworkConfigFromFile(file);

        } else if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
            Uri uri = i.getData();
            Logging.i(TAG, "Invoked with SCHEME_CONTENT uri= " + uri);
            in = getNetworkConfigFromContentUri(uri);

        } else {
            String url = i.getDataString();
            Logging.i(TAG, "Invoked with SCHEME_URL url= " + url);
            in = getNetworkConfigFromUrl(url);
        }

        // convertStreamToString closes the stream even when reading fails.
        config = convertStreamToString(in);
        // The configuration may hold passwords and the OTP, so only its size is logged
        Logging.d(TAG, "Configuration received, length " + config.length());

        // A body that is not a JSON object throws JSONException to the caller before any field or
        // database row changes.
        configObj = new JSONObject(config);

        //check if quickConnect mode has been mentioned in the config
        if( configObj.has(ConfigParams.CFG_MODE) ){

        	// Mode, onboard URL and OTP keep their earlier values when a new config omits them.
        	qcMode = configObj.getString(ConfigParams.CFG_MODE);
        }

        //look for any onboard network url.
        if( configObj.has(ConfigParams.CFG_ONBOARD_NETWORK_URL) ){

        	networkUrl = configObj.getString(ConfigParams.CFG_ONBOARD_NETWORK_URL);
        }

        //look for OTP, required for https connection
        if( configObj.has(ConfigParams.CFG_OTP) ){

        	otp = configObj.getString(ConfigParams.CFG_OTP);
        }

        //Parse and store the configuration in db
        orgName = parseAndStoreOrganizationConfig(configObj);

        return orgName;
	}

	/**
	 * Gets the network config from the file
	 *
	 * @param file
	 *            File containing the configuration in JSON format
	 * @return InputStream to the file after opening from the FileNotFound
	 *         exception
	 * @throws FileNotFoundException
	 */
	public InputStream getNetworkConfigFromFile(String file) throws FileNotFoundException {

		return new FileInputStream(file);
	}

    /**
     * Gets the network config from the content
     *
     * @param uri
     *            Uri containing the configuration in JSON format
     * @return InputStream to the file after opening from the FileNotFound
     *         exception
     * @throws FileNotFoundException
     */
    public InputStream getNetworkConfigFromContentUri(Uri uri) throws FileNotFoundException {
        // Grants this app's own package read access to the URI before opening it through the
        // content resolver.
        ctx.grantUriPermission(ctx.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return ctx.getContentResolver().openInputStream(uri);
    }

	/**
	 * Gets the network config from the url
	 *
	 * @param url
	 *            File containing the configuration in JSON format
	 * @return InputStream to the url after opening from the MalformedURL and
	 *         IO exception
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws JSONException
	 * @throws Quick1XException
	 */
	public InputStream getNetworkConfigFromUrl(String url) throws MalformedURLException, IOException, JSONException,
			Quick1XException, URISyntaxException {
        // Returns null when url is null; otherwise returns a buffered stream over the connection's
        // response, which the caller must close.
        InputStream in = null;

		if (url == null) {
			Logging.i(TAG, "Config URL is empty");

		} else {

			Logging.i(TAG, "Fetching config file from " + url);

			// Everything up to and including the last '/' becomes the base for the logo and
			// certificate downloads, e.g. a/b/cfg.json gives a/b/.
			mWebPath = url.substring(0, url.lastIndexOf("/") + 1);
			String nwConfigUrl = mWebPath + "quick1x.networkconfig";

			Logging.i(TAG, "Fetching config file from " + nwConfigUrl);

			// download the file
			URL qrurl = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) qrurl.openConnection();

			if (qrurl.getProtocol().toLowerCase().equals("https")) {
				Logging.d(TAG,
						"Processing https connection");
			}

			in = new BufferedInputStream(urlConnection.getInputStream());
		}
        return in;
	}

	/**
	 * Helper method to obtain one-time-password ( to be used for zconsole auth
	 * for onboard RAPs )
	 *
	 *
	 */
	public String getOTP(){

		// Null until a config carrying the OTP key has been read.
		return otp;
	}

	public String getQcMode() {
		// Standalone unless a config has set the mode key.
		return qcMode;
	}

	public String getOnboardNetworkUrl(){

		// Null until a config carrying the onboard network URL has been read.
		return networkUrl;
	}

	/**
	 * Makes the HTTPS URL connection trust any certificate
	 *
	 * @param connection
	 *            Existing HTTPS connection from the httpurlconnection
	 * @return HttpsURLConnection with uses a trust all X509 SSL context
	 * @throws Quick1XException
	 */
	private HttpURLConnection getAllTrustingURLConnection(HttpsURLConnection connection) throws Quick1XException {

		// Create all-trusting host name verifier
		HostnameVerifier allHostsValid = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};

		connection.setSSLSocketFactory(getAllTrustingSSLContext().getSocketFactory());

		// Do not verify host names
		connection.setHostnameVerifier(allHostsValid);

		return connection;
	}

	/**
	 * Creates an all X509 trusting SSLContext
	 *
	 * @return SSLContext instance
	 * @throws Quick1XException
	 */
	public static SSLContext getAllTrustingSSLContext() throws Quick1XException {

		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType)
					throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType)
					throws CertificateException {
			}
		} };

		try {
			// Install the all-trusting trust manager
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());

			return sc;
		} catch (Exception e) {
			throw new Quick1XException(e);
		}
	}

	/**
	 * Parses the organization configuration, stores the config to database,
	 * clears the organization directory and downloads the logo and
	 * network certificates
	 *
	 * @param config
	 *            Organization configuration in JSONObject
	 * @return The name of the organization
	 * @throws JSONException
	 * @throws IOException
	 * @throws Quick1XException
	 */
	private String parseAndStoreOrganizationConfig(JSONObject config) throws JSONException,
			IOException, Quick1XException, URISyntaxException {

		// Requires the organization object and its name key; if either is missing a JSONException
		// is thrown before the database is touched.
		String orgName = null;

		// Start reading the config file
		JSONObject orgObject = config.getJSONObject(ConfigParams.CFG_ORGANIZATION);

		// Parse the network mode
        if ( config.has(ConfigParams.CFG_MODE) ) {
			qcMode = config.getString(ConfigParams.CFG_MODE);
		}

		// Parse the organization name
		orgName = orgObject.getString(ConfigParams.CFG_ORG_NAME);
		// An empty name is replaced by the default and written back into orgObject, so the stored
		// JSON carries the same name as the row key.
		if (orgName.equals("")) {
			// If not specified use this default name
			orgName = ConfigParams.CFG_ORG_DEFAULTNAME;

			orgObject.put(ConfigParams.CFG_ORG_NAME, orgName);
		}

		// Compute the organization directory
		mOrgDir = ConfigParams.getOrganizationDir(orgName);
		Logging.d(TAG, mOrgDir);

		// An existing organization keeps its id but loses its networks and has its JSON replaced,
		// so the loop below can recreate every network without conflicts.
		Quick1XDbAdapter.DBObject organization = mDbHelper.getOrganization(orgName);
		long orgId;

		if (organization != null) {
			// Found org id

			Logging.d(TAG, "Updating config for organization " + orgName);

			orgId = organization.id;

			// Delete the networks in the organization. These will get
			// updates
			mDbHelper.deleteNetworksForOrganization(organization.id);

			// Update the organization config
			mDbHelper.updateOrganization(orgName, orgObject.toString());

		} else {
			// Organization needs to be created

			Logging.d(TAG, "Creating config for organization " + orgName);

			// Get the organization id
			orgId = mDbHelper.createOrganization(orgName, orgObject.toString());
			// A negative id from createOrganization means the insert failed; parsing stops before
			// any file is touched.
			if (orgId < 0) {
				throw new Quick1XException("Could not create orginiation in DB");
			}
		}

		// Prepare the organization directory
		File orgPathObj = new File(mOrgDir);
		// Emptying the directory keeps files from an earlier config from surviving; only entries
		// that delete() can remove go. A failed mkdir is only logged, and a later download into
		// the missing directory then throws from FileOutputStream.
		if (orgPathObj.isDirectory()) {
			// Remove all existing files
			for (File file : orgPathObj.listFiles()) {
				file.delete();
			}

		} else {
			// Try to make the directory

			if (!orgPathObj.mkdir()) {
				Logging.e(TAG, "Creating organization directory failed");
			}
		}

		// Download the LOGO
		if (orgObject.has(ConfigParams.CFG_ORG_LOGO) && orgObject.getBoolean(ConfigParams.CFG_ORG_LOGO)
				&& orgObject.has(ConfigParams.CFG_ORG_LOGO_URL)) {

			// The logo URL's folder replaces mWebPath, so the logo and the certificates after it
			// are fetched from there, always under the name logo.bin, e.g. logoUrl a/img/x.png
			// fetches a/img/logo.bin.
			String url = orgObject.getString(ConfigParams.CFG_ORG_LOGO_URL);
			mWebPath = url.substring(0, url.lastIndexOf("/") + 1);

			// Get the file from the specified llocation
			getFileFromUrl("logo.bin");
		} else if (mWebPath != null) {
			// No location specified. Try getting it from the default path; a file or content
			// config has no web folder and so no logo
			getFileFromUrl("logo.bin");
		}

		// Create and retrieve the networks
		JSONArray networks = new JSONArray();
		// With no networks list the array stays empty and no networks are created.
		if (orgObject.has(ConfigParams.CFG_NETWORKS)) {
			networks = orgObject.getJSONArray(ConfigParams.CFG_NETWORKS);
		}

		// Each list entry names a top-level key of the whole config whose object holds that
		// network's settings; a missing key throws JSONException after the organization row is
		// already written.
		for (int i = 0; i < networks.length(); ++i) {

			// Get the network name
			String nwConfig = networks.getString(i);

			// Get the config from the network specific json object
			JSONObject nwConfigObj = config.getJSONObject(nwConfig);

			// Don't worry about update or adding here. The organization
			// was deleted and its networks were deleted as well. If not
			// it will lead to a conflict
			mDbHelper.createNetwork(orgId, nwConfig, nwConfigObj.toString());

			// The certificate is requested and saved under the network name plus .pem, e.g.
			// network corp gives corp.pem.
			if (nwConfigObj.has(ConfigParams.CFG_NWCERTIFICATE) && nwConfigObj.getBoolean(ConfigParams.CFG_NWCERTIFICATE)) {
				// Certificate exists, download it into the org dir; a file or content config has
				// no web folder to download it from
				if (mWebPath != null) {
					getFileFromUrl(nwConfig + ".pem");
				}
			}
		}

		return orgName;
	}

	/**
	 * Helper to convert
	 *
	 * @param is
	 *            InputStream from the file or url
	 * @return File contents in String
	 * @throws IOException
	 */
	private String convertStreamToString(InputStream is) throws IOException {

		// Lines are rejoined with '\n', so the result always ends in a newline and CR LF endings
		// become LF; bytes are decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			is.close();
		}
		return sb.toString();
	}

	/**
	 * Downloads the file from the url and writes it to the current organization
	 * directory
	 *
	 * @param file
	 *            File name to be used while writing the file in the
	 *            organization directory
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws Quick1XException
	 */
	private void getFileFromUrl(String file) throws IOException, URISyntaxException, Quick1XException {

		// The URL is mWebPath plus the file name passed through java.net.URI as a path, which
		// percent-encodes characters such as spaces, e.g. my net.pem becomes my%20net.pem.
		Logging.i(TAG, "Fetching file" + file);

		// Get the file from the specified location
		URL fileUrl = new URL(mWebPath + new URI(null, file, null).toString());
		HttpURLConnection urlConnection = (HttpURLConnection) fileUrl.openConnection();

		if (fileUrl.getProtocol().toLowerCase().equals("https")) {
			Logging.d(TAG,
					"Processing https connection");
		}

		// Replaces the calling thread's StrictMode policy with permitAll so network I/O is allowed
		// there; the change remains on that thread after this method returns.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		InputStream is = null;
		FileOutputStream fout = null;
		try {
			is = new BufferedInputStream(urlConnection.getInputStream());
			// The target comes from getOrganizationFile, which throws IOException when the name
			// would resolve outside mOrgDir.
			fout = new FileOutputStream(ConfigParams.getOrganizationFile(mOrgDir, file));

			byte data[] = new byte[1024];

			int nRead;
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				fout.write(data, 0, nRead);
			}
		} finally {
			// Both streams are closed and the connection disconnected even when the download or
			// write fails, which can leave a partly written file.
			if (fout != null) {
				fout.close();
			}
			if (is != null) {
				is.close();
			}
			urlConnection.disconnect();
		}

		Logging.d(TAG, "Written file " + mOrgDir + file);
	}
}
