/*
 * Holds one stored device choice: the activity id, name and address are fixed at construction,
 * while configured and the three profile flags can be switched later. The constructor takes a2dp
 * before headset, unlike the HEADSET, A2DP, HEALTH order used elsewhere, so arguments must follow
 * its own order.
 */
package com.tools.netgel.blueway.utils;

import java.io.Serializable;

/**
 * One Activity_Mapping row: a paired device chosen (configured) for an activity, and the
 * Bluetooth profiles (HEADSET, A2DP, HEALTH) to connect it with.
 */
public class DeviceConfig implements Serializable {

    private Integer activityId;
    private String name;
    private String address;
    private boolean a2dp;
    private boolean headset;
    private boolean health;
    private boolean configured;

    /**
     * For example, (0, "Car", address, true, false, false, true) is a configured, A2DP-only device
     * for activity 0.
     */
    public DeviceConfig(Integer activityId, String name, String address, boolean a2dp, boolean headset, boolean health, boolean configured) {
        this.activityId = activityId;
        this.name = name;
        this.address = address;
        this.a2dp = a2dp;
        this.headset = headset;
        this.health = health;
        this.configured = configured;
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

    public boolean isHeadset() {
        return headset;
    }

    public void setHeadset(boolean headset) {
        this.headset = headset;
    }

    public boolean isA2dp() {
        return a2dp;
    }

    public void setA2dp(boolean a2dp) {
        this.a2dp = a2dp;
    }

    public boolean isHealth() {
        return health;
    }

    public void setHealth(boolean health) {
        this.health = health;
    }
}
