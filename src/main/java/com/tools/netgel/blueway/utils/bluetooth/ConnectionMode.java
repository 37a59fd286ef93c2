/*
 * Maps each connection mode to a fixed integer code and back. The lookup table is filled once from
 * values() when the enum is loaded.
 */
package com.tools.netgel.blueway.utils.bluetooth;

import java.util.HashMap;
import java.util.Map;

public enum ConnectionMode {
    DisabledNoForce (0),
    Enabled (1),
    ConnectedNoForce (2),
    DisabledForce (3),
    ConnectedForce (4),
    Unknown (5);

    private int code;
    private static Map<Integer, ConnectionMode> byCode = new HashMap<>();
    static {
        for (ConnectionMode mode : ConnectionMode.values()) {
            byCode.put(mode.code, mode);
        }
    }

    ConnectionMode(int code) {
        this.code = code;
    }

    /**
     * Returns null for any code outside 0 to 5, because the map holds only the six declared codes.
     */
    public static ConnectionMode fromCode(int code) {
        return byCode.get(code);
    }

    public int getCode() {
        return code;
    }
}
