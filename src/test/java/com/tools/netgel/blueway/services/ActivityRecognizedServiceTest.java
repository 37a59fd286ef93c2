/*
 * Tests that feed ActivityRecognizedService the results Play services would deliver and check what
 * it does with them. Each test uses the vehicle activity, id 0, which the setup switches on. Each
 * test arranges the store, the Bluetooth adapter shadow or the installed apps, then calls
 * recognize, and then reads the broadcast, notification, adapter or started activity. recognize
 * runs the handler directly on the test thread, so all effects are in place when it returns.
 */
package com.tools.netgel.blueway.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.tools.netgel.blueway.Host;
import com.tools.netgel.blueway.MainActivity;
import com.tools.netgel.blueway.utils.ActivityDatabaseHelper;
import com.tools.netgel.blueway.utils.DeviceConfig;
import com.tools.netgel.blueway.utils.bluetooth.ConnectionMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** What Play services delivers, handled by ActivityRecognizedService with the vehicle activity on. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognizedServiceTest {

    /**
     * The shared application that every helper and shadow here works on.
     */
    private Application application;
    /**
     * A helper over the same database the service reads, used to arrange each test's settings.
     */
    private ActivityDatabaseHelper store;
    /**
     * The default adapter, whose shadow state the service acts on.
     */
    private BluetoothAdapter adapter;

    @Before
    public void switchVehicleOn() {
        application = RuntimeEnvironment.getApplication();
        store = new ActivityDatabaseHelper(application);
        // Activity id 0 is the vehicle activity. The other ids keep their stored state unless a
        // test changes them.
        store.setActivityStatus(0, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The alert tones, as the device's media player would find them.
        for (String sound : new String[]{"enabled", "disabled"}) {
            Uri uri = Uri.parse("android.resource://" + application.getPackageName() + "/raw/" + sound);
            // Each tone is registered with a 250 ms duration and no preparation delay, so the
            // shadow media player can play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, uri), new ShadowMediaPlayer.MediaInfo(250, 0));
        }
    }

    /**
     * The activities are wrapped in an ActivityRecognitionResult with time and elapsed time 1000
     * and put under the extra the result is read from. The service is only created, not started,
     * and onHandleIntent is called directly, so handling runs synchronously here.
     */
    private void recognize(DetectedActivity... activities) {
        List<DetectedActivity> list = Arrays.asList(activities);
        Intent intent = new Intent(application, ActivityRecognizedService.class)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(list, 1000L, 1000L));
        ActivityRecognizedService service = Robolectric.buildIntentService(ActivityRecognizedService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    /**
     * All broadcasts are scanned and the last recognized one is kept, so earlier ones do not
     * count. The result is null if none was sent.
     */
    private Intent lastRecognized() {
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        Intent last = null;
        for (Intent intent : sent) {
            if (MainActivity.ACTION_ACTIVITY_RECOGNIZED.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void vehicleTurnsBluetoothOnAndLaunchesTheApp() {
        Host.installApp(application, "com.example.maps", "Maps");
        store.setAppPackageName(0, "com.example.maps");
        shadowOf(adapter).setEnabled(false);

        // Vehicle at 90 is above the default 75% threshold, so the service acts. STILL at 10 is
        // lower and does not count.
        recognize(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90), new DetectedActivity(DetectedActivity.STILL, 10));

        assertEquals("Vehicle", lastRecognized().getStringExtra("act"));
        assertEquals("90", lastRecognized().getStringExtra("prob"));
        NotificationManager notifications = (NotificationManager) application.getSystemService(NotificationManager.class);
        assertEquals("In a vehicle", shadowOf(notifications).getNotification(BlueWayService.NOTIFICATION_ID).extras.getString("android.title"));
        assertTrue(adapter.isEnabled());
        // The stored app for the vehicle activity is launched by its package.
        assertEquals("com.example.maps", shadowOf(application).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void connectedModeConnectsTheChosenProfileAndReleasesItsProxy() {
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // The flags are read back in the same order as in ActivityDatabaseHelperTest: not a2dp,
        // headset, not health, configured. So the headset profile is the one chosen.
        store.addPairedDeviceSettings(0, new DeviceConfig(0, "Car", car.getAddress(), false, true, false, true));
        store.setBluetoothStatus(0, ConnectionMode.ConnectedNoForce);

        recognize(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90));

        assertEquals(Collections.singletonList(car), headset.getConnectedDevices());
        // After connecting, the headset proxy is closed, not left active.
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }

    @Test
    public void disabledModeTurnsBluetoothOffWhenNothingIsConnected() {
        // In this mode Bluetooth is turned off only when no device is connected, and no device is
        // connected here.
        store.setBluetoothStatus(0, ConnectionMode.DisabledNoForce);
        shadowOf(adapter).setEnabled(true);

        recognize(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80));

        assertFalse(adapter.isEnabled());
    }

    @Test
    public void belowTheThresholdNothingIsDone() {
        Host.installApp(application, "com.example.maps", "Maps");
        store.setAppPackageName(0, "com.example.maps");
        shadowOf(adapter).setEnabled(false);

        // Vehicle at 70 is below the 75% default, so nothing is done.
        recognize(new DetectedActivity(DetectedActivity.IN_VEHICLE, 70), new DetectedActivity(DetectedActivity.STILL, 30));

        // The recognition is still broadcast even though nothing else happens.
        assertEquals("70", lastRecognized().getStringExtra("prob"));
        assertFalse(adapter.isEnabled());
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void onFootCountsAsTheStrongerOfWalkingAndRunning() {
        // ON_FOOT at 80 is replaced by the stronger of WALKING (70) and RUNNING (10). That gives
        // Walking, and the broadcast carries walking's own 70, not on-foot's 80.
        recognize(new DetectedActivity(DetectedActivity.STILL, 15), new DetectedActivity(DetectedActivity.ON_FOOT, 80),
                new DetectedActivity(DetectedActivity.WALKING, 70), new DetectedActivity(DetectedActivity.RUNNING, 10));

        assertEquals("Walking", lastRecognized().getStringExtra("act"));
        assertEquals("70", lastRecognized().getStringExtra("prob"));
    }

    /** The start makes the log folder; each result is logged there unless Settings_Hide_Log is 1. */
    @Test
    public void recognitionIsLoggedUntilTheLogIsHidden() throws Exception {
        Host.start();
        // Running is id 8, switched on so its result is handled.
        store.setActivityStatus(DetectedActivity.RUNNING, true);
        DetectedActivity[] result = {new DetectedActivity(DetectedActivity.ON_FOOT, 90),
                new DetectedActivity(DetectedActivity.RUNNING, 80), new DetectedActivity(DetectedActivity.WALKING, 10)};
        // The file name holds the English weekday, for example serviceLog_Monday.txt, so both runs
        // write to the same file on one day.
        File log = new File(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log",
                "serviceLog_" + new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date()) + ".txt");

        recognize(result);
        List<String> lines = Files.readAllLines(log.toPath());
        // ON_FOOT at 90 resolves to Running at 80, which is logged as "Running: 80%".
        assertTrue(lines.stream().anyMatch(line -> line.endsWith("]:Running: 80%")));

        store.setHideLog(1);
        recognize(result);
        // Only "handle" is added: it is written before the service rereads the setting.
        List<String> after = Files.readAllLines(log.toPath());
        assertEquals(lines.size() + 1, after.size());
        assertTrue(after.get(lines.size()).endsWith("]:handle"));
    }
}
