/*
 * Covers the activity lifecycle: the permission prompt for denied permissions, and whether each
 * provisioning screen survives activity recreation. The screens checked are configure, retry,
 * connected, selection and error.
 */
package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends DeviceHost {

    @Test
    public void missingPermissionsAreAskedFor() {
        // Only these two are denied, and the request must list exactly them in this order.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        launch(null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_alert_text), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void eachStateResumesItsScreenAfterRecreation() throws Exception {
        // Screen 3 is the PSK configure screen for the organization named in the config.
        launch(Uri.fromFile(writeConfig(StandaloneProvisioningTest.PSK_CONFIG)));
        recreate();
        assertEquals(3, screen());
        assertEquals("Acme", text(R.id.customer_title_text));

        click(R.id.pskConfigureButton);
        // 181 s of Wi-Fi switching with no connection ends on screen 6, which offers a retry.
        playWifi(181);
        assertEquals(6, screen());
        recreate();
        assertEquals(6, screen());
        click(R.id.retryButton);
        recreate();
        assertEquals(3, screen());
        // After the retry, the configure screen is back with its prompt naming the network.
        assertEquals("Tap Configure to connect to acme-office.", text(R.id.psk_connect_text));

        click(R.id.pskConfigureButton);
        playConnect("acme-office");
        assertEquals(5, screen());
        recreate();
        assertEquals(5, screen());
        assertEquals("Your device is now connected to acme-office.", text(R.id.connected_text));

        // A launch without data lists the stored organization on screen 1, and picking it reopens
        // its configure screen.
        launch(null);
        recreate();
        assertEquals(1, screen());
        shadowOf((ListView) activity.findViewById(R.id.selection_list)).performItemClick(0);
        assertEquals(3, screen());

        // A failing addNetwork makes configuring land on error screen 7, which also survives
        // recreation.
        shadowOf(wifi).setAddNetworkFailure();
        click(R.id.pskConfigureButton);
        assertEquals(7, screen());
        recreate();
        assertEquals(7, screen());
    }
}
