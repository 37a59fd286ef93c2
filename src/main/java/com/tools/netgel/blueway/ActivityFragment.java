/*
 * Builds and keeps in sync the settings screen for one activity type, chosen by the
 * "activityRecognized" string argument and looked up in MainActivity.activityConfigs. onCreateView
 * copies that config's on/off flag, connection mode and threshold into fields and wires the click
 * and seek-bar listeners, then draws everything through updateView. updateView delegates to
 * updateBluetoothView and updateProbability, and the listeners call those methods again after each
 * change. The nested receiver, registered in onCreate and unregistered in onDestroy, swaps in a
 * fresh config when the devices or app screens broadcast one for the same activity type, and
 * redraws only the device text or only the app row.
 */
package com.tools.netgel.blueway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.DetectedActivity;
import com.tools.netgel.blueway.utils.ActivityApp;
import com.tools.netgel.blueway.utils.ActivityConfig;
import com.tools.netgel.blueway.utils.DeviceConfig;
import com.tools.netgel.blueway.utils.bluetooth.ConnectionMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Screen for one recognized activity's configuration: service on/off, Bluetooth connection mode,
 * the chosen devices and app, and the probability threshold. Edits are written to
 * BaseActivity.databaseHelper as they happen, and broadcasts refresh the device and app sections.
 */
public class ActivityFragment extends Fragment {

    /**
     * Action strings matched by ActivityReceiver; they are package-private statics, so code in
     * this package can build intents that this fragment will react to.
     */
    static String actionRefreshActivity = "com.tools.netgel.blueway.ACTION_REFRESH_ACTIVITY";
    static String actionRefreshAppActivity = "com.tools.netgel.blueway.ACTION_REFRESH_APP_ACTIVITY";

    private ImageView onOffImage;
    private TextView onOffText;
    private ImageView bluetoothImage;
    private TextView bluetoothText;
    private TextView bluetoothDetailsText;
    private TextView deviceConnectedText;
    private ImageView appImage;
    private TextView appText;
    private TextView appRunText;
    private TextView probabilityText;
    private SeekBar probabilitySeekBar;
    private TextView activityText;

    /**
     * Working copy of the config's active flag, set in onCreateView and toggled by the power icon;
     * the receiver never refreshes it, even when it replaces recognizedActivity.
     */
    private boolean serviceOn;
    /**
     * Working copy of the connection mode, advanced in a fixed cycle by the Bluetooth icon and
     * saved on each click.
     */
    private ConnectionMode bluetoothState;
    /**
     * Threshold in percent; the seek bar holds it minus 30, so a threshold of 75 sits at progress
     * 45.
     */
    private Integer probabilityValue;

    /**
     * Stays null until onCreateView finds a config for the argument, and because it is a field it
     * keeps its value if the view is created again; the receiver replaces it with newer copies.
     */
    private ActivityConfig recognizedActivity = null;

    /**
     * Kept in a field so that onDestroy can unregister the same instance that onCreate registered.
     */
    private ActivityReceiver activityReceiver;

