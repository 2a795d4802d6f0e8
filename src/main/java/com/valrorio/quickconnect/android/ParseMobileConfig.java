/*
 * Reads a provisioning profile (a property-list XML document, optionally wrapped in a CMS
 * signed-data envelope) and turns each Wi-Fi payload into a JSON network configuration stored
 * through the database adapter. parseConfig drives the work: it unwraps and checks the signature
 * when present, reads two top-level flags, then makes two passes over the payload array. The first
 * pass gathers certificate payloads into the shared static list, and the second lets network
 * payloads look those up by UUID. EST payloads generate a key pair and request a certificate over
 * HTTP; both are held until a network payload writes them into a PKCS12 file under the
 * organization directory.
 */
package com.valrorio.quickconnect.android;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedDataParser;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMReader;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcRSAContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.Store;
import org.spongycastle.util.io.Streams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParseMobileConfig {
	/**
	 * Static, so every instance shares it. parseConfig resets it, parseCertificateDictionary and
	 * fetchClientCertificateForEST fill it, and getCertificateForUUID reads it, so two parses
	 * running at once would mix their certificates.
	 */
	private static ArrayList<Certificate> mcerts;
	private static final String TAG = "ParseMobileConfig";
	private String orgName;
	private Quick1XDbAdapter dbHelper;
	/**
	 * Set true only after a client certificate file has been written in parseNetworkDictionary;
	 * nothing in this class sets it back to false.
	 */
	private boolean mDeviceCertRcvd;
	/**
	 * Holds the SSID from the latest SSID_STR key seen. It names both the CA file and the stored
	 * network, and it carries over to a later network payload that has no SSID_STR of its own.
	 */
	private String mNetworkname;
	/**
	 * Only the allowRootedDevice key with the text value "false" clears this; it is written
	 * inverted into every network config.
	 */
	private boolean allowRootedDevice = true;
	/**
	 * Key pair from the latest EST enrolment, read when the PKCS12 store is built. The certificate
	 * pass runs before the network pass, so the key is always in place before a network payload
	 * needs it.
	 */
	private KeyPair key;
	private String landingPageUrl = "";
	public ParseMobileConfig(Quick1XDbAdapter dbHelper, String orgName) {
		this.dbHelper = dbHelper;
		this.orgName = orgName;
	}

	/*
	 * Payload Types
	 */
	private static final String WIFI_TYPE = "com.apple.wifi.managed";
	/**
	 * Payload type strings, compared with the value element that follows each PayloadType key.
	 */
	private static final String CACERT_TYPE = "com.apple.security.root";
	private static final String CLIENTCERT_TYPE = "com.apple.security.pkcs12";
	private static final String EST_TYPE = "com.valrorio.est";
	
	/**
	 * Marks certificates obtained by EST enrolment in Certificate.certtype;
	 * parseCertificateDictionary also uses it as a payload-kind tag.
	 */
	private static final String CLIENTCERT_EST = "est";
	/**
	 * Accepted ESTKeyType values; any other value leaves the generator at the provider's default
	 * key size.
	 */
	private static final String RSA_2048 = "rsa_2048";
	private static final String RSA_1024 = "rsa_1024";
	
	/*
	 * EAP Types
	 */
	private static final String EAP_TLS = "13";
	/**
	 * EAP method numbers as they appear in the AcceptEAPTypes array; parseNetworkDictionary maps
	 * them to the names TLS, TTLS and PEAP.
	 */
	private static final String EAP_TTLS = "21";
	private static final String PEAP = "25";

	/*
	 * Types of Certificate
	 */
	private static final String CERTIFICATE = "CERTIFICATE";
	/**
	 * Internal tags. CACERT and CLIENTCERT are stored in Certificate.certtype, while CERTIFICATE
	 * and WIFI only steer the dictionary parsers.
	 */
	private static final String WIFI = "WIFI";
	private static final String CACERT = "ca";
	private static final String CLIENTCERT = "client";

	/**
	 * getValue returns plist booleans as the element name, so "false" is compared as text.
	 */
	private static final String FALSE = "false";
	
	/**
	 * The enrolment response must carry exactly this content type for its body to be accepted as a
	 * certificate.
	 */
	private static final String CERT_CONTENT_TYPE="application/pkcs7-mime";
	public boolean isDeviceCertRcvd() {
		return mDeviceCertRcvd;
	}

	/**
	 * Entry point; the other fields are meaningful only after it returns. A signed profile that
	 * fails verification throws SignatureException. Any other failure to read a CMS envelope is
	 * treated as an unsigned profile.
	 */
	public void parseConfig(final InputStream in) throws Exception {
		Log.d(TAG, "Starting to parse");
		Document dom = null;
		/*
		 * Create a org.w3c.dom Document object from the input stream
		 */
		BufferedInputStream xmlValue = new  BufferedInputStream(in);
		// The features are set before newDocumentBuilder, because a builder takes the factory's
		// settings when it is created.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from the downloaded profile
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "External entity features not supported by parser");
		}
		DocumentBuilder db = dbf.newDocumentBuilder();

		// The mark allows the whole stream to be re-read if CMS parsing consumes part of it and
		// then fails.
		xmlValue.mark(Integer.MAX_VALUE);
		InputStream signedxml;
		// Registers the provider that extractSignedData and fetchClientCertificateForEST request
		// by the name "SC". On later calls addProvider returns -1 and changes nothing.
		Security.addProvider(new BouncyCastleProvider());
		try
		{
			signedxml = extractSignedData(xmlValue);
			dom = db.parse(signedxml);
		}
		catch (SignatureException e)
		{
			// A signed profile whose signature does not verify is refused
			throw e;
		}
		catch (Exception e)
		{
			// Reached when the input is not CMS at all. The stream is rewound to the mark and its
			// raw bytes are parsed as plain XML.
			Log.d(TAG, "Data is unsigned");
			xmlValue.reset();
			dom = db.parse(xmlValue);
		}

		/*
		 * Get the root element and iterate over the dict elements present in it
		 */
		Element root = dom.getDocumentElement();
		// The first dict in document order is the top-level profile dictionary. Only its direct
		// children are scanned for the two flags.
		NodeList items = root.getElementsByTagName("dict");
		NodeList dictNodes = items.item(0).getChildNodes();
		for(int j = 0 ; j < dictNodes.getLength() ; j++)
		{
			Node dictNode = dictNodes.item(j);
			// Plist entries are a key element followed by a value element. Only key elements are
			// examined, and each value is read through its next sibling.
			if (dictNode.getNodeType() != Node.ELEMENT_NODE || !dictNode.getNodeName().equalsIgnoreCase("key")) {
				continue;
			}
			if (getTextForNode(dictNode).equalsIgnoreCase("allowRootedDevice")) {
				String allow = getValue(dictNode.getNextSibling());
				Logging.d(TAG, "Rooted Allowed or not" + allow);
				if(allow.equals(FALSE)) {
					allowRootedDevice = false;
				}
				else {
					allowRootedDevice = true;				
				}		
			}
			if (getTextForNode(dictNode).equalsIgnoreCase("LandingPage")) {
				String printUrl= getValue(dictNode.getNextSibling());
				Logging.d(TAG,"Landing Page url " + printUrl);
				landingPageUrl = printUrl;
			}		
		}
		/*
		 * Loop through elements of type array to find dict elements
		 */
		NodeList dictionary = root.getElementsByTagName("array");
		// Takes the first array element in document order as the payload list.
		NodeList payloadList = dictionary.item(0).getChildNodes();
		// Reset on each call, so certificates from an earlier parse are never matched.
		mcerts = new ArrayList<Certificate>();
		// First pass: CA, PKCS12 and EST payloads. Because they are all collected first, a network
		// payload can reference any of them by UUID wherever it sits in the array.
		for (int j = 0; j < payloadList.getLength(); j++) {
			Node noderef = payloadList.item(j);
			if (noderef.getNodeType() != Node.ELEMENT_NODE
					|| !noderef.getNodeName().equalsIgnoreCase("dict")) {
				continue;
			}
			parseCertificateDictionary(noderef);
		}

		// Second pass over the same nodes. Only Wi-Fi payloads produce output here.
		for (int j = 0; j < payloadList.getLength(); j++) {
			Node noderef = payloadList.item(j);
			if (noderef.getNodeType() != Node.ELEMENT_NODE
					|| !(noderef.getNodeName().equalsIgnoreCase("dict"))) {
				continue;
			}
			parseNetworkDictionary(noderef);
		}
	}

	/**
	 * Parses the input as CMS signed data, reads the whole content, then requires every signer to
	 * verify against at least one matching certificate from the envelope. verified starts false
	 * when there are no signers, so an envelope with zero signers is rejected.
	 */
	private InputStream extractSignedData(InputStream signedXMLPayload) throws OperatorCreationException, CMSException, IOException, SignatureException
	{
		CMSSignedDataParser s = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider("SC").build(),signedXMLPayload);
		// The content is read whole before the signatures over it are checked, each with the
		// signer's certificate carried in the profile
		byte[] content = Streams.readAll(s.getSignedContent().getContentStream());
		Collection<?> signers = s.getSignerInfos().getSigners();
		// Example: two signers; the first verifies, and the second has no matching certificate.
		// The second's signerVerified stays false, the AND makes verified false, and
		// SignatureException is thrown.
		boolean verified = !signers.isEmpty();
		try {
			Store certs = s.getCertificates();
			for (Object signer : signers) {
				SignerInformation info = (SignerInformation) signer;
				boolean signerVerified = false;
				for (Object cert : certs.getMatches(info.getSID())) {
					signerVerified |= info.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build((X509CertificateHolder) cert));
				}
				verified &= signerVerified;
			}
		} catch (CMSException | CertificateException e) {
			// A content that does not match its digest, or a signer certificate that can't be read, fails here
			verified = false;
		}
		if (!verified) {
			throw new SignatureException("Profile signature does not verify");
		}
		// The verified content is returned as an in-memory stream, which parseConfig then parses
		// as XML.
		return new ByteArrayInputStream(content);

	}
	/**
	 * Reads the plist value element for a key. The node passed in is usually the whitespace text
	 * node after the key, so one text node is skipped. It returns the text of string, integer and
	 * data elements, the element name for true and false, and a space-joined list for an array.
	 * Any other element, such as dict, gives null.
	 */
	private String getValue(Node n) {
		String result = null;
		if (n.getNodeType() ==Node.TEXT_NODE)
			n = n.getNextSibling();
		String type = n.getNodeName();
		if (type.equals("string") || type.equals("integer") || type.equals("data")) {
			result = getTextForNode(n);
		} else if (type.equals("true") || type.equals("false")) {
			result = type;
		} else if (type.equals("array")) {
			result = getElementsForArray(n);
		}
		return result;
	}

	/**
	 * Converts each element child with getValue and appends one space after each. For example, an
	 * array of integers 13 and 25 gives "13 25 ". Nested arrays recurse.
	 */
	private String getElementsForArray(Node n) {
		NodeList children = n.getChildNodes();
		StringBuffer eaptypes = new StringBuffer();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String elem = getValue(child);
				eaptypes.append(elem + ' ');
			}
		}
		return eaptypes.toString();
	}

	/**
	 * Returns only the first child's value, so text split across several child nodes yields just
	 * the first piece. An empty element gives "".
	 */
	private String getTextForNode(Node n) {
		String result = "";
		if (n.hasChildNodes())
			result = n.getChildNodes().item(0).getNodeValue();
		return result == null ? "" : result;
	}

	/**
	 * Linear search. With duplicate UUIDs the earliest certificate added wins, and null is
	 * returned when nothing matches.
	 */
	private Certificate getCertificateForUUID(String UUID) {
		for (Certificate cert : mcerts) {
			if (cert.UUID.equals(UUID)) {
				return cert;
			}
		}
		return null;
	}

	/**
	 * String.split drops trailing empty strings, so "13 25 " from getElementsForArray becomes
	 * ["13", "25"].
	 */
	private String[] getElementsForArr(String s) {
		String[] arr = s.split(" ");
		return arr;
	}
	
	private PKCS10CertificationRequest generateRequest(KeyPair pair) throws Exception{
		final String sigAlgId = "SHA1WITHRSA";
		final String digAlgId = "SHA-1";
		String subject = "CN=company1, OU=company1, O=company1, C=GB";
		// The private key is converted into a lightweight-API parameter because
		// BcRSAContentSignerBuilder signs with that form, not with a JCA key.
		AsymmetricKeyParameter privateKey = PrivateKeyFactory.createKey(pair.getPrivate().getEncoded());
		AlgorithmIdentifier sigAlgID = new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlgId); 
		AlgorithmIdentifier digAlgID = new DefaultDigestAlgorithmIdentifierFinder().find(digAlgId);
		ContentSigner csrSigner = new BcRSAContentSignerBuilder(sigAlgID,digAlgID).build(privateKey);
		// The request carries the generated public key under a fixed subject. An attribute built
		// by ExtensionsGenerator is added before signing.
		PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(new X500Name(subject),pair.getPublic());
		ExtensionsGenerator extGen = new ExtensionsGenerator();
		extGen.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
		p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9, extGen.generate());

		PKCS10CertificationRequest csr = p10Builder.build(csrSigner);
		return csr;
	}
	/**
	 * Generates a key pair and keeps it in the field key, then posts a Base64 CSR to the EST URL.
	 * It accepts only a 200 response with the pkcs7-mime content type. The body is wrapped in PEM
	 * markers and added to mcerts under the payload UUID. Any other response throws, which aborts
	 * parseConfig.
	 */
	private void fetchClientCertificateForEST(String estURL,String keysize,String uuid) throws Exception{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "SC");
		if(RSA_1024.equals(keysize)){
			gen.initialize(1024);
		}else if(RSA_2048.equals(keysize)){
			gen.initialize(2048);
		}
		key = gen.generateKeyPair();
		PKCS10CertificationRequest csr = generateRequest(key);
		// The body is the DER CSR in Base64 without '=' padding. Line wrapping stays on because
		// NO_WRAP is not passed.
		String message = Base64.encodeToString(csr.getEncoded(), Base64.NO_PADDING);
		Log.d(TAG, "CSR Generated By Device Posting it to ESTURL" + estURL);
		HttpClient httpclient = new DefaultHttpClient();
		URL url = new URL(estURL);
		String protocol = url.getProtocol().toLowerCase();
		// Only https URLs get the client from getValidatingHttpClient; other schemes use a default
		// client.
		if( protocol.equals("https") ) {
			httpclient = getValidatingHttpClient();
		}
		
		HttpPost httpost = new HttpPost(estURL);
		StringEntity se = new StringEntity(message);
		httpost.setEntity(se);
		
		HttpResponse response = httpclient.execute(httpost);
		Logging.i(TAG, "Status from Onboard server: " + response.getStatusLine() );
		int statusCode = response.getStatusLine().getStatusCode();
		
		HttpEntity resEntity = response.getEntity();
		String result = EntityUtils.toString(resEntity);  
		Log.d(TAG,resEntity.getContentType().getValue());
		if(statusCode == HttpStatus.SC_OK && resEntity.getContentType().getValue().equals(CERT_CONTENT_TYPE) ){
			Certificate cert = new Certificate();
			// The response body is placed as-is between PEM markers, so it must already be Base64
			// DER for PEMReader in parseNetworkDictionary to read it.
			String certdata = "-----BEGIN CERTIFICATE-----\n";
			certdata = certdata + result + "\n";
			certdata = certdata + "-----END CERTIFICATE-----";
			cert.UUID = uuid;
			cert.data = certdata;
			cert.certtype = CLIENTCERT_EST;
			mcerts.add(cert);
		}else{
			throw(new Exception("The Client Certificate is not generated properly"));
		}
		
	}
	/**
	 * The first scan picks the payload kind from its PayloadType value and stops at the first
	 * match. Payloads of any other kind, such as Wi-Fi, leave type null and add nothing.
	 */
	private void parseCertificateDictionary(Node noderef) throws Exception{
		NodeList children = noderef.getChildNodes();
		String type = null;
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (getTextForNode(node).equals("PayloadType") && 
					(getValue(node.getNextSibling()).equals(CACERT_TYPE)||
							getValue(node.getNextSibling()).equals(CLIENTCERT_TYPE))) {
				type = CERTIFICATE;
				break;
			}else if(getTextForNode(node).equals("PayloadType") && getValue(node.getNextSibling()).equals(EST_TYPE)){
				type = CLIENTCERT_EST;
				break;
			}
		}
		if(type != null && type.equals(CLIENTCERT_EST)){
			Log.d(TAG, "Downloading EST Certificate");
			String estURL = null;
			String estKeyType = null;
			String payloadUUID = null;
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				if (getTextForNode(node).equals("ESTURL")) {
					estURL = getValue(node.getNextSibling());
				}
				if (getTextForNode(node).equals("ESTKeyType")) {
					estKeyType  = getValue(node.getNextSibling());
				}
				if (getTextForNode(node).equals("PayloadUUID")) {
					payloadUUID = getValue(node.getNextSibling());
				}

			}
			// An EST payload without an ESTURL key is skipped with no error.
			if(estURL != null){
				fetchClientCertificateForEST(estURL,estKeyType,payloadUUID);
			}
		}
		// For CA and PKCS12 payloads the fields are collected from whatever keys are present. A
		// key missing from the dict leaves its field unset.
		if(type != null && type.equals(CERTIFICATE)){
			Log.d(TAG, CERTIFICATE + "_DATA");
			Certificate cert = new Certificate();
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				if (getTextForNode(node).equals("PayloadContent")) {
					// trim removes only surrounding whitespace; line breaks inside the data
					// element's Base64 text remain.
					cert.data = getValue(node.getNextSibling()).trim();
				}
				if (getTextForNode(node).equals("PayloadType")) {
					String certtype = getValue(node.getNextSibling());
					if (certtype.equals(CACERT_TYPE))
						cert.certtype = CACERT;
					else if ((certtype.equals(CLIENTCERT_TYPE)))
						cert.certtype = CLIENTCERT;
					else
						cert.certtype = "";
					Log.d("CERTTYPE", cert.certtype);
				}
				if (getTextForNode(node).equals("Password")) {
					cert.password = getValue(node.getNextSibling());

				}
				if (getTextForNode(node).equals("PayloadUUID")) {
					Log.d(TAG, getValue(node.getNextSibling()));
					cert.UUID = getValue(node.getNextSibling());
				}
			}
			mcerts.add(cert);
		}
	}
	/**
	 * The first scan marks a Wi-Fi payload and records SSID_STR into mNetworkname, and it stops at
	 * a certificate payload. For a Wi-Fi payload, the second scan maps plist keys to JSON keys,
	 * writes any referenced certificate files and stores the resulting JSON under the
	 * organization.
	 */
	private void parseNetworkDictionary(Node noderef) throws Exception{
		NodeList children = noderef.getChildNodes();
		String type = null;
		boolean isEST = false;
		String userpassword = null;
		X509Certificate estcer = null;
		for (int i = 0; i < children.getLength(); i++) {

			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (getTextForNode(node).equals("PayloadType") && getValue(node.getNextSibling()).equals(WIFI_TYPE)) {
				type = WIFI;
			}

			if (getTextForNode(node).equals("SSID_STR")) {
				Log.d(TAG, getValue(node.getNextSibling()));
				// The SSID is stored during the first scan, so the CA file name is correct even
				// when the anchor UUID key comes before SSID_STR in the dict.
				mNetworkname = getValue(node.getNextSibling());
			}else if (getTextForNode(node).equals("PayloadType") &&(getValue(node.getNextSibling()).equals(CLIENTCERT_TYPE)||getValue(node.getNextSibling()).equals(CACERT_TYPE))){
				type = CERTIFICATE;
				break;
			}
		}
		if (type != null && type.equals(WIFI)) {
			Log.d(TAG, "WIFI_DATA");
			JSONObject networkConfig = new JSONObject();
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				if (getTextForNode(node).equals("certificatestore")) {
					Log.d(TAG, getValue(node.getNextSibling()));
					networkConfig.put("device.certificatestore", getValue(node.getNextSibling()));
				}
				if (getTextForNode(node).equals("EncryptionType")) {
					Log.d(TAG, getValue(node.getNextSibling()));
					networkConfig.put("network.ssid.networktype", getValue(node.getNextSibling()));
				}
				if (getTextForNode(node).equals("SSID_STR")) {
					Log.d(TAG, getValue(node.getNextSibling()));
					networkConfig.put("network.ssid.name",getValue(node.getNextSibling()));
				}  
				if (getTextForNode(node).equals("PayloadOrganization")) {
					Log.d(TAG, getValue(node.getNextSibling()));
				}
				if(getTextForNode(node).equals("HIDDEN_NETWORK")){
					Log.d(TAG,getValue(node.getNextSibling()));
					// Any value other than "false", including a missing value type, marks the
					// network as hidden.
					if(getValue(node.getNextSibling()).equals(FALSE)){
						networkConfig.put("network.ssid.broadcast.hide", false);
					}else{
						networkConfig.put("network.ssid.broadcast.hide", true);
					}
				}
				if(getTextForNode(node).equals("ProxyServer")){
					Log.d(TAG,getValue(node.getNextSibling()));
					networkConfig.put("network.ssid.proxy.manual.server",getValue(node.getNextSibling()));
				}
				if(getTextForNode(node).equals("ProxyServerPort")){
					Log.d(TAG,getValue(node.getNextSibling()));
					networkConfig.put("network.ssid.proxy.manual.port",getValue(node.getNextSibling()));
				}
				if(getTextForNode(node).equals("ProxyType")){
					Log.d(TAG,getValue(node.getNextSibling()));
					networkConfig.put("network.ssid.proxy",getValue(node.getNextSibling()));
				}
				// A client certificate reference has three outcomes. No match only logs. A PKCS12
				// payload is written to certificate.p12. An EST certificate is parsed from PEM and
				// kept for the keystore below. A CA certificate referenced here is ignored.
				if (getTextForNode(node).equals("PayloadCertificateUUID")) {
					Log.d(TAG, getValue(node.getNextSibling()));
					Certificate cert = getCertificateForUUID(getValue(node.getNextSibling()));
					if (cert == null) {
						Log.d(TAG, "No certificate with that UUID in the profile");
					} else if (cert.certtype.equals(CLIENTCERT)) {
						Log.d(TAG, "Found  Client Certificate");
						String pathtoorg =  ConfigParams.getOrganizationDir(orgName);
						File clientcert = new File(pathtoorg + "certificate.p12");
						if (clientcert.exists())
							clientcert.delete();
						FileOutputStream fout = new FileOutputStream(clientcert);
						// The payload's Base64 text is written as text, not decoded. The EST
						// branch below also writes Base64, so certificate.p12 holds text in both
						// cases.
						byte[] certBytes = cert.data.getBytes();
						fout.write(certBytes, 0, certBytes.length);
						fout.close();
						mDeviceCertRcvd = true;
					}else if(cert.certtype.equals(CLIENTCERT_EST)){
						StringReader str = new StringReader(cert.data);
						PEMReader pemReader = new PEMReader(str);
						estcer = (X509Certificate) pemReader.readObject();
						isEST = true;
					}
				}
				if (getTextForNode(node).equals("EAPClientConfiguration")) {
					// Same whitespace skip as in getValue, so eapvalue is the dict element that
					// follows the key.
					Node eapvalue = node.getNextSibling();
					if (eapvalue.getNodeType() == Node.TEXT_NODE)
						eapvalue = eapvalue.getNextSibling();
					NodeList eapChildren = eapvalue.getChildNodes();
					for (int k = 0; k < eapChildren.getLength(); k++) {
						Node eapnode = eapChildren.item(k);
						if (eapnode.getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}
						if (getTextForNode(eapnode).equals("AcceptEAPTypes")) {
							Log.d(TAG, getValue(eapnode.getNextSibling()));
							String[] eaptypes = getElementsForArr(getValue(eapnode.getNextSibling()));
							// When several types are listed, each recognised one overwrites the
							// last: "25 13" ends as TLS.
							for (String eaptype : eaptypes) {
								if (eaptype.equals(EAP_TLS))
									networkConfig.put("authentication.dot1x.eaptype","TLS");
								else if (eaptype.equals(EAP_TTLS))
									networkConfig.put("authentication.dot1x.eaptype","TTLS");
								else if (eaptype.equals(PEAP))
									networkConfig.put("authentication.dot1x.eaptype","PEAP");
							}

						}
						if (getTextForNode(eapnode).equals("TTLSInnerAuthentication")) {
							Log.d(TAG, getValue(eapnode.getNextSibling()));
							String[] innermethods = getElementsForArr(getValue(eapnode.getNextSibling()));
							for (String innermethod : innermethods) {
								if (innermethod.equals("MSCHAPv2"))
									networkConfig.put("authentication.dot1x.eap.phase2","MSCHAPv2");
								else if (innermethod.equals("PAP"))
									networkConfig.put("authentication.dot1x.eap.phase2","PAP");
								else if (innermethod.equals("GTC"))
									networkConfig.put("authentication.dot1x.eap.phase2","GTC");
							}
						}
						if (getTextForNode(eapnode).equals("UserName")) {
							Log.d(TAG, getValue(eapnode.getNextSibling()));
							networkConfig.put("authentication.dot1x.eap.identity",getValue(eapnode.getNextSibling()));
						}
						if (getTextForNode(eapnode).equals("UserPassword")) {
							userpassword = getValue(eapnode.getNextSibling());
							networkConfig.put("authentication.dot1x.eap.password",userpassword);
						}
						if (getTextForNode(eapnode).equals("PayloadCertificateAnchorUUID")) {
							Log.d(TAG, getValue(eapnode.getNextSibling()));
							// Each anchor UUID that matches a CA certificate is written to
							// SSID.pem. FileOutputStream truncates the file, so with several CA
							// anchors only the last one remains.
							String[] caUuids = getElementsForArr(getValue(eapnode.getNextSibling()));
							for (String uuid : caUuids) {
								Certificate cert = getCertificateForUUID(uuid);
								if (cert != null && cert.certtype.equals(CACERT)) {
									Log.d(TAG, "Extracting CA Certificate");
									String pathtoorg =  ConfigParams.getOrganizationDir(orgName);
									File cacert = ConfigParams.getOrganizationFile(pathtoorg, mNetworkname + ".pem");
									if (!cacert.exists())
										cacert.createNewFile();
									StringBuffer certdata = new StringBuffer();
									certdata.append("-----BEGIN CERTIFICATE-----\n");
									certdata.append(cert.data+"\n");
									certdata.append("-----END CERTIFICATE-----");
									FileOutputStream fout = new FileOutputStream(cacert);
									byte[] certBytes = certdata.toString().getBytes();
									fout.write(certBytes, 0, certBytes.length);
									fout.close();
									networkConfig.put("authentication.dot1x.eap.certificates",true);
								}
							}
						}
					}
				}
			}
			// isEST is set only when a matching EST certificate was found; its chain holds that
			// single certificate. The same password protects the key entry and the store. When the
			// profile gave no UserPassword, a fixed value is used and also written into the
			// config, so the store can be opened later.
			if(isEST){
				Security.getProviders();
				KeyStore kstore = KeyStore.getInstance("PKCS12");
				kstore.load(null, null);
				X509Certificate[] chain = new X509Certificate[]{estcer};
				if(userpassword == null){
					userpassword = "1234";
					networkConfig.put("authentication.dot1x.eap.password",userpassword);
				}
				kstore.setKeyEntry("UserCredentials", key.getPrivate(), userpassword.toCharArray(), chain);
				String pathtoorg =  ConfigParams.getOrganizationDir(orgName);
				File clientcert = new File(pathtoorg +  "certificate.p12");
				FileOutputStream fout = new FileOutputStream(clientcert);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				kstore.store(out, userpassword.toCharArray());
				// The keystore bytes are stored Base64-encoded with line breaks, the same text
				// form as the PKCS12 branch above.
				fout.write(Base64.encode(out.toByteArray(), Base64.DEFAULT));
				fout.close();
				mDeviceCertRcvd = true;
			}
			// Every Wi-Fi config gets these entries. The certificates flag stays false unless a CA
			// file was written.
			networkConfig.put("IsOnboard", true);
			networkConfig.put("LandingPage", landingPageUrl);
			networkConfig.put("network.global.disallowrooteddevices", !allowRootedDevice);
			if(!networkConfig.has("authentication.dot1x.eap.certificates")){
				networkConfig.put("authentication.dot1x.eap.certificates", false);
			}
			// The organization must already exist in the database. The network row is keyed by its
			// id and the current SSID.
			Quick1XDbAdapter.DBObject orgConfig = dbHelper.getOrganization(orgName);
			dbHelper.createNetwork(orgConfig.id, mNetworkname, networkConfig.toString());
		}
	}
	/**
	 * Builds a client that uses plain sockets on port 80 and the library's default SSL socket
	 * factory on port 443, with a thread-safe connection manager. Any exception during setup falls
	 * back to a default client.
	 */
	public HttpClient getValidatingHttpClient() {
        HttpClient httpClient;
        try {
        	Logging.d(TAG, "Creating HTTP client which validates server certificate with the platform trust store");

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // Parameters are taken from a temporary client so the new one starts with the same
            // defaults.
            HttpParams params = new DefaultHttpClient().getParams();
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            httpClient = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
        	Logging.e(TAG, "Exception: ", e);
            httpClient = new DefaultHttpClient();
        }
        return httpClient;
    }
	/**
	 * Hands socket creation to its own TLS context rather than the superclass. That context is
	 * initialised with null key and trust managers, which selects the installed defaults, so the
	 * truststore passed to the constructor does not affect the sockets returned.
	 */
	private class MySSLSocketFactory extends SSLSocketFactory {
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	        super(truststore);

	        sslContext.init(null, null, new SecureRandom());
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}
}
