/*
 * Checks the options menu and the report writer. Helpdesk is enabled only when the organization
 * gives a helpdesk URL, and About shows the version. Both log collection and an unhandled
 * exception make ACRA write a key=value report file through LogFileWriter.
 */
package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuAndReportsTest extends DeviceHost {

    /**
     * One organization with a helpdesk URL and nothing for password reset, plus one PSK network.
     */
    private static final String CONFIG = "{\"q1x.organization\": {\"name\": \"Acme\", \"q1x.networks\": [\"Office\"],"
            + " \"helpdeskUrl\": \"https://help.acme.example/\"},"
            + " \"Office\": {\"network.ssid.name\": \"acme-office\", \"network.ssid.authtype\": \"PSK\","
            + " \"network.ssid.sharedkey.passphrase\": \"secret123\"}}";

    private Menu preparedMenu() {
        Menu menu = new RoboMenu(activity);
        // Creates and then prepares the menu, in the order the framework calls them, so enabled
        // states reflect the current config.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The report LogFileWriter wrote, once the ACRA send worker has run */
    private String report() throws Exception {
        // StoragePath is read by reflection, and the report lands under quickconnect in that
        // folder.
        File log = new File(ReflectionHelpers.getStaticField(LogFileWriter.class, "StoragePath") + "/quickconnect/quickconnect_log.txt");
        waitFor(() -> log.exists() && log.length() > 0);
        // The file can exist and be non-empty before the writer finishes, so a short extra wait
        // lets the whole report land.
        Thread.sleep(200);
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void optionsMenuOffersAboutLogsAndTheOrganizationsUrls() throws Exception {
        launch(null);
        Menu menu = preparedMenu();
        assertFalse(menu.findItem(R.id.helpdesk).isEnabled());
        assertFalse(menu.findItem(R.id.password_reset).isEnabled());

        // The second launch brings a config with a helpdesk URL, while password reset stays
        // disabled because the config has none.
        launch(Uri.fromFile(writeConfig(CONFIG)));
        menu = preparedMenu();
        assertTrue(menu.findItem(R.id.helpdesk).isEnabled());
        assertFalse(menu.findItem(R.id.password_reset).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.helpdesk);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://help.acme.example/", help.getDataString());

        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About", shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().contains("Version 1.0"));

        shadowOf(activity).clickMenuItem(R.id.collect_logs);
        // The toast names the file path relative to StoragePath.
        assertEquals("Logs saved to quickconnect/quickconnect_log.txt", ShadowToast.getTextOfLatestToast());
        String report = report();
        assertTrue(report.startsWith("APP_VERSION_NAME=1.0\n"));
        // Each field must start a line, which rules out matches inside another field's value.
        for (String field : new String[] { "ANDROID_VERSION", "DEVICE_FEATURES", "ENVIRONMENT", "PHONE_MODEL", "BRAND", "STACK_TRACE", "LOGCAT" }) {
            assertTrue(field, report.contains("\n" + field + "="));
        }
    }

    @Test
    public void crashReportIsWrittenByLogFileWriter() throws Exception {
        launch(null);
        // Handing an exception straight to ACRA must produce the same report file, with the
        // exception as STACK_TRACE.
        ErrorReporter.getInstance().handleException(new IllegalStateException("provisioning crashed"));
        assertTrue(report().contains("STACK_TRACE=java.lang.IllegalStateException: provisioning crashed"));
    }
}
