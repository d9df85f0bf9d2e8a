/*
 * Checks what a TV launcher reads from the manifest. Exactly one activity of this package answers
 * the main leanback-launcher intent, and it is MainActivity. The application carries the expected
 * banner, icon and theme, both drawables load, and the theme turns the window action bar off.
 */
package com.ixnenex.v7.tvlauncher.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherEntryTest {
    @Test
    public void tvLauncherFindsMainActivityWithItsBannerIconAndTheme() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PackageManager packageManager = application.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(application.getPackageName());
        List<ResolveInfo> entries = packageManager.queryIntentActivities(launcher, 0);
        assertEquals(1, entries.size());
        assertEquals(MainActivity.class.getName(), entries.get(0).activityInfo.name);

        ApplicationInfo app = packageManager.getApplicationInfo(application.getPackageName(), 0);
        assertEquals(R.drawable.tv_banner, app.banner);
        assertEquals(R.mipmap.ic_launcher, app.icon);
        assertEquals(R.style.Theme_KaraokeV7_Pilot, app.theme);
        assertNotNull(application.getDrawable(app.banner));
        assertNotNull(application.getDrawable(app.icon));
        Resources.Theme theme = application.getResources().newTheme();
        theme.applyStyle(app.theme, true);
        TypedArray attributes = theme.obtainStyledAttributes(new int[] {android.R.attr.windowActionBar});
        // The default of true means a theme that leaves the attribute unset fails too, not only
        // one that sets it to true.
        assertFalse(attributes.getBoolean(0, true));
        // Returns the styled-attribute array to the shared pool once it has been read.
        attributes.recycle();
    }
}
