/*
 * Tests of ActivityDatabaseHelper against a real SQLite file. One test adds a paired device and
 * reads back its profile flags, keyed by activity id and then by device address. The other writes
 * an older, smaller schema by hand, opens the helper on it and checks that old values are kept
 * while new rows and columns get their defaults.
 */
package com.tools.netgel.blueway.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityDatabaseHelperTest {

    @Test
    public void addedDeviceIsReadBackWithItsOwnProfiles() {
        ActivityDatabaseHelper store = new ActivityDatabaseHelper(RuntimeEnvironment.getApplication());
        // The booleans are read back as not a2dp, headset, not health and configured.
        store.addPairedDeviceSettings(8, new DeviceConfig(8, "Headset", "00:11:22:33:44:05", false, true, false, true));

        // Device configs are keyed by the device address.
        DeviceConfig read = store.getActivities().get(8).getDeviceConfigs().get("00:11:22:33:44:05");
        assertEquals("Headset", read.getName());
        assertTrue(read.isHeadset());
        assertFalse(read.isA2dp());
        assertFalse(read.isHealth());
        assertTrue(read.isConfigured());
    }

    @Test
    public void olderDatabaseIsUpgradedToTheFullSchema() {
        Application application = RuntimeEnvironment.getApplication();
        // The old file is written at the same "Activity.db" path the helper opens, with only the
        // older columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(application.getDatabasePath("Activity.db"), null);
        old.execSQL("CREATE TABLE Activity ( Activity_Id INTEGER PRIMARY KEY, Activity_Status INTEGER, Activity_Bluetooth_Status INTEGER, Activity_Probability INTEGER)");
        // Ids 0, 7, 8 and 1 are inserted out of order, each with status 1, Bluetooth status 2 and
        // probability 60.
        for (int id : new int[]{0, 7, 8, 1}) {
            old.execSQL("INSERT INTO Activity VALUES(?, 1, 2, 60)", new Object[]{id});
        }
        old.execSQL("CREATE TABLE Settings ( Settings_Language_Code TEXT, Settings_Disable_Service INTEGER, Settings_Interval_Time INTEGER, Settings_Hide_Log INTEGER)");
        old.execSQL("INSERT INTO Settings VALUES('it-IT', 0, 20, 0)");
        // Version 2 marks the file as older than the helper's schema, so opening the helper
        // upgrades it.
        old.setVersion(2);
        old.close();

        ActivityDatabaseHelper store = new ActivityDatabaseHelper(application);
        Map<Integer, ActivityConfig> activities = store.getActivities();
        // After the upgrade the keys come back ascending, and id 3 has been added.
        assertEquals(Arrays.asList(0, 1, 3, 7, 8), Arrays.asList(activities.keySet().toArray()));
        // The old probability column survives the upgrade as the threshold, 60.
        assertEquals(60, (int) activities.get(7).getThreshold());
        // The added activity has no app package.
        assertNull(activities.get(3).getApp().getPackageName());
        assertTrue(activities.get(0).getDeviceConfigs().isEmpty());
        // New settings columns get defaults, sound 1 and hide icon 0, while the old language value
        // is kept.
        assertEquals(1, (int) store.getEnableSound());
        assertEquals(0, (int) store.getHideIcon());
        assertEquals("it-IT", store.getLanguage());
    }
}
