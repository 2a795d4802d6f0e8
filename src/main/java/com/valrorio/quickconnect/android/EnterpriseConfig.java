/*
 * Configures enterprise (802.1X) Wi-Fi credentials and an HTTP proxy on a WifiConfiguration
 * through reflection, picking one of two platform API shapes by SDK level. init() must run first:
 * below JELLY_BEAN_MR2 it caches public WifiConfiguration fields that hold EnterpriseField
 * objects, plus their setValue method; from JELLY_BEAN_MR2 on it caches the WifiEnterpriseConfig
 * setter methods instead. The credential setters then use those cached handles, and on the newer
 * path each one first reads the enterpriseConfig object from the passed WifiConfiguration into a
 * field shared by this instance. From LOLLIPOP on, the proxy methods look up their reflective
 * handles fresh on every call. Every public method catches its exceptions, logs them and reports
 * failure as false.
 */
package com.valrorio.quickconnect.android;

import android.net.LinkProperties;
import android.net.ProxyInfo;
import android.net.ProxyProperties;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to configure enterprise networks. Configuration fields vary across different &quot;system&quot;
 * versions. In order to configure the enterprise fields abstracting all the possible configurations,
 * a reflection based method is used.
 *
 */
public class EnterpriseConfig {

    /**
     * Tag passed to every Logging call in this class.
     */
    private final static String TAG="EnterpriseConfig";

    /**
     * Below this level the legacy per-field EnterpriseField path is used, and from it onward the
     * WifiEnterpriseConfig setters are used.
     */
    private static final int JELLY_BEAN_MR2 = Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * From this level the proxy is set through the IpConfiguration-era setters instead of
     * LinkProperties.
     */
    private static final int LOLLIPOP = Build.VERSION_CODES.LOLLIPOP;

    /**
     * Holds the WifiEnterpriseConfig last read from a WifiConfiguration, and each newer-path
     * setter overwrites it just before invoking; it carries no value from one call to the next.
     */
    private Object enterpriseConfig=null;
    /**
     * Only init's JELLY_BEAN_MR2-and-above branch fills this and the seven setter handles below;
     * they stay null on the legacy branch.
     */
    private Class mCWifiEnterpriseConfig=null;
    private Method mSetPassword=null;
    private Method mSetIdentity=null;
    private Method mSetAnonymousIdentity=null;
    private Method mSetCACert=null;
    private Method mSetClientCert=null;
    private Method mSetEapType=null;
    private Method mSetPhase2Type=null;


    /**
     * Legacy handles: the nested EnterpriseField class, the ProxySettings enum class and
     * EnterpriseField.setValue, which every legacy credential write goes through.
     */
    private Class mCEnterpriseField = null;
    private Class mCProxySettings = null;
    private Method mMSetValue = null;

    /**
     * Each of these fields is matched by name in init and stays null if the platform class has no
     * such public field.
     */
    private Field mFAnonymousId = null;
    private Field mFCaCert = null;
    private Field mFClientCert = null;
    private Field mFEap = null;
    private Field mFIdentity = null;
    private Field mFPassword = null;
    private Field mFPhase2 = null;
    /**
     * A null value here makes setClientCert(String) fall back to the key_id, engine and engine_id
     * fields.
     */
    private Field mFPrivateKey = null;
    private Field mFProxyUpdated = null;
    private Field mFProxyEnabled = null;
    private Field mFProxyHost = null;
    private Field mFProxyPort = null;
    private Field mFTLSClientKeyId = null;
    private Field mFTLSClientEngine = null;
    private Field mFTLSClientEngineId = null;
    private Field mFProxySettings = null;
    private Field mFLinkProperties = null;
    /**
     * LinkProperties.setHttpProxy; setProxySettings treats null as "legacy proxy support
     * unavailable".
     */
    private Method mMSetHttpProxy = null;

