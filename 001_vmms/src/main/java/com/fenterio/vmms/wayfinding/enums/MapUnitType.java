/*
 * Map unit categories, parsed from text and printed back as lowercase names.
 */
package com.fenterio.vmms.wayfinding.enums;

public enum MapUnitType {
    RESTROOM,
    ELEVATOR,
    STAIRS,
    WALKWAY,
    ROOM,
    AMENITY,
    FIXTURE,
    OTHER;

    /**
     * Checks substrings in a fixed order and the first match wins, so "restroom" is tried before
     * "room". For example, "restroom_2" gives RESTROOM, not ROOM. Matching is case-sensitive, a
     * null value throws NullPointerException, and no match gives OTHER.
     */
    public static MapUnitType fromString(String value) {
        if (value.contains("restroom")) {
            return RESTROOM;
        } else if (value.contains("elevator")) {
            return ELEVATOR;
        } else if(value.contains("stairwell")) {
            return STAIRS;
        } else if (value.contains("walkway")) {
            return WALKWAY;
        } else if (value.contains("room")) {
            return ROOM;
        } else if (value.contains("amenity")) {
            return AMENITY;
        } else if (value.contains("fixture")) {
            return FIXTURE;
        } else {
            return OTHER;
        }
    }

    @Override
    public final String toString() {
        switch (this) {
            case RESTROOM:
                return "restroom";
            case ELEVATOR:
                return "elevator";
            case STAIRS:
                return "stairwell";
            case WALKWAY:
                return "walkway";
            case ROOM:
                return "room";
            case AMENITY:
                return "amenity";
            case FIXTURE:
                return "fixture";
            case OTHER:
                return "other";
            default:
                return "";
        }
    }
}
