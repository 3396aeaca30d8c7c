package com.fenterio.vmms.wayfinding.transport;

/**
 * Enumeration of different transport types supported in a vertical transition
 */
public enum TransportType {
    
    STAIRS,
    ELEVATOR;
    
    /**
     * Returns a separate copy of the constants, so changing the array leaves the enum's own values
     * untouched.
     */
    public static TransportType[] copyValues() {
        return TransportType.values().clone();
    }
}