    /**
     * Phase-2 values written as strings on the legacy path, optionally passed through
     * ConfigParams.quote.
     */
    private final static String PAP = "auth=PAP";
    private final static String TTLS_MSCHAPV2="auth=MSCHAPV2";
    private final static String MSCHAPV2="auth=MSCHAPV2";
    private final static String TTLS_GTC="auth=GTC";
    private final static String GTC="auth=GTC";

    /**
     * EAP method names written as strings through setValue on the legacy path.
     */
    private final static String EAP_PEAP="PEAP";
    private final static String EAP_TLS="TLS";
    private final static String EAP_TTLS="TTLS";


    /**
     * Class loaded by name in init, and the public WifiConfiguration field that holds its
     * instance.
     */
    private static final String WIFIENTERPRISECONFIG_NAME = "android.net.wifi.WifiEnterpriseConfig";
    private static final String WIFIENTERPRISECONFIG_FIELD = "enterpriseConfig";


    /**
     * Binary names with '$', which is the form Class.getName returns for member classes, so a
     * plain equals comparison works.
     */
    private static final String INT_ENTERPRISEFIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";
    private static final String INT_PROXYSETTINGS_NAME = "android.net.wifi.WifiConfiguration$ProxySettings";

    /**
     * Public WifiConfiguration field names compared against getFields results in init.
     */
    private static final String INT_ANONYMOUS_IDENTITY = "anonymous_identity";
    private static final String INT_CA_CERT = "ca_cert";
    private static final String INT_CLIENT_CERT = "client_cert";
    private static final String INT_EAP = "eap";
    private static final String INT_IDENTITY = "identity";
    private static final String INT_PASSWORD = "password";
    private static final String INT_PHASE2 = "phase2";
    private static final String INT_PRIVATE_KEY = "private_key";
    private static final String INT_PROXY_UPDATED = "isProxyUpdated";
    private static final String INT_PROXY_ENABLED = "proxyEnabled";
    private static final String INT_PROXY_HOST = "proxyHost";
    private static final String INT_PROXY_PORT = "proxyPort";

    /**
     * Fields that reference a TLS client key held in the keystore, used when no private_key field
     * exists.
     */
    private static final String INT_TLS_CLIENT_KEY_ID = "key_id";
    private static final String INT_TLS_CLIENT_ENGINE = "engine";
    private static final String INT_TLS_CLIENT_ENGINE_ID = "engine_id";

    /**
     * Fields used by the pre-LOLLIPOP proxy path: the ProxySettings enum field and the
     * LinkProperties object.
     */
    private static final String INT_PROXY_SETTINGS = "proxySettings";
    private static final String INT_LINK_PROPERTIES = "linkProperties";


    /**
     * Setter names resolved with exact parameter types through getMethod in init.
     */
    private static final String METHOD_NAME_ANONYMOUS_IDENTITY = "setAnonymousIdentity";
    private static final String METHOD_NAME_SET_IDENTITY = "setIdentity";
    private static final String METHOD_NAME_SET_PASSWORD = "setPassword";
    private static final String METHOD_NAME_SET_PHASE2TYPE = "setPhase2Method";
    private static final String METHOD_NAME_SET_EAPMETHOD = "setEapMethod";
    private static final String METHOD_NAME_SET_CACERT = "setCaCertificate";
    private static final String METHOD_NAME_SET_CLIENTCERT = "setClientKeyEntry";

