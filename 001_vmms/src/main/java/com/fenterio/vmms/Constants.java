package com.fenterio.vmms;

public class Constants {
    private Constants() {}
    /**
     * Kilometers, matching GeodeticConverter's equatorial radius; convert to meters before
     * applying FEET_PER_METER.
     */
    public static final double R = 6378.137;                            // Radius of earth in KM
    public static final double FEET_PER_METER = 3.28084;                // 1 Meter       = 3.28084 Feet
    public static final double PI_DEGREES = 180.0;

    public static final int MAP_TILE_SIZE = 512;

    public static final double MINIMUM_WAYPOINT_DISTANCE = 25.0;         // No waypoints allowed within 25M of another.
}
