package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NoConfigTest {
    @Test
    public void noConfigScreenOpensLandingPageAndFinishes() {
        ActivityController<Quick1XDroid> c = Robolectric.buildActivity(Quick1XDroid.class).setup();
        Quick1XDroid a = c.get();
        ViewFlipper flip = a.findViewById(R.id.configview_flip);
        assertEquals(0, flip.getDisplayedChild());
        a.findViewById(R.id.exitButton).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString().startsWith("http://landing.example/?"));
        assertTrue(a.isFinishing());
    }
}
