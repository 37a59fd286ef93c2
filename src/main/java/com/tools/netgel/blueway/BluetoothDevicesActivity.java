/*
 * Shows the paired and nearby Bluetooth devices for one recognized activity config. The user can
 * pair devices and mark paired ones as configured for that activity. onCreate wires the views, two
 * list adapters and two receivers, and showBluetoothOn rebuilds the paired list from the adapter's
 * bonded set, drops stored configs of devices no longer bonded and starts discovery. stateReceiver
 * feeds discovery results into the available list and rebuilds both lists when a bond forms or
 * ends. Per-device settings live both in recognizedActivity's map and in rows of
 * BaseActivity.databaseHelper keyed by activity type and address, and each change made here writes
 * both. DeviceSettingsReceiver copies edits that arrive by broadcast back into the map.
 */
package com.tools.netgel.blueway;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.tools.netgel.blueway.utils.ActivityConfig;
import com.tools.netgel.blueway.utils.DeviceConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

/**
 * Sits between the screen that passes in activityRecognized and BluetoothDeviceProfilesActivity,
 * which it starts with the config, the device and the list of active profile numbers.
 */
public class BluetoothDevicesActivity extends BaseActivity {

    /**
     * Null when the device has no Bluetooth hardware, as BluetoothAdapter.getDefaultAdapter()
     * returns; the power click and onStop check for this.
     */
    private BluetoothAdapter bluetoothAdapter;
    private ImageView powerImageView;
    private TextView enableBluetoothTextView;
    private TextView searchTextView;
    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    /**
     * Source lists owned by the activity; each adapter keeps a separate copy, so changing these
     * alone does not change what a list shows.
     */
    private ArrayList<BluetoothDevice> pairedDevices;
    /**
     * Holds discovery results whose address is not already in this list or in pairedDevices.
     */
    private ArrayList<BluetoothDevice> availableDevices;
    /**
     * Links the system enable dialog started from the power icon to the check in onActivityResult;
     * both places must use this value.
     */
    private int enableRequestCode = 99;
    /**
     * Config of the activity being edited, read from the activityRecognized extra. Its device map
     * is keyed by address and is changed in place by row clicks, the bond receiver and
     * DeviceSettingsReceiver, then sent back when the back button is used.
     */
    public ActivityConfig recognizedActivity;
    private DeviceListAdapter pairedAdapter;
    private DeviceListAdapter availableAdapter;
    /**
     * Action that DeviceSettingsReceiver listens for; the sender must attach a
     * bluetoothDeviceSettings extra.
     */
    public static String refreshAction = "com.tools.netgel.blueway.ACTION_REFRESH_BLUETOOTH_DEVICES";
    private DeviceSettingsReceiver deviceSettingsReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than cancel counts as Bluetooth being on and rebuilds the screen; a
        // cancelled dialog leaves the off state shown.
        if (requestCode == enableRequestCode && resultCode != RESULT_CANCELED) {

            showBluetoothOn();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth_devices);

