/*
 * Stand-in for the organization's onboard server and its EST service, written from the app's
 * callers (Quick1XDroid.DeviceCredentialTask, ParseMobileConfig). A small HTTP server on
 * 127.0.0.1 with its own CA:
 *   POST /enroll  an enrollment with auth_username/auth_password gets device credentials as JSON
 *                 (and a PKCS#12 client certificate when asked); one with only an OTP gets the
 *                 onboard profile (plist XML, CMS-signed when "signProfile" is set).
 *   POST /est     a base64 PKCS#10 request is checked and signed by the CA.
 * Settings come from a JSON file: port, users, otps, deviceLimit, caName, networks,
 * clientCertificate ("pkcs12" or "est"), allowRootedDevice, landingPage, signProfile.
 * Run: OnboardServer settings.json
 */
package com.valrorio.quickconnect.onboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

public class OnboardServer {

    private final JSONObject settings;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKey;
    private final X509Certificate caCert;
    // Number of devices enrolled by each user
    private final Map<String, Integer> userDevices = new ConcurrentHashMap<String, Integer>();

    public OnboardServer(JSONObject settings) throws Exception {
        this.settings = settings;
        Security.addProvider(new BouncyCastleProvider());
        caKey = newKeyPair();
        X500Name caName = new X500Name("CN=" + settings.optString("caName", "Onboard CA"));
        caCert = sign(new JcaX509v3CertificateBuilder(caName, serial(), notBefore(), notAfter(), caName,
                caKey.getPublic()).addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), settings.optInt("port", 0)), 0);
        http.createContext("/enroll", this::enroll);
        http.createContext("/est", this::est);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        OnboardServer server = new OnboardServer(new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
        System.out.println("Onboard server at " + server.url("/enroll") + ", EST at " + server.url("/est"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public X509Certificate getCaCertificate() {
        return caCert;
    }

    public void stop() {
        http.stop(0);
    }

    /** PEM text of a certificate */
    public static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + base64(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** A fresh key and a client certificate for it, signed by the CA, in a PKCS#12 store under the password */
    public byte[] issuePkcs12(String commonName, String password) throws Exception {
        KeyPair key = newKeyPair();
        X509Certificate cert = issue(new X500Name("CN=" + commonName), key.getPublic());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("client", key.getPrivate(), password.toCharArray(), new X509Certificate[] { cert, caCert });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }

    private void enroll(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String deviceId = deviceId(request);
            if (request.has("auth_username")) {
                String user = request.getString("auth_username");
                String expected = settings.optJSONObject("users") == null ? null : settings.getJSONObject("users").optString(user, null);
                if (expected == null || !expected.equals(request.optString("auth_password"))) {
                    reply(exchange, 403, "text/plain", "Invalid username or password".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject answer = new JSONObject();
                int enrolled = userDevices.getOrDefault(user, 0);
                if (enrolled >= settings.optInt("deviceLimit", Integer.MAX_VALUE)) {
                    answer.put("error", 1).put("message", "Device limit reached for " + user);
                } else {
                    userDevices.put(user, enrolled + 1);
                    String username = user + "-" + deviceId;
                    String password = newPassword();
                    JSONObject payload = new JSONObject().put("username", username).put("password", password);
                    if (request.optInt("certificate") == 1) {
                        payload.put("certificate", base64(issuePkcs12(username, password)));
                    }
                    answer.put("error", 0).put("message", "").put("payload", payload);
                }
                reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (settings.optJSONArray("otps") != null && contains(settings.getJSONArray("otps"), request.optString("otp"))) {
                byte[] profile = profile("device-" + deviceId, newPassword()).getBytes(StandardCharsets.UTF_8);
                if (settings.optBoolean("signProfile")) {
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()), caCert));
                    generator.addCertificates(new JcaCertStore(List.of(caCert)));
                    profile = generator.generate(new CMSProcessableByteArray(profile), true).getEncoded();
                    reply(exchange, 200, "application/pkcs7-mime", profile);
                } else {
                    reply(exchange, 200, "application/x-apple-aspen-config", profile);
                }
            } else {
                reply(exchange, 403, "text/plain", "Unknown one-time password".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void est(HttpExchange exchange) throws IOException {
        try {
            byte[] der = Base64.getMimeDecoder().decode(exchange.getRequestBody().readAllBytes());
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(der);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(csr.getSubjectPublicKeyInfo().getEncoded()));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key))) {
                reply(exchange, 400, "text/plain", "Bad request signature".getBytes(StandardCharsets.UTF_8));
                return;
            }
            X509Certificate cert = issue(csr.getSubject(), key);
            reply(exchange, 200, "application/pkcs7-mime", base64(cert.getEncoded()).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The onboard profile: CA and client certificate payloads, then one Wi-Fi payload a network */
    private String profile(String username, String password) throws Exception {
        String caUuid = UUID.randomUUID().toString();
        String clientUuid = UUID.randomUUID().toString();
        List<String> payloads = new ArrayList<String>();
        payloads.add(dict(key("PayloadType") + string("com.apple.security.root") + key("PayloadUUID") + string(caUuid)
                + key("PayloadContent") + "<data>" + base64(caCert.getEncoded()) + "</data>\n"));
        String clientMode = settings.optString("clientCertificate", "");
        if (clientMode.equals("pkcs12")) {
            String p12 = base64(issuePkcs12(username, password));
            payloads.add(dict(key("PayloadType") + string("com.apple.security.pkcs12") + key("PayloadUUID") + string(clientUuid)
                    + key("Password") + string(password) + key("PayloadContent") + "<data>" + p12 + "</data>\n"));
        } else if (clientMode.equals("est")) {
            payloads.add(dict(key("PayloadType") + string("com.valrorio.est") + key("PayloadUUID") + string(clientUuid)
                    + key("ESTURL") + string(url("/est")) + key("ESTKeyType") + string("rsa_2048")));
        }
        JSONArray networks = settings.optJSONArray("networks");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject nw = networks.getJSONObject(i);
            StringBuilder eap = new StringBuilder(key("AcceptEAPTypes") + "<array>\n");
            JSONArray types = nw.getJSONArray("eapTypes");
            for (int j = 0; j < types.length(); j++) {
                eap.append("<integer>").append(types.getInt(j)).append("</integer>\n");
            }
            eap.append("</array>\n");
            if (nw.has("innerAuthentication")) {
                eap.append(key("TTLSInnerAuthentication")).append(string(nw.getString("innerAuthentication")));
            }
            eap.append(key("UserName")).append(string(username)).append(key("UserPassword")).append(string(password));
            eap.append(key("PayloadCertificateAnchorUUID")).append("<array>\n").append(string(caUuid)).append("</array>\n");
            StringBuilder wifi = new StringBuilder(key("PayloadType") + string("com.apple.wifi.managed")
                    + key("SSID_STR") + string(nw.getString("ssid")) + key("EncryptionType") + string("WPA")
                    + key("HIDDEN_NETWORK") + (nw.optBoolean("hidden") ? "<true/>\n" : "<false/>\n"));
            if (nw.has("proxyServer")) {
                wifi.append(key("ProxyType")).append(string("Manual")).append(key("ProxyServer")).append(string(nw.getString("proxyServer")))
                        .append(key("ProxyServerPort")).append("<integer>").append(nw.getInt("proxyPort")).append("</integer>\n");
            }
            if (types.toString().contains("13") && !clientMode.isEmpty()) {
                wifi.append(key("PayloadCertificateUUID")).append(string(clientUuid));
            }
            wifi.append(key("EAPClientConfiguration")).append(dict(eap.toString()));
            payloads.add(dict(wifi.toString()));
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
        xml.append(key("PayloadContent")).append("<array>\n");
        for (String payload : payloads) {
            xml.append(payload);
        }
        xml.append("</array>\n");
        xml.append(key("allowRootedDevice")).append(settings.optBoolean("allowRootedDevice", true) ? "<true/>\n" : "<false/>\n");
        xml.append(key("LandingPage")).append(string(settings.optString("landingPage", url("/"))));
        xml.append("</dict>\n</plist>\n");
        return xml.toString();
    }

    /** Base64 in lines of 64 characters, as PEM bodies are written */
    private static String base64(byte[] data) {
        return Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(data);
    }

    private static String key(String name) {
        return "<key>" + name + "</key>\n";
    }

    private static String string(String value) {
        return "<string>" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string>\n";
    }

    private static String dict(String content) {
        return "<dict>\n" + content + "</dict>\n";
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** The device's udid, else its Wi-Fi MAC address */
    private static String deviceId(JSONObject request) {
        if (request.has("device_udid")) {
            return request.optString("device_udid");
        }
        JSONArray interfaces = request.optJSONArray("network_interfaces");
        String mac = interfaces == null ? "" : interfaces.optJSONObject(0).optString("mac_address");
        return mac.replace(":", "");
    }

    private String newPassword() {
        return new BigInteger(80, random).toString(36);
    }

    private X509Certificate issue(X500Name subject, PublicKey key) throws Exception {
        X500Name issuer = new X500Name(caCert.getSubjectX500Principal().getName());
        return sign(new JcaX509v3CertificateBuilder(issuer, serial(), notBefore(), notAfter(), subject, key)
                .addExtension(X509Extension.basicConstraints, true, new BasicConstraints(false)));
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    private KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        return generator.generateKeyPair();
    }

    private BigInteger serial() {
        return new BigInteger(64, random);
    }

    private static Date notBefore() {
        return new Date(System.currentTimeMillis() - 3600000L);
    }

    private static Date notAfter() {
        return new Date(System.currentTimeMillis() + 365L * 24 * 3600000L);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
