/*
 * Contract for certificate installs whose results arrive later through ResultCallback. Plain
 * certificates take a type and TLS ones take a password, and two queries tell the caller how names
 * are handled.
 */
package com.valrorio.quickconnect.android.interfaces;

/**
 * Installs certificates for the configurator. Each install reports its result to the callback as
 * an Integer: 0 or -1 for success, any other value for failure.
 */
public interface CertificateInstaller {
    void installCertificate(String name, String type, byte[] data, ResultCallback callback);
    void installTlsCertificate(String name, byte[] data, String password, ResultCallback callback);
    boolean wouldMangleCertName();
    boolean wouldNotPopulateCertName();
}
