package com.tools.netgel.blueway.utils;

import java.io.Serializable;

/**
 * One Activity_Mapping row: a paired device chosen (configured) for an activity, and the
 * Bluetooth profiles to connect it with, numbered as BluetoothProfile: 1 HEADSET, 2 A2DP,
 * 3 HEALTH.
 */
public class DeviceConfig implements Serializable {

    private Integer activityId;
    private String name;
    private String address;
    private boolean profile2;
    private boolean profile1;
    private boolean profile3;
    private boolean configured;

    public DeviceConfig(Integer activityId, String name, String address, boolean a2dp, boolean headset, boolean health, boolean connected) {
        this.activityId = activityId;
        this.name = name;
        this.address = address;
        this.profile2 = a2dp;
        this.profile1 = headset;
        this.profile3 = health;
        this.configured = connected;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public boolean isProfile1() {
        return profile1;
    }

    public void setProfile1(boolean profile1) {
        this.profile1 = profile1;
    }

    public boolean isProfile2() {
        return profile2;
    }

    public void setProfile2(boolean profile2) {
        this.profile2 = profile2;
    }

    public boolean isProfile3() {
        return profile3;
    }

    public void setProfile3(boolean profile3) {
        this.profile3 = profile3;
    }
}
