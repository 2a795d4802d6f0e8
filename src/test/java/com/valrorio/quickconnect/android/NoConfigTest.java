/*
 * Launched without data, the app shows screen 0. Its exit button opens the landing page with a
 * query string appended and finishes the activity.
 */
package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoConfigTest extends DeviceHost {
    @Test
    public void noConfigScreenOpensLandingPageAndFinishes() {
        Quick1XDroid a = launch(null);
        ViewFlipper flip = a.findViewById(R.id.configview_flip);
        assertEquals(0, flip.getDisplayedChild());
        a.findViewById(R.id.exitButton).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Only the URL prefix is checked, because the app builds the query part.
        assertTrue(started.getDataString().startsWith("http://landing.example/?"));
        assertTrue(a.isFinishing());
    }
}
