/*
 * Holds one activity's stored settings, and the getters rename the fields: status is read as the
 * active flag, bluetoothStatus as the mode and probability as the threshold. The devices map and
 * the app are kept as the very objects passed in, so a screen that edits them also edits this
 * config.
 */
package com.tools.netgel.blueway.utils;

import java.io.Serializable;
import java.util.Map;

/**
 * One row of the Activity table with its devices and app. The id is the DetectedActivity type
 * (0 vehicle, 1 bicycle, 3 still, 7 walking, 8 running), the mode is a ConnectionMode code and the
 * devices are keyed by address.
 */
public class ActivityConfig implements Serializable {

    private Integer id;
    private Integer status;
    private Integer bluetoothStatus;
    private Integer probability;
    /**
     * Keyed by device address; a missing key means the device has no stored row for this activity.
     */
    private Map<String, DeviceConfig> devices;
    private ActivityApp app;

    public ActivityConfig(Integer id, Integer status, Integer bluetoothStatus, Integer probability, Map<String, DeviceConfig> devices, ActivityApp app) {
        this.id = id;
        this.status = status;
        this.bluetoothStatus = bluetoothStatus;
        this.probability = probability;
        this.devices = devices;
        this.app = app;
    }

    public Integer getActivityType() {
        return id;
    }

    /**
     * 0 when the activity is switched off.
     */
    public Integer getActiveFlag() {
        return status;
    }

    public Integer getMode() {
        return bluetoothStatus;
    }

    public Integer getThreshold() {
        return probability;
    }

    public Map<String, DeviceConfig> getDeviceConfigs() {
        return devices;
    }

    public ActivityApp getApp() {
        return app;
    }
}
