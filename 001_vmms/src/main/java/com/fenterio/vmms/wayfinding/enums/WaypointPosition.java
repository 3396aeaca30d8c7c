/*
 * Whether a waypoint lies indoors, outdoors, or is not known.
 */
package com.fenterio.vmms.wayfinding.enums;

public enum WaypointPosition {
    INDOOR,
    OUTDOOR,
    UNKNOWN
}
