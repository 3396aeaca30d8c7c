/*
 * Icon kinds a direction step may show: turns, level changes, start, end.
 */
package com.fenterio.vmms.wayfinding.enums;

public enum MapDirectionsIcon {
    STRAIGHT,
    LEFT,
    RIGHT,
    ELEVATOR,
    STAIRS,
    START,
    END
}
