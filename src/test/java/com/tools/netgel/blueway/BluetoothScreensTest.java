/*
 * Checks the devices and profiles screens reached from the vehicle page, against Robolectric's
 * shadowed adapter. pairDevices bonds three devices and sets the profile proxies before
 * MainActivity starts. Its proxy callbacks therefore record the car under A2DP, the headphones
 * under A2DP and HEADSET, and the meter only under HEALTH. Tests then tap rows and icons, send
 * bond and discovery broadcasts, and compare rows, toasts and the store, read back each time
 * through a new ActivityDatabaseHelper.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tools.netgel.blueway.utils.ActivityDatabaseHelper;
import com.tools.netgel.blueway.utils.DeviceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The devices and profiles screens, opened from the vehicle page, with shadowed Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScreensTest {

    /**
     * Fixed addresses, so screen rows and stored settings can be found by the same key.
     */
    private static final String CAR = "00:11:22:33:44:01";
    private static final String METER = "00:11:22:33:44:02";
    private static final String HEADPHONES = "00:11:22:33:44:03";

    private BluetoothAdapter adapter;
    private MainActivity main;

    /** A health device's profile proxy, as the Bluetooth stack would hand it over. */
    private static BluetoothProfile healthProxy(final BluetoothDevice device) {
        // BaseActivity's HEALTH callback receives this proxy; of its methods, only
        // getDevicesMatchingConnectionStates matters to that callback.
        return new BluetoothProfile() {
            public List<BluetoothDevice> getConnectedDevices() {
                return Collections.emptyList();
            }

            public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
                // Ignores the requested states, so the meter is listed whatever BaseActivity asks
                // for, which puts it in healthAddresses.
                return Collections.singletonList(device);
            }

            public int getConnectionState(BluetoothDevice d) {
                return STATE_DISCONNECTED;
            }

            public void onServiceConnected(android.os.IBinder service) {
            }

            public void onServiceDisconnected() {
            }

            public BluetoothAdapter getAdapter() {
                return BluetoothAdapter.getDefaultAdapter();
            }
        };
    }

    @Before
    public void pairDevices() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled first, so the screens find Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice car = device(CAR, "Car");
        BluetoothDevice meter = device(METER, "Meter");
        BluetoothDevice headphones = device(HEADPHONES, "Headphones");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(car, meter, headphones)));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // Listed as disconnected, which still counts because BaseActivity asks for all four
        // states.
        shadowOf(a2dp).addDevice(car, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(a2dp).addDevice(headphones, BluetoothProfile.STATE_DISCONNECTED);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addDevice(headphones, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // HEALTH gets the proxy built by healthProxy above.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEALTH, healthProxy(meter));
        // Started only after the proxies are set, so the proxy callbacks from onCreate see these
        // devices.
        main = Host.start();
        // Page 0 is "Vehicle"; its on/off and Bluetooth icons are tapped before any test opens the
        // devices screen.
        Host.page(main, 0).findViewById(R.id.onOffImageView).performClick();
        Host.page(main, 0).findViewById(R.id.bluetoothImageView).performClick();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private ActivityController<BluetoothDevicesActivity> devicesScreen() {
        Host.page(main, 0).findViewById(R.id.deviceConnectedTextView).performClick();
        // Built from the intent the page started, so the screen receives the same extras it would
        // get in the app.
        return Robolectric.buildActivity(BluetoothDevicesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private BluetoothDevicesActivity openDevices() {
        return devicesScreen().get();
    }

    private static View row(ListView list, String address) {
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched on the item's address, not the row text, because a row's address
            // line is replaced by a status such as "Configured".
            if (((BluetoothDevice) rows.getItem(i)).getAddress().equals(address)) {
                return rows.getView(i, null, list);
            }
        }
        throw new AssertionError("no row for " + address);
    }

    private DeviceConfig stored(String address) {
        // A fresh helper reads the store itself. Key 0 is the vehicle activity, and null means no
        // row is stored for the address.
        return new ActivityDatabaseHelper(main).getActivities().get(0).getDeviceConfigs().get(address);
    }

    @Test
    public void singleProfileDeviceIsConfiguredAndShownOnTheActivityPage() {
        BluetoothDevicesActivity screen = openDevices();
        View car = row(screen.findViewById(R.id.bluetoothPairedDeviceListView), CAR);
        car.findViewById(R.id.linearLayoutBluetooth).performClick();
        // The address line shows the new status, and a toast repeats it.
        assertEquals("Configured", ((TextView) car.findViewById(R.id.textviewPairDeviceAddress)).getText().toString());
        assertEquals("Configured", ShadowToast.getTextOfLatestToast());
        assertTrue(stored(CAR).isConfigured());
        // The car offers only A2DP, so one tap configures it with that profile and opens no
        // profiles screen.
        assertTrue(stored(CAR).isA2dp());
        assertFalse(stored(CAR).isHeadset());

        screen.findViewById(R.id.backImageView).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());
        // Back finishes the screen, after which the vehicle page names the configured device.
        assertEquals("Car", ((TextView) Host.page(main, 0).findViewById(R.id.deviceConnectedTextView)).getText().toString());
    }

    @Test
    public void healthOnlyDeviceSetsTheHealthProfile() {
        BluetoothDevicesActivity screen = openDevices();
        ListView paired = screen.findViewById(R.id.bluetoothPairedDeviceListView);
        row(paired, METER).findViewById(R.id.linearLayoutBluetooth).performClick();
        // recognizedActivity is the screen's own config, checked alongside the store.
        DeviceConfig shown = screen.recognizedActivity.getDeviceConfigs().get(METER);
        assertTrue(shown.isHealth());
        assertFalse(shown.isHeadset());
        assertTrue(stored(METER).isHealth());
        assertFalse(stored(METER).isHeadset());

        // A second tap undoes the choice, clearing both the configured flag and the health
        // profile, in memory and in the store.
        row(paired, METER).findViewById(R.id.linearLayoutBluetooth).performClick();
        assertEquals("Not configured", ShadowToast.getTextOfLatestToast());
        assertFalse(shown.isHealth());
        assertFalse(stored(METER).isHealth());
        assertFalse(stored(METER).isConfigured());
    }

    @Test
    public void deviceWithSeveralProfilesOpensTheProfilesScreen() {
        BluetoothDevicesActivity screen = openDevices();
        row(screen.findViewById(R.id.bluetoothPairedDeviceListView), HEADPHONES).findViewById(R.id.linearLayoutBluetooth).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The headphones offer A2DP (2) and HEADSET (1); the profile codes travel as strings in
        // this order.
        assertEquals(Arrays.asList("2", "1"), intent.getStringArrayListExtra("bluetoothProfile"));
        // The device is stored as configured before any profile is picked.
        assertTrue(stored(HEADPHONES).isConfigured());

        BluetoothDeviceProfilesActivity profiles = Robolectric.buildActivity(BluetoothDeviceProfilesActivity.class, intent).setup().get();
        assertEquals("Headphones", ((TextView) profiles.findViewById(R.id.textViewApp)).getText().toString());
        ListView list = profiles.findViewById(R.id.bluetoothDeviceProfilesListView);
        // Row 1 is the headset profile, labelled "Call audio".
        View headsetRow = list.getAdapter().getView(1, null, list);
        assertEquals("Call audio", ((TextView) headsetRow.findViewById(R.id.textviewProfileName)).getText().toString());
        CheckBox headset = headsetRow.findViewById(R.id.checkBoxProfile);
        headset.performClick();
        assertTrue(stored(HEADPHONES).isHeadset());
        // Checking headset alone leaves A2DP off in the store.
        assertFalse(stored(HEADPHONES).isA2dp());

        profiles.findViewById(R.id.backImageView).performClick();
        Host.idle();
        // Back also hands the choice to the devices screen's own copy.
        assertTrue(screen.recognizedActivity.getDeviceConfigs().get(HEADPHONES).isHeadset());
    }

    @Test
    public void unpairOnTheProfilesScreenRemovesTheBond() {
        BluetoothDevicesActivity screen = openDevices();
        BluetoothDevice headphones = adapter.getRemoteDevice(HEADPHONES);
        shadowOf(headphones).setCreatedBond(true);
        // The settings icon opens the profiles screen directly.
        row(screen.findViewById(R.id.bluetoothPairedDeviceListView), HEADPHONES).findViewById(R.id.imageViewSettings).performClick();
        BluetoothDeviceProfilesActivity profiles = Robolectric.buildActivity(BluetoothDeviceProfilesActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        profiles.findViewById(R.id.bluetoothUnpairDeviceTextView).performClick();
        assertTrue(profiles.isFinishing());
        // Unpairing must leave the device at BOND_NONE and finish the screen.
        assertEquals(BluetoothDevice.BOND_NONE, headphones.getBondState());
    }

    /** The system reports a device unpaired, after another device's settings icon was tapped. */
    @Test
    public void unpairedDeviceLosesItsOwnSettings() {
        BluetoothDevicesActivity screen = openDevices();
        ListView paired = screen.findViewById(R.id.bluetoothPairedDeviceListView);
        // Builds the car's row, then taps the headphones' settings icon. The later unpair of the
        // car must therefore be handled by the car's own address, not by the last device tapped.
        row(paired, CAR);
        row(paired, HEADPHONES).findViewById(R.id.imageViewSettings).performClick();
        BluetoothDevice car = adapter.getRemoteDevice(CAR);
        // The bonded set drops the car before the broadcast, since the screen relists the bonded
        // devices.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(METER), adapter.getRemoteDevice(HEADPHONES))));
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, car)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED));
        Host.idle();
        // Only the meter and the headphones remain.
        assertEquals(2, paired.getAdapter().getCount());
        // The car's stored settings are removed, while the headphones' settings stay.
        assertNull(stored(CAR));
        assertNotNull(stored(HEADPHONES));

        // Paired again, the device is stored anew when it is chosen.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(car, adapter.getRemoteDevice(METER), adapter.getRemoteDevice(HEADPHONES))));
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, car)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        Host.idle();
        row(paired, CAR).findViewById(R.id.linearLayoutBluetooth).performClick();
        // Choosing the car again writes a new configured row.
        assertTrue(stored(CAR).isConfigured());
    }

    @Test
    public void closedDevicesScreenStopsListening() {
        // destroy runs the lifecycle through onDestroy. Afterwards, no registered receiver may
        // belong to the screen class or to a class nested in it, whose names begin with the
        // screen's name.
        devicesScreen().destroy();
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver().getClass().getName().startsWith(BluetoothDevicesActivity.class.getName()));
        }
    }

    @Test
    public void powerIconSwitchesBluetoothOffAndAsksToSwitchItOn() {
        BluetoothDevicesActivity screen = openDevices();
        // With Bluetooth on, the power icon switches it off and swaps the device lists for the
        // enable prompt.
        screen.findViewById(R.id.enableBluetoothImageView).performClick();
        assertFalse(adapter.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewEnableBluetooth).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayout).getVisibility());

        // With Bluetooth off, the same icon asks the system to enable it instead of enabling it
        // directly.
        screen.findViewById(R.id.enableBluetoothImageView).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // The request is only recorded, so the adapter is switched on here before RESULT_OK is
        // delivered.
        adapter.enable();
        shadowOf(screen).receiveResult(request, android.app.Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout).getVisibility());
        // All three bonded devices are listed again.
        assertEquals(3, ((ListView) screen.findViewById(R.id.bluetoothPairedDeviceListView)).getAdapter().getCount());
    }

    @Test
    public void foundDeviceIsListedAndPaired() {
        BluetoothDevicesActivity screen = openDevices();
        BluetoothDevice speaker = device("00:11:22:33:44:04", "Speaker");
        shadowOf(speaker).setCreatedBond(true);
        // A discovery broadcast puts the device in the available list, not the paired one.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        Host.idle();
        ListView available = screen.findViewById(R.id.bluetoothAvailableDeviceListView);
        assertEquals(1, available.getAdapter().getCount());
        View row = row(available, speaker.getAddress());
        row.findViewById(R.id.linearLayoutBluetooth).performClick();
        // The tap starts pairing and the row reads "Pairing…"; with setCreatedBond set above, the
        // shadow reports the speaker as bonded at once.
        assertEquals("Pairing…", ((TextView) row.findViewById(R.id.textviewPairDeviceAddress)).getText().toString());
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());

        HashSet<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(speaker);
        shadowOf(adapter).setBondedDevices(bonded);
        // This broadcast carries no device, yet the screen still relists the bonded devices,
        // giving four rows and a "Paired" toast.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        Host.idle();
        assertEquals(4, ((ListView) screen.findViewById(R.id.bluetoothPairedDeviceListView)).getAdapter().getCount());
        assertEquals("Paired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsOfDevicesNoLongerPairedAreRemoved() {
        // Stores a configured A2DP row for an address that was never bonded, then starts
        // MainActivity again so the new store state is read.
        BaseActivity.databaseHelper.addPairedDeviceSettings(0, new DeviceConfig(0, "Old", "00:11:22:33:44:09", true, false, false, true));
        main = Host.start();
        openDevices();
        // Opening the devices screen removes stored settings whose address is no longer bonded.
        assertNull(stored("00:11:22:33:44:09"));
    }
}