    /**
     * Turns the two refresh broadcasts into partial redraws, the device text for one action and
     * the app row for the other; an intent carrying both actions could run both blocks.
     */
    private class ActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // This try covers font loading, reading the extra and the Runnables: broadcasts arrive
            // on the UI thread, so runOnUiThread runs them at once, inside this catch.
            try {
                // Both fonts are loaded before the action check, so they are ready for either
                // Runnable.
                final Typeface googleSansRegular = ResourcesCompat.getFont(context, R.font.google_sans_regular);
                final Typeface googleSansMedium = ResourcesCompat.getFont(context, R.font.google_sans_medium);
                // The config arrives as a Serializable extra under the same "activityRecognized"
                // key the click handlers use when starting the devices and apps screens.
                if (actionRefreshActivity.equals(intent.getAction())) {
                    final ActivityConfig activityRefresh = (ActivityConfig) intent.getSerializableExtra("activityRecognized");
                    // A detached fragment has no host activity, so the broadcast is ignored.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Broadcasts can carry the config of any activity type, so only
                                // one whose type equals the type on screen is applied.
                                if (recognizedActivity.getActivityType().equals(activityRefresh.getActivityType())) {
                                    // Stored so that later clicks, which pass recognizedActivity
                                    // to other screens or read its devices and app, work with the
                                    // refreshed data.
                                    recognizedActivity = activityRefresh;
                                    // Devices
                                    StringBuilder deviceNames = new StringBuilder();
                                    // Counts the names already appended, so a newline goes only
                                    // between names: devices "Car" then "Headset" give
                                    // "Car\nHeadset", and the order follows the map's values()
                                    // iteration.
                                    int deviceIndex = 0;
                                    if (activityRefresh.getDeviceConfigs() != null) {
                                        // The bonded addresses are gathered first so that each
                                        // configured device can be shown only if it is still
                                        // paired; updateBluetoothView does not apply this filter.
                                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                        List<String> pairedDeviceAddresses = new ArrayList<>();
                                        for (BluetoothDevice pairedDevice : pairedDevices) {
                                            pairedDeviceAddresses.add(pairedDevice.getAddress());
                                        }
                                        // A device is listed only when isConfigured() is true and
                                        // its address is in the bonded list.
                                        for (DeviceConfig deviceConfig : activityRefresh.getDeviceConfigs().values()) {
                                            if (deviceConfig.isConfigured() &&
                                                    pairedDeviceAddresses.contains(deviceConfig.getAddress())) {
                                                if (deviceIndex != 0) {
                                                    deviceNames.append("\n");
                                                }
                                                deviceNames.append(deviceConfig.getName());
                                                deviceIndex++;
                                            }
                                        }

                                    }
                                    // An empty result, from a null map or from no configured
                                    // paired device, shows the choose-device prompt in light grey
                                    // instead.
                                    if (deviceNames.toString().equals("")) {
                                        deviceConnectedText.setText(getResources().getString(R.string.choose_device));
                                        deviceConnectedText.setTextColor(getResources().getColor(R.color.light_grey));
                                        deviceConnectedText.setTypeface(googleSansRegular, Typeface.NORMAL);
                                    } else {
                                        deviceConnectedText.setText(deviceNames.toString());
                                        // Names turn dark blue only while the service is on; this
                                        // block changes the text, colour and font but leaves the
                                        // view's visibility as the current mode set it.
                                        deviceConnectedText.setTextColor(getResources().getColor(serviceOn ? R.color.dark_blue : R.color.light_grey));
                                        deviceConnectedText.setTypeface(googleSansMedium, Typeface.BOLD);
                                    }
                                }
                            }
                        });
                    }
                }
                // Checked separately from the first action, so the app row is redrawn without
                // touching the device text.
                if (actionRefreshAppActivity.equals(intent.getAction())) {
                    final ActivityConfig activityRefresh = (ActivityConfig) intent.getSerializableExtra("activityRecognized");
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same type check as the device refresh, for the same reason.
                                if (recognizedActivity.getActivityType().equals(activityRefresh.getActivityType())) {
                                    recognizedActivity = activityRefresh;
                                    // Application
                                    if (recognizedActivity.getApp().getPackageName() != null) {
                                        // The label and icon come from PackageManager using the
                                        // stored package name; if the package is not installed,
                                        // the catch below leaves the app row as it was.
                                        try {
                                            PackageManager packageManager = getActivity().getPackageManager();
                                            ApplicationInfo appInfo = packageManager.getApplicationInfo(recognizedActivity.getApp().getPackageName(), PackageManager.GET_META_DATA);
                                            String appName = (String) packageManager.getApplicationLabel(appInfo);
                                            Drawable appImageIcon = packageManager.getApplicationIcon(appInfo);

                                            // The "run" caption shows only when an app is set and
                                            // is hidden again in the no-app branch below.
                                            appRunText.setVisibility(View.VISIBLE);
                                            appText.setText(appName);
                                            appText.setTextColor(getResources().getColor(serviceOn ? R.color.dark_blue : R.color.light_grey));
                                            appText.setTypeface(googleSansMedium, Typeface.BOLD);
                                            appImage.setImageDrawable(appImageIcon);
                                            if (!serviceOn) {
                                                appImage.setColorFilter(getResources().getColor(R.color.white_less_transparent));
                                            }
                                        } catch (PackageManager.NameNotFoundException e) {
                                            // Only logs, so an uninstalled app leaves the earlier
                                            // name and icon on screen.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // No package name means no app is chosen, so the caption
                                        // is hidden and the generic apps icon and "no apps" text
                                        // appear.
                                        appRunText.setVisibility(View.GONE);
                                        appText.setText(getResources().getString(R.string.no_apps));
                                        appText.setTextColor(getResources().getColor(serviceOn ? R.color.dark_grey : R.color.light_grey));
                                        appText.setTypeface(googleSansRegular, Typeface.NORMAL);
                                        appImage.setImageDrawable(getResources().getDrawable(R.drawable.apps));
                                        // The grey filter is added only when the service is off;
                                        // this branch never clears an existing filter.
                                        if (!serviceOn) {
                                            appImage.setColorFilter(getResources().getColor(R.color.light_grey));
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any failure in either refresh, including one thrown inside a Runnable, is only
                // logged, and the screen keeps its previous content.
                e.printStackTrace();
            }

        }
    }

    /**
     * Redraws the Bluetooth block for one of five connection modes and then the app row, greying
     * out and disabling the icons when activityState is false. A mode that matches no branch
     * leaves the Bluetooth widgets unchanged, but the app row is still redrawn. Fonts are loaded
     * only when attached, and each setTypeface call is guarded, so a missing host keeps the
     * current fonts.
     */
    private void updateBluetoothView(boolean activityState, ConnectionMode connectionMode, Map<String, DeviceConfig> devicesConfigurations, ActivityApp applicationActivity) {
        Typeface mediumTypeface = null;
        Typeface regularTypeface = null;
        if (getActivity() != null) {
            regularTypeface = ResourcesCompat.getFont(getActivity(), R.font.google_sans_regular);
            mediumTypeface = ResourcesCompat.getFont(getActivity(), R.font.google_sans_medium);
        }
        // Enabled hides both the details and the device text, since in this mode no device list is
        // shown.
        if (connectionMode == ConnectionMode.Enabled) {
            bluetoothImage.setImageResource(R.drawable.bluetooth_enabled);
            bluetoothText.setText(getResources().getString(R.string.bluetooth_enabled));
            bluetoothDetailsText.setVisibility(View.INVISIBLE);
            deviceConnectedText.setVisibility(View.INVISIBLE);
            if (activityState) {
                bluetoothImage.setEnabled(true);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.dark_blue));
                bluetoothText.setTextColor(getResources().getColor(R.color.dark_grey));
            } else {
                bluetoothImage.setEnabled(false);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.light_grey));
            }
        } else if (connectionMode == ConnectionMode.DisabledForce) {
            // The two Disabled modes differ in their detail string, and while active the forced
            // one tints the icon dark grey where the non-forced one uses dark blue.
            bluetoothImage.setImageResource(R.drawable.bluetooth_disabled);
            bluetoothText.setText(getResources().getString(R.string.bluetooth_disabled));
            bluetoothDetailsText.setVisibility(View.VISIBLE);
            deviceConnectedText.setVisibility(View.INVISIBLE);
            bluetoothDetailsText.setText(getResources().getString(R.string.force_disconnection));
            if (regularTypeface != null) {
                bluetoothDetailsText.setTypeface(regularTypeface, Typeface.NORMAL);
            }
            if (activityState) {
                bluetoothImage.setEnabled(true);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.dark_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.dark_grey));
            } else {
                bluetoothImage.setEnabled(false);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.light_grey));
            }
        } else if (connectionMode == ConnectionMode.DisabledNoForce) {
            // Same layout as DisabledForce but with the no-force detail text and a dark blue icon
            // while active.
            bluetoothImage.setImageResource(R.drawable.bluetooth_disabled);
            bluetoothText.setText(getResources().getString(R.string.bluetooth_disabled));
            bluetoothDetailsText.setVisibility(View.VISIBLE);
            deviceConnectedText.setVisibility(View.INVISIBLE);
            bluetoothDetailsText.setText(getResources().getString(R.string.no_force_disconnection));
            if (regularTypeface != null) {
                bluetoothDetailsText.setTypeface(regularTypeface, Typeface.NORMAL);
            }
            if (activityState) {
                bluetoothImage.setEnabled(true);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.dark_blue));
                bluetoothText.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.dark_grey));
            } else {
                bluetoothImage.setEnabled(false);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.light_grey));
            }
        } else if (connectionMode == ConnectionMode.ConnectedNoForce) {
            // Connected modes are the only ones that show deviceConnectedText, and they fill it
            // with the names of configured devices.
            bluetoothImage.setImageResource(R.drawable.bluetooth_connected);
            bluetoothText.setText(getResources().getString(R.string.bluetooth_connected));
            bluetoothDetailsText.setVisibility(View.VISIBLE);
            deviceConnectedText.setVisibility(View.VISIBLE);
            bluetoothDetailsText.setText(getResources().getString(R.string.leave_bluetooth_enable));
            if (regularTypeface != null) {
                bluetoothDetailsText.setTypeface(regularTypeface, Typeface.NORMAL);
            }
            // Devices
            StringBuilder deviceNames = new StringBuilder();
            // Same newline-joining count as in the receiver, but without the paired-device check,
            // so configured devices that are no longer bonded still appear here.
            int deviceIndex = 0;
            if (devicesConfigurations != null) {
                for (DeviceConfig deviceConfig : devicesConfigurations.values()) {
                    if (deviceConfig.isConfigured()) {
                        if (deviceIndex != 0) {
                            deviceNames.append("\n");
                        }
                        deviceNames.append(deviceConfig.getName());
                        deviceIndex++;
                    }
                }
            }
            // The grey colour set on the device text just below is replaced with dark blue only
            // when names exist, so the choose-device prompt stays light grey.
            if (activityState) {
                bluetoothImage.setEnabled(true);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.dark_blue));
                bluetoothText.setTextColor(getResources().getColor(R.color.dark_grey));
                deviceConnectedText.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.dark_grey));
                if (!deviceNames.toString().equals("")) {
                    deviceConnectedText.setText(deviceNames.toString());
                    deviceConnectedText.setTextColor(getResources().getColor(R.color.dark_blue));
                    if (mediumTypeface != null) {
                        deviceConnectedText.setTypeface(mediumTypeface, Typeface.BOLD);
                    }
                } else {
                    deviceConnectedText.setText(getResources().getString(R.string.choose_device));
                    deviceConnectedText.setTextColor(getResources().getColor(R.color.light_grey));
                    if (regularTypeface != null) {
                        deviceConnectedText.setTypeface(regularTypeface, Typeface.NORMAL);
                    }
                }
            } else {
                // While inactive, the names or the prompt keep the light grey set just above,
                // whatever the list holds.
                bluetoothImage.setEnabled(false);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.light_grey));
                deviceConnectedText.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.light_grey));
                if (!deviceNames.toString().equals("")) {
                    deviceConnectedText.setText(deviceNames.toString());
                    if (mediumTypeface != null) {
                        deviceConnectedText.setTypeface(mediumTypeface, Typeface.BOLD);
                    }
                } else {
                    deviceConnectedText.setText(getResources().getString(R.string.choose_device));
                    if (regularTypeface != null) {
                        deviceConnectedText.setTypeface(regularTypeface, Typeface.NORMAL);
                    }
                }
            }
        } else if (connectionMode == ConnectionMode.ConnectedForce) {
            // Mirrors ConnectedNoForce except for the detail string and the dark grey icon tint
            // while active.
            bluetoothImage.setImageResource(R.drawable.bluetooth_connected);
            bluetoothText.setText(getResources().getString(R.string.bluetooth_connected));
            bluetoothDetailsText.setVisibility(View.VISIBLE);
            deviceConnectedText.setVisibility(View.VISIBLE);
            bluetoothDetailsText.setText(getResources().getString(R.string.disable_bluetooth));
            if (regularTypeface != null) {
                bluetoothDetailsText.setTypeface(regularTypeface, Typeface.NORMAL);
            }
            // Devices
            StringBuilder deviceNames = new StringBuilder();
            int deviceIndex = 0;
            if (devicesConfigurations != null) {
                for (DeviceConfig deviceConfig : devicesConfigurations.values()) {
                    if (deviceConfig.isConfigured()) {
                        if (deviceIndex != 0) {
                            deviceNames.append("\n");
                        }
                        deviceNames.append(deviceConfig.getName());
                        deviceIndex++;
                    }
                }
            }
            // Same colour rules as the non-forced connected branch.
            if (activityState) {
                bluetoothImage.setEnabled(true);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.dark_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.dark_grey));
                deviceConnectedText.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.dark_grey));
                if (!deviceNames.toString().equals("")) {
                    deviceConnectedText.setText(deviceNames.toString());
                    deviceConnectedText.setTextColor(getResources().getColor(R.color.dark_blue));
                    if (mediumTypeface != null) {
                        deviceConnectedText.setTypeface(mediumTypeface, Typeface.BOLD);
                    }
                } else {
                    deviceConnectedText.setText(getResources().getString(R.string.choose_device));
                    deviceConnectedText.setTextColor(getResources().getColor(R.color.light_grey));
                    if (regularTypeface != null) {
                        deviceConnectedText.setTypeface(regularTypeface, Typeface.NORMAL);
                    }
                }
            } else {
                bluetoothImage.setEnabled(false);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.light_grey));
                deviceConnectedText.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.light_grey));
                if (!deviceNames.toString().equals("")) {
                    deviceConnectedText.setText(deviceNames.toString());
                    if (mediumTypeface != null) {
                        deviceConnectedText.setTypeface(mediumTypeface, Typeface.BOLD);
                    }
                } else {
                    deviceConnectedText.setText(getResources().getString(R.string.choose_device));
                    if (regularTypeface != null) {
                        deviceConnectedText.setTypeface(regularTypeface, Typeface.NORMAL);
                    }
                }
            }
        }
        // The app row depends only on the app's package name, never on the connection mode, so it
        // is redrawn on every call, including from Bluetooth clicks.
        if (applicationActivity.getPackageName() != null) {
            try {
                PackageManager packageManager = getActivity().getPackageManager();
                // GET_META_DATA is requested, but only the label and the icon are read from the
                // ApplicationInfo.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(applicationActivity.getPackageName(), PackageManager.GET_META_DATA);
                String appName = (String) packageManager.getApplicationLabel(appInfo);
                Drawable appImageIcon = packageManager.getApplicationIcon(appInfo);

                appRunText.setVisibility(View.VISIBLE);
                appText.setText(appName);
                if (mediumTypeface != null) {
                    appText.setTypeface(mediumTypeface, Typeface.BOLD);
                }
                appImage.setImageDrawable(appImageIcon);
            } catch (PackageManager.NameNotFoundException e) {
                // On a missing package the name and icon are left as they were, yet the colour
                // block below still treats the app as set because the package name is non-null.
                e.printStackTrace();
            }
        } else {
            // The generic icon replaces any app icon, so a later redraw cannot leave a stale one
            // behind.
            appRunText.setVisibility(View.GONE);
            appText.setText(getResources().getString(R.string.no_apps));
            if (regularTypeface != null) {
                appText.setTypeface(regularTypeface, Typeface.NORMAL);
            }
            appImage.setImageDrawable(getResources().getDrawable(R.drawable.apps));
        }
        // Colouring comes after the icon is set because setImageDrawable leaves the ImageView
        // colour filter in place; this block either sets a filter or clears it.
        if (!activityState) {
            appImage.setEnabled(false);
            if (applicationActivity.getPackageName() != null) {
                appImage.setColorFilter(getResources().getColor(R.color.white_less_transparent));
                appText.setTextColor(getResources().getColor(R.color.light_grey));
            } else {
                appImage.setColorFilter(getResources().getColor(R.color.light_grey));
                appText.setTextColor(getResources().getColor(R.color.light_grey));
            }
            appRunText.setTextColor(getResources().getColor(R.color.light_grey));
        } else {
            // clearColorFilter removes a grey filter from an earlier inactive draw, so the real
            // app icon shows its own colours.
            appImage.setEnabled(true);
            appImage.clearColorFilter();
            if (applicationActivity.getPackageName() != null) {
                appText.setTextColor(getResources().getColor(R.color.dark_blue));
            } else {
                appText.setTextColor(getResources().getColor(R.color.dark_grey));
            }
            appRunText.setTextColor(getResources().getColor(R.color.dark_grey));
        }
    }

    /**
     * Recolours the seek bar's progress, secondary progress, background and thumb with SRC_ATOP,
     * which keeps each drawable's shape and alpha but replaces its colour. Any failure, such as a
     * progress drawable that is not a LayerDrawable or lacks one of the layer ids, is caught and
     * logged under the tag "ActivityFragment.changeSeekbarColor", and the bar keeps its old
     * colours.
     */
    private void tintSeekBar(SeekBar seekBar, int accentColor, int whiteFill, int whiteEmpty) {
        try {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;

            // getCurrent() resolves a state-dependent drawable to the one in use before the cast.
            LayerDrawable progressDrawable = (LayerDrawable) seekBar.getProgressDrawable().getCurrent();
            Drawable progress = progressDrawable.findDrawableByLayerId(android.R.id.progress);
            Drawable secondaryProgress = progressDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);
            Drawable background = progressDrawable.findDrawableByLayerId(android.R.id.background);
            Drawable thumb = seekBar.getThumb();

            progress.setColorFilter(accentColor, mode);
            secondaryProgress.setColorFilter(whiteFill, mode);
            background.setColorFilter(whiteEmpty, mode);
            thumb.setColorFilter(accentColor, mode);

            // The same tinted drawables are put back into their layers.
            progressDrawable.setDrawableByLayerId(android.R.id.progress, progress);
            progressDrawable.setDrawableByLayerId(android.R.id.secondaryProgress, secondaryProgress);
            progressDrawable.setDrawableByLayerId(android.R.id.background, background);
        } catch (Exception e) {
            e.printStackTrace();
            BaseActivity.Log.write("ActivityFragment.changeSeekbarColor", e.getMessage());
        }
    }

    /**
     * The parameter shadows the field of the same name, so the value drawn is whatever the caller
     * passes in.
     */
    private void updateProbability(boolean activityState, Integer probabilityValue) {
        // The doubled percent sign prints a literal one, so 75 shows as "75%".
        probabilityText.setText(String.format("%s%%", probabilityValue));
        // Reverses the +30 offset from onProgressChanged; setting the progress it already has does
        // not fire the listener again, so calling this from onProgressChanged cannot loop.
        probabilitySeekBar.setProgress((probabilityValue - 30));
        activityText.setText(getResources().getString(R.string.actualize_configuration));
        // Inactive greys out all three seek bar layers; active gives the progress and thumb dark
        // blue and keeps the track light grey.
        if (!activityState) {
            probabilitySeekBar.setEnabled(false);
            probabilityText.setTextColor(getResources().getColor(R.color.light_grey));
            tintSeekBar(probabilitySeekBar, getResources().getColor(R.color.light_grey), getResources().getColor(R.color.light_grey), getResources().getColor(R.color.light_grey));
            activityText.setTextColor(getResources().getColor(R.color.light_grey));
        } else {
            probabilitySeekBar.setEnabled(true);
            probabilityText.setTextColor(getResources().getColor(R.color.dark_grey));
            tintSeekBar(probabilitySeekBar, getResources().getColor(R.color.dark_blue), getResources().getColor(R.color.light_grey), getResources().getColor(R.color.light_grey));
            activityText.setTextColor(getResources().getColor(R.color.dark_grey));
        }
    }

    /**
     * Draws the whole screen: the power row here, then the Bluetooth and app block, then the
     * probability row. Both the first draw in onCreateView and the power toggle come through here,
     * so all sections follow the same active state.
     */
    private void updateView(Integer activityCode, boolean activityState, ConnectionMode connectionMode, Map<String, DeviceConfig> devicesConfiguration, Integer probabilityValue, ActivityApp applicationActivity) {
        String activityName = null;
        // These are the stored activity-type codes, the same keys onCreateView uses to look up
        // MainActivity.activityConfigs. Any other code leaves activityName null.
        switch (activityCode) {
            case DetectedActivity.IN_VEHICLE:
                activityName = getResources().getString(R.string.vehicle);
                break;
            case DetectedActivity.ON_BICYCLE:
                activityName = getResources().getString(R.string.bicycle);
                break;
            case DetectedActivity.RUNNING:
                activityName = getResources().getString(R.string.running);
                break;
            case DetectedActivity.WALKING:
                activityName = getResources().getString(R.string.walking);
                break;
            case DetectedActivity.STILL:
                activityName = getResources().getString(R.string.still);
                break;
        }
        // If the code matched no case, activityName is still null and String.format prints it as
        // "null" before the status text.
        if (!activityState) {
            onOffImage.setImageResource(R.drawable.power_off);
            onOffText.setText(String.format("%s %s", activityName, getResources().getString(R.string.service_disabled)));
        } else {
            onOffImage.setImageResource(R.drawable.power_on_blue);
            onOffText.setText(String.format("%s %s", activityName, getResources().getString(R.string.service_enabled)));
        }
        // The order only affects which views are touched first; each section uses only its own
        // widgets.
        updateBluetoothView(activityState, connectionMode, devicesConfiguration, applicationActivity);
        updateProbability(activityState, probabilityValue);
    }

    /**
     * Registering here rather than in onCreateView ties the receiver's lifetime to the fragment,
     * so broadcasts still update recognizedActivity while the view is not on screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once per fragment instance with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app arrive, and unregistered in onDestroy. It is skipped if the fragment isn't
        // attached yet.
        activityReceiver = new ActivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionRefreshActivity);
        filter.addAction(actionRefreshAppActivity);
        if (getActivity() != null) {
            ContextCompat.registerReceiver(getActivity(), activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Paired with the registration in onCreate; if the fragment is already detached here, nothing
     * is unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This check matches the one in onCreate, which is the only place registerReceiver is
        // called.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(activityReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated in every case, so an unknown argument or a missing config still
        // returns the layout, with no widgets found and no listeners set.
        View view = inflater.inflate(R.layout.activity_fragment, container, false);

        // Get Fragment arguments
        Bundle bundle = this.getArguments();
        // Arguments are read on each view creation, so the screen reflects activityConfigs as it
        // is at that time.
        if (bundle != null) {
            String activity = bundle.getString("activityRecognized");
            if (activity != null && getActivity() != null) {
                // The argument string is first mapped to an index from 0 to 4, and the second
                // switch turns that index into the DetectedActivity key of the config map.
                int activityCode;
                switch (activity) {
                    case "Vehicle":
                        activityCode = 0;
                        break;
                    case "Bicycle":
                        activityCode = 1;
                        break;
                    case "Running":
                        activityCode = 2;
                        break;
                    case "Walking":
                        activityCode = 3;
                        break;
                    case "Still":
                        activityCode = 4;
                        break;
                    default:
                        // For an unknown name, no case in the next switch matches, so
                        // recognizedActivity keeps its previous value, which is null on first
                        // creation.
                        activityCode = -1;
                        break;
                }
                // A key with no entry in activityConfigs gives null, which skips the whole setup
                // below.
                switch (activityCode) {
                    case 0:
                        recognizedActivity = ((MainActivity) getActivity()).activityConfigs.get(DetectedActivity.IN_VEHICLE);
                        break;
                    case 1:
                        recognizedActivity = ((MainActivity) getActivity()).activityConfigs.get(DetectedActivity.ON_BICYCLE);
                        break;
                    case 2:
                        recognizedActivity = ((MainActivity) getActivity()).activityConfigs.get(DetectedActivity.RUNNING);
                        break;
                    case 3:
                        recognizedActivity = ((MainActivity) getActivity()).activityConfigs.get(DetectedActivity.WALKING);
                        break;
                    case 4:
                        recognizedActivity = ((MainActivity) getActivity()).activityConfigs.get(DetectedActivity.STILL);
                        break;
                }

                // Every widget field and listener is set only inside this block; the receiver and
                // all update methods depend on it having run.
                if (recognizedActivity != null) {
                    // Getting layout components
                    onOffImage = view.findViewById(R.id.onOffImageView);
                    onOffText = view.findViewById(R.id.onOffTextView);
                    bluetoothImage = view.findViewById(R.id.bluetoothImageView);
                    bluetoothText = view.findViewById(R.id.bluetoothTextView);
                    bluetoothDetailsText = view.findViewById(R.id.bluetoothDetailsTextView);
                    appImage = view.findViewById(R.id.appImageView);
                    appText = view.findViewById(R.id.appTextView);
                    appRunText = view.findViewById(R.id.appRunTextView);
                    probabilityText = view.findViewById(R.id.probabilityTextView);
                    probabilitySeekBar = view.findViewById(R.id.probabilitySeekBar);
                    activityText = view.findViewById(R.id.activityTextView);
                    deviceConnectedText = view.findViewById(R.id.deviceConnectedTextView);

                    // Lets a long list of device names scroll inside the text view.
                    deviceConnectedText.setMovementMethod(new ScrollingMovementMethod());

                    // Open devices list selection
                    deviceConnectedText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Sends the current recognizedActivity, which may be a newer copy set
                            // by the receiver, to the devices screen.
                            Intent bluetoothDevicesActivityIntent = new Intent(view.getContext(), BluetoothDevicesActivity.class);
                            bluetoothDevicesActivityIntent.putExtra("activityRecognized", recognizedActivity);
                            startActivity(bluetoothDevicesActivityIntent);
                        }
                    });

                    // Getting activity values and configuration
                    serviceOn = (recognizedActivity.getActiveFlag() != 0);
                    // The stored mode code is turned into a ConnectionMode here and saved back as
                    // a ConnectionMode on each Bluetooth click.
                    bluetoothState = ConnectionMode.fromCode(recognizedActivity.getMode());
                    probabilityValue = recognizedActivity.getThreshold();

                    // On/Off click action
                    onOffImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The whole screen is redrawn before the new state is saved, since
                            // every section's colours depend on it.
                            serviceOn = !serviceOn;
                            updateView(recognizedActivity.getActivityType(), serviceOn, bluetoothState, recognizedActivity.getDeviceConfigs(), probabilityValue, recognizedActivity.getApp());
                            // Only the database and the local flag change; recognizedActivity
                            // keeps its old active flag.
                            BaseActivity.databaseHelper.setActivityStatus(recognizedActivity.getActivityType(), serviceOn);
                        }
                    });

                    // Bluetooth click action
                    bluetoothImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each click moves to the next mode in the cycle Enabled,
                            // ConnectedNoForce, ConnectedForce, DisabledNoForce, DisabledForce,
                            // then back to Enabled; a value outside these five stays as it is.
                            if (bluetoothState == ConnectionMode.Enabled) {
                                bluetoothState = ConnectionMode.ConnectedNoForce;
                            } else if (bluetoothState == ConnectionMode.ConnectedNoForce) {
                                bluetoothState = ConnectionMode.ConnectedForce;
                            } else if (bluetoothState == ConnectionMode.ConnectedForce) {
                                bluetoothState = ConnectionMode.DisabledNoForce;
                            } else if (bluetoothState == ConnectionMode.DisabledNoForce) {
                                bluetoothState = ConnectionMode.DisabledForce;
                            } else if (bluetoothState == ConnectionMode.DisabledForce) {
                                bluetoothState = ConnectionMode.Enabled;
                            }
                            // Only the Bluetooth block and the app row are redrawn, because the
                            // mode affects nothing else.
                            updateBluetoothView(serviceOn, bluetoothState, recognizedActivity.getDeviceConfigs(), recognizedActivity.getApp());
                            BaseActivity.databaseHelper.setBluetoothStatus(recognizedActivity.getActivityType(), bluetoothState);
                        }
                    });

                    // Open apps list selection
                    appImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The app icon and the app name open the same apps screen with the
                            // current config.
                            Intent appsActivityIntent = new Intent(view.getContext(), AppsActivity.class);
                            appsActivityIntent.putExtra("activityRecognized", recognizedActivity);
                            startActivity(appsActivityIntent);
                        }
                    });
                    appText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent appsActivityIntent = new Intent(view.getContext(), AppsActivity.class);
                            appsActivityIntent.putExtra("activityRecognized", recognizedActivity);
                            startActivity(appsActivityIntent);
                        }
                    });

                    // The listener is attached before the first updateView, so that call's
                    // setProgress also passes through onProgressChanged and recomputes the same
                    // threshold.
                    probabilitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // With the 30 offset, progress 0 gives a threshold of 30 and progress
                            // 45 gives 75.
                            probabilityValue = progress + 30;
                            updateProbability(serviceOn, probabilityValue);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The threshold is saved once, when the drag ends, rather than on
                            // every step; changes made in code through setProgress are not saved.
                            BaseActivity.databaseHelper.setProbability(recognizedActivity.getActivityType(), probabilityValue);
                        }
                    });

                    // First full draw with the values just copied from the config.
                    updateView(recognizedActivity.getActivityType(), serviceOn, bluetoothState, recognizedActivity.getDeviceConfigs(), probabilityValue, recognizedActivity.getApp());
                }
            }
        }
        // Returned even when no config was found, in which case the layout is shown without data
        // or listeners.
        return view;
    }

}
