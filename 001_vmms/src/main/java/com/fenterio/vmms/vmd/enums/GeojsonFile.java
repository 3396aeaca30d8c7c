package com.fenterio.vmms.vmd.enums;

/**
 * The geojson files of a venue: the general map.geojson first, then its labels, amenities and
 * wayfinding companions.
 */
public enum GeojsonFile {
    MAIN_MAP,
    LABELS,
    AMENITIES,
    WAYFINDING
}
