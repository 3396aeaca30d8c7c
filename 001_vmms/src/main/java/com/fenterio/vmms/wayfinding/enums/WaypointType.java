/*
 * Waypoint kinds; segmenting treats EXIT, ELEVATOR, STAIRS and ROOM specially.
 */
package com.fenterio.vmms.wayfinding.enums;

public enum WaypointType {
    ROOM,
    NAVIGABLE_ROOM,
    ELEVATOR,
    STAIRS,
    EXIT,
    WAYPOINT,
    AMENITY,
    FIXTURE,
    WALKWAY
}
