package com.valrorio.quickconnect.android;

/**
 * A certificate payload read from an onboard profile.
 */
public class Certificate {
	// PayloadUUID that networks use to refer to this certificate
	public String UUID;
	// Base64 certificate data (PEM body or PKCS#12)
	public String data;
	// "ca", "client" or "est"
	public String certtype;
	// Password of a PKCS#12 payload
	public String password;
}
