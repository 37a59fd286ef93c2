/*
 * Shows the Bluetooth profiles of one device for a recognized activity and lets the user tick
 * which profiles should be connected. onCreate reads the ActivityConfig, the DeviceConfig, a list
 * of profile ids as strings and the BluetoothDevice from the intent, then fills a list through
 * ProfileAdapter. Each checkbox click writes the new state into the shared DeviceConfig and into
 * databaseHelper. The back arrow broadcasts the updated DeviceConfig on BluetoothDevicesActivity's
 * refresh action; the unpair link removes the bond through reflection and closes the screen.
 */
package com.tools.netgel.blueway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tools.netgel.blueway.utils.ActivityConfig;
import com.tools.netgel.blueway.utils.DeviceConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceProfilesActivity extends BaseActivity {

    /**
     * All three come from the launching intent. recognizedActivity and deviceSettings are used by
     * every checkbox click, and device stays null when the intent has no extras.
     */
    private ActivityConfig recognizedActivity;
    private DeviceConfig deviceSettings;
    private BluetoothDevice device;

    private class ProfileAdapter extends BaseAdapter {

        class ProfileViewHolder {
            ImageView icon;
            TextView nameText;
            TextView descriptionText;
            CheckBox checkBox;
        }

        private List<String> profiles;
        private int layoutResId;
        private Context context;

        /**
         * Copies the given ids into its own list, so later changes to the caller's list do not
         * change the rows; a null list makes addAll throw.
         */
        ProfileAdapter(Context context, int layoutResId, ArrayList<String> profilesList) {
            this.context = context;
            this.layoutResId = layoutResId;
            profiles = new ArrayList<>();
            profiles.addAll(profilesList);
        }

        @Override
        public String getItem(int position) {

            return profiles.get(position);
        }

        @Override
        public int getCount() {
            return profiles.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ProfileViewHolder viewHolder;

            if (convertView == null) {
                LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
                convertView = layoutInflater.inflate(layoutResId, parent, false);

                viewHolder = new ProfileViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.imageViewProfile);
                viewHolder.nameText = convertView.findViewById(R.id.textviewProfileName);
                viewHolder.descriptionText = convertView.findViewById(R.id.textviewProfileDescription);
                viewHolder.checkBox = convertView.findViewById(R.id.checkBoxProfile);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ProfileViewHolder) convertView.getTag();
            }

            // Each entry is a profile id written as decimal text, for example "2" parses to
            // BluetoothProfile.A2DP. A non-numeric entry makes parseInt throw
            // NumberFormatException.
            final int profileId = Integer.parseInt(getItem(position));

            // Only headset, A2DP and health are handled. Any other id leaves the row's icon, texts
            // and checkbox as the layout or the recycled row left them, though the row still gets
            // a click listener.
            switch (profileId) {
                case BluetoothProfile.HEADSET:
                    viewHolder.icon.setImageResource(R.drawable.headset);
                    viewHolder.nameText.setText(getResources().getString(R.string.call_audio));
                    viewHolder.descriptionText.setText(getResources().getString(R.string.call_audio_details));
                    viewHolder.checkBox.setChecked(deviceSettings.isHeadset());
                    break;

                case BluetoothProfile.A2DP:
                    viewHolder.icon.setImageResource(R.drawable.a2dp);
                    viewHolder.nameText.setText(getResources().getString(R.string.media_audio));
                    viewHolder.descriptionText.setText(getResources().getString(R.string.media_audio_details));
                    viewHolder.checkBox.setChecked(deviceSettings.isA2dp());
                    break;

                case BluetoothProfile.HEALTH:
                    viewHolder.icon.setImageResource(R.drawable.health);
                    viewHolder.nameText.setText(getResources().getString(R.string.health));
                    viewHolder.descriptionText.setText(getResources().getString(R.string.health_details));
                    viewHolder.checkBox.setChecked(deviceSettings.isHealth());
                    break;
            }

            // The listener is replaced on every bind so it uses this row's profileId. It runs
            // after the checkbox has toggled, so isChecked is the new state. That state is written
            // both to deviceSettings and to the store, keyed by activity id and device address.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (profileId) {
                        case BluetoothProfile.HEADSET:
                            deviceSettings.setHeadset(viewHolder.checkBox.isChecked());
                            databaseHelper.setHeadsetConnected(recognizedActivity.getActivityType(), deviceSettings.getAddress(), viewHolder.checkBox.isChecked());
                            break;

                        case BluetoothProfile.A2DP:
                            deviceSettings.setA2dp(viewHolder.checkBox.isChecked());
                            databaseHelper.setA2dpConnected(recognizedActivity.getActivityType(), deviceSettings.getAddress(), viewHolder.checkBox.isChecked());
                            break;

                        case BluetoothProfile.HEALTH:
                            deviceSettings.setHealth(viewHolder.checkBox.isChecked());
                            databaseHelper.setHealthConnected(recognizedActivity.getActivityType(), deviceSettings.getAddress(), viewHolder.checkBox.isChecked());
                            break;
                    }
                }
            });

            return convertView;
        }
    }

    // removeBond is a hidden API, so it is called through reflection
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("removeBond");
            method.invoke(device);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device_profiles);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_blue));
        }

        applySettings(language);

        // Each extra is read under the key the sending screen used; a missing key yields null for
        // that field.
        Intent intent = getIntent();
        recognizedActivity = (ActivityConfig) intent.getSerializableExtra("activityRecognized");
        deviceSettings = (DeviceConfig)intent.getSerializableExtra("bluetoothDeviceSettings");

        // Profile ids as strings, which the adapter parses back to ints.
        ArrayList<String> profiles = intent.getStringArrayListExtra("bluetoothProfile");

        if (getIntent().getExtras() != null) {
            // getParcelable returns null when the key is absent, and both the unpair link and the
            // title check for that.
            device = getIntent().getExtras().getParcelable("bluetoothDevice");
        }

        ImageView backImageView = findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentResponse = new Intent();

                // Sends deviceSettings with any checkbox changes already applied, so the device
                // list can refresh that device's state before this screen closes.
                intentResponse.setAction(BluetoothDevicesActivity.refreshAction);
                intentResponse.putExtra("bluetoothDeviceSettings", deviceSettings);

                sendBroadcast(intentResponse);

                finish();
            }
        });

        // Unpairing is only tried when a device was passed; the screen finishes either way, and no
        // settings are broadcast on this path.
        TextView unpairTextView = findViewById(R.id.bluetoothUnpairDeviceTextView);
        unpairTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device != null) {
                    unpairDevice(device);
                }

                finish();
            }
        });

        TextView deviceTextView = findViewById(R.id.textViewApp);

        // Without a device, the title keeps the layout's own text.
        if (device != null) {
            deviceTextView.setText(device.getName());
        }

        ListView listView = findViewById(R.id.bluetoothDeviceProfilesListView);

        listView.setDivider(null);
        listView.setDividerHeight(0);

        // The adapter gets this activity as its context because getView casts it to Activity to
        // reach the layout inflater.
        listView.setAdapter(new ProfileAdapter(BluetoothDeviceProfilesActivity.this, R.layout.bluetooth_device_profile_item, profiles));
    }
}
