/*
 * Runs an Activity that walks the user from a stored or freshly delivered organization
 * configuration to a configured Wi-Fi network, switching pages of a ViewFlipper as the mCurState
 * field advances. At STARTUP, onResume reads the launching Intent through ConfigDownloader and
 * then takes one of two routes. In "standalone" mode the user picks an organization and network
 * and types credentials, which may be posted to a server by DeviceCredentialTask. In "onboard"
 * mode the server reply is parsed and every network of the organization is configured in turn. The
 * actual setup is handed to Quick1XConfigurator together with this activity. The public driver
 * methods (triggerIntent, unlockKeyStore, enableWifi, disableWifi, waitNetworkConnect,
 * configSuccess and others) store callbacks in fields, and broadcast receivers, onActivityResult,
 * onResume and Handler delays later fire them. The state, the selection and the credentials are
 * written to the instance-state Bundle and replayed by resumeFromSavedState.
 */
package com.valrorio.quickconnect.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.Credentials;
import android.security.KeyStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.valrorio.quickconnect.android.Quick1XDbAdapter.DBObject;
import com.valrorio.quickconnect.android.interfaces.CertificateInstaller;
import com.valrorio.quickconnect.android.interfaces.ConfigDriver;
import com.valrorio.quickconnect.android.interfaces.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.acra.ErrorReporter;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Quick1XDroid extends Activity implements ConfigDriver {

/***** Static constants *****/

	// Tag for Logging
    private static final String TAG = "Quick1X";

    // Shared Preferences key strings
    private static final String SHARED_PREFS = "shared_preferences";
    /**
     * onStop saves the networks cursor position in the default shared preferences under this key,
     * and onStart moves the cursor back to it.
     */
    private static final String KEY_CURSOR_POSITION = "cursor_position";
    
    // Request codes to identify activity callbacks
    private static final int REQ_LAUNCH_ACTIVITY = 1;
    /**
     * Passed when the forget-network alert opens the system Wi-Fi settings; onActivityResult
     * restarts configuration when this code comes back, whatever the result code.
     */
    private static final int REQ_WIFI_SETTINGS = 2;

    // Index into the title view fliper
    private static final int AVENDA_TITLE_VIEW = 0;
    /**
     * The title flipper switches to this page only when populateOrganizationInfo finds a logo file
     * for the selected organization.
     */
    private static final int CUSTOM_TITLE_VIEW = 1;
    
    // Index into the configuration view flipper
    private static final int NOCONFIG_VIEW = 0;
    /**
     * These indices are child positions inside configview_flip, so they must follow the order of
     * the children in the main layout.
     */
    private static final int SELECTION_VIEW = 1;
    private static final int CREDENTIALS_VIEW = 2;
    private static final int PSK_CONNECT_VIEW = 3;
    private static final int CONNECTING_VIEW = 4;
    private static final int CONNECTED_VIEW = 5;
    private static final int RETRY_VIEW = 6;
    private static final int ERROR_VIEW = 7;
    private static final int REPROVISION_VIEW = 8;

    // Index for the dialog to be displayed
    private static final int DIALOG_ABOUT = 0;
    /**
     * Id for showDialog; onCreateDialog builds this dialog from whatever mInfoDialogMsg holds when
     * it is first created.
     */
    private static final int DIALOG_INFO = 1;

    // Keys to save and restore instance state
    private static final String KEY_STATE = "state";    // Value state
    /**
     * KEY_STATE stores the enum constant's name, produced by string concatenation, and
     * restoreSavedInstanceState compares strings against those names.
     */
    private static final String KEY_ORGNAME = "orgname"; // Selected organization
    private static final String KEY_NWID = "nwid";       // Selected network
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password"; // Username password
    private static final String KEY_DEVUSERNAME = "dev_username";
    private static final String KEY_DEVPASSWORD = "dev_password";
    /**
     * Holds the device-certificate flag as the text "true" or "false", not the certificate itself;
     * it is parsed back with Boolean.valueOf.
     */
    private static final String KEY_DEVCERTIFICATE = "dev_certificate"; // Device certificate
    /**
     * Request code sent with the single batched permission request made from the permission
     * dialog's Continue button.
     */
    private static final int ASK_ALL_REQUIRED_PERMISSIONS = 1;

/***** Instance variables *****/

    // View flipper for choosing which menu is displayed
    private ViewFlipper mConfigViewFlipper;
    /**
     * Switched between the default title page and the custom logo page.
     */
    private ViewFlipper mTitleViewFlipper;

    // Track state
    private enum State { 
        /**
         * onResume reads the launching Intent only while the state is still STARTUP, so any state
         * restored from a Bundle skips that initial read.
         */
        STARTUP,           // Starting state
        NOCONFIG,          // No config found, exiting
        CFGDOWNLOADED,     // Configuration successfully downloaded
        /**
         * DOWNLOADINGCONFIG and DOWNLOADINGDEVCREDS tell the download monitor what to do once the
         * task finishes: configure every network of the organization, or configure the one
         * selected network.
         */
        DOWNLOADINGCONFIG, // Downloading L2 configuration for onboard mode
        ORGSELECT,         // Organization selection screen
        NETWORKSELECT,     // Network selection screen
        CREDENTIALS,       // User credentials entry screen
        DOWNLOADINGDEVCREDS,// Downloading device credentials
        CONFIGURING,       // Configuring
        /**
         * Set while the credential storage unlock screen is open; onResume checks the keystore
         * again when the user comes back.
         */
        UNLOCKING,         // Getting keystore unlocked
        SUCCESS,           // Successful connection
        ERROR,             // Some error occurred, exiting
        RETRY,              // Connection timeout, ask for retry
        REPROVISION
    }
    /**
     * Current position in the flow; saved to the Bundle and changed by almost every screen method,
     * and the screen methods rely on it being current.
     */
    private State mCurState = State.STARTUP;

    // Database adapter
    private Quick1XDbAdapter mDbHelper;

    // selected organization and network
    private DBObject mSelectedOrg = new DBObject();
    /**
     * Both holders are filled in place by populateFromCursor from a database row; most later steps
     * parse their config JSON string.
     */
    private DBObject mSelectedNetwork = new DBObject();

    // Cursors for organization and network
    private Cursor mOrgCursor;
    /**
     * Also serves as the iterator for onboard mode: configuredCb advances it to configure the
     * organization's networks one row at a time.
     */
    private Cursor mNetworksCursor;

    // SSID
    private String mSSID;

    // ScrollView to set focus at the bottom
    private ScrollView mStatusScroll;
    
    // Helpdesk URL
    private String mHelpDeskUrl = "";

    // Password reset URL
    private String mPasswordResetUrl = "";
    
    // Configuration downloader
    private ConfigDownloader mCfgDownloader;

    // Wifi manager
    private WifiManager mWifiManager;

    // Configurator
    private Quick1XConfigurator mConfigurator;

    // Certificate Installer
    private CertificateInstaller mCertInstaller;

    
    /**
     * Compared against the strings "standalone" and "onboard"; it is set from ConfigDownloader in
     * onCreate and again after the Intent is read in onResume.
     */
    private String qcMode = null;
    
    // Handler to schedule asynchronous tasks
    private Handler mScheduler = new Handler();

    /**
     * An unfinished task is cancelled and this field cleared in onSaveInstanceState.
     */
    private DeviceCredentialTask mDownloadTask;

    /**
     * Re-posts itself every second while the download task is running; onStop removes it and
     * onRestart posts it again.
     */
    private Runnable mDownloadMonitorTask;

    // Monitor thread
    private Runnable mMonitorTask;

    /**
     * Kept so that onStop can remove the delayed enable-Wi-Fi callback if it has not run yet.
     */
    private Runnable mEnableWifiCbTask;

    /**
     * Kept so that onStop can remove the delayed disable-Wi-Fi callback if it has not run yet.
     */
    private Runnable mDisableWifiCbTask;

    // Broadcast receiver for Wifi state change
    private BroadcastReceiver mWifiStateChangeRcvr;

    /**
     * Both receivers are registered on the application context in onStart and unregistered from it
     * in onStop.
     */
    private BroadcastReceiver mNetworkStateChangeRcvr; 

    /**
     * User credentials typed on the enterprise credentials screen; they are kept so they can be
     * saved to the Bundle and reposted after a restore.
     */
    private String mUsername;
    private String mPassword;

    // Device credentials
    private String mDevUsername;

    /**
     * Device credentials come either from the server reply (standalone) or from each network
     * config (onboard).
     */
    private String mDevPassword;

    // Device certificate
    private Boolean mDevCertRcvd;

    // Var to save the landing page for reference
    private String storedOnboardUrl = "";

    // Callback to process successful connection
    private ResultCallback configuredCb = new ResultCallback() {
        // The moveToNext call runs first and always advances the networks cursor, even in
        // standalone mode. In onboard mode with three networks, for example, the first row is
        // configured with connect set to true, which sets mSSID. The second and third rows are
        // then configured with connect set to false, which leaves mSSID alone. When moveToNext
        // fails after the third row, the configurator connects to the first row's SSID.
        public void processResult(Object result) {

            if(mNetworksCursor.moveToNext() && qcMode.equals("onboard"))
            {

                getNextNetworkToConfigure(false);
            }
            else
            {
                // Connect to wpa supplicant for onboard mode
                mConfigurator.connectToConfiguredNetwork(mSSID);
            }

        }
    };

    // Stack of launchActivtiy callbacks and corresponding intents
    private ArrayList<Pair<Intent, ResultCallback>> mLaunchActivityCbStack = new ArrayList<Pair<Intent, ResultCallback>>();

    // Variable to hold the exception thrown by launching intent
    private Exception mLaunchActivityException = null;

    // Callback to unlock keystore
    private ResultCallback mUnlockKeyStoreCb;

    // Callback to enable wifi
    private ResultCallback mEnableWifiCb;

    // Callback to disable Wifi
    private ResultCallback mDisableWifiCb;

    // Callback to process network connect state
    private ResultCallback mNetworkConnectCb;

    // Global message and callback for information dialog
    private String mInfoDialogMsg = "";
    private ResultCallback mInfoDialogCb;

    //adding additional check to handle runtime permissions
    public void askRuntimePermissions()
    {
        // Collects each of the four permissions not yet granted. If any are missing, it shows an
        // explanation dialog whose Continue button requests all of them in one call. Nothing here
        // waits for the answer.
        Logging.d(TAG,"Checking if we need permissions");
        ArrayList<String> neededPermissions = new ArrayList<String>();
        if(ContextCompat.checkSelfPermission(Quick1XDroid.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            Logging.d(TAG,"We don't have write external storage permission");
            neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(ContextCompat.checkSelfPermission(Quick1XDroid.this, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            Logging.d(TAG,"We don't have read external storage");
            neededPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(Quick1XDroid.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            Logging.d(TAG,"We don't have read phone state permission");
            neededPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if(ContextCompat.checkSelfPermission(Quick1XDroid.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Logging.d(TAG,"We don't have gps location for getting ssid of wifi(confirmation)");
            neededPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // When everything is already granted the list is empty, so no dialog appears.
        if(neededPermissions.size() > 0)
        {
            Logging.d(TAG,"Showing explanation for the required permissions to the user");
            showAlertForPermissions(this,neededPermissions,getResources().getString(R.string.permission_alert_text));
        }


    }


    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The permission dialog is shown before the layout is set; it does not block, so the rest
		// of onCreate goes on at once.
		super.onCreate(savedInstanceState);

        askRuntimePermissions();


		// Set the view to be the layout main and save some view references
		setContentView(R.layout.main);
		// These lookups need setContentView to have run first.
		mConfigViewFlipper = (ViewFlipper) findViewById(R.id.configview_flip);
		mTitleViewFlipper = (ViewFlipper) findViewById(R.id.titleview_flip);

		// Open or create a Sqlite database
		Logging.i(TAG, "Opening database");
		mDbHelper = new Quick1XDbAdapter(this);
		// The database must be open before ConfigDownloader is built on it. ConfigParams.PATH must
		// be set before any logo or certificate file is read or written, because those file paths
		// are built from it.
		mDbHelper.open();

        // Set the configuration path
        ConfigParams.PATH = getApplicationInfo().dataDir + "/";


		// Initialize the configuration downloader
		mCfgDownloader = new ConfigDownloader(mDbHelper, this.getApplicationContext());
		// A restored flow keeps the default mode; onResume reads a config's own mode
		qcMode = mCfgDownloader.getQcMode();

		// Setup and start the Wifi manager
		mWifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// Initialize the configurator
		mConfigurator = new Quick1XConfigurator(mWifiManager, this);

        // Set the certificate installer config
        setCertificateInstaller();
		
		// Initialize the current state
		mCurState = State.STARTUP;

		// Restore saved instance
		if(savedInstanceState != null) {
			// Restoring sets mCurState from the Bundle, so onResume re-reads the Intent only if
			// the saved state was STARTUP or DOWNLOADINGCONFIG.
			Logging.d(TAG, "Got bundle from last instance");
			restoreSavedInstanceState(savedInstanceState);
		}

	}

	/**
	 * Returns without calling super, so the back key never finishes the activity; only the exit
	 * and finish buttons call finish().
	 */
	@Override
	public void onBackPressed(){
		return;
	}


    /*
     * Finds the right certificate installer and sets it
     */
    private void setCertificateInstaller()
    {
        // Always uses AndroidCertInstaller; getCertificateInstaller hands this instance out.
        Logging.d(TAG, "Device management support not available. Using default certificate installer");
        mCertInstaller = new AndroidCertInstaller(this);
    }


	@Override
	public void onResume() {
		super.onResume();
		// TODO: add toast with time out check on success and error

		Logging.d(TAG, "Received onresume, state "+ mCurState);

		// Only the first resume of a fresh flow gets past this check; later resumes go straight to
		// the keystore check below.
		if(mCurState == State.STARTUP ) {

            try {
                // A non-null result is taken as the name of the organization whose configuration
                // came with the Intent; the mode is then read again, because it may come from that
                // configuration.
                String orgName = mCfgDownloader.getNetworkConfig(this.getIntent());
                qcMode = mCfgDownloader.getQcMode();

                if (orgName != null) {
                    Logging.d(TAG, "Successfully downloaded config");
                    // Get the organization from the orgName
                    mSelectedOrg = mDbHelper.getOrganization(orgName);
                    // Populate logo and other information
                    populateOrganizationInfo();

                    Logging.d(TAG, "QuickConnect mode is" + qcMode);

                    // Standalone mode shows the network list (or selects the only network at once)
                    // and records that a configuration was downloaded.
                    if ( qcMode.equals("standalone") )
                    {
                        selectNetwork();
                        mCurState = State.CFGDOWNLOADED;
                    }
                    else
                    {
                        // We run onboard mode for all networks from downloaded config
                        mCurState = State.DOWNLOADINGCONFIG;
                        // Onboard mode posts no username or password, only the otp from the
                        // configuration. Server certificate validation stays on, and the
                        // DOWNLOADINGCONFIG state makes the monitor configure every network once
                        // the download ends.
                        String otp = mCfgDownloader.getOTP();
                        // Download device credentials and config for all network in org
                        String mdpsURL = mCfgDownloader.getOnboardNetworkUrl();
                        Boolean validateServerCert = true;
                        downloadDeviceCredentials(mdpsURL, null, null, validateServerCert, otp);


                    }

                } else if (mDbHelper.isOrgConfigPresent()) {
                    // No configuration came with the Intent, but organizations from an earlier run
                    // are stored, so they are listed.
                    Logging.d(TAG, "Selecting organizations from config present");
                    mCurState = State.ORGSELECT;
                    selectOrganization();
                } else {
                    Logging.d(TAG, "No saved network configuration present");
                    mCurState = State.NOCONFIG;
                    configNotPresent();
                }
            }
            catch(Exception ex)
            {
                // Any failure while reading the configuration shows the error screen; the return
                // also skips the keystore check.
                Logging.e(TAG,"Error in initializing config",ex);
                errorExit();
                return;
            }
		}

		// Reached when the user comes back from the unlock screen. The callback runs once and is
		// cleared; if the keystore is still locked, the unlock screen is opened again, and this
		// repeats on each resume.
		if (mCurState == State.UNLOCKING && mUnlockKeyStoreCb != null) {
			// Check if keystored is unlocked
			if (isKeyStoreUnlocked()) {
				Logging.d(TAG, "Keystore is unlocked, invoking callback");
				mUnlockKeyStoreCb.processResult(null);
				mUnlockKeyStoreCb = null;
				mCurState = State.CONFIGURING;
			} else {
				Logging.d(TAG, "Keystore is not yet unlocked, unlocking");
                // ICS specific code goes here
				Credentials.getInstance().unlock(this);
			}
		}
	}

	@Override
	protected void onStart() {
		// Receivers are registered on every start and unregistered on every stop, so registrations
		// and unregistrations stay paired.
		super.onStart();
		Logging.d(TAG, "Quick1X onStart");
		Logging.i(TAG, "Registering broadcast receiver");
		registerBroadcastReceivers();

		// After a recreation, resumeFromSavedState has reopened the cursor in onCreate. This moves
		// it back to the row saved in onStop; the default of -1 places it before the first row.
		if(mNetworksCursor != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			int position = sp.getInt(KEY_CURSOR_POSITION, -1);
			mNetworksCursor.moveToPosition(position);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logging.d(TAG, "Quick1X onRestart");
		// onStop removed these runnables, so they are posted again: the download poll after 1
		// second, and the connection timeout after 50 seconds rather than the 180 seconds used
		// when it was first started.
		if (mDownloadMonitorTask != null) {
			Logging.d(TAG, "Restarting device credential download monitor task");
			mScheduler.postDelayed(mDownloadMonitorTask, 1000);
		}
		if (mMonitorTask != null) {
			Logging.d(TAG, "Resatrting monitor task");
			mScheduler.postDelayed(mMonitorTask, 50000);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Logging.d(TAG, "Quick1X onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logging.d(TAG, "Quick1X onStop");

		// Unregister any broadcast receivers
		if (mNetworkStateChangeRcvr != null) {
			// Unregistering must use the same application context that registered the receiver.
			Logging.d(TAG, "Unregistering networkStateChangeRcvr");
            getApplicationContext().unregisterReceiver(mNetworkStateChangeRcvr);
		}
		if (mWifiStateChangeRcvr != null) {
			Logging.d(TAG, "Unregistering wifiStateChangeRcvr");
			getApplicationContext().unregisterReceiver(mWifiStateChangeRcvr);
		}

		// Unregister runnable
		if (mDownloadMonitorTask != null) {
			// Pending Handler runnables are dropped so they cannot fire while the activity is
			// stopped.
			Logging.d(TAG, "Removing device credential download monitor task");
			mScheduler.removeCallbacks(mDownloadMonitorTask);
		}
		if (mMonitorTask != null) {
			Logging.d(TAG, "Removing monitor task");
			mScheduler.removeCallbacks(mMonitorTask);
		}
		if (mEnableWifiCbTask != null) {
			Logging.d(TAG, "Removing enable wifi task");
			mScheduler.removeCallbacks(mEnableWifiCbTask);
		}
		if (mDisableWifiCbTask != null) {
			Logging.d(TAG, "Removing disable wifi task");
			mScheduler.removeCallbacks(mDisableWifiCbTask);
		}

		//Network cursor position
		if(mNetworksCursor != null) {
			// commit writes synchronously, so the position is stored before the activity can be
			// killed.
			Logging.d(TAG, "Saving Network Cusor Position");
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt(KEY_CURSOR_POSITION, mNetworksCursor.getPosition());
			ed.commit();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logging.d(TAG, "Quick1X onDestroy");		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logging.d(TAG, "Quick1X onSaveInstanceState");
		// Save the state in the bundle
		String state = "" + mCurState;
		outState.putString(KEY_STATE, state);

		// The organization is saved by name and the network by row id; both are looked up in the
		// database again on restore.
		if(mSelectedOrg != null) {
			outState.putString(KEY_ORGNAME, mSelectedOrg.name);
		}

		if(mSelectedNetwork != null) {
			outState.putLong(KEY_NWID, mSelectedNetwork.id);
		}
		if(mUsername != null) {
			outState.putString(KEY_USERNAME, mUsername);
		}
		if(mPassword != null) {
			outState.putString(KEY_PASSWORD, mPassword);
		}
		if(mDevUsername != null) {
			outState.putString(KEY_DEVUSERNAME, mDevUsername);
		}
		if(mDevPassword != null) {
			outState.putString(KEY_DEVPASSWORD, mDevPassword);
		}
		if(mDevCertRcvd != null) {
			// Only the received flag is saved, as "true" or "false".
			outState.putString(KEY_DEVCERTIFICATE, mDevCertRcvd.toString());
		}

		// An unfinished download is cancelled so its results are not stored in this instance.
		// After recreation, DOWNLOADINGCONFIG maps back to STARTUP and DOWNLOADINGDEVCREDS starts
		// a new download, so the work is redone.
		DeviceCredentialTask task = mDownloadTask;
		if(task != null && task.getStatus()!= AsyncTask.Status.FINISHED)
		{
            task.cancel(true);
            // Remove
            mDownloadTask = null;

		}

		super.onSaveInstanceState(outState);
	}

	/*
	 *  Instance state restore code
	 */
	private class SavedState {
		/**
		 * Filled by restoreSavedInstanceState; each field stays null when its key is absent from
		 * the Bundle.
		 */
		public DBObject org = null;           // Selected organization
		public DBObject network = null;       // Selected network
		public String username = null;
		public String password = null;
        public String otp = null;
		public String devUsername = null;
		public String devPassword = null;
		public Boolean devCertRcvd = null;
		public State state;
	}
	
	public void restoreSavedInstanceState(Bundle inState) {
		// Maps the stored name back to a State by string comparison; both STARTUP and
		// DOWNLOADINGCONFIG become STARTUP, so an interrupted onboard download starts over.
		SavedState saved = new SavedState();
		// Restore state
		String state = inState.getString(KEY_STATE);
		// An interrupted onboard download starts over from the Intent's config
		if (state.equals("" + State.STARTUP) || state.equals("" + State.DOWNLOADINGCONFIG)) {
			saved.state  = State.STARTUP;
		}
		if (state.equals("" + State.NOCONFIG)) {
			saved.state  = State.NOCONFIG;
		}
		if (state.equals("" + State.CFGDOWNLOADED)) {
			saved.state  = State.CFGDOWNLOADED;
		}
		if (state.equals("" + State.ORGSELECT)) {
			saved.state  = State.ORGSELECT;
		}
		if (state.equals("" + State.NETWORKSELECT)) {
			saved.state  = State.NETWORKSELECT;
		}
		if (state.equals("" + State.CREDENTIALS)) {
			saved.state  = State.CREDENTIALS;
		}
		if (state.equals("" + State.DOWNLOADINGDEVCREDS)) {
			saved.state  = State.DOWNLOADINGDEVCREDS;
		}
		if (state.equals("" + State.CONFIGURING)) {
			saved.state  = State.CONFIGURING;
		}
		if (state.equals("" + State.UNLOCKING)) {
			saved.state = State.UNLOCKING;
		}
		if (state.equals("" + State.SUCCESS)) {
			saved.state  = State.SUCCESS;
		}
		if (state.equals("" + State.ERROR)) {
			saved.state  = State.ERROR;
		}
		if (state.equals("" + State.RETRY)) {
			saved.state  = State.RETRY;
		}

	    // Restore org parameter
	    if(inState.containsKey(KEY_ORGNAME)) {
			// These lookups need the stored rows to still exist in the database.
			saved.org = mDbHelper.getOrganization(inState.getString(KEY_ORGNAME));
		}
	    if(inState.containsKey(KEY_NWID)) {
	    	saved.network = mDbHelper.getNetwork(inState.getLong(KEY_NWID));
	    }
	    if(inState.containsKey(KEY_USERNAME)) {
	    	saved.username = inState.getString(KEY_USERNAME);
		}
		if(inState.containsKey(KEY_PASSWORD)) {
			saved.password = inState.getString(KEY_PASSWORD);
		}
		if(inState.containsKey(KEY_DEVUSERNAME)) {
			saved.devUsername = inState.getString(KEY_DEVUSERNAME);
		}
		if(inState.containsKey(KEY_DEVPASSWORD)) {
			saved.devPassword = inState.getString(KEY_DEVPASSWORD);
		}
		if(inState.containsKey(KEY_DEVCERTIFICATE)) {
			// Parses the "true"/"false" text written by onSaveInstanceState.
			saved.devCertRcvd = Boolean.valueOf(inState.getString(KEY_DEVCERTIFICATE));
		}
		// Finish restoring state
		resumeFromSavedState(saved);
	}

	/* 
	 *  Code to resume the flow from the saved state
	 */
	private void resumeFromSavedState(SavedState saved) {
		// Rebuilds the screen for a restored state; STARTUP has no case, which leaves the Intent
		// read to onResume.
		Logging.d(TAG, "Resuming using saved state");

		// Set the current state
		mCurState = saved.state;

		switch(saved.state) {
		case NOCONFIG:
			Logging.d(TAG, "No saved network configuration present");
			configNotPresent();
			break;
		case ORGSELECT:
			Logging.d(TAG, "Selecting organizations from config present");
			selectOrganization();
			break;
		case CFGDOWNLOADED:
		// Both states return to network selection for the saved organization.
		case NETWORKSELECT:
			Logging.d(TAG, "Populating org info and selecting network");
			mSelectedOrg = saved.org;
			populateOrganizationInfo();
			selectNetwork();
			break;				
		case CREDENTIALS:
		case DOWNLOADINGDEVCREDS:
		case CONFIGURING:
		case UNLOCKING:
		case RETRY:
		// Every later state needs both the saved organization and the saved network, plus a
		// reopened cursor.
		case SUCCESS:
			// Repopulate the organization information
			mSelectedOrg = saved.org;
			populateOrganizationInfo();

			// Repopulate the selected network
			mSelectedNetwork = saved.network;
			// Reopen the networks cursor; onStart moves it back to its saved position
			mNetworksCursor = mDbHelper.fetchAllNetworksForOrganization(mSelectedOrg.id);
			startManagingCursor(mNetworksCursor);

			String mdpsURL = null;

            // Defaults used when the network config has no server keys: no server URL, and
            // validation on.
            Boolean validateServerCert = true;     // Default true

			// Get the onboard server settings of the network from config
			try {
				JSONObject nwConfigObj = new JSONObject(mSelectedNetwork.config);
				if (nwConfigObj.has("mdps_url")) {
					mdpsURL = nwConfigObj.getString("mdps_url");
				}
                if ( nwConfigObj.has("validate_server_certificate"))
                {
                    validateServerCert = nwConfigObj.getBoolean("validate_server_certificate");
                }
			} catch (JSONException e) {
				Logging.e(TAG, "Exception in parsing network config ", e);
			}

			// Resume from each corresponding state
			switch (saved.state) {
			case CREDENTIALS:
				Logging.d(TAG, "Moving to credential selection");
				getCredentialsForSelectedNetwork();
				break;
			case DOWNLOADINGDEVCREDS:
				Logging.d(TAG, "Downloading device credentials");
				if (mdpsURL == null) {
					Logging.e(TAG, "Internal Error! Onboard server URL not configured - " + mdpsURL);
					errorExit();
				}
				// Posts the saved user credentials to the server again.
				downloadDeviceCredentials(mdpsURL, saved.username, saved.password, validateServerCert, saved.otp);
				break;

			case CONFIGURING:
				// Fall through
			case UNLOCKING:
				Logging.d(TAG, "Moving to configuring screen");
				// If both device credentials were saved, they came from the server or from the
				// network config, so the network is configured with them; otherwise the user
				// credentials are used.
				if (saved.devUsername != null && saved.devPassword != null) {
					// Onboard mode: device credentials have already been retrieved
					// Get the SSID of the network

					try {
						JSONObject nwConfigObj = new JSONObject(mSelectedNetwork.config);
						// mSSID must be set again, because configuredCb's final connect step reads
						// it.
						mSSID = nwConfigObj.getString("network.ssid.name");
					} catch (JSONException e) {
						Logging.e(TAG, "Exception in parsing network config ", e);
					}

					// Start configuration
					configureSelectedNetwork(saved.devUsername, saved.devPassword, saved.devCertRcvd, true, configuredCb);
					break;
				} else	{
					// Standalone mode: user credentials may have been retrieved
					if (mdpsURL != null) {
						Logging.e(TAG, "Internal Error! Onboard server URL configured - " + mdpsURL);
						errorExit();
					}
					// Start configuration
					configureSelectedNetwork(saved.username, saved.password);
				}
				break;
			// Shows the retry screen again.
			case RETRY:
				Logging.d(TAG, "Moving to retry screen");
				retryConnecting();
				break;
			// Shows the success screen again.
			case SUCCESS:
				Logging.d(TAG, "Moving to success screen");
				summaryAndExit();
				break;
			}
			break;
		case ERROR:
			Logging.d(TAG, "Moving to error screen");
			errorExit();
			break;
		}
	}	

	/*
	 *  Code for registering broadcast receivers
	 */
	private void registerBroadcastReceivers() {
        // Registered on the application context, so onStop must unregister from that same context.
        Context context = this.getApplicationContext();
        // Network state changes are passed to checkWifiConnectivity, which fires the pending
        // connect callback on CONNECTED.
        mNetworkStateChangeRcvr = new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                checkWifiConnectivity(intent);
            }
        };
		context.registerReceiver(mNetworkStateChangeRcvr, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

		// Wi-Fi on/off changes are passed to checkWifiEnabledState, which schedules the pending
		// enable or disable callback.
		mWifiStateChangeRcvr = new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				checkWifiEnabledState(intent);
			}
		};
		context.registerReceiver(mWifiStateChangeRcvr, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

    /*
     * Runs the root detection tests; the device counts as rooted if any of them succeeds
     */
    private boolean checkIfDeviceIsRooted()
    {
        // All three tests run as separate statements, so every test is executed before the results
        // are combined; one positive result marks the device rooted.
        boolean result =false;
        RootDetector rootDetector=new RootDetector();
        //performing the first check
        boolean testResult1=rootDetector.rootDetectTest1();

        //performing the second check
        boolean testResult2=rootDetector.rootDetectTest2();

        //performing the third check
        boolean testResult3=rootDetector.rootDetectTest3();

        //evaluating the results of the tests
        if(testResult1 || testResult2 || testResult3)
            result=true;

        return result;
    }




	/*
	 * Exit the application when an error occurs
	 */
	
	private void errorExit() {
		// Shows the generic error text with no detail appended.
		errorExitWithMessage(R.string.error_text, null);
	}

	private void errorExitWithMessage(int msgid, String errorMsg) {
		// Setting ERROR means that a restore after recreation shows the error screen again.
		Logging.d(TAG, "Displaying error screen");
		mCurState = State.ERROR;
		mConfigViewFlipper.setDisplayedChild(ERROR_VIEW);

		// Set the error message
        if(errorMsg == null)
        {
            ((TextView) findViewById(R.id.error_text)).setText(msgid);

        }
        else
        {
            ((TextView) findViewById(R.id.error_text)).setText(((getResources().getText(msgid))+errorMsg));
        }
		
		// The error screen's only way out is finishing the activity.
		Button exitButton = (Button)findViewById(R.id.errorExitButton);
		exitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Logging.d(TAG, "Received error exit button click, finishing");
				finish();
			}});

	}

	/* 
	 * If config is not present, display information, and exit
	 */
	
	private void configNotPresent() {
		// Shown when neither an Intent configuration nor stored organizations exist. The button
		// opens a browser on a fixed page with a random number from 0 to 99999 as the query, then
		// finishes.
		Logging.d(TAG, "Displaying information screen");
		mConfigViewFlipper.setDisplayedChild(NOCONFIG_VIEW);

		Button okButton = (Button) findViewById(R.id.exitButton);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Logging.d(TAG, "Received exit button click, finishing");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://landing.example/?"+Integer.toString(new Random().nextInt(100000))));
		        startActivity(browserIntent);		
				finish();
			}});

	}

	/** 
	  *   Redirects to onboard landing page from where the user can onboard his device again
	  */
	private void reprovision() 
	{
		/* Open the landing page and exit */
		Logging.d(TAG, "Redirecting to Landing Page Url" + storedOnboardUrl);
		// storedOnboardUrl was filled by checkIsOnboard; this is only reached after it returned
		// true.
		Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(storedOnboardUrl));
		startActivity(browserIntent);
		finish();
	}

    /*
     * Display the alert
     */
    public void raiseAlertToForgetNetwork(String SSID) {

        // The dialog cannot be cancelled. Its button opens Wi-Fi settings with REQ_WIFI_SETTINGS,
        // so returning from settings restarts configuration in onActivityResult.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Quick1XDroid.this);
        alertDialogBuilder.setTitle("QuickConnect");
        alertDialogBuilder
                .setMessage(Html.fromHtml("This application does not have permission to change your existing Wi-Fi settings.<br/><br/>" +
                        "1. Tap the <b>Wi-Fi Settings</b> button.<br/><br/>" +
                        "2. Long press the " + SSID + " network and tap <b>Forget network</b>.<br/><br/>" +
                        "3. Tap the back button to return here."))
                .setCancelable(false)
                .setPositiveButton("Wi-Fi Settings",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Launch the Wifi setting activity

                        Intent wifiSettingsIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                        startActivityForResult(wifiSettingsIntent, REQ_WIFI_SETTINGS);
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    public void showAlertForPermissions(final Activity activity, final ArrayList<String> neededPermissions, String msg)
    {
        // The dialog cannot be cancelled; Continue dismisses it and requests every listed
        // permission in one call with ASK_ALL_REQUIRED_PERMISSIONS.
        AlertDialog alertDialog= new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
        alertDialog.setTitle("QuickConnect");
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        alertDialog.setButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Logging.d(TAG,"We need some permissions, thus asking for permissions");
                ActivityCompat.requestPermissions(activity, neededPermissions.toArray(new String[neededPermissions.size()]), ASK_ALL_REQUIRED_PERMISSIONS);
            }
        });
        alertDialog.show();

    }

	/**
     * Function to find OnboardFlag is set or not
     * @param -NA
     * @expected Result - TRUE - If Onboard Flag is set
     *                    FALSE - If Onboard Flag not set
     */

    private boolean checkIsOnboard() throws JSONException
    {
        // Scans every network of every stored organization. It returns true if any network config
        // has an "IsOnboard" key, whatever its value, and storedOnboardUrl ends up holding the
        // "LandingPage" of the last such network.
        Cursor dbCursor = mDbHelper.fetchAllOrganizations();
        DBObject selectedorg = new DBObject();
        boolean isOnboarded = false;

        JSONObject configObj;

        try {
            dbCursor.moveToFirst();
            do
            {
                populateFromCursor(dbCursor, selectedorg);
                Cursor networkCursor = mDbHelper.fetchAllNetworksForOrganization(selectedorg.id);
                DBObject selectedNetwork = new DBObject();
                try {
                    // The moveToFirst check skips organizations that have no networks.
                    if (networkCursor.moveToFirst()) do {
                        populateFromCursor(networkCursor, selectedNetwork);
                        configObj = new JSONObject(selectedNetwork.config);
                        if ( configObj.has("IsOnboard")) {
                            isOnboarded = true;
                            // If the key is missing, getString throws JSONException, which reaches
                            // selectNetwork's handler after the finally blocks close both cursors.
                            storedOnboardUrl = configObj.getString("LandingPage");
                        }
                    } while(networkCursor.moveToNext());
                } finally {
                    // Each network cursor is closed even when a config fails to parse.
                    networkCursor.close();
                }
            } while ( dbCursor.moveToNext());
        } finally {
            dbCursor.close();
        }

        return isOnboarded;
    }

	/*
	 * Show the organization list and store the organization selected
	 */
	private void selectOrganization() {
		// The cursor is managed by the activity, so its lifecycle follows the activity's.
		Logging.d(TAG, "Selecting organization");
		mOrgCursor = mDbHelper.fetchAllOrganizations();
		startManagingCursor(mOrgCursor);

		mConfigViewFlipper.setDisplayedChild(SELECTION_VIEW);

		// Runs after a pick; it reads the row at the cursor's current position, which the click
		// handler has just set.
		Runnable nextAction = new Runnable() {
			public void run() {
				// Get the selected organization
				populateFromCursor(mOrgCursor, mSelectedOrg);
				Logging.d(TAG, "Selected organization " + mSelectedOrg.name);

				// Populate logo and other information
				populateOrganizationInfo();

				mCurState = State.NETWORKSELECT;
				selectNetwork();
			}
		};
		// With skip set to false the list is always shown, even when there is only one
		// organization.
		selectFromList(mOrgCursor, nextAction, false);
	}

	/*
	 * Get logo if it exists, absence is handled suitably
	 */
	private void populateOrganizationInfo() {
		// Get the helpdesk url and password reset url
		try {
			// The two URLs enable the helpdesk and password-reset menu items. A missing key keeps
			// the previous value, and a parse failure is only logged.
			JSONObject orgConfig = new JSONObject(mSelectedOrg.config);
			if (orgConfig.has("helpdeskUrl")) {
				mHelpDeskUrl = orgConfig.getString("helpdeskUrl");
			}
			if (orgConfig.has("passwordUrl")) {
				mPasswordResetUrl = orgConfig.getString("passwordUrl");
			}
		} catch (JSONException e) {
			Logging.d(TAG, "Organization does not have helpdesk/password reset URLs");
		}

		// Retrieve logo from the directory and display
		File logoFile = new File(ConfigParams.PATH + mSelectedOrg.name + "/logo.bin"); 
		// The logo is read from the organization's directory under ConfigParams.PATH; without it
		// the default title page stays.
		if(logoFile.exists()) {
			Logging.d(TAG, "Setting organization logo");
			Bitmap logoBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
			mTitleViewFlipper.setDisplayedChild(CUSTOM_TITLE_VIEW);
			ImageView logo = (ImageView)findViewById(R.id.title_customerlogo);
			logo.setImageBitmap(logoBitmap);
		}
		// The name is always set on the custom title page, even when no logo switched to it.
		TextView title = (TextView)findViewById(R.id.customer_title_text);
		title.setText(mSelectedOrg.name);
	}

	/*
	 * Show list of available networks and store the network selected
	 */
	private void selectNetwork() {
		Logging.d(TAG, "Selecting network");
		// Also stored in mNetworksCursor, which configuredCb later advances.
		mNetworksCursor = mDbHelper.fetchAllNetworksForOrganization(mSelectedOrg.id);
		startManagingCursor(mNetworksCursor);

		// An organization with no networks ends the flow with the no_networks message.
		if (mNetworksCursor.getCount() == 0) {
			Logging.e(TAG, "No networks defined for Android, exiting");
			errorExitWithMessage(R.string.no_networks, null);
		}
		else {
			Runnable nextAction = new Runnable() {
				public void run() {
					try {
						// If any stored network is marked for onboarding, the flow redirects to
						// its landing page and finishes before the selected network is looked at;
						// a config error ends with the no_networks message.
						if(checkIsOnboard())
						{

							reprovision();
							return;
						}
					} catch (JSONException e) {

						errorExitWithMessage(R.string.no_networks, null);
						return;
					}

					// Get the selected network
					populateFromCursor(mNetworksCursor, mSelectedNetwork);
					Logging.d(TAG, "Selected network " + mSelectedNetwork.name);

					JSONObject nwConfigObj = null;
					try {
						// The root test runs only when the key is present and true; a parse
						// failure is logged and the flow carries on.
						nwConfigObj = new JSONObject(mSelectedNetwork.config);
						if(nwConfigObj.has("network.global.disallowrooteddevices"))
						{

							if(nwConfigObj.getBoolean("network.global.disallowrooteddevices"))
							{
								boolean deviceRooted = checkIfDeviceIsRooted();
								if(deviceRooted)
								{
									Logging.d(TAG,"Performed device root test, Result:This device is rooted");
									errorExitWithMessage(R.string.device_rooted,null);
									return;
								}
								else
								{
									Logging.d(TAG,"Performed device root test, Result:This device is not rooted");
								}
							}
							else
							{
								Logging.d(TAG,"Did not perform device root test, CFG_DISALLOWROOTED param not set in network config");
							}
						}
						else
						{
							Logging.d(TAG,"Did not perform device root test, CFG_DISALLOWROOTED param not found in network config");
						}
					} catch (JSONException e) {
						Logging.e(TAG,"Could not read CFG_DISALLOWROOTED param from network config", e);
					}


					// CREDENTIALS is set before branching; the onboard branch moves on to
					// CONFIGURING at once.
					mCurState = State.CREDENTIALS;

					// Standalone mode asks the user for credentials; onboard mode reads the device
					// identity, password and SSID from the network config and configures
					// immediately.
					if ( qcMode.equals("standalone") ) {
						getCredentialsForSelectedNetwork();
					}
					else if ( qcMode.equals("onboard")) {
						try{
							// Get device credentials from network config and save as username/password				
							mDevUsername = nwConfigObj.getString("authentication.dot1x.eap.identity");
							mDevPassword = nwConfigObj.getString("authentication.dot1x.eap.password");
							mSSID = nwConfigObj.getString("network.ssid.name");
							mCurState = State.CONFIGURING;
							configureSelectedNetwork(mDevUsername, mDevPassword, mDevCertRcvd, true, configuredCb);
						}
						catch(JSONException e){
							Logging.d(TAG,"Could not read device and password");
							errorExitWithMessage(R.string.retry_connecting_text, null);
						}
					}
				}
			};

			// With skip set to true, a single network is selected without showing the list.
			selectFromList(mNetworksCursor, nextAction, true);

		}
	}

	/*
	 * Method to show list and execute runnable when item selected
	 */
	private void selectFromList(Cursor cursor, Runnable nextAction, boolean skip) {
		// Check if only one item present in display list
		if(cursor.getCount() == 1 && skip) {
			// XXX: Don't display just one organization/SSID in the selection dialog
			Logging.d(TAG, "Selecting the only available item");
			// Positions the cursor on the only row so that nextAction reads it.
			cursor.moveToFirst();
			nextAction.run();
		} else {

			// Create the display cursor adaptor
			String[] from = new String[] {Quick1XDbAdapter.KEY_NAME};
			int[] to = new int[] {R.id.list_item_name};

			// Binds each row's KEY_NAME column to list_item_name in list_row.
			SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.list_row, cursor, from, to);
			ListView list = (ListView) findViewById(R.id.selection_list);
			list.setAdapter(cursorAdapter);

			// Set the listener to select and store the network selected
			list.setOnItemClickListener(new OnItemClickListener() {
				// The listener keeps its own references, passed in through set(), to the cursor
				// and the action to run.
				Cursor cursor;
				Runnable nextAction;

				OnItemClickListener set(Cursor c, Runnable r) {
					cursor = c;
					nextAction = r;
					return this;
				}

				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
					// Moving the cursor to the clicked position lets nextAction's
					// populateFromCursor read the chosen row.
					cursor.moveToPosition(position);
					nextAction.run();
				}
			}.set(cursor, nextAction));

			Logging.d(TAG, "Displaying selection screen");
			mConfigViewFlipper.setDisplayedChild(SELECTION_VIEW);
		}
	}

	private void populateFromCursor(Cursor cursor, DBObject dbObj) {
		// Copies id, name and config from the current row into the existing object in place, so
		// every holder of that object sees the new values.
		dbObj.id = cursor.getLong(cursor.getColumnIndex(Quick1XDbAdapter.KEY_ROWID));
		dbObj.name = cursor.getString(cursor.getColumnIndex(Quick1XDbAdapter.KEY_NAME));
		dbObj.config = cursor.getString(cursor.getColumnIndex(Quick1XDbAdapter.KEY_CONFIG));
	}

	/* 
	 * Get credentials for the selected network
	 */
	private void getCredentialsForSelectedNetwork() {
		// Call the wifi manager task to start/enable wifi again
		Runnable task = new Runnable() {
			// Wi-Fi is switched on 100 ms later, whichever credentials screen is shown.
			public void run() {
				Logging.d(TAG, "Enabling Wifi");
				mWifiManager.setWifiEnabled(true);
			}
		};
		mScheduler.postDelayed(task, 100);

		try {
			JSONObject nwConfigObj = new JSONObject(mSelectedNetwork.config);
			// PSK is chosen only when authtype is exactly "PSK"; any other value, or no authtype
			// at all, leads to the enterprise screen.
			if (nwConfigObj.has("network.ssid.authtype") 
					&& (nwConfigObj.getString("network.ssid.authtype").equals("PSK"))) {
				Logging.d(TAG, "Network is configured for PSK");
				getPSKCredentialsForSelectedNetwork();
			} else {
				Logging.d(TAG, "Network is configured for Enterprise");
				getEnterpriseCredentialsForSelectedNetwork();		
			}
		} catch (JSONException e1) {
			Logging.e(TAG, "Could not get network authentication type", e1);
			errorExit();
		}
	}


	/* 
	 *  Credential entry for PSK
	 */
	private void getPSKCredentialsForSelectedNetwork() {
		// The "$1" placeholder in psk_connect_text is replaced by the network's SSID.
		Logging.d(TAG, "Displaying PSK connect screen");
		mConfigViewFlipper.setDisplayedChild(PSK_CONNECT_VIEW);
        
		// Set the connection information message
		String pskConnectText = getString(R.string.psk_connect_text);
		((TextView) findViewById(R.id.psk_connect_text)).setText(
				pskConnectText.replace("$1", ConfigParams.getSSID(mSelectedNetwork.config)));

		Button configureButton = (Button) findViewById(R.id.pskConfigureButton);
		configureButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// PSK configuration passes empty identity and password.
				configureSelectedNetwork("", "");
			}
		});
	}    


	/*
	 * Credential entry for 802.1x
	 */
	private void getEnterpriseCredentialsForSelectedNetwork() {
		Logging.d(TAG, "Displaying credentials screen");
		mConfigViewFlipper.setDisplayedChild(CREDENTIALS_VIEW);
		
		// Add the logic to check if we need to display the password
		CheckBox showPassword = (CheckBox)findViewById(R.id.show_password); 
		// Checking the box shows the password as plain text; unchecking it masks the password
		// again.
		showPassword.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText password = (EditText)findViewById(R.id.password);	
				if (((CheckBox) v).isChecked()) {
					password.setTransformationMethod(null); 
				} else {
					password.setTransformationMethod(new PasswordTransformationMethod());
				}
			}});

		// Configure button
		Button configureButton = (Button) findViewById(R.id.credentialsConfigureButton);
		configureButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText identity = (EditText)findViewById(R.id.username);
				EditText password = (EditText)findViewById(R.id.password);
				// Check if any of the fields are empty
				if(identity.getText().toString().equals("") || password.getText().toString().equals("")) {
					// Display text
					TextView emptyCredentials = (TextView)findViewById(R.id.credentials_invalid_text);
					// Either field left empty shows a warning and nothing else happens.
					emptyCredentials.setVisibility(View.VISIBLE);
				} else {
                    // Stored in fields so that onSaveInstanceState can keep them.
                    mUsername=identity.getText().toString();
                    mPassword=password.getText().toString();
					String mdpsURL = null;
					Boolean validateServerCert = true;     // Default true
					try {
						JSONObject nwConfigObj = new JSONObject(mSelectedNetwork.config);
						if (nwConfigObj.has("mdps_url")) {
							mdpsURL = nwConfigObj.getString("mdps_url");
						}
                        if (nwConfigObj.has("validate_server_certificate")) {
                            validateServerCert = nwConfigObj.getBoolean("validate_server_certificate");
                        }
					} catch (JSONException e) {
						Logging.e(TAG, "Could not read MDPS configuration", e);
					}

					// Without "mdps_url" the typed credentials are used directly; with it, they
					// are posted to the server with an empty otp, and the monitor configures the
					// network afterwards.
					if (mdpsURL == null) {
						// MDPS URL not configured, start the configuration process
						Logging.d(TAG, "MDPS URL not configured");
						mCurState = State.CONFIGURING;
						configureSelectedNetwork(mUsername, mPassword);
					} else {
						// Configured for MDPS, need to start task activity for downloading device credentials and certificate
						Logging.d(TAG, "Onboard server URL configured - " + mdpsURL + ". Launching thread to download device credentials");
						mCurState = State.DOWNLOADINGDEVCREDS;
						downloadDeviceCredentials(mdpsURL, mUsername, mPassword, validateServerCert, "");
					}
				}
			}
		});
	}
	
	/*
	 * Configure the network at the current cursor position with its device credentials; returns its SSID
	 */
	private String  getNextNetworkToConfigure(boolean isNetworkTobeConnected) {
		// Reads device credentials from the cursor's current row and configures that network.
		// mSSID changes only when isNetworkTobeConnected is true. It returns the row's SSID, or
		// null after a config error, which shows the retry text as an error.
		String ssid = null;

		try {
			populateFromCursor(mNetworksCursor, mSelectedNetwork);
			JSONObject nwConfigObj = new JSONObject(mSelectedNetwork.config);
			//get device credentials from networkconfig and save as username/password
			mDevUsername = nwConfigObj.getString("authentication.dot1x.eap.identity");
			mDevPassword = nwConfigObj.getString("authentication.dot1x.eap.password");
			ssid = nwConfigObj.getString("network.ssid.name");		

			mCurState = State.CONFIGURING;							
			configureSelectedNetwork(mDevUsername, mDevPassword, mDevCertRcvd, isNetworkTobeConnected, configuredCb);

		}
		catch(JSONException ex)
		{

			Logging.e(TAG,"Error Configuring networks with mutiple configuration" + ex.getMessage());
			/* Display the error and exit */
			errorExitWithMessage(R.string.retry_connecting_text, null);
		}
		return ssid;
	}

	/* 
	 * Class and methods to handle device credential download
	 */
	private class DeviceCredentialTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Key names in the standalone server's JSON reply.
		 */
		private static final String DEVCRED_ERROR_NAME = "error";
		private static final String DEVCRED_MESSAGE_NAME = "message";
		private static final String DEVCRED_PAYLOAD_NAME = "payload";
		private static final String DEVCRED_PAYLOAD_USERNAME_NAME = "username";
		private static final String DEVCRED_PAYLOAD_PASSWORD_NAME = "password";
		private static final String DEVCRED_PAYLOAD_CERTIFICATE_NAME = "certificate";
		
		
		/**
		 * Written on the background thread and copied into the activity's fields by onPostExecute
		 * on the UI thread.
		 */
		String mDeviceUsername = null;
		String mDevicePassword = null;
		Boolean mDeviceCertRcvd = null;
		String  mErrorMsg = null;

		public HttpClient getAllTrustingHttpClient() {
			try {
				Logging.d(TAG, "Creating HTTP client which does not validate server certificate");

				java.security.KeyStore trustStore = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
				trustStore.load(null, null);
				SSLSocketFactory sf = new AllTrustingSSLSocketFactory(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));
				HttpParams params = new DefaultHttpClient().getParams();
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
						registry);
				return new DefaultHttpClient(ccm, params);
			} catch (Exception e) {
				Logging.e(TAG, "Exception: ", e);
				return new DefaultHttpClient();
			}
		}


		protected Integer doInBackground(String... params) {
			// The parameter order must match the execute call in downloadDeviceCredentials:
			// organization name, URL, username, password, validation flag as text, otp.
			String orgName = params[0];
			String mdpsURL = params[1];
			String userName = params[2];
			String password = params[3];
			String validateServerCertStr = params[4];
            // The Boolean is true only for the text "true", in any case.
            Boolean validateServerCert = new Boolean(validateServerCertStr);
            String otp = params[5];
			Logging.d(TAG, "Downloading device credentials from " + mdpsURL);
			HttpClient httpclient = new DefaultHttpClient();
			try {
				URL url = new URL(mdpsURL);
				// Skip server certificate validation only when the network config turns it off
				if (url.getProtocol().toLowerCase().equals("https") && !validateServerCert) {
					httpclient = getAllTrustingHttpClient();
				}
				HttpPost httpost = new HttpPost(mdpsURL);

				
				httpost.setHeader("Content-type", "application/json");
				
				JSONObject enrollmentReq = new JSONObject();
				// Builds the enrollment JSON request: user credentials, wireless MAC, device type,
				// IMEI, product name and version, otp, Android id, and a certificate request.
				enrollmentReq.put("id",1);
				
				// Generate timestamp
				long timeStamp = System.currentTimeMillis() / 1000;
				// Timestamp in seconds since the epoch.
				enrollmentReq.put("timestamp", timeStamp);
				
				// Add the Onboard credentials
				enrollmentReq.put("auth_username",userName);
				enrollmentReq.put("auth_password",password);

				// Add Mac Address
				String macAddress = mWifiManager.getConnectionInfo().getMacAddress();
				Logging.d(TAG, "Mac Address = " + macAddress);

				// The interface list always has exactly one wireless entry.
				JSONArray interfaces=new JSONArray();
				JSONObject wirelessInterface=new JSONObject();
				wirelessInterface.put("mac_address",macAddress);
				wirelessInterface.put("interface_type","Wireless");
				interfaces.put(0, wirelessInterface);
				enrollmentReq.put("network_interfaces",interfaces);
			
				//Add Device Type
				String osName = "Android";
				enrollmentReq.put("device_type", osName);

				// Add IMEI ID
				TelephonyManager telephonyMgr = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				// Without telephony the request has no device_imei. Without the phone-state
				// permission, getDeviceId throws SecurityException, which the outer catch turns
				// into a failed download.
				if(telephonyMgr != null)
				{
                    String imeiId =  telephonyMgr.getDeviceId();
                    Logging.d(TAG, "IMEI Id = " + imeiId);
                    enrollmentReq.put("device_imei", imeiId);
				}
				else
				{
					Logging.i(TAG,"No Telephony Service, cannot retrieve IMEI Id");
				}
					

				// Add the product name
				String productName = Build.MANUFACTURER + " " + Build.MODEL;
				Logging.d(TAG, "Product Name = " + productName);
				enrollmentReq.put("product_name", productName);

				// Add the Android version
				String productVersion = Build.DISPLAY;
				Logging.i(TAG, "DISPLAY = " + productVersion);
				enrollmentReq.put("product_version", productVersion);

                // Add one time password
                enrollmentReq.put("otp", otp);


				// Add the Android ID if not emulator one
				/* Emulators always report the same android_ID 9774d56d682e549c */
				String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				if (!"9774d56d682e549c".equals(androidId))
				{
					Logging.d(TAG, "Android Id = " + androidId);
					enrollmentReq.put("device_udid", androidId);
				}

				// Add request for certificate
				enrollmentReq.put("certificate", 1);

				Logging.d(TAG, "Posting to Onboard server URL " + mdpsURL);
				Logging.i(TAG, "Posting enrollment data to Onboard server URL " + mdpsURL);

				StringEntity se = new StringEntity(enrollmentReq.toString());
				se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				httpost.setEntity(se);

				// This call blocks the background thread until the server answers.
				HttpResponse response = httpclient.execute(httpost);
				Logging.i(TAG, "Status from Onboard server: " + response.getStatusLine());
				// A download cancelled by the activity's recreation stores nothing; the new activity downloads again
				if (isCancelled()) {
					return -1;
				}

				int statusCode = response.getStatusLine().getStatusCode();
                // On 403 the reply body, if any, becomes the message shown on the error screen.
                if(statusCode == HttpStatus.SC_FORBIDDEN)
                {
                    Logging.i(TAG, "Cannot get device configuration and credentials from Onboard server");
                    HttpEntity entity = response.getEntity();
                    if(entity != null) {
                        mErrorMsg = EntityUtils.toString(entity);
                    } else {
                        mErrorMsg = "Quickconnect can't generate configuration profile.Please reauthenticate through onboard portal";
                    }
                    return -1;
                }

				// Any other non-200 status fails with the status code in the message, for example
				// "Onboard server returned HTTP Status 500."
				if (statusCode != HttpStatus.SC_OK) {
					Logging.i(TAG, "Cannot get device configuration and credentials from Onboard server");
					mErrorMsg = "Onboard server returned HTTP Status " + statusCode + ".";
					return -1;
				}
				
				HttpEntity entity = response.getEntity();

				// In onboard mode the reply is handed to ParseMobileConfig with the database
				// adapter and organization name, and only its certificate flag is kept here. The
				// device credentials are read later from each network's config.
				if ( qcMode.equals("onboard")) {
					ParseMobileConfig parser = new ParseMobileConfig(mDbHelper, orgName);
					parser.parseConfig(entity.getContent());
					mDeviceCertRcvd = parser.isDeviceCertRcvd();
					return 0;
				}
				
				
				// Get the content
				String devCredResp = EntityUtils.toString(entity);
				JSONObject devCredObj = new JSONObject(devCredResp);
				
				// Check if there is any error
				int error = devCredObj.getInt(DEVCRED_ERROR_NAME);
				if (error != 0) {
					String message = devCredObj.getString(DEVCRED_MESSAGE_NAME);
					Logging.e(TAG, "Onboard server returned error: " + error + ", message: " + message);
					mErrorMsg = "Error message from Onboard server: " + message + ".";
					return -1;
				}

				// Now get the device credentials
				JSONObject devCredPayloadObj = devCredObj.getJSONObject(DEVCRED_PAYLOAD_NAME);
				String devUserName = devCredPayloadObj.getString(DEVCRED_PAYLOAD_USERNAME_NAME);
				String devPassword = devCredPayloadObj.getString(DEVCRED_PAYLOAD_PASSWORD_NAME);
				String devCertificate = null;
				if (devCredPayloadObj.has(DEVCRED_PAYLOAD_CERTIFICATE_NAME)) {
					devCertificate = devCredPayloadObj.getString(DEVCRED_PAYLOAD_CERTIFICATE_NAME);
				} else {
					Logging.d(TAG, "Did not receive device certificate from Onboard server.");
				}

				// Check if username and password have been retrieved
				if (devUserName == null || devPassword == null) {
					Logging.e(TAG, "Cannot retrieve device UserName or Password from MDPS Server response");
					// TODO: Retry in these cases
					mErrorMsg = "Reply from Onboard server does not contain device credentials.";
					return -1;
				}
				Logging.d(TAG, "Device User Name = " + devUserName);
				mDeviceUsername = devUserName;
				mDevicePassword = devPassword;

				// Check if certificate has been received
				if (devCertificate != null) {
					// Store the certificate
					String orgDir = ConfigParams.getOrganizationDir(orgName);
					FileOutputStream fout = new FileOutputStream(orgDir + "certificate.p12");
					byte[] certBytes = devCertificate.getBytes();
					fout.write(certBytes, 0, certBytes.length);
					fout.close();
					mDeviceCertRcvd = true;
					Logging.d(TAG, "Got device certficate ");
				} else {
					mDeviceCertRcvd = false;
					Logging.d(TAG, "No certificate retrieved from onboard server");
				}

				// All was successful
				return 0;
			} catch (Exception e) {
				Logging.e(TAG, "Exception in downloading device credentials from server " + mdpsURL, e);
				mErrorMsg = "Cannot download Device credentials from Onboard server: " + e.getMessage() + ".";
				return -1;

			} finally {
				// Runs on every return path, including the cancelled and error returns.
				httpclient.getConnectionManager().shutdown();
			}

		}

		protected void onPostExecute(Integer result) {
			// AsyncTask calls this on the UI thread only for tasks that were not cancelled. A
			// failure shows error_text followed by mErrorMsg and sets ERROR, so the monitor then
			// only logs.
			if (result != 0) {
				Logging.e(TAG, "Could not download device credentials from Onboard server");
				errorExitWithMessage(R.string.error_text, mErrorMsg);
			} else {
				Logging.d(TAG, "Downloaded device credentials from Onboard server");
				// Only standalone mode gets device credentials from the reply; the certificate
				// flag is copied in both modes.
				if ( qcMode.equals("standalone") )
				{
                    mDevUsername = mDeviceUsername;
                    mDevPassword = mDevicePassword;
				}
				// Save whether a device certificate was received
				mDevCertRcvd = mDeviceCertRcvd;

			}
		}

		/*
		 * Class to not validate server certificate
		 */
		private class AllTrustingSSLSocketFactory extends SSLSocketFactory {
			SSLContext sslContext = SSLContext.getInstance("TLS");

			public AllTrustingSSLSocketFactory(java.security.KeyStore truststore)
					throws NoSuchAlgorithmException, KeyManagementException,
					KeyStoreException, UnrecoverableKeyException {
				super(truststore);

				TrustManager tm = new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}

					public void checkClientTrusted(X509Certificate[] chain,
							String authType) throws CertificateException {
						Logging.d(TAG, "checkClientTrusted");
					}

					public void checkServerTrusted(X509Certificate[] chain,
							String authType) throws CertificateException {
						Logging.d(TAG, "checkServerTrusted");
					}
				};

				sslContext.init(null, new TrustManager[] { tm }, new SecureRandom());
			}

			@Override
			public Socket createSocket(Socket socket, String host, int port,
					boolean autoClose) throws IOException, UnknownHostException {
				return sslContext.getSocketFactory().createSocket(socket, host,
						port, autoClose);
			}

			@Override
			public Socket createSocket() throws IOException {
				return sslContext.getSocketFactory().createSocket();
			}
		}

	}

	/*
	 * Download the device credentials from the server
	 */
	private void downloadDeviceCredentials(String mdpsURL, String identity, String password, Boolean validateServerCert, String otp) {
		// Display the connecting screen
		connecting();

		// Start a task to download the device credentials and onboard config
		mDownloadTask = new DeviceCredentialTask();
		// The arguments must stay in the order doInBackground reads them; the flag travels as
		// "true" or "false".
		Logging.d(TAG, "Starting device credential and config download task for onboard mode");
		mDownloadTask.execute(mSelectedOrg.name, mdpsURL, identity, password, validateServerCert.toString(), otp);

		// Check on the task progress
		Logging.i(TAG, "Starting device credential download task monitor");
		// Polls every second. Once the task is no longer RUNNING, it acts on mCurState, relying on
		// the fields onPostExecute stored.
		mDownloadMonitorTask = new Runnable() {
			public void run() {
				if (mDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
					// Download in progress, check later
					Logging.i(TAG, "Device credential download task is still running");
					mScheduler.postDelayed(mDownloadMonitorTask, 1000);
				} else {
					// After an onboard download, the networks cursor is reopened to include the
					// parsed configs, and configuration starts at the first row with connect set
					// to true.
					if (mCurState == State.DOWNLOADINGCONFIG) {
						Logging.i(TAG, "Device credential download task finished");
						mDownloadMonitorTask = null;
						// Configure all networks of the organization, starting with the first one
                        Log.d(TAG,"Configuring mobile for all possible networks and connecting to first one");
                        mNetworksCursor = mDbHelper.fetchAllNetworksForOrganization(mSelectedOrg.id);
                        startManagingCursor(mNetworksCursor);

                        if (mNetworksCursor.getCount() == 0) {
                            Logging.e(TAG, "No networks defined for Android, exiting");
                            errorExitWithMessage(R.string.no_networks,null);
                        }
                        else {
                            mNetworksCursor.moveToFirst();
                            getNextNetworkToConfigure(true);
                        }

					} else if (mCurState == State.DOWNLOADINGDEVCREDS) {
						Logging.i(TAG, "Device credential download task finished");
						if (mDevUsername != null && mDevPassword != null) {
							// Successfully downloaded credentials, start configuration
							mCurState = State.CONFIGURING;
							configureSelectedNetwork(mDevUsername, mDevPassword, mDevCertRcvd.booleanValue());
						} else {
							// Some error occured
							Logging.e(TAG, "Error downloading device credentials");
						}
					} else {
						Logging.e(TAG, "Error downloading device credentials");
					}
				}
			}
		};
			
		// The first check happens one second after the task starts.
		mScheduler.postDelayed(mDownloadMonitorTask, 1000);
		
	}	

	private void configureSelectedNetwork(String identity, String password) {
        // Used when there is no server, such as PSK or typed credentials, so the certificate flag
        // is always false.
        try {
            mSSID = new JSONObject(mSelectedNetwork.config).getString("network.ssid.name");
            configureSelectedNetwork(identity, password, false, true, configuredCb);
        } catch (JSONException e) {
            Log.d(TAG, "Error in reading the configuration");
            errorExit();
        }
    }

    private void configureSelectedNetwork(String identity, String password, boolean tlsCertRcvd) {
        // Used after a standalone server download, passing the server's certificate flag.
        try {
            mSSID = new JSONObject(mSelectedNetwork.config).getString("network.ssid.name");
            configureSelectedNetwork(identity, password, tlsCertRcvd, true, configuredCb);
        } catch (JSONException e) {
            Log.d(TAG, "Error in reading the configuration");
            errorExit();
        }
	}

    /*
     * Configure the selected network for the given identity and password
	 */
	private void configureSelectedNetwork(String identity, String password, Boolean tlsCertRcvd, boolean isNetworkTobeInstalled, ResultCallback cb) {
		// Display the connecting screen
		connecting();

		// Set up the parameters for configuration
		try {
			// The identity, password and certificate flag are written into a freshly parsed copy
			// of the config, so mSelectedNetwork.config itself stays unchanged.
			Logging.i(TAG, "Configuring network " + mSelectedNetwork.name);
			JSONObject nwConfigObj = new JSONObject(mSelectedNetwork.config);
			nwConfigObj.put("authentication.dot1x.eap.identity",identity);
			nwConfigObj.put("authentication.dot1x.eap.password",password);
			nwConfigObj.put("authentication.dot1x.eap.tlscertrcvd",tlsCertRcvd);
			JSONObject orgConfigObj = new JSONObject(mSelectedOrg.config);

			// Save the SSID which is configured at present
			if ( isNetworkTobeInstalled ) {
                // Only the network that will be connected updates mSSID, which configuredCb's
                // final connect step and the success screen use.
                mSSID = nwConfigObj.getString("network.ssid.name");
            }

            Logging.i(TAG, "Starting configuration activity");
            mCurState = State.CONFIGURING;
            // Network parameters must be set before configuration starts; the given callback is
            // handed to the configurator.
            mConfigurator.setNetworkParams(orgConfigObj, mSelectedNetwork.name, nwConfigObj, isNetworkTobeInstalled);
            mConfigurator.startConfiguring(cb);

		}
		catch(JSONException e) {
			Logging.e(TAG, "Exception in configuring ", e);
			errorExit();
		}
	}	

	/* 
	 * Monitor thread
	 */

	public void startConfigurationConnectTimeout() {
		// 180000 ms is three minutes. If it fires, checkConnection re-enables all networks and
		// offers a retry; configSuccess, configFailure and retryConfiguration remove it.
		Logging.i(TAG, "Starting timer");
		// Start a timer for 3 minutes to check for connection
		mMonitorTask = new Runnable() {
			public void run() {
				checkConnection();
			}
		};
		mScheduler.postDelayed(mMonitorTask, 180000);
	}

	public void runDelayed(Runnable task, long delayMillis) {
		// Lets callers outside this class schedule work on this activity's Handler.
		mScheduler.postDelayed(task, delayMillis);
	}

	private void connecting() {
		Logging.d(TAG, "Displaying connecting screen");
		mConfigViewFlipper.setDisplayedChild(CONNECTING_VIEW);
	}

	private void checkConnection() {
		// Re-enable all networks and offer a retry
		mConfigurator.enableAllNetworks();
		retryConnecting();
	}

    private void retryConnecting() {
		// Clears the status log and shows the retry screen. Retry goes back through
		// getCredentialsForSelectedNetwork, which enables Wi-Fi and picks the PSK or enterprise
		// screen; exit finishes.
		Logging.i(TAG, "Connecting timed out");
		// Remove all messages
		resetStatusMessage();

		// Ask for retry
		mCurState = State.RETRY;
		mConfigViewFlipper.setDisplayedChild(RETRY_VIEW);

		Button retryButton = (Button)findViewById(R.id.retryButton);
		retryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Logging.d(TAG, "Received retry button click");
				
				mCurState = State.CREDENTIALS;

				// Go back to the credential/config entry page
				getCredentialsForSelectedNetwork();
			}});
		Button retryExit = (Button)findViewById(R.id.retryExit);
		retryExit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Logging.d(TAG, "Recieved exit click on retry page, finishing");
				finish();
			}});

	}

	/* 
	 * Broadcast receiver to connection status
	 */
	private void checkWifiConnectivity(Intent intent) {
		Logging.i(TAG, "Got NETWORK_STATE_CHANGED ");

		// Only a CONNECTED state fires the callback. The callback is never cleared here, so it
		// fires on every later connect broadcast as well.
		NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (netInfo != null) {	
			NetworkInfo.State netState = netInfo.getState();
			Logging.i(TAG, "Network state is " + netState);
			if(netState == NetworkInfo.State.CONNECTED) {
				// Execute the runnable task
				if (mNetworkConnectCb != null) {
					// TODO: Check if wifi is connected to the configured network?
					mNetworkConnectCb.processResult(null);
				}
			}
		}
	}

	/* 
	 * Check Wifi enabled/disabled
	 */
	private void checkWifiEnabledState(Intent intent) {
		// When Wi-Fi becomes enabled, the pending callback runs 8 seconds later and is then
		// cleared. When Wi-Fi becomes disabled, the pending callback runs 5 seconds later and is
		// then cleared.
		int currentWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
		Logging.i(TAG, "Got WIFI_STATE_CHANGED - " + ConfigParams.getWifiStateString(currentWifiState));
		if (currentWifiState == WifiManager.WIFI_STATE_ENABLED) {
			// Call the runnable method with a slight delay to check if enabled
			if (mEnableWifiCb != null) {
				updateStatusMessage("WiFi is now enabled ...");
				mEnableWifiCbTask = new Runnable () {
					public void run() {
						// The real callback deals with keystore
						mEnableWifiCb.processResult(null);
						// Mark the callback as used
						mEnableWifiCb = null;
					}
				};
				mScheduler.postDelayed(mEnableWifiCbTask, 8000);
			}
		} else if (currentWifiState == WifiManager.WIFI_STATE_DISABLED) {
			if (mDisableWifiCb != null) {
				// Postpone the runnable
				mDisableWifiCbTask = new Runnable () {
					public void run() {
						mDisableWifiCb.processResult(null);
						mDisableWifiCb = null;
					}
				};
				mScheduler.postDelayed(mDisableWifiCbTask, 5000);
			}
		}
	}

	/* 
	 * Connection successful 
	 */
	private void summaryAndExit() {
		// Sets SUCCESS so that a restore shows this screen again.
		Logging.i(TAG, "Configuration and connection successful");
		// Display the success screen
		mCurState = State.SUCCESS;
		mConfigViewFlipper.setDisplayedChild(CONNECTED_VIEW);

		// Set the text for current network. If it not available then show mSSID.
		String connectText = getString(R.string.connected_text);
		// The config's SSID is shown unless mSSID is set; in onboard mode mSSID holds the first
		// network's SSID, the one that gets connected.
		String ssid = ConfigParams.getSSID(mSelectedNetwork.config);
		if (mSSID != null) {
			ssid = mSSID;
		}
		((TextView) findViewById(R.id.connected_text)).setText(connectText.replace("$1", ssid));

		Button okButton = (Button) findViewById(R.id.finishButton);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Logging.d(TAG, "Received exit button click, finishing");
				finish();
			}});

	}


	/*
	 * Handle the activity result. Specifically to invoke launchActivity callback
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The head of the queue owns the result: its callback gets the result code, or 2 if the
		// launch failed. It is then removed, and the next queued intent is started.
		if(requestCode == REQ_LAUNCH_ACTIVITY) {
			Logging.d(TAG, "Activity Result for launched activity " + resultCode);
			// This assumes the queue is not empty, which holds because triggerIntent adds an entry
			// before any launch.
			ResultCallback launchActivityCb = mLaunchActivityCbStack.get(0).second;
			
			if (launchActivityCb != null) {
				// Check if there was an error launching the activity
				if (mLaunchActivityException != null) {
					launchActivityCb.processResult(new Integer(2));
				} else {
					launchActivityCb.processResult(new Integer(resultCode));
				}
				// Remove the current callback
				mLaunchActivityCbStack.remove(0);
				mLaunchActivityException = null;
			} else {
				Logging.d(TAG, "Launch activity callback is null");
			}
			// Check if pending launch intent
			Logging.d(TAG, "Checking if there are pending launch requests");
			if (mLaunchActivityCbStack.size() != 0) {
				Logging.d(TAG, "Launching pending launch request");
				Intent i = mLaunchActivityCbStack.get(0).first;
				try {
					startActivityForResult(i, REQ_LAUNCH_ACTIVITY);
				} catch (ActivityNotFoundException e) {
					Logging.d(TAG, "Caught activity not found exception");
					mLaunchActivityException = e;
					// No activity will answer: its callback gets the failure now
					onActivityResult(REQ_LAUNCH_ACTIVITY, RESULT_CANCELED, null);
				}
			} else {
				Logging.d(TAG, "No more pending requests");
			}
		}

        // Returning from Wi-Fi settings restarts configuration with a fresh WifiManager, whatever
        // the result code.
        if(requestCode == REQ_WIFI_SETTINGS) {
            Logging.d(TAG, "Wifi Settings Changed");

            Logging.i(TAG, "Starting configuration activity again");
            mCurState = State.CONFIGURING;

            //Get the view back to configuring view
            mConfigViewFlipper.setDisplayedChild(CONNECTING_VIEW);

            //Reassign the wifi manager and start configuring again
            mConfigurator.setWifiManager((WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            mConfigurator.startConfiguring(configuredCb);

        }
	}	


	/* 
	 * Helper functions from configurator
	 */	
	public void triggerIntent(Intent intent, ResultCallback cb) {
		// Intents are queued and only the head runs. With two calls, for example, the first starts
		// at once; the second waits until the first's result has reached its callback in
		// onActivityResult.
		Logging.d(TAG, "Pushing launch activity callback into stack");
		// Save the intent and the corresponding callback
		mLaunchActivityCbStack.add(new Pair<Intent, ResultCallback>(intent, cb));

		if (mLaunchActivityCbStack.size() == 1) {
			// No other activity running, start the relevant activity
			Logging.d(TAG, "Invoking activity");
			mLaunchActivityException = null;
			try {
				startActivityForResult(intent, REQ_LAUNCH_ACTIVITY);
			} catch (ActivityNotFoundException e) {
				Logging.d(TAG, "Caught activity not found exception");
				mLaunchActivityException = e;
				// No activity will answer: its callback gets the failure now
				onActivityResult(REQ_LAUNCH_ACTIVITY, RESULT_CANCELED, null);
			}
		}
	}

	public void unlockKeyStore(ResultCallback cb) {
		// If the keystore is already unlocked, the callback runs at once; otherwise UNLOCKING is
		// set and the unlock screen opened, and onResume runs the callback once the keystore is
		// unlocked.
		Logging.d(TAG, "Setting unlockKeystore callback");
		mUnlockKeyStoreCb = cb;
		if (isKeyStoreUnlocked()) {
			Logging.d(TAG, "keystore is already unlocked, invoking callback");
			mUnlockKeyStoreCb.processResult(null);
			mUnlockKeyStoreCb = null;
		} else {
			Logging.d(TAG, "Unlocking keystore");
			// ICS specific code goes here
			mCurState = State.UNLOCKING;
			Credentials.getInstance().unlock(this);
		}
	}

	private KeyStore mKeyStore = KeyStore.getInstance();

	private boolean isKeyStoreUnlocked() {
		// Tries test() first; when that method is missing, the NoSuchMethodError is caught and the
		// keystore state is checked with state() instead.
		boolean result = false;
		try {
			if (mKeyStore.test() == KeyStore.NO_ERROR) {
				result = true;
			} else {
				result = false;
			}
		} catch (NoSuchMethodError e) {
			Logging.d(TAG, "Running on 4.X, using new KeyStore API to check state");
			// 4.0, 4.1 code goes here
			if (mKeyStore.state() == KeyStore.State.UNLOCKED) {
				result = true;
			}				
		}
		return result;
	}

	public CertificateInstaller getCertificateInstaller() {
		return mCertInstaller;
	}


	public void enableWifi(ResultCallback cb) {
		// The callback fires from checkWifiEnabledState 8 seconds after the ENABLED broadcast.
		Logging.d(TAG, "Setting enable wifi callback");
		mEnableWifiCb = cb;
		mWifiManager.setWifiEnabled(true);
	}


	public void disableWifi(ResultCallback cb) {
		// Wi-Fi is switched off after 5 seconds, and the callback runs 5 seconds after the
		// DISABLED broadcast, so at least 10 seconds pass in all.
		Logging.d(TAG, "Setting disable wifi callback");
		updateStatusMessage("Toggling WiFi ...");
		mDisableWifiCb = cb;
		mScheduler.postDelayed(new Runnable() {
			public void run() {
				mWifiManager.setWifiEnabled(false);
			}
		}, 5000);
	}


	public void waitNetworkConnect(ResultCallback cb) {
		// The callback stays set and fires on each CONNECTED broadcast.
		Logging.d(TAG, "Setting networkconnect callback");
		mNetworkConnectCb = cb;
	}

	
	public void updateStatusMessage(String msg) {
		// Appends a line to the connecting log. Scrolling is posted so that it runs after the new
		// text has been laid out.
		mStatusScroll = (ScrollView)findViewById(R.id.connecting_text_scroll);
		TextView statusText = (TextView)findViewById(R.id.connecting_text);
		if (statusText != null) {
			statusText.append("\n" + msg);
		}

        if ( mStatusScroll != null) {
            mStatusScroll.post(new Runnable() {
                public void run() {
                    mStatusScroll.fullScroll(View.FOCUS_DOWN);
                }
                            });
        }
	}	

	private void resetStatusMessage() {
		// Only the connecting log is reset.
		TextView statusText = (TextView)findViewById(R.id.connecting_text);
		if (statusText != null) {
			Logging.d(TAG, "Resetting status message");
			statusText.setText("Starting provisioning ...");
		}
	}


	public void configSuccess() {
		// The three-minute timeout is removed before the success screen appears, so it cannot
		// replace that screen with the retry page.
		mScheduler.removeCallbacks(mMonitorTask);
		summaryAndExit();
	}


	public void configFailure() {
		// Error out
		mScheduler.removeCallbacks(mMonitorTask);
		errorExit();
	}


	public void retryConfiguration() {
		// Ask for retry
		mScheduler.removeCallbacks(mMonitorTask);
		retryConnecting();
	}
	
	public void showInfoDialog(String msg, ResultCallback cb) {
		// Save info to be displayed and show the info dialog
		mInfoDialogMsg = msg;
		mInfoDialogCb = cb;
		Logging.d(TAG, "Showing information dialogue");
		showDialog(DIALOG_INFO);
	}

	/* Resource access methods */

	public String getResourceString(int id) {
		// Lets callers outside this class read string resources.
		return getString(id);
	}

	/*
	 * Populate Options menu
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu resource; which items are enabled is decided in onPrepareOptionsMenu.
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * Enable helpdesk/password menu items if available
	 */
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are addressed by index, so helpdesk and password reset must stay first and second
		// in the menu resource. The items are only ever enabled here, never disabled.
		if (!mHelpDeskUrl.equals("")) {
			menu.getItem(0).setEnabled(true);
		} 
		if (!mPasswordResetUrl.equals("")) {
			menu.getItem(1).setEnabled(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/*
	 * Callbacks for options menu item selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The helpdesk and password-reset items open their stored URLs in a browser.
		switch(item.getItemId()) {
		case R.id.about:
			// Display About box
			showDialog(DIALOG_ABOUT);
			break;
		case R.id.collect_logs:
			collectLogs();
			break;
		case R.id.helpdesk:
			// Launch helpdesk activity
			Logging.d(TAG, "Launching helpdesk URL " + mHelpDeskUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mHelpDeskUrl));
			startActivity(intent);
			break;
		case R.id.password_reset:
			// Launch password reset
			Logging.d(TAG, "Launching password reset URL " + mPasswordResetUrl);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mPasswordResetUrl));
			startActivity(i);
			break;    		
		}
		return super.onOptionsItemSelected(item);
	}



	/*
	 * Dialog box creation code
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		// The about box comes from AboutDialogBuilder. The info dialog's message is fixed when the
		// dialog is created, and OK passes 0 to mInfoDialogCb.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogBuilder.create(this);
			break;
		case DIALOG_INFO:
			// Create the alert builer
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(mInfoDialogMsg)
				.setTitle(R.string.app_name)
				.setIcon(R.drawable.icon);
			// Set the positive button's parameter
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// User clicked OK button
					removeDialog(DIALOG_INFO);
					if (mInfoDialogCb != null) {
						mInfoDialogCb.processResult(new Integer(0));						
					}
				}
			});
			// Create the alert box
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	private void collectLogs(){
		// Sends an ACRA report without a crash, then confirms with a short toast.
		Logging.d(TAG, "Collecting logs");
		ErrorReporter.getInstance().handleSilentException(null);
		Toast toast = Toast.makeText(this, R.string.log_toast_text, Toast.LENGTH_SHORT);
		toast.show();
	}
}
