/*
 * Runs the app's launcher entry under Robolectric from the command line and reports the outcome.
 * It registers each browser named in the browsers property through installBrowser, turns on
 * activity checking, and starts MainActivity through start(). It then prints the intent that was
 * started, or the on-screen texts when no intent was started. MainActivityTest reuses start() and
 * installBrowser().
 */
package com.ixnenex.v7.tvlauncher.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Starts the app as a TV's launcher does, with Robolectric standing in for the TV:
 * {@code mvn -q test -Dtest=Launch -Dbrowsers=PKG/CLASS[,PKG/CLASS...]}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Application application = RuntimeEnvironment.getApplication();
        for (String browser : System.getProperty("browsers", "").split(",")) {
            if (!browser.trim().isEmpty()) {
                installBrowser(ComponentName.unflattenFromString(browser.trim()));
            }
        }
        // With checking on, Robolectric throws ActivityNotFoundException for a start intent that
        // no registered activity resolves, so a run with no browsers takes the app's no-browser
        // path.
        shadowOf(application).checkActivities(true);
        Activity activity = start();
        Intent started = shadowOf(application).getNextStartedActivity();
        if (started != null) {
            System.out.println("Opened " + started.getDataString() + " in "
                    + started.getComponent().flattenToString() + "; finished: " + activity.isFinishing());
        } else {
            printTexts(activity.findViewById(android.R.id.content));
        }
    }

    /** Starts MainActivity with the TV launcher's intent. */
    static Activity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() drives the activity through create, start, resume and becoming visible, so any
        // browser start has already happened when it returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Registers a handler of the VIEW/BROWSABLE/https intent in Robolectric's package manager. */
    static void installBrowser(ComponentName browser) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        // Implicit intents sent through startActivity only match filters that carry the default
        // category, so without it the browser would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        packageManager.addIntentFilterForActivity(browser, filter);
    }

    /**
     * Walks the view tree depth first and prints each TextView's text in layout order; buttons are
     * TextViews, so their labels print too.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
