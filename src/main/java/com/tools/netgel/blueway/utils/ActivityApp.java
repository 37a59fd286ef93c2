/*
 * Holds the package name of the app chosen for an activity; it is Serializable so it can travel
 * inside ActivityConfig, and setPackageName(null) clears the choice.
 */
package com.tools.netgel.blueway.utils;

import java.io.Serializable;

/**
 * The app launched when an activity is recognized. A null package name means no app is chosen.
 */
public class ActivityApp implements Serializable {

    private String packageName;

    public ActivityApp(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
