/*
 * Exposes setters for certificate fields; each setter body is empty, so values are discarded.
 */
package com.motorola.app.admin;

public class CertificateConfig {
    public void setCertificateId(String certificateId) {
    }

    public void setCertType(String certType) {
    }

    public void setData(byte[] encoded) {
    }

    public void setPassword(String password) {
    }
}
