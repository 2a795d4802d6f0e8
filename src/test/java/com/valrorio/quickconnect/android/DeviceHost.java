/*
 * Base class for the Robolectric tests. It grants the app's runtime permissions, launches or
 * recreates Quick1XDroid with an ACTION_VIEW Intent and advances the main looper. It plays the
 * device side of Wi-Fi by answering state changes with broadcasts and faking a connection.
 * Subclasses must call launch, or launchFromWeb, which serves a config folder over local HTTP,
 * before using activity, controller or the view helpers. Web servers started here are stopped
 * after each test.
 */
package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import com.valrorio.quickconnect.onboard.OnboardServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the Android device for the tests: launches the app as the host does, drives the Wi-Fi
 * state and network state broadcasts, and serves a config web folder on 127.0.0.1.
 */
public abstract class DeviceHost {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected WifiManager wifi;
    protected ActivityController<Quick1XDroid> controller;
    protected Quick1XDroid activity;
    /**
     * Every server made by serve or by a subclass is added here so tearDownDevice can stop it.
     */
    protected final List<HttpServer> webServers = new ArrayList<HttpServer>();

    @Before
    public void setUpDevice() {
        // Run with -Dverbose=true to echo the app's log to standard output.
        if (Boolean.getBoolean("verbose")) {
            ShadowLog.stream = System.out;
        }
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Granted before each test. A test that needs the permission prompt denies some of these
        // again before launching.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDownDevice() throws Exception {
        for (HttpServer server : webServers) {
            // Delay 0 stops each server at once without waiting for open exchanges.
            server.stop(0);
        }
        // The next test starts the app in a new process: ACRA's one-time init is undone
        Field application = ACRA.class.getDeclaredField("mApplication");
        application.setAccessible(true);
        application.set(null, null);
    }

    /** Starts Quick1XDroid as the host does, with the given Intent data (or none) */
    protected Quick1XDroid launch(Uri data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(data);
        // setup() drives create, start and resume. The controller is kept so recreate can rebuild
        // the same activity.
        controller = Robolectric.buildActivity(Quick1XDroid.class, intent).setup();
        activity = controller.get();
        // Gives posted work 200 ms of device time so the first screen is chosen before the test
        // reads it.
        idle(200);
        return activity;
    }

    protected void recreate() {
        // Recreation yields a new activity object, so the field is replaced and later view lookups
        // reach the live one.
        activity = controller.recreate().get();
        idle(200);
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background work run, in steps of one second of device time */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds, each sleeping 50 ms of real time for background threads and
        // then advancing one second of device time. It fails after about 10 s of real time and 200
        // s of device time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(1000);
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    protected int screen() {
        // Index of the config flipper's displayed child, which tests compare with screen numbers
        // such as 3 or 7.
        return ((ViewFlipper) activity.findViewById(R.id.configview_flip)).getDisplayedChild();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    protected void enterCredentials(String username, String password) {
        ((TextView) activity.findViewById(R.id.username)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        // The click also advances 100 ms, so setup has started when this returns.
        click(R.id.credentialsConfigureButton);
    }

    /** Answers each Wi-Fi on/off switch of the app with its WIFI_STATE_CHANGED broadcast, for the given device time */
    protected void playWifi(int seconds) {
        // Polls the shadowed Wi-Fi state once per second of device time and sends
        // WIFI_STATE_CHANGED only when it differs from the last value seen, giving one broadcast
        // per switch. A switch made and undone within the same second is never reported.
        int last = wifi.getWifiState();
        for (int i = 0; i < seconds; i++) {
            idle(1000);
            int now = wifi.getWifiState();
            if (now != last) {
                app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, now));
                last = now;
            }
        }
    }

    /** The device joins the network: connection info names the SSID and NETWORK_STATE_CHANGED says connected */
    protected void connectTo(String ssid) {
        // The SSID is set as raw UTF-8 bytes. The NETWORK_STATE_CHANGED broadcast that follows
        // tells the app a connected Wi-Fi link is up.
        WifiInfo info = new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build();
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        idle(100);
    }

    /** Cycles Wi-Fi as the app asks and joins the network */
    protected void playConnect(String ssid) {
        // Allows 30 s of device time for the app's Wi-Fi switches before the device joins.
        playWifi(30);
        connectTo(ssid);
    }

    protected WifiConfiguration configured(String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            // Configured SSIDs carry double quotes around the name, so the plain ssid is wrapped
            // before comparing. Null means no match, which the waitFor loops poll on.
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    protected File write(File dir, String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    protected File writeConfig(String json) throws Exception {
        return write(tmp.getRoot(), "config.json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the folder as a static web folder on 127.0.0.1 and returns its URL */
    protected String serve(File dir) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, and the real port is
        // read back for the URL.
        HttpServer webServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        webServers.add(webServer);
        webServer.createContext("/", exchange -> {
            // The request path is resolved under dir, and a missing file or a directory gets 404.
            File file = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // Length -1 sends the headers with no body, which covers a 404 and an empty file.
            // Otherwise the exact byte count is declared.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        webServer.start();
        return "http://127.0.0.1:" + webServer.getAddress().getPort() + "/";
    }

    /**
     * Static, so every test in the JVM shares one CA across config folders and the TLS relay.
     */
    protected static OnboardServer ca;

    protected static X509Certificate caCertificate() throws Exception {
        if (ca == null) {
            // Built with empty settings and stopped at once, because only its CA certificate and
            // issuing methods are used.
            ca = new OnboardServer(new JSONObject());
            ca.stop();
        }
        return ca.getCaCertificate();
    }

    /** Opens the config from a web folder that also holds the organization's logo and the CA certificate */
    protected Quick1XDroid launchFromWeb(String json) throws Exception {
        File web = tmp.newFolder();
        write(web, "config.json", json.getBytes(StandardCharsets.UTF_8));
        // The logo bytes come from the app's icon, read from a path relative to the working
        // directory, so tests must run from the module root.
        write(web, "logo.bin", Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
        write(web, "Corp.pem", OnboardServer.pem(caCertificate()).getBytes(StandardCharsets.UTF_8));
        return launch(Uri.parse(serve(web) + "config.json"));
    }
}