    /**
     * Initializes all default values
     */
    @SuppressWarnings("unchecked")
    public void init()
    {
        // Branches once on SDK level and fills either the legacy field handles or the
        // WifiEnterpriseConfig method handles, never both sets of credential handles.
        if (Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
            // getClasses returns public member classes, including inherited ones, and this scan
            // keeps the matching classes by name.
            Class[] wcClasses = WifiConfiguration.class.getClasses();
            // let's use the WifiConfiguration class and get all the fields
            for (Class wcClass : wcClasses) {
                if (wcClass.getName().equals(INT_ENTERPRISEFIELD_NAME))
                    mCEnterpriseField = wcClass;
                if (wcClass.getName().equals(INT_PROXYSETTINGS_NAME))
                    mCProxySettings = wcClass;
            }
            // getFields returns only public fields, including inherited ones; each name is trimmed
            // before being compared with the constants.
            Field[] wcefFields = WifiConfiguration.class.getFields();
            // Let's obtain the ones of interest
            for (Field wcefField : wcefFields) {
                if (wcefField.getName().trim().equals(INT_ANONYMOUS_IDENTITY))
                    mFAnonymousId = wcefField;
                if (wcefField.getName().trim().equals(INT_CA_CERT))
                    mFCaCert = wcefField;
                if (wcefField.getName().trim().equals(INT_CLIENT_CERT))
                    mFClientCert = wcefField;
                if (wcefField.getName().trim().equals(INT_EAP))
                    mFEap = wcefField;
                if (wcefField.getName().trim().equals(INT_IDENTITY))
                    mFIdentity = wcefField;
                if (wcefField.getName().trim().equals(INT_PASSWORD))
                    mFPassword = wcefField;
                if (wcefField.getName().trim().equals(INT_PHASE2))
                    mFPhase2 = wcefField;
                if (wcefField.getName().trim().equals(INT_PRIVATE_KEY))
                    mFPrivateKey = wcefField;
                if (wcefField.getName().trim().equals(INT_TLS_CLIENT_KEY_ID))
                    mFTLSClientKeyId = wcefField;
                if (wcefField.getName().trim().equals(INT_TLS_CLIENT_ENGINE))
                    mFTLSClientEngine = wcefField;
                if (wcefField.getName().trim().equals(INT_TLS_CLIENT_ENGINE_ID))
                    mFTLSClientEngineId = wcefField;
                if (wcefField.getName().trim().equals(INT_PROXY_SETTINGS))
                    mFProxySettings = wcefField;
                if (wcefField.getName().trim().equals(INT_LINK_PROPERTIES))
                    mFLinkProperties = wcefField;

            }
            // Depends on the loop above having found the EnterpriseField class; if several methods
            // are named setValue, the last one returned wins.
            Method[] methods = mCEnterpriseField.getMethods();
            for (Method method : methods) {
                if (method.getName().trim().equals("setValue"))
                    mMSetValue = method;
            }
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch. When
            // it occurs, mMSetHttpProxy stays null and setProxySettings later reports the proxy as
            // unsupported.
            try {
                methods = LinkProperties.class.getMethods();
                for (Method method : methods) {
                    if (method.getName().trim().equals("setHttpProxy"))
                        mMSetHttpProxy = method;
                }
            } catch (NoClassDefFoundError e) {
                Logging.d(TAG, "Proxy configuration support is not available.");
            }
        } else {
            // A ClassNotFoundException or NoSuchMethodException in this block is logged only.
            // Handles resolved before the failing step keep their values, and the rest stay null.
            try {
                mCWifiEnterpriseConfig = Class.forName(WIFIENTERPRISECONFIG_NAME);
                Class[] wcClasses = WifiConfiguration.class.getClasses();
                for (Class wcClass : wcClasses) {
                    if(wcClass.getName().equals(INT_PROXYSETTINGS_NAME))
                        mCProxySettings=wcClass;
                }
                Field[] wcefFields=WifiConfiguration.class.getFields();
                for(Field wcefField: wcefFields)
                {
                    if(wcefField.getName().trim().equals(INT_PROXY_SETTINGS))
                        mFProxySettings=wcefField;
                    if(wcefField.getName().trim().equals(INT_LINK_PROPERTIES))
                        mFLinkProperties = wcefField;
                }
                Method[] methods=LinkProperties.class.getMethods();
                for (Method method : methods) {
                    if(method.getName().trim().equals("setHttpProxy"))
                        mMSetHttpProxy = method;
                }
                // getMethod needs the exact declared parameter types; for example, looking up
                // setPassword with CharSequence would fail.
                mSetPassword = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_SET_PASSWORD,String.class);
                mSetIdentity = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_SET_IDENTITY,String.class);
                mSetCACert = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_SET_CACERT,X509Certificate.class);
                // The int parameters match the int constants in WifiEnterpriseConfig.Eap and
                // WifiEnterpriseConfig.Phase2, which setEapType and setPhase2Type pass boxed.
                mSetEapType = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_SET_EAPMETHOD,int.class);
                mSetPhase2Type = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_SET_PHASE2TYPE,int.class);
                mSetAnonymousIdentity = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_ANONYMOUS_IDENTITY,String.class);
                // setClientKeyEntry takes a key and its certificate together, in that order.
                mSetClientCert = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_SET_CLIENTCERT,PrivateKey.class, X509Certificate.class);

            } catch (Exception ex) {
                Logging.d(TAG,"Could not load WifiEnterpriseConfig");
            }
        }
    }

    /**
     * Set proxy settings for Android 5 and above.
     * @return true if the proxy was successfully configured.
     */
    public boolean setProxySettings5 (WifiConfiguration wifiConfig, String proxyHost, int proxyPort, WifiManager manager) {
        // Nothing here uses init's cached handles; every reflective lookup is repeated on each
        // call.
        Logging.d(TAG, "Setting Proxy for Android 5 and above");
        boolean result = false;
        try {
            // The parameter type for setHttpProxy is found by name rather than as a class literal,
            // so the method lookup matches the runtime class.
            Class<?> proxyInfoClass = Class.forName("android.net.ProxyInfo");
            @SuppressWarnings("rawtypes")
            Class[] setHttpProxyParams = new Class[1];
            setHttpProxyParams[0] = proxyInfoClass;

            Class<?> wifiConfClass = Class.forName("android.net.wifi.WifiConfiguration");
            // getDeclaredMethod finds only methods declared on WifiConfiguration itself, not
            // inherited ones. setAccessible allows the call even if the method is not public.
            Method setHttpProxy = wifiConfClass.getDeclaredMethod(
                    "setHttpProxy", setHttpProxyParams);
            setHttpProxy.setAccessible(true);

            // The ProxySettings enum type is taken from the type of IpConfiguration.proxySettings,
            // so the nested enum never has to be named.
            Class<?> ipConfClass = Class.forName("android.net.IpConfiguration");
            Field f = ipConfClass.getField("proxySettings");
            Class<?> proxySettingsClass = f.getType();

            @SuppressWarnings("rawtypes")
            Class[] setProxySettingsParams = new Class[1];
            setProxySettingsParams[0] = proxySettingsClass;

            Method setProxySettings = wifiConfClass.getDeclaredMethod(
                    "setProxySettings", setProxySettingsParams);
            setProxySettings.setAccessible(true);

            // Create ProxyInfo using given proxy host, proxy port and exclusion list.
            List<String> exclList = new ArrayList<>();
            // The exclusion list passed to buildDirectProxy holds a single empty string.
            exclList.add("");

            ProxyInfo pi = ProxyInfo.buildDirectProxy(proxyHost, proxyPort, exclList);


            // Set ProxyInfo to WifiConfiguration.
            Object []paramsSetHttpProxy=new Object[1];
            paramsSetHttpProxy[0] = pi;
            setHttpProxy.invoke(wifiConfig, paramsSetHttpProxy);

            // Set Proxy Settings to WifiConfiguration.
            @SuppressWarnings("unchecked")
            Object[] paramsSetProxySettings=new Object[1];
            // Enum.valueOf looks up the constant by name; an IllegalArgumentException, if it is
            // absent, lands in the catch below and yields false.
            paramsSetProxySettings[0] = Enum.valueOf(
                    (Class<Enum>) proxySettingsClass, "STATIC");
            // Setting STATIC after the ProxyInfo is stored marks the configuration as using that
            // static proxy.
            setProxySettings.invoke(wifiConfig, paramsSetProxySettings);

            Logging.i(TAG, "Wifi Configured " + wifiConfig.toString());

            // Apply the changes
            int configkey = manager.updateNetwork(wifiConfig);

            // Any exception from this lookup, including a null list, is caught below and turns the
            // result to false even though updateNetwork has already run.
            List<WifiConfiguration> networks = manager.getConfiguredNetworks();
            for (WifiConfiguration m : networks) {
                if(m.networkId == configkey) {
                    Logging.i(TAG, "Wifi Configured " + wifiConfig.toString());
                }
            }
            // Reached only if no reflective or manager call threw.
            result = true;
        }catch (Exception e) {
            Logging.d(TAG, e.toString());
        }
        return result;
    }

    /**
     * Sets proxy settings either in Android 5 and above or in earlier versions.
     * @return true if the proxy was successfully configured.
     */
    public boolean setProxySettings (WifiConfiguration wifiConfig, String proxyHost, int proxyPort, WifiManager manager) {
        boolean result = false;
        // From LOLLIPOP on this delegates entirely. Below it, init's cached legacy proxy handles
        // must be present.
        if (Build.VERSION.SDK_INT >= LOLLIPOP) {
            result = setProxySettings5(wifiConfig, proxyHost, proxyPort, manager);
        } else {
            // Null here when init was not called or LinkProperties could not be loaded.
            if (mMSetHttpProxy == null) {
                Logging.d(TAG, "Proxy configuration support is not available");
            } else {
                try {
                    // STATIC is written before the proxy itself, so if a later step throws, the
                    // enum value stays changed while the method returns false.
                    mFProxySettings.set(wifiConfig, Enum.valueOf(mCProxySettings, "STATIC"));
                    @SuppressWarnings("deprecation")
                    ProxyProperties proxyProperties = new ProxyProperties(proxyHost, proxyPort, "");
                    // The LinkProperties object inside the configuration is changed in place
                    // through the cached setHttpProxy.
                    Object linkProperties = mFLinkProperties.get(wifiConfig);
                    mMSetHttpProxy.invoke(linkProperties, proxyProperties);
                    Logging.d(TAG, "Configuration after enabling proxy " + wifiConfig.toString());
                    result = true;
                } catch (Exception e) {
                    Logging.e(TAG, "Could not set proxy fields", e);
                }
            }
        }
        return result;
    }

    /**
     * Reset proxy settings for Android 5 and above.
     */
    public boolean resetProxySettings5 (WifiConfiguration wifiConfig) {
        // Starts true and is cleared only when a reflective step throws. Only the ProxySettings
        // value changes to NONE; the stored proxy info and the WifiManager are left untouched.
        boolean result = true;
        try {
            Class<?> wifiConfClass = Class.forName("android.net.wifi.WifiConfiguration");
            Class<?> ipConfClass = Class.forName("android.net.IpConfiguration");
            Field f = ipConfClass.getField("proxySettings");
            Class<?> proxySettingsClass = f.getType();

            @SuppressWarnings("rawtypes")
            Class[] setProxySettingsParams = new Class[1];
            setProxySettingsParams[0] = proxySettingsClass;

            Method setProxySettings = wifiConfClass.getDeclaredMethod(
                    "setProxySettings", setProxySettingsParams);
            setProxySettings.setAccessible(true);
            // Set Proxy Settings to WifiConfiguration.
            @SuppressWarnings("unchecked")
            Object[] paramsSetProxySettings = new Object[1];
            // NONE is looked up by name on the enum type read from IpConfiguration.proxySettings,
            // as in setProxySettings5.
            paramsSetProxySettings[0] = Enum.valueOf(
                    (Class<Enum>) proxySettingsClass, "NONE");
            setProxySettings.invoke(wifiConfig, paramsSetProxySettings);
        } catch (Exception e) {
            Logging.e(TAG, "Could not reset proxy fields", e);
            result = false;
        }
        return result;
    }

    /**
     * Resets proxy settings either in Android 5 and above or in earlier versions.
     */
    public boolean resetProxySettings (WifiConfiguration wifiConfig) {
        // Below LOLLIPOP this relies on init having cached mFProxySettings and mCProxySettings; if
        // either is null, the resulting exception is caught and false is returned.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= LOLLIPOP) {
            result = resetProxySettings5(wifiConfig);
        } else {
            try {
                mFProxySettings.set(wifiConfig, Enum.valueOf(mCProxySettings, "NONE"));
                Logging.d(TAG, "Configuration after resetting proxy " + wifiConfig.toString());
            } catch (Exception e) {
                Logging.e(TAG, "Could not reset proxy fields", e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Writes the EAP method on either path. For a null eapFlag, the switch throws inside the try
     * and the method returns false; a successful call returns true.
     */
    public boolean setEapType (WifiConfiguration wificonfig, EAP eapFlag) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
            try {
                switch (eapFlag) {
                    case PEAP:
                        // mFEap.get returns the EnterpriseField object held by this configuration,
                        // and setValue stores the method name string in it.
                        mMSetValue.invoke(mFEap.get(wificonfig), EAP_PEAP);

                        break;
                    case TLS:
                        mMSetValue.invoke(mFEap.get(wificonfig), EAP_TLS);
                        break;
                    case TTLS:
                        mMSetValue.invoke(mFEap.get(wificonfig),EAP_TTLS);
                        break;
                    default:
                }
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return result;
            }
        } else {
            try {
                // Reads the public enterpriseConfig field from the runtime class of the passed
                // configuration, so the object edited is the one that configuration holds.
                enterpriseConfig = wificonfig.getClass().getField(WIFIENTERPRISECONFIG_FIELD).get(wificonfig);
                Logging.d(TAG,enterpriseConfig.getClass().getName());
                // Values of WifiEnterpriseConfig.Eap
                switch (eapFlag) {
                    case PEAP:
                        // The int constant is boxed for Method.invoke and matches the int
                        // parameter resolved in init.
                        mSetEapType.invoke(enterpriseConfig, WifiEnterpriseConfig.Eap.PEAP);
                        break;
                    case TLS:
                        mSetEapType.invoke(enterpriseConfig, WifiEnterpriseConfig.Eap.TLS);
                        break;
                    case TTLS:
                        mSetEapType.invoke(enterpriseConfig, WifiEnterpriseConfig.Eap.TTLS);
                        break;
                    default:
                }
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * The compact flag affects only the legacy path, where it passes the string through
     * ConfigParams.quote. For example, TTLS_GTC with compact true writes
     * ConfigParams.quote("auth=GTC") below JELLY_BEAN_MR2, but calls setPhase2Method(Phase2.GTC)
     * from JELLY_BEAN_MR2 on.
     */
    public boolean setPhase2Type (WifiConfiguration wificonfig, EAP_PHASE2 phase2Flag,boolean compact) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
            try {
                switch (phase2Flag) {
                    case MSCHAPV2:
                        // MSCHAPV2 and TTLS_MSCHAPV2 hold the same string, so both cases write the
                        // same value.
                        mMSetValue.invoke(mFPhase2.get(wificonfig), compact ? ConfigParams.quote(MSCHAPV2) : MSCHAPV2);
                        break;
                    case TTLS_MSCHAPV2:
                        mMSetValue.invoke(mFPhase2.get(wificonfig), compact ? ConfigParams.quote(TTLS_MSCHAPV2) : TTLS_MSCHAPV2);
                        break;
                    case PAP:
                        mMSetValue.invoke(mFPhase2.get(wificonfig), compact ?ConfigParams.quote(PAP) : PAP);
                        break;
                    case GTC:
                        mMSetValue.invoke(mFPhase2.get(wificonfig), compact ? ConfigParams.quote(GTC) : GTC);
                        break;
                    case TTLS_GTC:
                        mMSetValue.invoke(mFPhase2.get(wificonfig), compact ? ConfigParams.quote(TTLS_GTC) : TTLS_GTC);
                        break;
                    // On the legacy path NONE leaves the phase2 field unchanged, while the newer
                    // path below writes Phase2.NONE.
                    case NONE:
                        break;
                    default:
                }
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return result;
            }
        } else {
            try {
                enterpriseConfig = wificonfig.getClass().getField(WIFIENTERPRISECONFIG_FIELD).get(wificonfig);
                // Values of WifiEnterpriseConfig.Phase2
                switch (phase2Flag) {
                    case MSCHAPV2:
                        // Both MSCHAPV2 flags map to the single Phase2.MSCHAPV2 constant, and both
                        // GTC flags map to Phase2.GTC below.
                        mSetPhase2Type.invoke(enterpriseConfig,
                                WifiEnterpriseConfig.Phase2.MSCHAPV2);
                        break;
                    case TTLS_MSCHAPV2:
                        mSetPhase2Type.invoke(enterpriseConfig,
                                WifiEnterpriseConfig.Phase2.MSCHAPV2);
                        break;
                    case PAP:
                        mSetPhase2Type.invoke(enterpriseConfig, WifiEnterpriseConfig.Phase2.PAP);
                        break;
                    case GTC:
                        mSetPhase2Type.invoke(enterpriseConfig, WifiEnterpriseConfig.Phase2.GTC);
                        break;
                    case TTLS_GTC:
                        mSetPhase2Type.invoke(enterpriseConfig, WifiEnterpriseConfig.Phase2.GTC);
                        break;
                    case NONE:
                    // A flag matched by no earlier case also clears phase 2.
                    default:
                        mSetPhase2Type.invoke(enterpriseConfig, WifiEnterpriseConfig.Phase2.NONE);
                        break;
                }
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * Configures the CA certificate
     */
    public boolean setCACert (WifiConfiguration wificonfig, String caCertname) {
        boolean result = false;
        try {
            mMSetValue.invoke(mFCaCert.get(wificonfig), caCertname);
            result = true;
        } catch (Exception e) {
            Logging.e(TAG, "Could not set enterprise field CA Cert", e);
        }
        return result;
    }
    /**
     * Configures the client certificate
     */
    public boolean setClientCert(WifiConfiguration wifiConfig, String clientCertName,boolean compact) {
        boolean result = false;

        try {
            String certString = "keystore://USRCERT_" + clientCertName;
            String keyString = "keystore://USRPKEY_" + clientCertName;
            String keyId = "USRPKEY_" + clientCertName;

            // Create Client Cert Name and Key Name with correct quotations
            mMSetValue.invoke(mFClientCert.get(wifiConfig), compact ? ConfigParams.quote(certString) : certString);
            // Use private_key to assign the private key when that field exists
            if (mFPrivateKey != null) {
                Logging.d(TAG, "Setting PrivateKey");
                mMSetValue.invoke(mFPrivateKey.get(wifiConfig), compact ? ConfigParams.quote(keyString) : keyString);
            }
            // Otherwise use key_id, engine, and engine_id
            else {
                Logging.d(TAG, "Setting keystore and private key id");
                // Each value goes through ConfigParams.quote when compact is true, the same way as
                // the certificate reference above.
                mMSetValue.invoke(mFTLSClientKeyId.get(wifiConfig), compact ? ConfigParams.quote(keyId) : keyId);
                mMSetValue.invoke(mFTLSClientEngine.get(wifiConfig), compact? ConfigParams.quote("1") : "1");
                mMSetValue.invoke(mFTLSClientEngineId.get(wifiConfig), compact ? ConfigParams.quote("keystore") : "keystore");
            }
            result = true;
        } catch (Exception e) {
            Logging.e(TAG, "Could not set enterprise field Client Cert", e);
        }
        return result;
    }


    /**
     * Follows the same two-path pattern as setPassword and setAnonymousIdentity: a legacy setValue
     * on a cached field, or the cached WifiEnterpriseConfig setter. The method returns true only
     * when no exception was thrown.
     */
    public boolean setIdentity(WifiConfiguration wificonfig, String identity ) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
            try {
                mMSetValue.invoke(mFIdentity.get(wificonfig),identity);
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return result;
            }
        } else {
            try {
                // If init ran on the legacy branch, mSetIdentity is null, and the invoke below
                // throws into the catch.
                enterpriseConfig = wificonfig.getClass().getField(WIFIENTERPRISECONFIG_FIELD).get(wificonfig);
                mSetIdentity.invoke(enterpriseConfig,identity);
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return result;
            }
        }
        return true;
    }

    /**
     * The password is written as given, without ConfigParams.quote, on both paths.
     */
    public boolean setPassword(WifiConfiguration wificonfig, String password) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
            try {
                mMSetValue.invoke(mFPassword.get(wificonfig), password);
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return result;
            }
        } else {
            try {
                enterpriseConfig = wificonfig.getClass().getField(WIFIENTERPRISECONFIG_FIELD).get(wificonfig);
                mSetPassword.invoke(enterpriseConfig,password);
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return result;
            }
        }
        return true;
    }

    /**
     * The anonymous identity is written as given on both paths.
     */
    public boolean setAnonymousIdentity(WifiConfiguration wificonfig, String anonymous) {
        boolean result=false;
        if (Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
            try {
                mMSetValue.invoke(mFAnonymousId.get(wificonfig), anonymous);
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return result;
            }
        } else {
            try {
                enterpriseConfig = wificonfig.getClass().getField(WIFIENTERPRISECONFIG_FIELD).get(wificonfig);
                mSetAnonymousIdentity.invoke(enterpriseConfig,anonymous);
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return result;
            }
        }
        return true;
    }

    /**
     * No SDK check: this requires mSetClientCert from init's newer branch, and on older levels the
     * field read or invoke throws and false is returned.
     */
    public boolean setClientCert(WifiConfiguration wificonfig, PrivateKey privateKey, X509Certificate clientCertificate) {
        boolean result = false;
        try {
            enterpriseConfig = wificonfig.getClass().getField(WIFIENTERPRISECONFIG_FIELD).get(wificonfig);
            mSetClientCert.invoke(enterpriseConfig,privateKey,clientCertificate);
        } catch (Exception e) {
            Logging.e(TAG, "Could not set enterprise field", e);
            return result;
        }
        return true;
    }

    /**
     * Needs the X509Certificate setter cached by init's newer branch; setCACert handles the
     * string-name legacy case.
     */
    public boolean setCaCert(WifiConfiguration wificonfig, X509Certificate certificate) {
        boolean result = false;
        try {
            enterpriseConfig = wificonfig.getClass().getField(WIFIENTERPRISECONFIG_FIELD).get(wificonfig);
            mSetCACert.invoke(enterpriseConfig,certificate);
        } catch (Exception e) {
            Logging.e(TAG, "Could not set enterprise field", e);
            return result;
        }
        return true;
    }

    /**
     * Phase-2 choices for setPhase2Type. The TTLS_ variants write the same value as their plain
     * counterparts on both paths.
     */
    public static enum EAP_PHASE2 {
        MSCHAPV2,TTLS_MSCHAPV2, PAP, GTC,TTLS_GTC, NONE
    }

    // Supported authentication types in Android
    public static enum EAP {
        /**
         * EAP methods accepted by setEapType; every constant has a case on both paths.
         */
        PEAP, TLS, TTLS
    }
}
