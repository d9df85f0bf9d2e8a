/*
 * Opens a fixed web page in a TV browser as soon as the activity is created, and shows a screen
 * only if that launch fails. openKaraoke builds a view intent, findPreferredBrowser picks a
 * browser component, and a successful start finishes the activity. The browser choice is kept in
 * private preferences so later launches skip the search. If no activity can take the intent, the
 * saved choice is cleared and a fallback screen with a status line and a retry button is shown.
 * statusView is null until that screen is built, and openKaraoke uses this to build it at most
 * once.
 */
package com.ixnenex.v7.tvlauncher.pilot;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MainActivity extends Activity {
    private static final String KARAOKE_URL = "https://karaoke-media.example/tv?installed=1&source=alimar-tv-apk";
    private static final String PREFS_NAME = "alimar_tv_launcher";
    /**
     * Key for the chosen browser, stored as a flattened component string (package and class joined
     * by a slash), so it can be unflattened on the next launch.
     */
    private static final String PREF_BROWSER_COMPONENT = "browser_component";
    /**
     * Stays null until createContent runs after a failed launch; openKaraoke checks it to decide
     * whether the fallback screen still needs building.
     */
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No content view is set before this call, so a successful launch finishes the activity
        // without ever drawing a screen.
        openKaraoke();
    }

    /**
     * Builds the fallback screen in code. Sizes are in dp scaled by the display density; for
     * example, 48 dp at density 2.0 becomes 96 px of padding.
     */
    private View createContent() {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding((int) (48 * density), (int) (36 * density), (int) (48 * density), (int) (36 * density));
        root.setBackgroundColor(Color.rgb(5, 8, 18));

        TextView mark = new TextView(this);
        mark.setText("KTV");
        mark.setTextColor(Color.rgb(32, 224, 196));
        mark.setTextSize(42);
        mark.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        mark.setGravity(Gravity.CENTER);
        root.addView(mark, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText("KTV Alimar");
        title.setTextColor(Color.WHITE);
        title.setTextSize(30);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = (int) (10 * density);
        root.addView(title, titleParams);

        statusView = new TextView(this);
        statusView.setText("Membuka layar karaoke di browser TV…");
        statusView.setTextColor(Color.rgb(174, 185, 207));
        statusView.setTextSize(16);
        statusView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = (int) (10 * density);
        statusParams.bottomMargin = (int) (24 * density);
        root.addView(statusView, statusParams);

        Button openButton = new Button(this);
        openButton.setText("Buka Alimar");
        openButton.setTextSize(18);
        openButton.setAllCaps(false);
        openButton.setMinWidth((int) (260 * density));
        openButton.setMinHeight((int) (58 * density));
        // A retry runs the whole selection again, so a browser installed or enabled after the
        // failure can be found.
        openButton.setOnClickListener(view -> openKaraoke());
        root.addView(openButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Gives the button initial focus, so a remote's select key can press it without first
        // moving focus.
        openButton.requestFocus();
        return root;
    }

    private void openKaraoke() {
        Intent intent = createBrowserIntent();
        ComponentName browser = findPreferredBrowser(intent);
        // With no browser found, the intent leaves without a component and the system resolves it,
        // which may still throw below.
        if (browser != null) {
            intent.setComponent(browser);
        }
        try {
            startActivity(intent);
            // Finishes only after the start succeeds, so a failure leaves this activity open to
            // show the error.
            finish();
        } catch (ActivityNotFoundException error) {
            // Clears the saved browser so the next attempt resolves again instead of reusing a
            // component that was just part of a failed launch.
            clearSavedBrowser();
            if (statusView == null) {
                setContentView(createContent());
            }
            statusView.setText("Browser TV tidak ditemukan. Pasang atau aktifkan browser lalu coba lagi.");
        }
    }

    private Intent createBrowserIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KARAOKE_URL));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Passes this package as the browser application-id extra, so a browser that honors it can
        // reuse the same window for repeated launches from this app.
        intent.putExtra("com.android.browser.application_id", getPackageName());
        return intent;
    }

    /**
     * Tries three sources in order and stops at the first that gives an answer: the saved
     * component if it still exists, the system's default resolution if it is a real browser, and
     * otherwise the best-scored match. Only the last two are saved here.
     */
    private ComponentName findPreferredBrowser(Intent intent) {
        PackageManager packageManager = getPackageManager();

        ComponentName saved = readSavedBrowser();
        // The saved component is checked only for existence, not for whether it still accepts this
        // intent. A failed start is what clears it.
        if (saved != null && isActivityAvailable(packageManager, saved)) {
            return saved;
        }

        // When no default is set, this can resolve to the system chooser, which
        // isRealBrowserHandler rejects so the search falls through to the full query.
        ResolveInfo defaultCandidate = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (isRealBrowserHandler(defaultCandidate)) {
            ComponentName component = toComponent(defaultCandidate);
            saveBrowser(component);
            return component;
        }

        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> browserActivities = new ArrayList<>();
        for (ResolveInfo activity : activities) {
            if (isRealBrowserHandler(activity)) {
                browserActivities.add(activity);
            }
        }
        if (browserActivities.isEmpty()) {
            return null;
        }

        Collections.sort(browserActivities, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo left, ResolveInfo right) {
                // Right minus left sorts by descending score. Ties are broken by ascending package
                // name, ignoring case, so the order stays stable between runs.
                int scoreDifference = browserScore(right) - browserScore(left);
                if (scoreDifference != 0) {
                    return scoreDifference;
                }
                return left.activityInfo.packageName.compareToIgnoreCase(right.activityInfo.packageName);
            }
        });

        ComponentName selected = toComponent(browserActivities.get(0));
        saveBrowser(selected);
        return selected;
    }

    /**
     * Sums the resolve priority with fixed bonuses. For example, a system app with priority 0
     * whose package contains "browser" scores 0 + 1000 + 300 = 1300. A non-system default handler
     * with "chrome" in its package scores 300 + 100 = 400.
     */
    private int browserScore(ResolveInfo activity) {
        int priorityScore = activity.priority;
        ApplicationInfo info = activity.activityInfo.applicationInfo;
        int appScore = info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1000 : 0;
        String packageName = activity.activityInfo.packageName.toLowerCase();
        int browserNameScore = packageName.contains("browser") || packageName.contains("chrome") ? 300 : 0;
        int defaultScore = activity.isDefault ? 100 : 0;
        return priorityScore + appScore + browserNameScore + defaultScore;
    }

    private boolean isRealBrowserHandler(ResolveInfo activity) {
        if (activity == null || activity.activityInfo == null) {
            return false;
        }
        String packageName = activity.activityInfo.packageName;
        String className = activity.activityInfo.name;
        // Excludes this app's own package, so the launcher never picks itself as the browser.
        if (packageName == null || className == null || packageName.equals(getPackageName())) {
            return false;
        }

        // Skip the system resolver/chooser dialogs, which are not actual browsers.
        String combined = (packageName + "." + className).toLowerCase();
        // The "android" package and names matching resolver or chooser screens are treated as
        // pickers, not browsers.
        return !packageName.equals("android")
                && !combined.contains("resolveractivity")
                && !combined.contains("chooseractivity")
                && !combined.contains("intentresolver");
    }

    private ComponentName toComponent(ResolveInfo activity) {
        return new ComponentName(activity.activityInfo.packageName, activity.activityInfo.name);
    }

    private boolean isActivityAvailable(PackageManager packageManager, ComponentName component) {
        try {
            // Flags 0 only asks whether the component exists. NameNotFoundException covers an
            // uninstalled package or a removed activity.
            packageManager.getActivityInfo(component, 0);
            return true;
        } catch (PackageManager.NameNotFoundException error) {
            return false;
        }
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private ComponentName readSavedBrowser() {
        // An empty stored value means nothing is saved. unflattenFromString can still return null
        // for a malformed value, which findPreferredBrowser treats the same way.
        String value = preferences().getString(PREF_BROWSER_COMPONENT, "");
        if (value == null || value.isEmpty()) {
            return null;
        }
        return ComponentName.unflattenFromString(value);
    }

    private void saveBrowser(ComponentName component) {
        if (component == null) {
            return;
        }
        // apply writes in the background, so the saved value is not on disk the moment this
        // returns.
        preferences().edit().putString(PREF_BROWSER_COMPONENT, component.flattenToString()).apply();
    }

    private void clearSavedBrowser() {
        preferences().edit().remove(PREF_BROWSER_COMPONENT).apply();
    }
}
