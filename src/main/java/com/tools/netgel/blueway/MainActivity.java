/*
 * Starts the app: it makes the log folder, loads the per-activity settings through BaseActivity's
 * store and shows one swipeable page per recognized activity. It then starts BlueWayService in the
 * foreground. While the activity lives, it listens for ACTION_ACTIVITY_RECOGNIZED and writes the
 * activity and its percentage into recognizedTextView. The static Bluetooth helpers read or change
 * the default adapter and can be called without an instance.
 */
package com.tools.netgel.blueway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tools.netgel.blueway.services.BlueWayService;
import com.tools.netgel.blueway.utils.ActivityConfig;

import java.io.File;
import java.util.Map;

/**
 * The start: one ActivityFragment per recognized activity, the latest recognized activity, and
 * the Bluetooth switch that the screens and the recognition service share.
 */
public class MainActivity extends BaseActivity {

    /**
     * Broadcast by ActivityRecognizedService with the extras "act" (name) and "prob" (percent).
     */
    public static final String ACTION_ACTIVITY_RECOGNIZED = "com.tools.netgel.blueway.ACTION_ACTIVITY_RECOGNIZED";

    /**
     * Sets the page order and titles; position i builds a fragment whose "activityRecognized"
     * argument is activities[i], so position 0 is "Vehicle" and position 4 is "Still".
     */
    private static final String[] activities = {"Vehicle", "Bicycle", "Running", "Walking", "Still"};

    /**
     * Loaded once in onCreate and keyed by activity type; the pages read and edit these same
     * objects.
     */
    public Map<Integer, ActivityConfig> activityConfigs;
    private TextView recognizedTextView;

    private final BroadcastReceiver activityRecognizedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras are read as strings: act "Walking" with prob "80" shows "Walking 80%",
            // because the doubled percent sign prints as one.
            recognizedTextView.setText(String.format("%s %s%%", intent.getStringExtra("act"), intent.getStringExtra("prob")));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The folder that ActivityRecognizedService.LogWriter writes to, made before anything is logged.
        new File(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log").mkdirs();
        super.onCreate(savedInstanceState);
        // databaseHelper exists only after super.onCreate has run, so this line must come after
        // it.
        activityConfigs = databaseHelper.getActivities();
        setContentView(R.layout.activity_main);

        recognizedTextView = findViewById(R.id.recognizedTextView);
        findViewById(R.id.aboutTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
            }
        });

        ViewPager viewPager = findViewById(R.id.viewPager);
        // Keeps every page's view: a page drawn again would read activityConfigs as loaded at
        // the start, not the edits made on it since.
        viewPager.setOffscreenPageLimit(activities.length - 1);
        // Only the page on screen is resumed; the other pages kept alive by the limit above stay
        // created but paused.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // The pager calls this only for a position it holds no fragment for, so each page
                // gets one fresh fragment with its name as the argument.
                Bundle arguments = new Bundle();
                arguments.putString("activityRecognized", activities[position]);
                ActivityFragment fragment = new ActivityFragment();
                fragment.setArguments(arguments);
                return fragment;
            }

            @Override
            public int getCount() {
                return activities.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return activities[position];
            }
        });

        // Not exported, so only this app's broadcasts arrive. It is registered after the views are
        // found, so onReceive always has recognizedTextView.
        ContextCompat.registerReceiver(this, activityRecognizedReceiver, new IntentFilter(ACTION_ACTIVITY_RECOGNIZED), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Started on every creation; the service reads the stored flag itself and decides whether
        // to request updates.
        ContextCompat.startForegroundService(this, new Intent(this, BlueWayService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(activityRecognizedReceiver);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false both when the device has no adapter and when Bluetooth is off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Switches the adapter on or off; source tells the log who asked.
     */
    public static void setBluetoothEnabled(boolean enabled, String source) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Precondition: the device has an adapter, since it is used here without a null check.
        if (enabled) {
            bluetoothAdapter.enable();
        } else {
            bluetoothAdapter.disable();
        }
        // Logged after the request whatever its outcome; for example, source "Service" with false
        // writes "Service: false".
        Log.write("MainActivity.setBluetoothEnabled", source + ": " + enabled);
    }

    /**
     * True when a HEADSET, A2DP or HEALTH device is connected.
     */
    public static boolean isBluetoothConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // isBluetoothEnabled runs first, so profile states are read only when an adapter exists
        // and is on. A connection on any one of the three profiles is enough.
        return isBluetoothEnabled()
                && (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothProfile.STATE_CONNECTED);
    }
}
