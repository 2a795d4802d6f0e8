/*
 * End-to-end onboarding tests against a local OnboardServer. They cover enrollment with user
 * credentials through an enterprise config's mdps_url, and one-time-password profiles that bring
 * their own networks and certificates. Each test starts a server with its settings, launches the
 * app with a config pointing at the server's enrollment URL and lets background work run through
 * waitFor. It then inspects the Wi-Fi configurations, stored files and database rows. Failure
 * cases check that the error screen shows the server's message and that nothing gets configured.
 */
package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiEnterpriseConfig;
import android.util.Base64;
import android.widget.ListView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.valrorio.quickconnect.onboard.OnboardServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.spongycastle.cms.CMSSignedData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class OnboardProvisioningTest extends DeviceHost {

    /**
     * Set by start and stopped after each test, and null when a test starts no server.
     */
    private OnboardServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private OnboardServer start(String settings) throws Exception {
        server = new OnboardServer(new JSONObject(settings));
        return server;
    }

    private String mdpsConfig(String eap) throws Exception {
        // Builds a PEAP or TLS enterprise network with MSCHAPv2 inner authentication, plus
        // mdps_url so device credentials are fetched from this server once the user enters them.
        return StandaloneProvisioningTest.enterpriseConfig(eap, "MSCHAPv2", ", \"mdps_url\": \"" + server.url("/enroll") + "\"");
    }

    private String onboardConfig(String otp) throws Exception {
        return onboardConfig(server.url("/enroll"), otp);
    }

    /**
     * Builds an onboard-mode config in which the app downloads its networks from url with the
     * given one-time password and files them under the organization named in the config.
     */
    private String onboardConfig(String url, String otp) throws Exception {
        return "{\"network.mode\": \"onboard\", \"network.url\": \"" + url + "\", \"network.otp\": \"" + otp + "\","
                + " \"q1x.organization\": {\"name\": \"Beta\"}}";
    }

    private static byte[] post(String url, byte[] body) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(body);
        // Responses of 400 and above are read from the error stream, so refusals come back as
        // bodies instead of exceptions.
        return (post.getResponseCode() < 400 ? post.getInputStream() : post.getErrorStream()).readAllBytes();
    }

    /** The server's reply to an enrollment with the one-time password */
    private byte[] profile(String otp) throws Exception {
        // Posts the one-time password straight to the server, so a test gets the raw profile bytes
        // to alter or unwrap.
        return post(server.url("/enroll"), ("{\"otp\": \"" + otp + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** Relays the onboard server's enrollment over https, with a certificate that the device does not trust */
    private String untrustedHttps() throws Exception {
        // Ensures the shared CA exists, since ca is read directly below.
        caCertificate();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new ByteArrayInputStream(ca.issuePkcs12("127.0.0.1", "tls")), "tls".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "tls".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers are needed because this side only presents its certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        webServers.add(https);
        https.createContext("/", exchange -> {
            // Forwards each request body to the real enrollment URL and relays the reply with
            // status 200, whatever the server returned.
            byte[] reply = post(server.url("/enroll"), exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        https.start();
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/enroll";
    }

    /**
     * Two networks: EAP type 13 (EAP-TLS), and type 25 (PEAP) with MSCHAPv2, the second one hidden
     * and behind a proxy on port 8080.
     */
    private static final String NETWORKS = "\"networks\": [{\"ssid\": \"beta-secure\", \"eapTypes\": [13]},"
            + " {\"ssid\": \"beta-staff\", \"eapTypes\": [25], \"innerAuthentication\": \"MSCHAPv2\", \"hidden\": true,"
            + " \"proxyServer\": \"proxy.beta.example\", \"proxyPort\": 8080}]";

    @Test
    public void deviceCredentialsFromTheOnboardServerConfigureTheTlsNetwork() throws Exception {
        start("{\"users\": {\"alice\": \"wonderland\"}}");
        launchFromWeb(mdpsConfig("TLS"));
        enterCredentials("alice", "wonderland");
        // Polled because enrollment and the client certificate arrive through background work.
        waitFor(() -> configured("acme-corp") != null);
        WifiEnterpriseConfig eap = configured("acme-corp").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TLS, eap.getEapMethod());
        // The identity begins with the user name, and the client certificate's CN must equal it
        // and verify against the server's CA.
        assertTrue(eap.getIdentity().startsWith("alice-"));
        X509Certificate client = eap.getClientCertificate();
        assertEquals("CN=" + eap.getIdentity(), client.getSubjectX500Principal().getName());
        client.verify(server.getCaCertificate().getPublicKey());
        // Connecting to the configured SSID ends on connected screen 5.
        playConnect("acme-corp");
        assertEquals(5, screen());
    }

    @Test
    public void refusedAndFailedEnrollmentsShowTheServersMessage() throws Exception {
        // deviceLimit 0 refuses every enrollment, even for a known user with the right password,
        // which gives the second message below.
        start("{\"users\": {\"alice\": \"wonderland\"}, \"deviceLimit\": 0}");
        launchFromWeb(mdpsConfig("PEAP"));
        enterCredentials("alice", "guess");
        waitFor(() -> screen() == 7);
        assertEquals("An error occurred while configuring the network. Invalid username or password", text(R.id.error_text));

        launchFromWeb(mdpsConfig("PEAP"));
        enterCredentials("alice", "wonderland");
        waitFor(() -> screen() == 7);
        assertEquals("An error occurred while configuring the network. Error message from Onboard server: Device limit reached for alice.",
                text(R.id.error_text));

        // An unknown one-time password is refused with the server's own text.
        launch(Uri.fromFile(writeConfig(onboardConfig("stolen"))));
        waitFor(() -> screen() == 7);
        assertEquals("An error occurred while configuring the network. Unknown one-time password", text(R.id.error_text));

        // The refused organization is stored without networks; another config's selection goes on
        launchFromWeb(mdpsConfig("PEAP"));
        assertEquals(2, screen());

        // The server's certificate is validated unless the network config turns it off
        launchFromWeb(StandaloneProvisioningTest.enterpriseConfig("PEAP", "MSCHAPv2", ", \"mdps_url\": \"" + untrustedHttps() + "\""));
        enterCredentials("alice", "wonderland");
        waitFor(() -> screen() == 7);
        assertTrue(text(R.id.error_text).contains("Cannot download Device credentials from Onboard server: "));
    }

    @Test
    public void recreationDuringTheEnrollmentPostsTheUsersCredentials() throws Exception {
        start("{\"users\": {\"alice\": \"wonderland\"}}");
        launchFromWeb(mdpsConfig("PEAP"));
        enterCredentials("alice", "wonderland");
        // Recreated right after submitting: the credentials entered on the old activity must still
        // reach the server.
        recreate();
        waitFor(() -> configured("acme-corp") != null);
        assertTrue(configured("acme-corp").enterpriseConfig.getIdentity().startsWith("alice-"));
    }

    @Test
    public void recreationDuringTheProfileDownloadStillConfiguresItsNetworks() throws Exception {
        start("{\"otps\": [\"otp-3\"], \"clientCertificate\": \"pkcs12\", " + NETWORKS + "}");
        launch(Uri.fromFile(writeConfig(onboardConfig("otp-3"))));
        // Recreated while the profile downloads, and both networks must still appear.
        recreate();
        waitFor(() -> configured("beta-staff") != null);
        assertTrue(configured("beta-secure") != null);
    }

    @Test
    public void onboardProfileConfiguresAllItsNetworksAndConnectsTheFirst() throws Exception {
        start("{\"otps\": [\"otp-1\"], \"clientCertificate\": \"pkcs12\", " + NETWORKS + "}");
        launch(Uri.fromFile(writeConfig(onboardConfig("otp-1"))));
        waitFor(() -> configured("beta-staff") != null);
        // Each network's CA is saved as <ssid>.pem and the client credentials as certificate.p12
        // in the organization's folder.
        String orgDir = ConfigParams.getOrganizationDir("Beta");
        assertTrue(new File(orgDir + "beta-secure.pem").exists());
        assertTrue(new File(orgDir + "beta-staff.pem").exists());
        assertTrue(new File(orgDir + "certificate.p12").exists());
        WifiEnterpriseConfig tls = configured("beta-secure").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TLS, tls.getEapMethod());
        assertEquals(server.getCaCertificate(), tls.getCaCertificate());
        assertEquals("CN=" + tls.getIdentity(), tls.getClientCertificate().getSubjectX500Principal().getName());
        WifiEnterpriseConfig peap = configured("beta-staff").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, peap.getPhase2Method());
        assertTrue(configured("beta-staff").hiddenSSID);
        assertEquals("proxy.beta.example", configured("beta-staff").getHttpProxy().getHost());

        // The app connects to the first network of the profile.
        playConnect("beta-secure");
        assertEquals(5, screen());
        assertEquals("Your device is now connected to beta-secure.", text(R.id.connected_text));
    }

    @Test
    public void signedProfileWithEstPayloadGetsACertificateSignedByTheEstServer() throws Exception {
        // "est" puts an EST payload in the profile, so the client certificate is enrolled from the
        // server, and signProfile wraps the profile in a signature.
        start("{\"otps\": [\"otp-2\"], \"clientCertificate\": \"est\", \"signProfile\": true, " + NETWORKS + "}");
        launch(Uri.fromFile(writeConfig(onboardConfig("otp-2"))));
        waitFor(() -> configured("beta-staff") != null);
        JSONObject network = storedNetwork("beta-secure");
        // The PKCS#12 password is kept in the stored network JSON under the EAP password key.
        char[] password = network.getString("authentication.dot1x.eap.password").toCharArray();
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // certificate.p12 is stored Base64-encoded, so it is decoded with flags 0 before loading.
        p12.load(new ByteArrayInputStream(Base64.decode(Files.readAllBytes(new File(ConfigParams.getOrganizationDir("Beta") + "certificate.p12").toPath()), 0)), password);
        // UserCredentials is the alias under which the client key and certificate are stored.
        X509Certificate issued = (X509Certificate) p12.getCertificate("UserCredentials");
        issued.verify(server.getCaCertificate().getPublicKey());
        assertEquals(issued, configured("beta-secure").enterpriseConfig.getClientCertificate());
    }

    @Test
    public void alteredSignedProfileIsRefusedAndAProfileWithoutWhitespaceKeepsEveryArrayElement() throws Exception {
        start("{\"otps\": [\"otp-4\"], \"clientCertificate\": \"pkcs12\", \"signProfile\": true, " + NETWORKS + "}");
        byte[] signed = profile("otp-4");
        File web = tmp.newFolder();
        // ISO-8859-1 maps every byte to one char and back, so only the replaced SSID bytes change
        // and the signature no longer matches the content.
        write(web, "altered", new String(signed, StandardCharsets.ISO_8859_1).replace("beta-staff", "beta-stuff").getBytes(StandardCharsets.ISO_8859_1));
        launch(Uri.fromFile(writeConfig(onboardConfig(serve(web) + "altered", "otp-4"))));
        waitFor(() -> screen() == 7);
        assertTrue(text(R.id.error_text).endsWith("Profile signature does not verify."));
        // A refused profile must leave no network behind, whether under the altered name or the
        // original one.
        assertTrue(configured("beta-stuff") == null && configured("beta-secure") == null);

        // The signed content alone is the unsigned profile. Joining its tags with no newline
        // checks that parsing does not depend on whitespace between array elements.
        String plain = new String((byte[]) new CMSSignedData(signed).getSignedContent().getContent(), StandardCharsets.UTF_8);
        write(web, "compact", plain.replace(">\n<", "><").getBytes(StandardCharsets.UTF_8));
        launch(Uri.fromFile(writeConfig(onboardConfig(serve(web) + "compact", "otp-4"))));
        waitFor(() -> configured("beta-staff") != null);
        WifiEnterpriseConfig peap = configured("beta-staff").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, peap.getEapMethod());
        assertEquals(server.getCaCertificate(), peap.getCaCertificate());
        // Both networks survived, each with its own EAP method.
        assertEquals(WifiEnterpriseConfig.Eap.TLS, configured("beta-secure").enterpriseConfig.getEapMethod());
    }

    private JSONObject storedNetwork(String name) throws Exception {
        Quick1XDbAdapter db = new Quick1XDbAdapter(app).open();
        // Column 1 holds the network name and column 2 its JSON settings, and an absent network
        // fails the test with an AssertionError.
        Cursor cursor = db.fetchAllNetworksForOrganization(db.getOrganization("Beta").id);
        while (cursor.moveToNext()) {
            if (cursor.getString(1).equals(name)) {
                return new JSONObject(cursor.getString(2));
            }
        }
        throw new AssertionError(name + " not stored");
    }

    @Test
    public void storedOnboardNetworkRedirectsToTheLandingPage() throws Exception {
        Quick1XDbAdapter db = new Quick1XDbAdapter(app).open();
        // Stores an organization and an onboard network with a landing page directly in the
        // database, with no server involved.
        long org = db.createOrganization("Beta", "{\"name\": \"Beta\"}");
        db.createNetwork(org, "beta-secure", "{\"network.ssid.name\": \"beta-secure\", \"IsOnboard\": true,"
                + " \"LandingPage\": \"https://onboard.beta.example/landing\"}");
        launch(null);
        // Picking the stored onboard network opens its landing page and finishes the activity.
        shadowOf((ListView) activity.findViewById(R.id.selection_list)).performItemClick(0);
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("https://onboard.beta.example/landing", landing.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rootedDeviceIsRefusedWhereTheNetworkDisallowsIt() throws Exception {
        // Adds the disallow flag inside the network object, ahead of its closing braces.
        String config = StandaloneProvisioningTest.PSK_CONFIG.replace("}}", ", \"network.global.disallowrooteddevices\": true}}");
        // release-keys passes the build-tag root test, so configure screen 3 shows. test-keys
        // fails it, and the network's disallow flag turns that into error screen 7.
        ShadowBuild.setTags("release-keys");
        launch(Uri.fromFile(writeConfig(config)));
        assertEquals(3, screen());
        ShadowBuild.setTags("test-keys");
        launch(Uri.fromFile(writeConfig(config)));
        assertEquals(7, screen());
        assertEquals("This network does not allow rooted devices.", text(R.id.error_text));
    }
}
