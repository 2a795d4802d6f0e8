/*
 * Checks the device-management certificate installer. Undecodable data fails at once with result
 * 1. A valid PEM first asks the user to enable DeviceManagementReceiver as device administrator,
 * then reports the code carried by the management error broadcast.
 */
package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.valrorio.quickconnect.onboard.OnboardServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class EDMCertInstallerTest extends DeviceHost {

    @Test
    public void certificateIsInstalledThroughTheDeviceAdministrator() throws Exception {
        launch(null);
        EDMCertInstaller installer = new EDMCertInstaller(activity, activity);
        List<Object> results = new ArrayList<Object>();
        byte[] pem = OnboardServer.pem(caCertificate()).getBytes();

        // Data that is not a certificate reports 1 synchronously, since results is checked with no
        // looper time in between.
        installer.installCertificate("CACERT_corp", "CERT", "not a certificate".getBytes(), results::add);
        assertEquals(List.of(1), results);

        // An error code of 0 comes back as result 0 and the other code as result 1. Together with
        // the first call, this gives the list 1, 0, 1.
        for (int errorCode : new int[] { 0, -5003 }) {
            installer.installCertificate("CACERT_corp", "CERT", pem, results::add);
            IntentForResult admin = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());
            assertEquals(new ComponentName(activity, DeviceManagementReceiver.class),
                    admin.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
            // Accepting the admin request lets the install go on, and the broadcast then supplies
            // its outcome.
            shadowOf(activity).receiveResult(admin.intent, Activity.RESULT_OK, null);
            activity.sendBroadcast(new Intent("mot.app.admin.edm.ERROR_STATUS").putExtra("error_code", errorCode));
            idle(100);
        }
        assertEquals(List.of(1, 0, 1), results);
    }
}
