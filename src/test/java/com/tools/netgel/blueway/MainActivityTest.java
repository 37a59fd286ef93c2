/*
 * Tests that open MainActivity through Host, act on the views of one ViewPager page and read the
 * result back twice. They check the text shown on that page, and they check the ActivityConfig row
 * persisted for the activity id behind that page. Pages 0 to 3 map to activity ids 0, 1, 8 and 7,
 * which match the DetectedActivity constants for vehicle, bicycle, running and walking.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tools.netgel.blueway.services.BlueWayService;
import com.tools.netgel.blueway.utils.ActivityConfig;
import com.tools.netgel.blueway.utils.ActivityDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(View page, int id) {
        // The id must be a TextView, or the cast throws ClassCastException.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static ActivityConfig stored(MainActivity main, int id) {
        // A new helper reads the rows the app wrote, not the app's own objects in memory. The map
        // is keyed by activity id and returns null for an unknown id.
        return new ActivityDatabaseHelper(main).getActivities().get(id);
    }

    /** The README's start command: opens MainActivity and prints what each activity's page shows. */
    @Test
    public void startShowsTheFiveActivities() {
        MainActivity main = Host.start();
        // These labels follow page order 0 to 4.
        String[] expected = {"Vehicle", "Bicycle", "Running", "Walking", "Still"};
        for (int position = 0; position < 5; position++) {
            View page = Host.page(main, position);
            // Printed so that a manual run shows each page's three labels.
            System.out.println(text(page, R.id.onOffTextView) + " | " + text(page, R.id.bluetoothTextView) + " | " + text(page, R.id.probabilityTextView));
            assertEquals(expected[position] + " off", text(page, R.id.onOffTextView));
            assertEquals("Turn Bluetooth on", text(page, R.id.bluetoothTextView));
            // Every page starts at the 75% threshold.
            assertEquals("75%", text(page, R.id.probabilityTextView));
        }
        // Launching MainActivity also starts BlueWayService.
        assertEquals(BlueWayService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void onOffIconSwitchesTheActivity() {
        MainActivity main = Host.start();
        View page = Host.page(main, 3);
        page.findViewById(R.id.onOffImageView).performClick();
        assertEquals("Walking on", text(page, R.id.onOffTextView));
        // The Walking page is activity id 7, and the click persists an active flag of 1 at once.
        assertEquals(1, (int) stored(main, 7).getActiveFlag());
        Host.page(main, 0);
        // The page is left and reopened to show that the on state survives a page change.
        assertEquals("Walking on", text(Host.page(main, 3), R.id.onOffTextView));
        page.findViewById(R.id.onOffImageView).performClick();
        assertEquals("Walking off", text(page, R.id.onOffTextView));
        assertEquals(0, (int) stored(main, 7).getActiveFlag());
    }

    @Test
    public void bluetoothIconCyclesTheConnectionModes() {
        MainActivity main = Host.start();
        View page = Host.page(main, 0);
        // The vehicle activity is switched on before the Bluetooth icon is cycled.
        page.findViewById(R.id.onOffImageView).performClick();
        String[] modes = {"Turn Bluetooth on and connect", "Turn Bluetooth on and connect", "Turn Bluetooth off", "Turn Bluetooth off", "Turn Bluetooth on"};
        String[] details = {"Leave Bluetooth on if no device connects", "Turn Bluetooth off if no device connects", "Only if no device is connected", "Even if a device is connected"};
        // These are the stored mode codes after each click. The fifth click comes back to "Turn
        // Bluetooth on" with code 1, which is the text every page starts with.
        int[] codes = {2, 4, 0, 3, 1};
        for (int i = 0; i < 5; i++) {
            page.findViewById(R.id.bluetoothImageView).performClick();
            assertEquals(modes[i], text(page, R.id.bluetoothTextView));
            // On the last mode the details label is hidden, as the check after the loop shows, so
            // its text is not compared.
            if (i < 4) {
                assertEquals(details[i], text(page, R.id.bluetoothDetailsTextView));
            }
            assertEquals(codes[i], (int) stored(main, 0).getMode());
        }
        assertEquals(View.INVISIBLE, page.findViewById(R.id.bluetoothDetailsTextView).getVisibility());
    }

    /** A recreated main screen, as on rotation: only the new pages still receive refreshes. */
    @Test
    public void recreatedMainScreenLeavesNoOldPageListening() {
        // recreate destroys the activity and builds a new one, as a rotation would.
        Host.launch().recreate();
        int pageReceivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // A name prefix match also counts ActivityFragment's nested and anonymous classes,
            // such as ActivityFragment$1. Five receivers means one per new page and none left over
            // from the destroyed pages.
            if (receiver.getBroadcastReceiver().getClass().getName().startsWith(ActivityFragment.class.getName())) {
                pageReceivers++;
            }
        }
        assertEquals(5, pageReceivers);
    }

    @Test
    public void probabilityBarShowsAndStoresTheThreshold() {
        MainActivity main = Host.start();
        View page = Host.page(main, 1);
        SeekBar bar = page.findViewById(R.id.probabilitySeekBar);
        // Progress 20 is shown as 50%, so the label is not the raw progress value.
        bar.setProgress(20);
        assertEquals("50%", text(page, R.id.probabilityTextView));
        // setProgress does not fire onStopTrackingTouch, so the listener is called by hand. The
        // stored threshold of 50 is checked only after that call.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(50, (int) stored(main, 1).getThreshold());
    }

    @Test
    public void recognizedActivityBroadcastShows() {
        MainActivity main = Host.start();
        // Activity name and probability travel as String extras. idle delivers the broadcast to
        // the receiver.
        main.sendBroadcast(new Intent(MainActivity.ACTION_ACTIVITY_RECOGNIZED).putExtra("act", "Walking").putExtra("prob", "80"));
        Host.idle();
        assertEquals("Walking 80%", ((TextView) main.findViewById(R.id.recognizedTextView)).getText().toString());
    }

    @Test
    public void deviceTextAndAppIconOpenTheirScreens() {
        MainActivity main = Host.start();
        View page = Host.page(main, 2);
        page.findViewById(R.id.deviceConnectedTextView).performClick();
        Intent devices = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothDevicesActivity.class.getName(), devices.getComponent().getClassName());
        // The Running page passes its ActivityConfig, activity type 8, to the device screen.
        assertEquals(8, (int) ((ActivityConfig) devices.getSerializableExtra("activityRecognized")).getActivityType());
        page.findViewById(R.id.appImageView).performClick();
        Intent apps = shadowOf(main).getNextStartedActivity();
        assertEquals(AppsActivity.class.getName(), apps.getComponent().getClassName());
        assertEquals(8, (int) ((ActivityConfig) apps.getSerializableExtra("activityRecognized")).getActivityType());
    }

    @After
    public void restoreLocale() {
        // locale is static and outlives a single test, so it is reset to keep one test's language
        // out of the next.
        BaseActivity.locale = Locale.getDefault();
    }

    @Test
    public void storedLanguageAppliesOnTheSettingsScreens() {
        MainActivity main = Host.start();
        // The language is written through the static databaseHelper that MainActivity set up. It
        // takes effect only when a settings screen is created, which is why AppsActivity is built
        // next from the intent the app icon produced.
        BaseActivity.databaseHelper.setLanguage("it-IT");
        Host.page(main, 0).findViewById(R.id.appImageView).performClick();
        Robolectric.buildActivity(AppsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals(Locale.ITALY, BaseActivity.locale);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // AboutActivity, built after the locale changed, prints its build date in Italian.
        assertEquals("Build 12 luglio 2021", ((TextView) about.findViewById(R.id.textViewBuild)).getText().toString());
    }

    @Test
    public void aboutShowsVersionAndBuildDate() {
        MainActivity main = Host.start();
        main.findViewById(R.id.aboutTextView).performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 4.1.0.0", ((TextView) screen.findViewById(R.id.textViewVersion)).getText().toString());
        // The version and build date are fixed strings, so this check must change when they do.
        assertEquals("Build 12 July 2021", ((TextView) screen.findViewById(R.id.textViewBuild)).getText().toString());
    }
}
