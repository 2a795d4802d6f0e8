/*
 * Drives the provisioning activity under Robolectric, from a JSON configuration to a Wi-Fi
 * profile. Each test launches with a file URI, a content URI, a web folder or no URI at all, taps
 * through the screens, and then checks the screen index, the shown texts and the WifiConfiguration
 * left in the shadowed Wi-Fi manager. The launch, tap and playback helpers, and the activity,
 * wifi, app and ca members, come from DeviceHost. One test may launch several times.
 * Organizations, files in ConfigParams.getOrganizationDir and profiles already in the manager
 * carry over between those launches, and views must be looked up again on each new activity.
 */
package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valrorio.quickconnect.onboard.OnboardServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StandaloneProvisioningTest extends DeviceHost {

    /**
     * Office is listed under the organization's q1x.networks and keyed by that name. It uses a PSK
     * passphrase and a hidden SSID, and sets no priority.
     */
    static final String PSK_CONFIG = "{\"q1x.organization\": {\"name\": \"Acme\", \"q1x.networks\": [\"Office\"]},"
            + " \"Office\": {\"network.ssid.name\": \"acme-office\", \"network.ssid.authtype\": \"PSK\","
            + " \"network.ssid.sharedkey.passphrase\": \"secret123\", \"network.ssid.broadcast.hide\": true}}";

    @Test
    public void pskNetworkFromFileConfigIsConfiguredAndConnected() throws Exception {
        launch(Uri.fromFile(writeConfig(PSK_CONFIG)));
        assertEquals("Acme", text(R.id.customer_title_text));
        assertEquals(3, screen());
        assertEquals("Tap Configure to connect to acme-office.", text(R.id.psk_connect_text));

        click(R.id.pskConfigureButton);
        WifiConfiguration config = configured("acme-office");
        assertEquals("secret123", config.preSharedKey);
        // The config names no priority, so the 999 comes from the app and not from the JSON.
        assertEquals(999, config.priority);
        assertTrue(config.hiddenSSID);
        // The PSK authtype has to map to the WPA_PSK key-management bit.
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        playConnect("acme-office");
        assertEquals(5, screen());
        assertEquals("Your device is now connected to acme-office.", text(R.id.connected_text));
    }

    /**
     * Builds a one-network Enterprise organization: Acme Corp, with network Corp on SSID
     * acme-corp. eap and phase2 go in unescaped, and extra lands just before Corp's closing brace,
     * so it must be empty or start with a comma, as in ", \"device.certificatestore\":
     * \"system\"". With extra empty, the text's only "}}" is at its end, which callers replace to
     * append keys or networks.
     */
    static String enterpriseConfig(String eap, String phase2, String extra) {
        return "{\"q1x.organization\": {\"name\": \"Acme Corp\", \"q1x.networks\": [\"Corp\"]},"
                + " \"Corp\": {\"network.ssid.name\": \"acme-corp\", \"network.ssid.authtype\": \"Enterprise\","
                + " \"authentication.dot1x.eaptype\": \"" + eap + "\", \"authentication.dot1x.eap.phase2\": \"" + phase2 + "\","
                + " \"authentication.dot1x.eap.outeridentity\": \"anon@acme\", \"authentication.dot1x.eap.certificates\": true"
                + extra + "}}";
    }

    @Test
    public void enterpriseNetworkFromWebFolderIsConfiguredWithCertificateAndProxy() throws Exception {
        // A stored profile named in global.deleteprofiles below. "gone" in that list matches no
        // profile, and it must not stop configuration.
        WifiConfiguration old = new WifiConfiguration();
        old.SSID = "\"old-ssid\"";
        wifi.addNetwork(old);

        launchFromWeb(enterpriseConfig("PEAP", "MSCHAPv2", ", \"network.ssid.proxy\": \"Manual\","
                + " \"network.ssid.proxy.manual.server\": \"proxy.acme.example\", \"network.ssid.proxy.manual.port\": 3128,"
                + " \"global.deleteprofiles\": \"old-ssid,gone\""));
        // A web-folder launch is expected to switch the title flipper to its second child and load
        // a customer logo.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.titleview_flip)).getDisplayedChild());
        assertNotNull(((ImageView) activity.findViewById(R.id.title_customerlogo)).getDrawable());
        assertEquals("Acme Corp", text(R.id.customer_title_text));
        // certificates is true, so the network's certificate is saved as the network name plus
        // .pem. getOrganizationDir's result is joined to the file name directly, so it must end in
        // a separator.
        assertTrue(new File(ConfigParams.getOrganizationDir("Acme Corp") + "Corp.pem").exists());
        assertEquals(2, screen());

        // The first click shows the password as plain text, with no transformation method; the
        // second click restores PasswordTransformationMethod.
        click(R.id.show_password);
        assertNull(((TextView) activity.findViewById(R.id.password)).getTransformationMethod());
        click(R.id.show_password);
        assertTrue(((TextView) activity.findViewById(R.id.password)).getTransformationMethod() instanceof PasswordTransformationMethod);
        // An empty password is refused: the invalid-credentials text shows and no acme-corp
        // profile is added.
        enterCredentials("alice", "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.credentials_invalid_text).getVisibility());
        assertNull(configured("acme-corp"));

        enterCredentials("alice", "wonderland");
        // Valid credentials also apply global.deleteprofiles, so old-ssid is gone once acme-corp
        // is configured.
        assertNull(configured("old-ssid"));
        WifiConfiguration config = configured("acme-corp");
        WifiEnterpriseConfig eap = config.enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, eap.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, eap.getPhase2Method());
        assertEquals("alice", eap.getIdentity());
        assertEquals("anon@acme", eap.getAnonymousIdentity());
        assertEquals("wonderland", eap.getPassword());
        // The CA on the profile must equal the test's caCertificate(), the certificate the web
        // folder supplied.
        assertEquals(caCertificate(), eap.getCaCertificate());
        // Proxy type Manual, with the server and port from extra, becomes the profile's HTTP
        // proxy; the port stays the number 3128.
        assertEquals("proxy.acme.example", config.getHttpProxy().getHost());
        assertEquals(3128, config.getHttpProxy().getPort());

        playConnect("acme-corp");
        assertEquals(5, screen());
    }

    @Test
    public void configFromContentUriOrFileIsStored() throws Exception {
        Uri uri = Uri.parse("content://com.example.files/config.json");
        // The shadow content resolver serves PSK_CONFIG for this content URI, so the config is
        // read through the resolver rather than from a file path.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PSK_CONFIG.getBytes(StandardCharsets.UTF_8)));
        launch(uri);
        assertEquals(3, screen());
        assertEquals("Acme", text(R.id.customer_title_text));

        // A file config has no web folder to fetch its network's certificate from
        launch(Uri.fromFile(writeConfig(enterpriseConfig("PEAP", "MSCHAPv2", ""))));
        // The enterprise network still reaches the same screen 2 that the web-folder launch
        // reaches.
        assertEquals(2, screen());
    }

    @Test
    public void storedOrganizationsAndNetworksArePickedFromLists() throws Exception {
        // The first replace adds Lobby to the organization's network list. The second closes Corp
        // and appends Lobby, a PSK network, ahead of the final brace. This works because, with
        // extra empty, "}}" occurs only at the end.
        launchFromWeb(enterpriseConfig("PEAP", "MSCHAPv2", "").replace("[\"Corp\"]", "[\"Corp\", \"Lobby\"]")
                .replace("}}", "}, \"Lobby\": {\"network.ssid.name\": \"acme-lobby\", \"network.ssid.authtype\": \"PSK\","
                        + " \"network.ssid.sharedkey.passphrase\": \"welcome1\"}}"));
        // Two networks open on screen 1, the screen that later holds the selection list.
        assertEquals(1, screen());
        launch(Uri.fromFile(writeConfig(PSK_CONFIG)));
        // Launching with no URI lists the stored organizations. As the clicks below show, item 0
        // is Acme Corp (from the web folder) and item 1 is Acme (from the file).
        launch(null);
        ListView list = activity.findViewById(R.id.selection_list);
        assertEquals(1, screen());
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(0);
        // Item 0 opens Acme Corp, and the same list view then holds its two networks, with Lobby
        // at index 1.
        assertEquals("Acme Corp", text(R.id.customer_title_text));
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(1);
        assertEquals("Tap Configure to connect to acme-lobby.", text(R.id.psk_connect_text));

        launch(null);
        // launch(null) makes a new activity, so the list is looked up again. Item 1 is Acme, whose
        // single network goes straight to screen 3.
        shadowOf(list = activity.findViewById(R.id.selection_list)).performItemClick(1);
        assertEquals("Acme", text(R.id.customer_title_text));
        assertEquals(3, screen());
    }

    @Test
    public void ttlsAndTlsMethodsAreSet() throws Exception {
        // TTLS with PAP inner authentication keeps the typed password on the profile, as PEAP
        // does.
        launchFromWeb(enterpriseConfig("TTLS", "PAP", ""));
        enterCredentials("carol", "pap-secret");
        WifiEnterpriseConfig eap = configured("acme-corp").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TTLS, eap.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.PAP, eap.getPhase2Method());
        assertEquals("pap-secret", eap.getPassword());

        launchFromWeb(enterpriseConfig("TLS", "", ""));
        caCertificate();
        byte[] p12 = ca.issuePkcs12("dave", "tls-secret");
        // The client certificate comes from certificate.p12 in the organization directory, written
        // as Base64 of the PKCS#12 bytes. Its store password is the one typed below.
        write(new File(ConfigParams.getOrganizationDir("Acme Corp")), "certificate.p12", Base64.encode(p12, Base64.DEFAULT));
        // The ":mdps_generic" after the user name does not reach the profile: the identity
        // asserted is plain "dave".
        enterCredentials("dave:mdps_generic", "tls-secret");
        eap = configured("acme-corp").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TLS, eap.getEapMethod());
        // TLS is given with an empty phase2, which must map to Phase2.NONE.
        assertEquals(WifiEnterpriseConfig.Phase2.NONE, eap.getPhase2Method());
        assertEquals("dave", eap.getIdentity());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(p12), "tls-secret".toCharArray());
        // issuePkcs12 stores the key under the alias client, so the certificate under that alias
        // must be the profile's client certificate.
        assertEquals(store.getCertificate("client"), eap.getClientCertificate());
    }

    @Test
    public void systemCertificateStoreNamesAndInstallsTheCaCertificateThroughTheInstallIntent() throws Exception {
        // With the manufacturer set to HTC, a dialog asking to name the certificate comes first,
        // and the install intent follows its positive button. The next test sets no manufacturer
        // and gets the intent at once.
        ShadowBuild.setManufacturer("HTC");
        launchFromWeb(enterpriseConfig("PEAP", "MSCHAPv2", ", \"device.certificatestore\": \"system\""));
        enterCredentials("alice", "wonderland");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("When asked, name the certificate acme-corp.", shadowOf(info).getMessage().toString());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("acme-corp", install.intent.getStringExtra("name"));
        assertEquals("android.credentials.INSTALL", install.intent.getAction());
        // The CERT extra carries the CA certificate as PEM text in the format OnboardServer.pem
        // writes, not as DER bytes.
        assertEquals(OnboardServer.pem(caCertificate()), new String(install.intent.getByteArrayExtra("CERT")));
        // After the installer reports RESULT_OK and time passes, the flow reaches screen 4 with
        // the PEAP profile added, without any connect being played.
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
        idle(2000);
        assertEquals(4, screen());
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, configured("acme-corp").enterpriseConfig.getEapMethod());
    }

    @Test
    public void installerFailureAndFailedConfigurationShowTheErrorScreen() throws Exception {
        launchFromWeb(enterpriseConfig("PEAP", "MSCHAPv2", ", \"device.certificatestore\": \"system\""));
        enterCredentials("alice", "wonderland");
        IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        // Result code 3 is neither RESULT_OK (-1) nor RESULT_CANCELED (0); this installer outcome
        // must end on error screen 7.
        shadowOf(activity).receiveResult(install.intent, 3, null);
        assertEquals(7, screen());

        launch(Uri.fromFile(writeConfig(PSK_CONFIG)));
        // Adding a network now fails in the shadow, so Configure must show error screen 7 with
        // this message, trailing space included.
        shadowOf(wifi).setAddNetworkFailure();
        click(R.id.pskConfigureButton);
        assertEquals(7, screen());
        assertEquals("An error occurred while configuring the network. ", text(R.id.error_text));
        click(R.id.errorExitButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectTimeoutOffersRetryAndExit() throws Exception {
        launch(Uri.fromFile(writeConfig(PSK_CONFIG)));
        click(R.id.pskConfigureButton);
        // The connect times out to screen 6. Retry returns to screen 3 for a fresh Configure,
        // which must time out again before retryExit finishes the activity.
        playWifi(181);
        assertEquals(6, screen());
        click(R.id.retryButton);
        assertEquals(3, screen());
        click(R.id.pskConfigureButton);
        playWifi(181);
        assertEquals(6, screen());
        click(R.id.retryExit);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = UnremovableWifiManager.class)
    public void profileThatCannotBeRemovedIsForgottenInWifiSettings() throws Exception {
        WifiConfiguration existing = new WifiConfiguration();
        existing.SSID = "\"acme-office\"";
        int id = wifi.addNetwork(existing);
        // Locking the id makes removeNetwork fail, so the app cannot replace the existing
        // acme-office profile and must ask the user to forget it in Wi-Fi settings.
        UnremovableWifiManager.locked.add(id);
        launch(Uri.fromFile(writeConfig(PSK_CONFIG)));
        click(R.id.pskConfigureButton);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("Long press the \"acme-office\" network"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());

        // The test acts as the user: it unlocks and removes the profile, then returns
        // RESULT_CANCELED from settings. Configuration still goes ahead once the profile is gone.
        // Clearing the static set also keeps the id from leaking into later tests.
        UnremovableWifiManager.locked.clear();
        wifi.removeNetwork(id);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("secret123", configured("acme-office").preSharedKey);
        playConnect("acme-office");
        assertEquals(5, screen());
    }

    @Test
    @Config(shadows = UnremovableWifiManager.class)
    public void profileListedForDeletionIsConfiguredAnew() throws Exception {
        WifiConfiguration existing = new WifiConfiguration();
        existing.SSID = "\"acme-office\"";
        wifi.addNetwork(existing);
        // The replace puts global.deleteprofiles inside the Office object, as extra does for Corp.
        // The existing profile is held and not locked, so its removal succeeds and acme-office is
        // added anew with the passphrase.
        launch(Uri.fromFile(writeConfig(PSK_CONFIG.replace("}}", ", \"global.deleteprofiles\": \"acme-office\"}}"))));
        click(R.id.pskConfigureButton);
        assertEquals("secret123", configured("acme-office").preSharedKey);
    }
}
