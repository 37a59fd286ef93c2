/*
 * Listens for activity-recognition results from Google Play services, picks the most confident
 * activity, and reacts by switching Bluetooth on or off, connecting the saved profiles of bonded
 * devices, launching a chosen app and updating the app's ongoing notification. For each intent,
 * onHandleIntent first reloads the per-activity settings from ActivityDatabaseHelper into instance
 * fields, then passes the result's activity list to handleActivities. handleActivities broadcasts
 * the winner to MainActivity and runs the branch for that activity, which goes through
 * connectDevices to the reflective, asynchronous profile connect and disconnect helpers. Static
 * fields carry retry counts, give-up flags, the last handled activity, the last launched package
 * and the device last bound to each profile from one result to the next. LogWriter appends
 * diagnostic lines to a weekday log file unless logging is hidden.
 */
package com.tools.netgel.blueway.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.tools.netgel.blueway.MainActivity;
import com.tools.netgel.blueway.R;
import com.tools.netgel.blueway.utils.ActivityConfig;
import com.tools.netgel.blueway.utils.ActivityDatabaseHelper;
import com.tools.netgel.blueway.utils.DeviceConfig;
import com.tools.netgel.blueway.utils.bluetooth.ConnectionMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An IntentService runs onHandleIntent on a single worker thread, one queued intent at a time, so
 * the one-second sleep in handleActivities only delays that thread and later results wait in the
 * queue. The service stops itself once its queue is empty, so a later result may reach a new
 * instance whose instance fields start again from the defaults below. Anything that must survive
 * between results, such as retry counters, give-up flags and the last handled activity, is
 * therefore kept in static fields for the life of the process.
 */
public class ActivityRecognizedService extends IntentService {

    /**
     * Reloaded from the database at the start of each result. playAlert makes a sound or vibrates
     * only while this equals 1; any other value keeps every enable or disable silent.
     */
    public static Integer alertMode = 1;
    /**
     * Static because the static LogWriter reads it; any non-zero value suppresses every log line.
     * It is set from the database before the first write that follows it in onHandleIntent.
     */
    public static Integer hideLog = 0;
    /**
     * Set from the database in onHandleIntent before either showNotification call for the same
     * result, so a changed setting takes effect on the very next result.
     */
    public static Integer hideIcon = 0;
    /**
     * Vehicle state that lasts across results: the mode loaded for this result, the mode seen the
     * last time the vehicle branch ran, whether retries have run out, and the count of failed
     * connection attempts. A change of mode or of activity clears the last two.
     */
    private static ConnectionMode vehicleState = ConnectionMode.Unknown;
    private static ConnectionMode previousVehicleState = ConnectionMode.Unknown;
    /**
     * Becomes true on the fourth failed attempt in a row. Trace: failures with the counter at 0, 1
     * and 2 only raise it to 3; the next failure sees 3, switches Bluetooth off, sets this flag
     * and raises the counter to 4. While true, the vehicle branch still shows its notification but
     * skips Bluetooth changes and the app launch.
     */
    private static boolean vehicleGaveUp = false;
    private static Integer vehicleRetries = 0;
    /**
     * The same four pieces of state as the vehicle fields above, for walking.
     */
    private static ConnectionMode walkingState = ConnectionMode.Unknown;
    private static ConnectionMode previousWalkingState = ConnectionMode.Unknown;
    private static boolean walkingGaveUp = false;
    private static Integer walkingRetries = 0;
    /**
     * The same four pieces of state as the vehicle fields above, for running.
     */
    private static ConnectionMode runningState = ConnectionMode.Unknown;
    private static ConnectionMode previousRunningState = ConnectionMode.Unknown;
    private static boolean runningGaveUp = false;
    private static Integer runningRetries = 0;
    /**
     * The same four pieces of state as the vehicle fields above, for cycling.
     */
    private static ConnectionMode bicycleState = ConnectionMode.Unknown;
    private static ConnectionMode previousBicycleState = ConnectionMode.Unknown;
    private static boolean bicycleGaveUp = false;
    private static Integer bicycleRetries = 0;
    /**
     * The same four pieces of state as the vehicle fields above, for standing still.
     */
    private static ConnectionMode stillState = ConnectionMode.Unknown;
    private static ConnectionMode previousStillState = ConnectionMode.Unknown;
    private static boolean stillGaveUp = false;
    private static Integer stillRetries = 0;
    /**
     * Activity name given to the previous connectDevices call. connectDevices disconnects the
     * device it last bound to a profile only when the current name differs from this one, so
     * targets added within the same activity do not undo each other across results.
     */
    private static String lastActivityName = null;
    /**
     * Address and device this service last asked the A2DP profile to connect. The stored address
     * lets connectDevices skip a reconnect when A2DP is already up for the same device, and the
     * stored device is what gets disconnected when the activity changes. Both are set as soon as
     * the request is sent, before the asynchronous connect finishes.
     */
    private static String a2dpAddress = null;
    private static BluetoothDevice a2dpDevice = null;
    /**
     * Same bookkeeping as the A2DP pair above, for the headset profile.
     */
    private static String headsetAddress = null;
    private static BluetoothDevice headsetDevice = null;
    /**
     * Same bookkeeping as the A2DP pair above, for the health profile.
     */
    private static String healthAddress = null;
    private static BluetoothDevice healthDevice = null;
    /**
     * The last winning activity among the five that have branches. Tilting and Unknown never
     * overwrite it. Each branch compares it with the current winner to decide whether to reset its
     * retries.
     */
    private static String lastActivity = "Unknown";
    /**
     * Package most recently launched by any branch. It is shared by all five branches, so an app
     * set for two activities is not launched again when the user switches between them; a branch
     * with no package clears it, which allows the next launch.
     */
    private static String launchedPackage = null;
    /**
     * Vehicle settings, copied from the database on each result. If getActivities returns null
     * they keep whatever they held before; on a fresh instance vehicleActive is false, so the
     * vehicle branch never runs.
     */
    public Map<String, DeviceConfig> vehicleDevices = null;
    public  boolean vehicleActive = false;
    /**
     * Minimum confidence, in percent, that the winning activity needs before its branch acts; the
     * test is >=. With 75, a confidence of 75 qualifies and 74 does not.
     */
    public Integer vehicleThreshold = 75;
    /**
     * Behaviour flags derived from the connection mode in onHandleIntent. Each mode assigns only
     * some of them, and the rest keep their earlier value, which for a fresh instance is the
     * default given here.
     */
    public boolean vehicleAutoEnable = true;
    public boolean vehicleConnectProfiles = false;
    public boolean vehicleForceOff = false;
    public boolean vehicleKeepConnected = true;
    /**
     * App to launch when the branch acts. A null value means no app, and it also clears
     * launchedPackage.
     */
    public String vehiclePackage = null;
    /**
     * Walking settings, loaded and used the same way as the vehicle settings above.
     */
    public Map<String, DeviceConfig> walkingDevices = null;
    public boolean walkingActive = false;
    public Integer walkingThreshold = 75;
    public boolean walkingAutoEnable = true;
    public boolean walkingConnectProfiles = false;
    public boolean walkingForceOff = false;
    public boolean walkingKeepConnected = true;
    public String walkingPackage = null;
    /**
     * Running settings, loaded and used the same way as the vehicle settings above.
     */
    public Map<String, DeviceConfig> runningDevices = null;
    public boolean runningActive = false;
    public Integer runningThreshold = 75;
    public boolean runningAutoEnable = true;
    public boolean runningConnectProfiles = false;
    public boolean runningForceOff = false;
    public boolean runningKeepConnected = true;
    public String runningPackage = null;
    /**
     * Cycling settings, loaded and used the same way as the vehicle settings above.
     */
    public Map<String, DeviceConfig> bicycleDevices = null;
    public boolean bicycleActive = false;
    public Integer bicycleThreshold = 75;
    public boolean bicycleAutoEnable = true;
    public boolean bicycleConnectProfiles = false;
    public boolean bicycleForceOff = false;
    public boolean bicycleKeepConnected = true;
    public String bicyclePackage = null;
    /**
     * Still settings, loaded and used the same way as the vehicle settings above.
     */
    public Map<String, DeviceConfig> stillDevices = null;
    public boolean stillActive = false;
    public Integer stillThreshold = 75;
    public boolean stillAutoEnable = true;
    public boolean stillConnectProfiles = false;
    public boolean stillForceOff = false;
    public boolean stillKeepConnected = true;
    public String stillPackage = null;

