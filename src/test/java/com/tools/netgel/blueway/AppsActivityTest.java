/*
 * Opens the apps screen from the Still page and checks what it stores and shows. row finds a list
 * row by its app label. open taps the page's app icon, builds the screen from the intent
 * MainActivity started and waits while the progress bar shows. One test picks, clears and picks
 * again an app, checking the toast, the store and the page text; the other opens the screen three
 * times and checks that no "pool-" threads outlive the loads.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tools.netgel.blueway.utils.ActivityDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {

    /**
     * Builds each row with a null convert view and compares its label, failing the test when no
     * row matches.
     */
    private static View row(ListView list, String label) {
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            if (((TextView) row.findViewById(R.id.textviewAppName)).getText().toString().equals(label)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + label);
    }

    /** Opens the apps screen from the still page and waits until its list is loaded. */
    private static AppsActivity open(MainActivity main) throws InterruptedException {
        // Page 4 is "Still" in MainActivity's page order.
        Host.page(main, 4).findViewById(R.id.appImageView).performClick();
        AppsActivity screen = Robolectric.buildActivity(AppsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Polls at most 500 times with 10 ms sleeps, about 5 s in all, so a load that never
        // finishes ends the wait instead of hanging the test.
        for (int wait = 0; wait < 500 && screen.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; wait++) {
            Thread.sleep(10);
            Host.idle();
        }
        return screen;
    }

    private static long poolThreads() {
        // Counts live threads whose names start with "pool-", the default prefix of Executors'
        // thread factory.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-")).count();
    }

    @Test
    public void appIsChosenClearedAndShownOnTheActivityPage() throws InterruptedException {
        MainActivity main = Host.start();
        Host.installApp(main, "com.example.maps", "Maps");
        AppsActivity screen = open(main);
        ListView list = screen.findViewById(R.id.bluetoothPairedDeviceListView);
        assertEquals(2, list.getAdapter().getCount());

        row(list, "Maps").findViewById(R.id.linearLayout).performClick();
        assertEquals("Maps will open", ShadowToast.getTextOfLatestToast());
        // Activity type 3 is the still activity shown on page 4, and a fresh helper reads the
        // value from the store itself.
        assertEquals("com.example.maps", new ActivityDatabaseHelper(main).getActivities().get(3).getApp().getPackageName());
        row(list, "Maps").findViewById(R.id.linearLayout).performClick();
        assertEquals("Maps will not open", ShadowToast.getTextOfLatestToast());
        assertNull(new ActivityDatabaseHelper(main).getActivities().get(3).getApp().getPackageName());
        // A third tap picks Maps again, so the page shows it after going back.
        row(list, "Maps").findViewById(R.id.linearLayout).performClick();

        screen.findViewById(R.id.backImageView).performClick();
        Host.idle();
        assertEquals("Maps", ((TextView) Host.page(main, 4).findViewById(R.id.appTextView)).getText().toString());
    }

    @Test
    public void loadedScreensLeaveNoLoaderThreadBehind() throws InterruptedException {
        MainActivity main = Host.start();
        long before = poolThreads();
        for (int opening = 0; opening < 3; opening++) {
            open(main);
        }
        // Loader threads may end after the screen shows, so the count gets up to about 5 s to drop
        // back.
        for (int wait = 0; wait < 500 && poolThreads() > before; wait++) {
            Thread.sleep(10);
        }
        assertTrue(poolThreads() <= before);
    }
}
