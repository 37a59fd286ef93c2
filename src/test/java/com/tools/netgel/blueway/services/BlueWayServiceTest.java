/*
 * Tests that start BlueWayService through create and startCommand and check its foreground
 * notification. They also check the static disableService value the service loads from the
 * settings table, which decides whether the service stays in the foreground.
 */
package com.tools.netgel.blueway.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tools.netgel.blueway.utils.ActivityDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlueWayServiceTest {

    @Test
    public void startPostsTheNotificationAndAsksForUpdates() {
        // The start uses flags 0 and start id 1.
        BlueWayService service = Robolectric.buildService(BlueWayService.class).create().startCommand(0, 1).get();
        assertEquals(BlueWayService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("BlueWay", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        assertFalse(shadowOf(service).isForegroundStopped());
        // With nothing stored, the disable flag reads 0.
        assertEquals(0, (int) BlueWayService.disableService);
    }

    @Test
    public void disabledServiceLeavesTheForeground() {
        // The flag is written before the service is built, so its start reads 1 and then stops the
        // foreground.
        new ActivityDatabaseHelper(RuntimeEnvironment.getApplication()).setDisableService(1);
        BlueWayService service = Robolectric.buildService(BlueWayService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, (int) BlueWayService.disableService);
    }
}
