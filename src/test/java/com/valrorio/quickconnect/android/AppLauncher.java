/*
 * Manual launcher that checks nothing. It starts Quick1XDroid with an ACTION_VIEW Intent built
 * from the config system property and lets the main looper run. It then walks the visible views of
 * the title and config flippers and prints their text under the config screen's index. Because it
 * asserts nothing, it never fails on what the app shows.
 */
package com.valrorio.quickconnect.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the host would, with the config given by -Dconfig (a file
 * path, or a file:, content: or http(s): URL) as the Intent data, and prints the screen it shows.
 * Not one of the tests: run it with -Dtest=AppLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String config = System.getProperty("config", "");
        if (!config.isEmpty()) {
            File file = new File(config);
            // An existing file becomes an absolute file: URI, and any other value, such as a
            // content: or https: URL, is parsed as given. An empty property leaves the Intent
            // without data, like a plain launch.
            intent.setData(file.exists() ? Uri.fromFile(file.getAbsoluteFile()) : Uri.parse(config));
        }
        Quick1XDroid activity = Robolectric.buildActivity(Quick1XDroid.class, intent).setup().get();
        // Twenty rounds of a 100 ms real sleep plus one second of looper time let background
        // downloads finish and post back. That is about 2 s of real time and 20 s of device time.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        StringBuilder screen = new StringBuilder();
        ViewFlipper title = activity.findViewById(R.id.titleview_flip);
        ViewFlipper configView = activity.findViewById(R.id.configview_flip);
        describe(title.getCurrentView(), screen);
        describe(configView.getCurrentView(), screen);
        System.out.println("---- screen " + configView.getDisplayedChild() + " ----\n" + screen + "--------");
    }

    private static void describe(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children, so only what the user
        // would see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Checked before ViewGroup because a ListView is one. Its rows are rebuilt from the
        // adapter and cast to TextView rather than read from its laid-out children.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                out.append("  * ").append(((TextView) row).getText()).append('\n');
            }
        } else if (view instanceof TextView) {
            // Each line starts with the widget's class name, such as Button or TextView, followed
            // by its text.
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
