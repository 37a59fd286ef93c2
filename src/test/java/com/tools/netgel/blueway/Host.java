/*
 * Helpers that drive the app under Robolectric the way a device would. start and launch grant the
 * Bluetooth permission and take MainActivity through its full creation, and page and idle then
 * move the ViewPager and drain the main looper so that fragment views exist before tests read
 * them. installApp registers a fake package with a MAIN/LAUNCHER activity in the shadow
 * PackageManager, so code that looks for launchable apps finds it.
 */
package com.tools.netgel.blueway;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its host would: install-time permissions granted, MainActivity launched. */
public final class Host {

    public static MainActivity start() {
        // setup has already run creation, start and resume, so the returned activity is fully on
        // screen.
        return launch().get();
    }

    static ActivityController<MainActivity> launch() {
        // The permission is granted before buildActivity, so the lifecycle calls that setup runs
        // already see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Shows the page of the given position and returns its view. */
    static View page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Passing false jumps straight to the page with no smooth scroll.
        pager.setCurrentItem(position, false);
        // Draining the looper runs pending fragment transactions, so the page's fragment is
        // attached before the tag lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the tag FragmentPagerAdapter gives its fragments, for example
        // "android:switcher:<viewPager id>:3" for position 3; if no fragment has that tag yet,
        // getView is called on null and throws.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a launchable app, as the device would have it. */
    public static void installApp(Context context, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        // The launcher component is the package name plus ".Main", for example
        // "com.example.maps.Main".
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        // The MAIN action and LAUNCHER category make queries for launchable activities return this
        // component.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }
}
