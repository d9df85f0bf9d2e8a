/*
 * Drives MainActivity under Robolectric through its choice of handler for the page's https view
 * intent. The tests check how that intent is built, what the activity shows when no handler
 * exists, and how the chosen browser is kept in and dropped from shared preferences. Each test
 * seeds the fake package manager through Launch.installBrowser or with hand-built entries from
 * addHandler. It then starts the activity with Launch.start and reads the started intent and the
 * saved component. Tests that need a failed start first turn on activity checking.
 */
package com.ixnenex.v7.tvlauncher.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String KARAOKE_URL = "https://karaoke-media.example/tv?installed=1&source=alimar-tv-apk";
    private static final String SAVED = "browser_component";
    private static final ComponentName BROWSER = new ComponentName("org.example.tvbrowser", "org.example.tvbrowser.Start");
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(application.getPackageManager());

    private ComponentName opened() {
        // Takes the oldest unread intent from Robolectric's started-activity queue, so each call
        // must follow a start that has not yet been read.
        return shadowOf(application).getNextStartedActivity().getComponent();
    }

    private SharedPreferences preferences() {
        return application.getSharedPreferences("alimar_tv_launcher", Context.MODE_PRIVATE);
    }

    @Test
    public void opensKaraokePageInTheBrowserAndFinishes() {
        Launch.installBrowser(BROWSER);
        Activity activity = Launch.start();
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(KARAOKE_URL, started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The flags are compared whole, so any further flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertEquals(application.getPackageName(), started.getStringExtra("com.android.browser.application_id"));
        assertEquals(BROWSER, started.getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBrowserShowsRetryScreenWhoseButtonOpensOneOnceInstalled() {
        shadowOf(application).checkActivities(true);
        Activity activity = Launch.start();
        assertFalse(activity.isFinishing());
        // The retry screen is the first child of the content frame; its third and fourth children
        // are the message and the button.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Browser TV tidak ditemukan. Pasang atau aktifkan browser lalu coba lagi.",
                ((TextView) screen.getChildAt(2)).getText().toString());
        Button button = (Button) screen.getChildAt(3);
        assertEquals("Buka Alimar", button.getText().toString());
        assertTrue(button.isFocused());

        Launch.installBrowser(BROWSER);
        // The browser is registered only after the screen is up, so the click has to look up
        // handlers again to open it.
        button.performClick();
        assertEquals(BROWSER, opened());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedBrowserWinsWhileInstalledIsDroppedWhenGoneAndForgottenWhenStartFails() {
        ComponentName saved = new ComponentName("org.example.video", "org.example.video.Main");
        Launch.installBrowser(BROWSER);
        Launch.installBrowser(saved);
        preferences().edit().putString(SAVED, saved.flattenToString()).commit();
        Launch.start();
        assertEquals(saved, opened());

        // With the saved component gone, the remaining browser is expected instead.
        packages.removeActivity(saved);
        Launch.start();
        assertEquals(BROWSER, opened());

        packages.removeActivity(BROWSER);
        // With no handler left and checking on, the start fails, and the saved key is expected to
        // be removed.
        shadowOf(application).checkActivities(true);
        Launch.start();
        assertFalse(preferences().contains(SAVED));
    }

    @Test
    public void realDefaultHandlerIsTakenOverABetterScoreAndSaved() {
        ComponentName plain = new ComponentName("org.example.plain", "org.example.plain.Main");
        Launch.installBrowser(BROWSER);
        Launch.installBrowser(plain);
        Launch.start();
        // Both components come from installBrowser, and the second one registered is expected to
        // open and to be saved.
        assertEquals(plain, opened());
        assertEquals(plain.flattenToString(), preferences().getString(SAVED, null));
    }

    @Test
    public void resolverAsDefaultIsRejectedAndTheBestScoreWinsButNeverTheAppItself() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(KARAOKE_URL)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The platform resolver and this app itself are registered as system handlers, the app
        // with the highest priority, and neither may be picked.
        addHandler(view, "android", 0, true);
        addHandler(view, application.getPackageName(), 5000, true);
        // Scores: system 1000; "chrome" 300 + priority 699; "browser" 300; priority 299; then a tie,
        // ordered by package name with case ignored.
        String[] best = {"org.example.tv", "org.example.chrome", "org.example.browser", "org.example.p299",
                "org.example.alpha", "org.example.Beta"};
        int[] priorities = {0, 699, 0, 299, 0, 0};
        // Handlers are registered from last to first, so the expected order is the reverse of
        // registration order; only the first is a system app.
        for (int i = best.length - 1; i >= 0; i--) {
            addHandler(view, best[i], priorities[i], i == 0);
        }
        for (String expected : best) {
            Launch.start();
            ComponentName picked = opened();
            assertEquals(expected, picked.getPackageName());
            assertEquals(picked.flattenToString(), preferences().getString(SAVED, null));
            // Removing each winner after its check lets the next pass find the next best: once
            // org.example.tv (1000) is gone, org.example.chrome (300 + 699 = 999) wins.
            packages.removeResolveInfosForIntent(view, expected);
        }
    }

    private void addHandler(Intent view, String packageName, int priority, boolean system) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // The android package gets the resolver activity's class name; every other package gets
        // its own name followed by .Main.
        info.activityInfo.name = packageName.equals("android")
                ? "com.android.internal.app.ResolverActivity" : packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.priority = priority;
        packages.addResolveInfoForIntent(view, info);
    }
}