        // setStatusBarColor exists from API 21 on, so older versions keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_blue));
        }

        setActivityTitle(BaseActivity.titleKey);

        deviceSettingsReceiver = new DeviceSettingsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(refreshAction);
        // ContextCompat applies the not-exported flag, so other apps cannot deliver refreshAction
        // to this receiver.
        ContextCompat.registerReceiver(this, deviceSettingsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Must be set before showBluetoothOn or any getView call, since both dereference it.
        recognizedActivity = (ActivityConfig) getIntent().getSerializableExtra("activityRecognized");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Created empty before the adapters copy them at construction, so both lists start with no
        // rows.
        pairedDevices = new ArrayList<>();
        availableDevices = new ArrayList<>();

        progressBar = findViewById(R.id.progressBar);
        // Tints the spinner, which is shown while discovery runs and hidden on
        // ACTION_DISCOVERY_FINISHED or a manual stop.
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.dark_blue),
                PorterDuff.Mode.SRC_IN);

        ImageView backImageView = findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When Bluetooth is on, going back tells the activity fragment to refresh with
                // the config as edited on this screen.
                if (MainActivity.isBluetoothEnabled()) {
                    Intent intent = new Intent();
                    intent.setAction(ActivityFragment.actionRefreshActivity);
                    intent.putExtra("activityRecognized", recognizedActivity);
                    sendBroadcast(intent);
                }

                // finish runs whether or not the refresh broadcast was sent.
                finish();
            }
        });

        powerImageView = findViewById(R.id.enableBluetoothImageView);
        enableBluetoothTextView = findViewById(R.id.textViewEnableBluetooth);
        contentLayout = findViewById(R.id.linearLayout);

        searchTextView = findViewById(R.id.textViewSearch);
        searchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // One view toggles between scan and stop. Its label becomes stop wherever
                // discovery is started in this class, and goes back to scan when discovery is
                // cancelled here or the finished broadcast arrives.
                if (!bluetoothAdapter.isDiscovering()) {
                    // Both the activity list and the adapter copy are emptied, so a new scan shows
                    // no rows from the previous one.
                    availableDevices.clear();
                    availableAdapter.clearDevices();
                    availableAdapter.notifyDataSetChanged();
                    // From API 23 on, discovery results need location permission, so it is
                    // requested before each start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(BluetoothDevicesActivity.this,
                                new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                }, 1);
                    }
                    bluetoothAdapter.startDiscovery();
                    progressBar.setVisibility(View.VISIBLE);
                    searchTextView.setText(getResources().getString(R.string.stop));
                } else {
                    // The spinner and label are reset here directly; the finished broadcast later
                    // sets the same values again.
                    bluetoothAdapter.cancelDiscovery();
                    progressBar.setVisibility(View.INVISIBLE);
                    searchTextView.setText(getResources().getString(R.string.scan));
                }
            }
        });

        ListView pairedListView = findViewById(R.id.bluetoothPairedDeviceListView);
        // With no divider and zero height, row spacing comes only from the item layout.
        pairedListView.setDivider(null);
        pairedListView.setDividerHeight(0);
        // Paired rows get a config and a settings icon; available rows get neither and start
        // pairing on click. Both lists share one item layout.
        pairedAdapter = new DeviceListAdapter(this, R.layout.bluetooth_device_item, pairedDevices, true);
        pairedListView.setAdapter(pairedAdapter);

        ListView availableListView = findViewById(R.id.bluetoothAvailableDeviceListView);
        availableListView.setDivider(null);
        availableListView.setDividerHeight(0);
        availableAdapter = new DeviceListAdapter(this, R.layout.bluetooth_device_item, availableDevices, false);
        availableListView.setAdapter(availableAdapter);

        // The first screen state follows whether Bluetooth is enabled.
        if (!MainActivity.isBluetoothEnabled()) {
            showBluetoothOff();
        } else {
            showBluetoothOn();
        }

        // When Bluetooth is off, a tap only asks the system to turn it on, and only if the
        // adapter is disabled. When it is on, a tap switches Bluetooth off.
        powerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads MainActivity's static flag rather than the adapter, so the branch follows
                // what the app last recorded.
                if (!MainActivity.isBluetoothEnabled()) {

                    // No adapter means no Bluetooth on this device, so the screen closes instead
                    // of asking to enable it.
                    if (bluetoothAdapter == null) {
                        finish();
                        return;
                    }

                    // If the adapter is already enabled while the app flag says off, this tap does
                    // nothing.
                    if (!bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, enableRequestCode);
                    }
                } else {

                    // The screen switches to the off state at once instead of waiting for
                    // ACTION_STATE_CHANGED.
                    MainActivity.setBluetoothEnabled(false, "Activity");

                    showBluetoothOff();
                }
            }
        });

        // stateReceiver and deviceSettingsReceiver are registered here and unregistered in
        // onDestroy(). The calls have to stay paired.
        IntentFilter stateFilter = new IntentFilter();
        // State changes drive the on/off view, ACTION_FOUND fills the available list, discovery
        // finished resets the scan control and bond changes rebuild both lists.
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateFilter.addAction(BluetoothDevice.ACTION_FOUND);
        stateFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        stateFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered last, after every view, list and adapter the receiver touches exists.
        registerReceiver(stateReceiver, stateFilter);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Both calls assume onCreate registered the receivers; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(stateReceiver);
        unregisterReceiver(deviceSettingsReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Discovery stops whenever the screen leaves view. It restarts only through
        // showBluetoothOn, a scan tap or a bond change.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Hides the lists and shows the enable hint; any running discovery is left alone.
     */
    private void showBluetoothOff() {

        powerImageView.setImageResource(R.drawable.power_off);
        enableBluetoothTextView.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the lists and then works in order: prunes the configs of devices no longer bonded,
     * reloads the paired list, empties the available list and starts a new scan. getView later
     * adds a default config for each bonded row that lacks one.
     */
    private void showBluetoothOn() {

        powerImageView.setImageResource(R.drawable.power_on_blue_dark);
        enableBluetoothTextView.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        // This local set shadows the pairedDevices field; the field is reached as
        // this.pairedDevices below.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // Addresses are gathered into a list so that the config loop can match by string with
        // contains.
        ArrayList<String> pairedDeviceAddresses = new ArrayList<>();
        for (BluetoothDevice device: pairedDevices) {
            pairedDeviceAddresses.add(device.getAddress());
        }

        // Settings of devices that are no longer paired get removed
        ArrayList<DeviceConfig> missingDeviceConfigs = new ArrayList<>();
        // Configs are matched to bonded devices by address string. The store rows and the entries
        // in recognizedActivity's map are deleted, so a device paired again is stored anew.
        for (DeviceConfig deviceConfig: recognizedActivity.getDeviceConfigs().values()) {

            if (!pairedDeviceAddresses.contains(deviceConfig.getAddress())) {
                missingDeviceConfigs.add(deviceConfig);
            }
        }

        // Removal happens in a second loop because removing from the map while iterating its
        // values view is not allowed for the common java.util maps and throws
        // ConcurrentModificationException.
        for (DeviceConfig deviceConfig: missingDeviceConfigs) {

            BaseActivity.databaseHelper.deletePairedDeviceSettings(recognizedActivity.getActivityType(), deviceConfig.getAddress());
            recognizedActivity.getDeviceConfigs().remove(deviceConfig.getAddress());
        }

        // Both adapters and both source lists are cleared, so old scan results go away and the
        // paired list is rebuilt only from the current bond set.
        pairedAdapter.clearDevices();
        availableAdapter.clearDevices();
        this.pairedDevices.clear();
        availableDevices.clear();

        // Copies the bonded set into the field and then into the adapter. For example, three
        // bonded devices give exactly three rows, whatever the list held before.
        this.pairedDevices.addAll(pairedDevices);

        pairedAdapter.addDevices(this.pairedDevices);
        pairedAdapter.notifyDataSetChanged();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 1);
        }

        // Each call starts a fresh scan, so nearby devices are searched without a tap whenever
        // Bluetooth comes on or the enable dialog returns.
        bluetoothAdapter.startDiscovery();
        progressBar.setVisibility(View.VISIBLE);
        searchTextView.setText(getResources().getString(R.string.stop));
    }

    /**
     * Backs either list. isPairedList decides whether rows carry a config and a settings icon or
     * start pairing when tapped. It reads recognizedActivity and the BaseActivity address sets
     * from the outer activity.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private Context context;
        private int layoutResId;
        private boolean isPairedList;
        private ArrayList<BluetoothDevice> devices;

        DeviceListAdapter(Context context, int layoutResId, ArrayList<BluetoothDevice> devices, boolean isPairedList) {
            this.context = context;
            this.layoutResId = layoutResId;
            // Keeps its own list filled from the given one, so later changes to the activity's
            // list show only after clearDevices and addDevices.
            this.devices = new ArrayList<>();
            this.devices.addAll(devices);
            this.isPairedList = isPairedList;
        }

        /**
         * Appends without checking for duplicates; callers clear first, so each refresh yields one
         * row per device in the source list.
         */
        void addDevices(ArrayList<BluetoothDevice> devices) {
            this.devices.addAll(devices);
        }

        void clearDevices() {
            devices.clear();
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public int getCount() {

            return devices.size();
        }

        @Override
        public BluetoothDevice getItem(int position) {

            return devices.get(position);
        }

        /**
         * Looks up createBond by name on the runtime class and invokes it. A failure in the lookup
         * or the call is printed, and the row still shows the pairing text.
         */
        private void pairDevice(BluetoothDevice device) {

            try {
                // createBond is called through reflection
                Method method = device.getClass().getMethod("createBond");
                // Success is not reported here; a new bond shows up through
                // ACTION_BOND_STATE_CHANGED in stateReceiver.
                method.invoke(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;
            final LayoutInflater inflater;

            // A row is inflated and its child views cached in a ViewHolder tag only when no
            // recycled view is given. A recycled row reuses the cached views, so the code below
            // has to reset text, colour, listeners and visibility for the new position.
            if (convertView == null) {

                inflater = ((Activity) context).getLayoutInflater();

                convertView = inflater.inflate(layoutResId, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.deviceLayout = convertView.findViewById(R.id.linearLayoutBluetooth);
                viewHolder.nameText = convertView.findViewById(R.id.textviewBluetoothDeviceName);
                viewHolder.statusText = convertView.findViewById(R.id.textviewPairDeviceAddress);
                viewHolder.settingsIcon = convertView.findViewById(R.id.imageViewSettings);

                convertView.setTag(viewHolder);

            } else {

                viewHolder = (ViewHolder) convertView.getTag();
            }

            final BluetoothDevice device = getItem(position);
            DeviceConfig config = null;

            // Only paired rows get a config. A bonded device with no entry gets an all-false
            // config, which is put in the map and written to the database during drawing, so the
            // first time a paired row is drawn creates its stored row.
            if (isPairedList) {
                DeviceConfig defaultDeviceConfig = new DeviceConfig(
                        recognizedActivity.getActivityType(),
                        device.getName(),
                        device.getAddress(),
                        false, false, false, false);

                if (recognizedActivity.getDeviceConfigs().containsKey(device.getAddress())) {
                    config = recognizedActivity.getDeviceConfigs().get(device.getAddress());
                } else {
                    config = defaultDeviceConfig;
                    recognizedActivity.getDeviceConfigs().put(device.getAddress(), defaultDeviceConfig);
                    BaseActivity.databaseHelper.addPairedDeviceSettings(recognizedActivity.getActivityType(), defaultDeviceConfig);
                }
            }

            // Captured once per bind. At that moment it is the same object as the map entry for
            // this address, so isConfigured in the click handler sees changes made through the
            // map.
            final DeviceConfig deviceConfig = config;

            // Fonts are resolved on every bind; regular marks an unconfigured paired device, and
            // medium with bold marks a configured one.
            final Typeface regular = ResourcesCompat.getFont(context, R.font.google_sans_regular);
            final Typeface medium = ResourcesCompat.getFont(context, R.font.google_sans_medium);

            viewHolder.deviceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Available rows start pairing; paired rows toggle configured for this
                    // activity. deviceConfig is null only for available rows.
                    if (!isPairedList) {

                        pairDevice(device);
                        viewHolder.statusText.setVisibility(View.VISIBLE);
                        viewHolder.statusText.setText(getResources().getString(R.string.pairing));
                    } else if (deviceConfig != null) {

                        // The device is configured, so this tap unconfigures it.
                        if (deviceConfig.isConfigured()) {

                            // The profile numbers are collected in the order A2DP, HEADSET,
                            // HEALTH as strings, and that order is what the profiles screen
                            // receives.
                            ArrayList<String> activeProfiles = new ArrayList<>();
                            if (BaseActivity.a2dpAddresses.contains(device.getAddress())) {
                                activeProfiles.add(String.valueOf(BluetoothProfile.A2DP));
                            }

                            if (BaseActivity.headsetAddresses.contains(device.getAddress())) {
                                activeProfiles.add(String.valueOf(BluetoothProfile.HEADSET));
                            }

                            if (BaseActivity.healthAddresses.contains(device.getAddress())) {
                                activeProfiles.add(String.valueOf(BluetoothProfile.HEALTH));
                            }

                            // Profile flags change only when the device is in exactly one profile
                            // set. For example, an address only in headsetAddresses has its
                            // headset flag cleared, while one in both the A2DP and headset sets
                            // keeps all its flags and only loses configured.
                            if (activeProfiles.size() == 1) {

                                if (activeProfiles.contains(String.valueOf(BluetoothProfile.A2DP))) {
                                    recognizedActivity.getDeviceConfigs().get(device.getAddress()).setA2dp(false);
                                    BaseActivity.databaseHelper.setA2dpConnected(recognizedActivity.getActivityType(), device.getAddress(), false);
                                }

                                if (activeProfiles.contains(String.valueOf(BluetoothProfile.HEADSET))) {
                                    recognizedActivity.getDeviceConfigs().get(device.getAddress()).setHeadset(false);
                                    BaseActivity.databaseHelper.setHeadsetConnected(recognizedActivity.getActivityType(), device.getAddress(), false);
                                }

                                if (activeProfiles.contains(String.valueOf(BluetoothProfile.HEALTH))) {
                                    recognizedActivity.getDeviceConfigs().get(device.getAddress()).setHealth(false);
                                    BaseActivity.databaseHelper.setHealthConnected(recognizedActivity.getActivityType(), device.getAddress(), false);
                                }
                            }

                            // Each change goes to the in-memory map and to the database for the
                            // same activity type and address, which keeps the two in step.
                            recognizedActivity.getDeviceConfigs().get(device.getAddress()).setConfigured(false);
                            BaseActivity.databaseHelper.setDeviceConnected(recognizedActivity.getActivityType(), device.getAddress(), false);

                            viewHolder.nameText.setTextColor(getResources().getColor(R.color.dark_grey));
                            viewHolder.nameText.setTypeface(regular, Typeface.NORMAL);
                            viewHolder.statusText.setText(getResources().getString(R.string.paired));
                            showMessage(getResources().getString(R.string.unconfigured));

                        } else {
                            // The device is not configured, so this tap configures it. The profile
                            // list is built the same way as in the other branch.
                            ArrayList<String> activeProfiles = new ArrayList<>();
                            if (BaseActivity.a2dpAddresses.contains(device.getAddress())) {
                                activeProfiles.add(String.valueOf(BluetoothProfile.A2DP));
                            }

                            if (BaseActivity.headsetAddresses.contains(device.getAddress())) {
                                activeProfiles.add(String.valueOf(BluetoothProfile.HEADSET));
                            }

                            if (BaseActivity.healthAddresses.contains(device.getAddress())) {
                                activeProfiles.add(String.valueOf(BluetoothProfile.HEALTH));
                            }

                            // With exactly one profile, that profile is switched on directly; with
                            // none, only configured is set.
                            if (activeProfiles.size() == 1) {

                                if (activeProfiles.contains(String.valueOf(BluetoothProfile.A2DP))) {
                                    recognizedActivity.getDeviceConfigs().get(device.getAddress()).setA2dp(true);
                                    BaseActivity.databaseHelper.setA2dpConnected(recognizedActivity.getActivityType(), device.getAddress(), true);
                                }

                                if (activeProfiles.contains(String.valueOf(BluetoothProfile.HEADSET))) {
                                    recognizedActivity.getDeviceConfigs().get(device.getAddress()).setHeadset(true);
                                    BaseActivity.databaseHelper.setHeadsetConnected(recognizedActivity.getActivityType(), device.getAddress(), true);
                                }

                                if (activeProfiles.contains(String.valueOf(BluetoothProfile.HEALTH))) {
                                    recognizedActivity.getDeviceConfigs().get(device.getAddress()).setHealth(true);
                                    BaseActivity.databaseHelper.setHealthConnected(recognizedActivity.getActivityType(), device.getAddress(), true);
                                }
                            }

                            recognizedActivity.getDeviceConfigs().get(device.getAddress()).setConfigured(true);
                            BaseActivity.databaseHelper.setDeviceConnected(recognizedActivity.getActivityType(), device.getAddress(), true);

                            // With two or three profiles, the choice goes to the profiles screen.
                            // For example, a device in the A2DP and headset sets sends the numbers
                            // as "2" then "1". Configured is already true in the map and the store
                            // before that screen opens.
                            if (activeProfiles.size() > 1) {
                                Intent profileIntent = new Intent(view.getContext(), BluetoothDeviceProfilesActivity.class);
                                profileIntent.putExtra("activityRecognized", recognizedActivity);
                                profileIntent.putExtra("bluetoothDeviceSettings", deviceConfig);
                                profileIntent.putStringArrayListExtra("bluetoothProfile", activeProfiles);
                                profileIntent.putExtra("bluetoothDevice", device);
                                startActivity(profileIntent);
                            }

                            viewHolder.nameText.setTextColor(getResources().getColor(R.color.dark_blue));
                            viewHolder.nameText.setTypeface(medium, Typeface.BOLD);
                            viewHolder.statusText.setText(getResources().getString(R.string.configured));
                            showMessage(getResources().getString(R.string.configured));
                        }
                    }
                }
            });

            // The name is set first and replaced by the address when the device reports no name.
            viewHolder.nameText.setText(device.getName());

            if (device.getName() == null) {
                viewHolder.nameText.setText(device.getAddress());
            }

            // Same captured config as deviceConfig; it is null on available rows, whose icon is
            // hidden.
            final DeviceConfig bluetoothDeviceSettings = config;
            viewHolder.settingsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Unlike the row click, the icon always opens the profiles screen, even with
                    // zero or one matching profile.
                    ArrayList<String> activeProfiles = new ArrayList<>();
                    if (BaseActivity.a2dpAddresses.contains(device.getAddress())) {
                        activeProfiles.add(String.valueOf(BluetoothProfile.A2DP));
                    }

                    if (BaseActivity.headsetAddresses.contains(device.getAddress())) {
                        activeProfiles.add(String.valueOf(BluetoothProfile.HEADSET));
                    }

                    if (BaseActivity.healthAddresses.contains(device.getAddress())) {
                        activeProfiles.add(String.valueOf(BluetoothProfile.HEALTH));
                    }

                    Intent profileIntent = new Intent(view.getContext(), BluetoothDeviceProfilesActivity.class);
                    profileIntent.putExtra("activityRecognized", recognizedActivity);
                    profileIntent.putExtra("bluetoothDeviceSettings", bluetoothDeviceSettings);
                    profileIntent.putStringArrayListExtra("bluetoothProfile", activeProfiles);
                    profileIntent.putExtra("bluetoothDevice", device);
                    startActivity(profileIntent);
                }
            });

            // Visibility and the paired status are set on every bind because rows are recycled
            // between positions.
            if (!isPairedList) {
                viewHolder.settingsIcon.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.statusText.setText(getResources().getString(R.string.paired));
                viewHolder.settingsIcon.setVisibility(View.VISIBLE);

                if (deviceConfig != null) {
                    // Matches the click handler's styling: blue medium bold with the configured
                    // text, otherwise grey regular with the paired text set just above.
                    if (deviceConfig.isConfigured()) {
                        viewHolder.nameText.setTextColor(getResources().getColor(R.color.dark_blue));
                        viewHolder.nameText.setTypeface(medium, Typeface.BOLD);
                        viewHolder.statusText.setText(getResources().getString(R.string.configured));
                    } else {
                        viewHolder.nameText.setTextColor(getResources().getColor(R.color.dark_grey));
                        viewHolder.nameText.setTypeface(regular, Typeface.NORMAL);
                    }
                }
            }

            return convertView;
        }

        /**
         * Holds the four child views found once per inflated row and stored as the row's tag.
         */
        class ViewHolder {
            TextView nameText;
            TextView statusText;
            ImageView settingsIcon;
            LinearLayout deviceLayout;
        }
    }

    /**
     * Handles system Bluetooth broadcasts on the main thread. An exception in any branch is
     * printed and that broadcast is dropped, leaving the screen as it was.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                String action = intent.getAction();

                if (action != null) {

                    switch (action) {

                        case BluetoothAdapter.ACTION_STATE_CHANGED:

                            // ERROR is the default when the extra is missing. It and the turning
                            // states fall through the inner switch with no change.
                            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                            switch (state) {

                                case BluetoothAdapter.STATE_OFF:
                                    showBluetoothOff();
                                    break;

                                case BluetoothAdapter.STATE_ON:
                                    // showBluetoothOn rebuilds the lists and starts discovery
                                    // before updateBluetoothState runs.
                                    showBluetoothOn();
                                    updateBluetoothState();
                                    break;
                            }
                            break;

                        case BluetoothDevice.ACTION_FOUND:

                            // A device already in either list by address is not added again. For
                            // example, a found device whose address matches a bonded one stays
                            // only in the paired list.
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); //Device found

                            boolean exists = false;
                            for (BluetoothDevice availableDevice : availableDevices) {

                                if (availableDevice.getAddress().equals(device.getAddress())) {

                                    exists = true;
                                    break;
                                }
                            }

                            for (BluetoothDevice pairedDevice : pairedDevices) {

                                if (pairedDevice.getAddress().equals(device.getAddress())) {

                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                availableDevices.add(device);
                            }

                            // The adapter copy is rebuilt from the full list on each find instead
                            // of appending one device.
                            availableAdapter.clearDevices();
                            availableAdapter.addDevices(availableDevices);
                            availableAdapter.notifyDataSetChanged();

                            break;

                        // Arrives when discovery ends by itself or after cancelDiscovery; it only
                        // resets the spinner and label.
                        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:

                            progressBar.setVisibility(View.INVISIBLE);
                            searchTextView.setText(getResources().getString(R.string.scan));
                            break;

                        case BluetoothDevice.ACTION_BOND_STATE_CHANGED:

                            // Only two transitions act: bonding to bonded, and bonded to none.
                            // Others, such as bonding to none, leave the lists unchanged.
                            int currentState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                            int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                            if (currentState == BluetoothDevice.BOND_BONDED && previousState == BluetoothDevice.BOND_BONDING) {

                                // Rebuilds the lists like showBluetoothOn but without pruning
                                // configs; the newly bonded device gets its default config when
                                // getView draws it.
                                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

                                pairedAdapter.clearDevices();
                                availableAdapter.clearDevices();
                                pairedDevices.clear();
                                availableDevices.clear();

                                pairedDevices.addAll(bondedDevices);

                                pairedAdapter.addDevices(pairedDevices);
                                pairedAdapter.notifyDataSetChanged();

                                // availableDevices was just cleared, so this adds nothing and
                                // leaves the available list empty until the restarted discovery
                                // finds devices again.
                                availableAdapter.addDevices(availableDevices);
                                availableAdapter.notifyDataSetChanged();

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    ActivityCompat.requestPermissions(BluetoothDevicesActivity.this,
                                            new String[]{
                                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                            }, 1);
                                }

                                bluetoothAdapter.startDiscovery();
                                progressBar.setVisibility(View.VISIBLE);
                                searchTextView.setText(getResources().getString(R.string.stop));
                                updateBluetoothState();
                                showMessage(getResources().getString(R.string.paired));

                                break;
                            } else if (currentState == BluetoothDevice.BOND_NONE && previousState == BluetoothDevice.BOND_BONDED) {

                                // The bond set no longer holds the unpaired device, so it drops
                                // out of the paired list.
                                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

                                pairedAdapter.clearDevices();
                                availableAdapter.clearDevices();
                                pairedDevices.clear();
                                availableDevices.clear();

                                pairedDevices.addAll(bondedDevices);

                                pairedAdapter.addDevices(pairedDevices);
                                pairedAdapter.notifyDataSetChanged();

                                availableAdapter.addDevices(availableDevices);
                                availableAdapter.notifyDataSetChanged();

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    ActivityCompat.requestPermissions(BluetoothDevicesActivity.this,
                                            new String[]{
                                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                            }, 1);
                                }

                                bluetoothAdapter.startDiscovery();
                                progressBar.setVisibility(View.VISIBLE);
                                searchTextView.setText(getResources().getString(R.string.stop));
                                showMessage(getResources().getString(R.string.unpaired));

                                // The deletion uses the device carried by the broadcast.
                                BluetoothDevice unpairedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                // The store row and the map entry are removed together for this
                                // activity type, so no config for the device survives the
                                // unpairing.
                                BaseActivity.databaseHelper.deletePairedDeviceSettings(recognizedActivity.getActivityType(), unpairedDevice.getAddress());
                                recognizedActivity.getDeviceConfigs().remove(unpairedDevice.getAddress());

                                break;
                            }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Copies the four flags from a config sent with refreshAction into the map entry with the same
     * address. The entry is updated in place, not replaced, so configs captured by rows already
     * drawn see the change. The list is not redrawn here, so row styling updates on the next
     * getView.
     */
    private class DeviceSettingsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                String action = intent.getAction();
                if (action != null && action.equals(refreshAction)) {

                    // The sent config's address must already be a key in the map; otherwise get
                    // returns null, the exception is caught and printed, and the map is left
                    // unchanged.
                    DeviceConfig deviceConfig = (DeviceConfig) intent.getSerializableExtra("bluetoothDeviceSettings");
                    recognizedActivity.getDeviceConfigs().get(deviceConfig.getAddress()).setA2dp(deviceConfig.isA2dp());
                    recognizedActivity.getDeviceConfigs().get(deviceConfig.getAddress()).setHeadset(deviceConfig.isHeadset());
                    recognizedActivity.getDeviceConfigs().get(deviceConfig.getAddress()).setHealth(deviceConfig.isHealth());
                    recognizedActivity.getDeviceConfigs().get(deviceConfig.getAddress()).setConfigured(deviceConfig.isConfigured());
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }
}