    /**
     * The name given to IntentService becomes the name of its worker thread.
     */
    public ActivityRecognizedService() {
        super("ActivityRecognizedService");
    }

    /**
     * Posts or replaces the single app notification unless hideIcon is non-zero.
     */
    private void showNotification(String title, String text, int icon) {
        if (hideIcon == 0) {
            // Looked up each time because the service instance may be a new one for every queued
            // result.
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the channel id defined by BlueWayService; on Android 8 and later a notification
            // only appears when that channel has been registered.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, BlueWayService.CHANNEL_ID);
            Intent resultIntent = new Intent(this, MainActivity.class);
            // Tapping the notification opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT
            // reuses and updates the same pending intent each time instead of creating a new one.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setSmallIcon(icon);
            notification.setContentTitle(title);
            notification.setContentText(text);
            notification.setContentIntent(resultPendingIntent);
            Notification nf = notification.build();
            // persistent notification that the user cannot swipe away
            nf.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            if (notificationManager != null) {
                // Posting under BlueWayService's notification id replaces whatever notification
                // already has that id. That is how the app notification posted in onHandleIntent
                // is later swapped for the activity one.
                notificationManager.notify(BlueWayService.NOTIFICATION_ID, nf);
            }
        }
    }

    /**
     * getProfileProxy is asynchronous: the connect happens later, in onServiceConnected, which then
     * closes the proxy. When this method returns, nothing is connected yet.
     */
    private void connectA2dp(final BluetoothDevice device) {
        // The listener is what does the work; this call only asks the system for the A2DP proxy
        // and returns at once.
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this.getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // The listener is bound to a single profile request, but the check guarantees that
                // the cast below matches the proxy it receives.
                if (profile == BluetoothProfile.A2DP) {
                    BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                    try {
                        // connect is not part of the public BluetoothA2dp API, so it is found and
                        // invoked by reflection. Any failure, whether the method is missing,
                        // access is refused or the call itself throws, is caught, and only the
                        // operation name is logged.
                        Method connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
                        connect.setAccessible(true);
                        connect.invoke(a2dp, device);
                    } catch (Exception e) {
                        LogWriter.write("", "connectA2DPProfile");
                    }
                    // The proxy is released right after the single call, so every connect or
                    // disconnect opens and closes a proxy of its own.
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                }
            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Same asynchronous pattern as connectA2dp, for the headset profile: the reflective connect
     * runs in onServiceConnected, and then the proxy is closed.
     */
    private void connectHeadset(final BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this.getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    BluetoothHeadset headset = (BluetoothHeadset) proxy;
                    try {
                        // Hidden connect method reached by reflection; on failure only the
                        // operation name is logged.
                        Method connect = BluetoothHeadset.class.getDeclaredMethod("connect", BluetoothDevice.class);
                        connect.setAccessible(true);
                        connect.invoke(headset, device);
                    } catch (Exception e) {
                        LogWriter.write("", "connectHeadsetProfile");
                    }
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                }
            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * Same asynchronous pattern as connectA2dp, for the health profile.
     */
    private void connectHealth(final BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this.getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEALTH) {
                    BluetoothHealth health = (BluetoothHealth) proxy;
                    try {
                        // Hidden connect method reached by reflection; on failure only the
                        // operation name is logged.
                        Method connect = BluetoothHealth.class.getDeclaredMethod("connect", BluetoothDevice.class);
                        connect.setAccessible(true);
                        connect.invoke(health, device);
                    } catch (Exception e) {
                        LogWriter.write("", "connectHealthProfile");
                    }
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                }
            }
        }, BluetoothProfile.HEALTH);
    }

    /**
     * Asynchronous counterpart of connectA2dp that calls the hidden disconnect method for one
     * device. connectDevices calls it with either the stored a2dpDevice or the current target.
     */
    private void disconnectA2dp(final BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this.getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.A2DP) {
                    BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                    try {
                        Method disconnect = BluetoothA2dp.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
                        disconnect.setAccessible(true);
                        disconnect.invoke(a2dp, device);
                    } catch (Exception e) {
                        LogWriter.write("", "disconnectA2DPProfile");
                    }
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                }
            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Asynchronous reflective disconnect for the headset profile, with the same proxy
     * open-then-close pattern.
     */
    private void disconnectHeadset(final BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this.getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    BluetoothHeadset headset = (BluetoothHeadset) proxy;
                    try {
                        Method disconnect = BluetoothHeadset.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
                        disconnect.setAccessible(true);
                        disconnect.invoke(headset, device);
                    } catch (Exception e) {
                        LogWriter.write("", "disconnectHeadsetProfile");
                    }
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                }
            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * Asynchronous reflective disconnect for the health profile, with the same proxy
     * open-then-close pattern.
     */
    private void disconnectHealth(final BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this.getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEALTH) {
                    BluetoothHealth health = (BluetoothHealth) proxy;
                    try {
                        Method disconnect = BluetoothHealth.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
                        disconnect.setAccessible(true);
                        disconnect.invoke(health, device);
                    } catch (Exception e) {
                        LogWriter.write("", "disconnectHealthProfile");
                    }
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                }
            }
        }, BluetoothProfile.HEALTH);
    }

    /**
     * Chooses one activity and its confidence from the recognized list, broadcasts them, logs
     * them, and then runs at most one of the five branches, because each branch needs its own
     * activity name to be the winner. A branch acts only when it is active and the confidence
     * reaches its threshold. It then updates the notification, resets or advances its retry state,
     * and switches Bluetooth, connects profiles and launches an app according to the flags loaded
     * in onHandleIntent. Every exception is caught at the end, so a failure part-way leaves the
     * remaining steps for this result undone.
     */
    private void handleActivities(List<DetectedActivity> probableActivities) {
        try {
            String activity = "Unknown";
            // Because the start value is 0 and each comparison is strict, an empty list, or one
            // with every confidence at 0, yields "Unknown" at 0%. When two entries tie, the one
            // seen first keeps the win.
            Integer maxConf = 0;
            for (DetectedActivity detectedActivity : probableActivities) {
                switch (detectedActivity.getType()) {
                    case DetectedActivity.ON_BICYCLE: {
                        if (detectedActivity.getConfidence() > maxConf) {
                            maxConf = detectedActivity.getConfidence();
                            activity = "Bicycle";
                        }
                        break;
                    }
                    // ON_FOOT is never chosen itself. When its confidence beats the current best,
                    // the list is scanned again for WALKING or RUNNING entries above the best so
                    // far. Trace: with ON_FOOT 80, WALKING 70 and RUNNING 10 and a best of 0,
                    // WALKING sets the best to 70 as "Walking", and RUNNING at 10 does not beat
                    // it. If ON_FOOT does not beat the current best, walking and running are never
                    // considered.
                    case DetectedActivity.ON_FOOT: {
                        if (detectedActivity.getConfidence() > maxConf) {
                            for (DetectedActivity da : probableActivities) {
                                if (da.getType() == DetectedActivity.RUNNING || da.getType() == DetectedActivity.WALKING) {
                                    if (da.getConfidence() > maxConf) {
                                        maxConf = da.getConfidence();
                                        if (da.getType() == DetectedActivity.WALKING) {
                                            activity = "Walking";
                                        }
                                        if (da.getType() == DetectedActivity.RUNNING) {
                                            activity = "Running";
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // A direct RUNNING entry is ignored; running can only win through the ON_FOOT
                    // scan above.
                    case DetectedActivity.RUNNING: {
                        break;
                    }
                    case DetectedActivity.STILL: {
                        if (detectedActivity.getConfidence() > maxConf) {
                            maxConf = detectedActivity.getConfidence();
                            activity = "Still";
                        }
                        break;
                    }
                    // Tilting can win and is broadcast, but no branch below acts on it and it does
                    // not replace lastActivity.
                    case DetectedActivity.TILTING: {
                        if (detectedActivity.getConfidence() > maxConf) {
                            maxConf = detectedActivity.getConfidence();
                            activity = "Tilting";
                        }
                        break;
                    }
                    // A direct WALKING entry is ignored; walking can only win through the ON_FOOT
                    // scan above.
                    case DetectedActivity.WALKING: {
                        break;
                    }
                    case DetectedActivity.IN_VEHICLE: {
                        if (detectedActivity.getConfidence() > maxConf) {
                            maxConf = detectedActivity.getConfidence();
                            activity = "Vehicle";
                        }
                        break;
                    }
                    case DetectedActivity.UNKNOWN: {
                        if (detectedActivity.getConfidence() > maxConf) {
                            maxConf = detectedActivity.getConfidence();
                            activity = "Unknown";
                        }
                        break;
                    }
                }
            }
            // Sent for every result, whether or not any threshold is met, so MainActivity can
            // display the raw winner. The confidence travels as a string extra.
            Intent intent = new Intent(MainActivity.ACTION_ACTIVITY_RECOGNIZED);
            intent.putExtra("act", activity);
            intent.putExtra("prob", maxConf.toString());
            sendBroadcast(intent);

            LogWriter.write("", activity + ": " + maxConf + "%");

            // The vehicle branch. When activity, active flag and threshold all agree, the vehicle
            // notification replaces the app notification posted just before in onHandleIntent.
            if ((vehicleActive) && (activity.equals("Vehicle")) && (maxConf >= vehicleThreshold)) {
                showNotification(getResources().getString(R.string.vehicle_notification),
                        getResources().getString(R.string.probability) + " " + maxConf + "%",
                        R.drawable.vehicle);

                // lastActivity still holds the previous result's winner, since it is only updated
                // at the end of this method. Retries therefore restart after any change of
                // activity, and also when the vehicle mode changed since the last time this branch
                // ran.
                if ((!activity.equals(lastActivity)) || (vehicleState != previousVehicleState)) {
                    vehicleRetries = 0;
                    vehicleGaveUp = false;
                }

                // Recorded after the comparison so that the next vehicle result compares against
                // this result's mode.
                previousVehicleState = vehicleState;

                // Once the branch has given up, it only keeps showing the notification until the
                // activity or the mode changes.
                if (!vehicleGaveUp) {

                    if (vehicleAutoEnable) {

                        // Modes Enabled, ConnectedNoForce and ConnectedForce all turn Bluetooth on
                        // if it is off, with an "enabled" alert.
                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothEnabled(true, "Service");
                            playAlert("enabled");
                        }

                        if (vehicleConnectProfiles) {

                            // Only bonded devices can be targets. Each bonded device is compared
                            // with every saved config, and an address match produces one target
                            // pairing the live BluetoothDevice with its config.
                            Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            List<DeviceTarget> targetDevices = new ArrayList<>();
                            if (devices != null) {

                                for (BluetoothDevice device : devices) {
                                    for (DeviceConfig config : vehicleDevices.values()) {
                                        LogWriter.write("", "Vehicle device to connect: " + config.getName());
                                        if (config.getAddress().equals(device.getAddress())) {
                                            LogWriter.write("", "Vehicle device to connect: " + config.getName() + " " + config.getAddress());
                                            DeviceTarget target = new DeviceTarget(device, config);
                                            targetDevices.add(target);
                                        }
                                    }
                                }

                                // Profile connects are only requested here; they finish later on
                                // binder callbacks.
                                connectDevices(targetDevices, "Vehicle");

                                // The one-second wait gives the asynchronous connects time to
                                // complete before the connection check; a connection that takes
                                // longer looks like a failure to the check below.
                                Thread.sleep(1000);
                                // Failures count only in ConnectedForce mode, where KeepConnected
                                // is false. ConnectedNoForce keeps trying on every result without
                                // limit.
                                if (!MainActivity.isBluetoothConnected() && !vehicleKeepConnected) {
                                    if (vehicleRetries >= 3) {
                                        if (MainActivity.isBluetoothEnabled()) {
                                            MainActivity.setBluetoothEnabled(false, "Service");
                                            playAlert("disabled");
                                        }
                                        vehicleGaveUp = true;
                                    }
                                    ++vehicleRetries;
                                }
                            }
                        }
                    } else {
                        // Reached in the two Disabled modes. Bluetooth goes off whenever nothing
                        // is connected, and it goes off while connected only in DisabledForce, the
                        // one mode that sets ForceOff to true.
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothConnected()) {
                                MainActivity.setBluetoothEnabled(false, "Service");
                                playAlert("disabled");
                            } else {
                                if (vehicleForceOff) {
                                    MainActivity.setBluetoothEnabled(false, "Service");
                                    playAlert("disabled");
                                }
                            }
                        }
                    }

                    // The app is launched only when its package differs from the last one
                    // launched, so repeated vehicle results do not keep bringing it back to the
                    // front.
                    if (vehiclePackage != null) {
                        if (!vehiclePackage.equals(launchedPackage)) {
                            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(vehiclePackage);
                            if (launchIntent != null) {
                                getApplicationContext().startActivity(launchIntent);
                            }
                            // Recorded even when the package has no launch intent, so a package
                            // that cannot be launched is not looked up again on each result.
                            launchedPackage = vehiclePackage;
                        }
                    } else {
                        launchedPackage = null;
                    }
                }
            }

            // The walking branch follows the same steps as the vehicle branch, using the walking
            // settings and state.
            if ((walkingActive) && (activity.equals("Walking")) && (maxConf >= walkingThreshold)) {
                showNotification(getResources().getString(R.string.walking_notification),
                        getResources().getString(R.string.probability) + " " + maxConf + "%",
                        R.drawable.walking);

                if ((!activity.equals(lastActivity)) || (walkingState != previousWalkingState)) {
                    walkingRetries = 0;
                    walkingGaveUp = false;
                }

                previousWalkingState = walkingState;

                if (!walkingGaveUp) {

                    if (walkingAutoEnable) {

                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothEnabled(true, "Service");
                            playAlert("enabled");
                        }

                        if (walkingConnectProfiles) {

                            Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            List<DeviceTarget> targetDevices = new ArrayList<>();
                            if (devices != null) {

                                for (BluetoothDevice device : devices) {
                                    for (DeviceConfig config : walkingDevices.values()) {
                                        LogWriter.write("", "Walking device to connect: " + config.getName());
                                        if (config.getAddress().equals(device.getAddress())) {
                                            LogWriter.write("", "Walking device to connect: " + config.getName() + " " + config.getAddress());
                                            DeviceTarget target = new DeviceTarget(device, config);
                                            targetDevices.add(target);
                                        }
                                    }
                                }
                            }

                            // In this branch the connect, the wait and the retry check run even
                            // when getBondedDevices returns null; the target list is then empty
                            // and nothing is requested.
                            connectDevices(targetDevices, "Walking");

                            Thread.sleep(1000);
                            if (!MainActivity.isBluetoothConnected() && !walkingKeepConnected) {
                                if (walkingRetries >= 3) {
                                    if (MainActivity.isBluetoothEnabled()) {
                                        MainActivity.setBluetoothEnabled(false, "Service");
                                        playAlert("disabled");
                                    }
                                    walkingGaveUp = true;
                                }
                                ++walkingRetries;
                            }
                        }
                    } else {
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothConnected()) {
                                MainActivity.setBluetoothEnabled(false, "Service");
                                playAlert("disabled");
                            } else {
                                if (walkingForceOff) {
                                    MainActivity.setBluetoothEnabled(false, "Service");
                                    playAlert("disabled");
                                }
                            }
                        }
                    }

                    if (walkingPackage != null) {
                        if (!walkingPackage.equals(launchedPackage)) {
                            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(walkingPackage);
                            if (launchIntent != null) {
                                getApplicationContext().startActivity(launchIntent);
                            }
                            launchedPackage = walkingPackage;
                        }
                    } else {
                        launchedPackage = null;
                    }
                }
            }

            // The running branch follows the same steps as the vehicle branch, using the running
            // settings and state.
            if ((runningActive) && (activity.equals("Running")) && (maxConf >= runningThreshold)) {
                showNotification(getResources().getString(R.string.running_notification),
                        getResources().getString(R.string.probability) + " " + maxConf + "%",
                        R.drawable.running);

                if ((!activity.equals(lastActivity)) || (runningState != previousRunningState)) {
                    runningRetries = 0;
                    runningGaveUp = false;
                }

                previousRunningState = runningState;

                if (!runningGaveUp) {

                    if (runningAutoEnable) {

                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothEnabled(true, "Service");
                            playAlert("enabled");
                        }

                        if (runningConnectProfiles) {

                            Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            List<DeviceTarget> targetDevices = new ArrayList<>();
                            if (devices != null) {

                                for (BluetoothDevice device : devices) {
                                    for (DeviceConfig config : runningDevices.values()) {
                                        LogWriter.write("", "Running device to connect: " + config.getName());
                                        if (config.getAddress().equals(device.getAddress())) {
                                            LogWriter.write("", "Running device to connect: " + config.getName() + " " + config.getAddress());
                                            DeviceTarget target = new DeviceTarget(device, config);
                                            targetDevices.add(target);
                                        }
                                    }
                                }
                            }

                            // Runs even when the bonded set is null, with an empty target list,
                            // just as in the walking branch.
                            connectDevices(targetDevices, "Running");

                            Thread.sleep(1000);
                            if (!MainActivity.isBluetoothConnected() && !runningKeepConnected) {
                                if (runningRetries >= 3) {
                                    if (MainActivity.isBluetoothEnabled()) {
                                        MainActivity.setBluetoothEnabled(false, "Service");
                                        playAlert("disabled");
                                    }
                                    runningGaveUp = true;
                                }
                                ++runningRetries;
                            }
                        }
                    } else {
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothConnected()) {
                                MainActivity.setBluetoothEnabled(false, "Service");
                                playAlert("disabled");
                            } else {
                                if (runningForceOff) {
                                    MainActivity.setBluetoothEnabled(false, "Service");
                                    playAlert("disabled");
                                }
                            }
                        }
                    }

                    if (runningPackage != null) {
                        if (!runningPackage.equals(launchedPackage)) {
                            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(runningPackage);
                            if (launchIntent != null) {
                                getApplicationContext().startActivity(launchIntent);
                            }
                            launchedPackage = runningPackage;
                        }
                    } else {
                        launchedPackage = null;
                    }
                }
            }

            // The cycling branch follows the same steps as the vehicle branch, using the bicycle
            // settings and state.
            if ((bicycleActive) && (activity.equals("Bicycle")) && (maxConf >= bicycleThreshold)) {
                showNotification(getResources().getString(R.string.bicycle_notification),
                        getResources().getString(R.string.probability) + " " + maxConf + "%",
                        R.drawable.bike);

                if ((!activity.equals(lastActivity)) || (bicycleState != previousBicycleState)) {
                    bicycleRetries = 0;
                    bicycleGaveUp = false;
                }

                previousBicycleState = bicycleState;

                if (!bicycleGaveUp) {

                    if (bicycleAutoEnable) {

                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothEnabled(true, "Service");
                            playAlert("enabled");
                        }

                        if (bicycleConnectProfiles) {

                            Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            List<DeviceTarget> targetDevices = new ArrayList<>();
                            if (devices != null) {

                                for (BluetoothDevice device : devices) {
                                    for (DeviceConfig config : bicycleDevices.values()) {
                                        LogWriter.write("", "Bicycle device to connect: " + config.getName());
                                        if (config.getAddress().equals(device.getAddress())) {
                                            LogWriter.write("", "Bicycle device to connect: " + config.getName() + " " + config.getAddress());
                                            DeviceTarget target = new DeviceTarget(device, config);
                                            targetDevices.add(target);
                                        }
                                    }
                                }
                            }

                            // Runs even when the bonded set is null, with an empty target list,
                            // just as in the walking branch.
                            connectDevices(targetDevices, "Bicycle");

                            Thread.sleep(1000);
                            if (!MainActivity.isBluetoothConnected() && !bicycleKeepConnected) {
                                if (bicycleRetries >= 3) {
                                    if (MainActivity.isBluetoothEnabled()) {
                                        MainActivity.setBluetoothEnabled(false, "Service");
                                        playAlert("disabled");
                                    }
                                    bicycleGaveUp = true;
                                }
                                ++bicycleRetries;
                            }
                        }
                    } else {
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothConnected()) {
                                MainActivity.setBluetoothEnabled(false, "Service");
                                playAlert("disabled");
                            } else {
                                if (bicycleForceOff) {
                                    MainActivity.setBluetoothEnabled(false, "Service");
                                    playAlert("disabled");
                                }
                            }
                        }
                    }

                    if (bicyclePackage != null) {
                        if (!bicyclePackage.equals(launchedPackage)) {
                            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(bicyclePackage);
                            if (launchIntent != null) {
                                getApplicationContext().startActivity(launchIntent);
                            }
                            launchedPackage = bicyclePackage;
                        }
                    } else {
                        launchedPackage = null;
                    }
                }
            }

            // The still branch follows the same steps as the vehicle branch, using the still
            // settings and state.
            if ((stillActive) && (activity.equals("Still")) && (maxConf >= stillThreshold)) {
                showNotification(getResources().getString(R.string.still_notification),
                        getResources().getString(R.string.probability) + " " + maxConf + "%",
                        R.drawable.still);

                if ((!activity.equals(lastActivity)) || (stillState != previousStillState)) {
                    stillRetries = 0;
                    stillGaveUp = false;
                }

                previousStillState = stillState;

                if (!stillGaveUp) {

                    if (stillAutoEnable) {

                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothEnabled(true, "Service");
                            playAlert("enabled");
                        }

                        if (stillConnectProfiles) {

                            Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            List<DeviceTarget> targetDevices = new ArrayList<>();
                            if (devices != null) {

                                for (BluetoothDevice device : devices) {
                                    for (DeviceConfig config : stillDevices.values()) {
                                        LogWriter.write("", "Still device to connect: " + config.getName());
                                        if (config.getAddress().equals(device.getAddress())) {
                                            LogWriter.write("", "Still device to connect: " + config.getName() + " " + config.getAddress());
                                            DeviceTarget target = new DeviceTarget(device, config);
                                            targetDevices.add(target);
                                        }
                                    }
                                }
                            }

                            // Runs even when the bonded set is null, with an empty target list,
                            // just as in the walking branch.
                            connectDevices(targetDevices, "Still");

                            Thread.sleep(1000);
                            if (!MainActivity.isBluetoothConnected() && !stillKeepConnected) {
                                if (stillRetries >= 3) {
                                    if (MainActivity.isBluetoothEnabled()) {
                                        MainActivity.setBluetoothEnabled(false, "Service");
                                        playAlert("disabled");
                                    }
                                    stillGaveUp = true;
                                }
                                ++stillRetries;
                            }
                        }
                    } else {
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothConnected()) {
                                MainActivity.setBluetoothEnabled(false, "Service");
                                playAlert("disabled");
                            } else {
                                if (stillForceOff) {
                                    MainActivity.setBluetoothEnabled(false, "Service");
                                    playAlert("disabled");
                                }
                            }
                        }
                    }

                    if (stillPackage != null) {
                        if (!stillPackage.equals(launchedPackage)) {
                            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(stillPackage);
                            if (launchIntent != null) {
                                getApplicationContext().startActivity(launchIntent);
                            }
                            launchedPackage = stillPackage;
                        }
                    } else {
                        launchedPackage = null;
                    }
                }
            }

            // Tilting and Unknown leave lastActivity unchanged. With the sequence Vehicle,
            // Tilting, Vehicle, the third result still matches "Vehicle", so its retry count
            // carries on instead of restarting.
            if ((activity.equals("Vehicle")) || (activity.equals("Still")) || (activity.equals("Walking")) || (activity.equals("Running"))
                    || (activity.equals("Bicycle"))) {
                lastActivity = activity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getProfileConnectionState reports whether any device is connected on the profile, not which
     * one, so connectDevices pairs this check with the stored address. A missing or disabled
     * adapter counts as not connected.
     */
    private boolean isA2dpConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        return (adapter.isEnabled() && (adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * Same check as isA2dpConnected, for the headset profile.
     */
    private boolean isHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        return (adapter.isEnabled() && (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * Same check as isA2dpConnected, for the health profile.
     */
    private boolean isHealthConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        return (adapter.isEnabled() && (adapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * For each target whose config is marked configured, decides profile by profile whether to
     * connect or disconnect. A profile the config wants is connected unless it is already up and
     * the stored address matches, and the previously stored device is disconnected first only when
     * the activity name changed. A profile the config does not want is disconnected for the target
     * device whenever that profile is connected for any device, and its stored entry is cleared.
     * Every call is asynchronous, so nothing has finished when this method returns.
     */
    private void connectDevices(List<DeviceTarget> targetDevices, String activityName) {
        for (DeviceTarget target : targetDevices) {
            LogWriter.write("", "device to connect: " + target.getConfig().getName());
            // Targets whose config is not marked configured are logged and then skipped entirely.
            if (target.getConfig().isConfigured()) {

                if (target.getConfig().isA2dp()) {
                    LogWriter.write("", "A2DP device to connect: " + target.getConfig().getName());
                    // Trace: if A2DP is connected and a2dpAddress already holds this target's
                    // address, nothing happens. If the stored address belongs to another device,
                    // or A2DP is down, a new connect is requested and the stored pair is replaced.
                    if ((!isA2dpConnected()) || (!target.getConfig().getAddress().equals(a2dpAddress))) {
                        if (a2dpDevice != null) {
                            // lastActivityName changes only after the loop, so every target in one
                            // call compares against the previous call's activity name.
                            if (!activityName.equals(lastActivityName)) {
                                disconnectA2dp(a2dpDevice);
                                LogWriter.write("", "disconnectA2DPProfile: " + a2dpDevice.getName());
                            }
                        }
                        connectA2dp(target.getDevice());
                        LogWriter.write("", "connectA2DPProfile: " + target.getConfig().getName());
                        // Stored as soon as the request is sent; if the asynchronous connect
                        // fails, the next check finds A2DP down and asks again.
                        a2dpAddress = target.getConfig().getAddress();
                        a2dpDevice = target.getDevice();
                    }
                } else {
                    // The disconnect is sent for this target's device while the stored entry is
                    // cleared, whichever device A2DP is actually connected to.
                    if (isA2dpConnected()) {
                        disconnectA2dp(target.getDevice());
                        a2dpAddress = null;
                        a2dpDevice = null;
                    }
                }

                if (target.getConfig().isHeadset()) {
                    LogWriter.write("", "HEADSET device to connect: " + target.getConfig().getName());
                    // Same rule as for A2DP: connect unless the headset profile is up and the
                    // stored address equals this target's address.
                    if ((!isHeadsetConnected()) || (!target.getConfig().getAddress().equals(headsetAddress))) {
                        if (headsetDevice != null) {
                            if (!activityName.equals(lastActivityName)) {
                                disconnectHeadset(headsetDevice);
                                LogWriter.write("", "disconnectHEADSETProfile: " + headsetDevice.getName());
                            }
                        }
                        connectHeadset(target.getDevice());
                        LogWriter.write("", "connectHEADSETProfile: " + target.getConfig().getName());
                        headsetAddress = target.getConfig().getAddress();
                        headsetDevice = target.getDevice();
                    }
                } else {
                    // Same unwanted-profile handling as for A2DP, here for the headset profile.
                    if (isHeadsetConnected()) {
                        disconnectHeadset(target.getDevice());
                        headsetAddress = null;
                        headsetDevice = null;
                    }
                }

                if (target.getConfig().isHealth()) {
                    LogWriter.write("", "HEALTH device to connect: " + target.getConfig().getName());
                    // Same rule as for A2DP: connect unless the health profile is up and the
                    // stored address equals this target's address.
                    if ((!isHealthConnected()) || (!target.getConfig().getAddress().equals(healthAddress))) {
                        if (healthDevice != null) {
                            if (!activityName.equals(lastActivityName)) {
                                disconnectHealth(healthDevice);
                                LogWriter.write("", "disconnectHEALTHProfile: " + healthDevice.getName());
                            }
                        }
                        connectHealth(target.getDevice());
                        LogWriter.write("", "connectHEALTHProfile: " + target.getConfig().getName());
                        healthAddress = target.getConfig().getAddress();
                        healthDevice = target.getDevice();
                    }
                } else {
                    // Same unwanted-profile handling as for A2DP, here for the health profile.
                    if (isHealthConnected()) {
                        disconnectHealth(target.getDevice());
                        healthAddress = null;
                        healthDevice = null;
                    }
                }
            }
        }
        // Recorded even when the list was empty or every target was skipped.
        lastActivityName = activityName;
    }

    /**
     * Confirms a Bluetooth change while alertMode is 1, following the ringer mode: silent does
     * nothing, vibrate vibrates for 500 ms, and normal plays the raw resource named by soundName.
     * Callers pass "enabled" or "disabled".
     */
    private void playAlert(String soundName) {
        if (alertMode == 1) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                switch (audio.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        if (v != null) {
                            v.vibrate(500);
                        }
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        // An android.resource URI of the form package/raw/name points to a file in
                        // this app's res/raw folder.
                        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + soundName);
                        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                        ringtone.play();
                        break;
                }
            }
        }
    }

    /**
     * Entry point for each queued intent. Settings are loaded before anything else because both
     * handleActivities and showNotification read the fields set here. The app notification is then
     * posted, and after that the result is analysed, so any activity notification replaces it.
     * Intents that carry no recognition result are logged and otherwise ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            LogWriter.write("", "handle");

            if (ActivityRecognitionResult.hasResult(intent)) {
                // A new helper for every result means settings changed in the app take effect on
                // the next result, with no restart needed.
                ActivityDatabaseHelper helper = new ActivityDatabaseHelper(this);
                alertMode = helper.getEnableSound();
                hideLog = helper.getHideLog();
                hideIcon = helper.getHideIcon();
                // The map is keyed by DetectedActivity type constants and is expected to hold
                // entries for IN_VEHICLE, WALKING, RUNNING, ON_BICYCLE and STILL. Looking up a
                // missing key returns null, and the call that follows throws; the outer catch then
                // skips this whole result.
                Map<Integer, ActivityConfig> activitiesRecognized = helper.getActivities();
                if (activitiesRecognized == null) {
                    LogWriter.write("", "activitiesRecognized is null");

                } else {
                    // A non-zero stored flag turns the vehicle branch on.
                    vehicleActive = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getActiveFlag() != 0;
                    vehicleThreshold = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getThreshold();
                    vehiclePackage = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getApp().getPackageName();
                    vehicleDevices = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getDeviceConfigs();
                    // Modes map to flags as follows: Enabled turns Bluetooth on; DisabledNoForce
                    // turns it off only when nothing is connected; DisabledForce turns it off even
                    // when connected; ConnectedNoForce turns it on and connects profiles, retrying
                    // without limit; ConnectedForce does the same but gives up after repeated
                    // failures. Any other mode leaves every flag as it was.
                    vehicleState = ConnectionMode.fromCode(activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getMode());

                    // Enabled leaves ForceOff and KeepConnected untouched; the branches read them
                    // only in modes that set them.
                    if (vehicleState == ConnectionMode.Enabled) {
                        vehicleAutoEnable = true;
                        vehicleConnectProfiles = false;
                    }
                    if (vehicleState == ConnectionMode.DisabledNoForce) {
                        vehicleAutoEnable = false;
                        vehicleConnectProfiles = false;
                        vehicleForceOff = false;
                    }
                    if (vehicleState == ConnectionMode.DisabledForce) {
                        vehicleAutoEnable = false;
                        vehicleConnectProfiles = false;
                        vehicleForceOff = true;
                    }
                    if (vehicleState == ConnectionMode.ConnectedNoForce) {
                        vehicleAutoEnable = true;
                        vehicleConnectProfiles = true;
                        vehicleKeepConnected = true;
                    }
                    if (vehicleState == ConnectionMode.ConnectedForce) {
                        vehicleAutoEnable = true;
                        vehicleConnectProfiles = true;
                        vehicleKeepConnected = false;
                    }

                    // Walking settings and mode flags, derived exactly as for the vehicle above.
                    walkingActive = activitiesRecognized.get(DetectedActivity.WALKING).getActiveFlag() != 0;
                    walkingThreshold = activitiesRecognized.get(DetectedActivity.WALKING).getThreshold();
                    walkingPackage = activitiesRecognized.get(DetectedActivity.WALKING).getApp().getPackageName();
                    walkingDevices = activitiesRecognized.get(DetectedActivity.WALKING).getDeviceConfigs();
                    walkingState = ConnectionMode.fromCode(activitiesRecognized.get(DetectedActivity.WALKING).getMode());

                    if (walkingState == ConnectionMode.Enabled) {
                        walkingAutoEnable = true;
                        walkingConnectProfiles = false;
                    }
                    if (walkingState == ConnectionMode.DisabledNoForce) {
                        walkingAutoEnable = false;
                        walkingConnectProfiles = false;
                        walkingForceOff = false;
                    }
                    if (walkingState == ConnectionMode.DisabledForce) {
                        walkingAutoEnable = false;
                        walkingConnectProfiles = false;
                        walkingForceOff = true;
                    }
                    if (walkingState == ConnectionMode.ConnectedNoForce) {
                        walkingAutoEnable = true;
                        walkingConnectProfiles = true;
                        walkingKeepConnected = true;
                    }
                    if (walkingState == ConnectionMode.ConnectedForce) {
                        walkingAutoEnable = true;
                        walkingConnectProfiles = true;
                        walkingKeepConnected = false;
                    }

                    // Running settings and mode flags, derived exactly as for the vehicle above.
                    runningActive = activitiesRecognized.get(DetectedActivity.RUNNING).getActiveFlag() != 0;
                    runningThreshold = activitiesRecognized.get(DetectedActivity.RUNNING).getThreshold();
                    runningPackage = activitiesRecognized.get(DetectedActivity.RUNNING).getApp().getPackageName();
                    runningDevices = activitiesRecognized.get(DetectedActivity.RUNNING).getDeviceConfigs();
                    runningState = ConnectionMode.fromCode(activitiesRecognized.get(DetectedActivity.RUNNING).getMode());

                    if (runningState == ConnectionMode.Enabled) {
                        runningAutoEnable = true;
                        runningConnectProfiles = false;
                    }
                    if (runningState == ConnectionMode.DisabledNoForce) {
                        runningAutoEnable = false;
                        runningConnectProfiles = false;
                        runningForceOff = false;
                    }
                    if (runningState == ConnectionMode.DisabledForce) {
                        runningAutoEnable = false;
                        runningConnectProfiles = false;
                        runningForceOff = true;
                    }
                    if (runningState == ConnectionMode.ConnectedNoForce) {
                        runningAutoEnable = true;
                        runningConnectProfiles = true;
                        runningKeepConnected = true;
                    }
                    if (runningState == ConnectionMode.ConnectedForce) {
                        runningAutoEnable = true;
                        runningConnectProfiles = true;
                        runningKeepConnected = false;
                    }

                    // Cycling settings and mode flags, derived exactly as for the vehicle above.
                    bicycleActive = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getActiveFlag() != 0;
                    bicycleThreshold = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getThreshold();
                    bicyclePackage = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getApp().getPackageName();
                    bicycleDevices = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getDeviceConfigs();
                    bicycleState = ConnectionMode.fromCode(activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getMode());

                    if (bicycleState == ConnectionMode.Enabled) {
                        bicycleAutoEnable = true;
                        bicycleConnectProfiles = false;
                    }
                    if (bicycleState == ConnectionMode.DisabledNoForce) {
                        bicycleAutoEnable = false;
                        bicycleConnectProfiles = false;
                        bicycleForceOff = false;
                    }
                    if (bicycleState == ConnectionMode.DisabledForce) {
                        bicycleAutoEnable = false;
                        bicycleConnectProfiles = false;
                        bicycleForceOff = true;
                    }
                    if (bicycleState == ConnectionMode.ConnectedNoForce) {
                        bicycleAutoEnable = true;
                        bicycleConnectProfiles = true;
                        bicycleKeepConnected = true;
                    }
                    if (bicycleState == ConnectionMode.ConnectedForce) {
                        bicycleAutoEnable = true;
                        bicycleConnectProfiles = true;
                        bicycleKeepConnected = false;
                    }

                    // Still settings and mode flags, derived exactly as for the vehicle above.
                    stillActive = activitiesRecognized.get(DetectedActivity.STILL).getActiveFlag() != 0;
                    stillThreshold = activitiesRecognized.get(DetectedActivity.STILL).getThreshold();
                    stillPackage = activitiesRecognized.get(DetectedActivity.STILL).getApp().getPackageName();
                    stillDevices = activitiesRecognized.get(DetectedActivity.STILL).getDeviceConfigs();
                    stillState = ConnectionMode.fromCode(activitiesRecognized.get(DetectedActivity.STILL).getMode());

                    if (stillState == ConnectionMode.Enabled) {
                        stillAutoEnable = true;
                        stillConnectProfiles = false;
                    }
                    if (stillState == ConnectionMode.DisabledNoForce) {
                        stillAutoEnable = false;
                        stillConnectProfiles = false;
                        stillForceOff = false;
                    }
                    if (stillState == ConnectionMode.DisabledForce) {
                        stillAutoEnable = false;
                        stillConnectProfiles = false;
                        stillForceOff = true;
                    }
                    if (stillState == ConnectionMode.ConnectedNoForce) {
                        stillAutoEnable = true;
                        stillConnectProfiles = true;
                        stillKeepConnected = true;
                    }
                    if (stillState == ConnectionMode.ConnectedForce) {
                        stillAutoEnable = true;
                        stillConnectProfiles = true;
                        stillKeepConnected = false;
                    }
                }

                // Posted on every result so the notification falls back to the app description
                // whenever no activity branch qualifies.
                showNotification(getResources().getString(R.string.app_name),
                        getResources().getString(R.string.blueway_description),
                        R.drawable.blueway_neg);

                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                // The list is passed unchanged; handleActivities does its own choosing and does
                // not depend on its order except to break ties.
                handleActivities(result.getProbableActivities());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs a bonded BluetoothDevice with the saved config whose address matched it, so
     * connectDevices has the live device for the profile calls and the config for the profile
     * flags. As a non-static inner class, each instance also holds a reference to the service.
     */
    private class DeviceTarget {
        private BluetoothDevice device;
        private DeviceConfig config;

        DeviceTarget(BluetoothDevice device, DeviceConfig config) {
            this.device = device;
            this.config = config;
        }

        BluetoothDevice getDevice() {
            return this.device;
        }

        DeviceConfig getConfig() {
            return this.config;
        }
    }

    /**
     * Appends a line to a log file named after the English weekday, giving seven files that are
     * reused week after week. Nothing is written unless hideLog is 0.
     */
    public static class LogWriter {
        /**
         * Every call in this service passes an empty func, which leaves the bracketed part of each
         * line blank. Failures while creating or writing the file are printed and the line is
         * dropped.
         */
        public static void write(String func, String message) {
            BufferedWriter logWriter;
            try {
                if (hideLog == 0) {
                    // The weekday name is forced to English so the file names stay the same
                    // whatever the device locale.
                    String day = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
                    // The file is placed under BlueWay/Log on external storage. That folder is not
                    // created here, so if it is absent createNewFile throws and the line is lost.
                    String loggerPath = Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log";
                    File logFile = new File(loggerPath, "serviceLog_" + day + ".txt");
                    // True when the file already existed or was just created; false only when
                    // createNewFile reported that it created nothing.
                    boolean createFile = false;
                    if (!logFile.exists()) {
                        createFile = logFile.createNewFile();
                    } else {
                        createFile = true;
                    }
                    if (createFile) {
                        // Opened in append mode, so a weekday file keeps lines from earlier weeks
                        // after the first.
                        logWriter = new BufferedWriter(new FileWriter(logFile, true));
                        // %1s and %2s are field widths, not argument positions. An empty func
                        // padded to width 2 gives two spaces, so a message "Vehicle: 80%" is
                        // written as the Date.toString text, then " [  ]:Vehicle: 80%", then CRLF.
                        logWriter.write(String.format("%1s [%2s]:%3s\r\n", new Date(), func, message));
                        // Each line opens and closes the file on its own, so lines written before
                        // a crash are already flushed to storage.
                        logWriter.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
