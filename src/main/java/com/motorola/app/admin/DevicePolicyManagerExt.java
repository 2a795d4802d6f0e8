/*
 * Declares a certificate install entry point whose body is empty.
 */
package com.motorola.app.admin;

import android.app.admin.DevicePolicyManager;

public class DevicePolicyManagerExt {
    public void installCertificate(CertificateConfig certInfo, DevicePolicyManager dpm) {
    }
}
