/*
 * Gives every screen shared static state: the store helper and the stored language read in
 * onCreate, the locale, and one list of bonded device addresses per Bluetooth profile. A subclass
 * may use databaseHelper only after calling super.onCreate, which creates it and replaces the
 * instance left by any earlier screen. The address lists fill asynchronously: updateBluetoothState
 * asks for one proxy per profile, and each proxy's callback later rewrites its list. Until a
 * callback arrives, readers still see the previous contents.
 */
package com.tools.netgel.blueway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.tools.netgel.blueway.services.ActivityRecognizedService;
import com.tools.netgel.blueway.utils.ActivityDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Base of the app's screens: the store, the stored language, short messages and the addresses of
 * the bonded devices that offer each Bluetooth profile (1 HEADSET, 2 A2DP, 3 HEALTH).
 */
public class BaseActivity extends FragmentActivity {

    /**
     * The app's log: the service's log file.
     */
    public static class Log extends ActivityRecognizedService.LogWriter {
    }

    /**
     * Static and replaced in every screen's onCreate, so all screens share the instance created
     * last.
     */
    public static ActivityDatabaseHelper databaseHelper;
    public static Locale locale = Locale.getDefault();
    public static int titleKey = R.string.app_name;
    public static List<String> headsetAddresses = new ArrayList<>();
    public static List<String> a2dpAddresses = new ArrayList<>();
    public static List<String> healthAddresses = new ArrayList<>();

    /**
     * The stored language code, such as "en-US".
     */
    protected String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = new ActivityDatabaseHelper(getApplicationContext());
        language = databaseHelper.getLanguage();
        updateBluetoothState();
    }

    protected void applySettings(String language) {
        // A tag such as "en-US" gives language en and country US; the static locale is then
        // visible to every screen.
        locale = Locale.forLanguageTag(language);
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        // Rewrites this activity's resources in place, so strings looked up afterwards come in the
        // new language.
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    protected void setActivityTitle(int key) {
        setTitle(key);
    }

    protected void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Refreshes the profile address lists from the adapter's profile proxies. A proxy answers
     * later, in onServiceConnected, with the bonded devices that offer its profile.
     */
    protected void updateBluetoothState() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Without an adapter, the three lists keep whatever they held before.
            return;
        }
        int[] profiles = {BluetoothProfile.HEADSET, BluetoothProfile.A2DP, BluetoothProfile.HEALTH};
        // A list is picked by profile minus one: HEADSET 1 gives index 0, A2DP 2 gives 1 and
        // HEALTH 3 gives 2, so this order must match the profiles array above.
        final List<List<String>> addressLists = Arrays.asList(headsetAddresses, a2dpAddresses, healthAddresses);
        for (int profile : profiles) {
            bluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<String> addresses = addressLists.get(profile - 1);
                    // Cleared first so a repeated refresh replaces the list instead of appending
                    // to it, which drops devices that are no longer reported.
                    addresses.clear();
                    // Asking for all four states lists every device the profile reports, whether
                    // connected or not.
                    for (BluetoothDevice device : proxy.getDevicesMatchingConnectionStates(new int[]{
                            BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTING,
                            BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTING})) {
                        addresses.add(device.getAddress());
                    }
                    // Each proxy is closed as soon as it has been read; every refresh opens new
                    // ones.
                    bluetoothAdapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, profile);
        }
    }
}
